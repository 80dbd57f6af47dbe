/*
 * Draws a thermometer whose tube fills in proportion to the temperature on a fixed scale. The
 * setters store the value or colour and call invalidate, so onDraw repaints with the new state.
 * The fill is drawn first and the grey outline last, so the outline sits on top. All sizes are
 * derived from the smaller of the content width and height.
 */
package pl.cysavo.pda.android.shared.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thermometer: a tube with a bulb at the bottom, filled in the thermometer colour up to the
 * temperature on a -30 to 50 degree scale.
 */
public class ThermometerView extends View {
    /**
     * Ends of the scale; temperatures outside it show an empty or full tube.
     */
    private static final float MIN_TEMP = -30f;
    private static final float MAX_TEMP = 50f;

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float temperature = 0f;

    public ThermometerView(Context context) {
        this(context, null);
    }

    public ThermometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.GRAY);
        fillPaint.setColor(Color.GRAY);
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
        invalidate();
    }

    public void setThermometerColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2;
        // Bulb and tube scale with the smaller side. Example: 60x180 content gives bulbRadius 10
        // and tube width 10 (tubeHalf 5).
        float bulbRadius = Math.min(w, h) / 6;
        float tubeHalf = bulbRadius / 2;
        // The bulb centre sits one radius plus one pixel above the bottom padding edge. The tube
        // top sits half a tube width plus one pixel below the top padding edge.
        float bulbCy = getPaddingTop() + h - bulbRadius - 1;
        float tubeTop = getPaddingTop() + tubeHalf + 1;
        // Stroke grows with the bulb but never falls below one pixel.
        outlinePaint.setStrokeWidth(Math.max(1f, bulbRadius / 8));

        // Fraction of the scale, clamped to 0..1. Example: 10 degrees gives (10+30)/80 = 0.5, so
        // the fill top lies halfway between tubeTop and bulbCy.
        float level = Math.max(0f, Math.min(1f, (temperature - MIN_TEMP) / (MAX_TEMP - MIN_TEMP)));
        rect.set(cx - tubeHalf, tubeTop + (bulbCy - tubeTop) * (1 - level), cx + tubeHalf, bulbCy);
        canvas.drawRect(rect, fillPaint);
        // The bulb is always filled, whatever the level.
        canvas.drawCircle(cx, bulbCy, bulbRadius, fillPaint);

        // The outline runs from tubeHalf above tubeTop so its rounded cap covers the top of a full
        // fill.
        rect.set(cx - tubeHalf, tubeTop - tubeHalf, cx + tubeHalf, bulbCy);
        canvas.drawRoundRect(rect, tubeHalf, tubeHalf, outlinePaint);
        canvas.drawCircle(cx, bulbCy, bulbRadius, outlinePaint);
    }
}

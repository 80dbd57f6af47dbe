// Stand-in for the CustomGauge library (not served here): a View drawing the value as an arc between start and end.
package pl.pawelkleczkowski.customgauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CustomGauge extends View {
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int startValue = 0;
    private int endValue = 100;
    private int value;
    private int pointStartColor = Color.DKGRAY;
    private int pointEndColor = Color.DKGRAY;
    private int strokeColor = Color.LTGRAY;

    public CustomGauge(Context context) {
        this(context, null);
    }

    /**
     * The AttributeSet goes only to View, so the arc angles, the start value of 0, the end value
     * of 100 and the colours stay at these defaults. The library gauge reads them from the
     * layout's attributes.
     */
    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setEndValue(int endValue) {
        this.endValue = endValue;
        invalidate();
    }

    public void setPointStartColor(int color) {
        pointStartColor = color;
        invalidate();
    }

    public void setPointEndColor(int color) {
        pointEndColor = color;
        invalidate();
    }

    /** The colour of the arc's track under the value. */
    public void setBackground(int color) {
        strokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 12f);
        paint.setStrokeWidth(stroke);
        oval.set(getPaddingLeft() + stroke, getPaddingTop() + stroke,
                getWidth() - getPaddingRight() - stroke, getHeight() - getPaddingBottom() - stroke);
        paint.setColor(strokeColor);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, paint);
        int range = endValue - startValue;
        float fraction = range == 0 ? 0f : Math.max(0f, Math.min(1f, (value - startValue) / (float) range));
        if (fraction > 0f) {
            paint.setColor(blend(pointStartColor, pointEndColor, fraction));
            canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * fraction, false, paint);
        }
    }

    private static int blend(int from, int to, float f) {
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * f),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }
}

// Stand-in for MPAndroidChart 2.x (not served here): a small working chart library with the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A chart with x labels below or above and a value axis on the left, drawn from its data by
 * scaling the values into the space left by the labels and the legend.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    private static final DecimalFormat DEFAULT_FORMAT = new DecimalFormat("###,###,##0.#");

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * Nothing in this stub reads this axis, so no right axis is ever drawn, whatever its settings.
     * MPAndroidChart, by contrast, draws the right axis and its labels while it is enabled, as it
     * is by default.
     */
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    protected T data;
    private String description = "Description";
    private int maxVisibleValueCount = 100;
    private boolean pinchZoom;
    private boolean drawGridBackground = true;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** @param description drawn at the bottom right; null draws none */
    public void setDescription(String description) {
        this.description = description;
    }

    /** Values are written at the points only while a data set has at most this many entries. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void setPinchZoom(boolean enabled) {
        // The flag is only stored. This stub handles no touches, so nothing zooms, unlike
        // MPAndroidChart, where this setting lets a pinch scale both axes together.
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** @param listener told about selected values; this stand-in draws only, so no value is ever selected */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Draws the data sets into the content area, where yMin and yMax are its bottom and top. */
    protected abstract void drawData(Canvas canvas, RectF content, float yMin, float yMax);

    protected float yPixel(float value, RectF content, float yMin, float yMax) {
        return content.bottom - (value - yMin) / (yMax - yMin) * content.height();
    }

    /** Writes an entry's value above (or, when above is false, below) the point at x, y. */
    protected void drawValue(Canvas canvas, IDataSet<? extends Entry> set, int setIndex, Entry entry, float x, float y, boolean above) {
        if (!set.isDrawValuesEnabled() || set.getEntryCount() > maxVisibleValueCount)
            return;
        ValueFormatter formatter = data.getValueFormatter();
        String text = formatter != null ? formatter.getFormattedValue(entry.getVal(), entry, setIndex, viewPortHandler)
                : DEFAULT_FORMAT.format(entry.getVal());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(dp(data.getValueTextSize()));
        paint.setTypeface(data.getValueTypeface());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, above ? y - dp(3) : y + dp(3) + paint.getTextSize(), paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTypeface(null);
        paint.setTextAlign(Paint.Align.LEFT);
        if (data == null || data.getXVals().isEmpty()) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float yMin = axisLeft.getAxisMinValue() != null ? axisLeft.getAxisMinValue() : data.getYMin();
        float yMax = Math.max(yMin, data.getYMax());
        yMax += (yMax - yMin) * axisLeft.getSpaceTop() / 100f;
        if (yMax == yMin)
            yMax = yMin + 1;
        RectF content = viewPortHandler.getContentRect();
        content.set(getPaddingLeft() + dp(8), getPaddingTop() + dp(8), getWidth() - getPaddingRight() - dp(8),
                getHeight() - getPaddingBottom() - dp(4));
        if (description != null)
            content.bottom -= dp(14);
        if (legend.isEnabled())
            content.bottom -= dp(Math.max(legend.getTextSize(), legend.getFormSize())) * (legend.isWordWrapEnabled() ? 2 : 1) + dp(8);
        List<String> labels = yLabels(yMin, yMax);
        if (axisLeft.isEnabled() && axisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            setText(axisLeft);
            float widest = 0;
            for (String label : labels)
                widest = Math.max(widest, paint.measureText(label));
            content.left += widest + dp(4);
        }
        if (xAxis.isEnabled()) {
            float height = dp(xAxis.getTextSize()) + dp(4);
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM)
                content.bottom -= height;
            else
                content.top += height;
        }
        if (content.width() <= 0 || content.height() <= 0)
            return;
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, content, labels, yMin, yMax);
        drawXAxis(canvas, content);
        drawData(canvas, content, yMin, yMax);
        drawLegend(canvas, content.bottom + (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM && xAxis.isEnabled()
                ? dp(xAxis.getTextSize()) + dp(12) : dp(8)));
        if (description != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            paint.setTypeface(null);
            paint.setTextSize(dp(9));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight() - dp(8), getHeight() - getPaddingBottom() - dp(4), paint);
        }
    }

    private void setText(com.github.mikephil.charting.components.ComponentBase component) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTypeface(component.getTypeface());
        paint.setTextSize(dp(component.getTextSize()));
    }

    private List<String> yLabels(float yMin, float yMax) {
        List<String> labels = new java.util.ArrayList<>();
        int count = axisLeft.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = yMin + (yMax - yMin) * i / (count - 1);
            labels.add(axisLeft.getValueFormatter() != null ? axisLeft.getValueFormatter().getFormattedValue(value, axisLeft)
                    : DEFAULT_FORMAT.format(value));
        }
        return labels;
    }

    private void drawYAxis(Canvas canvas, RectF content, List<String> labels, float yMin, float yMax) {
        if (!axisLeft.isEnabled())
            return;
        for (int i = 0; i < labels.size(); i++) {
            float y = yPixel(yMin + (yMax - yMin) * i / (labels.size() - 1), content, yMin, yMax);
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                paint.setStrokeWidth(dp(1));
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            setText(axisLeft);
            boolean outside = axisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
            paint.setTextAlign(outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(labels.get(i), outside ? content.left - dp(4) : content.left + dp(4), y + paint.getTextSize() / 3, paint);
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(dp(1));
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
    }

    private void drawXAxis(Canvas canvas, RectF content) {
        List<String> xVals = data.getXVals();
        float slot = content.width() / xVals.size();
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        setText(xAxis);
        paint.setTextAlign(Paint.Align.CENTER);
        float widest = 0;
        for (String label : xVals)
            widest = Math.max(widest, paint.measureText(label));
        float room = widest + xAxis.getSpaceBetweenLabels() * paint.measureText("h");
        int step = Math.max(1, (int) Math.ceil(room / slot));
        for (int i = 0; i < xVals.size(); i += step) {
            float x = content.left + slot * (i + 0.5f);
            // This stub draws x grid lines even when the x axis itself is disabled, because only
            // the grid flag is checked. MPAndroidChart draws no x grid lines for a disabled x
            // axis.
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                paint.setStrokeWidth(dp(1));
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            if (xAxis.isEnabled()) {
                setText(xAxis);
                canvas.drawText(xVals.get(i), x, bottom ? content.bottom + dp(2) + paint.getTextSize() : content.top - dp(4), paint);
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(dp(1));
            float y = bottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }

    private void drawLegend(Canvas canvas, float top) {
        if (!legend.isEnabled())
            return;
        float form = dp(legend.getFormSize());
        float x = getPaddingLeft() + dp(8);
        setText(legend);
        float lineHeight = Math.max(form, paint.getTextSize());
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            if (set.getLabel() == null)
                continue;
            float width = form + dp(4) + paint.measureText(set.getLabel());
            if (legend.isWordWrapEnabled() && x + width > getWidth() - getPaddingRight() && x > getPaddingLeft() + dp(8)) {
                x = getPaddingLeft() + dp(8);
                top += lineHeight + dp(4);
            }
            paint.setColor(set.getColor());
            if (legend.getForm() == Legend.LegendForm.CIRCLE)
                canvas.drawCircle(x + form / 2, top + lineHeight / 2, form / 2, paint);
            else
                canvas.drawRect(x, top + (lineHeight - form) / 2, x + form, top + (lineHeight + form) / 2, paint);
            setText(legend);
            canvas.drawText(set.getLabel(), x + form + dp(4), top + (lineHeight + paint.getTextSize()) / 2 - dp(1), paint);
            x += width + dp(legend.getXEntrySpace());
        }
    }
}

// Stand-in for the old chart library's base of line and bar charts: the axes and their labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.util.List;

public abstract class BarLineChartBase<D extends ChartData<?>> extends Chart<D> {
    private final XLabels xLabels = new XLabels();
    private final YLabels yLabels = new YLabels();
    private boolean startAtZero = true;
    private boolean drawXLabels = true;
    private boolean drawYLabels = true;
    // The plot area and value range of the current drawing, for x() and y().
    private float left, top, bottom, slot, low, high;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XLabels getXLabels() {
        return xLabels;
    }

    public YLabels getYLabels() {
        return yLabels;
    }

    /** False starts the value axis a little below the smallest value. */
    public void setStartAtZero(boolean enabled) {
        startAtZero = enabled;
        invalidate();
    }

    public void setDrawXLabels(boolean enabled) {
        drawXLabels = enabled;
        invalidate();
    }

    public void setDrawYLabels(boolean enabled) {
        drawYLabels = enabled;
        invalidate();
    }

    public void setDrawBorder(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawVerticalGrid(boolean enabled) {
    }

    public void setDrawHorizontalGrid(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<String> labels = data.getXVals();
        // An x-index beyond the labels widens the axis; that slot has no label.
        int count = labels.size();
        low = Float.MAX_VALUE;
        high = -Float.MAX_VALUE;
        for (DataSet<?> set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                count = Math.max(count, e.getXIndex() + 1);
                low = Math.min(low, e.getVal());
                high = Math.max(high, e.getVal());
            }
        }
        if (startAtZero) {
            low = Math.min(low, 0);
            high = Math.max(high, 0);
        } else {
            low -= (high - low) / 10;
        }
        if (high <= low) {
            high = low + 1;
        }

        float pad = 8 * dp, xTextSize = xLabels.getTextSize() * dp;
        paint.setStyle(Paint.Style.FILL);
        left = pad;
        top = pad;
        bottom = getHeight() - pad - (drawXLabels ? xTextSize + pad / 2 : 0);
        if (drawYLabels) {
            // Each label is centred on its value, so the top one needs half a line of room.
            float size = 10 * dp;
            top += size / 2;
            paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(yLabels.getTextColor());
            String[] texts = new String[5];
            float width = 0;
            for (int i = 0; i < texts.length; i++) {
                texts[i] = yLabels.format(low + (high - low) * i / (texts.length - 1));
                width = Math.max(width, paint.measureText(texts[i]));
            }
            left += width;
            for (int i = 0; i < texts.length; i++) {
                canvas.drawText(texts[i], left, y(low + (high - low) * i / (texts.length - 1)) + size / 3, paint);
            }
            left += pad / 2;
        }
        slot = (getWidth() - pad - left) / count;

        if (drawXLabels) {
            paint.setTextSize(xTextSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.DKGRAY);
            float width = 0;
            for (String label : labels) {
                width = Math.max(width, paint.measureText(label));
            }
            // Skips labels that would overlap their neighbours.
            int step = Math.max(1, (int) Math.ceil((width + pad / 2) / slot));
            for (int i = 0; i < labels.size(); i += step) {
                canvas.drawText(labels.get(i), x(i), getHeight() - pad, paint);
            }
        }
        drawSeries(canvas);
    }

    /** Draws the data sets in the plot area laid out by drawData. */
    protected abstract void drawSeries(Canvas canvas);

    /** The horizontal centre of the slot of an x-index. */
    protected float x(int xIndex) {
        return left + (xIndex + 0.5f) * slot;
    }

    protected float y(float value) {
        return bottom - (value - low) / (high - low) * (bottom - top);
    }

    /** The y where bars and filled areas start: zero, or the axis end nearest to it. */
    protected float baseY() {
        return y(Math.min(Math.max(0, low), high));
    }

    protected float slotWidth() {
        return slot;
    }
}

// Stand-in for the old chart library's BarChart: one bar per entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These four setters ignore their argument in this stub, so there is no 3D look, bar shadow,
     * value placement or pinch zoom, unlike the chart library.
     */
    public void set3DEnabled(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    @Override
    protected void drawSeries(Canvas canvas) {
        float base = baseY();
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : data.getDataSets()) {
            float half = slotWidth() * (1 - set.getBarSpacePercent() / 100) / 2;
            paint.setColor(set.getColor());
            for (BarEntry e : set.getYVals()) {
                float x = x(e.getXIndex()), y = y(e.getVal());
                canvas.drawRect(x - half, Math.min(y, base), x + half, Math.max(y, base), paint);
            }
        }
    }
}

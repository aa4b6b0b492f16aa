// Stand-in for the old chart library's LineChart: one polyline per data set.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These four setters ignore their argument in this stub, so the chart never highlights, takes
     * touches, drags or scales, unlike the chart library, where they switch those features.
     */
    public void setHighlightEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    @Override
    protected void drawSeries(Canvas canvas) {
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getYVals();
            if (entries.isEmpty()) {
                continue;
            }
            Path line = new Path();
            for (Entry e : entries) {
                if (line.isEmpty()) {
                    line.moveTo(x(e.getXIndex()), y(e.getVal()));
                } else {
                    line.lineTo(x(e.getXIndex()), y(e.getVal()));
                }
            }
            if (set.isDrawFilled()) {
                Path area = new Path(line);
                area.lineTo(x(entries.get(entries.size() - 1).getXIndex()), baseY());
                area.lineTo(x(entries.get(0).getXIndex()), baseY());
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(area, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * dp);
            paint.setColor(set.getFillColor());
            canvas.drawPath(line, paint);
        }
    }
}

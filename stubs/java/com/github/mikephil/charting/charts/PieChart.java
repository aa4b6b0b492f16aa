// Stand-in for the old chart library's PieChart: one slice per entry, with an optional hole.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends Chart<PieData> {
    private final Paint centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawHole;
    private float holeRadius = 50f;
    private int holeColor = Color.TRANSPARENT;
    private float rotationAngle = 270f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
        invalidate();
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
        invalidate();
    }

    /** The hole is see-through until a colour is given. */
    public void setHoleColor(int color) {
        holeColor = color;
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
    }

    public void setDrawXValues(boolean enabled) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float degrees) {
        rotationAngle = degrees;
        invalidate();
    }

    public void setUsePercentValues(boolean enabled) {
    }

    /** The paint of the centre text, whatever the argument. */
    public Paint getPaint(int which) {
        return centerTextPaint;
    }

    @Override
    protected void drawData(Canvas canvas) {
        PieDataSet set = data.getDataSets().get(0);
        float total = 0;
        for (Entry e : set.getYVals()) {
            total += e.getVal();
        }
        if (total <= 0) {
            return;
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - 8 * dp;
        // With a hole, each slice is a stroked arc as wide as the ring, so the hole stays see-through.
        float ring = drawHole ? radius * (1 - holeRadius / 100) : radius;
        float r = drawHole ? radius - ring / 2 : radius;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        paint.setStyle(drawHole ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(ring);
        float angle = rotationAngle;
        int i = 0;
        for (Entry e : set.getYVals()) {
            float sweep = e.getVal() / total * 360;
            paint.setColor(set.getColor(i++));
            canvas.drawArc(oval, angle, sweep, !drawHole, paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius - ring, paint);
        }
    }
}

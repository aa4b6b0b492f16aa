package com.torrivia.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torrivia.model.network.InternetProfileItem;

/**
 * Circular dial with whole stops 0 to 8, starting at the top and running clockwise; 0 and 8 meet
 * at the top. The centre shows the stop's plan and, under it, the actual selected plan.
 */
public class CircledPicker extends View {
    private static final int STOPS = 8;
    private static final String[] LABELS = {"--", "30min", "1h", "2h", "3h", "6h", "12h", "24h", "--"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float strokeWidth;
    private float value;
    private InternetProfileItem.SingleInternetPlan actualSelectedPlan;

    public CircledPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = 6 * getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(strokeWidth);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    /**
     * @param plan the plan now active on the server, or null when there is none.
     */
    public void setActualSelectedPlan(InternetProfileItem.SingleInternetPlan plan) {
        actualSelectedPlan = plan;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the ViewPager from turning the page while the dial is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f)) + 90;
                setValue(Math.round((angle + 360) % 360 / (360f / STOPS)));
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - strokeWidth * 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(oval, -90, value * 360f / STOPS, false, paint);

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < STOPS; i++) {
            double a = Math.toRadians(i * 360f / STOPS - 90);
            canvas.drawCircle(cx + radius * (float) Math.cos(a), cy + radius * (float) Math.sin(a), strokeWidth / 2, paint);
        }
        double a = Math.toRadians(value * 360f / STOPS - 90);
        canvas.drawCircle(cx + radius * (float) Math.cos(a), cy + radius * (float) Math.sin(a), strokeWidth * 1.5f, paint);

        textPaint.setTextSize(radius * 0.4f);
        canvas.drawText(LABELS[(int) value], cx, cy, textPaint);
        if (actualSelectedPlan != null) {
            textPaint.setTextSize(radius * 0.15f);
            canvas.drawText(actualSelectedPlan.getName(), cx, cy + radius * 0.35f, textPaint);
        }
    }
}

package com.torrivia.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round badge drawing a main value and an optional smaller secondary text under it.
 */
public class CircularStaticPie extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mainValueText;
    private String secondaryText;

    public CircularStaticPie(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMainValueText(String text) {
        mainValueText = text;
    }

    public void setSecondaryText(String text) {
        secondaryText = text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, ringPaint);

        // The main value is 2.4 times the secondary text, as in the other static pies.
        float secondarySize = radius * 0.25f;
        textPaint.setTextSize(secondarySize * 2.4f);
        String main = mainValueText != null ? mainValueText : "--";
        if (secondaryText == null) {
            canvas.drawText(main, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        } else {
            canvas.drawText(main, cx, cy, textPaint);
            textPaint.setTextSize(secondarySize);
            canvas.drawText(secondaryText, cx, cy + secondarySize * 1.5f, textPaint);
        }
    }
}

// Stand-in for the old chart library's YLabels: the y-axis labels, drawn left of the chart.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class YLabels {
    private ValueFormatter formatter;
    private int textColor = Color.DKGRAY;

    public void setFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public String format(float value) {
        return formatter != null ? formatter.getFormattedValue(value) : String.valueOf(value);
    }
}

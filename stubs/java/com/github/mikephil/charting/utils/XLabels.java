// Stand-in for the old chart library's XLabels: the x labels, drawn under the chart.
package com.github.mikephil.charting.utils;

public class XLabels {
    public enum XLabelPosition { BOTTOM }

    private float textSize = 10f;

    public void setPosition(XLabelPosition position) {
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
    }

    public void setCenterXLabelText(boolean enabled) {
    }

    public void setSpaceBetweenLabels(int characters) {
    }

    /** Text size in dp. */
    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}

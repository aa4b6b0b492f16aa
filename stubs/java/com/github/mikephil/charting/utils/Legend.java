// Stand-in for the old chart library's Legend; the stand-in charts draw no legend.
package com.github.mikephil.charting.utils;

public class Legend {
    public enum LegendPosition { RIGHT_OF_CHART, RIGHT_OF_CHART_CENTER }

    public void setPosition(LegendPosition position) {
    }
}

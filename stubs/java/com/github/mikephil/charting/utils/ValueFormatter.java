// Stand-in for the old chart library's ValueFormatter: turns an axis value into a label.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}

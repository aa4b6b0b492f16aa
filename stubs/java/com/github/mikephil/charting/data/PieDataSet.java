// Stand-in for the old chart library's PieDataSet: the slices and their colours.
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.Collections;
import java.util.List;

public class PieDataSet extends DataSet<Entry> {
    private List<Integer> colors = Collections.singletonList(Color.GRAY);

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setSliceSpace(float degrees) {
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    /** Takes colour resource ids and resolves them through the context. */
    public void setColors(int[] colorResIds, Context context) {
        colors = ColorTemplate.createColors(context.getResources(), colorResIds);
    }

    /** The colour of slice i; the colours repeat when there are more slices than colours. */
    public int getColor(int i) {
        return colors.get(i % colors.size());
    }
}

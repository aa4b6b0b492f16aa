// Stand-in for the old chart library's ColorTemplate: resolves colour resource ids.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

import java.util.ArrayList;

public final class ColorTemplate {
    private ColorTemplate() {
    }

    public static ArrayList<Integer> createColors(Resources resources, int[] colorResIds) {
        ArrayList<Integer> colors = new ArrayList<>();
        for (int id : colorResIds) {
            colors.add(resources.getColor(id));
        }
        return colors;
    }
}

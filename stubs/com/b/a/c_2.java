package com.b.a;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the colour picker library's picker view: a row of density hues and a row of
 * density greys from white towards black. A tap on a swatch reports its colour.
 */
public class c_2 extends LinearLayout {

    /** Wheel types; this stand-in lays out every type the same way. */
    public enum a_2 {
        FLOWER
    }

    public c_2(Context context, int density, int alpha, e listener) {
        super(context);
        setOrientation(VERTICAL);
        LinearLayout hues = new LinearLayout(context);
        LinearLayout greys = new LinearLayout(context);
        for (int i = 0; i < density; i++) {
            addSwatch(hues, Color.HSVToColor(alpha, new float[]{360f * i / density, 1f, 1f}), listener);
            addSwatch(greys, Color.HSVToColor(alpha, new float[]{0f, 0f, 1f - (float) i / density}), listener);
        }
        addView(hues);
        addView(greys);
    }

    private void addSwatch(LinearLayout row, final int color, final e listener) {
        View swatch = new View(getContext());
        swatch.setBackgroundColor(color);
        swatch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.a(color);
            }
        });
        int height = (int) (40 * getResources().getDisplayMetrics().density);
        row.addView(swatch, new LayoutParams(0, height, 1));
    }
}

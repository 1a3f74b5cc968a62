package com.b.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import com.b.a.c_2;
import com.b.a.e;

/**
 * Stand-in for the colour picker library's dialog builder, over the framework AlertDialog. Each
 * pick goes to the pick listener; OK hands on the colour picked last (the initial one if none).
 */
public class b {

    private final Context context;
    private final AlertDialog.Builder builder;
    private int initialColor;
    private int selectedColor;
    private boolean alpha;
    private int density;
    private e pickListener;

    private b(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    public static b a(Context context) {
        return new b(context);
    }

    /** Title. */
    public b a(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    /** Initial colour. */
    public b b(int color) {
        initialColor = color;
        selectedColor = color;
        return this;
    }

    /** Wheel type: the picker view has a single layout. */
    public b a(c_2.a_2 wheelType) {
        return this;
    }

    /** Whether picks keep the initial colour's alpha; otherwise they are opaque. */
    public b a(boolean alpha) {
        this.alpha = alpha;
        return this;
    }

    /** How many colours each row of the picker offers. */
    public b c(int density) {
        this.density = density;
        return this;
    }

    public b a(e listener) {
        pickListener = listener;
        return this;
    }

    /** Positive button. */
    public b a(int textId, final a_2 listener) {
        builder.setPositiveButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.a(dialog, selectedColor, new Integer[]{selectedColor});
            }
        });
        return this;
    }

    /** Negative button. */
    public b a(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    /** The dialog. */
    public AlertDialog a() {
        builder.setView(new c_2(context, density, alpha ? Color.alpha(initialColor) : 0xFF, new e() {
            @Override
            public void a(int color) {
                selectedColor = color;
                if (pickListener != null) {
                    pickListener.a(color);
                }
            }
        }));
        return builder.create();
    }
}

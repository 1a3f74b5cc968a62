package com.b.a.a;

import android.content.DialogInterface;

/**
 * Stand-in for the colour picker library's OK listener: gets the colour picked last.
 */
public interface a_2 {

    void a(DialogInterface dialog, int selectedColor, Integer[] allColors);
}

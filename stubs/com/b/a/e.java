package com.b.a;

/**
 * Stand-in for the colour picker library's listener: told of each colour the user picks.
 */
public interface e {

    void a(int color);
}

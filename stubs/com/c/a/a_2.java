package com.c.a;

import android.content.Context;

/**
 * Stand-in for an outside class with an obfuscated name, not in the tree, that the application
 * calls once at start with itself: the stand-in starts nothing.
 */
public class a_2 {

    public static void a(Context context) {
    }
}

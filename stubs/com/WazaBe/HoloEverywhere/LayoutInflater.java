package com.WazaBe.HoloEverywhere;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for HoloEverywhere's LayoutInflater (com.WazaBe.HoloEverywhere, not served on Maven
 * Central): inflates through the plain Android inflater of the context; inflate(resource) makes a
 * view with no parent.
 */
public class LayoutInflater {

    private final android.view.LayoutInflater inflater;

    private LayoutInflater(android.view.LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public static LayoutInflater from(Context context) {
        return new LayoutInflater(android.view.LayoutInflater.from(context));
    }

    public View inflate(int resource) {
        return inflater.inflate(resource, null);
    }
}

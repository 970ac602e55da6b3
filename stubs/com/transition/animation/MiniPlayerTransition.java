package com.transition.animation;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Stand-in for an outside transition library (com.transition.animation, not served on Maven
 * Central): MiniPlayerTransition.with(activity).from(view).start(intent) starts the activity, with
 * no transition from the view.
 */
public class MiniPlayerTransition {

    private final Activity activity;

    private MiniPlayerTransition(Activity activity) {
        this.activity = activity;
    }

    public static MiniPlayerTransition with(Activity activity) {
        return new MiniPlayerTransition(activity);
    }

    public MiniPlayerTransition from(View view) {
        return this;
    }

    public void start(Intent intent) {
        activity.startActivity(intent);
    }
}

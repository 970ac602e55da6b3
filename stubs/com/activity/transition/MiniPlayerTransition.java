package com.activity.transition;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Stand-in for an outside activity-transition library (com.activity.transition, not served on
 * Maven Central): MiniPlayerTransition.from(activity).withView(view).start(intent) starts the
 * activity, with no transition from the view.
 */
public class MiniPlayerTransition {

    private final Activity activity;

    private MiniPlayerTransition(Activity activity) {
        this.activity = activity;
    }

    public static MiniPlayerTransition from(Activity activity) {
        return new MiniPlayerTransition(activity);
    }

    public MiniPlayerTransition withView(View view) {
        return this;
    }

    public void start(Intent intent) {
        activity.startActivity(intent);
    }
}

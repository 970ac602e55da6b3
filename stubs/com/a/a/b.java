package com.a.a;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Stand-in for an outside activity-transition class with an obfuscated name, not in the tree:
 * b.a(activity).a(view) then a(intent) starts the activity, b(intent) starts it for result
 * (request code 1). The stand-in starts it with no transition from the view.
 */
public class b {

    private final Activity activity;

    private b(Activity activity) {
        this.activity = activity;
    }

    public static b a(Activity activity) {
        return new b(activity);
    }

    public b a(View view) {
        return this;
    }

    public void a(Intent intent) {
        activity.startActivity(intent);
    }

    public void b(Intent intent) {
        activity.startActivityForResult(intent, 1);
    }
}

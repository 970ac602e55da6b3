package com.transition.animation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for an outside transition library (com.transition.animation, not served on Maven
 * Central): exit(activity) runs the transition back to the mini player and then finishes the
 * activity. The stand-in's transition takes no time: finish() follows on the main thread, after
 * the caller has returned.
 */
public class MiniPlayerController {

    MiniPlayerController() {
    }

    public void exit(final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}

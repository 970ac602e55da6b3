package com.transition.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for an outside transition library (com.transition.animation, not served on Maven
 * Central): TransitionManager.from(intent).target(view).listener(l).start(savedState) runs the
 * entering transition of the opened activity. The stand-in's transition takes no time and does not
 * move the view; the listener is told of its start and end.
 */
public class TransitionManager {

    private Animator.AnimatorListener listener;

    private TransitionManager() {
    }

    public static TransitionManager from(Intent intent) {
        return new TransitionManager();
    }

    public TransitionManager target(View view) {
        return this;
    }

    public TransitionManager listener(Animator.AnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    public MiniPlayerController start(Bundle savedInstanceState) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(0);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
        return new MiniPlayerController();
    }
}

// Small working replacement for the view animation library MetroWebView calls, which no registry
// here serves: the chain animate, scale, alpha, bounceIn, interpolator, accelerate, duration,
// startDelay, onStop and start, played on Android's own animators.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public final class ViewAnimator {
    public interface OnStop {
        void onStop();
    }

    private final View view;
    private final List<Animator> animators = new ArrayList<>();
    private long duration = 300;
    private long startDelay = 0;
    private Interpolator interpolator;
    private OnStop onStop;

    private ViewAnimator(View view) {
        this.view = view;
    }

    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    private ViewAnimator property(String name, float... values) {
        animators.add(ObjectAnimator.ofFloat(view, name, values));
        return this;
    }

    public ViewAnimator scale(float... values) {
        return property("scaleX", values).property("scaleY", values);
    }

    public ViewAnimator alpha(float... values) {
        return property("alpha", values);
    }

    /** Grows past full size, settles back and fades in. */
    public ViewAnimator bounceIn() {
        return scale(0.3f, 1.05f, 0.9f, 1f).alpha(0f, 1f, 1f, 1f);
    }

    public ViewAnimator interpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public ViewAnimator accelerate() {
        return interpolator(new AccelerateInterpolator());
    }

    public ViewAnimator duration(long millis) {
        this.duration = millis;
        return this;
    }

    public ViewAnimator startDelay(long millis) {
        this.startDelay = millis;
        return this;
    }

    public ViewAnimator onStop(OnStop onStop) {
        this.onStop = onStop;
        return this;
    }

    public AnimatorSet start() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(duration);
        set.setStartDelay(startDelay);
        if (interpolator != null) {
            set.setInterpolator(interpolator);
        }
        if (onStop != null) {
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onStop.onStop();
                }
            });
        }
        set.start();
        return set;
    }
}

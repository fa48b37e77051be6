/*
 * Static helpers for fading views and hiding the soft keyboard. fadeIn and fadeOut start the
 * platform fade and set the final visibility right away, while the animation is still running.
 * getFlashIn and getFlashOut return fades that have not been started. These use an
 * accelerate-decelerate curve and run in 0.7 of the loaded duration, and the caller starts them.
 */
package com.cyrelio.conference.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

public class AnimationHelper {

    /**
     * Only static methods are offered, so instances are not created.
     */
    private AnimationHelper() {
    }

    /**
     * Fades in the specified view, and sets the visibility to VISIBLE.
     */
    public static void fadeIn(final View view, Context ctx) {
        Animation a = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
        view.startAnimation(a);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Fades out the specified view, and sets the visibility to GONE.
     */
    public static void fadeOut(final View view, Context ctx) {
        Animation a = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
        view.startAnimation(a);
        view.setVisibility(View.GONE);
    }

    public static Animation getFlashIn(Context ctx) {
        Animation a = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
        a.setInterpolator(ctx, android.R.anim.accelerate_decelerate_interpolator);
        // Multiplies the current duration, so a fade of length d runs in 0.7·d.
        a.scaleCurrentDuration(0.7f);
        return a;
    }

    public static Animation getFlashOut(Context ctx) {
        Animation a = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
        a.setInterpolator(ctx, android.R.anim.accelerate_decelerate_interpolator);
        a.scaleCurrentDuration(0.7f);
        return a;
    }

    public static void hideKeyboard(Activity a) {
        InputMethodManager inputManager = (InputMethodManager) a
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window's token, so this works also when nothing has focus.
        inputManager.hideSoftInputFromWindow(a.getWindow().getDecorView()
            .getWindowToken(), 0);
    }
}

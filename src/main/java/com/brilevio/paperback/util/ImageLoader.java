package com.brilevio.paperback.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;

/**
 * Fades a card's dim frame or a loaded image in and out. Callers set the starting visibility
 * first: INVISIBLE before onFrameHidden, VISIBLE before onFrameShown.
 */
public class ImageLoader {
    /**
     * Read once from the platform's short animation time, so every fade made by one loader lasts
     * the same.
     */
    private final long duration;

    public ImageLoader(Activity activity) {
        duration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Fades the hidden view in; it ends VISIBLE.
     */
    public void onFrameHidden(final View view) {
        // Cancel before alpha and visibility are set, so a fade still running cannot overwrite
        // them afterwards.
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        // The animator keeps its last listener, so clear the one from onFrameShown; otherwise its
        // end callback would hide this view once the fade-in ends.
        view.animate().alpha(1f).setDuration(duration).setListener(null);
    }

    /**
     * Fades the shown view out; it ends INVISIBLE.
     */
    public void onFrameShown(final View view) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view stays VISIBLE until the fade-out ends.
                view.setVisibility(View.INVISIBLE);
                // Restore full alpha so the view is opaque the next time it is made VISIBLE
                // without a fade.
                view.setAlpha(1f);
            }
        });
    }
}

package com.brilevio.paperback.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Shows and hides overlay views with an animation, and, as a list's scroll listener, hides a bar
 * while the list scrolls down and shows it again when it scrolls up. The visibility changes at
 * once; the animation plays over it. Animation codes: 0 fade, 1 slide from the bottom, 2 slide
 * from the left, 3 slide from the right.
 */
public class OverlayBarsListener implements View.OnScrollChangeListener {
    private final View bar;
    private final int animation;

    public OverlayBarsListener(View bar, int animation) {
        this.bar = bar;
        this.animation = animation;
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Each branch also checks the current visibility, so a run of scroll events in one
        // direction starts one animation, not one per event. An unchanged scrollY does nothing.
        if (scrollY > oldScrollY && bar.getVisibility() == View.VISIBLE) {
            hide(bar, animation, 350);
        } else if (scrollY < oldScrollY && bar.getVisibility() != View.VISIBLE) {
            show(bar, animation, 350);
        }
    }

    public static void show(View v, int animation, int durationMs) {
        v.setVisibility(View.VISIBLE);
        v.startAnimation(create(animation, true, durationMs));
    }

    public static void hide(View v, int animation, int durationMs) {
        v.startAnimation(create(animation, false, durationMs));
        v.setVisibility(View.GONE);
    }

    private static Animation create(int animation, boolean in, int durationMs) {
        // Offsets are in the view's own size. Showing moves from 1 (one width or height out) to 0
        // (in place), and hiding moves from 0 to 1. Case 2 negates both, so the view comes from
        // the left.
        float from = in ? 1f : 0f;
        float to = in ? 0f : 1f;
        Animation result;
        switch (animation) {
            case 1:
                result = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
                break;
            case 2:
                result = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -from, Animation.RELATIVE_TO_SELF, -to,
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                break;
            case 3:
                result = new TranslateAnimation(Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to,
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                break;
            default:
                // Alpha runs the other way because 1 is fully shown: show fades from 0 to 1, hide
                // from 1 to 0.
                result = new AlphaAnimation(to, from);
                break;
        }
        result.setDuration(durationMs);
        return result;
    }
}

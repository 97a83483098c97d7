/*
 * Animates a layout's background from whatever plain colour it shows now to the colour given at
 * construction, updating the background on every animation frame until the default duration ends.
 */
package com.brilevio.paperback.effect;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

/**
 * Animates a frame's background from its current colour to a new one.
 */
public class FrameColorizer {
    private final LinearLayout target;
    private final int color;

    public FrameColorizer(LinearLayout target, int color) {
        this.target = target;
        this.color = color;
    }

    public void start() {
        Drawable background = target.getBackground();
        // Only a plain colour background has a start colour to read; any other background, or
        // none, starts from transparent.
        int from = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT;
        // ArgbEvaluator blends alpha and colour channels together, so a transparent start also
        // fades the new colour in.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, color);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}

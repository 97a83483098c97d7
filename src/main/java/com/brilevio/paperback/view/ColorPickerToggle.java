/*
 * A square toggle whose button image is a bitmap rebuilt on each layout. Circles drawn into the
 * bitmap end up as transparent cut-outs in a square of the note background color, and the checked
 * state and swatch mode decide which rings are cut. A swatch also switches the view background
 * between its color resource and a selector, and that background shows through the cut-outs.
 */
package com.brilevio.paperback.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.brilevio.paperback.R;
import com.brilevio.paperback.compat.ResourceCompat;

public class ColorPickerToggle extends ToggleButton {

    /**
     * With SRC_OUT, a new shape shows only where the bitmap is still transparent and clears
     * whatever it covers that was already painted. Stacked circles therefore alternate between
     * filled and empty.
     */
    private static final PorterDuffXfermode srcOutMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

    /**
     * Color resource set as the background of a checked swatch; it is read only when showDot is
     * false.
     */
    private int backgroundResId;

    /**
     * True for plain toggles, which get a center dot; setSwatchColor turns it off and nothing
     * turns it back on.
     */
    private boolean showDot = true;

    public ColorPickerToggle(Context context) {
        super(context);
    }

    public ColorPickerToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Turns the toggle into a swatch. The click listener requests a layout so onLayout redraws the
     * bitmap and background for the new checked state, as drawing happens only there.
     */
    public void setSwatchColor(int backgroundResId) {
        showDot = false;
        this.backgroundResId = backgroundResId;
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLayout();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The bitmap is square at the laid-out width; onMeasure keeps width and height equal. A
        // toggle laid out at zero size still gets one pixel, as createBitmap rejects zero.
        Bitmap buttonBitmap = Bitmap.createBitmap(Math.max(right - left, 1), Math.max(right - left, 1), Bitmap.Config.ARGB_8888);
        Canvas buttonCanvas = new Canvas(buttonBitmap);
        Rect rect = new Rect(0, 0, buttonCanvas.getWidth(), buttonCanvas.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        // For a 100 px toggle: radius 50, inner ring edge 45, border edge 40, dot 35.
        float radius = buttonCanvas.getWidth() / 2;
        float innerRadius = radius - 0.05f*buttonCanvas.getWidth();
        float borderRadius = radius - 0.1f*buttonCanvas.getWidth();
        // On a swatch the center dot has radius zero, so only the rings can show.
        float dotRadius = showDot ? radius - 0.15f*buttonCanvas.getWidth() : 0;
        buttonCanvas.drawCircle(radius, radius, dotRadius, paint);
        paint.setXfermode(srcOutMode);
        if (isChecked()) {
            paint.setColor(ResourceCompat.getColor(getContext(), R.color.paperback_note_background));
            buttonCanvas.drawCircle(radius, radius, borderRadius, paint);
            paint.setColor(Color.RED);
            buttonCanvas.drawCircle(radius, radius, innerRadius, paint);
            if (!showDot)
                setBackgroundResource(backgroundResId);
        } else {
            if (!showDot) {
                paint.setColor(ResourceCompat.getColor(getContext(), R.color.paperback_note_background));
                buttonCanvas.drawCircle(radius, radius, borderRadius, paint);
                paint.setColor(Color.RED);
                buttonCanvas.drawCircle(radius, radius, innerRadius, paint);
                setBackgroundResource(R.color.paperback_selector);
            }
        }
        // Filling the whole square in SRC_OUT inverts the drawing: every opaque ring becomes a
        // hole and every empty area gets the note color. Traced at 100 px, a checked dotted toggle
        // ends with holes inside 35 and between 40 and 45, and an unchecked one has only the 35 px
        // hole. A swatch, checked or not, gets the same bitmap with a hole from 40 to 45.
        paint.setColor(ResourceCompat.getColor(getContext(), R.color.paperback_note_background));
        buttonCanvas.drawRect(rect, paint);
        setButtonDrawable(new BitmapDrawable(getResources(), buttonBitmap));
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Ignores the spec modes and uses the smaller offered side for both dimensions, which keeps
     * the bitmap built in onLayout square.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        final int dimension = Math.min(width, height);
        setMeasuredDimension(dimension, dimension);
    }
}

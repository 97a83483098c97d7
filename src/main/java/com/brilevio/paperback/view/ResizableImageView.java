/*
 * An image view that measures itself square. When set circular, it replaces its drawable with a
 * mask bitmap: the note background color everywhere except a transparent circle, through which the
 * view's background shows.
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
import android.widget.ImageView;

import com.brilevio.paperback.R;
import com.brilevio.paperback.compat.ResourceCompat;

public class ResizableImageView extends ImageView {

    private static final PorterDuffXfermode srcOutMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

    /**
     * Read in both measure and layout. setCircular does not request a new layout, so a change
     * applies on the next pass.
     */
    private boolean circular = false;

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (circular) {
            // The mask is square at the laid-out height; at 200 px the radius is 100 and the hole
            // radius 100 - 30 = 70.
            Bitmap maskBitmap = Bitmap.createBitmap(bottom-top, bottom-top, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(maskBitmap);
            Rect rect = new Rect(0, 0, maskCanvas.getWidth(), maskCanvas.getHeight());
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            float radius = maskCanvas.getWidth() / 2;
            float holeRadius = radius - 0.15f * maskCanvas.getWidth();
            maskCanvas.drawCircle(radius, radius, holeRadius, paint);
            // With SRC_OUT, the filled rectangle clears the circle already drawn and paints every
            // empty pixel, which leaves the hole.
            paint.setXfermode(srcOutMode);
            paint.setColor(ResourceCompat.getColor(getContext(), R.color.paperback_note_background));
            maskCanvas.drawRect(rect, paint);
            setImageDrawable(new BitmapDrawable(getResources(), maskBitmap));
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int inWidth = MeasureSpec.getSize(widthMeasureSpec);
        int inHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Offered 300 by 200, a circular view measures 300 square and any other 200 square.
        int outSize;

        // Circular images take the larger side, others the smaller one.
        if (circular)
            outSize = Math.max(inHeight, inWidth);
        else
            outSize = Math.min(inHeight, inWidth);

        // The square is passed as an exact spec; with no size to go by (an unspecified side gives
        // 0) the drawable keeps its own size.
        int outSpec = MeasureSpec.makeMeasureSpec(outSize, outSize > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
        super.onMeasure(outSpec, outSpec);
    }
}

/*
 * A horizontal list that derives a pixel scroll position from per-item widths. measureItems must
 * run once the adapter is set and before getComputedScrollX, which reads the start offset of the
 * first visible item from the table measureItems builds.
 */
package com.brilevio.paperback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import it.sephiroth.android.library.widget.HListView;

public class QuickReturnHListView extends HListView {

    /**
     * Start offset of each item, a running sum of measured widths. The array is reused, so after
     * the adapter shrinks it may be longer than the item count.
     */
    private int[] itemOffsets;
    private int totalWidth;
    private boolean measured = false;

    public QuickReturnHListView(Context context) {
        super(context);
    }

    public QuickReturnHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickReturnHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getComputedScrollX() {
        int pos = getFirstVisiblePosition();
        int firstChildLeft = 0;
        View firstChild = getChildAt(0);
        if (firstChild != null)
            firstChildLeft = firstChild.getLeft();
        // Widths 100, 80 and 120 give offsets 0, 100 and 180. With item 1 first and its left edge
        // at -30, the result is 130.
        return itemOffsets[pos] - firstChildLeft;
    }

    public int getListWidth() {
        return totalWidth;
    }

    public void measureItems() {
        totalWidth = 0;
        int count = getAdapter().getCount();
        if (itemOffsets == null || itemOffsets.length < count)
            itemOffsets = new int[count];
        for (int idx = 0; idx < count; idx++) {
            View v = getAdapter().getView(idx, null, this);
            // Each item is built fresh with no view to reuse and measured with no size limit, so
            // it counts at its natural width.
            v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemOffsets[idx] = totalWidth;
            totalWidth += v.getMeasuredWidth();
        }
        measured = true;
    }

    public boolean isMeasured() {
        return measured;
    }
}

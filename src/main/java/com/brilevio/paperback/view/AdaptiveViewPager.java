/*
 * Measures the pager against a width narrowed by both horizontal activity margins, so pages lay
 * out narrower than the space offered.
 */
package com.brilevio.paperback.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.brilevio.paperback.R;

public class AdaptiveViewPager extends ViewPager {

    public AdaptiveViewPager(Context context) {
        super(context);
    }

    public AdaptiveViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The margin is taken off the packed spec value itself, which lowers its size part. With a
        // 16 px margin, a 720 px width is measured as 688.
        super.onMeasure(widthMeasureSpec - 2*getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), heightMeasureSpec);
    }
}

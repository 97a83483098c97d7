/*
 * A frame around a ViewPager, its first child, that lets neighbouring pages draw outside the
 * pager's bounds and takes touches anywhere in the frame. Touches are shifted so each gesture
 * starts at the frame's center, then handed to the pager, so swipes work from outside it. While
 * the pager scrolls, the frame redraws on every scroll step so the unclipped pages follow.
 */
package com.brilevio.paperback.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    /**
     * True from the first non-idle scroll state until idle returns; it gates the redraws in
     * onPageScrolled.
     */
    boolean scrolling = false;

    private final Point centerPoint = new Point();
    private final Point lastTouchPoint = new Point();

    public PagerContainer(Context context) {
        super(context);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * With child clipping off, pages beyond the pager's bounds stay visible inside the frame.
     */
    private void init() {
        setClipChildren(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Steps back one page, or forward when on the first page. With an empty adapter, the whole
     * frame is hidden instead.
     */
    public void selectPreviousPage() {

        int currentItem = viewPager.getCurrentItem();
        if (viewPager.getAdapter().getCount() > 0) {
            if (currentItem > 0)
                currentItem--;
            else
                currentItem++;
            viewPager.setCurrentItem(currentItem, true);
        } else
            setVisibility(View.GONE);

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrolling = state != ViewPager.SCROLL_STATE_IDLE;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (scrolling)
            invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onFinishInflate() {
        try {
            // A missing child or one of another type ends in IllegalStateException. Listeners
            // already added to the pager are cleared before this frame registers itself.
            viewPager = (ViewPager)getChildAt(0);
            viewPager.clearOnPageChangeListeners();
            viewPager.setOnPageChangeListener(this);
        } catch (Exception e) {
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
        super.onFinishInflate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerPoint.x = w / 2;
        centerPoint.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchPoint.x = (int)event.getX();
            lastTouchPoint.y = (int)event.getY();
        }
        // Each event moves by the offset between the center and the down point. A press at (40,
        // 300) in a frame centered on (360, 300) reaches the pager at (360, 300), and later moves
        // keep their distance from it.
        event.offsetLocation(centerPoint.x - lastTouchPoint.x, centerPoint.y - lastTouchPoint.y);
        return viewPager.dispatchTouchEvent(event);
    }
}

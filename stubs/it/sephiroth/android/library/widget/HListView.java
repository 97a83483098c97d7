// Stand-in for the horizontal list library's list view (HListView): one row of adapter items that
// scrolls sideways and reports taps and scrolls. Written from its callers.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * Every adapter item is a child, laid out left to right; scrolling moves the children, so the
 * first child is always position 0 and its left edge is minus the scrolled distance.
 */
public class HListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(HListView view, int scrollState);

        void onScroll(HListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final OverScroller scroller;

    private ListAdapter adapter;
    private boolean dataChanged;
    private OnScrollListener scrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private int offset;
    private int contentWidth;

    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    private boolean moved;
    private boolean scrolling;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        offset = 0;
        observer.onChanged();
    }

    /**
     * The listener here hears onScroll only when the offset really changes; Android's AbsListView
     * also calls onScroll at once when a listener is set and after each layout.
     */
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Always 0 in this stub, because every item stays a child from position 0; the library's list,
     * like Android's ListView, gives the adapter position of the first child on screen, which
     * grows as the list scrolls.
     */
    public int getFirstVisiblePosition() {
        return 0;
    }

    private void populate() {
        dataChanged = false;
        int count = adapter == null ? 0 : adapter.getCount();
        // One child is made for every adapter item and none is recycled; the library's list, like
        // ListView, makes and keeps children only for the items on screen.
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View view = adapter.getView(i, old, this);
            if (view == old) {
                continue;
            }
            if (view.getParent() == this) {
                removeViewInLayout(view);
            } else if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            LayoutParams params = view.getLayoutParams();
            addViewInLayout(view, i, params != null ? params : generateDefaultLayoutParams(), true);
        }
        if (getChildCount() > count) {
            removeViewsInLayout(count, getChildCount() - count);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            populate();
        }
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        contentWidth = getPaddingLeft() + getPaddingRight();
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, verticalPadding + lp.topMargin + lp.bottomMargin, lp.height));
            contentWidth += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec),
                resolveSize(height + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        offset = Math.max(0, Math.min(offset, maxOffset(r - l)));
        int x = getPaddingLeft() - offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            x += lp.leftMargin;
            int top = getPaddingTop() + lp.topMargin;
            child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + lp.rightMargin;
        }
    }

    private int maxOffset(int width) {
        return Math.max(0, contentWidth - width);
    }

    private void scrollToOffset(int newOffset) {
        newOffset = Math.max(0, Math.min(newOffset, maxOffset(getWidth())));
        if (newOffset == offset) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(offset - newOffset);
        }
        offset = newOffset;
        invalidate();
        if (scrollListener != null) {
            // The visible count passed here is the child count, which in this stub equals every
            // item in the adapter, not just the ones on screen as ListView reports.
            scrollListener.onScroll(this, getFirstVisiblePosition(), getChildCount(), adapter == null ? 0 : adapter.getCount());
        }
    }

    private void setScrollState(int state) {
        if (state != scrollState) {
            scrollState = state;
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return contentWidth;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return offset;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollToOffset(scroller.getCurrX());
            postInvalidateOnAnimation();
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            handleTouch(ev, true);
        }
        return true;
    }

    /**
     * Follows one gesture; own is true when no item has it. Returns true once it is a scroll.
     */
    private boolean handleTouch(MotionEvent ev, boolean own) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = VelocityTracker.obtain();
            scroller.forceFinished(true);
            downX = lastX = ev.getX();
            moved = scrolling = false;
            return false;
        }
        if (velocityTracker == null) {
            return false;
        }
        velocityTracker.addMovement(ev);
        if (!moved && Math.abs(ev.getX() - downX) > touchSlop) {
            moved = scrolling = true;
            lastX = ev.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
            setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (scrolling) {
                scrollToOffset(offset + (int) (lastX - ev.getX()));
                lastX = ev.getX();
            }
            return scrolling;
        }
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return scrolling;
        }
        boolean taken = scrolling;
        boolean up = action == MotionEvent.ACTION_UP;
        if (scrolling) {
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            int velocity = (int) -velocityTracker.getXVelocity();
            if (up && Math.abs(velocity) > minFlingVelocity) {
                scroller.fling(offset, 0, velocity, 0, 0, maxOffset(getWidth()), 0, 0);
                setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                postInvalidateOnAnimation();
            } else {
                setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            }
        } else if (own && up && !moved) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == VISIBLE && ev.getX() >= child.getLeft() && ev.getX() < child.getRight()
                        && ev.getY() >= child.getTop() && ev.getY() < child.getBottom()) {
                    performItemClick(child, i, adapter.getItemId(i));
                    break;
                }
            }
        }
        velocityTracker.recycle();
        velocityTracker = null;
        return taken;
    }
}

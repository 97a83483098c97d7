package com.brilevio.paperback.mclistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.brilevio.paperback.R;

import com.huewu.pla.lib.internal.PLA_AdapterView;

/**
 * The list of the list screens. Rows are laid out in columns (android:numColumns in the layout,
 * one by default), each row in the column that is shortest so far, and scroll vertically.
 * A tap on a row is an item click. A long press on a card row is the expand gesture: released in
 * place, onDrop(from, from, false) is called with isExpandGesture() true. Moved after the long
 * press, the card follows the finger and its release over another row calls
 * onDrop(from, to, insertAfter). Positions are adapter positions.
 * Every adapter shown here counts one row past the rows it can draw, so the last adapter position
 * is never asked for.
 */
public class McDragSortListView extends PLA_AdapterView<ListAdapter> {

    public interface DropListener {
        /**
         * to is the row under the finger (never row 0); insertAfter is true when the card was let
         * go over the lower half of that row or below the last row of its column.
         */
        void onDrop(int from, int to, boolean insertAfter);
    }

    public interface AfterDropListener {
        void onExitDragMode();
    }

    /**
     * onFocus when a text field in the list takes the input focus, onBlur when the list loses it.
     */
    public interface OnInputStateChangedListener {
        void onFocus();

        void onBlur();
    }

    /**
     * A row's place in the layout: its column, and its top and height in that column (margins
     * included), so a row's top is the sum of the heights above it.
     */
    public static class DragState {
        public int column;
        public int top;
        public int height;

        DragState(int column, int top, int height) {
            this.column = column;
            this.top = top;
            this.height = height;
        }
    }

    // A row is dragged by its card body, which note and notebook cards have and the header, rate
    // card and placeholder rows lack.
    private static final int[] DRAG_HANDLES = {R.id.note_base_frame, R.id.notebook_base_frame};

    private final int columnCount;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final OverScroller scroller;

    private ListAdapter adapter;
    private boolean dataChanged;
    private int mode = 1;
    private boolean expandedMode;
    /**
     * Empty until the first measure, so startDrag and onLayout find no rows before it.
     */
    private DragState[] layoutState = new DragState[0];
    private DragState[] preDragState;
    private int contentHeight;

    private DropListener dropListener;
    private AfterDropListener afterDropListener;
    private OnInputStateChangedListener inputStateListener;
    private boolean inputFocused;

    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastY;
    private int downScrollY;
    private int touchedRow = -1;
    private View draggedView;
    private boolean moved;
    private boolean scrolling;
    private boolean dragging;
    private boolean expandGesture;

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

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public McDragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.numColumns});
        // A missing or non-positive column count becomes 1, so the column width divisions never
        // divide by zero.
        columnCount = Math.max(1, a.getInt(0, 1));
        a.recycle();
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
        // Runs even for a null adapter, so the next measure removes the old rows.
        observer.onChanged();
    }

    /**
     * Attaches the adapter again after it was reloaded; mode 1 allows long presses and drags, 0
     * does not.
     */
    public void setAdapterAndMode(ListAdapter adapter, int mode) {
        this.mode = mode;
        setAdapter(adapter);
    }

    public void attachAdapter(ListAdapter adapter, int mode) {
        setAdapterAndMode(adapter, mode);
    }

    public void reloadAdapter(ListAdapter adapter, int mode) {
        setAdapterAndMode(adapter, mode);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setAfterDropListener(AfterDropListener listener) {
        afterDropListener = listener;
    }

    public void setOnInputStateChangedListener(OnInputStateChangedListener listener) {
        inputStateListener = listener;
    }

    /**
     * The listener hears every scroll of the list, to hide a bar on the way down and show it on the
     * way up.
     */
    public void setOverlayBarsHidingListener(View.OnScrollChangeListener listener) {
        setOnScrollChangeListener(listener);
    }

    /**
     * While a card is expanded there are no long presses and no drags.
     */
    public void setExpandedMode(boolean expanded) {
        expandedMode = expanded;
        if (expanded) {
            removeCallbacks(longPress);
        }
    }

    /**
     * True inside onDrop when the long-pressed card was let go without being moved.
     */
    public boolean isExpandGesture() {
        return expandGesture;
    }

    /**
     * The layout as it was when the drag began, by adapter position; the last position, never
     * laid out, is null.
     */
    public DragState[] getPreDragState() {
        return preDragState;
    }

    public void clearDragState() {
        preDragState = null;
    }

    private void populate() {
        dataChanged = false;
        // The last adapter position is never laid out. An empty adapter gives 0 rows, not -1.
        int count = adapter == null ? 0 : Math.max(0, adapter.getCount() - 1);
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View view = adapter.getView(i, old, this);
            if (view == old) {
                continue;
            }
            // A view can have only one parent. One taken from another index of this list, or from
            // another parent, is detached before it is added.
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
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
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
        // Only margin params pass, so the casts in onMeasure and onLayout hold; other params are
        // converted by generateLayoutParams.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            populate();
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With width 1080, padding 24 on each side and 2 columns, each column is 516 wide; any
        // remainder stays unused.
        int columnWidth = (width - getPaddingLeft() - getPaddingRight()) / columnCount;
        int[] columnHeights = new int[columnCount];
        layoutState = new DragState[getChildCount()];
        for (int i = 0; i < layoutState.length; i++) {
            // Picks the shortest column so far, with ties going to the lowest. Heights 300 and 300
            // choose column 0; 500 and 300 choose column 1.
            int column = 0;
            for (int c = 1; c < columnCount; c++) {
                if (columnHeights[c] < columnHeights[column]) {
                    column = c;
                }
            }
            View child = getChildAt(i);
            int height = 0;
            // A gone row keeps a slot of height 0, so layoutState still lines up with the
            // children.
            if (child.getVisibility() != GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, columnWidth - lp.leftMargin - lp.rightMargin), MeasureSpec.EXACTLY),
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height));
                height = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            }
            layoutState[i] = new DragState(column, columnHeights[column], height);
            columnHeights[column] += height;
        }
        contentHeight = getPaddingTop() + getPaddingBottom();
        int tallest = 0;
        for (int columnHeight : columnHeights) {
            tallest = Math.max(tallest, columnHeight);
        }
        contentHeight += tallest;
        // The parent may cap the measured height. contentHeight keeps the full height, padding
        // included, and the rest is reached by scrolling.
        setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columnWidth = (r - l - getPaddingLeft() - getPaddingRight()) / columnCount;
        for (int i = 0; i < getChildCount() && i < layoutState.length; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + layoutState[i].column * columnWidth + lp.leftMargin;
            int top = getPaddingTop() + layoutState[i].top + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        if (getScrollY() > maxScroll()) {
            scrollTo(0, maxScroll());
        }
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - getHeight());
    }

    private int clampScroll(int y) {
        return Math.max(0, Math.min(y, maxScroll()));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return contentHeight;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, clampScroll(scroller.getCurrY()));
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // The rectangle is in the child's scrolled coordinates; this moves it into content
        // coordinates, the same space as getScrollY.
        int top = child.getTop() - child.getScrollY() + rectangle.top;
        int bottom = top + rectangle.height();
        int y = getScrollY();
        if (top < getScrollY()) {
            y = top;
        } else if (bottom > getScrollY() + getHeight()) {
            y = Math.min(bottom - getHeight(), top);
        }
        y = clampScroll(y);
        if (y == getScrollY()) {
            return false;
        }
        scroller.forceFinished(true);
        scrollTo(0, y);
        return true;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // Only a text editor counts as input focus. Focus moving between two text fields gives no
        // second onFocus.
        setInputFocused(focused.onCheckIsTextEditor());
    }

    @Override
    public void clearChildFocus(View child) {
        super.clearChildFocus(child);
        setInputFocused(false);
    }

    private void setInputFocused(boolean focused) {
        if (focused == inputFocused) {
            return;
        }
        inputFocused = focused;
        if (inputStateListener != null) {
            if (focused) {
                inputStateListener.onFocus();
            } else {
                inputStateListener.onBlur();
            }
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // A row that keeps the gesture to itself (say, a horizontal list) gets no long press either.
        if (disallow) {
            removeCallbacks(longPress);
        }
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while scrolling or dragging takes the gesture from the row, which then
        // gets a cancel.
        return handleTouch(ev, false);
    }

    /**
     * Gets the gestures no row took, and those taken over from a row; the down of each was
     * already seen by onInterceptTouchEvent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            handleTouch(ev, true);
        }
        return true;
    }

    /**
     * Follows one gesture; own is true when no row has it. Returns true when the list takes it.
     */
    private boolean handleTouch(MotionEvent ev, boolean own) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = VelocityTracker.obtain();
            scroller.forceFinished(true);
            downX = ev.getX();
            downY = lastY = ev.getY();
            downScrollY = getScrollY();
            moved = scrolling = dragging = false;
            // Scrolling does not move the children, so the touch is turned into content
            // coordinates.
            touchedRow = rowAt(ev.getX(), ev.getY() + getScrollY());
            if (canDrag(touchedRow)) {
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
            }
            // The down is never taken, so the row still sees the whole tap.
            return false;
        }
        if (velocityTracker == null) {
            return false;
        }
        velocityTracker.addMovement(ev);
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // This is decided once per gesture. After the long press, a move past the slop is a drag.
        // Before it, the long press is cancelled: a mostly vertical move (dx 20, dy 30) scrolls,
        // and a mostly horizontal one is left to the rows.
        if (!moved && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
            moved = true;
            if (draggedView != null) {
                dragging = true;
            } else {
                removeCallbacks(longPress);
                scrolling = Math.abs(dy) > Math.abs(dx);
                if (scrolling) {
                    lastY = ev.getY();
                    // Outer scrolling containers must not take the gesture from here on.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                moveDraggedView(ev);
            } else if (scrolling) {
                // A finger moving up by 30 px scrolls the content 30 px further down.
                scrollTo(0, clampScroll(getScrollY() + (int) (lastY - ev.getY())));
                lastY = ev.getY();
            }
            return scrolling || draggedView != null;
        }
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return scrolling || draggedView != null;
        }
        removeCallbacks(longPress);
        boolean taken = scrolling || draggedView != null;
        boolean up = action == MotionEvent.ACTION_UP;
        if (draggedView != null) {
            endDrag(up, ev);
        } else if (scrolling && up) {
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            // Velocity is in pixels per second, capped at the maximum. It is negated because a
            // finger moving up scrolls toward a larger scrollY.
            int velocity = (int) -velocityTracker.getYVelocity();
            if (Math.abs(velocity) > minFlingVelocity) {
                scroller.fling(0, getScrollY(), 0, velocity, 0, 0, 0, maxScroll());
                postInvalidateOnAnimation();
            }
        } else if (own && up && !moved && touchedRow >= 0) {
            // A click happens only when no row had the gesture, so a row with its own click
            // handling is not clicked twice. A tap on empty space (-1) clicks nothing.
            performItemClick(getChildAt(touchedRow), touchedRow, adapter.getItemId(touchedRow));
        }
        velocityTracker.recycle();
        velocityTracker = null;
        touchedRow = -1;
        return taken;
    }

    private int rowAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    private boolean canDrag(int row) {
        // Row 0 and a touch on no row (-1) never start a long press. Drags also need mode 1, no
        // expanded card and a drop listener.
        if (row <= 0 || mode == 0 || expandedMode || dropListener == null) {
            return false;
        }
        for (int handle : DRAG_HANDLES) {
            if (getChildAt(row).findViewById(handle) != null) {
                return true;
            }
        }
        return false;
    }

    private void startDrag() {
        if (touchedRow < 0 || touchedRow >= layoutState.length) {
            return;
        }
        // One slot more than the rows, for the last adapter position, which stays null. The states
        // are copied, so later layouts leave them as they were at drag start.
        preDragState = new DragState[layoutState.length + 1];
        for (int i = 0; i < layoutState.length; i++) {
            DragState state = layoutState[i];
            preDragState[i] = new DragState(state.column, state.top, state.height);
        }
        draggedView = getChildAt(touchedRow);
        draggedView.setAlpha(0.8f);
        draggedView.setTranslationZ(8 * getResources().getDisplayMetrics().density);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void moveDraggedView(MotionEvent ev) {
        // Near the top or bottom edge the list scrolls along.
        int edge = getHeight() / 8;
        // With a height of 800 the edge bands are 100 px; each move event inside one scrolls by
        // the touch slop.
        if (ev.getY() < edge) {
            scrollTo(0, clampScroll(getScrollY() - touchSlop));
        } else if (ev.getY() > getHeight() - edge) {
            scrollTo(0, clampScroll(getScrollY() + touchSlop));
        }
        draggedView.setTranslationX(ev.getX() - downX);
        // The scroll gained since the down is added, so the card stays under the finger while the
        // list scrolls. A down at y 200 with scroll 0, now at y 300 with scroll 50, gives 150.
        draggedView.setTranslationY(ev.getY() + getScrollY() - downY - downScrollY);
    }

    private void endDrag(boolean released, MotionEvent ev) {
        draggedView.setTranslationX(0);
        draggedView.setTranslationY(0);
        draggedView.setTranslationZ(0);
        draggedView.setAlpha(1);
        draggedView = null;
        int from = touchedRow;
        // A long press let go without moving. isExpandGesture is true only during this call. A
        // cancel calls no onDrop but still ends drag mode below.
        if (released && !dragging) {
            expandGesture = true;
            dropListener.onDrop(from, from, false);
            expandGesture = false;
        } else if (released) {
            int columnWidth = Math.max(1, (getWidth() - getPaddingLeft() - getPaddingRight()) / columnCount);
            // A finger left of or past the columns counts as the first or last column.
            int column = Math.max(0, Math.min(columnCount - 1, (int) (ev.getX() - getPaddingLeft()) / columnWidth));
            float y = ev.getY() + getScrollY() - getPaddingTop();
            int to = -1;
            boolean insertAfter = false;
            // The first row of the column that reaches below the finger, or else the column's last.
            for (int i = 1; i < layoutState.length; i++) {
                // Rows of a column come in index order with rising tops, so the first match is the
                // highest; starting i at 1 keeps row 0 from being a target.
                DragState state = layoutState[i];
                if (state.column != column || state.height == 0) {
                    continue;
                }
                to = i;
                // For a row at top 400 with height 200, y 450 inserts before and 550 after. y 700
                // goes on to the next row, or stays after this one if it is the column's last.
                insertAfter = y > state.top + state.height / 2f;
                if (y < state.top + state.height) {
                    break;
                }
            }
            // No drop happens for an empty column or for a card let go over itself.
            if (to > 0 && to != from) {
                dropListener.onDrop(from, to, insertAfter);
            }
        }
        if (afterDropListener != null) {
            afterDropListener.onExitDragMode();
        }
    }
}

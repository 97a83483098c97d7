package com.brilevio.paperback.listeners;

import android.view.View;

import com.brilevio.paperback.view.QuickReturnHListView;

import it.sephiroth.android.library.widget.HListView;

/**
 * Slides the "clear sticker" button container out to the left as the sticker row scrolls under
 * it, at most by the container's own width, and back in as the row returns to its start.
 */
public class ScrollShadowListener implements HListView.OnScrollListener {
    private final View container;
    private int width;

    public ScrollShadowListener(View container) {
        this.container = container;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void onScrollStateChanged(HListView view, int scrollState) {
    }

    @Override
    public void onScroll(HListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        QuickReturnHListView list = (QuickReturnHListView) view;
        // A scroll can be reported before the row's first measure.
        if (!list.isMeasured()) return;
        // The shift follows the scroll but stops at the width. With width 120, scroll 50 gives -50
        // and scroll 300 gives -120. Before setWidth the width is 0 and the container stays put.
        container.setTranslationX(-Math.min(list.getComputedScrollX(), width));
    }
}

package com.brilevio.paperback;

import android.content.Context;
import android.view.View;

/**
 * What a screen hosting note content exposes to its views.
 */
public interface ContentHost {
    void setTitle(String title);
    boolean showView(View view, int animation);
    boolean hideView(View view, int animation);
    boolean isDragging();
    boolean isSelecting();
    View getCoordinatorView();
    Context getApplicationContext();
}

/*
 * Declares what a host screen provides: opening a search, hiding or showing a view with an
 * animation code, closing the overflow menu, reporting whether it is active, and giving access to
 * its coordinator view and application context.
 */
package com.brilevio.paperback;

import android.content.Context;
import android.view.View;

public interface ContentHost {
    void openSearch(String query);
    boolean hideView(View view, int animation);
    boolean showView(View view, int animation);
    boolean isActive();
    boolean hideOverflowMenu();
    View getCoordinatorView();
    Context getApplicationContext();
}

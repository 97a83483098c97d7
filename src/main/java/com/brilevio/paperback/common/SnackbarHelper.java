package com.brilevio.paperback.common;

import android.view.View;

import com.brilevio.paperback.ContentHost;
import com.google.android.material.snackbar.Snackbar;

/**
 * Builds snackbars on a screen's coordinator view and shows them while the screen is active.
 */
public class SnackbarHelper {

    public static Snackbar make(View view, int resId, int duration) {
        return Snackbar.make(view, resId, duration);
    }

    /**
     * A screen that is not active (ContentHost.isActive is false between onStop and onStart)
     * shows nothing.
     */
    public static void show(ContentHost host, Snackbar snackbar) {
        // An inactive screen drops the snackbar; it is not shown later when the screen returns.
        if (host.isActive()) snackbar.show();
    }
}

/*
 * Toggles a host's target view inside its action bar activity: a view that is showing is hidden
 * and the OK button shown, a hidden one is shown along with the back button, and the host then
 * refreshes. cancel makes any later run do nothing, so a toggle that is already scheduled can be
 * dropped.
 */
package com.brilevio.paperback.common;

import android.view.View;

import com.brilevio.paperback.ActivityWithActionBar;

/**
 * Show or hide the host's view in its action bar activity, unless cancelled.
 */
public class VisibilityRunnable implements Runnable {

    private Host host;
    private boolean enabled = true;

    public VisibilityRunnable(Host host) {
        this.host = host;
    }

    public void cancel() {
        this.enabled = false;
    }

    @Override
    public void run() {
        if (enabled) {
            if (host.isShowing()) {
                host.getActionBar().hideView(host.getTargetView(), 1);
                host.getActionBar().showOkButton();
            } else {
                host.getActionBar().showView(host.getTargetView(), 1);
                host.getActionBar().showBackButton();
            }

            host.refresh();
        }
    }

    public interface Host {

        View getTargetView();
        ActivityWithActionBar getActionBar();
        boolean isShowing();
        void refresh();
    }
}

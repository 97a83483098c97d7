package com.brilevio.paperback.common;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.brilevio.paperback.ContentHost;

public class SearchDialogHelper {
    /**
     * Hides the search menu, opens the results for the query and logs the confirmation. host must also be
     * an Activity.
     */
    public static void confirmSearch(ContentHost host, EditText searchBar, View searchMenu) {
        String query = searchBar.getText().toString();
        host.hideView(searchMenu, 0);
        host.openSearch(query);
        AnalyticsTracker.trackEvent((Activity) host, "Dialogs", "Search dialog", "CONFIRM_PRESSED", 1);
    }
}

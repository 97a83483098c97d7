/*
 * Builds and shows the search dialog inside a host activity's container. The background step only
 * posts ShowSearchDialogRunnable to the UI thread. That runnable adds the search layout to the
 * container on first use, records it in SearchDialogArgs.searchView and attaches the focus, button
 * and keyboard listeners. onPostExecute then shows that view, logs an analytics event and moves
 * focus into the search field. The activity is cast to both ContentHost and ActivityWithActionBar,
 * so it must be both, and the button and the keyboard search action both submit through
 * SearchDialogHelper.confirmSearch.
 */
package com.brilevio.paperback.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.brilevio.paperback.ActivityWithActionBar;
import com.brilevio.paperback.ContentHost;
import com.brilevio.paperback.R;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.common.SearchDialogHelper;
import com.brilevio.paperback.compat.LayerCompat;
import com.brilevio.paperback.view.PaperbackEditText;

public class SearchDialogTask extends AsyncTask<SearchDialogTask.SearchDialogArgs, Void, SearchDialogTask.SearchDialogArgs> {

    /**
     * searchView stays null until the runnable has run on the UI thread.
     */
    public static class SearchDialogArgs {
        View rootView;
        View searchView;
        ViewGroup container;
        LayoutInflater inflater;
        Activity activity;

        public SearchDialogArgs(View rootView, ViewGroup container, LayoutInflater inflater, Activity activity) {
            this.rootView = rootView;
            this.container = container;
            this.inflater = inflater;
            this.activity = activity;
        }
    }

    @Override
    protected SearchDialogArgs doInBackground(SearchDialogArgs... params) {
        SearchDialogArgs args = params[0];
        args.activity.runOnUiThread(new ShowSearchDialogRunnable(this, args));
        return args;
    }

    @Override
    protected void onPostExecute(SearchDialogArgs result) {
        super.onPostExecute(result);
        // Runs at once, since onPostExecute is already on the UI thread; it expects the runnable
        // posted earlier to have set searchView.
        result.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ContentHost) result.activity).showView(result.searchView, 0);
                AnalyticsTracker.trackEvent(result.activity, "Dialogs", "Search dialog", "DIALOG_SEEN", 1L);
                // Clearing focus first means the field's following requestFocus is a real focus
                // change, which fires SearchFocusListener and brings up the keyboard.
                result.rootView.clearFocus();
                result.searchView.findViewById(R.id.dialog_search_text).requestFocus();
            }
        });
    }

    static class ShowSearchDialogRunnable implements Runnable {

        final SearchDialogArgs args;

        ShowSearchDialogRunnable(SearchDialogTask scope, SearchDialogArgs args) {
            this.args = args;
        }

        @Override
        public void run() {
            ((ContentHost) args.activity).hideOverflowMenu();

            View search = args.rootView.findViewById(R.id.dialog_search);
            // No search view means this is the first showing in this container; after inflating
            // and adding it, the view is looked up again through rootView, so the container must
            // lie inside rootView.
            if (search == null) {
                args.container.addView(args.inflater.inflate(R.layout.common_dialog_search, args.container, false));
                search = args.rootView.findViewById(R.id.dialog_search);
                ((ActivityWithActionBar) args.activity).setupActionBar();
            }
            args.searchView = search;

            LayerCompat.setSoftwareLayer(args.rootView.findViewById(R.id.dialog_search_separator_0));
            // applyTypeface returns the same field, which lets the cast and styling be chained in
            // one assignment.
            final PaperbackEditText editText = ((PaperbackEditText) args.searchView.findViewById(R.id.dialog_search_text)).applyTypeface(0, Typeface.BOLD);
            // Each showing sets new listeners, replacing those from any earlier showing on the
            // same views.
            editText.setOnFocusChangeListener(new SearchFocusListener(this));

            args.searchView.findViewById(R.id.dialog_search_button).setOnClickListener(new SearchClickListener(this, editText));
            editText.setOnEditorActionListener(new SearchEditorListener(this, editText));
        }

        static class SearchFocusListener implements View.OnFocusChangeListener {
            final ShowSearchDialogRunnable runnable;

            SearchFocusListener(ShowSearchDialogRunnable runnable) {
                this.runnable = runnable;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus calls toggleSoftInput with SHOW_FORCED to bring up the keyboard;
                // losing focus hides it for this view's window.
                if (hasFocus) {
                    ((InputMethodManager) this.runnable.args.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    ((InputMethodManager) this.runnable.args.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        static class SearchClickListener implements View.OnClickListener {
            final ShowSearchDialogRunnable runnable;
            final PaperbackEditText searchText;

            SearchClickListener(ShowSearchDialogRunnable runnable, PaperbackEditText searchText) {
                this.runnable = runnable;
                this.searchText = searchText;
            }

            @Override
            public void onClick(View v) {
                // The button submits the current text through the same helper as the keyboard
                // action.
                SearchDialogHelper.confirmSearch((ContentHost) this.runnable.args.activity, this.searchText, this.runnable.args.searchView);
            }
        }

        static class SearchEditorListener implements TextView.OnEditorActionListener {
            final ShowSearchDialogRunnable runnable;
            final PaperbackEditText searchText;

            SearchEditorListener(ShowSearchDialogRunnable runnable, PaperbackEditText searchText) {
                this.runnable = runnable;
                this.searchText = searchText;
            }

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action submits and reports the event as handled; returning false
                // for any other action leaves it to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SearchDialogHelper.confirmSearch((ContentHost) this.runnable.args.activity, this.searchText, this.runnable.args.searchView);
                    return true;
                }
                return false;
            }
        }
    }
}

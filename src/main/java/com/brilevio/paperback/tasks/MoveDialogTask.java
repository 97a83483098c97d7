/*
 * Opens the move dialog for a note. doInBackground only posts a runnable to the UI thread. That
 * runnable collapses the expanded card, hides the overflow menu, inflates the dialog layout into
 * the container if the root view lacks it, and calls NotesTreeAdapter.showMoveDialog.
 * onPostExecute then has the activity show the dialog view. The activity must be an
 * ActivityWithActionBar, because it is cast to one.
 */
package com.brilevio.paperback.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilevio.paperback.ActivityWithActionBar;
import com.brilevio.paperback.NotesAdapter;
import com.brilevio.paperback.R;
import com.brilevio.paperback.common.NotesTreeAdapter;
import com.brilevio.paperback.model.NoteData;

public class MoveDialogTask extends AsyncTask<MoveDialogTask.MoveParams, Void, MoveDialogTask.MoveParams> {

    /**
     * Carries views and context through both callbacks. dialogView starts null, is set by the UI
     * runnable and is read in onPostExecute.
     */
    public static class MoveParams {
        View rootView;
        ViewGroup container;
        LayoutInflater inflater;
        NoteData noteData;
        boolean showMessage;
        Activity activity;
        NotesAdapter adapter;
        View dialogView;

        public MoveParams(View rootView, ViewGroup container, LayoutInflater inflater,
                          NoteData noteData, boolean showMessage, Activity activity,
                          NotesAdapter adapter) {
            this.rootView = rootView;
            this.container = container;
            this.inflater = inflater;
            this.noteData = noteData;
            this.showMessage = showMessage;
            this.activity = activity;
            this.adapter = adapter;
        }
    }

    @Override
    protected MoveDialogTask.MoveParams doInBackground(final MoveDialogTask.MoveParams... params) {
        final MoveDialogTask.MoveParams moveParams = params[0];

        // Views may only be touched on the UI thread, so this task does no background work beyond
        // posting this runnable and returning at once.
        moveParams.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (moveParams.adapter != null) {
                    moveParams.adapter.collapseCard();
                }

                ((ActivityWithActionBar)moveParams.activity).hideOverflowMenu();
                View dialogView = moveParams.rootView.findViewById(R.id.dialog_move);

                // The layout is inflated only when the root view has no R.id.dialog_move. Later
                // calls reuse the existing view, and the action bar is set up only after that
                // first inflation.
                if (dialogView == null) {
                    moveParams.container.addView(moveParams.inflater.inflate(
                            R.layout.common_dialog_move, moveParams.container, false));
                    dialogView = moveParams.rootView.findViewById(R.id.dialog_move);
                    ((ActivityWithActionBar) moveParams.activity).setupActionBar();
                }


                NotesTreeAdapter.showMoveDialog(moveParams.activity, moveParams.noteData, moveParams.rootView,
                        moveParams.showMessage, "Moved");

                // This runnable and onPostExecute both go through the main thread's message queue,
                // and this runnable is queued first, so dialogView is set before onPostExecute
                // reads it.
                moveParams.dialogView = dialogView;
            }
        });

        return moveParams;
    }

    @Override
    protected void onPostExecute(final MoveDialogTask.MoveParams params) {
        super.onPostExecute(params);

        // onPostExecute already runs on the UI thread, so runOnUiThread runs the show step right
        // away rather than queueing it.
        params.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ActivityWithActionBar) params.activity).showView(params.dialogView, 0);
            }
        });
    }
}

/*
 * Handles the OK button of the note delete dialog: it logs the confirmation, destroys the note
 * that the owning NoteDeleteClickListener points at, hides the dialog and refreshes the current
 * fragment, which must implement ActivityWithActionBar.Refreshable.
 */
package com.brilevio.paperback.view;

import android.view.View;

import com.brilevio.paperback.ActivityWithActionBar;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.model.NoteData;

class ConfirmDeleteClickListener implements View.OnClickListener{

    final NoteDeleteClickListener owner;
    final View dialogView;

    ConfirmDeleteClickListener(NoteDeleteClickListener owner, View dialogView) {
        this.owner = owner;
        this.dialogView = dialogView;
    }

    @Override
    public void onClick(View v) {
        AnalyticsTracker.trackEvent(owner.activity, "Dialogs", "Note delete dialog", "CONFIRM_PRESSED", 1L);
        // The note id is read from the adapter at click time, so the owner's noteIndex must still
        // match that note when OK is pressed.
        NoteData.destroy(owner.adapter.getItem(owner.noteIndex).getId(), true);
        ((ActivityWithActionBar)owner.activity).hideView(dialogView, 0);
        ((ActivityWithActionBar.Refreshable) ((ActivityWithActionBar)owner.activity).getCurrentFragment()).onRefresh();
    }
}

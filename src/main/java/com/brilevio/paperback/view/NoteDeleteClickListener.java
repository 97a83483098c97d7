/*
 * Shows the shared delete confirmation dialog for one note when a card's delete button is pressed.
 * The dialog view is inflated into parentLayout on the first click and found again by id
 * afterwards, and its text depends on whether the note has a parent. Its OK button gets a
 * ConfirmDeleteClickListener built from this listener, which reads the adapter, activity and
 * noteIndex from these fields.
 */
package com.brilevio.paperback.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.brilevio.paperback.ActivityWithActionBar;
import com.brilevio.paperback.NotesAdapter;
import com.brilevio.paperback.R;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.compat.LayerCompat;

final class NoteDeleteClickListener implements View.OnClickListener{

    final NotesAdapter adapter;
    final View coordinatorView;
    final RelativeLayout parentLayout;
    final LayoutInflater inflater;
    final Activity activity;
    /**
     * Index into the adapter's notes captured at bind time; the confirm listener looks the note up
     * with it when OK is pressed.
     */
    final int noteIndex;

    NoteDeleteClickListener(NotesAdapter adapter, View coordinatorView, RelativeLayout parentLayout, LayoutInflater inflater, Activity activity, int noteIndex) {
        this.adapter = adapter; this.coordinatorView = coordinatorView;
        this.parentLayout = parentLayout; this.inflater = inflater;
        this.activity = activity;
        this.noteIndex = noteIndex;
    }

    @Override
    public void onClick(View view) {

        //Collapse the expanded card
        adapter.collapseCard();
        // The dialog is looked up from coordinatorView but added to parentLayout, so finding it relies
        // on parentLayout being inside coordinatorView.
        View deleteDialogView = coordinatorView.findViewById(R.id.dialog_delete);

        //If this dialog does not exist yet - inflate full view etc
        if(deleteDialogView == null) {
            // Inflated once into parentLayout, then looked up again through coordinatorView so
            // later clicks find the same dialog; setupActionBar runs only after this first
            // inflation.
            parentLayout.addView(inflater.inflate(R.layout.common_dialog_delete, parentLayout, false));
            deleteDialogView = coordinatorView.findViewById(R.id.dialog_delete);

            ((ActivityWithActionBar)activity).setupActionBar();
        }

        ((ActivityWithActionBar)activity).showView(deleteDialogView, 0);
        AnalyticsTracker.trackEvent(activity, "Buttons", "Delete button clicked", "FROM_NOTE_CARD", 1L);
        ((PaperbackTextView)deleteDialogView.findViewById(R.id.dialog_delete_text)).
                applyTypeface(0, Typeface.BOLD).applyUppercase().
                setText(adapter.getItem(noteIndex).getParentId()  > 0 ?
                        R.string.alert_delete_subnote : R.string.alert_delete_note);
        AnalyticsTracker.trackEvent(activity, "Dialogs", "Note delete dialog", "DIALOG_SEEN", 1L);

        LayerCompat.setSoftwareLayer(deleteDialogView.findViewById(R.id.dialog_delete_separator_0));
        final View dialogView = deleteDialogView;
        deleteDialogView.findViewById(R.id.dialog_delete_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityWithActionBar) activity).hideView(dialogView, 0);
                    }
                }
        );
        // Each click installs fresh cancel and OK listeners, replacing those set for an earlier
        // note, so confirming deletes the note of the latest click.
        deleteDialogView.findViewById(R.id.dialog_delete_ok).setOnClickListener(new ConfirmDeleteClickListener(this, deleteDialogView));
    }
}

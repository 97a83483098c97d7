package com.brilevio.paperback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brilevio.paperback.common.NotesTreeAdapter;
import com.brilevio.paperback.model.NoteData;

/**
 * Saves text shared from another app: the text becomes a note, and the move dialog lets the user
 * choose its notebook, its parent note or a new notebook. Cancelling the dialog discards the note.
 */
public class ContentReceiveDialog extends Activity {

    private NoteData note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language is applied before the layout inflates, so the dialog shows in the chosen
        // language.
        Paperback.applyLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_dialog_move);

        // A recreated dialog goes on with the note it already made.
        if (savedInstanceState != null) {
            note = new NoteData(this, savedInstanceState.getInt("note"), false);
        } else {
            Intent intent = getIntent();
            note = new NoteData(0);
            note.setName(intent.getStringExtra(Intent.EXTRA_SUBJECT));
            note.setDescription(intent.getStringExtra(Intent.EXTRA_TEXT));
            // The note is stored at once, so it has an id for onSaveInstanceState and a recreated
            // dialog can load it.
            note.insert(false);
        }

        findViewById(R.id.dialog_move).setVisibility(View.VISIBLE);
        NotesTreeAdapter.showMoveDialog(this, note, findViewById(android.R.id.content), true, "Received");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is kept; onCreate loads the note back from it.
        outState.putInt("note", note.getId());
    }

    /**
     * Back cancels like the dialog's cancel button, so the note is not left behind.
     */
    @Override
    public void onBackPressed() {
        findViewById(R.id.dialog_move_cancel).performClick();
    }

    /**
     * The note is handed to AddToNewNotebookTask, which keeps it in the new notebook or discards it
     * when no notebook is made; this dialog closes right after.
     */
    public void onMoveToNewNotebook() {
    }
}

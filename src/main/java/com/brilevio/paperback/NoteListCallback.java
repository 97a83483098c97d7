/*
 * Handles the note list of one Evernote notebook. It requests each note's content through a
 * NoteContentCallback, and all of them share a new noteCounter. An empty list counts the notebook
 * as finished at once; if that was the last notebook, the Evernote source is counted as finished
 * too.
 */
package com.brilevio.paperback;

import android.app.Activity;
import android.util.Log;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;

import java.util.List;

class NoteListCallback extends OnClientCallback<NoteList> {

    /**
     * Shared by every NoteListCallback built from one notebook list; all notebooks are done when
     * it reaches notebooks.size().
     */
    final int[] counter;

    final List<Notebook> notebooks;

    final NotebookCallback notebookCallback;

    /**
     * Row id of the folder created for this notebook.
     */
    final int notebookId;

    NoteListCallback(NotebookCallback notebookCallback, int[] counter, List<Notebook> notebooks, int notebookId) {
        this.notebookCallback = notebookCallback;
        this.counter = counter;
        this.notebooks = notebooks;
        this.notebookId = notebookId;
    }

    @Override
    public void onSuccess(NoteList result) {
        if (result.getNotesSize() == 0) {
            counter[0]++;
            if (counter[0] == notebooks.size()) {

                // Import complete!
                notebookCallback.launcher.finishedCount++;
                if (notebookCallback.launcher.finishedCount == notebookCallback.launcher.importAdapter.getChosenCount()) {
                    notebookCallback.launcher.finishImport(Activity.RESULT_OK);
                }
            }
        } else {
            int[] noteCounter = {0};
            for (Note note : result.getNotes()) {

                notebookCallback.client.getNoteContent(note.getGuid(), new NoteContentCallback(this, note, noteCounter, result));
            }
        }
    }

    @Override
    public void onException(Exception exception) {
        Log.e("Paperback<-Evernote", "Error retrieving notes", exception);
        // The notebook counts as finished, as an empty one does, and the import as failed.
        notebookCallback.launcher.importFailed = true;
        // An empty NoteList takes the zero-notes path in onSuccess.
        onSuccess(new NoteList());
    }
}

/*
 * Handles the notebook list from the Evernote note store. Each notebook is inserted as a folder
 * through the app's content provider, with a random colour from 0 to 7 and whichever name and
 * times are set. It then asks the note store for that notebook's notes, passing one
 * NoteListCallback per notebook; all of them share a single counter. If the notebooks cannot be
 * listed, the Evernote source is counted as finished and importFailed is set.
 */
package com.brilevio.paperback;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.evernote.client.android.AsyncNoteStoreClient;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.type.Notebook;

import java.util.List;
import java.util.Random;

class NotebookCallback extends OnClientCallback<List<Notebook>> {

    final ContentResolver resolver;

    /**
     * Reused by the callbacks further down the chain to fetch note content and resources.
     */
    final AsyncNoteStoreClient client;

    /**
     * Gives the whole callback chain access to the shared finishedCount, importFailed and
     * finishImport.
     */
    final LaunchActivity launcher;

    NotebookCallback(LaunchActivity launcher, ContentResolver resolver, AsyncNoteStoreClient client) {
        this.launcher = launcher;
        this.resolver = resolver;
        this.client = client;
    }

    @Override
    public void onException(Exception exception) {
        Log.e("Paperback<-Evernote", "Error retrieving notebooks", exception);
        // The source counts as finished, and the import as failed.
        launcher.importFailed = true;
        launcher.finishedCount++;
        if (launcher.finishedCount == launcher.importAdapter.getChosenCount()) {
            launcher.finishImport(Activity.RESULT_OK);
        }
    }

    @Override
    public void onSuccess(List<Notebook> result) {
        // One counter for all notebooks in this result, so the last notebook to finish ends the
        // Evernote source.
        int[] counter = {0};
        for (Notebook notebook : result) {
            ContentValues values = new ContentValues();
            Uri uri = PaperbackContract.FolderContract.FOLDERS_URI;
            values.put("color", new Random().nextInt(8));
            if (notebook.isSetName()) {
                values.put("name", notebook.getName());
            }
            if (notebook.isSetServiceCreated()) {
                values.put("created", notebook.getServiceCreated());
            }
            if (notebook.isSetServiceUpdated()) {
                values.put("modified", notebook.getServiceUpdated());
            }
            // parseId takes the new row id from the URI that insert returns, and it becomes the
            // folder of this notebook's notes.
            int r_id_notebook = (int) ContentUris.parseId(resolver.insert(uri, values));

            NoteFilter noteFilter = new NoteFilter();
            noteFilter.setNotebookGuid(notebook.getGuid());
            // Asks for notes from offset 0, at most 100000 per notebook.
            client.findNotes(noteFilter, 0, 100000, new NoteListCallback(this, counter, result, r_id_notebook));
        }
    }
}

package com.brilevio.paperback;

import android.util.Log;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Resource;

/**
 * Callback for one Evernote resource download, carrying the note row id and the shared counter of
 * resources done for that note.
 */
class ResourceCallback extends OnClientCallback<Resource> {

    final int[] resourceCounter;

    final NoteContentCallback noteContentCallback;

    final int r_id_note;

    ResourceCallback(NoteContentCallback noteContentCallback, int r_id_note, int[] resourceCounter) {
        this.noteContentCallback = noteContentCallback;
        this.r_id_note = r_id_note;
        this.resourceCounter = resourceCounter;
    }

    public void handleResource(Resource resource) {
        // Processing a resource always ends in a NullPointerException.
        resource.getData().getBody();
        // Always ends with a NullPointerException
        throw null;
    }

    @Override
    public void onException(Exception exception) {
        Log.e("Paperback<-Evernote", "Error retrieving note resources", exception);
    }

    @Override
    public void onSuccess(Resource result) {
        handleResource(result);
        throw null;
    }
}

/*
 * Receives the content of one Evernote note and saves it as a note in the folder made for its
 * notebook, then starts a ResourceCallback for each image resource. Completion is tracked through
 * shared one-element int arrays. noteCounter counts the finished notes of one NoteList, and the
 * NoteListCallback's counter counts finished notebooks. When one level reaches its total it
 * advances the next, up to LaunchActivity.finishedCount, and the last step calls finishImport. A
 * note is finished once all its resources are, or at once if it has none.
 */
package com.brilevio.paperback;

import android.app.Activity;
import android.util.Log;

import com.brilevio.paperback.model.NoteData;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;

class NoteContentCallback extends OnClientCallback<String> {

    final NoteListCallback noteListCallback;

    final Note note;

    /**
     * Shared by every NoteContentCallback made from the same NoteList, so all notes of a notebook
     * add to one count.
     */
    final int[] noteCounter;

    final NoteList noteList;

    NoteContentCallback(NoteListCallback noteListCallback, Note note, int[] noteCounter, NoteList noteList) {
        this.noteListCallback = noteListCallback;
        this.note = note;
        this.noteCounter = noteCounter;
        this.noteList = noteList;
    }

    @Override
    public void onException(Exception exception) {
        Log.e("Paperback<-Evernote", "Error retrieving note content", exception);
        // The note counts as finished, and the import as failed.
        noteListCallback.notebookCallback.launcher.importFailed = true;
        noteCounter[0]++;
        if (noteCounter[0] == noteList.getNotesSize()) {

            noteListCallback.counter[0]++;
            if (noteListCallback.counter[0] == noteListCallback.notebooks.size()) {

                // Import complete!
                noteListCallback.notebookCallback.launcher.finishedCount++;
                if (noteListCallback.notebookCallback.launcher.finishedCount == noteListCallback.notebookCallback.launcher.importAdapter.getChosenCount()) {
                    noteListCallback.notebookCallback.launcher.finishImport(Activity.RESULT_OK);
                }
            }
        }
    }

    @Override
    public void onSuccess(String content) {
        // The note goes into the folder row created for its notebook.
        NoteData noteData = new NoteData(noteListCallback.notebookId);
        if (note.isSetTitle()) {
            noteData.setName(note.getTitle());
        }
        if (note.isSetCreated()) {
            noteData.setCreated(note.getCreated());
        }
        if (note.isSetUpdated()) {
            noteData.setModified(note.getUpdated());
        }
        // The content goes through htmlToText, so tags are stripped and the first two lines are
        // dropped.
        noteData.setDescription(noteListCallback.notebookCallback.launcher.htmlToText(content));
        int r_id_note = noteData.insert(true);

        if (note.isSetAttributes()) {
            note.getAttributes().getReminderTime();
        }

        // A note with no resources, or an empty resource list, is finished at once by the else
        // branch below.
        if (note.isSetResources() && note.getResources().size() != 0) {
            int[] resourceCounter = {0};
            for (Resource resource : note.getResources()) {
                // Non-image resources are counted as done right away, and image resources by their
                // ResourceCallback. For example, with three resources of which one is an image,
                // the two others bring resourceCounter to 2, and the image's callback brings it to
                // 3 and finishes the note.
                if (resource.isSetMime() && resource.getMime().startsWith("image")) {

                    noteListCallback.notebookCallback.client.getResource(resource.getGuid(), true, false, true, false, new ResourceCallback(this, r_id_note, resourceCounter));
                } else {
                    resourceCounter[0]++;
                    if (resourceCounter[0] == note.getResources().size()) {

                        noteCounter[0]++;
                        if (noteCounter[0] == noteList.getNotesSize()) {

                            noteListCallback.counter[0]++;
                            if (noteListCallback.counter[0] == noteListCallback.notebooks.size()) {

                                // Import complete!
                                noteListCallback.notebookCallback.launcher.finishedCount++;
                                if (noteListCallback.notebookCallback.launcher.finishedCount == noteListCallback.notebookCallback.launcher.importAdapter.getChosenCount()) {
                                    noteListCallback.notebookCallback.launcher.finishImport(Activity.RESULT_OK);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            noteCounter[0]++;
            if (noteCounter[0] == noteList.getNotesSize()) {

                noteListCallback.counter[0]++;
                if (noteListCallback.counter[0] == noteListCallback.notebooks.size()) {

                    // Import complete!
                    noteListCallback.notebookCallback.launcher.finishedCount++;
                    if (noteListCallback.notebookCallback.launcher.finishedCount == noteListCallback.notebookCallback.launcher.importAdapter.getChosenCount()) {
                        noteListCallback.notebookCallback.launcher.finishImport(Activity.RESULT_OK);
                    }
                }
            }
        }

    }
}

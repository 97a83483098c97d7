/*
 * Receives one image resource of an Evernote note and writes its data to a file in the note's
 * hidden directory. It then records an Attachment, queues it on a FileTransferTask, and counts the
 * resource as done. When that completes the note, notebook or Evernote source, it advances their
 * counters the same way NoteContentCallback does. On an error the resource is counted without a
 * file and importFailed is set.
 */
package com.brilevio.paperback;

import android.app.Activity;
import android.util.Log;

import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.tasks.FileTransferTask;
import com.brilevio.paperback.util.FileUtils;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Resource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ResourceCallback extends OnClientCallback<Resource> {

    /**
     * Shared by all resource callbacks of one note, and also advanced by NoteContentCallback for
     * the note's non-image resources.
     */
    final int[] resourceCounter;

    final NoteContentCallback noteContentCallback;

    final int r_id_note;

    ResourceCallback(NoteContentCallback noteContentCallback, int r_id_note, int[] resourceCounter) {
        this.noteContentCallback = noteContentCallback;
        this.r_id_note = r_id_note;
        this.resourceCounter = resourceCounter;
    }

    /**
     * Stores the image data as a photo attachment of the note, in the note's folder, the way the
     * mnotes import stores its photos.
     */
    public void handleResource(Resource resource) {
        // The path is the note row id's hidden directory plus a millisecond timestamp, for example
        // ".57/paperback_1700000000000.jpg".
        String attachmentFileRelativePath = "." + r_id_note + "/paperback_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        String targetPath = Paperback.getInstance().getExternalStorageDir().getAbsolutePath() + "/" + attachmentFileRelativePath;

        try {
            FileUtils.createDirectory(Paperback.getInstance().getExternalStorageDir().getAbsolutePath() + "/" + "." + r_id_note);
            OutputStream out = new FileOutputStream(targetPath);
            // The whole body is written in one call. An IOException is only logged, and onSuccess
            // still counts the resource as done.
            out.write(resource.getData().getBody());
            out.close();

            Attachment a = new Attachment(r_id_note, attachmentFileRelativePath);
            a.insertRecord();
            new FileTransferTask().execute(new FileTransferTask.TransferRequest(1, a, null));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onException(Exception exception) {
        Log.e("Paperback<-Evernote", "Error retrieving note resources", exception);
        // The resource counts as done, and the import as failed.
        noteContentCallback.noteListCallback.notebookCallback.launcher.importFailed = true;
        // Passing null skips writing the file but keeps the counting, so the note and the import
        // can still finish.
        onSuccess(null);
    }

    @Override
    public void onSuccess(Resource result) {
        if (result != null) {
            handleResource(result);
        }

        // The resource is done; the note, notebook and source are done when their last part is.
        resourceCounter[0]++;
        // The total is the note's full resource count, non-image resources included.
        if (resourceCounter[0] == noteContentCallback.note.getResources().size()) {

            noteContentCallback.noteCounter[0]++;
            if (noteContentCallback.noteCounter[0] == noteContentCallback.noteList.getNotesSize()) {

                NoteListCallback noteListCallback = noteContentCallback.noteListCallback;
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

/*
 * Deletes a note attachment off the UI thread. It removes the file under external storage first
 * and then the matching row through the attachments content provider. Back on the UI thread it
 * tells the given adapter to refresh. AttachmentRef carries the id, file name and adapter from
 * execute through to onPostExecute.
 */
package com.brilevio.paperback.tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.os.AsyncTask;

import com.brilevio.paperback.NoteCardAdapter;
import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.PaperbackContract;

import java.io.File;

public class DeleteAttachmentTask extends AsyncTask<DeleteAttachmentTask.AttachmentRef, Integer, DeleteAttachmentTask.AttachmentRef> {
    public static class AttachmentRef {
        private NoteCardAdapter adapter;
        private int id;
        private String filename;

        public AttachmentRef(int id, String filename,
                             NoteCardAdapter adapter) {
            this.id = id;
            this.filename = filename;
            this.adapter = adapter;
        }

        public int getId() {
            return id;
        }

        public NoteCardAdapter getAdapter() {
            return adapter;
        }

        public String getFilename() {
            return filename;
        }
    }

    @Override
    protected AttachmentRef doInBackground(AttachmentRef... params) {
        // Only the first argument is used; any further refs passed to execute are ignored.
        if (params[0] != null) {
            // The file is deleted before the row, and the boolean result of delete is ignored, so
            // a file that is already gone does not stop the row removal.
            new File(Paperback.getInstance().getExternalStorageDir() + "/"
                    + params[0].filename).delete();
            final Uri uri = PaperbackContract.AttachmentContract.MARK_ATTACHMENTS_URI;
            ContentResolver resolver = Paperback.getInstance().getContentResolver();

            // An id of 0 or below counts as unknown. Then every row whose filename column matches
            // is deleted, not just one.
            if (params[0].getId() > 0) {
                // Delete the single row by id
                resolver.delete(ContentUris.withAppendedId(uri, params[0].getId()), null, null);
            } else {
                // No id known, delete by file name
                resolver.delete(uri, "filename=?",
                        new String[]{params[0].getFilename()});
            }
        }

        return params[0];
    }

    @Override
    protected void onPostExecute(AttachmentRef attachmentRef) {
        // Runs on the UI thread, where the adapter may be notified. With a null adapter the
        // refresh is skipped.
        if (attachmentRef.getAdapter() != null) {
            attachmentRef.getAdapter().notifyDataSetChanged();
        }
    }
}

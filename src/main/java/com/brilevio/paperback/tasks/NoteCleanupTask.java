/*
 * Cleans up after deleted notes in the background. For each note id it deletes a hidden directory
 * under external storage and cancels that note's alarms and notification. deleteRecursively
 * removes the directory tree depth-first.
 */
package com.brilevio.paperback.tasks;

import android.os.AsyncTask;

import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.notif.PaperbackNotificationLauncher;

import java.io.File;
import java.util.ArrayList;

public class NoteCleanupTask extends AsyncTask<ArrayList, Integer, Integer> {

    /**
     * Recursively deletes a directory and its contents.
     * @param file The directory to delete
     * @return True if the directory is missing or it and all its contents were successfully
     *         deleted; false for null or a plain file.
     */
    public static boolean deleteRecursively(File file) {

        if (file == null) {
            return false;
        }

        if (!file.exists()) {
            return true;
        }

        // Children go before the directory itself, since File.delete removes only empty
        // directories. The first failure stops the walk and leaves the remaining entries in place.
        if (file.isDirectory()) {
            String[] files = file.list();

            // list() returns null on an I/O error. Then no children are deleted, and the final
            // delete fails if the directory is not empty.
            if (files != null) {
                for (String childName : files) {
                    File child = new File(file, childName);

                    if (child.isDirectory()) {
                        if (!deleteRecursively(child)) {
                            return false;
                        }
                    } else {
                        if (!child.delete()) {
                            return false;
                        }
                    }
                }
            }
        } else {
            return false;
        }

        return file.delete();
    }

    @Override
    protected Integer doInBackground(ArrayList... params) {
        // Every element must be an Integer note id, because of the casts below. Example: id 12
        // maps to the directory named ".12" under external storage.
        ArrayList notesToClean = params[0];

        for (Object noteId : notesToClean) {
            File dir = new File(Paperback.getInstance()
                    .getExternalStorageDir() + "/." + noteId);
            // The result is ignored, so alarms and the notification are cancelled even when some
            // files remain.
            deleteRecursively(dir);

            PaperbackNotificationLauncher.cancelAlarms((Integer) noteId);
            PaperbackNotificationLauncher.cancelNotification((Integer) noteId);
        }

        // There is no meaningful result; onPostExecute only calls the default implementation.
        return null;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
    }
}

/*
 * Loads an attachment image off the UI thread into a view, using a shared cache, a placeholder and
 * a fallback download. doInBackground holds the static loadLock, so loads run one at a time. It
 * skips cached paths and waits while AttachController reports a pending path. Then it decodes and
 * rotates the file, or, if the file is missing but has a cloud copy, starts a download whose
 * callback runs a new ImageLoadTask. onPostExecute shows the new bitmap, a cached one or a
 * placeholder, hides the progress bar and calls the caller's callback.
 */
package com.brilevio.paperback.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.common.AttachController;
import com.brilevio.paperback.util.ImageLoader;
import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.util.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class ImageLoadTask extends AsyncTask<ImageLoadTask.ImageLoadParams, Integer, Integer> {
    /**
     * Written in doInBackground and read back in onPostExecute. An AsyncTask can only be executed
     * once, so each instance serves a single load.
     */
    private ImageLoadParams params;
    private Bitmap bitmap;
    /**
     * Shared by all instances, so only one doInBackground body at a time runs inside it, including
     * loads started from download callbacks.
     */
    public static final LoadLock loadLock = new LoadLock();

    public static class ImageLoadParams {
        Attachment noteEntry;
        private View imageView;
        private ProgressBar progressBar;
        private Activity activity;
        String filePath;
        long requestedSize;
        private int placeholderRes;
        private LoadCallback callback;
        private HashMap<String, Bitmap> bitmapCache;

        /**
         * Placeholder-only constructor: filePath stays null, so doInBackground returns at once and
         * onPostExecute shows placeholderRes.
         */
        public ImageLoadParams(int placeholderRes, View imageView, ProgressBar progressBar,
                               Activity activity) {
            this.imageView = imageView;
            this.progressBar = progressBar;
            this.activity = activity;
            this.placeholderRes = placeholderRes;
        }

        /**
         * filePath is both the file to decode and the cache key. placeholderRes stays 0 here, so a
         * failed load shows the system report-image icon.
         */
        public ImageLoadParams(Attachment noteEntry, View imageView,
                               long requestedSize, HashMap<String, Bitmap> bitmapCache,
                               ProgressBar progressBar, Activity activity) {
            this.noteEntry = noteEntry;
            filePath = Paperback.getInstance().getExternalStorageDir() + "/"
                    + noteEntry.getFilename();
            this.imageView = imageView;
            this.requestedSize = requestedSize;
            this.bitmapCache = bitmapCache;
            this.progressBar = progressBar;
            this.activity = activity;
        }

        public ImageLoadParams setLoadCallback(LoadCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    /**
     * Decodes a bitmap sampled toward requestedSize on both sides, then reads the EXIF orientation
     * from the same file. Only the 90, 180 and 270 rotations are applied, about the centre; every
     * other value leaves the bitmap as decoded. If reading EXIF throws, the decoded but unrotated
     * bitmap stays in the field.
     */
    final void loadScaledBitmap(String filePath, int requestedSize) {
        try {
            // Load the Bitmap
            bitmap = BitmapUtils.decodeSampledBitmap(filePath, requestedSize, requestedSize);
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // Fix orientation
            int degrees = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }

            if (degrees != 0){
                Matrix matrix = new Matrix();
                matrix.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                // For 90 and 270 degrees the new bitmap has width and height swapped. The final
                // true turns on filtering while transforming.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
        }
    }

    @Override
    protected Integer doInBackground(final ImageLoadParams... params) {
        synchronized (loadLock) {
            // Cache the parameters
            this.params = params[0];

            /* If the task has been cancelled, there is no path or the bitmap is already cached, don't load. */
            if(isCancelled() || params[0].filePath == null ||
                    (params[0].bitmapCache != null &&
                            params[0].bitmapCache.containsKey(params[0].filePath))) {
                // With bitmap cleared, onPostExecute takes the cached-bitmap or placeholder
                // branch.
                bitmap = null;
                return 0;
            }

            // Wait for any pending background processes to finish
            String pendingPath = AttachController.getPendingPath();
            // Polls every 100 ms until no pending path is reported. loadLock stays held the whole
            // time, so every other load waits as well. An interrupt ends the load with no bitmap.
            while (pendingPath != null) {
                pendingPath = AttachController.getPendingPath();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 0;
                }
            }

            // Decodes only if the file exists locally; the long requestedSize is narrowed to int
            // for decoding.
            if (new File(params[0].filePath).exists()) {
                loadScaledBitmap(params[0].filePath, (int)params[0].requestedSize);
            } else {
                 // Missing files with a cloud copy are downloaded first; after onPostExecute the
                 // callback starts a new load of the downloaded file, which then shows that bitmap.
                 if (params[0].noteEntry.hasCloudPath()) {
                     // The transfer is started on the UI thread through runOnUiThread. In the
                     // meantime this task finishes with no bitmap, so its onPostExecute shows the
                     // cached image or the placeholder.
                     params[0].activity.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             new FileTransferTask().execute(
                                     new FileTransferTask.TransferRequest(
                                             2,
                                             params[0].noteEntry,
                                             new FileTransferTask.TransferCallback() {
                                                 @Override
                                                 public void onTransferFinished(boolean success,
                                                                                Attachment result) {
                                                     if (success) {
                                                         new ImageLoadTask().execute(params[0]);
                                                     }
                                                 }
                                             }
                                     )
                             );
                         }
                     });
                 }
            }
        }

        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The view is made invisible here and passed to ImageLoader.onFrameHidden at the end;
        // nothing in this method makes it visible again.
        params.imageView.setVisibility(View.INVISIBLE);
        if (bitmap != null) {
            ((ImageView) params.imageView).setImageBitmap(bitmap);

            // Still add the loaded image to the bitmap cache
            if (params.bitmapCache != null) params.bitmapCache.put(params.filePath, bitmap);
        } else {
            // With no new bitmap, a cached one for the same path is shown if present. Otherwise
            // placeholderRes is used, or the system report-image icon when it is 0.
            if (params.filePath != null && params.bitmapCache != null &&
                    params.bitmapCache.containsKey(params.filePath)) {
                ((ImageView) params.imageView)
                        .setImageBitmap(params.bitmapCache.get(params.filePath));
            } else {
                ((ImageView) params.imageView).setImageResource(
                        params.placeholderRes != 0 ? params.placeholderRes :
                                android.R.drawable.ic_menu_report_image);
            }
        }

        ((ImageView)params.imageView).setScaleType(ImageView.ScaleType.CENTER_CROP);
        // progressBar must be non-null for every params, since it is used here without a check.
        params.progressBar.setVisibility(View.GONE);
        if (params.callback != null) params.callback.onLoaded();
        ImageLoader loader = new ImageLoader(params.activity);
        loader.onFrameHidden(params.imageView);
    }

    /**
     * Called on the UI thread once the image, cached bitmap or placeholder has been set.
     */
    public interface LoadCallback {
        void onLoaded();
    }

    /**
     * An empty class; its single static instance serves only as the monitor that doInBackground
     * synchronizes on.
     */
    static class LoadLock {

    }
}

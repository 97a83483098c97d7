/*
 * Moves one attachment's file between the device's external storage directory and a blob in the
 * "userfiles" container of an Azure storage account, by upload, download or delete chosen by an
 * integer type. A caller builds a TransferRequest, which fixes the remote path from the current
 * user and the attachment's global id, and passes it to execute. doInBackground runs the transfer
 * under a lock shared by all instances and marks success. onPostExecute, on the UI thread, records
 * the cloud path for successful uploads and then reports to the callback.
 */
package com.brilevio.paperback.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.util.FileUtils;

import java.io.File;

public class FileTransferTask extends AsyncTask<FileTransferTask.TransferRequest, Void, FileTransferTask.TransferRequest> {

    public interface TransferCallback {
        public void onTransferFinished(boolean success, Attachment item);
    }

    /**
     * Carries one transfer in and its outcome back out; succeeded starts false and only
     * doInBackground sets it true.
     */
    public static class TransferRequest {

        private boolean succeeded;
        /**
         * 1 uploads, 2 downloads and 3 deletes the blob; any other value ends as a failure.
         */
        private int transferType;
        /**
         * Blob name in the form userId/globalId; it stays null when either part is empty, and a
         * null path makes the task skip the transfer and report failure.
         */
        private String remotePath;
        private Attachment item;
        private TransferCallback callback;

        public TransferRequest(int transferType, Attachment item, TransferCallback callback) {
            this.succeeded = false;
            this.transferType = transferType;
            this.callback = callback;
            this.item = item;

            // Read at construction, so a request built while no user is set keeps a null path even
            // if it runs later.
            String userId = Paperback.getCurrentUser();

            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(item.getGlobalId())) {
                this.remotePath = userId +"/"+ item.getGlobalId();
            }
        }
    }

    static class TransferLock {}

    /**
     * Static, so transfers from different FileTransferTask instances run one at a time even on a
     * parallel executor.
     */
    public static final TransferLock LOCK = new TransferLock();

    @Override
    protected TransferRequest doInBackground(TransferRequest... items) {

        TransferRequest request = items[0];

        synchronized(LOCK) {
            // A missing piece, or photo sync being disallowed, skips the transfer and returns the
            // request with succeeded still false.
            if (null != request && null != request.remotePath && null != request.item && Paperback.canSyncPhotos()) {
                try {
                    CloudBlobContainer container = com.microsoft.azure.storage.CloudStorageAccount.parse(Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("BLOB_CONNECTION_STRING", "DefaultEndpointsProtocol=https;AccountName=YOUR_ACCOUNT_NAME;AccountKey=YOUR_ACCOUNT_KEY;EndpointSuffix=core.windows.net"))
                            .createCloudBlobClient().getContainerReference("userfiles");

                    // createIfNotExists returns true only when this call created the container, so
                    // the permission step runs at most once per container.
                    if (container.createIfNotExists()) {
                        if (container.getName().equals("test")) {
                            com.microsoft.azure.storage.blob.BlobContainerPermissions opts = new com.microsoft.azure.storage.blob.BlobContainerPermissions();
                            opts.setPublicAccess(com.microsoft.azure.storage.blob.BlobContainerPublicAccessType.CONTAINER);
                            container.uploadPermissions(opts);
                        }
                    }

                    CloudBlockBlob blob = container.getBlockBlobReference(request.remotePath);

                    // Directory "/sdcard/pb" and filename "img/a.png" give "/sdcard/pb/img/a.png"
                    // for both upload and download.
                    String fullPath = Paperback.getInstance().getExternalStorageDir().getAbsolutePath() +"/"+ request.item.getFilename();

                    if (request.transferType == 1) {
                        String ext = FileUtils.getExtension(fullPath);
                        if (TextUtils.isEmpty(ext)) ext = "*";
                        blob.getProperties().setContentType("image/" + ext);
                        blob.uploadFromFile(fullPath);
                    } else if (request.transferType == 2) {
                        // Parent directory of the example above is "/sdcard/pb/img", which is
                        // created before the file is written.
                        String targetPath = fullPath.substring(0, fullPath.lastIndexOf('/'));
                        FileUtils.createDirectory(targetPath);

                        File file = new File(fullPath);
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        blob.downloadToFile(fullPath);

                    } else if (request.transferType == 3) {
                        blob.delete();
                    } else {
                        Log.e(FileTransferTask.this.getClass().getSimpleName(), "Unknown transfer type. Use UPLOAD(1) or DOWNLOAD(2).");
                        // Returns before succeeded is set, so the callback sees a failure.
                        return request;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any storage or I/O error is printed and reported as a failure instead of
                    // being thrown.
                    return request;
                }

                request.succeeded = true;
            }
        }

        return request;
    }

    @Override
    protected void onPostExecute(TransferRequest result) {
        super.onPostExecute(result);

        Paperback app = Paperback.getInstance();

        // Only a successful upload of an attachment that already has a row id above zero stores
        // the cloud path and saves it; downloads and deletes leave the item unchanged.
        if (null != app && result.succeeded && result.transferType == 1 && result.item.getRowId() > 0) {
            result.item.setCloudPath(result.remotePath);
            result.item.save(app, false);
        }

        if (null != result.callback) {
            result.callback.onTransferFinished(result.succeeded, result.item);
        }
    }
}

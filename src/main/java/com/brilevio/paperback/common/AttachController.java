/*
 * Turns camera shots, gallery picks and shared image URIs into files under the app's external
 * storage directory and records each file as an attachment of a notebook. The directory and
 * fileName fields are shared state: a launch method sets a relative name such as
 * ".7/paperback_1700.jpg" for notebook 7, and onActivityResult on the same instance later reads it
 * to know where the image belongs. Once a file is in place, an Attachment record is inserted and a
 * FileTransferTask is started with request type 1. Messages go to the host's snackbar when a host
 * is given and to a toast otherwise.
 */
package com.brilevio.paperback.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.brilevio.paperback.ActivityWithActionBar;
import com.brilevio.paperback.ContentHost;
import com.brilevio.paperback.NoteFragment;
import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.R;
import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.tasks.FileTransferTask;
import com.brilevio.paperback.util.FileUtils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handles image attachment data and actions
 *
 */
public class AttachController {

    /**
     * Output path of a Google Photos image while its decode and write are under way; set back to
     * null when writing ends.
     */
    private static String pendingPath;

    /**
     * Absolute external storage path ending in "/", set by prepareFile; file names are relative to
     * it.
     */
    private String directory;
    /**
     * Relative path made of "." + notebookId + "/paperback_" + millis, with an extension added by
     * the camera, gallery or save paths.
     */
    private String fileName;
    /**
     * Null when the one-argument constructor is used.
     */
    private ContentHost host;
    private Integer notebookId;

    /**
     * Construct the attachment controller with just the notebook id.
     *
     * @param notebookId The Folder ID of the image
     */
    public AttachController(Integer notebookId) {
        this.notebookId = notebookId;
        // Sets directory and a first file name so that getDirectory has a value before any launch
        // method runs.
        prepareFile();
    }

    /**
     * Construct the attachment controller with the notebook id and a host
     * used to show messages.
     *
     * @param notebookId The Folder ID of the image
     * @param host The host used to show messages
     */
    public AttachController(Integer notebookId, ContentHost host) {
        this.notebookId = notebookId;
        this.host = host;
        prepareFile();
    }

    /**
     * Falls back to a toast on the application instance when no host was given.
     */
    private void showMessage(int resId) {
        if (host != null) {
            SnackbarHelper.show(host, SnackbarHelper.make(host.getCoordinatorView(), resId, Snackbar.LENGTH_SHORT));
        } else {
            Toast.makeText(Paperback.getInstance(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission(final Activity activity) {
        // When a rationale should be shown, the request is made only after the user taps OK on a
        // long snackbar, and only if a host exists; otherwise the permission is requested directly
        // with request code 102.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {

            if (host != null) {
                Snackbar snack = SnackbarHelper.make(host.getCoordinatorView(), R.string.permission_gallery, Snackbar.LENGTH_LONG);
                snack.setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                102);
                    }
                });

                SnackbarHelper.show(host, snack);
            }

        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    102);
        }
    }

    public static String getPendingPath() {
        return pendingPath;
    }

    /**
     * Set the attachment directory and a new file name for an image
     */
    public void prepareFile() {
        try {
            // Any exception here is swallowed, which leaves directory and fileName as they were.
            File attachmentDirectory = Paperback.getInstance().getExternalStorageDir();
            String path = attachmentDirectory.getAbsolutePath() + "/";
            setDirectory(path);
            // Example: notebook 7 at millis 1700 gives ".7/paperback_1700.jpg"; each launch method
            // then replaces it with a fresh timestamp.
            setFileName("." + notebookId + "/paperback_" + String.valueOf(System.currentTimeMillis()) + ".jpg");

        } catch (Exception e) {
        }
    }

    /**
     * Handle the result of the camera or gallery request and attach the image.
     *
     * @param requestCode The code for the action being resolved
     * @param resultCode Whether the action was successful
     * @param data The data from the result
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Built before any branch appends an extension to fileName, so for the gallery it has no
        // extension and for the camera it already ends in ".jpg".
        final String output = getDirectory() + getFileName();

        // Request code 2 is the camera, started by launchCamera; 1 is the gallery, started by
        // pickFromGallery.
        if (requestCode == 2) {

            if (resultCode == Activity.RESULT_OK) {
                // The camera wrote straight into the file that launchCamera created, so only the
                // record and the transfer remain.
                final Attachment attachment = new Attachment(notebookId, getFileName());
                attachment.insertRecord();

                // Transfer the attached file
                new FileTransferTask().execute(new FileTransferTask.TransferRequest(1, attachment, null));

            } else {
                // launchCamera created an empty file before starting the camera; when the shot is
                // cancelled or fails, that file is removed so it does not stay behind.
                File file = new File(output);
                if (file.exists()) {
                    file.delete();
                }

                showMessage(R.string.error_picture_not_taken);
            }

        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();

            // Google Photos URIs are decoded from their input stream and re-encoded as JPEG
            // instead of being looked up through the MediaStore DATA column.
            if (uri.toString().contains("com.google.android.apps.photos")) {
                // Google Photos Gallery

                new AsyncTask<String, Void, Bitmap>() {

                    String outputPath;

                    @Override
                    protected Bitmap doInBackground(String... params) {
                        // params[0] is the source URI string and params[1] the destination, which
                        // is output plus ".jpg".
                        pendingPath = params[1];
                        outputPath = params[1];

                        try {
                            return BitmapFactory.decodeStream(Paperback.getInstance()
                                    .getContentResolver().openInputStream(Uri.parse(params[0])));

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // Runs on the main thread after decoding; writes the bitmap as JPEG at
                        // quality 100, then clears pendingPath.
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(outputPath);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        pendingPath = null;
                        super.onPostExecute(bitmap);
                    }

                }.execute(uri.toString(), output + ".jpg");

                // Matches the name the background task writes, so the record inserted below names
                // that file even though writing may still be going on.
                setFileName(getFileName() + ".jpg");

            } else {
                // Gallery image
                String[] filePaths = {MediaStore.Images.Media.DATA};
                // Reads the picked image's file system path from the DATA column, then copies that
                // file.
                Cursor cursor = Paperback.getInstance().getContentResolver()
                        .query(uri, filePaths, null, null, null);

                if (cursor == null) {
                    throw new NullPointerException("Gallery returned null cursor for image request.");
                }

                String imagePath;
                try {
                    cursor.moveToFirst();

                    imagePath = cursor.getString(cursor.getColumnIndex(filePaths[0]));
                } finally {
                    cursor.close();
                }

                // The copy keeps the source extension: for "photo.png" the name becomes
                // ".7/paperback_1700.png", and a source with no extension gets ".jpg".
                String extension = FileUtils.getExtension(imagePath);
                if (!TextUtils.isEmpty(extension)) {
                    extension = "." + extension;

                } else {
                    extension = ".jpg";
                }

                String newPath = getDirectory() + getFileName() + extension;
                setFileName(getFileName() + extension);

                try {
                    FileUtils.copy(imagePath, newPath);

                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy returns before any record is inserted.
                    return;
                }
            }

            // Create attachment to link file to note
            Attachment attachment = null;

            // Both gallery branches reach this point; if the insert fails, a message is shown.
            try {
                attachment = new Attachment(notebookId, getFileName());
                attachment.insertRecord();
            } catch (Exception ex) {
                showMessage(R.string.error_picture_not_added);
            }

            // Transfer the attached file
            new FileTransferTask().execute(new FileTransferTask.TransferRequest(1, attachment, null));
        }
    }

    /**
     * Launch an intent to ask for a photo to be taken
     *
     * @param activity An activity to use to start the intent
     */
    public void launchCamera(Activity activity) {
        // A fresh timestamped name on each launch keeps repeated shots from overwriting each
        // other.
        setFileName("." + notebookId + "/paperback_" + String.valueOf(System.currentTimeMillis()) + ".jpg");

        // Creates the notebook's subfolder; if that fails, the camera is not started and no
        // message is shown.
        if (!FileUtils.createDirectory(getDirectory() + "." + notebookId)) {
            return;
        }

        // Create a new Intent and Uri for the taken photo, and then pass it to the new activity
        String path = null;
        File newFile = null;

        try {
            try {
                path = getDirectory() + getFileName();
                newFile = new File(path);
                // The file must exist before FileProvider can build a content URI for it; an
                // existing file is reused.
                if (!newFile.exists() && !newFile.createNewFile()) {
                    showMessage(R.string.error_cant_start_camera);
                    return;
                }

            } catch (IOException e) {
                // An IOException is only logged and the method goes on, while other exceptions
                // stop it with a message.
                Log.e("AttachController", "Could not create file.", e);
            }
        } catch (Exception ex) {
            showMessage(R.string.error_cant_start_camera);
            return;
        }

        Log.i("AttachController", path);

        // Start an intent to ask for a photo
        Uri photoURI = FileProvider.getUriForFile(host.getApplicationContext(), "com.brilevio.paperback.provider", newFile);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(cameraIntent, 2);
    }

    /**
     * Save the image as a JPEG and attach it to the note.
     *
     * @param activity An activity to use to get the content resolver
     * @param photo A reference to an image in the Android system
     */
    public void saveImage(final Activity activity, final Uri photo) {
        // Loads the bitmap off the main thread; a failed load returns null, which shows a message
        // and stops.
        new AsyncTask<Uri, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Uri... params) {
                Uri uri = params[0];
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    showMessage(R.string.error_picture_not_added);
                    return;
                }

                FileOutputStream outputStream = null;
                boolean written = false;
                try {
                    // Name and directory are set on the main thread after loading, so the
                    // timestamp reflects when the save happened.
                    setFileName("." + notebookId + "/paperback_" + String.valueOf(System.currentTimeMillis()) + ".jpg");

                    if (!FileUtils.createDirectory(getDirectory() + "." + notebookId)) {
                        return;
                    }

                    File newFile = null;
                    try {
                        String path = getDirectory() + getFileName();
                        newFile = new File(path);
                        if (!newFile.exists() && !newFile.createNewFile()) {
                            showMessage(R.string.error_picture_not_added);
                            return;
                        }
                    } catch (IOException e) {
                        Log.e("AttachController", "Could not create file.", e);
                    }

                    outputStream = new FileOutputStream(newFile);
                    // compress returns whether the JPEG was written, and a record is created below
                    // only when it was.
                    written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                } catch (Exception e) {
                    showMessage(R.string.error_picture_not_added);
                    return;

                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create attachment to link file to note, only once the file was written
                    if (written) {
                        // The check sits in finally, so it also runs after the early returns
                        // above; there written is still false and no record is made.
                        final Attachment attachment = new Attachment(getNotebookId(), getFileName());
                        attachment.insertRecord();

                        // Transfer the attached file
                        new FileTransferTask().execute(new FileTransferTask.TransferRequest(1, attachment, null));
                    }
                }

                super.onPostExecute(bitmap);
            }
        }.execute(photo);
    }

    /**
     * Button handlers for the camera and gallery button layout in the image dialog
     *
     * @param activity The activity to return to
     * @param fragment The note fragment
     * @param view The current view of the image dialog
     */
    public void bindDialogButtons(final Activity activity, final NoteFragment fragment,
                                  final View view) {

        // With a camera, the image dialog offers gallery, camera and cancel buttons; without one,
        // the gallery opens directly.
        if (Paperback.hasCamera()) {
            view.findViewById(R.id.gallery_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityWithActionBar) activity).hideView(view.findViewById(R.id.dialog_image), 1);
                    // Each button first hides the dialog; keepOpenOnStop is called on the fragment
                    // before the gallery or camera activity starts.
                    fragment.keepOpenOnStop();
                    pickFromGallery(activity);
                }
            });

            view.findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityWithActionBar) activity).hideView(view.findViewById(R.id.dialog_image), 1);
                    fragment.keepOpenOnStop();
                    launchCamera(activity);
                }
            });

            view.findViewById(R.id.cancel_image_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityWithActionBar) activity).hideView(view.findViewById(R.id.dialog_image), 1);
                }
            });

            ((ActivityWithActionBar) activity).showView(view.findViewById(R.id.dialog_image), 1);

        } else {
            fragment.keepOpenOnStop();
            pickFromGallery(activity);
        }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Integer getNotebookId() {
        return notebookId;
    }

    /**
     * Start an intent to retrieve an image from the photo gallery
     *
     * @param activity An activity to use to start the photo gallery intent
     */
    public void pickFromGallery(Activity activity) {
        // Only Android M and later check the permission at run time; when it is missing, the
        // request is made and the gallery does not open, so the user has to tap again after
        // granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            requestStoragePermission(activity);

        } else {
            // No extension yet, because onActivityResult adds the one from the picked image.
            setFileName("." + notebookId + "/paperback_" + String.valueOf(System.currentTimeMillis()));

            if (!FileUtils.createDirectory(getDirectory() + "." + notebookId)) {
                return;
            }

            activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    1);
        }
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDirectory() {
        return directory;
    }
}

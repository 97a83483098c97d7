/*
 * Runs the app's first screen. On first launch it stores the device language if supported and
 * signs in with Google. It then asks the server whether the account already has data, which
 * decides between tutorial notes and a sync, and offers to import notes from installed note apps.
 * Later launches start a sync and go straight on to MainActivity, unless the intent asks for retry
 * mode; that mode shows the import list again and hands back a result code. Mnotes data is copied
 * here through a content provider, while an Evernote import continues in NotebookCallback,
 * NoteListCallback, NoteContentCallback and ResourceCallback. All sources share finishedCount and
 * importFailed, and whichever step ends the last chosen source calls finishImport.
 */
package com.brilevio.paperback;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brilevio.paperback.cloud.PaperbackSyncService;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.common.SnackbarHelper;
import com.brilevio.paperback.q.Language;
import com.brilevio.paperback.q.NotebookColor;
import com.brilevio.paperback.q.Sticker;
import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.tasks.FileTransferTask;
import com.brilevio.paperback.util.FileUtils;
import com.brilevio.paperback.view.PaperbackButton;
import com.brilevio.paperback.view.PaperbackTextView;
import com.evernote.client.android.AsyncNoteStoreClient;
import com.evernote.client.android.EvernoteSession;
import com.evernote.thrift.transport.TTransportException;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.HashSet;
import java.util.Random;

public class LaunchActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, ContentHost {

    /**
     * Service environment passed when the Evernote session is built in importTask.
     */
    private final static EvernoteSession.EvernoteService EVERNOTE_ENVIRONMENT = EvernoteSession.EvernoteService.PRODUCTION;

    /**
     * Stays null until Evernote is chosen for import. onActivityResult reads it to check whether
     * the user ended up logged in.
     */
    private EvernoteSession evernoteClient;

    /**
     * Package-private so the Evernote callbacks can read getChosenCount. It is created in
     * initImportList's onPostExecute, so it is null until the import list is built.
     */
    ImportAdapter importAdapter;
    /**
     * Built only on first run; onStart starts Google sign-in only while this is set.
     */
    private GoogleSignInClient signInClient;

    private CoordinatorLayout coordinatorLayout;
    private PaperbackTextView titleView;
    private PaperbackButton importButton;
    private PaperbackButton okButton;
    private PaperbackButton importSkipButton;
    private LinearLayout importList;
    private View progressBar;

    /**
     * Read from the RETRY intent extra. It makes finishImport return a result to the caller
     * instead of opening MainActivity.
     */
    private boolean retryMode;
    /**
     * Read from the FIRST_RUN preference, which defaults to true; finishImport clears the
     * preference outside retry mode.
     */
    private boolean firstRun;
    /**
     * True between onStart and onStop, and reported by isActive.
     */
    private boolean started;
    /**
     * Number of chosen sources that have ended, with or without errors, and shared with the
     * Evernote callbacks. The import ends when it equals importAdapter.getChosenCount(). For
     * example, with mnotes and Evernote both ticked, the second source to end raises it from 1 to
     * 2 and calls finishImport.
     */
    int finishedCount;
    /**
     * This flag and setupStarted keep onStart, which runs again each time the user comes back from
     * another screen, from starting sign-in or setup more than once.
     */
    private boolean signInRequested;
    private boolean setupStarted;
    /**
     * Set when the Evernote login does not end logged in; importFailed is set by any source or
     * callback that hits an error. Either one turns a retry-mode result into 82.
     */
    private boolean evernoteFailed = false;
    boolean importFailed;

    /**
     * Ends the import flow on any path. Outside retry mode it opens MainActivity; in retry mode it
     * returns a result code to the caller instead. Callers pass RESULT_OK, RESULT_CANCELED for
     * skip, 81 when no importable app is installed and 82 after an Evernote failure.
     */
    void finishImport(Integer result) {

        // Window flags must be changed on the UI thread, and finishImport is also reached from
        // importMnotes on the import task's worker thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        if (!retryMode) {
            if (firstRun) {
                // Clearing the flag means later launches skip sign-in and go through continueSetup
                // straight to MainActivity.
                Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("FIRST_RUN", false).apply();
            }
            startActivity(new Intent(this, MainActivity.class));
        } else {

            // An earlier Evernote or import failure overrides whatever result the caller passed,
            // so the retry caller always learns that a source did not import.
            if (evernoteFailed || importFailed) {
                result = 82;
            }
            // A null result falls back to RESULT_OK.
            setResult(result != null ? result : RESULT_OK);
        }
        finish();
    }

    /**
     * One shared AsyncTask, started either from the import button or after the storage permission
     * is granted. An AsyncTask instance can be executed only once.
     */
    private final AsyncTask<Void, Void, Void> importTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {

            // doInBackground runs on a worker thread, so the switch to the progress view is posted
            // to the UI thread.
            LaunchActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    progressBar.setVisibility(View.VISIBLE);
                    titleView.setText(R.string.import_process);
                    importButton.setVisibility(View.GONE);
                    importSkipButton.setVisibility(View.GONE);
                    importList.setVisibility(View.GONE);
                }
            });

            // Unticked apps are skipped.
            if (importAdapter.isChosen("com.brilevio.mnotes.free")) {
                AnalyticsTracker.trackEvent(LaunchActivity.this, "Import", "Import launched", "com.brilevio.mnotes.free", 1L);

                // importMnotes runs synchronously, so the free variant is fully imported before
                // the paid one and before Evernote login begins.
                importMnotes(false);
            }
            if (importAdapter.isChosen("com.brilevio.mnotes")) {
                AnalyticsTracker.trackEvent(LaunchActivity.this, "Import", "Import launched", "com.brilevio.mnotes", 1L);

                importMnotes(true);
            }
            // Only the login starts here. The Evernote import carries on from onActivityResult
            // after the user returns, and the callbacks there count this source as finished.
            if (importAdapter.isChosen("com.evernote")) {
                AnalyticsTracker.trackEvent(LaunchActivity.this, "Import", "Import launched", "com.evernote", 1L);

                evernoteClient = EvernoteSession.getInstance(LaunchActivity.this, "YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", EVERNOTE_ENVIRONMENT, false);
                evernoteClient.authenticate(LaunchActivity.this);
            }

            return null;
        }
    };

    /**
     * Copies one mnotes variant through its content provider. Each folder becomes a Folder and
     * each top-level note a NoteData in it, and each child note becomes a NoteData under its
     * copied parent. Each attachment file is copied from the app's directory on external storage
     * into the new note's hidden directory, recorded as an Attachment and queued on a
     * FileTransferTask. A RemoteException stops the walk and sets importFailed. In both cases the
     * source is then counted as finished, and the import ends if it was the last one.
     */
    private void importMnotes(boolean paidVersion) {
        // The paid and free variants publish their data under different provider authorities.
        final String authority = paidVersion ? "com.brilevio.mnotes.MnotesProvider" : "com.brilevio.mnotes.free.MnotesFreeProvider";

        ContentResolver resolver = getContentResolver();
        Uri foldersUri;

        ContentProviderClient client;

        foldersUri = Uri.parse("content://" + authority + "/folders");
        client = resolver.acquireContentProviderClient(foldersUri);
        // A missing provider counts the source as finished, and failed.
        if (client == null) {
            importFailed = true;
            finishedCount++;
            if (finishedCount == importAdapter.getChosenCount()) {
                finishImport(Activity.RESULT_OK);
            }
            return;
        }

        try {
            Cursor folderCursor = client.query(foldersUri, null, null, null, null);
            if (folderCursor == null) {
                throw new NullPointerException("Mnotes returned null cursor for folders request.");
            }
            // Every loop here follows the same pattern: moveToFirst, then move(1) until
            // isAfterLast. An empty cursor is already after the last row, so the loop body never
            // runs.
            folderCursor.moveToFirst();
            while (!folderCursor.isAfterLast()) {
                Folder folder = new Folder();
                // This is the source provider's id, used only to query that folder's notes.
                // r_id_folder is the row id of the copy in this app and becomes the folder of
                // every note copied from it.
                int folderId = folderCursor.getInt(folderCursor.getColumnIndex("_id"));
                folder.setName(folderCursor.getString(folderCursor.getColumnIndex("name")));
                folder.setModified(folderCursor.getLong(folderCursor.getColumnIndex("modified")));
                folder.setCreated(folderCursor.getLong(folderCursor.getColumnIndex("created")));
                // The source's colour value is mapped to this app's colour through NotebookColor.
                folder.setColor(NotebookColor.getColorValue(folderCursor.getInt(folderCursor.getColumnIndex("color"))));
                folder.saveWithoutVersion(LaunchActivity.this);

                int r_id_folder = folder.getRowId();

                Uri notesUri = Uri.parse("content://" + authority + "/notes");
                // parent_id IS NULL selects only top-level notes; each note's children are queried
                // separately below.
                Cursor notesOfAFolderCursor = client.query(notesUri, null, "folder_id = ? AND parent_id IS NULL", new String[]{String.valueOf(folderId)}, null);

                if (notesOfAFolderCursor == null) {
                    throw new NullPointerException("Mnotes notes request returned null cursor.");
                }
                notesOfAFolderCursor.moveToFirst();
                while (!notesOfAFolderCursor.isAfterLast()) {
                    NoteData note = new NoteData(r_id_folder);
                    int id = notesOfAFolderCursor.getInt(notesOfAFolderCursor.getColumnIndex("_id"));

                    String description = notesOfAFolderCursor.getString(notesOfAFolderCursor.getColumnIndex("name"));
                    // The name is the shortened first line of the text, while the full text
                    // becomes the description.
                    note.setName(truncateTitle(description));
                    note.setCreated(notesOfAFolderCursor.getLong(notesOfAFolderCursor.getColumnIndex("created")));
                    note.setModified(notesOfAFolderCursor.getLong(notesOfAFolderCursor.getColumnIndex("modified")));
                    note.setDescription(description);
                    if (!notesOfAFolderCursor.isNull(notesOfAFolderCursor.getColumnIndex("icon"))) {
                        note.setIcon(Sticker.getStickerId(notesOfAFolderCursor.getInt(notesOfAFolderCursor.getColumnIndex("icon"))));
                    }

                    // The returned row id is the parent of this note's subnotes and names the
                    // directory for its attachments.
                    int r_id_note = note.insert(true);

                    Uri subnotesUri = Uri.parse("content://" + authority + "/notes");
                    Cursor subnotesOfANoteCursor = client.query(subnotesUri, null, "parent_id = ?", new String[]{String.valueOf(id)}, null);

                    if (subnotesOfANoteCursor == null) {
                        throw new NullPointerException("Mnotes subnotes request returned null cursor.");
                    }
                    subnotesOfANoteCursor.moveToFirst();
                    while (!subnotesOfANoteCursor.isAfterLast()) {
                        // A subnote gets both the folder row id and the row id of its copied
                        // parent note.
                        NoteData subnote = new NoteData(r_id_folder, r_id_note);
                        int subnoteId = subnotesOfANoteCursor.getInt(subnotesOfANoteCursor.getColumnIndex("_id"));

                        String subnoteName = subnotesOfANoteCursor.getString(subnotesOfANoteCursor.getColumnIndex("name"));
                        subnote.setName(truncateTitle(subnoteName));
                        subnote.setCreated(subnotesOfANoteCursor.getLong(subnotesOfANoteCursor.getColumnIndex("created")));
                        subnote.setModified(subnotesOfANoteCursor.getLong(subnotesOfANoteCursor.getColumnIndex("modified")));
                        subnote.setDescription(subnoteName);
                        if (!subnotesOfANoteCursor.isNull(subnotesOfANoteCursor.getColumnIndex("icon"))) {
                            subnote.setIcon(Sticker.getStickerId(subnotesOfANoteCursor.getInt(subnotesOfANoteCursor.getColumnIndex("icon"))));
                        }
                        int r_id_subnote = subnote.insert(true);


                        Uri attachmentsUri = Uri.parse("content://" + authority + "/attachments");
                        Cursor subnoteAttachmentsCursor = client.query(attachmentsUri, null, "note_id = ?", new String[]{String.valueOf(subnoteId)}, null);
                        if (subnoteAttachmentsCursor == null) {
                            throw new NullPointerException("Mnotes attachments for subnotes request returned null cursor.");
                        }
                        subnoteAttachmentsCursor.moveToFirst();
                        while (!subnoteAttachmentsCursor.isAfterLast()) {
                            String filename = subnoteAttachmentsCursor.getString(subnoteAttachmentsCursor.getColumnIndex("filename"));

                            // Reads from the variant's directory on external storage; for example,
                            // the free variant reads from
                            // ".../com.brilevio.mnotes.free/<filename>".
                            String sourcePath = Environment.getExternalStorageDirectory() + "/" + "com.brilevio.mnotes" + (paidVersion ? "" : ".free") + "/" + filename;

                            // Each file goes into a hidden directory named after the new note row
                            // id, for example ".57/paperback_1700000000000.jpg". The cursor
                            // position is added to the millisecond timestamp, so two copies in
                            // the same millisecond still get different paths.
                            String attachmentFileRelativePath = "." + r_id_subnote + "/paperback_" + String.valueOf(System.currentTimeMillis() + subnoteAttachmentsCursor.getPosition()) + ".jpg";
                            String targetPath = Paperback.getInstance().getExternalStorageDir().getAbsolutePath() + "/" + attachmentFileRelativePath;

                            try {
                                // The note's directory is created before the copy. An IOException
                                // is only logged, so that attachment is skipped and the import
                                // goes on without setting importFailed.
                                FileUtils.createDirectory(Paperback.getInstance().getExternalStorageDir().getAbsolutePath() + "/" + "." + r_id_subnote);
                                FileUtils.copy(sourcePath, targetPath);

                                Attachment a = new Attachment(r_id_subnote, attachmentFileRelativePath);
                                a.insertRecord();
                                new FileTransferTask().execute(new FileTransferTask.TransferRequest(1, a, null));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            subnoteAttachmentsCursor.move(1);
                        }
                        subnoteAttachmentsCursor.close();

                        subnotesOfANoteCursor.move(1);
                    }
                    subnotesOfANoteCursor.close();

                    // After its subnotes, the note's own attachments are copied into the note's
                    // own directory, under the same naming scheme.
                    Uri attachmentsUri = Uri.parse("content://" + authority + "/attachments");
                    Cursor attachmentsCursor = client.query(attachmentsUri, null, "note_id = ?", new String[]{String.valueOf(id)}, null);
                    if (attachmentsCursor == null) {
                        throw new NullPointerException("Mnotes attachments for notes request returned null cursor.");
                    }
                    attachmentsCursor.moveToFirst();
                    while (!attachmentsCursor.isAfterLast()) {
                        String filename = attachmentsCursor.getString(attachmentsCursor.getColumnIndex("filename"));

                        String sourcePath = Environment.getExternalStorageDirectory() + "/" + "com.brilevio.mnotes" + (paidVersion ? "" : ".free") + "/" + filename;

                        String attachmentFileRelativePath = "." + r_id_note + "/paperback_" + String.valueOf(System.currentTimeMillis() + attachmentsCursor.getPosition()) + ".jpg";
                        String targetPath = Paperback.getInstance().getExternalStorageDir().getAbsolutePath() + "/" + attachmentFileRelativePath;

                        try {
                            FileUtils.createDirectory(Paperback.getInstance().getExternalStorageDir().getAbsolutePath() + "/" + "." + r_id_note);
                            FileUtils.copy(sourcePath, targetPath);

                            Attachment a = new Attachment(r_id_note, attachmentFileRelativePath);
                            a.insertRecord();
                            new FileTransferTask().execute(new FileTransferTask.TransferRequest(1, a, null));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        attachmentsCursor.move(1);
                    }
                    attachmentsCursor.close();

                    notesOfAFolderCursor.move(1);
                }
                notesOfAFolderCursor.close();

                folderCursor.move(1);
            }
            folderCursor.close();
        } catch (RemoteException e) {
            e.printStackTrace();
            importFailed = true;
        } finally {
            // The provider client is released on every path, including when a null cursor throws.
            client.release();
        }

        // Reached after the walk ends, normally or through a RemoteException.
        finishedCount++;
        if (finishedCount == importAdapter.getChosenCount()) {
            finishImport(Activity.RESULT_OK);
        }
    }

    /**
     * Drops the first two lines of the content, turns each closing div into a newline, then
     * removes every remaining tag. Entities such as &amp; are left as they are.
     */
    final String htmlToText(String html) {
        // If there is no newline, indexOf gives -1, and adding 1 makes the cut start at 0, so
        // nothing is dropped. For example, "h1\nh2\n<div>a</div><div>b</div>" becomes
        // "<div>a</div><div>b</div>", then "<div>a\n<div>b\n", then "a\nb\n".
        String text = html.substring(html.indexOf("\n") + 1);
        text = text.substring(text.indexOf("\n") + 1);
        text = text.replaceAll("</div>", "\n");

        return text.replaceAll("<[^>]+>", "");
    }

    /**
     * The title must be non-null. Text over 40 characters keeps its first 41 characters plus
     * "...", and then everything from the first newline on is cut. For example, a 50-character
     * single line becomes 44 characters. A 60-character text with a newline at index 10 becomes
     * just its first 10 characters, without "...".
     */
    private String truncateTitle(String title) {
        if (title.length() > 40) {
            title = title.substring(0, 41) + "...";
        }
        int pos = title.indexOf("\n");
        if (pos >= 0) {
            title = title.substring(0, pos);
        }
        return title;
    }

    /**
     * Builds the tutorial notebook, with a random colour from 0 to 7 and an upper-case name,
     * holding three notes and one subnote. It is static and uses the application context, and it
     * is called from initImportList's worker thread.
     */
    private static void createTutorialNotes() {
        Context context = Paperback.getInstance();
        // Create a folder
        final Folder folder = new Folder();
        folder.setColor(new Random().nextInt(8));
        folder.setName(context.getString(R.string.tutorial_notebook_name).toUpperCase());
        folder.saveWithoutVersion(context);
        int folderId = folder.getRowId();

        // Create a tutorial note
        NoteData note3 = new NoteData(folderId);
        note3.setName(context.getString(R.string.tutorial_note3_name));
        note3.setDescription(context.getString(R.string.tutorial_note3));
        note3.setIcon(1);
        note3.insert(false);

        NoteData note2 = new NoteData(folderId);
        note2.setName(context.getString(R.string.tutorial_note2_name));
        note2.setDescription(context.getString(R.string.tutorial_note2));
        note2.insert(false);
        note2.setTodo(true);

        NoteData note1 = new NoteData(folderId);
        note1.setName(context.getString(R.string.tutorial_note1_name));
        note1.setDescription(context.getString(R.string.tutorial_note1));
        note1.insert(false);

        // Created after note1 has been inserted, and uses note1's id as its parent.
        NoteData subnote1 = new NoteData(folderId, note1.getId());
        subnote1.setName(context.getString(R.string.tutorial_note1_subnote1_name));
        subnote1.setDescription(context.getString(R.string.tutorial_note1_subnote1));
        subnote1.setIcon(3);
        subnote1.insert(true);
    }

    /**
     * Registers the "paperback.reminders" channel at high importance. Below Android O there are no
     * notification channels, so nothing happens there. Registering an existing channel id again
     * does not create a second channel, so running this on every onCreate is harmless.
     */
    private void createReminderChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The user-visible name of the channel.
            CharSequence name = getResources().getString(R.string.channel_reminders_name);
            // The user-visible description of the channel.
            String description = getResources().getString(R.string.channel_reminders_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("paperback.reminders", name, importance);
            // Configure the notification channel.
            channel.setDescription(description);
            channel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            channel.setLightColor(Color.WHITE);
            // The pattern waits 0 ms, vibrates for 1000 ms, pauses for 500 ms, then vibrates for
            // 1000 ms.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Shows the setup title and, on a worker thread, either creates the tutorial notes once or
     * starts a sync. Back on the UI thread it builds the ImportAdapter. If a supported app is
     * installed, the list appears with import and skip buttons; if none is, the flow ends with 81.
     */
    private void initImportList() {
        importButton = findViewById(R.id.import_button);
        okButton = findViewById(R.id.ok_button);
        importSkipButton = findViewById(R.id.import_skip_button);
        importList = findViewById(R.id.import_list);
        // Reset so that a retry counts its sources from zero.
        finishedCount = 0;

        final Activity launcher = this;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setText(R.string.setup);
                    }
                });

                // Create the tutorial notes once, otherwise start synchronizing
                SharedPreferences preferences = Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);

                // NEED_DEMO defaults to true, and continueSetup sets it from the server check on
                // first run.
                if (preferences.getBoolean("NEED_DEMO", true)) {
                    // Cleared before the notes are created, so a later run will not create them
                    // again.
                    preferences.edit().putBoolean("NEED_DEMO", false).apply();

                    createTutorialNotes();
                } else {
                    PaperbackSyncService.startSync(launcher);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                super.onPostExecute(nothing);

                // onPostExecute runs on the UI thread, so the adapter's package lookups happen
                // there.
                importAdapter = new ImportAdapter(LaunchActivity.this, 0);

                if (importAdapter.getCount() > 0) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progressBar.setVisibility(View.GONE);

                            titleView.setText(R.string.import_hint);
                            importButton.setVisibility(View.VISIBLE);
                            importButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The event value is the number of apps ticked.
                                    AnalyticsTracker.trackEvent(LaunchActivity.this, "Import", "Chosen import option", "IMPORT", importAdapter.getChosenCount());

                                    // With nothing ticked, the import button does nothing.
                                    if (importAdapter.getChosenCount() > 0) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                            // Only the mnotes sources read files from external
                                            // storage, so only they need the storage permission;
                                            // an Evernote-only import starts at once. Below
                                            // Android M the permission is granted at install time.
                                            if ((importAdapter.isChosen("com.brilevio.mnotes.free") || importAdapter.isChosen("com.brilevio.mnotes")) && ContextCompat.checkSelfPermission(LaunchActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                                requestStoragePermission();
                                            } else {
                                                importTask.execute();
                                            }
                                        } else {
                                            importTask.execute();
                                        }
                                    }
                                }
                            });

                            importSkipButton.setVisibility(View.VISIBLE);
                            importSkipButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    AnalyticsTracker.trackEvent(LaunchActivity.this, "Import", "Chosen import option", "SKIP", 0L);

                                    finishImport(RESULT_CANCELED);
                                }
                            });

                            // Rows are added straight into the LinearLayout. Each getView call
                            // with a null convertView inflates a new row bound to one package.
                            for (int i = 0; i < importAdapter.getCount(); i++) {
                                importList.addView(importAdapter.getView(i, null, importList));
                            }
                            importList.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    finishImport(81);
                }
            }
        }.execute();
    }

    /**
     * With a logged-in session, this creates a note store client and lists its notebooks, and
     * NotebookCallback takes over from there. If the client cannot be created, the error is only
     * logged.
     */
    private void importEvernoteNotes() {
        if (evernoteClient.isLoggedIn()) {

            AsyncNoteStoreClient client = null;
            try {
                client = evernoteClient.getClientFactory().createNoteStoreClient();
            } catch (TTransportException e) {
                Log.e("Paperback<-Evernote", "Error retrieving note store", e);
            }

            if (client != null) {
                ContentResolver resolver = Paperback.getInstance().getContentResolver();

                client.listNotebooks(new NotebookCallback(this, resolver, client));
            }
        }
    }

    /**
     * Android may say a rationale should be shown first. In that case a snackbar explains the
     * need, and its OK action makes the request. The answer arrives in onRequestPermissionsResult
     * under request code 102.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar snackbar = SnackbarHelper.make(coordinatorLayout, R.string.storage_required, Snackbar.LENGTH_LONG);
            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(LaunchActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
                }
            });
            SnackbarHelper.show(this, snackbar);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
        }
    }

    /**
     * Runs after Google sign-in on first launch, or straight from onStart otherwise. On first run
     * NEED_DEMO is stored as the opposite of the server check. For example, if the server has
     * data, NEED_DEMO becomes false and initImportList starts a sync instead of creating tutorial
     * notes.
     */
    private void continueSetup() {
        if (firstRun) {
            PaperbackSyncService.checkServerHasData(Paperback.getCurrentUser(), new PaperbackSyncService.ResultCallback() {
                @Override
                public void onResult(boolean hasData) {
                    Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("NEED_DEMO", !hasData).apply();
                    initImportList();
                }
            });
        } else if (retryMode) {
            initImportList();
        } else {
            finishImport(RESULT_OK);
        }
    }

    /**
     * With no account, the current user is cleared and setup goes on after the snackbar.
     */
    public void onSignInFailed() {
        Paperback.setCurrentUser(null);
        SnackbarHelper.show(LaunchActivity.this,
                SnackbarHelper.make(coordinatorLayout, R.string.play_not_available, Snackbar.LENGTH_LONG));
        continueSetup();
    }

    public void onSignInSucceeded(GoogleSignInAccount account) {
        Paperback.setCurrentUser(account.getEmail());
        continueSetup();
    }

    /**
     * These ContentHost hooks take no action on this screen; the view hooks and hideOverflowMenu
     * report false.
     */
    @Override
    public void openSearch(String query) {
    }

    @Override
    public boolean hideView(View view, int animation) {
        return false;
    }

    @Override
    public boolean showView(View view, int animation) {
        return false;
    }

    @Override
    public boolean isActive() {
        return started;
    }

    @Override
    public boolean hideOverflowMenu() {
        return false;
    }

    @Override
    public View getCoordinatorView() {
        return coordinatorLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // This code is handled as the Evernote login result. Only RESULT_OK together with a
            // logged-in session goes on to the import.
            case 14390:

                if (resultCode == RESULT_OK && evernoteClient.isLoggedIn()) {
                    importEvernoteNotes();
                } else {

                    // On failure the progress view gives way to an error title and an OK button.
                    evernoteFailed = true;

                    progressBar.setVisibility(View.GONE);

                    titleView.setText(R.string.evernote_import_error);

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Pressing OK counts Evernote as finished. If it was the last chosen
                            // source, the flow ends with 82; otherwise the progress view comes
                            // back while the other sources finish.
                            finishedCount++;
                            if (finishedCount == importAdapter.getChosenCount()) {
                                finishImport(82);
                            } else {
                                progressBar.setVisibility(View.VISIBLE);
                                titleView.setText(R.string.import_process);
                                importButton.setVisibility(View.GONE);
                                importSkipButton.setVisibility(View.GONE);
                                okButton.setVisibility(View.GONE);
                                importList.setVisibility(View.GONE);
                            }
                        }
                    });

                    importButton.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                    importList.setVisibility(View.GONE);
                }

                break;

            case 2001:

                // The Google sign-in started from onStart with request code 2001.
                Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (result.isSuccessful()) {
                    onSignInSucceeded(result.getResult());
                } else {
                    onSignInFailed();
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if this is the first launch of the app
        SharedPreferences preferences = Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Both modes are read first, because the rest of onCreate and onStart branch on them.
        firstRun = preferences.getBoolean("FIRST_RUN", true);
        retryMode = getIntent().getBooleanExtra("RETRY", false);

        if (firstRun) {

            // The locale's language is stored only if Language supports it; otherwise LANGUAGE
            // stays unset.
            String language = getResources().getConfiguration().locale.getLanguage();

            // Check if this language is supported
            SharedPreferences.Editor editor = preferences.edit();

            if (Language.isSupported(language)) {
                editor.putString("LANGUAGE", language).apply();
            }

            GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            signInOptionsBuilder.requestEmail();
            // Having this client set is what makes onStart start sign-in.
            signInClient = GoogleSignIn.getClient(this, signInOptionsBuilder.build());
        } else {
            // Synchronize data
            PaperbackSyncService.startSync(this);
        }

        Paperback.applyLanguage(this);
        setContentView(R.layout.first_launch_activity);

        // Initialize UI elements
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        progressBar = findViewById(R.id.progressBar);
        // applyTypeface returns the view, so the call is chained into the field assignment.
        titleView = ((PaperbackTextView) findViewById(R.id.title)).applyTypeface(0, Typeface.NORMAL);
        titleView.setText(R.string.app_name);

        createReminderChannel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 102) {
            // Exactly one granted result starts the import. A cancelled request delivers an empty
            // array and takes the denied branch, where a snackbar offers the app's system settings
            // page.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                importTask.execute();
            } else {
                Snackbar snackbar = SnackbarHelper.make(coordinatorLayout, R.string.storage_required, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", Paperback.getInstance().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                SnackbarHelper.show(this, snackbar);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        started = true;
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        // Once Evernote authentication has begun, returning to this activity must not restart
        // setup; onActivityResult takes over instead. Setup itself runs once.
        if (evernoteClient == null) {
            // Sign-in reaches continueSetup through onSignInSucceeded or onSignInFailed, so
            // setupStarted guards only the other branch.
            if (firstRun && signInClient != null) {
                // First launch, sign in to Google services

                if (!signInRequested) {
                    signInRequested = true;
                    startActivityForResult(signInClient.getSignInIntent(), 2001);
                }
            } else if (!setupStarted) {
                setupStarted = true;
                continueSetup();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Lists which supported note apps are installed. chosenPackages starts as the installed set
     * and then follows the checkboxes: the apps chosen for import.
     */
    class ImportAdapter extends ArrayAdapter<String> {

        /**
         * The supported packages, in the order they are listed; only installed ones are added.
         */
        private final String[] packageNames = new String[]{"com.brilevio.mnotes", "com.brilevio.mnotes.free", "com.evernote"};
        private final HashSet<String> chosenPackages = new HashSet<>();

        public ImportAdapter(Context context, int resource) {
            super(context, resource);

            for (String packageName : packageNames) {
                // The label is fetched only to test whether the package is installed: a null label
                // means it is not.
                String label = getAppLabel(packageName, LaunchActivity.this);
                if (label != null) {
                    chosenPackages.add(packageName);
                    add(packageName);
                }
            }
        }

        /**
         * Returns null when the package is not installed.
         */
        private String getAppLabel(String packageName, Context context) {

            final PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo;
            try {
                appInfo = packageManager.getApplicationInfo(packageName, 0);
                if (appInfo == null) return null;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }

            return packageManager.getApplicationLabel(appInfo).toString();
        }

        public int getChosenCount() {
            return chosenPackages.size();
        }

        public boolean isChosen(String packageName) {
            return chosenPackages.contains(packageName);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.first_launch_list_element, parent, false);
            }
            TextView textView = ((PaperbackTextView) convertView.findViewById(R.id.import_text)).applyTypeface(1, Typeface.NORMAL);
            final CheckBox checkBox = convertView.findViewById(R.id.import_checkbox);
            checkBox.setChecked(chosenPackages.contains(getItem(position)));
            // Ticking or unticking a box updates chosenPackages, so getChosenCount and isChosen
            // follow the checkboxes.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        chosenPackages.add(getItem(position));
                    } else {
                        chosenPackages.remove(getItem(position));
                    }
                }
            });
            textView.setText(getAppLabel(getItem(position), getContext()));

            // Tapping the label toggles the checkbox, which fires the listener above.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.toggle();
                }
            });

            return convertView;
        }
    }

}

/*
 * Drives LaunchActivity under Robolectric through the import screen: which installed apps are
 * offered, skipping, and importing notes from an older app's content provider and from an
 * in-process Evernote note store. Each test installs fake packages and seeds data, then launches
 * either as a first run, answering the sign-in, or as a retry. It presses buttons and idles the
 * main looper until the activity finishes, then checks result codes, started activities and rows
 * read back through the app's content provider. A local sync server runs for each test, and the
 * static note store is cleared afterwards.
 */
package com.brilevio.paperback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evernote.client.android.InProcessNoteStore;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import mnotes.MnotesProvider;
import syncserver.SyncServer;

/** The import list and the imports from the older apps and from Evernote, from LaunchActivity. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * These are the package names the import list looks for; install makes them appear installed.
     */
    private static final String MNOTES = "com.brilevio.mnotes", FREE = "com.brilevio.mnotes.free", EVERNOTE = "com.evernote";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the settings URL is built from the port
        // actually bound.
        server = SyncServer.start(0);
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("SYNC_SERVER_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/%s").commit();
        // Storage is mounted and readable before any launch, since imported photos are later read
        // back from the app's external storage folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // InProcessNoteStore is used only through static calls, so its notes and failOn targets
        // would otherwise carry into the next test.
        InProcessNoteStore.clear();
    }

    @Test
    public void firstRunListShowsTickedAppsAndSkipOpensTheGrid() throws Exception {
        // Two of the three known packages are installed, so the list has two rows, in the order
        // the assertions below read them.
        install(MNOTES, "Old notes");
        install(EVERNOTE, "Evernote");
        LaunchActivity launch = launch(false);

        LinearLayout list = launch.findViewById(R.id.import_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Old notes", ((TextView) list.getChildAt(0).findViewById(R.id.import_text)).getText().toString());
        assertEquals("Evernote", ((TextView) list.getChildAt(1).findViewById(R.id.import_text)).getText().toString());
        // Rows start ticked, as the Evernote row shows here.
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.import_checkbox)).isChecked());

        // Skip starts the grid once and stores FIRST_RUN as false; the read defaults to true when
        // the key is absent.
        launch.findViewById(R.id.import_skip_button).performClick();
        assertEquals(1, gridStarts(launch));
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("FIRST_RUN", true));
    }

    @Test
    public void retryListIsSetUpOnceWhenTheUserLeavesAndComesBack() throws Exception {
        install(MNOTES, "Old notes");
        // Leaving and coming back runs onRestart and onResume again, and the list must still hold
        // only the single row for the one installed app.
        ActivityController<LaunchActivity> controller = start(true);

        controller.pause().stop().restart().resume();
        // AsyncTask.execute runs tasks one at a time in submission order, so once this empty task
        // has finished, any task the activity queued before it has finished too.
        AsyncTask<Void, Void, Void> later = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        waitFor(() -> later.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, ((LinearLayout) controller.get().findViewById(R.id.import_list)).getChildCount());
    }

    @Test
    public void retryWithNoImportableAppEndsWith81() throws Exception {
        // With none of the known packages installed, the retry finishes on its own with result 81.
        LaunchActivity launch = launch(true);
        waitFor(launch::isFinishing);
        assertEquals(81, shadowOf(launch).getResultCode());
    }

    @Test
    public void retryImportsAnOlderAppButNotTheUntickedOne() throws Exception {
        String mnotes = provider(MNOTES + ".MnotesProvider");
        // Folder, note, subnote and attachment rows go into the old app's provider under its
        // authority before the package is installed and the screen launched.
        long folder = insert(mnotes, "folders", "_id", 5, "name", "Trips", "created", 1000L, "modified", 2000L, "color", 0);
        // The first line is longer than forty characters, so the imported name is cut, while the
        // full text goes to the description.
        String text = "A first line that is much longer than forty characters\nand a second line";
        long note = insert(mnotes, "notes", "folder_id", folder, "name", text, "created", 3000L, "modified", 4000L, "icon", 3);
        insert(mnotes, "notes", "folder_id", folder, "parent_id", note, "name", "Subnote", "created", 5000L, "modified", 6000L);
        insert(mnotes, "attachments", "note_id", note, "filename", "a.jpg", "data", new byte[]{1, 2, 3});
        install(MNOTES, "Old notes");
        install(EVERNOTE, "Evernote");
        LaunchActivity launch = launch(true);

        ((LinearLayout) launch.findViewById(R.id.import_list)).getChildAt(1).findViewById(R.id.import_text).performClick();
        // The second row's text was just tapped, which unticks Evernote, so the import covers only
        // the older app.
        launch.findViewById(R.id.import_button).performClick();
        waitFor(launch::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(launch).getResultCode());
        // No activity was started for a result, so no Evernote login was asked for.
        assertNull(shadowOf(launch).getNextStartedActivityForResult());
        Cursor f = row(PaperbackContract.FolderContract.FOLDERS_URI, "name", "Trips");
        assertEquals(1000L, f.getLong(f.getColumnIndex("created")));
        // The old folder color 0 is expected as 2 and, below, the old icon 3 as 1.
        assertEquals(2, f.getInt(f.getColumnIndex("color")));
        Cursor n = row(PaperbackContract.NoteContract.NOTES_URI, "description", text);
        // Trace: the first line cut to its first 41 characters, "A first line that is much longer
        // than for", followed by three dots.
        assertEquals("A first line that is much longer than for...", n.getString(n.getColumnIndex("name")));
        assertEquals(4000L, n.getLong(n.getColumnIndex("modified")));
        assertEquals(1, n.getInt(n.getColumnIndex("icon")));
        int noteId = n.getInt(n.getColumnIndex("_id"));
        Cursor s = row(PaperbackContract.NoteContract.NOTES_URI, "name", "Subnote");
        // The subnote's parent is the new id of the imported note, not the id it had in the old
        // app.
        assertEquals(noteId, s.getInt(s.getColumnIndex("parent_id")));
        assertPhoto(noteId, new byte[]{1, 2, 3});
    }

    @Test
    public void retryWithAnOlderAppWithoutItsProviderEndsWith82() throws Exception {
        // The package is installed, but no provider was created for its authority, so the import
        // fails and the retry ends with 82.
        install(MNOTES, "Old notes");
        LaunchActivity launch = launch(true);

        launch.findViewById(R.id.import_button).performClick();
        waitFor(launch::isFinishing);
        assertEquals(82, shadowOf(launch).getResultCode());
    }

    @Test
    public void retryImportsEvernoteAfterTheLogin() throws Exception {
        putEvernoteNote("nb", "Work", "Plan", new byte[]{7, 8});
        install(EVERNOTE, "Evernote");
        LaunchActivity launch = launch(true);

        launch.findViewById(R.id.import_button).performClick();
        // The import asks for the Evernote login first, and notes are fetched only after it is
        // answered.
        answerEvernoteLogin(launch, Activity.RESULT_OK);
        waitFor(launch::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(launch).getResultCode());
        Cursor f = row(PaperbackContract.FolderContract.FOLDERS_URI, "name", "Work");
        // The notebook keeps the service times 11000 and 12000, and the note keeps 13000 and
        // 14000, as putEvernoteNote set them.
        assertEquals(11000L, f.getLong(f.getColumnIndex("created")));
        assertEquals(12000L, f.getLong(f.getColumnIndex("modified")));
        Cursor n = row(PaperbackContract.NoteContract.NOTES_URI, "name", "Plan");
        assertEquals(f.getInt(f.getColumnIndex("_id")), n.getInt(n.getColumnIndex("folder_id")));
        // Each div of the note's content becomes one line ending in a newline.
        assertEquals("Plan text\nsecond line\n", n.getString(n.getColumnIndex("description")));
        assertEquals(13000L, n.getLong(n.getColumnIndex("created")));
        assertEquals(14000L, n.getLong(n.getColumnIndex("modified")));
        assertPhoto(n.getInt(n.getColumnIndex("_id")), new byte[]{7, 8});
    }

    @Test
    public void retryEndsWith82WhenOneNotebooksNotesCannotBeFetched() throws Exception {
        // nb2 is the second notebook's guid, so listing its notes fails.
        assertEquals(82, importEvernoteFailingOn("nb2"));
    }

    @Test
    public void retryEndsWith82WhenOneNotesContentCannotBeFetched() throws Exception {
        // putEvernoteNote uses the title as the note guid, so fetching the Milk note fails.
        assertEquals(82, importEvernoteFailingOn("Milk"));
    }

    @Test
    public void retryEndsWith82WhenOneNotesImageCannotBeFetched() throws Exception {
        // The resource guid is the title plus "-image", so only Milk's image fails.
        assertEquals(82, importEvernoteFailingOn("Milk-image"));
    }

    /** Imports Plan (notebook nb) and Milk (notebook nb2) from Evernote, fetches for guid failing; returns the result code. */
    private int importEvernoteFailingOn(String guid) throws Exception {
        // Two notebooks each hold one note, and every failure the callers choose concerns Milk,
        // which leaves Plan importable.
        putEvernoteNote("nb", "Work", "Plan", new byte[]{7, 8});
        putEvernoteNote("nb2", "Home", "Milk", new byte[]{1});
        // Fetches for this guid are made to fail.
        InProcessNoteStore.failOn(guid);
        install(EVERNOTE, "Evernote");
        LaunchActivity launch = launch(true);

        launch.findViewById(R.id.import_button).performClick();
        answerEvernoteLogin(launch, Activity.RESULT_OK);
        waitFor(launch::isFinishing);
        // row throws if Plan is missing, so this checks that the other notebook's note is still
        // imported when one fetch fails.
        row(PaperbackContract.NoteContract.NOTES_URI, "name", "Plan");
        return shadowOf(launch).getResultCode();
    }

    @Test
    public void refusedEvernoteLoginShowsTheErrorAndRetryEndsWith82() throws Exception {
        install(EVERNOTE, "Evernote");
        LaunchActivity launch = launch(true);

        launch.findViewById(R.id.import_button).performClick();
        answerEvernoteLogin(launch, Activity.RESULT_CANCELED);

        // A cancelled login shows the Evernote import error in the title view, and OK then
        // finishes with 82.
        assertEquals(app.getString(R.string.evernote_import_error), ((TextView) launch.findViewById(R.id.title)).getText().toString());
        launch.findViewById(R.id.ok_button).performClick();
        assertTrue(launch.isFinishing());
        assertEquals(82, shadowOf(launch).getResultCode());
    }

    @Test
    public void firstRunImportsBothSourcesAndOpensTheGridOnce() throws Exception {
        // The free app has its own authority but is served by the same provider class.
        String free = provider(FREE + ".MnotesFreeProvider");
        long folder = insert(free, "folders", "name", "Home", "created", 1000L, "modified", 2000L, "color", 0);
        insert(free, "notes", "folder_id", folder, "name", "Milk", "created", 3000L, "modified", 4000L);
        putEvernoteNote("nb", "Work", "Plan", new byte[]{7, 8});
        install(FREE, "Old notes free");
        install(EVERNOTE, "Evernote");
        LaunchActivity launch = launch(false);

        launch.findViewById(R.id.import_button).performClick();
        answerEvernoteLogin(launch, Activity.RESULT_OK);
        waitFor(launch::isFinishing);

        // Both sources are imported on a first run, and the grid is started once, not once per
        // source.
        assertEquals(1, gridStarts(launch));
        row(PaperbackContract.NoteContract.NOTES_URI, "name", "Milk");
        row(PaperbackContract.NoteContract.NOTES_URI, "name", "Plan");
    }

    /**
     * Returns the activity once start has set it up and waited for it.
     */
    private LaunchActivity launch(boolean retry) throws Exception {
        return start(retry).get();
    }

    private ActivityController<LaunchActivity> start(boolean retry) throws Exception {
        Intent intent = new Intent(app, LaunchActivity.class);
        // A retry stores the first run as done and the demo as not needed before the launch, and
        // passes the RETRY extra.
        if (retry) {
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("FIRST_RUN", false).putBoolean("NEED_DEMO", false).commit();
            intent.putExtra("RETRY", true);
        }
        // setup drives the activity through create, start and resume.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, intent).setup();
        LaunchActivity launch = controller.get();
        // A first run asks for sign-in for a result, and answering it with an account name lets
        // the launch carry on.
        if (!retry) {
            ShadowActivity.IntentForResult signIn = shadowOf(launch).getNextStartedActivityForResult();
            shadowOf(launch).receiveResult(signIn.intent, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        }
        // Waits until the activity either finishes by itself or shows the import list.
        waitFor(() -> launch.isFinishing() || launch.findViewById(R.id.import_list).getVisibility() == View.VISIBLE);
        return controller;
    }

    private void answerEvernoteLogin(LaunchActivity launch, int result) throws Exception {
        // A one-element array holds the intent, since the lambda can only assign into the contents
        // of an effectively final variable.
        ShadowActivity.IntentForResult[] login = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (login[0] = shadowOf(launch).getNextStartedActivityForResult()) != null);
        // The login is expected on request code 14390.
        assertEquals(14390, login[0].requestCode);
        shadowOf(launch).receiveResult(login[0].intent, result, null);
        // Idling the main looper runs work posted by the result handler before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes each intent it returns, so this drains the queue while
     * counting MainActivity starts, and a second call would find none.
     */
    private static int gridStarts(Activity launch) {
        int count = 0;
        for (Intent i; (i = shadowOf(launch).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) count++;
        }
        return count;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 400 times with 25 ms sleeps, about ten seconds, before failing. Each round
        // idles the main looper so callbacks posted by background work get to run.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 400);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Registers a package with Robolectric's package manager, and the label set as
     * nonLocalizedLabel is what the import row shows.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static String provider(String authority) {
        Robolectric.buildContentProvider(MnotesProvider.class).create(authority);
        return authority;
    }

    /**
     * Arguments alternate column name and value; byte arrays are stored as blobs and every other
     * value as its string form.
     */
    private long insert(String authority, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof byte[]) values.put((String) pairs[i], (byte[]) v);
            else values.put((String) pairs[i], String.valueOf(v));
        }
        return Long.parseLong(app.getContentResolver().insert(Uri.parse("content://" + authority + "/" + table), values).getLastPathSegment());
    }

    /**
     * Puts a notebook and one note with one image into the in-process store. The note's guid is
     * its title and the image's guid is the title plus "-image", so failOn can target the
     * notebook, the note or the image.
     */
    private static void putEvernoteNote(String notebookGuid, String notebookName, String title, byte[] image) {
        Notebook notebook = new Notebook();
        notebook.setGuid(notebookGuid);
        notebook.setName(notebookName);
        notebook.setServiceCreated(11000L);
        notebook.setServiceUpdated(12000L);
        InProcessNoteStore.put(notebook);
        Note note = new Note();
        note.setGuid(title);
        note.setNotebookGuid(notebookGuid);
        note.setTitle(title);
        note.setCreated(13000L);
        note.setUpdated(14000L);
        note.setAttributes(new NoteAttributes());
        // The content has two divs, which the import turns into two lines.
        note.setContent("<?xml version=\"1.0\"?>\n<!DOCTYPE en-note>\n<en-note><div>" + title + " text</div><div>second line</div></en-note>");
        Resource resource = new Resource();
        resource.setGuid(title + "-image");
        resource.setMime("image/png");
        Data data = new Data();
        data.setBody(image);
        resource.setData(data);
        note.setResources(Arrays.asList(resource));
        InProcessNoteStore.put(note);
    }

    /**
     * Scans every row of the URI and returns the cursor left on the first row whose column, read
     * as a string, equals value. If no row matches, it throws AssertionError.
     */
    private Cursor row(Uri uri, String column, String value) {
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        while (cursor.moveToNext()) {
            if (value.equals(cursor.getString(cursor.getColumnIndex(column)))) return cursor;
        }
        throw new AssertionError("no row with " + column + " " + value);
    }

    /**
     * The attachment file name is a path relative to the app's external storage folder, under a
     * folder named by a dot and the note id; note 7, for example, gives ".7/".
     */
    private void assertPhoto(int noteId, byte[] expected) throws Exception {
        Cursor a = row(PaperbackContract.AttachmentContract.ATTACHMENTS_URI, "note_id", String.valueOf(noteId));
        String filename = a.getString(a.getColumnIndex("filename"));
        assertTrue(filename.startsWith("." + noteId + "/"));
        assertTrue(Arrays.equals(expected, Files.readAllBytes(new File(Paperback.getInstance().getExternalStorageDir(), filename).toPath())));
    }
}

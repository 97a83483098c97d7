package com.brilevio.paperback.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilevio.paperback.ActivityWithActionBar;
import com.brilevio.paperback.LaunchActivity;
import com.brilevio.paperback.MainActivity;
import com.brilevio.paperback.NoteProvider;
import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.PaperbackContract;
import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.model.ChecklistItem;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class PaperbackSyncServiceTest {

    /**
     * This name also prefixes the account's database file and sync preferences.
     */
    private static final String USER = "reader@example.com";

    /**
     * This is static because the static helpers read it. signIn changes it, and syncPrefs() and
     * server() then follow the new account.
     */
    private static String account;

    private HttpServer server;

    @Before
    public void signInAndPointTheAppAtTheStandInServer() throws Exception {
        server = SyncServer.start(0);
        Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("SYNC_SERVER_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/%s").commit();
        signIn(USER);
    }

    /** As LaunchActivity does: a sign-in client first, then the sign-in screen answers with an account. */
    private static void signIn(String name) {
        account = name;
        GoogleSignIn.getClient(Robolectric.buildActivity(Activity.class).get(), GoogleSignInOptions.DEFAULT_SIGN_IN);
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
        Paperback.setCurrentUser(name);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void aNotebookPushedByOneInstallIsPulledByAFreshInstallOfTheSameAccount() throws Exception {
        assertFalse(serverHasData());

        Folder folder = new Folder();
        folder.setName("Groceries");
        folder.persist();
        sync();
        assertTrue(serverHasData());

        // The same account on a fresh install: an empty database and no sync counters.
        Paperback.setCurrentUser(null);
        Paperback.getInstance().deleteDatabase(USER + ".paperback.db");
        syncPrefs().edit().clear().commit();
        Paperback.setCurrentUser(USER);

        sync();
        // The folder is looked up by global id, because the fresh database gives rows new local
        // ids.
        assertEquals("Groceries", new Folder(Paperback.getInstance(), folder.getGlobalId()).getName());
    }

    /** A checklist item that sync looks up by a global id no row has yet is stored under that id, and found again. */
    @Test
    public void aChecklistItemLookedUpByANewGlobalIdIsStoredUnderIt() {
        String id = "5b0e7c1a-9d2f-4e61-8a3b-2c4d6e8f0a1b";
        // The second lookup must find the row the first one stored; a count of 1 shows no
        // duplicate was made.
        new ChecklistItem(Paperback.getInstance(), id);
        new ChecklistItem(Paperback.getInstance(), id);
        Cursor rows = Paperback.getInstance().getContentResolver().query(PaperbackContract.TodoContract.FULL_TODO_URI,
                null, "global_id = ?", new String[] {id}, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    // The sync jobs, each started as the app starts it. A second device of the account
    // is a second app database with its own sync counters (otherDevice).

    /** Leaving a screen backs up the changes, and the stored counters become the server's. */
    @Test
    public void leavingTheGridBacksUpNotebooksNotesSubnotesChecklistsAndPhotoRecords() throws Exception {
        notebook("Trip");
        leaveGridAndSync();
        // This is the whole pull reply as text, so each check only finds a name somewhere in it.
        String held = server("pull").toString();
        for (String text : new String[] {"Trip", "Packing", "Shoes", "milk", "photo.jpg"})
            assertTrue(text, held.contains(text));
    }

    /** The account's other device pulls everything, and its screens show it linked as it was. */
    @Test
    public void aSecondDeviceShowsTheNotebooksNotesSubnotesChecklistsAndPhotoRecords() throws Exception {
        NoteData packing = notebook("Trip");
        leaveGridAndSync();
        otherDevice();
        leaveGridAndSync();

        NoteData note = new NoteData(Paperback.getInstance(), packing.getGlobalId());
        // Each text ends in "|", so "TRIP|" matches only a text that ends in TRIP, not a longer
        // one.
        assertTrue(grid().contains("TRIP|"));
        // Fragment 1 with note -1 asks for the notebook page without a note.
        String notebookPage = page(1, note.getFolderId(), -1);
        for (String text : new String[] {"Packing|", "passport|", "Groceries|", "milk", "bread"})
            assertTrue(text, notebookPage.contains(text));
        assertTrue(page(2, note.getFolderId(), note.getId()).contains("Shoes|"));
        assertEquals(1, new NoteData(Paperback.getInstance(), note.getId(), true).getAttachCount());
    }

    /** An edited note, a deleted subnote and a deleted notebook show so on the other device. */
    @Test
    public void editsAndDeletionsTravelAndSyncedDeletionsAreCleaned() throws Exception {
        NoteData packing = notebook("Trip");
        NoteData work = notebook("Work");
        leaveGridAndSync();
        otherDevice();
        leaveGridAndSync();
        otherDevice();
        packing.setDescription("passport, tickets");
        packing.save(Paperback.getInstance(), false);
        NoteData.destroy(packing.getId() + 1, true); // the subnote Shoes, made right after its note
        new Folder(Paperback.getInstance(), work.getFolderId()).delete(true);
        leaveGridAndSync();
        otherDevice();
        leaveGridAndSync();

        NoteData note = new NoteData(Paperback.getInstance(), packing.getGlobalId());
        assertFalse(grid().contains("WORK"));
        String notePage = page(2, note.getFolderId(), note.getId());
        assertTrue(notePage.contains("passport, tickets|") && !notePage.contains("Shoes"));
        // Each device syncs once more and must then clean its synced deletions. otherDevice()
        // swaps after each round, so both databases are checked.
        for (int device = 0; device < 2; device++) {
            leaveGridAndSync();
            waitFor(() -> deletedRows() == 0);
            otherDevice();
        }
    }

    /**
     * A note changed on both devices gives a conflict copy that its note card offers to
     * resolve, while a note new on the other device comes down as it is.
     */
    @Test
    public void aNoteChangedOnBothDevicesGetsAConflictCopyOfferedOnItsCard() throws Exception {
        NoteData packing = notebook("Trip");
        leaveGridAndSync();
        otherDevice();
        leaveGridAndSync();
        // This is device B's row for the same note, found by global id.
        NoteData onB = new NoteData(Paperback.getInstance(), packing.getGlobalId());
        onB.setDescription("changed on B");
        onB.save(Paperback.getInstance(), false);
        otherDevice();
        packing.setDescription("changed on A");
        packing.save(Paperback.getInstance(), false);
        // Errands is new only on device A, so it must come down without a conflict copy.
        NoteData errands = note(new NoteData(packing.getFolderId()), "Errands", "stamps");
        errands.setTodo(true);
        leaveGridAndSync();
        otherDevice();
        leaveGridAndSync();

        String card = page(2, onB.getFolderId(), onB.getId());
        for (String text : new String[] {"Versions conflict|", "Keep this|", "Keep both|", "changed on B|"})
            assertTrue(text, card.contains(text));
        // Through fetch the note reads A's text, while B's text shows only on the conflict card.
        assertEquals("changed on A", ((NoteData) new NoteData(Paperback.getInstance(), onB.getGlobalId()).fetch(Paperback.getInstance())).getDescription());
        assertFalse(new NoteData(Paperback.getInstance(), errands.getGlobalId()).hasAlternative());
    }

    /** A first run on an account that has data makes no tutorial and brings the data down. */
    @Test
    public void aFirstRunOnAnAccountWithDataMakesNoTutorialAndPullsTheData() throws Exception {
        notebook("Trip");
        leaveGridAndSync();
        otherDevice();
        // This runs on the other, empty device, answering the sign-in screen as the host would.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
        runStartedSync();
        waitFor(this::synced);
        // Exactly one folder: the pulled Trip, with no tutorial notebook beside it.
        assertEquals(1, Folder.countFolders(Paperback.getInstance()));
        assertTrue(grid().contains("TRIP|"));
    }

    /** A first run while the server is down, or answers with no object, goes on as on an empty account. */
    @Test
    public void aFirstRunWhileTheServerIsDownMakesTheTutorial() throws Exception {
        // The server is stopped before the first run, so the data check cannot connect.
        server.stop(0);
        firstRunMakesTheTutorial();
    }

    @Test
    public void aFirstRunOnAServerAnsweringAnArrayMakesTheTutorial() throws Exception {
        server.stop(0);
        // A new server on a new port answers every path with "[]", valid JSON but not an object.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length 2 must match the bytes written; "[]" is two bytes.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("[]".getBytes());
            exchange.close();
        });
        server.start();
        // The URL is saved again because the new server has another port.
        Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("SYNC_SERVER_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/%s").commit();
        firstRunMakesTheTutorial();
    }

    private void firstRunMakesTheTutorial() throws Exception {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
        // On this device nothing was made before, so the one folder is the tutorial notebook.
        waitFor(() -> Folder.countFolders(Paperback.getInstance()) == 1);
    }

    /** No sync without an account, nor off Wi-Fi while notes are limited to Wi-Fi. */
    @Test
    public void noSyncRunsWithoutAnAccountOrOffWifiWhenNotesAreLimitedToWifi() throws Exception {
        notebook("Trip");
        Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("NOTES_OVER_WIFI_ONLY", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        runStartedSync();
        shadowOf(Looper.getMainLooper()).idle();
        // A service was started and ran, but the server's folder counter is still 0: nothing was
        // sent while off Wi-Fi.
        assertEquals(0, server("state").getInt("folders"));

        ConnectivityManager network = (ConnectivityManager) Paperback.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi active, the next sync must go through; leaveGridAndSync waits for it.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        leaveGridAndSync();

        GoogleSignIn.getClient(Robolectric.buildActivity(Activity.class).get(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        // runStartedSync already took the earlier started service, so null means this stop started
        // none.
        assertNull(shadowOf(Paperback.getInstance()).getNextStartedService());
    }

    /** An edit made after synced deletions were cleaned still counts above the last synced counter. */
    @Test
    public void anEditMadeAfterSyncedDeletionsWereCleanedIsBackedUp() throws Exception {
        NoteData packing = notebook("Trip");
        NoteData work = notebook("Work");
        leaveGridAndSync();
        NoteData.destroy(packing.getId() + 1, true); // the subnote Shoes
        new Folder(Paperback.getInstance(), work.getFolderId()).delete(true);
        leaveGridAndSync();
        // This second sync sees the pushed deletions as synced, which lets them be cleaned.
        leaveGridAndSync();
        waitFor(() -> deletedRows() == 0); // up to date: the deleted rows are cleaned
        packing.setDescription("passport, tickets");
        packing.save(Paperback.getInstance(), false);
        leaveGridAndSync();
        otherDevice();
        leaveGridAndSync();
        assertEquals("passport, tickets", new NoteData(Paperback.getInstance(), packing.getGlobalId()).getDescription());
    }

    /** The counters belong to the account: an account signed in after another pulls its own data. */
    @Test
    public void anAccountSignedInAfterAnotherPullsItsOwnData() throws Exception {
        // This switches account, so syncPrefs() and server() now use the writer's counters and
        // data.
        signIn("writer@example.com");
        notebook("Work");
        leaveGridAndSync();
        signIn(USER);
        // The writer's notebook now stands only on the server, as after a reinstall.
        Paperback.getInstance().deleteDatabase("writer@example.com.paperback.db");
        // Sync counters live under "<account>.sync", as syncPrefs() reads them.
        Paperback.getInstance().getSharedPreferences("writer@example.com.sync", Context.MODE_PRIVATE).edit().clear().commit();
        notebook("Trip");
        leaveGridAndSync();
        signIn("writer@example.com");
        leaveGridAndSync();
        // USER's sync in between must not stop the writer from pulling its own notebook.
        assertTrue(grid().contains("WORK|"));
    }

    /** A notebook as the app stores one: a note with a subnote and a photo record, and a checklist note. */
    private static NoteData notebook(String name) {
        Folder folder = new Folder();
        folder.setName(name);
        folder.saveWithoutVersion(Paperback.getInstance());
        NoteData packing = note(new NoteData(folder.getRowId()), "Packing", "passport");
        note(new NoteData(folder.getRowId(), packing.getId()), "Shoes", "");
        // The path is built from the note id; for example, note id 3 gives ".3/photo.jpg".
        new Attachment(packing.getId(), "." + packing.getId() + "/photo.jpg").insertRecord();
        note(new NoteData(folder.getRowId()), "Groceries", "milk\nbread").setTodo(true);
        return packing;
    }

    private static NoteData note(NoteData note, String name, String text) {
        note.setName(name);
        note.setDescription(text);
        note.insert(true);
        return note;
    }

    private static final String[] TYPES = {"folders", "notes", "attachments", "todo"};

    /**
     * This is the database in use. It flips between USER and "second-device-" + USER.
     */
    private String database = USER;

    /**
     * These are the counters of the device not in use. They start empty, so the first switch gives
     * the other device none, as on a fresh install.
     */
    private Map<String, ?> otherCounters = new HashMap<>();

    /** Turns the app into the account's other device: its own app database and sync counters. */
    private void otherDevice() {
        // The counters are copied before the clear, so this device's counters can be put back on
        // the next switch.
        Map<String, ?> counters = new HashMap<>(syncPrefs().getAll());
        SharedPreferences.Editor editor = syncPrefs().edit().clear();
        for (Map.Entry<String, ?> counter : otherCounters.entrySet())
            editor.putInt(counter.getKey(), (Integer) counter.getValue());
        editor.commit();
        otherCounters = counters;
        database = database.equals(USER) ? "second-device-" + USER : USER;
        NoteProvider.initDatabase(database);
    }

    /** Leaves the notebook grid, which starts a sync, and waits until the sync is done. */
    private void leaveGridAndSync() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        runStartedSync();
        waitFor(this::synced);
    }

    /** Runs the sync service as the system would, with the intent the app started it with. */
    private static void runStartedSync() throws Exception {
        // The intent is held outside the lambda, which cannot assign a local. Once found it is
        // kept, so later rounds do not take another started service.
        AtomicReference<Intent> intent = new AtomicReference<>();
        waitFor(() -> {
            if (intent.get() == null) intent.set(shadowOf(Paperback.getInstance()).getNextStartedService());
            return intent.get() != null;
        });
        // handleIntent runs the service's work on the test thread.
        Robolectric.buildIntentService(PaperbackSyncService.class, intent.get()).create().handleIntent();
    }

    /** The stored counters are the server's, and nothing local lies above them. */
    private boolean synced() {
        JSONObject state = server("state");
        int[] local = {Folder.getVersionState(Paperback.getInstance()), NoteData.getVersionState(Paperback.getInstance()),
                Attachment.getVersionState(Paperback.getInstance()), ChecklistItem.getVersionState(Paperback.getInstance())};
        for (int i = 0; i < TYPES.length; i++)
            if (syncPrefs().getInt(TYPES[i], -1) != state.optInt(TYPES[i]) || local[i] > state.optInt(TYPES[i]))
                return false;
        return true;
    }

    /** The server's answer for the account, read as the test's own look at the server. */
    private JSONObject server(String call) {
        // The state parameter is "{}" percent-encoded, an empty state object.
        try (Scanner reply = new Scanner(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/sync/" + call
                + "?token=signin-standin:" + account + "&state=%7B%7D").openStream(), "UTF-8")) {
            // The "\\A" delimiter reads the whole reply as one token. An empty reply makes next()
            // throw, and that is wrapped below.
            return new JSONObject(reply.useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deleted rows, but for those holding a table's highest version, which the clean keeps. */
    private static int deletedRows() {
        int count = 0;
        Uri[] uris = {PaperbackContract.FolderContract.FULL_FOLDERS_URI, PaperbackContract.NoteContract.FULL_NOTES_URI};
        String[] tables = {"Folders", "Notes"};
        for (int i = 0; i < uris.length; i++) {
            Cursor rows = Paperback.getInstance().getContentResolver().query(uris[i], null,
                    "deleted = 1 AND version < (SELECT MAX(version) FROM " + tables[i] + ")", null, null);
            count += rows.getCount();
            rows.close();
        }
        return count;
    }

    private static String grid() {
        return texts(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private static String page(int fragment, int notebook, int note) {
        return texts(Robolectric.buildActivity(ActivityWithActionBar.class, new Intent(Paperback.getInstance(), ActivityWithActionBar.class)
                .putExtra("fragment", fragment).putExtra("edit", notebook).putExtra("note", note)).setup());
    }

    /**
     * The texts a screen shows at phone size, in view order, each followed by "|". The screen is
     * paused afterwards, so it no longer listens for sync refreshes.
     */
    private static String texts(ActivityController<? extends Activity> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.get().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        screen.pause();
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are kept too, as a lone "|", so positions in the string stay in view order.
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('|');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private static SharedPreferences syncPrefs() {
        return Paperback.getInstance().getSharedPreferences(account + ".sync", Context.MODE_PRIVATE);
    }

    /** Starts a sync as a stopping screen does and waits until the server's folder counter is stored. */
    private static void sync() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PaperbackSyncService.startSync(activity);
        Intent intent = shadowOf(activity).getNextStartedService();
        Robolectric.buildIntentService(PaperbackSyncService.class, intent).create().handleIntent();
        // The default 0 means a missing counter counts as not yet synced. After a clear, this wait
        // works again.
        waitFor(() -> syncPrefs().getInt("folders", 0) > 0);
    }

    private static boolean serverHasData() throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        PaperbackSyncService.checkServerHasData(USER, new PaperbackSyncService.ResultCallback() {
            @Override
            public void onResult(boolean hasData) {
                result.set(hasData);
            }
        });
        waitFor(() -> result.get() != null);
        // waitFor has already asserted a result, so this unboxing never meets null.
        return result.get();
    }

    /** The token and HTTP tasks run on background threads and answer on the main looper. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds. The final assert fails the test if the
        // condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}

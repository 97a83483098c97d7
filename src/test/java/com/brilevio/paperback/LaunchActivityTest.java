/*
 * Runs LaunchActivity under Robolectric against a local sync server on a first run, with sign-in
 * answered or cancelled, and on a later run. The tests check the settings written, the tutorial
 * notebook made in a database file named after the account, the sync service start, the texts
 * shown and the locale. firstRun answers the sign-in and polls until MainActivity starts, and
 * showMain and texts then read what the grid displays.
 */
package com.brilevio.paperback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilevio.paperback.cloud.PaperbackSyncService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import syncserver.SyncServer;

/** LaunchActivity on a first run (sign-in answered, or cancelled) and on later runs. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private static final String USER = "user@example.com";

    private HttpServer server;
    private final Paperback app = Paperback.getInstance();
    private final SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    @Before
    public void startSyncServer() throws Exception {
        server = SyncServer.start(0);
        // The system picks the port, and the settings URL is built from the port actually bound.
        settings.edit().putString("SYNC_SERVER_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/%s").commit();
    }

    @After
    public void stopSyncServer() {
        server.stop(0);
    }

    /**
     * The es qualifier runs the test in a Spanish locale, which the launch is expected to store as
     * LANGUAGE.
     */
    @Test
    @Config(qualifiers = "es")
    public void firstRunSignedInMakesTheTutorialInTheAccountsDatabaseAndShowsTheGrid() throws Exception {
        // Answering with an account name signs that account in.
        Activity launch = firstRun(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));

        assertEquals(USER, settings.getString("CURRENT_USER", null));
        assertEquals("es", settings.getString("LANGUAGE", null));
        assertFalse(settings.getBoolean("FIRST_RUN", true));
        assertTrue(launch.isFinishing());
        // The reminders notification channel is created during the first run.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("paperback.reminders"));

        // The notebook name is compared in upper case, as it is stored and shown.
        String name = app.getString(R.string.tutorial_notebook_name).toUpperCase();
        // Each account has its own database file, named by the account plus ".paperback.db",
        // opened here read-only.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(USER + ".paperback.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(name, single(db, "SELECT group_concat(name) FROM Folders"));
        // The tutorial has three top-level notes.
        assertEquals("3", single(db, "SELECT COUNT(*) FROM Notes WHERE parent_id = 0"));
        // Exactly one note is a checklist that has items.
        assertEquals("1", single(db, "SELECT COUNT(*) FROM Notes WHERE todo = 1 AND _id IN (SELECT parent_id FROM Todo)"));
        // Counting the distinct parents of subnotes shows that exactly one note has subnotes.
        assertEquals("1", single(db, "SELECT COUNT(DISTINCT parent_id) FROM Notes WHERE parent_id > 0"));
        // Two notes carry a sticker.
        assertEquals("2", single(db, "SELECT COUNT(*) FROM Notes WHERE icon > 0"));
        db.close();

        // The grid opened afterwards shows the tutorial notebook.
        assertTrue(texts(showMain()).contains(name));
    }

    @Test
    public void firstRunWithDataOnTheServerMakesNoTutorialAndStartsSync() throws Exception {
        // Another install of the same account has pushed a notebook.
        HttpURLConnection push = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/sync/push").openConnection();
        // Posts a notebook for the account to the server as form data, a token and JSON, before
        // the launch.
        push.setDoOutput(true);
        push.getOutputStream().write(("token=signin-standin:" + USER + "&data="
                + URLEncoder.encode("{\"folders\":[{\"global_id\":\"g1\",\"name\":\"Home\",\"version\":1}]}", "UTF-8")).getBytes("UTF-8"));
        assertEquals(200, push.getResponseCode());

        // With that data already on the server, the first run makes no tutorial and starts the
        // sync service instead.
        firstRun(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));

        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(PaperbackSyncService.class.getName(), sync.getComponent().getClassName());
        Cursor folders = app.getContentResolver().query(PaperbackContract.FolderContract.FOLDERS_URI, null, null, null, null);
        // No folder is stored locally at the time of the check.
        assertEquals(0, folders.getCount());
        folders.close();
    }

    @Test
    public void firstRunWithSignInCancelledGoesOnSignedOutWithTheTutorial() throws Exception {
        // A cancelled sign-in shows the play_not_available message and leaves no current user, yet
        // the tutorial is still made.
        Activity launch = firstRun(Activity.RESULT_CANCELED, null);

        assertTrue(texts(launch).contains(app.getString(R.string.play_not_available)));
        assertNull(Paperback.getCurrentUser());
        assertTrue(texts(showMain()).contains(app.getString(R.string.tutorial_notebook_name).toUpperCase()));
    }

    @Test
    public void laterRunSyncsAndShowsTheGridAtOnceInTheSavedLanguage() throws Exception {
        firstRun(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
        // The saved language changes to ja after the first run, and the next launch must apply it.
        settings.edit().putString("LANGUAGE", "ja").commit();

        // This second launch runs with FIRST_RUN already stored as false.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        assertEquals(PaperbackSyncService.class.getName(), shadowOf(launch).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        // Only one activity was started, so no sign-in screen was asked for.
        assertNull("no sign-in screen", shadowOf(launch).getNextStartedActivity());
        assertEquals("ja", launch.getResources().getConfiguration().locale.getLanguage());
    }

    /** Launches LaunchActivity, answers the sign-in screen and waits until the app starts MainActivity. */
    private static Activity firstRun(int resultCode, Intent answer) throws Exception {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(launch).getNextStartedActivityForResult();
        // Sign-in is started for a result with request code 2001.
        assertEquals(2001, signIn.requestCode);
        // The sign-in intent is also recorded as a plain start, and taking it here keeps it from
        // being read below as the next started activity.
        assertEquals(signIn.intent, shadowOf(launch).getNextStartedActivity());
        shadowOf(launch).receiveResult(signIn.intent, resultCode, answer);
        Intent next = null;
        // Up to 300 rounds of 20 ms, about six seconds, idling the main looper each round, until
        // some activity is started.
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(launch).getNextStartedActivity();
            if (next == null) Thread.sleep(20);
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return launch;
    }

    private static Activity showMain() {
        // Builds MainActivity and idles so posted loads finish before texts are read.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String single(SQLiteDatabase db, String sql) {
        // Reads the first column of the first row as a string, and the cursor closes on return.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** The texts the user sees on the screen. */
    private static List<String> texts(Activity activity) {
        // The window is measured and laid out at 1080x1920 so views have sizes before the walk.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is GONE or INVISIBLE is skipped with all its children, so only texts on
        // screen are collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}

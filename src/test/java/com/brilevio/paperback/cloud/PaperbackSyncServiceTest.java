package com.brilevio.paperback.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.model.Folder;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class PaperbackSyncServiceTest {

    private static final String USER = "reader@example.com";

    private HttpServer server;

    @Before
    public void signInAndPointTheAppAtTheStandInServer() throws Exception {
        server = SyncServer.start(0);
        Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("SYNC_SERVER_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/%s").commit();
        // As LaunchActivity does: a sign-in client first, then the sign-in screen answers with an account.
        GoogleSignIn.getClient(Robolectric.buildActivity(Activity.class).get(), GoogleSignInOptions.q);
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
        Paperback.setCurrentUser(USER);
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
        assertEquals("Groceries", new Folder(Paperback.getInstance(), folder.getGlobalId()).getName());
    }

    private static SharedPreferences syncPrefs() {
        return Paperback.getInstance().getSharedPreferences(USER + ".sync", Context.MODE_PRIVATE);
    }

    /** Starts a sync as a stopping screen does and waits until the server's folder counter is stored. */
    private static void sync() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PaperbackSyncService.startSync(activity);
        Intent intent = shadowOf(activity).getNextStartedService();
        Robolectric.buildIntentService(PaperbackSyncService.class, intent).create().handleIntent();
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
        return result.get();
    }

    /** The token and HTTP tasks run on background threads and answer on the main looper. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}

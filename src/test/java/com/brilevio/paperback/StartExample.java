/*
 * Runs the app's first launch under Robolectric against a local sync server and records what each
 * screen shows. Before each test, a server is started on a free port and the app's settings are
 * pointed at it. After each test, the server is stopped. The test answers the sign-in request,
 * then polls the main looper until the app starts its next activity. It then builds that activity
 * from the started intent. Each screen goes through the show helper, which lays it out, prints its
 * texts and saves a PNG.
 */
package com.brilevio.paperback;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import syncserver.SyncServer;

/**
 * The start example: launches the app as the launcher does on a first run, plays the host's part
 * (answers the sign-in screen with an account), follows the app to the notebook grid, prints the
 * texts of each screen and saves a PNG of each under target/screens/. Not part of the test pass;
 * README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    private HttpServer server;

    @Before
    public void startSyncServer() throws Exception {
        // Port 0 lets the system pick a free port; the URL is built from the port actually bound.
        // commit() writes synchronously, so the setting is in place before any activity reads it.
        server = SyncServer.start(0);
        Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("SYNC_SERVER_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/%s").commit();
    }

    @After
    public void stopSyncServer() {
        server.stop(0);
    }

    @Test
    public void firstRunReachesTheNotebookGrid() throws Exception {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        show("launch", launch);

        // The launch screen's first started-for-result activity is the sign-in request;
        // receiveResult hands back RESULT_OK with the account name, as the host would.
        ShadowActivity.IntentForResult signIn = shadowOf(launch).getNextStartedActivityForResult();
        System.out.println("The app asks the host to sign in (request " + signIn.requestCode + "); the host answers with user@example.com");
        shadowOf(launch).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));

        Intent next = null;
        // At most 200 rounds with a 50 ms sleep, about ten seconds. Idling the main looper each
        // round delivers results posted by background work.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(launch).getNextStartedActivity();
            // The sign-in screen is among the started activities too; the app moves on to MainActivity.
            if (next != null && next.getComponent() == null) next = null;
            if (next == null) Thread.sleep(50);
        }
        show("launch-after-sign-in", launch);
        // Thrown only after the screen is shown, so the stuck launch screen is still printed and
        // saved.
        if (next == null) throw new AssertionError("the app did not move on from the launch screen");

        // Building from the intent the app started carries over its extras.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show("main", main);
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A fixed phone-size frame measured EXACTLY, so the screen fills it just as it fills the
        // saved bitmap.
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        System.out.println("== Screen " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with all its children. Texts are printed
        // depth-first in child order, and empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Robolectric tests that drive the note screen through its photo flows: taking a camera photo,
 * picking one from the gallery after a storage permission prompt, swiping through photos and
 * opening them in another app, deleting them by long press, and backing them up to a local Azurite
 * blob emulator. Each test gets a fresh folder and note from makeNote and opens the screen with
 * openNote. The test plays the outside app by answering the started intent through answer, which
 * pauses and stops the activity around the result as a real app switch would. Checks read
 * attachment rows back through rows, look at files under the external files directory, and look at
 * the centre pixel of the bitmap on screen. idle and waitFor pump the main looper and sleep
 * briefly so background loads, uploads and animations can finish before anything is asserted.
 */
package com.brilevio.paperback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.view.PagerContainer;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * A note's photos as the user handles them on the note screen: the camera and
 * gallery apps are played by the test answering their intents.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotosTest {

    /**
     * The only two colours the tests draw; shown snaps pixels to these so JPEG compression noise
     * does not break equality checks.
     */
    static final int BLUE = Color.BLUE, RED = Color.RED;
    /** Azurite's well-known development account on this machine. */
    static final String AZURITE = "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;"
            + "AccountKey=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;"
            + "BlobEndpoint=http://127.0.0.1:10000/devstoreaccount1;";
    /**
     * Set only when this class launched the emulator itself; it stays null when something already
     * listened on the port, and then stopAzurite leaves that process running.
     */
    static Process azurite;

    /**
     * Per-test state: makeNote fills the ids, each openNote replaces controller and activity, and
     * the gallery test overwrites noteId with the id the screen created.
     */
    ContentResolver resolver;
    int noteId;
    ActivityController<ActivityWithActionBar> controller;
    ActivityWithActionBar activity;
    int folderId;

    @Before
    public void makeNote() throws Exception {
        // FileProvider keeps its roots in a static cache; each test has its own storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so access must be opened, and get(null) reads it without
        // an instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Makes the shadow package manager report a camera.
        shadowOf(Paperback.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Blob names in the backup test start with this address; signOut clears it after every
        // test.
        Paperback.setCurrentUser("user@example.com");
        resolver = Paperback.getInstance().getContentResolver();
        ContentValues folder = new ContentValues();
        folder.put("name", "Trips");
        // parseId takes the trailing id of the returned URI; it is narrowed to int because
        // openNote passes the ids as int extras.
        folderId = (int) ContentUris.parseId(resolver.insert(PaperbackContract.FolderContract.FOLDERS_URI, folder));
        ContentValues note = new ContentValues();
        note.put("name", "Beach");
        note.put("folder_id", folderId);
        // The note belongs to the folder just made, and openNote passes both ids to the screen.
        noteId = (int) ContentUris.parseId(resolver.insert(PaperbackContract.NoteContract.NOTES_URI, note));
    }

    @After
    public void signOut() {
        Paperback.setCurrentUser(null);
    }

    @AfterClass
    public static void stopAzurite() {
        // Runs once after all tests, so a single emulator serves every backup test in the class.
        if (azurite != null) azurite.destroy();
    }

    @Test
    public void cameraPhotoIsKeptAndShown() throws Exception {
        openNote();
        takePhoto(BLUE);

        String filename = onlyFilename();
        // The kept file sits in the note's dot-prefixed folder with a numeric name, e.g.
        // ".3/paperback_1712.jpg" for note 3.
        assertTrue(filename, filename.matches("\\." + noteId + "/paperback_\\d+\\.jpg"));
        assertEquals(BLUE, shown(currentPage()));
    }

    /** The provider answers a stored photo row with that row's own URI. */
    @Test
    public void aStoredPhotoRowIsReadBackAtTheUriItsInsertAnswers() {
        ContentValues photo = new ContentValues();
        photo.put("note_id", noteId);
        photo.put("filename", "." + noteId + "/one.png");
        // The query goes to the URI that insert returned, so the assertions pass only if that URI
        // points back at the new row.
        try (Cursor row = resolver.query(resolver.insert(PaperbackContract.AttachmentContract.ATTACHMENTS_URI, photo), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("." + noteId + "/one.png", row.getString(row.getColumnIndexOrThrow("filename")));
        }
    }

    @Test
    public void galleryPhotoIsCopiedKeptAndShown() throws Exception {
        // Id 0 opens the screen for a new note; the id the screen then assigns is read back so
        // rows and the file checks use it.
        noteId = 0;
        openNote();
        noteId = ((NoteFragment) activity.getCurrentFragment()).getNoteId();
        click(R.id.add_image_button);
        click(R.id.gallery_button);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Before access is granted, the only request started for a result carries code 102, and
        // the next check shows no gallery intent follows it yet.
        assertEquals(102, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The permission dialog covers the new, still empty note while the user allows access.
        controller.pause();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The result uses the same code 102 so the screen matches it to its own request.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        // Once resumed, the screen should start the gallery pick, which the next lines fetch.
        idle();

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The gallery hands back a media URI whose _data column is the picture's path.
        File source = new File(Environment.getExternalStorageDirectory(), "red.png");
        write(source, RED);
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        RoboCursor media = new RoboCursor();
        media.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        media.setResults(new Object[][]{{source.getAbsolutePath()}});
        // Any query on the picked URI now returns this one-row cursor, so the app reads the source
        // path without a real gallery.
        shadowOf(resolver).setCursor(picked, media);
        answer(pick, new Intent().setData(picked));

        String filename = onlyFilename();
        // The copy keeps the source's extension, and its byte length equal to the source's shows a
        // plain copy rather than a re-encode.
        assertTrue(filename, filename.matches("\\." + noteId + "/paperback_\\d+\\.png"));
        assertEquals(source.length(), file(filename).length());
        assertEquals(RED, shown(currentPage()));
    }

    @Test
    public void photosFadeInSwipeAndOpenInAnotherApp() throws Exception {
        // Rows and files exist before the screen opens, so the pager builds both pages on first
        // load.
        addPhoto("one.png", BLUE);
        addPhoto("two.png", RED);
        openNote();
        ViewPager pager = pager();
        assertEquals(2, pager.getAdapter().getCount());
        View first = currentPage();
        assertEquals(View.VISIBLE, first.findViewById(R.id.photo).getVisibility());
        // Full alpha with the progress bar gone means the fade-in has finished.
        assertEquals(1f, first.findViewById(R.id.photo).getAlpha(), 0.01f);
        assertEquals(View.GONE, first.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(BLUE, shown(first));

        swipeLeft();
        // One swipe from the first page lands on index 1.
        assertEquals(1, pager.getCurrentItem());
        View second = currentPage();
        assertEquals(RED, shown(second));

        second.findViewById(R.id.photo).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        // The viewer gets a content URI with a read grant rather than a file path; reading it
        // through the resolver proves it leads to the red file.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = resolver.openInputStream(view.getData())) {
            // (5, 5) lies inside the 64 by 48 picture, so any pixel there has the fill colour.
            assertEquals(RED, BitmapFactory.decodeStream(in).getPixel(5, 5));
        }
    }

    @Test
    public void longPressAndConfirmDeletesThePhoto() throws Exception {
        addPhoto("one.png", BLUE);
        addPhoto("two.png", RED);
        openNote();

        // The pager opens on index 0, so this first delete removes one.png, the blue photo.
        deleteCurrentPhoto();
        assertFalse(file("." + noteId + "/one.png").exists());
        assertEquals("." + noteId + "/two.png", onlyFilename());
        assertEquals(1, pager().getAdapter().getCount());
        assertEquals(RED, shown(currentPage()));

        deleteCurrentPhoto();
        assertFalse(file("." + noteId + "/two.png").exists());
        assertEquals(0, rows().getCount());
        // With no photos left, the whole pager container is hidden.
        assertEquals(View.GONE, root().findViewById(R.id.pager_container).getVisibility());
    }

    @Test
    public void photoBackupUploadsDownloadsAndDeletesItsBlob() throws Exception {
        CloudBlobContainer userfiles = azurite();
        // Wi-Fi is on so the upload is not held back, unlike the mobile-data case at the end.
        wifi(true);
        openNote();
        takePhoto(BLUE);
        // on_cloud stays null until the upload finishes, then holds the blob name.
        waitFor(() -> cloudPath() != null);
        Cursor row = rows();
        row.moveToFirst();
        // The blob is named by the signed-in user's address and the row's global_id.
        String blobName = "user@example.com/" + row.getString(row.getColumnIndex("global_id"));
        assertEquals(100.0, row.getDouble(row.getColumnIndex("position")), 0);
        File photo = file(row.getString(row.getColumnIndex("filename")));
        row.close();
        assertEquals(blobName, cloudPath());
        CloudBlockBlob blob = userfiles.getBlockBlobReference(blobName);
        assertTrue(blob.exists());
        // The blob's length equal to the local file's shows the whole photo went up.
        assertEquals("image/jpg", blob.getProperties().getContentType());
        assertEquals(photo.length(), blob.getProperties().getLength());

        // Another device has the row but not the file: showing the photo downloads it.
        long size = photo.length();
        assertTrue(photo.delete());
        // Destroying the activity means the reopened screen cannot reuse a bitmap it already
        // loaded, so showing the photo must download it again.
        controller.pause().stop().destroy();
        openNote();
        View page = currentPage();
        // The download runs in the background, so the colour is polled until it appears.
        waitFor(() -> shown(page) == BLUE);
        assertEquals(size, photo.length());

        deleteCurrentPhoto();
        // The blob is removed asynchronously after the row, so the test polls the emulator.
        waitFor(() -> !exists(blob));

        // Over mobile data photos wait for Wi-Fi, as the setting asks by default.
        wifi(false);
        takePhoto(RED);
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        // A no-op task on the serial executor runs only after the tasks queued ahead of it, so get
        // returns once any upload attempt for the red photo has run.
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get();
        idle();
        // cloudPath reads the last row, here the red photo, which stays un-uploaded.
        assertNull(cloudPath());
    }

    /**
     * Removes the photo on the current page by long press and the confirm dialog; the dialog text
     * is compared ignoring case.
     */
    void deleteCurrentPhoto() {
        // performLongClick returns true only when a listener consumed the press.
        assertTrue(currentPage().findViewById(R.id.photo).performLongClick());
        idle();
        View dialog = root().findViewById(R.id.dialog_delete);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals(activity.getString(R.string.alert_delete_attachment).toUpperCase(),
                ((TextView) dialog.findViewById(R.id.dialog_delete_text)).getText().toString().toUpperCase());
        dialog.findViewById(R.id.dialog_delete_ok).performClick();
        idle();
    }

    /** The camera app writes a picture of one colour into the URI it is handed and answers OK. */
    void takePhoto(int color) throws Exception {
        click(R.id.add_image_button);
        click(R.id.camera_button);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // EXTRA_OUTPUT is the URI the app handed out; writing through the resolver puts the
        // picture into the app's own file as a camera would.
        try (OutputStream out = resolver.openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture(color).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The camera's answer carries no data, since the picture is already in the output file.
        answer(capture, new Intent());
    }

    /**
     * Builds and fully starts the note screen; extra fragment 2 with the note and folder ids
     * selects the note view.
     */
    void openNote() {
        controller = Robolectric.buildActivity(ActivityWithActionBar.class, new Intent(Paperback.getInstance(), ActivityWithActionBar.class)
                .putExtra("fragment", 2).putExtra("note", noteId).putExtra("edit", folderId)).setup();
        activity = controller.get();
        idle();
    }

    /** The other app is in front while the note screen waits for its answer. */
    void answer(ShadowActivity.IntentForResult request, Intent result) {
        // The order pause, stop, result, then restart, start, resume follows a real return from
        // another app.
        controller.pause().stop();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        controller.restart().start().resume();
        idle();
    }

    /**
     * The file is written before its row is inserted, so the screen can load it as soon as it
     * reads the row.
     */
    void addPhoto(String name, int color) throws Exception {
        write(file("." + noteId + "/" + name), color);
        new Attachment(noteId, "." + noteId + "/" + name).insertRecord();
    }

    static Bitmap picture(int color) {
        // 64 by 48 pixels filled with one colour, so every pixel, centre included, has that
        // colour.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static void write(File file, int color) throws Exception {
        // Creates the note's dot-prefixed folder when it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static File file(String filename) {
        // Row filenames are relative to the app's external files directory.
        return new File(Paperback.getInstance().getExternalFilesDir(null), filename);
    }

    /**
     * The on_cloud value of the last row the note's query returns; null while that photo has not
     * been uploaded.
     */
    String cloudPath() {
        try (Cursor rows = rows()) {
            rows.moveToLast();
            return rows.getString(rows.getColumnIndex("on_cloud"));
        }
    }

    /**
     * blob.exists throws a checked exception, so it is rethrown unchecked to fit waitFor's
     * BooleanSupplier.
     */
    static boolean exists(CloudBlockBlob blob) {
        try {
            return blob.exists();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reports a connected network of Wi-Fi or mobile type to the app's connectivity checks.
     */
    static void wifi(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) Paperback.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Points the app's photo storage at Azurite on this machine, starting Azurite when nothing
     * listens on its port yet, and returns the app's container as the test sees it.
     */
    static CloudBlobContainer azurite() throws Exception {
        // Starts the emulator only when nothing answers on port 10000, then polls the port up to
        // 300 times 100 ms, about 30 seconds.
        if (!listening()) {
            File dir = new File("target/azurite");
            dir.mkdirs();
            azurite = new ProcessBuilder("azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", "10000",
                    "--skipApiVersionCheck", "--loose", "-l", dir.getAbsolutePath())
                    .redirectErrorStream(true).redirectOutput(new File(dir, "azurite.log")).start();
            for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
        }
        Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("BLOB_CONNECTION_STRING", AZURITE).commit();
        // The test's own client reaches the same "userfiles" container; createIfNotExists makes it
        // on a freshly started emulator.
        CloudBlobContainer container = CloudStorageAccount.parse(AZURITE).createCloudBlobClient().getContainerReference("userfiles");
        container.createIfNotExists();
        return container;
    }

    static boolean listening() {
        // A successful connect means something listens; the socket is closed at once.
        try (Socket socket = new Socket("127.0.0.1", 10000)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    Cursor rows() {
        // The note's id is appended to the per-note URI, so only that note's photos come back.
        return resolver.query(ContentUris.withAppendedId(PaperbackContract.AttachmentContract.ATTACHMENTS_NOTE_URI, noteId), null, null, null, null);
    }

    String onlyFilename() {
        try (Cursor rows = rows()) {
            // Requires exactly one row and a non-empty file behind it, then returns that row's
            // filename.
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            String filename = rows.getString(rows.getColumnIndex("filename"));
            assertTrue(file(filename).length() > 0);
            return filename;
        }
    }

    /** The colour of the picture a photo page shows, snapped to the nearest of red and blue. */
    static int shown(View page) {
        ImageView photo = page.findViewById(R.id.photo);
        waitFor(() -> photo.getDrawable() != null);
        // A drawable that is not a bitmap yields 0, which matches neither colour, so a waitFor on
        // shown keeps waiting.
        if (!(photo.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Red above 200 with blue below 50 counts as RED, and the reverse as BLUE; e.g. (250, 3,
        // 5) gives RED, anything else returns the raw pixel so a failed assertion shows it.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 50 ? RED : Color.blue(pixel) > 200 && Color.red(pixel) < 50 ? BLUE : pixel;
    }

    View root() {
        // Every view lookup in these tests searches the current note fragment's coordinator view.
        return ((NoteFragment) activity.getCurrentFragment()).getCoordinatorView();
    }

    void click(int id) {
        // performClick returns true only when a click listener was attached and ran.
        assertTrue(root().findViewById(id).performClick());
        idle();
    }

    ViewPager pager() {
        PagerContainer container = root().findViewById(R.id.pager_container);
        // A hidden container means the note has no photos, so the pager is only returned while it
        // is visible.
        assertEquals(View.VISIBLE, container.getVisibility());
        return container.getViewPager();
    }

    /** The page that lies where the pager is scrolled to, once it has settled. */
    View currentPage() {
        ViewPager pager = pager();
        View[] page = new View[1];
        waitFor(() -> {
            // Each poll draws a frame first, since drawing advances the pager's scroll.
            draw();
            for (int i = 0; i < pager.getChildCount(); i++) {
                // A page counts as current when its left edge equals the scroll offset; e.g. with
                // pages 720 px wide, index 1 matches once scrollX settles at 720.
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page[0] = pager.getChildAt(i);
            }
            return page[0] != null;
        });
        return page[0];
    }

    void swipeLeft() {
        PagerContainer container = root().findViewById(R.id.pager_container);
        // The finger goes down at 90% of the width, moves left 10% every 20 ms in eight steps, and
        // lifts at 10%; with w = 720 that is 648 px down to 72 px.
        int y = container.getHeight() / 2, w = container.getWidth();
        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            container.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
        }
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        idle();
    }

    /** Lets background tasks finish and their results, layouts and animations run on the main thread. */
    static void idle() {
        for (int i = 0; i < 10; i++) {
            // Ten rounds move looper time 1 second in total, while the short real sleeps give
            // background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Draws the screen as a frame would, which also steps the pager's scrolling. */
    Bitmap draw() {
        View decor = activity.getWindow().getDecorView();
        // The frame matches the window's size; only the drawing matters to currentPage, which
        // ignores the bitmap.
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(frame));
        return frame;
    }

    static void waitFor(BooleanSupplier done) {
        // Up to 50 idle rounds, about 50 seconds of looper time; the final assert fails the test
        // if the condition never held.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) idle();
        assertTrue(done.getAsBoolean());
    }
}

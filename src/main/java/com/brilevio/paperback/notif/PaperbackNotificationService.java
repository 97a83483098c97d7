/*
 * Posts and cancels reminder notifications for notes on the IntentService worker thread. An
 * incoming intent carries a CREATE or CANCEL action and a note id. onHandleIntent checks both, and
 * dispatchAction sends the intent to showNotification or cancelNotification, which key the system
 * notification by that same id. showNotification loads the note and its folder and gets the tap
 * target from buildPendingIntent. It picks the text and large icon depending on whether the folder
 * has a PIN, then hands the builder to postNotification. The dismiss button sends a CANCEL intent
 * back to this service.
 */
package com.brilevio.paperback.notif;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brilevio.paperback.ActivityWithActionBar;
import com.brilevio.paperback.MainActivity;
import com.brilevio.paperback.NotebookLockActivity;
import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.R;
import com.brilevio.paperback.common.ShareHelper;
import com.brilevio.paperback.compat.ResourceCompat;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.q.NotebookColor;
import com.brilevio.paperback.q.Sticker;
import com.brilevio.paperback.util.BitmapUtils;

public class PaperbackNotificationService extends IntentService {
    /**
     * The modes and the paint are static and reused by every cropToCircle call. An IntentService
     * handles one intent at a time on one worker thread, so these calls do not overlap. Only the
     * paint's alpha matters for the mask, not its red colour.
     */
    private static final PorterDuffXfermode srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    private static final PorterDuffXfermode srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private static final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        circlePaint.setColor(Color.RED);
    }

    /**
     * Only the two actions added in the constructor pass the check in onHandleIntent; an intent
     * with any other action is dropped without effect.
     */
    private final IntentFilter actionFilter = new IntentFilter();

    /**
     * The name given to the superclass names the IntentService worker thread.
     */
    public PaperbackNotificationService() {
        super("PaperbackNotificationService");
        actionFilter.addAction("com.brilevio.paperbackcore.notif.CREATE");
        actionFilter.addAction("com.brilevio.paperbackcore.notif.CANCEL");
    }

    /* This method creates the proper PendingIntent to start the app via the notification
        given id and which is either a note ot subnote.  Depending on the device it will
        inject a "back" stack.  Also checks if the Folder requires a PIN, and adds a Intent
        to start the PIN unlock activity if the "secured" boolean parameter isn't set to true.
     */
    public static PendingIntent buildPendingIntent(Context context, int id, NoteData note, Folder folder, boolean secured) {

        // With only an id, as from buildPendingIntentForNote, the note and folder are loaded here.
        // A caller that passes a note must also pass its folder, because folder is read below
        // without a null check.
        if (note == null) {
            note = new NoteData(context, id, false);
            folder = new Folder(context, note.getFolderId());
        }

        String pin = folder.getPin();

        // If this note requires a PIN, don't build an activity stack
        if (!secured && pin != null && !pin.isEmpty()) {
            Intent startIntent = new Intent(context, NotebookLockActivity.class);
            startIntent.putExtra("color", folder.getColor());
            startIntent.putExtra("pin", pin);
            startIntent.putExtra("input", 3);
            startIntent.putExtra("notification", id);
            startIntent.putExtra("edit", folder.getRowId());
            // The note id is the request code, so each note gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras when the same note's intent is built again.
            return PendingIntent.getActivity(context, id, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Returns an activity stack if the API supports it, otherwise returns a single intent.
        PendingIntent startupIntent;
        // On API 16 and later the back stack is MainActivity, then fragment 1 for the folder, then
        // fragment 2 for the note. A subnote adds fragment 3 on top. Only the topmost intent gets
        // the "notification" action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent mainIntent = new Intent(context, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(mainIntent);

            Intent nextIntent = new Intent(context, ActivityWithActionBar.class);
            nextIntent.putExtra("fragment", 1);
            nextIntent.putExtra("edit", note.getFolderId());
            stackBuilder.addNextIntent(nextIntent);

            nextIntent = new Intent(context, ActivityWithActionBar.class);
            nextIntent.putExtra("fragment", 2);
            nextIntent.putExtra("edit", note.getFolderId());
            nextIntent.putExtra("secured", secured);
            // A parent id of 0 means a top-level note. Example: subnote 42 under note 7 gives the
            // stack Main, folder, note 7, subnote 42. Note 7 on its own gives Main, folder, note
            // 7.
            if (note.getParentId() != 0) {
                nextIntent.putExtra("note", note.getParentId());
                stackBuilder.addNextIntent(nextIntent);
                // The fragment 2 intent has just been pushed with the parent id, so a new intent
                // is built for the subnote screen on top of it.
                nextIntent = new Intent(context, ActivityWithActionBar.class);
                nextIntent.setAction("notification");
                nextIntent.putExtra("fragment", 3);
                nextIntent.putExtra("subnote", note.getId());
                nextIntent.putExtra("note", note.getParentId());
                nextIntent.putExtra("edit", note.getFolderId());
                nextIntent.putExtra("secured", secured);
            } else {
                nextIntent.putExtra("note", note.getId());
                nextIntent.setAction("notification");
            }
            stackBuilder.addNextIntent(nextIntent);
            startupIntent = stackBuilder.getPendingIntent(
                    id,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        } else {
            // Below API 16 no back stack is built. A single intent opens fragment 3 directly for a
            // subnote, or fragment 2 for a note.
            Intent intent = new Intent(context, ActivityWithActionBar.class);
            intent.setAction("notification");
            intent.putExtra("edit", note.getFolderId());
            intent.putExtra("secured", secured);
            if (note.getParentId() != 0) {
                intent.putExtra("fragment", 3);
                intent.putExtra("note", note.getParentId());
                intent.putExtra("subnote", note.getId());
            } else {
                intent.putExtra("fragment", 2);
                intent.putExtra("note", note.getId());
            }
            startupIntent = PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return startupIntent;
    }

    /**
     * Passes null note and folder so that buildPendingIntent loads both from the id.
     */
    public static PendingIntent buildPendingIntentForNote(Context context,
                                                          int id, boolean secured) {
        return buildPendingIntent(context, id, null, null, secured);
    }

    /**
     * Keeps the largest centred square of the source and, above KitKat, masks it to a circle.
     * Example: for a 300×200 source the square starts at x = 150 - 100 = 50, and the output is a
     * 200×200 ARGB_8888 bitmap.
     */
    private Bitmap cropToCircle(Bitmap source) {
        int targetSize;
        Bitmap cropped;

        if (source.getWidth() >= source.getHeight()) {
            targetSize = source.getHeight();
            cropped = Bitmap.createBitmap(source, source.getWidth() / 2 - source.getHeight() / 2, 0, source.getHeight(), source.getHeight());
        } else {
            targetSize = source.getWidth();
            cropped = Bitmap.createBitmap(source, 0, source.getHeight() / 2 - source.getWidth() / 2, source.getWidth(), source.getWidth());
        }

        Bitmap output = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // The disc is drawn first in SRC mode so it replaces the transparent canvas. Switching to
        // SRC_IN then makes the drawBitmap below keep source pixels only where the disc is opaque.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            float r = targetSize / 2f;
            circlePaint.setXfermode(srcXfermode);
            canvas.drawCircle(r, r, r, circlePaint);
            circlePaint.setXfermode(srcInXfermode);
        }

        canvas.drawBitmap(cropped, 0f, 0f, circlePaint);

        return output;
    }

    /**
     * Passes the note and folder it has already loaded to buildPendingIntent so they are not read
     * twice. secured is false, so a PIN-protected folder sends the tap to the lock screen.
     */
    private void showNotification(int id) {
        // Loads the note
        NoteData note = new NoteData(this, id, true);
        Folder folder = new Folder(this, note.getFolderId());

        // Action intent
        PendingIntent startupIntent = buildPendingIntent(this, id, note, folder, false);

        // A null tap target is turned into an exception naming the id, rather than posting a
        // notification that cannot be opened.
        if (startupIntent == null) {
            throw new NullPointerException("buildActivityStack() returned null for id=" +
                    id + " while queried NoteData was not equal null.");
        }

        String message;

        String pin = folder.getPin();

        // A null or empty PIN counts as no PIN. The note text is shown only then; otherwise a
        // fixed string stands in for the content.
        if (pin != null && !pin.isEmpty()) {
            message = getString(R.string.notif_pin_message);
        } else {
            message = ShareHelper.getNoteText(note);
        }

        // Builds the notification
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "paperback.reminders")
                .setSmallIcon(R.drawable.ic_stat_action_accessibility)
                .setContentTitle(note.nameOrDefault(getString(R.string.no_title)))
                .setTicker(note.nameOrDefault(getString(R.string.no_title)))
                .setContentText(message)
                .setContentIntent(startupIntent);

        // BigTextStyle repeats the message so that an expanded notification shows a long note in
        // full instead of one cut-off line.
        NotificationCompat.BigTextStyle style =
                new NotificationCompat.BigTextStyle()
                .bigText(message);

        builder.setStyle(style);

        // The lock icon is used instead of any note image or sticker, so a protected note's
        // picture is never shown in the notification.
        if (pin != null && !pin.isEmpty()) {
            // We won't show a dismiss button if the notif requires a pin
            builder.setOngoing(true);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_button_lock));
        } else {
            // Dismiss sends CANCEL with this id back to this service, which ends in
            // cancelNotification. Using the id as request code keeps one dismiss intent per note.
            Intent dismissIntent = new Intent(this, PaperbackNotificationService.class);
            dismissIntent.setAction("com.brilevio.paperbackcore.notif.CANCEL");
            dismissIntent.putExtra("id", id);

            PendingIntent pendingDismissIntent = PendingIntent.getService(
                    this,
                    id,
                    dismissIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                    getString(R.string.notif_dismiss), pendingDismissIntent);

            // If no password, adds the large icon
            if (note.getFilename() != null) {
                // A note file is decoded at about 200×200 from external storage and cropped to a
                // circle. Failing that, the note's sticker is used if its icon is non-zero. With
                // neither, no large icon is set.
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(
                        Paperback.getInstance().getExternalStorageDir() + "/"
                                + note.getFilename(), 200, 200);
                builder.setLargeIcon(cropToCircle(bitmap));
            } else if (note.getIcon() != 0) {
                int icon = Sticker.getDrawableResId(note.getIcon());
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), icon);
                builder.setLargeIcon(bitmap);
            }
        }

        // setColor sets the notification's accent colour, available from Lollipop on. The colour
        // comes from the notebook colour resolved for this note.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colored icon
            int colorId = NotebookColor.getColorResId(NotebookColor.resolveColor(this, note));
            int color = ResourceCompat.getColor(this, colorId);
            builder.setColor(color);
        }

        // Build notification and post it
        postNotification(id, builder);
    }

    /**
     * The notification id is the note id, so posting again for the same note replaces the earlier
     * notification, and cancelNotification removes it by that id.
     */
    private void postNotification(int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    /**
     * Compares the action with the same literal strings registered in actionFilter; any other
     * action does nothing.
     */
    private void dispatchAction(String action, int id) {
        if ("com.brilevio.paperbackcore.notif.CREATE".equals(action)) {
            showNotification(id);
        } else if ("com.brilevio.paperbackcore.notif.CANCEL".equals(action)) {
            cancelNotification(id);
        }
    }

    private void cancelNotification(int id) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // A missing id defaults to -1 and fails the id > -1 check, so 0 is the smallest id
        // accepted.
        int id = intent.getIntExtra("id", -1);

        if (actionFilter.matchAction(action) && id > -1) {
            dispatchAction(action, id);
        }
    }
}

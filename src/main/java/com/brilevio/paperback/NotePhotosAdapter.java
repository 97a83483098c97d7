/*
 * Supplies pager pages for a note's attachments, which are read once from the content provider
 * when the adapter is built. Each page inflates a photo view and starts an ImageLoadTask for it. A
 * tap opens the file in another app and a long press opens the delete dialog, but the
 * NoteCardAdapter held as lock decides whether the card is expanded, and on an expanded card a tap
 * collapses it instead. Tasks are recorded per note id in loadingTasks and on the page's tag, and
 * destroyItem cancels and drops them when the pager discards the page.
 */
package com.brilevio.paperback;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.tasks.DeleteAttachmentTask;
import com.brilevio.paperback.tasks.FileTransferTask;
import com.brilevio.paperback.tasks.ImageLoadTask;
import com.brilevio.paperback.view.PagerContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pager adapter that shows the photo attachments of a note.
 */
public class NotePhotosAdapter extends androidx.viewpager.widget.PagerAdapter {
    /**
     * attachments is null when the note has none; getCount treats that as zero pages.
     */
    public NotePhotosAdapter(Activity activity, NoteData note, PagerContainer pager, NoteCardAdapter adapter) {
        this.activity = activity;
        this.note = note;
        attachments = queryAttachments(note);
        attachmentHeight = this.activity.getResources().getDimensionPixelSize(R.dimen.attachment_height);
        this.pager = pager;
        lock = adapter;
    }

    /**
     * Called after an attachment has been removed from the list; it starts that attachment's
     * delete and transfer tasks through loadAttachmentTasks.
     */
    void prepareAttachment(Attachment attachment) {
        loadAttachmentTasks(attachment, lock);
    }

    /**
     * Starts a DeleteAttachmentTask whose reference carries the row id, file name and lock, then a
     * FileTransferTask whose request is built from 3, the attachment and null.
     */
    public static void loadAttachmentTasks(final Attachment attachment, final NoteCardAdapter lock) {
        DeleteAttachmentTask.AttachmentRef attachmentRef = new DeleteAttachmentTask.AttachmentRef(attachment.getRowId(), attachment.getFilename(), lock);
        new DeleteAttachmentTask().execute(attachmentRef);

        FileTransferTask ftt = new FileTransferTask();
        FileTransferTask.TransferRequest request = new FileTransferTask.TransferRequest(3, attachment, null);

        ftt.execute(request);
    }

    /**
     * Maps a note id to the image tasks started for that note's pages; a note's list is created
     * the first time one of its pages is built.
     */
    private final HashMap<Integer, ArrayList<ImageLoadTask>> loadingTasks = new HashMap<>();
    Activity activity;
    ArrayList<Attachment> attachments;
    NoteData note;
    int attachmentHeight;
    PagerContainer pager;
    NoteCardAdapter lock;

    @Override
    public int getCount() {
        return attachments != null ? attachments.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the key object, so an identity check is
        // enough.
        return view == o;
    }

    public View createPageView(final Attachment attachment, NoteData note, boolean trackDrawing, ViewGroup container) {
        if (loadingTasks.get(attachment.getNoteId()) == null)
            loadingTasks.put(attachment.getNoteId(), new ArrayList<ImageLoadTask>());

        View view = activity.getLayoutInflater().inflate(R.layout.single_photo_page, container, false);

        ImageView photo = view.findViewById(R.id.photo);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        // Uses a file provider to open the attachment in an external app.
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!lock.isExpanded()) {
                    String filename = attachment.getFilename();
                    Intent intent = new Intent();
                    // The path is the external storage directory, a slash and the stored name, so
                    // photo.jpg gives <dir>/photo.jpg. FileProvider turns it into a content URI,
                    // and the read-grant flag lets the receiving app open that URI.
                    File file = new File(Paperback.getInstance().getExternalStorageDir() + "/" + filename);
                    Uri data = FileProvider.getUriForFile(activity, "com.brilevio.paperback.provider", file);

                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(data, "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    ((ActivityWithActionBar) activity).setLeaving(true);
                    activity.startActivity(intent);
                } else {
                    lock.collapseCard();
                }
            }
        });
        photo.setOnLongClickListener(new AttachmentLongClickListener(this, attachment));

        ImageLoadTask.ImageLoadParams params = new ImageLoadTask.ImageLoadParams(attachment, photo, attachmentHeight, null,
                progressBar, activity);
        // The task is kept so it stays reachable by note id after the page is built, and on the
        // page until destroyItem cancels it.
        ImageLoadTask task = (ImageLoadTask) new ImageLoadTask().execute(params);
        loadingTasks.get(attachment.getNoteId()).add(task);
        view.setTag(task);

        // trackDrawing is true only when instantiateItem found the note's attach count at zero or
        // below, and then one is added to it.
        if (note != null && trackDrawing)
            note.addAttachCount(1);

        return view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.setVisibility(View.VISIBLE);
        boolean trackDrawing = note.getAttachCount() <= 0;
        View view = createPageView(attachments.get(position), note, trackDrawing, container);
        container.addView(view);
        return view;
    }

    public ArrayList<Attachment> queryAttachments(NoteData note) {
        ContentResolver resolver = Paperback.getInstance().getContentResolver();
        Uri attachmentsUri = PaperbackContract.AttachmentContract.ATTACHMENTS_NOTE_URI;
        attachmentsUri = ContentUris.withAppendedId(attachmentsUri, note.getId());
        Cursor cursor = resolver.query(attachmentsUri, null, null, null, null);

        // A null cursor raises an exception instead of being treated as no attachments.
        if (cursor == null)
            throw new NullPointerException("Attachment query returned null in NotePhotosAdapter.");

        // No rows gives null rather than an empty list; the cursor is closed on both paths.
        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
            ArrayList<Attachment> atts = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                atts.add(new Attachment(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            return atts;
        }

        cursor.close();
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object o) {
        container.removeView((View) o);
        ImageLoadTask task = (ImageLoadTask) ((View) o).getTag();
        // The task kept on the page's tag is cancelled with false, then removed from every note's
        // list, so loadingTasks does not keep tasks of discarded pages.
        task.cancel(false);
        for (ArrayList<ImageLoadTask> tasks : loadingTasks.values())
            tasks.remove(task);
    }
}

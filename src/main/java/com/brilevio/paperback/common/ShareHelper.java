/*
 * Builds share intents for a note or a whole notebook and opens the system chooser. Note text
 * comes from getNoteText, which renders either a checklist or the description. shareNotebook joins
 * every note and subnote of a folder into one plain-text message. shareNoteInternal adds the
 * note's attachments as content URIs and appends its subnotes. Both log an analytics event and
 * mark the activity as leaving before starting the chooser.
 */
package com.brilevio.paperback.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ArrayAdapter;

import androidx.core.content.FileProvider;

import com.brilevio.paperback.ActivityWithActionBar;
import com.brilevio.paperback.NotesAdapter;
import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.PaperbackContract;
import com.brilevio.paperback.R;
import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.model.ChecklistItem;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;

import java.io.File;
import java.util.ArrayList;

public class ShareHelper {
    public static String getNoteText(NoteData note)
    {
        String shareText = "";
        // get todos
        if(note.hasTodos()) {
            // one line per item
            for (ChecklistItem todo : note.getTodos()) {
                shareText += (todo.isChecked() ? "+" : "-") + " " + todo.getText() + "\n";
            }
        } else {
            // put description in text
            shareText += note.getDescription();
        }

        return shareText;
    }

    public static void shareNotebook(int folderId, ActivityWithActionBar activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        // The folder is loaded by id, and its name is used as both title and subject.
        Folder folder = new Folder(activity, folderId);
        intent.putExtra("android.intent.extra.TITLE", folder.getName());
        intent.putExtra("android.intent.extra.SUBJECT", folder.getName());

        // get text from notes
        String shareText = "";
        {
            ContentResolver resolver = activity.getContentResolver();
            Uri folderNotesUri = ContentUris.withAppendedId(PaperbackContract.NoteContract.PREVIEW_NOTES_FOLDER_URI, folder.getRowId());
            Cursor folderNotesCursor = resolver.query(folderNotesUri, null, null, null, null);
            if (folderNotesCursor == null) {
                throw new NullPointerException("shareNotebook() notes request returned null cursor.");
            }


            // Each note becomes a "* name" line, its text and a blank line, followed by each
            // subnote as a "** name" line, its text and a blank line.
            folderNotesCursor.moveToFirst();
            while (!folderNotesCursor.isAfterLast()) {
                NoteData note = new NoteData(folderNotesCursor);
                shareText += "* " + note.nameOrDefault(activity.getString(R.string.no_title)) + "\n";

                shareText += getNoteText(note) + "\n\n";

                // get subnotes
                Uri subnotesUri = ContentUris.withAppendedId(PaperbackContract.NoteContract.SUBNOTES_URI, note.getId());
                // One subnote query runs per note while the folder cursor stays open.
                Cursor subCursor = resolver.query(subnotesUri, null, null, null, null);
                if (subCursor == null) {
                    throw new NullPointerException("shareNotebook() subnotes request returned null cursor.");
                }

                // put subnotes into text
                subCursor.moveToFirst();
                while (!subCursor.isAfterLast()) {
                    NoteData subnote = new NoteData(subCursor);

                    shareText += "** " + subnote.getName() + "\n";
                    shareText += getNoteText(subnote) + "\n\n";

                    subCursor.move(1);
                }
                subCursor.close();

                folderNotesCursor.move(1);
            }

            folderNotesCursor.close();
        }

        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        AnalyticsTracker.trackEvent(activity, "Share/Move", "Sent", "ENTIRE_NOTEBOOK", 1);

        activity.setLeaving(true);

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_notebook)));
    }

    /**
     * Shares the note together with its attachments and subnotes through a chooser.
     *
     * @param note
     *            Note to be shared
     * @param activity
     *            Activity that invoked share instruction
     */
    public static void shareNoteWithAdapter(final NoteData note, final Activity activity, final ArrayAdapter adapter, String source) {
        // Throws ClassCastException unless the activity is an ActivityWithActionBar and the
        // adapter a NotesAdapter.
        shareNoteInternal(note, (ActivityWithActionBar) activity, (NotesAdapter)adapter, source);
    }

    /**
     * No adapter is passed, so no card is collapsed after sharing.
     */
    public static void shareNote(final NoteData note, final Activity activity, String source) {
        shareNoteInternal(note, (ActivityWithActionBar) activity, null, source);
    }

    private static void shareNoteInternal(final NoteData note, final ActivityWithActionBar activity, final NotesAdapter adapter, String source) {
        // prepare transmission
        Intent intent;
        String shareText = "";

        // query attachment filenames
        ContentResolver resolver = Paperback.getInstance().getContentResolver();
        // Only the filename column is needed to locate each attachment file.
        Cursor attachmentCursor = resolver.query(
                ContentUris.withAppendedId(PaperbackContract.AttachmentContract.ATTACHMENTS_NOTE_URI, note.getId()),
                new String[] { "filename" }, null, null, null);
        if (attachmentCursor == null) {
            throw new NullPointerException("Attachment query returned null cursor in share.");
        }

        // we are prepared to handle multiple attachments
        if (attachmentCursor.getCount() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");

            // put all attachments to the intent
            if (attachmentCursor.moveToFirst() && !attachmentCursor.isAfterLast()) {
                ArrayList<Uri> urisArray = new ArrayList<>();
                while (!attachmentCursor.isAfterLast()) {
                    // Each file path under the external storage directory is turned by
                    // FileProvider into a content URI under the provider authority.
                    Uri uri = FileProvider.getUriForFile(activity, "com.brilevio.paperback.provider", new File(Paperback.getInstance().getExternalStorageDir()
                            + "/" + Attachment.filenameFromCursor(attachmentCursor)));
                    urisArray.add(uri);

                    attachmentCursor.moveToNext();
                }

                // Grants the receiving app read access to the attached content URIs.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisArray);
            }
        }
        // a single attachment
        else if (attachmentCursor.getCount() > 0) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");

            // get uri for the attachment
            if (attachmentCursor.moveToFirst() && !attachmentCursor.isAfterLast()) {
                Uri uri = FileProvider.getUriForFile(activity, "com.brilevio.paperback.provider", new File(Paperback.getInstance().getExternalStorageDir()
                        + "/" + Attachment.filenameFromCursor(attachmentCursor)));

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
        }
        // The note text is put into EXTRA_TEXT in every case, alongside any images.
        attachmentCursor.close();

        // put note to be shared into string
        shareText += getNoteText(note);

        // handle note's subnotes
        Cursor subCursor = resolver.query(
                ContentUris.withAppendedId(PaperbackContract.NoteContract.SUBNOTES_URI, note.getId()), null, null, null, null);
        if (subCursor == null) {
            throw new NullPointerException("share() subnotes request returned null cursor.");
        }

        // put subnotes into text
        subCursor.moveToFirst();
        while (!subCursor.isAfterLast()) {
            NoteData subnote = new NoteData(subCursor);

            // Example: note text "Plan" with subnote "Tasks" holding unchecked "call" yields
            // "Plan\n\n* Tasks\n- call\n".
            shareText += "\n\n";
            shareText += "* " + subnote.getName() + "\n";
            shareText += getNoteText(subnote);

            subCursor.move(1);
        }
        subCursor.close();

        // put text into extras
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        // put title and subject
        intent.putExtra("android.intent.extra.TITLE", note.nameOrDefault(activity.getString(R.string.no_title)));
        intent.putExtra("android.intent.extra.SUBJECT", note.nameOrDefault(activity.getString(R.string.no_title)));

        AnalyticsTracker.trackEvent(activity, "Share/Move", "Sent", source, 1);

        // A card is collapsed only when the share started from a list adapter.
        if(adapter != null) {
            adapter.collapseCard();
        }
        activity.setLeaving(true);

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_note)));
    }
}

/*
 * Holds the content URIs of the app's provider, with one nested class per table plus sync, all
 * under an authority read from the Paperback application object. It also exposes the MIME types
 * that object reports for folders, notes and attachments. Callers append ids or pass these URIs to
 * a ContentResolver, as NotePhotosAdapter and NotebookAdapter do.
 */
package com.brilevio.paperback;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs and column names of the Paperback content provider.
 */
public class PaperbackContract {
    public static final String AUTHORITY = Paperback.getInstance().getProviderAuthority();
    
    /**
     * Folder table content URIs.
     * 
     */
    public static final class FolderContract implements BaseColumns {
        
        /**
         * NotebookAdapter queries this URI and reads each row's _id and frequent_id; the _ID name
         * comes from BaseColumns.
         */
        public static final Uri FOLDERS_URI = Uri.parse("content://" + AUTHORITY + "/folders");
        public static final Uri COUNT_FOLDERS_URI = Uri.parse("content://" + AUTHORITY + "/count/folders");
        public static final Uri MARK_FOLDERS_URI = Uri.parse("content://" + AUTHORITY + "/mark/folders");

        static {
            Uri.parse("content://" + AUTHORITY + "/new/folders");
        }

        public static final Uri FULL_FOLDERS_URI = Uri.parse("content://" + AUTHORITY + "/full/folders");
        
        /**
         * MIME types come from the application object rather than literals, so they change only
         * with its getters.
         */
        public static final String CONTENT_TYPE = Paperback.getInstance().getFolderDirType();
        public static final String CONTENT_ITEM_TYPE = Paperback.getInstance().getFolderItemType();
    }
    
    /**
     * Note table content URIs.
     * 
     */
    public static final class NoteContract implements BaseColumns {
        
        /**
         * Each nested class initializes on its own first use and reads AUTHORITY then, which
         * initializes PaperbackContract first if it has not been yet.
         */
        public static final Uri NOTES_URI = Uri.parse("content://" + AUTHORITY + "/notes");
        public static final Uri NOTES_FOLDER_URI = Uri.parse("content://" + AUTHORITY + "/notes/folder");
        public static final Uri SUBNOTES_URI = Uri.parse("content://" + AUTHORITY + "/subnotes/note");
        public static final Uri PREVIEW_NOTES_FOLDER_URI = Uri.parse("content://" + AUTHORITY + "/preview/notes/folder");
        public static final Uri PREVIEW_SUBNOTES_URI = Uri.parse("content://" + AUTHORITY + "/preview/subnotes/note");
        /**
         * NotebookAdapter reads rows from this URI as _id holding a folder id, note_id and name.
         */
        public static final Uri TOP_NOTES_URI = Uri.parse("content://" + AUTHORITY + "/notes/top");
        public static final Uri PREVIEW_NOTES_URI = Uri.parse("content://" + AUTHORITY + "/preview/notes");
        public static final Uri ALL_NOTES_FOLDER_URI = Uri.parse("content://" + AUTHORITY + "/all/notes/folder");
        public static final Uri MARK_ALL_NOTES_FOLDER_URI = Uri.parse("content://" + AUTHORITY + "/mark/all/notes/folder");
        public static final Uri MARK_NOTES_URI = Uri.parse("content://" + AUTHORITY + "/mark/notes");

        static {
            Uri.parse("content://" + AUTHORITY + "/new/notes");
        }

        public static final Uri FULL_NOTES_URI = Uri.parse("content://" + AUTHORITY + "/full/notes");
        
        public static final String CONTENT_TYPE = Paperback.getInstance().getNoteDirType();
        public static final String CONTENT_ITEM_TYPE = Paperback.getInstance().getNoteItemType();
    }
    
    /**
     * Attachment table content URIs.
     * 
     */
    public static final class AttachmentContract implements BaseColumns {
        
        public static final Uri ATTACHMENTS_URI = Uri.parse("content://" + AUTHORITY + "/attachments");
        public static final Uri ATTACHMENTS_NOTE_URI = Uri.parse("content://" + AUTHORITY + "/attachments/note");
        public static final Uri MARK_ATTACHMENTS_URI = Uri.parse("content://" + AUTHORITY + "/mark/attachments");
        public static final Uri MARK_ATTACHMENTS_NOTE_URI = Uri.parse("content://" + AUTHORITY + "/mark/attachments/note");

        static {
            Uri.parse("content://" + AUTHORITY + "/new/attachments");
        }

        public static final Uri FULL_ATTACHMENTS_URI = Uri.parse("content://" + AUTHORITY + "/full/attachments");

        public static final String CONTENT_TYPE = Paperback.getInstance().getAttachmentDirType();
        public static final String CONTENT_ITEM_TYPE = Paperback.getInstance().getAttachmentItemType();
    }
    
    /**
     * Todo table content URIs.
     * 
     */
    public static final class TodoContract implements BaseColumns {
        
        public static final Uri TODO_URI = Uri.parse("content://" + AUTHORITY + "/todo");
        public static final Uri TODO_NOTE_URI = Uri.parse("content://" + AUTHORITY + "/todo/note");
        public static final Uri MARK_TODO_URI = Uri.parse("content://" + AUTHORITY + "/mark/todo");
        public static final Uri MARK_TODO_NOTE_URI = Uri.parse("content://" + AUTHORITY + "/mark/todo/note");

        static {
            Uri.parse("content://" + AUTHORITY + "/new/todo");
        }

        public static final Uri FULL_TODO_URI = Uri.parse("content://" + AUTHORITY + "/full/todo");
    }
    
    /**
     * Sync content URIs.
     * 
     */
    public static final class SyncContract {
        
        /**
         * These classes do not implement BaseColumns, so no _ID or _COUNT names are inherited
         * here.
         */
        public static final Uri SYNC_FOLDERS_URI = Uri.parse("content://" + AUTHORITY + "/sync/folders");
        public static final Uri SYNC_NOTES_URI = Uri.parse("content://" + AUTHORITY + "/sync/notes");
        public static final Uri SYNC_TODO_URI = Uri.parse("content://" + AUTHORITY + "/sync/todo");
        public static final Uri SYNC_ATTACHMENTS_URI = Uri.parse("content://" + AUTHORITY + "/sync/attachments");
    }
}

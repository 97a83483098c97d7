// Stand-in for the Evernote service's note store (InProcessNoteStore): holds the notebooks and the
// notes (with their content and resources) put into it, and answers AsyncNoteStoreClient from them.
// Tests fill it with put(...), make a fetch fail with failOn(...) and empty it with clear().
package com.evernote.client.android;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class InProcessNoteStore {

    private static final List<Notebook> notebooks = new ArrayList<>();

    private static final List<Note> notes = new ArrayList<>();

    private static final Set<String> unreachable = new HashSet<>();

    private InProcessNoteStore() {
    }

    public static synchronized void put(Notebook notebook) {
        notebooks.add(notebook.deepCopy());
    }

    /** The note goes into the notebook its notebookGuid names; content and resource data with it. */
    public static synchronized void put(Note note) {
        notes.add(note.deepCopy());
    }

    /** Fetching this notebook's notes, this note's content or this resource fails as when the network drops. */
    public static synchronized void failOn(String guid) {
        unreachable.add(guid);
    }

    public static synchronized void clear() {
        notebooks.clear();
        notes.clear();
        unreachable.clear();
    }

    static synchronized List<Notebook> listNotebooks() {
        List<Notebook> result = new ArrayList<>();
        for (Notebook notebook : notebooks) {
            result.add(notebook.deepCopy());
        }
        return result;
    }

    /**
     * The notes of the filter's notebook (all notes without one), maxNotes of them from offset on,
     * without content and resource data, as a note list says them.
     */
    static synchronized NoteList findNotes(NoteFilter filter, int offset, int maxNotes) throws TTransportException {
        String notebookGuid = filter == null ? null : filter.getNotebookGuid();
        if (unreachable.contains(notebookGuid)) {
            throw new TTransportException("Network unreachable");
        }
        List<Note> found = new ArrayList<>();
        for (Note note : notes) {
            if (notebookGuid == null || notebookGuid.equals(note.getNotebookGuid())) {
                found.add(note);
            }
        }
        List<Note> page = new ArrayList<>();
        for (int i = offset; i < found.size() && page.size() < maxNotes; i++) {
            Note copy = found.get(i).deepCopy();
            copy.unsetContent();
            if (copy.getResources() != null) {
                for (Resource resource : copy.getResources()) {
                    if (resource.getData() != null) {
                        resource.getData().unsetBody();
                    }
                }
            }
            page.add(copy);
        }
        return new NoteList(offset, found.size(), page);
    }

    static synchronized String getNoteContent(String guid) throws EDAMNotFoundException, TTransportException {
        if (unreachable.contains(guid)) {
            throw new TTransportException("Network unreachable");
        }
        for (Note note : notes) {
            if (guid != null && guid.equals(note.getGuid())) {
                return note.getContent();
            }
        }
        throw notFound("Note.guid", guid);
    }

    static synchronized Resource getResource(String guid, boolean withData, boolean withRecognition,
                                             boolean withAttributes, boolean withAlternateData) throws EDAMNotFoundException, TTransportException {
        if (unreachable.contains(guid)) {
            throw new TTransportException("Network unreachable");
        }
        for (Note note : notes) {
            if (note.getResources() == null) {
                continue;
            }
            for (Resource resource : note.getResources()) {
                if (guid != null && guid.equals(resource.getGuid())) {
                    Resource copy = resource.deepCopy();
                    if (!withData && copy.getData() != null) {
                        copy.getData().unsetBody();
                    }
                    if (!withRecognition && copy.getRecognition() != null) {
                        copy.getRecognition().unsetBody();
                    }
                    if (!withAttributes) {
                        copy.unsetAttributes();
                    }
                    if (!withAlternateData && copy.getAlternateData() != null) {
                        copy.getAlternateData().unsetBody();
                    }
                    return copy;
                }
            }
        }
        throw notFound("Resource.guid", guid);
    }

    private static EDAMNotFoundException notFound(String identifier, String key) {
        EDAMNotFoundException e = new EDAMNotFoundException();
        e.setIdentifier(identifier);
        e.setKey(key);
        return e;
    }
}

// Stand-in for the Evernote Android SDK note store client (AsyncNoteStoreClient): answers each call
// from InProcessNoteStore and hands the result, or the exception, to the callback on the main thread.
package com.evernote.client.android;

import android.os.Handler;
import android.os.Looper;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;

import java.util.List;
import java.util.concurrent.Callable;

public class AsyncNoteStoreClient {

    AsyncNoteStoreClient() {
    }

    public void listNotebooks(OnClientCallback<List<Notebook>> callback) {
        answer(callback, new Callable<List<Notebook>>() {
            @Override
            public List<Notebook> call() {
                return InProcessNoteStore.listNotebooks();
            }
        });
    }

    public void findNotes(final NoteFilter filter, final int offset, final int maxNotes, OnClientCallback<NoteList> callback) {
        answer(callback, new Callable<NoteList>() {
            @Override
            public NoteList call() throws Exception {
                return InProcessNoteStore.findNotes(filter, offset, maxNotes);
            }
        });
    }

    public void getNoteContent(final String guid, OnClientCallback<String> callback) {
        answer(callback, new Callable<String>() {
            @Override
            public String call() throws Exception {
                return InProcessNoteStore.getNoteContent(guid);
            }
        });
    }

    public void getResource(final String guid, final boolean withData, final boolean withRecognition,
                            final boolean withAttributes, final boolean withAlternateData, OnClientCallback<Resource> callback) {
        answer(callback, new Callable<Resource>() {
            @Override
            public Resource call() throws Exception {
                return InProcessNoteStore.getResource(guid, withData, withRecognition, withAttributes, withAlternateData);
            }
        });
    }

    private static <T> void answer(final OnClientCallback<T> callback, final Callable<T> call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    // The store call itself runs here on the main thread, inside the posted
                    // runnable, unlike the Evernote SDK client, which runs it on a background
                    // thread and only delivers the callback on the main thread.
                    result = call.call();
                } catch (Exception e) {
                    callback.onException(e);
                    return;
                }
                callback.onSuccess(result);
            }
        });
    }
}

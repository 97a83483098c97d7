// Stand-in for the Evernote Android SDK callback (OnClientCallback): the answer of one
// AsyncNoteStoreClient call, given on the main thread.
package com.evernote.client.android;

public abstract class OnClientCallback<T> {

    public abstract void onSuccess(T data);

    public abstract void onException(Exception exception);
}

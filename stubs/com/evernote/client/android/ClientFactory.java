// Stand-in for the Evernote Android SDK client factory (ClientFactory): opens the note store client
// over InProcessNoteStore once the session is logged in.
package com.evernote.client.android;

import com.evernote.thrift.transport.TTransportException;

public class ClientFactory {

    private final EvernoteSession session;

    ClientFactory(EvernoteSession session) {
        this.session = session;
    }

    public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
        if (!session.isLoggedIn()) {
            throw new TTransportException("Not logged in");
        }
        return new AsyncNoteStoreClient();
    }
}

// Stand-in for the Evernote Android SDK session (EvernoteSession): no Evernote service here. The login
// is a request 14390 that the host answers (a test, the start example); the app asks isLoggedIn() only
// after a RESULT_OK answer, so a login that authenticate started counts as done from then on.
// The note store it opens is InProcessNoteStore.
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class EvernoteSession {

    public enum EvernoteService {
        PRODUCTION
    }

    private static EvernoteSession instance;

    private final ClientFactory clientFactory = new ClientFactory(this);

    private volatile boolean loginStarted;

    private EvernoteSession() {
    }

    public static synchronized EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret,
                                                           EvernoteService service, boolean supportAppLinkedNotebooks) {
        if (instance == null) {
            instance = new EvernoteSession();
        }
        return instance;
    }

    /** Starts the login for request 14390, on the UI thread whatever thread calls. */
    public void authenticate(final Activity activity) {
        loginStarted = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(new Intent(EvernoteSession.class.getName() + ".LOGIN"), 14390);
            }
        });
    }

    /**
     * True once authenticate has run, whatever the answer, unlike the SDK, which checks for a
     * saved token.
     */
    public boolean isLoggedIn() {
        return loginStarted;
    }

    public ClientFactory getClientFactory() {
        return clientFactory;
    }
}

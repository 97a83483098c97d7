// Stand-in for Google Sign-In (GoogleSignInClient): hands out the sign-in intent that the host answers
// (see GoogleSignIn) and signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /** Signs the account out. */
    public void signOut() {
        // The library's signOut returns a Task.
        GoogleSignIn.signOut(context);
    }
}

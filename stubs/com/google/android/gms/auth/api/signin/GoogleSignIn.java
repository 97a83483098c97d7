// Stand-in for Google Sign-In (GoogleSignIn): no sign-in service here. The sign-in intent is answered
// by whoever plays the host (a test, the start example); an answer carrying
// AccountManager.KEY_ACCOUNT_NAME signs that account in, and it stays signed in (in this stand-in's
// own preferences) until GoogleSignInClient.signOut() signs it out.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STANDIN_SIGN_IN";

    private static final String ACCOUNT = "ACCOUNT";

    // The application, kept from the latest call that has one, so that an answer can be stored.
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        remember(activity);
        return new GoogleSignInClient(activity.getApplicationContext());
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        remember(context);
        String name = prefs(context).getString(ACCOUNT, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }

    /**
     * A null answer (none came) or one without an account name is a failed task; otherwise the
     * named account is signed in.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            return new Task<>(null);
        }
        if (appContext != null) {
            prefs(appContext).edit().putString(ACCOUNT, name).apply();
        }
        return new Task<>(new GoogleSignInAccount(name));
    }

    static void signOut(Context context) {
        prefs(context).edit().remove(ACCOUNT).apply();
    }

    private static void remember(Context context) {
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("signin-standin", Context.MODE_PRIVATE);
    }
}

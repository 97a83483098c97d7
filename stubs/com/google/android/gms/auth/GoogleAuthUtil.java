// Stand-in for the Google auth token utility (GoogleAuthUtil): the token names the signed-in
// account as "signin-standin:" + account name, which the sync stand-in server accepts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * Throws GoogleAuthException when the account is null or not the signed-in one. IOException is declared
     * because callers catch it; nothing here goes over a network.
     */
    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        // scope is ignored here; the library's token is issued for it.
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || signedIn == null || !account.name.equals(signedIn.getEmail())) {
            throw new GoogleAuthException("No signed-in account " + (account == null ? null : account.name));
        }
        return "signin-standin:" + account.name;
    }
}

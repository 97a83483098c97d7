/*
 * Fetches a Google ID token for a named account off the UI thread and passes it to a callback on
 * the UI thread. A TokenRequest carries the account name in and the token back out, and only the
 * first request given to execute is used.
 */
package com.brilevio.paperback.tasks;

import android.accounts.Account;
import android.os.AsyncTask;
import android.util.Log;

import com.brilevio.paperback.Paperback;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;

public class GoogleAuthTask extends AsyncTask<GoogleAuthTask.TokenRequest, Void, GoogleAuthTask.TokenRequest> {

    public interface TokenCallback {
        public void onTokenReceived(String token);
    }

    public static class TokenRequest {
        private String accountName;
        private String idToken;
        private TokenCallback callback;

        public TokenRequest(String accountName, TokenCallback callback) {
            this.accountName = accountName;
            this.callback = callback;
        }
    }

    @Override
    protected TokenRequest doInBackground(TokenRequest... items) {

        TokenRequest request = items[0];

        // "com.google" is the account type GoogleAuthUtil uses for Google accounts.
        Account account = new Account(request.accountName, "com.google");

        String idToken = null;

        try {
            // The "audience:server:client_id:" scope asks for an ID token meant for that web
            // client rather than an OAuth access token.
            idToken = GoogleAuthUtil.getToken(Paperback.getInstance(), account,
                    "audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
        } catch (IOException e) {
            // Both failure kinds leave the token null, so the callback receives null instead of an
            // exception.
            Log.e("RequestGoogleAuth", "Error retrieving ID token.", e);
            idToken = null;
        } catch (GoogleAuthException e) {
            Log.e("RequestGoogleAuth", "Error retrieving ID token.", e);
            idToken = null;
        }

        request.idToken = idToken;

        return request;
    }

    @Override
    protected void onPostExecute(GoogleAuthTask.TokenRequest result) {
        super.onPostExecute(result);

        if (null != result.callback) {
            result.callback.onTokenReceived(result.idToken);
        }
    }
}

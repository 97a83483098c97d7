// Stand-in for the Google auth exception (GoogleAuthException): thrown by GoogleAuthUtil.getToken when it
// cannot give a token.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}

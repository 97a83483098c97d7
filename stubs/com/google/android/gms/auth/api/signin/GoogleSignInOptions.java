// Stand-in for Google Sign-In (GoogleSignInOptions and its Builder): DEFAULT_SIGN_IN is the default
// sign-in and requestEmail() asks for the email. The stand-in always gives the account's email, so the
// options change nothing.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}

// Stand-in for Google Sign-In (GoogleSignInAccount): the signed-in account, known by its name, which
// is also its email.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}

// Stand-in for the Google auth exception (a_2): thrown by b_2.a when it cannot give a token.
package com.google.android.gms.auth;

public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }
}

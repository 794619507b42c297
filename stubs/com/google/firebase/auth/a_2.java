// Stand-in for Firebase Auth's FirebaseUser, obfuscated as com.google.firebase.auth.a_2 (sign-in service): a() is the user id.
package com.google.firebase.auth;

public class a_2 {
    private final String uid;

    a_2(String uid) {
        this.uid = uid;
    }

    public String a() {
        return uid;
    }
}

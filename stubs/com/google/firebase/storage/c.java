// Stand-in for Firebase Storage's FirebaseStorage, obfuscated as com.google.firebase.storage.c (not served): a() is getInstance(),
// c() the root reference. Uploaded files are kept in a local folder: system property "firebase.storage.localRoot", by default
// "firebase-storage" in the temporary folder.
package com.google.firebase.storage;

import java.io.File;

public class c {
    public static final String ROOT_PROPERTY = "firebase.storage.localRoot";

    private static c instance;

    public static synchronized c a() {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    public StorageReference c() {
        String root = System.getProperty(ROOT_PROPERTY);
        return new StorageReference(root != null ? new File(root) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage"), "");
    }
}

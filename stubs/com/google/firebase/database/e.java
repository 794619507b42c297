// Stand-in for Firebase Database's FirebaseDatabase, obfuscated as com.google.firebase.database.e (not served): a() is getInstance(),
// b() the root reference. It keeps the values set, in memory, by their path.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class e {
    private static e instance;

    final Map<String, Object> values = new HashMap<String, Object>();

    public static synchronized e a() {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    public DatabaseReference b() {
        return new DatabaseReference(this, "");
    }
}

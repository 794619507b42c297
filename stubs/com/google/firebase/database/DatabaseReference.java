// Stand-in for Firebase Database's DatabaseReference (not served): a(String) is child(path), a(Object) is setValue, kept by the database.
package com.google.firebase.database;

import com.google.android.gms.tasks.d;

public class DatabaseReference {
    private final e database;
    private final String path;

    DatabaseReference(e database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference a(String childPath) {
        return new DatabaseReference(database, path.isEmpty() ? childPath : path + "/" + childPath);
    }

    public d<Void> a(Object value) {
        synchronized (database) {
            if (value == null) {
                database.values.remove(path);
            } else {
                database.values.put(path, value);
            }
        }
        d<Void> task = new d<Void>();
        task.setResult(null);
        return task;
    }
}

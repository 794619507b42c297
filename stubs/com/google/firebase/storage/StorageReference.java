// Stand-in for Firebase Storage's StorageReference (not served): a(String) is child(path), a(Uri, f) is putFile, which copies the file
// under the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Resolves child paths under a local folder, and copies the file synchronously, so the returned
 * upload task is already finished, unlike Firebase, whose upload runs in the background; the
 * download address is a local file Uri.
 */
public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference a(String childPath) {
        return new StorageReference(root, path.isEmpty() ? childPath : path + "/" + childPath);
    }

    public i a(Uri file, f metadata) {
        i task = new i();
        File target = new File(root, path);
        try {
            File parent = target.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Unable to create " + parent);
            }
            InputStream in = new URL(file.toString()).openStream();
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            task.setResult(new i.a_2(new f(metadata == null ? null : metadata.a(), target.lastModified()), Uri.fromFile(target)));
        } catch (IOException e) {
            task.setException(e);
        }
        return task;
    }
}

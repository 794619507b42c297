// Stand-in for Firebase Storage's UploadTask, obfuscated as com.google.firebase.storage.i (not served); i.a_2 is its TaskSnapshot
// (b() the stored file's metadata, c() its download address).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.d;

public class i extends d<i.a_2> {
    public static class a_2 {
        private final f metadata;
        private final Uri downloadUrl;

        a_2(f metadata, Uri downloadUrl) {
            this.metadata = metadata;
            this.downloadUrl = downloadUrl;
        }

        public f b() {
            return metadata;
        }

        public Uri c() {
            return downloadUrl;
        }
    }
}

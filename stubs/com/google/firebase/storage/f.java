// Stand-in for Firebase Storage's StorageMetadata, obfuscated as com.google.firebase.storage.f (not served): a() is the content
// type, b() the creation time in milliseconds; f.a_2 is its Builder (e(type) sets the content type, a() builds).
package com.google.firebase.storage;

public class f {
    public static class a_2 {
        private String contentType;

        public a_2 e(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public f a() {
            return new f(contentType, 0L);
        }
    }

    private final String contentType;
    private final long creationTimeMillis;

    f(String contentType, long creationTimeMillis) {
        this.contentType = contentType;
        this.creationTimeMillis = creationTimeMillis;
    }

    public String a() {
        return contentType;
    }

    public long b() {
        return creationTimeMillis;
    }
}

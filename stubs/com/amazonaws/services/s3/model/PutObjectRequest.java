// Stand-in for the AWS SDK's com.amazonaws.services.s3.model.PutObjectRequest (its servers can't be had): bucket, key and file of one upload.
package com.amazonaws.services.s3.model;

import java.io.File;

public class PutObjectRequest {
    private final String bucketName;
    private final String key;
    private final File file;
    private AccessControlList accessControlList;

    public PutObjectRequest(String bucketName, String key, File file) {
        this.bucketName = bucketName;
        this.key = key;
        this.file = file;
    }

    public PutObjectRequest withAccessControlList(AccessControlList acl) {
        this.accessControlList = acl;
        return this;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public File getFile() {
        return file;
    }

    public AccessControlList getAccessControlList() {
        return accessControlList;
    }
}

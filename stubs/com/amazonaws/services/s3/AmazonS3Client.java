// Stand-in for the AWS SDK's com.amazonaws.services.s3.AmazonS3Client (its servers can't be had): putObject copies the file into a local bucket folder.
package com.amazonaws.services.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AmazonS3Client {
    /** System property naming the folder that holds the buckets; by default "s3" in the app's files folder. */
    public static final String ROOT_PROPERTY = "aws.s3.localRoot";

    private final CognitoCachingCredentialsProvider credentialsProvider;

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public File getBucketFolder(String bucketName) {
        String root = System.getProperty(ROOT_PROPERTY);
        File rootDir = root != null ? new File(root) : new File(credentialsProvider.getContext().getFilesDir(), "s3");
        return new File(rootDir, bucketName);
    }

    /**
     * Unlike the SDK's putObject, which uploads to S3 and returns a PutObjectResult, this copies
     * the file to the key's path under the local bucket folder, returns nothing and ignores the
     * request's access control list.
     */
    public void putObject(PutObjectRequest request) {
        File target = new File(getBucketFolder(request.getBucketName()), request.getKey());
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new AmazonClientException("Unable to create " + parent, null);
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(request.getFile());
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new AmazonClientException("Unable to put " + request.getKey(), e);
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }
}

// Stand-in for the AWS SDK's com.amazonaws.AmazonClientException (its servers can't be had): what the local S3 stand-in throws when a put fails.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

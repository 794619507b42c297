// Stand-in for the AWS SDK's com.amazonaws.services.s3.model.GroupGrantee (its servers can't be had).
package com.amazonaws.services.s3.model;

public enum GroupGrantee {
    AllUsers
}

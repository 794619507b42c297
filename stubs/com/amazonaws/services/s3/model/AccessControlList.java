// Stand-in for the AWS SDK's com.amazonaws.services.s3.model.AccessControlList (its servers can't be had): the grants of a put object.
package com.amazonaws.services.s3.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class AccessControlList {
    private final Map<GroupGrantee, Permission> grants = new LinkedHashMap<GroupGrantee, Permission>();

    public void grantPermission(GroupGrantee grantee, Permission permission) {
        grants.put(grantee, permission);
    }

    public Map<GroupGrantee, Permission> getGrants() {
        return grants;
    }
}

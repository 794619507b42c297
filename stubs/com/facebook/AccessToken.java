// Stand-in for the Facebook SDK's com.facebook.AccessToken (sign-in service): the current token and its permissions, kept in memory.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Collection<String> permissions) {
        this.token = token;
        this.permissions = Collections.unmodifiableSet(
                permissions == null ? new HashSet<String>() : new HashSet<String>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Replaces the current token and tells every tracker. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = currentAccessToken;
            currentAccessToken = accessToken;
        }
        // Notifies even for an unchanged token; the Facebook SDK also caches the token and
        // notifies only on a change.
        AccessTokenTracker.notifyChanged(old, accessToken);
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "{AccessToken token:ACCESS_TOKEN_REMOVED permissions:" + permissions + "}";
    }
}

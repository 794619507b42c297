// Stand-in for Play Services' Api (obfuscated as a): names an API a client is built with.
package com.google.android.gms.common.api;

public final class a {
    private final String name;

    public a(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

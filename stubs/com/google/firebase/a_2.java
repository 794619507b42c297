// Stand-in for a Firebase token provider type obfuscated as com.google.firebase.a_2 (not served); callers only name it.
package com.google.firebase;

public interface a_2 {
}

// Stand-in for a Firebase type obfuscated as com.google.firebase.b (not served); callers only name it.
package com.google.firebase;

public class b {
}

// Stand-in for Firebase Auth's token result, obfuscated as com.google.firebase.auth.c (not served); callers only name it.
package com.google.firebase.auth;

public class c {
}

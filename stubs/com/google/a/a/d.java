// Stand-in for protobuf-nano's InvalidProtocolBufferNanoException (obfuscated as com.google.a.a.d):
// thrown when config bytes can't be parsed.
package com.google.a.a;

import java.io.IOException;

public class d extends IOException {
    public d(String message) {
        super(message);
    }
}

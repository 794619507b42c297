// Stand-in for Play Services' Objects helper (obfuscated as ae): null-safe equality and a
// toString builder.
package com.google.android.gms.common.internal;

public final class ae {
    private ae() {
    }

    /** equal */
    public static boolean a(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }

    /** toStringHelper */
    public static Helper a(Object instance) {
        return new Helper(instance);
    }

    public static final class Helper {
        private final StringBuilder text;
        private boolean first = true;

        Helper(Object instance) {
            text = new StringBuilder(instance.getClass().getSimpleName()).append('{');
        }

        /** add */
        public Helper a(String name, Object value) {
            if (!first) text.append(", ");
            first = false;
            text.append(name).append('=').append(value);
            return this;
        }

        @Override
        public String toString() {
            return text.toString() + "}";
        }
    }
}

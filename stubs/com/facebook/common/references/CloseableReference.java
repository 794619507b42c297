// Stand-in for Fresco's com.facebook.common.references.CloseableReference: a counted reference; the value is closed when the last reference is.
package com.facebook.common.references;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableReference<T extends Closeable> implements Cloneable, Closeable {
    private static final class Shared<T extends Closeable> {
        final T value;
        int count = 1;

        Shared(T value) {
            this.value = value;
        }
    }

    private final Shared<T> shared;
    private boolean closed;

    private CloseableReference(Shared<T> shared) {
        this.shared = shared;
    }

    public static <T extends Closeable> CloseableReference<T> of(T value) {
        return value == null ? null : new CloseableReference<T>(new Shared<T>(value));
    }

    public static <T extends Closeable> CloseableReference<T> cloneOrNull(CloseableReference<T> reference) {
        return reference == null ? null : reference.cloneOrNull();
    }

    public synchronized T get() {
        if (closed) {
            throw new IllegalStateException("reference is closed");
        }
        return shared.value;
    }

    @Override
    public synchronized CloseableReference<T> clone() {
        if (closed) {
            throw new IllegalStateException("reference is closed");
        }
        synchronized (shared) {
            shared.count++;
        }
        return new CloseableReference<T>(shared);
    }

    public synchronized CloseableReference<T> cloneOrNull() {
        return closed ? null : clone();
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        boolean last;
        synchronized (shared) {
            last = --shared.count == 0;
        }
        if (last) {
            try {
                shared.value.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }
}

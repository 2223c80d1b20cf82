/*
 * Holds one process-wide listener for reader changes, a no-op until bound; binding replaces it and
 * rejects null, and package code fires it through changed.
 */
package com.evmevel.neoforge.credentials;

import java.util.Objects;
import java.util.function.Consumer;

/** Listener notified when a credential reader changes on the server. */
public final class NativeCredentialReaderViews {
    private static volatile Consumer<NativeCredentialReaderEntity> changed = ignored -> { };

    private NativeCredentialReaderViews() {}

    public static void bindChanged(Consumer<NativeCredentialReaderEntity> listener) {
        changed = Objects.requireNonNull(listener);
    }

    static void changed(NativeCredentialReaderEntity owner) { changed.accept(owner); }
}

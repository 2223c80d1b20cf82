// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
    static IoSupplier<java.io.InputStream> create(java.nio.file.Path path) { return () -> java.nio.file.Files.newInputStream(path); }
}

// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/** One pack's files: root files (pack.mcmeta) and resources by type and location. */
public interface PackResources extends AutoCloseable {
    @Nullable IoSupplier<InputStream> getRootResource(String... elements);
    @Nullable IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);
    void listResources(PackType type, String namespace, String prefix, ResourceOutput output);
    Set<String> getNamespaces(PackType type);
    PackLocationInfo location();
    void close();
    default String packId() { return location().id(); }

    @FunctionalInterface
    interface ResourceOutput extends java.util.function.BiConsumer<ResourceLocation, IoSupplier<InputStream>> {}
}

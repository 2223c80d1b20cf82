// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.server.packs.PackResources;

/** One resource of a pack: its bytes and metadata, opened on demand. */
public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> streamSupplier;
    private final IoSupplier<ResourceMetadata> metadataSupplier;

    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier, IoSupplier<ResourceMetadata> metadataSupplier) {
        this.source = source; this.streamSupplier = streamSupplier; this.metadataSupplier = metadataSupplier;
    }
    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier) { this(source, streamSupplier, ResourceMetadata.EMPTY_SUPPLIER); }

    public PackResources source() { return source; }
    public String sourcePackId() { return source.packId(); }
    public InputStream open() throws IOException { return streamSupplier.get(); }
    public BufferedReader openAsReader() throws IOException { return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8)); }
    /**
     * Calls the supplier on every call in this stub; Minecraft's Resource reads metadata once and
     * returns the cached value after.
     */
    public ResourceMetadata metadata() throws IOException { return metadataSupplier.get(); }
}

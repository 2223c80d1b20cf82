// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** The resources of several packs of one type; a later pack overrides an earlier one. */
public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    /**
     * Unlike Minecraft, pack.mcmeta filter sections are not applied here; in Minecraft a higher
     * pack's filter hides matching resources of the packs below it.
     */
    public MultiPackResourceManager(PackType type, List<PackResources> packs) { this.type = type; this.packs = List.copyOf(packs); }

    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources pack = packs.get(i);
            var stream = pack.getResource(type, location);
            if (stream != null) return Optional.of(new Resource(pack, stream, metadataOf(pack, location)));
        }
        return Optional.empty();
    }
    private IoSupplier<ResourceMetadata> metadataOf(PackResources pack, ResourceLocation location) {
        IoSupplier<InputStream> meta = pack.getResource(type, location.withSuffix(".mcmeta"));
        if (meta == null) return ResourceMetadata.EMPTY_SUPPLIER;
        return () -> {
            try (InputStream in = meta.get()) {
                com.google.gson.JsonObject root = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                return name -> root.has(name) ? Optional.of(root.getAsJsonObject(name)) : Optional.empty();
            }
        };
    }
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> out = new ArrayList<>();
        for (PackResources pack : packs) { var s = pack.getResource(type, location); if (s != null) out.add(new Resource(pack, s, metadataOf(pack, location))); }
        return out;
    }
    public Set<String> getNamespaces() { Set<String> out = new LinkedHashSet<>(); for (PackResources p : packs) out.addAll(p.getNamespaces(type)); return out; }
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (PackResources pack : packs)
            for (String ns : pack.getNamespaces(type))
                pack.listResources(type, ns, path, (id, stream) -> { if (filter.test(id)) out.put(id, new Resource(pack, stream, metadataOf(pack, id))); });
        return out;
    }
    public Stream<PackResources> listPacks() { return packs.stream(); }
    public void close() { for (PackResources p : packs) p.close(); }
}

// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack the repository offers: where it comes from, its metadata (from pack.mcmeta) and how to open it. */
public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location; this.resources = resources; this.metadata = metadata; this.selectionConfig = selectionConfig;
    }

    /** Reads pack.mcmeta through the primary resources; null when it is missing or unreadable. */
    @Nullable public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig config) {
        Metadata metadata = readPackMetadata(location, resources);
        // Unlike Minecraft, there is no pack-format compatibility or feature check here, so any
        // readable pack.mcmeta gives a pack.
        return metadata == null ? null : new Pack(location, resources, metadata, config);
    }
    @Nullable public static Metadata readPackMetadata(PackLocationInfo location, ResourcesSupplier resources) {
        try (PackResources pack = resources.openPrimary(location)) {
            IoSupplier<InputStream> meta = pack.getRootResource("pack.mcmeta");
            if (meta == null) return null;
            try (InputStream in = meta.get()) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject section = root.getAsJsonObject("pack");
                if (section == null) return null;
                // A description written as a JSON text object fails getAsString, so the pack is
                // dropped as null, whereas Minecraft reads it as a text component.
                String description = section.has("description") ? section.get("description").getAsString() : "";
                int format = section.get("pack_format").getAsInt();
                return new Metadata(Component.literal(description), format);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public PackLocationInfo location() { return location; }
    public String getId() { return location.id(); }
    public Component getTitle() { return location.title(); }
    public Component getDescription() { return metadata.description(); }
    public PackSource getPackSource() { return location.source(); }
    public boolean isRequired() { return selectionConfig.required(); }
    public boolean isFixedPosition() { return selectionConfig.fixedPosition(); }
    public Position getDefaultPosition() { return selectionConfig.defaultPosition(); }
    public PackSelectionConfig selectionConfig() { return selectionConfig; }
    public PackResources open() { return resources.openFull(location, metadata); }

    public record Metadata(Component description, int format) {}

    public enum Position { TOP, BOTTOM }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }
}

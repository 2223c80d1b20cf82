// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpriteSourceTypesEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, SpriteSourceType> types;

    public RegisterSpriteSourceTypesEvent(Map<ResourceLocation, SpriteSourceType> types) { this.types = types; }

    public RegisterSpriteSourceTypesEvent() { this(new java.util.LinkedHashMap<>()); }

    public void register(ResourceLocation id, SpriteSourceType sourceType) {
        if (types.putIfAbsent(id, sourceType) != null) throw new IllegalStateException("Duplicate sprite source type " + id);
    }

    public Map<ResourceLocation, SpriteSourceType> getTypes() { return types; }
}

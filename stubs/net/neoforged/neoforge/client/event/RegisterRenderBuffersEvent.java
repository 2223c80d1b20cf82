// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderBuffersEvent extends Event implements IModBusEvent {
    private final Set<RenderType> renderTypes = new LinkedHashSet<>();

    /**
     * Only records the type here; NeoForge also allocates a byte buffer sized for it.
     */
    public void registerRenderBuffer(RenderType renderType) {
        if (!renderTypes.add(renderType)) throw new IllegalStateException("Duplicate attempt to register render buffer: " + renderType);
    }

    public Set<RenderType> getRenderTypes() { return renderTypes; }
}

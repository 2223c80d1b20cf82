// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

/** Before and after each rendered frame. */
public abstract class RenderFrameEvent extends Event {
    private final DeltaTracker partialTick;

    protected RenderFrameEvent(DeltaTracker partialTick) { this.partialTick = partialTick; }

    public DeltaTracker getPartialTick() { return partialTick; }

    public static class Pre extends RenderFrameEvent {
        public Pre(DeltaTracker partialTick) { super(partialTick); }
    }

    public static class Post extends RenderFrameEvent {
        public Post(DeltaTracker partialTick) { super(partialTick); }
    }
}

// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    /**
     * Direct holders here, while Minecraft's are registry references.
     */
    public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent(16)), BLOCK_DESTROY = Holder.direct(new GameEvent(16)),
            BLOCK_ACTIVATE = Holder.direct(new GameEvent(16)), BLOCK_DEACTIVATE = Holder.direct(new GameEvent(16)), BLOCK_CHANGE = Holder.direct(new GameEvent(16)),
            BLOCK_OPEN = Holder.direct(new GameEvent(16)), BLOCK_CLOSE = Holder.direct(new GameEvent(16));
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity e) { return new Context(e, null); }
        public static Context of(BlockState s) { return new Context(null, s); }
        public static Context of(Entity e, BlockState s) { return new Context(e, s); }
    }
}

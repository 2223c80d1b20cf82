// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The client's copy of a world: a Level kept on the client side (isClientSide is true). */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(true, dimension, registryAccess);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public int getSectionYFromSectionIndex(int index) {
        return getMinSection() + index;
    }

    /**
     * Marks nothing here; Minecraft's client level marks the sections for re-rendering.
     */
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
    }
}

// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.common.world;

import net.minecraft.core.BlockPos;

/** Extra light levels that blocks (through their block entities) give off at positions of a chunk. */
public interface AuxiliaryLightManager {
    void setLightAt(BlockPos pos, int value);

    int getLightAt(BlockPos pos);

    default void removeLightAt(BlockPos pos) { setLightAt(pos, 0); }
}

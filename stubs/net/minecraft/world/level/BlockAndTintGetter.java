// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    /**
     * Sky light is fixed at 15 and block light is only the block's own emission, unlike the game's
     * light engine.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : getLightEmission(pos); }
    default int getRawBrightness(BlockPos pos, int darkening) { return Math.max(getBrightness(LightLayer.SKY, pos) - darkening, getBrightness(LightLayer.BLOCK, pos)); }
    default boolean canSeeSky(BlockPos pos) { return getBrightness(LightLayer.SKY, pos) >= getMaxLightLevel(); }
    default float getShade(net.minecraft.core.Direction side, boolean shade) { return 1.0F; }
    default net.neoforged.neoforge.client.model.data.ModelData getModelData(BlockPos pos) {
        var be = getBlockEntity(pos);
        return be == null ? net.neoforged.neoforge.client.model.data.ModelData.EMPTY : be.getModelData();
    }
}

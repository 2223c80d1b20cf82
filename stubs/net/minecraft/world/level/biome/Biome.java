// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.biome;

public final class Biome {
    public enum Precipitation { NONE, RAIN, SNOW }
    private final Precipitation precipitation;
    public Biome(Precipitation precipitation) { this.precipitation = precipitation; }
    /**
     * Ignores pos here; Minecraft picks rain or snow by temperature.
     */
    public Precipitation getPrecipitationAt(net.minecraft.core.BlockPos pos) { return precipitation; }
    public boolean hasPrecipitation() { return precipitation != Precipitation.NONE; }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

public class WorldProviderSurface extends WorldProvider {
    @Override public DimensionType func_186058_p() { return DimensionType.OVERWORLD; }
}

// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fluids;

import net.minecraft.block.Block;
import net.minecraft.util.ResourceLocation;

public class Fluid {
    protected final String fluidName;
    protected final ResourceLocation still, flowing;
    protected String unlocalizedName;
    protected Block block;
    protected int luminosity = 0, density = 1000, temperature = 300, viscosity = 1000, color = 0xFFFFFFFF;
    protected boolean isGaseous;

    public Fluid(String fluidName, ResourceLocation still, ResourceLocation flowing) {
        this.fluidName = fluidName.toLowerCase(java.util.Locale.ENGLISH);
        this.unlocalizedName = fluidName;
        this.still = still;
        this.flowing = flowing;
    }

    public Fluid setUnlocalizedName(String name) { unlocalizedName = name; return this; }
    /**
     * This stub always replaces the block. Forge's setBlock keeps an already set, different block
     * and only logs a warning.
     */
    public Fluid setBlock(Block block) { this.block = block; return this; }
    public Fluid setLuminosity(int v) { luminosity = v; return this; }
    public Fluid setDensity(int v) { density = v; return this; }
    public Fluid setTemperature(int v) { temperature = v; return this; }
    public Fluid setViscosity(int v) { viscosity = v; return this; }
    public Fluid setGaseous(boolean v) { isGaseous = v; return this; }
    public Fluid setColor(int v) { color = v; return this; }

    public final String getName() { return fluidName; }
    public Block getBlock() { return block; }
    public final boolean canBePlacedInWorld() { return block != null; }
    public String getUnlocalizedName() { return "fluid." + unlocalizedName; }
    /**
     * Gives the bare unlocalized name, untranslated and without the fluid. prefix. Forge's version
     * translates getUnlocalizedName() instead.
     */
    public String getLocalizedName(FluidStack stack) { return unlocalizedName; }
    public ResourceLocation getStill() { return still; }
    public ResourceLocation getFlowing() { return flowing; }
    public ResourceLocation getStill(FluidStack stack) { return still; }
    public ResourceLocation getFlowing(FluidStack stack) { return flowing; }
    public int getLuminosity() { return luminosity; }
    public int getDensity() { return density; }
    public int getTemperature() { return temperature; }
    public int getViscosity() { return viscosity; }
    public boolean isGaseous() { return isGaseous; }
    public int getColor() { return color; }
    public int getColor(FluidStack stack) { return color; }
    public boolean isGaseous(FluidStack stack) { return isGaseous; }
    public int getLuminosity(FluidStack stack) { return luminosity; }
    public int getDensity(FluidStack stack) { return density; }
    public int getTemperature(FluidStack stack) { return temperature; }
    public int getViscosity(FluidStack stack) { return viscosity; }
    @Override public String toString() { return "Fluid[" + fluidName + "]"; }
}

// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.common;

import net.neoforged.neoforge.fluids.FluidType;

/** The fluid types of the vanilla fluids; Fluid.getFluidType() gives one of these for empty, water and lava. */
public final class NeoForgeMod {
    public static final FluidType EMPTY_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air")
            .density(0).temperature(0).viscosity(0));
    /**
     * Only a description id here; NeoForge's water type also sets bucket sounds and more.
     */
    public static final FluidType WATER_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.water"));
    public static final FluidType LAVA_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.lava")
            .lightLevel(15).density(3000).viscosity(6000).temperature(1300));

    private NeoForgeMod() {
    }
}

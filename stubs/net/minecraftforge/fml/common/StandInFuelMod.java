// Stand-in for another mod that adds a fuel (the mod registers none of its own): its fluid refined_fuel with a bucket.
package net.minecraftforge.fml.common;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;

/**
 * What a fuel-making mod does at its pre-init: registers its fluid in Forge's fluid registry and gives it Forge's
 * universal bucket (`forge:bucketfilled` with the tag {FluidName:"refined_fuel",Amount:1000}).
 */
public final class StandInFuelMod {
    private static final Fluid REFINED_FUEL = new Fluid("refined_fuel", new ResourceLocation("standinfuel", "blocks/refined_fuel_still"),
            new ResourceLocation("standinfuel", "blocks/refined_fuel_flow"));

    private StandInFuelMod() {
    }

    static void preInit() {
        FluidRegistry.enableUniversalBucket();
        FluidRegistry.registerFluid(REFINED_FUEL);
        FluidRegistry.addBucketForFluid(REFINED_FUEL);
    }
}

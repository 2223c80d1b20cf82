// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fluids;

import java.util.*;
import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.util.ResourceLocation;

public abstract class FluidRegistry {
    private static final Map<String, Fluid> FLUIDS = new LinkedHashMap<>();
    private static final Set<String> BUCKETS = new HashSet<>();
    static UniversalBucket universalBucket;

    public static final Fluid WATER = new Fluid("water", new ResourceLocation("blocks/water_still"), new ResourceLocation("blocks/water_flow"))
            .setUnlocalizedName("water");
    public static final Fluid LAVA = new Fluid("lava", new ResourceLocation("blocks/lava_still"), new ResourceLocation("blocks/lava_flow"))
            .setLuminosity(15).setDensity(3000).setViscosity(6000).setTemperature(1300).setUnlocalizedName("lava");

    static { registerFluid(WATER); registerFluid(LAVA); }

    public static synchronized boolean registerFluid(Fluid fluid) {
        if (FLUIDS.containsKey(fluid.getName())) return false;
        FLUIDS.put(fluid.getName(), fluid);
        return true;
    }

    /** Forge's universal bucket, registered as forge:bucketfilled once a mod asks for it. */
    public static synchronized void enableUniversalBucket() {
        if (universalBucket != null) return;
        universalBucket = new UniversalBucket();
        universalBucket.setRegistryName(new ResourceLocation("forge", "bucketfilled"));
        universalBucket.func_77655_b("forge.bucketFilled");
        net.minecraftforge.fml.common.registry.ForgeRegistries.ITEMS.register(universalBucket);
    }

    /** Registers the fluid if it is not yet, and gives it the universal bucket; false when that is not enabled. */
    public static synchronized boolean addBucketForFluid(Fluid fluid) {
        // Forge's addBucketForFluid does not check whether the universal bucket is enabled, and it
        // returns false for a null fluid.
        if (universalBucket == null) return false;
        registerFluid(fluid);
        return BUCKETS.add(fluid.getName());
    }

    static synchronized boolean hasBucket(Fluid fluid) { return universalBucket != null && BUCKETS.contains(fluid.getName()); }

    public static synchronized boolean isFluidRegistered(Fluid fluid) { return fluid != null && FLUIDS.get(fluid.getName()) == fluid; }
    public static synchronized boolean isFluidRegistered(String name) { return FLUIDS.containsKey(name); }
    public static synchronized Fluid getFluid(String name) { return FLUIDS.get(name); }
    public static String getFluidName(Fluid fluid) { return fluid.getName(); }
    public static String getFluidName(FluidStack stack) { return stack.getFluid().getName(); }
    public static synchronized Map<String, Fluid> getRegisteredFluids() { return Collections.unmodifiableMap(new LinkedHashMap<>(FLUIDS)); }

    public static FluidStack getFluidStack(String name, int amount) {
        Fluid fluid = getFluid(name);
        return fluid == null ? null : new FluidStack(fluid, amount);
    }

    /** Water and lava for their vanilla blocks (still or flowing); otherwise the fluid whose block it is. */
    public static synchronized Fluid lookupFluidForBlock(Block block) {
        if (block == null) return null;
        if (block == Blocks.field_150355_j || block == Blocks.field_150358_i) return WATER;
        if (block == Blocks.field_150353_l || block == Blocks.field_150356_k) return LAVA;
        for (Fluid fluid : FLUIDS.values()) if (fluid.getBlock() == block) return fluid;
        return null;
    }
}

/*
 * Decides whether an item stack paired with a block state is an accepted Thermal component. The
 * supports method first requires an ItemBlock whose item and block map to each other and whose
 * metadata (0-15) matches the state, then branches on the block's registry id. Foundation blocks
 * are checked by name, duct items against their duct definition's stack, and expansion blocks
 * against an enable flag and a rebuilt default tag. Reflective handles come from the public lookup
 * and are cached per class in ClassValue instances; any failure during lookup or invocation yields
 * false, except Errors that are not LinkageErrors, which propagate.
 */
package com.evmevel.machines;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

/**
 * Verifies exact (non-wildcard) item identities for Thermal machine
 * components. The registry name, damage, Item, Block and block state must
 * all match one another.
 */
public final class ThermalChipMaterials {

    /**
     * Registry names accepted without further checks for thermalfoundation blocks.
     */
    private static final Set<String> FOUNDATION = new HashSet<>(Arrays.asList(
        "glass", "glass_alloy", "ore", "ore_fluid", "rockwool",
        "storage", "storage_alloy", "storage_resource"
    ));

    /**
     * Registry names sharing the thermalexpansion check with STORAGE; expansion treats both sets
     * the same way.
     */
    private static final Set<String> MACHINES = new HashSet<>(Arrays.asList(
        "machine", "device", "dynamo", "light", "apparatus"
    ));

    private static final Set<String> STORAGE = new HashSet<>(Arrays.asList(
        "cache", "cell", "tank", "strongbox"
    ));

    /**
     * The public lookup reaches only public members, so every field and method found below must be
     * public.
     */
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.publicLookup();

    private ThermalChipMaterials() {}

    public static boolean supports(ItemStack stack, IBlockState state) {
        // Rejects any stack whose item is not an ItemBlock before the state is read.
        if (stack.func_190926_b() || !(stack.func_77973_b() instanceof ItemBlock)) return false;
        Block block = state.func_177230_c();
        ResourceLocation id = block.getRegistryName();
        int metadata = stack.func_77960_j();

        // Metadata must be a valid block-state value (0-15) that maps back to this exact state.
        if (id == null || metadata < 0 || metadata > 15
                || stack.func_77973_b() != Item.func_150898_a(block)
                || Block.func_149634_a(stack.func_77973_b()) != block
                || block.func_176201_c(state) != metadata) return false;

        // Each branch accepts only its own name set or class pair; any other registry id falls to
        // default and is rejected.
        switch (id.func_110624_b()) {
            case "thermalfoundation":
                // Foundation blocks also must not have a tile entity for this state, and the
                // func_77942_o check on the stack must be false.
                return FOUNDATION.contains(id.func_110623_a())
                    && !block.hasTileEntity(state) && !stack.func_77942_o();
            case "thermaldynamics":
                // Classes are compared by name so this code needs no compile-time link to the duct
                // classes; both the block and the item class must match.
                if (block.getClass().getName().equals("cofh.thermaldynamics.block.BlockDuct")
                    && stack.func_77973_b().getClass().getName()
                        .equals("cofh.thermaldynamics.block.ItemBlockDuct")) {
                    return duct(stack);
                }
                return false;
            case "thermalexpansion":
                // Name membership is tested first, so expansion's reflective work runs only for
                // known machine and storage names.
                return (MACHINES.contains(id.func_110623_a())
                        || STORAGE.contains(id.func_110623_a()))
                    && expansion(stack, block);
            default:
                return false;
        }
    }

    /**
     * Resolves the stack's duct type through its item, fetches that type's definition and compares
     * the stack with the definition's own stack using func_179545_c. If the func_77942_o check
     * fails the match is enough; otherwise the definition must be a DuctItem and the
     * NBTTagCompound must hold exactly one entry, DenseType, checked as type 1 and equal to 1 or
     * 2.
     */
    private static boolean duct(ItemStack stack) {
        try {
            DuctAccess access = DUCTS.get(stack.func_77973_b().getClass());
            int type = (int) access.id.invoke((Item) stack.func_77973_b(), stack);
            Object definition = access.get.invoke(type);
            ItemStack defaultStack = (ItemStack) access.stack.invoke(definition);
            if (!ItemStack.func_179545_c(stack, defaultStack)) return false;
            if (!stack.func_77942_o()) return true;

            NBTTagCompound tag = stack.func_77978_p();
            return access.itemDuct.isInstance(definition) && tag.func_150296_c().size() == 1
                && tag.func_150297_b("DenseType", 1)
                && (tag.func_74771_c("DenseType") == 1 || tag.func_74771_c("DenseType") == 2);
        } catch (Throwable failure) {
            return unavailable(failure);
        }
    }

    /**
     * Handles resolved once per duct item class, using that class's own loader so the TDDucts,
     * Duct and DuctItem names resolve beside it; forName is told not to initialize them.
     */
    private static final class DuctAccess {
        final MethodHandle id;
        final MethodHandle get;
        final MethodHandle stack;
        final Class<?> itemDuct;

        DuctAccess(Class<?> ductItem) throws ReflectiveOperationException {
            ClassLoader loader = ductItem.getClassLoader();
            Class<?> ducts = Class.forName(
                "cofh.thermaldynamics.duct.TDDucts", false, loader);
            Class<?> duct = Class.forName(
                "cofh.thermaldynamics.duct.Duct", false, loader);
            itemDuct = Class.forName(
                "cofh.thermaldynamics.duct.DuctItem", false, loader);
            id = LOOKUP.findVirtual(ductItem, "id",
                MethodType.methodType(int.class, ItemStack.class));
            get = LOOKUP.findStatic(ducts, "getDuct",
                MethodType.methodType(duct, int.class));
            stack = LOOKUP.findGetter(duct, "itemStack", ItemStack.class);
        }
    }

    /**
     * Caches one DuctAccess per item class; a reflective failure becomes an IllegalStateException,
     * which duct turns into false, and because ClassValue records no value on an exception the
     * lookup is tried again on the next call.
     */
    private static final ClassValue<DuctAccess> DUCTS =
        new ClassValue<DuctAccess>() {
            @Override
            protected DuctAccess computeValue(Class<?> type) {
                try {
                    return new DuctAccess(type);
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException(error);
                }
            }
        };

    /**
     * Caches the static enable getter per block class: a single boolean for classes in the storage
     * package, a boolean array indexed by metadata for the rest.
     */
    private static final ClassValue<MethodHandle> ENABLED =
        new ClassValue<MethodHandle>() {
            @Override
            protected MethodHandle computeValue(Class<?> block) {
                boolean storage = block.getName().startsWith(
                    "cofh.thermalexpansion.block.storage.");
                try {
                    return LOOKUP.findStaticGetter(block, "enable",
                        storage ? boolean.class : boolean[].class);
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException(error);
                }
            }
        };

    /**
     * Caches the item class's public setDefaultTag(ItemStack, int) handle, which returns an
     * ItemStack.
     */
    private static final ClassValue<MethodHandle> DEFAULT_TAG =
        new ClassValue<MethodHandle>() {
            @Override
            protected MethodHandle computeValue(Class<?> type) {
                try {
                    return LOOKUP.findVirtual(type, "setDefaultTag",
                        MethodType.methodType(ItemStack.class, ItemStack.class, int.class));
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException(error);
                }
            }
        };

    /**
     * Builds a fresh single-count stack with the same item and metadata, then lets setDefaultTag
     * fill it for the given level so the result can be compared with a player's stack.
     */
    static ItemStack factoryStack(ItemStack stack, int level) throws Throwable {
        ItemStack base = new ItemStack(stack.func_77973_b(), 1, stack.func_77960_j());
        return (ItemStack) DEFAULT_TAG.get(stack.func_77973_b().getClass())
            .invoke((Item) stack.func_77973_b(), base, level);
    }

    /**
     * A variant passes only if its enable flag is set: with an array, metadata 3 and length 3 is
     * rejected, as is any false slot; with a single boolean only metadata 0 and true pass.
     */
    private static boolean expansion(ItemStack stack, Block block) {
        int metadata = stack.func_77960_j();
        try {
            Object enabled = ENABLED.get(block.getClass()).invoke();
            if (enabled instanceof boolean[]) {
                boolean[] variants = (boolean[]) enabled;
                if (metadata >= variants.length || !variants[metadata]) return false;
            } else if (metadata != 0 || !Boolean.TRUE.equals(enabled)) {
                return false;
            }
            // Stacks for which func_77942_o is false are accepted at this point; the rest must
            // match a rebuilt stack.
            if (!stack.func_77942_o()) return true;

            // The Level value must lie in 0..4, and the whole stack must equal, by func_77970_a,
            // the factory stack for that level.
            int level = stack.func_77978_p().func_74771_c("Level");
            return level >= 0 && level <= 4
                && ItemStack.func_77970_a(stack, factoryStack(stack, level));
        } catch (Throwable failure) {
            return unavailable(failure);
        }
    }

    /**
     * Exceptions and LinkageErrors, such as a class missing at run time, mean the component is
     * simply not supported; other Errors are rethrown.
     */
    private static boolean unavailable(Throwable error) {
        if (error instanceof Error && !(error instanceof LinkageError)) {
            throw (Error) error;
        }
        return false;
    }
}

/*
 * Recognises Immersive Engineering tile entities by exact class name and works out the complete
 * set of positions an assembly occupies. BuildingBlockCompat and MekanismTankCompat are tried
 * first, then IE wooden posts and watermills. validate() uses that set to reject a snapshot that
 * cuts an assembly. rotate() rewrites direction-dependent NBT, and the toolbox helpers reach IE's
 * inventory by reflection. Every failed requirement surfaces as an IllegalArgumentException thrown
 * through require().
 */
package com.evmevel.vehicle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/** Checks and preserves multiblock assemblies of other mods, recognised by class name. */
public final class VehicleForeignCompat {
    /**
     * Joined to a simple name and compared with equals, so subclasses of these tile classes never
     * match.
     */
    private static final String IE = "blusunrize.immersiveengineering.common.blocks.";

    /**
     * A null tile gives false.
     */
    public static boolean type(TileEntity tile, String simpleName) {
        return tile != null
                && tile.getClass().getName().equals(IE + simpleName);
    }

    public static boolean toolbox(TileEntity tile) {
        return type(tile, "metal.TileEntityToolbox");
    }

    private static boolean post(TileEntity tile) { return type(tile, "wooden.TileEntityWoodenPost"); }
    private static boolean watermill(TileEntity tile) { return type(tile, "wooden.TileEntityWatermill"); }
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }
    /**
     * Serialises the tile into a fresh compound, so each call writes the tile again.
     */
    private static NBTTagCompound data(TileEntity tile) { return tile.func_189515_b(new NBTTagCompound()); }

    /**
     * Returns the first non-empty answer in order: building blocks, Mekanism tank parts or reactor
     * glass, then IE post or watermill. Any other position gives an empty set. Stored positions
     * pass through func_185334_h, and insertion order is kept.
     */
    public static Set<BlockPos> required(World world, BlockPos at) {
        Set<BlockPos> building = BuildingBlockCompat.required(world, at);
        if (!building.isEmpty()) return building;
        if (MekanismTankCompat.component(world.func_175625_s(at))
            || MekanismTankCompat.reactorGlass(world.func_175625_s(at))) {
            return MekanismTankCompat.required(world, at);
        }
        TileEntity tile = world.func_175625_s(at);
        if (!post(tile) && !watermill(tile)) return Collections.emptySet();
        NBTTagCompound tag = data(tile);
        Set<BlockPos> result = new LinkedHashSet<>();
        IBlockState state = world.func_180495_p(at);
        if (post(tile)) {
            // Only dummy values 0 to 3 (column members) and 5 to 8 (arms) are accepted. A column
            // member reaches the root through dummy alone; an arm goes through facing index dummy
            // minus 3 and then the fixed 3.
            int dummy = tag.func_74771_c("dummy");
            require((dummy >= 0 && dummy <= 3) || (dummy >= 5 && dummy <= 8), "Invalid IE post member");
            BlockPos root = dummy <= 3 ? at.func_177979_c(dummy)
                : at.func_177972_a(EnumFacing.func_82600_a(dummy - 3).func_176734_d()).func_177979_c(3);
            // The four column members must share at's exact block state and carry dummy 0, 1, 2
            // and 3 in order from the root.
            for (int i = 0; i < 4; i++) {
                check(world, root.func_177981_b(i), state, "wooden.TileEntityWoodenPost", "dummy", i, result);
            }
            // Every neighbour of the top member must be loaded even when no arm is there; only a
            // post whose dummy equals 3 plus that side's index joins the set.
            for (EnumFacing side : EnumFacing.field_176754_o) {
                BlockPos arm = root.func_177981_b(3).func_177972_a(side);
                require(world.func_175668_a(arm, false), "Load the complete IE post boundary");
                TileEntity other = world.func_175625_s(arm);
                if (post(other)
                    && data(other).func_74771_c("dummy") == 3 + side.func_176745_a()) {
                    check(world, arm, state, "wooden.TileEntityWoodenPost", "dummy",
                        3 + side.func_176745_a(), result);
                }
            }
            // Throws when at itself was not reached from the computed root, for example an arm
            // whose dummy does not point back to its column.
            require(result.contains(at), "Orphaned IE post arm");
        } else {
            // Each offset component must lie within ±2, and the facing's axis must pass
            // func_176722_c.
            int[] offset = tag.func_74759_k("offset");
            EnumFacing facing = EnumFacing.func_82600_a(tag.func_74762_e("facing"));
            require(offset.length == 2 && Math.abs(offset[0]) <= 2 && Math.abs(offset[1]) <= 2
                && facing.func_176740_k().func_176722_c(), "Invalid IE watermill link");
            // offset[0] runs along X when the facing axis is Z and along Z when it is X, while
            // offset[1] is vertical. For example, offset {1,-2} on the Z axis at (10,64,5) gives
            // root (9,66,5).
            BlockPos root = at.func_177982_a(facing.func_176740_k() == EnumFacing.Axis.Z ? -offset[0] : 0,
                -offset[1], facing.func_176740_k() == EnumFacing.Axis.X ? -offset[0] : 0);
            // This leaves 21 members. Each must be loaded, be a watermill with the same state and
            // facing, and store exactly {width, y} as its offset.
            for (int y = -2; y <= 2; y++) for (int width = -2; width <= 2; width++) {
                // The four corners of the 5x5 square are not part of the wheel.
                if (Math.abs(y) >= 2 && Math.abs(width) >= 2) continue;
                BlockPos member = root.func_177982_a(facing.func_176740_k() == EnumFacing.Axis.Z ? width : 0,
                    y, facing.func_176740_k() == EnumFacing.Axis.X ? width : 0);
                require(world.func_175668_a(member, false), "Load the complete IE watermill");
                TileEntity other = world.func_175625_s(member);
                require(watermill(other) && world.func_180495_p(member) == state,
                    "Include the complete IE watermill");
                NBTTagCompound value = data(other);
                require(value.func_74762_e("facing") == facing.func_176745_a()
                    && Arrays.equals(value.func_74759_k("offset"), new int[] { width, y }),
                    "Inconsistent IE watermill links");
                result.add(member.func_185334_h());
            }
            require(result.contains(at), "Orphaned IE watermill corner");
        }
        return result;
    }

    /**
     * Throws if the position is unloaded, has another tile class or block state, or holds a byte
     * under key that differs from expected.
     */
    private static void check(World world, BlockPos pos, IBlockState state, String type,
                              String key, int expected, Set<BlockPos> result) {
        require(world.func_175668_a(pos, false), "Load the complete IE post");
        TileEntity tile = world.func_175625_s(pos);
        require(type(tile, type) && world.func_180495_p(pos) == state
            && data(tile).func_74771_c(key) == expected,
            "Include the complete IE post and its arms");
        result.add(pos.func_185334_h());
    }

    /**
     * Each assembly is resolved once, because its members are skipped afterwards. Ordinary cells
     * yield empty sets, and any member missing from the snapshot throws.
     */
    public static void validate(VehicleStructure snapshot, VehicleWorld view) {
        Set<BlockPos> verified = new HashSet<>();
        for (VehicleStructure.Cell cell : snapshot.cells) {
            if (verified.contains(cell.pos)) continue;
            Set<BlockPos> members = required(view, cell.pos);
            for (BlockPos member : members) {
                require(snapshot.at(member) != null,
                    "Moving/copy volume cuts an IE assembly; include every native part");
            }
            verified.addAll(members);
        }
    }

    /**
     * Column posts keep their dummy; arms get 3 plus the rotated facing's index.
     */
    public static void rotate(TileEntity original, NBTTagCompound tag, Rotation rotation) {
        if (post(original)) {
            int dummy = tag.func_74771_c("dummy");
            if (dummy > 3) {
                require(dummy >= 5 && dummy <= 8, "Invalid IE post arm direction");
                tag.func_74774_a("dummy", (byte) (3
                    + rotation.func_185831_a(EnumFacing.func_82600_a(dummy - 3)).func_176745_a()));
            }
        }
        if (watermill(original)) {
            NBTTagCompound before = data(original);
            int[] offset = tag.func_74759_k("offset");
            require(offset.length == 2, "Invalid IE watermill offset");
            // The facing is read from the original tile, not from the tag being rewritten.
            EnumFacing facing = EnumFacing.func_82600_a(before.func_74762_e("facing"));
            // The ordinal is used as the count of clockwise quarter turns. A turn taken while the
            // facing lies on the X axis negates offset[0]; for example, {2,1} becomes {-2,1}.
            int turns = rotation.ordinal();
            for (int i = 0; i < turns; i++) {
                if (facing.func_176740_k() == EnumFacing.Axis.X) offset[0] = -offset[0];
                facing = Rotation.CLOCKWISE_90.func_185831_a(facing);
            }
            // The offset array has been changed in place and is written back into the tag.
            tag.func_74783_a("offset", offset);
        }
    }

    /**
     * False for the post member with dummy 0, for the watermill member at offset {0,0} or a
     * malformed offset, and for any other tile.
     */
    public static boolean materialDummy(TileEntity tile) {
        if (post(tile)) return data(tile).func_74771_c("dummy") != 0;
        if (watermill(tile)) {
            int[] p = data(tile).func_74759_k("offset");
            return p.length == 2 && (p[0] != 0 || p[1] != 0);
        }
        return false;
    }

    /** Reflective access avoids a compile-time dependency on Immersive Engineering. */
    @SuppressWarnings("unchecked")
    public static List<ItemStack> inventory(TileEntity tile) {
        // Gives null for non-toolboxes. Otherwise the list from getInventory must hold exactly 23
        // ItemStacks, and it is returned as received, which is the list clearDetachedInventory
        // writes into.
        if (!toolbox(tile)) return null;
        try {
            Object result = tile.getClass().getMethod("getInventory").invoke(tile);
            require(result instanceof List && ((List<?>) result).size() == 23,
                "Unsupported IE toolbox inventory");
            for (Object item : (List<?>) result) require(item instanceof ItemStack, "Invalid IE toolbox item");
            return (List<ItemStack>) result;
        } catch (ReflectiveOperationException failed) {
            throw new IllegalArgumentException("Cannot preserve IE toolbox inventory", failed);
        }
    }

    public static ItemStack toolboxMaterial(TileEntity tile, IBlockState state) {
        // A non-toolbox yields ItemStack.field_190927_a rather than an exception.
        if (!toolbox(tile)) return ItemStack.field_190927_a;
        try {
            ItemStack result = (ItemStack) tile.getClass()
                .getMethod("getTileDrop", EntityPlayer.class, IBlockState.class)
                .invoke(tile, null, state);
            require(result != null && !result.func_190926_b(), "Missing IE toolbox carrier item");
            IItemHandler contents = (IItemHandler) result.getCapability(
                CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null);
            List<ItemStack> stored = inventory(tile);
            // The carrier item's handler must have the same slot count as the inventory, and every
            // slot must match per func_77989_b before func_77946_l of the item is returned.
            require(contents != null && contents.getSlots() == stored.size(),
                "IE toolbox carrier cannot preserve all slots");
            for (int i = 0; i < stored.size(); i++) {
                require(ItemStack.func_77989_b(stored.get(i), contents.getStackInSlot(i)),
                    "IE toolbox carrier changes stored contents");
            }
            return result.func_77946_l();
        } catch (ReflectiveOperationException failed) {
            throw new IllegalArgumentException("Cannot preserve IE toolbox material item", failed);
        }
    }

    public static void clearDetachedInventory(TileEntity tile) {
        List<ItemStack> slots = inventory(tile);
        if (slots != null) {
            // Does nothing for non-toolboxes because inventory() returns null for them.
            for (int i = 0; i < slots.size(); i++) slots.set(i, ItemStack.field_190927_a);
        }
    }

    private VehicleForeignCompat() {}
}

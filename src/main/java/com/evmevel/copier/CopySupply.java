/*
 * Plans a reversible withdrawal of copy materials from the chest behind a Copy Controller without
 * touching the world during planning. prepare checks the chest and its neighbours and snapshots
 * each chest half as a cell with its tile data. It edits detached inventory copies rebuilt from
 * that data, runs MaterialWithdrawal over every slot against the needs, and records a second
 * snapshot holding the reduced contents. withdraw installs that second snapshot only while the
 * world still equals the first. refund reinstalls the first snapshot when the world equals either
 * one, and write/read carry both snapshots and the origin through NBT.
 */
package com.evmevel.copier;

import com.evmevel.copier.core.MaterialWithdrawal;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.BlockChest;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.ILockableContainer;
import net.minecraft.world.WorldServer;

/** Recoverable prepared material withdrawal accounting. */
public final class CopySupply {
    /**
     * Chest cells as found, with positions relative to origin; withdraw requires the world to
     * match this, and refund restores it.
     */
    public final VehicleStructure before;
    /**
     * The same cells and block states as before, with tile data taken from the detached
     * inventories after the withdrawal.
     */
    public final VehicleStructure after;
    /**
     * Componentwise minimum corner of the one or two chest positions; every cell position and
     * translated tile tag is relative to it.
     */
    public final BlockPos origin;

    private CopySupply(VehicleStructure before, VehicleStructure after, BlockPos origin) {
        this.before = before;
        this.after = after;
        this.origin = origin;
    }

    /**
     * One slot of a detached chest copy, with a working stack that is cut to its remaining count
     * and then written back into that copy.
     */
    private static final class Slot {
        final IInventory inventory;
        final int slot;
        ItemStack stack;

        Slot(IInventory inventory, int slot) {
            this.inventory = inventory;
            this.slot = slot;
            stack = inventory.func_70301_a(slot).func_77946_l();
        }
    }

    /**
     * Every refusal is an IllegalArgumentException carrying a player-facing message; on success
     * the world is unchanged and only the returned plan holds the edits.
     */
    public static CopySupply prepare(CopyControllerTile owner, EntityPlayerMP actor,
            List<CopyMaterials.Need> needs) {
        WorldServer world = (WorldServer) owner.func_145831_w();
        BlockPos back = owner.chest();
        // All six neighbours must pass this check, not just the chest position, because the
        // partner search below reads the four horizontal neighbours.
        for (EnumFacing side : EnumFacing.values()) {
            if (!world.func_175668_a(back.func_177972_a(side), false)) {
                throw new IllegalArgumentException("Load the material chest and its boundary first");
            }
        }
        TileEntity raw = world.func_175625_s(back);
        if (!(raw instanceof TileEntityChest)
                || !(world.func_180495_p(back).func_177230_c() instanceof BlockChest)) {
            throw new IllegalArgumentException("Place a material chest behind the Copy Controller");
        }
        // A null container from the chest block, or a failed check by the actor against it, both
        // end in the locked-or-obstructed refusal.
        ILockableContainer accessible = ((BlockChest) world.func_180495_p(back).func_177230_c())
                .func_180676_d(world, back);
        if (accessible == null || !actor.func_175146_a(accessible.func_174891_i())) {
            throw new IllegalArgumentException("The material chest is locked or obstructed");
        }
        List<BlockPos> positions = new ArrayList<>();
        positions.add(back);
        // A horizontal neighbour with the same block and a chest tile counts as a partner; two or
        // more partners push the list past 2 and are refused.
        for (EnumFacing side : EnumFacing.field_176754_o) {
            BlockPos at = back.func_177972_a(side);
            if (world.func_180495_p(at).func_177230_c() == world.func_180495_p(back).func_177230_c()
                    && world.func_175625_s(at) instanceof TileEntityChest) {
                positions.add(at);
            }
        }
        if (positions.size() > 2) {
            throw new IllegalArgumentException("Use a valid single or double material chest");
        }
        // Sorting fixes the order of cells, clones and slots, so slot indices given to
        // MaterialWithdrawal follow position order rather than neighbour scan order.
        Collections.sort(positions);
        BlockPos min = positions.get(0);
        // Example: halves at (10,64,5) and (11,64,5) give min (10,64,5), so the cells sit at
        // (0,0,0) and (1,0,0).
        for (BlockPos p : positions) {
            min = new BlockPos(Math.min(min.func_177958_n(), p.func_177958_n()),
                    Math.min(min.func_177956_o(), p.func_177956_o()),
                    Math.min(min.func_177952_p(), p.func_177952_p()));
        }
        List<VehicleStructure.Cell> old = new ArrayList<>();
        List<VehicleStructure.Cell> next = new ArrayList<>();
        List<Slot> slots = new ArrayList<>();
        Map<BlockPos, IInventory> clones = new LinkedHashMap<>();
        for (BlockPos p : positions) {
            VehicleService.permission(actor, p);
            TileEntity tile = world.func_175625_s(p);
            // Tile data is shifted by minus min so its saved coordinates are relative like the
            // cell positions; CopyWorld.prepare shifts it back by origin.
            NBTTagCompound tag = VehicleTileData.translated(tile.func_189515_b(new NBTTagCompound()),
                    BlockPos.field_177992_a.func_177973_b(min));
            old.add(new VehicleStructure.Cell(p.func_177973_b(min), world.func_180495_p(p), tag));
            // The detached tile is built from the relative tag with a null world, and all slot
            // edits happen on it instead of the live chest.
            TileEntity copy = TileEntity.func_190200_a(null, tag);
            // If the saved data does not rebuild into an inventory, slot contents could not be
            // recorded in the after snapshot, so the plan is refused.
            if (!(copy instanceof IInventory)) {
                throw new IllegalArgumentException("Material chest contents cannot be saved exactly");
            }
            IInventory inventory = (IInventory) copy;
            clones.put(p, inventory);
            for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
                slots.add(new Slot(inventory, slot));
            }
        }

        // Needs and slots become parallel arrays; the predicate tells MaterialWithdrawal which
        // slot may feed which need, and it returns each slot's leftover count.
        long[] required = new long[needs.size()];
        for (int i = 0; i < needs.size(); i++) {
            required[i] = needs.get(i).count;
        }
        int[] available = new int[slots.size()];
        for (int i = 0; i < slots.size(); i++) {
            available[i] = slots.get(i).stack.func_190916_E();
        }
        int[] remaining;
        try {
            remaining = MaterialWithdrawal.remaining(required, available,
                    (needIndex, slotIndex) -> CopyMaterials.satisfies(needs.get(needIndex),
                            slots.get(slotIndex).stack));
        } catch (MaterialWithdrawal.Missing missing) {
            // missing.need indexes the need list and missing.count is the shortfall shown; exact
            // needs are labelled as requiring matching item data.
            CopyMaterials.Need need = needs.get(missing.need);
            throw new IllegalArgumentException("Missing material: " + need.item.func_82833_r()
                    + " x " + missing.count
                    + (need.exact ? " (matching item data)" : " (empty block item)"));
        }
        // Example: a slot of 16 that supplies 10 comes back with remaining 6, so its working stack
        // is set to 6 before being written into the detached inventory.
        for (int i = 0; i < slots.size(); i++) {
            slots.get(i).stack.func_190920_e(remaining[i]);
        }
        for (Slot slot : slots) {
            slot.inventory.func_70299_a(slot.slot, slot.stack);
        }
        // Clones iterate in the sorted position order, and states are read from the world again,
        // so the after cells differ from before only in tile data.
        for (Map.Entry<BlockPos, IInventory> clone : clones.entrySet()) {
            TileEntity tile = (TileEntity) clone.getValue();
            next.add(new VehicleStructure.Cell(clone.getKey().func_177973_b(min),
                    world.func_180495_p(clone.getKey()),
                    tile.func_189515_b(new NBTTagCompound())));
        }
        return new CopySupply(VehicleStructure.display(old), VehicleStructure.display(next), min);
    }

    /**
     * Exact equality with before is the guard that nothing changed the chest between prepare and
     * this call.
     */
    public void validate(WorldServer world) {
        if (!before.matchesExact(world, origin)) {
            throw new IllegalArgumentException("The material chest changed; try the copy again");
        }
    }

    /**
     * Installs in frozen mode, then checks the world against after; a mismatch raises
     * IllegalStateException instead of the player-facing argument error.
     */
    public void withdraw(WorldServer world) {
        validate(world);
        CopyWorld.install(world, after, origin, CopyWorld.prepare(world, after, origin), true);
        if (!after.matchesExact(world, origin)) {
            throw new IllegalStateException("Material withdrawal could not be verified");
        }
    }

    /**
     * A world matching after means the withdrawal landed, and one matching before means
     * reinstalling rewrites the same cells; anything else throws before the world is touched.
     */
    public void refund(WorldServer world) {
        if (!after.matchesExact(world, origin) && !before.matchesExact(world, origin)) {
            throw new IllegalArgumentException("Material chest changed; recovery backup retained");
        }
        CopyWorld.install(world, before, origin, CopyWorld.prepare(world, before, origin), true);
    }

    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        // Origin is stored as one long under Origin, and read decodes it with the paired BlockPos
        // call; read assumes the three keys written here.
        tag.func_74772_a("Origin", origin.func_177986_g());
        tag.func_74782_a("Before", before.write());
        tag.func_74782_a("After", after.write());
        return tag;
    }

    public static CopySupply read(NBTTagCompound tag) {
        return new CopySupply(VehicleStructure.readDisplay(tag.func_74775_l("Before")),
                VehicleStructure.readDisplay(tag.func_74775_l("After")),
                BlockPos.func_177969_a(tag.func_74763_f("Origin")));
    }
}

/*
 * Takes construction materials from the single or double chest behind a copy controller, and can
 * put them back. prepare checks the actor and the chest blocks, captures each chest's full tile
 * tag as a before image, computes per-slot remaining counts with MaterialWithdrawal, and builds a
 * matching after image that differs only in its Items list. write and read persist both halves as
 * a receipt; read rechecks that the after half only removes or shrinks stacks. withdraw and refund
 * move the live chest to the after or before image through a lease, then require an exact tag
 * match. Methods that touch the level first require the server thread and loaded chunks.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.copier.core.MaterialWithdrawal;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.neoforge.transfer.NativeVanillaStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class NativeCopySupply {
    /**
     * A 1 MiB cap. It bounds each raw cell and the running total of before plus after tag sizes
     * across all chests, both in prepare and in read.
     */
    private static final int MAX_BYTES = 1048576;

    /**
     * One chest half. before and after are full tile images at the same position, and oldItems and
     * nextItems are slot-aligned lists that withdraw, refund and known compare against the live
     * chest slot by slot.
     */
    private record Chest(
            NativeRawCell before,
            NativeRawCell after,
            List<ItemStack> oldItems,
            List<ItemStack> nextItems
    ) {}

    private final List<Chest> chests;

    private NativeCopySupply(List<Chest> chests) {
        this.chests = List.copyOf(chests);
    }

    public List<BlockPos> positions() {
        return chests.stream().map(chest -> chest.before.pos).toList();
    }

    public List<NativeRawCell> before() {
        return chests.stream().map(Chest::before).toList();
    }

    public List<NativeRawCell> after() {
        return chests.stream().map(Chest::after).toList();
    }

    public static NativeCopySupply prepare(
            ServerLevel level,
            ServerPlayer actor,
            BlockPos back,
            List<NativeCopyMaterials.Need> needs
    ) {
        // Every side of the back position is checked as loaded, as well as the position itself, so
        // a double-chest partner in a neighbouring chunk is already known to be present before its
        // state is read.
        thread(level);
        if (actor.serverLevel() != level || !actor.isAlive() || actor.isSpectator()) {
            throw new IllegalArgumentException("Material actor unavailable");
        }
        for (Direction side : Direction.values()) {
            loaded(level, back.relative(side));
        }
        loaded(level, back);
        BlockState state = level.getBlockState(back);
        if (!(state.getBlock() instanceof ChestBlock chestBlock)
                || !(level.getBlockEntity(back) instanceof ChestBlockEntity)) {
            throw new IllegalArgumentException("Place a material chest behind the Copy Controller");
        }
        // With the override flag false, getContainer returns null when the chest cannot be opened
        // because it is blocked, so an obstructed chest is refused here rather than drained.
        if (ChestBlock.getContainer(chestBlock, state, level, back, false) == null) {
            throw new IllegalArgumentException("The material chest is obstructed");
        }
        List<BlockPos> positions = new ArrayList<>();
        positions.add(back.immutable());
        // For a double chest the partner is found through the connected direction.
        // NativeVanillaStorage.chestPartners must confirm that the two states really form a pair;
        // otherwise a half chest would be charged alone.
        if (state.getValue(BlockStateProperties.CHEST_TYPE) != ChestType.SINGLE) {
            BlockPos other = back.relative(ChestBlock.getConnectedDirection(state));
            loaded(level, other);
            BlockState partner = level.getBlockState(other);
            if (!NativeVanillaStorage.chestPartners(back, state, other, partner)) {
                throw new IllegalArgumentException("Complete the double material chest");
            }
            positions.add(other.immutable());
        }
        // Sorting fixes the chest order by position, whichever half sits behind the controller.
        // The flat slot list, the cursor below and the receipt's cell order all depend on this
        // order.
        positions.sort(Vec3i::compareTo);

        List<ChestBlockEntity> staged = new ArrayList<>();
        List<NativeRawCell> images = new ArrayList<>();
        List<ItemStack> slots = new ArrayList<>();
        for (BlockPos pos : positions) {
            loaded(level, pos);
            // Each half must be interactable and usable by the actor, not held by a ramp, a real
            // chest block entity, free of a pending loot table, and openable by the actor; a
            // failure on any half aborts the whole preparation.
            if (!level.mayInteract(actor, pos)
                    || !actor.mayUseItemAt(pos, Direction.UP, actor.getMainHandItem())
                    || NativeRampHeldOwners.blocked(level, pos)
                    || !(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)
                    || chest.getLootTable() != null
                    || !chest.canOpen(actor)) {
                throw new IllegalArgumentException("The material chest is locked, held or unavailable");
            }
            // The saved tag includes full metadata, so the before image can later be compared for
            // exact equality with the live chest's saved tag.
            CompoundTag raw = chest.saveWithFullMetadata(level.registryAccess());
            NativeRawCell image = new NativeRawCell(pos, level.getBlockState(pos), raw, MAX_BYTES);
            // Slot copies come from the block entity returned by staging the image, in sorted
            // chest order. For a double chest of 27 slots per half, the flat list holds indices 0
            // to 26 for the first half and 27 to 53 for the second.
            ChestBlockEntity clone = (ChestBlockEntity) image.stage(level,
                    NativeCopySupply::supported, CompoundTag::equals);
            images.add(image);
            staged.add(clone);
            for (int slot = 0; slot < clone.getContainerSize(); slot++) {
                slots.add(clone.getItem(slot).copy());
            }
        }

        long[] counts = new long[needs.size()];
        for (int n = 0; n < counts.length; n++) {
            counts[n] = needs.get(n).count;
        }
        int[] available = new int[slots.size()];
        for (int i = 0; i < slots.size(); i++) {
            available[i] = slots.get(i).getCount();
        }
        int[] remaining;
        try {
            // remaining[i] is the count left in flat slot i after every need is paid. An unpayable
            // need raises Missing, which is turned into a message naming the item and the count
            // reported.
            remaining = MaterialWithdrawal.remaining(counts, available,
                    (need, slot) -> NativeCopyMaterials.satisfies(needs.get(need), slots.get(slot)));
        } catch (MaterialWithdrawal.Missing missing) {
            throw new IllegalArgumentException("Missing material: "
                    + needs.get(missing.need).item().getHoverName().getString()
                    + " x " + missing.count);
        }

        List<Chest> result = new ArrayList<>();
        int cursor = 0;
        int bytes = 0;
        for (int c = 0; c < staged.size(); c++) {
            ChestBlockEntity clone = staged.get(c);
            List<ItemStack> oldItems = new ArrayList<>();
            NonNullList<ItemStack> nextItems =
                    NonNullList.withSize(clone.getContainerSize(), ItemStack.EMPTY);
            // The cursor continues across chests, so the second half of a double chest reads
            // remaining entries from where the first half stopped. A remaining value of 0 yields
            // an empty stack.
            for (int slot = 0; slot < clone.getContainerSize(); slot++, cursor++) {
                ItemStack old = slots.get(cursor);
                oldItems.add(old.copy());
                nextItems.set(slot, old.copyWithCount(remaining[cursor]));
            }
            NativeRawCell before = images.get(c);
            // The after tag starts from the before tag, and saveAllItems writes the Items list
            // into it. Every other key therefore stays identical, which read and known later
            // require.
            CompoundTag next = before.tile();
            ContainerHelper.saveAllItems(next, nextItems, level.registryAccess());
            NativeRawCell after = new NativeRawCell(before.pos, before.state, next, MAX_BYTES);
            // The after image goes through the same staging callbacks as the before image before
            // the receipt is built, so a failure stops preparation before anything is withdrawn.
            after.stage(level, NativeCopySupply::supported, CompoundTag::equals);
            // addExact throws on int overflow instead of wrapping. The bound covers the combined
            // before and after sizes of both halves, so a double chest shares one 1 MiB budget.
            bytes = Math.addExact(bytes, before.tile().sizeInBytes() + next.sizeInBytes());
            if (bytes > MAX_BYTES) {
                throw new IllegalArgumentException("Material chest snapshot byte bound");
            }
            result.add(new Chest(before, after, List.copyOf(oldItems), List.copyOf(nextItems)));
        }
        return new NativeCopySupply(result);
    }

    public CompoundTag write() {
        CompoundTag result = new CompoundTag();
        result.putInt("Schema", 1);
        // read uses the same limits, so any receipt this method writes can be read back.
        NativeTransferSnapshot.Limits limits =
                new NativeTransferSnapshot.Limits(2, MAX_BYTES, 2 * MAX_BYTES, 8 * MAX_BYTES);
        result.put("Before", new NativeTransferSnapshot(before(), limits).write());
        result.put("After", new NativeTransferSnapshot(after(), limits).write());
        return result;
    }

    public static NativeCopySupply read(HolderLookup.Provider registries, CompoundTag input) {
        // The tag must have exactly these three keys, Schema must be the int 1, and both halves
        // must be compounds; an extra or missing key rejects the receipt.
        if (!input.getAllKeys().equals(Set.of("Schema", "Before", "After"))
                || !input.contains("Schema", Tag.TAG_INT)
                || input.getInt("Schema") != 1
                || !input.contains("Before", Tag.TAG_COMPOUND)
                || !input.contains("After", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Material receipt schema");
        }
        NativeTransferSnapshot.Limits limits =
                new NativeTransferSnapshot.Limits(2, MAX_BYTES, 2 * MAX_BYTES, 8 * MAX_BYTES);
        var before = NativeTransferSnapshot.read(registries, input.getCompound("Before"), limits, state -> Map.of());
        var after = NativeTransferSnapshot.read(registries, input.getCompound("After"), limits, state -> Map.of());
        if (before.cells().size() != after.cells().size()) {
            throw new IllegalArgumentException("Material receipt half count");
        }
        List<Chest> result = new ArrayList<>();
        int bytes = 0;
        for (int c = 0; c < before.cells().size(); c++) {
            NativeRawCell old = before.cells().get(c);
            NativeRawCell next = after.cells().get(c);
            // Block states are compared by reference, so both halves must hold the same chest
            // state at the same position, paired by index.
            if (!old.pos.equals(next.pos) || old.state != next.state
                    || !(old.state.getBlock() instanceof ChestBlock)) {
                throw new IllegalArgumentException("Material receipt physical identity");
            }
            CompoundTag first = old.tile();
            CompoundTag second = next.tile();
            if (first == null || second == null
                    || first.contains("LootTable") || second.contains("LootTable")) {
                throw new IllegalArgumentException("Material receipt tile identity");
            }
            // With Items removed from both tags the rest must be equal, so a receipt can change
            // nothing but the chest contents.
            first.remove("Items");
            second.remove("Items");
            if (!first.equals(second)) {
                throw new IllegalArgumentException("Material receipt changed private chest metadata");
            }
            List<ItemStack> oldItems = readSlots(old.tile(), registries);
            List<ItemStack> nextItems = readSlots(next.tile(), registries);
            // Each non-empty after slot must hold the same item and components as the before slot,
            // with no larger count. For example, 64 stone to 10 stone passes, while 64 stone to 65
            // stone, or any stack in a slot that was empty, is rejected.
            for (int slot = 0; slot < oldItems.size(); slot++) {
                ItemStack oldStack = oldItems.get(slot);
                ItemStack nextStack = nextItems.get(slot);
                if (!nextStack.isEmpty() && (oldStack.isEmpty()
                        || !ItemStack.isSameItemSameComponents(oldStack, nextStack)
                        || nextStack.getCount() > oldStack.getCount())) {
                    throw new IllegalArgumentException("Material receipt invents or changes an item");
                }
            }
            bytes = Math.addExact(bytes, old.tile().sizeInBytes() + next.tile().sizeInBytes());
            if (bytes > MAX_BYTES) {
                throw new IllegalArgumentException("Material receipt byte bound");
            }
            result.add(new Chest(old, next, oldItems, nextItems));
        }
        return new NativeCopySupply(result);
    }

    /**
     * Parses a chest Items list into exactly 27 slots. It rejects a missing or over-long list,
     * non-compound entries, duplicate or out-of-range Slot bytes, empty stacks and stacks above
     * min(64, max stack size). Re-saving the parsed slots must reproduce the input list exactly,
     * so entry order and encoding must match what ContainerHelper writes.
     */
    private static List<ItemStack> readSlots(CompoundTag raw, HolderLookup.Provider registries) {
        if (!(raw.get("Items") instanceof ListTag list)
                || list.size() > 27
                || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Material chest item list");
        }
        NonNullList<ItemStack> result = NonNullList.withSize(27, ItemStack.EMPTY);
        boolean[] seen = new boolean[result.size()];
        NativeInventoryItems.Budget budget = new NativeInventoryItems.Budget();
        for (Tag value : list) {
            CompoundTag entry = (CompoundTag) value;
            if (!entry.contains("Slot", Tag.TAG_BYTE)) {
                throw new IllegalArgumentException("Material chest slot type");
            }
            // The mask reads the slot byte as unsigned, so a negative byte becomes 128 to 255 and
            // fails the range check instead of indexing backwards.
            int slot = entry.getByte("Slot") & 255;
            if (slot >= result.size() || seen[slot]) {
                throw new IllegalArgumentException("Material chest duplicate/out-of-range slot");
            }
            seen[slot] = true;
            CompoundTag item = entry.copy();
            item.remove("Slot");
            ItemStack stack = NativeInventoryItems.modern(item, registries, budget);
            if (stack.isEmpty() || stack.getCount() > Math.min(64, stack.getMaxStackSize())) {
                throw new IllegalArgumentException("Material chest stack count");
            }
            result.set(slot, stack.copy());
        }
        CompoundTag canonical = new CompoundTag();
        ContainerHelper.saveAllItems(canonical, result, registries);
        if (!canonical.get("Items").equals(list)) {
            throw new IllegalArgumentException("Noncanonical material chest items");
        }
        return List.copyOf(result);
    }

    /**
     * Tells whether a published cell value is this receipt's before image (true, a restore) or its
     * after image (false). A value at a receipt position that matches neither image, or a position
     * outside the receipt, throws.
     */
    boolean restoring(NativeRawCell target) {
        for (Chest chest : chests) {
            if (chest.before.pos.equals(target.pos)) {
                if (target.identical(chest.before)) {
                    return true;
                }
                if (target.identical(chest.after)) {
                    return false;
                }
                throw new IllegalArgumentException("Unknown material publication value");
            }
        }
        throw new IllegalArgumentException("Unknown material publication position");
    }

    /**
     * A receipt must hold one or two chests and include the back position. A single chest must
     * have the SINGLE type, and two chests must form a valid pair in both directions.
     */
    void validateBacking(BlockPos back) {
        if (chests.isEmpty() || chests.size() > 2 || !contains(back)) {
            throw new IllegalArgumentException("Material receipt is not behind this controller");
        }
        for (Chest chest : chests) {
            BlockState state = chest.before.state;
            ChestType type = state.getValue(BlockStateProperties.CHEST_TYPE);
            if (chests.size() == 1) {
                if (type != ChestType.SINGLE) {
                    throw new IllegalArgumentException("Incomplete material chest receipt");
                }
            } else {
                // Selects the other of the two chests by reference comparison.
                Chest partner = chests.get(chests.get(0) == chest ? 1 : 0);
                if (!NativeVanillaStorage.chestPartners(
                        chest.before.pos, state, partner.before.pos, partner.before.state
                )) {
                    throw new IllegalArgumentException("Invalid paired material chest receipt");
                }
            }
        }
    }

    public boolean contains(BlockPos pos) {
        return chests.stream().anyMatch(chest -> chest.before.pos.equals(pos));
    }

    /**
     * A matching position also runs known, so this throws rather than returns true when the live
     * chest's metadata or slots match neither image.
     */
    public boolean recognizes(ServerLevel level, BlockPos pos) {
        thread(level);
        for (Chest chest : chests) {
            if (chest.before.pos.equals(pos)) {
                known(level, chest);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves one chest toward its before image when refund is true, or its after image otherwise,
     * and then requires the full live tag to equal that image.
     */
    public void publishCell(ServerLevel level, NativeTransferHolds.Lease lease, BlockPos pos, boolean refund) {
        thread(level);
        for (Chest chest : chests) {
            if (chest.before.pos.equals(pos)) {
                change(level, lease, chest, refund);
                if (!matches(level, refund ? chest.before : chest.after)) {
                    throw new IllegalStateException("Material cell publication changed private data");
                }
                return;
            }
        }
        throw new IllegalArgumentException("Material cell is outside its receipt");
    }

    /**
     * Reruns the withdrawal on the before contents and requires every after slot to equal the
     * result in item, components and count. A receipt that takes more or less than the cost is
     * rejected.
     */
    public void validateCost(List<NativeCopyMaterials.Need> needs) {
        List<ItemStack> old = new ArrayList<>();
        List<ItemStack> next = new ArrayList<>();
        for (Chest chest : chests) {
            old.addAll(chest.oldItems);
            next.addAll(chest.nextItems);
        }
        long[] required = new long[needs.size()];
        int[] available = new int[old.size()];
        for (int i = 0; i < required.length; i++) {
            required[i] = needs.get(i).count;
        }
        for (int i = 0; i < available.length; i++) {
            available[i] = old.get(i).getCount();
        }
        int[] remaining = MaterialWithdrawal.remaining(required, available,
                (need, slot) -> NativeCopyMaterials.satisfies(needs.get(need), old.get(slot)));
        for (int i = 0; i < remaining.length; i++) {
            if (!ItemStack.matches(old.get(i).copyWithCount(remaining[i]), next.get(i))) {
                throw new IllegalArgumentException("Material receipt does not pay the exact construction cost");
            }
        }
    }

    /**
     * The live chest tags must equal the before images exactly, Items included. Any change since
     * preparation fails here.
     */
    public void validate(ServerLevel level) {
        thread(level);
        for (Chest chest : chests) {
            if (!matches(level, chest.before)) {
                throw new IllegalArgumentException("The material chest changed; try the copy again");
            }
        }
    }

    /**
     * validate runs first, so withdrawal starts only from an untouched chest. The exact
     * after-image check then catches any change made by slot-write callbacks.
     */
    public void withdraw(ServerLevel level, NativeTransferHolds.Lease lease) {
        validate(level);
        change(level, lease, false);
        for (Chest chest : chests) {
            if (!matches(level, chest.after)) {
                throw new IllegalStateException(
                        "Material withdrawal callback changed the chest; recovery retained"
                );
            }
        }
    }

    /**
     * There is no before-image check here. known accepts a slot at either its old or its next
     * contents, so a chest stopped partway through withdrawal can still be refunded.
     */
    public void refund(ServerLevel level, NativeTransferHolds.Lease lease) {
        change(level, lease, true);
        for (Chest chest : chests) {
            if (!matches(level, chest.before)) {
                throw new IllegalStateException(
                        "Material refund callback changed the chest; recovery retained"
                );
            }
        }
    }

    /**
     * Every chest passes known before any slot is written, so a mismatch in the second half throws
     * before the first half is modified.
     */
    private void change(ServerLevel level, NativeTransferHolds.Lease lease, boolean refund) {
        thread(level);
        for (Chest chest : chests) {
            known(level, chest);
        }
        for (Chest chest : chests) {
            change(level, lease, chest, refund);
        }
    }

    /**
     * The live tag without Items must equal the before tag without Items, and each slot must match
     * either its old or its next stack exactly; anything else means another source changed the
     * chest.
     */
    private static ChestBlockEntity known(ServerLevel level, Chest chest) {
        ChestBlockEntity tile = physical(level, chest);
        CompoundTag actual = tile.saveWithFullMetadata(level.registryAccess());
        CompoundTag own = actual.copy();
        own.remove("Items");
        CompoundTag expected = chest.before.tile();
        expected.remove("Items");
        if (!own.equals(expected)) {
            throw new IllegalStateException("Material chest metadata changed; recovery retained");
        }
        for (int slot = 0; slot < chest.oldItems.size(); slot++) {
            ItemStack current = tile.getItem(slot);
            if (!ItemStack.matches(current, chest.oldItems.get(slot))
                    && !ItemStack.matches(current, chest.nextItems.get(slot))) {
                throw new IllegalStateException("Material chest slot changed; recovery retained");
            }
        }
        return tile;
    }

    private static void change(
            ServerLevel level,
            NativeTransferHolds.Lease lease,
            Chest chest,
            boolean refund
    ) {
        ChestBlockEntity tile = known(level, chest);
        // Only slots that differ from the target are written through the lease, which receives a
        // copy of the current stack and the target stack.
        for (int slot = 0; slot < chest.oldItems.size(); slot++) {
            ItemStack target = (refund ? chest.oldItems : chest.nextItems).get(slot);
            if (!ItemStack.matches(tile.getItem(slot), target)) {
                lease.writeSlot(tile, slot, tile.getItem(slot).copy(), target);
            }
        }
    }

    /**
     * The live block state must be the same state instance, and the block entity must be exactly a
     * plain or trapped chest class.
     */
    private static ChestBlockEntity physical(ServerLevel level, Chest chest) {
        loaded(level, chest.before.pos);
        if (level.getBlockState(chest.before.pos) != chest.before.state
                || !(level.getBlockEntity(chest.before.pos) instanceof ChestBlockEntity tile)
                || !supported(tile)) {
            throw new IllegalStateException("Material chest identity changed; recovery retained");
        }
        return tile;
    }

    private static boolean supported(BlockEntity tile) {
        return tile.getClass() == ChestBlockEntity.class
                || tile.getClass() == TrappedChestBlockEntity.class;
    }

    /**
     * Requires the same state instance and a saved tag equal to the image's full tag, Items
     * included.
     */
    private static boolean matches(ServerLevel level, NativeRawCell image) {
        loaded(level, image.pos);
        return level.getBlockState(image.pos) == image.state
                && level.getBlockEntity(image.pos) instanceof ChestBlockEntity chest
                && chest.saveWithFullMetadata(level.registryAccess()).equals(image.tile());
    }

    private static void loaded(ServerLevel level, BlockPos pos) {
        // Block coordinates are shifted right by 4 to get chunk coordinates. getChunkNow returns
        // null for an unloaded chunk without loading it, so an unloaded chest is refused.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            throw new IllegalArgumentException("Load the material chest and boundary first");
        }
    }

    private static void thread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Material accounting requires its server thread");
        }
    }
}

/*
 * Keeps a nine-slot item buffer for the matter port and moves items through it on each transfer
 * tick. When pulling is on, it first draws items round-robin from neighbouring item handlers on
 * input sides, then pushes each slot's stack out through output sides, using the inherited
 * capacities and grants arrays together with allocate. Neighbours reach the buffer through one
 * Face handler per side, and each Face checks that side's input or output role and transferAllowed
 * before it touches the shared items list. Contents are saved as a "PortItems" list of slot and
 * item rows, and an older "Items" form is read only when no newer keys are present.
 */
package com.evmevel.neoforge.ports;

import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.ports.ResourcePortSettings;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public final class NativeMatterPortEntity extends NativeResourcePortEntity {
    public static final int SLOTS = 9;
    /**
     * NonNullList keeps empty slots as ItemStack.EMPTY, never null; room() caps each slot at 64 or
     * the item's max stack size, whichever is smaller.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /**
     * Built once in the constructor and indexed by Direction.get3DDataValue, so items(side) always
     * hands out the same handler for a given side.
     */
    private final IItemHandler[] faces = new IItemHandler[6];
    /**
     * Holds the next source slot to try on each side; writeContents does not save it, so it starts
     * at 0 again after a reload.
     */
    private final int[] pullCursors = new int[6];

    public NativeMatterPortEntity(BlockPos position, BlockState state) {
        super(position, state, NativePortKind.MATTER);
        for (int side = 0; side < 6; side++) faces[side] = new Face(side);
    }

    public ItemStack stored(int slot) {
        check(slot);
        // Returns a copy, so callers cannot change the buffer through the returned stack.
        return items.get(slot).copy();
    }

    public IItemHandler items(Direction side) {
        // Returning null hides the item capability entirely when the port is inert, when no side
        // is given, or when that face is disabled.
        if (inert() || side == null || settings().face(side.get3DDataValue()) == ResourcePortSettings.Face.DISABLED) return null;
        return faces[side.get3DDataValue()];
    }

    private static void check(int slot) {
        if (slot < 0 || slot >= SLOTS) throw new IllegalArgumentException("Invalid matter port slot");
    }

    @Override
    protected int storedUnits() {
        int total = 0;
        // Counts items rather than stacks, e.g. slots of 64 and 10 give 74.
        for (ItemStack stack : items) total += stack.getCount();
        return total;
    }

    @Override
    protected Object resolve(BlockPos position, Direction side) {
        return level.getCapability(Capabilities.ItemHandler.BLOCK, position, side);
    }

    @Override
    protected boolean compatible(Object capability, boolean input) {
        // The input flag is ignored; any handler that reports at least one slot counts as
        // compatible.
        return capability instanceof IItemHandler handler && handler.getSlots() > 0;
    }

    @Override
    protected int simulateCapacity(int side, int bound) {
        Object neighbor = neighbor(side);
        if (neighbor instanceof IItemHandler handler) {
            int total = 0;
            for (ItemStack stack : items) {
                // Once the running total reaches bound, later slots are skipped, e.g. with bound
                // 100 and two stacks of 64, at most 64 and then 36 are offered.
                if (stack.isEmpty() || total >= bound) continue;
                int amount = Math.min(stack.getCount(), bound - total);
                // Adds the part the neighbour would accept in simulation; the min guards against a
                // remainder larger than the offer.
                total += amount - Math.min(amount, ItemHandlerHelper.insertItem(handler, stack.copyWithCount(amount), true).getCount());
            }
            return total;
        }
        return 0;
    }

    private int room(int slot, ItemStack incoming) {
        ItemStack stored = items.get(slot);
        // For a stored stack of 10 of an item whose max stack is 16, the room is min(64,16) - 10 =
        // 6; a different item or different components gives 0.
        if (stored.isEmpty()) return Math.min(64, incoming.getMaxStackSize());
        return ItemStack.isSameItemSameComponents(stored, incoming) ? Math.max(0, Math.min(64, stored.getMaxStackSize()) - stored.getCount()) : 0;
    }

    private int room(ItemStack incoming) {
        int total = 0;
        for (int slot = 0; slot < SLOTS; slot++) total += room(slot, incoming);
        return total;
    }

    private int insert(int slot, ItemStack incoming, int limit, boolean commit) {
        // Clamps to the incoming count, to a non-negative limit and to the free room; with commit
        // false it only reports the amount.
        int amount = Math.min(Math.min(incoming.getCount(), Math.max(0, limit)), room(slot, incoming));
        if (commit && amount > 0) {
            ItemStack stored = items.get(slot);
            // A copy is stored, so later changes to the caller's stack do not reach the buffer.
            if (stored.isEmpty()) items.set(slot, incoming.copyWithCount(amount));
            else stored.grow(amount);
        }
        return amount;
    }

    private int insert(ItemStack incoming) {
        int remaining = incoming.getCount();
        // Fills slots in order 0 to 8, topping up matching stacks and empty slots as it meets
        // them, and returns how many items were placed.
        for (int slot = 0; slot < SLOTS && remaining > 0; slot++) remaining -= insert(slot, incoming, remaining, true);
        return incoming.getCount() - remaining;
    }

    @Override
    protected void transferTick() {
        if (settings().pullInputs) {
            for (int side = 0; side < 6; side++) {
                if (!input(side)) continue;
                Object neighbor = neighbor(side);
                if (!(neighbor instanceof IItemHandler source)) continue;
                int slots = Math.max(0, source.getSlots());
                if (slots == 0) continue;
                // Round-robin over the source's slots, resuming where the previous tick stopped.
                int cursor = pullCursors[side] % slots;
                // Visits at most 32 source slots per side per tick; a 54-slot source is covered
                // over two ticks.
                for (int attempts = 0; attempts < Math.min(32, slots); attempts++) {
                    int slot = cursor;
                    cursor = cursor + 1 == slots ? 0 : cursor + 1;
                    // A simulated extraction shows what the slot holds before anything is taken.
                    ItemStack preview = source.extractItem(slot, 64, true);
                    if (preview.isEmpty()) continue;
                    // Limited by the free room summed over all nine slots, so the real extraction
                    // asks only for what insert can take.
                    int accepted = Math.min(preview.getCount(), room(preview));
                    if (accepted <= 0) continue;
                    ItemStack extracted = source.extractItem(slot, accepted, false);
                    if (extracted.isEmpty()) continue;
                    int inserted = insert(extracted);
                    if (inserted < extracted.getCount()) {
                        // Any items that insert could not place are put back into the source.
                        ItemHandlerHelper.insertItem(source, extracted.copyWithCount(extracted.getCount() - inserted), false);
                    }
                    // Pulls are reported with false and pushes with true.
                    if (inserted > 0) transferred(side, inserted, false);
                }
                pullCursors[side] = cursor;
            }
        }
        for (int slot = 0; slot < SLOTS && availableOutput() > 0; slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) continue;
            // boundedOutput limits the amount offered to each side during the simulation.
            int portion = boundedOutput(stack.getCount());
            for (int side = 0; side < 6; side++) {
                // Reset on every side so a value left from the previous slot cannot reach
                // allocate.
                capacities[side] = 0;
                if (!output(side)) continue;
                Object neighbor = neighbor(side);
                if (neighbor instanceof IItemHandler handler) {
                    ItemStack remainder = ItemHandlerHelper.insertItem(handler, stack.copyWithCount(portion), true);
                    capacities[side] = portion - Math.min(portion, remainder.getCount());
                }
            }
            allocate(stack.getCount());
            for (int side = 0; side < 6; side++) {
                if (grants[side] <= 0 || stack.isEmpty()) continue;
                Object neighbor = neighbor(side);
                if (!(neighbor instanceof IItemHandler handler)) continue;
                // Recomputed from the current count because earlier sides in this loop may already
                // have shrunk the stack.
                int offered = (int) Math.min(grants[side], boundedOutput(stack.getCount()));
                if (offered <= 0) continue;
                ItemStack remainder = ItemHandlerHelper.insertItem(handler, stack.copyWithCount(offered), false);
                int moved = offered - Math.min(offered, remainder.getCount());
                if (moved > 0) {
                    stack.shrink(moved);
                    transferred(side, moved, true);
                }
            }
            // An emptied stack is replaced with the EMPTY constant.
            if (stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
        }
    }

    @Override
    protected void writeContents(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < SLOTS; slot++) {
            // Only occupied slots are written, each with an int Slot and the saved item.
            if (items.get(slot).isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", slot);
            entry.put("Item", items.get(slot).save(registries));
            list.add(entry);
        }
        tag.put("PortItems", list);
    }

    @Override
    protected void readContents(CompoundTag tag, HolderLookup.Provider registries) {
        // Cleared first, so any slot without a row ends up empty.
        items.clear();
        // Legacy "Items" list with byte slots; only accepted when no newer data is present.
        if (tag.contains("Items")) {
            // The legacy list is rejected when newer keys are present, when it has more than nine
            // rows, or when its entries are not compounds.
            if (tag.contains("NativePortSchema") || tag.contains("PortItems") || !(tag.get("Items") instanceof ListTag list) || list.size() > SLOTS || (!list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND)) throw new IllegalArgumentException("Conflicting legacy matter port ownership");
            boolean[] seen = new boolean[SLOTS]; NativeInventoryItems.Budget budget = new NativeInventoryItems.Budget();
            // Each row needs a byte Slot, read unsigned and range-checked, and each slot may
            // appear once; every row draws on one Budget, and stacks over the slot cap are
            // rejected.
            for (Tag value : list) { CompoundTag entry = (CompoundTag) value; if (!entry.contains("Slot", Tag.TAG_BYTE) ) throw new IllegalArgumentException("Invalid legacy matter slot"); int slot = entry.getByte("Slot") & 255; check(slot); if (seen[slot]) throw new IllegalArgumentException("Duplicate legacy matter slot"); seen[slot] = true; ItemStack stack = NativeInventoryItems.legacy(entry, registries, budget); if (stack.getCount() > Math.min(64, stack.getMaxStackSize())) throw new IllegalArgumentException("Oversized legacy matter stack"); items.set(slot, stack); }
            return;
        }
        // With neither key present, the port loads empty.
        if (!tag.contains("PortItems")) return;
        if (!(tag.get("PortItems") instanceof ListTag list) || list.size() > SLOTS || (!list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND)) throw new IllegalArgumentException("Invalid matter port inventory");
        boolean[] seen = new boolean[SLOTS]; NativeInventoryItems.Budget budget = new NativeInventoryItems.Budget();
        for (Tag value : list) {
            CompoundTag entry = (CompoundTag) value;
            // Each row must have exactly the keys Slot and Item, with the right tag types.
            if (!entry.getAllKeys().equals(Set.of("Slot", "Item")) || !entry.contains("Slot", Tag.TAG_INT) || !entry.contains("Item", Tag.TAG_COMPOUND)) throw new IllegalArgumentException("Invalid matter port inventory row");
            int slot = entry.getInt("Slot"); check(slot); if (seen[slot]) throw new IllegalArgumentException("Duplicate matter port slot"); seen[slot] = true;
            ItemStack stack = NativeInventoryItems.modern(entry.getCompound("Item"), registries, budget);
            // Unlike the legacy path, an empty stack here counts as an error.
            if (stack.isEmpty() || stack.getCount() > Math.min(64, stack.getMaxStackSize())) throw new IllegalArgumentException("Invalid matter port stack"); items.set(slot, stack);
        }
    }

    private final class Face implements IItemHandler {
        final int side;
        Face(int side) { this.side = side; }
        @Override public int getSlots() { return SLOTS; }
        @Override public ItemStack getStackInSlot(int slot) { return stored(slot); }
        @Override public int getSlotLimit(int slot) { check(slot); return 64; }
        /**
         * True only on input sides and only when the slot has room for this stack.
         */
        @Override public boolean isItemValid(int slot, ItemStack stack) { check(slot); return input(side) && room(slot, stack) > 0; }
        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            check(slot);
            // A refused insert returns the caller's stack itself, not a copy.
            if (stack.isEmpty() || !input(side) || !transferAllowed()) return stack;
            int amount = insert(slot, stack, stack.getCount(), !simulate);
            if (!simulate && amount > 0) transferred(side, amount, false);
            return stack.copyWithCount(stack.getCount() - amount);
        }
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            check(slot);
            if (amount <= 0 || !output(side) || !transferAllowed()) return ItemStack.EMPTY;
            ItemStack stored = items.get(slot);
            if (stored.isEmpty()) return ItemStack.EMPTY;
            // Limited by the stored count and by boundedOutput for this side.
            int moved = Math.min(stored.getCount(), boundedOutput(side, amount));
            ItemStack result = stored.copyWithCount(moved);
            if (!simulate && moved > 0) {
                stored.shrink(moved);
                // An emptied slot goes back to EMPTY so later room checks treat it as free.
                if (stored.isEmpty()) items.set(slot, ItemStack.EMPTY);
                transferred(side, moved, true);
            }
            return result;
        }
    }
}

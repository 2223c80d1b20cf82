/*
 * Buffers items in nine slots, each capped at 64 and at the item's own stack limit, and exposes
 * them through six per-side Face handlers. Each transferTick pulls round-robin from input sides,
 * resuming at a per-side cursor, and returns to the source anything that did not fit. It then
 * pushes slot by slot to output sides through capacities, allocate and grants. The items list is
 * the shared state that both the tick and the Face handlers change, and it is saved as an Items
 * list that is checked slot by slot on load.
 */
package com.evmevel.ports;

import com.evmevel.vehicle.VehicleResources;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.inventory.ItemStackHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.NonNullList;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

public final class MatterPortTile extends ResourcePortTile {
    public static final int SLOTS = 9;
    /**
     * Empty slots hold ItemStack.field_190927_a, the same value portion returns for non-positive
     * amounts, never null.
     */
    private final NonNullList<ItemStack> items = NonNullList.func_191197_a(SLOTS, ItemStack.field_190927_a);
    private final IItemHandler[] faces = new IItemHandler[6];
    /**
     * Records the next source slot to try for each side so pulling resumes where it left off. It
     * is not written by writeContents, so it starts at 0 on a new instance.
     */
    private final int[] pullCursors = new int[6];

    public MatterPortTile() { for (int i = 0; i < 6; i++) faces[i] = new Face(i); }
    /**
     * Returns a copy, and throws for slots outside 0..8.
     */
    public ItemStack stored(int slot) { checkSlot(slot); return items.get(slot).func_77946_l(); }
    /**
     * Spreads the stack over the slots in order and returns how many were stored. The caller's
     * stack itself keeps its count.
     */
    public int returnCarriedItems(ItemStack stack) {
        if (stack.func_190926_b() || !VehicleResources.live(this)) return 0;
        int inserted = insert(stack); if (inserted > 0) func_70296_d(); return inserted;
    }
    @Override protected int storedUnits() { int total = 0; for (ItemStack stack : items) total += stack.func_190916_E(); return total; }
    /**
     * Walks the slots, simulating an insert of each stack up to the budget that remains. For
     * example, with maximum 100 and two slots of 64, it offers 64 and then 36, and adds up what
     * the neighbour would take.
     */
    @Override protected int simulateOutputCapacity(int side, int maximum) {
        Object raw = neighbor(side); if (!(raw instanceof IItemHandler)) return 0;
        int total = 0;
        for (ItemStack stack : items) if (!stack.func_190926_b() && total < maximum) {
            int offer = Math.min(stack.func_190916_E(), maximum - total);
            ItemStack remainder = ItemHandlerHelper.insertItem((IItemHandler)raw, portion(stack, offer), true);
            total += offer - Math.min(offer, remainder.func_190916_E());
        }
        return total;
    }
    private static void checkSlot(int slot) { if (slot < 0 || slot >= SLOTS) throw new IllegalArgumentException("Invalid matter port slot"); }
    private static boolean same(ItemStack a, ItemStack b) { return ItemStack.func_179545_c(a,b) && ItemStack.func_77970_a(a,b); }
    private static ItemStack portion(ItemStack stack, int amount) { if (amount <= 0) return ItemStack.field_190927_a; ItemStack part = stack.func_77946_l(); part.func_190920_e(amount); return part; }
    /**
     * An empty slot can take up to min(64, the item's limit), and a matching stack can take the
     * rest of that limit. Any other item gets 0. For example, 10 of a 16-limit item leaves room
     * for 6.
     */
    private int room(int slot, ItemStack stack) {
        ItemStack current = items.get(slot);
        return current.func_190926_b() ? Math.min(64, stack.func_77976_d())
            : same(current, stack) ? Math.max(0, Math.min(64, current.func_77976_d()) - current.func_190916_E()) : 0;
    }
    /**
     * The count is bounded by the stack, by max (negative counts as 0) and by room. With commit
     * false it only computes. An empty slot receives a copy, so the caller's stack is never
     * stored.
     */
    private int insert(int slot, ItemStack stack, int max, boolean commit) {
        int count = Math.min(Math.min(stack.func_190916_E(), Math.max(0, max)), room(slot, stack));
        if (commit && count > 0) {
            ItemStack current = items.get(slot);
            if (current.func_190926_b()) items.set(slot, portion(stack, count)); else current.func_190917_f(count);
        }
        return count;
    }
    /**
     * Total room across all slots; the pull phase uses it so it extracts no more than can be
     * stored.
     */
    private int room(ItemStack stack) { int total = 0; for (int i = 0; i < SLOTS; i++) total += room(i, stack); return total; }
    /**
     * Merges into matching stacks and empty slots from slot 0 upward and returns the count placed.
     */
    private int insert(ItemStack stack) {
        int left = stack.func_190916_E();
        for (int i = 0; i < SLOTS && left > 0; i++) left -= insert(i, stack, left, true);
        return stack.func_190916_E() - left;
    }
    /**
     * Inside a VehicleWorld the neighbour comes from VehicleResources.endpoint; otherwise from
     * ResourcePortConnections.itemHandler.
     */
    @Override protected Object findHandler(TileEntity tile, EnumFacing side) {
        return field_145850_b instanceof VehicleWorld
            ? VehicleResources.endpoint(tile, side, CapabilityItemHandler.ITEM_HANDLER_CAPABILITY)
            : ResourcePortConnections.itemHandler(tile, side);
    }
    /**
     * Direction is ignored here: any item handler with at least one slot qualifies.
     */
    @Override protected boolean compatible(Object handler, boolean receiving) { return handler instanceof IItemHandler && ((IItemHandler)handler).getSlots() > 0; }
    @Override protected void transferTick() {
        if (settings().pullInputs) for (int side = 0; side < 6; side++) if (input(side)) {
            Object raw = neighbor(side); if (!(raw instanceof IItemHandler)) continue;
            IItemHandler source = (IItemHandler)raw; int slots = Math.max(0, source.getSlots()); if (slots == 0) continue;
            // Round-robin over the source's slots, at most 32 per tick
            int cursor = pullCursors[side] % slots;
            // Tries at most min(32, slots) slots per side per tick, and the cursor advances even
            // past empty slots. For example, with 40 slots and the cursor at 30, it tries 30..39
            // and then 0..21, and saves 22.
            for (int attempt = 0; attempt < Math.min(32, slots); attempt++) {
                int slot = cursor; cursor = cursor + 1 == slots ? 0 : cursor + 1;
                ItemStack offer = source.extractItem(slot, 64, true); if (offer.func_190926_b()) continue;
                int count = Math.min(offer.func_190916_E(), room(offer)); if (count <= 0) continue;
                ItemStack received = source.extractItem(slot, count, false);
                if (received.func_190926_b()) continue;
                // Whatever the buffer did not take, for instance an item that differs from what
                // the simulation showed, is inserted back into the source.
                int accepted = insert(received);
                if (accepted < received.func_190916_E())
                    ItemHandlerHelper.insertItem(source, portion(received, received.func_190916_E() - accepted), false);
                if (accepted > 0) transferred(side, accepted, false);
            }
            pullCursors[side] = cursor;
        }
        // Each slot is pushed on its own, and the loop stops once availableOutput reaches zero.
        for (int slot = 0; slot < SLOTS && availableOutput() > 0L; slot++) {
            ItemStack stack = items.get(slot); if (stack.func_190926_b()) continue;
            int offer = boundedOutput(stack.func_190916_E());
            for (int side = 0; side < 6; side++) {
                // Reset per slot so stale values from the previous slot do not reach allocate.
                capacities[side] = 0L;
                if (!output(side)) continue;
                Object raw = neighbor(side);
                if (raw instanceof IItemHandler) {
                    ItemStack remainder = ItemHandlerHelper.insertItem((IItemHandler)raw, portion(stack, offer), true);
                    capacities[side] = offer - Math.min(offer, remainder.func_190916_E());
                }
            }
            // allocate works from this slot's capacities, and grants is then read per side.
            allocate(stack.func_190916_E());
            for (int side = 0; side < 6; side++) if (grants[side] > 0L && !stack.func_190926_b()) {
                Object raw = neighbor(side); if (!(raw instanceof IItemHandler)) continue;
                // Re-bounded against the current count, because earlier sides have already shrunk
                // the stack.
                int count = (int)Math.min(grants[side], boundedOutput(stack.func_190916_E())); if (count <= 0) continue;
                ItemStack remainder = ItemHandlerHelper.insertItem((IItemHandler)raw, portion(stack, count), false);
                int accepted = count - Math.min(count, remainder.func_190916_E());
                if (accepted > 0) { stack.func_190918_g(accepted); transferred(side, accepted, true); }
            }
            // Puts the empty constant back once the stack is used up.
            if (stack.func_190926_b()) items.set(slot, ItemStack.field_190927_a);
        }
    }
    @Override protected void writeContents(NBTTagCompound tag) { ItemStackHelper.func_191282_a(tag, items); }
    @Override protected void readContents(NBTTagCompound tag) {
        // Tags holding another port type's keys are refused. The slots are cleared first, so a tag
        // without Items loads as empty.
        if (tag.func_74764_b("PortEnergy") || tag.func_74764_b("PortFluid")) throw new IllegalArgumentException("Mixed matter port resource owners");
        items.clear();
        if (!tag.func_74764_b("Items")) return;
        // The Items entry must be a list (type 9) of at most SLOTS compound (type 10) rows.
        if (!tag.func_150297_b("Items", 9)) throw new IllegalArgumentException("Invalid saved matter port inventory");
        NBTTagList rows = (NBTTagList)tag.func_74781_a("Items");
        if (rows.func_74745_c() > SLOTS || (rows.func_74745_c() > 0 && rows.func_150303_d() != 10))
            throw new IllegalArgumentException("Invalid saved matter port inventory");
        boolean[] seen = new boolean[SLOTS];
        for (int index = 0; index < rows.func_74745_c(); index++) {
            NBTTagCompound row = rows.func_150305_b(index);
            if (!row.func_150297_b("Slot", 1)) throw new IllegalArgumentException("Invalid saved matter port slot");
            // Reads the byte as unsigned, so a byte of -1 becomes 255 and is then rejected by
            // checkSlot.
            int slot = row.func_74771_c("Slot") & 255; checkSlot(slot);
            if (seen[slot]) throw new IllegalArgumentException("Duplicate saved matter port slot");
            seen[slot] = true;
            ItemStack stack = new ItemStack(row);
            // A copy of the row without Slot is compared against a fresh write of the decoded
            // stack. The count must also be within 64 and the item's limit.
            NBTTagCompound raw = row.func_74737_b(); raw.func_82580_o("Slot");
            // Reject stacks that do not survive a write/read round trip unchanged
            if (stack.func_190926_b() || stack.func_190916_E() > Math.min(64, stack.func_77976_d())
                || !stack.func_77955_b(new NBTTagCompound()).equals(raw))
                throw new IllegalArgumentException("Unknown saved matter port stack");
            items.set(slot, stack);
        }
    }
    /**
     * A null facing yields false, so getCapability never indexes faces with null. A disabled face
     * or an inert port hides the handler.
     */
    @Override public boolean hasCapability(Capability<?> capability, EnumFacing facing) {
        return capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY
            ? !inert() && facing != null && settings().face(facing.func_176745_a()) != ResourcePortSettings.Face.DISABLED
            : super.hasCapability(capability, facing);
    }
    @SuppressWarnings("unchecked") @Override public <T> T getCapability(Capability<T> capability, EnumFacing facing) {
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY)
            return hasCapability(capability, facing)
                ? (T)CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(faces[facing.func_176745_a()]) : null;
        return super.getCapability(capability, facing);
    }

    private final class Face implements IItemHandler {
        final int side; Face(int side) { this.side = side; }
        @Override public int getSlots() { return SLOTS; }
        @Override public ItemStack getStackInSlot(int slot) { return stored(slot); }
        /**
         * A rejected insert returns the stack as it was; otherwise it returns the part that did
         * not fit. For example, a slot holding 60 of a 64-limit item takes 4 of 10 and returns 6.
         */
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            checkSlot(slot);
            if (stack.func_190926_b() || !input(side) || !transferAllowed()) return stack;
            int accepted = insert(slot, stack, stack.func_190916_E(), !simulate);
            if (!simulate && accepted > 0) transferred(side, accepted, false);
            return portion(stack, stack.func_190916_E() - accepted);
        }
        /**
         * The extract is bounded by boundedOutput for this side. A real extract shrinks the stored
         * stack in place and resets the slot once it is empty.
         */
        @Override public ItemStack extractItem(int slot, int max, boolean simulate) {
            checkSlot(slot);
            if (max <= 0 || !output(side) || !transferAllowed()) return ItemStack.field_190927_a;
            ItemStack stack = items.get(slot); if (stack.func_190926_b()) return ItemStack.field_190927_a;
            int count = Math.min(stack.func_190916_E(), boundedOutput(side, max));
            ItemStack result = portion(stack, count);
            if (!simulate && count > 0) { stack.func_190918_g(count); if (stack.func_190926_b()) items.set(slot, ItemStack.field_190927_a); transferred(side, count, true); }
            return result;
        }
        /**
         * Always reports 64; room applies the item's own, possibly lower, limit on insert.
         */
        @Override public int getSlotLimit(int slot) { checkSlot(slot); return 64; }
    }
}

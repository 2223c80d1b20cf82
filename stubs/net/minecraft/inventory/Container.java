// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

public abstract class Container {
    public NonNullList<ItemStack> field_75153_a = NonNullList.func_191196_a();
    public List<Slot> field_75151_b = new ArrayList<>();
    public int field_75152_c;
    public List<IContainerListener> field_75149_d = new ArrayList<>();

    protected Slot func_75146_a(Slot slot) {
        slot.field_75222_d = field_75151_b.size();
        field_75151_b.add(slot);
        field_75153_a.add(ItemStack.field_190927_a);
        return slot;
    }
    public void func_75132_a(IContainerListener listener) {
        if (field_75149_d.contains(listener)) throw new IllegalArgumentException("Listener already listening");
        field_75149_d.add(listener);
        listener.func_71110_a(this, func_75138_a());
        func_75142_b();
    }
    public void func_82847_b(IContainerListener listener) { field_75149_d.remove(listener); }
    public NonNullList<ItemStack> func_75138_a() {
        NonNullList<ItemStack> out = NonNullList.func_191196_a();
        for (Slot s : field_75151_b) out.add(s.func_75211_c());
        return out;
    }
    public void func_75142_b() {
        for (int i = 0; i < field_75151_b.size(); i++) {
            ItemStack now = field_75151_b.get(i).func_75211_c(), known = field_75153_a.get(i);
            if (!ItemStack.func_77989_b(known, now)) {
                known = now.func_190926_b() ? ItemStack.field_190927_a : now.func_77946_l();
                field_75153_a.set(i, known);
                for (IContainerListener l : new ArrayList<>(field_75149_d)) l.func_71111_a(this, i, known);
            }
        }
    }
    public boolean func_75140_a(EntityPlayer player, int id) { return false; }
    public Slot func_75147_a(IInventory inventory, int index) {
        for (Slot s : field_75151_b) if (s.func_75217_a(inventory, index)) return s;
        return null;
    }
    public Slot func_75139_a(int index) { return field_75151_b.get(index); }
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        Slot slot = field_75151_b.get(index);
        return slot != null ? slot.func_75211_c() : ItemStack.field_190927_a;
    }
    /**
     * Only PICKUP, QUICK_MOVE, SWAP, CLONE and THROW are handled here. A QUICK_CRAFT drag or a
     * PICKUP_ALL double-click changes nothing and returns the empty stack, whereas in the game
     * these spread or gather the items.
     */
    public ItemStack func_184996_a(int slotId, int button, ClickType type, EntityPlayer player) {
        InventoryPlayer inv = player.field_71071_by;
        ItemStack result = ItemStack.field_190927_a;
        if (type == ClickType.PICKUP && (button == 0 || button == 1)) {
            if (slotId == -999) {
                if (!inv.func_70445_o().func_190926_b()) {
                    if (button == 0) { player.func_71019_a(inv.func_70445_o(), true); inv.func_70437_b(ItemStack.field_190927_a); }
                    else player.func_71019_a(inv.func_70445_o().func_77979_a(1), true);
                }
                return result;
            }
            if (slotId < 0) return result;
            Slot slot = field_75151_b.get(slotId);
            if (slot == null) return result;
            ItemStack inSlot = slot.func_75211_c(), held = inv.func_70445_o();
            if (!inSlot.func_190926_b()) result = inSlot.func_77946_l();
            if (inSlot.func_190926_b()) {
                if (!held.func_190926_b() && slot.func_75214_a(held)) {
                    int n = button == 0 ? held.func_190916_E() : 1;
                    n = Math.min(n, slot.func_178170_b(held));
                    slot.func_75215_d(held.func_77979_a(n));
                }
            } else if (slot.func_82869_a(player)) {
                if (held.func_190926_b()) {
                    int n = button == 0 ? inSlot.func_190916_E() : (inSlot.func_190916_E() + 1) / 2;
                    ItemStack taken = slot.func_75209_a(n);
                    inv.func_70437_b(taken);
                    if (inSlot.func_190926_b() || slot.func_75211_c().func_190926_b()) slot.func_75215_d(ItemStack.field_190927_a);
                    slot.func_190901_a(player, inv.func_70445_o());
                } else if (slot.func_75214_a(held)) {
                    if (sameItem(inSlot, held)) {
                        int n = Math.min(button == 0 ? held.func_190916_E() : 1, slot.func_178170_b(held) - inSlot.func_190916_E());
                        if (n > 0) { held.func_190918_g(n); inSlot.func_190917_f(n); slot.func_75218_e(); }
                    } else if (held.func_190916_E() <= slot.func_178170_b(held)) {
                        slot.func_75215_d(held); inv.func_70437_b(inSlot);
                    }
                } else if (sameItem(inSlot, held) && held.func_77976_d() > 1) {
                    int n = inSlot.func_190916_E();
                    if (n + held.func_190916_E() <= held.func_77976_d()) {
                        held.func_190917_f(n);
                        ItemStack taken = slot.func_75209_a(n);
                        if (taken.func_190926_b() || slot.func_75211_c().func_190926_b()) slot.func_75215_d(ItemStack.field_190927_a);
                        slot.func_190901_a(player, inv.func_70445_o());
                    }
                }
            }
            slot.func_75218_e();
        } else if (type == ClickType.QUICK_MOVE && (button == 0 || button == 1)) {
            if (slotId < 0) return result;
            Slot slot = field_75151_b.get(slotId);
            if (slot == null || !slot.func_82869_a(player)) return result;
            ItemStack moved = func_82846_b(player, slotId);
            // The cap of 4096 steps has no counterpart in the game, which repeats the shift-click
            // transfer for as long as the same item stays in the slot.
            for (int guard = 0; guard < 4096 && !moved.func_190926_b() && ItemStack.func_179545_c(slot.func_75211_c(), moved); guard++) {
                result = moved.func_77946_l();
                moved = func_82846_b(player, slotId);
            }
            if (!moved.func_190926_b()) result = moved.func_77946_l();
        } else if (type == ClickType.SWAP && button >= 0 && button < 9) {
            Slot slot = field_75151_b.get(slotId);
            ItemStack hot = inv.func_70301_a(button), inSlot = slot.func_75211_c();
            if (hot.func_190926_b() && inSlot.func_190926_b()) return result;
            // Neither path checks the slot's stack limit, so the whole hotbar stack goes in,
            // whereas the game places only up to that limit.
            if (hot.func_190926_b() ? slot.func_82869_a(player) : slot.func_75214_a(hot) && (inSlot.func_190926_b() || slot.func_82869_a(player))) {
                inv.func_70299_a(button, inSlot.func_77946_l());
                if (!inSlot.func_190926_b()) slot.func_190901_a(player, inSlot);
                slot.func_75215_d(hot);
            }
        } else if (type == ClickType.CLONE && player.field_71075_bZ.field_75098_d && inv.func_70445_o().func_190926_b() && slotId >= 0) {
            ItemStack inSlot = field_75151_b.get(slotId).func_75211_c();
            if (!inSlot.func_190926_b()) { ItemStack c = inSlot.func_77946_l(); c.func_190920_e(c.func_77976_d()); inv.func_70437_b(c); }
        } else if (type == ClickType.THROW && inv.func_70445_o().func_190926_b() && slotId >= 0) {
            Slot slot = field_75151_b.get(slotId);
            if (slot != null && slot.func_75216_d() && slot.func_82869_a(player)) {
                ItemStack thrown = slot.func_75209_a(button == 0 ? 1 : slot.func_75211_c().func_190916_E());
                slot.func_190901_a(player, thrown);
                player.func_71019_a(thrown, true);
            }
        }
        return result;
    }
    private static boolean sameItem(ItemStack a, ItemStack b) { return ItemStack.func_179545_c(a, b) && ItemStack.func_77970_a(a, b); }
    public boolean func_94530_a(ItemStack stack, Slot slot) { return true; }
    public void func_75134_a(EntityPlayer player) {
        InventoryPlayer inv = player.field_71071_by;
        if (!inv.func_70445_o().func_190926_b()) { player.func_71019_a(inv.func_70445_o(), false); inv.func_70437_b(ItemStack.field_190927_a); }
    }
    public void func_75130_a(IInventory inventory) { func_75142_b(); }
    public void func_75141_a(int index, ItemStack stack) { func_75139_a(index).func_75215_d(stack); }
    public void func_190896_a(List<ItemStack> stacks) { for (int i = 0; i < stacks.size(); i++) func_75139_a(i).func_75215_d(stacks.get(i)); }
    public void func_75137_b(int id, int value) { }
    public abstract boolean func_75145_c(EntityPlayer player);
    protected boolean func_75135_a(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.func_77985_e()) {
            for (int i = reverse ? end - 1 : start; !stack.func_190926_b() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = field_75151_b.get(i);
                ItemStack there = slot.func_75211_c();
                if (!there.func_190926_b() && sameItem(stack, there)) {
                    int limit = Math.min(slot.func_178170_b(stack), stack.func_77976_d());
                    int total = there.func_190916_E() + stack.func_190916_E();
                    if (total <= limit) { stack.func_190920_e(0); there.func_190920_e(total); slot.func_75218_e(); moved = true; }
                    else if (there.func_190916_E() < limit) { stack.func_190918_g(limit - there.func_190916_E()); there.func_190920_e(limit); slot.func_75218_e(); moved = true; }
                }
            }
        }
        if (!stack.func_190926_b()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = field_75151_b.get(i);
                if (slot.func_75211_c().func_190926_b() && slot.func_75214_a(stack)) {
                    int limit = slot.func_178170_b(stack);
                    slot.func_75215_d(stack.func_77979_a(Math.min(limit, stack.func_190916_E())));
                    slot.func_75218_e();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
    public static int func_94526_b(IInventory inventory) {
        if (inventory == null) return 0;
        int filled = 0; float fraction = 0.0F;
        for (int i = 0; i < inventory.func_70302_i_(); i++) {
            ItemStack s = inventory.func_70301_a(i);
            if (!s.func_190926_b()) { fraction += s.func_190916_E() / (float) Math.min(inventory.func_70297_j_(), s.func_77976_d()); filled++; }
        }
        fraction /= inventory.func_70302_i_();
        return (int) Math.floor(fraction * 14.0F) + (filled > 0 ? 1 : 0);
    }
    public static int func_178144_a(net.minecraft.tileentity.TileEntity tile) { return tile instanceof IInventory ? func_94526_b((IInventory) tile) : 0; }
}

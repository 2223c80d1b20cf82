/*
 * Runs a machine built on the furnace's stack and field storage, with index 0 as input, 1 as fuel
 * and 2 as output. Each server tick, func_73660_a takes one of two paths. It either charges a
 * ModuleBatteryData battery at index 0 and moves it to index 2 once full, or counts field 2 up to
 * 200 and then calls func_145949_j to turn one Items.field_151042_j into a programmable matter
 * ingot. Both paths need hasSunlight and burning fuel; field 0 holds the fuel ticks left and field
 * 1 the length of the last fuel item used.
 */
package com.evmevel.tiles;

import com.evmevel.items.ModItems;
import com.evmevel.rack.ModuleBatteryData;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityFurnace;

public class TileEntityMatterInfuser extends TileEntityFurnace {
    /**
     * Burn length per fuel item: 33 ticks for Items.field_151137_ax, 300 for the item form of
     * Blocks.field_150451_bX, and 0 for an empty stack or anything else, which func_94041_b treats
     * as not fuel.
     */
    public static int fuelTicks(ItemStack stack) {
        if (stack.func_190926_b()) return 0;
        return stack.func_77973_b() == Items.field_151137_ax ? 33 : stack.func_77973_b() == Item.func_150898_a(Blocks.field_150451_bX) ? 300 : 0;
    }
    /**
     * All three world checks on the position above the block must pass; with no world it returns
     * false instead of throwing.
     */
    public boolean hasSunlight() {
        return field_145850_b != null && field_145850_b.func_72935_r() && field_145850_b.func_175678_i(field_174879_c.func_177984_a()) && !field_145850_b.func_175727_C(field_174879_c.func_177984_a());
    }
    public static boolean acceptsInput(ItemStack stack) { return stack.func_77973_b() == Items.field_151042_j || ModuleBatteryData.valid(stack); }
    public boolean canProcess() {
        ItemStack input = func_70301_a(0);
        ItemStack output = func_70301_a(2);
        // A battery can run while it is below 10000 energy, or when full only if index 2 is empty
        // so it has somewhere to go.
        if (ModuleBatteryData.valid(input)) return ModuleBatteryData.energy(input) < 10000 || output.func_190926_b();
        // Ore input needs an empty output, or an ingot stack below the smaller of its own stack
        // limit and func_70297_j_().
        return !input.func_190926_b() && input.func_77973_b() == Items.field_151042_j ? output.func_190926_b() || output.func_77973_b() == ModItems.PROGRAMMABLE_MATTER_INGOT && output.func_190916_E() < Math.min(output.func_77976_d(), func_70297_j_()) : false;
    }
    @Override public int func_174904_a(ItemStack input) { return 200; }
    @Override public String func_70005_c_() { return "tile.evmevel.programmable_matter_infuser.name"; }
    /**
     * Index 0 takes ore or a valid battery, index 1 takes only items with a nonzero burn length,
     * and every other index is refused.
     */
    @Override public boolean func_94041_b(int index, ItemStack stack) { return index == 0 ? acceptsInput(stack) : index == 1 && fuelTicks(stack) > 0; }
    @Override
    public void func_73660_a() {
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        // Field 3 is rewritten to 200 every tick, the same total func_174904_a reports, so
        // progress in field 2 is always measured against 200.
        func_174885_b(3, 200);
        if (!canProcess()) {
            // Progress is cleared only when it is nonzero, so an idle machine does not call
            // func_70296_d every tick.
            if (func_174887_a_(2) != 0) {
                func_174885_b(2, 0);
                func_70296_d();
            }
            return;
        }
        ItemStack input = func_70301_a(0);
        if (ModuleBatteryData.valid(input)) {
            if (ModuleBatteryData.energy(input) == 10000) {
                if (func_70301_a(2).func_190926_b()) {
                    func_70299_a(2, input);
                    func_70299_a(0, ItemStack.field_190927_a);
                    func_174885_b(2, 0);
                    func_70296_d();
                }
                return;
            }
            if (!hasSunlight()) return;
            int fuel = func_174887_a_(0);
            // When fuel runs out, one item is consumed and field 1 keeps its full length; if index
            // 1 gives 0 the tick stops without using anything.
            if (fuel <= 0) {
                ItemStack fuelStack = func_70301_a(1);
                fuel = fuelTicks(fuelStack);
                if (fuel == 0) return;
                fuelStack.func_190918_g(1);
                func_174885_b(1, fuel);
            }
            ModuleBatteryData.receive(input, 50, false);
            func_174885_b(0, fuel - 1);
            // Progress is recomputed from the energy actually stored after asking for 50, so a
            // battery at 5000 shows 5000 * 200 / 10000 = 100.
            func_174885_b(2, ModuleBatteryData.energy(input) * 200 / 10000);
            func_70296_d();
            return;
        }
        if (!hasSunlight()) return;
        int fuel = func_174887_a_(0);
        if (fuel <= 0) {
            ItemStack fuelStack = func_70301_a(1);
            fuel = fuelTicks(fuelStack);
            if (fuel == 0) return;
            fuelStack.func_190918_g(1);
            func_174885_b(1, fuel);
        }
        func_174885_b(0, fuel - 1);
        // One ingot takes 200 lit ticks: at 200 the recipe runs and progress restarts at 0, so a
        // 300-tick fuel item lasts one and a half ingots.
        int progress = func_174887_a_(2) + 1;
        if (progress >= 200) {
            func_145949_j();
            progress = 0;
        }
        func_174885_b(2, progress);
        func_70296_d();
    }
    @Override
    public void func_145949_j() {
        // Checked again so that a call from anywhere consumes input only when the output has room.
        if (!canProcess()) return;
        func_70301_a(0).func_190918_g(1);
        ItemStack output = func_70301_a(2);
        if (output.func_190926_b()) func_70299_a(2, new ItemStack(ModItems.PROGRAMMABLE_MATTER_INGOT));
        else output.func_190917_f(1);
    }
}

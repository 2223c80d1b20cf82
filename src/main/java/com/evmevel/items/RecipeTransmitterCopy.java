/*
 * Crafting recipe that copies the channel settings of a redstone transmitter in the centre of a
 * 3x3 grid onto exactly one other transmitter placed directly left or right of it. The output is a
 * single configured copy of that target. The centre source is handed back, so only the target is
 * used up. target decides matching, output and remaining items alike, so all three stay
 * consistent.
 */
package com.evmevel.items;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.util.NonNullList;
import net.minecraft.world.World;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.registries.IForgeRegistryEntry;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class RecipeTransmitterCopy extends IForgeRegistryEntry.Impl<IRecipe> implements IRecipe {
    public RecipeTransmitterCopy() {
        setRegistryName("evmevel", "redstone_transmitter_copy");
    }

    /**
     * Returns slot 3 or 5, or -1 when the grid is not 3x3, the centre is not a valid transmitter,
     * or the other slots do not hold exactly one valid transmitter in slot 3 or 5. Example: a
     * source in slot 4 and transmitters in both 3 and 5 gives -1, because slot 5 is reached with
     * target already set to 3.
     */
    private static int target(InventoryCrafting inventory) {
        if (inventory.func_174922_i() != 3 || inventory.func_174923_h() != 3) return -1;
        if (!ItemRedstoneTransmitter.valid(inventory.func_70301_a(4))) return -1;
        int target = -1;
        for (int i = 0; i < 9; i++) {
            if (i == 4) continue;
            if (inventory.func_70301_a(i).func_190926_b()) continue;
            if ((i != 3 && i != 5) || target >= 0
                    || !ItemRedstoneTransmitter.valid(inventory.func_70301_a(i))) return -1;
            target = i;
        }
        return target;
    }

    @Override
    public boolean func_77569_a(InventoryCrafting inventory, World world) {
        return target(inventory) >= 0;
    }

    @Override
    public ItemStack func_77572_b(InventoryCrafting inventory) {
        int target = target(inventory);
        if (target < 0) return ItemStack.field_190927_a;
        ItemStack output = inventory.func_70301_a(target).func_77946_l();
        // A stacked target still crafts just one configured transmitter.
        output.func_190920_e(1);
        ItemRedstoneTransmitter.configure(output,
                ItemRedstoneTransmitter.channels(inventory.func_70301_a(4)));
        return output;
    }

    public NonNullList<ItemStack> func_179532_b(InventoryCrafting inventory) {
        NonNullList<ItemStack> result = NonNullList.func_191197_a(inventory.func_70302_i_(), ItemStack.field_190927_a);
        if (target(inventory) >= 0) {
            // A one-item copy of the centre source is put back so the source is kept.
            ItemStack source = inventory.func_70301_a(4).func_77946_l();
            source.func_190920_e(1);
            result.set(4, source);
        }
        return result;
    }

    @Override public ItemStack func_77571_b() { return ItemStack.field_190927_a; }
    public boolean func_194133_a(int width, int height) { return width == 3 && height == 3; }
    public boolean func_192399_d() { return true; }

    @SubscribeEvent
    public static void register(RegistryEvent.Register<IRecipe> event) {
        event.getRegistry().register(new RecipeTransmitterCopy());
    }
}

/*
 * Crafting recipe that pairs a duplifier holding copied settings with one block item or
 * programmable armor item. It outputs that item carrying the settings the tool's mask selects, and
 * hands the duplifier itself back after crafting. Matching reuses the result builder, so the two
 * always agree. A server-side placement handler then applies any CopiedRampSettings stored on a
 * placed item to the new block.
 */
package com.evmevel.items;

import com.evmevel.config.BlockAvailability;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.NonNullList;
import net.minecraft.world.World;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.registries.IForgeRegistryEntry;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class RecipeCopiedSettings extends IForgeRegistryEntry.Impl<IRecipe> implements IRecipe {
    public RecipeCopiedSettings() {
        setRegistryName("evmevel", "copied_settings");
    }

    @Override
    public boolean func_77569_a(InventoryCrafting inventory, World world) {
        return !func_77572_b(inventory).func_190926_b();
    }

    @Override
    public ItemStack func_77572_b(InventoryCrafting inventory) {
        // Slot codes are 0 for empty, 1 for a duplifier, 2 for a block or armor item and 3 for
        // anything else. A null selection from find means the grid has no usable tool and input
        // pair, and it yields no output.
        CopiedSettingsRecipeSlots.Selection slots = CopiedSettingsRecipeSlots.find(
                inventory.func_70302_i_(), i -> {
            ItemStack stack = inventory.func_70301_a(i);
            if (stack.func_190926_b()) return 0;
            if (stack.func_77973_b() == ModItems.DUPLIFIER) return 1;
            return stack.func_77973_b() instanceof ItemBlock
                    || stack.func_77973_b() instanceof ItemProgrammableArmor ? 2 : 3;
        });
        if (slots == null) return ItemStack.field_190927_a;
        ItemStack tool = inventory.func_70301_a(slots.tool);
        ItemStack input = inventory.func_70301_a(slots.input);
        if (!ItemDuplifier.hasCopy(tool)) return ItemStack.field_190927_a;
        // Block items whose block BlockAvailability reports as disabled cannot receive copied
        // settings.
        if (input.func_77973_b() instanceof ItemBlock
                && !BlockAvailability.enabled(((ItemBlock) input.func_77973_b()).func_179223_d())) {
            return ItemStack.field_190927_a;
        }
        // Only the parts of the tool's DuplifierSettings compound picked by its mask words are
        // applied.
        NBTTagCompound settings = DuplifierApplyOptions.selected(
                tool.func_179543_a("DuplifierSettings"), DuplifierApplyOptions.maskWords(tool));
        if (input.func_77973_b() instanceof ItemProgrammableArmor) {
            // The armor is copied first so the grid stack stays unchanged, and a failed texture
            // apply gives no output rather than an unchanged copy.
            ItemStack output = input.func_77946_l();
            return DuplifierArmorTextures.apply(output, settings) ? output : ItemStack.field_190927_a;
        }
        return ProgrammableSettings.applyToItem(input, settings);
    }

    public NonNullList<ItemStack> func_179532_b(InventoryCrafting inventory) {
        // Every duplifier slot gets a copy of its stack back so the tool survives crafting; all
        // other slots are left empty and consumed as usual.
        NonNullList<ItemStack> left = NonNullList.func_191197_a(inventory.func_70302_i_(), ItemStack.field_190927_a);
        for (int i = 0; i < left.size(); i++) {
            if (inventory.func_70301_a(i).func_77973_b() == ModItems.DUPLIFIER)
                left.set(i, inventory.func_70301_a(i).func_77946_l());
        }
        return left;
    }

    @Override public ItemStack func_77571_b() { return ItemStack.field_190927_a; }
    /**
     * Any grid with at least two slots can hold the tool and its input.
     */
    public boolean func_194133_a(int width, int height) { return width * height >= 2; }
    public boolean func_192399_d() { return true; }

    @SubscribeEvent
    public static void register(RegistryEvent.Register<IRecipe> event) {
        event.getRegistry().register(new RecipeCopiedSettings());
    }

    @SubscribeEvent
    public static void placed(BlockEvent.PlaceEvent event) {
        // Runs only on the server and never for cancelled placements.
        if (event.getWorld().field_72995_K || event.isCanceled()) return;
        NBTTagCompound settings = event.getItemInHand().func_179543_a("CopiedRampSettings");
        if (settings != null) ProgrammableSettings.apply(event.getWorld(), event.getPos(), settings, event.getPlayer());
    }
}

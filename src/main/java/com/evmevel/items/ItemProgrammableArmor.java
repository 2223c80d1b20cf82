/*
 * An armor piece whose finish is an int under TEXTURE in the stack tag, absent meaning the piece's
 * own look. validTexture limits the choices through ScreenHousingTextures, setTexture writes or
 * clears the choice and drops an emptied tag, and texture reads it back with -1 as the default.
 * The use method either opens the armor dialog, passing the hand as the first coordinate, or moves
 * the whole stack into the piece's slot.
 */
package com.evmevel.items;

import com.evmevel.EvmeVel;
import com.evmevel.GuiHandler;
import com.evmevel.tiles.ScreenHousingTextures;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

/**
 * One piece of the Programmable Armor set. Its look is a finish choice kept on the stack; a use
 * with the Configurizer in the main hand (or a sneaking use by a player who may configure) opens
 * the texture dialog, any other use wears it.
 */
public class ItemProgrammableArmor extends Item {
    /** The stored finish choice (the port keeps the same key). */
    public static final String TEXTURE = "ArmorTexture";

    /**
     * Fixed at construction; it also picks the name suffix.
     */
    public final EntityEquipmentSlot slot;

    public ItemProgrammableArmor(EntityEquipmentSlot slot) {
        this.slot = slot;
        func_77625_d(1);
        func_77655_b(EvmeVel.MODID + ".programmable_" + name(slot));
        func_77637_a(EvmeVel.VANDOR_LABS_TAB);
    }

    private static String name(EntityEquipmentSlot slot) {
        switch (slot) {
            case HEAD: return "helmet";
            case CHEST: return "chestplate";
            case LEGS: return "leggings";
            // Every other slot, hand slots included, is named "boots".
            default: return "boots";
        }
    }

    /** The stored choice, or -1 for the piece's own look. */
    public static int texture(ItemStack stack) {
        NBTTagCompound tag = stack == null ? null : stack.func_77978_p();
        // A TEXTURE tag of any type other than int (3) reads as -1.
        return tag != null && tag.func_150297_b(TEXTURE, 3) ? tag.func_74762_e(TEXTURE) : -1;
    }

    /**
     * Armor takes the listed finishes only: visible general materials and lights, as the
     * material picker offers them; -1 restores the piece's own look.
     */
    public static boolean validTexture(ItemStack stack, int choice) {
        if (stack == null || !(stack.func_77973_b() instanceof ItemProgrammableArmor)) return false;
        if (choice == -1) return true;
        // After the valid and visible checks a choice needs a general texture or a category equal
        // to "Lights" or under "Lights/"; "Lights/Red" passes while "Lightshow" does not.
        if (!ScreenHousingTextures.validChoice(choice) || !ScreenHousingTextures.visible(choice)) return false;
        String category = ScreenHousingTextures.category(choice);
        return ScreenHousingTextures.generalTexture(choice)
                || category != null && (category.equals("Lights") || category.startsWith("Lights/"));
    }

    /**
     * Does no validation of its own, so callers such as DuplifierArmorTextures check validTexture
     * first; the stack must not be null.
     */
    public static void setTexture(ItemStack stack, int choice) {
        NBTTagCompound tag = stack.func_77978_p();
        if (tag == null) tag = new NBTTagCompound();
        if (choice == -1) tag.func_82580_o(TEXTURE);
        else tag.func_74768_a(TEXTURE, choice);
        // The tag is set back even when newly made, and cleared when removing TEXTURE left it
        // empty.
        stack.func_77982_d(tag.func_82582_d() ? null : tag);
    }

    @Override
    public EntityEquipmentSlot getEquipmentSlot(ItemStack stack) {
        return slot;
    }

    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        // The dialog opens for an off-hand piece while the main hand holds the Configurizer, or
        // for a sneaking player whom ConfigurationAccess allows.
        boolean tool = hand == EnumHand.OFF_HAND && player.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER;
        if (tool || player.func_70093_af() && ConfigurationAccess.canConfigure(player)) {
            if (!world.field_72995_K)
                player.openGui(EvmeVel.instance, GuiHandler.GUI_PROGRAMMABLE_ARMOR, world, hand.ordinal(), 0, 0);
            return new ActionResult<>(EnumActionResult.SUCCESS, stack);
        }
        // Worn only into an empty slot; the held stack moves there whole.
        if (!player.func_184582_a(slot).func_190926_b()) return new ActionResult<>(EnumActionResult.FAIL, stack);
        // This runs on both sides, with no client check.
        player.func_184201_a(slot, stack.func_77946_l());
        stack.func_190920_e(0);
        return new ActionResult<>(EnumActionResult.SUCCESS, stack);
    }
}

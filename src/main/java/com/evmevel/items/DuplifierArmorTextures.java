/*
 * Takes a single integer choice from a duplifier copy's armor section and writes it to a
 * programmable armor stack when ItemProgrammableArmor accepts it.
 */
package com.evmevel.items;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Writes a duplifier's copied armor texture onto a programmable armor piece. The copy sits under
 * the "armorAppearance" option key (the port's key and layout); the 1.12 piece keeps a plain
 * finish choice, so only the "choice" source applies.
 */
public final class DuplifierArmorTextures {
    private static final String KEY = "armorAppearance";
    private static final String CHOICE = "choice";

    private DuplifierArmorTextures() {}

    /**
     * True when the stack took the copied texture. Exactly one source key is accepted, as in the
     * port; a missing, ambiguous or invalid choice leaves the stack unchanged.
     */
    public static boolean apply(ItemStack stack, NBTTagCompound settings) {
        if (stack == null || !(stack.func_77973_b() instanceof ItemProgrammableArmor)
                || settings == null || !settings.func_150297_b(KEY, 10)) return false;
        NBTTagCompound sources = settings.func_74775_l(KEY);
        // The compound must hold CHOICE and nothing else, as an int (NBT type 3); one extra key
        // counts as ambiguous and changes nothing.
        if (sources.func_150296_c().size() != 1 || !sources.func_150297_b(CHOICE, 3)) return false;
        int choice = sources.func_74762_e(CHOICE);
        // A choice of -1 passes validation and makes setTexture remove the stored finish.
        if (!ItemProgrammableArmor.validTexture(stack, choice)) return false;
        ItemProgrammableArmor.setTexture(stack, choice);
        return true;
    }
}

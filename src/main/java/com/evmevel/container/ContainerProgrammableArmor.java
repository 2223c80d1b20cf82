/*
 * Container for editing a programmable armor stack held in a player's hand or worn by an armor
 * stand; a null stand marks the hand form. resolve maps three integers to one constructor or to
 * null, and func_75145_c keeps the session only while the same stack object stays where it was
 * found.
 */
package com.evmevel.container;

import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ItemProgrammableArmor;
import com.evmevel.items.ModItems;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

public final class ContainerProgrammableArmor extends Container {

    public final EnumHand hand;
    public final ItemStack armor;

    private final EntityPlayer owner;

    public final EntityArmorStand stand;
    public final EntityEquipmentSlot slot;

    /**
     * Inventory field_70461_c at opening for the hand form; -1 for the stand form, where
     * func_75145_c does not read it.
     */
    private final int hotbar;

    public ContainerProgrammableArmor(EntityPlayer player, EnumHand hand) {
        stand = null;
        slot = null;
        owner = player;
        this.hand = hand;
        armor = player.func_184586_b(hand);
        hotbar = player.field_71071_by.field_70461_c;
    }

    public ContainerProgrammableArmor(EntityPlayer player, EntityArmorStand stand,
            EntityEquipmentSlot slot) {
        owner = player;
        hand = EnumHand.MAIN_HAND;
        hotbar = -1;
        this.stand = stand;
        this.slot = slot;
        armor = stand.func_184582_a(slot);
    }

    public ItemStack stack(EntityPlayer player) {
        // Reads the stack from its location again, which can differ from armor if the stack was
        // replaced since opening.
        return stand == null ? player.func_184586_b(hand) : stand.func_184582_a(slot);
    }

    public static ContainerProgrammableArmor resolve(EntityPlayer player, World world, int x,
            int y, int z) {
        // z selects the form: 1 means x is an entity id and y a stand slot index, 0 means x is a
        // hand ordinal; any other z yields null.
        if (z == 1) {
            Entity entity = world.func_73045_a(x);
            if (!(entity instanceof EntityArmorStand) || y < 0 || y > 3) return null;
            // Offset 2 maps y 0..3 onto values() indices 2 to 5, e.g. y = 1 picks values()[3].
            return new ContainerProgrammableArmor(player, (EntityArmorStand) entity,
                    EntityEquipmentSlot.values()[2 + y]);
        }
        if (z != 0 || x < 0 || x >= EnumHand.values().length) return null;
        return new ContainerProgrammableArmor(player, EnumHand.values()[x]);
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        // Identity (==) comparisons with armor mean a different stack object, even an equal one,
        // ends the session; off-hand use skips the hotbar check.
        return player == owner && player.func_70089_S()
                && ConfigurationAccess.canConfigure(player)
                && armor.func_77973_b() instanceof ItemProgrammableArmor && !armor.func_190926_b()
                && (stand == null ? player.func_184586_b(hand) == armor
                        && (hand == EnumHand.OFF_HAND
                                || player.field_71071_by.field_70461_c == hotbar)
                        : !player.func_175149_v() && stand.func_70089_S()
                                && !stand.func_181026_s()
                                && stand.field_70170_p == player.field_70170_p
                                && player.field_70170_p.func_73045_a(stand.func_145782_y())
                                        == stand
                                && player.func_70068_e(stand) <= 64D
                                && stand.func_184582_a(slot) == armor
                                && player.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER);
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        return ItemStack.field_190927_a;
    }
}

/*
 * Handles player clicks on a token slot tile and its scheduled ticks, and spills its stored item
 * when the block is removed. In activate, sneaking or holding the configurizer opens GUI 22 on the
 * server. An empty hand takes out the stored item, or cycles the logo when the slot is empty. An
 * accepted, authorized item is inserted one at a time. A false return means the click is not
 * handled.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.vehicle.VehicleTransfer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.InventoryHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class TokenSlotInteractions {
    public static boolean activate(TileEntityTokenSlot tile, EntityPlayer player, EnumHand hand) {
        World world = tile.func_145831_w(); BlockPos pos = tile.func_174877_v();
        // The tile's own player check runs first, and false tells the caller the click was not
        // handled.
        if (!tile.func_70300_a(player)) return false;
        ItemStack held = player.func_184586_b(hand);
        if (player.func_70093_af() || held.func_77973_b() == ModItems.CONFIGURIZER) {
            // The configuration GUI is opened from the server side only.
            if (!world.field_72995_K) player.openGui(EvmeVel.instance, 22,
                world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
            return true;
        }
        // Only slot 0 is used, and empty means nothing is stored there.
        boolean empty = tile.func_70301_a(0).func_190926_b();
        if (held.func_190926_b()) {
            // An empty main hand defers to an acceptable off-hand item for an empty slot.
            if (empty && hand == EnumHand.MAIN_HAND && tile.accepts(player.func_184592_cb())) return false;
            if (world.field_72995_K) return true;
            if (empty) {
                // An empty slot cycles its logo.
                tile.cycleLogo(); return true;
            }
            ItemStack taken = tile.func_70304_b(0);
            // When the inventory cannot hold the taken stack, it is dropped at the player, unless
            // there was nothing to take.
            if (!player.field_71071_by.func_70441_a(taken) && !taken.func_190926_b()) player.func_71019_a(taken, false);
            return true;
        }
        if (!tile.accepts(held)) return false;
        // An accepted but unauthorized item calls reject and consumes the click without changing
        // the slot.
        if (!tile.authorized(held)) { tile.reject(); return true; }
        // An occupied slot consumes the click and inserts nothing.
        if (!empty) return true;
        if (tile.behavior >= 2) {
            // Toggle-style behaviours handle the insertion on the server.
            if (!world.field_72995_K) tile.insertToggle(player, held);
            return true;
        }
        if (world.field_72995_K) return true;
        // Only a copy with count 1 is stored. The held stack shrinks by one only outside creative
        // mode.
        ItemStack inserted = held.func_77946_l(); inserted.func_190920_e(1);
        tile.func_70299_a(0, inserted);
        if (!player.field_71075_bZ.field_75098_d) held.func_190918_g(1);
        return true;
    }

    public static void tick(World world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        if (tile instanceof TileEntityTokenSlot) ((TileEntityTokenSlot) tile).scheduledTick();
    }

    public static void drop(World world, BlockPos pos) {
        TileEntity raw = world.func_175625_s(pos);
        // Nothing drops on the client or while a vehicle transfer is moving blocks.
        if (!world.field_72995_K && !VehicleTransfer.isMutating(world) &&
            raw instanceof TileEntityTokenSlot) {
            // takeForDrop supplies the stack, and an empty result spawns nothing. The item spawns
            // at the block's center.
            ItemStack drop = ((TileEntityTokenSlot) raw).takeForDrop();
            if (!drop.func_190926_b()) InventoryHelper.func_180173_a(world,
                pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5, drop);
        }
    }

    private TokenSlotInteractions() {}
}

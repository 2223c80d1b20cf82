/*
 * Runs the server-side menu for a Copifier held in the main hand and lets a client-chosen option
 * mask and three flags be written into that stack's custom data.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.items.DuplifierOptionCatalog;
import com.evmevel.items.DuplifierOptionMask;
import com.evmevel.neoforge.NativeHeldToolMenu;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.component.CustomData;

public final class NativeCopifierMenu extends NativeHeldToolMenu {
    /**
     * Sized to the option catalog and used to reject mask word arrays of the wrong shape.
     */
    private static final DuplifierOptionMask MASK = new DuplifierOptionMask(
            DuplifierOptionCatalog.size());

    public NativeCopifierMenu(
            MenuType<NativeCopifierMenu> type, int id, Inventory inventory) {
        super(
                type,
                id,
                inventory,
                InteractionHand.MAIN_HAND,
                stack -> !stack.isEmpty()
                        && stack.getItem() instanceof NativeCopifierItem
        );
    }

    /**
     * This overload always stores respect-joins as false.
     */
    public boolean configure(
            ServerPlayer player, long[] words, boolean connected, boolean ignore) {
        return configure(player, words, connected, ignore, false);
    }

    public boolean configure(
            ServerPlayer player, long[] words, boolean connected, boolean ignore,
            boolean respect) {
        // Gives false and leaves the stack unchanged unless the call is on the server thread, this
        // is the player's open menu, the menu is still valid and the mask passes the check.
        if (!player.getServer().isSameThread()
                || player.containerMenu != this
                || !stillValid(player)
                || !MASK.valid(words)) {
            return false;
        }
        // Edits a copy of the custom data and then stores a new component, leaving other custom
        // keys as they were.
        CompoundTag root = heldStack()
                .getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag();
        root = NativeCopifierOptions.withMask(root, words);
        root = NativeCopifierOptions.withConnected(root, connected);
        root = NativeCopifierOptions.withIgnoreDirectionality(root, ignore);
        root = NativeCopifierOptions.withRespectJoins(root, respect);
        heldStack().set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        // Sends the changed tool to the player after the stack has been updated.
        synchronizeTool(player);
        return true;
    }
}

/*
 * Container menu linking one appliance tile to the player's inventory. Machine slots come first,
 * with count and layout from ApplianceDialog by scanner mode, followed by 36 player slots. On the
 * client a blank SimpleContainer of the tile's size is used in place of the tile, and menu sync
 * fills it. On the server the tile itself is the container. Button 0 triggers the tile's
 * activation on the server, and shift-click moves stacks between the two slot ranges.
 */
package com.evmevel.neoforge.appliances;

import com.evmevel.ui.ApplianceDialog;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Container menu for one appliance block entity. */
public final class NativeApplianceMenu extends AbstractContainerMenu {
    public final NativeApplianceEntity tile;
    /**
     * Boundary between machine slots and player slots, used by quickMoveStack and the stack-size
     * rule.
     */
    private final int machineSlots;

    public NativeApplianceMenu(int window, Inventory inventory, NativeApplianceEntity tile) {
        super(NativeApplianceBindings.MENU, window);
        this.tile = tile;
        Container contents = tile.getLevel().isClientSide
            ? new SimpleContainer(tile.getContainerSize())
            : tile;
        boolean scanner = tile.scanner();
        machineSlots = ApplianceDialog.machineSlots(scanner);
        for (int index = 0; index < machineSlots; index++) {
            int slot = index;
            addSlot(new Slot(contents, index, ApplianceDialog.slotX(scanner, index), ApplianceDialog.slotY(scanner, index)) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return tile.canPlaceInMenu(slot, stack);
                }
                @Override
                public int getMaxStackSize() { return !scanner && slot != 0 && slot != machineSlots - 1 ? 64 : 1; }
            });
        }
        for (int index = 0; index < 36; index++) {
            int slot = machineSlots + index;
            // (index + 9) % 36 maps the first 27 menu slots to inventory 9-35 and the last 9 to
            // hotbar 0-8, so the hotbar follows the main grid.
            addSlot(new Slot(inventory, (index + 9) % 36, ApplianceDialog.slotX(scanner, slot), ApplianceDialog.slotY(scanner, slot)));
        }
    }

    public NativeApplianceMenu(int window, Inventory inventory, BlockPos pos) {
        this(window, inventory, require(inventory.player, pos));
    }

    /**
     * Throws IllegalArgumentException when the chunk is not loaded or the block entity there is
     * not an appliance.
     */
    private static NativeApplianceEntity require(Player player, BlockPos pos) {
        if (!player.level().hasChunkAt(pos)
            || !(player.level().getBlockEntity(pos) instanceof NativeApplianceEntity appliance)
        ) {
            throw new IllegalArgumentException("Missing appliance");
        }
        return appliance;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Short-circuit order means activate runs only for id 0, on a server player, while the
        // menu is still valid.
        return id == 0
            && player instanceof ServerPlayer server
            && stillValid(player)
            && tile.activate(server);
    }

    @Override
    public boolean stillValid(Player player) {
        return tile.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || !stillValid(player)) {
            return ItemStack.EMPTY;
        }
        Slot source = slots.get(index);
        if (!source.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = source.getItem();
        ItemStack original = stack.copy();
        if (index < machineSlots) {
            // Reverse filling starts from the last player slots, which are the hotbar.
            if (!moveItemStackTo(stack, machineSlots, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Only the first machine slot whose mayPlace accepts the stack is tried; if it takes
            // nothing, the move fails.
            int target = 0;
            while (target < machineSlots && !slots.get(target).mayPlace(stack)) {
                target++;
            }
            if (target == machineSlots || !moveItemStackTo(stack, target, target + 1, false)) {
                return ItemStack.EMPTY;
            }
        }
        // moveItemStackTo shrinks stack in place, so the source is cleared or marked changed to
        // match. Returning the pre-move copy reports that something moved.
        if (stack.isEmpty()) {
            source.setByPlayer(ItemStack.EMPTY);
        } else {
            source.setChanged();
        }
        return original;
    }
}

/*
 * Shows a captured barrel's slots as a standard 9x3 chest menu backed by a detached
 * SimpleContainer. Items are copied out of the captured cell's tile tag, and changes are written
 * back through the owning turntable. refresh reloads the slots only when the cell object at the
 * hit index has been replaced. clicked snapshots the player inventory, cursor and slots, lets
 * ChestMenu apply the click, then saves any changed slots with replaceTile, or restores the
 * snapshots if that is refused. The interaction id captured at opening is checked on every
 * validity test.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.neoforge.transfer.NativeRawCell;

import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;

final class NativeTurntableBarrelMenu extends ChestMenu {
    /**
     * 27 matches GENERIC_9x3 with the 3 rows passed to super.
     */
    private static final int SLOTS = 27;
    private final NativeTurntableTargets.Hit hit;
    private final UUID capture;
    private final SimpleContainer contents;
    /**
     * The cell last loaded into the slots, compared by identity so unchanged cells are not
     * reloaded.
     */
    private NativeRawCell mirrored;

    private NativeTurntableBarrelMenu(int id, Inventory inventory, NativeTurntableTargets.Hit hit,
        UUID capture) {
        super(MenuType.GENERIC_9x3, id, inventory, new SimpleContainer(SLOTS), 3);
        this.hit = hit;
        this.capture = capture;
        // getContainer returns the SimpleContainer handed to super, so this cast always holds.
        contents = (SimpleContainer)getContainer();
        refresh();
    }

    static boolean open(ServerPlayer actor, NativeTurntableTargets.Hit hit, BarrelBlockEntity barrel) {
        // Taken before the menu exists and reused by stillValid, so a later change of interaction
        // id closes the menu.
        UUID capture = hit.owner().interactionId();
        return actor.openMenu(new SimpleMenuProvider((id, inventory, player) -> {
            if (!NativeTurntableInteraction.available(player, hit, capture)) {
                // A null menu means openMenu opens nothing, and its empty result makes open return
                // false.
                return null;
            }
            return new NativeTurntableBarrelMenu(id, inventory, hit, capture);
        }, barrel.getDisplayName())).isPresent();
    }

    @Override
    public boolean stillValid(Player actor) {
        return NativeTurntableInteraction.available(actor, hit, capture);
    }

    @Override
    public void broadcastChanges() {
        // Slots are reloaded only while the owner is idle, present and still on the captured
        // interaction; otherwise the last copy is what super broadcasts.
        if (capture.equals(hit.owner().interactionId())
            && !hit.owner().busy()
            && !hit.owner().isRemoved()) {
            refresh();
        }
        super.broadcastChanges();
    }

    private void refresh() {
        NativeTurntableEntity owner = hit.owner();
        NativeRawCell source = owner.capture().blocks().cells().get(hit.cell().index());
        // clicked re-reads the cell after its own write, so that write does not trigger a reload
        // here.
        if (mirrored == source) {
            return;
        }
        NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        // Slots missing from the tag stay EMPTY from withSize.
        ContainerHelper.loadAllItems(source.tile(), items, owner.getLevel().registryAccess());
        for (int slot = 0; slot < SLOTS; slot++) {
            contents.setItem(slot, items.get(slot));
        }
        mirrored = source;
    }

    @Override
    public void clicked(int slot, int button, ClickType type, Player actor) {
        if (!stillValid(actor)) {
            return;
        }
        // Refreshing first makes the before-snapshot match the current captured contents.
        refresh();
        NonNullList<ItemStack> previous = snapshot();
        Inventory inventory = actor.getInventory();
        ItemStack[] playerItems = new ItemStack[inventory.getContainerSize()];
        for (int index = 0; index < playerItems.length; index++) {
            playerItems[index] = inventory.getItem(index).copy();
        }
        ItemStack cursor = getCarried().copy();
        super.clicked(slot, button, type, actor);
        NonNullList<ItemStack> items = snapshot();
        // Clicks that only move items within the player inventory or cursor leave the slots equal
        // and write nothing.
        if (ItemStack.listMatches(previous, items)) {
            return;
        }
        try {
            NativeTurntableEntity owner = hit.owner();
            // A cell replaced by someone else during the click would be overwritten, so this
            // throws into the rollback instead.
            if (!stillValid(actor)
                || owner.capture().blocks().cells().get(hit.cell().index()) != mirrored) {
                throw new IllegalStateException("Captured barrel changed during inventory interaction");
            }
            CompoundTag raw = ContainerHelper.saveAllItems(mirrored.tile(), items, actor.registryAccess());
            owner.replaceTile(hit.cell().index(), raw, false);
            mirrored = owner.capture().blocks().cells().get(hit.cell().index());
        } catch (IllegalArgumentException | IllegalStateException refused) {
            // Roll back the player inventory, the mirrored slots and the cursor
            for (int index = 0; index < playerItems.length; index++) {
                inventory.setItem(index, playerItems[index]);
            }
            for (int index = 0; index < SLOTS; index++) {
                contents.setItem(index, previous.get(index));
            }
            setCarried(cursor);
        }
    }

    private NonNullList<ItemStack> snapshot() {
        NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        for (int slot = 0; slot < SLOTS; slot++) {
            items.set(slot, contents.getItem(slot).copy());
        }
        return items;
    }
}

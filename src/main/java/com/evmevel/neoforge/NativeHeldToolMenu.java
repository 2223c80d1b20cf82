/*
 * Base class for menus that edit the item held in one hand without letting the player move any
 * items. It records the held stack instance and the selected hotbar slot. A copy of the stack goes
 * into one hidden, locked slot, so ordinary menu syncing carries it to the client. The menu stays
 * open only while that same stack stays in that hand. Subclasses edit heldStack() and then call
 * synchronizeTool to push the result.
 */
package com.evmevel.neoforge;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class NativeHeldToolMenu extends AbstractContainerMenu {
    public final InteractionHand hand;
    private final ItemStack original;
    private final int selected;
    private final Predicate<ItemStack> valid;
    /**
     * Single-slot container whose slot sits far off-screen at -10000 and refuses both placing and
     * taking, so it only carries data.
     */
    private final SimpleContainer preview = new SimpleContainer(1);
    /**
     * Set once server contents arrive through setItem or initializeContents, so client code can
     * tell that the preview holds synced data.
     */
    public boolean synchronizedStack;

    protected NativeHeldToolMenu(
        MenuType<?> type,
        int id,
        Inventory inventory,
        InteractionHand hand,
        Predicate<ItemStack> valid
    ) {
        super(type, id);
        this.hand = hand;
        this.valid = Objects.requireNonNull(valid);
        original = inventory.player.getItemInHand(hand);
        selected = inventory.selected;
        // Holds a copy, so the slot's contents do not alias the held stack and later edits
        // register as a change.
        preview.setItem(0, original.copy());
        addSlot(new Slot(preview, 0, -10_000, -10_000) {
            @Override
            public boolean mayPlace(ItemStack ignored) {
                return false;
            }

            @Override
            public boolean mayPickup(Player unusedPlayer) {
                return false;
            }
        });
    }

    public final ItemStack editorStack() {
        return preview.getItem(0);
    }

    protected final ItemStack heldStack() {
        return original;
    }

    protected final void synchronizeTool(Player player) {
        player.getInventory().setChanged();
        // Re-copying after an edit gives the slot a stack that differs from the last one sent, so
        // broadcastChanges transmits it.
        preview.setItem(0, original.copy());
        broadcastChanges();
    }

    @Override
    public void setItem(int target, int state, ItemStack stack) {
        super.setItem(target, state, stack);
        synchronizedStack = true;
    }

    @Override
    public void initializeContents(int state, List<ItemStack> items, ItemStack carried) {
        super.initializeContents(state, items, carried);
        synchronizedStack = true;
    }

    @Override
    public final boolean stillValid(Player player) {
        // The stack is compared by identity, so changing the hotbar slot or replacing the held
        // stack object closes the menu even if an equal item is now held.
        return player != null
            && player.isAlive()
            && !player.isSpectator()
            && player.getInventory().selected == selected
            && player.getItemInHand(hand) == original
            && valid.test(original);
    }

    @Override
    public final ItemStack quickMoveStack(Player unusedPlayer, int unusedIndex) {
        // Shift-click and every slot click do nothing, so the locked slot's stack can never be
        // moved.
        return ItemStack.EMPTY;
    }

    @Override
    public final void clicked(int slot, int button, ClickType type, Player unusedPlayer) {
    }
}

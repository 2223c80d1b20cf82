/*
 * Serves as the container menu for editing one armor stack, either the stack in a player's hand or
 * the one worn in a single armor-stand slot. It holds the live stack as `original` and shows a
 * copy in one hidden, locked slot, so normal menu syncing carries the stack to the client. Server
 * requests (`configure`, `sampleInventory`) first pass `stillValid`, then change `original` in
 * place, recopy it into the preview and broadcast. `synchronizedStack` becomes true once slot
 * contents arrive through `setItem` or `initializeContents`.
 */
package com.evmevel.neoforge.armor;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class NativeArmorMenu extends AbstractContainerMenu {
    private final Player owner;
    private final int selected;
    private final InteractionHand hand;
    private final ArmorStand stand;
    private final EquipmentSlot slot;
    /**
     * The live stack being edited, not a copy; `stillValid` compares it by identity with what the
     * hand or stand holds now.
     */
    private final ItemStack original;
    private final SimpleContainer preview = new SimpleContainer(1);
    /**
     * Read by `NativeArmorScreen.containerTick`, which does nothing until this is true.
     */
    boolean synchronizedStack;

    NativeArmorMenu(int id, Inventory inventory, InteractionHand hand) {
        // Passes the held stack object itself, so edits change the item in hand directly.
        this(id, inventory, hand, null, null, inventory.player.getItemInHand(hand));
    }

    NativeArmorMenu(int id, Inventory inventory, ArmorStand stand, EquipmentSlot slot) {
        // A null stand yields an empty stack, which makes `stillValid` fail at once.
        this(id, inventory, null, stand, slot, stand == null ? ItemStack.EMPTY : stand.getItemBySlot(slot));
    }

    private NativeArmorMenu(int id, Inventory inventory, InteractionHand hand, ArmorStand stand,
            EquipmentSlot slot, ItemStack original) {
        super(NativeArmorBindings.MENU, id);
        owner = inventory.player;
        // Hotbar index at open time; switching hotbar slots later invalidates a hand-opened menu.
        selected = inventory.selected;
        this.hand = hand;
        this.stand = stand;
        this.slot = slot;
        this.original = original;
        // A copy, so the slot never shares `original` and re-syncing after an edit is an explicit
        // recopy.
        preview.setItem(0, original.copy());
        // Placed far off screen and refusing both placing and pickup; the slot exists only to sync
        // the preview stack.
        addSlot(new Slot(preview, 0, -10000, -10000) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player player) {
                return false;
            }
        });
    }

    ItemStack editorStack() {
        return preview.getItem(0);
    }

    @Override
    public boolean stillValid(Player player) {
        if (owner != player || !player.isAlive() || player.isSpectator()
                || original.isEmpty() || !(original.getItem() instanceof NativeArmorItem)) {
            return false;
        }
        if (hand != null) {
            // The identity check fails if the held item was swapped or split into a new stack
            // object.
            return player.getInventory().selected == selected
                    && player.getItemInHand(hand) == original
                    && NativeConfigurationAccess.canConfigure(player);
        }
        // Server-side, the stand must still be the entity registered under its id, so a removed
        // stand closes the menu; on the client the pattern fails and that check is skipped.
        return stand != null && NativeArmorStand.canConfigure(player, stand)
                && stand.getItemBySlot(slot) == original
                && (!(player instanceof ServerPlayer server)
                || server.serverLevel().getEntity(stand.getId()) == stand);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Left empty without calling super, so no click can move items in or out of this menu.
     */
    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
    }

    void configure(ServerPlayer player, int choice) {
        // Syncs only when `NativeArmorItem.configure` reports true.
        if (stillValid(player) && NativeArmorItem.configure(original, choice)) {
            synchronizeArmor(player);
        }
    }

    void sampleInventory(ServerPlayer player, int slot) {
        // Accepts only indices 0 to 35, the hotbar and main inventory, leaving out armor and
        // offhand slots.
        if (!stillValid(player) || slot < 0 || slot >= 36) {
            return;
        }
        int choice = NativeArmorInventorySources.choice(player.getInventory().getItem(slot));
        // A negative choice means the item cannot serve as a sample.
        if (choice < 0) {
            return;
        }
        NativeArmorItem.applyInventorySample(original, choice);
        synchronizeArmor(player);
    }

    private void synchronizeArmor(ServerPlayer player) {
        // `original` was changed in place, so the preview needs a fresh copy before
        // `broadcastChanges` can see the difference.
        preview.setItem(0, original.copy());
        broadcastChanges();
        if (hand != null) {
            // A stand stack is already in the world; a held stack gets an extra sync for the hand.
            NativeArmorItem.synchronizeHeld(player, hand, original);
        }
    }

    @Override
    public void setItem(int slot, int stateId, ItemStack stack) {
        super.setItem(slot, stateId, stack);
        synchronizedStack = true;
    }

    @Override
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        super.initializeContents(stateId, items, carried);
        synchronizedStack = true;
    }
}

/*
 * Slotless container menu behind a turntable's control screen. Every getter looks up the turntable
 * block entity at pos on each call and falls back to a fixed default when it is missing or
 * unavailable. Button clicks are decoded by id range into height, speed, turn, scan and restore
 * requests. A click goes through only on the server, while the menu is still valid and the
 * turntable is not busy. On the server the entity's key must equal the key the menu was opened
 * with.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.transfer.NativeCellTransactions;
import com.evmevel.turntable.TurntableSettings;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class NativeTurntableMenu extends AbstractContainerMenu {
    /**
     * Button ids: 0 scans and 1 restores, 9 to 24 set heights 1 to 16, 32 to 35 pass turn
     * arguments 0 to 3, and 49 to 68 set speeds 1 to 20.
     */
    public static final int SCAN = 0;
    public static final int RESTORE = 1;
    public static final int HEIGHT = 8;
    public static final int TURN = 32;
    public static final int SPEED = 48;

    private final BlockPos pos;
    private final UUID key;
    private final Player player;

    NativeTurntableMenu(int window, Inventory inventory, BlockPos pos, UUID key) {
        super(NativeTurntableBindings.menu, window);
        this.pos = pos.immutable();
        this.key = key;
        player = inventory.player;
    }

    /**
     * Returns null when the chunk is not loaded, no turntable entity is there, or it is
     * unavailable. Only the server side also demands a matching key.
     */
    private NativeTurntableEntity tile() {
        var world = player.level();
        if (!world.hasChunkAt(pos)
                || !(world.getBlockEntity(pos) instanceof NativeTurntableEntity owner)) return null;
        return (world.isClientSide || key.equals(owner.key())) && owner.available() ? owner : null;
    }
    public boolean captured() { var owner = tile(); return owner != null && owner.hasCapture(); }
    /**
     * A missing turntable counts as busy, while the other getters return defaults: height 4, rpm
     * 1, angle 0 and an empty status.
     */
    public boolean busy() { var owner = tile(); return owner == null || owner.busy(); }
    public boolean moving() { var owner = tile(); return owner != null && owner.moving(); }
    public int height() { var owner = tile(); return owner == null ? 4 : owner.settings().height; }
    TurntableSettings signalSettings() {
        var owner = tile();
        return owner == null ? NativeTurntableEntity.DEFAULT_SETTINGS : owner.settings();
    }
    /**
     * Acts only when this is the player's open menu, on the server thread, and the menu is still
     * valid.
     */
    boolean configureSignals(ServerPlayer actor, NativeTurntableSignalsPayload payload) {
        return actor.containerMenu == this && actor.serverLevel().getServer().isSameThread()
                && stillValid(actor) && tile() instanceof NativeTurntableEntity owner
                && owner.configureSignals(actor, payload);
    }
    public double rpm() { var owner = tile(); return owner == null ? 1D : owner.settings().rpm; }
    double angle() { var owner = tile(); return owner == null ? 0D : owner.visualAngle(); }
    public String status() { var owner = tile(); return owner == null ? "" : owner.status(); }
    /**
     * With no slots, shift-clicking moves nothing.
     */
    public ItemStack quickMoveStack(Player actor, int slot) { return ItemStack.EMPTY; }
    /**
     * Only the player who opened the menu may use it. canEditDialog grants access outright.
     * Otherwise a server player must be within 8 blocks (64 squared) of the centre, have interact
     * and use rights, and hold an open cell transaction session for this key.
     */
    @Override public boolean stillValid(Player actor) {
        if (actor != player) return false;
        NativeTurntableEntity owner = tile();
        if (owner == null) return false;
        if (NativeConfigurationAccess.canEditDialog(actor, owner)) return true;
        if (!(actor instanceof ServerPlayer server) || actor.distanceToSqr(pos.getCenter()) > 64D) {
            return false;
        }
        var world = server.serverLevel();
        return world.mayInteract(actor, pos)
                && actor.mayUseItemAt(pos, Direction.UP, actor.getMainHandItem())
                && NativeCellTransactions.sessionHeader(world, pos, key, server) != null;
    }
    @Override public boolean clickMenuButton(Player actor, int id) {
        if (!(actor instanceof ServerPlayer server) || actor.containerMenu != this
                || !stillValid(actor)) return false;
        NativeTurntableEntity owner = tile();
        if (owner == null || owner.busy()) return false;
        try {
            // Height id 9 gives height 1 and id 24 gives height 16.
            if (id >= 9 && id <= 24) return owner.setHeight(id - 8);
            // Speed id 49 gives speed 1 and id 68 gives speed 20.
            if (id > 48 && id <= 68) return owner.setSpeed(id - 48);
            if (id >= TURN && id < TURN + 4) return owner.turn(id - TURN);
            if (id == SCAN) {
                NativeTurntableTransfers.request(owner, server, false, 0);
                return true;
            }
            if (id == RESTORE) {
                // Restore at the quarter turn closest to the current angle.
                int nearest = Math.floorMod((int) Math.round(owner.positionAngle() / 90D), 4);
                NativeTurntableTransfers.request(owner, server, true, nearest);
                return true;
            }
            return false;
        } catch (IllegalArgumentException refusal) {
            owner.status(refusal.getMessage());
            return false;
        }
    }
}

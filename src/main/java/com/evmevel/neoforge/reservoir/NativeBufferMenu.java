/*
 * Server-side menu over a storage block entity that syncs only fill amount and capacity to the
 * client through four 16-bit data slots. On the server, get computes both values at most once per
 * game tick and splits each into a low and a high half; on the client, set stores each half in
 * values, and amount and capacity join them back. apply is the server's entry point for settings
 * changes sent by the payload, gated by thread, open menu, window id, position and stillValid.
 */
package com.evmevel.neoforge.reservoir;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;

public final class NativeBufferMenu extends AbstractContainerMenu {
    public final NativeBufferEntity tile;
    private final ContainerData data;
    /**
     * Long.MIN_VALUE makes the first read always recompute.
     */
    private long statusTick = Long.MIN_VALUE;
    private int statusAmount;
    private int statusCapacity;
    private final int[] values = new int[4];

    public NativeBufferMenu(int window, Inventory inventory, BlockPos pos) {
        this(window, require(inventory.player, pos));
    }

    public NativeBufferMenu(int window, NativeBufferEntity tile) {
        super(NativeBufferBindings.MENU, window);
        this.tile = tile;
        data = new ContainerData() {
            public int get(int n) {
                // All four slot reads in one tick share a single computation; a hex tank sums the
                // amounts of all its members and counts 16,000 capacity per member, so three
                // members give 48,000.
                if (tile.getLevel() != null && statusTick != tile.getLevel().getGameTime()) {
                    statusTick = tile.getLevel().getGameTime();
                    if (tile instanceof NativeHexTankEntity) {
                        NativeHexTankEntity tank = (NativeHexTankEntity) tile;
                        List<NativeHexTankEntity> members = tank.members();
                        statusAmount = members.stream().mapToInt(NativeHexTankEntity::amount).sum();
                        statusCapacity = members.size() * 16_000;
                    } else {
                        statusAmount = tile.amount();
                        statusCapacity = tile.capacity();
                    }
                }
                int value = statusAmount;
                int capacity = statusCapacity;
                return switch (n) {
                    // Splits each int into 16-bit halves: an amount of 70,000 sends 4464 in slot 0
                    // and 1 in slot 1.
                    case 0 -> value & 0xffff; case 1 -> value >>> 16; case 2 -> capacity & 0xffff; case 3 -> capacity >>> 16; default -> 0;
                };
            }
            // Masking to 0..65535 keeps each stored half free of sign bits before amount and
            // capacity rejoin them.
            public void set(int n, int value) { values[n] = value & 0xffff; }
            public int getCount() { return 4; }
        };
        addDataSlots(data);
    }

    /**
     * Rejoins the halves: 4464 | 1 << 16 gives back 70,000.
     */
    public int amount() { return values[0] | values[1] << 16; }
    public int capacity() { return values[2] | values[3] << 16; }

    /**
     * Used by the client constructor; throws unless the chunk is loaded and a NativeBufferEntity
     * sits at pos.
     */
    private static NativeBufferEntity require(Player p, BlockPos pos) {
        if (p.level().hasChunkAt(pos) && p.level().getBlockEntity(pos) instanceof NativeBufferEntity owner) return owner;
        throw new IllegalArgumentException("Missing storage owner");
    }
    /**
     * The menu closes once its entity is removed or inert, or the player loses edit access.
     */
    public boolean stillValid(Player p) {  return !this.tile.isRemoved() && !this.tile.inert() && NativeConfigurationAccess.canEditDialog(p, tile); }
    /**
     * The menu has no slots, so shift-clicking moves nothing.
     */
    public ItemStack quickMoveStack(Player p, int index) { return ItemStack.EMPTY; }

    /**
     * Returns false without changes unless the call is on the server thread, this menu is the
     * player's open one with the matching window id and position, and stillValid holds.
     */
    public boolean apply(ServerPlayer p, int window, BlockPos pos, int casing, int layout, boolean block) {
        if (!p.getServer().isSameThread() || p.containerMenu != this || containerId != window
                || !this.tile.getBlockPos().equals(pos) || !stillValid(p)) return false;
        return this.tile.configure(p, casing, layout, block);
    }
}

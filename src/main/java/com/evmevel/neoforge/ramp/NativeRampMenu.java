/*
 * Container menu for editing one ramp's settings; it has no item slots. The server builds it from
 * the entity and a commands callback. writeOpening sends the position, facings and settings, and
 * readOpening rebuilds a client copy with no entity, no commands and a fixed Ready status. apply
 * forwards a settings edit to the commands callback only after checking the thread, window id,
 * position and validity.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class NativeRampMenu extends AbstractContainerMenu {
    public record Status(String text, boolean error, boolean pending, boolean moving, long revision) {
        public Status {
            Objects.requireNonNull(text);
            // Status text is capped at 256 characters and the revision must not be negative;
            // anything else throws.
            if (text.length() > 256 || revision < 0L) throw new IllegalArgumentException("Ramp status bounds");
        }
    }

    public record Outcome(NativeRampSettings choices, Status status, boolean admitted,
            boolean choicesCommitted, boolean actionPending, boolean activationRefused) {
        public Outcome { Objects.requireNonNull(choices); Objects.requireNonNull(status); }
    }

    @FunctionalInterface public interface Commands { Outcome configure(ServerPlayer player, NativeRampSettings choices); }

    public final BlockPos pos;
    private final NativeRampEntity tile;
    private final NativeRampDraft initial;
    public final Direction scanFacing;
    public final Direction horizontalFacing;
    private final Commands commands;
    private final Supplier<Status> status;

    public NativeRampMenu(MenuType<?> type, int id, NativeRampEntity tile, Direction scanFacing,
            Direction horizontalFacing, Commands commands, Supplier<Status> status) {
        // The draft is built once here, and draft() returns this same instance for the life of the
        // menu.
        this(type, id, tile.getBlockPos(), new NativeRampDraft(tile.settings(), scanFacing, horizontalFacing),
                tile, commands, status);
    }

    private NativeRampMenu(MenuType<?> type, int id, BlockPos pos, NativeRampDraft initial,
            NativeRampEntity tile, Commands commands, Supplier<Status> status) {
        super(type, id);
        this.pos = pos.immutable();
        this.initial = initial;
        this.scanFacing = initial.scanFacing();
        this.horizontalFacing = initial.horizontalFacing();
        this.tile = tile;
        this.commands = commands;
        this.status = Objects.requireNonNull(status);
    }

    static void writeOpening(RegistryFriendlyByteBuf buffer, NativeRampEntity tile) {
        NativeRampDraft draft = new NativeRampDraft(tile.settings(), tile.scanFacing(), tile.horizontalFacing());
        buffer.writeBlockPos(tile.getBlockPos());
        buffer.writeEnum(draft.scanFacing()); buffer.writeEnum(draft.horizontalFacing());
        NativeRampEdit.writeSettings(buffer, draft.settings());
    }

    static NativeRampMenu readOpening(MenuType<?> type, int id, RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        Direction scan = buffer.readEnum(Direction.class);
        Direction horizontal = buffer.readEnum(Direction.class);
        NativeRampDraft draft = new NativeRampDraft(NativeRampEdit.readSettings(buffer), scan, horizontal);
        return new NativeRampMenu(type, id, pos, draft, null, null,
                () -> new Status("Ready", false, false, false, 0L));
    }

    /**
     * The status supplier must not produce null.
     */
    public Status status() { return Objects.requireNonNull(status.get()); }

    public NativeRampDraft draft() { return initial; }

    @Override
    public boolean stillValid(Player player) {
        // A client copy has no entity and stays valid only on the client side. A server menu
        // becomes invalid once the entity is inert, the call is off the server thread, channels
        // are closed or the player may no longer edit the ramp.
        if (tile == null) return player.level().isClientSide;
        return !tile.inert() && (!(tile.getLevel() instanceof ServerLevel server) ||
                server.getServer().isSameThread() && NativeRedstoneChannels.open(server)) &&
                NativeConfigurationAccess.canEditDialog(player, tile);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    public Outcome apply(ServerPlayer player, NativeRampEdit edit) {
        // Returns null, without calling commands, when the call is off the server thread, this is
        // a client copy, the player's open menu is a different one, or the edit targets another
        // window or position.
        if (!player.getServer().isSameThread() || commands == null || player.containerMenu != this ||
                containerId != edit.window() || !tile.getBlockPos().equals(edit.pos()) || !stillValid(player))
            return null;
        return Objects.requireNonNull(commands.configure(player, edit.settings()));
    }
}

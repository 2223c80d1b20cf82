/*
 * Holds a container menu bound to one of two hosts: a screen block entity whose block matches its
 * family, or a chair entity that has a cockpit touch surface. Most queries go to whichever host is
 * set. The constructors validate the host, the starting slot and the throttle, and throw when any
 * check fails. The constructors that take an inventory and a position first resolve the host from
 * a loaded chunk. The static apply methods are the entry point for edits on the server. Each one
 * looks up the player's open menu through editing or viewing, then forwards the edit to the tile
 * or cockpit only if that host kind accepts it.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.seating.NativeChairEntity;
import com.evmevel.neoforge.seating.NativeCockpitSurfaceEdit;
import com.evmevel.neoforge.seating.NativeCockpitTouch;
import com.evmevel.neoforge.seating.NativeSeatBlock;
import com.evmevel.neoforge.seating.NativeSeatKind;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class NativeScreenMenu extends AbstractContainerMenu {
    /**
     * After construction exactly one of tile and cockpit is non-null; every other branch of the
     * constructor throws.
     */
    public final NativeScreenEntity tile;
    private final NativeChairEntity cockpit;
    /**
     * Block captured at construction; stillValid closes the menu once the host's state no longer
     * holds this same block.
     */
    private final Block block;
    private final int initialSlot;
    /**
     * -1 means no throttle was chosen. Any other value is 0 or 1 and below the cockpit's throttle
     * count, as the constructor checks.
     */
    private final int cockpitThrottle;

    public NativeScreenMenu(MenuType<?> type, int id, BlockEntity owner) {
        this(type, id, owner, 0);
    }

    public NativeScreenMenu(MenuType<?> type, int id, BlockEntity owner, int initialSlot) {
        this(type, id, owner, initialSlot, -1);
    }

    public NativeScreenMenu(MenuType<?> type, int id, BlockEntity owner, int initialSlot, int cockpitThrottle) {
        super(type, id);
        this.initialSlot = initialSlot;
        this.cockpitThrottle = cockpitThrottle;
        // A screen host is accepted only when its block is a NativeScreenBlock of the same family
        // as the entity. A chair is accepted only when it has a cockpit touch.
        if (owner instanceof NativeScreenEntity screen
                && screen.getBlockState().getBlock() instanceof NativeScreenBlock nativeBlock
                && nativeBlock.family() == screen.family()) {
            tile = screen;
            cockpit = null;
            block = nativeBlock;
        } else if (owner instanceof NativeChairEntity chair && chair.cockpitTouch() != null) {
            tile = null;
            cockpit = chair;
            block = chair.getBlockState().getBlock();
        } else {
            throw new IllegalArgumentException("Screen host unavailable");
        }
        // controlSlots() and cockpit() read the host chosen above, so this check must run after
        // the branch. Example: a cockpit with one throttle accepts throttle -1 or 0 and rejects 1,
        // while a screen host rejects every throttle except -1.
        if (initialSlot < 0 || initialSlot >= controlSlots()
                || cockpitThrottle < -1 || cockpitThrottle >= 2
                || (cockpitThrottle >= 0 && (!cockpit() || cockpitThrottle >= cockpit.throttleCount()))) {
            throw new IllegalArgumentException("Screen menu slot");
        }
    }

    public NativeScreenMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos) {
        this(type, id, inventory, pos, 0);
    }

    public NativeScreenMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos, int slot) {
        this(type, id, require(inventory.player, pos), slot);
    }

    public NativeScreenMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos, int slot, int throttle) {
        this(type, id, require(inventory.player, pos), slot, throttle);
    }

    /**
     * Refuses a position in an unloaded chunk. A loaded position with no block entity yields null,
     * which the main constructor rejects as an unavailable host.
     */
    private static BlockEntity require(Player player, BlockPos pos) {
        if (!player.level().hasChunkAt(pos))
            throw new IllegalArgumentException("Missing loaded Screen");
        return player.level().getBlockEntity(pos);
    }

    public NativeScreenEntity tile() { return tile; }
    public boolean cockpit() { return cockpit != null; }
    public boolean programmableCockpit() { return cockpit != null && cockpit.kind() == NativeSeatKind.COCKPIT; }
    public NativeChairEntity cockpitOwner() { return cockpit; }
    public int initialThrottle() { return cockpitThrottle; }
    public int initialSlot() { return initialSlot; }
    /**
     * controlSlots, rowCapacity, controls and the private editing() each go to the cockpit touch
     * when a cockpit is set, and to the screen tile otherwise.
     */
    public int controlSlots() { return cockpit() ? cockpit.cockpitTouch().controlSlots() : tile.controlSlots(); }
    /**
     * Precondition: cockpit() is true, since the cockpit field is null for screen hosts.
     */
    public NativeCockpitTouch cockpitTouch() { return cockpit.cockpitTouch(); }
    /**
     * Cockpits and yoke screens take only row edits. The frame, layout, profile, activation,
     * surface and display edits all reject them, and the static editing lookup skips the configure
     * permission for them.
     */
    public boolean rowsOnly() { return cockpit() || tile.yoke(); }
    public int rowCapacity(int slot) { return cockpit() ? cockpit.cockpitTouch().editorCapacity(slot) : tile.rowCapacity(slot); }
    public NativeScreenControls controls(int slot) {
        return cockpit() ? cockpit.cockpitTouch().controls(slot) : tile.controls(slot);
    }
    private BlockEntity owner() { return cockpit() ? cockpit : tile; }
    public BlockPos hostPos() { return owner().getBlockPos(); }
    /**
     * Reports whether the host itself has an edit in progress; the static editing lookup refuses
     * the menu while this is true.
     */
    private boolean editing() { return cockpit() ? cockpit.cockpitTouch().editing() : tile.editing(); }

    @Override
    public boolean stillValid(Player player) {
        BlockEntity owner = owner();
        Level level = owner.getLevel();
        // Closes the menu when the host was removed or a different block now stands at its
        // position.
        if (owner.isRemoved() || owner.getBlockState().getBlock() != block)
            return false;
        // The redstone channel check runs only on a server level; a client level skips this step.
        if (level instanceof ServerLevel server
                && !NativeRedstoneChannels.open(server))
            return false;
        if (!NativeConfigurationAccess.canEditDialog(player, owner))
            return false;
        // Cockpits also need the seat block to report itself complete at the host position. Either
        // kind closes once its host is inert.
        return cockpit() ? !cockpit.inert()
                && ((NativeSeatBlock) block).complete(level, hostPos())
                : !tile.inert();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Buttons are handled only on the server, only for cockpits, and only when this exact menu
        // is the one that editing() resolves for the player's current window and host.
        return player instanceof ServerPlayer actor && cockpit()
                && editing(actor, hostPos(), containerId) == this
                && cockpit.cockpitButton(actor, id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Server-side gate for edits addressed to a window. It returns null off the server thread, for
     * another container id or position, while the host reports an edit already in progress, or
     * once stillValid fails. Screens also need configure permission; rows-only hosts (cockpits and
     * yoke screens, which anyone may configure) do not.
     */
    public static NativeScreenMenu editing(
            ServerPlayer player,
            BlockPos pos,
            int window) {
        if (!player.getServer().isSameThread())
            return null;
        return player.containerMenu instanceof NativeScreenMenu menu
                && (menu.rowsOnly() || NativeConfigurationAccess.canConfigure(player))
                && menu.containerId == window
                && menu.hostPos().equals(pos)
                && !menu.editing()
                && menu.stillValid(player) ? menu : null;
    }

    /**
     * Runs the same checks as editing but without the configure permission. applyTransmission is
     * its only caller here.
     */
    public static NativeScreenMenu viewing(
            ServerPlayer player,
            BlockPos pos,
            int window) {
        if (!player.getServer().isSameThread())
            return null;
        return player.containerMenu instanceof NativeScreenMenu menu
                && menu.containerId == window
                && menu.hostPos().equals(pos)
                && !menu.editing()
                && menu.stillValid(player) ? menu : null;
    }

    public static boolean applyTransmission(
            ServerPlayer player,
            BlockPos pos,
            int window,
            NativeScreenTransmissionEdit edit) {
        NativeScreenMenu menu = viewing(player, pos, window);
        // Transmission edits reach any screen tile, yoke screens included, because rowsOnly is not
        // tested here.
        return menu != null && !menu.cockpit() && menu.tile.applyTransmission(edit);
    }

    public static boolean applyFrames(
            ServerPlayer player,
            BlockPos pos,
            int window,
            NativeScreenFrameEdit edit) {
        NativeScreenMenu menu = editing(player, pos, window);
        // Frame edits, like layout, activation, surface and display edits, go only to screen tiles
        // that are not rows-only.
        return menu != null && !menu.rowsOnly() && menu.tile.applyFrames(edit);
    }

    public static boolean applyLayout(
            ServerPlayer player,
            BlockPos pos,
            int window,
            NativeScreenLayoutEdit edit) {
        NativeScreenMenu menu = editing(player, pos, window);
        return menu != null && !menu.rowsOnly() && menu.tile.applyLayout(edit);
    }

    public static boolean applyProfile(
            ServerPlayer player,
            BlockPos pos,
            int window,
            boolean shallow) {
        NativeScreenMenu menu = editing(player, pos, window);
        return menu != null && !menu.cockpit() && !menu.rowsOnly()
                && menu.tile.applyProfile(shallow);
    }

    public static boolean applyActivation(
            ServerPlayer player,
            BlockPos pos,
            int window,
            NativeScreenActivationEdit edit) {
        NativeScreenMenu menu = editing(player, pos, window);
        // NativeScreenGroups decides which blocks to test. A target passes only when it is in the
        // player's level, the level lets the player interact there, and the player may use the
        // main-hand item at it with Direction.UP.
        return menu != null && !menu.rowsOnly()
                && NativeScreenGroups.applyActivation(menu.tile, edit, target ->
                        player.level() == target.getLevel()
                                && player.level().mayInteract(player, target.getBlockPos())
                                && player.mayUseItemAt(target.getBlockPos(),
                                Direction.UP,
                                player.getMainHandItem()));
    }

    public static boolean applySurface(
            ServerPlayer player,
            BlockPos pos,
            int window,
            NativeScreenSurfaceEdit edit) {
        NativeScreenMenu menu = editing(player, pos, window);
        // Surface edits use the same per-target permission test as applyActivation.
        return menu != null && !menu.rowsOnly()
                && NativeScreenSurfaceGroups.apply(menu.tile, edit, target ->
                        player.level() == target.getLevel()
                                && player.level().mayInteract(player, target.getBlockPos())
                                && player.mayUseItemAt(target.getBlockPos(),
                                Direction.UP,
                                player.getMainHandItem()));
    }

    public static boolean applyDisplay(
            ServerPlayer player,
            BlockPos pos,
            int window,
            NativeScreenDisplayEdit edit) {
        NativeScreenMenu menu = editing(player, pos, window);
        return menu != null && !menu.rowsOnly()
                && menu.tile.applyDisplay(edit);
    }

    public static boolean applyCockpit(
            ServerPlayer player,
            BlockPos pos,
            int window,
            int slot,
            NativeCockpitSurfaceEdit edit) {
        NativeScreenMenu menu = editing(player, pos, window);
        // Cockpit surface edits need a cockpit host. The slot goes to the touch's configure
        // unchanged.
        return menu != null && menu.cockpit() && menu.cockpitTouch().configure(slot, edit);
    }

    public static boolean applyRows(
            ServerPlayer player,
            BlockPos pos,
            int window,
            int slot,
            NativeScreenRowEdit edit) {
        NativeScreenMenu menu = editing(player, pos, window);
        // Row edits are the one kind both hosts accept: a cockpit routes them to its touch
        // surface's configure, and a screen routes them to applyRows.
        return menu != null && (menu.cockpit() ? menu.cockpit.cockpitTouch().configure(slot, edit)
                : menu.tile.applyRows(slot, edit));
    }
}

/*
 * Container menu for the drive settings screen, backed either by a NativeBuilderEntity drive block
 * or by a drive carried on a NativeGroundVehicle. Exactly one of tile and craft is set. Each
 * accessor tests tile for null to choose its source: live values from the block entity, or in the
 * carried form the initial Edit snapshot and the vehicle's gauge. stillValid and clickMenuButton
 * branch the same way, and NativeDriveBindings.apply reads tile, craft and target to route an
 * incoming edit.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class NativeDriveMenu extends AbstractContainerMenu {

    /**
     * The only button id that clickMenuButton acts on.
     */
    public static final int PURGE_TANK = 0;
    public final NativeBuilderEntity tile;
    final BlockPos target;
    /**
     * Block type present when the menu opened; in the block form, stillValid turns false once a
     * different block stands at the owner's position.
     */
    private final Block block;
    final NativeGroundVehicle craft;
    /**
     * Set only in the carried form, where it supplies root, settings and channels.
     */
    private final NativeDriveBindings.Edit initial;

    NativeDriveMenu(
            MenuType<?> type,
            int id,
            NativeBuilderEntity tile,
            BlockPos target) {
        super(type, id);
        this.tile = tile;
        this.target = target.immutable();
        this.block = tile.getBlockState().getBlock();
        this.craft = null;
        this.initial = null;
    }

    /**
     * Client-side block-form constructor used by the factory in NativeDriveBindings; require
     * throws when no matching drive owner is loaded at root.
     */
    NativeDriveMenu(
            MenuType<?> type,
            int id,
            Inventory inventory,
            BlockPos root,
            BlockPos target) {
        this(
                type,
                id,
                require(inventory.player, root),
                target);
    }

    NativeDriveMenu(
            MenuType<?> type,
            int id,
            NativeGroundVehicle craft,
            BlockPos target,
            NativeDriveBindings.Edit initial) {
        super(type, id);
        this.craft = craft;
        this.initial = initial;
        this.target = target.immutable();
        this.block = null;
        this.tile = null;
    }

    public BlockPos root() {
        return tile == null
                ? initial.root()
                : tile.getBlockPos();
    }

    public NativeGroundVehicle craft() {
        return craft;
    }

    /**
     * The carried form is always treated as LONGBURN, so maxwell() is true there.
     */
    public NativeDriveDesign design() {
        return tile == null
                ? NativeDriveDesign.LONGBURN
                : tile.drive();
    }

    public boolean maxwell() {
        return design() == NativeDriveDesign.LONGBURN;
    }

    /**
     * In the carried form these are the values sent when the menu opened, not a live reading.
     */
    public NativeDriveSettings settings() {
        return tile == null
                ? initial.config()
                : tile.driveSettings();
    }

    public ChannelList channels() {
        return tile == null
                ? initial.channels()
                : tile.channels();
    }

    /**
     * The carried form unpacks one gauge value: a negative counts as 0, fuel is the value shifted
     * right by four bits, and throttle is its low four bits. For example, a gauge of 83 gives fuel
     * 5 and throttle 3.
     */
    public int fuel() {
        return tile == null
                ? Math.max(0,
                        craft.maxwellGauge(root())) >>> 4
                : tile.maxwellFuel();
    }

    public int capacity() {
        return tile == null
                ? craft.maxwellCapacity(root())
                : tile.maxwellCapacity();
    }

    public int throttle() {
        return tile == null
                ? Math.max(0,
                        craft.maxwellGauge(root())) & 15
                : tile.driveLevel();
    }

    private static NativeBuilderEntity require(
            Player player,
            BlockPos root) {
        var owner = NativeBuilderBindings.ownerAt(
                player.level(),
                root);
        // The owner must sit exactly at root rather than just cover it, and it must have a drive.
        if (owner == null
                || !owner.getBlockPos().equals(root)
                || owner.drive() == null) {
            throw new IllegalArgumentException("Missing loaded drive");
        }
        return owner;
    }

    @Override
    public boolean stillValid(Player player) {
        return craft == null
                ? tile.getBlockState().getBlock() == block
                        && NativeDriveBindings.canUse(
                                player,
                                tile,
                                target)
                : craft.canUseEngine(
                        player,
                        root(),
                        target);
    }

    @Override
    public boolean clickMenuButton(
            Player player,
            int id) {
        // A purge runs only for PURGE_TANK, only on the server, and only while this is the
        // player's open menu and still valid; the purge's own result is returned.
        return id == PURGE_TANK
                && player instanceof ServerPlayer server
                && player.containerMenu == this
                && stillValid(player)
                && (craft == null
                        ? tile.purgeMaxwell()
                        : craft.purgeEngine(
                                server,
                                root(),
                                target));
    }

    @Override
    public ItemStack quickMoveStack(
            Player player,
            int index) {
        // These constructors add no slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}

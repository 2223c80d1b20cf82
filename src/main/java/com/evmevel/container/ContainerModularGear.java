/*
 * Backs the settings dialog for a gear assembly opened at a clicked block. resolve checks the
 * clicked tile, finds its loaded controller (a track tile with no controller becomes its own root)
 * and returns null on any failure. The container keeps the clicked position and tile, while
 * currentTile finds the root again on every call and caches it in tile. The keep-open check relies
 * on currentTile, and update applies either a track style or general settings only after lock and
 * per-cell permission checks.
 */
package com.evmevel.container;

import com.evmevel.gear.ArmTransactions;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.track.TrackStyles;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.vehicle.VehicleService;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class ContainerModularGear extends Container {
    public GearTileEntity tile;
    public final TrackTile track;
    private final BlockPos access;
    private final GearTileEntity accessTile;
    private final World world;

    public ContainerModularGear(GearTileEntity tile) {
        // The tile's own position becomes the access position, and the tile counts as a track only
        // if it is a TrackTile.
        this(tile, tile.func_174877_v(), tile instanceof TrackTile ? (TrackTile) tile : null);
    }

    private ContainerModularGear(GearTileEntity tile, BlockPos access, TrackTile track) {
        this.tile = tile;
        this.access = access.func_185334_h();
        this.track = track;
        this.world = tile.func_145831_w();
        TileEntity raw = this.world.func_175625_s(access);
        // If no gear tile stands at the access position, accessTile falls back to the root, so the
        // identity checks in currentTile compare against the root.
        this.accessTile = raw instanceof GearTileEntity ? (GearTileEntity) raw : tile;
    }

    public static ContainerModularGear resolve(EntityPlayer player, World world, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        if (!world.func_175667_e(pos)) {
            return null;
        }
        TileEntity raw = world.func_175625_s(pos);
        if (!(raw instanceof GearTileEntity)) {
            return null;
        }
        GearTileEntity root = ((GearTileEntity) raw).loadedController();
        // A track tile whose controller is not loaded acts as its own root.
        if (root == null && raw instanceof TrackTile) {
            root = (GearTileEntity) raw;
        }
        if (root == null) {
            return null;
        }
        // The root becomes tile, but the clicked position stays as access and the clicked tile,
        // not the root, is kept as the track.
        ContainerModularGear result = new ContainerModularGear(root, pos, raw instanceof TrackTile ? (TrackTile) raw : null);
        // The keep-open check runs before the operator is recorded, so a refused player is never
        // set as operator.
        if (!result.func_75145_c(player)) {
            return null;
        }
        root.operator(player);
        return result;
    }

    public GearTileEntity currentTile() {
        if (!this.world.func_175667_e(this.access)) {
            return null;
        }
        // This branch runs when the clicked tile has been removed or another tile now stands at
        // its position.
        if (this.accessTile.func_145837_r() || this.world.func_175625_s(this.access) != this.accessTile) {
            // The last known root is kept only while it still stands loaded at its own position,
            // still lists the clicked position as a member and still retains its payload;
            // otherwise the dialog is treated as invalid.
            if (this.tile == null
                    || this.tile.func_145837_r()
                    || !this.world.func_175667_e(this.tile.func_174877_v())
                    || this.world.func_175625_s(this.tile.func_174877_v()) != this.tile
                    || !this.tile.members().contains(this.access)
                    || !this.tile.hasRetainedPayload()) {
                return null;
            }
            return this.tile;
        }
        // The normal path looks up the controller again on every call, so a controller change
        // after opening is picked up here.
        GearTileEntity root = this.accessTile.loadedController();
        if (root == null && this.accessTile instanceof TrackTile) {
            root = this.accessTile;
        }
        if (root == null
                || root.func_145837_r()
                || !this.world.func_175667_e(root.func_174877_v())
                || this.world.func_175625_s(root.func_174877_v()) != root) {
            return null;
        }
        // Caching the root here is what lets update, which runs the keep-open check first, act on
        // the latest controller.
        this.tile = root;
        return root;
    }

    public boolean func_75145_c(EntityPlayer player) {
        return currentTile() != null && ConfigurationAccess.canKeepDialogOpen(player, this.world, this.access);
    }

    public void update(EntityPlayerMP player, NBTTagCompound settings) {
        // Both the clicked position and the root position must be free of arm locks; a refused
        // update returns without any change.
        if (!func_75145_c(player) || ArmTransactions.locked(this.world, this.access) || ArmTransactions.locked(this.world, this.tile.func_174877_v())) {
            return;
        }
        if (this.track != null) {
            // Track settings must hold exactly one key, TrackStyle, stored as an int tag (NBT type
            // 3); any extra key is rejected.
            if (settings.func_150296_c().size() != 1 || !settings.func_150297_b("TrackStyle", 3)) {
                throw new IllegalArgumentException("Track dialog accepts only track style");
            }
            int style = settings.func_74762_e("TrackStyle");
            // A controller that is not fully deployed may only resubmit its current style.
            if (this.tile.isController() && !this.tile.fullyDeployed() && TrackStyles.style(this.tile) != style) {
                throw new IllegalArgumentException("Deploy fully before changing track style");
            }
            // Permission is checked on every cell the style covers before the style is applied.
            for (BlockPos cell : TrackStyles.positions(this.tile)) {
                VehicleService.permission(player, cell);
            }
            TrackStyles.apply(this.tile, style);
            return;
        }
        // Non-track assemblies check permission on every member position before configuring.
        for (BlockPos cell : this.tile.members()) {
            VehicleService.permission(player, cell);
        }
        this.tile.operator(player);
        this.tile.configure(settings);
    }

    /**
     * The dialog has no slots, so a shift-click always yields an empty stack.
     */
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        return ItemStack.field_190927_a;
    }
}

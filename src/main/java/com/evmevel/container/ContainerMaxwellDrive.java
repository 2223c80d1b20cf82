/*
 * Opens, locates and validates the dialog of a Maxwell drive constructor, whether it stands in the
 * world or inside a vehicle's view. open packs a position inside a vehicle into one int, and
 * resolve unpacks it and finds the drive with at. func_75145_c re-runs that lookup on every check,
 * so a removed part, a replaced core or an unready drive closes the dialog. Configuration and the
 * tank purge button pass the same check before reaching the token-slot container or the drive.
 */
package com.evmevel.container;

import com.evmevel.EvmeVel;
import com.evmevel.drives.DriveSettings;
import com.evmevel.gear.ArmTransactions;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public final class ContainerMaxwellDrive extends ContainerTokenSlot {

    /**
     * Button id that purges the drive's tank through func_75140_a.
     */
    public static final int PURGE_TANK = 1;

    private final TileEntityConstructor engine;
    /**
     * The block the player used, which may be a part rather than the core; lookups and reach start
     * from it, not from the engine's own position.
     */
    private final BlockPos contact;
    private final EntityGroundVehicle craft;

    private ContainerMaxwellDrive(EntityPlayer player, TileEntityConstructor engine, BlockPos contact,
            EntityGroundVehicle craft) {
        super(player.field_71071_by, engine);
        this.engine = engine;
        this.contact = contact;
        this.craft = craft;
    }

    /**
     * Returns the Maxwell drive constructor at pos, following a part block to its core, or null if
     * there is none, it is not loaded, or it is not ready.
     */
    public static TileEntityConstructor at(World world, BlockPos pos) {
        if (!world.func_175668_a(pos, false)) {
            return null;
        }
        TileEntity tile = world.func_175625_s(pos);
        // A part block is followed to its owner, which must also be loaded.
        if (tile instanceof TileEntityConstructorPart) {
            BlockPos owner = ((TileEntityConstructorPart) tile).owner();
            if (!world.func_175668_a(owner, false)) {
                return null;
            }
            tile = world.func_175625_s(owner);
        }
        if (!(tile instanceof TileEntityConstructor)) {
            return null;
        }
        TileEntityConstructor engine = (TileEntityConstructor) tile;
        return engine.maxwell() && engine.renderReady() ? engine : null;
    }

    /**
     * Opens the drive GUI from the server, packing the position into one int when the drive is
     * inside a vehicle.
     */
    public static void open(EntityPlayer player, World world, BlockPos contact) {
        // Only the server opens the GUI; a client-side call does nothing.
        if (player.field_70170_p.field_72995_K) {
            return;
        }
        if (world instanceof VehicleWorld) {
            EntityGroundVehicle craft = ((VehicleWorld) world).craft;
            if (craft == null) {
                return;
            }
            // Six bits per axis, so contact (5, 10, 3) packs to 5 + 640 + 12288 = 12933.
            int encoded = contact.func_177958_n() | contact.func_177956_o() << 6 | contact.func_177952_p() << 12;
            player.openGui(EvmeVel.instance, 34, player.field_70170_p, craft.func_145782_y(),
                    encoded, Integer.MIN_VALUE);
        } else {
            player.openGui(EvmeVel.instance, 34, world, contact.func_177958_n(), contact.func_177956_o(),
                    contact.func_177952_p());
        }
    }

    public static ContainerMaxwellDrive resolve(EntityPlayer player, World world, int x, int y, int z) {
        TileEntityConstructor engine;
        BlockPos contact;
        EntityGroundVehicle craft = null;
        if (z == Integer.MIN_VALUE) {
            Entity entity = world.func_73045_a(x);
            // Keeping y below 2^18 holds every decoded axis within 0 to 63, so the z shift needs
            // no mask.
            if (!(entity instanceof EntityGroundVehicle) || y < 0 || y >= 1 << 18) {
                return null;
            }
            craft = (EntityGroundVehicle) entity;
            if (craft.view == null) {
                return null;
            }
            // From here on, lookups use the vehicle's view instead of the world passed in.
            world = craft.view;
            contact = new BlockPos(y & 63, y >> 6 & 63, y >> 12);
        } else {
            contact = new BlockPos(x, y, z);
        }
        engine = at(world, contact);
        if (engine == null) {
            return null;
        }
        ContainerMaxwellDrive container = new ContainerMaxwellDrive(player, engine, contact, craft);
        return container.func_75145_c(player) ? container : null;
    }

    @Override
    public boolean carriedMachine() {
        // True only for a drive reached through a vehicle.
        return craft != null;
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        if (player.field_70128_L || player.func_175149_v() || at(engine.func_145831_w(), contact) != engine) {
            return false;
        }
        if (craft == null) {
            // In the world, the dialog also closes while ArmTransactions reports the engine
            // position as locked.
            return ConfigurationAccess.canEditDialog(player, engine.func_145831_w(), contact)
                    && !ArmTransactions.locked(engine.func_145831_w(), engine.func_174877_v());
        }
        if (craft.field_70128_L || craft.ownershipBlocked || craft.transferInProgress
                || craft.field_70170_p != player.field_70170_p || craft.view != engine.func_145831_w()
                || !craft.structure.isActive(engine.func_174877_v())) {
            return false;
        }
        // Reach uses the centre of the contact block mapped to world space, where 64 is 8 blocks
        // squared.
        Vec3d inside = craft.toWorld(new Vec3d(contact).func_72441_c(0.5, 0.5, 0.5), contact);
        BlockPos below = new BlockPos(inside);
        return player.func_70092_e(inside.field_72450_a, inside.field_72448_b, inside.field_72449_c) <= 64D
                && player.field_70170_p.func_175660_a(player, below)
                && player.func_175151_a(below, EnumFacing.UP, player.func_184614_ca());
    }

    @Override
    public void configureMachine(EntityPlayerMP player, NavigationScreenSettings bridge, int[] positions,
            int station, int count, ChannelList channels, DriveSettings drive) {
        // Requests that carry positions or lack drive settings are ignored here.
        if (!func_75145_c(player) || positions.length != 0 || drive == null) {
            return;
        }
        super.configureMachine(player, bridge, positions, station, count, channels, drive);
        if (craft != null) {
            // Let the vehicle's signal network pick up the changed settings.
            craft.signals.transmitterChanged(engine);
        }
    }

    public boolean func_75140_a(EntityPlayer player, int id) {
        // The button reports success only when the id matches, the player can still use the drive
        // and purgeMaxwell returns true.
        return id == PURGE_TANK && func_75145_c(player) && engine.purgeMaxwell();
    }
}

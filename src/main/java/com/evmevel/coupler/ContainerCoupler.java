/*
 * Builds a container that wraps either a coupler tile or a captured vehicle arm coupler control,
 * with control pointing at whichever one is present. The static resolve decodes the three GUI
 * integers into one of three address forms: a captured arm when CouplerGuiAddress.captured accepts
 * z, a vehicle-local block when z is Integer.MIN_VALUE with y packing 6 bits per axis, or a plain
 * world position. open and openCaptured authorize the player, encode the same forms and call
 * openGui with id 25. The access check func_75145_c gates resolve, at and configure alike.
 */
package com.evmevel.coupler;

import com.evmevel.redstone.ChannelList;
import com.evmevel.vehicle.VehicleArmCouplerControl;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/**
 * Server-side access check for the coupler GUI, either for a coupler block or for a captured
 * vehicle arm coupler control.
 */
public final class ContainerCoupler extends Container {
    /**
     * Exactly one of tile and captured is non-null in each constructor, and control always aliases
     * that one.
     */
    public final TileCoupler tile;
    public final CouplerControl control;
    public final VehicleArmCouplerControl captured;

    public ContainerCoupler(TileCoupler couplerTile) {
        tile = couplerTile;
        control = couplerTile;
        captured = null;
    }

    public ContainerCoupler(VehicleArmCouplerControl capturedControl) {
        tile = null;
        captured = capturedControl;
        control = capturedControl;
    }

    public static ContainerCoupler resolve(EntityPlayer actor, World world, BlockPos pos) {
        // Handles only the plain world-position form.
        return at(actor, world, pos);
    }

    /** Resolves a GUI address packed into the three GUI coordinates. */
    public static ContainerCoupler resolve(EntityPlayer actor, World world, int x,
            int y, int z) {
        // The captured form is tested first, so any z it accepts never reaches the two branches
        // below.
        if (CouplerGuiAddress.captured(z)) {
            if (!CouplerGuiAddress.validRoot(y)) return null;
            // Undoes the offset from Integer.MIN_VALUE + 1; for example z = Integer.MIN_VALUE + 5
            // gives packed 4.
            int packed = z - Integer.MIN_VALUE - 1;
            if (!CouplerGuiAddress.validCell(packed)) return null;
            // In both vehicle forms, x is the vehicle's entity id in this world.
            net.minecraft.entity.Entity entity = world.func_73045_a(x);
            if (!(entity instanceof com.evmevel.vehicle.EntityGroundVehicle)) return null;
            VehicleArmCouplerControl target = VehicleArmCouplerControl.resolve(
                    (com.evmevel.vehicle.EntityGroundVehicle) entity,
                    CouplerGuiAddress.unpack(y), CouplerGuiAddress.unpack(packed));
            ContainerCoupler container = target == null
                    ? null : new ContainerCoupler(target);
            // The container is returned only if the captured control passes its own validity check
            // for actor.
            return container != null && container.func_75145_c(actor) ? container : null;
        }
        if (z == Integer.MIN_VALUE) {
            net.minecraft.entity.Entity entity = world.func_73045_a(x);
            if (!(entity instanceof com.evmevel.vehicle.EntityGroundVehicle)) return null;
            com.evmevel.vehicle.EntityGroundVehicle vehicle =
                    (com.evmevel.vehicle.EntityGroundVehicle) entity;
            // Vehicle-local position packed with 6 bits per axis.
            if (vehicle.view == null || y < 0 || y > 0x3FFFF) return null;
            // Unpacks X from bits 0–5, Y from bits 6–11 and Z from bits 12–17 against the
            // vehicle's own world; for example y = 12417 gives (1, 2, 3).
            return at(actor, vehicle.view, new BlockPos(
                    y & 63, (y >> 6) & 63, (y >> 12) & 63));
        }
        return at(actor, world, new BlockPos(x, y, z));
    }

    private static ContainerCoupler at(EntityPlayer actor, World world, BlockPos pos) {
        // An unloaded position gives null before any tile is read; the tile must be a TileCoupler
        // and the block a BlockCoupler.
        if (!world.func_175667_e(pos)) return null;
        TileEntity raw = world.func_175625_s(pos);
        if (!(raw instanceof TileCoupler)
                || !(world.func_180495_p(pos).func_177230_c() instanceof BlockCoupler))
            return null;
        ContainerCoupler container = new ContainerCoupler((TileCoupler) raw);
        return container.func_75145_c(actor) ? container : null;
    }

    /** Authorizes the player and opens the coupler GUI on the server side. */
    public static void open(EntityPlayer actor, World world, BlockPos pos) {
        // For a vehicle world the parent world decides client or server and receives openGui,
        // while the tile is still read from the vehicle world.
        World vanilla = world instanceof com.evmevel.vehicle.VehicleWorld
                ? ((com.evmevel.vehicle.VehicleWorld) world).parent : world;
        // at has already confirmed a TileCoupler at pos and access for actor, so the cast below
        // holds.
        if (vanilla.field_72995_K || at(actor, world, pos) == null) return;
        ((TileCoupler) world.func_175625_s(pos)).authorize(actor);
        if (world instanceof com.evmevel.vehicle.VehicleWorld) {
            com.evmevel.vehicle.EntityGroundVehicle vehicle =
                    ((com.evmevel.vehicle.VehicleWorld) world).craft;
            if (vehicle == null) return;
            // Only local positions with every axis from 0 to 63 fit the packed GUI address.
            if ((pos.func_177958_n() | pos.func_177956_o() | pos.func_177952_p()) < 0
                    || pos.func_177958_n() > 63 || pos.func_177956_o() > 63
                    || pos.func_177952_p() > 63) return;
            // Only server player entities are registered with the vehicle; the GUI opens either
            // way.
            if (actor instanceof net.minecraft.entity.player.EntityPlayerMP)
                vehicle.authorizeCouplingGui((net.minecraft.entity.player.EntityPlayerMP) actor,
                        (TileCoupler) world.func_175625_s(pos));
            // Encodes the form that resolve decodes: entity id as x, packed position as y and
            // Integer.MIN_VALUE as z; for example position (1, 2, 3) becomes y = 12417.
            actor.openGui(com.evmevel.EvmeVel.instance, 25, vanilla,
                    vehicle.func_145782_y(), pos.func_177958_n() | (pos.func_177956_o() << 6)
                    | (pos.func_177952_p() << 12), Integer.MIN_VALUE);
        } else {
            // A plain world position is sent unchanged as the three GUI coordinates.
            actor.openGui(com.evmevel.EvmeVel.instance, 25, world,
                    pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        }
    }

    public static void openCaptured(EntityPlayer actor,
            VehicleArmCouplerControl target) {
        // Does nothing on the client or when the control is invalid for actor.
        if (target == null || target.craft.field_70170_p.field_72995_K
                || !target.valid(actor)) return;
        // The control is initialized and authorized before anything is sent to the player.
        target.initialize(actor);
        target.authorize(actor);
        com.evmevel.vehicle.EntityGroundVehicle vehicle = target.craft;
        BlockPos placement = target.address.arm;
        BlockPos control = target.address.cell;
        // Only arm and cell coordinates that fit the packed GUI address are accepted.
        if ((placement.func_177958_n() | placement.func_177956_o() | placement.func_177952_p()) < 0
                || placement.func_177958_n() > 63 || placement.func_177956_o() > 63 || placement.func_177952_p() > 63
                || (control.func_177958_n() | control.func_177956_o() | control.func_177952_p()) < 0
                || control.func_177958_n() > 127 || control.func_177956_o() > 127 || control.func_177952_p() > 127) return;
        // The vehicle structure, entity id, unique id and block position are sent through
        // VehicleNetwork.send before the GUI opens.
        com.evmevel.vehicle.VehicleNetwork.send((net.minecraft.entity.player.EntityPlayerMP) actor,
                vehicle.structure, vehicle.func_145782_y(), vehicle.func_110124_au(),
                new BlockPos(vehicle), false, false);
        // The coordinates are the vehicle id, CouplerGuiAddress.root of the arm and cellZ of the
        // cell, which resolve's captured branch unpacks again.
        actor.openGui(com.evmevel.EvmeVel.instance, 25, vehicle.field_70170_p,
                vehicle.func_145782_y(), CouplerGuiAddress.root(placement),
                CouplerGuiAddress.cellZ(control));
    }

    public void configure(EntityPlayer actor, ChannelList channels, boolean operationalReverse,
            Boolean articulationEnable) {
        // Configuration is silently ignored unless the access check passes at the moment of the
        // request.
        if (!func_75145_c(actor)) return;
        // craft comes from the captured control or from the tile's vehicle world, and is null for
        // a tile in an ordinary world.
        com.evmevel.vehicle.EntityGroundVehicle craft = captured != null ? captured.craft
                : tile.func_145831_w() instanceof com.evmevel.vehicle.VehicleWorld
                ? ((com.evmevel.vehicle.VehicleWorld) tile.func_145831_w()).craft : null;
        BlockPos cell = captured != null ? captured.alias() : tile.func_174877_v();
        // The articulation check runs only inside a vehicle and only when the request sets
        // articulation explicitly; a refusal leaves a status message and changes nothing.
        if (craft != null && articulationEnable != null
                && !craft.articulation.canConfigure(cell, articulationEnable)) {
            control.status("Straighten this joint before disabling articulation");
            return;
        }
        // A tile inside a vehicle is registered again with the vehicle before each configuration.
        if (craft != null && captured == null)
            craft.authorizeCouplingGui((net.minecraft.entity.player.EntityPlayerMP) actor, tile);
        control.authorize(actor);
        // A null articulationEnable keeps the control's current articulation setting.
        control.configure(channels, operationalReverse,
                articulationEnable == null ? control.articulation() : articulationEnable);
    }

    @Override public boolean func_75145_c(EntityPlayer actor) {
        // A captured control decides access on its own.
        if (captured != null) return captured.valid(actor);
        World world = tile.func_145831_w();
        // Refuses dead actors, actors for which func_175149_v() is true, removed tiles, unloaded
        // positions, a tile that has been replaced at its position, and a block that is no longer
        // a coupler.
        if (actor == null || actor.field_70128_L || actor.func_175149_v() || world == null
                || tile.func_145837_r() || !world.func_175667_e(tile.func_174877_v())
                || world.func_175625_s(tile.func_174877_v()) != tile
                || !(world.func_180495_p(tile.func_174877_v()).func_177230_c() instanceof BlockCoupler))
            return false;
        // In an ordinary world, permission is left entirely to ConfigurationAccess.canEditDialog.
        if (!(world instanceof com.evmevel.vehicle.VehicleWorld))
            return com.evmevel.items.ConfigurationAccess.canEditDialog(
                    actor, world, tile.func_174877_v());
        com.evmevel.vehicle.EntityGroundVehicle craft =
                ((com.evmevel.vehicle.VehicleWorld) world).craft;
        // The vehicle must be alive, must not be blocked by ownership or in transfer, must own
        // this world as its view, and must share the actor's world.
        if (craft == null || craft.field_70128_L || craft.ownershipBlocked
                || craft.transferInProgress || craft.view != world
                || craft.field_70170_p != actor.field_70170_p) return false;
        // The tile's center is converted from vehicle-local to world coordinates, and that world
        // position is used for the reach and permission checks.
        Vec3d position = craft.toWorld(new Vec3d(tile.func_174877_v()).func_72441_c(0.5D, 0.5D, 0.5D));
        BlockPos pos = new BlockPos(position);
        // Requires actor.func_70092_e to the center to be at most 64, the world block there to be
        // loaded, and both world permission calls to allow actor.
        return actor.func_70092_e(position.field_72450_a, position.field_72448_b, position.field_72449_c) <= 64.0D
                && actor.field_70170_p.func_175667_e(pos)
                && actor.field_70170_p.func_175660_a(actor, pos)
                && actor.func_175151_a(pos, EnumFacing.UP, actor.func_184614_ca());
    }
}

/*
 * Helpers for the Configurizer that decide which machine a player is addressing and whether they
 * may configure it. ownerAt maps a clicked block to the position whose tile owns the dialog.
 * pointedTurntable casts a six-block ray and picks the turntable whose moving blocks are hit no
 * farther than any terrain or vehicle. nearOwnedPart checks proximity to a controller's members,
 * and openTurntable combines the access check with opening GUI 19 at the controller position. All
 * methods are static and keep no state of their own.
 */
package com.evmevel.items;

import com.evmevel.EvmeVel;
import com.evmevel.machines.CoreLayout;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.turntable.EntityTurntable;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntableSurfaceLayout;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleSelection;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/** Shared target selection and access policy for Configurizer use. */
public final class MovingDeviceConfiguration {
    /**
     * Not instantiable; the class holds only static helpers.
     */
    private MovingDeviceConfiguration() {}

    /** Resolves constructor parts, navigation tables and ramps to their dialog owners. */
    public static BlockPos ownerAt(World world, BlockPos at) {
        TileEntity tile = world.func_175625_s(at);
        if (tile instanceof TileEntityConstructorPart) return ((TileEntityConstructorPart) tile).owner();
        // A navigation table without a reader falls through the later checks and resolves to its
        // own position.
        if (tile instanceof TileEntityNavigationTable) {
            TileEntityNavigationTable reader = ((TileEntityNavigationTable) tile).reader();
            if (reader != null) return reader.func_174877_v();
        }
        if (tile instanceof TileEntityControlledRamp)
            return ((TileEntityControlledRamp) tile).controller;
        // Any other tile, or no tile at all, owns its own dialog.
        return at;
    }

    /**
     * Converts a world point into the snapshot's unrotated block space. It translates relative to
     * the entity, rotates by the negative current angle about the layout basis to undo the spin,
     * then moves back and subtracts the snapshot origin so coordinates line up with
     * snapshot.blocks.
     */
    private static Vec3d local(EntityTurntable table, Vec3d point) {
        double[] p = TurntableGeometry.rotate(point.field_72450_a - table.field_70165_t,
                point.field_72448_b - table.field_70163_u, point.field_72449_c - table.field_70161_v,
                table.snapshot.layout.basis, -table.angle());
        return new Vec3d(p[0] + table.field_70165_t - table.snapshot.origin.func_177958_n(),
                p[1] + table.field_70163_u - table.snapshot.origin.func_177956_o(),
                p[2] + table.field_70161_v - table.snapshot.origin.func_177952_p());
    }

    /** The nearest turntable controller, with control taking priority over the same blocks' vehicle collision. */
    public static TileEntityTurntableController pointedTurntable(EntityPlayer player) {
        // The ray runs from the player point func_174824_e returns to 6 blocks along the look
        // direction.
        Vec3d start = player.func_174824_e(1F), end = start.func_178787_e(Vec3d.func_189986_a(
                player.field_70125_A, player.field_70177_z).func_186678_a(6.0D));
        RayTraceResult terrain = player.field_70170_p.func_147447_a(start, end, false, true, false);
        // All distances here are squared: 36 is 6 squared, the full ray length when no terrain is
        // hit.
        double nearest = terrain == null ? 36.0D : start.func_72436_e(terrain.field_72307_f);
        VehicleInteraction.Target vehicle = VehicleInteraction.pointed(player);
        // A pointed vehicle shortens the limit, so a turntable hit behind it cannot be chosen.
        if (vehicle != null) nearest = Math.min(nearest, vehicle.hit.distanceSq);
        TileEntityTurntableController selected = null;
        // Candidates are gathered from the ray's box grown by 32 blocks in each direction.
        for (EntityTurntable table : player.field_70170_p.func_72872_a(EntityTurntable.class,
                new AxisAlignedBB(start.field_72450_a, start.field_72448_b, start.field_72449_c,
                        end.field_72450_a, end.field_72448_b, end.field_72449_c).func_186662_g(32.0D))) {
            // Skips tables flagged by field_70128_L or lacking a snapshot or owner, since the code
            // below dereferences the snapshot and returns the owner.
            if (table.field_70128_L || table.snapshot == null || table.owner() == null) continue;
            VehicleSelection.Hit hit = VehicleSelection.local(table.snapshot.blocks, table.view,
                    local(table, start), local(table, end), nearest);
            // The inclusive comparison lets a turntable win a tie with the vehicle distance; each
            // hit also tightens nearest, so a later table must be at least as close to replace it.
            if (hit != null && hit.distanceSq <= nearest) {
                nearest = hit.distanceSq;
                selected = table.owner();
            }
        }
        return selected;
    }

    /** True near a member controlled through {@code controller}'s owner. */
    public static boolean nearOwnedPart(EntityPlayer player, TileEntity controller) {
        if (controller instanceof TileEntityConstructor) {
            TileEntityConstructor core = (TileEntityConstructor) controller;
            // Unformed cores, and cores in a different world from the player, never count.
            if (!core.formed() || core.func_145831_w() != player.field_70170_p) return false;
            CoreLayout layout = core.layout();
            if (layout == null) return false;
            // Scans every layout cell, for example 24 positions for a 3x2x4 layout, and stops at
            // the first match.
            for (int y = 0; y < layout.height; y++)
                for (int x = 0; x < layout.width; x++)
                    for (int z = 0; z < layout.depth; z++) {
                        BlockPos at = core.cell(x, y, z);
                        // 64 is 8 squared, so only cells within 8 blocks that also pass
                        // func_175667_e are inspected.
                        if (player.func_174818_b(at) > 64D || !player.field_70170_p.func_175667_e(at)) continue;
                        TileEntity tile = player.field_70170_p.func_175625_s(at);
                        // A cell counts when it is the core itself or a part whose owner is the
                        // core's position.
                        if (tile == core || tile instanceof TileEntityConstructorPart
                                && ((TileEntityConstructorPart) tile).owner().equals(core.func_174877_v())) return true;
                    }
        }
        // Navigation tables judge proximity themselves and succeed here regardless of the held
        // item.
        if (controller instanceof TileEntityNavigationTable && ((TileEntityNavigationTable)
                controller).nearDisplayMember(player)) return true;
        // The ramp and turntable checks, and a navigation table that failed above, require
        // func_184614_ca to give ModItems.CONFIGURIZER.
        if (player.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER) return false;
        // A ramp controller passes when any vehicle cell within 8 blocks holds a controlled ramp
        // that belongs to this controller's position.
        if (controller instanceof TileEntityRampController) for (BlockPos part :
                ((TileEntityRampController) controller).vehicleCells())
            if (!(player.func_174818_b(part) > 64D) && player.field_70170_p.func_175667_e(part)
                    && player.field_70170_p.func_175625_s(part) instanceof TileEntityControlledRamp
                    && ((TileEntityControlledRamp) player.field_70170_p.func_175625_s(part))
                            .belongsTo(controller.func_174877_v()))
                return true;
        if (controller instanceof TileEntityTurntableController) {
            EntityTurntable table = ((TileEntityTurntableController) controller).display();
            // Passes when the display entity's box, grown by 8 blocks, contains the player point
            // from func_174824_e.
            if (table != null && table.func_174813_aQ().func_186662_g(8D)
                    .func_72318_a(player.func_174824_e(1F))) return true;
            TurntableSurfaceLayout layout = ((TileEntityTurntableController) controller).layout;
            // Otherwise any surface cell within 8 blocks suffices, with exactly 8 included here; a
            // null layout skips this check.
            if (layout != null)
                for (BlockPos part : layout.cells)
                    if (player.func_174818_b(part) <= 64D) return true;
        }
        // Controller types not handled above always fail here.
        return false;
    }

    /** Checks edit access, then opens the turntable dialog from the server side. */
    public static boolean openTurntable(EntityPlayer player, TileEntityTurntableController owner) {
        // A null owner, which pointedTurntable returns when nothing is hit, fails before any
        // access check.
        if (owner == null || !ConfigurationAccess.canEditDialog(player, player.field_70170_p,
                owner.func_174877_v())) return false;
        // When field_72995_K is set, only the access result is returned; otherwise the controller
        // position is passed as the GUI x, y and z.
        if (!player.field_70170_p.field_72995_K) player.openGui(EvmeVel.instance, 19, player.field_70170_p,
                owner.func_174877_v().func_177958_n(), owner.func_174877_v().func_177956_o(),
                owner.func_174877_v().func_177952_p());
        // true means access was granted, on either side.
        return true;
    }
}

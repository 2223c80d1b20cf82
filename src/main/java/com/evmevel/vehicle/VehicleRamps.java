/*
 * Moves a ramp carried on a ground craft by building a whole new structure with the ramp in its
 * target pose, checking it, and only then installing it on the craft. The signal method works out
 * the target deployment and leaves early if nothing would change. It then stages the current
 * structure, swaps the ramp's old cells for its endpoint cells, and checks any moat sweep. Next it
 * rebases the cells to non-negative coordinates, validates them, and moves the craft so unchanged
 * cells stay put. Failures inside the staging try block are caught, logged and shown to the
 * controlling player, and the call returns false. needsGeometryUpgrade and upgradeLoadedGeometry
 * find attached native-moat controllers still at geometry revision 1 and re-signal each one at its
 * current state.
 */
package com.evmevel.vehicle;

import com.evmevel.EvmeVel;
import com.evmevel.redstone.LoadedRedstonePower;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;

/** Moves ramps carried on a running ground craft by rebuilding its structure. */
public final class VehicleRamps {

    private VehicleRamps() {}

    /**
     * Returns false when the craft has no view. Otherwise it returns true as soon as one attached
     * ramp controller uses native moat geometry at revision 1.
     */
    public static boolean needsGeometryUpgrade(EntityGroundVehicle craft) {
        if (craft.view == null) return false;
        for (TileEntity tile : craft.view.tiles.values()) {
            if (tile instanceof TileEntityRampController) {
                TileEntityRampController ramp = (TileEntityRampController) tile;
                if (ramp.attached() && ramp.usesNativeMoatGeometry() &&
                        ramp.moatGeometryRevision() == 1) return true;
            }
        }
        return false;
    }

    public static void upgradeLoadedGeometry(EntityGroundVehicle craft) {
        // Positions are stored relative to the seat. Each successful signal installs a rebased
        // structure that shifts cells and seat by the same amount, so seat-relative offsets still
        // find the same controllers later.
        List<BlockPos> selected = new ArrayList<>();
        for (TileEntity tile : craft.view.tiles.values()) {
            if (tile instanceof TileEntityRampController) {
                TileEntityRampController ramp = (TileEntityRampController) tile;
                if (ramp.attached() && ramp.usesNativeMoatGeometry() &&
                        ramp.moatGeometryRevision() == 1) {
                    selected.add(tile.func_174877_v().func_177973_b(craft.structure.seat));
                }
            }
        }
        for (BlockPos relative : selected) {
            BlockPos at = relative.func_177971_a(craft.structure.seat);
            // The tile is looked up again in the current view, because earlier iterations may have
            // rebuilt the structure.
            TileEntity tile = craft.view.func_175625_s(at);
            if (tile instanceof TileEntityRampController) {
                TileEntityRampController ramp = (TileEntityRampController) tile;
                if (ramp.moatGeometryRevision() == 1) {
                    // Picks the signal that keeps the ramp as it is. An open ramp that opens on
                    // power gets true, and a closed one gets false. The revision-1 upgrade flag in
                    // signal then forces a rebuild even though the latched state is unchanged.
                    boolean powered = ramp.isOpen() == ramp.activateOnPower;
                    signal(craft, at, powered);
                }
            }
        }
    }

    /** Applies a full or absent redstone signal to the ramp controller at the given position. */
    public static boolean signal(EntityGroundVehicle craft, BlockPos at, boolean powered) {
        // 15 is the top of the 0..15 range that the level overload accepts.
        return signal(craft, at, powered ? 15 : 0);
    }

    /**
     * Returns true only when a rebuilt structure was installed. Returns false when there is no
     * ramp controller at the position, the articulation is not aligned, nothing would change, or a
     * staged check failed.
     */
    public static boolean signal(EntityGroundVehicle craft, BlockPos at, int level) {
        if (level < 0 || level > 15) throw new IllegalArgumentException("Invalid carried ramp signal level");
        TileEntity raw = craft.view.func_175625_s(at);
        if (!(raw instanceof TileEntityRampController)) return false;
        if (!craft.articulation.aligned()) return false;
        craft.signals.persist();
        NBTTagCompound old = raw.func_189515_b(new NBTTagCompound());
        // The carried signal is raised to any redstone power already loaded at the controller, so
        // the ramp never follows a weaker signal than its surroundings.
        level = Math.max(level, LoadedRedstonePower.level(craft.view, at));
        boolean powered = level > 0;
        boolean analog = old.func_74767_n("RampAnalogDeployment");
        // In analog mode, deployment follows the level: level 6 gives 6 / 15 = 0.4 when
        // ActivateOnPower is set, or 9 / 15 = 0.6 when it is not. In digital mode, deployment is
        // 1.0 when being powered matches ActivateOnPower, and 0.0 otherwise.
        double deployment = analog ? (old.func_74767_n("ActivateOnPower") ? level : 15 - level) / 15.0 :
                powered == old.func_74767_n("ActivateOnPower") ? 1.0 : 0.0;
        boolean deploy = deployment > 0.0;
        // A controller in moat mode with vertical sources at revision 1 is rebuilt even when its
        // target is unchanged.
        boolean upgrade = old.func_74767_n("MoatMode") &&
                old.func_74767_n("MoatVerticalSources") &&
                old.func_74762_e("MoatGeometryRevision") == 1;
        // With a known signal, the call stops early when the analog target pose is within 1e-8 of
        // the new deployment, or the digital latch already equals deploy.
        if (old.func_74767_n("SignalKnown") && (analog ?
                Math.abs(old.func_74769_h("RampTargetPose") - deployment) < 1.0e-8 :
                old.func_74767_n("Latched") == deploy) && !upgrade) return false;
        try {
            // The ramp's endpoint and source cells are computed in a separate staging view built
            // from the current structure, so the live view is not touched until install.
            VehicleWorld staging = new VehicleWorld(craft.field_70170_p, craft.structure,
                    craft.currentCouplerScope());
            TileEntityRampController ramp = (TileEntityRampController) staging.func_175625_s(at);
            List<VehicleStructure.Cell> parts = ramp.vehicleEndpoint(deployment);
            // The cells to drop are the ramp's own sources plus every controlled ramp cell that
            // points back to this controller. The LinkedHashMap keeps the other cells in their
            // original order.
            Set<BlockPos> removed = new HashSet<>(ramp.vehicleSources());
            for (VehicleStructure.Cell cell : craft.structure.cells) {
                TileEntity tile = staging.func_175625_s(cell.pos);
                if (tile instanceof TileEntityControlledRamp &&
                        ((TileEntityControlledRamp) tile).controller.equals(at)) {
                    removed.add(cell.pos);
                }
            }
            Map<BlockPos, VehicleStructure.Cell> cells = new LinkedHashMap<>();
            for (VehicleStructure.Cell cell : craft.structure.cells) {
                if (!removed.contains(cell.pos)) cells.put(cell.pos, cell);
            }
            // Each moat sweep box is shrunk by 1e-5 so touching faces don't count. In the craft's
            // frame, it must not cross a kept cell, except the controller itself when it uses
            // vertical sources. In the world, every block it covers must be loaded, with no
            // terrain collision and no collidable entity other than the craft's passengers.
            if (ramp.moat) {
                VehiclePose currentPose = new VehiclePose(craft.field_70165_t, craft.field_70163_u,
                        craft.field_70161_v, craft.field_70177_z);
                double centerX = craft.structure.bounds.field_72336_d / 2.0;
                double centerZ = craft.structure.bounds.field_72334_f / 2.0;
                for (AxisAlignedBB swept : ramp.vehicleMoatSweep()) {
                    AxisAlignedBB inside = swept.func_186662_g(-1.0e-5);
                    for (VehicleStructure.Cell fixed : cells.values()) {
                        if (ramp.usesVerticalMoatSources() && fixed.pos.equals(at)) continue;
                        if (inside.func_72326_a(new AxisAlignedBB(fixed.pos))) {
                            throw new IllegalArgumentException("Moat rotation crosses another vehicle component");
                        }
                    }
                    AxisAlignedBB absolute = currentPose.world(swept, centerX, centerZ)
                            .func_186662_g(-1.0e-5);
                    for (BlockPos p : BlockPos.func_177980_a(
                            new BlockPos(absolute.field_72340_a, absolute.field_72338_b, absolute.field_72339_c),
                            new BlockPos(absolute.field_72336_d, absolute.field_72337_e, absolute.field_72334_f))) {
                        if (!craft.field_70170_p.func_175667_e(p)) {
                            throw new IllegalArgumentException("Moat rotation reaches unloaded terrain");
                        }
                    }
                    if (!craft.field_70170_p.func_184144_a(craft, absolute).isEmpty()) {
                        throw new IllegalArgumentException("Moat rotation is blocked by terrain");
                    }
                    for (Entity entity : craft.field_70170_p.func_72839_b(craft, absolute)) {
                        if (!craft.func_184188_bt().contains(entity) && entity.func_70067_L()) {
                            throw new IllegalArgumentException("Moat rotation is blocked by an occupant");
                        }
                    }
                }
            }
            for (VehicleStructure.Cell part : parts) {
                // An endpoint cell landing on a kept cell aborts the whole move, so no component
                // is overwritten.
                if (cells.containsKey(part.pos)) throw new IllegalArgumentException("Ramp movement overlaps another vehicle component");
                cells.put(part.pos, part);
            }
            // The controller is saved again with ChannelSignal set and put back at its own
            // position, replacing any entry already there.
            NBTTagCompound controller = ramp.func_189515_b(new NBTTagCompound());
            controller.func_74757_a("ChannelSignal", powered);
            cells.put(at, new VehicleStructure.Cell(at, craft.structure.at(at).state, controller));

            // Shift the structure so no cell lies at negative coordinates.
            int minX = 0, minY = 0, minZ = 0;
            // The minimums start at 0, so the shift is never negative. A ramp cell at x = -2 gives
            // a shift of (2, 0, 0), and the seat and all tile data move with the cells.
            for (BlockPos p : cells.keySet()) {
                minX = Math.min(minX, p.func_177958_n());
                minY = Math.min(minY, p.func_177956_o());
                minZ = Math.min(minZ, p.func_177952_p());
            }
            BlockPos shift = new BlockPos(-minX, -minY, -minZ);
            List<VehicleStructure.Cell> rebased = new ArrayList<>();
            for (VehicleStructure.Cell cell : cells.values()) {
                rebased.add(new VehicleStructure.Cell(cell.pos.func_177971_a(shift), cell.state,
                        cell.hasTileData() ? VehicleTileData.translated(cell.tileData(), shift) : null));
            }
            VehicleStructure next = new VehicleStructure(rebased,
                    craft.structure.seat.func_177971_a(shift), craft.structure.facing,
                    craft.structure.gearCount);
            VehicleWorld nextView = new VehicleWorld(craft.field_70170_p, next, craft.currentCouplerScope());
            // Validation and encoding run before any live state changes, so a throw here leaves
            // the craft as it was.
            VehicleRotation.validate(next, nextView);
            next.encode();
            VehicleCollision collision = new VehicleCollision(nextView);
            // Keep the unchanged cells in place in the world despite the new centre and rebase shift.
            double oldX = craft.structure.bounds.field_72336_d / 2.0;
            double oldZ = craft.structure.bounds.field_72334_f / 2.0;
            double newX = next.bounds.field_72336_d / 2.0;
            double newZ = next.bounds.field_72334_f / 2.0;
            double radians = Math.toRadians(craft.field_70177_z);
            double c = Math.cos(radians), s = Math.sin(radians);
            // The centre change, minus the rebase shift, is rotated by yaw into world space. At
            // yaw 0 the result is x minus the shift: a shift of 2 moves the craft from x to x - 2,
            // so unshifted cells keep their world spot.
            double dx = newX - oldX - shift.func_177958_n();
            double dz = newZ - oldZ - shift.func_177952_p();
            double x = craft.field_70165_t + oldX - newX + c * dx - s * dz;
            double z = craft.field_70161_v + oldZ - newZ + s * dx + c * dz;
            // Height does not rotate with yaw, so only the rebase shift is undone.
            double y = craft.field_70163_u - shift.func_177956_o();
            if (!collision.loaded(craft.field_70170_p, x, y, z, 0, 0, 0, craft.field_70177_z)) {
                throw new IllegalArgumentException("Ramp movement reaches unloaded terrain or world bounds");
            }
            VehiclePose pose = new VehiclePose(x, y, z, craft.field_70177_z);
            // Each new collision box, placed at the corrected pose and shrunk by 1e-5, must be
            // free of terrain and of collidable non-passenger entities.
            for (AxisAlignedBB box : collision.boxes) {
                AxisAlignedBB absolute = pose.world(box, newX, newZ).func_186662_g(-1.0e-5);
                if (!craft.field_70170_p.func_184144_a(craft, absolute).isEmpty()) {
                    throw new IllegalArgumentException("Ramp movement is blocked by terrain");
                }
                for (Entity entity : craft.field_70170_p.func_72839_b(craft, absolute)) {
                    if (!craft.func_184188_bt().contains(entity) && entity.func_70067_L()) {
                        throw new IllegalArgumentException("Ramp movement is blocked by an occupant");
                    }
                }
            }
            // The hover target moves by the same vertical change as the craft, so the hover height
            // stays matched to the rebased structure.
            double altitudeShift = y - craft.field_70163_u;
            craft.install(next);
            craft.hoverTarget += altitudeShift;
            craft.func_70107_b(x, y, z);
            craft.signals.open();
            for (EntityPlayer player : craft.field_70170_p.field_73010_i) {
                // 65536 is 256 squared, so players within 256 blocks of the craft receive the new
                // structure.
                if (player instanceof EntityPlayerMP && player.func_70068_e(craft) < 65536) {
                    VehicleNetwork.send((EntityPlayerMP) player, next, craft.func_145782_y(),
                            craft.func_110124_au(), new BlockPos(craft), false, false);
                }
            }
            return true;
        } catch (Exception failure) {
            // Only the exception message is logged and shown. The controlling player sees it on
            // the action bar.
            EvmeVel.logger.debug("Vehicle ramp preserved: {}", failure.getMessage());
            if (craft.func_184179_bs() instanceof EntityPlayerMP) {
                ((EntityPlayerMP) craft.func_184179_bs()).func_146105_b(
                        new TextComponentString("Ramp unchanged: " + failure.getMessage()), true);
            }
            return false;
        }
    }

}

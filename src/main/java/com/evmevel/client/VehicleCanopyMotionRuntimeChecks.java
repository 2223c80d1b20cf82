/*
 * Runs one installed vehicle through canopy interaction, motion, collision, save/load, packets and
 * broken input. It first searches the owner canopy's mesh for a nondegenerate triangle that a ray
 * from either side selects as a canopy action. It then toggles the canopy open, saves and reloads
 * the structure into a second entity, reverses the motion, reopens fully and checks the settled
 * state and parked data. Finally it feeds malformed packets and a structure with a canopy cell
 * removed. VehicleCanopyRuntimeChecks.check calls it with a three-column sliding fixture, with hit
 * as the canopy's anchor cell.
 */
package com.evmevel.client;

import com.evmevel.canopy.CanopyMesh;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCanopies;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleSelection;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/** Simulates interaction, rendered interpolation, collision, save/load, packets, and malformed input. */
final class VehicleCanopyMotionRuntimeChecks {
    private static void require(boolean value, String text) {
        if (!value) throw new IllegalStateException("vehicle canopy: " + text);
    }

    static void run(World world, VehicleStructure snapshot, BlockPos hit) {
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(snapshot); craft.func_70107_b(480, 150, 480);
        // 480 / 16 = 30, so chunk (30, 30) holds the spawn position and is loaded before the
        // entity is added.
        world.func_72964_e(30, 30); require(world.func_72838_d(craft), "fixture spawn in loaded chunk");
        try {
            // owner() resolves the hit cell's tile to the tile that owns the whole canopy, and the
            // later checks are made against it.
            TileEntityCanopy owner = ((TileEntityCanopy) craft.view.func_175625_s(hit)).owner();
            VehicleWorld originalView = craft.view;
            VehicleCollision closed = craft.collision;
            boolean selectable = false;
            // Fan triangulation: vertex 0 with each consecutive vertex pair. The inner loop stops
            // once a selectable triangle is found.
            for (CanopyMesh.Face face : owner.faces()) for (int triangle = 1;
                    triangle < face.vertices.length - 1 && !selectable; triangle++) {
                // Mesh vertices are rotated by the owner's facing and moved to its position,
                // giving coordinates local to the vehicle.
                Vec3d a = CanopyMesh.rotate(face.vertices[0], owner.facing()).func_178787_e(new Vec3d(owner.func_174877_v()));
                Vec3d b = CanopyMesh.rotate(face.vertices[triangle], owner.facing()).func_178787_e(new Vec3d(owner.func_174877_v()));
                Vec3d c = CanopyMesh.rotate(face.vertices[triangle + 1], owner.facing()).func_178787_e(new Vec3d(owner.func_174877_v()));
                // The cross product of two edges gives the normal; a squared length below 1e-12
                // marks a degenerate triangle, which is skipped.
                Vec3d normal = b.func_178788_d(a).func_72431_c(c.func_178788_d(a));
                if (normal.func_189985_c() < 1e-12) continue;
                // The triangle's centroid is the sum of its three corners times one third.
                normal = normal.func_72432_b(); Vec3d center = a.func_178787_e(b).func_178787_e(c).func_186678_a(1D / 3D);
                // For each side, the ray starts 2 units out along the normal and ends 0.05 units
                // past the surface, so either face of the shell can be tested.
                for (int side : new int[]{1, -1}) {
                    VehicleSelection.Hit selected =
                            VehicleSelection.local(craft.structure, craft.view,
                            center.func_178787_e(normal.func_186678_a(2 * side)),
                            center.func_178788_d(normal.func_186678_a(0.05 * side)), 16);
                    if (selected != null && selected.action == VehicleSelection.Action.CANOPY) {
                        selectable = true; break;
                    }
                }
            }
            require(selectable, "actual nondegenerate shell surface has canopy interaction: "
                    + owner.block().kind + " width=" + owner.width());
            require(VehicleCanopies.toggle(craft, hit), "captured canopy toggles");
            // Five steps give 5/16, so each step moves one sixteenth.
            for (int tick = 0; tick < 5; tick++) VehicleCanopyTestSteps.step(craft);
            require(owner.progress == 5F / 16F && owner.targetOpen, "opening progresses");
            // The same view object and the same owner tile must survive, since that tile carries
            // the interpolation state.
            require(craft.view == originalView && craft.view.func_175625_s(owner.func_174877_v()) == owner,
                    "live view and interpolation tile retained");
            require(craft.collision != closed, "moving shell rebuilds collision");
            require(!craft.collision.boxes.equals(closed.boxes), "posed collision differs from closed shell");
            // A write/read round trip installed on a new entity stands in for a tracker that sees
            // the vehicle mid-animation.
            VehicleStructure mid = VehicleStructure.read(craft.structure.write());
            EntityGroundVehicle late = new EntityGroundVehicle(world); late.install(mid);
            TileEntityCanopy resumed = ((TileEntityCanopy) late.view.func_175625_s(hit)).owner();
            require(resumed.progress == owner.progress && resumed.targetOpen
                    && resumed.large.slideForward == owner.large.slideForward
                    && resumed.large.tileMaterial == owner.large.tileMaterial,
                    "save and late tracker retain current and target pose");
            // Reversing at 5/16 must get back to 0 in the same five 1/16 steps.
            require(VehicleCanopies.toggle(craft, hit), "mid-animation reversal");
            for (int tick = 0; tick < 5; tick++) VehicleCanopyTestSteps.step(craft);
            require(owner.progress == 0 && !owner.targetOpen, "reversal closes in five ticks");
            require(VehicleCanopies.toggle(craft, hit), "reopen");
            // Sixteen steps from 0 reach 1, and previous lags one step behind at 15/16.
            for (int tick = 0; tick < 16; tick++) VehicleCanopyTestSteps.step(craft);
            require(owner.progress == 1 && owner.previous == 15F / 16F,
                    "full animation preserves final interpolation");
            // One more step with no motion must keep the same collision object while previous
            // catches up to 1.
            VehicleCollision settled = craft.collision; VehicleCanopyTestSteps.step(craft);
            require(craft.collision == settled, "settled canopy has no collision rebuild");
            require(owner.previous == 1F, "settled interpolation catches up");
            NBTTagCompound parked = craft.structure.at(owner.func_174877_v()).tileData();
            require(parked.func_74767_n("Open") && parked.func_74760_g("Progress") == 1F,
                    "parking snapshot retains open state");
            // The packet has the correct 13-byte layout but a NaN value, and it is rejected just
            // as an empty array is.
            byte[] invalid = ByteBuffer.allocate(13).putLong(owner.func_174877_v().func_177986_g()).put((byte) 1)
                    .putFloat(Float.NaN).array();
            require(!VehicleCanopies.apply(craft, invalid) && !VehicleCanopies.apply(craft, new byte[0]),
                    "malformed packets rejected");
            // Removes the owner's second cell from a copy of the snapshot and reinstalls it on
            // late, leaving an incomplete canopy.
            List<VehicleStructure.Cell> broken = new ArrayList<>(snapshot.cells);
            BlockPos missing = ((TileEntityCanopy) late.view.func_175625_s(hit)).owner().cells().get(1);
            broken.removeIf(cell -> cell.pos.equals(missing));
            late.install(new VehicleStructure(broken, snapshot.seat, snapshot.facing, snapshot.gearCount));
            require(!VehicleCanopies.toggle(late, hit), "incomplete captured canopy rejects toggle");
            late.func_70106_y();
        } finally { craft.func_70106_y(); }
    }
}

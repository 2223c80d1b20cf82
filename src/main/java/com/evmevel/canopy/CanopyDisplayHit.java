/*
 * Lets a player press a canopy display by tracing their view ray against the canopy's root piece
 * and turning the hit point into a display pixel. use moves the ray into the craft's local frame
 * when the canopy sits in a VehicleWorld, rotates hit and eye into the mesh frame, then tests each
 * display face triangle by triangle. pixel turns a hit inside a triangle into a position 128 wide
 * with a row range from height. The first triangle that contains the hit decides the result.
 */
package com.evmevel.canopy;

import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleStatus;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;

/** Canopy-display pixel projection and interaction. */
public final class CanopyDisplayHit
{
    private CanopyDisplayHit()
    {
    }

    public static int height(CanopyMesh.Face face)
    {
        return CanopyGlazing.displayHeight(face.sideGlass);
    }

    public static boolean mirrored(CanopyMesh.Face face, int secondVertex, int thirdVertex)
    {
        double[] a = face.uv[0], b = face.uv[secondVertex], c = face.uv[thirdVertex];
        // A negative signed uv area means mirrored: uv (0,0), (1,0), (0,1) gives 1, and swapping
        // the last two gives -1.
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]) < 0;
    }

    public static boolean use(TileEntityCanopy tank, EntityPlayer player, boolean emergency)
    {
        if (tank == null || player == null || player.func_70093_af())
            return false;
        TileEntityCanopy root = tank.owner();
        if (!root.large.hasDisplay())
            return false;

        // Reach is the player's reach attribute value, capped at 8.
        double reach = Math.min(8.0, player.func_110148_a(EntityPlayer.REACH_DISTANCE)
                .func_111126_e());
        Vec3d from = VehicleInteraction.eyes(player);
        Vec3d to = from.func_178787_e(VehicleInteraction.look(player).func_186678_a(reach));
        // Inside a VehicleWorld the ray is traced in the craft's local frame around the root's
        // position; without a craft nothing can be hit.
        if (root.func_145831_w() instanceof VehicleWorld)
        {
            EntityGroundVehicle craft = ((VehicleWorld) root.func_145831_w()).craft;
            if (craft == null)
                return false;
            from = craft.toLocal(from, root.func_174877_v());
            to = craft.toLocal(to, root.func_174877_v());
        }

        RayTraceResult hit = root.trace(from, to);
        if (hit == null)
            return false;
        EnumFacing facing = root.facing();
        // EAST and WEST swap places for the rotation and other facings pass unchanged; hit and eye
        // are both taken relative to the root's position before rotating.
        EnumFacing canonical = facing == EnumFacing.EAST ? EnumFacing.WEST
                : facing == EnumFacing.WEST ? EnumFacing.EAST : facing;
        Vec3d anchor = new Vec3d(root.func_174877_v());
        Vec3d point = CanopyMesh.rotate(hit.field_72307_f.func_178788_d(anchor), canonical);
        Vec3d local = CanopyMesh.rotate(from.func_178788_d(anchor), canonical);
        for (CanopyMesh.Face face : root.faces())
        {
            if (face.display == null)
                continue;
            // Each face is split as a fan from vertex 0: triangles (0, 1, 2), (0, 2, 3) and so on.
            for (int a = 1; a < face.vertices.length - 1; a++)
            {
                double[] pixel = pixel(face, a, a + 1, point, local);
                if (pixel == null)
                    continue;
                // A non-interactive display consumes an ordinary use and refuses an emergency one.
                if (!VehicleInstrument.interactive(face.display.choice))
                    return !emergency;
                int action = VehicleStatus.panelAction(face.display.choice, height(face),
                        pixel[0], pixel[1]);
                // Emergency use must land on action 6 and ordinary use on any other action, or
                // nothing is handled; a negative action is still consumed without activating
                // anything.
                if (emergency != (action == 6))
                    return false;
                if (action >= 0)
                    VehicleStatus.activate(root.func_145831_w(), root.func_174877_v(),
                            player, action);
                return true;
            }
        }
        return false;
    }

    private static double[] pixel(CanopyMesh.Face face, int b, int c, Vec3d point, Vec3d local)
    {
        Vec3d origin = face.vertices[0];
        Vec3d ab = face.vertices[b].func_178788_d(origin);
        Vec3d ac = face.vertices[c].func_178788_d(origin);
        Vec3d normal = ab.func_72431_c(ac);
        Vec3d ap = point.func_178788_d(origin);
        double magnitudeSquared = normal.func_189985_c();
        // Rejects a degenerate triangle, and a point lying off the triangle's plane by more than
        // the small tolerance.
        if (magnitudeSquared < 1e-16
                || Math.abs(normal.func_72430_b(ap)) > 1e-5 * Math.sqrt(magnitudeSquared))
            return null;
        // beta and gamma are the point's weights toward vertices b and c; the point is inside when
        // both are non-negative and sum to at most one, each with about 1e-6 slack.
        double beta = ap.func_72431_c(ac).func_72430_b(normal) / magnitudeSquared;
        double gamma = ab.func_72431_c(ap).func_72430_b(normal) / magnitudeSquared;
        if (beta < -1e-6 || gamma < -1e-6 || beta + gamma > 1.000001)
            return null;

        double[] a = face.uv[0], db = face.uv[b], dc = face.uv[c];
        double u = a[0] + beta * (db[0] - a[0]) + gamma * (dc[0] - a[0]);
        double v = a[1] + beta * (db[1] - a[1]) + gamma * (dc[1] - a[1]);
        // The eye's side of the normal tells whether the front is seen; u is flipped whenever that
        // disagrees with the triangle's uv winding.
        boolean observedFront = normal.func_72430_b(local.func_178788_d(origin)) < 0;
        if (mirrored(face, b, c) != observedFront)
            u = 1 - u;
        // Rows count from the top: u = 0.25, v = 0.5 and height 64 give (32, 32), and v = 0 gives
        // row 64.
        return new double[]{128 * u, height(face) * (1 - v)};
    }
}

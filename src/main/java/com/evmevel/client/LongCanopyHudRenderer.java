/*
 * Decides whether a long canopy's pilot HUD is claimed this frame and, if so, draws it as
 * world-space quads. draw returns false when the canopy kind, instrument, client view, seat or eye
 * position does not qualify. It returns true once claimed, even when nothing is drawn because the
 * canopy is moving, the pass is a shadow pass or the scale is too small. The eye from pilotEye is
 * moved into the canopy's local frame, where the X and Z extents of matching panel faces set the
 * HUD's center and scale. render maps that center back and has PilotHudFace emit line segments,
 * which stroke widens into quads and vertex places on the panel plane, first as a dark outline,
 * then in green.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.cockpit.CockpitData;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.screen.PilotHudFace;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehiclePose;
import com.evmevel.vehicle.VehicleSeats;
import com.evmevel.vehicle.VehicleStatus;
import com.evmevel.vehicle.VehicleWorld;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

/**
 * Draws the large forward HUD in the canopy wall's own coordinate space,
 * for a first-person pilot seated behind the canopy.
 */
final class LongCanopyHudRenderer {
    /**
     * Scale per block of eye-to-panel distance; one block gives 0.0042 before the width limit and
     * the HUD halving apply.
     */
    private static final double LARGE_SCALE = 0.0042D;
    /**
     * Distance past the panel's minimum Z at which the HUD plane sits.
     */
    private static final double NOSE_CLEARANCE = 0.18D;
    private static final double SIGHTLINE_DROP = 0.065D;
    /**
     * vertex uses only the low 24 bits of these colors and always writes alpha 255.
     */
    private static final int OUTLINE = 0xFF020904;
    private static final int GREEN = 0xFF42FF7E;

    static boolean draw(TileEntityCanopy tile, List<CanopyMesh.Face> faces,
                        float partial, double progress) {
        // Returning false here means the HUD is not claimed.
        if (!"long_canopy".equals(tile.block().kind) || faces.isEmpty()) return false;
        VehicleInstrument instrument =
                VehicleInstrument.forChoice(tile.large.material);
        if (instrument == null || !instrument.isHud()) return false;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71474_y.field_74320_O != 0
                || mc.func_175606_aa() != mc.field_71439_g) return false;
        BlockPos seat;
        EntityGroundVehicle craft = null;
        Entity mount = mc.field_71439_g.func_184187_bx();
        // In a vehicle world the player must ride this craft, be the value func_184179_bs returns,
        // not be walking in the cabin and, with articulation active, sit on the same body as the
        // canopy.
        if (tile.func_145831_w() instanceof VehicleWorld) {
            craft = ((VehicleWorld) tile.func_145831_w()).craft;
            if (craft == null || mount != craft || craft.structure == null)
                return false;
            if (craft.func_184179_bs()!=mc.field_71439_g) return false;
            if (craft.walkingInCabin(mc.field_71439_g)) return false;
            seat=craft.seatForPassenger(mc.field_71439_g);
            if (craft.articulation.active() && craft.articulation.bodyAt(seat)
                    != craft.articulation.bodyAt(tile.func_174877_v())) return false;
        } else if (mount instanceof EntityChairSeat) {
            seat = ((EntityChairSeat) mount).getChairPos();
            if (seat == null || !(tile.func_145831_w().func_180495_p(seat)
                    .func_177230_c() instanceof BlockPilotSeat)) return false;
        } else return false;
        if (seat == null || seat.func_177951_i(tile.func_174877_v()) > 100.0D) return false;

        Vec3d eye = pilotEye(tile, seat, mc.field_71439_g, partial);
        EnumFacing facing = tile.facing();
        // X-axis facings use their opposite for this inverse rotation, while Z-axis facings are
        // used as they are; render rotates by facing itself to map back.
        EnumFacing inverse = facing.func_176740_k() == EnumFacing.Axis.X
                ? facing.func_176734_d() : facing;
        // The eye is made relative to the canopy block and rotated into the mesh frame, where the
        // bounds below are measured.
        eye = CanopyMesh.rotate(eye.func_178788_d(new Vec3d(tile.func_174877_v())), inverse);
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        // While the canopy moves, bounds come from the base faces rather than the animated faces
        // passed in.
        List<CanopyMesh.Face> hull = progress > 0.001D
                ? tile.baseFaces() : faces;
        for (CanopyMesh.Face face : hull) {
            // If no face matches, the bounds stay infinite and the eye test below returns false.
            if (face.sideGlass || face.display != instrument) continue;
            for (Vec3d point : face.vertices) {
                minX = Math.min(minX, point.field_72450_a); maxX = Math.max(maxX, point.field_72450_a);
                minZ = Math.min(minZ, point.field_72449_c); maxZ = Math.max(maxZ, point.field_72449_c);
            }
        }
        // The eye must lie within the panel's X span, with Z from minZ+0.45 to maxZ+0.65 and local
        // Y from -0.65 to 1.2.
        if (eye.field_72450_a < minX || eye.field_72450_a > maxX || eye.field_72449_c < minZ + 0.45D
                || eye.field_72449_c > maxZ + 0.65D || eye.field_72448_b < -0.65D || eye.field_72448_b > 1.2D)
            return false;
        /* While the canopy is moving, the HUD is claimed but not drawn. */
        if (progress > 0.001D) return true;
        /* Nothing is drawn during the shadow pass. */
        if (VehicleRenderPass.shadow()) return true;

        // With eye z 2.0 and minZ 0.5, distance is 1.32 and scale 0.005544, unless the nearer side
        // edge limits it: an eye 0.3 from minX gives 0.3/70, about 0.00429.
        double distance = eye.field_72449_c - (minZ + NOSE_CLEARANCE);
        double scale = Math.min(distance * LARGE_SCALE,
                Math.min(eye.field_72450_a - minX, maxX - eye.field_72450_a) / 70.0D);
        /* The reduced HUD is drawn at half scale. */
        if (instrument == VehicleInstrument.HUD) scale *= 0.5D;
        if (scale < 0.0005D) return true;
        /* Centered on the pilot's sight line at the panel plane, dropped
           slightly with distance. */
        Vec3d center = new Vec3d(eye.field_72450_a, eye.field_72448_b - distance * SIGHTLINE_DROP,
                minZ + NOSE_CLEARANCE);
        double pitch = 0.0D, bank = 0.0D;
        // Defaults for a fixed canopy: level attitude, zero speed, facing plus 180 as heading, and
        // the Y of the canopy or, when found, its controller block.
        double heading = facing.func_185119_l() + 180.0F;
        double speed = 0.0D;
        double altitude = tile.func_174877_v().func_177956_o();
        if (craft == null) {
            TileEntity brain = VehicleStatus.controller(tile.func_145831_w(),
                    tile.func_174877_v());
            if (brain != null) altitude = brain.func_174877_v().func_177956_o();
        } else {
            VehiclePose pose = craft.visualPose(partial);
            pitch = pose.pitch; bank = pose.bank;
            heading = craft.structure.facing.func_185119_l() + 180.0F
                    + pose.yaw;
            altitude = craft.flightAltitude();
            // The absolute drive speed is multiplied by 72, so 0.5 either way displays as 36.
            speed = Math.abs(craft.driveSpeed) * 72.0D;
        }
        render(center, facing, scale, pitch, bank, heading, altitude, speed);
        return true;
    }

    /** Eye position of the pilot on the given seat: the seat block, its
        cushion offset and seat height, plus the rider's offset and eye height. */
    private static Vec3d pilotEye(TileEntityCanopy tile, BlockPos seat,
                                  Entity pilot, float partial) {
        double mount = VehicleSeats.height(tile.func_145831_w(), seat);
        // Block center by default; a cockpit seat with a seat location replaces it with that point
        // rotated by the cockpit's facing.
        Vec3d forward = new Vec3d(0.5D, 0.0D, 0.5D);
        if (tile.func_145831_w().func_175625_s(seat) instanceof TileEntityCockpit) {
            TileEntityCockpit cockpit =
                    (TileEntityCockpit) tile.func_145831_w().func_175625_s(seat);
            Vec3d point = cockpit.seatLocation(partial);
            if (point != null) forward = CockpitData.rotate(point, cockpit.facing());
        }
        // Vertical sum: seat Y, seat height, 0.350 minus 0.725, then the two values read from the
        // pilot.
        return new Vec3d(seat.func_177958_n() + forward.field_72450_a,
                seat.func_177956_o() + mount + 0.350D - 0.725D + pilot.func_70033_W()
                        + pilot.func_70047_e(),
                seat.func_177952_p() + forward.field_72449_c);
    }

    private static void render(Vec3d center, EnumFacing facing, double scale,
                               double pitch, double bank, double heading,
                               double altitude, double speed) {
        // center was computed in the local frame; rotating by facing maps it back to the frame
        // used for drawing.
        Vec3d origin = CanopyMesh.rotate(center, facing);
        int rightX = facing.func_82601_c(), rightZ = facing.func_82599_e();
        RedstoneScreenRenderer.bindWhite();
        GlStateManager.func_179129_p();
        try {
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            // Mode 7 is GL_QUADS, so each stroke's four vertices form one quad.
            b.func_181668_a(7, BlockSurfaceFormat.get());
            // Outline pass: every line is widened by 2.4 HUD units and drawn in OUTLINE.
            PilotHudFace.draw((x1, y1, x2, y2, width) -> stroke(b, origin, rightX,
                    rightZ, scale, x1, y1, x2, y2, width + 2.4D, OUTLINE),
                    pitch, bank, heading, altitude, speed);
            Tessellator.func_178181_a().func_78381_a();
            // The green pass repeats the same geometry at normal width after these state changes,
            // so it lies over the wider outline.
            GlStateManager.func_179132_a(false);
            GlStateManager.func_179088_q();
            GlStateManager.func_179136_a(-1.0F, -1.0F);
            b.func_181668_a(7, BlockSurfaceFormat.get());
            PilotHudFace.draw((x1, y1, x2, y2, width) -> stroke(b, origin, rightX,
                    rightZ, scale, x1, y1, x2, y2, width, GREEN),
                    pitch, bank, heading, altitude, speed);
            Tessellator.func_178181_a().func_78381_a();
        } finally {
            // Reverses the state changes even if drawing throws.
            GlStateManager.func_179136_a(0.0F, 0.0F);
            GlStateManager.func_179113_r();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
        }
    }

    private static void stroke(BufferBuilder b, Vec3d center, int rx, int rz,
                               double scale, double x1, double y1,
                               double x2, double y2, double width, int color) {
        double len = Math.hypot(x2 - x1, y2 - y1);
        // For a segment from (0,0) to (10,0) with width 2, nx is 1 and ny is 0, giving corners
        // (0,-1), (10,-1), (10,1) and (0,1).
        double nx = (x2 - x1) / len * (width * 0.5D);
        double ny = (y2 - y1) / len * (width * 0.5D);
        vertex(b, center, rx, rz, scale, x1 + ny, y1 - nx, color);
        vertex(b, center, rx, rz, scale, x2 + ny, y2 - nx, color);
        vertex(b, center, rx, rz, scale, x2 - ny, y2 + nx, color);
        vertex(b, center, rx, rz, scale, x1 - ny, y1 + nx, color);
    }

    private static void vertex(BufferBuilder b, Vec3d center, int rx, int rz,
                               double scale, double u, double v, int color) {
        // HUD u runs along (-rz, rx) and v is subtracted from Y, so larger v is lower; texture and
        // light values are constant, and the normal is the negated facing offset.
        b.func_181662_b(center.field_72450_a - rz * scale * u, center.field_72448_b - scale * v,
                        center.field_72449_c + rx * scale * u)
                .func_181669_b((color >> 16) & 255, (color >> 8) & 255, color & 255, 255)
                .func_187315_a(0.5D, 0.5D).func_187314_a(240, 240)
                .func_181663_c(-rx, 0.0F, -rz).func_181675_d();
    }

    private LongCanopyHudRenderer() {}
}

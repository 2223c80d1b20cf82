/*
 * Builds a coupled ground vehicle, renders it straight and then with a bent coupler pose, and
 * fails with an IllegalStateException if the loaded pose, the render reach or the picture does not
 * change as required. run owns all GL and entity setup and cleanup. draw only repeats the frame
 * drawing and reads pixels back. After the render checks, the same vehicle is reused to feed STATE
 * packets and check that a remote joint angle interpolates and that stale or repeated ticks are
 * ignored. Both PNG shots are written only after every render check has passed.
 */
package com.evmevel.client;

import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCouplerSectionChecks;
import com.evmevel.vehicle.VehicleStructure;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

import org.lwjgl.opengl.GL11;

/** Renders a coupled vehicle straight and articulated, and checks joint pose loading and remote joint motion. */
final class VehicleCouplerRenderChecks {
    /**
     * Needs a live client world, since the entity and the train are built in it; output must be an
     * existing directory for the two PNG files.
     */
    static void run(Minecraft mc, File output) throws Exception {
        EntityGroundVehicle vehicle = new EntityGroundVehicle(mc.field_71441_e);
        // Four sections of three are built, then their cells, seat, facing and gear count are
        // copied into a new structure so one extra cell can be appended before install.
        VehicleStructure train = VehicleCouplerSectionChecks.train(
                mc.field_71441_e, new int[]{3, 3, 3, 3}, false, false, false, true, true);
        List<VehicleStructure.Cell> cells = new ArrayList<>(train.cells);
        // The extra cell sits 15 blocks above the origin, and the reach check below walks its
        // corners as well.
        cells.add(new VehicleStructure.Cell(new BlockPos(0, 15, 0),
                Blocks.field_150395_bd.func_176223_P(), null));
        vehicle.install(new VehicleStructure(cells, train.seat, train.facing, train.gearCount));
        vehicle.func_70107_b(0.0D, 0.0D, 0.0D);
        RenderGroundVehicle renderer = new RenderGroundVehicle(mc.func_175598_ae());
        // 512 by 320 matches both the pixel loops and the readback size in draw.
        Framebuffer frame = new Framebuffer(512, 320, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // The orthographic view is 34 units wide, 22 high and 200 deep, centred on the origin.
        GlStateManager.func_179130_a(-17.0D, 17.0D, -11.0D, 11.0D, -100.0D, 100.0D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            BufferedImage straight = draw(mc, renderer, vehicle, frame);
            // The body at (1,0,6) lies just past the first joint pair at z 4 and 5, so its
            // transform depends on joint 0.
            int trailer = vehicle.articulation.bodyAt(new BlockPos(1, 0, 6));
            // Taken after the straight draw, so this is the warmed render transform that the
            // loaded pose must replace.
            com.evmevel.physics.RigidTransform before =
                    vehicle.articulation.renderBody(trailer, 1.0F);
            // Save the vehicle, add a bent joint pose and load it over the warmed render state.
            NBTTagCompound persisted = new NBTTagCompound();
            vehicle.func_189511_e(persisted);
            NBTTagCompound pose = new NBTTagCompound();
            pose.func_74768_a("Version", 1);
            NBTTagList poseJoints = new NBTTagList();
            // The three joints pair z 4/5, 10/11 and 16/17 at x 1; joint 0 gets yaw -30, joints 1
            // and 2 get yaw 12, and only joint 1 gets pitch 8.
            for (int i = 0; i < 3; ++i) {
                NBTTagCompound joint = new NBTTagCompound();
                joint.func_74772_a("A", new BlockPos(1, 0, i * 6 + 4).func_177986_g());
                joint.func_74772_a("B", new BlockPos(1, 0, i * 6 + 5).func_177986_g());
                joint.func_74780_a("Yaw", i == 0 ? -30.0D : 12.0D);
                joint.func_74780_a("Pitch", i == 1 ? 8.0D : 0.0D);
                poseJoints.func_74742_a(joint);
            }
            pose.func_74782_a("Joints", poseJoints);
            persisted.func_74782_a("CouplerJointPose", pose);
            // Only the articulation reads the tag, so the entity's other state is left as it was.
            vehicle.articulation.read(persisted);
            com.evmevel.physics.RigidTransform first =
                    vehicle.articulation.body(trailer, 1.0F);
            com.evmevel.physics.RigidTransform warmed =
                    vehicle.articulation.renderBody(trailer, 1.0F);
            // Set once any of the nine rotation entries moved more than 1e-8 from the pre-load
            // render rotation.
            boolean jointChanged = false;
            for (int i = 0; i < 9; ++i) {
                jointChanged |= Math.abs(before.r[i] - first.r[i]) > 1.0e-8D;
                if (Math.abs(warmed.r[i] - first.r[i]) > 1.0e-8D) {
                    throw new IllegalStateException(
                            "loaded joint pose retained a warmed render matrix");
                }
            }
            // The translation must match as well, so a refreshed rotation on top of a stale offset
            // still fails.
            if (!jointChanged
                    || Math.abs(warmed.x - first.x) > 1.0e-8D
                    || Math.abs(warmed.y - first.y) > 1.0e-8D
                    || Math.abs(warmed.z - first.z) > 1.0e-8D) {
                throw new IllegalStateException(
                        "loaded joint pose must replace the complete warmed render transform");
            }
            AxisAlignedBB articulatedBox = vehicle.func_184177_bl();
            for (VehicleStructure.Cell cell : vehicle.structure.cells) {
                for (int corner = 0; corner < 8; ++corner) {
                    // Bits 0, 1 and 2 of corner choose +1 on x, y and z: corner 5 (binary 101) is
                    // the cell position plus (1,0,1).
                    Vec3d local = new Vec3d(cell.pos)
                            .func_72441_c((corner & 1) == 0 ? 0.0D : 1.0D,
                                    (corner & 2) == 0 ? 0.0D : 1.0D,
                                    (corner & 4) == 0 ? 0.0D : 1.0D);
                    if (!articulatedBox.func_72318_a(vehicle.toWorld(local, cell.pos))) {
                        throw new IllegalStateException(
                                "articulated render reach lost a trailer cell");
                    }
                }
            }
            BufferedImage bent = draw(mc, renderer, vehicle, frame);
            // Count pixels differing from the clear colour and from the straight shot.
            int visible = 0;
            int changed = 0;
            for (int y = 0; y < 320; ++y) {
                for (int x = 0; x < 512; ++x) {
                    // The alpha byte is masked off; 0x203040 is the clear colour in draw, since
                    // 0x20/255 = 0.1254902, 0x30/255 = 0.1882353 and 0x40/255 = 0.2509804.
                    if ((bent.getRGB(x, y) & 0xFFFFFF) != 0x203040) visible++;
                    if (straight.getRGB(x, y) != bent.getRGB(x, y)) changed++;
                }
            }
            // 500 pixels is about 0.3 percent of the 163,840 in the frame.
            if (visible < 500 || changed < 500) {
                throw new IllegalStateException("articulated rendered hull missing or unchanged visible="
                        + visible + " different=" + changed);
            }
            ImageIO.write(straight, "png", new File(output, "shot_vehicle_coupler_straight.png"));
            ImageIO.write(bent, "png", new File(output, "shot_vehicle_coupler_articulated.png"));

            // A remote joint angle must interpolate, and a stale or repeated STATE
            // must not restart the interpolation.
            com.evmevel.vehicle.VehicleNetwork.Packet state =
                    new com.evmevel.vehicle.VehicleNetwork.Packet(6);
            state.serverTick = 100L;
            state.jointTopology = vehicle.articulation.topologyId();
            // Six angles match Packet(6); only joint 0 is moved, and the final check expects 2000
            // to settle at a yaw of 20.0.
            state.jointAngles = new short[]{2000, 0, 0, 0, 0, 0};
            vehicle.authoritative(state);
            vehicle.articulation.clientTick();
            double interpolated = vehicle.articulation.jointYaw(0);
            // The loaded yaw is -30, so one tick after the target arrives the angle must lie
            // strictly between -30 and 20.
            if (interpolated <= -30.0D || interpolated >= 20.0D) {
                throw new IllegalStateException("remote joint must interpolate");
            }
            // Tick 99 is older than 100, and the resent tick 100 still carries -6000, so both must
            // be ignored for two more ticks to land exactly on 20.
            state.serverTick = 99L;
            state.jointAngles[0] = -6000;
            vehicle.authoritative(state);
            state.serverTick = 100L;
            vehicle.authoritative(state);
            vehicle.articulation.clientTick();
            vehicle.articulation.clientTick();
            if (Math.abs(vehicle.articulation.jointYaw(0) - 20.0D) > 1.0e-8D) {
                throw new IllegalStateException("stale/repeated STATE restarted joint interpolation");
            }
            System.out.println("[evmevel][reprolab] coupler-remote-motion PASS interpolation stale/repeated-state");
            // Checked after all drawing, so any GL error raised by either render fails the run.
            if (GL11.glGetError() != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("articulated render GL error");
            }
            System.out.println("[evmevel][reprolab] coupler-render PASS "
                    + "independent-yaw-pitch visible=" + visible + " changed-pixels=" + changed);
        } finally {
            // Runs whether or not a check threw, so later checks start with the matrix modes and
            // the client framebuffer bound as run found them.
            RenderGroundVehicle.reload();
            vehicle.func_70106_y();
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Draws the vehicle into frame with the shared projection and returns the pixels of the last
     * pass.
     */
    private static BufferedImage draw(
            Minecraft mc, RenderGroundVehicle renderer,
            EntityGroundVehicle vehicle, Framebuffer frame) {
        // Each of the 12 passes clears colour and depth and draws again, so only the last pass
        // reaches the returned image.
        for (int frame_index = 0; frame_index < 12; ++frame_index) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.1254902F, 0.1882353F, 0.2509804F, 1.0F);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179098_w();
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179084_k();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            // Tilts the view 65 degrees about x, then shifts it by (-2,0,-10) before the vehicle
            // is drawn at the origin.
            GlStateManager.func_179114_b(65.0F, 1.0F, 0.0F, 0.0F);
            GlStateManager.func_179109_b(-2.0F, 0.0F, -10.0F);
            RenderGroundVehicle.beginFrame();
            renderer.func_76986_a(vehicle, 0.0D, 0.0D, 0.0D, 0.0F, 1.0F);
        }
        // Waits for all queued GL work before the framebuffer is read back.
        GL11.glFinish();
        return ScreenShotHelper.func_186719_a(512, 320, frame);
    }

    private VehicleCouplerRenderChecks() {}
}

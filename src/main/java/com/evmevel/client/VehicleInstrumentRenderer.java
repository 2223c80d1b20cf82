/*
 * Supplies FlightInstrumentFace with either live flight values or the resting state of a
 * controller, and provides the Canvas that turns its drawing calls into GL output. The shorter
 * draw overloads pass false for the missing flags and all end in the seven-argument form. RESERVES
 * goes straight to RedstoneScreenRenderer. Inside a VehicleWorld whose craft has a structure,
 * pose, heading, altitude and speeds come from the craft; otherwise pitch, bank and speeds are
 * zero, and height and facing come from the controller. drawFace adds blending for non-HUD
 * instruments, and the shared CANVAS holds its buffer from begin to end, so begin must come before
 * vertex or background calls.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.screen.FlightInstrumentFace;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehiclePose;
import com.evmevel.vehicle.VehicleStatus;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.lwjgl.opengl.GL11;

/**
 * Draws flight instrument faces for vehicle controllers and in-vehicle HUDs.
 */
final class VehicleInstrumentRenderer {
    static final double LONG_SLOPE_HUD_CENTER = 0.33d;

    private VehicleInstrumentRenderer() {
    }

    /**
     * Callers that omit frontGlass, longSlope or longCanopy get false for each.
     */
    static void draw(VehicleInstrument instrument, World world, BlockPos pos,
                     int height) {
        draw(instrument, world, pos, height, false);
    }

    static void draw(VehicleInstrument instrument, World world, BlockPos pos,
                     int height, boolean frontGlass) {
        draw(instrument, world, pos, height, frontGlass, false);
    }

    static void draw(VehicleInstrument instrument, World world, BlockPos pos,
                     int height, boolean frontGlass, boolean longSlope) {
        draw(instrument, world, pos, height, frontGlass, longSlope, false);
    }

    /**
     * Draws the instrument from the live vehicle when rendered inside one,
     * otherwise from the controller block at rest.
     */
    static void draw(VehicleInstrument instrument, World world, BlockPos pos,
                     int height, boolean frontGlass, boolean longSlope,
                     boolean longCanopy) {
        // Returns before the craft lookup, so reserves are drawn from VehicleStatus even when
        // inside a moving vehicle.
        if (instrument == VehicleInstrument.RESERVES) {
            RedstoneScreenRenderer.drawReserves(VehicleStatus.reserves(world, pos),
                    height);
            return;
        }
        EntityGroundVehicle craft = world instanceof VehicleWorld
                ? ((VehicleWorld)world).craft : null;
        // A craft without a structure falls through to the controller path, because heading and
        // ceiling both read the structure.
        if (craft != null && craft.structure != null) {
            VehiclePose pose = craft.visualPose(
                    Minecraft.func_71410_x().func_184121_ak());
            // When that field is 0 the ceiling is fixed at 10000; otherwise it comes from the
            // parent world's value minus the structure's bound and 1.0.
            double ceiling = craft.field_71093_bK == 0 ? 10000.0d
                    : ((VehicleWorld)world).parent.func_72940_L() -
                    craft.structure.bounds.field_72337_e - 1.0d;
            // The projected speed and the drive speed below are scaled by the same factor of 72,
            // so both arrive in one unit.
            double projected = craft.flightReadout().projectedSpeed(ceiling) *
                    72.0d;
            drawFace(instrument, height, pose.pitch, pose.bank,
                    heading(craft.structure.facing, pose.yaw),
                    craft.flightAltitude(),
                    Math.abs(craft.driveSpeed) * 72.0d, projected, frontGlass,
                    longSlope, longCanopy);
            return;
        }
        TileEntity controller = VehicleStatus.controller(world, pos);
        // With no controller found, altitude falls back to the y of pos and facing falls back to
        // NORTH.
        double altitude = controller == null ? pos.func_177956_o()
                : controller.func_174877_v().func_177956_o();
        EnumFacing facing = controller == null ? EnumFacing.NORTH :
                world.func_180495_p(controller.func_174877_v()).func_177229_b(
                BlockVehicleController.FACING);
        drawFace(instrument, height, 0.0d, 0.0d,
                heading(facing, 0.0d), altitude, 0.0d, 0.0d, frontGlass,
                longSlope, longCanopy);
    }

    /**
     * Adding 360 offsets a negative remainder, since Java's % keeps the sign of the dividend. For
     * example, a face value of 0 and yaw −30 gives (0 + 180 − 30 + 360) % 360 = 150.
     */
    private static double heading(EnumFacing face, double yaw) {
        return (face.func_185119_l() + 180.0f + yaw % 360.0d + 360.0d) %
                360.0d;
    }

    static void drawFace(VehicleInstrument instrument, int height, double pitch,
                         double bank, double heading, double altitude,
                         double speed, double projectedMax) {
        drawFace(instrument, height, pitch, bank, heading, altitude, speed,
                projectedMax, false, false, false);
    }

    private static void drawFace(VehicleInstrument instrument, int height,
                                 double pitch, double bank, double heading,
                                 double altitude, double speed,
                                 double projectedMax, boolean frontGlass,
                                 boolean longSlope, boolean longCanopy) {
        // HUD instruments skip blending. For the others, the four values are the GL constants
        // SRC_ALPHA and ONE_MINUS_SRC_ALPHA for colour, and ONE and ZERO for alpha.
        if (!instrument.isHud()) {
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0);
        }
        FlightInstrumentFace.draw(CANVAS, instrument, height, pitch, bank, heading,
                altitude, speed, projectedMax, frontGlass, longSlope, longCanopy);
        // Sets all four components to 1.0 whatever the face left behind, for HUD and non-HUD
        // instruments alike.
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
        if (!instrument.isHud()) {
            GlStateManager.func_179084_k();
        }
    }

    /**
     * A single instance serves every draw. Its buffer is set in begin and read by background and
     * vertex, so these calls must not interleave between two faces.
     */
    private static final FlightInstrumentFace.Canvas CANVAS =
            new FlightInstrumentFace.Canvas() {
        private BufferBuilder buffer;

        @Override
        public void begin() {
            OpenGlHelper.func_77475_a(
                    OpenGlHelper.field_77476_b, 240f, 240f);
            RedstoneScreenRenderer.bindWhite();
            buffer = Tessellator.func_178181_a().func_178180_c();
            buffer.func_181668_a(GL11.GL_QUADS, BlockSurfaceFormat.get());
        }

        @Override
        public void end() {
            Tessellator.func_178181_a().func_78381_a();
        }

        @Override
        public void background(int height, int color) {
            RedstoneScreenRenderer.panelBackground(buffer, height, color);
        }

        @Override
        public void pushHud(float scale, double x, double y, double originX,
                            double originY) {
            // Translates to (x, y), scales, and then translates by the negated origin, so the
            // point (originX, originY) lands on (x, y). Each call must be matched by popHud.
            GlStateManager.func_179094_E();
            GlStateManager.func_179137_b(x, y, 0.0d);
            GlStateManager.func_179152_a(scale, scale, 1.0f);
            GlStateManager.func_179137_b(-originX, -originY, 0.0d);
        }

        @Override
        public void popHud() {
            GlStateManager.func_179121_F();
        }

        @Override
        public void vertex(double x, double y, double z, int color) {
            // Unpacks ARGB: red from bits 16–23, green from 8–15 and blue from 0–7. The unsigned
            // shift keeps the alpha byte in 0..255, so 0x80FF0000 gives red 255, green 0, blue 0
            // and alpha input 128.
            buffer.func_181662_b(x, y, z).func_181669_b((color >> 16) & 255, (color >> 8) & 255,
                    color & 255, RedstoneScreenRenderer.alpha((color >>> 24)))
                    .func_187315_a(0.5d, 0.5d).func_187314_a(240, 240).func_181663_c(0.0f, 0.0f, 1.0f)
                    .func_181675_d();
        }

        @Override
        public void label(String text, double x, double y, double width,
                          float scale, int color) {
            if (text.isEmpty()) {
                return;
            }
            FontRenderer font = Minecraft.func_71410_x().field_71466_p;
            int actual = font.func_78256_a(text);
            // Shrinks the text only when it would exceed width, and Math.max(1, …) avoids division
            // by zero on a zero-width string. For example, width 40, measured 100 and scale 1 give
            // 0.4.
            float actualScale = Math.min(scale, (float)(width /
                    Math.max(1, actual)));
            GlStateManager.func_179094_E();
            // Shifts left by half the scaled width so the text is centred on x; with the example
            // above that is 100 × 0.4 / 2 = 20.
            GlStateManager.func_179137_b(x - actual * actualScale / 2.0f, y, 0.0d);
            GlStateManager.func_179152_a(actualScale, actualScale, 1.0f);
            RedstoneScreenRenderer.text(font, text, 0, 0, color);
            GlStateManager.func_179121_F();
        }
    };
}

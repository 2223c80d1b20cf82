/*
 * Serves as the canvas that FlightInstrumentFace draws through. `draw` gathers pitch, bank,
 * heading, altitude and speed from a live vehicle, or, when there is none, the heading and
 * altitude of a parked vehicle's controller block. It then stores the matrix, target buffers and
 * opacity in fields that the canvas callbacks read during `FlightInstrumentFace.draw`. Vertices
 * need `begin` to have run first. The buffers and vertex consumer are cleared when drawing ends.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.neoforge.vehicle.NativeVehiclePropulsion;
import com.evmevel.neoforge.vehicle.NativeVehicleReserves;
import com.evmevel.physics.FlightEnvelope;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.FlightInstrumentFace;
import com.evmevel.screen.VehicleInstrument;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Draws flight instruments onto a display surface from a live vehicle or a parked vehicle's controller. */
public final class NativeFlightInstrumentRenderer implements FlightInstrumentFace.Canvas {
    /**
     * The current drawing transform, which `pushHud` changes and `popHud` restores.
     */
    private final Matrix4f matrix = new Matrix4f();
    /**
     * Scratch matrix filled by uiMatrix for the 128-wide canvas.
     */
    private final Matrix4f ui = new Matrix4f();
    /**
     * Scratch matrix for one text label.
     */
    private final Matrix4f label = new Matrix4f();
    /**
     * Holds a single saved level, so a nested `pushHud` overwrites the earlier save.
     */
    private final Matrix4f saved = new Matrix4f();
    private final Font font;
    /**
     * Both are set only while `draw` is running.
     */
    private MultiBufferSource buffers; private VertexConsumer solid;
    private float opacity;
    /**
     * Weak keys let a reserve scan be dropped once its block entity is no longer referenced.
     */
    private final Map<BlockEntity, NativeVehicleReserves> parked = new WeakHashMap<>();
    public NativeFlightInstrumentRenderer(Font font) { this.font = font; }

    public void draw(VehicleInstrument instrument, int height, ScreenSurface.Quad face,
                     Matrix4fc transform, PoseStack poses, MultiBufferSource target, NativeGroundVehicle vehicle,
                     BlockPos origin, float alpha, boolean front, boolean slope, boolean longCanopy) {
        // The final transform is pose × transform × ui, which maps canvas units onto the face.
        NativeOverlayCanvas.uiMatrix(face, 128, height, ui);
        matrix.set(poses.last().pose()).mul(transform).mul(ui);
        draw(instrument, height, matrix, target, vehicle, origin, alpha, front, slope, longCanopy);
    }

    public void draw(VehicleInstrument instrument, int height, Matrix4fc surface,
                     MultiBufferSource target, NativeGroundVehicle vehicle,
                     BlockPos origin, float alpha, boolean front, boolean slope, boolean longCanopy) {
        // These are the readings used when neither source supplies data: level, still, and at the
        // origin's height.
        double pitch = 0, bank = 0, heading = 0, altitude = origin.getY(), speed = 0, max = 0;
        if (vehicle != null) {
            float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            pitch = vehicle.renderPitch(partial);
            bank = vehicle.renderBank(partial);
            // Heading is facing yaw + 180 + interpolated yaw, wrapped to [0,360). For example, 90
            // + 180 + 100 = 370 becomes 10.
            heading = Mth.positiveModulo(vehicle.facing().toYRot() + 180f
                    + Mth.rotLerp(partial, vehicle.yRotO, vehicle.getYRot()), 360f);
            altitude = vehicle.flightAltitude();
            // Speed and the reserve cruise limit share one scale of ×72, so a drive speed of -0.5
            // reads 36.
            speed = Math.abs(vehicle.driveSpeed()) * 72;
            NativeVehiclePropulsion.Readout flight = vehicle.flightReadout();
            max = FlightEnvelope.reserveCruiseSpeed(
                    flight.ceiling(), flight.effectiveMass(), flight.thrust()) * 72;
        } else {
            ClientLevel world = Minecraft.getInstance().level;
            BlockEntity owner = world == null ? null : world.getBlockEntity(origin);
            if (owner != null) {
                NativeVehicleReserves scan = parked.computeIfAbsent(owner, x -> new NativeVehicleReserves());
                // The parked vehicle is rescanned on every frame through the cached reserves
                // object.
                scan.parked(world, origin);
                BlockPos controller = scan.controller();
                // The controller's state is read only when its chunk is loaded.
                if (controller != null && world.hasChunkAt(controller)) {
                    BlockState state = world.getBlockState(controller);
                    var property = BlockStateProperties.HORIZONTAL_FACING;
                    if (state.hasProperty(property)) {
                        // A controller facing north has a yaw of 180, which gives (180 + 180) %
                        // 360 = 0.
                        heading = (state.getValue(property).toYRot() + 180f) % 360f;
                        altitude = controller.getY();
                    }
                }
            }
        }
        // This state is shared with the callbacks below for the duration of one draw.
        matrix.set(surface); buffers = target; opacity = alpha;
        // The finally block drops the buffer references even if drawing throws.
        try {
            FlightInstrumentFace.draw(this, instrument, height, pitch, bank,
                    heading, altitude, speed, max, front,
                    slope, longCanopy);
        } finally { buffers = null; solid = null; }
    }

    /**
     * Opacity of exactly 1 selects the opaque consumer.
     */
    @Override public void begin() { solid = NativeOverlayCanvas.solid(buffers, opacity == 1); }
    @Override public void end() { solid = null; }
    @Override public void background(int height, int color) {
        // The background is filled only at full opacity, so a translucent display shows what is
        // behind it.
        if (opacity == 1) NativeOverlayCanvas.rectangle(solid, matrix, 0, 0, 128, height, 0, color);
    }
    @Override public void pushHud(float scale, double x, double y, double originX, double originY) {
        saved.set(matrix);
        matrix.translate((float) x, (float) y, 0).scale(scale, scale, 1)
                .translate((float) -originX, (float) -originY, 0);
    }
    @Override public void popHud() { matrix.set(saved); }

    /**
     * Alpha is rounded from opacity, so 0.5 gives 128. Any alpha already in rgb is discarded.
     */
    private int color(int rgb) { return Math.round(opacity * 255) << 24 | rgb & 0xFFFFFF; }
    @Override public void vertex(double x, double y, double z, int rgb) {
        NativeOverlayCanvas.vertex(solid, matrix, (float) x, (float) y, (float) z,
                color(rgb), 0, 0, 15728880, false);
    }
    @Override public void label(String value, double x, double y, double width, float scale, int rgb) {
        // Empty strings draw nothing.
        if (value.isEmpty()) return;
        int pixels = font.width(value);
        // Shrinks the scale so the text fits the width. For example, 50 pixels in a width of 40 at
        // scale 1 gives 0.8. The max(1, …) guards against zero-width text.
        float fit = Math.min(scale, (float) (width / Math.max(1, pixels)));
        // Centres the label horizontally on x and lifts it .04 in z, just off the surface.
        label.set(matrix).translate((float) x - pixels * fit / 2f, (float) y, .04f).scale(fit, fit, 1);
        font.drawInBatch(value, 0, 0, color(rgb), false, label, buffers, Font.DisplayMode.NORMAL, 0, 15728880);
    }
}

/*
 * Turns a vehicle's state into overlay meshes drawn on surfaces. Reserves and status go through
 * NativeReservesRenderer; other instruments become a two-line label built on NativeOverlayCanvas
 * and cached by its text and height. renderScreen prefers a screen's own block entity renderer and
 * only falls back to a reserves panel laid on the screen's front face. withMeters is a static
 * helper that rewrites screen rows from one packed int of 4-bit levels. The label cache and the
 * scratch matrix are unsynchronised fields shared by every call on an instance.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.screen.NativeScreenBlock;
import com.evmevel.neoforge.screen.NativeScreenControls;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.redstone.ChannelList;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.screen.VehicleReservesPanel;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Draws vehicle status onto screens, glass and cockpit surfaces: the fuel and battery panel, the
 * flight instruments as labelled readings, and row meters that follow the vehicle's live levels.
 */
public final class NativeVehicleStatusRenderer {
    private final NativeOverlayCanvas canvas;
    private final NativeReservesRenderer reserves;
    /** Access-ordered, at most 64 label meshes. */
    private final Map<String, NativeOverlayCanvas.Mesh> labels = new LinkedHashMap<>(32, .75F, true);
    /**
     * Scratch matrix overwritten by each fallback renderScreen call; its contents hold only until
     * the next call.
     */
    private final Matrix4f matrix = new Matrix4f();

    public NativeVehicleStatusRenderer(Font font) {
        canvas = new NativeOverlayCanvas(font);
        reserves = new NativeReservesRenderer(font);
    }

    /**
     * The rows as the vehicle shows them: row i takes the 4-bit level at bits 4i of packed. Sliders
     * show the level, other rows are on while it is above 0; the visibility flag is ignored.
     */
    public static NativeScreenControls withMeters(NativeScreenControls source, int packed) {
        List<NativeScreenControls.Row> rows = new ArrayList<>(source.rows().size());
        for (int i = 0; i < source.rows().size(); i++) {
            NativeScreenControls.Row row = source.rows().get(i);
            // Shift binds tighter than &, so this is (packed >>> 4i) & 15: for packed 0x320 row 0
            // gets 0, row 1 gets 2 and row 2 gets 3, and rows from index 7 on read 0.
            int level = i < 7 ? packed >>> 4 * i & 15 : 0;
            Map<Integer, Integer> levels = new HashMap<>();
            ChannelList channels = row.channels();
            // Every channel of the row carries that one level.
            for (int c = 0; c < channels.size(); c++) levels.put(channels.get(c), level);
            // A row at level 0 keeps no active channels; label, limits, pulse and status are
            // copied unchanged.
            rows.add(new NativeScreenControls.Row(row.label(), channels, row.slider(), row.pulse(), row.min(),
                    row.max(), row.slider() ? level : row.level(), levels, level > 0 ? channels : ChannelList.EMPTY,
                    level > 0, row.pulseUntil(), row.status()));
        }
        return new NativeScreenControls(source.enabled(), source.title(), rows);
    }

    /** A parked screen's reserves panel, read from the vehicle structure around it. */
    void renderParked(NativeScreenEntity owner, NativeReservesRenderer scanner, int height, Matrix4fc world,
            MultiBufferSource buffers, float alpha) {
        // Uses the scanner passed in, not this renderer's own, and draws nothing when no reading
        // is found.
        VehicleReservesPanel.Reading reading = scanner.parked(owner);
        if (reading != null) scanner.draw(reading, height, world, buffers, alpha);
    }

    /**
     * One instrument on a 128-wide surface of the given height. Without a vehicle the instruments
     * read the block they sit on.
     */
    public void drawInstrument(VehicleInstrument instrument, int height, BlockEntity owner, NativeGroundVehicle craft,
            Matrix4fc surface, MultiBufferSource buffers, float alpha, boolean front, boolean diagonal) {
        if (instrument == null) return;
        if (instrument == VehicleInstrument.RESERVES || instrument == VehicleInstrument.STATUS) {
            // A carried vehicle wins over the block; with neither there is no reading and nothing
            // is drawn.
            VehicleReservesPanel.Reading reading = craft != null ? reserves.carried(craft)
                    : owner != null ? reserves.parked(owner) : null;
            if (reading != null) reserves.draw(reading, height, surface, buffers, alpha);
            return;
        }
        // Other instruments draw a cached text mesh at full brightness, so the surface's light
        // does not dim them.
        String value = reading(instrument, owner, craft);
        NativeOverlayCanvas.draw(label(instrument.label, value, height), surface, buffers, LightTexture.FULL_BRIGHT, alpha);
    }

    /**
     * A screen carried on a vehicle: drawn by its own block entity renderer at the cell the pose
     * stack already stands at; without one, the vehicle's reserves fill its front face.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void renderScreen(NativeGroundVehicle vehicle, BlockPos local, NativeScreenEntity screen, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay) {
        // Raw type because the dispatcher's renderer is typed to an unknown block entity class.
        BlockEntityRenderer renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(screen);
        if (renderer != null) {
            renderer.render(screen, 0F, poses, buffers, light, overlay);
            return;
        }
        VehicleReservesPanel.Reading reading = reserves.carried(vehicle);
        if (reading == null) return;
        // Screens without a horizontal facing are drawn as if facing north.
        Direction facing = screen.getBlockState().hasProperty(NativeScreenBlock.HORIZONTAL_FACING)
                ? screen.getBlockState().getValue(NativeScreenBlock.HORIZONTAL_FACING) : Direction.NORTH;
        // The 128-unit canvas spans the face 1/16 inside its edges, just in front of it.
        matrix.set(poses.last().pose())
                .translate(.5F, .5F, .5F)
                .rotateY((float) Math.toRadians(-facing.toYRot() + 180))
                .translate(-.4375F, .4375F, -.502F)
                .scale(.875F / 128F, -.875F / 128F, 1F);
        // The full 128 height, so the panel is square on the face.
        reserves.draw(reading, 128, matrix, buffers, 1F);
    }

    private static String reading(VehicleInstrument instrument, BlockEntity owner, NativeGroundVehicle craft) {
        // Without a vehicle: "--" when there is no block either, "Parked" otherwise.
        if (craft == null) return owner == null ? "--" : "Parked";
        Vec3 motion = craft.getDeltaMovement();
        return switch (instrument) {
            // Yaw is rounded, turned half a circle and wrapped into 0..359: yaw −90 reads 90 deg
            // and yaw 0 reads 180 deg.
            case COMPASS -> Math.round(Math.floorMod((int) Math.round(craft.getYRot()) + 180, 360)) + " deg";
            case ALTIMETER -> Math.round(craft.getY()) + " m";
            // Motion is per tick; at 20 ticks a second a length of 0.5 reads 10.0 m/s.
            case AIRSPEED, HUD, HUD_LARGE -> String.format("%.1f m/s", motion.length() * 20.0);
            // Climb angle from vertical against horizontal speed; the floor keeps the divisor
            // positive, so a straight drop reads −90 and 0.1 up over 0.1 across reads 45.
            case ATTITUDE -> String.format("%.0f deg", Math.toDegrees(Math.atan2(motion.y, Math.max(1.0E-6, motion.horizontalDistance()))));
            // isVehicle is true while something rides the craft.
            case AUTOPILOT -> craft.isVehicle() ? "Manual" : "Idle";
            default -> "";
        };
    }

    private NativeOverlayCanvas.Mesh label(String title, String value, int height) {
        // Height is part of the key because the text positions depend on it.
        String key = title + '\n' + value + '\n' + height;
        NativeOverlayCanvas.Mesh mesh = labels.get(key);
        if (mesh == null) {
            mesh = canvas.build(text -> {
                // Centred on x 64 of the 128-wide canvas; for height 128 the title sits at 52 and
                // the value at 66, and small heights keep the title at least 2 from the top.
                text.centered(title, 64, Math.max(2, height / 2 - 12), 0xFFDAE8F0);
                text.centered(value, 64, height / 2 + 2, 0xFFFFFFFF);
            });
            labels.put(key, mesh);
            // The map is access-ordered, so each lookup moves its key to the end and the first key
            // is the least recently used; the 65th entry evicts it.
            if (labels.size() > 64) labels.remove(labels.keySet().iterator().next());
        }
        return mesh;
    }
}

/*
 * Checks, on each submitted draw of a standalone_dish tile, that the rotor yaw actually written
 * into the vertex buffer follows one continuous swing, and logs every checked draw as one JSON
 * line. submitted reads the tile's cosmetic pose from MachineVisualMotion's private WORLDS map and
 * rebuilds the rotor at zero rotation as a reference. It then measures yaw as the angle between a
 * horizontal landmark vector in that reference and the same two vertices in the submitted buffer.
 * Draws are counted as native, captured or restored as the tile moves into and out of a
 * VehicleWorld, and the phase seen on the first native draw anchors the expected curve. warm,
 * captured, restored and failure expose this state, and close releases the log file.
 */
package com.evmevel.client.constructors;

import com.google.gson.Gson;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.gear.client.ArmCoreTransitionObserver;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.VehicleWorld;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class ArmDishContinuityObserver implements ArmCoreTransitionObserver.SubmissionListener {
    /**
     * One JSON object per line, flushed after every row so the log is complete up to the last
     * checked draw.
     */
    private final Writer out;
    /**
     * Reflective handle on the static WORLDS field, read with a null receiver in submitted.
     */
    private final Field poses;
    /**
     * NaN until the first native draw copies pose.phase here; the continuity check is skipped
     * while it is NaN.
     */
    private double originalPhase = Double.NaN;
    /**
     * Holds the first mismatch message only; later errors never overwrite it.
     */
    private String failure;
    private int nativeDraws;
    private int capturedDraws;
    private int restoredDraws;
    /**
     * Set by the first VehicleWorld draw and never cleared, so later draws outside a vehicle count
     * as restored rather than native.
     */
    private boolean wasCaptured;
    private double lastYaw;

    public ArmDishContinuityObserver(File output) throws Exception {
        // Creates the directory if needed; FileWriter replaces any existing log instead of
        // appending to it.
        output.mkdirs();
        out = new BufferedWriter(new FileWriter(new File(output, "dish-continuity.jsonl")));
        poses = MachineVisualMotion.class.getDeclaredField("WORLDS");
        poses.setAccessible(true);
    }

    @Override
    public void submitted(TileEntityConstructor tile, ByteBuffer actual, VertexFormat format, int count, int frame) {
        if (!tile.core().design.equals("standalone_dish")) return;
        try {
            Map<Object, ? extends Map<Object, MachineVisualMotion.Pose>> worlds =
                    (Map) poses.get(null);
            Map<Object, MachineVisualMotion.Pose> world = worlds.get(tile.func_145831_w());
            MachineVisualMotion.Pose pose = world == null ? null : world.get(tile.func_174877_v());
            // A missing or uninitialized pose means this draw did not sample its pose, so there is
            // no phase to compare the yaw against.
            if (pose == null || !pose.initialized) {
                throw new IllegalStateException("Actual Dish draw did not sample its cosmetic pose");
            }
            FrameMachineDesign spec = tile.core().specification();
            String folder = spec.state_models[tile.screenOn() ? tile.activity() : 0].split("/")[0] + "/parts/";
            // Rotor vertices begin after 4 leading vertices plus 4 per static quad; e.g. 10 static
            // quads put the rotor at vertex 44, and with 6 rotor quads count must be 68.
            int start = 4 + UniversalConstructorModelCache.get(spec.design, folder + "static.obj")
                    .getQuadCount() * 4;
            UniversalConstructorModelCache.Mesh rotor = UniversalConstructorModelCache.get(
                    spec.design, folder + "rotor.obj");
            int rotorCount = rotor.getQuadCount() * 4;
            if (start + rotorCount != count) {
                throw new IllegalStateException("Actual Dish BODY lost static/rotor boundary");
            }

            // Reference rotor in mode 7 with the default format, emitted with the same facing,
            // size and pivot but zero motion, so its vertices give the unrotated pose.
            BufferBuilder reference = new BufferBuilder(4096);
            reference.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            if (tile.inverted()) {
                rotor.emitInverted(reference, 0, 0, 0, tile.facing(), spec.width,
                        spec.height, spec.depth, 0, 0, spec.motion_pivot[0], spec.motion_pivot[2]);
            } else {
                rotor.emitTransformed(reference, 0, 0, 0, tile.facing(), spec.width, spec.depth,
                        0, 0, 0, 0, 0, spec.motion_pivot[0], spec.motion_pivot[2]);
            }
            reference.func_178977_d();
            ByteBuffer zero = reference.func_178966_f();
            int offset = position(format);
            int stride = format.func_177338_f();
            int rs = DefaultVertexFormats.field_176600_a.func_177338_f();
            int ro = position(DefaultVertexFormats.field_176600_a);
            // Picks the rotor vertex whose XZ offset from vertex 0 has the largest squared length,
            // giving the longest landmark vector to measure the angle on.
            int best = 0;
            double longest = 0;
            double rx = 0;
            double rz = 0;
            for (int i = 1; i < rotorCount; i++) {
                // Adding 8 bytes to the position offset reads the third float, z.
                double x = zero.getFloat(i * rs + ro) - zero.getFloat(ro);
                double z = zero.getFloat(i * rs + ro + 8) - zero.getFloat(ro + 8);
                double length = x * x + z * z;
                if (length > longest) {
                    longest = length;
                    best = i;
                    rx = x;
                    rz = z;
                }
            }
            // 0.1 is a squared length, so the landmark must span at least about 0.32 units
            // horizontally.
            if (longest < 0.1) {
                throw new IllegalStateException("Rotor emitted landmark has no horizontal extent");
            }
            // Locates the same two vertices in the submitted buffer using that format's own stride
            // and position offset, which may differ from the reference format.
            int first = start * stride + offset;
            int second = (start + best) * stride + offset;
            double ax = actual.getFloat(second) - actual.getFloat(first);
            double az = actual.getFloat(second + 8) - actual.getFloat(first + 8);
            if (tile.facing() != EnumFacing.NORTH) {
                throw new IllegalStateException("Dish fixture unexpectedly changed facing");
            }
            // Signed angle from reference vector r to actual vector a, as atan2 of their cross
            // product over their dot product, in radians from -π to π; e.g. r=(1,0), a=(0,1) gives
            // atan2(1,0)=π/2.
            double yaw = Math.atan2(rz * ax - rx * az, rx * ax + rz * az);
            lastYaw = yaw;
            // Counting rule: outside a VehicleWorld before any capture is native, inside one is
            // captured, and outside one after a capture is restored.
            boolean carried = tile.func_145831_w() instanceof VehicleWorld;
            if (!carried && !wasCaptured) {
                nativeDraws++;
                if (Double.isNaN(originalPhase)) originalPhase = pose.phase;
            } else if (carried) {
                capturedDraws++;
                wasCaptured = true;
            } else {
                restoredDraws++;
            }
            // Continuous curve anchored at originalPhase: 55° amplitude with a period of 160 in
            // units of pose.now, scaled by eased progress; e.g. 40 after the anchor with eased
            // progress 1 expects 55°, about 0.960 rad.
            double expected = Math.toRadians(55) * Math.sin(
                    (pose.now - originalPhase) * Math.PI / 80)
                    * MachineVisualMotion.eased(pose.progress);
            double error = Math.abs(yaw - expected);
            // The tolerance is 0.002 rad, about 0.11°; a failure is only recorded, so drawing and
            // logging go on afterwards.
            if (!Double.isNaN(originalPhase) && error > 0.002 && failure == null) {
                failure = "Actual emitted Dish rotor reset at frame=" + frame
                        + " world=" + tile.func_145831_w().getClass().getSimpleName()
                        + " phase=" + pose.phase + " originalPhase=" + originalPhase
                        + " yaw=" + yaw + " continuousYaw=" + expected + " error="
                        + error;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("frame", frame);
            row.put("world", tile.func_145831_w().getClass().getSimpleName());
            row.put("worldIdentity", System.identityHashCode(tile.func_145831_w()));
            row.put("tileIdentity", System.identityHashCode(tile));
            row.put("pos", tile.func_174877_v().toString());
            row.put("now", pose.now);
            row.put("phase", pose.phase);
            row.put("originalPhase", originalPhase);
            row.put("progress", pose.progress);
            row.put("yaw", yaw);
            row.put("continuousYaw", expected);
            row.put("error", error);
            row.put("staticVertices", start);
            row.put("rotorVertices", rotorCount);
            out.write(new Gson().toJson(row));
            out.write('\n');
            out.flush();
        } catch (ReflectiveOperationException | IOException problem) {
            throw new IllegalStateException(problem);
        }
    }

    /**
     * Returns the byte offset of the format's first POSITION element, and throws when there is
     * none because no yaw could be read.
     */
    private static int position(VertexFormat format) {
        for (int i = 0; i < format.func_177345_h(); i++) {
            if (format.func_177348_c(i).func_177375_c()
                    == VertexFormatElement.EnumUsage.POSITION) {
                return format.func_181720_d(i);
            }
        }
        throw new IllegalStateException("No submitted position");
    }

    /**
     * True after at least 8 native draws once the last yaw exceeds 0.25 rad in magnitude, about
     * 14°.
     */
    public boolean warm() {
        return nativeDraws >= 8 && Math.abs(lastYaw) > 0.25;
    }

    public int captured() {
        return capturedDraws;
    }

    public int restored() {
        return restoredDraws;
    }

    public String failure() {
        return failure;
    }

    public void close() throws IOException {
        out.close();
    }
}

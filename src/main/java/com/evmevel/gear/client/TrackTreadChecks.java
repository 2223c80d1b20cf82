/*
 * Verifies that animated track treads render and move correctly, and throws an
 * IllegalStateException at the first failure. run first checks tread travel on built vehicles in
 * motion and nestedMotion. It then draws every track model at several tread phases, compares the
 * raw vertex data, reflects into GearModels to check each animated vertex's UVs, and compares
 * offscreen pixel renders. integration then checks assembled vehicles. All checks go through
 * require, which counts them in the shared checks field that run resets at the start and prints in
 * its PASS line.
 */
package com.evmevel.gear.client;

import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.client.TurntableRenderState;
import com.evmevel.client.VehicleWheelMotion;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.track.TrackRegistry;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehiclePose;
import com.evmevel.vehicle.VehicleStructure;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.opengl.GL11;

/** Native Track quad UV-animation, actual pixel, movement, and assembled-entity verification. */
public final class TrackTreadChecks {
    /**
     * Count of require calls in the current run, not of distinct properties: per-vertex UV checks
     * and per-pixel FBO checks each add one. For example, each variant-0 model adds 160 × 160
     * pixel comparisons.
     */
    private static int checks;

    /**
     * Any failed check throws before the PASS line prints, so that line appears only when every
     * check in motion, nestedMotion, the model loop and integration has passed. out must be a
     * writable directory for the idle and moving PNG renders.
     */
    public static void run(Minecraft mc, File out) throws Exception {
        checks = 0;
        motion(mc);
        nestedMotion(mc);
        int models = 0;
        int nativeFloats = 0;
        int renderedFloats = 0;
        int previousFloats = 0;
        // MESHES is a private map from model name to mesh entry. It is fetched reflectively once
        // and read for each model, so that the checks use the same quads drawTrack emits.
        java.lang.reflect.Field meshFields = com.evmevel.gear.client.GearModels.class.getDeclaredField("MESHES");
        meshFields.setAccessible(true);
        // Covers three families × 16 variants, which is 48 models. models counts them for the PASS
        // line.
        for (String family : new String[] {"compact", "armoured", "bogie"})
            for (int variant = 0; variant < 16; variant++) {
                String name = "track/" + family + "_" + variant;
                // Phase 0.237 is drawn twice to show that the output depends only on phase, and
                // -0.237 is drawn to show that the opposite direction gives different data. Each
                // array holds raw vertex ints, seven per vertex.
                int[] spawn = mesh(name, 0.0);
                int[] motion = mesh(name, 0.237);
                int[] repeat = mesh(name, 0.237);
                int[] reverse = mesh(name, -0.237);
                require(spawn.length > 0 && !Arrays.equals(spawn, motion), "native tread UV changes " + name);
                require(Arrays.equals(motion, repeat), "same physical phase is stationary " + name);
                require(!Arrays.equals(motion, reverse), "reverse travel reverses tread phase " + name);
                // Compares surface area and the bounding box between phase 0 and phase 0.237. This
                // requires that animating the tread changes only UVs and the split into subquads,
                // never how much surface is drawn or where it sits.
                require(Math.abs(area(spawn) - area(motion)) < 1.0e-5,
                        "wrapped belt preserves full native surface area " + name);
                require(Arrays.equals(bounds(spawn), bounds(motion)),
                        "wrapped belt does not move housing or belt geometry " + name);
                Object entry = ((java.util.Map<?, ?>) meshFields.get(null)).get(name);
                java.lang.reflect.Field quadsField = entry.getClass().getDeclaredField("quads");
                quadsField.setAccessible(true);
                // cursor walks spawn one 28-int quad record per native quad, in list order. This
                // relies on phase 0 emitting exactly one record per native quad in the same order
                // as the quads list.
                int cursor = 0;
                int treadQuads = 0;
                int housingQuads = 0;
                java.util.List<int[]> housingFloats = new ArrayList<int[]>();
                for (Object quad : (java.util.List<?>) quadsField.get(entry)) {
                    java.lang.reflect.Field treadField = quad.getClass().getDeclaredField("tread");
                    java.lang.reflect.Field spriteField = quad.getClass().getDeclaredField("sprite");
                    treadField.setAccessible(true);
                    spriteField.setAccessible(true);
                    net.minecraft.client.renderer.texture.TextureAtlasSprite sprite =
                            (net.minecraft.client.renderer.texture.TextureAtlasSprite) spriteField.get(quad);
                    java.lang.reflect.Method animated = com.evmevel.gear.client.GearModels.class
                            .getDeclaredMethod("animated", quad.getClass(), double.class);
                    animated.setAccessible(true);
                    // animated is called at the same phase as motion, so these are the UVs that
                    // the motion buffer actually carried.
                    for (Object vertex : (java.util.List<?>) animated.invoke(null, quad, 0.237)) {
                        java.lang.reflect.Field uField = vertex.getClass().getDeclaredField("u");
                        java.lang.reflect.Field vField = vertex.getClass().getDeclaredField("v");
                        uField.setAccessible(true);
                        vField.setAccessible(true);
                        float u = uField.getFloat(vertex);
                        float v = vField.getFloat(vertex);
                        // Each wrapped UV must stay inside its own sprite's min/max U and V, with
                        // a 1e-7 tolerance for float rounding. A UV outside this range would
                        // sample a neighbouring atlas sprite.
                        require(Float.isFinite(u) && Float.isFinite(v)
                                        && u >= sprite.func_94209_e() - 1.0e-7 && u <= sprite.func_94212_f() + 1.0e-7
                                        && v >= sprite.func_94206_g() - 1.0e-7 && v <= sprite.func_94210_h() + 1.0e-7,
                                "every emitted wrapped vertex remains inside its own native sprite " + name);
                    }
                    // A non-tread (housing) quad's phase-0 record must appear unchanged in the
                    // moving buffer. It is also kept so that a housing-only image can be rendered
                    // later.
                    if (!treadField.getBoolean(quad)) {
                        int[] expected = Arrays.copyOfRange(spawn, cursor, cursor + 28);
                        require(contains(motion, expected), "body/mount native records remain exact " + name);
                        housingFloats.add(expected);
                        housingQuads++;
                    } else {
                        treadQuads++;
                    }
                    cursor += 28;
                }
                require(treadQuads > 0 && housingQuads > 0, "actual native mesh separates tread and body " + name);
                // At most two wrapped subquads, four vertices each, per native tread quad.
                int rendered = motion.length / 7;
                int staticRecords = housingQuads * 4;
                // Worked example: with 10 housing quads and 6 tread quads, staticRecords is 40,
                // and the moving buffer may hold at most 40 + 48 = 88 vertices.
                require(rendered - staticRecords <= treadQuads * 8,
                        "one native tread quad produces at most two wrapped quads " + name);
                // Despite the Floats names, these totals are vertex counts: int length divided by
                // seven.
                nativeFloats += spawn.length / 7;
                renderedFloats += rendered;
                // Adds housing vertices plus twice the moving tread vertices. For example, 40
                // housing vertices and 48 tread vertices give 40 + 96 = 136.
                previousFloats += (housingQuads * 4) + (rendered - staticRecords) * 2;
                // Pixel checks run only for variant 0 of each family, so three sets of renders and
                // PNG pairs are produced.
                if (variant == 0) {
                    BufferedImage a = pixels(mc, spawn);
                    BufferedImage b = pixels(mc, motion);
                    BufferedImage c = pixels(mc, repeat);
                    // Renders only the housing quads. A pixel where this image is not background
                    // and matches the full idle image is housing that the tread does not cover.
                    BufferedImage fixedImage = pixels(mc, flatten(housingFloats));
                    int changed = 0;
                    int fixed = 0;
                    for (int y = 0; y < 160; y++) {
                        for (int x = 0; x < 160; x++) {
                            if (a.getRGB(x, y) != b.getRGB(x, y)) {
                                changed++;
                            }
                            require(b.getRGB(x, y) == c.getRGB(x, y), "idle tread FBO remains unchanged");
                            // 0x203040 is the clear colour set in pixels (0.1254902 × 255 = 32,
                            // 0.1882353 × 255 = 48, 0.2509804 × 255 = 64). Masking with 0xFFFFFF
                            // drops alpha before the comparison.
                            if ((fixedImage.getRGB(x, y) & 16777215) != 0x203040
                                    && a.getRGB(x, y) == fixedImage.getRGB(x, y)) {
                                require(a.getRGB(x, y) == b.getRGB(x, y), "visible housing FBO pixels remain fixed");
                                fixed++;
                            }
                        }
                    }
                    // The thresholds require that motion visibly changes more than 20 pixels and
                    // that more than 100 housing pixels were actually compared.
                    require(changed > 20 && fixed > 100, "moving belt visible with fixed housing "
                            + family + " changed=" + changed + " fixed=" + fixed);
                    ImageIO.write(a, "png", new File(out, "shot_track_tread_" + family + "_idle.png"));
                    ImageIO.write(b, "png", new File(out, "shot_track_tread_" + family + "_moving.png"));
                }
                models++;
            }
        integration(mc);
        System.out.println("[evmevel][reprolab] track-tread-animation PASS"
                + " models=" + models + " checks=" + checks
                + " nativeVertices=" + nativeFloats + " animatedVertices=" + renderedFloats
                + " previousTriangleFanVertices=" + previousFloats
                + " actual native three-style belts/fixed-body pixels wrapped UV full-area geometry"
                + " reverse/steering/idle/Hover/teleport and standalone/rooted carried overlay");
    }

    /**
     * Draws one model as GL_QUADS (mode 7) in the block vertex format, which uses seven ints per
     * vertex. The transform is the identity at the origin and the packed light is fixed, so tread
     * phase is the only input that changes between calls.
     */
    private static int[] mesh(String model, double phase) {
        BufferBuilder buffer = new BufferBuilder(256 * 1024);
        buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
        com.evmevel.gear.client.GearModels.drawTrack(model,
                com.evmevel.gear.client.GearRenderer.Affine.identity(), 0.0, 0.0, 0.0, 0x00f000f0, buffer, phase);
        return data(buffer);
    }

    /**
     * Finishes drawing first so the vertex count is final. It then copies vertexCount × 7 ints
     * from the start of the byte buffer, reading each int at byte offset i × 4.
     */
    private static int[] data(BufferBuilder buffer) {
        buffer.func_178977_d();
        ByteBuffer bytes = buffer.func_178966_f();
        int[] values = new int[buffer.func_178989_h() * 7];
        for (int i = 0; i < values.length; i++) {
            values[i] = bytes.getInt(i * 4);
        }
        return values;
    }

    /**
     * Steps through the haystack in vertex strides of 7 rather than quad strides, so a match may
     * start at any vertex. An empty needle matches at once, and a needle longer than the haystack
     * never matches.
     */
    private static boolean contains(int[] haystack, int[] needle) {
        for (int start = 0; start + needle.length <= haystack.length; start += 7) {
            boolean same = true;
            for (int i = 0; i < needle.length && same; i++) {
                same = haystack[start + i] == needle[i];
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assumes every part is one 28-int quad record, as produced by the copyOfRange in run. The
     * output is sized as the part count × 28.
     */
    private static int[] flatten(List<int[]> parts) {
        int[] out = new int[parts.size() * 28];
        int cursor = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, out, cursor, part.length);
            cursor += part.length;
        }
        return out;
    }

    /**
     * Returns the minimum x, y, z followed by the maximum x, y, z of the vertex positions, which
     * are the first three ints of each seven-int vertex. Empty data leaves the infinities in
     * place.
     */
    private static float[] bounds(int[] data) {
        float[] out = {
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY
        };
        for (int i = 0; i < data.length; i += 7) {
            for (int axis = 0; axis < 3; axis++) {
                float value = Float.intBitsToFloat(data[i + axis]);
                out[axis] = Math.min(out[axis], value);
                out[axis + 3] = Math.max(out[axis + 3], value);
            }
        }
        return out;
    }

    /**
     * Splits each quad into triangles (v0, v1, v2) and (v0, v2, v3) and sums half the length of
     * each cross product. For a unit square, each triangle's cross product has z = 1, giving 0.5 +
     * 0.5 = 1.0.
     */
    private static double area(int[] data) {
        double total = 0.0;
        for (int quad = 0; quad < data.length; quad += 28) {
            for (int triangle = 1; triangle < 3; triangle++) {
                double[] ab = new double[3];
                double[] ac = new double[3];
                for (int axis = 0; axis < 3; axis++) {
                    ab[axis] = Float.intBitsToFloat(data[quad + triangle * 7 + axis])
                            - Float.intBitsToFloat(data[quad + axis]);
                    ac[axis] = Float.intBitsToFloat(data[quad + (triangle + 1) * 7 + axis])
                            - Float.intBitsToFloat(data[quad + axis]);
                }
                double cx = ab[1] * ac[2] - ab[2] * ac[1];
                double cy = ab[2] * ac[0] - ab[0] * ac[2];
                double cz = ab[0] * ac[1] - ab[1] * ac[0];
                total += Math.sqrt(cx * cx + cy * cy + cz * cz) / 2.0;
            }
        }
        return total;
    }

    /** Physical tread travel for forward, reverse, idle, Hover, teleport and steering poses. */
    private static void motion(Minecraft mc) {
        // Builds a minimal vehicle: a two-block pilot seat at the origin, a controller at x = 1,
        // and a plain block at x = 3. The left and right positions serve as two contact points.
        EntityGroundVehicle vehicle = new EntityGroundVehicle(mc.field_71441_e);
        BlockPos left = BlockPos.field_177992_a;
        BlockPos right = new BlockPos(3, 0, 0);
        vehicle.install(new VehicleStructure(Arrays.asList(
                new VehicleStructure.Cell(left, ModBlocks.PILOT_SEAT.func_176223_P(), null),
                new VehicleStructure.Cell(left.func_177984_a(), ModBlocks.PILOT_SEAT.func_176223_P()
                        .func_177226_a(BlockPilotSeat.UPPER, true), null),
                new VehicleStructure.Cell(new BlockPos(1, 0, 0), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), null),
                new VehicleStructure.Cell(right, net.minecraft.init.Blocks.field_150339_S.func_176223_P(), null)
        ), left, EnumFacing.NORTH, 2));
        vehicle.hover = false;
        require(TrackTreadMotion.samplePose(vehicle, left, EnumFacing.NORTH,
                new VehiclePose(0.0, 0.0, 0.0, 0.0f)) == 0.0,
                "initial physical sample has no invented travel");
        require(Math.abs(TrackTreadMotion.samplePose(vehicle, left, EnumFacing.NORTH,
                new VehiclePose(0.0, 0.0, -0.3, 0.0f)) - 0.3) < 1.0e-8, "forward physical travel");
        // The sampled value is cumulative. Moving from z = -0.3 back to z = -0.1 subtracts 0.2
        // from 0.3, which leaves 0.1.
        double reverse = TrackTreadMotion.samplePose(vehicle, left, EnumFacing.NORTH,
                new VehiclePose(0.0, 0.0, -0.1, 0.0f));
        require(Math.abs(reverse - 0.1) < 1.0e-8, "reverse physical travel");
        require(reverse == TrackTreadMotion.samplePose(vehicle, left, EnumFacing.NORTH,
                new VehiclePose(0.0, 0.0, -0.1, 0.0f)), "pause/idle pose cannot scroll");
        // The hover pose and the later non-hover sample at that same pose must both leave the
        // phase at 0.1. So hovering must not store travel that is released afterwards.
        vehicle.hover = true;
        require(reverse == TrackTreadMotion.samplePose(vehicle, left, EnumFacing.NORTH,
                new VehiclePose(0.0, 0.0, -0.4, 20.0f)), "Hover translation and turn never scroll");
        vehicle.hover = false;
        require(reverse == TrackTreadMotion.samplePose(vehicle, left, EnumFacing.NORTH,
                new VehiclePose(0.0, 0.0, -0.4, 20.0f)), "returning from Hover has no accumulated catchup");
        // A 30-block jump in x, with the phase still at 0.1, shows that a teleport-sized
        // displacement adds no travel.
        require(reverse == TrackTreadMotion.samplePose(vehicle, left, EnumFacing.NORTH,
                new VehiclePose(30.0, 0.0, 0.0, 20.0f)), "teleport never spins tread");
        // clear resets the sampled state, and the two zero-pose samples set fresh baselines at
        // both contacts before the turn.
        TrackTreadMotion.clear();
        TrackTreadMotion.samplePose(vehicle, left, EnumFacing.NORTH, new VehiclePose(0.0, 0.0, 0.0, 0.0f));
        TrackTreadMotion.samplePose(vehicle, right, EnumFacing.NORTH, new VehiclePose(0.0, 0.0, 0.0, 0.0f));
        double steeredLeft = TrackTreadMotion.samplePose(vehicle, left, EnumFacing.NORTH,
                new VehiclePose(0.0, 0.0, 0.0, 10.0f));
        double steeredRight = TrackTreadMotion.samplePose(vehicle, right, EnumFacing.NORTH,
                new VehiclePose(0.0, 0.0, 0.0, 10.0f));
        // A 10-degree yaw must move the left and right contacts in opposite directions, each by
        // more than 0.2.
        require(steeredLeft * steeredRight < 0.0 && Math.abs(steeredLeft) > 0.2
                && Math.abs(steeredRight) > 0.2,
                "steering produces opposite physical belt travel at left/right contacts");
    }

    /** Carried child track: only the active hull steers and scrolls its tread. */
    private static void nestedMotion(Minecraft mc) {
        // Builds a floor of four blocks with the hull's seat at (0,1,0) and its controller to the
        // east. A separate track at (3,1,0) has its own block and controller stacked above it,
        // forming a carried child.
        java.util.List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        for (int x = 0; x <= 3; x++) {
            cells.add(new VehicleStructure.Cell(new BlockPos(x, 0, 0),
                    net.minecraft.init.Blocks.field_150339_S.func_176223_P(), null));
        }
        BlockPos root = new BlockPos(0, 1, 0);
        BlockPos child = new BlockPos(3, 1, 0);
        cells.add(new VehicleStructure.Cell(root, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        cells.add(new VehicleStructure.Cell(root.func_177984_a(), ModBlocks.PILOT_SEAT.func_176223_P()
                .func_177226_a(BlockPilotSeat.UPPER, Boolean.valueOf(true)), null));
        cells.add(new VehicleStructure.Cell(root.func_177974_f(), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(),
                null));
        TrackTile parent = new TrackTile();
        // The tile's position is set before it is written, so the saved NBT carries the child's
        // coordinates.
        parent.func_174878_a(child);
        cells.add(new VehicleStructure.Cell(child, TrackRegistry.COMPACT.func_176223_P(),
                parent.func_189515_b(new net.minecraft.nbt.NBTTagCompound())));
        cells.add(new VehicleStructure.Cell(child.func_177984_a(),
                net.minecraft.init.Blocks.field_150339_S.func_176223_P(), null));
        cells.add(new VehicleStructure.Cell(child.func_177981_b(2),
                ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), null));
        EntityGroundVehicle vehicle = new EntityGroundVehicle(mc.field_71441_e);
        vehicle.install(new VehicleStructure(cells, root, EnumFacing.NORTH, 2));
        // Full steering makes any steer or turn leak into the child visible as a non-zero value.
        vehicle.steering = 1.0f;
        require(vehicle.structure.isActive(root) && !vehicle.structure.isActive(child),
                "actual landing contact separates carried child motion from active hull");
        require(VehicleWheelMotion.steer(vehicle, root) != 0.0f
                        && VehicleWheelMotion.steer(vehicle, child) == 0.0f,
                "outer wheels steer while child axle remains straight");
        // Baselines both positions at the zero pose, so the next samples measure only the move to
        // z = -0.3 with a 10-degree yaw.
        TrackTreadMotion.samplePose(vehicle, root, EnumFacing.NORTH, new VehiclePose(0.0, 0.0, 0.0, 0.0f));
        TrackTreadMotion.samplePose(vehicle, child, EnumFacing.NORTH, new VehiclePose(0.0, 0.0, 0.0, 0.0f));
        require(TrackTreadMotion.samplePose(vehicle, root, EnumFacing.NORTH,
                new VehiclePose(0.0, 0.0, -0.3, 10.0f)) != 0.0
                && TrackTreadMotion.samplePose(vehicle, child, EnumFacing.NORTH,
                new VehiclePose(0.0, 0.0, -0.3, 10.0f)) == 0.0,
                "translation and steering drive only active outer tread phase");
        require(VehicleWheelMotion.sample(vehicle, child, 1.0f) == 0.0,
                "child wheel roll displacement stays zero");
        // Marks the vehicle dead so that this fixture does not outlive the check.
        vehicle.func_70106_y();
    }

    private static void integration(Minecraft mc) {
        // Runs three track styles, each standalone and rooted under a gear mount, for six
        // assembled vehicles.
        for (int style = 0; style < 3; style++) for (boolean rooted : new boolean[] {false, true}) {
            TrackTile tile = new TrackTile();
            tile.func_174878_a(BlockPos.field_177992_a);
            // TrackStyle is written into the saved tag after it is produced, so that the assembled
            // cell builds its tile with the chosen style.
            net.minecraft.nbt.NBTTagCompound tag = tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound());
            tag.func_74768_a("TrackStyle", style);
            java.util.List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
            cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a,
                    TrackRegistry.COMPACT.func_176223_P(), tag));
            BlockPos track = BlockPos.field_177992_a;
            if (rooted) {
                // In the rooted case, the gear tile sits one block above the track. Its single
                // foot offset (0, -1, 0) points down at the track cell.
                track = BlockPos.field_177992_a.func_177984_a();
                GearTileEntity mount = new GearTileEntity();
                mount.func_174878_a(track);
                net.minecraft.nbt.NBTTagCompound m = mount.func_189515_b(
                        new net.minecraft.nbt.NBTTagCompound());
                m.func_74757_a("GearController", true);
                m.func_74757_a("GearOperational", true);
                m.func_74757_a("GearTargetDeployed", true);
                m.func_74780_a("GearProgress", 1.0);
                m.func_74768_a("GearHeight", 1);
                m.func_74778_a("GearKind", "TRACK");
                m.func_74768_a("GearFootFacing", EnumFacing.NORTH.func_176736_b());
                net.minecraft.nbt.NBTTagList feet = new net.minecraft.nbt.NBTTagList();
                feet.func_74742_a(new net.minecraft.nbt.NBTTagIntArray(new int[] {0, -1, 0}));
                m.func_74782_a("GearFeet", feet);
                cells.add(new VehicleStructure.Cell(track,
                        GearRegistry.GEAR_EXTENDER.func_176223_P()
                                .func_177226_a(GearBlock.ASSEMBLED, Boolean.valueOf(true)), m));
            }
            BlockPos pilot = new BlockPos(3, 0, 0);
            cells.add(new VehicleStructure.Cell(pilot, ModBlocks.PILOT_SEAT.func_176223_P(), null));
            cells.add(new VehicleStructure.Cell(pilot.func_177984_a(), ModBlocks.PILOT_SEAT.func_176223_P()
                    .func_177226_a(BlockPilotSeat.UPPER, Boolean.valueOf(true)), null));
            cells.add(new VehicleStructure.Cell(pilot.func_177976_e(), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), null));
            EntityGroundVehicle vehicle = new EntityGroundVehicle(mc.field_71441_e);
            vehicle.install(new VehicleStructure(cells, pilot, EnumFacing.NORTH, 2));
            // Reads the tile at the track position: the gear mount when rooted, and the track's
            // own tile otherwise. This is what renderUncached later draws.
            GearTileEntity live = (GearTileEntity) vehicle.view.func_175625_s(track);
            if (rooted) {
                require(live.isOperational()
                        && live.assembly().kind() == GearTopology.FootKind.TRACK,
                        "rooted native Track fixture operational");
            }
            BlockPos carried = BlockPos.field_177992_a;
            net.minecraft.block.state.IBlockState track2 = vehicle.view.func_180495_p(carried);
            // The carried track's extended state must report ASSEMBLED, which is the state that
            // keeps it out of the static block mesh.
            require(TrackRegistry.COMPACT.getExtendedState(track2, vehicle.view, carried)
                            .func_177229_b(GearBlock.ASSEMBLED).booleanValue()
                    , "carried Track excluded from immutable VBO");
            BufferBuilder expected = new BufferBuilder(262144);
            expected.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            // Meshes the carried track through the block renderer into a separate buffer. This
            // makes it possible to count whether the static path emits anything for it.
            mc.func_175602_ab().func_175018_a(track2, carried, vehicle.view, expected);
            expected.func_178977_d();
            require(expected.func_178989_h() == 0,
                    "actual carried Track block meshing emits no duplicate static vertices");
            // The block renderer emitted nothing above, so the carried overlay must draw the track.
            BufferBuilder overlay = new BufferBuilder(262144);
            overlay.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            new GearRenderer().renderUncached(live, 0.0, 0.0, 0.0, 0.0f, overlay);
            require(data(overlay).length > 0,
                    "standalone/rooted native carried overlay remains visible"
                            + " style=" + style + " rooted=" + rooted);
        }
    }

    /**
     * Renders raw seven-int vertex data to a 160 × 160 offscreen framebuffer with depth and
     * returns the result as an image. It saves and restores both the projection and modelview
     * matrices, and rebinds the main framebuffer afterwards.
     */
    static BufferedImage pixels(Minecraft mc, int[] data) {
        Framebuffer fbo = new Framebuffer(160, 160, true);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Uses an orthographic view ±0.8 wide, which is large enough to frame a unit block after
        // the rotations and the centring translate below.
        GlStateManager.func_179130_a(-0.8, 0.8, -0.8, 0.8, -5.0, 5.0);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            fbo.func_147610_a(true);
            GlStateManager.func_179096_D();
            // This clear colour is the 0x203040 background that run uses to tell empty pixels from
            // model pixels.
            GlStateManager.func_179082_a(0.1254902f, 0.1882353f, 0.2509804f, 1.0f);
            GlStateManager.func_179132_a(true);
            // Clears the colour (16384) and depth (256) buffers together, so that each image
            // starts empty with no depth left from an earlier render.
            GlStateManager.func_179086_m(16384 | 256);
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179129_p();
            GlStateManager.func_179084_k();
            GlStateManager.func_179126_j();
            GlStateManager.func_179143_c(515);
            GlStateManager.func_179098_w();
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
            mc.field_71460_t.func_175072_h();
            mc.func_110434_K().func_110577_a(net.minecraft.client.renderer.texture.TextureMap.field_110575_b);
            // The fixed 25-degree and -35-degree rotations give every render the same view. The
            // translate then centres the 0–1 block on the origin.
            GlStateManager.func_179114_b(25.0f, 1.0f, 0.0f, 0.0f);
            GlStateManager.func_179114_b(-35.0f, 0.0f, 1.0f, 0.0f);
            GlStateManager.func_179137_b(-0.5, -0.2, -0.5);
            BufferBuilder buffer = net.minecraft.client.renderer.Tessellator.func_178181_a().func_178180_c();
            buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            buffer.func_178981_a(data);
            net.minecraft.client.renderer.Tessellator.func_178181_a().func_78381_a();
            // Waits for GL to finish drawing before the framebuffer is read back into the image.
            GL11.glFinish();
            return net.minecraft.util.ScreenShotHelper.func_186719_a(160, 160, fbo);
        } finally {
            // The first pop restores the modelview matrix, because modelview is the current matrix
            // mode. The code then switches to the projection matrix to pop it and ends back in
            // modelview.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            fbo.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Counts every call, passing or not, and throws with a "Track tread:" prefix on the first
     * false condition, which ends the whole run.
     */
    private static void require(boolean condition, String message) {
        checks++;
        if (!condition) {
            throw new IllegalStateException("Track tread: " + message);
        }
    }

    /**
     * Private constructor: the class is only used through static methods.
     */
    private TrackTreadChecks() {
    }
}

/*
 * Runs client-side render self-checks for the swing arm, failing fast with an
 * IllegalStateException on the first broken expectation. run() first confirms that the upper and
 * lower linkage meshes together hold exactly the quads of the full linkage mesh. It then renders
 * arm controllers at two elbow values and requires the mount, sleeve and upper linkage vertices to
 * stay identical while the lower linkage moves, saving a framebuffer shot for downward mounts.
 * Next it calls runFootFrames(), which checks that foot meshes, rendered both bound to an arm and
 * on their own, land where a quarter-turn of their unturned vertices predicts once VehicleRotation
 * turns the structure. records() is the shared vertex sampler, and it leaves the tile at the elbow
 * value it was last given.
 */
package com.evmevel.gear.client;

import com.evmevel.client.TurntableRenderState;
import com.evmevel.gear.ArmOrientation;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.opengl.GL11;

/**
 * Render checks through the baked-model and TESR paths: a controller snapshot
 * emits the fixed housing plus fixed upper arm, while only the lower arm mesh
 * has an elbow-parameterized rotation.
 */
@SideOnly(Side.CLIENT)
public final class ArmMiddleRenderChecks {

    /**
     * Every check funnels through here, so a failure message always carries the arm-middle-render
     * prefix plus the case detail the caller appended.
     */
    private static void require(boolean condition, String reason) {
        if (!condition) throw new IllegalStateException("arm-middle-render: " + reason);
    }

    /**
     * Counts the authored vertices of a baked mesh by reading the private MESHES map of GearModels
     * and the private quads list of the entry, assuming four vertices per quad; a missing mesh
     * name fails the check instead of returning zero.
     */
    private static int vertices(String mesh) throws Exception {
        Field meshes = GearModels.class.getDeclaredField("MESHES");
        meshes.setAccessible(true);
        Object baked = ((Map<?, ?>) meshes.get(null)).get(mesh);
        require(baked != null, "baked mesh exists " + mesh);
        Field quads = baked.getClass().getDeclaredField("quads");
        quads.setAccessible(true);
        // For example, a mesh holding 37 quads reports 148 vertices, the same unit that records()
        // returns positions in (three doubles per vertex).
        return ((List<?>) quads.get(baked)).size() * 4;
    }

    /**
     * Sets the controller's elbow by writing GearProgress into a tag taken from the controller and
     * feeding that tag back, then renders it uncached at the origin and returns x, y, z for each
     * emitted vertex. The elbow value stays on the controller after the call returns.
     */
    private static double[] records(GearTileEntity controller, double elbow) {
        NBTTagCompound tag = controller.func_189515_b(new NBTTagCompound());
        tag.func_74780_a("GearProgress", elbow);
        controller.func_145839_a(tag);
        // The buffer is sized at 65,536 up front; every arm and foot variant checked here renders
        // into this single buffer.
        BufferBuilder buffer = new BufferBuilder(65_536);
        buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
        new GearRenderer().renderUncached(controller, 0, 0, 0, 0, buffer);
        buffer.func_178977_d();
        // The count read here is used as a vertex count: the loop takes one position per counted
        // entry, and the array holds three doubles per entry.
        int quadCount = buffer.func_178989_h();
        // The stride is the format size multiplied by four and is applied as a byte offset, so
        // vertex v's x, y and z are read as floats at v*stride, v*stride+4 and v*stride+8.
        int vertexInts = DefaultVertexFormats.field_176600_a.func_181719_f() * 4;
        double[] xyz = new double[quadCount * 3];
        ByteBuffer bytes = buffer.func_178966_f();
        for (int vertex = 0; vertex < quadCount; vertex++) {
            for (int axis = 0; axis < 3; axis++) {
                xyz[vertex * 3 + axis] = bytes.getFloat(vertex * vertexInts + axis * 4);
                // A NaN or infinite coordinate fails immediately, so later exact and tolerance
                // comparisons never see non-finite values.
                require(Double.isFinite(xyz[vertex * 3 + axis]), "emitted vertex is finite");
            }
        }
        return xyz;
    }

    /**
     * Covers two arm blocks times six mounts times two payload modes, which is 24 cases, then runs
     * the foot-frame checks.
     */
    public static void run(Minecraft minecraft, File outputDirectory) throws Exception {
        int upper = vertices("swing_linkage_upper");
        int lower = vertices("swing_linkage_lower");
        // The upper and lower pieces must each be non-empty and must add up exactly to the unsplit
        // linkage, so no authored quad is lost or duplicated by the split.
        require(upper > 0 && lower > 0 && upper + lower == vertices("swing_linkage"),
                "split meshes preserve all authored quads");
        // The vertices that must not move with the elbow are the mount, sleeve and upper linkage.
        // The comparisons below assume the renderer emits these first, followed directly by the
        // lower linkage.
        int elbowStatic = vertices("mount") + vertices("sleeve") + upper;
        int cases = 0;

        for (GearBlock block : new GearBlock[] {
                GearRegistry.GEAR_SWING_ARM, GearRegistry.LARGE_GEAR_SWING_ARM }) {
            for (EnumFacing mount : EnumFacing.values()) {
                for (boolean rotate : new boolean[] { false, true }) {
                    GearTileEntity controller = new GearTileEntity();
                    controller.func_174878_a(BlockPos.field_177992_a);
                    NBTTagCompound tag = controller.func_189515_b(new NBTTagCompound());
                    tag.func_74757_a("GearController", true);
                    tag.func_74757_a("GearOperational", true);
                    tag.func_74768_a("GearHeight", 1);
                    tag.func_74778_a("GearKind", "NONE");
                    tag.func_74778_a("GearMode", rotate ? "ROTATE" : "ROTATE_LEVEL");
                    tag.func_74778_a("ArmMountDirection", mount.name());
                    tag.func_74757_a("ArmMiddleHinge", true);
                    tag.func_74757_a("ArmRotatePayload", rotate);
                    tag.func_74778_a("GearError", "");
                    NBTTagList feet = new NBTTagList();
                    feet.func_74742_a(new NBTTagIntArray(new int[] { 0, -1, 0 }));
                    tag.func_74782_a("GearFeet", feet);
                    // Each case is a one-cell display structure holding the assembled arm block
                    // with the tag built above. The tile under test is taken from a VehicleWorld
                    // over that structure, so it renders as it would inside a vehicle.
                    VehicleStructure structure = VehicleStructure.display(Collections.singletonList(
                            new VehicleStructure.Cell(BlockPos.field_177992_a,
                                    block.func_176223_P().func_177226_a(GearBlock.ASSEMBLED, true), tag)));
                    GearTileEntity tile = (GearTileEntity) new VehicleWorld(
                            minecraft.field_71441_e, structure).func_175625_s(BlockPos.field_177992_a);

                    // An elbow value of 1.0 is treated as the idle pose and 0.0 as the fully bent
                    // pose; both samples come from the same tile.
                    double[] idle = records(tile, 1.0);
                    double[] bent = records(tile, 0.0);
                    // Both poses must emit the same number of vertices, and at least enough to
                    // cover the fixed part plus the lower mesh. Anything emitted beyond that range
                    // is not compared.
                    require(idle.length == bent.length
                            && idle.length >= (elbowStatic + lower) * 3,
                            "complete arm emitted in both poses");
                    // The fixed prefix must match bit-for-bit with no tolerance, because these
                    // vertices should not depend on the elbow value at all.
                    for (int channel = 0; channel < elbowStatic * 3; channel++) {
                        require(idle[channel] == bent[channel],
                                "mounted housing and upper linkage remain fixed " + mount);
                    }
                    int changed = 0;
                    // This counts changed coordinate components, not vertices. With 100 lower
                    // vertices (300 components), more than 100 must differ by over 1e-6.
                    for (int channel = elbowStatic * 3; channel < (elbowStatic + lower) * 3; channel++) {
                        if (Math.abs(idle[channel] - bent[channel]) > 1e-6) changed++;
                    }
                    require(changed > lower, "lower mesh rotates about elbow " + mount);
                    // Only DOWN mounts with the payload rotated are photographed, giving one shot
                    // per arm block.
                    if (mount == EnumFacing.DOWN && rotate) {
                        capture(minecraft, outputDirectory, tile, block.sizeClass());
                    }
                    cases++;
                }
            }
        }
        runFootFrames(minecraft);
        System.out.println("[evmevel][reprolab] arm-middle-render PASS cases=" + cases
                + " actual emitted upper fixed lower moving all six mounts regular/Large rotate/level"
                + " exact authored quad count rendered FBO");
    }

    /**
     * Returns the last `vertices` positions. With 30 trailing vertices from a 200-vertex emission,
     * it keeps components 510 to 599. A shorter array makes Arrays.copyOfRange throw, because the
     * start index would be negative.
     */
    private static double[] suffix(double[] positions, int vertices) {
        return Arrays.copyOfRange(
                positions, positions.length - vertices * 3, positions.length);
    }

    /**
     * Rebuilds a foot on its own. It drops GearOwnerOffset, clears the controller flag and marks
     * the block unassembled in a fresh one-cell structure, then samples it either through the TESR
     * or, for DOWN mounts, through the block's baked model.
     */
    private static double[] released(
            Minecraft minecraft, VehicleStructure.Cell snapshot) throws Exception {
        NBTTagCompound tag = snapshot.tileData();
        tag.func_82580_o("GearOwnerOffset");
        tag.func_74757_a("GearController", false);
        VehicleStructure structure = VehicleStructure.display(Collections.singletonList(
                new VehicleStructure.Cell(snapshot.pos,
                        snapshot.state.func_177226_a(GearBlock.ASSEMBLED, false), tag)));
        VehicleWorld world = new VehicleWorld(minecraft.field_71441_e, structure);
        GearTileEntity foot = (GearTileEntity) world.func_175625_s(snapshot.pos);
        // Feet mounted in any direction other than DOWN are read from the renderer at elbow 1.0.
        // Only DOWN mounts reach the baked-quad path below.
        if (foot.mountDirection() != EnumFacing.DOWN) return records(foot, 1.0);
        IBlockState state = world.func_180495_p(snapshot.pos);
        IBakedModel baked = minecraft.func_175602_ab()
                .func_184389_a(state.func_185899_b(world, snapshot.pos));
        List<BakedQuad> quads = new ArrayList<>();
        quads.addAll(baked.func_188616_a(state, null, 0));
        // Quads are gathered for the null side first and then for each face in enum order. That
        // order is why the DOWN case is compared as an unordered set elsewhere.
        for (EnumFacing side : EnumFacing.values()) quads.addAll(baked.func_188616_a(state, side, 0));
        // Twelve doubles per quad: four vertices with three coordinates each.
        double[] xyz = new double[quads.size() * 12];
        int cursor = 0;
        for (BakedQuad quad : quads) {
            int[] data = quad.func_178209_a();
            int stride = quad.getFormat().func_181719_f();
            for (int vertex = 0; vertex < 4; vertex++) for (int axis = 0; axis < 3; axis++) {
                // Here the stride is the format's integer count, and each position float is
                // recovered from its raw int bits at offset vertex*stride+axis.
                xyz[cursor++] = Float.intBitsToFloat(data[vertex * stride + axis]);
            }
        }
        return xyz;
    }

    /**
     * Turns positions about the vertical axis through the centre of the unit cell (0.5, 0.5),
     * leaving y unchanged. Any turn count other than 1, 2 or 3 returns an unchanged copy.
     */
    private static double[] quarter(double[] input, int quarterTurns) {
        double[] out = input.clone();
        for (int vertex = 0; vertex < input.length; vertex += 3) {
            double x = input[vertex], z = input[vertex + 2];
            switch (quarterTurns) {
                // For example, one quarter-turn moves the point (0.25, y, 0) to (1, y, 0.25), and
                // two turns move it to (0.75, y, 1).
                case 1: out[vertex] = 1 - z; out[vertex + 2] = x; break;
                case 2: out[vertex] = 1 - x; out[vertex + 2] = 1 - z; break;
                case 3: out[vertex] = z; out[vertex + 2] = 1 - x; break;
                default: break;
            }
        }
        return out;
    }

    /**
     * Builds a multiset of positions rounded to five decimals. The result ignores emission order
     * but counts repeated vertices, so two quads sharing a corner still contribute two entries.
     */
    private static Map<String, Integer> points(double[] input) {
        Map<String, Integer> result = new TreeMap<>();
        for (int vertex = 0; vertex < input.length; vertex += 3) {
            // Math.round on the scaled value snaps nearby floats to one key. For example, 0.123456
            // becomes 12346, so (0.123456, 0, 1) maps to the key "12346,0,100000".
            String key = Math.round(input[vertex] * 100000)
                    + "," + Math.round(input[vertex + 1] * 100000)
                    + "," + Math.round(input[vertex + 2] * 100000);
            result.put(key, result.getOrDefault(key, 0) + 1);
        }
        return result;
    }

    /**
     * Compares two position arrays of equal length, either component by component in emission
     * order or as rounded multisets of points.
     */
    private static void sameVertices(double[] expected, double[] actual,
                                     boolean inspectOrder, String detail) {
        require(expected.length == actual.length, "same emitted vertex count " + detail);
        // The ordered mode checks each component against an absolute tolerance of 2.0e-6 and
        // reports the first component that breaks it.
        if (inspectOrder) {
            for (int n = 0; n < expected.length; n++) {
                require(Math.abs(expected[n] - actual[n]) < 2.0e-6,
                        "ordered authored vertex covariance " + detail
                                + " component=" + n + " expected=" + expected[n]
                                + " actual=" + actual[n]);
            }
        } else {
            // The unordered mode passes when the same rounded points appear the same number of
            // times, however the quads are ordered.
            require(points(expected).equals(points(actual)),
                    "baked emitted vertex covariance " + detail);
        }
    }

    /**
     * Exercise all three authored foot components through native baked quads,
     * released side TESR, and bound composition TESR at every cardinal terminal
     * yaw from {@link VehicleRotation}. Ski UP covers the inverted nose case.
     */
    public static void runFootFrames(Minecraft minecraft) throws Exception {
        // Three foot blocks times six mounts times four quarter-turns gives 72 cases.
        int cases = 0;
        BlockPos arm = new BlockPos(1, 3, 1);
        for (GearBlock block : new GearBlock[] {
                GearRegistry.LANDING_PLATE, GearRegistry.LANDING_SKI,
                GearRegistry.LANDING_WHEEL }) {
            for (EnumFacing mount : EnumFacing.values()) {
                // The foot cell sits at the arm plus the one-below offset, taken through
                // ArmOrientation for the mount, so it follows the arm's mounting direction.
                BlockPos foot = arm.func_177971_a(
                        ArmOrientation.vector(mount, new BlockPos(0, -1, 0)));
                GearTileEntity armController = new GearTileEntity();
                armController.func_174878_a(arm);
                NBTTagCompound armData =
                        armController.func_189515_b(new NBTTagCompound());
                armData.func_74757_a("GearController", true);
                armData.func_74757_a("GearOperational", true);
                armData.func_74768_a("GearHeight", 1);
                armData.func_74778_a("GearKind", block.kind().name());
                armData.func_74778_a("GearMode", "ROTATE");
                armData.func_74757_a("ArmRotatePayload", true);
                armData.func_74778_a("ArmMountDirection", mount.name());
                armData.func_74768_a("GearFootFacing",
                        EnumFacing.NORTH.func_176736_b());
                armData.func_74768_a("GearSourceFootFacing",
                        EnumFacing.NORTH.func_176736_b());
                // The source component frame is written only for mounts other than DOWN; DOWN arms
                // carry no such entry.
                if (mount != EnumFacing.DOWN) {
                    armData.func_74778_a("GearSourceFootComponentFrame", mount.name());
                }
                NBTTagList feet = new NBTTagList();
                feet.func_74742_a(new NBTTagIntArray(new int[] { 0, -1, 0 }));
                armData.func_74782_a("GearFeet", feet);
                GearTileEntity footController = new GearTileEntity();
                footController.func_174878_a(foot);
                NBTTagCompound footData =
                        footController.func_189515_b(new NBTTagCompound());
                // The foot records its owning arm's position relative to itself under
                // GearOwnerOffset, which is what binds it to the arm. released() removes exactly
                // this key to detach it.
                footData.func_74772_a("GearOwnerOffset",
                        arm.func_177973_b(foot).func_177986_g());
                footData.func_74778_a("ArmMountDirection", mount.name());
                footData.func_74778_a("ArmFootComponentFrame", mount.name());
                VehicleStructure structure = VehicleStructure.display(Arrays.asList(
                        new VehicleStructure.Cell(arm,
                                GearRegistry.GEAR_SWING_ARM.func_176223_P()
                                        .func_177226_a(GearBlock.ASSEMBLED, true), armData),
                        new VehicleStructure.Cell(foot,
                                block.func_176223_P().func_177226_a(
                                        GearBlock.ASSEMBLED, true), footData)));
                VehicleWorld bound = new VehicleWorld(minecraft.field_71441_e, structure);
                // The expected foot vertex count is the sum of the three wheel meshes for wheels,
                // or the single ski or plate mesh otherwise. suffix() uses this count to cut the
                // foot out of the arm's emission.
                int vertices = block.kind() == GearBlock.Kind.WHEEL
                        ? vertices("wheel_bracket") + vertices("wheel_connector")
                        + vertices("wheel_tyre")
                        : vertices(block.kind() == GearBlock.Kind.SKI
                        ? "ski_0" : "plate_0");
                // The unturned reference for a bound foot is the tail of the arm controller's
                // emission at elbow 1, which assumes the foot is emitted last.
                double[] boundBase = suffix(records(
                        (GearTileEntity) bound.func_175625_s(arm), 1), vertices);
                double[] releasedBase = released(minecraft, structure.at(foot));
                // Quarter 0 compares the unturned structure against itself, which confirms the
                // baseline reproduces before any turn is tested.
                for (int quarter = 0; quarter < 4; quarter++) {
                    VehicleStructure turned = VehicleRotation.rotate(structure, bound, quarter);
                    // Both the arm and foot positions are mapped through VehicleRotation.cell
                    // using the same bounds fields of the unturned structure, so the renders are
                    // fetched from the cells the turn moved them to.
                    BlockPos rotatedArm = VehicleRotation.cell(arm,
                            (int) structure.bounds.field_72336_d,
                            (int) structure.bounds.field_72334_f, quarter);
                    BlockPos rotatedFoot = VehicleRotation.cell(foot,
                            (int) structure.bounds.field_72336_d,
                            (int) structure.bounds.field_72334_f, quarter);
                    VehicleWorld afterBound = new VehicleWorld(minecraft.field_71441_e, turned);
                    String detail = block.kind() + " mount=" + mount + " yaw=" + quarter;
                    // Bound feet are compared in emission order except for plates, which are
                    // compared as unordered points.
                    sameVertices(quarter(boundBase, quarter), suffix(records(
                            (GearTileEntity) afterBound.func_175625_s(rotatedArm), 1), vertices),
                            block.kind() != GearBlock.Kind.PLATE, "bound " + detail);
                    // Released feet are compared in order only when the mount is not DOWN and the
                    // foot is not a plate. DOWN mounts use baked quads, whose gathered order is
                    // not compared.
                    sameVertices(quarter(releasedBase, quarter),
                            released(minecraft, turned.at(rotatedFoot)),
                            mount != EnumFacing.DOWN
                                    && block.kind() != GearBlock.Kind.PLATE, "released " + detail);
                    cases++;
                }
            }
        }
        System.out.println("[evmevel][reprolab] arm-foot-frame-render PASS cases=" + cases
                + " actual bound and released emitted vertices VehicleRotation all regular"
                + " families six mounts four headings including UP ski nose; DOWN native"
                + " baked and side TESR paths");
    }

    /**
     * Renders the bent tile into an offscreen 384 by 384 framebuffer, requires visible output and
     * writes it as a PNG named after the size class.
     */
    private static void capture(Minecraft minecraft, File outputDirectory,
                                GearTileEntity tile, int size) throws Exception {
        // The return value is discarded. The call is made to leave the tile's elbow at 0.5 before
        // drawing, because records() keeps the value it set.
        records(tile, 0.5);
        // The matrix stacks are pushed before any change. The finally block pops them in reverse
        // and rebinds the main framebuffer, so a failed check does not leave GL state altered for
        // the caller.
        Framebuffer fbo = new Framebuffer(384, 384, true);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-2.2, 2.2, -2.2, 2.2, -10, 10);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try (TurntableRenderState renderState = new TurntableRenderState()) {
            fbo.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.125F, 0.1875F, 0.25F, 1);
            GlStateManager.func_179086_m(16_384 | 256);
            GlStateManager.func_179098_w();
            GlStateManager.func_179126_j();
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            minecraft.field_71460_t.func_175072_h();
            GlStateManager.func_179114_b(20, 1, 0, 0);
            GlStateManager.func_179114_b(35, 0, 1, 0);
            GearRenderer renderer = new GearRenderer();
            renderer.func_147497_a(
                    TileEntityRendererDispatcher.field_147556_a);
            renderer.func_192841_a(
                    tile, -0.5, 0.3, -0.5, 0, -1, 1);
            GL11.glFinish();
            BufferedImage image = ScreenShotHelper.func_186719_a(384, 384, fbo);
            int nonBackground = 0;
            // The colour of the corner pixel is taken as the background, and every pixel that
            // differs from it counts as drawn.
            int background = image.getRGB(0, 0);
            for (int y = 0; y < 384; y++) for (int x = 0; x < 384; x++) {
                if (image.getRGB(x, y) != background) nonBackground++;
            }
            // More than 500 drawn pixels out of 147,456 are required, so a blank or almost empty
            // frame fails before any file is written.
            require(nonBackground > 500, "actual bent arm renders visible pixels size=" + size);
            ImageIO.write(image, "png", new File(
                    outputDirectory, "shot_arm_middle_hinge_" + size + ".png"));
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            fbo.func_147608_a();
            minecraft.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Only the static check entry points are used; instances are never created.
     */
    private ArmMiddleRenderChecks() {}
}

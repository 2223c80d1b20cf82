/*
 * Checks, through the real renderer, that swing-arm linkage vertices land where a hand-computed
 * single or double hinge rotation puts them. run builds one display-only arm for each combination
 * of size, mount face, height, fold direction, kink direction, payload mode and hinge mode. It
 * captures each arm's rest pose at progress 1, then re-renders it at three more progress values.
 * Each vertex is compared with the rest pose rotated in mount-local space. records sets progress
 * through an NBT round trip, vertices reads baked mesh sizes to find part boundaries, and need
 * turns any failed condition into an exception.
 */
package com.evmevel.gear.client;

import com.evmevel.gear.ArmOrientation;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Checks emitted swing-arm linkage vertices against the expected single and double hinge rotations. */
@SideOnly(Side.CLIENT)
public final class ArmDoubleHingeRenderChecks {
    /**
     * Each failed condition becomes an IllegalStateException tagged with the check name and the
     * given detail.
     */
    private static void need(boolean condition, String part) {
        if (!condition) throw new IllegalStateException("arm-double-render: " + part);
    }
    /**
     * Gives a baked mesh's vertex count from the private MESHES map at four per quad; a missing
     * name fails through need.
     */
    private static int vertices(String name) throws Exception {
        Field registry = GearModels.class.getDeclaredField("MESHES");
        registry.setAccessible(true); Object model = ((Map<?, ?>) registry.get(null)).get(name);
        need(model != null, "baked model " + name);
        Field quads = model.getClass().getDeclaredField("quads"); quads.setAccessible(true);
        return ((List<?>) quads.get(model)).size() * 4;
    }
    /**
     * Progress is set by saving the tile, overwriting GearProgress and loading it back, so each
     * render differs only in that value. The stride is the format's integer size times four bytes,
     * and only the position triplets are read.
     */
    private static double[] records(GearTileEntity tile, double phase) {
        NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
        data.func_74780_a("GearProgress", phase); tile.func_145839_a(data);
        BufferBuilder buffer = new BufferBuilder(65536);
        buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
        new GearRenderer().renderUncached(tile, 0.0D, 0.0D, 0.0D, 0.0F, buffer); buffer.func_178977_d();
        int count = buffer.func_178989_h(); int stride = DefaultVertexFormats.field_176600_a.func_181719_f() * 4;
        double[] result = new double[count * 3]; ByteBuffer cursor = buffer.func_178966_f();
        for (int vertex = 0; vertex < count; vertex++)
            for (int axis = 0; axis < 3; axis++) result[vertex * 3 + axis] = cursor.getFloat(vertex * stride + axis * 4);
        return result;
    }
    /**
     * Rodrigues rotation of point about the axis (x, 0, z) through pivot by angle radians, exact
     * only for a unit axis; d is the offset's component along that axis.
     */
    private static Vec3d rotate(Vec3d point, Vec3d pivot, double x, double z, double angle) {
        Vec3d p = point.func_178788_d(pivot); double c = Math.cos(angle), s = Math.sin(angle), d = x * p.field_72450_a + z * p.field_72449_c;
        return pivot.func_72441_c(p.field_72450_a * c - z * p.field_72448_b * s + x * d * (1 - c),
                p.field_72448_b * c + (z * p.field_72450_a - x * p.field_72449_c) * s,
                p.field_72449_c * c + x * p.field_72448_b * s + z * d * (1 - c));
    }
    public static void run(Minecraft minecraft) throws Exception {
        // Vertex indices are taken to run fixed parts (mount, sleeve) first, then the upper body
        // and elbow, then the lower linkage, which is how the loop below splits them.
        int fixed = vertices("mount") + vertices("sleeve");
        int upper = vertices("swing_linkage_upper_body") + vertices("swing_linkage_elbow");
        int middle = vertices("swing_linkage_lower"); int cases = 0; long points = 0;
        // The split meshes together must have exactly as many vertices as the single swing_linkage
        // mesh.
        need(upper + middle == vertices("swing_linkage"), "split parts preserve authored vertex count");
        // 2 sizes × 6 faces × 3 heights × 4 × 4 directions × 2 payload modes × 2 hinge modes gives
        // 2304 cases; the direction loops index Direction.values() at 0..3.
        for (int radius = 1; radius <= 2; radius++) for (EnumFacing mount : EnumFacing.values())
            for (int height : new int[]{1, 2, 8}) for (int vertical = 0; vertical < 4; vertical++)
                for (int lateral = 0; lateral < 4; lateral++) for (boolean payload : new boolean[]{false, true})
                    for (boolean double_ : new boolean[]{false, true}) {
                GearBlock block = radius == 1 ? GearRegistry.GEAR_SWING_ARM : GearRegistry.LARGE_GEAR_SWING_ARM;
                // A fresh tile saved at the origin supplies a full NBT template, and the keys
                // below override parts of it.
                GearTileEntity master = new GearTileEntity(); master.func_174878_a(BlockPos.field_177992_a);
                NBTTagCompound saved = master.func_189515_b(new NBTTagCompound());
                saved.func_74757_a("GearController", true); saved.func_74757_a("GearOperational", true);
                saved.func_74768_a("GearHeight", height); saved.func_74778_a("GearKind", "NONE");
                saved.func_74778_a("GearMode", payload ? "ROTATE_LEVEL" : "ROTATE");
                saved.func_74778_a("ArmMountDirection", mount.name()); saved.func_74757_a("ArmMiddleHinge", double_);
                if (double_) saved.func_74768_a("ArmHingeMode", 2);
                saved.func_74778_a("GearDirection", GearMotion.Direction.values()[vertical].name());
                saved.func_74778_a("ArmKinkDirection", GearMotion.Direction.values()[lateral].name());
                // ArmRotatePayload is set to the inverse of payload mode; neither value enters the
                // expected geometry, so both modes must emit the same linkage.
                saved.func_74757_a("ArmRotatePayload", !payload); saved.func_74780_a("ArmActiveAngle", 90.0D);
                NBTTagList feet = new NBTTagList(); feet.func_74742_a(new NBTTagIntArray(new int[]{0, -height, 0}));
                saved.func_74782_a("GearFeet", feet);
                // The single assembled cell is wrapped in a VehicleWorld over the client world,
                // and the arm tile is read back through that world.
                VehicleStructure structure = VehicleStructure.display(Collections.singletonList(
                        new VehicleStructure.Cell(BlockPos.field_177992_a, block.func_176223_P().func_177226_a(GearBlock.ASSEMBLED, true), saved)));
                GearTileEntity arm = (GearTileEntity)
                        new VehicleWorld(minecraft.field_71441_e, structure).func_175625_s(BlockPos.field_177992_a);
                // At progress 1 the eased value is 1 and the angle 0, so this render is the
                // unrotated pose that every expectation starts from.
                double[] rest = records(arm, 1.0D);
                need(rest.length >= (fixed + upper + middle) * 3, "complete linkage");
                GearMotion.Direction axis = GearMotion.Direction.values()[vertical], bend = GearMotion.Direction.values()[lateral];
                Vec3d hinge = new Vec3d(0.5D, 0.5D + 0.0625D, 0.5D);
                // Elbow offsets scale by radius only along the fold axis's nonzero components.
                double scaleX = axis.axisX() != 0 ? radius : 1.0D;
                double scaleZ = axis.axisZ() != 0 ? radius : 1.0D;
                double elbowX = 0.5D + bend.axisZ() * 0.25888347648318444D * scaleX;
                // This reduces to 0.5625 - 0.5 × (height - 0.5625): height 1 gives 0.34375, and
                // height 8 gives -3.15625.
                double elbowY = 0.5D + 0.0625D + -0.625D * (height - 0.8125D + 0.25D) / 1.25D;
                double elbowZ = 0.5D - bend.axisX() * 0.25888347648318444D * scaleZ;
                Vec3d elbow = new Vec3d(elbowX, elbowY, elbowZ);
                for (double phase : new double[]{0.0D, 0.37D, 0.75D}) {
                    double[] actual = records(arm, phase);
                    need(rest.length == actual.length, "stable part topology");
                    // Smoothstep easing maps phase to an angle running from 90° down to 0: phase 0
                    // gives π/2, 0.37 gives eased 0.309394 (about 1.0848 rad), and 0.75 gives
                    // eased 0.84375 (about 0.2454 rad).
                    double eased = phase * phase * (3.0D - 2.0D * phase), angle = Math.PI / 2.0D * (1.0D - eased);
                    for (int vertex = 0; vertex < fixed + upper + middle; vertex++) {
                        Vec3d authored = new Vec3d(rest[vertex * 3], rest[vertex * 3 + 1],
                                rest[vertex * 3 + 2]).func_178786_a(0.5D, 0.5D, 0.5D);
                        // Dotting the centred point with the mount's three basis vectors maps it
                        // into mount-local space for rotating; ArmOrientation.point maps the
                        // result back out.
                        Vec3d local = new Vec3d(
                                authored.func_72430_b(ArmOrientation.vector(mount, 1.0D, 0.0D, 0.0D)) + 0.5D,
                                authored.func_72430_b(ArmOrientation.vector(mount, 0.0D, 1.0D, 0.0D)) + 0.5D,
                                authored.func_72430_b(ArmOrientation.vector(mount, 0.0D, 0.0D, 1.0D)) + 0.5D);
                        Vec3d expected = local;
                        // Fixed parts are only re-oriented, never rotated.
                        if (vertex >= fixed) {
                            if (double_) {
                                // In double mode the lower linkage first turns half the angle
                                // about the elbow, whose position is in the rest pose, so this
                                // must come before the hinge turn. Every moving part then turns
                                // the other half about the base hinge.
                                if (vertex >= fixed + upper) expected = rotate(expected, elbow, axis.axisX(), axis.axisZ(), angle / 2.0D);
                                expected = rotate(expected, hinge, axis.axisX(), axis.axisZ(), angle / 2.0D);
                            } else expected = rotate(expected, hinge, axis.axisX(), axis.axisZ(), angle);
                        }
                        expected = ArmOrientation.point(mount, expected.field_72450_a, expected.field_72448_b, expected.field_72449_c);
                        // Each axis must match within 3e-5, and the message names the failing
                        // case, phase and vertex.
                        need(Math.abs(actual[vertex * 3] - expected.field_72450_a) < 3.0E-5D
                                && Math.abs(actual[vertex * 3 + 1] - expected.field_72448_b) < 3.0E-5D
                                && Math.abs(actual[vertex * 3 + 2] - expected.field_72449_c) < 3.0E-5D,
                                "emitted base/elbow frame size=" + radius + " mount=" + mount
                                        + " height=" + height + " fold=" + vertical + " kink=" + lateral
                                        + " double=" + double_ + " phase=" + phase + " vertex=" + vertex);
                        points++;
                    }
                }
                cases++;
            }
        // Reached only when all 2304 cases pass; points counts three phases for each checked
        // vertex.
        System.out.println("[evmevel][reprolab] arm-double-render PASS cases=" + cases
                + " vertices=" + points + " actualEmitted/sixMounts/regularLarge/heights128/"
                + "foldKinkIndependent/splitAngles/legacySeparate");
    }
    private ArmDoubleHingeRenderChecks() {}
}

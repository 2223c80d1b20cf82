/*
 * Records, on the client, how a Coupler block's baked model looks before an arm moves it, then
 * checks that it looks the same afterwards. capture must succeed first, while the arm rests at
 * progress 0. It works out where the block will land, maps every model vertex of the source block
 * into that place through the arm's start and end orientations, and stores the counted landmarks,
 * the destination and the old state text in static fields. verify then waits for progress 1 and a
 * materialized payload and compares the destination model's landmarks with the stored ones. It
 * also checks that the frame model cache stays within fixed bounds and is reused across draws.
 */
package com.evmevel.gear;

import com.evmevel.coupler.TileCoupler;
import com.evmevel.coupler.client.CouplerFrameModels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
final class CouplerFrameClientChecks {
    /**
     * These three fields are shared by capture and verify; verify returns false until capture has
     * filled them, and a later capture overwrites all three.
     */
    private static Map<String, Integer> expected;
    private static BlockPos destination;
    private static String before;

    private CouplerFrameClientChecks() {}

    static boolean capture(Minecraft mc, BlockPos source, BlockPos rootPos) {
        if (!(mc.field_71441_e.func_175625_s(source) instanceof TileCoupler)
                || !(mc.field_71441_e.func_175625_s(rootPos) instanceof GearTileEntity)) return false;
        GearTileEntity arm = (GearTileEntity) mc.field_71441_e.func_175625_s(rootPos);
        // False means not ready yet; only missing endpoints, just below, are treated as an error.
        if (arm.progress() != 0.0 || arm.assembly() == null) return false;
        ArmPayload.Endpoint first = ArmPayload.endpoint(arm, 0.0), last = ArmPayload.endpoint(arm, 1.0);
        if (first == null || last == null) throw new IllegalStateException("Coupler landmark endpoint unavailable");
        // The destination is the source position taken through the start endpoint's construction
        // mapping and then placed by the end endpoint.
        destination = last.placed(first.construction(source));
        before = mc.field_71441_e.func_180495_p(source).toString();
        Vec3d[] from = axes(first), to = axes(last);
        Vec3d center = new Vec3d(source).func_72441_c(0.5, 0.5, 0.5);
        Vec3d target = new Vec3d(destination).func_72441_c(0.5, 0.5, 0.5);
        // Each vertex is moved rigidly: its offset from the source centre is projected onto the
        // start axes and rebuilt along the end axes around the destination centre; if the start
        // maps x, y, z to east, up, south and the end maps x to south, offset (0.5, 0, 0) lands at
        // the destination centre plus (0, 0, 0.5).
        expected = vertices(mc, source, point -> {
            Vec3d d = point.func_178788_d(center);
            return target.func_178787_e(to[0].func_186678_a(d.func_72430_b(from[0])))
                    .func_178787_e(to[1].func_186678_a(d.func_72430_b(from[1])))
                    .func_178787_e(to[2].func_186678_a(d.func_72430_b(from[2])));
        });
        // Fewer than 24 distinct keys is rejected as no usable control.
        if (expected.size() < 24) throw new IllegalStateException("Empty Coupler texture landmark control");
        System.out.println("[evmevel][reprolab] coupler-frame before source=" + source
                + " destination=" + destination + " state=" + before
                + " vertices=" + expected.values().stream().mapToInt(Integer::intValue).sum());
        return true;
    }

    static boolean verify(Minecraft mc, BlockPos rootPos) {
        if (expected == null || !(mc.field_71441_e.func_175625_s(rootPos) instanceof GearTileEntity)
                || !(mc.field_71441_e.func_175625_s(destination) instanceof TileCoupler)) return false;
        GearTileEntity arm = (GearTileEntity) mc.field_71441_e.func_175625_s(rootPos);
        if (arm.progress() != 1.0 || arm.payload() == null || !arm.payload().materialized()) return false;
        Map<String, Integer> actual = vertices(mc, destination, Function.identity());
        // Keys and counts must both match, so a key found only in the actual model also fails.
        if (!expected.equals(actual)) {
            // The report copies the expected counts, drops keys whose counts match and keeps
            // expected minus actual for the rest, so expected 2 and actual 1 gives 1; keys absent
            // from actual keep their full count, extra actual keys are not listed, and only the
            // first key in sorted order is printed.
            Map<String, Integer> missing = new TreeMap<>(expected);
            for (Map.Entry<String, Integer> row : actual.entrySet()) missing.computeIfPresent(
                    row.getKey(), (key, count) -> count.equals(row.getValue()) ? null
                            : count - row.getValue());
            throw new IllegalStateException("Coupler rigid texture landmarks changed: before="
                    + before + " after=" + mc.field_71441_e.func_180495_p(destination)
                    + " expected=" + expected.size() + " actual=" + actual.size()
                    + " missing=" + (missing.isEmpty() ? "none" : missing.entrySet().iterator().next()));
        }
        int bakes = CouplerFrameModels.bakeCount();
        long bytes = CouplerFrameModels.vertexBytes();
        // The cache must hold exactly 80 baked models and a vertex byte total above zero and at
        // most 4194304 bytes.
        if (bakes != 80 || bytes <= 0L || bytes > 4L * 1024L * 1024L)
            throw new IllegalStateException("Coupler frame cache is not bounded: bakes=" + bakes + " bytes=" + bytes);
        IBlockState state = mc.field_71441_e.func_180495_p(destination)
                .func_185899_b(mc.field_71441_e, destination);
        IBakedModel model = mc.func_175602_ab().func_184389_a(state);
        state = state.func_177230_c().getExtendedState(state, mc.field_71441_e, destination);
        // Each of the 1000 calls below must return this same list object, compared by reference,
        // and the bake counter must not change meanwhile.
        List<BakedQuad> reused = model.func_188616_a(state, null, 0L);
        int draws = 1000;
        for (int i = 0; i < draws; i++)
            if (model.func_188616_a(state, null, 0L) != reused)
                throw new IllegalStateException("Coupler frame quads rebuilt during repeated draws");
        if (CouplerFrameModels.bakeCount() != bakes)
            throw new IllegalStateException("Coupler frame rebaked during draw");
        System.out.println("[evmevel][reprolab] utility26-focused PASS coupler-frame"
                + " actual-journaled-native-endpoint rigid-vertex/texture/UV landmarks="
                + expected.size() + " cachedModels=" + bakes + " vertexBytes=" + bytes
                + " drawReuses=" + draws);
        return true;
    }

    /**
     * Counts every vertex of the general quads and of the six face lists under a key of
     * transformed position, sprite name and sprite-mapped UV, so quad order does not matter and
     * identical vertices add up.
     */
    private static Map<String, Integer> vertices(
            Minecraft mc, BlockPos pos, Function<Vec3d, Vec3d> transform) {
        IBlockState state = mc.field_71441_e.func_180495_p(pos).func_185899_b(mc.field_71441_e, pos);
        IBakedModel model = mc.func_175602_ab().func_184389_a(state);
        state = state.func_177230_c().getExtendedState(state, mc.field_71441_e, pos);
        List<BakedQuad> quads = new ArrayList<>(model.func_188616_a(state, null, 0L));
        for (EnumFacing side : EnumFacing.values()) quads.addAll(model.func_188616_a(state, side, 0L));
        Map<String, Integer> result = new TreeMap<>();
        for (BakedQuad quad : quads) {
            VertexFormat format = quad.getFormat();
            int position = -1, uv = -1;
            // Element offsets are in bytes, so dividing by 4 gives an index into the int vertex
            // data; only UV set 0 is read.
            for (int i = 0; i < format.func_177345_h(); i++) {
                VertexFormatElement element = format.func_177348_c(i);
                if (element.func_177375_c() == VertexFormatElement.EnumUsage.POSITION)
                    position = format.func_181720_d(i) / 4;
                if (element.func_177375_c() == VertexFormatElement.EnumUsage.UV
                        && element.func_177369_e() == 0) uv = format.func_181720_d(i) / 4;
            }
            if (position < 0 || uv < 0)
                throw new IllegalStateException("Coupler quad format lacks position/UV");
            int[] data = quad.func_178209_a();
            int stride = format.func_181719_f();
            // Each quad holds four vertices one stride apart; positions are block-relative floats
            // stored as int bits, so the block position is added before the transform.
            for (int v = 0; v < 4; v++) {
                int at = v * stride;
                Vec3d p = transform.apply(new Vec3d(
                        pos.func_177958_n() + Float.intBitsToFloat(data[at + position]),
                        pos.func_177956_o() + Float.intBitsToFloat(data[at + position + 1]),
                        pos.func_177952_p() + Float.intBitsToFloat(data[at + position + 2])));
                String key = quantize(p.field_72450_a) + "," + quantize(p.field_72448_b) + ","
                        + quantize(p.field_72449_c) + "/"
                        + quad.func_187508_a().func_94215_i() + "/"
                        + quantize(quad.func_187508_a().func_188537_a(Float.intBitsToFloat(data[at + uv])))
                        + "," + quantize(quad.func_187508_a().func_188536_b(Float.intBitsToFloat(data[at + uv + 1])));
                result.merge(key, 1, Integer::sum);
            }
        }
        return result;
    }

    /**
     * Returns where the endpoint sends the +x, +y and +z directions, in that order, matching the
     * three dot products in capture.
     */
    private static Vec3d[] axes(ArmPayload.Endpoint endpoint) {
        Vec3d[] result = new Vec3d[3];
        EnumFacing[] unit = {EnumFacing.EAST, EnumFacing.UP, EnumFacing.SOUTH};
        for (int i = 0; i < 3; i++) {
            EnumFacing side = endpoint.mappedFacing(unit[i]);
            result[i] = new Vec3d(side.func_82601_c(), side.func_96559_d(), side.func_82599_e());
        }
        return result;
    }

    /**
     * Rounds to steps of 0.00001 so float noise does not split keys; 0.123456 becomes 12346.
     */
    private static long quantize(double value) {
        return Math.round(value * 100000.0);
    }
}

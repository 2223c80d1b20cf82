/*
 * Builds and holds client meshes for segmented gates: for each of three kinds and four
 * arrangements of the low two mask bits, it bakes a base mesh from a block model. When the
 * geometry is canonical, it also cuts connector meshes from that model's quads for every neighbour
 * arrangement on the below and above sides. The constructor does all of this once and charges each
 * mesh against a shared byte budget. emit then draws the base mesh plus whichever connectors bits
 * 4 and 8 of the mask request.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.segmented.NativeSegmentedGateModels;
import com.evmevel.segmented.SegmentedGateConnectorUV;
import com.evmevel.segmented.SegmentedGateJoin;
import com.evmevel.segmented.SegmentedGateShape;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Retained mesh records for every gate kind and mask, with connector meshes for joined neighbours. */
public final class NativeSegmentedGateMeshes {
    /**
     * Cap on the summed retainedBytes of all 108 meshes, which is 3 kinds × 4 parts × (1 base + 4
     * neighbour parts × 2 sides); passing it aborts construction.
     */
    public static final int MAX_BYTES = 4_194_304;
    /**
     * Gives the low-two-bit mask each part index stands for; part() is its inverse, so
     * part(PART_MASKS[i]) == i, for example index 3 ↔ mask 1.
     */
    private static final int[] PART_MASKS = {0, 2, 3, 1};
    private final NativeSegmentedMesh[][] base = new NativeSegmentedMesh[3][4];
    /**
     * Indexed by kind, own part, the neighbour's part and side, where side 0 is below and side 1
     * is above.
     */
    private final NativeSegmentedMesh[][][][] joins =
            new NativeSegmentedMesh[3][4][4][2];
    /**
     * Starts at 1024 before any mesh is counted, so the budget is checked against that baseline
     * plus every mesh.
     */
    private int retained = 1024;

    /**
     * Maps a mask to its part index using only bits 0 and 1, since bits 2 and 3 are the join flags
     * read by emit, and any bit above 3 is rejected. Example: mask 6 (0b0110) has low bits 2,
     * giving part 1.
     */
    private static int part(int mask) {
        if ((mask & ~0xf) != 0)
            throw new IllegalArgumentException("Gate mask");
        return (mask & 3) == 0
                ? 0 : (mask & 3)
                == 1 ? 3 : (mask & 3) == 2 ? 1 : 2;
    }

    /**
     * Rejects kinds outside 0..2, the first dimension of both mesh tables.
     */
    private static void kind(int kind) {
        if (kind < 0 || kind > 2)
            throw new IllegalArgumentException("Gate kind");
    }

    public int retainedBytes() { return retained; }
    /**
     * Vertex count of the base mesh; the join bits of mask do not affect it.
     */
    public int baseVertices(int kind, int mask) {
        kind(kind);
        return base[kind][part(mask)].vertices();
    }

    /**
     * Throws if any of the twelve model keys has no model; canonicalGeometry decides whether quads
     * may be matched against the shape geometry to build connectors.
     */
    public NativeSegmentedGateMeshes(Function<String, BakedModel> models,
            Predicate<String> canonicalGeometry) {
        for (int kind = 0; kind < 3; kind++) for (int part = 0; part < 4; part++) {
            String key = SegmentedGateJoin.model(kind, PART_MASKS[part]);
            BakedModel model = Objects.requireNonNull(models.apply(key), "Gate model");
            boolean canonical = canonicalGeometry.test(key);
            List<BakedQuad> quads;
            // Static canonical models take their quads from NativeDoorArtwork. Otherwise every
            // culled face list and the unculled list are gathered with a fixed seed of 0, so a
            // randomised model yields the same quads each time, and the result is then filtered
            // through content.
            if (canonical && NativeDoorArtwork.isStatic(model))
                quads = NativeDoorArtwork.quads(key, model);
            else {
                List<BakedQuad> raw = new ArrayList<>();
                for (Direction direction : Direction.values())
                    raw.addAll(model.getQuads(null, direction, RandomSource.create(0),
                            ModelData.EMPTY, null));
                raw.addAll(model.getQuads(null, null, RandomSource.create(0),
                        ModelData.EMPTY, null));
                quads = NativeDoorArtwork.content(raw);
            }
            // Limits one model to 4096 quads before any vertex is appended.
            if (quads.size() > 4096) throw new IllegalArgumentException("Gate quad capacity");
            NativeSegmentedMesh.Builder builder = new NativeSegmentedMesh.Builder();
            for (BakedQuad quad : quads) append(builder, quad);
            // The base mesh is charged before connectors are built, so an oversized base fails
            // first.
            base[kind][part] = builder.finish(); retain(base[kind][part]);

            SegmentedGateShape.Model geometry = NativeSegmentedGateModels.model(kind, PART_MASKS[part]);
            List<List<BakedQuad>> byElement = new ArrayList<>();
            for (int i = 0; i < geometry.count(); i++) byElement.add(new ArrayList<>());
            // Canonical models map each quad to its shape element by exact corner positions;
            // any mismatch leaves the connector meshes empty.
            if (canonical) for (BakedQuad quad : quads) {
                int element = element(geometry, quad);
                if (element < 0) { canonical = false; break; }
                byElement.get(element).add(quad);
            }
            // Each element must receive exactly as many quads as its faceMask has bits; otherwise
            // the quad-to-element mapping is dropped.
            if (canonical) for (int face = 0; face < geometry.count(); face++)
                if (byElement.get(face).size() != Integer.bitCount(geometry.element(face).faceMask()))
                    canonical = false;
            // All eight connector meshes are built and retained even for non-canonical models,
            // where they are empty, so emit never meets a null entry.
            for (int connectedMask = 0; connectedMask < 4; connectedMask++)
                for (int side = 0; side < 2; side++) {
                    builder = new NativeSegmentedMesh.Builder();
                    // The model mask gains bit 4 for the below side or bit 8 for the above side,
                    // and each connector copies one element's quads clipped to its bounds.
                    if (canonical) for (SegmentedGateShape.Connector connector :
                            NativeSegmentedGateModels.connectors(kind,
                            PART_MASKS[part] | (side == 1 ? 8 : 4),
                            PART_MASKS[connectedMask], side == 1))
                        for (BakedQuad quad : byElement.get(connector.element))
                            appendConnector(builder, quad, connector.bounds);
                    joins[kind][part][connectedMask][side] = builder.finish();
                    retain(joins[kind][part][connectedMask][side]);
                }
        }
    }

    /**
     * Adds one mesh's bytes to the running total and throws as soon as it passes MAX_BYTES, which
     * aborts the constructor.
     */
    private void retain(NativeSegmentedMesh mesh) {
        retained += mesh.retainedBytes();
        if (retained > MAX_BYTES) throw new IllegalArgumentException("Gate mesh retained-byte capacity");
    }

    /**
     * Returns the first element whose eight corners include all four quad vertex positions within
     * 1e-6 per axis, or -1 if none match; positions are compared in the model's block units,
     * before append's scaling.
     */
    private static int element(SegmentedGateShape.Model geometry, BakedQuad quad) {
        int[] data = quad.getVertices(); int stride = data.length / 4; double[] scratch = new double[3];
        for (int index = 0; index < geometry.count(); index++) {
            boolean ok = true;
            for (int v = 0; v < 4; v++) {
                boolean found = false;
                for (int c = 0; c < 8; c++) {
                    geometry.element(index).corner(c, scratch, 0);
                    found |= Math.abs(scratch[0] - Float.intBitsToFloat(data[v * stride])) < 1.0e-6
                            && Math.abs(scratch[1] - Float.intBitsToFloat(data[v * stride + 1])) < 1.0e-6
                            && Math.abs(scratch[2] - Float.intBitsToFloat(data[v * stride + 2])) < 1.0e-6;
                }
                ok &= found;
            }
            if (ok) return index;
        }
        return -1;
    }

    /**
     * Scales positions to pixels and shifts z by -8, so a block z of 0.5 becomes 0. U and V are
     * read from ints 4 and 5, and the normal is three signed bytes of int 7 divided by 127, so
     * byte 127 gives 1.0 and byte -127 gives -1.0.
     */
    private static void append(NativeSegmentedMesh.Builder out, BakedQuad quad) {
        int[] data = quad.getVertices(); int stride = data.length / 4;
        // Int 7 is read, so each vertex needs at least eight ints.
        if (stride < 8) throw new IllegalArgumentException("Gate vertex stride");
        for (int v = 0; v < 4; v++) { int at = v * stride; int n = data[at + 7];
            out.vertex(Float.intBitsToFloat(data[at]) * 16, Float.intBitsToFloat(data[at + 1]) * 16,
                    Float.intBitsToFloat(data[at + 2]) * 16 - 8, Float.intBitsToFloat(data[at + 4]),
                    Float.intBitsToFloat(data[at + 5]), (byte) n / 127.0f,
                    (byte) (n >>> 8) / 127.0f, (byte) (n >>> 16) / 127.0f); }
    }

    /**
     * Turns atlas UVs into fractions of the sprite's used area, lets SegmentedGateConnectorUV cut
     * the quad to the box, then maps the results back into the atlas. Example: with U0 0.5, U1
     * 0.75 and used fraction 1, width is 0.25 and U 0.625 becomes 0.5. Normals come from the
     * quad's face direction.
     */
    private static void appendConnector(NativeSegmentedMesh.Builder out, BakedQuad quad,
            SegmentedGateShape.Box box) {
        int[] data = quad.getVertices(); int stride = data.length / 4;
        float[] quads = new float[4 * 8];
        TextureAtlasSprite sprite = quad.getSprite();
        float maximumU = NativeDoorArtwork.usedU(sprite);
        float maximumV = NativeDoorArtwork.usedV(sprite);
        float width = (sprite.getU1() - sprite.getU0()) * maximumU;
        float height = (sprite.getV1() - sprite.getV0()) * maximumV;
        for (int v = 0; v < 4; v++) {
            int at = v * stride;
            for (int axis = 0; axis < 3; axis++) quads[v * 8 + axis] = Float.intBitsToFloat(data[at + axis]);
            quads[v * 8 + 3] = (Float.intBitsToFloat(data[at + 4]) - sprite.getU0()) / width;
            quads[v * 8 + 4] = (Float.intBitsToFloat(data[at + 5]) - sprite.getV0()) / height;
            quads[v * 8 + 5] = quad.getDirection().getStepX();
            quads[v * 8 + 6] = quad.getDirection().getStepY();
            quads[v * 8 + 7] = quad.getDirection().getStepZ();
        }
        // Emitted positions get the same pixel scaling and -8 z shift as append.
        SegmentedGateConnectorUV.emit(quads, box, (x, y, z, u, v, nx, ny, nz) -> out.vertex(
                x * 16.0, y * 16.0, z * 16.0 - 8.0, sprite.getU0() + width * (float) u,
                sprite.getV0() + height * (float) v, nx, ny, nz));
    }

    /**
     * Always draws the base mesh for the mask's part; bit 4 adds the below connector picked by the
     * neighbour below's part, and bit 8 adds the above one. Both neighbour masks are validated
     * even when their bit is clear.
     */
    public void emit(int kind, int mask, int belowMask, int aboveMask,
            PoseStack.Pose matrix, VertexConsumer out, double[] pose, int rotation,
            int light, int overlay) {
        kind(kind); int part = part(mask), below = part(belowMask), above = part(aboveMask);
        base[kind][part].emit(matrix, out, pose, rotation, light, overlay, 255);
        if ((mask & 4) != 0) joins[kind][part][below][0]
                .emit(matrix, out, pose, rotation, light, overlay, 255);
        if ((mask & 8) != 0) joins[kind][part][above][1]
                .emit(matrix, out, pose, rotation, light, overlay, 255);
    }
}

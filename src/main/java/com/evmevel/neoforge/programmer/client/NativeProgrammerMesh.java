/*
 * Writes the Programmer's model parts straight into a vertex consumer for block-entity rendering.
 * For each of five parts it fetches the status-dependent model's quads from the bake.
 * ProgrammerMeshTransform rewrites each quad's record into a per-thread buffer, then positions and
 * normals are transformed by the pose and emitted. The three sample parts are drawn only when
 * their bit is set in the example mask.
 */
package com.evmevel.neoforge.programmer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.programmer.NativeProgrammerAssets;
import com.evmevel.neoforge.programmer.NativeProgrammerLayout;
import com.evmevel.programmer.ProgrammerMeshTransform;
import com.evmevel.programmer.ProgrammerStatus;
import com.evmevel.programmer.ProgrammerTransform;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

/** Augments every exact authored BakedQuad component into the native block-entity submission. */
public final class NativeProgrammerMesh {
    /**
     * Per-thread reusable buffers, so emitting allocates only when a longer vertex record needs a
     * larger data array.
     */
    private static final class Scratch {
        int[] data = new int[48];
        final Vector3f position = new Vector3f();
        final Vector3f normal = new Vector3f();
        final RandomSource random = RandomSource.create(0);
    }

    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);
    private static final String[] PARTS = {
            "sample_input", "sample_master", "sample_output", "screen", "static"
    };
    /**
     * Mask bit for each PARTS entry, where 0 means always drawn; a mask of 3 draws sample_input
     * (2) and sample_master (1) but not sample_output (4).
     */
    private static final int[] BITS = {2, 1, 4, 0, 0};

    private NativeProgrammerMesh() {}

    public static void emit(
            NativeProgrammerBake bake,
            ProgrammerStatus status,
            Direction facing,
            int exampleMask,
            PoseStack.Pose pose,
            VertexConsumer target,
            double originX,
            double originY,
            double originZ,
            int light,
            int overlay,
            float opacity
    ) {
        Scratch scratch = SCRATCH.get();
        ProgrammerTransform.Affine affine = NativeProgrammerLayout.of(facing).transform();
        for (int part = 0; part < PARTS.length; part++) {
            if (BITS[part] != 0 && (exampleMask & BITS[part]) == 0) {
                continue;
            }
            // Only the screen part, index 3, can be drawn lit.
            boolean lit = part == 3 && status.screenLit;
            List<BakedQuad> quads = bake.quads(NativeProgrammerAssets.part(status, PARTS[part]), null,
                    scratch.random, ModelData.EMPTY, null);
            for (int q = 0; q < quads.size(); q++) {
                BakedQuad quad = quads.get(q);
                int[] source = quad.getVertices();
                int stride = source.length / 4;
                // Four equal vertices of at least eight ints are required, since offsets 0-7 are
                // read below.
                if (source.length % 4 != 0 || stride < 8) {
                    throw new IllegalArgumentException("Programmer native vertex record");
                }
                if (scratch.data.length < source.length) {
                    scratch.data = new int[source.length];
                }
                ProgrammerMeshTransform.quad(source, stride, scratch.data, affine,
                        originX, originY, originZ, light, opacity, lit);
                for (int vertex = 0; vertex < 4; vertex++) {
                    int at = vertex * stride;
                    // The normal comes from the source record, not the transformed copy, decoded
                    // from signed bytes divided by 127.
                    int n = source[at + 7];
                    int color = scratch.data[at + 3];
                    float nx = (byte) n / 127f;
                    float ny = (byte) (n >>> 8) / 127f;
                    float nz = (byte) (n >>> 16) / 127f;
                    pose.pose().transformPosition(
                            Float.intBitsToFloat(scratch.data[at]),
                            Float.intBitsToFloat(scratch.data[at + 1]),
                            Float.intBitsToFloat(scratch.data[at + 2]), scratch.position);
                    // The layout transform's horizontal terms rotate the normal's x and z while y
                    // passes through; the pose's normal matrix is then applied.
                    pose.transformNormal((float) (affine.xx * nx + affine.xz * nz), ny,
                            (float) (affine.zx * nx + affine.zz * nz), scratch.normal);
                    // The color int holds red in its low byte and alpha in its high byte; light
                    // comes from the transformed record, overlay from the caller.
                    target.addVertex(scratch.position.x, scratch.position.y, scratch.position.z)
                            .setColor(color & 255, color >>> 8 & 255, color >>> 16 & 255, color >>> 24)
                            .setUv(Float.intBitsToFloat(scratch.data[at + 4]), Float.intBitsToFloat(scratch.data[at + 5]))
                            .setOverlay(overlay)
                            .setLight(scratch.data[at + 6])
                            .setNormal(scratch.normal.x, scratch.normal.y, scratch.normal.z);
                }
            }
        }
    }
}

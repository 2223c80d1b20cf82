/*
 * Draws a chip tray onto a screen frame. renderAt checks that the visual carries chip data, copies
 * the caller's current transform into a per-thread scratch PoseStack, multiplies in a
 * frame-to-chip matrix, and then emits the frame geometry and the chip contents through
 * NativeReaderRenderer. render does the same draw, but first samples age and rejected state from
 * NativeReaderVisualClock. Each Frame instance gets its matrix built once and kept in a static
 * identity map that drawing and writePose share. Both callers of pose assert the render thread
 * first, which is what keeps the unsynchronized map consistent.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.credentials.NativeTokenReader;
import com.evmevel.screen.ScreenChipMount;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;

public final class NativeScreenChipTrayRenderer {
    private NativeScreenChipTrayRenderer() {}

    /**
     * Keyed by frame identity, not equality. All entries are removed once the size reaches
     * MAX_POSES, so it never grows past that.
     */
    private static final Map<ScreenChipMount.Frame, Matrix4f> POSES = new IdentityHashMap<>();
    private static final RenderType FRAME_LAYER =
            RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);

    /**
     * Per-thread drawing state; busy marks that this thread's poses stack is in use by a renderAt
     * call.
     */
    private static final class Scratch {
        final PoseStack poses = new PoseStack();
        boolean busy;
    }

    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private static final double CHIP_SIZE = 3.0 / 8.0;
    private static final int MAX_POSES = 516;

    /**
     * Returns the cached matrix for this exact Frame instance. A different instance with equal
     * fields gets its own entry, and changing a cached frame's fields does not refresh its matrix.
     */
    private static Matrix4f pose(ScreenChipMount.Frame frame) {
        Matrix4f found = POSES.get(frame);
        if (found != null) {
            return found;
        }
        // Once the cache is full it is emptied, and new frames are cached again from scratch.
        if (POSES.size() >= MAX_POSES) {
            POSES.clear();
        }

        // The shorter side sets the scale so the square chip fits in both directions; width 0.75
        // and height 1.5 give 0.75 / 0.375 = 2.0.
        float scale = (float) (Math.min(frame.width, frame.height) / CHIP_SIZE);
        // JOML's 16-float constructor is column-major, so u, v and the negated normal become the
        // local x, y and z axes. After scaling, the translate centres the unit box on x and y and
        // puts its z = 1 face on the frame plane at center.
        Matrix4f next = new Matrix4f()
                .translation((float) frame.center.x, (float) frame.center.y, (float) frame.center.z)
                .mul(new Matrix4f(
                        (float) frame.u.x,
                        (float) frame.u.y,
                        (float) frame.u.z,
                        0.0f,
                        (float) frame.v.x,
                        (float) frame.v.y,
                        (float) frame.v.z,
                        0.0f,
                        (float) -frame.normal.x,
                        (float) -frame.normal.y,
                        (float) -frame.normal.z,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        1.0f))
                .scale(scale)
                .translate(-0.5f, -0.5f, -1.0f);
        POSES.put(frame, next);
        return next;
    }

    /**
     * Copies into out rather than handing back the cached matrix, so callers cannot alter a shared
     * entry.
     */
    public static void writePose(ScreenChipMount.Frame frame, Matrix4f out) {
        RenderSystem.assertOnRenderThread();
        out.set(pose(Objects.requireNonNull(frame)));
    }

    /**
     * A fixed estimate, not a measurement: 512 bytes plus 256 per cached pose, so 10 poses report
     * 3072.
     */
    public static long retainedBytes() {
        return 512L + POSES.size() * 256L;
    }

    public static void render(NativeReaderRenderer.Bake bake,
            ScreenChipMount.Frame frame,
            NativeTokenReader.Visual visual,
            NativeTokenReader.Motion motion,
            Object world,
            BlockPos owner,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            int overlay) {
        RenderSystem.assertOnRenderThread();
        // Derives age and rejected from the clock for this world and owner; renderAt takes them as
        // arguments instead.
        NativeReaderVisualClock.State clock =
                NativeReaderVisualClock.sample(world, owner, 2, visual, motion);
        renderAt(bake,
                frame,
                visual,
                motion,
                clock.age(),
                clock.rejected(),
                poses,
                buffers,
                light,
                overlay);
    }

    public static void renderAt(NativeReaderRenderer.Bake bake,
            ScreenChipMount.Frame frame,
            NativeTokenReader.Visual visual,
            NativeTokenReader.Motion motion,
            float age,
            boolean rejected,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            int overlay) {
        RenderSystem.assertOnRenderThread();
        // Fails before any state is touched when the visual has no chip data.
        if (!visual.chip()) {
            throw new IllegalArgumentException("Screen chip tray requires chip metadata");
        }

        Scratch scratch = SCRATCH.get();
        // A nested call on the same thread would overwrite the scratch stack that the outer call
        // is still drawing with.
        if (scratch.busy) {
            throw new IllegalStateException("Reentrant Screen chip tray draw");
        }
        scratch.busy = true;
        PoseStack local = scratch.poses;
        try {
            // Both the pose and the normal matrices are overwritten, so whatever an earlier draw
            // left in the scratch stack is discarded and the caller's stack is never modified.
            local.last().pose().set(poses.last().pose());
            local.last().normal().set(poses.last().normal());
            local.mulPose(pose(frame));

            VertexConsumer target = buffers.getBuffer(FRAME_LAYER);
            // A fixed NORTH facing and 0 are passed, and placement comes entirely from the frame
            // matrix. The frame is emitted twice into the same cutout buffer, once with the last
            // flag false and once with it true.
            bake.frame(true, Direction.NORTH, 0, local.last(), target, light, overlay, false);
            bake.frame(true, Direction.NORTH, 0, local.last(), target, light, overlay, true);
            NativeReaderRenderer.contents(visual, motion, age, rejected, Direction.NORTH, 0,
                    local, buffers, light, overlay);
        } finally {
            // Cleared in finally so that an exception during drawing does not leave the thread
            // locked out of later draws.
            scratch.busy = false;
        }
    }
}

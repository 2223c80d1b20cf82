/*
 * Draws a standalone credential reader's contents each frame, first applying the mount transform
 * when the mount is raised or tilted. render samples the reader's visual clock and gets a matrix
 * from mount, which builds it or reuses a cached one. It then applies that matrix to a copy of the
 * caller's pose and hands the result to the shared reader content drawer. The cached matrices and
 * the scratch pose stack belong to the renderer and are reused across calls, so render runs only
 * on the render thread and refuses to reenter itself.
 */
package com.evmevel.neoforge.credentials;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.NativeMountedControlGeometry;
import com.evmevel.neoforge.NativeMountedSwitchBlock;
import com.evmevel.neoforge.NativeReaderRenderer;
import com.evmevel.neoforge.NativeReaderVisualClock;
import com.evmevel.persistence.ControlMountSettings;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/** Block entity renderer for standalone credential readers, caching one mount matrix per pose. */
public final class NativeCredentialReaderRenderer implements BlockEntityRenderer<NativeCredentialReaderEntity> {
    /**
     * Mount matrices indexed by the mixed-radix key built in mount. The 3072 slots cover height,
     * tilt, direction and origin rotation of 0–3 each, six facings and the chip flag.
     */
    private final Matrix4f[] mounts = new Matrix4f[4 * 4 * 4 * 4 * 2 * 6];
    /**
     * Reused for every draw so the caller's stack is never pushed; sharing this one instance is
     * why render rejects reentry.
     */
    private final PoseStack scratch = new PoseStack();
    private boolean rendering;

    public NativeCredentialReaderRenderer(BlockEntityRendererProvider.Context context) {}

    private Matrix4f mount(NativeCredentialReaderEntity tile, NativeCredentialReaderEntity.Visual visual) {
        ControlMountSettings mount = visual.mount();
        // A flat mount returns null, is never cached and leaves the pose unchanged in render.
        if (mount.height == 0 && mount.tilt == 0) return null; // flat mount needs no transform
        BlockState state = tile.getBlockState();
        int originRotation = NativeMountedControlGeometry.rotation(state, visual.rotation());
        // Key = height + 4·tilt + 16·direction + 64·rotation + 256·facing + 1536·chip. For
        // example, height 1, tilt 2, direction 0, rotation 1, facing up (data value 1) and no chip
        // gives 1 + 8 + 0 + 64 + 256 = 329. The key stays below 3072 only while the first four
        // fields are within 0–3.
        int key = mount.height + 4 * (mount.tilt + 4 * mount.direction
                + 16 * (originRotation + 4 * (state.getValue(NativeMountedSwitchBlock.FACING).get3DDataValue()
                + 6 * (tile.chip() ? 1 : 0))));
        Matrix4f cached = mounts[key];
        if (cached != null) return cached;
        var transform = NativeMountedControlGeometry.transform(state, mount, originRotation);
        // Rebuilds the transform as an affine matrix from where it sends the origin and the three
        // unit axes. The JOML 16-float constructor is column-major, so each axis image becomes a
        // column and the origin becomes the translation.
        var origin = transform.transform(0.0, 0.0, 0.0);
        var x = transform.transform(1.0, 0.0, 0.0).subtract(origin);
        var y = transform.transform(0.0, 1.0, 0.0).subtract(origin);
        var z = transform.transform(0.0, 0.0, 1.0).subtract(origin);
        cached = new Matrix4f((float) x.x, (float) x.y, (float) x.z, 0,
                (float) y.x, (float) y.y, (float) y.z, 0,
                (float) z.x, (float) z.y, (float) z.z, 0,
                (float) origin.x, (float) origin.y, (float) origin.z, 1);
        mounts[key] = cached;
        return cached;
    }

    @Override public void render(NativeCredentialReaderEntity tile, float partial, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay) {
        RenderSystem.assertOnRenderThread();
        var visual = tile.visual();
        // Inert visuals and entities with no level draw nothing; the block check also skips
        // entities whose state is no longer a reader block.
        if (visual.inert() || tile.getLevel() == null) return;
        BlockState state = tile.getBlockState();
        if (!(state.getBlock() instanceof NativeCredentialReaderBlock)) return;
        var clock = NativeReaderVisualClock.sample(tile.getLevel(), tile.getBlockPos(), 0, visual.contents(), visual.motion());
        Matrix4f matrix = mount(tile, visual);
        // Checked after the clock sample and matrix lookup, which leave the scratch stack alone,
        // but before that stack is overwritten.
        if (rendering) throw new IllegalStateException("Reentrant standalone reader draw");
        rendering = true;
        try {
            // Copies pose and normal into the scratch top entry, so the mount multiply never
            // alters the caller's stack.
            scratch.last().pose().set(poses.last().pose());
            scratch.last().normal().set(poses.last().normal());
            if (matrix != null) scratch.mulPose(matrix);
            NativeReaderRenderer.contents(visual.contents(), visual.motion(), clock.age(), clock.rejected(),
                    state.getValue(NativeMountedSwitchBlock.FACING), visual.rotation(), scratch, buffers, light, overlay);
        } finally {
            rendering = false;
        }
    }

    @Override public AABB getRenderBoundingBox(NativeCredentialReaderEntity tile) {
        BlockPos p = tile.getBlockPos();
        // Reaches 0.4 past every block face, a 1.8-block cube, so geometry drawn up to 0.4 outside
        // the cell stays inside the culling box.
        return new AABB(p.getX() - 0.4, p.getY() - 0.4, p.getZ() - 0.4,
                p.getX() + 1.4, p.getY() + 1.4, p.getZ() + 1.4);
    }
}

/*
 * Clips water and lava quads against neighbouring blocks that hold native fluid contacts, and
 * supplies surface heights for those blocks. begin pushes a per-thread Context and returns a
 * ClippedConsumer. That consumer buffers each four-vertex quad, clips it through Context.clip and
 * forwards the surviving pieces to the real consumer. end must then be called with that same
 * consumer to flush the last quad and pop the context. height and corner answer only while the top
 * context on this thread was created for the same BlockAndTintGetter, and return null otherwise.
 */
package com.evmevel.neoforge.fluid.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.fluid.NativeFluidRegions;
import com.evmevel.neoforge.fluid.NativeFluidRenderSnapshot;
import com.evmevel.neoforge.fluid.NativeFluidSurface;
import com.evmevel.neoforge.fluid.NativeFluidVolume;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.textures.FluidSpriteCache;

public final class NativeFluidContacts {

    /**
     * Stack of active contexts per render thread, so nested begin/end pairs each see their own
     * block; the ThreadLocal is removed as soon as the stack empties.
     */
    private static final ThreadLocal<ArrayDeque<Context>> CONTEXT = new ThreadLocal<>();

    private NativeFluidContacts() {
    }

    /**
     * Maps a flowing fluid to its source variant so heights use the source's default state; any
     * other fluid is returned unchanged.
     */
    private static Fluid source(Fluid fluid) {
        return fluid instanceof FlowingFluid flowing ? flowing.getSource() : fluid;
    }

    /**
     * Returns the contact in the block's model data only when one of its two sides holds the given
     * fluid and it has regions or at least one volume cell. Because && binds tighter than ||, a
     * contact with regions still counts even when its volume is empty.
     */
    private static NativeFluidRenderSnapshot.Contact contact(BlockAndTintGetter access, BlockPos pos, Fluid fluid) {
        NativeFluidRenderSnapshot data = access.getModelData(pos).get(NativeFluidRenderSnapshot.DATA);
        if (data == null || data.contact == null || data.contact.regions() == null && data.contact.volume().cells().isEmpty()) {
            return null;
        }
        return data.contact.matches(0, fluid) || data.contact.matches(1, fluid) ? data.contact : null;
    }

    /**
     * Only water and lava at a position flagged as a potential contact get wrapped; any other case
     * returns the original consumer and pushes nothing, which end recognises because that consumer
     * is not a ClippedConsumer.
     */
    public static VertexConsumer begin(BlockAndTintGetter access, BlockPos pos, VertexConsumer original, FluidState state) {
        if ((!state.is(FluidTags.WATER) && !state.is(FluidTags.LAVA)) || !NativeFluidClient.potentialContact(pos)) {
            return original;
        }
        // The context keeps pos after this call returns, so it is made immutable in case the
        // caller reuses a mutable position.
        Context context = new Context(access, pos.immutable(), state);
        ArrayDeque<Context> contexts = CONTEXT.get();
        if (contexts == null) {
            contexts = new ArrayDeque<>();
            CONTEXT.set(contexts);
        }
        contexts.push(context);
        return new ClippedConsumer(original, context);
    }

    /**
     * Passing complete as false skips flushing the buffered vertices, but the context is still
     * popped.
     */
    public static void end(VertexConsumer consumer, boolean complete) {
        if (consumer instanceof ClippedConsumer clipped) {
            try {
                if (complete) {
                    clipped.finish();
                }
            } catch (Throwable e) {
                ArrayDeque<Context> contexts = CONTEXT.get();
                if (contexts == null || contexts.isEmpty() || contexts.pop() != clipped.context) {
                    throw new IllegalStateException("Mismatched liquid render context");
                }
                if (contexts.isEmpty()) {
                    CONTEXT.remove();
                }
                throw e;
            }
            ArrayDeque<Context> contexts = CONTEXT.get();
            if (contexts == null || contexts.isEmpty() || contexts.pop() != clipped.context) {
                throw new IllegalStateException("Mismatched liquid render context");
            }
            if (contexts.isEmpty()) {
                CONTEXT.remove();
            }
        }
    }

    /**
     * The top context is returned only when it was created for this same access object, compared
     * by identity; a different access, or no contacts at all, gives null.
     */
    private static Context context(BlockAndTintGetter access) {
        if (!NativeFluidClient.hasContacts()) return null;
        ArrayDeque<Context> contexts = CONTEXT.get();
        return contexts == null || contexts.isEmpty() || contexts.peek().access != access ? null : contexts.peek();
    }

    /**
     * Returns 1 when the block above holds a contact or the same fluid. A contact block with
     * neither above gets its source fluid's default own height. The result is null when pos holds
     * neither a contact nor the original fluid's type, and also when it holds only plain fluid
     * with nothing matching above.
     */
    public static Float height(BlockAndTintGetter access, Fluid fluid, BlockPos pos, FluidState original) {
        Context context = context(access);
        if (context == null) return null;
        boolean own = contact(access, pos, fluid) != null;
        if (!own && !fluid.isSame(original.getType())) return null;
        BlockPos above = pos.above();
        if (contact(access, above, fluid) != null || fluid.isSame(access.getFluidState(above).getType())) return 1F;
        return own ? source(fluid).defaultFluidState().getOwnHeight() : null;
    }

    /**
     * Gathers the four columns that share the corner between context.pos and diagonal, then lets
     * NativeFluidSurface.cornerHeight combine them. A diagonal at smaller x and z gives x=0 and
     * z=0, covering offsets (0,0), (0,-1), (-1,0) and (-1,-1). A diagonal at larger x and z gives
     * 1 and 1, covering (1,1), (1,0), (0,1) and (0,0).
     */
    public static Float corner(BlockAndTintGetter access, Fluid fluid, BlockPos diagonal) {
        Context context = context(access);
        if (context == null) return null;
        int x = diagonal.getX() < context.pos.getX() ? 0 : 1;
        int z = diagonal.getZ() < context.pos.getZ() ? 0 : 1;
        List<NativeFluidSurface.Column> columns = new ArrayList<>();
        for (int dx = 0; dx < 2; dx++) {
            for (int dz = 0; dz < 2; dz++) {
                BlockPos at = context.pos.offset(x - dx, 0, z - dz);
                BlockState state = access.getBlockState(at);
                FluidState actual = state.getFluidState();
                boolean above = contact(access, at.above(), fluid) != null || fluid.isSame(access.getFluidState(at.above()).getType());
                boolean contained = contact(access, at, fluid) != null;
                boolean same = contained || fluid.isSame(actual.getType());
                // Level is 0 for contact blocks and 8 for falling flow; otherwise it is 8 minus
                // the amount, so a source with amount 8 gives 0, amount 3 gives 5, and a block
                // with no fluid gives 8.
                int level = contained ? 0
                        : actual.getType() instanceof FlowingFluid && actual.getValue(FlowingFluid.FALLING) ? 8
                        : 8 - actual.getAmount();
                columns.add(new NativeFluidSurface.Column(above, same, level, state.isSolid()));
            }
        }
        return (float) NativeFluidSurface.cornerHeight(columns);
    }

    /**
     * Per-block render state holding the contacts on all six sides and the still sprite, looked up
     * once when begin creates it.
     */
    private static final class Context {
        final BlockAndTintGetter access;
        final BlockPos pos;
        final FluidState state;
        /**
         * Indexed by Direction.get3DDataValue: 0 down, 1 up, 2 north, 3 south, 4 west, 5 east.
         */
        final NativeFluidRenderSnapshot.Contact[] neighbors = new NativeFluidRenderSnapshot.Contact[6];
        final TextureAtlasSprite still;

        Context(BlockAndTintGetter access, BlockPos pos, FluidState state) {
            this.access = access;
            this.pos = pos;
            this.state = state;
            for (Direction face : Direction.values()) {
                neighbors[face.get3DDataValue()] = contact(access, pos.relative(face), state.getType());
            }
            still = FluidSpriteCache.getFluidSprites(access, pos, state)[0];
        }

        /**
         * A quad that lies on no block face, or on a face with no contact neighbour, is returned
         * whole. A boundary quad that no region or cell keeps yields an empty list and is dropped.
         */
        List<List<double[]>> clip(List<double[]> original) {
            int boundary = -1;
            // Face index follows the neighbours array: faces 0-1 test y, 2-3 test z and 4-5 test
            // x, with even faces at 0 and odd faces at 1. Every vertex must lie within 0.002 of
            // that plane, and the first matching face wins.
            for (int face = 0; face < 6; face++) {
                int axis = face < 2 ? 1 : face < 4 ? 2 : 0;
                double edge = (face & 1) == 1 ? 1.0 : 0.0;
                boolean on = true;
                for (double[] p : original) on &= Math.abs(p[axis] - edge) < 0.002;
                if (on) {
                    boundary = face;
                    break;
                }
            }
            if (boundary < 0 || neighbors[boundary] == null) return List.of(original);

            NativeFluidRenderSnapshot.Contact neighbor = neighbors[boundary];
            int axis = boundary < 2 ? 1 : boundary < 4 ? 2 : 0;
            Direction face = Direction.from3DDataValue(boundary);
            // Remap UVs to the still sprite, keep the original depth in p[16] and snap onto the block face
            for (double[] p : original) {
                double u = axis == 0 ? p[2] : p[0];
                double v = axis == 1 ? p[2] : 1.0 - p[1];
                p[3] = still.getU((float) u);
                p[4] = still.getV((float) v);
                p[16] = p[axis];
                p[axis] = (boundary & 1) == 1 ? 1.0 : 0.0;
            }

            List<List<double[]>> retained = new ArrayList<>();
            if (neighbor.regions() != null) {
                for (NativeFluidRegions.Region region : neighbor.regions().regions()) {
                    // Regions whose side holds this same fluid are skipped, so the quad is kept
                    // only where the neighbour shows a different side; pieces with area at or
                    // below 1e-10 are discarded.
                    if (neighbor.matches(region.side(), state.getType()))
                        continue;
                    List<double[]> piece = NativeFluidRegions.clip(original, region,
                            face.getStepX(), face.getStepY(), face.getStepZ());
                    if (NativeFluidSurface.area(piece) > 1e-10)
                        retained.add(piece);
                }
            } else {
                // Without regions, the volume's cells act as clip boxes, with the same side test
                // and area threshold.
                for (NativeFluidVolume.Cell cell : neighbor.volume().cells()) {
                    if (neighbor.matches(cell.side(), state.getType()))
                        continue;
                    List<double[]> piece = NativeFluidSurface.clipBox(original, cell.box(),
                            face.getStepX(), face.getStepY(), face.getStepZ());
                    if (NativeFluidSurface.area(piece) > 1e-10)
                        retained.add(piece);
                }
            }
            // Each kept piece gets its depth back from p[16], undoing the snap onto the face
            // plane.
            for (List<double[]> piece : retained) {
                for (double[] p : piece) {
                    p[axis] = p[16];
                }
            }
            return retained;
        }
    }

    /**
     * Buffers vertices until four form a quad, since clipping needs the whole quad; each vertex is
     * stored relative to the block's position within its 16-block section.
     */
    private static final class ClippedConsumer implements VertexConsumer {
        final VertexConsumer original;
        final Context context;
        final List<double[]> quad = new ArrayList<>(4);
        // Vertex layout: xyz, uv, rgba, uv1, uv2, normal, saved depth
        double[] current;
        boolean overlay;

        ClippedConsumer(VertexConsumer original, Context context) {
            this.original = original;
            this.context = context;
        }

        /**
         * Moves the vertex being built into the quad, and on the fourth vertex clips and emits it.
         * Four-vertex results go out as they are. Other polygons are fanned from vertex 0 into
         * triangles, each written as a quad with its last vertex repeated, so a five-point piece
         * becomes three triangles and twelve vertices.
         */
        private void commit() {
            if (current == null) return;
            quad.add(current);
            current = null;
            if (quad.size() != 4) return;
            for (List<double[]> polygon : context.clip(new ArrayList<>(quad))) {
                if (polygon.size() == 4) {
                    for (double[] point : polygon) emit(point);
                    continue;
                }
                for (int i = 1; i + 1 < polygon.size(); i++) {
                    emit(polygon.get(0));
                    emit(polygon.get(i));
                    emit(polygon.get(i + 1));
                    emit(polygon.get(i + 1));
                }
            }
            quad.clear();
        }

        /**
         * Flushes the last vertex; vertices left over that do not fill a quad mean the caller
         * stopped partway through a quad.
         */
        void finish() {
            commit();
            if (!quad.isEmpty()) throw new IllegalStateException("Incomplete native liquid quad");
        }

        /**
         * Adds the section offset back and rounds colour, overlay and light to ints. Overlay UVs
         * are written only once some vertex has set them, and the flag then stays set for every
         * later vertex.
         */
        private void emit(double[] p) {
            VertexConsumer target = original.addVertex(
                            (float) (p[0] + (context.pos.getX() & 15)),
                            (float) (p[1] + (context.pos.getY() & 15)),
                            (float) (p[2] + (context.pos.getZ() & 15)))
                    .setColor((int) Math.round(p[5]), (int) Math.round(p[6]), (int) Math.round(p[7]), (int) Math.round(p[8]))
                    .setUv((float) p[3], (float) p[4]);
            if (overlay) target.setUv1((int) Math.round(p[9]), (int) Math.round(p[10]));
            target.setUv2((int) Math.round(p[11]), (int) Math.round(p[12]))
                    .setNormal((float) p[13], (float) p[14], (float) p[15]);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Starting a vertex commits the previous one, so the setters always write to the
            // newest vertex; colour defaults to 255 on all four channels when setColor is never
            // called.
            commit();
            current = new double[17];
            current[0] = x - (context.pos.getX() & 15);
            current[1] = y - (context.pos.getY() & 15);
            current[2] = z - (context.pos.getZ() & 15);
            for (int i = 5; i <= 8; i++) current[i] = 255.0;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            current[5] = r;
            current[6] = g;
            current[7] = b;
            current[8] = a;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            current[3] = u;
            current[4] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            current[9] = u;
            current[10] = v;
            overlay = true;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            current[11] = u;
            current[12] = v;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            current[13] = x;
            current[14] = y;
            current[15] = z;
            return this;
        }
    }
}

/*
 * Builds a door's part meshes as flat vertex-record arrays and emits them placed and posed, for
 * chunk batching, vehicle batching or a direct buffer draw. chunkReason decides eligibility, and
 * available then confirms that every drawn part (0 frame, 1 leaf, 2 glass) yields a mesh. mesh
 * picks each part's baked model, and emit moves parts 1 and 2 through DoorRenderPose before
 * DoorMeshTransform places a copy. drawAll and drawGlass keep records block-relative, while draw
 * offsets them to x, y, z and appends them to a BufferBuilder.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.render.DoorMeshTransform;
import com.evmevel.render.DoorRenderPose;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.util.function.Consumer;

import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.util.EnumFacing;

/**
 * Opaque space doors drawn from their part models' vertex records (7 ints a vertex: position,
 * colour, uv, normal or light) instead of the live renderer: the fixed frame in place, the leaf and
 * its glass moved by DoorRenderPose and placed by DoorMeshTransform, as the port's terrain bake
 * does. Only plain doors qualify: no iris, diagonal frame, security mode or two-faced panel.
 */
final class OpaqueDoorBatch {
    /**
     * A quad is four vertices of 7 ints, so its vertex data must be exactly 28 ints long to be
     * batched.
     */
    private static final int STRIDE = 7;

    /** The records of one stable part model, null when its quads are not 7-int records. */
    static final class Mesh {
        /**
         * Every quad's vertex records laid end to end, 28 ints per quad, in the plan's quad order.
         */
        final int[] records;

        Mesh(int[] records) {
            this.records = records;
        }
    }

    private OpaqueDoorBatch() {
    }

    static Mesh prepare(DoorRenderModels.Entry entry, IBakedModel model) {
        // A null plan or any quad whose data is not 28 ints long makes the model unbatchable, so
        // prepare returns null.
        DoorQuadPlan plan = DoorQuadPlan.prepare(model);
        if (plan == null) return null;
        for (BakedQuad quad : plan.quads) if (quad.func_178209_a().length != 4 * STRIDE) return null;
        return new Mesh(plan.vertices);
    }

    /** Why the door cannot be batched, or null when it can. */
    static String chunkReason(TileEntitySpaceDoor tile) {
        // Checks run in order and the first match is the reason, so an iris door that is also
        // x-split reports "iris".
        if (tile.iris()) return "iris";
        if (tile.diagonalFrame()) return "diagonal-frame";
        if (tile.securityMode() != 0) return "security";
        if (tile.panelMode() == 2) return "two-faced-panel";
        if (tile.isXSplit()) return "x-split";
        // The world check comes last, and available relies on it, because it reads the block state
        // from the world.
        if (tile.func_145831_w() == null) return "no-world";
        return null;
    }

    static boolean chunkEligible(TileEntitySpaceDoor tile) {
        return chunkReason(tile) == null;
    }

    static boolean vehicleEligible(TileEntitySpaceDoor door) {
        return chunkEligible(door) && available(door);
    }

    /** Whether every part the door draws has stable record geometry. */
    static boolean available(TileEntitySpaceDoor tile) {
        if (!chunkEligible(tile)) return false;
        // The world is non-null here because chunkEligible has just passed its no-world check.
        IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
        boolean right = right(state);
        for (int part = 0; part < 3; part++) {
            // A door without glass only needs its frame and leaf meshes.
            if (part == 2 && !tile.hasGlass()) continue;
            if (mesh(tile, state, right, part) == null) return false;
        }
        return true;
    }

    /** Frame, leaf and (opaque) glass at the given progress, in block-relative records. */
    static void drawAll(TileEntitySpaceDoor tile, IBlockState actual, float progress, Consumer<int[]> out) {
        boolean right = right(actual);
        // A zero offset keeps the records block-relative; glass joins only when it is opaque.
        emit(tile, actual, right, 0, progress, 0, 0, 0, out);
        emit(tile, actual, right, 1, progress, 0, 0, 0, out);
        if (tile.hasGlass() && tile.opaqueGlass()) emit(tile, actual, right, 2, progress, 0, 0, 0, out);
    }

    /** The glass alone; false when the door has none or its glass model cannot be batched. */
    static boolean drawGlass(TileEntitySpaceDoor tile, IBlockState actual, float progress, Consumer<int[]> out) {
        // The hasGlass check short-circuits, so emit never runs for a door without glass.
        return tile.hasGlass() && emit(tile, actual, right(actual), 2, progress, 0, 0, 0, out);
    }

    /** The whole door at x, y, z into a buffer that takes block-format records. */
    static void draw(TileEntitySpaceDoor tile, IBlockState state, float progress, double x, double y, double z,
            BufferBuilder buffer) {
        boolean right = right(state);
        // Each placed record array is appended to the buffer whole; unlike drawAll, glass is drawn
        // here whether or not it is opaque.
        Consumer<int[]> sink = buffer::func_178981_a;
        emit(tile, state, right, 0, progress, x, y, z, sink);
        emit(tile, state, right, 1, progress, x, y, z, sink);
        if (tile.hasGlass()) emit(tile, state, right, 2, progress, x, y, z, sink);
    }

    /** A LEFT hinge carries the right-hand leaf, as in the port. */
    private static boolean right(IBlockState state) {
        // True only when the state has a HINGE property and it is LEFT; states without a hinge
        // draw the left-hand leaf.
        return state.func_177228_b().containsKey(BlockVandorDoor.HINGE)
                && state.func_177229_b(BlockVandorDoor.HINGE) == BlockDoor.EnumHingePosition.LEFT;
    }

    private static Mesh mesh(TileEntitySpaceDoor tile, IBlockState state, boolean right, int part) {
        // Frame (0) takes the framed model in the tile's frame appearance, glass (2) the glass
        // model built from the leaf model, and leaf (1) the entry model itself.
        DoorRenderModels.Entry entry = DoorRenderModels.get(state.func_177230_c(), tile.metadata(false, right, part));
        IBakedModel model = part == 0 ? entry.framed(tile.frameAppearance, 1.0)
                : part == 2 ? DoorGlassModel.get(entry.model, tile, 1.0) : entry.model;
        // A FrameDoorModel supplies its own batch mesh instead of going through prepare.
        if (model instanceof FrameDoorModel) return ((FrameDoorModel) model).batch(entry);
        return prepare(entry, model);
    }

    private static boolean emit(TileEntitySpaceDoor tile, IBlockState state, boolean right, int part, float progress,
            double x, double y, double z, Consumer<int[]> out) {
        Mesh mesh = mesh(tile, state, right, part);
        // A part with no mesh or no records draws nothing and reports false, which drawGlass
        // passes back to its caller.
        if (mesh == null || mesh.records.length == 0) return false;
        // The five motion values stay zero for the frame (part 0), so the frame is placed unmoved;
        // only the leaf and glass are posed.
        double[] motion = new double[5];
        if (part != 0) {
            // A state without the PAIRED property counts as unpaired.
            boolean paired = state.func_177228_b().containsKey(BlockConfigurableSpaceDoor.PAIRED)
                    && state.func_177229_b(BlockConfigurableSpaceDoor.PAIRED);
            DoorRenderPose.write(tile.isSliding(), tile.isFramed(), paired, right, tile.getSlideDirection(), progress,
                    1, motion);
        }
        // States without a FACING property are placed as if facing SOUTH.
        EnumFacing facing = state.func_177228_b().containsKey(BlockVandorDoor.FACING)
                ? state.func_177229_b(BlockVandorDoor.FACING) : EnumFacing.SOUTH;
        // The clone starts with every source int, so any int the transform does not write keeps
        // the source value, and mesh.records is read only as the source.
        int[] placed = mesh.records.clone();
        DoorMeshTransform.write(mesh.records, STRIDE, placed, false, false, facing.func_176745_a(), x, y, z,
                tile.positionOffset(), 0, motion[0], motion[1], motion[2], motion[3], motion[4], 1.0, 0.0);
        // Each emitted part is a fresh array, so the consumer may keep it.
        out.accept(placed);
        return true;
    }
}

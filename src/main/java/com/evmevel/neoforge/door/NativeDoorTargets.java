/*
 * Finds which door-like object a ray hits first. Ordinary door entities enter and leave a
 * loaded-entity index through add and remove; trace walks the indexed doors near the ray with a
 * per-thread Finder that tests each door's two halves against the door's own geometry and keeps
 * the nearest hit. pick compares that result with the large door, segmented door, trapdoor, canopy
 * and display arm tracers, keeps the nearest, and returns it only if every chunk along the ray is
 * loaded and no ordinary block outline lies strictly closer.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.canopy.NativeCanopyBlock;
import com.evmevel.neoforge.canopy.NativeCanopyEntity;
import com.evmevel.neoforge.canopy.NativeCanopyLifecycle;
import com.evmevel.neoforge.canopy.NativeCanopyTargets;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.screen.NativeDisplayArmTargets;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorBlock;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorEntity;
import com.evmevel.neoforge.segmented.NativeSegmentedTargets;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorBlock;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorEntity;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorTargets;
import com.evmevel.neoforge.world.NativeLoadedTileIndex;
import com.evmevel.render.LegacyBoxTrace;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Ray picking of loaded Doors and the other door-like objects that share their targeting. */
public final class NativeDoorTargets {
    /**
     * The ray's bounding box is grown by this many blocks before querying the index, so doors
     * whose position lies outside the box but near the ray are still visited.
     */
    private static final int SEARCH_MARGIN = 6;
    private static final NativeLoadedTileIndex<NativeProgrammableDoorEntity> INDEX =
        new NativeLoadedTileIndex<>(NativeProgrammableDoorEntity.class);
    /**
     * One Finder per thread is reused across traces; trace switches to a new one if this one is
     * still in use.
     */
    private static final ThreadLocal<Finder> FINDER = ThreadLocal.withInitial(Finder::new);

    public record Target(BlockPos root, BlockHitResult hit) {
    }

    private NativeDoorTargets() {
    }

    /**
     * Only ordinary doors are indexed, and only through an entity whose state is the lower half;
     * large doors and any other state are not added.
     */
    public static void add(NativeProgrammableDoorEntity root) {
        BlockState state = root.getBlockState();
        if (!root.large() && state.hasProperty(NativeProgrammableDoorBlock.HALF)
            && state.getValue(NativeProgrammableDoorBlock.HALF) == DoubleBlockHalf.LOWER) {
            INDEX.add(root);
        }
    }

    public static void remove(NativeProgrammableDoorEntity root) {
        INDEX.remove(root);
    }

    /**
     * Rejects null vectors and any NaN or infinite component.
     */
    private static boolean finite(Vec3 vec) {
        return vec != null && Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }

    public static Target trace(Level level, Vec3 from, Vec3 to) {
        // Gives null for a level NativeFluidWorld.open rejects, a non-finite endpoint, a ray
        // longer than 64 blocks (squared length above 4096) or a level with no indexed doors.
        if (!NativeFluidWorld.open(level) || !finite(from) || !finite(to)
            || from.distanceToSqr(to) > 64.0D * 64.0D || !INDEX.hasMembers(level)) {
            return null;
        }
        Finder finder = FINDER.get();
        // A nested trace on the same thread gets a fresh Finder so the running one's fields are
        // not overwritten.
        if (finder.active) {
            finder = new Finder();
        }
        finder.active = true;
        finder.level = level;
        finder.start = from;
        finder.end = to;
        // distance must be reset here because clear leaves it unchanged.
        finder.distance = Double.POSITIVE_INFINITY;
        try {
            INDEX.visit(level, new AABB(from, to).inflate(SEARCH_MARGIN), null, finder);
            return finder.best;
        } finally {
            finder.clear();
        }
    }

    /**
     * Each tracer's hit replaces the current result only when strictly nearer to from, so on equal
     * distances the earlier tracer keeps the target, in the order ordinary, large, segmented,
     * trapdoor, canopy, display arm.
     */
    public static Target pick(Level level, Entity viewer, Vec3 from, Vec3 to) {
        Target result = trace(level, from, to);
        NativeLargeDoorTargets.Target large = NativeLargeDoorTargets.trace(level, from, to);
        if (large != null && (result == null || from.distanceToSqr(large.hit().getLocation())
                < from.distanceToSqr(result.hit().getLocation()))) {
            // Other tracers' results are converted into this class's Target, keeping their root
            // position and hit.
            result = new Target(large.root(), large.hit());
        }
        NativeSegmentedTargets.Target segmented = NativeSegmentedTargets.trace(level, from, to);
        if (segmented != null && (result == null || from.distanceToSqr(segmented.hit().getLocation())
                < from.distanceToSqr(result.hit().getLocation()))) {
            result = new Target(segmented.root(), segmented.hit());
        }
        NativeTrapdoorTargets.Target trapdoor = NativeTrapdoorTargets.trace(level, from, to);
        if (trapdoor != null && (result == null || from.distanceToSqr(trapdoor.hit().getLocation())
                < from.distanceToSqr(result.hit().getLocation()))) {
            // A trapdoor is rooted at its owner position.
            result = new Target(trapdoor.owner(), trapdoor.hit());
        }
        NativeCanopyTargets.Target canopy = NativeCanopyTargets.trace(level, from, to);
        if (canopy != null && (result == null || from.distanceToSqr(canopy.hit().getLocation())
                < from.distanceToSqr(result.hit().getLocation()))) {
            result = new Target(canopy.root(), canopy.hit());
        }
        /* A nearer display arm hit wins over the other targets. */
        BlockHitResult armHit = NativeDisplayArmTargets.trace(level, from, to);
        if (armHit != null && (result == null || from.distanceToSqr(armHit.getLocation())
                < from.distanceToSqr(result.hit().getLocation()))) {
            // An arm hit carries no separate root, so its own block position serves as the root.
            result = new Target(armHit.getBlockPos(), armHit);
        }
        if (result == null) return null;
        /* The target must be visible: every chunk on the ray has to be loaded, and no other block
           shape may lie between the start and the selected hit. */
        Vec3 targetHit = result.hit().getLocation();
        // traverseBlocks stops with TRUE at the first position whose chunk is not loaded, and the
        // fallback gives FALSE when the walk reaches the hit without one. Chunk coordinates are
        // block coordinates shifted right by 4, so x = 37 gives chunk 2 and x = -1 gives chunk -1.
        boolean unavailable = BlockGetter.traverseBlocks(from, targetHit, level, (world, pos) ->
            world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null
                ? Boolean.TRUE : null, world -> Boolean.FALSE);
        if (unavailable) {
            return null;
        }
        // The clip uses outline shapes but blanks the blocks that the tracers above handle through
        // their own geometry, so such a block's box cannot sit in front of that object's own hit.
        BlockHitResult normal = level.clip(new ClipContext(
            from, targetHit, ClipContext.Block.OUTLINE,
            ClipContext.Fluid.NONE, viewer) {
            @Override
            public VoxelShape getBlockShape(
                BlockState blockState, BlockGetter blockGetter, BlockPos blockPos) {
                // A block counts as an ordinary door here only when NativeDoorLifecycle finds a
                // root for it; a large root falls through to the later checks and the normal
                // shape.
                NativeProgrammableDoorEntity root = blockState.getBlock() instanceof NativeProgrammableDoorBlock
                    ? NativeDoorLifecycle.root(level, blockPos) : null;
                /* Ordinary Doors are picked by their own geometry, not their block shape. */
                if (root != null && !root.large()) {
                    return Shapes.empty();
                }
                // A large door block keeps its shape when no large-door root is found at it.
                if (blockState.getBlock() instanceof NativeLargeDoorBlock
                    && NativeLargeDoorLifecycle.root(level, blockPos) != null) {
                    return Shapes.empty();
                }
                /* Segmented doors that are not fully closed are ignored here. */
                if (blockState.getBlock() instanceof NativeSegmentedDoorBlock) {
                    // A segmented block with no loaded entity keeps its shape.
                    NativeSegmentedDoorEntity part = NativeSegmentedTargets.loaded(level, blockPos);
                    if (part != null && NativeSegmentedTargets.pose(part.root()) > 0.0D) {
                        return Shapes.empty();
                    }
                }
                // A trapdoor block with no entity at its position keeps its shape.
                if (blockState.getBlock() instanceof NativeTrapdoorBlock && NativeTrapdoorEntity.at(level, blockPos) != null) {
                    return Shapes.empty();
                }
                /* Canopies with published geometry are ignored here. */
                if (blockState.getBlock() instanceof NativeCanopyBlock) {
                    NativeCanopyEntity host = NativeCanopyLifecycle.at(level, blockPos);
                    if (host != null) {
                        // The owner's publication is checked, not the host's, so every host block
                        // of one canopy follows its owner.
                        NativeCanopyEntity owner = NativeCanopyLifecycle.owner(host);
                        if (owner.available() && owner.publication().draws()
                            && owner.publication().geometry() != null) {
                            return Shapes.empty();
                        }
                    }
                }
                // Every other block, including a fully closed segmented door, keeps its normal
                // outline and can block the target.
                return super.getBlockShape(blockState, blockGetter, blockPos);
            }
        });
        // Only a strictly nearer block hit rejects the target; a miss, or a hit at exactly the
        // target's distance, keeps it.
        return normal.getType() != HitResult.Type.MISS
            && from.distanceToSqr(normal.getLocation()) < from.distanceToSqr(result.hit().getLocation())
            ? null : result;
    }

    /**
     * Collects the nearest ordinary-door hit for one trace; trace sets level, start, end and
     * distance before the visit and clear resets the references after it.
     */
    private static final class Finder implements Consumer<NativeProgrammableDoorEntity> {
        boolean active;
        Level level;
        Vec3 start;
        Vec3 end;
        /**
         * Squared distance from start to best, infinity until the first hit.
         */
        double distance;
        Target best;

        void clear() {
            active = false;
            level = null;
            start = end = null;
            best = null;
        }

        @Override
        public void accept(NativeProgrammableDoorEntity root) {
            BlockPos rootPos = root.getBlockPos();
            // Skips large doors and any entity that NativeDoorLifecycle does not return as the
            // root at its own position.
            if (root.large() || NativeDoorLifecycle.root(level, rootPos) != root) return;
            NativeProgrammableDoorBlock block = (NativeProgrammableDoorBlock) root.getBlockState().getBlock();
            NativeDoorSettings settings = root.settings();
            // The Iris step comes once from the root's OPEN state and is shared by both halves;
            // doors that are not an Iris use 0.
            int irisStep = settings.iris() ? root.irisStep(root.getBlockState().getValue(
                NativeProgrammableDoorBlock.OPEN)) : 0;
            for (int part = 0; part < 2; part++) {
                // Part 0 is the lower half at the root position and part 1 the block above it.
                BlockPos pos = part == 0 ? rootPos : rootPos.above();
                BlockState candidate = block.resolved(level, pos, level.getBlockState(pos));
                /* Each half is traced with its resolved block state. */
                boolean open = candidate.getValue(NativeProgrammableDoorBlock.OPEN);
                // The ray is moved into the half's block-local coordinates, and part != 0 tells
                // the geometry it is tracing the upper half.
                LegacyBoxTrace.Hit hit = NativeDoorGeometry.trace(settings, block.slidingModel(),
                    candidate.getValue(NativeProgrammableDoorBlock.FACING), open,
                    candidate.getValue(NativeProgrammableDoorBlock.HINGE) == DoorHingeSide.LEFT,
                    candidate.getValue(NativeProgrammableDoorBlock.PAIRED),
                    NativeDoorLifecycle.panelSide(root, candidate), part != 0, false,
                    irisStep, start.x - pos.getX(), start.y - pos.getY(), start.z - pos.getZ(),
                    end.x - pos.getX(), end.y - pos.getY(), end.z - pos.getZ());
                if (hit == null) continue;
                // The local hit is moved back to world coordinates before its squared distance
                // from start is compared.
                double x = hit.x + pos.getX();
                double y = hit.y + pos.getY();
                double z = hit.z + pos.getZ();
                double deltaX = x - start.x;
                double deltaY = y - start.y;
                double deltaZ = z - start.z;
                double squared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
                // Strictly smaller keeps the first of equally near hits, such as the lower half
                // when both halves tie. The Target keeps the root position while the hit records
                // the half struck: a hit on the upper half of a door rooted at y 64 gives root y
                // 64 and hit position y 65.
                if (squared < distance) {
                    distance = squared;
                    // hit.face is read as a 3D data value, where 0 is down, 1 up, 2 north, 3
                    // south, 4 west and 5 east.
                    best = new Target(rootPos, new BlockHitResult(new Vec3(x, y, z),
                        Direction.from3DDataValue(hit.face), pos, false));
                }
            }
        }
    }
}

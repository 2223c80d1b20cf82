/*
 * Plans which blocks in front of a ramp controller will be captured as its platform, without
 * changing the world. `select` checks the controller and the actor on the server thread, then
 * takes the block in front of the controller's scan facing as the seed and validates its material.
 * It then has `ControllerPlatform` grow a set of matching cells, using a predicate that also
 * records any cell in an unloaded chunk. Each selected cell is permission-checked and turned into
 * a `Source` with its solid boxes. The extents become a `Plan`, with an extra rectangle check when
 * escalator mode is set. Each refusal is a `Result` with a null plan and a message.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.ProgrammableBlockEntity;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.shape.NativeProgrammableSlab;
import com.evmevel.neoforge.shape.NativeProgrammableStairs;
import com.evmevel.neoforge.shape.ProgrammableShapeEntity;
import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.ui.ProgrammableBlockDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.AABB;

/** Server-only capture planner. It never mutates blocks and reports observable unloaded-neighbor ambiguity. */
public final class NativeRampCapture {
    private static final String MATERIAL =
            "Front block must be stairs, a slab, full glass, Programmable Block, or an ordinary solid block";

    public record Source(BlockPos position, BlockState state, List<AABB> shapes) {
        /**
         * Positions are made immutable and the shapes copied, so a built plan does not change when
         * the caller's objects do.
         */
        public Source { position = position.immutable(); shapes = List.copyOf(shapes); }
    }

    public record Plan(List<Source> sources, Direction facing, int minimumAlong, int length,
                       int sourceY, double low, double high) {
        public Plan { sources = List.copyOf(sources); }
    }

    public record Result(Plan plan, String error) {
        /**
         * On success `error` is the empty string; on refusal `plan` is null.
         */
        public boolean accepted() { return plan != null; }
    }

    private static Result refused(String error) { return new Result(null, error); }

    /**
     * Requires both a height inside the build limits and a chunk that is already loaded;
     * `getChunkNow` does not load it.
     */
    private static boolean loaded(ServerLevel level, BlockPos pos) {
        return !level.isOutsideBuildHeight(pos)
                && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * Callers must check `loaded` first, since `getChunkNow` returns null for an unloaded chunk.
     * `state` below relies on the same precondition.
     */
    private static BlockEntity tile(ServerLevel level, BlockPos pos) {
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4)
                .getBlockEntities().get(pos);
    }

    private static BlockState state(ServerLevel level, BlockPos pos) {
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    private static boolean programmable(BlockState state) {
        return state.is(EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get())
                || state.is(EvmeVelBootstrap.PROGRAMMABLE_SLAB.get())
                || state.is(EvmeVelBootstrap.PROGRAMMABLE_STAIRS.get());
    }

    /** Compares stairs regardless of their connection shape. */
    private static BlockState materialState(BlockState state) {
        // Setting stairs to `STRAIGHT` lets corner stairs match a straight seed, while facing and
        // half must still agree.
        return state.getBlock() instanceof StairBlock
                ? state.setValue(StairBlock.SHAPE, StairsShape.STRAIGHT) : state;
    }

    /**
     * For programmable blocks with texture matching on, the layout, the stairs side texture and
     * all six effective face textures must agree. A face uses its own texture when faces are
     * enabled and the value is at least 0, otherwise the main texture: face -1 with main 5
     * therefore equals face 5.
     */
    private static boolean same(ServerLevel level, BlockPos seed, BlockPos pos, BlockState expected, boolean textures) {
        if (!materialState(state(level, pos)).equals(materialState(expected))) return false;
        if (!textures || !programmable(expected)) return true;
        if (!(tile(level, seed) instanceof ProgrammableBlockEntity seedTile)
                || !(tile(level, pos) instanceof ProgrammableBlockEntity sameTile)) return false;
        ProgrammableBlockDialog.State a = seedTile.settings();
        ProgrammableBlockDialog.State b = sameTile.settings();
        if (a.layout != b.layout) return false;
        if (expected.getBlock() instanceof NativeProgrammableStairs) {
            if (!(seedTile instanceof ProgrammableShapeEntity seedShape)
                    || !(sameTile instanceof ProgrammableShapeEntity sameShape)
                    || seedShape.appearance().sideTexture() != sameShape.appearance().sideTexture()) return false;
        }
        for (int i = 0; i < 6; i++) {
            int left = a.facesEnabled && a.face(i) >= 0 ? a.face(i) : a.mainTexture;
            int right = b.facesEnabled && b.face(i) >= 0 ? b.face(i) : b.mainTexture;
            if (left != right) return false;
        }
        return true;
    }

    public static Result select(NativeRampEntity owner, ServerPlayer actor) {
        // The controller must be live, loaded, and the entity registered at its own position.
        if (!(owner.getLevel() instanceof ServerLevel level) || !level.getServer().isSameThread()
                || owner.inert() || owner.isRemoved() || !loaded(level, owner.getBlockPos())
                || tile(level, owner.getBlockPos()) != owner) return refused("Ramp controller is unavailable");
        // A null, dead or spectating actor, or one in another level, is refused.
        if (actor == null || actor.level() != level || !actor.isAlive() || actor.isSpectator())
            return refused("Ramp requires an authorized actor");

        BlockPos basePos = owner.getBlockPos();
        BlockPos seed = basePos.relative(owner.scanFacing());
        if (!loaded(level, seed)) return refused("Load all platform chunks first");
        BlockState seedState = state(level, seed);
        Block seedBlock = seedState.getBlock();
        boolean seedProgrammable = programmable(seedState);
        if (seedBlock instanceof FallingBlock || seedBlock instanceof TntBlock)
            return refused("Dynamic source blocks are not supported");
        // Negative hardness marks unbreakable blocks. A non-programmable block entity is refused.
        // Anything else must be a slab, stairs, plain or stained glass, or a block with a
        // full-cube collision shape.
        if (seedState.getDestroySpeed(level, seed) < 0.0f
                || (seedState.hasBlockEntity() && !seedProgrammable)
                || (!seedProgrammable && !(seedBlock instanceof SlabBlock) && !(seedBlock instanceof StairBlock)
                && seedBlock != Blocks.GLASS && !(seedBlock instanceof StainedGlassBlock)
                && !seedState.isCollisionShapeFullBlock(level, seed)))
            return refused(MATERIAL);

        NativeRampSettings settings = owner.settings();
        // The launch enum is looked up by name, so `RampGeometry.Direction` needs constants with
        // the same names as the Minecraft directions.
        Direction facing = Direction.from3DDataValue(settings.resolvedDirection(owner.horizontalFacing().get3DDataValue()));
        RampGeometry.Direction launch = RampGeometry.Direction.valueOf(facing.name());
        // A one-element array lets the lambda record a hit. An unloaded cell counts as a non-match
        // during discovery, and the whole selection is then refused afterwards.
        boolean[] unloaded = new boolean[1];
        Predicate<ControllerPlatform.Cell> matcher = cell -> {
            BlockPos pos = new BlockPos(cell.x, cell.y, cell.z);
            if (!loaded(level, pos)) { unloaded[0] = true; return false; }
            return same(level, seed, pos, seedState, settings.matchTextures());
        };
        ControllerPlatform.Cell first = new ControllerPlatform.Cell(seed.getX(), seed.getY(), seed.getZ());
        // Moat takes precedence over vertical layout; otherwise the plain horizontal discovery is
        // used.
        Set<ControllerPlatform.Cell> selected = settings.moat()
                ? ControllerPlatform.discoverVertical(first, launch, matcher)
                : settings.verticalLayout()
                ? ControllerPlatform.discoverPanel(first, launch, matcher)
                : ControllerPlatform.discover(first, launch, matcher);
        if (unloaded[0]) return refused("Load all platform chunks first");
        if (selected.isEmpty()) return refused("No platform blocks found");

        int minA = Integer.MAX_VALUE, maxA = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        List<Source> sources = new ArrayList<>(selected.size());
        // These stay 0 and 1 unless the loop visits the seed cell.
        double minimum = 0.0;
        double maximum = 1.0;
        for (ControllerPlatform.Cell cell : selected) {
            BlockPos pos = new BlockPos(cell.x, cell.y, cell.z);
            BlockState state = state(level, pos);
            // A single denied cell refuses the whole plan.
            if (NativeRampHeldOwners.blocked(level, pos) || !level.mayInteract(actor, pos)
                    || !actor.mayUseItemAt(pos, Direction.UP, actor.getMainHandItem()))
                return refused("You cannot modify the platform here");
            // A programmable seed needs a programmable tile in every cell; programmable stairs
            // also need a shape entity, because their boxes come from `stairState`.
            if (seedProgrammable && (!(tile(level, pos) instanceof ProgrammableBlockEntity)
                    || seedBlock instanceof NativeProgrammableStairs
                    && !(tile(level, pos) instanceof ProgrammableShapeEntity)))
                return refused("Programmable source tile is missing");
            List<AABB> shapes;
            // The shape branch is chosen from the seed's block, since every cell matched the
            // seed's material.
            if (seedBlock instanceof NativeProgrammableStairs)
                shapes = NativeProgrammableStairs.solidBoxes(state,
                        ((ProgrammableShapeEntity) tile(level, pos)).stairState().packed());
            else if (seedBlock instanceof StairBlock)
                shapes = NativeRampSourceShapes.vanillaStairs(state.getValue(StairBlock.FACING),
                        state.getValue(StairBlock.HALF) == Half.TOP, state.getValue(StairBlock.SHAPE));
            else if (seedBlock instanceof NativeProgrammableSlab)
                shapes = NativeProgrammableSlab.solidBoxes(state);
            else if (seedBlock instanceof SlabBlock) {
                SlabType type = state.getValue(SlabBlock.TYPE);
                // A bottom slab gives 0 to 0.5, a top slab 0.5 to 1, and a double slab 0 to 1.
                shapes = List.of(new AABB(0, type == SlabType.TOP ? 0.5 : 0,
                        0, 1, type == SlabType.BOTTOM ? 0.5 : 1, 1));
            } else
                shapes = List.of(new AABB(0, 0, 0, 1, 1, 1));
            if (pos.equals(seed)) {
                // `low` and `high` come from the seed's own boxes: a bottom-slab seed gives 0 and
                // 0.5.
                minimum = shapes.stream().mapToDouble(box -> box.minY).min().orElse(0.0);
                maximum = shapes.stream().mapToDouble(box -> box.maxY).max().orElse(1.0);
            }
            sources.add(new Source(pos, state, shapes));
            // In a vertical panel without moat the position along the run is the height. Otherwise
            // it is the signed projection onto the facing: east gives `cell.x`, north gives
            // `-cell.z`.
            int along = settings.verticalLayout() && !settings.moat()
                    ? cell.y : cell.x * facing.getStepX() + cell.z * facing.getStepZ();
            minA = Math.min(minA, along); maxA = Math.max(maxA, along);
            minY = Math.min(minY, cell.y); maxY = Math.max(maxY, cell.y);
            minX = Math.min(minX, cell.x); maxX = Math.max(maxX, cell.x);
            minZ = Math.min(minZ, cell.z); maxZ = Math.max(maxZ, cell.z);
        }
        if (settings.escalator() != 0) {
            int runLength = settings.verticalLayout()
                    ? maxY - minY + 1
                    : (facing.getAxis() == Direction.Axis.X ? maxX - minX + 1 : maxZ - minZ + 1);
            int area = settings.verticalLayout()
                    ? runLength * (facing.getAxis() == Direction.Axis.X ? maxZ - minZ + 1 : maxX - minX + 1)
                    : (maxX - minX + 1) * (maxZ - minZ + 1);
            // The set holds distinct cells, so an area equal to the cell count means the bounding
            // box has no gaps. The run must also exceed the tread size: with 16 tread pixels a run
            // of 1 fails (16 <= 16) and a run of 2 passes.
            if (area != sources.size() || runLength * 16 <= settings.treadPixels())
                return refused(settings.verticalLayout()
                        ? "Escalators need a rectangular source panel"
                        : "Escalators need a rectangular platform with at least two treads");
        }
        // For moat the length is the height span; otherwise it is the span along the run.
        // `sourceY` is `minA` for a vertical panel, where `minA` is the lowest height, and `minY`
        // otherwise.
        return new Result(new Plan(sources, facing, minA, settings.moat() ? maxY - minY + 1 : maxA - minA + 1,
                settings.verticalLayout() && !settings.moat() ? minA : minY, minimum, maximum), "");
    }

    private NativeRampCapture() { }
}

/*
 * Maps the four cells of a large wheel onto world positions and keeps per-thread context for
 * placing and removing gear blocks. offset turns a 2×2 part coordinate into a rotated offset for
 * the facing, then orients it by the frame. root subtracts that offset from a part's position to
 * find the origin, and cells adds it back for all four parts, so the two agree for the same frame
 * and facing. intact uses both to confirm that every part is present and matches. The thread-local
 * frame, facing and removal values are set around a callback and restored afterwards, so nested
 * calls see the innermost value.
 */
package com.evmevel.neoforge.gear;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Large-component geometry plus construction and atomic-break guards. */
public final class NativeGearComponents {
    /**
     * The rotation happens in the horizontal plane first. For x=1, z=0, the default case, which
     * covers NORTH and the vertical directions, gives (1,0,0). EAST gives (0,0,1), SOUTH gives
     * (-1,0,0) and WEST gives (0,0,-1).
     */
    public static BlockPos offset(
            Direction frame, Direction facing, int x, int z
    ) {
        BlockPos local = switch (facing) {
            case EAST -> new BlockPos(-z, 0, x);
            case SOUTH -> new BlockPos(-x, 0, -z);
            case WEST -> new BlockPos(z, 0, -x);
            default -> new BlockPos(x, 0, z);
        };
        return NativeGearOrientation.vector(frame, local);
    }

    /**
     * A position without a formation tile is treated as its own root.
     */
    public static BlockPos root(Level world, BlockPos pos) {
        var tile = NativeGearFormation.at(world, pos);
        return tile == null
                ? pos
                : root(pos, tile.getBlockState(), tile.componentFrame());
    }

    public static BlockPos root(
            BlockPos pos, BlockState state, Direction frame
    ) {
        if (state.getBlock() instanceof NativeGearBlock block
                && block.definition()
                        == NativeGearDefinition.LARGE_WHEEL) {
            // PART packs the part index: bit 0 is x and the higher bits are z, so part 3 is x=1,
            // z=1 and part 2 is x=0, z=1. States that are not large wheels return pos unchanged.
            int part = (Integer) state.getValue((Property) NativeGearBlock.PART);
            return pos.subtract(offset(
                    frame, (Direction) state.getValue((Property) NativeGearBlock.FACING),
                    part & 1, part >> 1
            ));
        }
        return pos;
    }

    public static List<BlockPos> cells(
            BlockPos root, Direction frame, Direction facing
    ) {
        var result = new ArrayList<BlockPos>(4);
        // List index 0 to 3 equals the PART value each cell must carry, which intact relies on.
        for (int part = 0; part < 4; part++)
            result.add(root.offset(offset(
                    frame, facing, part & 1, part >> 1
            )));
        return List.copyOf(result);
    }

    /**
     * A missing tile gives false; any definition other than the large wheel counts as intact,
     * since only large wheels are checked part by part.
     */
    public static boolean intact(Level world, BlockPos member) {
        var tile = NativeGearFormation.at(world, member);
        if (tile == null) return false;
        if (tile.definition() != NativeGearDefinition.LARGE_WHEEL)
            return true;
        BlockPos origin = root(world, member);
        Direction frame = tile.componentFrame();
        Direction facing = (Direction) tile.getBlockState()
                .getValue((Property) NativeGearBlock.FACING);
        List<BlockPos> cells = cells(origin, frame, facing);
        // A missing part, another definition, or a mismatched frame, facing or part index marks
        // the wheel as broken.
        for (int i = 0; i < 4; i++) {
            var part = NativeGearFormation.at(world, cells.get(i));
            if (part == null || part.definition()
                    != NativeGearDefinition.LARGE_WHEEL
                    || part.componentFrame() != frame
                    || part.getBlockState()
                            .getValue((Property) NativeGearBlock.FACING) != facing
                    || ((Integer) part.getBlockState()
                            .getValue((Property) NativeGearBlock.PART)).intValue() != i)
                return false;
        }
        return true;
    }

    /**
     * Set only inside withoutBreak and read through removing().
     */
    private static final ThreadLocal<Boolean> REMOVING = new ThreadLocal<>();
    private static final ThreadLocal<Direction> PLACEMENT = new ThreadLocal<>();

    static Direction placementFrame() {
        var frame = PLACEMENT.get();
        // Outside any placing call, the frame defaults to DOWN.
        return frame == null ? Direction.DOWN : frame;
    }

    static <T> T placing(
            Direction frame, Supplier<T> operation
    ) {
        // The previous value is saved so that a nested call restores the outer frame. If there was
        // none, the entry is removed rather than left set.
        var before = PLACEMENT.get();
        PLACEMENT.set(frame);
        try {
            return operation.get();
        } finally {
            if (before == null) PLACEMENT.remove();
            else PLACEMENT.set(before);
        }
    }

    private static final ThreadLocal<Direction> PLACEMENT_FACING = new ThreadLocal<>();

    static Direction placementFacing() {
        // Returns null outside a facing-aware placing call; unlike placementFrame, there is no
        // default.
        return PLACEMENT_FACING.get();
    }

    static <T> T placing(
            Direction frame, Direction facing,
            Supplier<T> operation
    ) {
        // Sets the facing and then delegates to the frame-only overload, so both values hold
        // during the operation and are restored in reverse order.
        var before = PLACEMENT_FACING.get();
        PLACEMENT_FACING.set(facing);
        try {
            return placing(frame, operation);
        } finally {
            if (before == null) PLACEMENT_FACING.remove();
            else PLACEMENT_FACING.set(before);
        }
    }

    static boolean removing() {
        return Boolean.TRUE.equals(REMOVING.get());
    }

    /**
     * The flag holds for the duration of the operation, and any outer value is restored even when
     * the operation throws.
     */
    public static void withoutBreak(Runnable operation) {
        var before = REMOVING.get();
        REMOVING.set(true);
        try {
            operation.run();
        } finally {
            if (before == null) REMOVING.remove();
            else REMOVING.set(before);
        }
    }

    private NativeGearComponents() {}
}

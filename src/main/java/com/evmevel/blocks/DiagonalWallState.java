/*
 * Snapshot of one diagonal wall cell, read once in of() from BlockProgrammableWall's static
 * queries and the cell's TileEntityAnimatedScreenSelector. The snapshot then travels on the
 * extended state through PROPERTY. of() also records each snapshot in BUILT by position, so
 * baked() can tell whether the newest snapshot for a cell still matches a given block, meta and
 * geometry.
 */
package com.evmevel.blocks;

import com.evmevel.render.DiagonalWallGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraftforge.common.property.IUnlistedProperty;

/**
 * Everything the diagonal wall model needs to bake one cell, captured from the world when the
 * block's extended state is built (port counterpart: NativeDiagonalWallGeometry.Pose).
 */
public final class DiagonalWallState {
    /**
     * Unlisted property carrying the snapshot; null is never a valid value, and the string form
     * comes from toString().
     */
    public static final IUnlistedProperty<DiagonalWallState> PROPERTY = new IUnlistedProperty<DiagonalWallState>() {
        @Override public String getName() { return "diagonal_wall"; }
        @Override public boolean isValid(DiagonalWallState value) { return value != null; }
        @Override public Class<DiagonalWallState> getType() { return DiagonalWallState.class; }
        @Override public String valueToString(DiagonalWallState value) { return value.toString(); }
    };

    /** The last state built for each position, keyed by what decides the baked shape. */
    private static final Map<BlockPos, DiagonalWallState> BUILT = new ConcurrentHashMap<>();

    public final Block block;
    public final BlockPos pos;
    /**
     * The block's func_176201_c of the state, one of the four values baked() compares.
     */
    public final int meta;
    public final EnumFacing facing;
    public final boolean inverted, halfHeight, fullWidth;
    public final BlockProgrammableWall.Corner corner;
    /** The diagonal geometry mode (DiagonalWallGeometry.span gives its depth), as renderDiagonalWall takes it. */
    public final int span;
    public final int fill;
    /** Flat-panel contacts at the lower and upper end in blocks, NaN for none. */
    public final double lowerEnd, upperEnd;
    public final boolean hideLower, hideUpper;
    public final int texture, frameInterior;
    private final double[] clip;

    private DiagonalWallState(IBlockState state, IBlockAccess world, BlockPos pos, TileEntityAnimatedScreenSelector tile) {
        BlockProgrammableWall wall = (BlockProgrammableWall) state.func_177230_c();
        block = wall;
        // BUILT is keyed by this stored position; BlockPos equality compares coordinates, so
        // baked() finds the entry with any equal position.
        this.pos = pos.func_185334_h();
        meta = wall.func_176201_c(state);
        facing = state.func_177229_b(BlockProgrammableWall.FACING);
        inverted = state.func_177229_b(BlockProgrammableWall.INVERTED);
        int mode = BlockProgrammableWall.geometry(world, pos);
        // Mode 2 means half height and mode 1 full width; any other mode sets neither flag, while
        // span keeps the raw mode.
        halfHeight = mode == 2;
        fullWidth = mode == 1;
        corner = wall.corner(state, world, pos);
        span = mode;
        fill = BlockProgrammableWall.fill(world, pos);
        lowerEnd = BlockProgrammableWall.flatEnd(state, world, pos, false);
        upperEnd = BlockProgrammableWall.flatEnd(state, world, pos, true);
        // A covered end, or an unfilled end whose flat contact is hidden, draws no cap.
        hideLower = BlockProgrammableWall.coveredEnd(state, world, pos, false) || BlockProgrammableWall.coveredFlatEnd(state, world, pos, false);
        hideUpper = BlockProgrammableWall.coveredEnd(state, world, pos, true) || BlockProgrammableWall.coveredFlatEnd(state, world, pos, true);
        // Without a TileEntityAnimatedScreenSelector, texture is 0 and frameInterior is -1.
        texture = tile == null ? 0 : tile.getHousingTexture();
        frameInterior = tile == null ? -1 : tile.frameAppearance.interior;
        // Computed once per snapshot; the clip() accessor hands out copies, so callers cannot
        // change the stored values.
        clip = BlockProgrammableWall.clip(state, world, pos);
    }

    /** Captures the cell and remembers it as the one baked for its position. */
    public static DiagonalWallState of(IBlockState state, IBlockAccess world, BlockPos pos) {
        net.minecraft.tileentity.TileEntity raw = world.func_175625_s(pos);
        DiagonalWallState value = new DiagonalWallState(state, world, pos,
                raw instanceof TileEntityAnimatedScreenSelector ? (TileEntityAnimatedScreenSelector) raw : null);
        // Replaces any earlier snapshot at the same position, so baked() always compares against
        // the latest of() for that cell.
        BUILT.put(value.pos, value);
        return value;
    }

    /** Whether the shape last built at pos was for this block, meta and geometry. */
    public static boolean baked(Block block, BlockPos pos, int meta, boolean halfHeight, boolean fullWidth) {
        // False when nothing was captured at pos. Only block identity, meta, halfHeight and
        // fullWidth are compared, so a change to fill, ends, corner or clip alone still reports
        // baked.
        DiagonalWallState built = BUILT.get(pos);
        return built != null && built.block == block && built.meta == meta
                && built.halfHeight == halfHeight && built.fullWidth == fullWidth;
    }

    /** Clip planes followed by solid neighbour boxes (see BlockProgrammableWall.clip); a copy. */
    public double[] clip() { return clip.clone(); }

    @Override public String toString() {
        // Also serves as valueToString. It shows facing, span, fill, ends and clip, but not the
        // texture, corner or hide flags.
        return "DiagonalWallState[" + facing + (inverted ? " inverted" : "") + " span=" + span + " fill=" + fill
                + " ends=" + lowerEnd + "," + upperEnd + " clip=" + Arrays.toString(clip) + "]";
    }
}

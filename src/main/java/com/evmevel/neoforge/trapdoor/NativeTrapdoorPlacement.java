/*
 * Computes the block state for a trapdoor being placed, from the clicked face, the hit point, the
 * player's facing and, for diagonal trapdoors, the block clicked on. Regular trapdoors follow
 * fixed rules for face and height and open at once if powered. The diagonal path first settles a
 * position mode from 0 to 2, taken from the item's configuration or inherited from the support.
 * When the support's mode matches, it tries to carry on the support's plane; otherwise it snaps
 * the facing by where the hit falls. Results travel as State and become a BlockState only at the
 * end.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.neoforge.placement.NativePlacementHit;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.shape.NativeDiagonalWallBlock;
import com.evmevel.neoforge.shape.NativeDiagonalWallTopology;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.render.DiagonalPanelContact;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.Vec3;

public final class NativeTrapdoorPlacement {
    private NativeTrapdoorPlacement() {
    }

    /**
     * A diagonal panel that was clicked on: its mode, its horizontal facing and whether it is
     * inverted. The constructor rejects a mode outside 0..2 or a vertical or null facing.
     */
    public record Support(int mode, Direction facing, boolean inverted) {
        public Support {
            if (mode < 0
                    || mode > 2
                    || facing == null
                    || facing.getAxis().isVertical()) {
                throw new IllegalArgumentException("Trapdoor clicked plane");
            }
        }
    }

    public static Vec3 hit(BlockPlaceContext context) {
        return NativePlacementHit.hit(context);
    }

    /**
     * Inherits the position only from a diagonal trapdoor or a wall entity
     * behind the clicked face; any other support block inherits nothing.
     */
    public static int contextMode(BlockPlaceContext context, CompoundTag raw) {
        Level level = context.getLevel();
        // The support is the block the player clicked, one step behind the clicked face from the
        // new position.
        BlockPos support = context.getClickedPos().relative(context.getClickedFace().getOpposite());
        int inherited = 0;
        // Only a loaded support is read; otherwise the inherited mode stays 0.
        if (NativeTrapdoorEntity.loaded(level, support)) {
            BlockState previous = level.getBlockState(support);
            if (previous.getBlock() instanceof NativeTrapdoorBlock block && block.diagonal()) {
                NativeTrapdoorEntity tile = NativeTrapdoorEntity.at(level, support);
                inherited = tile == null ? 0 : tile.geometryPosition();
            } else if (level.getBlockEntity(support) instanceof NativeWallEntity) {
                inherited = NativeDiagonalWallTopology.mode(level, support);
            }
        }
        return diagonalMode(raw, inherited);
    }

    public static BlockState state(NativeTrapdoorBlock block, BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        Vec3 hit = hit(context);
        State result;

        // Regular trapdoors take OPEN from redstone power at the new position, so a powered spot
        // places them already open.
        if (!block.diagonal()) {
            result = regular(
                    context.getClickedFace(),
                    context.getHorizontalDirection(),
                    (float) hit.y,
                    NativeLoadedRedstonePower.level(level, pos) > 0);
        } else {
            BlockPos support = pos.relative(context.getClickedFace().getOpposite());
            Support clicked = null;
            if (NativeTrapdoorEntity.loaded(level, support)) {
                BlockState previous = level.getBlockState(support);
                // Only the very same block instance counts, so a regular trapdoor under a diagonal
                // one gives no support.
                if (previous.getBlock() instanceof NativeTrapdoorBlock other && other == block) {
                    NativeTrapdoorEntity tile = NativeTrapdoorEntity.at(level, support);
                    clicked = new Support(
                            tile == null ? 0 : tile.geometryPosition(),
                            previous.getValue(NativeTrapdoorBlock.FACING),
                            previous.getValue(NativeTrapdoorBlock.HALF) == Half.TOP);
                } else if (previous.getBlock() instanceof NativeDiagonalWallBlock) {
                    clicked = new Support(
                            NativeDiagonalWallTopology.mode(level, support),
                            previous.getValue(NativeDiagonalWallBlock.FACING),
                            previous.getValue(NativeDiagonalWallBlock.INVERTED));
                }
            }
            // pos.subtract(support) is the one-block step along the clicked face, for example
            // (0,1,0) when clicking the top of the support.
            result = diagonal(
                    contextMode(context, NativeTrapdoorItem.configuration(context.getItemInHand())),
                    context.getClickedFace(),
                    context.getHorizontalDirection(),
                    (float) hit.x,
                    (float) hit.y,
                    (float) hit.z,
                    clicked,
                    pos.subtract(support));
        }

        // An inverted result maps to the TOP half, and an upright one to BOTTOM.
        return block.defaultBlockState()
                .setValue(NativeTrapdoorBlock.FACING, result.facing())
                .setValue(
                        NativeTrapdoorBlock.HALF,
                        result.inverted() ? Half.TOP : Half.BOTTOM)
                .setValue(NativeTrapdoorBlock.OPEN, result.open());
    }

    /**
     * A top face gives 0 and a bottom face gives 2. A side face splits the hit height into thirds:
     * y 0.2 gives 0, 0.5 gives 1 and 0.8 gives 2.
     */
    public static int regularPosition(Direction side, float y) {
        return side == Direction.UP ? 0
                : side == Direction.DOWN ? 2 : y < .33333334F ? 0 : y > .6666667F ? 2 : 1;
    }

    /**
     * An explicit position always wins; otherwise the legacy height and width
     * flags decide, and without a tag the inherited position is used.
     */
    public static int diagonalMode(CompoundTag configuration, int inherited) {
        // An int-typed TrapdoorPosition (tag type 3) is clamped, so 5 becomes 2 and -1 becomes 0.
        // Otherwise HalfHeight beats FullWidth. A tag with none of these keys gives 0, not the
        // inherited mode.
        return configuration == null ? inherited
                : configuration.contains("TrapdoorPosition", 3)
                        ? Math.max(0, Math.min(2, configuration.getInt("TrapdoorPosition")))
                        : configuration.getBoolean("DiagonalHalfHeight") ? 2
                                : configuration.getBoolean("DiagonalFullWidth") ? 1 : 0;
    }

    public static State regular(Direction side, Direction playerFacing, float y, boolean powered) {
        // Clicking a side face turns the trapdoor away from that face and puts it at the top if
        // the hit is above the middle. Clicking a top or bottom face uses the opposite of the
        // player's facing and inverts only on the underside.
        return new State(
                side.getAxis().isHorizontal() ? side.getOpposite() : playerFacing.getOpposite(),
                side.getAxis().isHorizontal() ? y > .5F : side == Direction.DOWN,
                powered);
    }

    public static State diagonal(
            int mode,
            Direction side,
            Direction playerFacing,
            float x,
            float y,
            float z,
            Support clicked,
            BlockPos delta) {
        // Carrying on the support's plane is tried only when the new panel has the same mode.
        if (clicked != null && clicked.mode() == mode) {
            Direction old = clicked.facing();
            // The horizontal step projected onto the opposite of the support's facing gives +1 or
            // -1, or 0 when the step is vertical.
            double normal = delta.getX() * old.getOpposite().getStepX()
                    + delta.getZ() * old.getOpposite().getStepZ();
            // Four candidates are tried in order: same facing upright, same facing inverted,
            // reversed upright, reversed inverted. The first that samePlane accepts is used.
            for (Direction facing : new Direction[]{old, old.getOpposite()}) {
                for (boolean inverted : new boolean[]{false, true}) {
                    if (DiagonalPanelContact.samePlane(
                            mode,
                            clicked.inverted(),
                            inverted,
                            facing != old,
                            delta.getY(),
                            normal)) {
                        return new State(facing, inverted, false);
                    }
                }
            }
            // No candidate matched, but on a top or bottom click the support's facing and
            // inversion are copied as they are.
            if (side.getAxis() == Direction.Axis.Y) {
                return new State(old, clicked.inverted(), false);
            }
        }

        Direction facing = playerFacing.getOpposite();
        boolean inverted = side == Direction.DOWN
                || side.getAxis().isHorizontal() && y > .5F;
        // Modes 0 and 1 snap the facing by the hit along the facing's axis. Example: an east
        // facing with x 0.2 becomes WEST, x 0.8 becomes EAST, and a hit in between keeps the
        // player-derived facing. Mode 2 never snaps.
        if (mode != 2) {
            float normal = facing.getAxis() == Direction.Axis.X ? x : z;
            if (normal < .33333334F)
                facing = facing.getAxis() == Direction.Axis.X ? Direction.WEST : Direction.NORTH;
            else if (normal > .6666667F)
                facing = facing.getAxis() == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        }
        // Diagonal trapdoors are always placed closed, whatever the redstone power.
        return new State(facing, inverted, false);
    }

    public record State(Direction facing, boolean inverted, boolean open) {
    }
}

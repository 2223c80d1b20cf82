/*
 * Maps a display's facing onto a 2D grid so that joined displays can be treated as rectangles.
 * Basis picks right and up directions from the block's facing, with exceptions for keyboards,
 * ceiling mounts and diagonal screens. It also lists the neighbour offsets a flood fill may follow
 * and projects block positions to packed cell coordinates. The static checks decide whether a tile
 * is really placed in its world, whether its block kind may join, and whether two tiles share a
 * shape.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockDiagonalHalfConsole;
import com.evmevel.blocks.BlockDisplayArm;
import com.evmevel.blocks.BlockProgrammableDiagonalScreen;
import com.evmevel.blocks.BlockProgrammableFullInput;
import com.evmevel.blocks.BlockProgrammableHalfConsole;
import com.evmevel.blocks.BlockProgrammableInput;
import com.evmevel.surface.JoinedRectangles;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Facing-based geometry for joinable displays. */
public final class DisplayJoinGeometry {
  private DisplayJoinGeometry() {}

  public static final class Basis {
    public final EnumFacing right;
    public final EnumFacing up;
    public final BlockPos[] steps;

    Basis(TileEntityAnimatedScreenSelector tile, IBlockState state) {
      EnumFacing facing;
      // The facing is read from whichever block class defines it; any other block falls back to
      // the selector's FACING property.
      if (state.func_177230_c() instanceof BlockProgrammableInput) {
        facing = state.func_177229_b(BlockProgrammableInput.FACING);
      } else if (state.func_177230_c() instanceof BlockProgrammableDiagonalScreen) {
        facing = state.func_177229_b(BlockProgrammableDiagonalScreen.FACING);
      } else {
        facing = state.func_177229_b(BlockAnimatedScreenSelector.FACING);
      }
      // Wall displays take the clockwise horizontal turn of their facing as right (facing north
      // gives east); floor and ceiling displays use east.
      right = facing.func_176740_k().func_176722_c() ? facing.func_176746_e() : EnumFacing.EAST;
      // Displays facing up treat north as up and those facing down treat south as up; horizontal
      // ones use world up.
      EnumFacing verticalFacing = facing.func_176740_k().func_176722_c()
          ? EnumFacing.UP
          : (facing == EnumFacing.UP ? EnumFacing.NORTH : EnumFacing.SOUTH);
      if (state.func_177230_c() instanceof BlockProgrammableInput
          && (state.func_177229_b(BlockProgrammableInput.KEYBOARD) || tile.isCeilingMounted())) {
        // Keyboards and ceiling-mounted inputs use the direction opposite their facing as up.
        verticalFacing = facing.func_176734_d();
      }
      up = verticalFacing;
      BlockPos upStep = new BlockPos(up.func_82601_c(), up.func_96559_d(), up.func_82599_e());
      if (state.func_177230_c() instanceof BlockProgrammableDiagonalScreen) {
        // A diagonal screen's vertical neighbour is also shifted one block along or against
        // facing, depending on INVERTED, so the fill follows the slope.
        upStep = upStep.func_177972_a(state.func_177229_b(BlockProgrammableDiagonalScreen.INVERTED)
            ? facing : facing.func_176734_d());
      }
      BlockPos rightStep = new BlockPos(right.func_82601_c(), right.func_96559_d(), right.func_82599_e());
      BlockPos leftStep = new BlockPos(-rightStep.func_177958_n(), -rightStep.func_177956_o(), -rightStep.func_177952_p());
      // Shallow diagonal screens join only to the left and right.
      steps = state.func_177230_c() instanceof BlockProgrammableDiagonalScreen && tile.isShallowDiagonalScreen()
          ? new BlockPos[]{rightStep, leftStep}
          : new BlockPos[]{
              rightStep,
              leftStep,
              upStep,
              new BlockPos(-upStep.func_177958_n(), -upStep.func_177956_o(), -upStep.func_177952_p())
          };
    }

    /**
     * Projects a position onto the right and up axes: with right = EAST and up = UP, (5, 70, -3)
     * maps to cell (5, 70). The diagonal shift in upStep does not enter here, because only up's
     * own offsets are used.
     */
    public long cell(BlockPos position) {
      return JoinedRectangles.cell(
          position.func_177958_n() * right.func_82601_c() + position.func_177952_p() * right.func_82599_e(),
          position.func_177958_n() * up.func_82601_c() + position.func_177956_o() * up.func_96559_d()
              + position.func_177952_p() * up.func_82599_e());
    }
  }

  public static boolean installed(TileEntityAnimatedScreenSelector tile) {
    World world = tile.func_145831_w();
    // The tile must sit at a loaded position where the world returns this very tile object and the
    // block matches the tile's block, so stale or replaced tiles are not grouped.
    return world != null && !tile.func_145837_r() && world.func_175668_a(tile.func_174877_v(), false)
        && world.func_175625_s(tile.func_174877_v()) == tile
        && world.func_180495_p(tile.func_174877_v()).func_177230_c() == tile.func_145838_q();
  }

  public static Basis basis(TileEntityAnimatedScreenSelector tile, IBlockState state) {
    return new Basis(tile, state);
  }

  /** Display blocks whose tiles may be joined into groups. */
  public static boolean supportsJoining(TileEntityAnimatedScreenSelector tile) {
    // Arms and half consoles never join, and a full input joins only when it is not small.
    return !(tile.func_145838_q() instanceof BlockDisplayArm)
        && !(tile.func_145838_q() instanceof BlockProgrammableHalfConsole)
        && !(tile.func_145838_q() instanceof BlockDiagonalHalfConsole)
        && (!tile.isSmallInput() || !(tile.func_145838_q() instanceof BlockProgrammableFullInput));
  }

  public static boolean sameShape(
      TileEntityAnimatedScreenSelector first, TileEntityAnimatedScreenSelector second) {
    // Every shape flag and mount position must agree, so a ceiling-mounted tile never groups with
    // one that is not.
    return first.isShallowDiagonalScreen() == second.isShallowDiagonalScreen()
        && first.isCeilingMounted() == second.isCeilingMounted()
        && first.isSmallInput() == second.isSmallInput()
        && first.getCeilingPosition(-1) == second.getCeilingPosition(-1)
        && first.getWallPosition(-1) == second.getWallPosition(-1);
  }
}

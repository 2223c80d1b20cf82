/*
 * Decides whether a position counts as solid support: true only when it holds a formed Constructor
 * tile whose builder() is true, reached either directly or through a part tile that names it as
 * owner.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** Shared support test for a built Constructor. */
final class ConstructorWallSupport {
  private ConstructorWallSupport() {
  }

  static boolean solid(IBlockAccess world, BlockPos pos) {
    TileEntity te = world.func_175625_s(pos);
    if (te instanceof TileEntityConstructorPart) {
      BlockPos owner = ((TileEntityConstructorPart) te).owner();
      // When a World is available and the check on the owner position fails, the owner's tile is
      // not read and the answer is false.
      if (world instanceof World && !((World) world).func_175668_a(owner, false)) {
        return false;
      }
      // A part is followed only one step; if the owner holds another part, the check below fails.
      te = world.func_175625_s(owner);
    }
    return te instanceof TileEntityConstructor&&((TileEntityConstructor) te).formed()&&((TileEntityConstructor) te).builder();
  }
}

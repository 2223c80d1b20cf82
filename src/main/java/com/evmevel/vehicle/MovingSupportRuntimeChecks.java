/*
 * Checks every registered mod block that has a tile. For each one it creates a fresh tile in a
 * one-cell VehicleWorld, saves it, and builds a second view from that saved data. It then asks
 * MovingBlockSupport whether the reloaded tile is supported and whether it writes back the same
 * data. Unsupported tiles are only counted; a supported tile that fails the comparison aborts the
 * run with its block and class named.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.ModBlocks;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class MovingSupportRuntimeChecks {
  private MovingSupportRuntimeChecks() {}

  /**
   * Saves a fresh tile of every registered mod block that has one, reloads it
   * in a cloned view and requires the supported ones to write back exactly.
   */
  public static void run(World parent) {
    int checked = 0, unsupported = 0;
    for (Block block : ModBlocks.BLOCKS) {
      IBlockState state = block.func_176223_P();
      if (!block.hasTileEntity(state))
        continue;
      VehicleWorld sourceView = new VehicleWorld(parent,
          VehicleStructure.display(java.util.Collections
              .singletonList(new VehicleStructure.Cell(BlockPos.field_177992_a, state, null))));
      TileEntity fresh = block.createTileEntity(sourceView, state);
      if (fresh == null)
        throw new IllegalStateException("Missing native tile factory: " + block.getRegistryName());
      fresh.func_174878_a(BlockPos.field_177992_a);
      fresh.func_145834_a(sourceView);
      // The fresh tile is placed in the first view's tile map at the origin before it is saved.
      sourceView.tiles.put(BlockPos.field_177992_a, fresh);
      NBTTagCompound saved = fresh.func_189515_b(new NBTTagCompound());
      VehicleStructure.Cell cell = new VehicleStructure.Cell(BlockPos.field_177992_a, state, saved);
      VehicleWorld cloned = new VehicleWorld(parent,
          VehicleStructure.display(java.util.Collections.singletonList(cell)));
      // The tile checked is the one at the origin of the second view, built from the saved data,
      // not fresh.
      TileEntity tile = cloned.func_175625_s(BlockPos.field_177992_a);
      if (!MovingBlockSupport.supported(cell, tile)) {
        unsupported++;
        continue;
      }
      try {
        MovingBlockSupport.requireExactTileData(cell, tile);
        checked++;
      } catch (RuntimeException exception) {
        throw new IllegalStateException("Fresh registered moving-block tile changes NBT after cloning: "
            + block.getRegistryName() + " " + fresh.getClass().getSimpleName(), exception);
      }
    }
    // A run that checked fewer than 100 tiles fails even if every comparison passed.
    if (checked < 100)
      throw new IllegalStateException("Incomplete registered tile roundtrip matrix: " + checked);
    System.out.println("[evmevel][reprolab] moving-support-nbt PASS fresh-registered-tiles=" + checked
        + " explicitly-unsupported=" + unsupported
        + " first-save read/write exact data and default normalizations");
  }
}

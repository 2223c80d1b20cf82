/*
 * Makes open space doors that have moved out of their block spaces solid and clickable where they
 * now stand. isMoved decides which door blocks count, bounds gives their boxes, and doors collects
 * one owning tile per door near an area. trace uses these pieces to find the nearest hit along a
 * ray, while openLargeDoorBoxes and the collision event handler add the boxes to collision lists.
 * Every lookup skips unloaded positions and chunks, so doors there are neither hit nor collided
 * with.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockVandorDoor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.event.world.GetCollisionBoxesEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class MovedDoorInteractions {
  public static final MovedDoorInteractions INSTANCE = new MovedDoorInteractions();

  private MovedDoorInteractions() {}

  /**
   * A large programmable door block always counts; a small configurable door counts only while
   * OPEN is true and the tile of its lower half is not sliding.
   */
  public static boolean isMoved(World world, BlockPos position) {
    if (!world.func_175667_e(position)) return false;
    IBlockState state = world.func_180495_p(position);
    if (state.func_177230_c() instanceof BlockLargeProgrammableDoor) return true;
    if (!(state.func_177230_c() instanceof BlockConfigurableSpaceDoor) || !Boolean.TRUE.equals(state.func_177229_b(BlockVandorDoor.OPEN))) return false;

    // Both halves of a small door share the lower half's tile, so the upper half looks one block
    // down.
    BlockPos anchor = state.func_177229_b(BlockVandorDoor.HALF) == BlockDoor.EnumDoorHalf.UPPER ? position.func_177977_b() : position;
    if (!world.func_175667_e(anchor)) return false;
    // Reads the tile entity straight from the chunk's map.
    Chunk chunk = world.func_72863_F().func_186026_b(anchor.func_177958_n() >> 4, anchor.func_177952_p() >> 4);
    TileEntity tile = chunk == null ? null : chunk.func_177434_r().get(anchor);
    return tile instanceof TileEntitySpaceDoor && !((TileEntitySpaceDoor) tile).isSliding();
  }

  public static List<AxisAlignedBB> bounds(World world, BlockPos position) {
    if (!world.func_175667_e(position)) return Collections.emptyList();
    IBlockState state = world.func_180495_p(position);
    // Anything that is not a configurable space door has no boxes, and this includes large doors
    // whose block is not also a configurable space door.
    if (!(state.func_177230_c() instanceof BlockConfigurableSpaceDoor)) return Collections.emptyList();
    if (state.func_177230_c() instanceof BlockLargeProgrammableDoor) {
      return ((BlockLargeProgrammableDoor) state.func_177230_c()).geometry(world, position);
    }
    // A small door gives its single state box, moved from block-local to world coordinates.
    return Collections.singletonList(state.func_185900_c(world, position).func_186670_a(position));
  }

  private static List<TileEntitySpaceDoor> doors(World world, AxisAlignedBB area) {
    List<TileEntitySpaceDoor> result = new ArrayList<TileEntitySpaceDoor>();
    // The 5-block margin lets the method find doors that are anchored outside the area but whose
    // geometry reaches into it.
    AxisAlignedBB expanded = area.func_186662_g(5D);
    // Each loaded chunk that the grown box touches is scanned, from floor(min) >> 4 to floor(max)
    // >> 4 on both x and z.
    for (int cx = MathHelper.func_76128_c(expanded.field_72340_a) >> 4; cx <= MathHelper.func_76128_c(expanded.field_72336_d) >> 4; cx++) {
      for (int cz = MathHelper.func_76128_c(expanded.field_72339_c) >> 4; cz <= MathHelper.func_76128_c(expanded.field_72334_f) >> 4; cz++) {
        Chunk chunk = world.func_72863_F().func_186026_b(cx, cz);
        if (chunk == null) continue;
        for (TileEntity tile : chunk.func_177434_r().values()) {
          if (!(tile instanceof TileEntitySpaceDoor)) continue;
          TileEntitySpaceDoor door = (TileEntitySpaceDoor) tile;
          // One owner per door: the anchor of a large door, or the lower half of a small one.
          if (expanded.func_72326_a(new AxisAlignedBB(door.func_174877_v()))
              && isMoved(world, door.func_174877_v())
              && (door instanceof TileEntityLargeProgrammableDoor
              ? ((TileEntityLargeProgrammableDoor) door).isAnchor()
              : world.func_180495_p(door.func_174877_v()).func_177229_b(BlockVandorDoor.HALF) == BlockDoor.EnumDoorHalf.LOWER)) {
            result.add(door);
          }
        }
      }
    }
    return result;
  }

  public static RayTraceResult trace(World world, Vec3d start, Vec3d end) {
    RayTraceResult nearest = null;
    // Squared distances are compared throughout, which keeps the same order as true distances.
    double distance = Double.POSITIVE_INFINITY;
    for (TileEntitySpaceDoor door : doors(world, new AxisAlignedBB(start.field_72450_a, start.field_72448_b, start.field_72449_c, end.field_72450_a, end.field_72448_b, end.field_72449_c))) {
      if (!(door instanceof TileEntityLargeProgrammableDoor)) {
        // Small doors are traced one half at a time with the block state's own ray trace, lower
        // half first.
        for (int y = 0; y < 2; y++) {
          BlockPos pos = door.func_174877_v().func_177981_b(y);
          if (!world.func_175667_e(pos)) continue;
          IBlockState state = world.func_180495_p(pos);
          RayTraceResult hit = state.func_185910_a(world, pos, start, end);
          if (hit != null && start.func_72436_e(hit.field_72307_f) < distance) {
            nearest = hit;
            distance = start.func_72436_e(hit.field_72307_f);
          }
        }
        continue;
      }
      for (AxisAlignedBB box : bounds(world, door.func_174877_v())) {
        RayTraceResult hit = box.func_72327_a(start, end);
        // A hit that is no closer than the best so far is dropped, so the result is the nearest
        // hit over all doors and boxes.
        if (hit == null || start.func_72436_e(hit.field_72307_f) >= distance) continue;
        distance = start.func_72436_e(hit.field_72307_f);
        // Map the hit point to the door block (up to 3x3 from the anchor) it lies in.
        EnumFacing facing = world.func_180495_p(door.func_174877_v()).func_177229_b(BlockVandorDoor.FACING);
        EnumFacing lateral = facing.func_176735_f();
        double along = (hit.field_72307_f.field_72450_a - door.func_174877_v().func_177958_n()) * lateral.func_82601_c()
            + (hit.field_72307_f.field_72449_c - door.func_174877_v().func_177952_p()) * lateral.func_82599_e();
        // For example, facing NORTH gives lateral WEST. With the anchor at x 10 and a hit at x
        // 8.7, along is 1.3 + 1 = 2.3, which floors to 2, giving block x 8. Without adding 1, a
        // hit at 9.5 would floor to 0 and land on the anchor instead of on x 9.
        if (lateral.func_82601_c() < 0 || lateral.func_82599_e() < 0) along += 1D;
        // Column and row are clamped to 0..2, so a hit on an edge still maps into the door's 3x3
        // blocks.
        BlockPos owner = door.func_174877_v().func_177967_a(lateral, MathHelper.func_76125_a(MathHelper.func_76128_c(along), 0, 2))
            .func_177981_b(MathHelper.func_76125_a(MathHelper.func_76128_c(hit.field_72307_f.field_72448_b - door.func_174877_v().func_177956_o()), 0, 2));
        // The result keeps the hit point and side but names the owning block rather than the
        // anchor.
        nearest = new RayTraceResult(hit.field_72307_f, hit.field_178784_b, owner);
      }
    }
    return nearest;
  }

  /** Adds to out the boxes of moved large doors touching the swept box, as the collision event lists them. */
  public static void openLargeDoorBoxes(World world, AxisAlignedBB swept, List<AxisAlignedBB> out) {
    for (TileEntitySpaceDoor door : doors(world, swept)) {
      if (!(door instanceof TileEntityLargeProgrammableDoor)) continue;
      for (AxisAlignedBB box : bounds(world, door.func_174877_v())) {
        // contains compares boxes by equality, so a box already in the list is not added twice.
        if (box.func_72326_a(swept) && !out.contains(box)) out.add(box);
      }
    }
  }

  /**
   * Adds the boxes of moved doors to each collision query; doors found near the query box that do
   * not touch it add nothing.
   */
  @SubscribeEvent
  public void collisions(GetCollisionBoxesEvent event) {
    World world = event.getWorld();
    AxisAlignedBB requested = event.getAabb();
    for (TileEntitySpaceDoor door : doors(world, requested)) {
      // A large door's bounds come from its anchor alone, while a small door needs both its lower
      // and upper blocks.
      int height = door instanceof TileEntityLargeProgrammableDoor ? 1 : 2;
      for (int y = 0; y < height; y++) {
        for (AxisAlignedBB box : bounds(world, door.func_174877_v().func_177981_b(y))) {
          if (box.func_72326_a(requested) && !event.getCollisionBoxesList().contains(box)) event.getCollisionBoxesList().add(box);
        }
      }
    }
  }
}

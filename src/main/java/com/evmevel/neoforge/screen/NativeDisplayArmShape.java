/*
 * Converts an arm's geometry from pixel units, 16 per block, into world-space boxes placed at one
 * block position. It keeps an overall box for quick rejection and one collision shape per slice,
 * all built once in the constructor. trace runs a ray through the geometry in pixel space and
 * turns any hit back into a world BlockHitResult.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.display.DisplayArmGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeDisplayArmShape {
 private final DisplayArmGeometry geometry;
 private final AABB bounds;
 private final List<Slice> slices;

 NativeDisplayArmShape( DisplayArmGeometry geometry,
 BlockPos pos ) {
  this.geometry = geometry;
  // The overall box lets collisions skip every slice when a query does not touch the arm at all.
  this.bounds = box(geometry.bounds).move(pos);
  ArrayList<Slice> next = new ArrayList<>();
  for ( DisplayArmGeometry.Bounds part : geometry.collisionSlices() ) {
   AABB placed = box(part).move(pos);
   next.add(new Slice(placed, Shapes.create(placed)));
  }
  this.slices = List.copyOf(next);
 }

 public DisplayArmGeometry geometry() {return geometry;}
 public AABB bounds() {return bounds;}

 /**
  * Appends to a list the caller owns, adding only slices whose own box overlaps the query.
  */
 void collisions( AABB query, List<VoxelShape> output ) {
  if ( !bounds.intersects(query) ) return;
  for ( Slice slice : slices )
   if ( slice.bounds.intersects(query) )
    output.add(slice.shape);
 }

 /**
  * Returns null when the geometry reports no hit. A hit point of 8 pixels on x becomes pos.x +
  * 0.5, and the face is the axis direction nearest the hit normal.
  */
 public BlockHitResult trace( BlockPos pos, Vec3 start, Vec3 end ) {
  DisplayArmGeometry.Hit hit = geometry.trace(
   pixels(start, pos), pixels(end, pos));
  if ( hit == null ) return null;
  Vec3 point = new Vec3(pos.getX() + hit.point.x / 16.0,
   pos.getY() + hit.point.y / 16.0,
   pos.getZ() + hit.point.z / 16.0);
  Direction face = Direction.getNearest(
   hit.normal.x, hit.normal.y, hit.normal.z);
  return new BlockHitResult(point, face, pos, false);
 }

 /**
  * A world x of 10.25 at block x 10 gives 4.0 pixels.
  */
 static DisplayArmGeometry.Vec pixels( Vec3 point, BlockPos pos ) {
  return new DisplayArmGeometry.Vec(
   (point.x - pos.getX()) * 16.0, (point.y - pos.getY()) * 16.0,
   (point.z - pos.getZ()) * 16.0);
 }

 private static AABB box( DisplayArmGeometry.Bounds box ) {
  return new AABB(box.minX / 16.0, box.minY / 16.0,
   box.minZ / 16.0, box.maxX / 16.0, box.maxY / 16.0,
   box.maxZ / 16.0);
 }

 private record Slice( AABB bounds, VoxelShape shape ) {}
}

/*
 * Keeps a static index of loaded screen entities so arm ray hits and arm collisions can be found
 * near a point. add and remove keep the index in step with loaded entities. Both searches skip
 * inert owners and owners without a display arm.
 */
package com.evmevel.neoforge.screen;

import com.google.common.collect.Iterables;
import com.evmevel.neoforge.world.NativeLoadedTileIndex;

import java.util.ArrayList;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeDisplayArmTargets {
 private static final NativeLoadedTileIndex<NativeScreenEntity>
 INDEX = new NativeLoadedTileIndex<>(NativeScreenEntity.class);
 /**
  * Widens each index search by four blocks in every direction, so owners whose block lies that far
  * outside the ray or query box are still checked.
  */
 private static final double EXTENT = 4.0;

 private NativeDisplayArmTargets() {}

 static void add( NativeScreenEntity owner ) {INDEX.add(owner);}
 static void remove( NativeScreenEntity owner ) {INDEX.remove(owner);}

 public static BlockHitResult trace( Level level,
 Vec3 start, Vec3 end ) {
  if ( !INDEX.hasMembers(level) ) return null;
  BlockHitResult result = null;
  // Among all owners hit, the one nearest the ray start by squared distance wins; ties keep the
  // first found.
  double nearest = Double.POSITIVE_INFINITY;
  for ( NativeScreenEntity owner : INDEX.query(level,
  new AABB(start, end).inflate(EXTENT)) ) {
   if ( owner.inert() || !owner.displayArm() ) continue;
   BlockHitResult hit = owner.armShape().trace(
    owner.getBlockPos(), start, end);
   if ( hit == null ) continue;
   double distance = start.distanceToSqr(hit.getLocation());
   if ( distance < nearest ) {
    nearest = distance;
    result = hit;
   }
  }
  return result;
 }

 public static Iterable<VoxelShape> blockCollisions( Level level,
 AABB query, Iterable<VoxelShape> vanilla ) {
  // When no index bucket is near the query, the vanilla shapes come back untouched and no list is
  // built.
  if ( !INDEX.hasNearbyBuckets(level, query, EXTENT) )
   return vanilla;
  ArrayList<VoxelShape> result = new ArrayList<>();
  INDEX.visit(level, query.inflate(EXTENT),
  owner -> owner.displayArm() && !owner.inert(),
  owner -> owner.armShape().collisions(query, result));
  // Concatenation is lazy and keeps the vanilla shapes first.
  return result.isEmpty() ? vanilla :
   Iterables.concat(vanilla, result);
 }
}

/*
 * Turns a signal control block's state into the values its rendering and placement need: a cache
 * key, a model resource path, a flat support box on the mounting face, and point orientation. Each
 * public method reads the control kind from the block's Profile, the FACING direction and LEVEL,
 * then delegates to a package-level overload that takes those values directly. Rotation counts
 * only for floor and ceiling mounts; wall mounts always use rotation 0, so all their rotations
 * share one key, model and box.
 */
package com.evmevel.neoforge;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NativeSignalControlPoses {
  /**
   * Each level from 0 to 3 indexes STEPS, so level 2 selects the "medium" model.
   */
  public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 3);
  private static final String[] STEPS = {"off", "low", "medium", "high"};

  private NativeSignalControlPoses() {}

  /**
   * The cast means every block passed to these helpers must implement Profile, or a
   * ClassCastException is thrown.
   */
  private static String kind(BlockState state) {
    return ((Profile) state.getBlock()).controlKind();
  }

  public static Direction face(BlockState state) {
    return state.getValue(DirectionalBlock.FACING);
  }

  /**
   * Masking keeps the low two bits, so 5 becomes 1 and -1 becomes 3.
   */
  public static int rotation(BlockState state, int rotation) {
    return face(state).getAxis() == Direction.Axis.Y ? rotation & 3 : 0;
  }

  /**
   * Built from the same four inputs as modelPath, so states with equal keys load the same model,
   * e.g. "wall_slider/up/2/1".
   */
  public static String key(BlockState state, int rotation) {
    return kind(state) + "/" + face(state).getSerializedName() + "/" + state.getValue(LEVEL) +
        "/" + rotation(state, rotation);
  }

  public static String modelPath(BlockState state, int rotation) {
    return modelPath(kind(state), face(state), state.getValue(LEVEL), rotation(state, rotation));
  }

  /**
   * Example: fighter_throttle facing UP at step 1 with rotation 1 gives the odd-rotation "_x"
   * mount and resolves to aircraft_throttles/32px/fighter_throttle_low_floor_x.json; a wall_slider
   * always takes "_z" on floors and ceilings.
   */
  static String modelPath(String kind, Direction face, int step, int rotation) {
    boolean slider = kind.equals("wall_slider");
    String mount = face.getAxis() == Direction.Axis.Y
        ? (face == Direction.UP ? "floor" : "ceiling") + (slider || rotation % 2 == 0 ? "_z" : "_x")
        : face.getSerializedName();
    String folder = kind.equals("thruster_lever") || slider ? "thruster_controls" : "aircraft_throttles";
    return "/assets/evmevel/models/block/" + folder + "/32px/" + kind +
        "_" + STEPS[step] + "_" + mount + ".json";
  }

  public static AABB support(BlockState state, int rotation) {
    return support(kind(state), face(state), rotation(state, rotation));
  }

  /**
   * The result is a zero-thickness box lying in the mounting plane, inset by size on one axis and
   * depth on the other. For a wall_slider the insets start at 0.1875 and 0.0625 and become 0.2125
   * and 0.0975, because the distance from the centre is scaled by 0.92.
   */
  static AABB support(String kind, Direction face, int rotation) {
    double size = kind.equals("thruster_lever") || kind.equals("wall_slider") ? 0.1875 :
        kind.equals("fighter_throttle") ? 0.09375 : 0.0625;
    double depth = kind.equals("thruster_lever") ? 0.125 : 0.0625;
    if (kind.equals("wall_slider")) {
      size = 0.5 - (0.5 - size) * 0.92;
      depth = 0.5 - (0.5 - depth) * 0.92;
    }
    if (face.getAxis() == Direction.Axis.Y) {
      // Odd rotations turn the control a quarter turn on the floor or ceiling, so the two insets
      // trade axes.
      if (rotation % 2 == 1) {
        double swap = size;
        size = depth;
        depth = swap;
      }
      // An UP-facing control sits on the floor at y = 0, and a DOWN-facing one sits on the ceiling
      // at y = 1.
      double y = face == Direction.UP ? 0.0 : 1.0;
      return new AABB(size, y, depth, 1.0 - size, y, 1.0 - depth);
    }
    if (face.getAxis() == Direction.Axis.Z) {
      double z = face == Direction.SOUTH ? 0.0 : 1.0;
      return new AABB(size, depth, z, 1.0 - size, 1.0 - depth, z);
    }
    double x = face == Direction.EAST ? 0.0 : 1.0;
    return new AABB(x, depth, size, x, 1.0 - depth, 1.0 - size);
  }

  public static Vec3 orientPoint(Vec3 point, BlockState state, int rotation) {
    return orientPoint(point, kind(state), face(state), rotation(state, rotation));
  }

  static Vec3 orientPoint(Vec3 point, String kind, Direction face, int rotation) {
    // Wall mounts only have their zeros normalised.
    if (face.getAxis() != Direction.Axis.Y) return point(point.x, point.y, point.z);
    if (kind.equals("wall_slider")) {
      Vec3 p = point(point.x - 0.5, point.y - 0.5, point.z - 0.5);
      // The block is rotated about its centre by whole quarter turns, with UP adding two. Example:
      // UP with rotation 0 gives -π, so cos is -1, sin is about 0, and (0.75, y, 0.5) maps to
      // (0.25, y, 0.5).
      float angle = (float) (-((rotation + (face == Direction.UP ? 2 : 0)) & 3) * Math.PI / 2.0);
      float cos = Mth.cos(angle);
      float sin = Mth.sin(angle);
      p = point(p.x * cos + p.z * sin, p.y, p.z * cos - p.x * sin);
      return point(p.x + 0.5, p.y + 0.5, p.z + 0.5);
    }
    // Other kinds need only a half turn: rotations 2 and 3 mirror x and z, while 0 and 1 leave the
    // point as it is.
    return rotation >= 2 ? point(1.0 - point.x, point.y, 1.0 - point.z) :
        point(point.x, point.y, point.z);
  }

  // Turns negative zero into positive zero.
  private static Vec3 point(double x, double y, double z) {
    return new Vec3(x == 0 ? 0 : x, y == 0 ? 0 : y, z == 0 ? 0 : z);
  }

  /**
   * The kind string returned here is compared against "wall_slider", "thruster_lever" and
   * "fighter_throttle" to choose folders, insets and rotation rules.
   */
  public interface Profile {
    String controlKind();
  }
}

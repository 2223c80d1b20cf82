/*
 * Records which actor rested on which Ramp, along with the 32-byte recipe, revision, pose,
 * distance, position and body, and converts that record to and from an NBT compound. The
 * constructor enforces every bound, so any instance, whether built in code or read from a tag, has
 * passed them. read accepts only the exact key set and tag types and rebuilds the stamp through
 * the constructor. It then requires write() to reproduce the input tag exactly, so each stamp has
 * only one accepted encoding.
 */
package com.evmevel.neoforge.ramp;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Durable record of the Ramp recipe, pose and body that supported one actor. */
final class NativeRampSupportStamp {
  static final String KEY = "NativeRampSupport";
  /**
   * read requires the tag's keys to equal this set exactly; extra or missing keys are rejected.
   */
  private static final Set<String> KEYS = Set.of(
      "Schema", "Actor", "Type", "Dimension", "Operation", "Owner", "Root",
      "Recipe", "Revision", "Pose", "Distance", "Position", "Body");

  final UUID actor;
  final UUID operation;
  final UUID owner;
  final String type;
  final String dimension;
  final BlockPos root;
  /**
   * Always exactly 32 bytes, held as a private copy that is cloned in the constructor and again in
   * write.
   */
  final byte[] recipe;
  final long revision;
  /**
   * Pose lies within [0, 1]; distance is finite with a magnitude of at most 1e12.
   */
  final double pose;
  final double distance;
  final Vec3 position;
  final AABB body;

  NativeRampSupportStamp(
      UUID actor,
      String type,
      String dimension,
      UUID operation,
      UUID owner,
      BlockPos root,
      byte[] recipe,
      long revision,
      double pose,
      double distance,
      Vec3 position,
      AABB body) {
    this.actor = Objects.requireNonNull(actor);
    this.operation = Objects.requireNonNull(operation);
    this.owner = Objects.requireNonNull(owner);
    this.type = resource(type);
    this.dimension = resource(dimension);
    this.root = Objects.requireNonNull(root).immutable();
    if (recipe.length != 32 || revision < 0L
        || !Double.isFinite(pose) || pose < 0.0 || pose > 1.0
        || !Double.isFinite(distance) || Math.abs(distance) > 1_000_000_000_000.0) {
      throw new IllegalArgumentException("Ramp support stamp bounds");
    }
    this.recipe = recipe.clone();
    this.revision = revision;
    this.pose = pose;
    this.distance = distance;
    this.position = Objects.requireNonNull(position);
    this.body = Objects.requireNonNull(body);
    // Every position and body coordinate must be finite and within 30,000,128 in magnitude.
    for (double value : new double[] {
        position.x, position.y, position.z, body.minX, body.minY, body.minZ,
        body.maxX, body.maxY, body.maxZ }) {
      if (!Double.isFinite(value) || Math.abs(value) > 30_000_128.0) {
        throw new IllegalArgumentException("Ramp support finite position/body");
      }
    }
    double maximumRootDistance = 128.0; double maximumBodyAxis = 64.0;
    // The body must have positive size of at most 64 on each axis and have its feet exactly at
    // position.y. It must be centred on position in x and z within 1e-7, and position must lie
    // within 128 of root on each axis. Position (10.5, 64, 3.5) with x running from 10.2 to 10.8
    // passes the centring check.
    if (body.getXsize() <= 0.0 || body.getYsize() <= 0.0 || body.getZsize() <= 0.0
        || body.getXsize() > maximumBodyAxis || body.getYsize() > maximumBodyAxis
        || body.getZsize() > maximumBodyAxis
        || body.minY != position.y
        || Math.abs((body.minX + body.maxX) * 0.5 - position.x) > 1.0E-7
        || Math.abs((body.minZ + body.maxZ) * 0.5 - position.z) > 1.0E-7
        || Math.abs(position.x - root.getX()) > maximumRootDistance
        || Math.abs(position.y - root.getY()) > maximumRootDistance
        || Math.abs(position.z - root.getZ()) > maximumRootDistance) {
      throw new IllegalArgumentException("Ramp support physical shape/domain");
    }
  }

  CompoundTag write() {
    var tag = new CompoundTag();
    // Writes schema 1, the only value read accepts.
    tag.putInt("Schema", 1); tag.putUUID("Actor", actor); tag.putString("Type", type);
    tag.putString("Dimension", dimension); tag.putUUID("Operation", operation);
    tag.putUUID("Owner", owner); tag.putIntArray("Root", new int[] { root.getX(), root.getY(), root.getZ() });
    tag.putByteArray("Recipe", recipe.clone()); tag.putLong("Revision", revision);
    tag.putDouble("Pose", pose); tag.putDouble("Distance", distance);
    tag.put("Position", numbers(position.x, position.y, position.z));
    tag.put("Body", numbers(body.minX, body.minY, body.minZ, body.maxX, body.maxY, body.maxZ));
    return tag;
  }

  static NativeRampSupportStamp read(CompoundTag tag) {
    // Tags larger than 4096 bytes are rejected before any field is examined.
    if (tag.sizeInBytes() > 4096 || !tag.getAllKeys().equals(KEYS)
        || !tag.contains("Schema", Tag.TAG_INT) || tag.getInt("Schema") != 1
        || !tag.hasUUID("Actor") || !tag.hasUUID("Operation") || !tag.hasUUID("Owner")
        || !tag.contains("Type", Tag.TAG_STRING)
        || !tag.contains("Dimension", Tag.TAG_STRING)
        || !tag.contains("Root", Tag.TAG_INT_ARRAY)
        || !tag.contains("Recipe", Tag.TAG_BYTE_ARRAY)
        || !tag.contains("Revision", Tag.TAG_LONG) || !tag.contains("Pose", Tag.TAG_DOUBLE)
        || !tag.contains("Distance", Tag.TAG_DOUBLE)) {
      throw new IllegalArgumentException("Unknown Ramp support stamp schema");
    }
    int[] coordinates = tag.getIntArray("Root");
    if (coordinates.length != 3) throw new IllegalArgumentException("Ramp support root coordinate shape");
    double[] position = values(tag, "Position", 3);
    double[] bounds = values(tag, "Body", 6);
    // Checked before building the AABB, whose constructor orders the corners and would otherwise
    // silently accept a reversed body.
    if (bounds[3] <= bounds[0] || bounds[4] <= bounds[1] || bounds[5] <= bounds[2]) {
      throw new IllegalArgumentException("Reversed Ramp support body");
    }
    var stamp = new NativeRampSupportStamp(
        tag.getUUID("Actor"), tag.getString("Type"), tag.getString("Dimension"),
        tag.getUUID("Operation"), tag.getUUID("Owner"), new BlockPos(coordinates[0], coordinates[1], coordinates[2]),
        tag.getByteArray("Recipe"), tag.getLong("Revision"), tag.getDouble("Pose"),
        tag.getDouble("Distance"), new Vec3(position[0], position[1], position[2]),
        new AABB(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]));
    // Any tag that write would not produce identically is rejected, even when every field parsed.
    if (!stamp.write().equals(tag)) throw new IllegalArgumentException("Noncanonical Ramp support stamp");
    return stamp;
  }

  private static String resource(String value) {
    // Null values and values longer than 256 characters are rejected before parsing. The parsed
    // form must print back identically, so "stone", which prints as "minecraft:stone", fails.
    var id = value == null || value.length() > 256 ? null : ResourceLocation.tryParse(value);
    if (id == null || !id.toString().equals(value)) throw new IllegalArgumentException("Ramp support resource identity");
    return value;
  }

  private static ListTag numbers(double... values) {
    var list = new ListTag();
    for (double value : values) list.add(DoubleTag.valueOf(value));
    return list;
  }

  private static double[] values(CompoundTag tag, String key, int count) {
    if (!tag.contains(key, Tag.TAG_LIST)) throw new IllegalArgumentException("Ramp support vector type");
    // getList with an element type returns an empty list when the elements are not doubles.
    // Checking both this view and the raw list against count therefore rejects lists of other
    // types.
    var list = tag.getList(key, Tag.TAG_DOUBLE);
    if (list.size() != count || ((ListTag) tag.get(key)).size() != count) {
      throw new IllegalArgumentException("Ramp support vector shape");
    }
    var values = new double[count];
    for (int index = 0; index < count; ++index) values[index] = list.getDouble(index);
    return values;
  }

}

/*
 * Pairs an arm pose with a small-size flag and stores both in a "DisplayArm" compound inside an
 * NBT tag. read turns a missing compound into DEFAULT but rejects a value of the wrong type, and
 * write replaces the whole compound. project reads raw data and writes it back under the block's
 * current facing. geometry combines the stored pose with the block state's mount and facing.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.display.DisplayArmSettings;

import java.util.Objects;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

public record NativeDisplayArmData( DisplayArmSettings pose, boolean small ) {
 public static final NativeDisplayArmData DEFAULT =
 new NativeDisplayArmData( DisplayArmSettings.DEFAULT, false );
 static final String KEY = "DisplayArm";

 public NativeDisplayArmData {
  Objects.requireNonNull(pose);}

 /**
  * Both directions are passed as Direction data values from 0 to 5.
  */
 public DisplayArmGeometry geometry( BlockState state ) {
  return DisplayArmGeometry.create(
  state.getValue(NativeDisplayArmBlock.MOUNT).get3DDataValue(),
  state.getValue(NativeScreenBlock.HORIZONTAL_FACING).get3DDataValue(),
  pose, small );
 }

 /**
  * The Facing byte in target always comes from the block state, whatever facing raw held.
  */
 public static void project( CompoundTag raw, BlockState state,
 CompoundTag target ) {
  read(raw).write(target,
  state.getValue(NativeScreenBlock.HORIZONTAL_FACING));
 }

 public static NativeDisplayArmData read( CompoundTag root ) {
  // A missing key means untouched data; a present value of another tag type is treated as corrupt.
  if ( !root.contains(KEY) ) return DEFAULT;
  if ( !root.contains(KEY, Tag.TAG_COMPOUND) )
   throw new IllegalArgumentException("Display Arm data");
  CompoundTag tag = root.getCompound(KEY);
  // Absent fields read as false or 0, except Forward, which falls back to the default pose's
  // forward value.
  return new NativeDisplayArmData(new DisplayArmSettings(
  tag.getBoolean("Half"), tag.getBoolean("Input"),
  tag.getInt("Right"), tag.getInt("Height"),
  tag.contains("Forward") ? tag.getInt("Forward") :
  DisplayArmSettings.DEFAULT.forward,
  tag.getInt("Yaw"), tag.getInt("Pitch"), tag.getInt("Roll") ),
  tag.getBoolean("Small") );
 }

 public static Direction placedFacing( CompoundTag root,
 Direction fallback ) {
  // getCompound yields an empty compound when the key is missing, and getByte yields 0, so the
  // contains check is what separates a stored value from an absent one.
  if ( root == null ) return fallback;
  CompoundTag tag = root.getCompound(KEY);
  int facing = tag.getByte("Facing");
  return tag.contains("Facing", Tag.TAG_BYTE) && facing >= 2 &&
   facing <= 5 ? Direction.from3DDataValue(facing) : fallback;
 }

 /**
  * The Facing byte written here is read only by placedFacing; read ignores it.
  */
 void write( CompoundTag root, Direction facing ) {
  CompoundTag tag = new CompoundTag();
  tag.putByte("Facing", (byte) facing.get3DDataValue());
  tag.putBoolean("Half", pose.half);
  tag.putBoolean("Input", pose.input);
  tag.putBoolean("Small", small);
  tag.putInt("Right", pose.right);
  tag.putInt("Height", pose.height);
  tag.putInt("Forward", pose.forward);
  tag.putInt("Yaw", pose.yaw);
  tag.putInt("Pitch", pose.pitch);
  tag.putInt("Roll", pose.roll);
  root.put(KEY, tag);
 }
}

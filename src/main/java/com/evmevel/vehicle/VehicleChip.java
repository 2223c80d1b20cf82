/*
 * Reads and writes vehicle designs on data chip item stacks through NBT tags. A stack counts as a
 * vehicle chip only when ChipJournal accepts it and its tag holds ChipType "vehicle". write
 * GZIP-compresses the encoded structure, rejects it above MAX_STORED_BYTES and replaces the whole
 * tag, while design reverses this through BlueprintCompression using the stored codec number.
 */
package com.evmevel.vehicle;

import com.evmevel.copier.core.BlueprintCompression;
import com.evmevel.programmer.ChipJournal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** Stateless identity, compression, and bounded storage for vehicle data chips. */
public final class VehicleChip {
  /** Largest compressed vehicle design a chip accepts. */
  public static final int MAX_STORED_BYTES = 768 * 1024;

  private VehicleChip() {}

  public static boolean isVehicle(ItemStack stack) {
    return ChipJournal.isChip(stack) && stack.func_77942_o()
        && "vehicle".equals(stack.func_77978_p().func_74779_i("ChipType"));
  }

  public static String name(ItemStack stack) {
    // Names pass through ChipJournal.bounded with 40 both when written and when read; a stack that
    // is not a vehicle chip yields an empty string.
    return isVehicle(stack) ? ChipJournal.bounded(
        stack.func_77978_p().func_74779_i("VehicleName"), 40) : "";
  }

  /**
   * Replaces any existing tag, dropping a stored design and name.
   */
  public static void blank(ItemStack stack) {
    NBTTagCompound tag = new NBTTagCompound();
    tag.func_74778_a("ChipType", "vehicle");
    stack.func_77982_d(tag);
  }

  public static VehicleStructure design(ItemStack stack) throws IOException {
    // Type 7 is the NBT byte-array tag id, so a missing or differently typed VehicleDesign is
    // refused.
    if (!isVehicle(stack) || !stack.func_77978_p().func_150297_b("VehicleDesign", 7))
      throw new IllegalArgumentException("Insert a written Vehicle Chip");
    NBTTagCompound tag = stack.func_77978_p();
    byte[] bytes = tag.func_74770_j("VehicleDesign");
    return VehicleStructure.decode(BlueprintCompression.decode(
        tag.func_74762_e("VehicleDesignCodec"), bytes));
  }

  public static void write(ItemStack stack, VehicleStructure structure, String name)
      throws IOException {
    if (!ChipJournal.isChip(stack))
      throw new IllegalArgumentException("Insert a Data Chip in the attached Data Chip Mount");
    byte[] raw = structure.encode();
    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    // The try block closes the GZIP stream before compressed.size() is read, so the size check
    // counts the finished output.
    try (OutputStream out = new GZIPOutputStream(compressed)) { out.write(raw); }
    // 768 * 1024 is 786,432 bytes of compressed output; the raw encoding may be larger.
    if (compressed.size() > MAX_STORED_BYTES)
      throw new IllegalArgumentException("Vehicle design exceeds the chip capacity (768 KiB compressed)");
    NBTTagCompound tag = new NBTTagCompound();
    tag.func_74778_a("ChipType", "vehicle");
    tag.func_74778_a("VehicleName", ChipJournal.bounded(name, 40));
    // Codec 1 is stored next to the bytes and handed back to BlueprintCompression.decode by
    // design.
    tag.func_74768_a("VehicleDesignCodec", 1);
    tag.func_74773_a("VehicleDesign", compressed.toByteArray());
    // Because the tag is new, no key from an earlier design survives apart from what VehicleShape
    // writes here.
    VehicleShape.of(structure).write(tag);
    stack.func_77982_d(tag);
  }
}

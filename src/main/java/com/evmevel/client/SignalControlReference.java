/*
 * Writes reference data for the signal controls when the VANDOR_SIGNAL_MODEL_REFERENCE environment
 * variable names a file: a header line, then one JSON object per line. World records sweep four
 * control blocks through their poses, four levels and all 64 packed mounts. Each one stores the
 * baked quads for the state carrying that mount and the collision boxes from SignalControlShape.
 * Item records pair 18 NBT layouts with the same 64 mounts and store the quads and a transform of
 * the model the item renderer resolves. Mounts decode as height = mount % 4, tilt = mount / 4 % 4
 * and direction = mount / 16, as in SignalControlModel.
 */
package com.evmevel.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmevel.blocks.BlockSignalControl;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.SignalControlShape;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraftforge.common.property.IExtendedBlockState;

/**
 * Writes the baked signal control meshes, collision boxes and item transforms
 * as JSON lines to the file named by VANDOR_SIGNAL_MODEL_REFERENCE.
 */
final class SignalControlReference {
    /**
     * Returns at once without the variable; a write failure aborts the export, and the summary
     * line prints only after the file closes normally.
     */
    static void export(Minecraft mc) {
        String property = System.getenv("VANDOR_SIGNAL_MODEL_REFERENCE");
        if (property == null || property.isEmpty()) return;
        int worldRecords = 0;
        int itemRecords = 0;
        Gson gson = new Gson();
        try (Writer output = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(property), StandardCharsets.UTF_8))) {
            output.write("{\"format\":1,\"source\":"
                    + "\"Forge 1.12.2 actual four-detent meshes, collisions and items\"}\n");
            for (String id : new String[]{"thruster_lever", "airliner_throttle",
                    "fighter_throttle", "wall_slider"}) {
                // Each id is looked up in the evmevel namespace and must be a BlockSignalControl,
                // or the cast fails.
                BlockSignalControl block = (BlockSignalControl)Block.func_149684_b("evmevel:" + id);
                for (EnumFacing facing : EnumFacing.values()) {
                    // Only the two Y-axis facings sweep four rotations; the other four use
                    // rotation 0, giving 2 × 4 + 4 = 12 poses, so 12 × 4 levels × 64 mounts = 3072
                    // world records per block.
                    for (int rotation = 0; rotation < (facing.func_176740_k()
                            == EnumFacing.Axis.Y ? 4 : 1); rotation++) {
                        for (int level = 0; level < 4; level++) {
                            for (int mount = 0; mount < 64; mount++) {
                                IBlockState state = block.func_176223_P()
                                        .func_177226_a(BlockVandorSwitch.FACING, facing)
                                        .func_177226_a(BlockVandorSwitch.ROTATION, Integer.valueOf(rotation))
                                        .func_177226_a(BlockSignalControl.LEVEL, Integer.valueOf(level));
                                // The baked model comes from the plain state; the mount reaches
                                // the quads only through the extended state passed to the export.
                                IBakedModel baked = mc.func_175602_ab().func_175023_a()
                                        .func_178125_b(state);
                                IExtendedBlockState extended = ((IExtendedBlockState)state)
                                        .withProperty(BlockSignalControl.MOUNT,
                                                Integer.valueOf(mount));
                                JsonObject record = new JsonObject();
                                record.addProperty("kind", "world");
                                // Key is id/facing/rotation/level/mount; a mount of 37 here means
                                // height 1, tilt 1, direction 2.
                                record.addProperty("key", id + "/" + facing.func_176610_l() + "/"
                                        + rotation + "/" + level + "/" + mount);
                                record.add("quads", BinaryControlReference.quads(baked, extended));
                                JsonArray boxes = new JsonArray();
                                for (AxisAlignedBB box
                                        : SignalControlShape.boxes(block,
                                        state, mount % 4, mount / 4 % 4, mount / 16)) {
                                    JsonArray values = new JsonArray();
                                    // Each box becomes a six-number array in the order listed.
                                    for (double value : new double[]{box.field_72340_a, box.field_72338_b,
                                            box.field_72339_c, box.field_72336_d, box.field_72337_e,
                                            box.field_72334_f}) values.add(Double.valueOf(value));
                                    boxes.add(values);
                                }
                                record.add("boxes", boxes);
                                gson.toJson(record, output);
                                output.write('\n');
                                worldRecords++;
                            }
                        }
                    }
                }
                // The 18 layouts cover int ControlType values including the extremes, other tag
                // types, and malformed settings: height 4, direction 7, no version, settings at
                // the stack root, or a string where the compound belongs.
                String[] itemStates = new String[]{"absent", "int0", "int1", "int2", "int-1",
                        "int3", "intMIN", "intMAX", "byte1", "short2", "long1", "float1",
                        "string2", "badheight-int1", "baddirection-int2",
                        "unversioned-int2", "root-int1", "wrongwrapper-int2"};
                // 18 layouts × 64 mounts = 1152 item records per block.
                for (String itemState : itemStates) for (int mount = 0; mount < 64; mount++) {
                    ItemStack item = new ItemStack(block);
                    NBTTagCompound root = new NBTTagCompound();
                    // Mount fields are written for every layout first, so the item path sees the
                    // same decoded mount as the world records.
                    root.func_74768_a("ControlMountVersion", 2);
                    root.func_74768_a("BaseHeight", mount % 4);
                    root.func_74768_a("BaseTilt", mount / 4 % 4);
                    root.func_74768_a("TiltDirection", mount / 16);
                    // The text after the last '-' picks the ControlType tag: 'badheight-int1'
                    // gives 'int1', while 'absent' matches no branch, so no ControlType is
                    // written.
                    String kindValue = itemState.substring(itemState.lastIndexOf('-') + 1);
                    // 'int-1' is matched whole first because its suffix after '-' is only '1'.
                    if (itemState.equals("int-1")) root.func_74768_a("ControlType", -1);
                    else if (kindValue.startsWith("int")) root.func_74768_a("ControlType",
                            kindValue.equals("intMIN") ? Integer.MIN_VALUE
                                    : kindValue.equals("intMAX") ? Integer.MAX_VALUE
                                    : Integer.parseInt(kindValue.substring(3)));
                    else if (kindValue.startsWith("byte")) root.func_74774_a("ControlType", (byte)1);
                    else if (kindValue.startsWith("short")) root.func_74777_a("ControlType", (short)2);
                    else if (kindValue.startsWith("long")) root.func_74772_a("ControlType", 1L);
                    else if (kindValue.startsWith("float")) root.func_74776_a("ControlType", 1.75f);
                    else if (kindValue.startsWith("string")) root.func_74778_a("ControlType", "2");
                    // Malformed layouts overwrite the mount fields just written.
                    if (itemState.startsWith("badheight")) root.func_74768_a("BaseHeight", 4);
                    if (itemState.startsWith("baddirection")) { root.func_74768_a("BaseHeight", 0);
                        root.func_74768_a("BaseTilt", 0); root.func_74768_a("TiltDirection", 7); }
                    if (itemState.startsWith("unversioned")) root.func_82580_o("ControlMountVersion");
                    // These extra fields, one of them unknown, are identical in every layout.
                    root.func_74768_a("PowerLeverSize", 2);
                    root.func_74768_a("ControlStep", 3);
                    root.func_74768_a("LowLimit", 6);
                    root.func_74768_a("HighLimit", 8);
                    root.func_74778_a("UnknownItemField", "retained");
                    // 'root' makes the settings the stack's whole tag, 'wrongwrapper' puts a
                    // string under RedstoneChannelSettings, and every other layout nests the
                    // compound under that name.
                    if (itemState.startsWith("root")) item.func_77982_d(root);
                    else if (itemState.startsWith("wrongwrapper")) {
                        NBTTagCompound wrapper = new NBTTagCompound();
                        wrapper.func_74778_a("RedstoneChannelSettings", "invalid");
                        item.func_77982_d(wrapper);
                    } else item.func_77983_a("RedstoneChannelSettings", root);
                    // Resolves overrides with the current world and player, so the record reflects
                    // whatever model the item's override list returns.
                    IBakedModel baked = mc.func_175599_af().func_184393_a(item,
                            mc.field_71441_e, mc.field_71439_g);
                    JsonObject record = new JsonObject();
                    record.addProperty("kind", "item");
                    record.addProperty("key", id + "/" + itemState + "/" + mount);
                    record.add("quads", BinaryControlReference.quads(baked, null));
                    // Nine floats from this transform's three vectors are saved under "gui".
                    ItemTransformVec3f transform =
                            baked.func_177552_f().field_178354_e;
                    JsonArray values = new JsonArray();
                    for (float value : new float[]{transform.field_178364_b.x,
                            transform.field_178364_b.y, transform.field_178364_b.z,
                            transform.field_178365_c.x, transform.field_178365_c.y,
                            transform.field_178365_c.z, transform.field_178363_d.x,
                            transform.field_178363_d.y, transform.field_178363_d.z})
                        values.add(Float.valueOf(value));
                    record.add("gui", values);
                    gson.toJson(record, output);
                    output.write('\n');
                    itemRecords++;
                }
            }
        } catch (IOException exception) {
            // The I/O failure is rethrown unchecked, so the PASS line below is not printed.
            throw new IllegalStateException("Cannot export signal control reference", exception);
        }
        // With all four blocks this reports 12288 world and 4608 item records.
        System.out.println("[evmevel][reprolab] signal-control-reference PASS world="
                + worldRecords + " items=" + itemRecords
                + " actual detent meshes/componentcollision/type-aware item transforms");
    }

    /**
     * No instances; export is the only entry point.
     */
    private SignalControlReference() { }
}

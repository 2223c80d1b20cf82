/*
 * Writes a JSON-lines reference of four lever block types, but only when an environment variable
 * names an output file. After a hand-written header line, each type gets one "world" line per
 * facing, floor, powered, size and mount combination, holding its baked quads and
 * MountedControlGeometry support boxes. Each type then gets one "item" line per stored size
 * variant and mount, holding its item quads and GUI transform. Both kinds of line call
 * BinaryControlReference.quads to read quads. A single export call creates the file and writes all
 * of it, then logs the counts.
 */
package com.evmevel.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.MountedControlGeometry;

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

final class PowerLeverReference {
    // Writes baked quads, support boxes and GUI transforms as JSON lines when VANDOR_POWER_REFERENCE names an output file.
    static void export(Minecraft mc) {
        String path = System.getenv("VANDOR_POWER_REFERENCE");
        // An unset or empty variable returns before any file is opened, so nothing is written or
        // logged.
        if (path == null || path.isEmpty()) return;
        // These counters only feed the final log line.
        int world = 0, item = 0;
        Gson json = new Gson();
        // try-with-resources flushes and closes the buffered writer even when a write throws.
        try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8))) {
            out.write("{\"format\":1,\"source\":\"Forge 1.12.2 actual power lever baked models and component collision\"}\n");
            for (String type : new String[]{"compact_power_lever", "industrial_power_lever", "small_power_lever", "large_power_lever"}) {
                Block block = Block.func_149684_b("evmevel:" + type);
                for (EnumFacing facing : EnumFacing.Plane.HORIZONTAL) {
                    for (boolean floor : new boolean[]{false, true}) {
                        for (boolean powered : new boolean[]{false, true}) {
                            for (int size = 0; size < 2; size++) {
                                // Mount runs 0 to 63, which covers every combination of three
                                // fields that each range over 0-3 (4 × 4 × 4). That gives 4
                                // facings × 2 × 2 × 2 × 64 = 2048 world lines per type.
                                for (int mount = 0; mount < 64; mount++) {
                                    // Facing, floor and powered are ordinary state properties, but
                                    // size and mount are set on an extended copy. The model is
                                    // looked up by the plain state, while its quads are read with
                                    // the extended one.
                                    IBlockState state = block.func_176223_P()
                                        .func_177226_a(BlockIndustrialLever.field_185512_D, facing)
                                        .func_177226_a(BlockIndustrialLever.FLOOR, floor)
                                        .func_177226_a(BlockIndustrialLever.POWERED, powered);
                                    IExtendedBlockState ext = ((IExtendedBlockState)state)
                                        .withProperty(BlockIndustrialLever.SIZE, size)
                                        .withProperty(MountedControlGeometry.MOUNT, mount);
                                    IBakedModel model = mc.func_175602_ab().func_175023_a().func_178125_b(state);
                                    JsonObject value = new JsonObject();
                                    value.addProperty("kind", "world");
                                    // The key is slash-joined, for example
                                    // "compact_power_lever/north/false/true/1/37".
                                    value.addProperty("key", type + "/" + facing.func_176610_l() + "/" + floor + "/" + powered + "/" + size + "/" + mount);
                                    value.add("quads", BinaryControlReference.quads(model, ext));
                                    JsonArray boxes = new JsonArray();
                                    for (AxisAlignedBB box : MountedControlGeometry.boxes(state, size, mount)) {
                                        JsonArray coordinates = new JsonArray();
                                        // Each box becomes six numbers: minimum x, y and z, then
                                        // maximum x, y and z.
                                        for (double component : new double[]{box.field_72340_a, box.field_72338_b, box.field_72339_c, box.field_72336_d, box.field_72337_e, box.field_72334_f}) coordinates.add(component);
                                        boxes.add(coordinates);
                                    }
                                    value.add("boxes", boxes);
                                    // Gson writes one object without line breaks, so the newline
                                    // after it gives one JSON document per line.
                                    json.toJson(value, out);
                                    out.write('\n');
                                    ++world;
                                }
                            }
                        }
                    }
                }
                // These fourteen variants store PowerLeverSize as absent, out-of-range or extreme
                // ints, or under byte, long, float and string tags. This gives 14 × 64 = 896 item
                // lines per type.
                for (String stored : new String[]{"absent", "int0", "int1", "int-1", "int2", "intMIN", "intMAX", "byte0", "byte1", "long0", "long1", "float0", "float1", "string0"}) {
                    for (int mount = 0; mount < 64; mount++) {
                        ItemStack stack = new ItemStack(block);
                        NBTTagCompound channel = new NBTTagCompound();
                        // mount encodes base height (0-3), base tilt (0-3) and tilt direction (0-3)
                        channel.func_74768_a("ControlMountVersion", 2);
                        // For example, mount 37 gives BaseHeight 1, BaseTilt 37 / 4 = 9, 9 % 4 =
                        // 1, and TiltDirection 37 / 16 = 2.
                        channel.func_74768_a("BaseHeight", mount % 4);
                        channel.func_74768_a("BaseTilt", mount / 4 % 4);
                        channel.func_74768_a("TiltDirection", mount / 16);
                        // The MIN and MAX labels are mapped by hand because parseInt cannot read
                        // them. "int-1" parses its "-1" suffix.
                        if (stored.startsWith("int")) channel.func_74768_a("PowerLeverSize", stored.equals("intMIN") ? Integer.MIN_VALUE : stored.equals("intMAX") ? Integer.MAX_VALUE : Integer.parseInt(stored.substring(3)));
                        else if (stored.startsWith("byte")) channel.func_74774_a("PowerLeverSize", Byte.parseByte(stored.substring(4)));
                        else if (stored.startsWith("long")) channel.func_74772_a("PowerLeverSize", Long.parseLong(stored.substring(4)));
                        else if (stored.startsWith("float")) channel.func_74776_a("PowerLeverSize", Float.parseFloat(stored.substring(5)));
                        else if (stored.startsWith("string")) channel.func_74778_a("PowerLeverSize", stored.substring(6));
                        stack.func_77983_a("RedstoneChannelSettings", channel);
                        // The item model is chosen for this stack with the current world and
                        // player, so the NBT written above can change the result.
                        IBakedModel model = mc.func_175599_af().func_184393_a(stack, mc.field_71441_e, mc.field_71439_g);
                        JsonObject value = new JsonObject();
                        value.addProperty("kind", "item");
                        value.addProperty("key", type + "/" + stored + "/" + mount);
                        // Item quads are read with no extended state.
                        value.add("quads", BinaryControlReference.quads(model, null));
                        ItemTransformVec3f gui = model.func_177552_f().field_178354_e;
                        JsonArray transform = new JsonArray();
                        // Three vectors of the GUI transform are flattened into nine floats, as x,
                        // y and z for each.
                        for (float component : new float[]{gui.field_178364_b.x, gui.field_178364_b.y, gui.field_178364_b.z, gui.field_178365_c.x, gui.field_178365_c.y, gui.field_178365_c.z, gui.field_178363_d.x, gui.field_178363_d.y, gui.field_178363_d.z}) transform.add(component);
                        value.add("gui", transform);
                        json.toJson(value, out);
                        out.write('\n');
                        ++item;
                    }
                }
            }
        } catch (IOException thrown) {
            // An IO failure is rethrown unchecked, so the summary line is not printed.
            throw new IllegalStateException("Cannot export power lever reference", thrown);
        }
        // With all four types exported this reports world=8192 and items=3584.
        System.out.println("[evmevel][reprolab] power-lever-reference PASS world=" + world + " items=" + item + " actual emitted quads/supportboxes/itemtransforms");
    }

    /**
     * The private constructor leaves export as the only way in.
     */
    private PowerLeverReference() {}
}

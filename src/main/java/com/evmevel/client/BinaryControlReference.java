/*
 * Writes reference render data for evmevel control blocks to a JSON file whose path comes from an
 * environment variable. For each block it resolves the world model for every facing, rotation,
 * on/off value and 64 mount values. It also resolves the item model for 64 encoded mount settings.
 * quads turns each model into quad records. export builds the whole tree for push_button and
 * rocker_switch in memory and writes it in one pass. exportReaders streams data_chip_slot and
 * access_card_slot straight to disk and adds a SHA-256 of what it wrote as a golden field.
 */
package com.evmevel.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.MountedControlGeometry;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.property.IExtendedBlockState;

final class BinaryControlReference
{
    /**
     * Does nothing when VANDOR_BINARY_REFERENCE is unset or empty. When
     * VANDOR_BINARY_READER_REFERENCE_ONLY is exactly "true", the reader blocks are streamed by
     * exportReaders and no tree is built here.
     */
    static void export(Minecraft client)
    {
        String path = System.getenv("VANDOR_BINARY_REFERENCE");
        if (path == null || path.isEmpty())
        {
            return;
        }
        boolean readersOnly =
                "true".equals(System.getenv("VANDOR_BINARY_READER_REFERENCE_ONLY"));
        if (readersOnly)
        {
            exportReaders(client, path);
            return;
        }
        // World keys take the form name/facing/rotation/on/mount and item keys take the form
        // name/encodedMount; format 1 labels this layout.
        JsonObject root = new JsonObject();
        JsonObject world = new JsonObject();
        JsonObject items = new JsonObject();
        root.addProperty("format", 1);
        root.add("world", world);
        root.add("items", items);
        for (String name : readersOnly
                ? new String[]{"data_chip_slot", "access_card_slot"}
                : new String[]{"push_button", "rocker_switch"})
        {
            Block block = Block.func_149684_b("evmevel:" + name);
            for (EnumFacing facing : EnumFacing.values())
            {
                // Only the two Y-axis facings get four rotations, and the four horizontal facings
                // use rotation 0 alone. That gives 2×4 + 4×1 = 12 orientations; times 2 on values
                // and 64 mounts, this makes 1536 world records per block.
                int rotations = facing.func_176740_k() == EnumFacing.Axis.Y ? 4 : 1;
                for (int rotation = 0; rotation < rotations; rotation++)
                {
                    for (boolean on : new boolean[]{false, true})
                    {
                        // Every combination starts from the block's default state. The model for
                        // each state is looked up once and reused for all 64 mounts.
                        IBlockState state = block.func_176223_P()
                                .func_177226_a(BlockVandorSwitch.FACING, facing)
                                .func_177226_a(BlockVandorSwitch.ROTATION, rotation)
                                .func_177226_a(BlockVandorSwitch.ON, on);
                        IBakedModel model = client.func_175602_ab().func_175023_a()
                                .func_178125_b(state);
                        for (int mount = 0; mount < 64; mount++)
                        {
                            // The mount value is set only on the extended state passed to quads,
                            // not on the state used to pick the model. The mount therefore reaches
                            // the model only through the state argument of func_188616_a. The cast
                            // requires the default state to be an IExtendedBlockState.
                            IBlockState mounted = ((IExtendedBlockState) state)
                                    .withProperty(MountedControlGeometry.MOUNT, mount);
                            world.add(name + "/" + facing.func_176610_l() + "/" + rotation
                                            + "/" + on + "/" + mount,
                                    quads(model, mounted));
                        }
                    }
                }
            }
            // One number from 0 to 63 packs three settings: BaseHeight is m % 4, BaseTilt is m / 4
            // % 4 and TiltDirection is m / 16. For example, 27 gives height 3, tilt 2 and
            // direction 1, because 1×16 + 2×4 + 3 = 27.
            for (int encodedMount = 0; encodedMount < 64; encodedMount++)
            {
                ItemStack stack = new ItemStack(block);
                NBTTagCompound settings = new NBTTagCompound();
                settings.func_74768_a("ControlMountVersion", 2);
                settings.func_74768_a("BaseHeight", encodedMount % 4);
                settings.func_74768_a("BaseTilt", encodedMount / 4 % 4);
                settings.func_74768_a("TiltDirection", encodedMount / 16);
                stack.func_77983_a("RedstoneChannelSettings", settings);
                // The item model is resolved only after the settings tag is attached, from the
                // stack with the current world and player, so the encoded mount is visible to it.
                IBakedModel model = client.func_175599_af().func_184393_a(stack,
                        client.field_71441_e, client.field_71439_g);
                JsonObject record = new JsonObject();
                // Item quads are requested with a null state, unlike the world records.
                record.add("quads", quads(model, null));
                // The gui array holds nine floats: x, y and z of field_178364_b, then
                // field_178365_c, then field_178363_d, all taken from the model's field_178354_e
                // transform.
                ItemTransformVec3f display =
                        model.func_177552_f().field_178354_e;
                JsonArray gui = new JsonArray();
                for (float value : new float[]{
                        display.field_178364_b.x, display.field_178364_b.y,
                        display.field_178364_b.z, display.field_178365_c.x,
                        display.field_178365_c.y, display.field_178365_c.z,
                        display.field_178363_d.x, display.field_178363_d.y,
                        display.field_178363_d.z})
                {
                    gui.add(value);
                }
                record.add("gui", gui);
                items.add(name + "/" + encodedMount, record);
            }
        }
        if (readersOnly)
        {
            String golden = sha256(root.toString());
            root.addProperty("golden", golden);
            System.out.println("[evmevel][reprolab] standalone-reader-render-reference PASS world="
                    + world.entrySet().size() + " items=" + items.entrySet().size()
                    + " sha256=" + golden);
        }
        // The file is overwritten as UTF-8. A write failure aborts with an IllegalStateException
        // that wraps the IOException.
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(path), StandardCharsets.UTF_8))
        {
            new Gson().toJson(root, writer);
        }
        catch (IOException exception)
        {
            throw new IllegalStateException("Cannot export binary reference", exception);
        }
        // The counts are the key counts of each object, for example 3072 world and 128 item
        // records for the two blocks.
        System.out.println("[evmevel][reprolab] binary-control-reference PASS world="
                + world.entrySet().size() + " items=" + items.entrySet().size());
    }

    private BinaryControlReference() { }

    /**
     * Produces the same layout as export for the two reader blocks. Each record goes to the
     * JsonWriter as soon as it is built, so no whole-document tree is held, and the method counts
     * records itself.
     */
    private static void exportReaders(Minecraft client, String path)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Every byte that reaches the file passes through the digest until it is switched off,
            // so the hash covers exactly the written bytes.
            DigestOutputStream backing = new DigestOutputStream(new FileOutputStream(path), digest);
            Gson gson = new Gson();
            int worldRecords = 0;
            int itemRecords = 0;
            // Closing the JsonWriter at the end of this block closes the whole stream chain down
            // to the file.
            try (JsonWriter writer = new JsonWriter(
                    new OutputStreamWriter(backing, StandardCharsets.UTF_8)))
            {
                writer.beginObject();
                writer.name("format").value(1L);
                writer.name("world").beginObject();
                for (String name : new String[]{"data_chip_slot", "access_card_slot"})
                {
                    Block block = Block.func_149684_b("evmevel:" + name);
                    for (EnumFacing facing : EnumFacing.values())
                    {
                        int rotations = facing.func_176740_k() == EnumFacing.Axis.Y ? 4 : 1;
                        for (int rotation = 0; rotation < rotations; rotation++)
                        {
                            for (boolean on : new boolean[]{false, true})
                            {
                                IBlockState state = block.func_176223_P()
                                        .func_177226_a(BlockVandorSwitch.FACING, facing)
                                        .func_177226_a(BlockVandorSwitch.ROTATION, rotation)
                                        .func_177226_a(BlockVandorSwitch.ON, on);
                                IBakedModel model = client.func_175602_ab().func_175023_a()
                                        .func_178125_b(state);
                                for (int mount = 0; mount < 64; mount++)
                                {
                                    // The key is written first; Gson then serializes the quad
                                    // array into the same writer as that key's value.
                                    writer.name(name + "/" + facing.func_176610_l() + "/"
                                            + rotation + "/" + on + "/" + mount);
                                    gson.toJson(quads(model, ((IExtendedBlockState) state)
                                            .withProperty(MountedControlGeometry.MOUNT, mount)),
                                            writer);
                                    worldRecords++;
                                }
                            }
                        }
                    }
                }
                // The root object stays open after items so that the golden field can be added to
                // it.
                writer.endObject();
                writer.name("items").beginObject();
                for (String name : new String[]{"data_chip_slot", "access_card_slot"})
                {
                    Block block = Block.func_149684_b("evmevel:" + name);
                    for (int mount = 0; mount < 64; mount++)
                    {
                        ItemStack stack = new ItemStack(block);
                        NBTTagCompound settings = new NBTTagCompound();
                        settings.func_74768_a("ControlMountVersion", 2);
                        settings.func_74768_a("BaseHeight", mount % 4);
                        settings.func_74768_a("BaseTilt", mount / 4 % 4);
                        settings.func_74768_a("TiltDirection", mount / 16);
                        stack.func_77983_a("RedstoneChannelSettings", settings);
                        IBakedModel model = client.func_175599_af().func_184393_a(stack,
                                client.field_71441_e, client.field_71439_g);
                        writer.name(name + "/" + mount).beginObject();
                        writer.name("quads");
                        gson.toJson(quads(model, null), writer);
                        writer.name("gui").beginArray();
                        ItemTransformVec3f display =
                                model.func_177552_f().field_178354_e;
                        for (float value : new float[]{
                                display.field_178364_b.x, display.field_178364_b.y,
                                display.field_178364_b.z, display.field_178365_c.x,
                                display.field_178365_c.y, display.field_178365_c.z,
                                display.field_178363_d.x, display.field_178363_d.y,
                                display.field_178363_d.z})
                        {
                            writer.value(value);
                        }
                        writer.endArray().endObject();
                        itemRecords++;
                    }
                }
                writer.endObject();
                // Flushing pushes the buffered characters through the encoder into the digest
                // before it is read. The root object is still open, so its closing brace is added
                // to the hash by hand. Golden is therefore the SHA-256 of the document as it would
                // read without the golden field.
                writer.flush();
                digest.update((byte) '}');
                StringBuilder golden = new StringBuilder();
                for (byte value : digest.digest())
                {
                    // Masking with 0xff widens a signed byte to the range 0 to 255, so each byte
                    // gives exactly two hex digits; byte -1 becomes ff, not ffffffff.
                    golden.append(String.format("%02x", value & 0xff));
                }
                // Switching the digest off keeps the golden field and the final brace out of the
                // hash, while the stream still writes them to the file.
                backing.on(false);
                writer.name("golden").value(golden.toString());
                writer.endObject();
                System.out.println("[evmevel][reprolab] standalone-reader-render-reference PASS world="
                        + worldRecords + " items=" + itemRecords + " sha256=" + golden);
            }
            // This line prints only after the writer has closed the file, following the first PASS
            // line printed inside the block.
            System.out.println("[evmevel][reprolab] binary-control-reference PASS world="
                    + worldRecords + " items=" + itemRecords);
        }
        catch (IOException | NoSuchAlgorithmException exception)
        {
            throw new IllegalStateException("Cannot stream reader render reference", exception);
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes of value, which is 64 characters long.
     */
    private static String sha256(String value)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder builder = new StringBuilder();
            for (byte item : digest.digest(value.getBytes(StandardCharsets.UTF_8)))
            {
                builder.append(String.format("%02x", item & 0xff));
            }
            return builder.toString();
        }
        catch (NoSuchAlgorithmException impossible)
        {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Queries general quads (null) first, then the six sides in a fixed order. For each quad it
     * records the sprite name, face, shading flag and four points. The fixed seed 0L makes
     * repeated calls ask for the same quads.
     */
    static JsonArray quads(IBakedModel model, IBlockState state)
    {
        JsonArray result = new JsonArray();
        for (EnumFacing face : new EnumFacing[]{
                null, EnumFacing.UP, EnumFacing.DOWN, EnumFacing.NORTH,
                EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST})
        {
            for (BakedQuad quad : model.func_188616_a(state, face, 0L))
            {
                JsonObject item = new JsonObject();
                item.addProperty("sprite", quad.func_187508_a().func_94215_i());
                item.addProperty("face", quad.func_178210_d().func_176610_l());
                item.addProperty("shade", quad.shouldApplyDiffuseLighting());
                JsonArray vertexes = new JsonArray();
                int[] data = quad.func_178209_a();
                // The vertex data holds four vertices of equal length. Ints 0 to 2 are the
                // position as float bits, ints 4 and 5 are texture coordinates, and int 3 is
                // skipped.
                int stride = data.length / 4;
                for (int vertex = 0; vertex < 4; vertex++)
                {
                    JsonArray values = new JsonArray();
                    for (int axis = 0; axis < 3; axis++)
                    {
                        values.add(Float.intBitsToFloat(data[vertex * stride + axis]));
                    }
                    // Each coordinate is rescaled against the sprite's two U bounds, func_94209_e
                    // and func_94212_f. With bounds 0.25 and 0.5, a stored 0.375 becomes (0.375 -
                    // 0.25) / 0.25 = 0.5; V is handled the same way.
                    values.add((Float.intBitsToFloat(data[vertex * stride + 4])
                            - quad.func_187508_a().func_94209_e())
                            / (quad.func_187508_a().func_94212_f()
                            - quad.func_187508_a().func_94209_e()));
                    values.add((Float.intBitsToFloat(data[vertex * stride + 5])
                            - quad.func_187508_a().func_94206_g())
                            / (quad.func_187508_a().func_94210_h()
                            - quad.func_187508_a().func_94206_g()));
                    vertexes.add(values);
                }
                item.add("points", vertexes);
                result.add(item);
            }
        }
        return result;
    }
}

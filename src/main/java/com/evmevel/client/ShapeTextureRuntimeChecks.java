/*
 * Builds a fixed set of programmable slab and stair block and item models and checks that their
 * baked quads have real sprites and finite numbers. Each case becomes one JSON line, and every
 * line is fed through a SHA-256 digest. `run` first resolves the square, wide and portrait texture
 * choices into static fields, because `main`, `side`, `faces` and `tag` read those fields for
 * every case. It then walks nested loops over world states, item tags and malformed tags, writes
 * one row per case, and checks the row counts and the optional expected hash.
 */
package com.evmevel.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.BlockStairs;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

final class ShapeTextureRuntimeChecks {
    /**
     * Single fixture position that every world case overwrites in turn; `run` removes the tile
     * entity here once it finishes.
     */
    private static final BlockPos POS = new BlockPos(300, 40, 146);
    /**
     * Indexed by page number 0 to 7, so the same page drives the texture choices in
     * `main`/`side`/`faces` and the profile name in row keys.
     */
    private static final String[] PROFILES = {"default", "square", "wide", "portrait", "side", "overrides", "dormant", "unavailable"};
    private static final int[] TREADS = {1, 2, 4, 8, 16};
    /**
     * Set once per `run` before any rows are built; `main`, `side`, `faces`, the header row and
     * the `main-long`/`main-float` tags all depend on them.
     */
    private static int square;
    private static int wide;
    private static int portrait;
    /**
     * Row counters, reset at the start of `run` and compared with the fixed totals 4920 and 440 at
     * its end.
     */
    private static int worlds;
    private static int items;

    private static void need(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Shape textures: " + message);
        }
    }

    /**
     * Returns the choice index of the first visible housing texture, in `IDS` order, that is a
     * general or display texture, resolves to a sprite other than the atlas missing sprite, and
     * has an aspect within 0.025 of `wanted`. For example, a wanted aspect of 2.0 accepts 1.98 and
     * rejects 1.97; if no texture qualifies it throws.
     */
    private static int aspectChoice(Minecraft mc, double wanted) {
        for (int source = 0; source < ScreenHousingTextures.IDS.length; source++) {
            if (!ScreenHousingTextures.visible(source)
                    || !(HousingTextureList.generalTexture(source) || HousingTextureList.displayTexture(source))) {
                continue;
            }
            TextureAtlasSprite sprite = mc.func_147117_R().func_110572_b(ScreenHousingTextures.texture(source));
            if (sprite != mc.func_147117_R().func_174944_f()
                    && Math.abs(UnifiedTextureSprites.aspect(sprite) - wanted) < 0.025) {
                return ScreenHousingTextures.choiceAt(source);
            }
        }
        throw new IllegalStateException("Missing shape reference aspect " + wanted);
    }

    /**
     * Main texture for each page: page 1 uses `square`; pages 2 and 4 use `wide`; pages 3 and 6
     * use `portrait`; page 7 uses a fixed literal; pages 0 and 5 give 0.
     */
    private static int main(int page) {
        return page == 1 ? square : (page == 2 || page == 4) ? wide : (page == 3 || page == 6) ? portrait
                : page == 7 ? 1073746484 : 0;
    }

    /**
     * Side texture per page: page 4 uses `portrait`, 5 uses `wide`, 6 uses `square`, 7 uses a
     * fixed literal, and every other page gives -1.
     */
    private static int side(int page) {
        return page == 4 ? portrait : page == 5 ? wide : page == 6 ? square : page == 7
                ? 1073763960 : -1;
    }

    private static int[] faces() {
        return new int[] {0, square, wide, portrait, 2, 3};
    }

    /**
     * Builds the item block-entity tag for one case with the same page rules that `world` applies
     * through the tile setters. `SlabTileSides` is true only for layout 1, and the extra
     * `UnknownItemField` entry is carried along so the equality check in `item` covers a key the
     * tile setters never touch.
     */
    private static NBTTagCompound tag(int page, int layout, int tread, int roll) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74768_a("HousingTextureVersion", 1);
        t.func_74768_a("housingTexture", main(page));
        t.func_74768_a("SideTexture", side(page));
        t.func_74768_a("MainTextureLayout", layout);
        t.func_74757_a("SlabTileSides", layout == 1);
        t.func_74757_a("FaceTexturesEnabled", page == 5);
        // Only pages 5 and 6 carry real per-face textures; every other page gets six -1 entries.
        t.func_74783_a("FaceTextures", page == 5 || page == 6
                ? faces() : new int[] {-1, -1, -1, -1, -1, -1});
        t.func_74768_a("StairTread", tread);
        t.func_74768_a("StairRoll", roll);
        t.func_74778_a("UnknownItemField", "retained");
        return t;
    }

    /**
     * Gets the quads as JSON and fails on an empty model, on any sprite name containing
     * `missingno`, or on any non-finite point value.
     */
    private static JsonArray quads(IBakedModel model, IBlockState state) {
        JsonArray quads = BinaryControlReference.quads(model, state);
        need(quads.size() > 0, "empty model");
        for (JsonElement quad : quads) {
            JsonObject object = quad.getAsJsonObject();
            need(!object.get("sprite").getAsString().contains("missingno"), "missing texture " + object);
            for (JsonElement point : object.getAsJsonArray("points")) {
                for (JsonElement value : point.getAsJsonArray()) {
                    need(Double.isFinite(value.getAsDouble()), "nonfinite vertex/UV");
                }
            }
        }
        return quads;
    }

    private static void row(Writer writer, com.google.gson.Gson json, JsonObject row) throws IOException {
        json.toJson(row, writer);
        writer.write('\n');
    }

    /**
     * Writes one world row. It places the slab or stair state at `POS`, configures the tile with
     * the page's textures, layout, face textures and stair geometry, and then collects quads from
     * the model of the plain state rendered with its extended state.
     */
    private static void world(Minecraft mc, Writer writer, com.google.gson.Gson json, boolean slab,
            EnumFacing facing, boolean top, BlockStairs.EnumShape shape, int tread, int roll, int layout, int page)
            throws IOException {
        IBlockState clean = slab ? ModBlocks.PROGRAMMABLE_SLAB.func_176223_P()
                .func_177226_a(BlockAnimatedScreenSelector.FACING, facing)
                .func_177226_a(BlockProgrammableSlab.HALF, top ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM)
                : ModBlocks.PROGRAMMABLE_STAIRS.func_176223_P()
                .func_177226_a((IProperty) BlockStairs.field_176309_a, facing)
                .func_177226_a(BlockStairs.field_176308_b, top ? BlockStairs.EnumHalf.TOP : BlockStairs.EnumHalf.BOTTOM)
                .func_177226_a(BlockStairs.field_176310_M, shape);
        // Placing the block has to come first, because the tile is looked up at `POS` right after
        // it and has to be non-null.
        mc.field_71441_e.func_180501_a(POS, clean, 2);
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(POS);
        need(tile != null, "fixture chunk must be client-loaded");
        tile.setHousingTexture(main(page));
        tile.setSideTexture(side(page));
        tile.setMainTextureLayout(layout);
        tile.setFaceTextures(new FaceTextures(page == 5, page == 5 || page == 6
                ? faces() : new int[] {-1, -1, -1, -1, -1, -1}));
        tile.setStairGeometry(tread, roll);
        // Taken only after the tile setters have run, so any tile-derived data in the extended
        // state reflects this case.
        IBlockState extended = clean.func_177230_c().getExtendedState(clean, mc.field_71441_e, POS);
        IBakedModel model = mc.func_175602_ab().func_184389_a(clean);
        JsonObject row = new JsonObject();
        row.addProperty("kind", "world");
        // Example key: `slab/north/false/STRAIGHT/8/0/0/default` for a bottom north slab with
        // layout 0 on page 0.
        row.addProperty("key", (slab ? "slab" : "stairs") + "/" + facing.func_176610_l() + "/" + top
                + "/" + shape.name() + "/" + tread + "/" + roll + "/" + layout + "/" + PROFILES[page]);
        row.addProperty("main", main(page));
        row.addProperty("side", side(page));
        row.addProperty("facesEnabled", page == 5);
        row.add("faces", json.toJsonTree(page == 5 || page == 6
                ? faces() : new int[] {-1, -1, -1, -1, -1, -1}));
        row.add("quads", quads(model, extended));
        row(writer, json, row);
        worlds++;
    }

    /**
     * Writes one item row. It attaches `inputNBT` as `BlockEntityTag` when present, resolves the
     * item model with overrides against the current world and player, and records the quads plus
     * the nine GUI transform components. The copy taken before resolution must still equal the
     * stack afterwards, which proves that override resolution left the saved tag unchanged.
     */
    private static void item(Minecraft mc, Writer writer, com.google.gson.Gson json, boolean slab, String key,
            NBTTagCompound inputNBT) throws IOException {
        ItemStack stack = new ItemStack(slab ? ModBlocks.PROGRAMMABLE_SLAB : ModBlocks.PROGRAMMABLE_STAIRS);
        if (inputNBT != null) {
            stack.func_77983_a("BlockEntityTag", inputNBT);
        }
        ItemStack before = stack.func_77946_l();
        IBakedModel model = mc.func_175599_af().func_184393_a(stack, mc.field_71441_e, mc.field_71439_g);
        JsonObject row = new JsonObject();
        row.addProperty("kind", "item");
        row.addProperty("key", (slab ? "slab" : "stairs") + "/" + key);
        row.addProperty("nbt", inputNBT == null ? "<absent>" : inputNBT.toString());
        row.add("quads", quads(model, null));
        ItemTransformVec3f gui = model.func_177552_f().field_178354_e;
        JsonArray transform = new JsonArray();
        for (float component : new float[] {gui.field_178364_b.x, gui.field_178364_b.y, gui.field_178364_b.z,
                gui.field_178365_c.x, gui.field_178365_c.y, gui.field_178365_c.z,
                gui.field_178363_d.x, gui.field_178363_d.y, gui.field_178363_d.z}) {
            transform.add(component);
        }
        row.add("gui", transform);
        need(ItemStack.func_77989_b(before, stack), "item override changed saved payload");
        row(writer, json, row);
        items++;
    }

    /**
     * Starts from the page-4 tag with layout 0, tread 4 and roll 1, removes `MainTextureLayout`,
     * and then damages one field according to `mode`. An unknown mode throws.
     */
    private static net.minecraft.nbt.NBTTagCompound malformed(String mode) {
        net.minecraft.nbt.NBTTagCompound t = tag(4, 0, 4, 1);
        t.func_82580_o("MainTextureLayout");
        t.func_74757_a("SlabTileSides", false);
        if (mode.startsWith("layout-int")) {
            // Drops the 10-character `layout-int` prefix, so `layout-int-1` parses "-1" and
            // `layout-intMAX` maps to `Integer.MAX_VALUE`.
            String raw = mode.substring(10);
            t.func_74768_a("MainTextureLayout", raw.equals("MIN") ? Integer.MIN_VALUE
                    : raw.equals("MAX") ? Integer.MAX_VALUE : Integer.parseInt(raw));
        } else if (mode.equals("layout-byte")) t.func_74774_a("MainTextureLayout", (byte) 2);
        else if (mode.equals("layout-long")) t.func_74772_a("MainTextureLayout", 2L);
        else if (mode.equals("layout-float")) t.func_74776_a("MainTextureLayout", 2.0F);
        else if (mode.equals("layout-string")) t.func_74778_a("MainTextureLayout", "2");
        else if (mode.equals("sides-missing")) t.func_82580_o("SlabTileSides");
        else if (mode.equals("sides-byte0")) t.func_74757_a("SlabTileSides", false);
        else if (mode.equals("sides-byte1")) t.func_74757_a("SlabTileSides", true);
        else if (mode.equals("sides-int0")) t.func_74768_a("SlabTileSides", 0);
        else if (mode.equals("sides-int1")) t.func_74768_a("SlabTileSides", 1);
        else if (mode.equals("sides-string")) t.func_74778_a("SlabTileSides", "1");
        else if (mode.equals("side-byte")) t.func_74774_a("SideTexture", (byte) 3);
        else if (mode.equals("side-long")) t.func_74772_a("SideTexture", 3L);
        else if (mode.equals("side-string")) t.func_74778_a("SideTexture", "3");
        else if (mode.equals("main-byte")) t.func_74774_a("housingTexture", (byte) 3);
        else if (mode.equals("main-long")) t.func_74772_a("housingTexture", wide);
        else if (mode.equals("main-float")) t.func_74776_a("housingTexture", wide + 0.75F);
        else if (mode.equals("main-string")) t.func_74778_a("housingTexture", "3");
        else if (mode.equals("unversioned15")) {
            // Removes the version key and writes a raw main index of 15.
            t.func_82580_o("HousingTextureVersion");
            t.func_74768_a("housingTexture", 15);
        } else if (mode.equals("faces-short")) {
            t.func_74757_a("FaceTexturesEnabled", true);
            // Face textures are enabled, but the array has three entries instead of the six the
            // valid tags use.
            t.func_74783_a("FaceTextures", new int[] {1, 2, 3});
        }
        else throw new IllegalArgumentException(mode);
        return t;
    }

    /**
     * Order matters here. The three texture choices must be resolved before any rows, the rows
     * must be emitted in a fixed order for the hash to repeat, and the digest is read only after
     * the writer has closed.
     */
    static void run(Minecraft mc, File output) throws Exception {
        worlds = items = 0;
        square = ScreenHousingTextures.screenIndex("corp/ashiro_logo");
        wide = aspectChoice(mc, 2.0);
        portrait = aspectChoice(mc, 0.5);
        // Checked after both aspect searches, so a missing wide or portrait texture shows up first
        // as the `aspectChoice` exception.
        need(square > 0, "canonical square choice");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        com.google.gson.Gson json = new com.google.gson.Gson();
        // Only the exact string "true" turns on the file export; any other value or an absent
        // variable keeps the discard sink.
        boolean exportOptIn = "true".equals(System.getenv("VANDOR_LABS_SHAPE_TEXTURE_EXPORT"));
        // Without export, rows are only hashed and the bytes are discarded.
        OutputStream rawSink = exportOptIn
                ? new FileOutputStream(new File(output, "legacy-shape-textures.jsonl")) : new OutputStream() {
            @Override public void write(int value) {}
            @Override public void write(byte[] bytes, int offset, int length) {}
        };
        // Closing the writer at the end of the try flushes the buffered bytes into the digest, and
        // that close happens before `digest.digest()` is called.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new DigestOutputStream(rawSink, digest),
                StandardCharsets.UTF_8))) {
            JsonObject header = new JsonObject();
            header.addProperty("format", 1);
            header.addProperty("source", "Forge actual slab/stair world and item models");
            header.addProperty("square", square);
            header.addProperty("wide", wide);
            header.addProperty("portrait", portrait);
            row(writer, json, header);
            // Slabs: 6 facings × 2 halves × 3 layouts × 8 pages gives 288 rows, all with tread 8,
            // roll 0 and the STRAIGHT shape.
            for (EnumFacing facing : EnumFacing.values())
                for (boolean top : new boolean[] {false, true})
                    for (int layout = 0; layout < 3; layout++)
                        for (int page = 0; page < 8; page++)
                            world(mc, writer, json, true, facing, top, BlockStairs.EnumShape.STRAIGHT, 8, 0, layout, page);
            // Stairs with tread 4: 4 horizontal facings × 2 halves × 5 shapes × 3 rolls × 3
            // layouts × 8 pages gives 2880 rows.
            for (EnumFacing facing : EnumFacing.field_176754_o)
                for (boolean top : new boolean[] {false, true})
                    for (BlockStairs.EnumShape shape : BlockStairs.EnumShape.values())
                        for (int roll = 0; roll < 3; roll++)
                            for (int layout = 0; layout < 3; layout++)
                                for (int page = 0; page < 8; page++)
                                    world(mc, writer, json, false, facing, top, shape, 4, roll, layout, page);
            // Stairs with tread 8 and roll 0 over the same grid give 960 rows.
            for (EnumFacing facing : EnumFacing.field_176754_o)
                for (boolean top : new boolean[] {false, true})
                    for (BlockStairs.EnumShape shape : BlockStairs.EnumShape.values())
                        for (int layout = 0; layout < 3; layout++)
                            for (int page = 0; page < 8; page++)
                                world(mc, writer, json, false, facing, top, shape, 8, 0, layout, page);
            // Straight stairs with other tread and roll pairs on pages 1 to 3 only. Tread 4 is
            // already covered above, and skipping tread 8 with roll 0 avoids repeating the
            // straight-stair rows of the previous loop. That leaves 11 pairs, for 4 × 2 × 11 × 3 ×
            // 3 = 792 rows, and the world total comes to 4920.
            for (EnumFacing facing : EnumFacing.field_176754_o)
                for (boolean top : new boolean[] {false, true})
                    for (int tread : new int[] {1, 2, 8, 16})
                        for (int roll = 0; roll < 3; roll++) {
                            if (tread == 8 && roll == 0) continue;
                            for (int layout = 0; layout < 3; layout++)
                                for (int page = 1; page <= 3; page++)
                                    world(mc, writer, json, false, facing, top, BlockStairs.EnumShape.STRAIGHT, tread, roll, layout, page);
                        }
            // For each block type the items are: no tag, an empty tag, the valid tags, and the 26
            // malformed modes. Slabs get 2 + 24 + 26 = 52 rows and stairs get 2 + 360 + 26 = 388,
            // for 440 in all.
            for (boolean slab : new boolean[] {true, false}) {
                item(mc, writer, json, slab, "no-tag", null);
                item(mc, writer, json, slab, "empty-tag", new net.minecraft.nbt.NBTTagCompound());
                for (int tread : TREADS) {
                    // Slab items use only tread 8 with roll 0.
                    if (slab && tread != 8) continue;
                    for (int roll = 0; roll < (slab ? 1 : 3); roll++)
                        for (int layout = 0; layout < 3; layout++)
                            for (int page = 0; page < 8; page++)
                                item(mc, writer, json, slab, tread + "/" + roll + "/" + layout + "/" + PROFILES[page], tag(page, layout, tread, roll));
                }
                for (String mode : new String[] {"layout-intMIN", "layout-int-1", "layout-int0", "layout-int1",
                        "layout-int2", "layout-int3", "layout-intMAX", "layout-byte", "layout-long", "layout-float", "layout-string",
                        "sides-missing", "sides-byte0", "sides-byte1", "sides-int0", "sides-int1", "sides-string",
                        "side-byte", "side-long", "side-string", "main-byte", "main-long", "main-float",
                        "main-string", "unversioned15", "faces-short"}) {
                    item(mc, writer, json, slab, mode, malformed(mode));
                }
            }
        } finally {
            // Runs even when a check throws partway through, so the fixture tile at `POS` is
            // always removed.
            mc.field_71441_e.func_175698_g(POS);
        }
        // The totals come from the loop bounds above, so changing any loop also requires changing
        // these numbers and the expected hash.
        need(worlds == 4920 && items == 440, "bounded reference coverage " + worlds + "/" + items);
        StringBuilder hex = new StringBuilder();
        // Builds a lowercase two-digit hex string from the digest bytes, masking each byte with
        // `0xFF` so negative bytes print correctly.
        for (byte value : digest.digest()) hex.append(String.format("%02x", value & 0xFF));
        String expected = System.getenv("VANDOR_LABS_SHAPE_TEXTURE_EXPECTED_HASH");
        // When the expected-hash variable is absent, the comparison is skipped and only the
        // computed hash is printed.
        need(expected == null || expected.equals(hex.toString()), "actual emitted/item reference changed " + hex);
        System.out.println("[evmevel][reprolab] shape-texture-reference PASS world=" + worlds + " items=" + items
                + " SHA256=" + hex + " square=" + square + " wide=" + wide + " portrait=" + portrait
                + " actual UVs/materials/transforms and retained inputNBT");
    }

    private ShapeTextureRuntimeChecks() {}
}

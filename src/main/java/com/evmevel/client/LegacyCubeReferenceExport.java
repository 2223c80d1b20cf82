/*
 * Builds a JSON reference of how the programmable housing block renders, as placed blocks and as
 * items, and writes it to legacy-cube-reference.json in the given directory. run first fills the
 * shared MATERIALS and SOURCES maps from ScreenHousingTextures, because quads reads them for every
 * quad it serializes. It then picks square, wide and portrait artwork choices and places
 * single-block and 2x3 joined structures in VehicleWorld views, which worldRow reads for models
 * and extended state. Configured item stacks go through item, and both paths share quads for UV
 * normalization. need aborts the export when artwork is missing, a case count is off, or an item
 * model altered its stack's NBT.
 */
package com.evmevel.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.HousingFaceLayouts;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.ProgrammableHousingState;
import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.property.IExtendedBlockState;

final class LegacyCubeReferenceExport {
    /**
     * Both maps are keyed by sprite texture name. putIfAbsent in run keeps the first index that
     * maps to a texture, and quads falls back to the sprite name itself for any texture not listed
     * here.
     */
    private static final Map<String,String> MATERIALS = new HashMap<>(), SOURCES = new HashMap<>();
    /**
     * The null bucket fetches the model's general (unculled) quads, and the six facings fetch the
     * culled quads for each side, so quads reports every bucket separately.
     */
    private static final EnumFacing[] BUCKETS = {null,EnumFacing.DOWN,EnumFacing.UP,EnumFacing.NORTH,EnumFacing.SOUTH,EnumFacing.WEST,EnumFacing.EAST};
    private LegacyCubeReferenceExport() {}

    static void run(Minecraft mc, File output) throws IOException {
        JoinedHousingRuntimeChecks.run(mc);
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
            String texture = ScreenHousingTextures.texture(i);
            // The material name is the ID of the canonical choice for index i, so several indices
            // sharing one texture resolve to the same material.
            MATERIALS.putIfAbsent(texture, ScreenHousingTextures.IDS[ScreenHousingTextures.localIndex(ScreenHousingTextures.canonicalChoice(i))]);
            JsonObject def = ScreenHousingTextures.entry(i);
            if (def != null && def.has("source")) SOURCES.putIfAbsent(texture, def.get("source").getAsString());
        }
        // Square artwork is looked up by name and must be positive to pass need below; wide and
        // portrait fail inside aspectChoice instead.
        int square = ScreenHousingTextures.screenIndex("corp/ashiro_logo"); // authored square artwork
        int wide = aspectChoice(mc, 2.0);
        int portrait = aspectChoice(mc, 0.5);
        need(square > 0, "square reference artwork");
        JsonObject root = new JsonObject();
        root.addProperty("format", 1);
        root.addProperty("target", "forge-1.12.2");
        root.addProperty("uvSpace", "authored-content normalized against actual sprite getMin/Max; atlas padding excluded");
        JsonObject choices = new JsonObject();
        choices.addProperty("default", 0); choices.addProperty("square", square);
        choices.addProperty("wide", wide); choices.addProperty("portrait", portrait);
        root.add("choices", choices);

        JsonArray world = new JsonArray(), items = new JsonArray();
        BlockPos origin = new BlockPos(15, 10, 15);
        // Parallel to profiles: "overrides" and "dormant" both use main 0 and store explicit face
        // textures 1 to 6, but only "overrides" (p == 4) enables them, while the first four
        // profiles store no face textures at all.
        int[] mains = {0,square,wide,portrait,0,0};
        String[] profiles = {"default","square","wide","portrait","overrides","dormant"};
        // 6 facings × 3 layouts × 6 profiles gives the 108 single-block rows.
        for (EnumFacing facing : EnumFacing.values()) for (int layout = 0; layout < 3; layout++)
            for (int p = 0; p < profiles.length; p++) {
                IBlockState state = ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P().func_177226_a(BlockAnimatedScreenSelector.FACING, facing);
                TileEntityAnimatedScreenSelector te = tile(origin, mains[p], layout, p == 4, p >= 4);
                // Each single case gets its own one-cell view, with the tile serialized to NBT as
                // that cell's data.
                VehicleWorld view = view(mc, Collections.singletonList(new VehicleStructure.Cell(origin, state, te.func_189515_b(new NBTTagCompound()))));
                JsonObject row = worldRow(mc, view, state, origin, "single/" + facing.func_176745_a() + "/" + layout + "/" + profiles[p]);
                row.addProperty("facing", facing.func_176745_a()); row.addProperty("layout", layout);
                row.addProperty("profile", profiles[p]); row.addProperty("main", mains[p]); row.addProperty("facesEnabled", p == 4);
                row.add("faceChoices", numbers(new int[]{1,2,3,4,5,6}));
                world.add(row);
            }
        int[] joinedMains = {square,wide,portrait}; String[] joinedNames = {"square","wide","portrait"};
        // 6 surfaces × 3 layouts × 3 mains × 6 members gives 324 joined rows; with the 108 single
        // rows that is the 432 checked later.
        for (EnumFacing surface : EnumFacing.values()) for (int layout = 0; layout < 3; layout++)
            for (int m = 0; m < joinedMains.length; m++) {
                // The grid lies in the surface's plane: for WEST or EAST the width runs SOUTH,
                // otherwise EAST; height runs UP except for UP or DOWN, where it runs SOUTH. For
                // NORTH this is a wall 2 wide and 3 high, and for UP a flat 2 by 3 slab.
                EnumFacing widthAxis = surface.func_176740_k() == EnumFacing.Axis.X ? EnumFacing.SOUTH : EnumFacing.EAST;
                EnumFacing heightAxis = surface.func_176740_k() == EnumFacing.Axis.Y ? EnumFacing.SOUTH : EnumFacing.UP;
                // Every joined member keeps FACING NORTH; only the grid's plane changes with the
                // surface.
                IBlockState state = ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P().func_177226_a(BlockAnimatedScreenSelector.FACING, EnumFacing.NORTH);
                List<VehicleStructure.Cell> cells = new ArrayList<>();
                // Members are added row by row, so member index i = y * 2 + x; member 3 is x = 1,
                // y = 1.
                for (int y = 0; y < 3; y++) for (int x = 0; x < 2; x++) {
                    BlockPos pos = origin.func_177967_a(widthAxis, x).func_177967_a(heightAxis, y);
                    cells.add(new VehicleStructure.Cell(pos, state, tile(pos, joinedMains[m], layout, false, false).func_189515_b(new NBTTagCompound())));
                }
                // All six cells share one view, so each member's extended state is computed with
                // its neighbours present.
                VehicleWorld view = view(mc, cells);
                for (int i = 0; i < cells.size(); i++) {
                    BlockPos pos = cells.get(i).pos;
                    JsonObject row = worldRow(mc, view, state, pos, "joined/" + surface.func_176745_a() + "/" + layout + "/" + joinedNames[m] + "/" + i);
                    row.addProperty("surfaceFace", surface.func_176745_a()); row.addProperty("facing", EnumFacing.NORTH.func_176745_a());
                    row.addProperty("layout", layout); row.addProperty("profile", joinedNames[m]); row.addProperty("main", joinedMains[m]);
                    row.addProperty("member", i); row.add("position", numbers(new int[]{pos.func_177958_n(),pos.func_177956_o(),pos.func_177952_p()}));
                    row.add("origin", numbers(new int[]{origin.func_177958_n(),origin.func_177956_o(),origin.func_177952_p()}));
                    row.add("group", numbers(new int[]{2,3}));
                    world.add(row);
                }
            }
        // The unconfigured stack carries no NBT, so it is recorded with layout -1 and an empty nbt
        // string.
        items.add(item(mc, "default", new ItemStack(ModBlocks.PROGRAMMABLE_BLOCK), 0, -1, false, false));
        // Main 15 with layout 1 and no HousingTextureVersion tag, unlike the 18 versioned stacks
        // below.
        items.add(item(mc, "unversioned15", configured(15, 1, false, false), 15, 1, false, false));
        // 3 mains × 3 layouts × 2 face flags gives 18 stacks, which with the two above makes 20.
        for (int m = 0; m < joinedMains.length; m++) for (int layout = 0; layout < 3; layout++)
            for (boolean faces : new boolean[]{false,true})
                items.add(item(mc, joinedNames[m] + "/" + layout + "/" + faces, configured(joinedMains[m], layout, faces, true), joinedMains[m], layout, faces, true));
        need(world.size() == 432 && items.size() == 20, "bounded case coverage");
        root.add("world", world); root.add("items", items);
        // Compact JSON in UTF-8; an existing file of the same name is overwritten.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(output, "legacy-cube-reference.json")), StandardCharsets.UTF_8)) { new Gson().toJson(root, out); }
        System.out.println("[evmevel][reprolab] cube-reference-export PASS world=432 single=108 joined=324 items=20 actual-models content-UVs transforms unchanged-NBT");
    }

    /**
     * Scans in texture-index order and returns choiceAt(i), not i. Textures the atlas resolves to
     * its missing sprite are skipped. With a tolerance of 0.025, a target of 2.0 accepts an aspect
     * of 1.98 but rejects 1.97.
     */
    private static int aspectChoice(Minecraft mc, double aspect) {
        // First visible general or display artwork whose loaded sprite is within tolerance of the aspect.
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) if (ScreenHousingTextures.visible(i)
                    && (HousingTextureList.generalTexture(i) || HousingTextureList.displayTexture(i))) {
            TextureAtlasSprite s = mc.func_147117_R().func_110572_b(ScreenHousingTextures.texture(i));
            if (s != mc.func_147117_R().func_174944_f() && Math.abs(UnifiedTextureSprites.aspect(s) - aspect) < 0.025)
                return ScreenHousingTextures.choiceAt(i);
        }
        throw new IllegalStateException("Missing visible cube artwork aspect " + aspect);
    }
    /**
     * When explicitFaces is false no FaceTextures are set and the tile keeps its own default;
     * faces only sets the enabled flag of the explicit set.
     */
    private static TileEntityAnimatedScreenSelector tile(BlockPos pos, int main, int layout, boolean faces, boolean explicitFaces) {
        TileEntityAnimatedScreenSelector te = new TileEntityAnimatedScreenSelector(); te.func_174878_a(pos);
        te.setHousingTexture(main); te.setMainTextureLayout(layout);
        if (explicitFaces) te.setFaceTextures(new FaceTextures(faces, new int[]{1,2,3,4,5,6}));
        return te;
    }
    private static VehicleWorld view(Minecraft mc, List<VehicleStructure.Cell> cells) { return new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells)); }
    /**
     * The model is looked up from the plain base state, but its quads are drawn with the extended
     * state computed for pos inside the view. The cast assumes getExtendedState returns an
     * IExtendedBlockState. With no JOINED value the planes object stays empty; otherwise each face
     * with a plane is keyed by its index and holds min and size triples.
     */
    private static JsonObject worldRow(Minecraft mc, VehicleWorld view, IBlockState base, BlockPos pos, String key) {
        IBakedModel model = mc.func_175602_ab().func_184389_a(base);
        IBlockState state = base.func_177230_c().getExtendedState(base, view, pos);
        JsonObject row = new JsonObject(); row.addProperty("key", key); row.addProperty("ao", model.func_177555_b());
        row.addProperty("modelClass", model.getClass().getName()); row.add("quads", quads(model, state));
        IExtendedBlockState ext = (IExtendedBlockState)state;
        row.addProperty("visible", (Number)ext.getValue(ProgrammableHousingState.VISIBLE));
        JsonObject planes = new JsonObject();
        HousingFaceLayouts faces = (HousingFaceLayouts)ext.getValue(ProgrammableHousingState.JOINED);
        if (faces != null) for (EnumFacing face : EnumFacing.values()) {
            HousingFaceLayouts.Plane plane = faces.face(face);
            if (plane != null) {
                JsonObject value = new JsonObject(); value.add("min", numbers(new int[]{plane.min(0),plane.min(1),plane.min(2)}));
                value.add("size", numbers(new int[]{plane.size(0),plane.size(1),plane.size(2)}));
                planes.add(Integer.toString(face.func_176745_a()), value);
            }
        }
        row.add("planes", planes); return row;
    }
    /**
     * Besides the housing fields, the BlockEntityTag carries an opaque marker string and a nested
     * compound, giving item a payload whose preservation it can check.
     */
    private static ItemStack configured(int main, int layout, boolean faces, boolean declareVersion) {
        ItemStack stack = new ItemStack(ModBlocks.PROGRAMMABLE_BLOCK); NBTTagCompound data = new NBTTagCompound();
        data.func_74768_a("housingTexture", main); if (declareVersion) data.func_74768_a("HousingTextureVersion", 1);
        data.func_74768_a("MainTextureLayout", layout); data.func_74757_a("FaceTexturesEnabled", faces);
        data.func_74783_a("FaceTextures", new int[]{1,2,3,4,5,6});
        data.func_74778_a("OpaquePreviewMarker", "retained"); NBTTagCompound nested = new NBTTagCompound(); nested.func_74768_a("Nested", 42);
        data.func_74782_a("OpaquePreviewData", nested); stack.func_77983_a("BlockEntityTag", data); return stack;
    }
    /**
     * The tag is copied before the model is resolved for the current world and player, then
     * compared with the stack's tag afterwards; any change throws. A stack with no tag gives null
     * before and an empty nbt string.
     */
    private static JsonObject item(Minecraft mc, String key, ItemStack stack, int main, int layout, boolean faces, boolean declared) {
        NBTTagCompound before = stack.func_77942_o() ? stack.func_77978_p().func_74737_b() : null;
        IBakedModel model = mc.func_175599_af().func_184393_a(stack, mc.field_71441_e, mc.field_71439_g);
        JsonObject row = new JsonObject(); row.addProperty("key", key); row.addProperty("main", main); row.addProperty("layout", layout);
        row.addProperty("faces", faces); row.addProperty("versioned", declared); row.addProperty("ao", model.func_177555_b());
        row.addProperty("gui3d", model.func_177556_c()); row.addProperty("modelClass", model.getClass().getName());
        row.addProperty("nbt", before == null ? "" : before.toString());
        ItemTransformVec3f gui = model.func_177552_f().func_181688_b(ItemCameraTransforms.TransformType.GUI);
        JsonArray transform = new JsonArray();
        // Nine floats: the GUI transform's three vectors in field order, each as x, y, z.
        for (double value : new double[]{gui.field_178364_b.x,gui.field_178364_b.y,gui.field_178364_b.z,gui.field_178365_c.x,gui.field_178365_c.y,gui.field_178365_c.z,gui.field_178363_d.x,gui.field_178363_d.y,gui.field_178363_d.z}) transform.add(value);
        row.add("gui", transform); row.add("quads", quads(model, null));
        need(Objects.equals(before, stack.func_77978_p()), "item overrides changed payload " + key);
        row.addProperty("payloadUnchanged", true); return row;
    }
    /**
     * Each vertex's words are read as position in 0 to 2, packed color in 3 and UV in 4 and 5,
     * with stride derived from the quad's length over four vertices. UVs are rescaled to the
     * sprite's own bounds: with minU 0.25, maxU 0.5 and a raw u of 0.375 the stored u is 0.5.
     */
    private static JsonArray quads(IBakedModel model, IBlockState state) {
        JsonArray out = new JsonArray();
        // A fixed random seed of 0 keeps model variant selection repeatable between runs.
        for (EnumFacing bucket : BUCKETS) for (BakedQuad quad : model.func_188616_a(state, bucket, 0L)) {
            TextureAtlasSprite sprite = quad.func_187508_a(); JsonObject row = new JsonObject();
            row.addProperty("bucket", bucket == null ? -1 : bucket.func_176745_a()); row.addProperty("face", quad.func_178210_d().func_176745_a());
            row.addProperty("shade", quad.shouldApplyDiffuseLighting()); row.addProperty("tint", quad.func_178211_c());
            row.addProperty("sprite", sprite.func_94215_i()); row.addProperty("material", MATERIALS.getOrDefault(sprite.func_94215_i(), sprite.func_94215_i()));
            row.addProperty("source", SOURCES.getOrDefault(sprite.func_94215_i(), sprite.func_94215_i()));
            row.addProperty("aspect", UnifiedTextureSprites.aspect(sprite));
            row.addProperty("contentWidth", UnifiedTextureSprites.contentWidth(sprite));
            row.addProperty("contentHeight", UnifiedTextureSprites.contentHeight(sprite));
            row.addProperty("atlasCanvasWidth", sprite.func_94211_a());
            row.addProperty("atlasCanvasHeight", sprite.func_94216_b());
            JsonArray vertices = new JsonArray(), colors = new JsonArray(); int[] words = quad.func_178209_a(); int stride = words.length/4;
            for (int vertex = 0; vertex < 4; vertex++) {
                int offset = vertex * stride; JsonArray v = new JsonArray();
                for (int k = 0; k < 3; k++) v.add(Float.intBitsToFloat(words[offset + k]));
                float u = (Float.intBitsToFloat(words[offset + 4]) - sprite.func_94209_e()) / (sprite.func_94212_f() - sprite.func_94209_e());
                float vv = (Float.intBitsToFloat(words[offset + 5]) - sprite.func_94206_g()) / (sprite.func_94210_h() - sprite.func_94206_g());
                v.add(u); v.add(vv); vertices.add(v); colors.add(words[offset + 3]);
            }
            row.add("vertices", vertices); row.add("colors", colors); out.add(row);
        }
        return out;
    }
    private static JsonArray numbers(int[] values) { JsonArray out = new JsonArray(); for (int value : values) out.add(value); return out; }
    /**
     * Every check failure is an IllegalStateException prefixed with "Cube reference: ".
     */
    private static void need(boolean condition, String message) { if (!condition) throw new IllegalStateException("Cube reference: " + message); }
}

/*
 * Loads cockpit rigs from JSON, checks them, and bakes their OBJ models for the renderer. install
 * puts the singleton on the Forge event bus. On a block-atlas stitch, beforeStitch reads each rig
 * in IDS, loads each distinct model once into RAW and registers its textures. On the next model
 * bake, afterBake turns each RAW entry into BAKED. The baked overloads then return the plain model
 * or a derived variant (skinned, height-remapped or lit) from the bounded SKINS cache, which every
 * bake empties. All state is static, so the order is install, stitch, bake, then lookups.
 */
package com.evmevel.client.cockpits;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.evmevel.cockpit.CockpitData;
import com.evmevel.tiles.ScreenHousingTextures;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.resources.IResource;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.client.model.IModel;
import net.minecraftforge.client.model.ModelLoaderRegistry;
import net.minecraftforge.client.model.obj.OBJLoader;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Owns the data-driven cockpit rig registry and baked model cache.
 */
@SideOnly(Side.CLIENT)
public final class CockpitModels {

    /**
     * Namespace for the rig JSON paths, and the domain handed to the OBJ loader in install.
     */
    public static final String DOMAIN = "evmevel";
    /**
     * Each entry names a cockpits/<id>/rig.json file that beforeStitch must find; if one is
     * missing or invalid, the stitch fails with an exception.
     */
    private static final String[] IDS = {"cockpit", "cockpit_single", "chair_siderests", "yoke_screen"};
    private static final CockpitModels INSTANCE = new CockpitModels();
    private static final Gson GSON = new Gson();
    /**
     * Keyed by the IDS entry and refilled on every block-atlas stitch.
     */
    private static final Map<String, Rig> RIGS = new LinkedHashMap<>();
    /**
     * Unbaked models shared by all rigs, with one entry per distinct model location even when
     * several rigs use it.
     */
    private static final Map<ResourceLocation, IModel> RAW = new LinkedHashMap<>();
    private static final Map<ResourceLocation, IBakedModel> BAKED = new LinkedHashMap<>();
    /** Access-ordered cache that keeps at most 64 models. */
    private static final Map<String, IBakedModel> SKINS =
            new LinkedHashMap<String, IBakedModel>(16, 0.75f, true) {
                // With access order the eldest entry is the one read or written longest ago, so
                // adding a 65th key drops whichever variant went unused longest.
                @Override protected boolean removeEldestEntry(Map.Entry<String, IBakedModel> e) {
                    return size() > 64;
                }
            };
    private static boolean installed;

    private CockpitModels() { }

    public static void install() {
        // The body runs once, so later calls never register the handler twice.
        if (installed) return;
        OBJLoader.INSTANCE.addDomain(DOMAIN);
        MinecraftForge.EVENT_BUS.register(INSTANCE);
        installed = true;
    }

    /**
     * True only after afterBake has baked at least one model; beforeStitch empties BAKED, so this
     * reads false from a stitch until the next bake.
     */
    public static boolean ready() { return !BAKED.isEmpty(); }
    public static Rig rig(String id) {
        Rig rig = RIGS.get(id);
        // Ids outside IDS, or any id before the first stitch, end here.
        if (rig == null) throw new IllegalArgumentException("Unknown/unloaded cockpit: " + id);
        return rig;
    }
    public static IBakedModel baked(ResourceLocation id) {
        IBakedModel model = BAKED.get(id);
        if (model == null) throw new IllegalStateException("Cockpit model is not baked: " + id);
        return model;
    }

    /**
     * Bakes the raw model with its {@code #sidewall} texture replaced by the
     * screen housing texture for the given skin. A negative skin returns the
     * plain baked model.
     */
    public static IBakedModel baked(ResourceLocation id, int skin) {
        if (skin < 0) return baked(id);
        // For example, skin 2 of "evmevel:a" gets the key "evmevel:a/2".
        String key = id + "/" + skin;
        // The sidewall retexture and bake run only on a cache miss, and the bake resolves sprites
        // from the block atlas by name, as afterBake does.
        return SKINS.computeIfAbsent(key, k -> {
            String texture = ScreenHousingTextures.fullTexture(skin);
            IModel raw = RAW.get(id).retexture(ImmutableMap.of("#sidewall", texture));
            return raw.bake(raw.getDefaultState(), DefaultVertexFormats.field_176599_b,
                    tex -> Minecraft.func_71410_x().func_147117_R().func_110572_b(tex.toString()));
        });
    }

    /**
     * Height 3 passes the skinned model through untouched; any other height
     * remaps every vertex Y through {@link CockpitData#chairY}.
     */
    public static IBakedModel baked(ResourceLocation id, int skin, int height) {
        if (height == 3) return baked(id, skin);
        // Negative skins still build a key here, e.g. "height/evmevel:a/-1/2", which wraps the
        // plain baked model.
        String key = "height/" + id + "/" + skin + "/" + height;
        IBakedModel found = SKINS.get(key);
        if (found == null) {
            // The wrapped model comes through baked(id, skin), which can itself add or evict a
            // SKINS entry.
            found = new HeightModel(baked(id, skin), height);
            SKINS.put(key, found);
        }
        return found;
    }

    /**
     * A control part in its lit pose: the amber knob artwork is drawn with the cyan control
     * artwork instead. Off returns the skinned model untouched.
     */
    public static IBakedModel baked(ResourceLocation id, int skin, boolean on) {
        if (!on) return baked(id, skin);
        String key = "lit/" + id + "/" + skin;
        IBakedModel found = SKINS.get(key);
        if (found == null) {
            // Both sprites are looked up in the block atlas; beforeStitch registers KNOB_ON there
            // explicitly.
            net.minecraft.client.renderer.texture.TextureMap atlas = Minecraft.func_71410_x().func_147117_R();
            found = new LitModel(baked(id, skin), atlas.func_110572_b(KNOB_OFF), atlas.func_110572_b(KNOB_ON));
            SKINS.put(key, found);
        }
        return found;
    }

    private static final String KNOB_OFF = "evmevel:models/cockpits/amber";
    private static final String KNOB_ON = "evmevel:blocks/thruster_controls/32px/cyan";

    /** Copy of a baked model with the off knob's quads moved onto the lit knob sprite. */
    private static final class LitModel implements IBakedModel {
        final IBakedModel source;
        final Map<EnumFacing, List<BakedQuad>> sides = new EnumMap<>(EnumFacing.class);
        final List<BakedQuad> general;

        /**
         * The general list and each face's list are converted once here, so later quad requests
         * just return the stored lists.
         */
        LitModel(IBakedModel source, TextureAtlasSprite off, TextureAtlasSprite on) {
            this.source = source;
            general = light(source.func_188616_a(null, null, 0L), off, on);
            for (EnumFacing side : EnumFacing.values())
                sides.put(side, light(source.func_188616_a(null, side, 0L), off, on));
        }

        private static List<BakedQuad> light(List<BakedQuad> source, TextureAtlasSprite off, TextureAtlasSprite on) {
            List<BakedQuad> result = new ArrayList<>();
            for (BakedQuad quad : source) {
                net.minecraft.client.renderer.vertex.VertexFormat format = quad.getFormat();
                // Quads on any other sprite, or whose format fails the func_177347_a(0) check, are
                // shared unchanged.
                if (!KNOB_OFF.equals(quad.func_187508_a().func_94215_i()) || !format.func_177347_a(0)) {
                    result.add(quad);
                    continue;
                }
                // The clone leaves the source model's quads on their amber coordinates.
                int[] data = quad.func_178209_a().clone();
                // A quad holds four vertices of stride ints each, e.g. 28 ints give stride 7; the
                // format offset divided by 4 gives the U slot, with V in the next slot.
                int stride = data.length / 4, uv = format.func_177344_b(0) / 4;
                for (int vertex = 0; vertex < 4; vertex++) {
                    int u = vertex * stride + uv, v = u + 1;
                    // Each U and V is mapped through the off sprite and then the on sprite, moving
                    // the point from the amber artwork onto the cyan artwork.
                    data[u] = Float.floatToRawIntBits(on.func_94214_a(off.func_188537_a(Float.intBitsToFloat(data[u]))));
                    data[v] = Float.floatToRawIntBits(on.func_94207_b(off.func_188536_b(Float.intBitsToFloat(data[v]))));
                }
                // The new quad names the on sprite so its texture matches its remapped
                // coordinates.
                result.add(new BakedQuad(data, quad.func_178211_c(), quad.func_178210_d(), on,
                        quad.shouldApplyDiffuseLighting(), format));
            }
            return result;
        }

        @Override public List<BakedQuad> func_188616_a(IBlockState s, EnumFacing f, long r) {
            // The EnumMap holds a list for every facing, so no face returns null.
            return f == null ? general : sides.get(f);
        }
        @Override public boolean func_177555_b() { return source.func_177555_b(); }
        @Override public boolean func_177556_c() { return source.func_177556_c(); }
        @Override public boolean func_188618_c() { return false; }
        @Override public TextureAtlasSprite func_177554_e() { return source.func_177554_e(); }
        @Override public ItemCameraTransforms func_177552_f() { return source.func_177552_f(); }
        @Override public ItemOverrideList func_188617_f() { return source.func_188617_f(); }
    }

    /** Copy of a baked model with its vertex heights remapped for one height. */
    private static final class HeightModel implements IBakedModel {
        final IBakedModel source;
        final Map<EnumFacing, List<BakedQuad>> sides = new EnumMap<>(EnumFacing.class);
        final List<BakedQuad> general;

        /**
         * Like LitModel, the conversion runs once for the general list and every face.
         */
        HeightModel(IBakedModel source, int height) {
            this.source = source;
            general = lower(source.func_188616_a(null, null, 0L), height);
            for (EnumFacing side : EnumFacing.values())
                sides.put(side, lower(source.func_188616_a(null, side, 0L), height));
        }

        private static List<BakedQuad> lower(List<BakedQuad> source, int height) {
            List<BakedQuad> result = new ArrayList<>();
            for (BakedQuad quad : source) {
                // The clone keeps the source quads at their original heights.
                int[] data = quad.func_178209_a().clone();
                int stride = data.length / 4;
                for (int vertex = 0; vertex < 4; vertex++) {
                    // Y is the second int of each vertex; with 28 ints per quad, vertex 2's Y sits
                    // at 2 * 7 + 1 = 15.
                    int yIndex = vertex * stride + 1;
                    data[yIndex] = Float.floatToRawIntBits((float) CockpitData.chairY(
                            Float.intBitsToFloat(data[yIndex]), height));
                }
                // Only positions change; sprite, format and the other quad settings are carried
                // over.
                result.add(new BakedQuad(data, quad.func_178211_c(), quad.func_178210_d(),
                        quad.func_187508_a(), quad.shouldApplyDiffuseLighting(), quad.getFormat()));
            }
            return result;
        }

        @Override public List<BakedQuad> func_188616_a(IBlockState s, EnumFacing f, long r) {
            return f == null ? general : sides.get(f);
        }
        @Override public boolean func_177555_b() { return source.func_177555_b(); }
        @Override public boolean func_177556_c() { return source.func_177556_c(); }
        @Override public boolean func_188618_c() { return false; }
        @Override public TextureAtlasSprite func_177554_e() { return source.func_177554_e(); }
        @Override public ItemCameraTransforms func_177552_f() { return source.func_177552_f(); }
        @Override public ItemOverrideList func_188617_f() { return source.func_188617_f(); }
    }

    /** Loads every rig and registers its model textures with the block atlas. */
    @SubscribeEvent
    public void beforeStitch(TextureStitchEvent.Pre event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Stitches of any other atlas are ignored.
        if (event.getMap() != mc.func_147117_R()) return;
        // Clearing first makes a reload replace the old rigs rather than merge with them; an empty
        // BAKED also makes ready() false until afterBake.
        RIGS.clear();
        RAW.clear();
        BAKED.clear();
        for (String id : IDS) {
            ResourceLocation rigLocation = new ResourceLocation(DOMAIN, "cockpits/" + id + "/rig.json");
            try (IResource resource = mc.func_110442_L().func_110536_a(rigLocation);
                    Reader reader = new InputStreamReader(resource.func_110527_b(), StandardCharsets.UTF_8)) {
                Rig rig = GSON.fromJson(reader, Rig.class);
                // Gson yields null for an empty file, which would otherwise fail later in prepare.
                if (rig == null) throw new IllegalArgumentException("Empty rig");
                rig.prepare(id);
                RIGS.put(id, rig);
                for (ResourceLocation model : rig.allModels()) {
                    // Models shared between rigs are loaded and registered once.
                    if (RAW.containsKey(model)) continue;
                    IModel raw = ModelLoaderRegistry.getModel(model);
                    RAW.put(model, raw);
                    // Registering every texture before the stitch lets the later bake find each
                    // sprite in the atlas.
                    for (ResourceLocation texture : raw.getTextures()) event.getMap().func_174942_a(texture);
                }
            } catch (Exception e) {
                // Any read, parse or check failure aborts the whole stitch, with the rig location
                // in the message.
                throw new IllegalStateException("Unable to load cockpit rig " + rigLocation, e);
            }
        }
        // The lit knob artwork of baked(id, skin, on).
        event.getMap().func_174942_a(new ResourceLocation(KNOB_ON));
    }

    @SubscribeEvent
    public void afterBake(ModelBakeEvent event) {
        // SKINS is emptied too because every derived variant wraps or rebakes against the previous
        // bake.
        BAKED.clear();
        SKINS.clear();
        Minecraft mc = Minecraft.func_71410_x();
        for (Map.Entry<ResourceLocation, IModel> model : RAW.entrySet()) {
            IModel raw = model.getValue();
            BAKED.put(model.getKey(), raw.bake(raw.getDefaultState(), DefaultVertexFormats.field_176599_b,
                    tex -> mc.func_147117_R().func_110572_b(tex.toString())));
        }
    }

    /**
     * Gson fills the public fields from rig.json by name; it skips the transient fields, which
     * prepare derives afterwards.
     */
    public static final class Rig {
        public int schema_version;
        public String id;
        public int units_per_block;
        public String static_model;
        public Map<String, String> poses = new LinkedHashMap<>();
        public double[] render_bounds_blocks;
        public List<Part> parts = new ArrayList<>();
        public transient ResourceLocation staticResource;
        public transient Map<String, ResourceLocation> poseResources;

        private void prepare(String expectedId) {
            // Only schema 1 at 16 units per block is accepted, and the file's id must match the
            // folder it was loaded from.
            if (schema_version != 1 || units_per_block != 16 || !expectedId.equals(id))
                throw new IllegalArgumentException("Unexpected rig schema or ID");
            // Bounds hold min x, y, z at indices 0 to 2 and max x, y, z at 3 to 5; [0, 0, 0, 2, 1,
            // 1] passes, but a min equal to its max fails.
            checkVector(render_bounds_blocks, 6, "render_bounds_blocks");
            for (int i = 0; i < 3; i++)
                if (render_bounds_blocks[i] >= render_bounds_blocks[i + 3])
                    throw new IllegalArgumentException("Empty render bounds");
            staticResource = new ResourceLocation(static_model);
            poseResources = new LinkedHashMap<>();
            for (Map.Entry<String, String> pose : poses.entrySet())
                poseResources.put(pose.getKey(), new ResourceLocation(pose.getValue()));
            Set<String> names = new LinkedHashSet<>();
            for (Part part : parts) {
                // Set.add returns false on a repeat, so a second part with the same id is rejected
                // here.
                if (part.id == null || !names.add(part.id))
                    throw new IllegalArgumentException("Missing/duplicate part ID");
                part.prepare();
            }
        }

        /**
         * The set drops duplicates and keeps the static model first, then poses, then parts, in
         * declared order.
         */
        private Set<ResourceLocation> allModels() {
            Set<ResourceLocation> models = new LinkedHashSet<>();
            models.add(staticResource);
            models.addAll(poseResources.values());
            for (Part part : parts) models.add(part.modelResource);
            return models;
        }
    }

    public static final class Part {
        public String id;
        public String model;
        public String type;
        public double[] pivot;
        public double[] axis;
        public double[] values;
        public transient ResourceLocation modelResource;

        /**
         * The model location is built before the checks, so a part that later fails still has it
         * set.
         */
        private void prepare() {
            modelResource = new ResourceLocation(model);
            checkVector(pivot, 3, "pivot");
            checkVector(axis, 3, "axis");
            checkVector(values, 4, "values");
            // This is the squared length, which equals 1 exactly when the length does; (0, 0.6,
            // 0.8) gives 0.36 + 0.64 = 1 and passes.
            double length = axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2];
            if (Math.abs(length - 1.0D) > 1.0e-5D)
                throw new IllegalArgumentException("Part axis must have unit length");
            // The renderer handles only these two types, choosing rotation or translation per
            // part.
            if (!"rotation".equals(type) && !"translation".equals(type))
                throw new IllegalArgumentException("Unsupported part transform: " + type);
        }
    }

    private static void checkVector(double[] vector, int expected, String name) {
        // Null, a wrong length, NaN or infinity all fail here, before any component is used.
        if (vector == null || vector.length != expected) throw new IllegalArgumentException("Invalid " + name);
        for (double value : vector)
            if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite " + name);
    }
}

/*
 * Connects the canopy blocks to the client model pipeline. At model registration each canopy block
 * gets a state mapper built with FACING left out. When the atlas is stitched, every mesh material
 * is added as a sprite. At bake time the block's item variant is replaced by an Icon, and the
 * fixed glass block model is wrapped. An Icon reads each item stack's tag and hands back a model
 * baked for that configuration. It finds that model through a last-hit entry, then a weak identity
 * ring, then an access-ordered cache kept under a byte budget, and bakes a new model only on a
 * miss.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockFixedCanopyGlass;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.CanopyFinishes;
import com.evmevel.canopy.CanopyItemDetail;
import com.evmevel.canopy.CanopyMaterialUv;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.CanopySurfaces;
import com.evmevel.canopy.LargeCanopyGeometry;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.canopy.OpeningCanopyGeometry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.block.statemap.StateMap;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.util.vector.Vector3f;

/**
 * The handlers are instance methods, so an instance of this class is what must be subscribed to
 * the event bus.
 */
public final class CanopyModels {
    @SubscribeEvent
    public void register(ModelRegistryEvent event) {
        for (Block b : ModBlocks.BLOCKS) {
            // Only BlockCanopy instances get the mapper; FACING is left out of the variant name
            // they resolve to.
            if (b instanceof BlockCanopy) {
                ModelLoader.setCustomStateMapper(b, (new StateMap.Builder())
                        .func_178442_a(BlockCanopy.FACING).func_178441_a());
            }
        }
    }

    @SubscribeEvent
    public void textures(TextureStitchEvent.Pre event) {
        for (String m : CanopyMesh.MATERIALS) {
            // Each material is stitched under the same prefix that spriteName adds, so later atlas
            // lookups by that name find a registered sprite.
            event.getMap().func_174942_a(new ResourceLocation(
                    "evmevel:blocks/canopy/" + m));
        }
    }

    @SubscribeEvent
    public void bake(ModelBakeEvent event) {
        // Configured icons from an earlier bake hold quads from the old atlas, so the cache is
        // emptied before any new Icon is baked; the clear override also resets the byte count.
        Icon.CONFIGURED.clear();
        TECanopy.invalidate();
        FixedCanopyChunks.reload();
        for (Block b : ModBlocks.BLOCKS) {
            if (b instanceof BlockCanopy) {
                String id = ((BlockCanopy) b).kind;
                if (b instanceof BlockFixedCanopyGlass) {
                    // Wrap the baked block model of fixed canopy glass.
                    ModelResourceLocation key = new ModelResourceLocation(
                            b.getRegistryName(), "normal");
                    // The baked block model already stored under the "normal" variant is fetched
                    // and put back wrapped, so this step has to run after vanilla baking has
                    // filled the registry.
                    event.getModelRegistry().func_82595_a(key, new FixedCanopyModel(
                            (IBakedModel) event.getModelRegistry().func_82594_a(key)));
                }
                // The inventory variant gets the default item model for the kind; configured
                // stacks are redirected later through its override list.
                event.getModelRegistry().func_82595_a(
                        new ModelResourceLocation(b.getRegistryName(), "inventory"),
                        new Icon(id));
            }
        }
    }

    public static final class Icon implements IBakedModel {
        private final String kind;
        /**
         * Eight MiB, compared against the estimates that bytes() returns.
         */
        private static final int BUDGET = 8 * 1024 * 1024;
        /**
         * Running total of bytes() for the models held in CONFIGURED, raised on insert and lowered
         * on eviction.
         */
        private static int retained;
        /** Access-ordered cache of configured icons, kept under BUDGET bytes. */
        private static final Map<Key, Icon> CONFIGURED = new LinkedHashMap<Key, Icon>(32, .75f, true) {
            @Override
            public void clear() {
                super.clear();
                Icon.retained = 0;
            }
        };
        private final ItemOverrideList overrides = new ItemOverrideList(Collections.emptyList()) {
            public IBakedModel handleItemState(IBakedModel original, ItemStack stack, World world, EntityLivingBase entity) {
                // The stack's tag may be null; selected then resolves the model from the defaults.
                return selected(stack.func_77978_p());
            }
        };
        /** Ring of recently seen tags, matched by identity. Weak on the tag so
         *  old snapshots are not retained; the key guards against a tag whose
         *  contents no longer match. */
        private static final class Binding {
            final WeakReference<NBTTagCompound> tag;
            final Key key;
            final WeakReference<Icon> model;
            Binding(NBTTagCompound tag, Key key, Icon model) {
                this.tag = new WeakReference<NBTTagCompound>(tag);
                this.key = key;
                this.model = new WeakReference<Icon>(model);
            }
        }

        private static final class Key {
            final String kind;
            /**
             * Each field holds the tag value or its fallback, so a missing tag and a tag holding
             * exactly the defaults give equal keys.
             */
            final int depth, scale, shade, tint, angle, material, layout;
            Key(String kind, NBTTagCompound tag) {
                this.kind = kind;
                depth = value(tag, "CanopyDepth", 16);
                scale = value(tag, "CanopyScale", 71);
                shade = number(tag, "CanopyShade", 0);
                tint = value(tag, "CanopyTint", 1);
                angle = number(tag, "CanopyAngle", 1);
                material = number(tag, "CanopyMaterial", -1);
                layout = layout(tag);
            }

            private static int number(NBTTagCompound tag, String name, int fallback) {
                // Accepts the entry under any tag type and reads it through getInteger.
                return tag != null && tag.func_74764_b(name)
                        ? tag.func_74762_e(name) : fallback;
            }

            private static int value(NBTTagCompound tag, String name, int fallback) {
                // Accepts the entry only when it is stored as an int tag (type 3); any other type
                // falls back to the default.
                return tag != null && tag.func_150297_b(name, 3) ? tag.func_74762_e(name) : fallback;
            }

            private static int layout(NBTTagCompound tag) {
                // Layout 2 wins: for example, a texture layout of 2 gives 2 even when
                // CanopyTileMaterial is true, and layout 0 with the flag set gives 1.
                return value(tag, "CanopyTextureLayout", 0) == 2
                        ? 2 : tag != null && tag.func_74767_n("CanopyTileMaterial") ? 1 : 0;
            }

            /**
             * Checks a tag against this key without allocating a new Key. The kind is not
             * compared, because every key tested here was built by the same Icon and so carries
             * its kind.
             */
            boolean matches(NBTTagCompound tag) {
                return depth == value(tag, "CanopyDepth", 16)
                        && scale == value(tag, "CanopyScale", 71)
                        && shade == number(tag, "CanopyShade", 0)
                        && tint == value(tag, "CanopyTint", 1)
                        && angle == number(tag, "CanopyAngle", 1)
                        && material == number(tag, "CanopyMaterial", -1)
                        && layout == layout(tag);
            }

            public int hashCode() {
                // Standard 31-multiplier hash; int overflow only wraps, which is harmless for
                // hashing.
                int h = kind.hashCode();
                h = h * 31 + depth;
                h = h * 31 + scale;
                h = h * 31 + shade;
                h = h * 31 + tint;
                h = h * 31 + angle;
                h = h * 31 + material;
                return h * 31 + layout;
            }

            public boolean equals(Object value) {
                if (!(value instanceof Key)) return false;
                Key k = (Key) value;
                // The kind is part of equality, so identical settings on two kinds bake and cache
                // separately.
                return kind.equals(k.kind) && depth == k.depth && scale == k.scale
                        && shade == k.shade && tint == k.tint && angle == k.angle
                        && material == k.material && layout == k.layout;
            }
        }

        private IBakedModel selected(NBTTagCompound tag) {
            // 1. most recent hit, then the identity ring
            Icon hot = hotModel == null ? null : hotModel.get();
            // The last hit is accepted on content alone, so a different tag object with the same
            // values also takes this path.
            if (hot != null && hotKey.matches(tag)) return hot;
            for (Binding binding : bindings) {
                // A ring entry needs the very same tag object and unchanged contents, and its
                // model must not yet have been collected.
                if (binding != null && binding.tag.get() == tag && binding.key.matches(tag)) {
                    Icon found = binding.model.get();
                    if (found != null) {
                        hotKey = binding.key;
                        hotModel = binding.model;
                        return found;
                    }
                }
            }
            // 2. configuration cache, baking a new model on a miss
            Key key = new Key(kind, tag);
            Icon result = CONFIGURED.get(key);
            if (result == null) {
                LargeCanopySettings settings = new LargeCanopySettings();
                // Without a tag the settings stay at their constructor defaults.
                if (tag != null) settings.read(tag);
                result = new Icon(kind, settings);
                int bytes = result.bytes();
                // A model larger than the whole budget is used without being cached.
                if (bytes <= BUDGET) {
                    // After this put the new entry is the most recent. Because bytes is at most
                    // BUDGET, the loop below empties older entries before it could reach the new
                    // one.
                    CONFIGURED.put(key, result);
                    retained += bytes;
                    // Evict least recently used models until back under budget.
                    for (Iterator<Icon> old = CONFIGURED.values().iterator();
                            retained > BUDGET && old.hasNext();) {
                        // The oldest entries are removed one by one. For example, with 8,380,000
                        // retained and a 30,000-byte insert, the oldest entries go until the total
                        // is no more than 8,388,608.
                        retained -= old.next().bytes();
                        old.remove();
                    }
                }
            }
            final Binding binding = new Binding(tag, key, result);
            // Overwrites the oldest ring slot; the index wraps after 128 entries.
            bindings[nextBinding] = binding;
            nextBinding = (nextBinding + 1) % bindings.length;
            hotKey = key;
            // Only weak references are kept here, so a model that was evicted or never cached may
            // be collected, and the next lookup bakes it again.
            hotModel = binding.model;
            return result;
        }

        /**
         * Rough size estimate: for example, 100 quads give 2048 + 100 × 208 = 22,848 bytes.
         */
        private int bytes() { return 2048 + quads.size() * 26 * 8; }

        /** Estimated bytes held by the configured-model cache. */
        static int retainedBytes() { return retained; }
        /**
         * Ring storage for selected; each Icon instance has its own ring and last-hit entry.
         */
        private final Binding[] bindings = new Binding[128];
        private int nextBinding;
        private Key hotKey;
        private WeakReference<Icon> hotModel;
        private final List<BakedQuad> quads = new ArrayList<>();
        private final TextureAtlasSprite particle;
        private final ItemCameraTransforms transforms;

        Icon(String id) { this(id, null); }

        /**
         * Bakes the item model of a canopy kind. Null settings give the
         * default item.
         */
        Icon(String id, LargeCanopySettings settings) {
            kind = id;
            // The regular glass item uses the regular_1x1_00 mesh.
            final String modelId = id.equals("regular_canopy_glass") ? "regular_1x1_00" : id;
            // Settings for a kind that LargeCanopySettings supports select the large geometry,
            // with 5 for the large front canopy and 3 otherwise. Without such settings long_canopy
            // uses a fixed opening geometry, and any other kind uses its stored mesh.
            List<CanopyMesh.Face> faces =
                    settings != null && LargeCanopySettings.supports(modelId)
                    ? LargeCanopyGeometry.faces(
                            modelId.equals("large_front_canopy_glass") ? 5 : 3, settings, true)
                    : modelId.equals("long_canopy")
                        ? OpeningCanopyGeometry.faces(
                                1, 3, 1, false)
                    : CanopyMesh.MODELS.get(modelId);
            if (settings != null && (modelId.equals("canopy")
                    || modelId.equals("long_canopy"))) {
                // With settings, both opening kinds are rebuilt and the third argument is capped.
                // For example, long_canopy with angle 5 gives min(3, 5) = 3, and canopy with angle
                // 1 gives 1.
                faces = OpeningCanopyGeometry.faces(
                        1,
                        modelId.equals("long_canopy") ? 3 : 2,
                        Math.min(modelId.equals("long_canopy") ? 3 : 2, settings.angle),
                        false);
            }
            // Collect the bounds the item is fitted into.
            CanopyItemDetail bounds = new CanopyItemDetail();
            // Bounds include every vertex before the filter below, so dropped faces still count
            // toward the fitted size.
            for (CanopyMesh.Face face : faces) {
                for (Vec3d point : face.vertices) bounds.include(point.field_72450_a, point.field_72448_b, point.field_72449_c);
            }
            List<CanopyMesh.Face> detail = new ArrayList<CanopyMesh.Face>();
            for (CanopyMesh.Face face : faces) {
                // face area as a fan of triangles
                double area = 0;
                for (int i = 1; i < face.vertices.length - 1; i++) {
                    // Sums the triangle areas |(vi − v0) × (vi+1 − v0)| / 2. For example, a unit
                    // square gives 0.5 + 0.5 = 1.
                    area += face.vertices[i].func_178788_d(face.vertices[0])
                            .func_72431_c(face.vertices[i + 1]
                                    .func_178788_d(face.vertices[0]))
                            .func_72433_c() / 2;
                }
                // Whether a face is kept depends on its base material and its area, as judged by
                // the bounds.
                if (bounds.keep(face.baseMaterial, area)) detail.add(face);
            }
            faces = detail;
            if (settings != null) {
                faces = CanopyFinishes.faces(faces, settings.shade, settings.tint,
                        settings.material, settings.textureLayout(),
                        EvmeVel.proxy.materialAspect(settings.material));
            }
            faces = CanopyMaterialUv.drawable(CanopySurfaces.visible(faces));
            // Each face is copied into a fresh vertex array so the source mesh keeps its
            // coordinates; the uv array is shared, not copied.
            for (CanopyMesh.Face original : faces) {
                CanopyMesh.Face f = new CanopyMesh.Face();
                f.vertices = new Vec3d[original.vertices.length];
                f.uv = original.uv;
                f.material = original.material;
                f.baseMaterial = original.baseMaterial;
                f.doubleSided = original.doubleSided;
                for (int i = 0; i < f.vertices.length; i++) {
                    Vec3d p = original.vertices[i];
                    f.vertices[i] = new Vec3d(bounds.x(p.field_72450_a),
                            bounds.y(p.field_72448_b), bounds.z(p.field_72449_c));
                }
                // The default item is fully opaque; configured items take their opacity from the
                // material and tint.
                float opacity = settings == null ? 1
                        : CanopyFinishes.opacity(original, settings.material, settings.tint);
                // A quad is treated as planar when the scalar triple product of its edges from
                // vertex 0 is near zero. For example, the unit square gives (0,0,1)·(0,1,0) = 0.
                if (f.vertices.length == 4 && Math.abs(f.vertices[1]
                        .func_178788_d(f.vertices[0])
                        .func_72431_c(f.vertices[2].func_178788_d(f.vertices[0]))
                        .func_72430_b(f.vertices[3].func_178788_d(f.vertices[0]))) < 1e-10) {
                // A planar quad is emitted as a single quad.
                    add(f, new int[]{0, 1, 2, 3}, opacity);
                    // The back side uses the reversed winding.
                    if (f.doubleSided) add(f, new int[]{3, 2, 1, 0}, opacity);
                    continue;
                }
                // A face with n vertices gives n − 2 triangles, so a pentagon gives 3. Non-planar
                // quads also come here and give 2.
                for (int triangle = 1; triangle < f.vertices.length - 1; triangle++) {
                // Other faces are fanned into triangles, each a quad with a repeated vertex.
                    add(f, new int[]{0, triangle, triangle + 1, triangle + 1}, opacity);
                    if (f.doubleSided) add(f, new int[]{triangle + 1, triangle, 0, 0}, opacity);
                }
            }
            // The particle sprite is the first face's material after all filtering and finishing.
            particle = Minecraft.func_71410_x().func_147117_R().func_110572_b(spriteName(faces.get(0).material));
            ItemTransformVec3f gui = new ItemTransformVec3f(
                    new Vector3f(25, 225, 0),
                    new Vector3f(0, 0, 0),
                    new Vector3f(1, 1, 1));
            // Every slot here is the default transform except the GUI slot.
            ItemCameraTransforms source = new ItemCameraTransforms(
                    ItemTransformVec3f.field_178366_a,  // third-person left
                    ItemTransformVec3f.field_178366_a,  // third-person right
                    ItemTransformVec3f.field_178366_a,  // first-person left
                    ItemTransformVec3f.field_178366_a,  // first-person right
                    ItemTransformVec3f.field_178366_a,  // head
                    gui,
                    ItemTransformVec3f.field_178366_a,  // ground
                    ItemTransformVec3f.field_178366_a// fixed
                    );
            // Third-person view: rotation 75/45/0, lifted 0.15625, and scaled to 0.375.
            ItemTransformVec3f third = new ItemTransformVec3f(
                    new Vector3f(75, 45, 0), new Vector3f(0, .15625f, 0),
                    new Vector3f(.375f, .375f, .375f));
            ItemTransformVec3f firstRight = new ItemTransformVec3f(
                    new Vector3f(0, 45, 0), new Vector3f(0, 0, 0),
                    new Vector3f(.4f, .4f, .4f));
            ItemTransformVec3f firstLeft = new ItemTransformVec3f(
                    new Vector3f(0, 225, 0), new Vector3f(0, 0, 0),
                    new Vector3f(.4f, .4f, .4f));
            // Only the regular glass keeps the rotations above; the rebuilt transforms keep their
            // translation and scale.
            if (!kind.equals("regular_canopy_glass")) {
                // Other kinds keep the GUI rotation in hand as well.
                third = new ItemTransformVec3f(new Vector3f(25, 225, 0),
                        third.field_178365_c, third.field_178363_d);
                firstRight = new ItemTransformVec3f(new Vector3f(25, 225, 0),
                        firstRight.field_178365_c, firstRight.field_178363_d);
                firstLeft = new ItemTransformVec3f(new Vector3f(25, 225, 0),
                        firstLeft.field_178365_c, firstLeft.field_178363_d);
            }
            // Argument order is third-person left and right, first-person left and right, head,
            // GUI, ground and fixed. Head and GUI are carried over from the first set.
            source = new ItemCameraTransforms(
                    third, third, firstLeft, firstRight,
                    source.field_178353_d, source.field_178354_e,
                    new ItemTransformVec3f(new Vector3f(25, 225, 0),
                            new Vector3f(0, .1875f, 0), new Vector3f(.25f, .25f, .25f)),
                    new ItemTransformVec3f(new Vector3f(25, 225, 0),
                            new Vector3f(), new Vector3f(.5f, .5f, .5f)));
                    // Runs last, after every quad has been added, because the model itself is
                    // passed in.
                    transforms = ControlItemPadding.fit(this, source);
        }

        private static String spriteName(String material) {
            // A name that contains a colon is used as a full resource path; any other name is
            // prefixed with the canopy texture folder.
            return material.contains(":") ? material : "evmevel:blocks/canopy/" + material;
        }

        private void add(CanopyMesh.Face f, int[] index, float opacity) {
            // Four vertices of seven ints each, matching the item vertex format: three position
            // floats, a packed colour, two UV floats and a packed normal.
            int[] data = new int[28];
            TextureAtlasSprite sprite = Minecraft.func_71410_x()
                    .func_147117_R().func_110572_b(spriteName(f.material));
            // The normal comes from the first three indices, so the repeated fourth index of a
            // triangle does not affect it.
            Vec3d normal = f.vertices[index[1]].func_178788_d(f.vertices[index[0]])
                    .func_72431_c(f.vertices[index[2]].func_178788_d(f.vertices[index[0]])).func_72432_b();
            for (int i = 0; i < 4; i++) {
                int v = index[i], offset = i * 7;
                Vec3d p = f.vertices[v];
                data[offset] = Float.floatToRawIntBits((float) p.field_72450_a);
                data[offset + 1] = Float.floatToRawIntBits((float) p.field_72448_b);
                data[offset + 2] = Float.floatToRawIntBits((float) p.field_72449_c);
                // Alpha sits in the top byte over white. For example, an opacity of 0.5 rounds to
                // 128, giving 0x80FFFFFF.
                data[offset + 3] = Math.round(opacity * 255) << 24 | 0xFFFFFF;
                // Sprite interpolation takes 0–16, so the 0–1 UVs are scaled by 16 and V is
                // flipped: a UV of (0.25, 0.75) becomes (4, 4).
                data[offset + 4] = Float.floatToRawIntBits(sprite.func_94214_a(f.uv[v][0] * 16));
                data[offset + 5] = Float.floatToRawIntBits(sprite.func_94207_b((1 - f.uv[v][1]) * 16));
                // packed vertex normal, one signed byte per axis
                data[offset + 6] = (int) (normal.field_72450_a * 127) & 0xFF
                        | ((int) (normal.field_72448_b * 127) & 0xFF) << 8
                        | ((int) (normal.field_72449_c * 127) & 0xFF) << 16;
            }
            // The quad is untinted (index −1), gets the nearest axis direction, and uses diffuse
            // lighting.
            quads.add(new BakedQuad(data, -1, EnumFacing.func_176737_a(
                    (float) normal.field_72450_a, (float) normal.field_72448_b,
                    (float) normal.field_72449_c), sprite, true,
                    DefaultVertexFormats.field_176599_b));
        }

        /**
         * Every quad is returned only for the unculled null side.
         */
        public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long seed) { return side == null ? quads : Collections.emptyList(); }
        public boolean func_177555_b() { return false; }
        /**
         * The item renders as 3D in the GUI, with no ambient occlusion and no built-in renderer.
         */
        public boolean func_177556_c() { return true; }
        public boolean func_188618_c() { return false; }
        public TextureAtlasSprite func_177554_e() { return particle; }
        public ItemCameraTransforms func_177552_f() { return transforms; }
        public ItemOverrideList func_188617_f() { return overrides; }
    }
}

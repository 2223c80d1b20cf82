/*
 * Wraps selected inventory item models at model-bake time so that a held or stacked item shows the
 * door, trapdoor or porthole look saved in its NBT settings. install scans the registry and sorts
 * each matching model into one of three kinds. For doors it also looks up the matching glass
 * models. At render time the override list reads the stack's tag, checks the shared generation
 * counter and sends the tag to door, trapdoor or porthole. Each builder keys its mesh on the
 * settings it read and keeps the mesh in one static, size-bounded cache. Every other model query
 * is passed to the wrapped base model.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableDiagonalTrapdoor;
import com.evmevel.blocks.BlockProgrammablePortholeBlock;
import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.persistence.NbtPrimitiveData;
import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.persistence.TrapdoorData;
import com.evmevel.persistence.WallSettings;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.surface.WindowOutline;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableDiagonalTrapdoor;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;
import net.minecraftforge.client.event.ModelBakeEvent;

/** Inventory item models that render the appearance stored in the item's NBT settings. */
public final class ConfiguredPickItemModels implements IBakedModel {
    /**
     * Values for kind, chosen by path in install. DOOR reads the "SpaceDoorSettings" sub-tag; the
     * other two kinds read "BlockEntityTag".
     */
    private static final int DOOR = 0;
    private static final int TRAPDOOR = 1;
    private static final int PORTHOLE = 2;

    /**
     * Static, so one cache serves every wrapper and outlives a single bake. Keys include their
     * owning wrapper, so two wrappers never share an entry. install and the generation check in
     * the overrides both clear it.
     */
    private static final BoundedRenderCache<Key, ItemAppearanceMesh> CACHE =
            new BoundedRenderCache<Key, ItemAppearanceMesh>(128, 8L * 1024L * 1024L);
    /**
     * Holds the ItemVariantModels generation that the cached meshes were built for. It stays -1
     * until install first runs.
     */
    private static long generation = -1L;

    /**
     * Cache key made of the owning wrapper plus the ordered int settings a builder read. The value
     * count and order must stay the same for a given builder, or equal settings would miss the
     * cache.
     */
    private static final class Key {
        final ConfiguredPickItemModels owner;
        final int[] values;

        Key(ConfiguredPickItemModels owner, int... values) {
            this.owner = owner;
            this.values = values;
        }

        @Override
        public int hashCode() {
            // Uses identityHashCode to match the reference comparison of owner in equals, so keys
            // from different wrappers with the same values stay distinct.
            return 31 * System.identityHashCode(this.owner) + Arrays.hashCode(this.values);
        }

        @Override
        public boolean equals(Object raw) {
            return raw instanceof Key
                    && this.owner == ((Key) raw).owner
                    && Arrays.equals(this.values, ((Key) raw).values);
        }
    }

    /**
     * Must run while the bake event's registry is open. It first drops all cached meshes, because
     * the base models they were built from are being replaced.
     */
    public static void install(ModelBakeEvent event) {
        CACHE.clear();
        generation = ItemVariantModels.currentGeneration();
        // Iterates over a copy of the registry keys, since the loop writes wrappers back into the
        // same registry.
        for (ModelResourceLocation location : new ArrayList<ModelResourceLocation>(
                event.getModelRegistry().func_148742_b()))
        {
            // Only "evmevel" models of the "inventory" variant are considered; everything else is
            // left untouched.
            if (!"evmevel".equals(location.func_110624_b())
                    || !"inventory".equals(location.func_177518_c()))
            {
                continue;
            }
            String path = location.func_110623_a();
            int kind = -1;
            boolean large = false;
            // Trapdoor and porthole kinds keep this empty array, so the glass loop in door never
            // runs for them.
            IBakedModel[] glass = new IBakedModel[0];
            // Only the left-leaf inventory model of each door is wrapped; paired models and other
            // leaf parts are skipped.
            if (path.startsWith("detailed_doors/")
                    && !path.contains("_paired_")
                    && (path.endsWith("_left_leaf") || path.endsWith("_left_leaf_no_hinges")))
            {
                kind = DOOR;
                large = path.contains("/large_");
                // Derives the shared glass path from the leaf path. For example,
                // "detailed_doors/large_x_left_leaf" becomes "detailed_doors/x", so the lookups
                // are "evmevel:detailed_doors/x_paired_left_glass" and "_paired_right_glass". A
                // small door gets only "_left_glass".
                String nativePath = path.replace("/large_", "/")
                        .replace("_left_leaf_no_hinges", "")
                        .replace("_left_leaf", "");
                // A large door needs both glass halves, a small one only the left. An entry is
                // null when the registry has no such model, and door skips nulls.
                glass = new IBakedModel[large ? 2 : 1];
                for (int side = 0; side < glass.length; side++) {
                    glass[side] = (IBakedModel) event.getModelRegistry().func_82594_a(
                            new ModelResourceLocation("evmevel:" + nativePath
                                    + (large ? "_paired" : "")
                                    + (side == 0 ? "_left_glass" : "_right_glass"),
                                    "inventory"));
                }
            } else if (path.startsWith("configured/programmable_trapdoor_")
                    || path.startsWith("configured/programmable_diagonal_trapdoor_"))
            {
                kind = TRAPDOOR;
            } else if (path.startsWith("configured/programmable_porthole_wall_")
                    || path.startsWith("configured/programmable_porthole_block_")
                    || path.equals("programmable_diagonal_porthole"))
            {
                kind = PORTHOLE;
            } else {
                continue;
            }
            IBakedModel base = (IBakedModel) event.getModelRegistry().func_82594_a(location);
            // A location is replaced only when a base model exists to delegate to.
            if (base != null) {
                event.getModelRegistry().func_82595_a(location,
                        new ConfiguredPickItemModels(base, kind, large, glass));
            }
        }
    }

    private final IBakedModel base;
    private final int kind;
    private final boolean large;
    private final IBakedModel[] glass;

    private ConfiguredPickItemModels(IBakedModel base, int kind, boolean large,
            IBakedModel[] glass)
    {
        this.base = base;
        this.kind = kind;
        this.large = large;
        this.glass = glass;
    }

    /**
     * Built once per wrapper and called for each rendered stack. An item with no settings tag
     * keeps the plain base model.
     */
    private final ItemOverrideList overrides = new ItemOverrideList(Collections.emptyList()) {
        @Override
        public IBakedModel handleItemState(IBakedModel original, ItemStack stack,
                World world, EntityLivingBase entity)
        {
            NBTTagCompound tag = stack.func_179543_a(kind == DOOR
                    ? "SpaceDoorSettings" : "BlockEntityTag");
            if (tag == null) return base;
            // If ItemVariantModels has moved to a new generation since the meshes were built, they
            // are dropped before any lookup.
            long current = ItemVariantModels.currentGeneration();
            if (generation != current) {
                CACHE.clear();
                generation = current;
            }
            if (kind == DOOR) return door(tag);
            // Trapdoors and portholes need the block behind the item, since their builders fall
            // back to base when the block is not the expected type.
            Block block = Block.func_149634_a(stack.func_77973_b());
            return kind == TRAPDOOR ? trapdoor(block, tag)
                    : porthole(block, tag);
        }
    };

    /**
     * Looks the name up in the block texture atlas; every overlay sprite in this class comes from
     * there.
     */
    private static TextureAtlasSprite sprite(String name) {
        return Minecraft.func_71410_x().func_147117_R().func_110572_b(name);
    }

    /**
     * Wraps the quads around the base model, then stores the result using its own byte count as
     * the cache weight.
     */
    private ItemAppearanceMesh retain(Key key, List<BakedQuad> quads,
            TextureAtlasSprite particle, boolean pad)
    {
        ItemAppearanceMesh result = new ItemAppearanceMesh(base, quads, particle, pad);
        CACHE.put(key, result, result.bytes);
        return result;
    }

    /**
     * Builds the door item either from a chosen face texture drawn over the leaf, or from the
     * framed native leaf plus optional glass.
     */
    private IBakedModel door(NBTTagCompound tag) {
        // Only an int tag (type 3) of zero or more selects a face texture; a missing or negative
        // value gives -1, which keeps the native leaf look.
        int choice = tag.func_150297_b("DoorFaceTexture", 3)
                && tag.func_74762_e("DoorFaceTexture") >= 0
                ? ScreenHousingTextures.clamp(tag.func_74762_e("DoorFaceTexture"))
                : -1;
        // A valid explicit layout wins. Otherwise the older boolean "DoorTileTexture" maps to
        // layout 1, or 0 when false or absent.
        int layout = tag.func_150297_b("DoorTextureLayout", 3)
                && TextureLayoutMode.valid(tag.func_74762_e("DoorTextureLayout"))
                ? tag.func_74762_e("DoorTextureLayout")
                : (tag.func_74767_n("DoorTileTexture") ? 1 : 0);
        FrameAppearance frame = new FrameAppearance();
        frame.read(tag);
        DoorGlassAppearance pane = DoorGlassAppearance.read(tag);
        // Holds every input that changes the output, including the glassConfigurable flag, because
        // that flag gates the glass branch below.
        Key key = new Key(this, choice, layout, frame.front, frame.interior,
                pane.material, pane.shade, pane.tint, pane.layout,
                glassConfigurable(tag) ? 1 : 0);
        ItemAppearanceMesh cached = CACHE.get(key);
        if (cached != null) return cached;

        // raw is the unframed base geometry, used only to find the leaf quads; out starts from the
        // framed model.
        List<BakedQuad> raw = ItemAppearanceMesh.all(base);
        List<BakedQuad> out = new ArrayList<BakedQuad>();
        IBakedModel framed = FrameDoorModel.get(base, frame, large ? 3.0D : 1.0D);
        String nativeLeaf = base.func_177554_e().func_94215_i();
        // With a face texture chosen, framed quads facing along Z that use the native leaf sprite
        // are dropped, because the captured artwork below takes their place.
        for (BakedQuad q : ItemAppearanceMesh.all(framed)) {
            if (choice >= 0 && q.func_178210_d().func_176740_k() == EnumFacing.Axis.Z
                    && q.func_187508_a().func_94215_i().equals(nativeLeaf))
            {
                continue;
            }
            out.add(q);
        }

        TextureAtlasSprite particle = choice < 0 ? base.func_177554_e()
                : sprite(ScreenHousingTextures.fullTexture(choice));
        if (choice >= 0) {
            // Custom door materials supply separate upper and lower sprites; all others use the
            // particle sprite for both.
            boolean split = CustomBlockMaterials.isCustom(choice)
                    && CustomBlockTextures.isDoor(choice);
            TextureAtlasSprite upper = split
                    ? CustomBlockTextures.sprite(choice, true) : particle;
            TextureAtlasSprite lower = split
                    ? CustomBlockTextures.sprite(choice, false) : particle;
            // A large door draws two halves (hand 0 and 1) and a small door draws one.
            for (int hand = 0; hand < (large ? 2 : 1); hand++) {
                List<BakedQuad> leaf = new ArrayList<BakedQuad>();
                for (BakedQuad q : raw) {
                    if (!q.func_187508_a().func_94215_i().equals(nativeLeaf)) continue;
                    // For a large door, hand 0 takes leaf quads whose mean X is below 0.5 and hand
                    // 1 takes the rest. For example, mean X 0.3 gives 1 == 1 for hand 0 and is
                    // skipped for hand 1. A small door takes every leaf quad.
                    if (!large || (meanX(q) < 0.5D ? 1 : 0) == (hand == 0 ? 1 : 0)) {
                        leaf.add(q);
                    }
                }
                if (leaf.isEmpty()) continue;
                SelectedDoorGeometry geometry = new SelectedDoorGeometry(
                        new ItemAppearanceMesh(base, leaf, base.func_177554_e(), false));
                TextureAtlasSprite edge = sprite(
                        "evmevel:blocks/programmable_glass/metal_side");
                ItemAppearanceMesh.Capture capture =
                        new ItemAppearanceMesh.Capture(1, 1, 1, 0, 0, particle,
                                upper, lower, edge);
                // The second half is flagged through doorArtworkMirror(choice, hand == 1), and the
                // scale matches the one used for FrameDoorModel above.
                SelectedDoorFaceCache.get(geometry, choice, layout, large ? 3.0D : 1.0D,
                        ScreenHousingTextures.doorArtworkMirror(choice, hand == 1))
                        .draw(capture, 0, 0);
                out.addAll(capture.finish());
                // Artwork flagged by reactorArtwork gets a second glazing pass, drawn into its own
                // capture with the glass material's opacity.
                if (ScreenHousingTextures.reactorArtwork(choice)) {
                    // A material of -2, which also turns off the glass branch below, is passed to
                    // the texture lookup as -1.
                    int material = pane.material == -2 ? -1 : pane.material;
                    TextureAtlasSprite glazing = sprite(GlassMaterials.texture(material,
                            pane.shade, 1, pane.tint));
                    ItemAppearanceMesh.Capture paneCapture =
                            new ItemAppearanceMesh.Capture(1, 1, 1, 0, 0, glazing);
                    ReactorDoorGlazing.get(geometry, pane, true,
                            ScreenHousingTextures.doorArtworkMirror(choice, hand == 1),
                            large ? 3.0D : 1.0D)
                            .drawColored(paneCapture, 0, 0, 1, 1, 1,
                                    GlassMaterials.opacity(material, pane.tint));
                    out.addAll(paneCapture.finish());
                }
            }
        } else if (pane.material != -2 && glassConfigurable(tag)) {
            for (int hand = 0; hand < this.glass.length; hand++) {
                if (this.glass[hand] == null) continue;
                IBakedModel finish = DoorGlassModel.get(this.glass[hand], pane,
                        large ? 1.5D : 1.0D);
                for (BakedQuad q : ItemAppearanceMesh.all(finish)) {
                    // Large glass is squeezed into one half of the item: X and Y are halved, Z
                    // becomes a third, and X is shifted by hand * 0.5. For example, x 0.8 on hand
                    // 1 becomes 0.4 + 0.5 = 0.9.
                    out.add(large ? scaled(q, 0.5D, 0.5D, 1.0D / 3.0D, hand * 0.5D)
                            : q);
                }
            }
        }
        return retain(key, out, particle, true);
    }

    /**
     * True only for designs 15, 16 and 29. A missing "SpaceDesign" reads as 0, which gives false.
     */
    private static boolean glassConfigurable(NBTTagCompound tag) {
        int design = tag.func_74762_e("SpaceDesign");
        return design == 15 || design == 16 || design == 29;
    }

    /**
     * Treats the quad as four vertices of equal stride with X as the first int of each. For
     * example, 28 ints give a stride of 7.
     */
    private static double meanX(BakedQuad q) {
        int[] d = q.func_178209_a();
        int stride = d.length / 4;
        double x = 0;
        for (int v = 0; v < 4; v++) x += Float.intBitsToFloat(d[v * stride]);
        return x / 4.0D;
    }

    private static BakedQuad scaled(BakedQuad q, double x, double y, double z,
            double offsetX)
    {
        // Works on a clone so the source quad's data is untouched. Only positions change; UVs,
        // tint, face, sprite, lighting flag and format are carried over.
        int[] d = q.func_178209_a().clone();
        int stride = d.length / 4;
        for (int v = 0; v < 4; v++) {
            d[v * stride] = Float.floatToRawIntBits((float)
                    (Float.intBitsToFloat(d[v * stride]) * x + offsetX));
            d[v * stride + 1] = Float.floatToRawIntBits((float)
                    (Float.intBitsToFloat(d[v * stride + 1]) * y));
            d[v * stride + 2] = Float.floatToRawIntBits((float)
                    (Float.intBitsToFloat(d[v * stride + 2]) * z));
        }
        return new BakedQuad(d, q.func_178211_c(), q.func_178210_d(),
                q.func_187508_a(), q.shouldApplyDiffuseLighting(), q.getFormat());
    }

    /**
     * Any block other than a programmable trapdoor falls back to the base model.
     */
    private IBakedModel trapdoor(Block block, NBTTagCompound tag) {
        if (!(block instanceof BlockProgrammableTrapdoor)) return this.base;
        boolean diagonal = block instanceof BlockProgrammableDiagonalTrapdoor;
        TrapdoorData data = TrapdoorData.read(new NbtPrimitiveData(tag), diagonal,
                ScreenHousingTextures.DEFAULT_TRAPDOOR, ScreenHousingTextures::clamp);
        Key key = new Key(this, data.texture, data.position, data.layout(),
                data.cover ? 1 : 0, data.sliding ? 1 : 0, diagonal ? 1 : 0,
                tag.func_74767_n("DiagonalInverted") ? 1 : 0);
        ItemAppearanceMesh cached = CACHE.get(key);
        if (cached != null) return cached;

        // Writes the parsed data back into a fresh tag, so the tile loads only values that went
        // through read and clamp, plus the inverted flag.
        NBTTagCompound clean = new NBTTagCompound();
        data.write(new NbtPrimitiveData(clean));
        clean.func_74757_a("DiagonalInverted", tag.func_74767_n("DiagonalInverted"));
        // The tile is a detached instance used only as input for drawing the leaf.
        TileEntityProgrammableTrapdoor tile = diagonal
                ? new TileEntityProgrammableDiagonalTrapdoor()
                : new TileEntityProgrammableTrapdoor();
        tile.func_145839_a(clean);
        // The item is always drawn facing north. Diagonal trapdoors use the TOP half when inverted
        // and BOTTOM otherwise.
        IBlockState state = block.func_176223_P()
                .func_177226_a((IProperty) BlockProgrammableTrapdoor.field_176284_a, EnumFacing.NORTH);
        if (diagonal) {
            state = state.func_177226_a(BlockProgrammableTrapdoor.field_176285_M,
                    tag.func_74767_n("DiagonalInverted")
                            ? BlockTrapDoor.DoorHalf.TOP
                            : BlockTrapDoor.DoorHalf.BOTTOM);
        }
        TextureAtlasSprite main = sprite(ScreenHousingTextures.fullTexture(data.texture));
        TextureAtlasSprite edge = sprite("evmevel:blocks/programmable_glass/metal_side");
        boolean split = CustomBlockMaterials.isCustom(data.texture)
                && CustomBlockTextures.isDoor(data.texture);
        // Split upper and lower sprites are passed only for custom door materials; otherwise those
        // slots are null.
        ItemAppearanceMesh.Capture capture =
                new ItemAppearanceMesh.Capture(1, 1, 1, 0, 0, main, edge,
                        split ? CustomBlockTextures.sprite(data.texture, true) : null,
                        split ? CustomBlockTextures.sprite(data.texture, false) : null);
        TEProgrammableTrapdoor.drawConfiguredLeaf(
                capture, main, tile, state, 0.0D, 0);
        return retain(key, capture.finish(), main, true);
    }

    /**
     * Only a wall block whose shape is a porthole gets a custom mesh; every other block falls back
     * to base.
     */
    private IBakedModel porthole(Block block, NBTTagCompound tag) {
        if (!(block instanceof BlockProgrammableWall
                && ((BlockProgrammableWall) block).isPortholeShape()))
        {
            return this.base;
        }
        // A missing housing texture defaults to 0. A missing or negative side texture gives -1,
        // which later selects the metal side fallback.
        int main = tag.func_150297_b("housingTexture", 3)
                ? ScreenHousingTextures.clamp(tag.func_74762_e("housingTexture"))
                : 0;
        int side = tag.func_150297_b("SideTexture", 3)
                && tag.func_74762_e("SideTexture") >= 0
                ? ScreenHousingTextures.clamp(tag.func_74762_e("SideTexture")) : -1;
        // Clamps the shape to 0..3, so 7 becomes 3 and -2 becomes 0.
        int shape = Math.max(0, Math.min(3, tag.func_74762_e("PortholeShape")));
        FrameAppearance frame = new FrameAppearance();
        frame.read(tag);
        PanelGlassSettings pane = PanelGlassSettings.read(new NbtPrimitiveData(tag),
                GlassMaterials::clamp);
        boolean thick = block instanceof BlockProgrammablePortholeBlock;
        boolean diagonal = ((BlockProgrammableWall) block).isDiagonalShape();
        int slope = WallSettings.geometry(tag.func_74767_n("DiagonalHalfHeight"),
                tag.func_74767_n("DiagonalFullWidth"));
        // Non-diagonal portholes store -1 instead of the slope, so the two diagonal flags don't
        // split their cache entries.
        Key key = new Key(this, main, side, shape, frame.interior,
                frame.exteriorChoice(), pane.material, pane.shade, pane.tint,
                pane.textureLayout(), thick ? 1 : 0, diagonal ? slope : -1);
        ItemAppearanceMesh cached = CACHE.get(key);
        if (cached != null) return cached;

        String fallback = side >= 0 ? ScreenHousingTextures.texture(side)
                : "evmevel:blocks/programmable_glass/metal_side";
        TextureAtlasSprite wall = sprite(ScreenHousingTextures.texture(main));
        TextureAtlasSprite inner = sprite(frame.interior(fallback));
        TextureAtlasSprite outer = sprite(frame.exterior(fallback));
        TextureAtlasSprite glass = sprite(GlassMaterials.texture(pane.material,
                pane.shade, 1, pane.tint));
        ItemAppearanceMesh.Capture capture = new ItemAppearanceMesh.Capture(
                0.0625, 0.0625, thick ? 0.25D : 0.0625D, 0, thick ? -1.5D : 0,
                wall, inner, outer, glass);
        int border = thick ? 1 : 0;
        WindowOutline.Slice opening = PortholeGeometryCache.slice(1, 1, shape,
                border, 0, 0);
        // A diagonal projection is built only for diagonal walls; others pass null and draw flat.
        DiagonalPortholeMesh projection = diagonal
                ? new DiagonalPortholeMesh(slope, false, Double.NaN, Double.NaN, null)
                : null;
        TEAnimatedScreenSelector.drawPortholeBar(capture, wall, inner, outer,
                opening, thick ? 16.0D : 4.0D, projection);
        // The glass is drawn into its own mesh first, so it can be retextured before being merged
        // into the main capture.
        StaticSurfaceMesh.Capture raw = StaticSurfaceMesh.independentCapture();
        TEAnimatedScreenSelector.drawPortholeGlassGeometry(raw, opening, projection);
        StaticSurfaceMesh paneMesh = raw.finish();
        GlassSurfaceGroups.Layout paneLayout =
                new GlassSurfaceGroups.Layout(0, 0, 1, 1);
        // Glass with a negative material gets no inset and layout 0. Otherwise a thick porthole
        // (border 1) gives bx = 3/16 = 0.1875 and by = 5/16 = 0.3125.
        double bx = pane.material < 0 ? 0 : (2 + border) / 16.0D;
        double by = pane.material < 0 ? 0 : (4 + border) / 16.0D;
        int mode = pane.material < 0 ? 0 : pane.textureLayout();
        paneMesh = mode == 0
                ? paneMesh.glassTexture(glass, paneLayout, true, bx, by)
                : paneMesh.textureLayout(glass, paneLayout, true, bx, by, mode);
        paneMesh.drawColored(capture, 0, 0, 1, 1, 1,
                GlassMaterials.opacity(pane.material, pane.tint));
        return retain(key, capture.finish(), wall, true);
    }

    /**
     * Reports the bytes currently held by the shared cache.
     */
    static long retainedBytes() {
        return CACHE.retainedBytes();
    }

    /**
     * Quads are passed straight to the base model; configured looks only come through the override
     * list.
     */
    @Override
    public List<BakedQuad> func_188616_a(IBlockState s, EnumFacing f, long rand) {
        return this.base.func_188616_a(s, f, rand);
    }
    @Override
    public boolean func_177555_b() {
        return this.base.func_177555_b();
    }
    @Override
    public boolean func_177556_c() {
        return this.base.func_177556_c();
    }
    @Override
    public boolean func_188618_c() {
        return this.base.func_188618_c();
    }
    @Override
    public TextureAtlasSprite func_177554_e() {
        return this.base.func_177554_e();
    }
    @Override
    public ItemCameraTransforms func_177552_f() {
        return this.base.func_177552_f();
    }
    /**
     * Returning this override list is what sends item rendering through handleItemState.
     */
    @Override
    public ItemOverrideList func_188617_f() {
        return this.overrides;
    }
}

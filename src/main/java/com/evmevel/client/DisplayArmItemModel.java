/*
 * Bakes an item model for the display arm from the settings stored on an item stack. The override
 * list hands each stack's BlockEntityTag sub-tag to configured. configured reads the arm settings,
 * mount and facing, resolves the housing, white and artwork sprites, and looks them up in a
 * bounded cache keyed by all of those. On a miss it gets the shape from DisplayArmGeometry, draws
 * boxes and screen surfaces into an ItemAppearanceMesh capture through DisplayArmMesh, and caches
 * the finished mesh. The cache is emptied whenever ItemVariantModels reports a new generation, and
 * quads, particle sprite and camera transforms come from the mesh baked with no tag.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.display.DisplayArmSettings;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityDisplayArm;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;

/**
 * Item model for the display arm. The arm is baked from the block-entity tag stored on the item
 * stack, which is read through the item overrides.
 */
public final class DisplayArmItemModel implements IBakedModel {
    /** Full-bright light value (skylight 15, block light 15), so the item is never shaded. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Wrapped into every baked ItemAppearanceMesh.
     */
    private final IBakedModel base;
    /**
     * Maps a texture name to an atlas sprite; the public constructor looks names up in the game's
     * texture map, while the package constructor accepts any lookup.
     */
    private final Function<String, TextureAtlasSprite> sprites;
    /**
     * Baked meshes by Key, built with limits 32 and 4 * 1024 * 1024 = 4,194,304; each put weighs
     * its entry by the mesh's byte count.
     */
    private final BoundedRenderCache<Key, ItemAppearanceMesh> variants =
            new BoundedRenderCache<>(32, 4L * 1024L * 1024L);
    /**
     * Starts at -1, so the first call clears the cache and records the current generation unless
     * that generation is also -1.
     */
    private long generation = -1;

    /**
     * Every stack resolves through configured, passing its BlockEntityTag sub-tag; configured also
     * accepts a null tag and then uses defaults.
     */
    private final ItemOverrideList overrides = new ItemOverrideList(Collections.emptyList()) {
        @Override
        public IBakedModel handleItemState(IBakedModel original, ItemStack stack, World world, EntityLivingBase entity) {
            return configured(stack.func_179543_a("BlockEntityTag"));
        }
    };

    public DisplayArmItemModel(IBakedModel base) {
        this(base, name -> Minecraft.func_71410_x().func_147117_R().func_110572_b(name));
    }

    /** Constructor with a custom sprite lookup. */
    DisplayArmItemModel(IBakedModel base, Function<String, TextureAtlasSprite> sprites) {
        this.base = base;
        this.sprites = sprites;
    }

    /** Bakes the arm for the given block-entity tag, or with defaults when it is null. */
    synchronized IBakedModel configured(NBTTagCompound tag) {
        // Runs under the instance lock, so the generation check, cache lookup and put never
        // interleave between callers.
        long current = ItemVariantModels.currentGeneration();
        // Dropping every mesh when the generation moves means no mesh from an older generation is
        // ever returned.
        if (generation != current) { variants.clear(); generation = current; }

        DisplayArmSettings settings = TileEntityDisplayArm.readSettings(tag);
        // Defaults used when the tag is null or the stored values fall outside their ranges.
        int mount = EnumFacing.UP.func_176745_a();
        int facing = EnumFacing.NORTH.func_176745_a();
        if (tag != null) {
            NBTTagCompound arm = tag.func_74775_l("DisplayArm");
            // Mount is taken only when present in the DisplayArm sub-tag and within 0..5; a stored
            // 6 or -1 keeps the UP default.
            if (arm.func_150297_b("Mount", 99)) {
                int stored = arm.func_74762_e("Mount");
                if (stored >= 0 && stored < 6) {
                    mount = stored;
                }
            }
            if (tag.func_150297_b("DisplayArmFacing", 99)) {
                int stored = tag.func_74762_e("DisplayArmFacing");
                // Facing accepts only 2..5; a stored 0 or 1 keeps NORTH, and the range also keeps
                // the facing + 8 packing below unambiguous.
                if (stored >= 2 && stored < 6) {
                    facing = stored;
                }
            }
        }

        // A stored housing index is clamped; without one the door_inner texture index is used.
        int housingChoice = tag != null && tag.func_150297_b("housingTexture", 3)
                ? ScreenHousingTextures.clamp(tag.func_74762_e("housingTexture"))
                : ScreenHousingTextures.screenIndex("door_inner");
        TextureAtlasSprite housing = sprites.apply(ScreenHousingTextures.texture(housingChoice));
        TextureAtlasSprite white = sprites.apply("evmevel:blocks/screen_white");
        TextureAtlasSprite screen = artwork(tag, false);
        // The secondary artwork is resolved only when input is enabled; otherwise it stays null
        // and Key compares that null like any other sprite.
        TextureAtlasSprite input = settings.input ? artwork(tag, true) : null;
        boolean small = tag != null && tag.func_74767_n("smallInput");

        // The small flag is folded into facing: facing lies in 2..5, so small gives 10..13 and
        // never collides, e.g. north and small give 2 + 8 = 10.
        Key key = new Key(settings, mount, facing + (small ? 8 : 0), housing, white, screen, input);
        // A hit returns the same mesh instance, so equal keys share one baked model.
        ItemAppearanceMesh cached = variants.get(key);
        if (cached != null) {
            return cached;
        }

        DisplayArmGeometry geometry = DisplayArmGeometry.create(mount, facing, settings, small);
        ItemAppearanceMesh.Capture capture = new ItemAppearanceMesh.Capture(
                0.0625, 0.0625, 0.0625, 0.0, 0.0, housing, white, screen, input);
        // Boxes come first, then the primary surface in slot 0, then slot 1 only when input is on;
        // every part is drawn at full brightness.
        DisplayArmMesh.draw(capture, geometry, housing, white, FULL_BRIGHT);
        DisplayArmMesh.surface(capture, geometry, 0, screen, FULL_BRIGHT);
        if (settings.input) {
            DisplayArmMesh.surface(capture, geometry, 1, input, FULL_BRIGHT);
        }
        ItemAppearanceMesh model = new ItemAppearanceMesh(base, capture.finish(), housing, true);
        variants.put(key, model, model.bytes);
        return model;
    }

    /**
     * Chooses artwork in priority order: an explicit non-negative surface index, else the stored
     * input panel or selected screen id, each falling back to a default id.
     */
    private TextureAtlasSprite artwork(NBTTagCompound tag, boolean input) {
        String surface = input ? "SecondarySurfaceTexture" : "PrimarySurfaceTexture";
        int choice;
        // A negative stored index, such as -1, falls through to the id-based choice.
        if (tag != null && tag.func_150297_b(surface, 3) && tag.func_74762_e(surface) >= 0) {
            choice = ScreenHousingTextures.clamp(tag.func_74762_e(surface));
        } else if (input) {
            // With no tag the id is empty, fails validation and becomes the first entry of
            // INPUT_PANELS.
            String id = tag == null ? "" : tag.func_74779_i("inputPanel");
            if (!TileEntityAnimatedScreenSelector.isValidInputPanel(id)) {
                id = TileEntityAnimatedScreenSelector.INPUT_PANELS[0];
            }
            choice = ScreenHousingTextures.screenIndex(
                    "console_inputs/" + ScreenHousingTextures.canonicalInput(id) + "_static");
        } else {
            String id = tag == null ? "" : tag.func_74779_i("selectedScreen");
            // Any id not in DISPLAY_SCREEN_IDS, including the empty one, becomes
            // engineering_screen.
            if (!ModBlocks.DISPLAY_SCREEN_IDS.contains(id)) {
                id = "engineering_screen";
            }
            choice = ScreenHousingTextures.screenIndex(ScreenHousingTextures.canonicalScreen(id) + "_static");
        }
        return sprites.apply(ScreenHousingTextures.fullTexture(choice));
    }

    @Override
    public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand) {
        // Requests without a stack go to the default mesh, which the cache keeps after the first
        // bake.
        return configured(null).func_188616_a(state, side, rand);
    }

    @Override public boolean func_177555_b() { return false; }

    @Override public boolean func_177556_c() { return true; }

    @Override public boolean func_188618_c() { return false; }

    /** Uses the particle texture of the default configured mesh. */
    @Override
    public TextureAtlasSprite func_177554_e() {
        return configured(null).func_177554_e();
    }

    @Override
    public ItemCameraTransforms func_177552_f() {
        return configured(null).func_177552_f();
    }

    @Override
    public ItemOverrideList func_188617_f() {
        return overrides;
    }

    /**
     * Cache key for a baked arm; sprites are compared by identity, the settings through their own
     * equals.
     */
    private static final class Key {
        final DisplayArmSettings settings;
        final int mount;
        final int facing;
        final TextureAtlasSprite housing;
        final TextureAtlasSprite white;
        final TextureAtlasSprite screen;
        final TextureAtlasSprite input;

        Key(DisplayArmSettings settings, int mount, int facing, TextureAtlasSprite housing,
                TextureAtlasSprite white, TextureAtlasSprite screen, TextureAtlasSprite input) {
            this.settings = settings;
            this.mount = mount;
            this.facing = facing;
            this.housing = housing;
            this.white = white;
            this.screen = screen;
            this.input = input;
        }

        @Override
        public int hashCode() {
            // Mixes settings, mount and facing, then each sprite's identity hash, matching the ==
            // checks in equals; a null input sprite contributes 0.
            int hash = settings.hashCode();
            hash = 31 * hash + mount;
            hash = 31 * hash + facing;
            for (TextureAtlasSprite sprite : new TextureAtlasSprite[] { housing, white, screen, input }) {
                hash = 31 * hash + System.identityHashCode(sprite);
            }
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Key)) {
                return false;
            }
            Key value = (Key) other;
            return mount == value.mount && facing == value.facing && settings.equals(value.settings)
                    && housing == value.housing && white == value.white && screen == value.screen
                    && input == value.input;
        }
    }
}

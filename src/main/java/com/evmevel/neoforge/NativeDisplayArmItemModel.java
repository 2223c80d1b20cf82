/*
 * Builds Display Arm item models whose quads come from DisplayArmGeometry instead of the wrapped
 * model. The override resolver reads the stack's screen configuration and reduces it to a Key of
 * arm data, facing, housing texture and the two surface artworks. It returns a cached Selected
 * model for that key. When the stack has no configuration, or reading it throws
 * IllegalArgumentException, it falls back to a defaults model built from an empty tag. Each
 * Selected builds its box faces and up to two surface quads once, in its constructor, and fits the
 * item transforms to that mesh.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.neoforge.screen.NativeDisplayArmData;
import com.evmevel.neoforge.screen.NativeScreenCatalog;
import com.evmevel.neoforge.screen.NativeScreenItemSettings;
import com.evmevel.neoforge.screen.NativeScreenSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Assembles the Display Arm mesh in item coordinates. */
final class NativeDisplayArmItemModel extends BakedModelWrapper<BakedModel>
{
    /**
     * This record is the cache key, and its generated equals compares all five components, so two
     * stacks share a model only when every component is equal.
     */
    private record Key(NativeDisplayArmData data, Direction facing,
                       int housing, int screen, int input)
    {
    }

    private static final NativeScreenCatalog CATALOG = NativeScreenCatalog.INSTANCE;
    private final Map<Integer, ProgrammableModel.MaterialSnapshot> materials;
    private final ProgrammableModel.MaterialSnapshot white;
    /**
     * Guava evicts entries beyond 48 by size, so a configuration that falls out is rebuilt the
     * next time it resolves.
     */
    private final Cache<Key, Selected> cache = CacheBuilder.newBuilder()
            .maximumSize(48).build();
    private final Selected defaults;

    NativeDisplayArmItemModel(BakedModel model,
                              Map<Integer, ProgrammableModel.MaterialSnapshot> materials,
                              TextureAtlasSprite white)
    {
        super(model);
        this.materials = materials;
        this.white = new ProgrammableModel.MaterialSnapshot(white, 1.0f, 1.0f);
        // An empty tag gives the readers' absent values; the facing falls back to the NORTH
        // default passed to placedFacing.
        this.defaults = new Selected(choices(new CompoundTag()));
    }

    private static Key choices(CompoundTag tag)
    {
        var settings = NativeScreenSettings.read(tag, CATALOG);
        // A surface choice of 0 or more wins; a negative value means none is set, so the catalog
        // artwork for the selected screen or input panel is used.
        return new Key(NativeDisplayArmData.read(tag),
            NativeDisplayArmData.placedFacing(tag, Direction.NORTH),
            settings.housing().mainTexture,
            settings.primarySurface() >= 0 ? settings.primarySurface()
                : CATALOG.screenArtwork(settings.scalar().selectedScreen),
            settings.secondarySurface() >= 0 ? settings.secondarySurface()
                : CATALOG.inputArtwork(settings.scalar().inputPanel));
    }

    private ProgrammableModel.MaterialSnapshot material(int choice)
    {
        // Lookup order is the exact choice, then the choice mapped by
        // ModernFinishCatalog.storedChoice, then the plain white sprite at full used extent.
        return materials.getOrDefault(choice,
            materials.getOrDefault(ModernFinishCatalog.storedChoice(choice), white));
    }

    private final ItemOverrides overrides = new ItemOverrides()
    {
        @Override
        public BakedModel resolve(BakedModel model, ItemStack stack, ClientLevel level,
                                  LivingEntity holder, int seed)
        {
            try
            {
                var tag = NativeScreenItemSettings.configuration(stack);
                // A stack without configuration gets the shared defaults model, with no key and no
                // cache entry.
                if (tag == null) return defaults;
                var key = choices(tag);
                var selected = cache.getIfPresent(key);
                // A key is built on first sight and stored, so later stacks with an equal key
                // reuse the same quads.
                if (selected == null)
                {
                    selected = new Selected(key);
                    cache.put(key, selected);
                }
                return selected;
            }
            catch (IllegalArgumentException invalid)
            {
                // Settings that fail with IllegalArgumentException render as the default arm.
                return defaults;
            }
        }
    };

    @Override
    public ItemOverrides getOverrides()
    {
        return overrides;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random)
    {
        // When no override has resolved, the base model draws the default arm mesh, not the
        // wrapped model's quads.
        return defaults.getQuads(state, side, random);
    }

    private final class Selected extends BakedModelWrapper<BakedModel>
    {
        private final List<BakedQuad> quads;
        private final ItemTransforms transforms;

        Selected(Key key)
        {
            super(NativeDisplayArmItemModel.this.originalModel);
            // The first argument is fixed to UP's data value for every item model; facing, pose
            // and size come from the key.
            var display = DisplayArmGeometry.create(Direction.UP.get3DDataValue(),
                key.facing.get3DDataValue(), key.data.pose(), key.data.small());
            var result = new ArrayList<BakedQuad>();
            for (var box : display.boxes)
            {
                var axes = new DisplayArmGeometry.Vec[]{box.xAxis, box.yAxis, box.zAxis};
                var corners = box.corners();
                // Only boxes of kind 3 take the chosen housing material; the other kinds use white
                // and get their colour from TINT.
                var sprite = box.kind == 3 ? material(key.housing) : white;
                for (int face = 0; face < 6; face++)
                {
                    // face / 2 picks the axis and face % 2 the side: face 0 is -xAxis, face 1 is
                    // +xAxis, face 5 is +zAxis.
                    var normal = axes[face / 2].scale(face % 2 == 0 ? -1.0 : 1.0);
                    var index = DisplayArmGeometry.FACES[face];
                    result.add(quad(new DisplayArmGeometry.Vec[]{
                        corners[index[0]], corners[index[1]], corners[index[2]],
                        corners[index[3]]}, normal, sprite, NativeDisplayArmMesh.TINT[box.kind], false));
                }
            }
            for (int slot = 0; slot < 2; slot++)
            {
                // A missing slot adds no quad, so the mesh has 6 quads per box plus 0 to 2 surface
                // quads.
                if (!display.hasSurface(slot)) continue;
                var surface = display.surface(slot);
                var points = new DisplayArmGeometry.Vec[4];
                for (int v = 0; v < points.length; v++)
                {
                    var pixel = surface.vertices[v];
                    points[v] = display.display.point(pixel.x, pixel.y, pixel.z);
                }
                // The surface normal is the display frame's y axis times ny plus its z axis times
                // nz.
                var normal = display.display.yAxis.scale(surface.ny)
                    .add(display.display.zAxis.scale(surface.nz));
                // Slot 0 holds the screen artwork and is passed screen=true, which mirrors its U
                // mapping in quad; both slots are untinted white 0xFFFFFF.
                result.add(quad(points, normal, material(slot == 0 ? key.screen : key.input),
                    0xFFFFFF, slot == 0));
            }
            quads = List.copyOf(result);
            // fit is given this model, so it runs after quads has been assigned.
            transforms = NativeItemPadding.fit(this, originalModel.getTransforms());
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random)
        {
            // All quads are served only for the null side, so no face is ever culled against
            // neighbours.
            return side == null ? quads : List.of();
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
                                        ModelData data, RenderType layer)
        {
            return getQuads(state, side, random);
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous)
        {
            // There is a single render pass of this model; the wrapped model's passes are not
            // used.
            return List.of(this);
        }

        @Override
        public ItemTransforms getTransforms()
        {
            return transforms;
        }

        /**
         * Applies the fitted transform for the context to the pose, with the left-hand flag, and
         * returns this model to be drawn.
         */
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean left)
        {
            transforms.getTransform(context).apply(left, pose);
            return this;
        }

        @Override
        public ItemOverrides getOverrides()
        {
            // Empty overrides stop a resolved model from being resolved again.
            return ItemOverrides.EMPTY;
        }

        @Override
        public boolean useAmbientOcclusion()
        {
            return false;
        }
    }

    /**
     * Packs four vertices into 32 ints, 8 per vertex in the block layout: position, colour, UV, a
     * light slot left at 0, and the normal.
     */
    private static BakedQuad quad(DisplayArmGeometry.Vec[] v, DisplayArmGeometry.Vec normal,
                                 ProgrammableModel.MaterialSnapshot material, int tint, boolean screen)
    {
        int[] data = new int[32];
        // Turns 0xRRGGBB into the vertex colour with alpha 0xFF and red and blue swapped; for
        // example, 0x596269 becomes 0xFF696259.
        int color = 0xFF000000 | (tint & 0xFF) << 16 | (tint & 0xFF00) | (tint >> 16);
        // Each normal component is scaled to -127..127 and stored as a byte; for example, (0, 1,
        // 0) packs to 0x007F00, and -1 becomes 0x81.
        int packed = ((byte) (int) (normal.x * 127) & 255)
            | ((byte) (int) (normal.y * 127) & 255) << 8
            | ((byte) (int) (normal.z * 127) & 255) << 16;
        var sprite = material.sprite();
        for (int i = 0; i < 4; i++)
        {
            var point = v[i];
            int p = i * 8;
            // Geometry is in sixteenths of a block, so a coordinate of 16 becomes 1.0.
            data[p] = Float.floatToRawIntBits((float) point.x / 16f);
            data[p + 1] = Float.floatToRawIntBits((float) point.y / 16f);
            data[p + 2] = Float.floatToRawIntBits((float) point.z / 16f);
            data[p + 3] = color;
            // For box faces, vertices 0 and 3 get U 0 and vertices 1 and 2 get usedU; for screen
            // quads the test flips, so vertices 0 and 3 get usedU instead.
            data[p + 4] = Float.floatToRawIntBits(sprite.getU((i == 0 || i == 3) == screen
                ? material.usedU() : 0f));
            // Vertices 0 and 1 take V 0 and vertices 2 and 3 take usedV, so only the used part of
            // the sprite is sampled.
            data[p + 5] = Float.floatToRawIntBits(sprite.getV(i < 2 ? 0f : material.usedV()));
            data[p + 7] = packed;
        }
        // Tint index -1 means no colour handler tint; the face direction is the axis nearest the
        // normal, with shading on and ambient occlusion off.
        return new BakedQuad(data, -1, Direction.getNearest(normal.x, normal.y, normal.z),
            sprite, true, false);
    }
}

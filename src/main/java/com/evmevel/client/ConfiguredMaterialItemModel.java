/*
 * Wraps a baked item model and, for stacks that carry a `BlockEntityTag`, swaps in a variant built
 * from the stored texture ids and layout. Every rendering query except the override list goes
 * straight to the wrapped model. The override list reads the tag and calls `configured`, which
 * picks main and side sprites, works out a layout mode, and returns either the base model or a
 * cached retextured and optionally layout-wrapped variant. The light flag chooses whether the
 * light-face texture or the housing texture drives the main sprite.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableBlock;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.render.HousingTexturePolicy;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import net.minecraft.block.Block;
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

/** Item model that applies the materials and texture layout stored in the stack's block-entity tag. */
public final class ConfiguredMaterialItemModel implements IBakedModel {

    private final IBakedModel base;
    private final boolean light;
    /**
     * Turns a texture name into an atlas sprite. The public constructor looks names up in the
     * client's texture map, and the package-private constructor accepts any lookup.
     */
    private final Function<String, TextureAtlasSprite> sprites;
    private final ItemOverrideList overrides = new ItemOverrideList(Collections.emptyList()) {
        @Override
        public IBakedModel handleItemState(IBakedModel originalModel, ItemStack stack, World world,
                                           EntityLivingBase entity) {
            // Stacks without the tag keep the unconfigured model.
            NBTTagCompound nbt = stack.func_179543_a("BlockEntityTag");
            if (nbt == null) return originalModel;
            return configured(Block.func_149634_a(stack.func_77973_b()), nbt);
        }
    };

    public ConfiguredMaterialItemModel(IBakedModel base, boolean lightOverlay) {
        this(base, lightOverlay, texture -> Minecraft.func_71410_x().func_147117_R()
                .func_110572_b(texture));
    }

    ConfiguredMaterialItemModel(IBakedModel base, boolean lightOverlay,
                                Function<String, TextureAtlasSprite> spriteLookup) {
        this.base = base;
        light = lightOverlay;
        sprites = spriteLookup;
    }

    @Override
    public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand) {
        return base.func_188616_a(state, side, rand);
    }

    @Override
    public boolean func_177555_b() {
        return base.func_177555_b();
    }

    @Override
    public boolean func_177556_c() {
        return base.func_177556_c();
    }

    @Override
    public boolean func_188618_c() {
        return base.func_188618_c();
    }

    @Override
    public TextureAtlasSprite func_177554_e() {
        return base.func_177554_e();
    }

    @Override
    public ItemCameraTransforms func_177552_f() {
        return base.func_177552_f();
    }

    @Override
    public ItemOverrideList func_188617_f() {
        return overrides;
    }

    IBakedModel configured(Block block, NBTTagCompound nbt) {
        int mainId = nbt.func_74762_e(light ? "LightFaceTexture" : "housingTexture");
        boolean slab = block instanceof BlockProgrammableSlab;
        boolean porthole = block instanceof BlockProgrammableWall
                && ((BlockProgrammableWall) block).isPortholeShape();
        // Side textures apply only to non-light slabs and porthole-shaped walls, and only when the
        // stack holds a non-negative int `SideTexture`.
        boolean sideCustom = !light && (slab || porthole)
                && nbt.func_150297_b("SideTexture", 3) && nbt.func_74762_e("SideTexture") >= 0;
        boolean mainCustom = light ? nbt.func_150297_b("LightFaceTexture", 3) && mainId >= 0
                : CustomBlockMaterials.isCustom(mainId);
        TextureAtlasSprite main = mainCustom
                ? sprites.apply(ScreenHousingTextures.texture(mainId, true)) : null;
        TextureAtlasSprite side = sideCustom ? sprites.apply(
                ScreenHousingTextures.texture(nbt.func_74762_e("SideTexture"))) : null;
        // Layout applies to non-light slabs and programmable blocks. The mode comes from
        // `HousingTexturePolicy`, which is given both the presence and the value of each layout
        // tag.
        boolean layout = !light && (slab || block instanceof BlockProgrammableBlock);
        int layoutMode = layout ? HousingTexturePolicy.itemLayout(
                nbt.func_150297_b("MainTextureLayout", 3), nbt.func_74762_e("MainTextureLayout"),
                nbt.func_150297_b("SlabTileSides", 1), nbt.func_74767_n("SlabTileSides")) : 0;

        // When nothing is customised, the base model is returned and no cache entry is made.
        if (!mainCustom && !sideCustom && !layout) return base;
        // Packs the choices that shape the variant into bits for the cache key. For example, a
        // non-light slab with a side texture and a layout gives 2 | 4 | 16 = 22.
        int flags = (light ? 1 : 0) | (sideCustom ? 2 : 0)
                | (sideCustom && slab ? 4 : 0) | (sideCustom && porthole ? 8 : 0)
                | (layout ? 16 : 0);
        // The key includes this wrapper, the chosen sprites, the flags and the layout mode. Equal
        // inputs therefore look up the same stored variant.
        ItemVariantModels.Key key = new ItemVariantModels.Key(this, main, side, flags, layoutMode, 0);
        IBakedModel cached = ItemVariantModels.find(key);
        if (cached != null) return cached;

        // A side texture takes precedence and uses the slab/porthole form. Otherwise a custom main
        // sprite uses the light-aware form, and with neither the base model stays.
        IBakedModel model = sideCustom
                ? new RetexturedItemModel(base, main, side, slab, porthole)
                : mainCustom ? new RetexturedItemModel(base, main, light) : base;
        // The layout wrapper goes outside any retexturing. Whatever `retain` gives back for the
        // key is the model returned.
        if (layout) model = new TextureLayoutItemModel(model, layoutMode);
        return ItemVariantModels.retain(key, model);
    }
}

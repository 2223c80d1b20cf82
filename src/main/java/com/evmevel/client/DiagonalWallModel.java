/*
 * Supplies quads for a diagonal wall block, preferring precomputed chunk quads from the extended
 * state and otherwise baking them from the DiagonalWallState using the textures it names. Only the
 * general side, with no face given, yields quads. Other model properties are either constant false
 * or forwarded to the wrapped delegate model.
 */
package com.evmevel.client;

import com.evmevel.blocks.DiagonalWallState;
import com.evmevel.blocks.WallChunkState;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.Collections;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.common.property.IExtendedBlockState;

/**
 * Returns prepared chunk quads for a wall when present, otherwise bakes the
 * diagonal wall quads from the block's {@link DiagonalWallState}.
 */
public final class DiagonalWallModel implements IBakedModel {
    /**
     * Model whose remaining properties this one forwards.
     */
    private final IBakedModel delegate;

    public DiagonalWallModel(IBakedModel delegate) {
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    @Override public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side,
                                          long rand) {
        // Quads are only produced for the general request on an extended state; face-specific
        // requests get an empty list.
        if (side != null || !(state instanceof IExtendedBlockState)) {
            return Collections.emptyList();
        }
        WallChunkState chunk = ((IExtendedBlockState) state)
                .getValue(WallChunkState.PROPERTY);
        // With chunk quads present, the translucent render layer uses chunk.translucent and every
        // other layer uses chunk.mesh; a null list becomes empty.
        if (chunk != null) {
            boolean translucentLayer = MinecraftForgeClient.getRenderLayer()
                    == BlockRenderLayer.TRANSLUCENT;
            Object quads = translucentLayer ? chunk.translucent : chunk.mesh;
            return quads == null ? Collections.<BakedQuad>emptyList() : (List<BakedQuad>) quads;
        }
        DiagonalWallState shape = ((IExtendedBlockState) state)
                .getValue(DiagonalWallState.PROPERTY);
        // Without either property there is nothing to draw.
        if (shape == null) return Collections.emptyList();
        TextureAtlasSprite wall = Minecraft.func_71410_x().func_147117_R()
                .func_110572_b(ScreenHousingTextures.texture(shape.texture));
        // The metal sprite comes from the interior frame texture, with the given texture name as
        // fallback.
        TextureAtlasSprite metal = Minecraft.func_71410_x().func_147117_R()
                .func_110572_b(FrameAppearance.interiorTexture(shape.frameInterior,
                        "evmevel:blocks/programmable_glass/metal_side"));
        return bake(shape, wall, metal);
    }

    /**
     * Baking with merging enabled.
     */
    static List<BakedQuad> bake(DiagonalWallState s, TextureAtlasSprite wall, TextureAtlasSprite metal) {
        return bake(s, wall, metal, true);
    }

    static List<BakedQuad> bake(DiagonalWallState s, TextureAtlasSprite wall,
                                TextureAtlasSprite metal, boolean merge) {
        DiagonalWallQuadCapture capture = new DiagonalWallQuadCapture(s.facing, merge);
        // Height arguments: full height passes 0, 16 and NaN; half height passes -8, 8 and 8 when
        // inverted and 0, 16 and 0 otherwise.
        TEAnimatedScreenSelector.renderDiagonalWall(capture, wall, metal,
                s.inverted, s.corner, s.span, s.fill,
                !s.halfHeight ? 0.0 : (s.inverted ? -8.0 : 0.0),
                !s.halfHeight ? 16.0 : (s.inverted ? 8.0 : 16.0),
                !s.halfHeight ? Double.NaN : (s.inverted ? 8.0 : 0.0),
                s.lowerEnd, s.upperEnd, s.hideLower, s.hideUpper, s.clip());
        return capture.finish();
    }

    /**
     * The two boolean flags overridden with false are fixed here; the other properties come from
     * the delegate.
     */
    @Override
    public boolean func_177555_b() {
        return false;
    }

    @Override
    public boolean func_177556_c() {
        return delegate.func_177556_c();
    }

    @Override
    public boolean func_188618_c() {
        return false;
    }

    @Override
    public TextureAtlasSprite func_177554_e() {
        return delegate.func_177554_e();
    }

    @Override
    public ItemCameraTransforms func_177552_f() {
        return delegate.func_177552_f();
    }

    @Override
    public ItemOverrideList func_188617_f() {
        return delegate.func_188617_f();
    }
}

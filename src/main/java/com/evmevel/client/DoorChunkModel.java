/*
 * Wraps a door's block model so that chunk building uses the quads prepared by DoorChunkBake when
 * the extended block state carries a DoorChunkState. Otherwise every call goes to the wrapped
 * model.
 */
package com.evmevel.client;

import com.evmevel.blocks.DoorChunkState;

import java.util.Collections;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.common.property.IExtendedBlockState;

/** Serves a door's prepared chunk quads for the current render layer, otherwise the delegate's quads. */
public final class DoorChunkModel implements IBakedModel {
    private final IBakedModel delegate;
    public DoorChunkModel(IBakedModel delegate) { this.delegate = delegate; }

    @Override
    public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long seed) {
        // Only the unculled quad list, with side null, is replaced; face-specific requests always
        // go to the delegate.
        if (side == null && state instanceof IExtendedBlockState) {
            DoorChunkState prepared = ((IExtendedBlockState) state).getValue(DoorChunkState.PROPERTY);
            if (prepared != null) {
                // The translucent pass reads the glass list, every other pass the opaque mesh.
                Object layer = MinecraftForgeClient.getRenderLayer() == BlockRenderLayer.TRANSLUCENT
                        ? prepared.translucent : prepared.mesh;
                // A missing list yields no quads for that layer instead of falling back to the
                // delegate, so the door is not drawn twice.
                return layer == null ? Collections.emptyList() : (List<BakedQuad>) layer;
            }
        }
        return delegate.func_188616_a(state, side, seed);
    }

    @Override public boolean func_177555_b() { return false; }
    @Override public boolean func_177556_c() { return delegate.func_177556_c(); }
    @Override public boolean func_188618_c() { return false; }
    @Override public TextureAtlasSprite func_177554_e() { return delegate.func_177554_e(); }
    @Override public ItemCameraTransforms func_177552_f() { return delegate.func_177552_f(); }
    @Override public ItemOverrideList func_188617_f() { return delegate.func_188617_f(); }
}

/*
 * Wraps another baked model and, for the unsided quad request, returns the part's prepared chunk
 * quads when the extended block state carries a `WallChunkState`. Every other request, and the
 * model properties, go to the wrapped model, except that ambient occlusion and built-in rendering
 * are reported as off.
 */
package com.evmevel.client;

import com.evmevel.blocks.WallChunkState;

import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.property.IExtendedBlockState;

/**
 * A baked model that hands a part's prepared quads to the chunk mesh. It
 * forwards everything else to the wrapped model.
 */
public final class WallChunkModel implements IBakedModel {
  private final IBakedModel delegate;

  public WallChunkModel(IBakedModel delegate) {
    this.delegate = delegate;
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand) {
    // Only the unsided request is replaced; side-culled quads still come from the wrapped model.
    if (side == null && state instanceof IExtendedBlockState) {
      WallChunkState prepared = (WallChunkState) ((IExtendedBlockState) state)
          .getValue(WallChunkState.PROPERTY);
      if (prepared != null) return (List<BakedQuad>) prepared.mesh;
    }
    return delegate.func_188616_a(state, side, rand);
  }

  /**
   * Ambient occlusion is off regardless of the wrapped model.
   */
  @Override public boolean func_177555_b() { return false; }
  @Override public boolean func_177556_c() { return delegate.func_177556_c(); }
  /**
   * Never a built-in renderer, so the quads from `func_188616_a` are used.
   */
  @Override public boolean func_188618_c() { return false; }
  @Override public TextureAtlasSprite func_177554_e() { return delegate.func_177554_e(); }
  @Override public ItemCameraTransforms func_177552_f() { return delegate.func_177552_f(); }
  @Override public ItemOverrideList func_188617_f() { return delegate.func_188617_f(); }
}

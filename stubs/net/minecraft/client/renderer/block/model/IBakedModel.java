// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

import java.util.List;
import javax.vecmath.Matrix4f;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;
import org.apache.commons.lang3.tuple.Pair;

public interface IBakedModel {
    List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand);

    boolean func_177555_b();

    boolean func_177556_c();

    boolean func_188618_c();

    TextureAtlasSprite func_177554_e();

    default ItemCameraTransforms func_177552_f() {
        return ItemCameraTransforms.field_178357_a;
    }

    ItemOverrideList func_188617_f();

    default boolean isAmbientOcclusion(IBlockState state) {
        return func_177555_b();
    }

    default List<BakedQuad> getQuads(IBlockState state, EnumFacing side, long rand) {
        return func_188616_a(state, side, rand);
    }

    /** Forge's per-view transform: this model with no extra matrix. */
    default Pair<? extends IBakedModel, Matrix4f> handlePerspective(ItemCameraTransforms.TransformType type) {
        // The matrix is always null in this stub, so the model's camera transforms never take
        // effect. Forge's default builds the matrix from those transforms.
        return Pair.of(this, null);
    }
}

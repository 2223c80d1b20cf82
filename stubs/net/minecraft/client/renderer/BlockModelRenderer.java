// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import java.util.List;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.color.BlockColors;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

// Writes a model's quads into the buffer at the block's position (every side: no culling, lighting or tint); draws nothing.
public class BlockModelRenderer {
    private final BlockColors field_187499_a;

    public BlockModelRenderer(BlockColors colors) {
        this.field_187499_a = colors;
    }

    public boolean func_178267_a(IBlockAccess world, IBakedModel model, IBlockState state, BlockPos pos,
            BufferBuilder buffer, boolean checkSides) {
        // Seed fixed at 0; the game seeds from the block position.
        return func_178267_a(world, model, state, pos, buffer, checkSides, 0L);
    }

    public boolean func_178267_a(IBlockAccess world, IBakedModel model, IBlockState state, BlockPos pos,
            BufferBuilder buffer, boolean checkSides, long rand) {
        boolean rendered = false;
        for (EnumFacing side : EnumFacing.values()) {
            // checkSides is ignored; the game skips faces its neighbour hides.
            rendered |= put(model.func_188616_a(state, side, rand), pos, buffer);
        }
        rendered |= put(model.func_188616_a(state, null, rand), pos, buffer);
        return rendered;
    }

    private static boolean put(List<BakedQuad> quads, BlockPos pos, BufferBuilder buffer) {
        for (BakedQuad quad : quads) {
            buffer.func_178981_a(quad.func_178209_a());
            buffer.func_178987_a(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        }
        return !quads.isEmpty();
    }

    /**
     * Empty; the game draws the model directly with this brightness.
     */
    public void func_178262_a(IBakedModel model, float brightness, float red, float green, float blue) {
    }

    public void func_187495_a(IBlockState state, IBakedModel model, float brightness, float red, float green, float blue) {
    }

    public void func_178266_a(IBakedModel model, IBlockState state, float brightness, boolean glDisabled) {
    }

    public boolean func_187493_a(IBlockAccess world, IBakedModel model, IBlockState state, BlockPos pos,
            BufferBuilder buffer, boolean checkSides, long rand) {
        return func_178267_a(world, model, state, pos, buffer, checkSides, rand);
    }

    public boolean func_187497_c(IBlockAccess world, IBakedModel model, IBlockState state, BlockPos pos,
            BufferBuilder buffer, boolean checkSides, long rand) {
        return func_178267_a(world, model, state, pos, buffer, checkSides, rand);
    }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.color.BlockColors;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public class BlockRendererDispatcher {
    private final BlockModelShapes field_175028_a;
    private final BlockModelRenderer field_175027_c;
    private final BlockFluidRenderer field_175025_e;

    public BlockRendererDispatcher(BlockModelShapes shapes, BlockColors colors) {
        this.field_175028_a = shapes;
        this.field_175027_c = new BlockModelRenderer(colors);
        this.field_175025_e = new BlockFluidRenderer(colors);
    }

    public BlockModelShapes func_175023_a() {
        return field_175028_a;
    }

    public boolean func_175018_a(IBlockState state, BlockPos pos, IBlockAccess world, BufferBuilder buffer) {
        EnumBlockRenderType type = state.func_185901_i();
        if (type == EnumBlockRenderType.INVISIBLE) return false;
        if (type == EnumBlockRenderType.LIQUID) return field_175025_e.func_178270_a(world, state, pos, buffer);
        if (type != EnumBlockRenderType.MODEL) return false;
        // The state is used as given; the game first takes its actual and extended state from the
        // world.
        IBakedModel model = func_184389_a(state);
        return field_175027_c.func_178267_a(world, model, state, pos, buffer, true);
    }

    public BlockModelRenderer func_175019_b() {
        return field_175027_c;
    }

    public IBakedModel func_184389_a(IBlockState state) {
        return field_175028_a.func_178125_b(state);
    }

    public IBakedModel getModelForState(IBlockState state) {
        return func_184389_a(state);
    }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.color.BlockColors;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public class BlockFluidRenderer {
    protected final BlockColors field_187500_a;

    public BlockFluidRenderer(BlockColors colors) {
        this.field_187500_a = colors;
        func_178268_a();
    }

    protected void func_178268_a() {
    }

    public boolean func_178270_a(IBlockAccess world, IBlockState state, BlockPos pos, BufferBuilder buffer) {
        // Writes nothing, returns false; the game writes the fluid's faces.
        return false;
    }
}

/*
 * Replaces the block selection box for diagonal screen blocks with an outline that follows the
 * screen's shape. On a block highlight aimed at a diagonal screen, highlight cancels the default
 * box and converts the block position into coordinates relative to the interpolated player. It
 * then draws DiagonalScreenShape's outline edges as translucent black lines. Misses and other
 * blocks return early and keep the default highlight.
 */
package com.evmevel.client;

import static org.lwjgl.opengl.GL11.GL_LINES;
import static org.lwjgl.opengl.GL11.GL_ONE;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_ZERO;

import com.evmevel.blocks.BlockProgrammableDiagonalScreen;
import com.evmevel.blocks.DiagonalScreenShape;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraftforge.client.event.DrawBlockHighlightEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class DiagonalScreenSelection {
    @SubscribeEvent
    public void highlight(DrawBlockHighlightEvent event) {
        RayTraceResult target = event.getTarget();
        if (target == null || target.field_72313_a != RayTraceResult.Type.BLOCK) {
            return;
        }
        EntityPlayer player = event.getPlayer();
        BlockPos pos = target.func_178782_a();
        IBlockState state = player.field_70170_p.func_180495_p(pos);
        if (!(state.func_177230_c() instanceof BlockProgrammableDiagonalScreen)) {
            return;
        }
        // Cancelling stops the default cube outline from being drawn alongside this one.
        event.setCanceled(true);
        float partial = event.getPartialTicks();
        // Block position relative to the interpolated player position
        double x = pos.func_177958_n() - player.field_70142_S
            - (player.field_70165_t - player.field_70142_S) * partial;
        // The interpolated player coordinate is last + (current - last) * partial; for example,
        // last 10, current 11 and partial 0.5 give 10.5.
        double y = pos.func_177956_o() - player.field_70137_T
            - (player.field_70163_u - player.field_70137_T) * partial;
        double z = pos.func_177952_p() - player.field_70136_U
            - (player.field_70161_v - player.field_70136_U) * partial;
        DiagonalScreenShape shape = DiagonalScreenShape.of(state.func_177229_b(BlockProgrammableDiagonalScreen.FACING),
            state.func_177229_b(BlockProgrammableDiagonalScreen.INVERTED));
        // GL state is set for the draw and undone afterwards: blending for the 0.4 alpha, width-2
        // lines, textures off so the lines take vertex colour, and no depth writes.
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ZERO);
        GlStateManager.func_187441_d(2.0F);
        GlStateManager.func_179090_x();
        GlStateManager.func_179132_a(false);
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL_LINES, DefaultVertexFormats.field_181706_f);
        // Each outline entry holds two endpoints as six numbers, x y z then x y z, which form one
        // GL_LINES segment.
        for (double[] edge : shape.outline) {
            for (int i = 0; i < 6; i += 3) {
                buffer.func_181662_b(x + edge[i], y + edge[i + 1], z + edge[i + 2])
                    .func_181666_a(0.0F, 0.0F, 0.0F, 0.4F).func_181675_d();
            }
        }
        // The buffer is submitted here, and the settings below restore the depth mask, textures,
        // blending and line width that later rendering expects.
        Tessellator.func_178181_a().func_78381_a();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_187441_d(1.0F);
    }
}

/*
 * Draws a multi-block programmer once, from its controller tile. After a readiness check it moves
 * the render origin to the controller and batches the cached model's quads through
 * ProgrammerRenderHelper into the shared tessellator. It then draws up to three inventory items at
 * fixed offsets, and finally the journal. The model and the items share one light value sampled
 * from the block above the controller. The outer matrix push is paired with a pop in finally, so
 * the GL matrix stack stays balanced even if drawing throws.
 */
package com.evmevel.programmer.client;

import com.evmevel.client.AnimatedSpriteGate;
import com.evmevel.client.ProgrammerJournalRenderer;
import com.evmevel.client.TurntableRenderState;
import com.evmevel.items.ModItems;
import com.evmevel.programmer.ProgrammerTile;
import com.evmevel.programmer.ProgrammerTransform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;

/**
 * Draws the programmer model plus the controller's slot items at the controller origin,
 * lit by a single light sample taken above the origin.
 */
public final class ProgrammerRenderer extends TileEntitySpecialRenderer<ProgrammerTile> {
    @Override
    public void func_192841_a(ProgrammerTile tile, double originX, double originY, double originZ,
            float partialTicks, int destroyStage, float alpha) {
        ProgrammerModelCache cache = ProgrammerModelCache.INSTANCE;
        // Non-controller tiles, and any tile drawn while the model cache has no format or
        // definition yet, draw nothing, so only controller tiles ever produce output.
        if (!tile.isProgrammerController() || !cache.isReady()) {
            return;
        }
        AnimatedSpriteGate.rendered(tile, "data_chip_programmer");
        BlockPos controller = tile.getProgrammerOrigin();
        // The incoming origin is camera-relative for this tile; adding the controller-minus-tile
        // block offset moves it to the controller, e.g. a tile one block east of its controller
        // shifts X by -1.
        originX += controller.func_177958_n() - tile.func_174877_v().func_177958_n();
        originY += controller.func_177956_o() - tile.func_174877_v().func_177956_o();
        originZ += controller.func_177952_p() - tile.func_174877_v().func_177952_p();
        Minecraft minecraft = Minecraft.func_71410_x();
        GlStateManager.func_179094_E();
        try (TurntableRenderState state = new TurntableRenderState()) {
            minecraft.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            GlStateManager.func_179129_p();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            // Combined light packs block light in the low 16 bits and sky light in the high 16;
            // this one value feeds both the model vertices and the item lightmap below.
            int light = tile.func_145831_w().func_175626_b(controller.func_177984_a(), 0);
            BufferBuilder builder = Tessellator.func_178181_a().func_178180_c();
            // The offset is reset to zero because append receives the shifted origin and places
            // vertices itself.
            builder.func_178969_c(0.0D, 0.0D, 0.0D);
            builder.func_181668_a(7, cache.format);
            ProgrammerRenderHelper.append(builder, cache.definition(), tile.getProgrammerStatus(),
                    tile.getProgrammerFacing(), 0, originX, originY, originZ, light, alpha);
            Tessellator.func_178181_a().func_78381_a();
            // Splits the packed light into the two lightmap coordinates for the item renders, e.g.
            // 0x00F000F0 gives 240 and 240.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, light & 65_535, light >>> 16);

            // Built once from the facing and reused for every slot, so all items rotate together
            // with the model.
            ProgrammerTransform.Affine local = ProgrammerTransform.of(
                    ProgrammerRenderHelper.facing(tile.getProgrammerFacing()), 2.0D, 1.0D);
            for (int slot = 0; slot < 3; slot++) {
                ItemStack stack = tile.func_70301_a(slot);
                if (stack.func_190926_b()) {
                    continue;
                }
                boolean chip = stack.func_77973_b() == ModItems.DATA_CHIP;
                // Offsets are in sixteenths of a block: slot 0 sits at 14.54 for a data chip or
                // 16.30 otherwise, slot 1 at 28.0 and slot 2 at 4.0; e.g. a chip in slot 1 lands
                // at 1.75, 0.64125 blocks before the facing transform.
                double x = slot == 0 ? chip ? 14.54D : 16.30D : slot == 1 ? 28.0D : 4.0D;
                // Z is 10.05 for slot 0 whatever the item; slots 1 and 2 use 10.26 for a data chip
                // and 8.75 for anything else.
                double z = slot == 0 ? 10.05D : chip ? 10.26D : 8.75D;
                GlStateManager.func_179094_E();
                try {
                    GlStateManager.func_179137_b(originX + local.x(x / 16.0D, z / 16.0D), originY + 1.0175D,
                            originZ + local.z(x / 16.0D, z / 16.0D));
                    // The yaw follows the controller's facing plus a half turn, so item
                    // orientation tracks the model as it is rotated.
                    GlStateManager.func_179114_b(-tile.getProgrammerFacing().func_185119_l() + 180.0F,
                            0.0F, 1.0F, 0.0F);
                    // Tips the item flat onto the top surface; slot 0 also gets a quarter turn
                    // about Z below.
                    GlStateManager.func_179114_b(90.0F, 1.0F, 0.0F, 0.0F);
                    if (slot == 0) {
                        GlStateManager.func_179114_b(90.0F, 0.0F, 0.0F, 1.0F);
                    }
                    // Data chips draw smaller than other items, while the third scale factor stays
                    // 0.45 for both.
                    double scale = chip ? 0.29D : 0.45D;
                    GlStateManager.func_179139_a(scale, scale, 0.45D);
                    minecraft.func_175599_af().func_181564_a(stack, ItemCameraTransforms.TransformType.FIXED);
                } finally {
                    // The per-slot pop matches the push above even when the item render throws.
                    GlStateManager.func_179121_F();
                }
            }
            ProgrammerJournalRenderer.draw(tile, originX, originY, originZ);
        } finally {
            GlStateManager.func_179121_F();
        }
    }
}

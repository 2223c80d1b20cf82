/*
 * Renders every non-wheeled gear item icon on a throwaway screen, grabs the frame and checks each
 * icon's pixels. stack maps indices 0–18 to items: 0–14 cover three block types at five GearSize
 * values each, and 15–18 are four extender and swing arm blocks. run draws the Icons screen once
 * and then checks each index. An item that resolves to the reference model fails, as does an icon
 * that touches the slot edge or covers too few or too many pixels. The two large variants must
 * also cover at least as many pixels as their regular ones, and the previous screen is restored in
 * finally.
 */
package com.evmevel.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.opengl.GL11;

/** Screenshot and real-stack verification for every non-wheeled gear item model. */
public final class GearItemRuntimeChecks {
    private static final int BACK = 0x203040;

    /**
     * Example: index 7 gives 7 / 5 = 1, which is landing_strut, with GearSize 7 % 5 = 2. Index 17
     * gives gear_swing_arm with no tag. An index above 18 throws ArrayIndexOutOfBoundsException.
     */
    static ItemStack stack(int index) {
        if (index >= 15) {
            return new ItemStack(Block.func_149684_b("evmevel:"
                    + new String[] {"gear_extender", "large_gear_extender", "gear_swing_arm", "large_gear_swing_arm"}[index - 15]));
        }
        ItemStack result = new ItemStack(Block.func_149684_b("evmevel:"
                + new String[] {"ski_landing_gear", "landing_strut", "angled_landing_strut"}[index / 5]));
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("GearSize", index % 5);
        result.func_77983_a("BlockEntityTag", tag);
        return result;
    }

    public static void run(Minecraft minecraft, File outputDirectory) throws Exception {
        // Kept so finally can put back whatever screen was showing.
        GuiScreen previous = minecraft.field_71462_r;
        Icons icons = new Icons();
        try {
            minecraft.func_147108_a(icons);
            // The main framebuffer is bound and cleared before drawing, so the grab holds only
            // this frame.
            minecraft.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            minecraft.field_71460_t.func_78478_c();
            icons.func_73863_a(0, 0, 0.0F);
            BufferedImage shot = ScreenShotHelper.func_186719_a(
                    minecraft.field_71443_c, minecraft.field_71440_d, minecraft.func_147110_a());
            // The scale factor turns GUI units into framebuffer pixels; at scale 2 each icon
            // covers 32 × 32 pixels.
            int scale = new ScaledResolution(minecraft).func_78325_e();
            int iconPixels = 16 * scale;
            int[] coverage = new int[19];
            for (int index = 0; index < coverage.length; index++) {
                // If the resolved model equals the model reached through the mesher chain, the
                // item is reported missing.
                if (minecraft.func_175599_af().func_184393_a(stack(index), minecraft.field_71441_e, minecraft.field_71439_g)
                        == minecraft.func_175599_af().func_175037_a().func_178083_a().func_174951_a()) {
                    throw new IllegalStateException("Missing gear item " + index);
                }
                int left = icons.x(index) * scale, top = icons.y() * scale, changed = 0;
                for (int x = 0; x < iconPixels; x++) {
                    for (int y = 0; y < iconPixels; y++) {
                        boolean rendered = (shot.getRGB(left + x, top + y) & 0xFFFFFF) != 0x203040;
                        if (rendered) {
                            changed++;
                        }
                        // A drawn pixel on the outer row or column of the slot fails, which
                        // enforces at least one pixel of padding.
                        if (rendered && (x == 0 || y == 0 || x == iconPixels - 1 || y == iconPixels - 1)) {
                            throw new IllegalStateException("Gear icon touches slot: " + index);
                        }
                    }
                }
                coverage[index] = changed;
                // Example at scale 2: 32 × 32 = 1024 pixels, so fewer than 10 or more than 870.4
                // drawn pixels (85%) fails.
                if (changed < 10 || changed > iconPixels * iconPixels * 0.85D) {
                    throw new IllegalStateException("Gear item coverage " + index);
                }
            }
            // Index 16 is large_gear_extender and 18 is large_gear_swing_arm; each must cover at
            // least as many pixels as its regular form at 15 and 17.
            if (coverage[16] < coverage[15] || coverage[18] < coverage[17]) {
                throw new IllegalStateException("Large Arm icon smaller than regular: " + Arrays.toString(coverage));
            }
            ImageIO.write(shot, "png", new File(outputDirectory, "shot_utility22_gear_items.png"));
        } finally {
            GlStateManager.func_179140_f();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            minecraft.func_147108_a(previous);
        }
        System.out.println("[evmevel][reprolab] non-wheeled-gear-icons PASS every generated variant and both 2x2 aliases actual pixel padding");
    }

    /**
     * Lays out 19 slots in a row, 20 units apart and centred: slot 0 starts at width/2 − 190, so
     * slot 18 ends at width/2 + 186. Each slot gets a grey border and the 0x203040 fill that run
     * treats as background.
     */
    private static final class Icons extends GuiScreen {
        int x(int index) { return this.field_146294_l / 2 - 190 + index * 20; }
        int y() { return this.field_146295_m / 2 - 8; }
        @Override public boolean func_73868_f() { return false; }
        @Override public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
            GlStateManager.func_179140_f();
            func_73734_a(0, 0, this.field_146294_l, this.field_146295_m, 0xFF101820);
            this.func_73732_a(this.field_146289_q, "Gear and Arms: all sizes", this.field_146294_l / 2, 30, 0xFFFFFF);
            for (int index = 0; index < 19; index++) {
                func_73734_a(this.x(index) - 1, this.y() - 1, this.x(index) + 17, this.y() + 17, 0xFF708090);
                func_73734_a(this.x(index), this.y(), this.x(index) + 16, this.y() + 16, 0xFF203040);
            }
            RenderHelper.func_74520_c();
            for (int index = 0; index < 19; index++) {
                // Items are drawn after every slot fill, so no later fill covers an icon.
                this.field_146296_j.func_180450_b(stack(index), this.x(index), this.y());
            }
            RenderHelper.func_74518_a();
        }
    }
}

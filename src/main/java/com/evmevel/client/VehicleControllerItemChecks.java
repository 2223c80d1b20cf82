/*
 * Verifies the three controller item icons, first through their baked item models and then through
 * a screenshot of them drawn in GUI slots. For each registered block, the model's sprites must be
 * loaded, distinct from one another and from the programmable ramp's sprite, and have different
 * pixel data. Every quad vertex, once projected through the model's display transform, must stay
 * within the padding bound. The Icons screen is then shown and drawn once, and the framebuffer
 * capture is checked so that each slot's outer pixel ring keeps the slot colour and its inside
 * holds enough item pixels. The previous screen and GL colour state are restored even when a check
 * fails.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.Vec3d;

/** Dedicated controller-family icon coverage with pixel-level assertions. */
final class VehicleControllerItemChecks {
    /**
     * The order matters, because the index picks each slot's position in Icons and the label in
     * failure messages.
     */
    private static final String[] IDS =
        {"autopilot", "waypoint", "vehicle_controller"};

    private static void require(boolean value, String what) {
        if (!value) throw new IllegalStateException("controller item icons: "+what);
    }

    static void run(Minecraft client, File run) throws Exception {
        Set<String> sprites = new HashSet<>();
        List<int[]> pixels = new ArrayList<>();
        // The ramp block model's sprite name is the baseline that no controller model or quad may
        // reuse, so a fallback to ramp art fails as surely as a missing texture.
        TextureAtlasSprite ramp = client.func_175602_ab()
            .func_184389_a(ModBlocks.PROGRAMMABLE_RAMP.func_176223_P()).func_177554_e();
        for (String id : IDS) {
            Block block = Block.func_149684_b("evmevel:"+id);
            require(block != null, "registered "+id);
            ItemStack stack = new ItemStack(block);
            // Exercise the same IBakedModel path used by the item renderer.
            IBakedModel model = client.func_175599_af()
                .func_184393_a(stack, client.field_71441_e, client.field_71439_g);
            TextureAtlasSprite sprite = model.func_177554_e();
            require(!sprite.func_94215_i().contains("missingno") &&
                !sprite.func_94215_i().equals(ramp.func_94215_i()),
                "dedicated nonmissing sprite "+id+" actual="+sprite.func_94215_i());
            // The add returns false for a name already seen, so two ids sharing one sprite fail
            // here.
            require(sprites.add(sprite.func_94215_i()) && sprite.func_110970_k() > 0,
                "three distinct loaded sprites "+id);
            // Each id's first array from func_147965_a(0) is compared with every earlier id's, and
            // the stored clone keeps the values as they were read.
            int[] current = sprite.func_147965_a(0)[0];
            for (int[] previous : pixels)
                require(!Arrays.equals(previous, current),
                    "distinct actual primary texture pixels "+id);
            pixels.add(current.clone());
            // Every projected vertex must stay inside the slot, leaving padding at its edge.
            ItemTransformVec3f display = model.func_177552_f().field_178354_e;
            int faceQuads = 0;
            // The null face collects quads not bound to a side, and the six facings cover the
            // rest.
            for (EnumFacing face : new EnumFacing[] {null, EnumFacing.UP,
                EnumFacing.DOWN, EnumFacing.NORTH, EnumFacing.SOUTH,
                EnumFacing.EAST, EnumFacing.WEST})
                for (BakedQuad quad : model.func_188616_a(null, face, 0)) {
                    require(!quad.func_187508_a().func_94215_i().contains("missingno")
                        && !quad.func_187508_a().func_94215_i().equals(ramp.func_94215_i()),
                        "all rendered faces use controller assets "+id);
                    faceQuads++;
                    int[] raw = quad.func_178209_a();
                    // A quad packs four vertices, so stride is the number of ints per vertex, for
                    // example 28 / 4 = 7, and the first three ints of each vertex are the float
                    // bits of its position.
                    int stride = raw.length / 4;
                    for (int vertex = 0; vertex < 4; vertex++) {
                        Vec3d projected = ControlItemPadding.project(new Vec3d(
                            Float.intBitsToFloat(raw[vertex * stride]),
                            Float.intBitsToFloat(raw[vertex * stride + 1]),
                            Float.intBitsToFloat(raw[vertex * stride + 2])), display)
                            .func_72441_c(display.field_178365_c.x, display.field_178365_c.y,
                                0D);
                        // Both projected coordinates must stay strictly inside ±0.49 after the
                        // display translation is added, so a vertex landing at x = 0.495 fails.
                        require(Math.abs(projected.field_72450_a) < 0.49D &&
                            Math.abs(projected.field_72448_b) < 0.49D,
                            "projected icon padding "+id+" point="+projected);
                    }
                }
            // The count covers all faces together, so a model yielding fewer than six quads fails.
            require(faceQuads >= 6, "actual cube model faces "+id);
        }

        // The current screen is saved here so the finally block can restore it after the capture,
        // even when a require throws.
        GuiScreen previous = client.field_71462_r;
        Icons icons = new Icons();
        try {
            client.func_147108_a(icons);
            // The framebuffer is bound and cleared before Icons draws directly, so the capture
            // holds only this frame.
            client.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16384 | 256);
            client.field_71460_t.func_78478_c();
            icons.func_73863_a(0, 0, 0.0F);
            BufferedImage shot = ScreenShotHelper
                .func_186719_a(client.field_71443_c, client.field_71440_d,
                    client.func_147110_a());
            // The scale converts GUI units to framebuffer pixels; at scale 2, a slot at GUI x 100
            // starts at pixel 200 and spans 32 pixels.
            ScaledResolution resolution = new ScaledResolution(client);
            int scale = resolution.func_78325_e();
            for (int index = 0; index < 3; index++) {
                int left = icons.x(index) * scale, top = icons.y() * scale;
                int size = 16 * scale, motif = 0;
                // A backplate drawn over the slot edge must fail the screenshot.
                for (int i = 0; i < size; i++) {
                    // Masking drops alpha, and every pixel on the slot's outer ring must equal
                    // SLOT exactly, so any item pixel or backplate reaching the 16-unit edge
                    // fails.
                    require((shot.getRGB(left + i, top) & 0xffffff) ==
                        Icons.SLOT && (shot.getRGB(left + i, top + size - 1) &
                        0xffffff) == Icons.SLOT, "actual top/bottom slot padding "+IDS[index]+
                        " offset="+i);
                    require((shot.getRGB(left, top + i) & 0xffffff) ==
                        Icons.SLOT && (shot.getRGB(left + size - 1, top + i) &
                        0xffffff) == Icons.SLOT, "actual left/right slot padding "+IDS[index]+
                        " offset="+i);
                }
                // Enough non-background item pixels must appear inside that slot.
                for (int x = 0; x < size; x++) for (int y = 0; y < size; y++)
                    if ((shot.getRGB(left + x, top + y) & 0xffffff) != Icons.SLOT) motif++;
                // The item must change more than 8·scale² pixels; at scale 2 that means more than
                // 32 of the slot's 1024 pixels.
                require(motif > 8 * scale * scale,
                    "item actually rendered inside slot "+IDS[index]);
            }
            ImageIO.write(shot, "png", new File(run,
                "shot_vehicle_controller_item_icons.png"));
        } finally {
            // Lighting is turned off and the colour reset to white so later rendering is not left
            // with this screen's state.
            GlStateManager.func_179140_f();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            client.func_147108_a(previous);
        }
        System.out.println("[evmevel][reprolab] controller-item-icons PASS Autopilot"+
            " Waypoint VehicleController dedicated-atlas distinct-primary-pixels"+
            " transformed-model actual16px-slot every-edge-padding screenshot");
    }

    /**
     * This screen draws three slots whose fill RGB equals SLOT, and run reads those exact colours
     * back from the screenshot.
     */
    private static final class Icons extends GuiScreen {
        static final int SLOT = 0x203040;

        /**
         * Slots sit 92 units apart around the centre, minus 8 to centre the 16-unit slot; for a
         * width of 400, index 0 gives 200 − 92 − 8 = 100.
         */
        int x(int index) { return field_146294_l / 2 + (index - 1) * 92 - 8; }
        int y() { return field_146295_m / 2 - 8; }

        @Override public boolean func_73868_f() { return false; }

        @Override public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
            GlStateManager.func_179140_f();
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF101820);
            func_73732_a(field_146289_q,
                "Vehicle control items: standard 16px slots", field_146294_l / 2, 30,
                0xFFFFFF);
            for (int i = 0; i < 3; i++) {
                int left = x(i), top = y();
                // The border is drawn one unit outside, and the fill covers exactly the 16×16 area
                // at x, y that run scans as 16·scale pixels.
                func_73734_a(left - 1, top - 1, left + 17, top + 17, 0xFF708090);
                func_73734_a(left, top, left + 16, top + 16, 0xFF203040);
            }
            RenderHelper.func_74520_c();
            for (int i = 0; i < 3; i++) {
                GlStateManager.func_179131_c(1, 1, 1, 1);
                // Items are drawn at the same top-left corner as the slot fill, so any item drawn
                // past 16 units touches the checked edge ring.
                field_146296_j.func_180450_b(new ItemStack(Block.func_149684_b(
                    "evmevel:"+IDS[i])), x(i), y());
            }
            RenderHelper.func_74518_a();
            String[] names = {"Autopilot", "Waypoint", "Vehicle Controller"};
            for (int i = 0; i < 3; i++) func_73732_a(field_146289_q, names[i],
                x(i) + 8, y() + 24, 0xFFFFFF);
        }
    }

    private VehicleControllerItemChecks() { }
}

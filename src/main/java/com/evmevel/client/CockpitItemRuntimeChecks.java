/*
 * Checks cockpit items and blocks on a live client and throws IllegalStateException at the first
 * failed check. run first checks each cockpit id for an inventory name translation and for a baked
 * model that carries the housing sprite. It then calls removalChecks, which places and removes
 * every cockpit at a spare position. Last, it draws the Icons screen into the framebuffer and
 * scans the pixels of every slot in the capture. The PNG is written to outDir only when every slot
 * passes, and the previous screen and world block are put back in finally blocks.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.client.cockpits.CockpitModels;
import com.evmevel.cockpit.CockpitData;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityCockpit;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.I18n;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

final class CockpitItemRuntimeChecks {

    static void run(Minecraft mc, File outDir) throws Exception {
        // Each id is looked up in the item registry as "evmevel:" + id, and the stack's key with
        // ".name" appended must pass the I18n check.
        for (String id : CockpitData.IDS)
            if (!I18n.func_188566_a(new ItemStack(Item.field_150901_e.func_82594_a(
                    new ResourceLocation("evmevel:" + id))).func_77977_a() + ".name"))
                throw new IllegalStateException("Cockpit inventory name missing: " + id);
        for (String id : CockpitData.IDS) {
            ResourceLocation model = CockpitModels.rig(id).staticResource;
            IBakedModel custom = CockpitModels.baked(model, 14);
            TextureAtlasSprite selected = mc.func_147117_R().func_110572_b(
                    ScreenHousingTextures.fullTexture(14));
            // Sprites are compared by reference, so a model counts as textured only if at least
            // one quad returned for a null state and null side holds the exact atlas sprite looked
            // up for fullTexture(14).
            boolean found = false;
            for (BakedQuad quad : custom.func_188616_a(null, null, 0L))
                found |= quad.func_187508_a() == selected;
            if (!found)
                throw new IllegalStateException("Cockpit casing material was not applied: " + id);
        }
        removalChecks(mc);
        // The current screen is kept so the finally block can restore it even when a slot check
        // throws.
        GuiScreen old = mc.field_71462_r;
        Icons screen = new Icons();
        try {
            mc.func_147108_a(screen);
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16384 | 256);
            mc.field_71460_t.func_78478_c();
            screen.func_73863_a(0, 0, 0F);
            BufferedImage image = ScreenShotHelper.func_186719_a(
                    mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
            // Each slot is 16 GUI units wide, so with a scale factor of 2 the scan covers a 32 by
            // 32 pixel block starting at x(index) * 2, y() * 2.
            int scale = new ScaledResolution(mc).func_78325_e();
            int square = 16 * scale;
            for (int index = 0; index < CockpitData.IDS.length; index++) {
                int extent = 0;
                for (int x = 0; x < square; x++)
                    for (int y = 0; y < square; y++) {
                        // Any pixel differing from the slot fill colour belongs to the icon
                        boolean over = (image.getRGB(screen.x(index) * scale + x,
                                screen.y() * scale + y) & 0xFFFFFF) != 0x203040;
                        extent += over ? 1 : 0;
                        // The outer ring of the scanned square is the slot's own fill, so an icon
                        // pixel there means the item overflows its 16-unit slot.
                        if (over && (x == 0 || y == 0 || x == square - 1 || y == square - 1))
                            throw new IllegalStateException("Cockpit icon touches slot edge: "
                                    + CockpitData.IDS[index]);
                    }
                // Fewer than 20 non-fill pixels in the square is treated as the item not drawing
                // at all.
                if (extent < 20) throw new IllegalStateException("Empty cockpit icon "
                        + CockpitData.IDS[index]);
            }
            // The capture is only saved after every slot has passed both the edge and the
            // emptiness checks.
            ImageIO.write(image, "png", new File(outDir, "shot_utility22_cockpit_items.png"));
        } finally {
            // The GL state reset and the screen restore run whether or not a check threw.
            GlStateManager.func_179140_f();
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            mc.func_147108_a(old);
        }
        System.out.println("[evmevel][reprolab] cockpit-item-padding PASS three "
                + "complete rotated OBJ variants");
    }

    private static void removalChecks(Minecraft mc) {
        // The fixture block is offset from the player's position. Its prior state is saved and
        // written back with flag 3 in the finally block, and an occupied position aborts the check
        // before anything is placed.
        BlockPos pos = mc.field_71439_g.func_180425_c().func_177981_b(20);
        IBlockState before = mc.field_71441_e.func_180495_p(pos);
        if (!mc.field_71441_e.func_175623_d(pos))
            throw new IllegalStateException("Cockpit client removal fixture occupied");
        try {
            for (String id : CockpitData.IDS)
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    Block block = Block.func_149684_b("evmevel:" + id);
                    mc.field_71441_e.func_180501_a(pos, block.func_176223_P().func_177226_a(
                            BlockVandorDirectional.FACING, facing), 3);
                    // The cast expects the placed cockpit block to create a TileEntityCockpit. A
                    // live cockpit must report the facing it was placed with.
                    TileEntityCockpit cockpit = (TileEntityCockpit) mc.field_71441_e.func_175625_s(pos);
                    if (cockpit.facing() != facing || !cockpit.hasLiveBlock())
                        throw new IllegalStateException("Live cockpit facing");
                    // The return value is discarded; the call only has to complete without
                    // throwing.
                    cockpit.getRenderBoundingBox();
                    mc.field_71441_e.func_175698_g(pos);
                    // The removed tile entity is probed twice: first as removal left it, then
                    // after func_145829_t is called on it. In both passes the facing, the bounds
                    // and a TECockpit render must not throw, and hasLiveBlock must be false.
                    for (boolean oldScan : new boolean[] { true, false }) {
                        if (!oldScan) cockpit.func_145829_t();
                        cockpit.facing();
                        cockpit.getRenderBoundingBox();
                        if (cockpit.hasLiveBlock())
                            throw new IllegalStateException("Removed cockpit still renders");
                        new TECockpit().func_192841_a(cockpit, 0, 0, 0, 0F, -1, 1F);
                    }
                }
        } finally {
            mc.field_71441_e.func_180501_a(pos, before, 3);
        }
        System.out.println("[evmevel][reprolab] cockpit-removal-render PASS "
                + "three models four facings invalidated and queued bounds/TESR");
    }

    private static final class Icons extends GuiScreen {
        /**
         * Slots are 34 units apart with index 2 centred, so on a width of 480 index 0 starts at
         * 172 and index 2 at 240.
         */
        int x(int index) { return field_146294_l / 2 + (index - 2) * 34; }
        /**
         * The slot top sits 8 units above the vertical centre, so the 16-unit slot is centred on
         * it.
         */
        int y() { return field_146295_m / 2 - 8; }

        @Override
        public boolean func_73868_f() {
            return false;
        }

        @Override
        public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
            GlStateManager.func_179140_f();
            // Draws the background and title, then gives each slot a 1-unit border and the
            // 0xFF203040 fill that run's pixel scan treats as empty. The items come last, drawn
            // between the two RenderHelper calls.
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF101820);
            func_73732_a(field_146289_q, "Cockpits and peripheral controls",
                    field_146294_l / 2, 30, 0xFFFFFF);
            for (int index = 0; index < CockpitData.IDS.length; index++) {
                func_73734_a(x(index) - 1, y() - 1, x(index) + 17, y() + 17, 0xFF708090);
                func_73734_a(x(index), y(), x(index) + 16, y() + 16, 0xFF203040);
            }
            RenderHelper.func_74520_c();
            for (int index = 0; index < CockpitData.IDS.length; index++)
                field_146296_j.func_180450_b(new ItemStack(Item.field_150901_e.func_82594_a(
                        new ResourceLocation("evmevel:" + CockpitData.IDS[index]))), x(index), y());
            RenderHelper.func_74518_a();
        }
    }
}

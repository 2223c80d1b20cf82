/*
 * Runs a real Survival interaction with the matter infuser and checks screenshots of its GUI pixel
 * by pixel, one step per `tick` call from the client. The static `stage`, `ticks` and `capture`
 * carry the state between calls. Stage 0 sets up the world and player on the server thread. Stage
 * 1 waits for the client to match that setup and captures the world. Stage 2 waits for the server
 * to agree and then right-clicks the block. Later calls render three GUI captures, each set up by
 * `prepare` and checked by `verify`. `tick` returns true after the third capture passes and throws
 * if one stage lasts over 300 counted calls.
 */
package com.evmevel.client;

import com.evmevel.items.ModItems;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.tiles.TileEntityMatterInfuser;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.InfuserDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;

/** Opens the infuser GUI through the integrated server and verifies panel and logo pixels. */
final class InfuserGuiLiveChecks {
    /**
     * The infuser block; `prepare` places stone or air three blocks above it to block or allow
     * sunlight.
     */
    private static final BlockPos POS = new BlockPos(100, 120, 100);
    /**
     * The eye position the player is moved to. Stages 1 and 2 wait until both client and server
     * place the eye within 0.025 of it.
     */
    private static final Vec3d EYE = new Vec3d(102.5, 122.2, 97.5);
    /**
     * Shared by every `tick` call and starting at zero. `ticks` is reset on each stage or capture
     * change, so the 300 limit applies per step.
     */
    private static int stage, ticks, capture;

    private static EntityPlayerMP player(Minecraft mc) {
        // Takes the first player in the integrated server's list, which assumes a single-player
        // session.
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    private static TileEntityMatterInfuser tile(EntityPlayerMP player) {
        return (TileEntityMatterInfuser) player.field_70170_p.func_175625_s(POS);
    }

    static boolean tick(Minecraft mc, File out) throws Exception {
        // Does nothing, and counts no tick, until the integrated server has a player.
        if (mc.func_71401_C() == null || mc.func_71401_C().func_184103_al().func_181057_v().isEmpty()) return false;
        if (++ticks > 300) throw new IllegalStateException("Source Infuser GUI timeout stage=" + stage + " capture=" + capture
            + " mode=" + mc.field_71442_b.func_178889_l() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
            + " held=" + mc.field_71439_g.func_184614_ca() + " pos=" + mc.field_71439_g.func_174791_d() + " screen=" + mc.field_71462_r);
        if (stage == 0) {
            mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            // Runs on the server thread and blocks on `get()`, so the setup is complete before
            // stage 1 begins.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = player(mc);
                p.field_71134_c.func_73076_a(GameType.SURVIVAL); p.field_71071_by.func_174888_l(); p.field_71071_by.field_70461_c = 0;
                // The infuser core goes in slot 8 while slot 0 stays selected, which keeps the
                // main hand empty as stages 1 and 2 require.
                p.field_71071_by.func_70299_a(8, new ItemStack(ModItems.INFUSER_CORE));
                p.field_71075_bZ.field_75101_c = true; p.field_71075_bZ.field_75100_b = true; p.func_71016_p();
                p.field_70170_p.func_72877_b(6000L); p.field_70170_p.func_72912_H().func_76084_b(false);
                p.field_70170_p.func_175698_g(POS.func_177981_b(3));
                p.field_70170_p.func_175656_a(POS, Block.func_149684_b("evmevel:programmable_matter_infuser").func_176223_P());
                // Subtracts the eye height so the eye, not the feet, lands on `EYE`.
                p.field_71135_a.func_147364_a(EYE.field_72450_a, EYE.field_72448_b - p.func_70047_e(), EYE.field_72449_c, 33.69F, 25.23F);
                p.field_71069_bz.func_75142_b();
            }).get(); stage = 1; ticks = 0; return false;
        }
        if (stage == 1) {
            // Waits at least 30 ticks and until the client has no screen open, is in Survival with
            // slot 0 selected and an empty hand, sees the infuser tile, and has its eye at `EYE`.
            if (ticks < 30 || mc.field_71462_r != null || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                || mc.field_71439_g.field_71071_by.field_70461_c != 0 || !mc.field_71439_g.func_184614_ca().func_190926_b()
                || mc.field_71439_g.func_174824_e(1.0F).func_72436_e(EYE) > 0.025
                || !(mc.field_71441_e.func_175625_s(POS) instanceof TileEntityMatterInfuser)) return false;
            write(mc, out, "infuser-source-world.png"); prepare(mc, 0); stage = 2; ticks = 0; return false;
        }
        if (stage == 2) {
            if (ticks < 12 || !mc.field_71439_g.func_184614_ca().func_190926_b() || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                || mc.field_71439_g.field_71071_by.field_70461_c != 0) return false;
            // Checks the same conditions on the server thread, since the click below is only
            // meaningful once both sides agree.
            boolean synced = mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP p = player(mc);
                return p.field_71134_c.func_73081_b() == GameType.SURVIVAL && p.field_71071_by.field_70461_c == 0
                    && p.func_184614_ca().func_190926_b() && p.func_174824_e(1.0F).func_72436_e(EYE) < 0.025;
            }).get();
            if (!synced) return false;
            // Clicks the north face of the block at z=100, with the hit point on that face, and
            // requires the click to succeed.
            need(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, POS, EnumFacing.NORTH,
                new Vec3d(100.5, 120.5, 100), EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS, "ordinary Survival interaction accepted");
            stage = 3; ticks = 0; return false;
        }
        // From here on `stage` is 3: each call waits for the infuser GUI and at least 10 ticks.
        if (!(mc.field_71462_r instanceof GuiMatterInfuser) || ticks < 10) return false;
        TileEntityMatterInfuser client = (TileEntityMatterInfuser) mc.field_71441_e.func_175625_s(POS);
        // Waits until the client tile shows the state set by `prepare`. Capture 0 needs field 2 at
        // 73 and no sunlight, capture 1 needs 4650 energy in slot 0, and capture 2 needs sunlight.
        if (capture == 0 && (client.func_174887_a_(2) != 73 || client.hasSunlight())) return false;
        if (capture == 1 && ModuleBatteryData.energy(client.func_70301_a(0)) != 4650) return false;
        if (capture == 2 && !client.hasSunlight()) return false;

        // Render the open screen into the main framebuffer before capturing it.
        mc.func_147110_a().func_147610_a(true);
        mc.field_71460_t.func_78478_c();
        GlStateManager.func_179140_f();
        mc.field_71462_r.func_73863_a(-1, -1, 0.0F);
        // `capture` selects the file name: 0 gives iron-paused, 1 battery and 2 sunlight.
        BufferedImage image = write(mc, out, "infuser-source-" + new String[]{"iron-paused", "battery", "sunlight"}[capture] + ".png");
        verify(mc, image, client);
        // Sets up the next capture on the server and restarts the tick count for it.
        if (++capture < 3) { prepare(mc, capture); ticks = 0; return false; }
        mc.field_71439_g.func_71053_j();
        System.out.println("[evmevel] infuser-gui PASS actualSurvivalOpen sharedStandardHeader/logo/39slotFrames/workAndBatteryProgress/noFlames sunny+paused/sourcePNG");
        return true;
    }

    /** Capture 0 has neither battery nor sunlight, so work is paused. */
    private static void prepare(Minecraft mc, int which) throws Exception {
        // Stone above the infuser blocks sunlight for captures 0 and 1, and air allows it for
        // capture 2. The tile is always emptied. Captures 0 and 1 then get an iron ingot or a
        // battery holding 4650, with fields 0, 1 and 2 set to 100, 200 and 73. Capture 2 leaves
        // the tile empty.
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP p = player(mc); TileEntityMatterInfuser t = tile(p);
            p.field_70170_p.func_175656_a(POS.func_177981_b(3), which == 2 ? Blocks.field_150350_a.func_176223_P() : Blocks.field_150348_b.func_176223_P());
            t.func_174888_l();
            if (which < 2) {
                ItemStack input = which == 0 ? new ItemStack(Items.field_151042_j) : new ItemStack(ModItems.BATTERY_MODULE);
                if (which == 1) ModuleBatteryData.receive(input, 4650, false);
                t.func_70299_a(0, input); t.func_174885_b(0, 100); t.func_174885_b(1, 200); t.func_174885_b(2, 73);
            }
            // Sends a block update so the client receives the changed tile, then pushes any open
            // container's contents.
            p.field_70170_p.func_184138_a(POS, p.field_70170_p.func_180495_p(POS), p.field_70170_p.func_180495_p(POS), 3);
            if (p.field_71070_bA != null) p.field_71070_bA.func_75142_b();
        }).get();
    }

    private static BufferedImage write(Minecraft mc, File out, String name) throws Exception {
        // Captures the framebuffer at full display size, after `tick` has drawn the GUI into it.
        BufferedImage image = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        ImageIO.write(image, "png", new File(out, name)); return image;
    }

    private static void verify(Minecraft mc, BufferedImage image, TileEntityMatterInfuser client) throws Exception {
        // Centres the 320×222 panel in GUI units. `pixel` samples the middle of a GUI pixel, so
        // left=50, x=4 and scale 2 give framebuffer x (50+4+0.5)×2 = 109.
        int left = (mc.field_71462_r.field_146294_l - 320) / 2, top = (mc.field_71462_r.field_146295_m - 222) / 2;
        int scale = new ScaledResolution(mc).func_78325_e();
        need(left >= 0 && top >= 0, "shared panel fits Source viewport");
        pixel(image, left, top, scale, 4, 4, InfuserDialog.STYLE.header);
        pixel(image, left, top, scale, 4, 50, InfuserDialog.STYLE.body);
        GuiContainer gui = (GuiContainer) mc.field_71462_r;
        need(gui.field_147002_h.field_75151_b.size() == 39, "actual39 physical slots");
        for (Slot slot : gui.field_147002_h.field_75151_b)
            pixel(image, left, top, scale, slot.field_75223_e - 1, slot.field_75221_f - 1, 0xFF607C8C);
        // Uses slot 0 as the battery when it holds a valid one, otherwise slot 2. With no valid
        // battery, `charging` is false.
        ItemStack battery = ModuleBatteryData.valid(client.func_70301_a(0)) ? client.func_70301_a(0) : client.func_70301_a(2);
        boolean charging = ModuleBatteryData.valid(battery);
        int fill = InfuserDialog.fill(client.func_174887_a_(2), charging, ModuleBatteryData.energy(battery), 10000);
        // Samples every third pixel of the 84-pixel bar at y=82: green before `fill`, dark after
        // it.
        for (int x = 0; x < 84; x += 3)
            pixel(image, left, top, scale, 160 + x, 82, x < fill ? 0xFF62ED82 : 0xFF10181F);
        // No flame indicator may be drawn in this area.
        for (int y = 48; y < 52; y++) for (int x = 56; x < 70; x += 2) pixel(image, left, top, scale, x, y, InfuserDialog.STYLE.body);

        // Compares the drawn logo with its texture by mapping each screen pixel's centre onto a
        // texel. With a 64-texel-wide texture and w=28, x=0 maps to u=1.14, which is texel 1.
        int h = DialogStyle.logoHeight(28), w = DialogStyle.logoWidth(28);
        int logoX = DialogStyle.logoLeft(left, 320, 28), logoY = DialogStyle.logoTop(top, 28); int opaque = 0;
        BufferedImage logo; try (InputStream input = mc.func_110442_L().func_110536_a(new ResourceLocation("evmevel:textures/gui/vandor_logo.png")).func_110527_b()) { logo = ImageIO.read(input); }
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            double u = (x + .5) * logo.getWidth() / w, v = (y + .5) * logo.getHeight() / h;
            // Skips samples within 0.001 of a texel edge, where the texel actually drawn could be
            // either neighbour.
            if (Math.abs(u - Math.rint(u)) < .001 || Math.abs(v - Math.rint(v)) < .001) continue;
            int expected = logo.getRGB(Math.min(logo.getWidth() - 1, (int) u), Math.min(logo.getHeight() - 1, (int) v));
            // Only fully opaque texels are compared, because blended pixels depend on what lies
            // under the logo.
            if (expected >>> 24 == 255) {
                int actual = image.getRGB((int) ((logoX + x + .5) * scale), (int) ((logoY + y + .5) * scale));
                need((actual & 0xFFFFFF) == (expected & 0xFFFFFF), "Source logo authored opaque texel " + x + "," + y); opaque++;
            }
        }
        // Requires more than 12 compared texels, so a logo that is missing or fully transparent
        // cannot pass by comparing nothing.
        need(opaque > 12, "Source logo has opaque authored samples");
    }

    private static void pixel(BufferedImage image, int left, int top, int scale, int x, int y, int expected) {
        // Compares only RGB, ignoring the alpha byte of the captured pixel.
        int actual = image.getRGB((int) ((left + x + .5) * scale), (int) ((top + y + .5) * scale));
        need((actual & 0xFFFFFF) == (expected & 0xFFFFFF), "Source shared pixel " + x + "," + y + " actual=" + Integer.toHexString(actual) + " expected=" + Integer.toHexString(expected));
    }

    private static void need(boolean value, String why) { if (!value) throw new IllegalStateException("Infuser GUI: " + why); }
}

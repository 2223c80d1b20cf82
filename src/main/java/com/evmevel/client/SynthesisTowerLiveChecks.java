/*
 * Runs a staged, tick-driven client check of the synthesis tower. The stage number persists across
 * calls, and each call returns false until the final stage reports completion. Stage 0 builds,
 * powers and runs a tower on the integrated server. Stage 1 waits for the client copy of the tile,
 * renders it offscreen in several states and views, saves PNGs and asserts pixel counts and GL
 * errors. It then opens the tower GUI. Later stages hand off to the interaction checks and then
 * the digitize checks. Any failed expectation throws through need.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.client.constructors.MachineVisualMotion;
import com.evmevel.client.constructors.SynthesisRenderChecks;
import com.evmevel.client.constructors.SynthesisTowerRenderer;
import com.evmevel.client.constructors.TEConstructor;
import com.evmevel.construction.SynthesisRuntimeChecks;
import com.evmevel.container.ContainerSynthesisTower;
import com.evmevel.items.ModItems;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.tiles.TileEntityConstructor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.opengl.GL11;

/**
 * Holds all progress in static fields, so a second run in the same client resumes from where the
 * last one stopped rather than from stage 0.
 */
@SideOnly(Side.CLIENT)
final class SynthesisTowerLiveChecks {
    /**
     * Stage 0 builds the tower on the server, 1 waits and captures images, 2 runs interaction
     * checks, and 3 runs digitize checks until they finish.
     */
    private static int stage;
    /**
     * Counts only calls made after stage 0, for the stage-1 timeout and the minimum wait before
     * capturing.
     */
    private static int ticks;
    private static final BlockPos ROOT = new BlockPos(180, 220, 180);

    /**
     * Returns true only once stage 3's digitize check returns true, and throws on timeout or on
     * any failed expectation.
     */
    static boolean tick(Minecraft mc, File directory) throws Exception {
        if (stage == 2) {
            if (!SynthesisInteractionLiveChecks.tick(mc)) return false;
            stage = 3;
        }
        if (stage == 3) return SynthesisDigitizeLiveChecks.tick(mc, directory);
        // Without an integrated server that has at least one player, the call waits and the next
        // call tries again.
        if (mc.func_71401_C() == null || mc.func_71401_C().func_184103_al().func_181057_v().isEmpty()) return false;
        if (stage == 0) {
            // Schedules the setup on the server thread, and get() blocks this client thread until
            // it finishes, so a failure inside surfaces here.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                MatterInfuserRuntimeChecks.run(player.field_70170_p);
                SynthesisRuntimeChecks.run(player.field_70170_p, player);
                BlockConstructorCore core = (BlockConstructorCore)Block.func_149684_b("evmevel:synthesis_tower_core");
                Block matter = Block.func_149684_b("evmevel:programmable_block");
                player.field_70170_p.func_175656_a(ROOT, core.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, EnumFacing.NORTH));
                TileEntityConstructor frameTile = (TileEntityConstructor)player.field_70170_p.func_175625_s(ROOT);
                // Fills the whole width×height×depth box around the core, skipping the root cell
                // the core already occupies. Frame cells get the programmable block and every
                // other cell becomes air, which clears leftovers from an earlier run.
                for (int x = 0; x < core.width; ++x) for (int y = 0; y < core.height; ++y) for (int z = 0; z < core.depth; ++z)
                    if (!ROOT.equals(frameTile.cell(x, y, z)))
                        player.field_70170_p.func_175656_a(frameTile.cell(x, y, z), frameTile.frame(x, y, z) ? matter.func_176223_P() : Blocks.field_150350_a.func_176223_P());
                need(frameTile.assemble(), "capture frame assembles through actual player layout");
                ItemStack battery = new ItemStack(ModItems.BATTERY_MODULE);
                // Charges the main battery in slot 2 with 10000. The loop below charges bays 1–3
                // in slots 3, 4 and 5 with 2500, 5000 and 7500.
                ModuleBatteryData.receive(battery, 10000, false);
                frameTile.synthesisInventory().setStackInSlot(2, battery);
                frameTile.synthesisInventory().setStackInSlot(0, new ItemStack(matter));
                for (int bay = 1; bay < 4; ++bay) {
                    ItemStack module = new ItemStack(ModItems.BATTERY_MODULE);
                    ModuleBatteryData.receive(module, bay * 2500, false);
                    frameTile.synthesisInventory().setStackInSlot(2 + bay, module);
                }
                // Advances world total time by one before each of the 401 updates, so every update
                // sees a new tick.
                for (int i = 0; i < 401; ++i) {
                    player.field_70170_p.func_82738_a(player.field_70170_p.func_82737_E() + 1L);
                    frameTile.func_73660_a();
                }
                // Requires progress strictly between 0.45 and 0.60, so the core is visibly partial
                // and still in production when captured.
                need(frameTile.processing() && frameTile.buildProgress() > 0.45 && frameTile.buildProgress() < 0.60, "real RF produces partial core before capture");
                // Moves the player to (181.5, 222, 174), six blocks north of the root, facing yaw
                // 0.
                player.field_71135_a.func_147364_a(181.5, 222.0, 174.0, 0.0f, 0.0f);
                // Flag 3 marks the root for a block update sent to clients.
                player.field_70170_p.func_184138_a(ROOT, player.field_70170_p.func_180495_p(ROOT), player.field_70170_p.func_180495_p(ROOT), 3);
            }).get();
            stage = 1;
            return false;
        }
        // After 300 calls in this stage without the conditions below being met, the check fails
        // and reports the player position.
        if (++ticks > 300) throw new IllegalStateException("Synthesis render capture client chunk/tile timeout stage="
            + stage + " pos=" + mc.field_71439_g.func_180425_c());
        if (!(mc.field_71441_e.func_175625_s(ROOT) instanceof TileEntityConstructor)) return false;
        TileEntityConstructor tile = (TileEntityConstructor)mc.field_71441_e.func_175625_s(ROOT);
        // Waits until the client tile is render-ready, processing and working, with progress at
        // least 0.45, and until at least 25 calls have passed.
        if (!tile.renderReady() || !tile.processing() || !tile.working() || tile.buildProgress() < 0.45 || ticks < 25) return false;
        SynthesisRenderChecks.run();
        CoreIconRenderChecks.capture(mc, directory);
        // Drain pending GL errors so later checks only see errors from these captures
        while (GL11.glGetError() != 0) {}
        // Both captures use time 20 and yaw 155. Mode 2 is the alpha-test-off negative control and
        // mode 1 draws only the scanning effects.
        BufferedImage legacy = tower(mc, tile, 20, 155, 2), effects = tower(mc, tile, 20, 155, 1);
        ImageIO.write(legacy, "png", new File(directory, "synthesis-tower-alpha-negative-control.png"));
        ImageIO.write(effects, "png", new File(directory, "synthesis-tower-effects-only.png"));
        // These two differ only in animation time, 20 versus 50, and the later comparison expects
        // that difference to show.
        BufferedImage processingImage = tower(mc, tile, 20, 155), scanningImage = tower(mc, tile, 50, 155);
        ImageIO.write(processingImage, "png", new File(directory, "synthesis-tower-processing.png"));
        ImageIO.write(scanningImage, "png", new File(directory, "synthesis-tower-scanning.png"));
        // Yaw -25 is 180 degrees from 155, so this shows the back of the tower.
        ImageIO.write(tower(mc, tile, 20, -25), "png", new File(directory, "synthesis-tower-rear-ports.png"));
        // This snapshot is reapplied in each finally block, so the later captures and the GUI see
        // the original state.
        NBTTagCompound appearance = tile.func_189517_E_();
        try {
            // Works on a copy so the snapshot itself stays unchanged.
            NBTTagCompound paused = appearance.func_74737_b();
            paused.func_74757_a("SynthesisWorking", false);
            tile.handleUpdateTag(paused);
            BufferedImage pausedImage = tower(mc, tile, 20, 155);
            ImageIO.write(pausedImage, "png", new File(directory, "synthesis-tower-paused.png"));
            need(redPixels(pausedImage) == 0, "paused fabrication retains partial Core but emits no scanning lasers");
        } finally {
            tile.handleUpdateTag(appearance);
        }
        try {
            NBTTagCompound idle = appearance.func_74737_b();
            // Clears Active inside the nested Synthesis compound and loads it through the full NBT
            // read instead of the update-tag path used for the paused case.
            idle.func_74775_l("Synthesis").func_74757_a("Active", false);
            tile.func_145839_a(idle);
            ImageIO.write(tower(mc, tile, 20, 155), "png", new File(directory, "synthesis-tower-finished-front.png"));
        } finally {
            tile.handleUpdateTag(appearance);
        }
        // Counts red pixels for the full render, the effects-only render and the negative control.
        int laserPixels = redPixels(processingImage), isolated = redPixels(effects), negative = redPixels(legacy);
        System.out.println("[evmevel] synthesis-beam-pixels full=" + laserPixels + " effectsOnly=" + isolated
            + " alphaOffNegative=" + negative);
        need(laserPixels > 12 && isolated > 12, "four scanning beams visible with and without chamber body count="
            + laserPixels + " isolated=" + isolated);
        // Integer division is used, so a laserPixels of 100 requires negative to be below 25.
        need(negative < laserPixels / 4, "alpha-off transparent-depth negative control reproduces missing beams count="
            + negative);
        // Compares the 200×160 region starting at (100, 70) and needs more than 10 differing
        // pixels between time 20 and time 50.
        need(different(processingImage, scanningImage, 100, 70, 300, 230) > 10,
            "pause-aware laser/preview positions visibly advance");
        need(GL11.glGetError() == 0, "world tower renderer leaves no GL error");
        GuiScreen previous = mc.field_71462_r;
        try {
            GuiSynthesisTower gui = new GuiSynthesisTower(mc.field_71439_g.field_71071_by, tile);
            mc.func_147108_a(gui);
            // Writes the selected design straight into the container's first value for designs 0,
            // 1 and 2, capturing each one.
            for (int design = 0; design < 3; ++design) {
                ((ContainerSynthesisTower)gui.field_147002_h).values[0] = design;
                captureGui(mc, gui, directory, "synthesis-dialog-" + design + ".png");
            }
            // Simulates pressing button id 101, which leads to the redstone page capture.
            gui.func_146284_a(new GuiButton(101, 0, 0, "Redstone"));
            captureGui(mc, gui, directory, "synthesis-dialog-redstone.png");
        } finally {
            // Restores the previous screen even when a capture or check throws.
            mc.func_147108_a(previous);
        }
        need(GL11.glGetError() == 0, "GUI previews leave no GL error");
        // The next call starts the interaction checks.
        stage = 2;
        System.out.println("[evmevel] synthesis-tower-render PASS powered production all designs save/reload container ownership rendered partial core four moving lasers native rack/chip and three textured GUI previews Redstone page");
        return false;
    }

    /**
     * Draws the full tile renderer (mode 0) at the given animation time and yaw.
     */
    static BufferedImage tower(Minecraft mc, TileEntityConstructor tile, double now, float yaw) {
        return tower(mc, tile, now, yaw, 0);
    }

    // mode 0: full tile renderer; 1: scanning effects only; 2: fast body with alpha test off, then effects
    private static BufferedImage tower(Minecraft mc, TileEntityConstructor tile, double now, float yaw, int mode) {
        // Creates an offscreen 400×340 target with a depth buffer. The ortho extents 7.4 by 6.29
        // keep that same 1.176 aspect ratio.
        Framebuffer framebuffer = new Framebuffer(400, 340, true);
        GlStateManager.func_179128_n(5889);
        // Pushes projection and then modelview, and the finally block pops them in reverse, so the
        // caller's matrices survive even when rendering throws.
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-3.7, 3.7, -3.145, 3.145, -20, 20);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            framebuffer.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179082_a(0.08f, 0.12f, 0.16f, 1.0f);
            // Depth writes must be enabled for the depth clear. 16640 is the color bit plus the
            // depth bit.
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179129_p();
            // Tilts the view 15 degrees about X, turns it by yaw about Y, then shifts by (-1.5,
            // -2.5, -1.5) so that point of the tile sits at the origin.
            GlStateManager.func_179114_b(15, 1, 0, 0);
            GlStateManager.func_179114_b(yaw, 0, 1, 0);
            GlStateManager.func_179137_b(-1.5, -2.5, -1.5);
            TEConstructor renderer = (TEConstructor)TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile);
            // Runs the drawing inside MachineVisualMotion.at with time now. Only now differs
            // between the processing and scanning captures.
            MachineVisualMotion.at(now, () -> {
                if (mode == 0) renderer.func_192841_a(tile, 0, 0, 0, 0, -1, 1);
                else {
                    if (mode == 2) {
                        GlStateManager.func_179118_c();
                        GlStateManager.func_179147_l();
                        // Source alpha with one-minus-source-alpha blending.
                        GlStateManager.func_179112_b(
                            770,
                            771
                        );
                        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
                        buffer.func_178969_c(0, 0, 0);
                        // Mode 7 is quads in the block vertex format, textured from the block
                        // atlas bound above, and drawn before the effects.
                        buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                        renderer.renderTileEntityFast(tile, 0, 0, 0, 0, -1, 1, buffer);
                        Tessellator.func_178181_a().func_78381_a();
                    }
                    SynthesisTowerRenderer.render(tile, 0, 0, 0, 0);
                }
            });
            // Completes all drawing before the pixels are read back. The return value is computed
            // before the finally block deletes the framebuffer.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(400, 340, framebuffer);
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            framebuffer.func_147608_a();
            // Rebinds the main framebuffer so later rendering doesn't target the deleted one.
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Renders the GUI into the main framebuffer at full display size, saves it and checks the
     * layout. For non-redstone pages it also checks the preview area for texture variety.
     */
    static void captureGui(Minecraft mc, GuiSynthesisTower gui, File directory, String name) throws Exception {
        mc.func_147110_a().func_147610_a(true);
        mc.field_71460_t.func_78478_c();
        mc.field_71460_t.func_175072_h();
        // Mouse at (-1, -1) keeps the cursor off every control.
        gui.func_73863_a(-1, -1, 0);
        GL11.glFinish();
        BufferedImage image = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        ImageIO.write(image, "png", new File(directory, name));
        need(gui.controlsFit(), "actual viewport fits all GUI controls and inventory slots");
        int scale = new ScaledResolution(mc).func_78325_e();
        int left = gui.dialogLeft();
        if (!name.contains("redstone")) {
            HashSet<Integer> colors = new HashSet<Integer>();
            // Converts the preview rectangle from GUI units to pixels by multiplying by the scale
            // factor. At scale 2, columns run from 2·(left+178) up to 2·(left+333), and the bounds
            // test skips pixels outside the image.
            for (int y = (gui.previewTop() + 2) * scale; y < (gui.previewBottom() - 1) * scale; ++y)
                for (int x = (left + 178) * scale; x < (left + 333) * scale; ++x)
                    if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()) colors.add(image.getRGB(x, y));
            // More than 24 distinct colors rules out a blank or flat-filled preview.
            need(colors.size() > 24, "textured preview produces varied nonempty pixels " + name + " colors=" + colors.size());
        }
    }

    /**
     * Counts pixels in the 220×150 window at (90, 60). For example, (200, 100, 120) counts because
     * 200 exceeds 110, 150 and 156, while (200, 140, 100) fails because 200 is not above 210.
     */
    private static int redPixels(BufferedImage image) {
        int count = 0;
        for (int y = 60; y < 210; ++y) for (int x = 90; x < 310; ++x) {
            int c = image.getRGB(x, y), r = c >>> 16 & 255, g = c >>> 8 & 255, b = c & 255;
            if (r > 110 && r > g * 1.5D && r > b * 1.3D) ++count;
        }
        return count;
    }

    /**
     * Counts pixels whose packed ARGB values differ, over the half-open rectangle from (x0, y0) to
     * (x1, y1).
     */
    private static int different(BufferedImage a, BufferedImage b, int x0, int y0, int x1, int y1) {
        int changed = 0;
        for (int y = y0; y < y1; ++y) for (int x = x0; x < x1; ++x) if (a.getRGB(x, y) != b.getRGB(x, y)) ++changed;
        return changed;
    }

    /**
     * Fails the whole run on the first false condition, with the given message.
     */
    private static void need(boolean value, String message) {
        if (!value) throw new IllegalStateException("Synthesis rendered: " + message);
    }
}

/*
 * Runs a multi-tick client capture check for the Maxwell drive models and is called once per tick
 * until it returns true. The first phase builds a row of engines through a submitted setup task.
 * For each of the three model values it then waits, captures four LiveGallery shots and selects
 * the next model, after which the saved images of each model pair must differ. A second phase
 * steps through eight glow frames, setting a level on the first drive and capturing one shot per
 * level. Work handed to the server is held in pending, and tick returns early until it finishes.
 */
package com.evmevel.client;

import com.evmevel.drives.MaxwellEngine;
import com.evmevel.drives.MaxwellModels;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.block.BlockPressurePlateWeighted;
import net.minecraft.client.Minecraft;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.FluidStack;

final class MaxwellModelChecks {
    /**
     * Every fixture position, camera shot and glow readback is placed relative to this origin.
     */
    private static final BlockPos ROOT = new BlockPos(200, 100, 200);
    /**
     * Shot names are also file-name suffixes, so read must rebuild the same names the gallery
     * wrote.
     */
    private static final String[] SHOTS = {
            "row-front", "small-quarter", "large-quarter", "row-rear"
    };
    /**
     * Engines built by setup, in width order; select reconfigures all of them and glow uses only
     * the first.
     */
    private static final List<TileEntityConstructor> DRIVES = new ArrayList<>();
    private static LiveGallery gallery;
    private static Future<?> pending;
    /**
     * -1 means setup has not been scheduled; 0 to 2 is the model currently being photographed.
     */
    private static int model = -1;
    /**
     * Counts waiting ticks, either the settle delay before a capture or the wait for the client to
     * report a thrust level; reset to 0 whenever a pending task completes.
     */
    private static int ticks;
    /**
     * -1 during the model phase; 0 to 7 selects the glow frame, where frames 0 to 3 use model 1
     * and frames 4 to 7 use model 0.
     */
    private static int glowFrame = -1;

    private MaxwellModelChecks() {}

    static boolean tick(Minecraft mc, File output) throws Exception {
        if (mc.field_71439_g == null || mc.field_71441_e == null
                || mc.func_71401_C() == null) return false;
        // Nothing proceeds until the scheduled task is done; get rethrows any exception the task
        // raised, which fails the check.
        if (pending != null) {
            if (!pending.isDone()) return false;
            pending.get();
            pending = null;
            ticks = 0;
        }
        if (glowFrame >= 0) {
            // Gives levels 0, 5, 10 and 15 in each half; for example glowFrame 6 gives (6 % 4) * 5
            // = 10.
            final int level = (glowFrame % 4) * 5;
            final TileEntityConstructor engine = (TileEntityConstructor)
                    mc.field_71441_e.func_175625_s(ROOT);
            // The client copy of the engine can lag the change made in glow, so the shot waits
            // until it reports the requested level, and fails after 250 ticks.
            if (engine == null || engine.maxwellActiveLevel() != level) {
                require(++ticks < 250, "waiting for client thrust " + level);
                return false;
            }
            if (gallery == null) {
                gallery = new LiveGallery(glowFrame < 4
                        ? "maxwell-glow" : "maxwell-classic-glow", ROOT)
                        .shot("power-" + level, 4.30D, 0.65D, 8.10D, 151F, 6F);
            }
            if (!gallery.tick(mc, output)) return false;
            gallery = null;
            // Eight frames cover both models at four levels each; otherwise the next level is
            // scheduled and its gallery is built on a later tick.
            if (++glowFrame == 8) {
                System.out.println("[evmevel] maxwell-models PASS model row "
                        + "and four measured Exposed Bell and Classic thrust levels");
                return true;
            }
            pending = mc.func_71401_C().func_152344_a(
                    () -> glow(mc, (glowFrame % 4) * 5));
            return false;
        }
        if (model < 0) {
            // Fixed view options keep the captured images comparable between models.
            mc.field_71474_y.field_74334_X = 70F;
            mc.field_71474_y.field_74345_l = 0;
            mc.field_71474_y.field_82881_y = false;
            mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
            mc.func_193033_an().func_191788_b();
            pending = mc.func_71401_C().func_152344_a(() -> setup(mc));
            model = 0;
            return false;
        }
        if (gallery == null) {
            // The first model waits 100 ticks after setup so the fixture can settle; later models
            // wait only 20 ticks after select.
            if (++ticks < (model == 0 ? 100 : 20)) return false;
            gallery = new LiveGallery("maxwell_model_"
                    + MaxwellModels.label(model).toLowerCase(Locale.ROOT).replace(' ', '_'), ROOT)
                    .shot(SHOTS[0], 22.0D, 9.0D, -23.0D, 0F, 18F)
                    .shot(SHOTS[1], -3.2D, 3.4D, -3.2D, -40F, 24F)
                    .shot(SHOTS[2], 24.0D, 7.0D, -6.0D, -30F, 23F)
                    .shot(SHOTS[3], 22.0D, 9.0D, 37.0D, 180F, 16F);
        }
        if (!gallery.tick(mc, output)) return false;
        gallery = null;
        // Models 0, 1 and 2 are photographed in turn; next is a final copy so the lambda can
        // capture it.
        if (model + 1 < 3) {
            final int next = ++model;
            pending = mc.func_71401_C().func_152344_a(() -> select(next));
            return false;
        }
        // For each shot, every pair of models must differ by a mean channel value above its
        // threshold, so two models that draw the same body fail the check.
        for (String shot : SHOTS) {
            final BufferedImage classic = read(output, 0, shot);
            final BufferedImage exposed = read(output, 1, shot);
            final BufferedImage armored = read(output, 2, shot);
            final double a = difference(classic, exposed);
            final double b = difference(classic, armored);
            final double c = difference(exposed, armored);
            System.out.println(String.format(Locale.ROOT,
                    "[evmevel] maxwell-models %s classic/exposed=%.2f "
                            + "classic/armored=%.2f exposed/armored=%.2f",
                    shot, Double.valueOf(a), Double.valueOf(b), Double.valueOf(c)));
            require(a > 1.5D && b > 1.5D && c > 0.8D,
                    "each model draws a distinct body in " + shot);
        }
        glowFrame = 0;
        pending = mc.func_71401_C().func_152344_a(() -> glow(mc, 0));
        return false;
    }

    /**
     * Switches the first drive to the model for the current glowFrame with levels enabled, then
     * places Blocks.field_150348_b at input.func_177977_b() and the plate block at input with its
     * field_176579_a property set to level.
     */
    private static void glow(Minecraft mc, int level) {
        final TileEntityConstructor drive = DRIVES.get(0);
        drive.configureDrive(drive.driveSettings()
                .withModel(glowFrame < 4 ? 1 : 0).withLevels(true));
        final WorldServer world = mc.func_71401_C().func_71218_a(0);
        final BlockPos input = drive.func_174877_v().func_177977_b();
        world.func_180501_a(input.func_177977_b(),
                Blocks.field_150348_b.func_176223_P(), 3);
        world.func_180501_a(input, Blocks.field_150445_bS.func_176223_P()
                .func_177226_a(BlockPressurePlateWeighted.field_176579_a, level), 3);
    }

    /**
     * Runs as the submitted setup task: clears the area around ROOT and lays a floor one level
     * below it, then assembles one engine per width from MaxwellEngine.widths, spaced by width
     * plus 2, so widths 3 and 5 start at offsets 0 and 5.
     */
    private static void setup(Minecraft mc) {
        EntityPlayerMP player = (EntityPlayerMP)
                mc.func_71401_C().func_184103_al().func_181057_v().get(0);
        WorldServer world = player.func_71121_q();
        world.func_82736_K().func_82764_b("doDaylightCycle", "false");
        world.func_72877_b(6000L);
        world.func_72912_H().func_76084_b(false);
        player.func_71033_a(GameType.CREATIVE);
        for (BlockPos p : BlockPos.func_177980_a(
                ROOT.func_177982_a(-8, 0, -20), ROOT.func_177982_a(52, 12, 34)))
            if (!world.func_175623_d(p)) world.func_175698_g(p);
        for (BlockPos p : BlockPos.func_177980_a(
                ROOT.func_177982_a(-8, -1, -20), ROOT.func_177982_a(52, -1, 34)))
            world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
        DRIVES.clear();
        int x = 0;
        for (int width : MaxwellEngine.widths()) {
            TileEntityConstructor engine = MaxwellRuntimeChecks.assemble(
                    world, ROOT.func_177965_g(x), width, EnumFacing.NORTH, 0, 0);
            // 65% of capacity in integer math; for example capacity 1000 gives 1000 * 13 / 20 =
            // 650, and the fill must accept exactly that amount.
            int part = engine.maxwellCapacity() * 13 / 20;
            require(MaxwellRuntimeChecks.inlet(engine, EnumFacing.NORTH).fill(
                    new FluidStack(MaxwellRuntimeChecks.testFuel(), part), true) == part,
                    "fixture fills the " + width + " drive to 65%");
            engine.configureMachine(
                    new NavigationScreenSettings(-1, false, 1, true, false),
                    new int[0], false, 127, 0, ChannelList.EMPTY);
            world.func_180501_a(engine.func_174877_v().func_177977_b(),
                    Blocks.field_150451_bX.func_176223_P(), 3);
            DRIVES.add(engine);
            x += width + 2;
        }
        select(0);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        player.field_71135_a.func_147364_a(ROOT.func_177958_n() + 17.5D,
                ROOT.func_177956_o() + 7, ROOT.func_177952_p() - 17, 0F, 18F);
    }

    private static void select(int value) {
        for (TileEntityConstructor engine : DRIVES) {
            engine.configureDrive(engine.driveSettings().withModel(value));
            require(engine.driveSettings().model == value,
                    "server keeps the selected model " + value);
        }
    }

    /**
     * Rebuilds the gallery file name from the model label, lower-cased with spaces turned to
     * underscores, plus the shot suffix.
     */
    private static BufferedImage read(File output, int value, String shot)
            throws IOException {
        return ImageIO.read(new File(output, "maxwell_model_"
                + MaxwellModels.label(value).toLowerCase(Locale.ROOT).replace(' ', '_')
                + "-" + shot + ".png"));
    }

    /**
     * Samples every second pixel in both axes and averages the absolute red, green and blue
     * differences per channel, giving 0 to 255; a sampled pair differing by 30, 0 and 15 yields 45
     * / 3 = 15. The loop bounds come from a, so b must be at least as large.
     */
    private static double difference(BufferedImage a, BufferedImage b) {
        long total = 0L;
        int count = 0;
        for (int y = 0; y < a.getHeight(); y += 2)
            for (int x = 0; x < a.getWidth(); x += 2) {
                int p = a.getRGB(x, y);
                int q = b.getRGB(x, y);
                total += Math.abs(((p >> 16) & 255) - ((q >> 16) & 255))
                        + Math.abs(((p >> 8) & 255) - ((q >> 8) & 255))
                        + Math.abs((p & 255) - (q & 255));
                count += 3;
            }
        return total / (double) count;
    }

    /**
     * Failure messages carry the current model index, which shows the pass that broke.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(
                "maxwell-models model=" + model + " " + message);
    }
}

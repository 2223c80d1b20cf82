/*
 * Runs a staged pixel test of the canopy heads-up display, driven by repeated calls to tick. Each
 * call moves a static stage machine forward: it builds a scene and seats the player under a
 * three-wide Long Canopy, then screenshots the HUD at Small and Large size, turns the view to the
 * side and to the rear, and watches for white frames. The same checks then run with the canopy
 * carried by an EntityGroundVehicle. Work on the server-side player goes through func_152344_a,
 * and its Future waits in pending: no stage runs until that task finishes, and pending.get()
 * passes on the task's failures. Any failed require throws, with the stage and tick count in the
 * message.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class CanopyPilotHudChecks {
    /**
     * Fixed world anchor for the scene; SEAT and CONTROL are taken from it with func_177982_a, and
     * craft() and the stage 6 server task search around it.
     */
    private static final BlockPos CANOPY = new BlockPos(168, 107, 260);
    private static final BlockPos SEAT = CANOPY.func_177982_a(0, -1, 2);
    private static final BlockPos CONTROL = CANOPY.func_177982_a(1, -1, 0);
    /**
     * Frames sampled for white flashes while riding the carried craft, which is more than the 120
     * parked samples.
     */
    private static final int CARRIED_SAMPLES = 200;
    /**
     * The saved measurements are compared across stages: parkedSmall against parkedLarge in stage
     * 3, parkedLarge against the look-aside shot, and carriedLarge against carriedSmall in stage
     * 8.
     */
    private static HudPixels parkedSmall;
    private static HudPixels parkedLarge;
    private static HudPixels carriedLarge;
    private static final int FLASH_SAMPLES = 120;
    /**
     * stage selects the switch branch, and ticks counts calls since the last next(). samples,
     * worstFrame and worstWhite hold the flash-sampling state, which is reset before the carried
     * run.
     */
    private static int stage;
    private static int ticks;
    private static int samples;
    private static int worstFrame = -1;
    private static double worstWhite;
    /**
     * Future of the last submitted task; while it is not done, tick returns false without touching
     * the stage.
     */
    private static Future<?> pending;

    private CanopyPilotHudChecks() {
    }

    /**
     * Returns true only once every check has passed, and false while it is still waiting. Calls
     * made before the client entity, the client world and func_71401_C() are all non-null are not
     * counted against the timeout.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.func_71401_C() == null) {
            return false;
        }
        // ticks is reset by next(), so every stage gets its own limit of 649 counted calls before
        // this throws.
        require(++ticks < 650, "timeout riding=" + mc.field_71439_g.func_184187_bx() + " eye=" + mc.field_71439_g.func_174824_e(1.0F));
        if (pending != null) {
            if (!pending.isDone()) {
                return false;
            }
            // get() rethrows any exception the task threw, wrapped in ExecutionException, so a
            // require that fails inside a server task stops the test here.
            pending.get();
            pending = null;
        }
        switch (stage) {
            case 0 -> {
                mc.field_71474_y.field_74319_N = true;
                mc.field_71474_y.field_74334_X = 70.0F;
                mc.field_71474_y.field_82881_y = false;
                mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
                // The scene is built through the task runner, and stage 1 cannot start until build
                // has finished.
                pending = mc.func_71401_C().func_152344_a(() -> build(mc));
                next(1);
                return false;
            }
            case 1 -> {
                if (ticks < 20) {
                    return false;
                }
                // The 20-tick wait lets the built scene settle before the player is posed and the
                // seat is activated with an empty main hand.
                pending = mc.func_71401_C().func_152344_a(() -> {
                    EntityPlayerMP p = player(mc);
                    p.field_70125_A = -85.0F;
                    p.field_70177_z = EnumFacing.NORTH.func_185119_l();
                    p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                    p.func_70095_a(false);
                    require(CockpitAssembly.activate(p.field_70170_p, SEAT, p, EnumHand.MAIN_HAND),
                            "seat activation handled");
                });
                next(2);
                return false;
            }
            case 2 -> {
                // Waits for the client entity to ride an EntityChairSeat, which shows that seat
                // activation has taken effect.
                if (!(mc.field_71439_g.func_184187_bx() instanceof EntityChairSeat)) {
                    return false;
                }
                look(mc, 0.0F, 0.0F);
                TileEntityCanopy small = TileEntityCanopy.at(mc.field_71441_e, CANOPY);
                // All three conditions must hold: the owner tile spans three roots, 30 ticks have
                // passed, and the renderer has captured the Small HUD for it. Only then is the
                // display known to exist for the contaminated capture that follows.
                if (small == null || small.owner().width() != 3 || ticks < 30
                        || !CanopyDisplayRenderer.captured(small.owner(), VehicleInstrument.HUD, false)) {
                    return false;
                }
                // The contaminated capture runs once, before the first flash sample, so that all
                // 120 following frames are checked for white left over from it.
                if (samples == 0) {
                    contaminatedCapture(small.owner());
                }
                if (samples < FLASH_SAMPLES) {
                    whiteShare(mc);
                    samples++;
                    return false;
                }
                parkedSmall = proof(mc, output, "parked-small");
                // A share of 0.08 or more white pixels in the central region, in any sampled
                // frame, fails the stage.
                require(worstWhite < 0.08, "HUD glass never flashes white: worst share=" + worstWhite + " at " + worstFrame);
                pending = mc.func_71401_C().func_152344_a(() -> setHud(TileEntityCanopy.at(player(mc).field_70170_p, CANOPY),
                        VehicleInstrument.HUD_LARGE));
                next(3);
                return false;
            }
            case 3 -> {
                look(mc, 0.0F, 0.0F);
                if (ticks < 15 || !hudChoice(mc, VehicleInstrument.HUD_LARGE)) {
                    return false;
                }
                parkedLarge = proof(mc, output, "parked-large");
                scales(parkedSmall, parkedLarge, "parked");
                next(4);
                return false;
            }
            case 4 -> {
                look(mc, 14.0F, 0.0F);
                if (ticks < 10) {
                    return false;
                }
                HudPixels aside = shot(mc, output, "parked-look-aside");
                // Turning 14 degrees must keep more than half the Large HUD ink and move its
                // centroid by more than 0.075 of the screen width. On an 854-pixel-wide window
                // that is a shift of over 64 pixels.
                require(aside.pixels > parkedLarge.pixels / 2
                                && Math.abs(aside.centerX() - parkedLarge.centerX()) > 0.075,
                        "head turn moves the windshield projection through the view: " + aside);
                next(5);
                return false;
            }
            case 5 -> {
                look(mc, 180.0F, 0.0F);
                if (ticks < 10) {
                    return false;
                }
                HudPixels away = shot(mc, output, "parked-look-away");
                // The threshold uses integer division: if parkedSmall had 600 pixels, the rear
                // view must show fewer than 50.
                require(away.pixels < parkedSmall.pixels / 12, "windshield is absent when looking behind the seat: " + away);
                // The server task calls func_184210_p and then VehicleService.screenMode on the
                // controller block. Stage 6 then waits for a stopped EntityGroundVehicle that has
                // a structure.
                pending = mc.func_71401_C().func_152344_a(() -> {
                    EntityPlayerMP p = player(mc);
                    p.func_184210_p();
                    VehicleService.screenMode(p, CONTROL, null, 1);
                });
                // Flash statistics are cleared so that the carried run is judged on its own
                // frames.
                samples = 0;
                worstWhite = 0.0;
                worstFrame = -1;
                next(6);
                return false;
            }
            case 6 -> {
                EntityGroundVehicle craft = craft(mc);
                if (ticks < 40 || craft == null || craft.structure == null || !craft.stopped()) {
                    return false;
                }
                pending = mc.func_71401_C().func_152344_a(() -> {
                    EntityPlayerMP p = player(mc);
                    EntityGroundVehicle actual = null;
                    // This server-side search keeps the last matching vehicle, while craft() on
                    // the client returns the first. Stage 7 requires the client-side match to be
                    // the vehicle being ridden.
                    for (Entity e : p.field_70170_p.field_72996_f) {
                        if (e instanceof EntityGroundVehicle && !e.field_70128_L
                                && e.func_174818_b(CANOPY) < 900.0) {
                            actual = (EntityGroundVehicle) e;
                        }
                    }
                    require(actual != null && actual.board(p), "board the carried Pilot Seat");
                });
                next(7);
                return false;
            }
            case 7 -> {
                // While the client entity is not riding craft(mc), the stage waits, but only until
                // tick 200.
                if (ticks < 40 || mc.field_71439_g.func_184187_bx() != craft(mc)) {
                    require(ticks < 200, "pilot rides the carried craft: " + mc.field_71439_g.func_184187_bx());
                    return false;
                }
                if (samples < CARRIED_SAMPLES) {
                    // Sweeps the view during sampling, so that flashes are also checked while the
                    // head moves. At sample 14 the yaw offset is 12·sin(1.556) ≈ 12.0 and the
                    // pitch is 6·sin(1.077) ≈ 5.3 degrees.
                    look(mc, (float) (12.0 * Math.sin(samples / 9.0)),
                            (float) (6.0 * Math.sin(samples / 13.0)));
                    whiteShare(mc);
                    samples++;
                    return false;
                }
                look(mc, 0.0F, 0.0F);
                // After the 200 samples the view returns to straight ahead, and the Large proof
                // waits until at least tick 250.
                if (ticks < 250) {
                    return false;
                }
                carriedLarge = proof(mc, output, "carried-large");
                require(worstWhite < 0.08, "carried HUD glass never flashes white: worst share=" + worstWhite + " at " + worstFrame);
                pending = mc.func_71401_C().func_152344_a(() -> {
                    EntityPlayerMP p = player(mc);
                    require(p.func_184187_bx() instanceof EntityGroundVehicle, "the original pilot is seated");
                    // The HUD is switched back to Small on the canopy found in the ridden
                    // vehicle's structure, not at the fixed world position.
                    setHud(carriedCanopy((EntityGroundVehicle) p.func_184187_bx()),
                            VehicleInstrument.HUD);
                });
                next(8);
                return false;
            }
            case 8 -> {
                look(mc, 0.0F, 0.0F);
                if (ticks < 20 || !hudChoice(mc, VehicleInstrument.HUD)) {
                    return false;
                }
                HudPixels carriedSmall = proof(mc, output, "carried-small");
                scales(carriedSmall, carriedLarge, "carried");
                System.out.println("[evmevel] canopy-pilot-hud PASS parked and carried Small/Large, "
                        + "contrast and head turn; GL renderer=" + GL11.glGetString(GL11.GL_RENDERER));
                next(9);
                // Stage 9 keeps returning true, so further calls after a pass do nothing.
                return true;
            }
            case 9 -> {
                return true;
            }
            default -> throw new IllegalStateException("Unexpected HUD fixture stage " + stage);
        }
    }

    /**
     * Sets two yaw fields and two pitch fields to the same values. The yaw is the value
     * EnumFacing.NORTH gives plus the offset, so a yaw of 0 faces the canopy's heading.
     */
    private static void look(Minecraft mc, float yaw, float pitch) {
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = EnumFacing.NORTH.func_185119_l() + yaw;
        mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A = pitch;
    }

    /**
     * Changes are applied to the owner tile, which is the tile that width() and captured() are
     * checked on. The compound returned by func_189515_b is reused, so CanopyMaterial is the only
     * key altered before func_145839_a receives it. The world call with flag 3 then passes the
     * unchanged block state for the tile's position.
     */
    private static void setHud(TileEntityCanopy tile, VehicleInstrument instrument) {
        require(tile != null, "find the same windshield to change size");
        tile = tile.owner();
        NBTTagCompound settings = tile.func_189515_b(new NBTTagCompound());
        settings.func_74768_a("CanopyMaterial", instrument.choice);
        tile.func_145839_a(settings);
        tile.func_70296_d();
        IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
        tile.func_145831_w().func_184138_a(tile.func_174877_v(), state, state, 3);
    }

    /**
     * Returns the owner of the first cell tile, in structure order, whose block kind is
     * "long_canopy". Returns null when the craft has no structure or view yet, or when no such
     * cell exists.
     */
    private static TileEntityCanopy carriedCanopy(EntityGroundVehicle craft) {
        if (craft.structure == null || craft.view == null) {
            return null;
        }
        for (VehicleStructure.Cell cell : craft.structure.cells) {
            TileEntityCanopy candidate = TileEntityCanopy.at(craft.view, cell.pos);
            if (candidate != null && candidate.block() != null
                    && "long_canopy".equals(candidate.block().kind)) {
                return candidate.owner();
            }
        }
        return null;
    }

    /**
     * Checks the carried canopy when riding an EntityGroundVehicle, and the fixed-position canopy
     * otherwise. This lets stages 3 and 8 share it.
     */
    private static boolean hudChoice(Minecraft mc, VehicleInstrument expected) {
        TileEntityCanopy tile = mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle
                ? carriedCanopy((EntityGroundVehicle) mc.field_71439_g.func_184187_bx())
                : TileEntityCanopy.at(mc.field_71441_e, CANOPY);
        return tile != null && CanopyDisplayRenderer.captured(tile.owner(), expected, false);
    }

    /**
     * Saves a screenshot, then enforces every legibility rule. There must be more than 160 ink
     * pixels, centred within 0.055 of mid-width and between 0.40 and 0.565 of the height. The
     * height must be 26–68% of the width, at least 70% of ink pixels must have a dark neighbour,
     * and the top ink row must span over 24% of the width.
     */
    private static HudPixels proof(Minecraft mc, File output, String name) throws Exception {
        HudPixels hud = shot(mc, output, name);
        System.out.println("[evmevel] canopy-pilot-hud " + name + " eye="
                + mc.field_71439_g.func_174824_e(1.0F) + " " + hud);
        require(hud.pixels > 160 && Math.abs(hud.centerX() - 0.5) < 0.055 && hud.centerY() > 0.40
                        && hud.centerY() < 0.565,
                "HUD is readable at the seated forward sightline: " + hud);
        require(hud.height() > 0.26 * hud.width() && hud.height() < 0.68 * hud.width(),
                "upright symbology and digits keep their proportions: " + hud);
        require(hud.keylined >= hud.pixels * 0.70, "legible outline against the world background: " + hud);
        require(hud.headingBarWidth() > 0.24 * hud.width(),
                "complete heading box remains visible against the sky: " + hud);
        return hud;
    }

    /**
     * Small must measure half of Large in both directions. For example, widths of 120 and 240 give
     * 0.50 and pass, but 130 and 240 give 0.542 and fail.
     */
    private static void scales(HudPixels small, HudPixels large, String phase) {
        double width = (double) small.width() / large.width();
        double height = (double) small.height() / large.height();
        require(width > 0.46 && width < 0.54 && height > 0.44 && height < 0.56,
                phase + " half-size width=" + width + " height=" + height);
    }

    /**
     * The screenshot is written as a PNG named after the check and then measured.
     */
    private static HudPixels shot(Minecraft mc, File output, String name) throws Exception {
        BufferedImage image = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        ImageIO.write(image, "png", new File(output, "canopy_pilot_hud-" + name + ".png"));
        return HudPixels.inspect(image);
    }

    /**
     * Measures green HUD "ink" in a screenshot. It records the bounding box, the centroid sums,
     * counts per row and per column, and how many ink pixels have a contrasting neighbour.
     */
    private static final class HudPixels {
        final int width;
        final int height;
        final int[] rowInk;
        final int[] columnInk;
        int minX;
        int minY;
        int maxX;
        int maxY;
        int pixels;
        int keylined;
        long sumX;
        long sumY;

        HudPixels(int width, int height) {
            this.width = width;
            this.height = height;
            // Starting minX and minY at the image size lets the first ink pixel set them. With no
            // ink, maxX stays 0, so width() returns 0.
            minX = width;
            minY = height;
            rowInk = new int[height];
            columnInk = new int[width];
        }

        static HudPixels inspect(BufferedImage image) {
            HudPixels result = new HudPixels(image.getWidth(), image.getHeight());
            int[] rgb = image.getRGB(0, 0, result.width, result.height, null, 0, result.width);
            // Only a central band is scanned: rows from 35% to 60% of the height and columns from
            // 1/7 to 6/7 of the width. On an 854x480 image that is y 168–287 and x 122–731.
            for (int y = result.height * 35 / 100; y < result.height * 60 / 100; y++) {
                for (int x = result.width / 7; x < result.width * 6 / 7; x++) {
                    int color = rgb[y * result.width + x];
                    int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
                    // Ink means strongly green. For example, (90,200,150) qualifies, while grey
                    // (200,200,200) fails the g−r test and dark (20,150,40) fails b≥55.
                    if (g >= 140 && g - r >= 15 && g - b >= 10 && b >= 55) {
                        result.minX = Math.min(result.minX, x);
                        result.maxX = Math.max(result.maxX, x);
                        result.minY = Math.min(result.minY, y);
                        result.maxY = Math.max(result.maxY, y);
                        result.sumX += x;
                        result.sumY += y;
                        result.pixels++;
                        result.rowInk[y]++;
                        result.columnInk[x]++;
                        if (hasOutline(rgb, result.width, x, y, g)) {
                            result.keylined++;
                        }
                    }
                }
            }
            // Columns at either edge with fewer than two ink pixels are trimmed, so isolated stray
            // pixels do not widen the extent. Rows are not trimmed.
            while (result.minX < result.maxX && result.columnInk[result.minX] < 2) {
                result.minX++;
            }
            while (result.maxX > result.minX && result.columnInk[result.maxX] < 2) {
                result.maxX--;
            }
            return result;
        }

        /**
         * Looks at the 7x7 window around the pixel and returns true if any pixel in it has green
         * at least 56 lower. For example, ink at g=200 next to a neighbour at g=120 counts. The
         * window stays inside the image as long as the scan band starts at least 3 pixels from
         * every edge.
         */
        private static boolean hasOutline(int[] rgb, int width, int x, int y, int green) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dx = -3; dx <= 3; dx++) {
                    if (green - ((rgb[(y + dy) * width + (x + dx)] >> 8) & 0xFF) > 55) {
                        return true;
                    }
                }
            }
            return false;
        }

        double centerX() {
            // Dividing by max(1, pixels) makes the centroid 0 rather than NaN when there is no
            // ink. The result is a fraction of the image width.
            return sumX / (double) Math.max(1, pixels) / width;
        }

        double centerY() {
            return sumY / (double) Math.max(1, pixels) / height;
        }

        int width() {
            return Math.max(0, maxX - minX + 1);
        }

        int height() {
            return Math.max(0, maxY - minY + 1);
        }

        /**
         * Returns the widest ink row among the top eighth of the extent, starting at minY. For an
         * extent 40 rows high, that is rows minY through minY+5. With no ink, minY equals the
         * image height, so the loop never runs and the result is 0.
         */
        int headingBarWidth() {
            int widest = 0;
            for (int y = minY; y <= minY + height() / 8 && y < height; y++) {
                widest = Math.max(widest, rowInk[y]);
            }
            return widest;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT,
                    "%d pixels, extent %dx%d, centroid %.3f,%.3f, %d contrasting pixels, heading bar %d pixels",
                    pixels, width(), height(), centerX(), centerY(), keylined, headingBarWidth());
        }
    }

    /**
     * Builds the scene at the anchor. It clears a 13x11x17 box, lays a stone floor and a marked
     * lane, and places three wheels and a stone platform. It then installs the seat cockpit and
     * the controller, places three Long Canopy roots, and writes the canopy settings.
     */
    private static void build(Minecraft mc) {
        EntityPlayerMP p = player(mc);
        WorldServer world = p.func_71121_q();
        world.func_82736_K().func_82764_b("doDaylightCycle", "false");
        world.func_72877_b(6000L);
        world.func_72912_H().func_76084_b(false);
        for (BlockPos at : BlockPos.func_177980_a(CANOPY.func_177982_a(-6, -4, -8), CANOPY.func_177982_a(6, 6, 8))) {
            world.func_175726_f(at);
            world.func_175713_t(at);
            world.func_175698_g(at);
        }
        // The floor is the bottom layer of the cleared box.
        for (BlockPos at : BlockPos.func_177980_a(CANOPY.func_177982_a(-6, -4, -8), CANOPY.func_177982_a(6, -4, 8))) {
            world.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
        }
        // The lane covers the 19 columns across and the z offsets from -60 to -9, which continue
        // past the cleared box's -8 edge.
        for (BlockPos at : BlockPos.func_177980_a(CANOPY.func_177982_a(-9, -4, -60), CANOPY.func_177982_a(9, -4, -9))) {
            int across = Math.abs(at.func_177958_n() - CANOPY.func_177958_n());
            // Metadata 0 is used on the two edge lines at eight blocks out, and on the centre line
            // where floorMod(z, 9) < 4, which makes dashes four blocks long with a five-block gap.
            // With the anchor z of 260, z=261 gives 0 and is marked, while z=265 gives 4 and is
            // not.
            boolean marking = across == 8 || across == 0 && Math.floorMod(at.func_177952_p(), 9) < 4;
            world.func_180501_a(at, Blocks.field_192443_dR.func_176203_a(marking ? 0 : 7), 2);
        }
        for (BlockPos at : BlockPos.func_177980_a(CANOPY.func_177982_a(-1, -2, 0), CANOPY.func_177982_a(1, -2, 2))) {
            world.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
        }
        Block wheel = null;
        // The first registered BlockWheel is used, because the wheel block is found by type rather
        // than by name.
        for (Block candidate : Block.field_149771_c) {
            if (candidate instanceof BlockWheel) {
                wheel = candidate;
                break;
            }
        }
        require(wheel != null, "wheel available");
        for (BlockPos at : new BlockPos[]{CANOPY.func_177982_a(-1, -3, 0), CANOPY.func_177982_a(1, -3, 0),
                CANOPY.func_177982_a(1, -3, 2)}) {
            world.func_180501_a(at, wheel.func_176223_P(), 2);
        }
        p.func_71033_a(GameType.CREATIVE);
        p.field_71075_bZ.field_75100_b = true;
        p.func_71016_p();
        p.field_71135_a.func_147364_a(SEAT.func_177958_n() + 0.5, SEAT.func_177956_o(), SEAT.func_177952_p() + 2.5,
                EnumFacing.NORTH.func_185119_l(), 0.0F);
        Block seat = Block.func_149684_b("evmevel:chair_siderests");
        world.func_180501_a(SEAT, seat.func_176223_P().func_177226_a(BlockPilotSeat.FACING, EnumFacing.NORTH), 2);
        CockpitAssembly.install(world, SEAT, p);
        TileEntityCockpit cockpit = (TileEntityCockpit) world.func_175625_s(SEAT);
        cockpit.setTaxiMode(false);
        cockpit.setHeight(3);
        world.func_180501_a(CONTROL, ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
        ModBlocks.VEHICLE_CONTROLLER.func_180633_a(world, CONTROL, world.func_180495_p(CONTROL), p,
                new ItemStack(ModBlocks.VEHICLE_CONTROLLER));
        BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:long_canopy");
        // Each root needs func_180633_a after placement. The require after the loop confirms that
        // together they form one north-facing canopy three wide.
        for (BlockPos root : new BlockPos[]{CANOPY.func_177976_e(), CANOPY, CANOPY.func_177974_f()}) {
            require(world.func_180501_a(root, block.func_176223_P().func_177226_a(BlockCanopy.FACING, EnumFacing.NORTH), 3),
                    "place Long Canopy root " + root);
            block.func_180633_a(world, root, world.func_180495_p(root), p, new ItemStack(block));
        }
        TileEntityCanopy canopy = TileEntityCanopy.at(world, CANOPY).owner();
        require(canopy.facing() == EnumFacing.NORTH && canopy.width() == 3,
                "3-wide canopy nose faces north, seat under its rear row: width=" + canopy.width());
        NBTTagCompound settings = canopy.func_189515_b(new NBTTagCompound());
        settings.func_74768_a("CanopyAngle", 3);
        settings.func_74768_a("CanopyMaterial", VehicleInstrument.HUD.choice);
        settings.func_74768_a("CanopyShade", 12);
        settings.func_74768_a("CanopyHinge", 2);
        settings.func_74768_a("CanopySideMaterial", -1);
        settings.func_74768_a("CanopySideShade", 12);
        settings.func_74768_a("CanopySideTint", 0);
        settings.func_74768_a("CanopySideTextureLayout", 0);
        canopy.func_145839_a(settings);
        canopy.func_70296_d();
        world.func_184138_a(canopy.func_174877_v(), world.func_180495_p(canopy.func_174877_v()),
                world.func_180495_p(canopy.func_174877_v()), 3);
        // Reads the values back from canopy.large, confirming that the settings compound was taken
        // up. Side material -1 must come out of material(true).
        require(canopy.large.angle == 3 && canopy.large.material == VehicleInstrument.HUD.choice
                        && canopy.large.material(true) == -1,
                "reported canopy settings applied");
    }

    /**
     * Reaches the private DISPLAYS map and the capture method through reflection. It sets white as
     * the GL clear colour before invoking capture on the tile's first display, then has
     * CanopyDisplayRuntimeChecks.checkHud inspect the tile. glPushAttrib and glPopAttrib in
     * finally restore the colour-buffer and scissor state even if the check throws.
     */
    private static void contaminatedCapture(TileEntityCanopy tile) throws Exception {
        Field cache = CanopyDisplayRenderer.class.getDeclaredField("DISPLAYS");
        cache.setAccessible(true);
        Object[] displays = ((Map<?, Object[]>) cache.get(null)).get(tile);
        Method capture = CanopyDisplayRenderer.class.getDeclaredMethod("capture", displays[0].getClass());
        capture.setAccessible(true);
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_SCISSOR_BIT);
        try {
            GlStateManager.func_179082_a(0.0F, 0.0F, 0.0F, 0.0F);
            GL11.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
            capture.invoke(null, displays[0]);
            CanopyDisplayRuntimeChecks.checkHud(tile);
        } finally {
            GL11.glPopAttrib();
        }
    }

    /**
     * Reads the centred half-size region and records the largest share of near-white pixels,
     * together with the sample index where it occurred. On an 854x480 window the region is
     * 427x240, which is 102,480 pixels, so 8,199 or more white pixels already reach 0.08.
     */
    private static void whiteShare(Minecraft mc) {
        int w = mc.field_71443_c / 2;
        int h = mc.field_71440_d / 2;
        ByteBuffer pixels = read(mc, mc.field_71443_c / 4, mc.field_71440_d / 4, w, h);
        int white = 0;
        // Each pixel takes 4 bytes in RGBA order, because read uses GL_RGBA with a pack alignment
        // of 1.
        for (int i = 0; i < w * h; i++) {
            int r = pixels.get(i * 4) & 255;
            int g = pixels.get(i * 4 + 1) & 255;
            int b = pixels.get(i * 4 + 2) & 255;
            if (r >= 248 && g >= 248 && b >= 248) {
                white++;
            }
        }
        double share = white / (double) (w * h);
        if (share > worstWhite) {
            worstWhite = share;
            worstFrame = samples;
        }
    }

    /**
     * Saves the current framebuffer binding and binds the main framebuffer through func_147610_a
     * when func_148822_b() is true. It then reads the pixels and rebinds the saved framebuffer
     * through func_153171_g. GL rows start at the bottom, but the region is centred, so its
     * placement does not depend on that.
     */
    private static ByteBuffer read(Minecraft mc, int x, int y, int w, int h) {
        Framebuffer main = mc.func_147110_a();
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        if (OpenGlHelper.func_148822_b()) {
            main.func_147610_a(false);
        }
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glReadPixels(x, y, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, previous);
        return pixels;
    }

    /**
     * Client-side search: returns the first EntityGroundVehicle in the list for which
     * field_70128_L is false and func_174818_b(CANOPY) is under 900.
     */
    private static EntityGroundVehicle craft(Minecraft mc) {
        for (Entity e : mc.field_71441_e.field_72996_f) {
            if (e instanceof EntityGroundVehicle && !e.field_70128_L && e.func_174818_b(CANOPY) < 900.0) {
                return (EntityGroundVehicle) e;
            }
        }
        return null;
    }

    /**
     * Looks up the server-side player by the UUID from func_110124_au of the client entity, so
     * that server tasks act on the same player.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
    }

    /**
     * Resetting ticks here makes every "ticks < N" wait count from stage entry, and renews the
     * per-stage timeout.
     */
    private static void next(int value) {
        stage = value;
        ticks = 0;
    }

    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException("canopy-pilot-hud stage=" + stage + " ticks=" + ticks + ": " + message);
        }
    }
}

/*
 * Runs a scripted, screenshot-based check of the vehicle Status panel on Programmable Glass and
 * Diagonal Glass, driven by repeated calls to tick until it returns true. Each stage schedules
 * world changes on the integrated server, then lets a LiveGallery take its shots once that task
 * has finished. It then compares fixed regions of the saved images and checks the state of tile
 * entities, throwing IllegalStateException through require on any failure. The static fields carry
 * progress between calls, so stages run strictly in the order 0, 1, 2, 20, 21, 3, 4.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.screen.GlassVehicleDisplay;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.screen.VehicleStatusLayout;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleTransfer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/** Rendering, saving and click checks for the Status panel on Programmable Glass and Diagonal Glass. */
final class GlassVehicleDisplayChecks {
    /**
     * Controller position; build clears a 9-block cube around it, and every gallery shot offset is
     * measured from here.
     */
    static final BlockPos ROOT = new BlockPos(90, 120, 90);
    /**
     * Flat Programmable Glass, one block above the controller and level with the teleported
     * player's eye.
     */
    static final BlockPos FLAT = ROOT.func_177984_a();
    static final BlockPos DIAGONAL = ROOT.func_177974_f();
    /**
     * Player eye height, subtracted when teleporting so the eye rather than the feet lands at the
     * requested height.
     */
    private static final double EYE = 1.62D;

    /**
     * Baseline gallery, taken before any panel is chosen; later stages compare against its
     * flat-front image.
     */
    private static LiveGallery before;
    private static LiveGallery after;
    private static LiveGallery carried;
    /**
     * Server task that must complete before anything else happens; while it runs, tick returns
     * false without advancing.
     */
    private static Future<?> pending;
    /**
     * Current step: 0, 1, 2, 20, 21, 3, then 4, which falls through to the final block of tick.
     */
    private static int stage;
    /**
     * Runs 0 to 4: values 0 to 3 are tint levels with the panel shown, and 4 is tint 2 with the
     * panel cleared.
     */
    private static int tintIndex;
    private static int wideIndex;
    /**
     * Gallery shared by the tint and wide loops; null means the next server change has not been
     * scheduled yet.
     */
    private static LiveGallery tintGallery;

    private GlassVehicleDisplayChecks() {
    }

    /**
     * Returns true only after every stage passes; false means call again on a later tick. Nothing
     * runs until the player, the client world and the integrated server all exist.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.func_71401_C() == null) {
            return false;
        }
        if (pending != null) {
            if (!pending.isDone()) {
                return false;
            }
            // get rethrows any failure from the scheduled task, so a require failing inside build,
            // show or clicks ends the run here.
            pending.get();
            pending = null;
        }

        // Fixes the field of view and related view settings and turns off tutorial prompts, so
        // that shots from separate galleries stay comparable.
        if (stage == 0) {
            mc.field_71474_y.field_74334_X = 70.0F;
            mc.field_71474_y.field_74345_l = 0;
            mc.field_71474_y.field_82881_y = false;
            mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
            mc.func_193033_an().func_191788_b();
            // The gallery is created right away, but the pending check at the top of tick keeps it
            // from ticking until build has finished.
            pending = mc.func_71401_C().func_152344_a(() -> build(mc));
            before = gallery("glass_status_none").shot("flat-front", 0.5, -0.1200000000000001, -1.6, 0F, 0F);
            stage = 1;
            return false;
        }
        if (stage == 1) {
            if (!before.tick(mc, output)) {
                return false;
            }
            // show selects Status on both panes and checks that the choice survives saving.
            pending = mc.func_71401_C().func_152344_a(() -> show(mc));
            after = gallery("glass_status")
                    .shot("flat-front", 0.5, -0.1200000000000001, -1.6, 0F, 0F)
                    .shot("flat-back", 0.5, -0.1200000000000001, 2.6, 180F, 0F)
                    .shot("diagonal-front", 1.5, 0.2799999999999998, -1.1, 0F, 40F)
                    .shot("diagonal-back", 1.5, -2.52, 2.0, 180F, -40F);
            stage = 2;
            return false;
        }
        if (stage == 2) {
            if (!after.tick(mc, output)) {
                return false;
            }
            // Diagnostic line only: reports how the client copy of the flat glass tile sees its
            // panel and its renderer flags.
            TileEntity client = mc.field_71441_e.func_175625_s(FLAT);
            System.out.println("[evmevel] glass-status client flat="
                    + (client instanceof TileEntityProgrammableGlass
                    ? ((TileEntityProgrammableGlass) client).getVehicleDisplay() + " fast="
                    + client.hasFastRenderer() + " pass0=" + client.shouldRenderInPass(0) : client));
            // Compare against the gallery taken before any panel was chosen.
            double changed = difference(ImageIO.read(new File(output, "glass_status_none-flat-front.png")),
                    ImageIO.read(new File(output, "glass_status-flat-front.png")));
            System.out.println(String.format(Locale.ROOT,
                    "[evmevel] glass-status measured flat-front difference=%.2f", changed));
            // The threshold is a mean difference per colour channel on a 0 to 255 scale, taken
            // over the region that difference samples.
            require(changed > 8.0D, "the Status panel appears on the glass: mean difference " + changed);
            stage = 20;
            return false;
        }

        // Tint levels 0 to 3 with the panel, then tint 2 without it.
        if (stage == 20) {
            if (tintIndex <= 4) {
                if (tintGallery == null) {
                    // Example: tintIndex 4 gives blank=true and tint=2, so shots are saved under
                    // the glass_status_blank prefix with names ending in -2.
                    boolean blank = tintIndex == 4;
                    int tint = blank ? 2 : tintIndex;
                    pending = mc.func_71401_C().func_152344_a(() -> {
                        WorldServer world = player(mc).func_71121_q();
                        TileEntityProgrammableGlass flat =
                                (TileEntityProgrammableGlass) world.func_175625_s(FLAT);
                        TileEntityAnimatedScreenSelector slope =
                                (TileEntityAnimatedScreenSelector) world.func_175625_s(DIAGONAL);
                        flat.setAppearance(tint, flat.isFramed());
                        slope.setGlassAppearance(tint, slope.isGlassFramed());
                        if (blank) {
                            flat.setVehicleDisplay(0);
                            slope.setGlassVehicleDisplay(0);
                        }
                    });
                    // Images are later read back as prefix-shotname.png, so these names decide
                    // which files the comparisons below open.
                    tintGallery = gallery(blank ? "glass_status_blank" : "glass_status_tint")
                            .shot("flat-" + tint, 0.5, -0.1200000000000001, -1.6, 0F, 0F)
                            .shot("diagonal-" + tint, 1.5, 0.2799999999999998, -1.1, 0F, 40F);
                    return false;
                }
                if (!tintGallery.tick(mc, output)) {
                    return false;
                }
                // Clearing the gallery makes the next call schedule the following tint level.
                tintGallery = null;
                tintIndex++;
                return false;
            }
            // Strong tint must not hide the panel, and each tint step must change the image.
            for (String shape : new String[]{"flat", "diagonal"}) {
                double readout = difference(
                        ImageIO.read(new File(output, "glass_status_blank-" + shape + "-2.png")),
                        ImageIO.read(new File(output, "glass_status_tint-" + shape + "-2.png")));
                // Compares Strong tint with the panel against Strong tint without it, so the panel
                // must still show through the darkest glass used here.
                require(readout > 2.0D,
                        "Status remains visible through Strong tint on " + shape + " difference=" + readout);
                // Compares neighbouring levels 0→1, 1→2 and 2→3; each step must move the mean by
                // more than 0.2.
                for (int i = 1; i <= 3; i++) {
                    BufferedImage before = ImageIO.read(
                            new File(output, "glass_status_tint-" + shape + "-" + (i - 1) + ".png"));
                    BufferedImage after = ImageIO.read(
                            new File(output, "glass_status_tint-" + shape + "-" + i + ".png"));
                    require(difference(before, after) > 0.2D, "tint changes rendered " + shape + " at " + i);
                }
            }
            stage = 21;
            return false;
        }
        if (stage == 21) {
            // A null entry stands for no panel (choice 0) and gives the blank image the other
            // instruments are compared with.
            VehicleInstrument[] instruments = {
                    null, VehicleInstrument.COMPASS, VehicleInstrument.ALTIMETER, VehicleInstrument.AIRSPEED
            };
            if (wideIndex < instruments.length) {
                VehicleInstrument instrument = instruments[wideIndex];
                if (tintGallery == null) {
                    pending = mc.func_71401_C().func_152344_a(() -> {
                        TileEntityAnimatedScreenSelector pane =
                                (TileEntityAnimatedScreenSelector) player(mc).func_71121_q().func_175625_s(DIAGONAL);
                        // Switches the diagonal pane to the geometry the messages call Wide / Half
                        // Height, at tint 2 and framed.
                        pane.setDiagonalGeometry(2, 0);
                        pane.setGlassAppearance(2, true);
                        pane.setGlassVehicleDisplay(instrument == null ? 0 : instrument.choice);
                    });
                    tintGallery = gallery("glass_status_wide")
                            .shot(instrument == null ? "blank" : instrument.name(),
                                    1.5, 0.2799999999999998, -1.1, 0F, 40F);
                    return false;
                }
                if (!tintGallery.tick(mc, output)) {
                    return false;
                }
                tintGallery = null;
                wideIndex++;
                return false;
            }
            // Each instrument must differ from the blank wide pane by a mean of more than 4.
            for (int i = 1; i < instruments.length; i++) {
                double delta = difference(
                        ImageIO.read(new File(output, "glass_status_wide-blank.png")),
                        ImageIO.read(new File(output, "glass_status_wide-" + instruments[i].name() + ".png")));
                System.out.println("[evmevel] Wide / Half Height " + instruments[i]
                        + " difference=" + delta);
                require(delta > 4.0D,
                        "Wide / Half Height " + instruments[i] + " visible, difference=" + delta);
            }
            // Compare the dial area of the Altimeter and Airspeed shots.
            BufferedImage altimeter = ImageIO.read(new File(output, "glass_status_wide-ALTIMETER.png"));
            BufferedImage airspeed = ImageIO.read(new File(output, "glass_status_wide-AIRSPEED.png"));
            // Both gauges pass the check above, so this one only confirms that the dial area
            // itself differs between them: more than 0.5% of sampled pixels.
            require(gaugeDetailChanges(altimeter, airspeed) > 0.005D,
                    "switching instruments changes dial markings on the wide pane");

            // Restores Status on both panes, because the tint loop left the flat pane at choice 0
            // and the wide loop left the diagonal at Airspeed. clicks must run before assemble,
            // since assembly removes the glass from the world.
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = player(mc).func_71121_q();
                TileEntityProgrammableGlass flat =
                        (TileEntityProgrammableGlass) world.func_175625_s(FLAT);
                TileEntityAnimatedScreenSelector slope =
                        (TileEntityAnimatedScreenSelector) world.func_175625_s(DIAGONAL);
                flat.setAppearance(3, flat.isFramed());
                slope.setGlassAppearance(2, slope.isGlassFramed());
                show(mc);
                clicks(mc);
                // The wide pane carries Compass onto the craft.
                slope.setGlassVehicleDisplay(VehicleInstrument.COMPASS.choice);
                assemble(mc);
            });
            carried = gallery("glass_status_carried")
                    .shot("flat-front", 0.5, -0.1200000000000001, -1.6, 0F, 0F)
                    .shot("diagonal-front", 1.5, 0.2799999999999998, -1.1, 0F, 40F);
            stage = 3;
            return false;
        }
        if (stage == 3) {
            if (!carried.tick(mc, output)) {
                return false;
            }
            // Same baseline and threshold as stage 2, now with the flat glass riding on the
            // assembled craft.
            double changed = difference(ImageIO.read(new File(output, "glass_status_none-flat-front.png")),
                    ImageIO.read(new File(output, "glass_status_carried-flat-front.png")));
            System.out.println(String.format(Locale.ROOT,
                    "[evmevel] glass-status measured carried flat-front difference=%.2f", changed));
            require(changed > 8.0D, "the Status panel stays on carried glass: mean difference " + changed);

            boolean found = false;
            // Searches the client-side tiles of every ground vehicle for a diagonal pane still
            // showing Compass, and clears it so that the next shot shows that pane blank.
            for (Entity entity : mc.field_71441_e.field_72996_f) {
                if (!(entity instanceof EntityGroundVehicle)) {
                    continue;
                }
                EntityGroundVehicle craft = (EntityGroundVehicle) entity;
                for (TileEntity tile : craft.view.tiles.values()) {
                    if (tile instanceof TileEntityAnimatedScreenSelector
                            && ((TileEntityAnimatedScreenSelector) tile).getGlassVehicleDisplay()
                            == VehicleInstrument.COMPASS.choice) {
                        ((TileEntityAnimatedScreenSelector) tile).setGlassVehicleDisplay(0);
                        found = true;
                    }
                }
            }
            // Fails if no carried pane kept Compass through assembly.
            require(found, "carried Wide / Half Height pane retained Compass");
            // Shoot the carried wide pane again with its panel cleared.
            carried = gallery("glass_status_carried_blank")
                    .shot("diagonal-front", 1.5, 0.2799999999999998, -1.1, 0F, 40F);
            stage = 4;
            return false;
        }
        // Stage 4: the blank shot of the carried wide pane is compared with the earlier shot that
        // showed Compass.
        if (!carried.tick(mc, output)) {
            return false;
        }
        BufferedImage blank = ImageIO.read(
                new File(output, "glass_status_carried_blank-diagonal-front.png"));
        double delta = difference(blank,
                ImageIO.read(new File(output, "glass_status_carried-diagonal-front.png")));
        System.out.println("[evmevel] Wide / Half Height carried Compass difference=" + delta);
        require(delta > 4.0D,
                "Wide / Half Height carried Compass visible, difference=" + delta);
        System.out.println("[evmevel] glass-status PASS Status panel on both faces of "
                + "Programmable Glass and Diagonal Glass, parked and carried, saved choice "
                + "round trip, mode button clicks");
        return true;
    }

    /**
     * Every shot offset is relative to ROOT.
     */
    private static LiveGallery gallery(String prefix) {
        return new LiveGallery(prefix, ROOT);
    }

    /**
     * Runs on the server thread. It pins the time of day and weather, clears the area, lays a
     * floor, places the craft parts and puts the player in front of the flat glass.
     */
    static void build(Minecraft mc) {
        EntityPlayerMP player = player(mc);
        WorldServer world = player.func_71121_q();
        world.func_82736_K().func_82764_b("doDaylightCycle", "false");
        // Fixed midday without rain.
        world.func_72877_b(6000L);
        world.func_72912_H().func_76084_b(false);
        player.func_71033_a(GameType.CREATIVE);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        // Removes every non-air block within 4 blocks of ROOT on each axis.
        for (BlockPos p : BlockPos.func_177980_a(
                ROOT.func_177982_a(-4, -4, -4), ROOT.func_177982_a(4, 4, 4))) {
            if (!world.func_175623_d(p)) {
                world.func_175698_g(p);
            }
        }
        // A stone layer two blocks below ROOT, directly under the wheel level.
        for (BlockPos p : BlockPos.func_177980_a(
                ROOT.func_177982_a(-4, -2, -4), ROOT.func_177982_a(4, -2, 4))) {
            world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
        }

        // Wheels under the controller, the seat and the diagonal pane.
        Block wheel = null;
        // Uses the first registered block that is a BlockWheel; if there is none, require stops
        // the build.
        for (Block block : Block.field_149771_c) {
            if (block instanceof BlockWheel) {
                wheel = block;
                break;
            }
        }
        require(wheel != null, "wheel registered");
        for (BlockPos p : new BlockPos[] {
                ROOT.func_177977_b(), ROOT.func_177976_e().func_177977_b(), ROOT.func_177974_f().func_177977_b()
        }) {
            world.func_180501_a(p, wheel.func_176223_P(), 2);
        }
        world.func_180501_a(ROOT.func_177976_e(), ModBlocks.PILOT_SEAT.func_176223_P(), 2);
        // Runs the seat's placed-by-player handling, as if the player had placed it by hand.
        ModBlocks.PILOT_SEAT.func_180633_a(world, ROOT.func_177976_e(),
                world.func_180495_p(ROOT.func_177976_e()), player,
                new ItemStack(ModBlocks.PILOT_SEAT));
        // Flag 3 also notifies neighbouring blocks; the wheels, seat and floor use flag 2, which
        // only sends the change to clients.
        world.func_180501_a(ROOT, ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 3);
        world.func_180501_a(FLAT,
                Block.func_149684_b("evmevel:programmable_glass").func_176223_P(), 3);
        world.func_180501_a(DIAGONAL, ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS.func_176223_P()
                .func_177226_a(BlockProgrammableWall.FACING, EnumFacing.NORTH), 3);
        ((TileEntityAnimatedScreenSelector) world.func_175625_s(DIAGONAL)).setDiagonalGeometry(1, 0);
        // Eye at ROOT y+1.5, the middle of FLAT, 1.6 blocks toward negative z, with yaw 0 facing
        // positive z toward the glass.
        player.field_71135_a.func_147364_a(
                ROOT.func_177958_n() + 0.5D, ROOT.func_177956_o() + 1.5D - EYE, ROOT.func_177952_p() - 1.6D, 0F, 0F);
    }

    private static void show(Minecraft mc) {
        WorldServer world = player(mc).func_71121_q();
        TileEntityProgrammableGlass flat =
                (TileEntityProgrammableGlass) world.func_175625_s(FLAT);
        TileEntityAnimatedScreenSelector diagonal =
                (TileEntityAnimatedScreenSelector) world.func_175625_s(DIAGONAL);
        flat.setVehicleDisplay(VehicleInstrument.STATUS.choice);
        diagonal.setGlassVehicleDisplay(VehicleInstrument.STATUS.choice);
        require(flat.showsVehicleDisplay() && diagonal.showsGlassVehicleDisplay(),
                "both panes keep the Status choice");

        // Save/load round trip: a new tile reads what the flat glass writes and must come back
        // with Status.
        TileEntityProgrammableGlass copy = new TileEntityProgrammableGlass();
        copy.func_145839_a(flat.func_189515_b(new NBTTagCompound()));
        require(copy.getVehicleDisplay() == VehicleInstrument.STATUS.choice,
                "Programmable Glass saves its panel");
        NBTTagCompound saved = diagonal.func_189515_b(new NBTTagCompound());
        require(saved.func_74762_e("GlassVehicleDisplay") == VehicleInstrument.STATUS.choice,
                "Diagonal Glass saves its panel");
        // A fresh glass tile is written to check that the panel tag is left out when no panel is
        // chosen.
        TileEntityProgrammableGlass plain = new TileEntityProgrammableGlass();
        require(!plain.func_189515_b(new NBTTagCompound()).func_74764_b("GlassVehicleDisplay"),
                "glass without a panel writes no panel tag");
    }

    /**
     * Converts a panel pixel to a point on the glass in block units, then aims clicks at it. Face
     * coordinates are in sixteenths of a block: indices 0 and 1 bound x, 2 and 4 bound y, and 3 is
     * the face depth.
     */
    private static void clicks(Minecraft mc) {
        EntityPlayerMP player = player(mc);
        WorldServer world = player.func_71121_q();
        // Centre of the first Status button on a 128-pixel panel, mapped onto the glass face.
        VehicleStatusLayout layout = VehicleStatusLayout.forHeight(128);
        int px = layout.centerX(0);
        int py = layout.centerY(0);
        double depth = PanelDepth.offset(0);
        double[] face = GlassVehicleDisplay.flatFaces(false)[0];
        // Pixel column 0 maps to face[1] and column 128 to face[0], so the panel's x axis runs
        // toward face[0] as px grows.
        double x = (face[1] - px / 128.0D * (face[1] - face[0])) / 16.0D;
        double y = (face[4] - py / 128.0D * (face[4] - face[2])) / 16.0D;
        double z = (face[3] + depth) / 16.0D;
        require(click(player, world, FLAT, 0.5D, 1.5D, -1.6D, x, y, z),
                "front Park button reaches the Vehicle Status action");
        // A point 0.25 sixteenths below the top edge, in the title strip, must not count as a
        // click.
        require(!click(player, world, FLAT, 0.5D, 1.5D, -1.6D, x, (face[4] - 0.25D) / 16.0D, z),
                "front title area is not a button");
        // Back face: x is mirrored to 1-x, and depth is measured from the far side of the block.
        require(click(player, world, FLAT, 0.5D, 1.5D, 2.6D,
                1.0D - x, y, (16.0D - face[3] + depth) / 16.0D, "back"),
                "back Park button reaches the Vehicle Status action");

        // The same button mapped onto the tilted pane rectangle.
        double[] slope = {0.0D, 16.0D, 2.0D, 0.0D, 10.0D, 16.0D};
        double v = py / 128.0D;
        double sy = (slope[4] - v * (slope[4] - slope[2])) / 16.0D;
        double sz = (slope[5] - v * (slope[5] - slope[3])) / 16.0D;
        double sx = (slope[1] - px / 128.0D * (slope[1] - slope[0])) / 16.0D;
        require(click(player, world, DIAGONAL, 0.5D, 1.9D, -1.1D, sx, sy, sz),
                "slope Park button reaches the Vehicle Status action");
    }

    private static void assemble(Minecraft mc) {
        EntityPlayerMP player = player(mc);
        WorldServer world = player.func_71121_q();
        // Scan starts at the pilot seat, one block west of ROOT. Each step gets a budget of 256
        // units and returns true when done, up to 1000 steps.
        VehicleScan scan = new VehicleScan(world, ROOT.func_177976_e());
        for (int n = 0; n < 1000 && !scan.step(256); n++) {
        }
        require(scan.result != null, "craft scan: " + scan.error);
        try {
            require(VehicleTransfer.assemble(world, scan.result, scan.origin, player) != null,
                    "craft assembles");
        } catch (Exception failure) {
            throw new IllegalStateException("glass-status craft assembly", failure);
        }
        // Assembly must leave both glass positions as air in the world.
        require(world.func_175623_d(FLAT) && world.func_175623_d(DIAGONAL),
                "the glass now rides on the craft");
    }

    private static boolean click(EntityPlayerMP player, WorldServer world, BlockPos pos,
            double ex, double ey, double ez, double tx, double ty, double tz) {
        return click(player, world, pos, ex, ey, ez, tx, ty, tz, "front");
    }

    /**
     * Places the player's eye at pos plus (ex, ey, ez) and turns it toward pos plus (tx, ty, tz),
     * then calls the block's activation directly. Facing and hit point are passed as fixed values,
     * so only the player's position and look differ from click to click.
     */
    private static boolean click(EntityPlayerMP player, WorldServer world, BlockPos pos,
            double ex, double ey, double ez, double tx, double ty, double tz, String side) {
        double dx = tx - ex;
        double dy = ty - ey;
        double dz = tz - ez;
        // Yaw 0 faces positive z. Example: dx=0 and dz>0 gives 0°, and a target higher than the
        // eye (dy>0) gives a negative pitch, which looks up.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        player.func_70080_a(pos.func_177958_n() + ex, pos.func_177956_o() + ey - player.func_70047_e(),
                pos.func_177952_p() + ez, yaw, pitch);
        // Head yaw is set as well, so that it matches the body yaw just applied.
        player.field_70759_as = yaw;
        IBlockState state = world.func_180495_p(pos);
        boolean used = state.func_177230_c().func_180639_a(world, pos, state,
                player, EnumHand.MAIN_HAND, EnumFacing.NORTH, 0.5F, 0.5F, 0.5F);
        System.out.println("[evmevel] glass-status click " + side + " " + pos + " used=" + used);
        return used;
    }

    /**
     * Samples every second pixel in rows 44% to 66% and columns 43% to 56% of image a. It counts
     * pixels where any channel differs by more than 30 and returns that share. Example: a 100×100
     * image gives 11 rows × 7 columns = 77 samples, so 1 changed pixel gives about 0.013. Both
     * images are expected to have the same size.
     */
    private static double gaugeDetailChanges(BufferedImage a, BufferedImage b) {
        int changed = 0;
        int count = 0;
        // Share of sampled pixels in the dial area whose colour differs noticeably.
        for (int y = a.getHeight() * 44 / 100; y < a.getHeight() * 66 / 100; y += 2) {
            for (int x = a.getWidth() * 43 / 100; x < a.getWidth() * 56 / 100; x += 2) {
                int p = a.getRGB(x, y);
                int q = b.getRGB(x, y);
                if (Math.abs(((p >> 16) & 255) - ((q >> 16) & 255)) > 30
                        || Math.abs(((p >> 8) & 255) - ((q >> 8) & 255)) > 30
                        || Math.abs((p & 255) - (q & 255)) > 30) {
                    changed++;
                }
                count++;
            }
        }
        return changed / (double) count;
    }

    /**
     * Samples every second pixel in rows h/4 to h/2 and columns 2w/5 to 3w/5, and averages the
     * absolute red, green and blue differences. Example: if every sample differs only in red, by
     * 30, the result is 10.
     */
    private static double difference(BufferedImage a, BufferedImage b) {
        // Mean channel difference over the upper centre of the image.
        long total = 0L;
        int count = 0;
        for (int y = a.getHeight() / 4; y < a.getHeight() / 2; y += 2) {
            for (int x = a.getWidth() * 2 / 5; x < a.getWidth() * 3 / 5; x += 2) {
                int p = a.getRGB(x, y);
                int q = b.getRGB(x, y);
                total += Math.abs(((p >> 16) & 255) - ((q >> 16) & 255));
                total += Math.abs(((p >> 8) & 255) - ((q >> 8) & 255));
                total += Math.abs((p & 255) - (q & 255));
                count += 3;
            }
        }
        return total / (double) count;
    }

    /**
     * Takes the first player in the server's player list, which is the local player in
     * single-player.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * The current stage is included in the message, so a failure shows which step it came from.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException("glass-status stage=" + stage + " " + message);
        }
    }
}

/*
 * Runs a scripted sequence of in-game checks, one call per client tick, and reports success only
 * once every stage has passed. The first call does some client setup. The 80th call runs a world
 * batch on the integrated server's thread and then a long series of client-side GUI and render
 * checks. After that batch succeeds, each later call hands off to InlineTransmitterLiveChecks
 * until it reports completion. Every failed condition throws an IllegalStateException, which
 * propagates out of tick.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerTurntable;
import com.evmevel.gear.Gear26RuntimeChecks;
import com.evmevel.redstone.TransmitterMigrationChecks;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.turntable.TurntableTextures;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleWorldRuntimeChecks;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class Artwork27RuntimeChecks {
    /**
     * Counts calls to tick across the whole run; it is static and never reset, so the fixed tick
     * numbers below count from the first call ever made.
     */
    private static int ticks;
    /**
     * Set only after the whole one-shot batch at tick 80 has passed; from then on tick takes the
     * live-check branch.
     */
    private static boolean synchronousDone;

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Artwork 2.7: " + message);
    }

    /**
     * Returns false to ask the caller for another tick and true once everything has passed; check
     * failures surface as exceptions rather than a false result.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (++ticks == 1) {
            mc.func_147108_a(null);
            mc.field_71474_y.field_82881_y = false;
        }
        // Client rendering and WorldServer ownership are different threads;
        // block mutations must run on the integrated server's thread.
        if (synchronousDone) {
            // The live checks may need many ticks; each false result here is passed straight back
            // so that the caller keeps ticking.
            if (!InlineTransmitterLiveChecks.tick(mc, output)) return false;
            System.out.println("[evmevel][reprolab] artwork27-focused PASS");
            return true;
        }
        // The one-shot batch runs only on the 80th call; calls 2 to 79 just wait and return false.
        if (ticks != 80) return false;
        // The lambda returns null so it can be submitted as a value-returning task; get() blocks
        // this client thread until the server has run it and rethrows any failure thrown inside
        // it.
        mc.func_71401_C().func_175586_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            // Takes the first entry of the server's player list, so at least one player must be
            // connected or get(0) throws.
            EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            Gear26RuntimeChecks.rejectedUnformedSettings();
            SharedScreenTransmitterChecks.run(world, actor);
            VehicleWorldRuntimeChecks.run(world);
            DuplifierRuntimeChecks.run(actor);
            RampAnalogRuntimeChecks.run(world, actor);
            RampAuthorizationRuntimeChecks.run(world, actor);
            UtilityStorageRuntimeChecks.run(world);
            RedstoneRangeRuntimeChecks.run(world, actor);
            TransmitterMigrationChecks.run();

            // Invalid boundary captures must be rejected without leaving fixtures.
            BlockPos base = new BlockPos(1000, 200, 1000);
            world.func_175726_f(base);
            // Holds every position written below so the finally block can clear all four,
            // whichever placement or check failed.
            List<BlockPos> probes = Arrays.asList(base, base.func_177974_f(),
                base.func_177976_e(), base.func_177978_c());
            try {
                world.func_180501_a(base, Blocks.field_150348_b.func_176223_P(), 2);
                world.func_180501_a(base.func_177974_f(), Blocks.field_150355_j.func_176223_P(), 2);
                world.func_180501_a(base.func_177976_e(), Block.func_149684_b("evmevel:turntable_surface").func_176223_P(), 2);
                world.func_180501_a(base.func_177978_c(), Block.func_149684_b("evmevel:controlled_ramp").func_176223_P(), 2);
                VehicleScan scan = VehicleScan.attachment(world, base, Collections.emptySet());
                // Each step call is given a budget of 256 and returns true once the scan has
                // finished; the loop drives it to completion in one go.
                while (!scan.step(256)) { }
                // Only the stone at base may be captured: the water, turntable surface and ramp
                // placed on three neighbours must all stay outside the result, giving exactly one
                // cell and no error.
                require(scan.error == null && scan.result != null && scan.result.cells.size() == 1,
                    "water/surface/foreign ramp boundary captured surroundings: " + scan.error);
            } finally {
                for (BlockPos at : probes) world.func_175698_g(at);
            }
            System.out.println("[evmevel][reprolab] vehicle27-world PASS saved-sign-json " +
                "local-block-light water-surface-foreign-ramp-boundaries undo-later-edit-guard");
            return null;
        }).get();
        // Both standalone and joined Surface sprites must be present in the block atlas.
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
            if (!"Surface".equals(ScreenHousingTextures.category(i))) continue;
            for (boolean high : new boolean[] { false, true }) {
                String id = TurntableTextures.fromMaterialChoice(ScreenHousingTextures.choiceAt(i));
                require(mc.func_147117_R().func_110572_b(TurntableTextures.texture(id, high)) !=
                    mc.func_147117_R().func_174944_f(), "standalone/joined Surface sprite " + id);
            }
        }
        // These run in order on the client thread. A throw from any of them leaves synchronousDone
        // false and ends the run.
        ArtworkPickerRuntimeChecks.run();
        FrameAppearanceRuntimeChecks.run();
        FrameEdgeRuntimeChecks.run(mc, output);
        VehicleControllerDialogChecks.run(mc, output);
        VehicleRenderRuntimeChecks.run(mc);
        VehicleSignRenderChecks.run(mc, output);
        VehiclePaintingRenderChecks.run(mc, output);
        FrameFramebufferChecks.run(mc, output);
        CompanyScreenLayerRuntimeChecks.run(mc, output);
        GearDialogChecks.run(mc, output);
        VehicleDynamicLights.runChecks(mc);
        turntableBounds(mc);

        // Every dialog tab and every button must remain within compact and regular viewports.
        TileEntityProgrammableLight light = new TileEntityProgrammableLight();
        light.func_145834_a(mc.field_71441_e);
        light.func_174878_a(BlockPos.field_177992_a);
        net.minecraft.inventory.Container previousContainer = mc.field_71439_g.field_71070_bA;
        GuiProgrammableLight gui = new GuiProgrammableLight(mc.field_71439_g.field_71071_by, light);
        // The dialog's container gets -95, distinct from the -96 used in turntableBounds.
        gui.field_147002_h.field_75152_c = -95;
        mc.func_147108_a(gui);
        try {
            // Compact 320x240 and regular 460x340 layouts are both laid out and checked.
            for (int[] size : new int[][] { { 320, 240 }, { 460, 340 } }) {
                gui.func_146280_a(mc, size[0], size[1]);
                for (int page = 0; page < 4; page++) {
                    // Button ids 90 to 93 are fed to the action handler as page switches; the
                    // fabricated buttons are never added to the screen, so only their ids matter.
                    gui.func_146284_a(new net.minecraft.client.gui.GuiButton(90 + page, 0, 0, "Page"));
                    checkButtons(gui);
                    // The receiver-only check runs on the fourth page (id 93) only, scanning every
                    // button label for "Transmitter".
                    if (page == 3) {
                        @SuppressWarnings("unchecked") List<net.minecraft.client.gui.GuiButton> buttons =
                            ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList", "field_146292_n");
                        require(buttons.stream().noneMatch(button -> button.field_146126_j.contains("Transmitter")),
                            "receiver-only light exposes transmitter access");
                    }
                    // Runs once per page and size, eight times in all.
                    GuiOptionCycleRuntimeChecks.check(mc);
                }
            }
        } finally {
            // Clears the screen rather than restoring an earlier one; the saved container is put
            // back either way.
            mc.func_147108_a(null);
            mc.field_71439_g.field_71070_bA = previousContainer;
        }
        // Reached only if every check above passed; returning false still asks for another tick,
        // which enters the live phase.
        synchronousDone = true;
        return false;
    }

    /**
     * Opens the turntable dialog at both viewport sizes, flips between its two pages (ids 90 and
     * 91), and checks the button layout on each, then restores the previous screen and container.
     */
    private static void turntableBounds(Minecraft mc) throws Exception {
        TileEntityTurntableController tile = new TileEntityTurntableController();
        tile.func_145834_a(mc.field_71441_e);
        tile.func_174878_a(BlockPos.field_177992_a);
        GuiTurntable gui = new GuiTurntable(new ContainerTurntable(tile));
        gui.field_147002_h.field_75152_c = -96;
        net.minecraft.client.gui.GuiScreen previous = mc.field_71462_r;
        net.minecraft.inventory.Container container = mc.field_71439_g.field_71070_bA;
        try {
            mc.func_147108_a(gui);
            for (int[] size : new int[][] { { 320, 240 }, { 460, 340 } }) {
                gui.func_146280_a(mc, size[0], size[1]);
                for (int page : new int[] { 90, 91 }) {
                    gui.func_146284_a(new net.minecraft.client.gui.GuiButton(page, 0, 0, "Page"));
                    checkButtons(gui);
                }
            }
        } finally {
            mc.func_147108_a(previous);
            mc.field_71439_g.field_71070_bA = container;
        }
        System.out.println("[evmevel][reprolab] turntable-tabs-bounds PASS compact320 regular460 both-pages");
    }

    /**
     * Fails if any button whose field_146125_m is true lies partly outside the screen's two
     * dimensions, or overlaps another such button.
     */
    private static void checkButtons(GuiScreen gui) {
        @SuppressWarnings("unchecked") List<net.minecraft.client.gui.GuiButton> buttons =
            ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList", "field_146292_n");
        // Each pair is tested once, because j runs only below i.
        for (int i = 0; i < buttons.size(); i++) {
            net.minecraft.client.gui.GuiButton button = buttons.get(i);
            if (!button.field_146125_m) continue;
            require(button.field_146128_h >= 0 && button.field_146129_i >= 0 &&
                button.field_146128_h + button.field_146120_f <= gui.field_146294_l &&
                button.field_146129_i + button.field_146121_g <= gui.field_146295_m,
                "dialog button outside viewport: " + button.field_146127_k);
            for (int j = 0; j < i; j++) {
                net.minecraft.client.gui.GuiButton other = buttons.get(j);
                if (!other.field_146125_m) continue;
                // Two rectangles are disjoint if one lies wholly to one side of the other on
                // either axis. Edges may touch: a button at x 0 with width 20 and another at x 20
                // pass, since 20 >= 0 + 20.
                require(button.field_146128_h >= other.field_146128_h + other.field_146120_f ||
                    other.field_146128_h >= button.field_146128_h + button.field_146120_f ||
                    button.field_146129_i >= other.field_146129_i + other.field_146121_g ||
                    other.field_146129_i >= button.field_146129_i + button.field_146121_g,
                    "dialog buttons overlap: " + button.field_146127_k + "/" + other.field_146127_k);
            }
        }
    }
}

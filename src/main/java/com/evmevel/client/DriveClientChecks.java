/*
 * Renders three drive designs offscreen in active and idle states and compares pixel counts
 * between the images to assert how each one looks. It then drives the engine dialog through
 * simulated clicks and checks particle emission by swapping in a counting proxy. Each check goes
 * through require, which bumps the shared static counter that run resets at its start and prints
 * at its end. For each design, run calls tile to build the fixtures, then capture, then gui for
 * non-Maxwell drives, then particles. Each helper restores what it changed in GL state, the
 * player's container, the proxy or the world, even when a check throws.
 */
package com.evmevel.client;

import com.evmevel.CommonProxy;
import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.client.constructors.MachineVisualMotion;
import com.evmevel.client.constructors.TEConstructor;
import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.drives.DriveParticles;
import com.evmevel.drives.DriveRuntimeChecks;
import com.evmevel.drives.DriveSettings;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.inventory.Container;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public final class DriveClientChecks {
    /**
     * Reset to zero by run and incremented by every require call, including one that fails, so the
     * printed total counts the assertions evaluated.
     */
    private static int checks;

    /**
     * The counter is bumped before the test, and a failed condition aborts the whole run with an
     * IllegalStateException whose message starts with "Drive client: ".
     */
    private static void require(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("Drive client: " + why);
    }

    /**
     * Serializes a fresh tile at the origin, overrides the navigation, activity and level keys,
     * and appends the default drive settings. It then places that tag, together with the formed
     * core block state, as the only cell of a display VehicleWorld. The returned tile is the one
     * the view builds from the tag, not the source object.
     */
    private static TileEntityConstructor tile(Minecraft mc, String design, boolean active, int level) {
        FrameMachineDesign spec = FrameMachineDesign.get(design);
        // The core block is looked up by the registry name formed from "evmevel:" and the design's
        // block field.
        net.minecraft.block.Block core = net.minecraft.block.Block
                .func_149684_b("evmevel:" + spec.block);
        TileEntityConstructor source = new TileEntityConstructor();
        source.func_174878_a(BlockPos.field_177992_a);
        NBTTagCompound tag = source.func_189515_b(new NBTTagCompound());
        tag.func_74757_a("NavigationScreenOn", active);
        tag.func_74757_a("NavigationRedstone", true);
        tag.func_74768_a("MachineActivity", 2);
        tag.func_74768_a("DriveLevel", level);
        // The Maxwell active level follows the drive level only when active: run passes (true, 15)
        // giving 15, and (false, 0) giving 0.
        tag.func_74768_a("MaxwellActiveLevel", active ? level : 0);
        DriveSettings.DEFAULT.write(tag);
        VehicleWorld view = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(
                Collections.singletonList(new VehicleStructure.Cell(BlockPos.field_177992_a,
                        core.func_176223_P().func_177226_a(BlockConstructorCore.FORMED, true), tag))));
        return (TileEntityConstructor) view.func_175625_s(BlockPos.field_177992_a);
    }

    /**
     * Each design gets an active tile at level 15 and an idle one at level 0, and both are
     * rendered at the same visual time, so activity is the only difference between the images.
     */
    public static void run(Minecraft mc, File output) throws Exception {
        checks = 0;
        for (String design : new String[] {"longburn_drive", "meridian_core", "oculus_drive"}) {
            TileEntityConstructor on = tile(mc, design, true, 15);
            TileEntityConstructor off = tile(mc, design, false, 0);
            // A chip mount must exist exactly when the tile is not a Maxwell drive, in both the
            // active and idle states.
            require((on.mount() != null) == !on.maxwell()
                    && (off.mount() != null) == !off.maxwell(),
                    "only the console-equipped models have a chip mount");
            BufferedImage active = capture(mc, on, 20.0);
            BufferedImage idle = capture(mc, off, 20.0);
            // More than 80 of the 65,536 pixels must differ between the active and idle frames.
            require(differences(active, idle) > 80,
                    "actual drive has distinct native ON/OFF appearance " + design);
            ImageIO.write(active, "png", new File(output, "shot_drive_on_" + design + ".png"));
            if (design.equals("longburn_drive")) {
                // The inactive Maxwell nozzle keeps subdued warm artwork; the
                // active one shows the brighter heated liner.
                int offWarm = 0;
                // Reads the whole 256 by 256 frame into a new array with scan width 256. An idle
                // pixel counts as warm when red is above 45, green above 30 and blue below 90% of
                // green. For example, (60, 40, 30) passes because 30 is less than 36.
                for (int rgb : idle.getRGB(0, 0, 256, 256, null, 0, 256)) {
                    int r = (rgb >> 16) & 255;
                    int g = (rgb >> 8) & 255;
                    int b = rgb & 255;
                    if (r > 45 && g > 30 && b < g * 0.90) offWarm++;
                }
                require(offWarm > 40,
                        "Maxwell inactive nozzle retains subdued warm artwork pixels=" + offWarm);
                ImageIO.write(idle, "png", new File(output, "shot_drive_off_" + design + ".png"));
                int warm = 0;
                for (int rgb : active.getRGB(0, 0, 256, 256, null, 0, 256)) {
                    int r = (rgb >> 16) & 255;
                    int g = (rgb >> 8) & 255;
                    int b = rgb & 255;
                    // The active threshold is much higher: (200, 120, 100) counts because 100 is
                    // less than 108, but the idle example (60, 40, 30) would not.
                    if (r > 170 && g > 100 && b < g * 0.90) warm++;
                }
                require(warm > 40,
                        "Maxwell nozzle visibly uses heated liner artwork pixels=" + warm);
            }
            if (design.equals("meridian_core")) {
                // Front cyan lights pulse with visual time; the same time renders identically.
                BufferedImage low = capture(mc, on, 0.0);
                BufferedImage high = capture(mc, on, 20.0);
                BufferedImage repeat = capture(mc, on, 20.0);
                int changed = differences(low, high);
                int cyan = 0;
                for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) {
                    if (low.getRGB(x, y) == high.getRGB(x, y)) continue;
                    int rgb = high.getRGB(x, y);
                    int r = (rgb >> 16) & 255;
                    int g = (rgb >> 8) & 255;
                    int b = rgb & 255;
                    if (g > r + 25 && b > r + 25) cyan++;
                }
                require(changed > 40 && cyan > 30,
                        "Meridian actual front cyan lights pulse while native body stays intact changed="
                        + changed + " cyan=" + cyan);
                // Two renders at the same time 20.0 must match pixel for pixel, so the animation
                // depends only on the time passed in.
                require(differences(high, repeat) == 0,
                        "same pause-aware visual time does not advance pulse or restart on packets");
                ImageIO.write(low, "png",
                        new File(output, "shot_drive_meridian_pulse_low.png"));
            }
            // The dialog checks run only for non-Maxwell drives, while every design goes through
            // the particle checks.
            if (!on.maxwell()) gui(mc, on, output, design);
            particles(mc, on, design);
        }
        // This is reached only when no require has thrown.
        System.out.println("[evmevel][reprolab] drives-client PASS assertions=" + checks
                + " actual native ON/OFF Maxwell warm, Meridian pause-aware cyan,"
                + " Oculus shutters, decorative engine settings and"
                + " world/carried particle anchors");
    }

    /**
     * Draws the tile into a fresh 256 by 256 framebuffer with depth, using an orthographic box of
     * ±2.3 on x and y and ±10 on z. Both matrix stacks are pushed first. The finally block pops
     * them, leaves modelview as the current mode, deletes the buffer and rebinds the main
     * framebuffer, so a failed render does not leave later drawing redirected or unbalanced.
     */
    private static BufferedImage capture(Minecraft mc, TileEntityConstructor tile, double time) {
        Framebuffer frame = new Framebuffer(256, 256, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-2.3D, 2.3D, -2.3D, 2.3D, -10.0D, 10.0D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        // The turntable state is closed when the try body ends, before the finally block restores
        // the matrices.
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.1254902F, 0.1882353F, 0.2509804F, 1.0F);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179129_p();
            GlStateManager.func_179084_k();
            GlStateManager.func_179098_w();
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            mc.field_71460_t.func_175072_h();
            // Every design except longburn_drive is turned 180 degrees around Y. All designs then
            // get the same 8 degree tilt around X.
            if (!tile.core().design.equals("longburn_drive")) {
                GlStateManager.func_179114_b(180.0F, 0.0F, 1.0F, 0.0F);
            }
            GlStateManager.func_179114_b(8.0F, 1.0F, 0.0F, 0.0F);
            // Shifting by half the core's width, height and depth centres the model on the origin
            // of the orthographic view.
            GlStateManager.func_179137_b(-tile.core().width / 2.0, -tile.core().height / 2.0,
                    -tile.core().depth / 2.0);
            TEConstructor renderer = new TEConstructor();
            renderer.func_147497_a(net.minecraft.client.renderer.tileentity
                    .TileEntityRendererDispatcher.field_147556_a);
            // The renderer draws at the origin inside MachineVisualMotion.at, so the visual time
            // passed to capture, not the world clock, is what the pulse checks compare.
            MachineVisualMotion.at(time, () -> renderer.func_192841_a(tile, 0.0, 0.0, 0.0, 0.0F, -1, 1.0F));
            // Waits for all queued GL work to finish before the pixels are read back.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(256, 256, frame);
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Iterates over the dimensions of a, so b must be at least as large. Every capture here is 256
     * by 256.
     */
    private static int differences(BufferedImage a, BufferedImage b) {
        int total = 0;
        for (int y = 0; y < a.getHeight(); y++) for (int x = 0; x < a.getWidth(); x++)
            if (a.getRGB(x, y) != b.getRGB(x, y)) total++;
        return total;
    }

    /**
     * Builds the dialog at two sizes: width 320 with height 240, and width 460 with height 340.
     * The finally block puts the player's previous open container back and switches keyboard
     * repeat events off.
     */
    private static void gui(Minecraft mc, TileEntityConstructor tile, File output,
            String design) throws Exception {
        Container old = mc.field_71439_g.field_71070_bA;
        try {
            // Small and larger dialog sizes.
            for (int width : new int[] {320, 460}) {
                // This local subclass exposes the protected button list. Its click method sends
                // the button straight to the action handler, while previous simulates a mouse
                // press. Both throw when no button has the requested id.
                class Probe extends GuiNavigationTable {
                    Probe() {
                        super(new ContainerTokenSlot(mc.field_71439_g.field_71071_by, tile));
                    }

                    List<GuiButton> buttons() {
                        return field_146292_n;
                    }

                    void click(int id) throws Exception {
                        for (GuiButton b : field_146292_n) {
                            if (b.field_146127_k == id) {
                                func_146284_a(b);
                                return;
                            }
                        }
                        throw new IllegalStateException("Missing drive control " + id);
                    }

                    // Right-clicks the control, which cycles the mode backward.
                    void previous(int id) throws Exception {
                        for (GuiButton b : field_146292_n) {
                            if (b.field_146127_k == id) {
                                // Presses mouse button 1 at 3 pixels inside the button's top-left
                                // corner.
                                func_73864_a(b.field_146128_h + 3, b.field_146129_i + 3, 1);
                                return;
                            }
                        }
                        throw new IllegalStateException("Missing drive control " + id);
                    }
                }
                Probe gui = new Probe();
                gui.field_147002_h.field_75152_c = -91;
                // The height follows the width: 320 maps to 240, and any other width maps to 340.
                gui.func_146280_a(mc, width, width == 320 ? 240 : 340);
                require(gui.buttons().stream().noneMatch(b -> b.field_146127_k == 2
                        || b.field_146127_k == 5 || b.field_146126_j.contains("Security")),
                        "drive dialog offers no security/company controls");
                // Decorative engines expose no particle controls.
                gui.click(20 + tile.surfaceCount());
                require(gui.buttons().stream().noneMatch(
                        b -> b.field_146127_k == 10 || b.field_146127_k == 11),
                        "decorative engine has no particle controls");
                gui.click(21 + tile.surfaceCount());
                // One click moves the brightness label to "Brightness: Signal", and the
                // right-click that follows must bring back "Brightness: On/Off".
                gui.click(9);
                require(gui.buttons().stream().anyMatch(b -> b.field_146127_k == 9
                        && b.field_146126_j.equals("Brightness: Signal")),
                        "same signal-level brightness mode as Rocket");
                // Right-click must return to the previous brightness mode.
                gui.previous(9);
                require(gui.buttons().stream().anyMatch(b -> b.field_146127_k == 9
                        && b.field_146126_j.equals("Brightness: On/Off")),
                        "right-click selects previous brightness mode");
                // Redstone inversion control for the engine.
                gui.click(16);
                require(gui.buttons().stream().anyMatch(b -> b.field_146127_k == 16
                        && b.field_146126_j.equals("Engine: Redstone OFF")),
                        "drive inversion control available");
                // The dialog is captured at the same width and height used to initialize it.
                ImageIO.write(DialogRenderCapture.image(mc, gui, width, width == 320 ? 240 : 340), "png",
                        new File(output, "shot_drive_engine_" + design + "_"
                                + width + ".png"));
            }
        } finally {
            mc.field_71439_g.field_71070_bA = old;
            Keyboard.enableRepeatEvents(false);
        }
    }

    /**
     * Replaces particle spawning by recording the number of exhaust calls and the world, point and
     * direction of the most recent one. Only the Maxwell exhaust hook is overridden.
     */
    private static final class ProbeProxy extends CommonProxy {
        int count;
        Vec3d point;
        Vec3d direction;
        World world;

        @Override
        public void spawnMaxwellExhaust(World world, Vec3d point, Vec3d direction, int width) {
            count++;
            this.world = world;
            this.point = point;
            this.direction = direction;
        }
    }

    /**
     * Swaps in the probe proxy, then checks emission twice. The first time is from a copy placed
     * in the world near the player, and the second is from a copy carried on a crewed vehicle. The
     * finally block restores the proxy and removes whatever fixtures were created.
     */
    private static void particles(Minecraft mc, TileEntityConstructor template, String design) {
        CommonProxy old = EvmeVel.proxy;
        ProbeProxy probe = new ProbeProxy();
        // The fixture sits 4 blocks along X from the player and 30 blocks higher, capped at 220.
        // For example, a player at y 70 gives y 100, and a player at y 200 gives y 220.
        BlockPos pos = new BlockPos(mc.field_71439_g.field_70165_t + 4.0,
                Math.min(220.0, mc.field_71439_g.field_70163_u + 30.0),
                mc.field_71439_g.field_70161_v);
        boolean fixture = false;
        EntityGroundVehicle craft = null;
        try {
            EvmeVel.proxy = probe;
            // Requiring an empty cell ensures that the cleanup removal only clears a block this
            // method placed.
            require(mc.field_71441_e.func_175623_d(pos), "isolated world particle fixture has empty cell");
            require(mc.field_71441_e.func_180501_a(pos, template.func_145831_w().func_180495_p(
                    template.func_174877_v()), 2), "loaded isolated particle fixture installs");
            // This flag is set only after placement succeeds, so the finally block never removes a
            // block it did not install.
            fixture = true;
            TileEntityConstructor placed = (TileEntityConstructor) mc.field_71441_e.func_175625_s(pos);
            // The template's saved tag carries its own position, so the placed tile's coordinates
            // are written in before loading. DriveParticles is 1 for longburn_drive and 3 for the
            // other designs.
            NBTTagCompound saved = template.func_189515_b(new NBTTagCompound());
            saved.func_74768_a("x", pos.func_177958_n());
            saved.func_74768_a("y", pos.func_177956_o());
            saved.func_74768_a("z", pos.func_177952_p());
            saved.func_74768_a("DriveParticles", !design.equals("longburn_drive") ? 3 : 1);
            placed.func_145839_a(saved);
            // A single update must produce exactly 4 exhaust calls for longburn_drive and none for
            // the other designs.
            placed.func_73660_a();
            // Legacy non-Maxwell particle value 3 must not emit anything.
            require(probe.count == (design.equals("longburn_drive") ? 4 : 0),
                    "placed drive particle policy including legacy Heavy non-Maxwell NBT");
            if (!design.equals("longburn_drive")) {
                require(placed.driveSettings().particles == 0
                        && placed.func_189515_b(new NBTTagCompound()).func_74762_e("DriveParticles") == 0,
                        "legacy non-Maxwell particles normalize to Off on save");
            }
            if (design.equals("longburn_drive")) {
                // The exhaust must target the client world along the direction that DriveParticles
                // computes for the placed tile.
                require(probe.world == mc.field_71441_e && probe.direction.equals(
                        new Vec3d(DriveParticles.direction(placed).func_176730_m())),
                        "centered axial Maxwell plume");
            }
            probe.count = 0;
            // Carry a copy of the cell on a crewed structure facing north.
            NBTTagCompound legacy = template.func_189515_b(new NBTTagCompound());
            legacy.func_74768_a("DriveParticles", !design.equals("longburn_drive") ? 3 : 1);
            VehicleStructure shape = DriveRuntimeChecks.withCrew(Collections.singletonList(
                    new VehicleStructure.Cell(BlockPos.field_177992_a,
                            template.func_145831_w().func_180495_p(template.func_174877_v()),
                            legacy)), EnumFacing.NORTH);
            // The vehicle is placed 20 blocks along X and 10 blocks above the fixture.
            craft = new EntityGroundVehicle(mc.field_71441_e);
            craft.install(shape);
            craft.func_70107_b(pos.func_177958_n() + 20, pos.func_177956_o() + 10,
                    pos.func_177952_p());
            // A yaw of 90 turns the nozzle output towards -X.
            craft.field_70177_z = 90.0F;
            TileEntityConstructor carried = (TileEntityConstructor) craft.view.func_175625_s(
                    BlockPos.field_177992_a);
            carried.func_73660_a();
            if (!design.equals("longburn_drive")) {
                require(probe.count == 0 && carried.driveSettings().particles == 0,
                        "legacy carried non-Maxwell Heavy settings never emit particles");
                // Returning early still runs the finally block, so the vehicle and the fixture are
                // removed for non-Maxwell designs too.
                return;
            }
            // A squared distance below 1e-12 means the recorded direction is effectively (-1, 0,
            // 0).
            require(probe.count == 4 && probe.world == mc.field_71441_e
                    && probe.direction.func_72436_e(
                            new Vec3d(-1.0D, 0.0D, 0.0D)) < 1.0e-12D,
                    "carried Maxwell uses the parent world and rotated nozzle output");
            // The expected point is the tile's emission centre transformed by the vehicle's
            // toWorld, so it tracks the vehicle's position and yaw.
            Vec3d expected = craft.toWorld(DriveParticles.center(carried));
            require(expected.func_72436_e(probe.point) < 1.0e-12D,
                    "emission center and native facing follow actual craft pose");
            // Reloading the tile with MaxwellActiveLevel set to 0 makes it inactive, and the next
            // update must emit nothing.
            NBTTagCompound off = carried.func_189515_b(new NBTTagCompound());
            off.func_74768_a("MaxwellActiveLevel", 0);
            carried.func_145839_a(off);
            probe.count = 0;
            carried.func_73660_a();
            require(probe.count == 0, "inactive carried drive emits no cosmetic particles");
        } finally {
            // The proxy is restored first, then the vehicle's signals are closed and the vehicle
            // is killed, and finally the fixture block is cleared.
            EvmeVel.proxy = old;
            if (craft != null) {
                craft.signals.close();
                craft.func_70106_y();
            }
            if (fixture) mc.field_71441_e.func_175698_g(pos);
        }
    }

    /**
     * Only static helpers exist, so instances are blocked.
     */
    private DriveClientChecks() {}
}

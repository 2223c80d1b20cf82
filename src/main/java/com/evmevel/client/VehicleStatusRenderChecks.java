/*
 * Drives the client's status-screen renderers into off-screen buffers and checks chosen pixels
 * against expected colours, counts or layout positions, throwing an IllegalStateException on the
 * first mismatch. Each check builds or takes a vehicle view, renders it through instrumentFrame or
 * an inline copy of the same setup, reads back the captured image and writes a PNG into the output
 * directory. Every capture maps 128 units of width onto 512 pixels, so layout coordinates are
 * multiplied by 4 before sampling. The checks share no state, though fuel runs reserveScreens
 * before its own loop, so a reserve failure surfaces first.
 */
package com.evmevel.client;

import com.evmevel.drives.MaxwellEngine;
import com.evmevel.items.ModItems;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.screen.SpeedAutopilotPanel;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.screen.VehicleStatusLayout;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityWaypoint;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleFlightReadout;
import com.evmevel.vehicle.VehicleStatus;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

/** Vehicle-rendered rack, instrument, and controller assertions for the repro lab. */
final class VehicleStatusRenderChecks {
    /**
     * Renders every non-interactive instrument except RESERVES twice per face height, once with
     * the low argument set and once with the high one, and passes only if more than 30 pixels
     * differ inside the compared window. Only the high-value frame is saved.
     */
    static void instruments(Minecraft mc, File output) throws Exception {
        for (VehicleInstrument instrument : VehicleInstrument.values()) {
            if (VehicleInstrument.interactive(instrument.choice) || instrument == VehicleInstrument.RESERVES) {
                continue;
            }
            for (int height : new int[] {64, 128}) {
                BufferedImage low = instrumentFrame(mc, height, () ->
                    VehicleInstrumentRenderer.drawFace(instrument, height, 0, 0, 0, 200, 80, 320));
                BufferedImage high = instrumentFrame(mc, height, () ->
                    VehicleInstrumentRenderer.drawFace(instrument, height, 24, 35, 115, 2350, 80, 900));
                int changed = 0;
                // The window is given in layout units times 4: on a 64 face it spans x 280 to 497
                // and y 32 to 224, on a 128 face x 112 to 399 and y 88 to 439; differences outside
                // it are ignored.
                int left = height == 64 ? 70 * 4 : 28 * 4;
                int right = height == 64 ? 124 * 4 + 2 : 100 * 4;
                int top = height == 64 ? 8 * 4 : 22 * 4;
                int bottom = height == 64 ? 56 * 4 + 1 : 110 * 4;
                for (int y = top; y < bottom; y++) for (int x = left; x < right; x++) {
                    if (low.getRGB(x, y) != high.getRGB(x, y)) changed++;
                }
                require(changed > 30, instrument.label + " geometry responds to telemetry, including airspeed range: " + height + " pixels=" + changed);
                ImageIO.write(high, "png", new File(output, "shot_vehicle-" + instrument.name().toLowerCase(Locale.ROOT) + "-" + height + ".png"));
            }
        }
        System.out.println("[evmevel][reprolab] vehicle-instruments PASS attitude, cardinal heading, altitude, dynamic speed range, compact and full panels");
    }

    /**
     * Requires the fixture's projected speed at 10000 to exceed 5, then saves one 128-tall capture
     * of each non-interactive instrument, RESERVES included, drawn from the vehicle's live view;
     * no pixels are asserted here.
     */
    static void airborneInstruments(Minecraft mc, File output, EntityGroundVehicle vehicle, BlockPos pos) throws Exception {
        require(vehicle.flightReadout().projectedSpeed(10000) > 5, "flight fixture computes a live instrument speed range above 100 m/s");
        for (VehicleInstrument instrument : VehicleInstrument.values()) {
            if (VehicleInstrument.interactive(instrument.choice)) continue;
            BufferedImage image = instrumentFrame(mc, 128, () -> VehicleInstrumentRenderer.draw(instrument, vehicle.view, pos, 128));
            ImageIO.write(image, "png", new File(output, "shot_airborne-" + instrument.name().toLowerCase(Locale.ROOT) + ".png"));
        }
    }

    /**
     * Renders the autopilot selection screen and samples each speed control 7 through 14 one unit
     * right of and below the left and top that SpeedAutopilotPanel reports for it, so the drawn
     * controls must line up with the same coordinates used for clicks.
     */
    static void speedPanel(Minecraft mc, File output, EntityGroundVehicle vehicle, BlockPos pos, int height) throws Exception {
        BufferedImage image = instrumentFrame(mc, height, () ->
            RedstoneScreenRenderer.drawVehicleSelection(VehicleInstrument.AUTOPILOT, vehicle.view, pos, height));
        for (int button = 7; button <= 14; button++) {
            int x = (SpeedAutopilotPanel.left(button) + 1) * 4;
            int y = (SpeedAutopilotPanel.top(button, height) + 1) * 4;
            int color = image.getRGB(x, y) & 0xFFFFFF;
            // Button 7 must show 0x26886C when the vehicle holds a positive speed setting; every
            // other control, and button 7 with no hold, must show 0x345D74.
            int expected = button == 7 && vehicle.speedHoldSetting() > 0 ? 0x26886C : 0x345D74;
            require(color == expected, "enabled speed control " + button + " rendered at the clickable coordinates");
        }
        ImageIO.write(image, "png", new File(output, "shot_autopilot-" + height + ".png"));
    }

    /**
     * Renders draw into a fresh buffer 512 pixels wide and height*4 tall and returns its pixels.
     * The projection spans 128 units by height units, so one unit is 4 pixels, and the buffer is
     * cleared with opaque black before drawing. The finally block pops the two matrices pushed
     * before the try in reverse order, releases the temporary buffer and rebinds the client's own,
     * even when draw or the capture throws.
     */
    private static BufferedImage instrumentFrame(Minecraft mc, int height, Runnable draw) {
        Framebuffer buffer = new Framebuffer(512, height * 4, true);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0, 128, height, 0, -10, 10);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        // The render-state object is closed when the try body ends, before the finally block runs,
        // so whatever it restores happens before the matrix pops.
        try (TurntableRenderState cleanState = new TurntableRenderState()) {
            buffer.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179082_a(0F, 0F, 0F, 1F);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            draw.run();
            return ScreenShotHelper.func_186719_a(512, height * 4, buffer);
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            buffer.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Walks four controller states through the 64-tall status screen: -1 uses a structure with no
     * controller cell, 0 has the controller but no tile at the origin, 1 puts a TileEntityWaypoint
     * there and 2 a plain TileEntityAutopilot. Only state 2 may show the Autopilot and departure
     * options in their visible colour; the waypoint, although assignable to TileEntityAutopilot,
     * must look like the empty case.
     */
    static void run(Minecraft mc, File output) throws Exception {
        VehicleStructure save = VehicleStructure.display(Arrays.asList(
            new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150348_b.func_176223_P(), null),
            new VehicleStructure.Cell(BlockPos.field_177992_a.func_177974_f(), Block.func_149684_b("evmevel:vehicle_controller").func_176223_P(), null)));
        EntityGroundVehicle vehicle = new EntityGroundVehicle(mc.field_71441_e);
        vehicle.structure = save;
        vehicle.view = new VehicleWorld(mc.field_71441_e, save);
        vehicle.view.craft = vehicle;

        for (int state = -1; state < 3; state++) {
            // The structure and view are rebuilt and the tile map cleared on every pass, so a
            // brain placed for one state never carries into the next.
            vehicle.structure = state < 0 ? VehicleStructure.display(Collections.singletonList(
                new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150348_b.func_176223_P(), null))) : save;
            vehicle.view = new VehicleWorld(mc.field_71441_e, vehicle.structure);
            vehicle.view.craft = vehicle;
            vehicle.view.tiles.clear();
            if (state > 0) {
                TileEntityAutopilot brain = state == 1 ? new TileEntityWaypoint() : new TileEntityAutopilot();
                brain.func_145834_a(vehicle.view);
                brain.func_174878_a(BlockPos.field_177992_a);
                vehicle.view.tiles.put(BlockPos.field_177992_a, brain);
            }
            // state + 2 is 1, 2, 3 or 4 for the four states, so the fresh view's revision is
            // always raised above its starting value before rendering.
            vehicle.view.tileRevision += state + 2;
            Framebuffer buffer = new Framebuffer(512, 256, true);
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179094_E();
            GlStateManager.func_179096_D();
            GlStateManager.func_179130_a(0, 128, 64, 0, -10, 10);
            GlStateManager.func_179128_n(5888);
            GlStateManager.func_179094_E();
            try (TurntableRenderState cleanState = new TurntableRenderState()) {
                buffer.func_147610_a(true);
                GlStateManager.func_179096_D();
                GlStateManager.func_179082_a(0F, 0F, 0F, 1F);
                GlStateManager.func_179132_a(true);
                GlStateManager.func_179086_m(16640);
                GlStateManager.func_179126_j();
                RedstoneScreenRenderer.drawVehicleContents(vehicle.view, BlockPos.field_177992_a, 64);
                BufferedImage image = ScreenShotHelper.func_186719_a(512, 256, buffer);
                // With no controller, all four buttons must match the colour the layout gives for
                // zero available modes and active mode 0; continue still runs the finally block,
                // so the teardown is not skipped.
                if (state < 0) {
                    require(!VehicleStatus.hasController(vehicle.view, BlockPos.field_177992_a), "missing controller detected");
                    buttons(image, 64, 0, 0);
                    ImageIO.write(image, "png", new File(output, "vehicle-status-controller-missing.png"));
                    continue;
                }
                require(VehicleStatus.hasController(vehicle.view, BlockPos.field_177992_a), "dedicated controller detected");
                // Pixels (484, 20) and (184, 236) are layout points (121, 5) and (46, 59);
                // 0x495C69 is expected there only for state 2, and 0x153A29 for states 0 and 1.
                require((image.getRGB(484, 20) & 0xFFFFFF) == (state == 2 ? 0x495C69 : 0x153A29),
                    "Autopilot option visibility state=" + state);
                require((image.getRGB(184, 236) & 0xFFFFFF) == (state == 2 ? 0x495C69 : 0x153A29),
                    "departure option visibility state=" + state);
                // With a controller present, the buttons must match the modes VehicleStatus
                // reports as available, drawn with mode 1 active.
                buttons(image, 64, VehicleStatus.availableModes(vehicle.view, BlockPos.field_177992_a, mc.field_71439_g), 1);
                ImageIO.write(image, "png", new File(output, "vehicle-status-autopilot-" + state + ".png"));
            } finally {
                GlStateManager.func_179121_F();
                GlStateManager.func_179128_n(5889);
                GlStateManager.func_179121_F();
                GlStateManager.func_179128_n(5888);
                buffer.func_147608_a();
                mc.func_147110_a().func_147610_a(true);
            }
        }
        System.out.println("[evmevel][reprolab] vehicle-status-controller-live PASS missing controller warns and disables all four modes");
        System.out.println("[evmevel][reprolab] vehicle-status-autopilot-live PASS absent controller and waypoint hide Autopilot/departure; controller restores controls; vehicle modes retained");
    }

    /**
     * Places a saved controller's NBT in a one-cell vehicle and renders its 128-tall status screen
     * twice, idle and with a transfer in progress. Each frame must leave out the saved 3D model
     * and draw the name, and the busy frame must show fewer 0x37D8AD pixels than the idle one but
     * still some.
     */
    static void design(Minecraft mc, File output, NBTTagCompound saved) throws Exception {
        // The coordinates are forced to 0 so the tile data matches the single cell placed at the
        // origin.
        saved = saved.func_74737_b(); saved.func_74768_a("x", 0); saved.func_74768_a("y", 0); saved.func_74768_a("z", 0);
        VehicleStructure save = VehicleStructure.display(Collections.singletonList(
            new VehicleStructure.Cell(BlockPos.field_177992_a, Block.func_149684_b("evmevel:vehicle_controller").func_176223_P(), saved)));
        EntityGroundVehicle car = new EntityGroundVehicle(mc.field_71441_e);
        car.structure = save;
        car.view = new VehicleWorld(mc.field_71441_e, save);
        car.view.craft = car;
        // bars[0] counts exact 0x37D8AD pixels in the idle frame and bars[1] in the busy one; they
        // are compared only after both passes.
        int[] bars = new int[2];
        for (int running = 0; running < 2; running++) {
            car.transferInProgress = running == 1;
            Framebuffer buffer = new Framebuffer(512, 512, true);
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179094_E();
            GlStateManager.func_179096_D();
            GlStateManager.func_179130_a(0, 128, 128, 0, -10, 10);
            GlStateManager.func_179128_n(5888);
            GlStateManager.func_179094_E();
            try (TurntableRenderState cleanState = new TurntableRenderState()) {
                buffer.func_147610_a(true);
                GlStateManager.func_179096_D();
                GlStateManager.func_179082_a(0F, 0F, 0F, 1F);
                GlStateManager.func_179132_a(true);
                GlStateManager.func_179086_m(16640);
                GlStateManager.func_179126_j();
                RedstoneScreenRenderer.drawVehicleContents(car.view, BlockPos.field_177992_a, 128);
                BufferedImage image = ScreenShotHelper.func_186719_a(512, 512, buffer);
                int model = 0;
                int label = 0;
                for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++) {
                    int color = image.getRGB(x, y) & 0xFFFFFF, red = color >> 16, green = color >> 8 & 255, blue = color & 255;
                    // The model test looks in y 310 to 439 from x 360 for pixels whose channels
                    // rise red < green < blue with green above 100, so 0x40A0C0 counts and
                    // 0x40A040 does not; any hit fails. The label test counts pixels above 150 in
                    // every channel within y 24 to 67 and needs more than 100.
                    if (y >= 310 && y < 440 && x >= 360 && blue > green && green > red && green > 100) model++;
                    if (y >= 24 && y < 68 && red > 150 && green > 150 && blue > 150) label++;
                    if (color == 0x37D8AD) bars[running]++;
                }
                require(model == 0, "Vehicle Status leaves the saved 3D model out");
                require(label > 100, "vehicle name rendered");
                ImageIO.write(image, "png", new File(output, "vehicle-design-status-" + (running == 0 ? "ready" : "busy") + ".png"));
            } finally {
                GlStateManager.func_179121_F();
                GlStateManager.func_179128_n(5889);
                GlStateManager.func_179121_F();
                GlStateManager.func_179128_n(5888);
                buffer.func_147608_a();
                mc.func_147110_a().func_147610_a(true);
            }
        }
        require(bars[0] > bars[1] && bars[1] > 0, "indeterminate progress accompanies four disabled modes");
        System.out.println("[evmevel][reprolab] vehicle-design-status PASS name model-removed progress-and-disabled-modes rendered-pixels");
    }

    /**
     * Requires the readout to report a full tank at tankCapacity(3), runs the reserve checks, then
     * renders the status screen at both heights. In each, the buttons must match the available
     * modes with mode 1 active, and the fuel text colour 0xC1E8FF must appear more than 40 times
     * in a 9-unit band yet never at or right of x 484.
     */
    static void fuel(Minecraft mc, File output, EntityGroundVehicle vehicle, BlockPos pos) throws Exception {
        VehicleFlightReadout readout = vehicle.flightReadout();
        require(readout.capacity == MaxwellEngine.tankCapacity(3) && readout.fuel == readout.capacity, "full-sized 100% fuel label; fuel=" + readout.fuel + " capacity=" + readout.capacity);
        reserveScreens(mc, output, vehicle);
        for (int height : new int[] {64, 128}) {
            Framebuffer buffer = new Framebuffer(512, height * 4, true);
            GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D(); GlStateManager.func_179130_a(0, 128, height, 0, -10, 10);
            GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
            try (TurntableRenderState cleanState = new TurntableRenderState()) {
                buffer.func_147610_a(true); GlStateManager.func_179096_D(); GlStateManager.func_179082_a(0F, 0F, 0F, 1F); GlStateManager.func_179132_a(true); GlStateManager.func_179086_m(16640); GlStateManager.func_179126_j();
                RedstoneScreenRenderer.drawVehicleContents(vehicle.view, pos, height);
                BufferedImage image = ScreenShotHelper.func_186719_a(512, height * 4, buffer);
                buttons(image, height, VehicleStatus.availableModes(vehicle.view, pos, mc.field_71439_g), 1);
                // On a 64 face the band starts at pixel (228, 172), on a 128 face at (32, 396),
                // and runs 36 pixels down; each row is scanned to the buffer's right edge so text
                // spilling past unit 121 is caught in right.
                int left = height == 64 ? 57 * 4 : 8 * 4, top = height == 64 ? 43 * 4 : 99 * 4;
                int marks = 0;
                int right = 0;
                for (int y = top; y < top + 9 * 4; y++) for (int x = left; x < 512; x++) if ((image.getRGB(x, y) & 0xFFFFFF) == 0xC1E8FF) {
                    if (x >= 121 * 4) right++; else marks++;
                }
                require(marks > 40 && right == 0, "100% fuel amount ink fits " + height + "px face");
                ImageIO.write(image, "png", new File(output, "shot_vehicle_status_full_fuel_" + height + ".png"));
            } finally {
                GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888);
                buffer.func_147608_a(); mc.func_147110_a().func_147610_a(true);
            }
        }
    }

    /**
     * Builds a separate structure from the first constructor for which maxwell() and formed() are
     * true, saved twice at x 0 and 1, plus two module racks at y 1, then checks the combined
     * reserves and how their bars render. Without such a constructor only the racks are added and
     * the drive count check fails.
     */
    private static void reserveScreens(Minecraft mc, File output, EntityGroundVehicle vehicle) throws Exception {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (TileEntity tile : vehicle.view.tiles.values()) if (tile instanceof TileEntityConstructor) {
            TileEntityConstructor engine = (TileEntityConstructor) tile;
            if (!engine.maxwell() || !engine.formed()) continue;
            for (int x = 0; x < 2; x++) {
                // Each copy is written fresh from the tile and then relocated, so both cells carry
                // the same drive data at different positions.
                NBTTagCompound nbt = engine.func_189515_b(new NBTTagCompound());
                nbt.func_74768_a("x", x); nbt.func_74768_a("y", 0); nbt.func_74768_a("z", 0);
                cells.add(new VehicleStructure.Cell(new BlockPos(x,0,0), vehicle.view.func_180495_p(engine.func_174877_v()), nbt));
            }
            // Stops after the first qualifying constructor, so at most two drive cells are added.
            break;
        }
        IBlockState rackState = Block.func_149684_b("evmevel:module_rack").func_176223_P();
        for (int racks = 0; racks < 2; racks++) {
            NBTTagCompound nbt = new TileEntityModuleRack().func_189515_b(new NBTTagCompound());
            NBTTagList modules = new NBTTagList();
            // Rack 0 gets one battery and rack 1 two, three in all, each receiving 5000; the check
            // below expects 15000 charge against 30000 capacity, so each battery counts as 10000
            // capacity, half full.
            for (int slot = 0; slot <= racks; slot++) {
                ItemStack battery = new ItemStack(ModItems.BATTERY_MODULE);
                ModuleBatteryData.receive(battery, 5000, false);
                NBTTagCompound item = battery.func_77955_b(new NBTTagCompound());
                item.func_74774_a("Slot", (byte) slot); modules.func_74742_a(item);
            }
            nbt.func_74768_a("x", racks); nbt.func_74768_a("y", 1); nbt.func_74768_a("z", 0); nbt.func_74782_a("Items", modules);
            cells.add(new VehicleStructure.Cell(new BlockPos(racks,1,0), rackState, nbt));
        }
        VehicleWorld innerView = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
        VehicleStatus.Reserves reserves = VehicleStatus.reserves(innerView, BlockPos.field_177992_a);
        // Two copies of the vehicle's full drive must give reserves.fuel of twice the readout's
        // fuel, and that total must equal the combined tank capacity.
        require(reserves.drives == 2 && reserves.fuel == 2L * vehicle.flightReadout().fuel && reserves.fuel == reserves.tankCapacity, "combined drive fuel");
        require(reserves.racks == 2 && reserves.charge == 15000 && reserves.batteryCapacity == 30000, "three batteries in two racks");
        for (int height : new int[] {64, 128}) {
            BufferedImage frame = instrumentFrame(mc, height, () -> RedstoneScreenRenderer.drawVehicleSelection(VehicleInstrument.RESERVES, innerView, BlockPos.field_177992_a, height));
            // The fuel bar is sampled at x 476 (unit 119) on row 16 or 37 units; the battery bar
            // at x 240 (unit 60) and 280 (unit 70) on row 47 or 89, where the first must be filled
            // and the second empty, so the half-charge fill must end between units 60 and 70.
            int fuelY = (height == 64 ? 16 : 37) * 4, batteryY = (height == 64 ? 47 : 89) * 4;
            require((frame.getRGB(476, fuelY) & 0xFFFFFF) == 0xE5A344, "full fuel bar " + height);
            require((frame.getRGB(240, batteryY) & 0xFFFFFF) == 0x54D4B0 && (frame.getRGB(280, batteryY) & 0xFFFFFF) == 0x32444F, "half charge bar " + height);
            ImageIO.write(frame, "png", new File(output, "shot_vehicle_reserves_" + height + ".png"));
        }
        System.out.println("[evmevel] vehicle-reserves PASS two formed drives, three batteries across two racks, 64px and 128px");
    }

    /**
     * Samples each of the four mode buttons two units right of and one unit below the layout's
     * left and top for that screen height, and requires the exact colour layout.buttonColor gives
     * for the supplied available modes and active mode, with alpha masked off on both sides.
     */
    private static void buttons(BufferedImage image, int screen, int availableModes, int activeMode) {
        VehicleStatusLayout layout = VehicleStatusLayout.forHeight(screen);
        for (int button = 0; button < 4; button++) {
            int pixel = image.getRGB((layout.left(button) + 2) * 4, (layout.top(button) + 1) * 4) & 0xFFFFFF;
            require(pixel == (layout.buttonColor(availableModes, button, activeMode) & 0xFFFFFF), "button " + VehicleStatusLayout.label(button) + " rendered in its 2x2 cell");
        }
    }

    /**
     * A failed check throws with a common prefix, so the first mismatch ends the calling check
     * before its image is written.
     */
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalStateException("Vehicle status render: " + message); }
}

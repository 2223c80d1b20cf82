/*
 * Drives a staged client-side check of navigation table dialogs and an integrated machine dialog,
 * saving screenshots at three points. Each call to tick advances a static stage counter and
 * returns true only after the final stage passes. Server-side setup and assertions run as
 * scheduled tasks on the integrated server, and get() waits for each task to finish. render runs
 * separately and saves a screenshot whenever tick has set a pending file name, then flags captured
 * so the waiting stage can continue. The two methods share the static fields, so tick must set
 * pending before render can write anything.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockNavigationTable;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationAssemblies;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.tiles.TileEntityNavigationTable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Staged client checks for navigation and machine display dialogs, capturing screenshots along the way. */
final class NavigationClientChecks {
    /**
     * Anchor for every fixture: the flat table sits at POS, the angled table five blocks over, the
     * data chip slot two blocks the other way, and the machine nine blocks over.
     */
    private static final BlockPos POS = new BlockPos(24, 80, 24);
    /**
     * Current step of the check; it is static, so progress survives between tick calls and is
     * never reset back to 0.
     */
    private static int stage;
    /**
     * Counts tick calls since the last stage change; every stage switch sets it to 0, and stages
     * use it as a wait counter.
     */
    private static int ticks;
    /**
     * Speed the dialog shows after the right and left clicks in stage 3; stage 4 checks that the
     * server's stored settings hold this value.
     */
    private static int expectedSpeed;
    /**
     * Surface choices painted onto the machine's screen and keyboard tabs in stage 6, compared
     * with the server tile in stage 7.
     */
    private static int machineScreen;
    private static int machineKeyboard;
    /**
     * File name for the next screenshot; when it is non-null, the next render call writes it and
     * then clears it.
     */
    private static String pending;
    /**
     * Set by render after a successful write; stages 2, 5 and 8 wait for it before moving on.
     */
    private static boolean captured;
    /**
     * Keeps stage 6 from asking the server to open the machine dialog a second time while it waits
     * for the screen to appear.
     */
    private static boolean machineDialogRequested;
    private static File output;

    /**
     * Every failed check throws, which stops the staged run at the first broken expectation.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("Navigation client: " + why);
    }
    private static WorldServer world(Minecraft mc) { return mc.func_71401_C().func_71218_a(0); }
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_152612_a(mc.field_71439_g.func_70005_c_());
    }
    /**
     * Settings checks go through the tile returned by reader() on the table at POS, not through
     * the raw tile itself.
     */
    private static TileEntityNavigationTable root(WorldServer world) {
        return ((TileEntityNavigationTable) world.func_175625_s(POS)).reader();
    }
    /**
     * getDeclaredField looks only at the value's runtime class, so each name must be declared on
     * that exact class and not inherited.
     */
    private static Object field(Object value, String name) throws Exception {
        Field f = value.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(value);
    }

    /**
     * Returns false while any stage is still waiting or in progress and true once the machine
     * checks in stage 8 pass.
     */
    static boolean tick(final Minecraft mc, File directory) throws Exception {
        output = directory;
        if (stage == 0) {
            // Builds the whole fixture in one server task; get() blocks the client until the world
            // edits and the teleport are done.
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(mc);
                // The box runs from (21,79,20) to (34,82,31); the y 79 layer, one below POS, gets
                // one block state and every other position in the box gets the other.
                for (BlockPos p : BlockPos.func_177980_a(POS.func_177982_a(-3, -1, -4), POS.func_177982_a(10, 2, 7))) {
                    world.func_180501_a(p, p.func_177956_o() == 79 ? Blocks.field_150348_b.func_176223_P()
                            : Blocks.field_150350_a.func_176223_P(), 2);
                }
                // The flat kind fills a 2×2 area and the angled kind a 2×1 row; rows with z 0 face
                // north and rows with z 1 face south, so the flat table has two opposing rows.
                for (String kind : new String[]{"flat", "angled"}) {
                    BlockNavigationTable block =
                            (BlockNavigationTable) Block.func_149684_b(
                                    "evmevel:navigation_table_" + kind);
                    BlockPos base = kind.equals("flat") ? POS : POS.func_177965_g(5);
                    for (int x = 0; x < 2; x++) for (int z = 0; z < (kind.equals("flat") ? 2 : 1); z++) {
                        world.func_180501_a(base.func_177965_g(x)
                                        .func_177970_e(z),
                                block.func_176223_P()
                                        .func_177226_a(BlockVandorDirectional.FACING,
                                                z == 0 ? EnumFacing.NORTH
                                                        : EnumFacing.SOUTH), 2);
                    }
                    // The assembly is rebuilt before the tile is read, so reader() and
                    // configureDisplay work on the formed table and not on loose blocks.
                    NavigationAssemblies.rebuild(world, base);
                    TileEntityNavigationTable tile = ((TileEntityNavigationTable) world.func_175625_s(base)).reader();
                    tile.configureDisplay(new NavigationScreenSettings(NavigationRuntimeChecks.artwork(),
                            true, 1, false, false), false, 16, 0, ChannelList.EMPTY);
                }
                // The data chip slot is placed two blocks from POS facing north, and a solid block
                // is set directly below it.
                Block reference =
                        Block.func_149684_b("evmevel:data_chip_slot");
                world.func_180501_a(POS.func_177985_f(2),
                        reference.func_176223_P().func_177226_a(BlockVandorSwitch.FACING,
                                EnumFacing.NORTH), 2);
                world.func_180501_a(POS.func_177985_f(2)
                        .func_177968_d(), Blocks.field_150348_b
                        .func_176223_P(), 2);
                // Camera math: the target is (26.8,80.6,24.7) and the eye is (22.2,84.6,18.7), so
                // delta is (4.6,-4.0,6.0); yaw is atan2(-4.6,6.0)≈-37.5° and pitch is
                // -atan2(-4.0,7.56)≈27.9°, which tilts the view down onto the tables.
                Vec3d target = new Vec3d(POS).func_72441_c(2.8, 0.6, 0.7);
                Vec3d eye = target.func_72441_c(-4.6, 4.0, -6.0);
                Vec3d delta = target.func_178788_d(eye);
                EntityPlayerMP p = player(mc);
                // Both ability flags are set and then sent with func_71016_p before the teleport,
                // so the player hovers where it is placed.
                p.field_71075_bZ.field_75101_c = true;
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                // The player's eye height is subtracted from the y value so that the eye, not the
                // feet, ends up at the computed eye point.
                p.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - p.func_70047_e(), eye.field_72449_c,
                        (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c)),
                        (float) -Math.toDegrees(Math.atan2(delta.field_72448_b,
                                Math.hypot(delta.field_72450_a, delta.field_72449_c))));
                // The hand is emptied and all motion set to zero, so nothing drifts or shows in
                // the first screenshot.
                p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                p.field_70179_y = 0.0;
                p.field_70181_x = 0.0;
                p.field_70159_w = 0.0;
            }).get();
            // The client closes any open screen and changes two settings; field_74319_N is
            // switched back off in stage 2, after the first screenshot.
            mc.func_147108_a(null);
            mc.field_71474_y.field_74319_N = true;
            mc.field_71474_y.field_74320_O = 0;
            mc.func_71381_h();
            stage = 1; ticks = 0; return false;
        }
        // Each stage gets fewer than 400 tick calls, because ticks resets at each stage change; a
        // stage that stalls longer fails the run.
        require(++ticks < 400, "bounded client synchronization");
        if (stage == 1) {
            // Waits at least 40 ticks and until the client world has the table tile at POS, then
            // until it reports both formed and screen on.
            if (ticks < 40 || !(mc.field_71441_e.func_175625_s(POS) instanceof TileEntityNavigationTable)) return false;
            TileEntityNavigationTable tile = (TileEntityNavigationTable) mc.field_71441_e.func_175625_s(POS);
            if (!tile.formed() || !tile.screenOn()) return false;
            pending = "shot_navigation_opposing_rows.png"; captured = false; stage = 2; return false;
        }
        if (stage == 2) {
            if (!captured) return false;
            mc.field_71474_y.field_74319_N = false;
            // The player moves beside the root tile and the dialog opens from the server, so the
            // client gets the screen through the normal GUI path.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = player(mc);
                TileEntityNavigationTable tile = root(world(mc));
                p.func_70107_b(tile.func_174877_v().func_177958_n() + 0.5, tile.func_174877_v().func_177956_o() + 1,
                        tile.func_174877_v().func_177952_p() - 2);
                p.openGui(EvmeVel.instance, 22, world(mc),
                        tile.func_174877_v().func_177958_n(), tile.func_174877_v().func_177956_o(),
                        tile.func_174877_v().func_177952_p());
            }).get();
            stage = 3; ticks = 0; return false;
        }
        if (stage == 3) {
            // The dialog opens asynchronously, so the stage keeps returning false until the
            // client's current screen is a GuiNavigationTable.
            if (!(mc.field_71462_r instanceof GuiNavigationTable)) return false;
            GuiNavigationTable gui = (GuiNavigationTable) mc.field_71462_r;
            HousingTextureList picker = (HousingTextureList) field(gui, "textures");
            Map<?, ?> options = (Map<?, ?>) field(picker, "options");
            // Every housing texture that is visible and counts as either general or screen artwork
            // must appear as a picker option under its choiceAt key.
            for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
                if (ScreenHousingTextures.visible(i) && (HousingTextureList.generalTexture(i)
                        || ScreenTextureList.artwork(i, false)))
                    require(options.containsKey(ScreenHousingTextures.choiceAt(i)),
                            "complete block/screen artwork catalog");
            }
            require(options.containsKey(268435454), "black option");
            require(field(picker, "customConsumer") != null, "shared custom block material picker");
            ProgrammableDialogLayout panel = (ProgrammableDialogLayout) field(gui, "panel");
            // Right-click steps back modulo 3 and left-click steps forward; for example, before=0
            // gives floorMod(-1,3)=2, and the next left-click returns to 0.
            int before = (Integer) field(gui, "speed");
            assertDataOnlyControls(gui);
            gui.func_73864_a(panel.controlsX + 8, panel.top + gui.controlY(4) + 6, 1);
            require((Integer) field(gui, "speed") == Math.floorMod(before - 1, 3), "right-click previous speed");
            gui.func_73864_a(panel.controlsX + 8, panel.top + gui.controlY(4) + 6, 0);
            expectedSpeed = before;
            require((Integer) field(gui, "speed") == before, "left-click next speed");
            // Wheel scroll, a click on the bar just right of the list, a drag to top+124 and a
            // release must all leave the selected choice unchanged.
            int choice = picker.selected();
            picker.wheel(panel.listX + 2, panel.top + 82, -120);
            picker.click(panel.listX + panel.listWidth + 2, panel.top + 82, 0);
            require(picker.drag(panel.top + 124), "shared scrollbar drag");
            picker.release();
            require(picker.selected() == choice, "scrolling preserves selection");
            // Switches to the Redstone page, then clicks the control at controlY(1), which stage 4
            // later sees as redstone enabled on the server.
            redstone(gui);
            gui.func_73864_a(panel.controlsX + 8, panel.top + gui.controlY(1) + 6, 0);
            stage = 4; ticks = 0; return false;
        }
        if (stage == 4) {
            // The 15-tick wait gives the settings packet time to reach the server before the
            // server task reads them.
            if (ticks < 15) return false;
            mc.func_71401_C().func_152344_a(() -> {
                TileEntityNavigationTable tile = root(world(mc));
                NavigationScreenSettings s = tile.screenSettings();
                // Security must be off, redstone on and speed equal to expectedSpeed; with no
                // signal present, the screen must now report off.
                require(s.redstone && !s.security && s.speed == expectedSpeed,
                        "authorized dialog settings round trip");
                require(!tile.screenOn(), "dialog enables actual server gates");
            }).get();
            pending = "shot_navigation_display_dialog.png"; captured = false; stage = 5; return false;
        }
        if (stage == 5 && captured) {
            mc.field_71439_g.func_71053_j();
            System.out.println("[evmevel] navigation-display-client PASS rendered opposing rows native "
                    + "reference complete artwork picker previous/next speed wheel drag authorized settings "
                    + "round trip");
            // The meridian_core design is framed at variants 0 and 2 and then assembled; a failed
            // assemble stops the run before any dialog opens.
            mc.func_71401_C().func_152344_a(() -> {
                BlockPos at = POS.func_177965_g(9);
                FrameMachineDesign spec =
                        FrameMachineDesign.get("meridian_core");
                BridgeMachineChecks.frame(world(mc), at, spec, 0);
                BridgeMachineChecks.frame(world(mc), at, spec, 2);
                TileEntityConstructor tile = (TileEntityConstructor) world(mc).func_175625_s(at);
                require(tile.assemble(), "machine dialog fixture");
                EntityPlayerMP p = player(mc);
                p.field_71135_a.func_147364_a(at.func_177958_n() + 0.5, at.func_177956_o() + 1, at.func_177952_p() - 2,
                        0.0F, 0.0F);
            }).get();
            stage = 6; ticks = 0; captured = false; return false;
        }
        if (stage == 6) {
            // First waits at least 10 ticks for the client copy of the Core to be formed, then
            // asks the server once to open the dialog.
            if (!machineDialogRequested) {
                TileEntity raw = mc.field_71441_e.func_175625_s(POS.func_177965_g(9));
                if (ticks < 10 || !(raw instanceof TileEntityConstructor)
                        || !((TileEntityConstructor) raw).formed()) return false;
                mc.func_71401_C().func_152344_a(() -> {
                    BlockPos at = POS.func_177965_g(9);
                    player(mc).openGui(EvmeVel.instance, 22,
                                    world(mc), at.func_177958_n(), at.func_177956_o(), at.func_177952_p());
                }).get();
                machineDialogRequested = true;
                return false;
            }
            // The dialog's tile field must hold a TileEntityConstructor; this keeps the stale
            // table dialog from being mistaken for the machine one.
            if (!(mc.field_71462_r instanceof GuiNavigationTable)
                    || !(field(mc.field_71462_r, "tile") instanceof TileEntityConstructor))
                return false;
            GuiNavigationTable gui = (GuiNavigationTable) mc.field_71462_r;
            require(((int[]) field(gui, "choices")).length == 2, "screen and keyboard tabs");
            machineScreen = NavigationRuntimeChecks.artwork();
            machineKeyboard = -1;
            // The keyboard choice is the first texture that ScreenTextureList marks as artwork
            // with the flag true; if none exists, the run fails.
            for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
                if (ScreenTextureList.artwork(i, true)) {
                    machineKeyboard = ScreenHousingTextures.choiceAt(i); break;
                }
            }
            require(machineKeyboard >= 0, "keyboard artwork exists");
            // The screen tab is painted first, then button 21 is clicked at its center, and the
            // same picker paints the keyboard choice.
            paint(gui, machineScreen);
            ProgrammableDialogLayout panel = (ProgrammableDialogLayout) field(gui, "panel");
            GuiButton keyboard = button(gui, 21);
            gui.func_73864_a(keyboard.field_146128_h + keyboard.field_146120_f / 2,
                    keyboard.field_146129_i + keyboard.field_146121_g / 2, 0);
            paint(gui, machineKeyboard);
            assertDataOnlyControls(gui);
            redstone(gui);
            gui.func_73864_a(panel.controlsX + 6, panel.top + gui.controlY(1) + 6, 0);
            stage = 7; ticks = 0; return false;
        }
        if (stage == 7) {
            if (ticks < 15) return false;
            mc.func_71401_C().func_152344_a(() -> {
                TileEntityConstructor tile = (TileEntityConstructor) world(mc).func_175625_s(POS.func_177965_g(9));
                // Each tab's choice must reach the server on its own surface index, 0 for the
                // screen and 1 for the keyboard.
                require(tile.surfaceChoice(0) == machineScreen && tile.surfaceChoice(1) == machineKeyboard,
                        "independent surface packet round trips");
                require(!tile.screenSettings().security && tile.screenSettings().redstone
                                && tile.mount() != null && !tile.screenOn(),
                        "redstone-only machine gate and always-visible mount");
                EntityPlayerMP p = player(mc);
                // Survival mode with flying re-enabled makes the chip use go through the normal
                // survival item path, including item consumption.
                p.func_71033_a(GameType.SURVIVAL);
                p.field_71075_bZ.field_75101_c = true;
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                p.func_70095_a(false);
                MachineMountSurface mount = tile.mount();
                // The eye sits 2.5 blocks out along the mount normal, so delta is -normal×2.5; the
                // ray is normalized and scaled to 5, so it reaches 2.5 blocks past the mount
                // center.
                Vec3d eye = mount.center.func_178787_e(mount.normal.func_186678_a(2.5));
                Vec3d delta = mount.center.func_178788_d(eye);
                p.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - p.func_70047_e(), eye.field_72449_c,
                        (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c)), 0.0F);
                ItemStack chip = new ItemStack(ModItems.DATA_CHIP, 2, 4);
                p.func_184611_a(EnumHand.MAIN_HAND, chip);
                RayTraceResult hit = world(mc).func_147447_a(
                        eye, eye.func_178787_e(delta.func_72432_b().func_186678_a(5.0)), false, false, false);
                require(hit != null && hit.field_72313_a == RayTraceResult.Type.BLOCK,
                        "reader ray reaches the machine");
                BlockPos clicked = hit.func_178782_a();
                TileEntity owner = world(mc).func_175625_s(clicked);
                // The hit block may be the Core itself or a part whose owner position equals the
                // Core's position.
                require(owner == tile || owner instanceof TileEntityConstructorPart
                                && ((TileEntityConstructorPart) owner).owner().equals(tile.func_174877_v()),
                        "reader ray reaches its Core or reservation at " + clicked);
                // Hit offsets are passed relative to the clicked block's corner, taken from the
                // ray's hit vector.
                require(p.field_71134_c.func_187251_a(p, world(mc), chip,
                        EnumHand.MAIN_HAND, clicked, hit.field_178784_b,
                        (float) (hit.field_72307_f.field_72450_a - clicked.func_177958_n()),
                        (float) (hit.field_72307_f.field_72448_b - clicked.func_177956_o()),
                        (float) (hit.field_72307_f.field_72449_c - clicked.func_177952_p())) == EnumActionResult.SUCCESS,
                        "normal server dispatch handles the reader ray");
                // The stack of two must drop to one, and the tile must no longer report empty.
                require(p.func_184614_ca().func_190916_E() == 1 && !tile.func_191420_l(),
                        "real retained chip insertion consumes one item");
                // A block is set directly below the Core with flag 3; the screen must then turn on
                // while getOutputLevel stays 0.
                world(mc).func_180501_a(tile.func_174877_v().func_177977_b(), Blocks.field_150451_bX.func_176223_P(), 3);
                require(tile.screenOn() && tile.getOutputLevel() == 0,
                        "real redstone activates independently of retained chip without output");
            }).get();
            pending = "shot_machine_display_dialog.png"; captured = false; stage = 8; ticks = 0; return false;
        }
        // Requires both the screenshot and at least 30 ticks, so the chip is checked again after
        // the animation deadline has passed.
        if (stage == 8 && captured && ticks >= 30) {
            mc.func_71401_C().func_152344_a(() -> {
                TileEntityConstructor tile = (TileEntityConstructor) world(mc).func_175625_s(POS.func_177965_g(9));
                require(!tile.func_191420_l() && tile.screenOn() && tile.behavior == 0,
                        "inserted chip remains after the animation deadline");
            }).get();
            mc.field_71439_g.func_71053_j();
            System.out.println("[evmevel] machine-display-client PASS independent screen/keyboard tabs "
                    + "complete artwork choices authorized packets authored-socket insertion retained chip "
                    + "redstone gates zero output");
            return true;
        }
        return false;
    }

    /**
     * Finds the first button labeled exactly "Redstone" and clicks its center; if there is no
     * match, it throws instead of returning.
     */
    private static void redstone(GuiNavigationTable gui) throws Exception {
        @SuppressWarnings("unchecked") List<GuiButton> buttons =
                (List<GuiButton>) ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList",
                        "field_146292_n");
        for (GuiButton button : buttons) if (button.field_146126_j.equals("Redstone")) {
            gui.func_73864_a(button.field_146128_h + button.field_146120_f / 2,
                    button.field_146129_i + button.field_146121_g / 2, 0); return;
        }
        throw new IllegalStateException("Missing dedicated Redstone page");
    }

    /**
     * Returns the first button whose id matches and throws if none does; stage 6 uses id 21 for
     * the keyboard tab.
     */
    private static GuiButton button(GuiNavigationTable gui, int id) {
        @SuppressWarnings("unchecked") List<GuiButton> buttons =
                (List<GuiButton>) ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList",
                        "field_146292_n");
        for (GuiButton button : buttons) if (button.field_146127_k == id) return button;
        throw new IllegalStateException("Missing display control " + id);
    }

    /**
     * Only buttons with field_146125_m set are inspected; each must have an id other than 2 and no
     * security, company or "return after" text in its lowercased label.
     */
    private static void assertDataOnlyControls(GuiNavigationTable gui) {
        @SuppressWarnings("unchecked") List<GuiButton> buttons =
                (List<GuiButton>) ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList",
                        "field_146292_n");
        for (GuiButton button : buttons) if (button.field_146125_m) {
            String label = button.field_146126_j.toLowerCase(Locale.ROOT);
            require(button.field_146127_k != 2 && !label.contains("security")
                            && !label.contains("company") && !label.contains("return after"),
                    "integrated display has no Security/company/return controls");
        }
    }

    /**
     * Selects the choice in the picker and then clicks its row; the row is the choice's list index
     * minus the scroll offset, so a choice scrolled above the view fails the check.
     */
    private static void paint(GuiNavigationTable gui, int choice) throws Exception {
        HousingTextureList picker = (HousingTextureList) field(gui, "textures");
        picker.setSelected(choice);
        List<?> rows = (List<?>) field(picker, "rows");
        int scroll = (Integer) field(picker, "scroll");
        int row = rows.indexOf(choice) - scroll;
        require(row >= 0, "selected artwork is visible");
        ProgrammableDialogLayout panel = (ProgrammableDialogLayout) field(gui, "panel");
        // Rows are 22 pixels tall and start below top+58; for row 0 the click lands at top+90, ten
        // pixels into the first row.
        gui.func_73864_a(panel.listX + 30, panel.top + 58 + (row + 1) * 22 + 10, 0);
    }

    /**
     * Saves the framebuffer at the current display size into the output directory; an IOException
     * is rethrown unchecked, leaving pending set and captured false.
     */
    static void render(Minecraft mc) {
        if (pending == null) return;
        try {
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                    mc.func_147110_a()), "png", new File(output, pending));
            pending = null; captured = true;
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
}

/*
 * Drives each registered evmevel block through its client dialog to check the Redstone pages. For
 * every block in the namespace, skip() first tests a freshly created tile and rules out blocks
 * with no Redstone controls. Each remaining block is placed at a support position, create() picks
 * the matching container screen, and that screen is laid out at two viewport sizes.
 * checkTabDispatch clicks every dialog tab through clickTab, whose ClickProbe counts the button
 * presses for each click. run clicks the Redstone tab, renders captures, grades each layout with
 * review() and fields(), and writes one TSV row per capture. Both entry points save the block,
 * tile, screen and open container at the support position and put them back in a finally block.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockDiagonalHalfConsole;
import com.evmevel.blocks.BlockProgrammableBlock;
import com.evmevel.blocks.BlockProgrammableFullInput;
import com.evmevel.blocks.BlockProgrammableHalfConsole;
import com.evmevel.blocks.BlockProgrammableInput;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.BlockProgrammableStairs;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.container.ContainerChipAppliance;
import com.evmevel.container.ContainerCockpit;
import com.evmevel.container.ContainerModularGear;
import com.evmevel.container.ContainerStorageStatus;
import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.container.ContainerTurntable;
import com.evmevel.container.ContainerWirelessRedstone;
import com.evmevel.copier.CopyControllerContainer;
import com.evmevel.copier.CopyControllerTile;
import com.evmevel.copier.client.GuiCopyController;
import com.evmevel.coupler.ContainerCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.plate.PlateContainer;
import com.evmevel.plate.PlateTile;
import com.evmevel.ports.ResourcePortContainer;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityChipAppliance;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntityProgrammableTrigger;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntitySecuredDisplay;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.tiles.TileEntityWirelessRedstone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.Container;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Client-side audit of the Redstone pages of every evmevel dialog. Both entry points place each
 * block at one support position, open its screen, and put the saved world and screen state back
 * afterwards.
 */
final class CompleteRedstoneDialogAudit {
    /**
     * Reads GuiScreen's private button list by reflection, trying each of the two given field
     * names. The live list is returned, so callers that click while looping take a copy first. A
     * click that changed the live list during iteration would otherwise throw a
     * ConcurrentModificationException.
     */
    private static List<GuiButton> buttons(GuiScreen screen) {
        return ReflectionHelper.getPrivateValue(GuiScreen.class, screen,
                "buttonList", "field_146292_n");
    }

    /** Executes the same press-and-release path as a mouse click. */
    static void clickTab(GuiScreen screen, GuiButton button) throws Exception {
        // The click point is the button's midpoint: x plus half the width, y plus half the height.
        // For a button at 100,40 sized 60x20 the click lands at 130,50, inside its bounds even
        // when neighbours sit flush against it.
        int x = button.field_146128_h + button.field_146120_f / 2;
        int y = button.field_146129_i + button.field_146121_g / 2;
        // A fresh probe for each click keeps the press count scoped to this one click on this one
        // screen.
        ClickProbe probe = new ClickProbe(screen);
        MinecraftForge.EVENT_BUS.register(probe);
        try {
            // mouseClicked and mouseReleased are protected on GuiScreen, so they are found by
            // reflection under either name. They are called with mouse button 0, in the order a
            // real click produces. Failures inside the screen come back as an
            // InvocationTargetException, which callers record through its toString.
            ReflectionHelper.findMethod(
                    GuiScreen.class, "mouseClicked", "func_73864_a",
                    new Class[]{int.class, int.class, int.class})
                    .invoke(screen, x, y, 0);
            ReflectionHelper.findMethod(
                    GuiScreen.class, "mouseReleased", "func_146286_b",
                    new Class[]{int.class, int.class, int.class})
                    .invoke(screen, x, y, 0);
        } finally {
            // Unregistering in finally stops a probe from a failed click staying on the bus, where
            // it would count or cancel presses on later clicks of the same screen.
            MinecraftForge.EVENT_BUS.unregister(probe);
        }
        // One click must produce exactly one press. A count of 0 means no press was dispatched for
        // that point. A count of 2 or more means further presses were fired; the probe cancelled
        // those from the second on, but the click is still reported as a failure.
        if (probe.actions != 1) {
            throw new IllegalStateException(screen.getClass().getSimpleName()
                    + " dispatched " + probe.actions
                    + " button presses for one click on "
                    + button.field_146126_j);
        }
    }

    /**
     * Event-bus listener that counts the ActionPerformedEvent.Pre events fired for one screen. The
     * GuiScreen reference is compared by identity, so presses from any other screen are ignored.
     */
    public static final class ClickProbe {
        private final GuiScreen gui;
        private int actions;

        private ClickProbe(GuiScreen gui) {
            this.gui = gui;
        }

        /**
         * Highest priority lets the probe count, and cancel, a press before lower-priority
         * listeners see it. Because of the short-circuit, actions only grows for the probed
         * screen. The first press passes through, and each later one is cancelled, so it never
         * reaches the screen's action handler.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onPress(GuiScreenEvent.ActionPerformedEvent.Pre event) {
            if (event.getGui() == gui && ++actions > 1) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Clicks every visible dialog tab of each configurable dialog and checks
     * that each click dispatches exactly one button press.
     */
    static void checkTabDispatch(Minecraft mc) throws Exception {
        // The support position sits at the player's x and z at height 200. The BlockPos
        // constructor floors the doubles, so a player at x = -3.4 gives block x = -4.
        BlockPos support = new BlockPos(mc.field_71439_g.field_70165_t, 200,
                mc.field_71439_g.field_70161_v);
        // The block state, tile, screen and open container are captured before anything is placed,
        // so the finally block can put all four back.
        IBlockState previous = mc.field_71441_e.func_180495_p(support);
        TileEntity previousTile = mc.field_71441_e.func_175625_s(support);
        GuiScreen oldGui = mc.field_71462_r;
        Container oldContainer = mc.field_71439_g.field_71070_bA;
        List<String> issues = new ArrayList<>();
        int clicks = 0;
        Set<Class<?>> seen = new HashSet<>();
        try {
            // Only blocks whose registry namespace is "evmevel" are exercised; every other
            // registered block is passed over.
            for (Block block : Block.field_149771_c) {
                if (!"evmevel".equals(
                        block.getRegistryName().func_110624_b())) {
                    continue;
                }
                // A tile built from the default state and never placed in the world only decides
                // whether skip() rules the block out. Any non-null reason counts, and its text is
                // not used here.
                TileEntity candidate =
                        block.createTileEntity(mc.field_71441_e,
                                block.func_176223_P());
                if (skip(candidate, block) != null) {
                    continue;
                }
                try {
                    // Flag 2 places the default state without the neighbour notification that flag
                    // 1 would add. The placed block's tile is then read back from the world, so
                    // the dialog is bound to a world-attached tile.
                    mc.field_71441_e.func_180501_a(support,
                            block.func_176223_P(), 2);
                    TileEntity tile = mc.field_71441_e.func_175625_s(support);
                    // Gear tiles are swapped for the fixture that GearDialogChecks builds for this
                    // block, so the gear dialog opens on that fixture rather than on the bare
                    // placed tile.
                    if (tile instanceof GearTileEntity) {
                        tile = GearDialogChecks.fixture(mc,
                                (GearBlock) block);
                    }
                    GuiContainer gui = create(mc, block, tile);
                    // A null screen means create() knows no dialog for this tile. The block stays
                    // at the support position until the next block replaces it or the finally
                    // block restores the original.
                    if (gui == null) {
                        continue;
                    }
                    // The container's field_75152_c is set to -97 before the screen is shown, just
                    // as run() does for every screen it opens.
                    gui.field_147002_h.field_75152_c = -97;
                    mc.func_147108_a(gui);
                    // Each dialog is laid out at 320x240 and at 460x340, so tab placement is
                    // tested at two viewport sizes.
                    for (int[] size : new int[][] {
                            new int[]{320, 240}, new int[]{460, 340}}) {
                        // The same screen object is reused for the second size, so that pass
                        // begins after the clicks made in the first pass.
                        gui.func_146280_a(mc, size[0], size[1]);
                        // The snapshot fixes which tabs are visited. A click may leave new button
                        // objects in the live list, so the snapshot supplies only the ids to look
                        // up.
                        List<GuiButton> snapshot =
                                new ArrayList<>(buttons(gui));
                        for (GuiButton snapshotButton : snapshot) {
                            if (!snapshotButton.field_146125_m
                                    || !(snapshotButton
                                    instanceof DialogTabButton)) {
                                continue;
                            }
                            // The current live button with the snapshot's id is looked up again
                            // and must be both visible and enabled (field_146124_l). A tab that
                            // became hidden or disabled after an earlier click is passed over
                            // rather than clicked.
                            GuiButton button = buttons(gui).stream()
                                    .filter(b -> b.field_146127_k
                                            == snapshotButton.field_146127_k
                                            && b.field_146125_m
                                            && b.field_146124_l)
                                    .findFirst().orElse(null);
                            if (button == null) {
                                continue;
                            }
                            clickTab(gui, button);
                            clicks++;
                            // seen collects the distinct screen classes reached and is reported as
                            // screenClasses in the PASS line. clicks counts every tab click across
                            // both viewports.
                            seen.add(gui.getClass());
                        }
                    }
                } catch (Exception e) {
                    // An exception from placing, opening or clicking is recorded against the
                    // block's registry name, and the loop moves on. One broken dialog therefore
                    // does not stop the remaining blocks from being checked.
                    issues.add(block.getRegistryName() + ": " + e);
                }
            }
        } finally {
            // Restoring runs even when the loop throws. The old screen is shown again, the old
            // container is reattached, the original state is placed back, and the saved tile is
            // reinstated when there was one.
            mc.func_147108_a(oldGui);
            mc.field_71439_g.field_71070_bA = oldContainer;
            mc.field_71441_e.func_180501_a(support, previous, 2);
            if (previousTile != null) {
                mc.field_71441_e.func_175690_a(support, previousTile);
            }
        }
        for (String issue : issues) {
            System.out.println("[evmevel] redstone-tab-dispatch ISSUE "
                    + issue);
        }
        // The check fails when any block recorded an issue. It also fails when no tab was clicked
        // at all, so a run that reached no dialogs cannot pass.
        if (!issues.isEmpty() || clicks == 0) {
            throw new IllegalStateException("Tab dispatch failures="
                    + issues.size() + " clicks=" + clicks);
        }
        System.out.println("[evmevel] redstone-tab-dispatch PASS clicks="
                + clicks + " screenClasses=" + seen.size());
    }

    /**
     * Writes redstone-dialog-manifest.tsv and PNG captures into dir for every evmevel block,
     * then throws if any capture failed or any layout review did not pass.
     */
    static void run(Minecraft mc, File dir, BlockPos support) throws Exception {
        // Uses the same save-and-restore scheme as checkTabDispatch, but the caller supplies the
        // support position.
        IBlockState previous = mc.field_71441_e.func_180495_p(support);
        TileEntity previousTile = mc.field_71441_e.func_175625_s(support);
        GuiScreen previousGui = mc.field_71462_r;
        Container previousContainer = mc.field_71439_g.field_71070_bA;
        List<String> issues = new ArrayList<>();
        // registered counts evmevel blocks. captured counts blocks whose dialog was opened, once
        // per block rather than per viewport. screenshots counts PNG files written. skipped counts
        // blocks left out by skip() or by create() returning null.
        int registered = 0, captured = 0, screenshots = 0, skipped = 0;
        // The manifest is written as UTF-8. Try-with-resources closes it after the restore and the
        // summary line, before the issues are printed.
        try (PrintWriter manifest = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(new File(
                        dir, "redstone-dialog-manifest.tsv")),
                        StandardCharsets.UTF_8))) {
            // Every row has nine tab-separated columns in this header order. Skipped and failed
            // rows pad the four trailing columns with empty values.
            manifest.println("registry_id\ttile_class\tgui_class\tstatus\t"
                    + "reason\tpage\tviewport\tscreenshot\tlayout_review");
            try {
                for (Block block : Block.field_149771_c) {
                    if (!"evmevel".equals(
                            block.getRegistryName().func_110624_b())) {
                        continue;
                    }
                    registered++;
                    // The registry path without its namespace becomes the row key and part of
                    // every PNG file name.
                    String id = block.getRegistryName().func_110623_a();
                    String tileClass = "";
                    String guiClass = "";
                    try {
                        TileEntity baseline =
                                block.createTileEntity(mc.field_71441_e,
                                        block.func_176223_P());
                        // tileClass stays empty when the block has no tile. In a FAILED row,
                        // either class column stays empty if the exception comes before that value
                        // is known.
                        tileClass = baseline == null ? ""
                                : baseline.getClass().getSimpleName();
                        String reason = skip(baseline, block);
                        if (reason != null) {
                            // Skipped row layout: id, tile class, an empty screen column,
                            // "skipped", the reason, then four empty columns.
                            manifest.println(id + "\t" + tileClass
                                    + "\t\tskipped\t" + reason
                                    + "\t\t\t\t");
                            skipped++;
                            continue;
                        }
                        mc.field_71441_e.func_180501_a(support,
                                block.func_176223_P(), 2);
                        TileEntity tile =
                                mc.field_71441_e.func_175625_s(support);
                        if (tile instanceof GearTileEntity) {
                            tile = GearDialogChecks.fixture(mc,
                                    (GearBlock) block);
                        }
                        GuiContainer gui = create(mc, block, tile);
                        if (gui == null) {
                            manifest.println(id + "\t" + tileClass
                                    + "\t\tskipped\tno configurable "
                                    + "Redstone path\t\t\t\t");
                            skipped++;
                            continue;
                        }
                        guiClass = gui.getClass().getSimpleName();
                        // The container's field_75152_c gets -97 here, as in checkTabDispatch.
                        gui.field_147002_h.field_75152_c = -97;
                        mc.func_147108_a(gui);
                        // captured counts the dialog once, before the viewport loop, whatever
                        // happens at either size.
                        captured++;
                        for (int[] size : new int[][] {
                                new int[]{320, 240},
                                new int[]{460, 340}}) {
                            gui.func_146280_a(mc, size[0], size[1]);
                            // Only the first visible button captioned "Redstone" is used. It is
                            // clicked when enabled, and a visible but disabled Redstone tab still
                            // counts as present.
                            boolean representative = false;
                            for (GuiButton button
                                    : new ArrayList<>(buttons(gui))) {
                                if (!button.field_146125_m
                                        || !button.field_146126_j
                                        .equals("Redstone")) {
                                    continue;
                                }
                                if (button.field_146124_l) {
                                    clickTab(gui, button);
                                }
                                representative = true;
                                break;
                            }
                            // Four screen classes may lack a Redstone tab; they are captured on
                            // whatever page they show. For any other screen a missing tab throws.
                            // The catch turns that into a FAILED row, which also ends this block's
                            // remaining viewports and extra pages.
                            if (!representative && !(gui instanceof
                                    GuiPilotModes) && !(gui instanceof
                                    GuiCopyController) && !(gui instanceof
                                    GuiCoupler) && !(gui instanceof
                                    GuiRedstoneChannel)) {
                                throw new IllegalStateException(
                                        "Expected configurable Redstone page "
                                                + "is absent");
                            }
                            // For block id "foo" at width 320 the capture is named
                            // shot_redstone_all_foo_320.png. Only the width goes into the name,
                            // and the two sizes use different widths.
                            String file = "shot_redstone_all_" + id + "_"
                                    + size[0] + ".png";
                            FrameFramebufferChecks.renderDialog(mc, gui,
                                    new File(dir, file), -1, -1);
                            screenshots++;
                            // review() returns "PASS" or a semicolon-joined list of layout
                            // problems. Any other result becomes an issue that fails the audit at
                            // the end.
                            String review = review(gui);
                            manifest.println(id + "\t" + tileClass + "\t"
                                    + guiClass
                                    + "\tcaptured\tregistered configurable "
                                    + "variant\tRedstone\t" + size[0] + "x"
                                    + size[1] + "\t" + file + "\t" + review);
                            if (!review.equals("PASS")) {
                                issues.add(id + " " + size[0] + ": "
                                        + review);
                            }
                            // Screen selector tiles get two more captures for each supported
                            // panel, 0 and 1: the surface source settings and the rows editor.
                            // Each is taken on a second screen built for the same tile.
                            if (tile instanceof
                                    TileEntityAnimatedScreenSelector) {
                                for (int panel = 0; panel < 2; panel++) {
                                    if (!RedstoneScreenInteractions
                                            .supportsSlot(block, panel)) {
                                        continue;
                                    }
                                    TileEntityAnimatedScreenSelector
                                            selector =
                                            (TileEntityAnimatedScreenSelector)
                                                    tile;
                                    // The panel's current surface texture is saved before it is
                                    // set to -2. One row labelled "Doors", holding a single
                                    // channel list, is then configured with the selector's housing
                                    // texture, all before the second screen is created.
                                    int oldSurface =
                                            selector.getSurfaceTexture(panel);
                                    selector.setSurfaceTexture(panel, -2);
                                    selector.redstoneScreen(panel)
                                            .configureRows(
                                                    Arrays.asList("Doors"),
                                                    Arrays.asList(
                                                            ChannelList.of(
                                                                    65291)),
                                                    selector
                                                    .getHousingTexture());
                                    // The second screen is created from the same block and tile
                                    // after those changes. It is shown and laid out at the current
                                    // viewport size, and its Redstone tab is clicked when visible
                                    // and enabled.
                                    GuiContainer surfaceGui =
                                            create(mc, block, tile);
                                    surfaceGui.field_147002_h.field_75152_c =
                                            -97;
                                    mc.func_147108_a(surfaceGui);
                                    surfaceGui.func_146280_a(mc,
                                            size[0], size[1]);
                                    for (GuiButton button
                                            : new ArrayList<>(
                                            buttons(surfaceGui))) {
                                        if (button.field_146125_m
                                                && button.field_146126_j
                                                .equals("Redstone")) {
                                            if (button.field_146124_l) {
                                                clickTab(surfaceGui, button);
                                            }
                                            break;
                                        }
                                    }
                                    // Source captures are named like
                                    // shot_redstone_all_foo_source0_320.png, matching the Source0
                                    // page value written to the manifest.
                                    String surfaceShot = "shot_redstone_all_"
                                            + id + "_source" + panel + "_"
                                            + size[0] + ".png";
                                    FrameFramebufferChecks.renderDialog(mc,
                                            surfaceGui, new File(dir,
                                                    surfaceShot), -1, -1);
                                    screenshots++;
                                    String surfaceReview =
                                            review(surfaceGui);
                                    manifest.println(id + "\t" + tileClass
                                            + "\t" + guiClass
                                            + "\tcaptured\tnative surface "
                                            + "source settings\t"
                                            + "Source" + panel + "\t"
                                            + size[0] + "x" + size[1] + "\t"
                                            + surfaceShot + "\t"
                                            + surfaceReview);
                                    if (!surfaceReview.equals("PASS")) {
                                        issues.add(id + " source" + panel + " "
                                                + size[0] + ": "
                                                + surfaceReview);
                                    }
                                    // The button with id 90 + panel is clicked when enabled before
                                    // the rows editor is opened: id 90 for panel 0 and id 91 for
                                    // panel 1.
                                    for (GuiButton button
                                            : new ArrayList<>(
                                            buttons(surfaceGui))) {
                                        if (button.field_146127_k
                                                == 90 + panel) {
                                            if (button.field_146124_l) {
                                                clickTab(surfaceGui, button);
                                            }
                                            break;
                                        }
                                    }
                                    // openRows and rowsPage are found with getDeclaredMethod,
                                    // which searches only the screen's own class and not its
                                    // superclasses. If either is missing, the
                                    // NoSuchMethodException becomes a FAILED row for the block.
                                    Method openRows =
                                            surfaceGui.getClass()
                                                    .getDeclaredMethod(
                                                    "openRows", int.class);
                                    openRows.setAccessible(true);
                                    openRows.invoke(surfaceGui, panel);
                                    Method rowsPage =
                                            surfaceGui.getClass()
                                                    .getDeclaredMethod(
                                                    "rowsPage");
                                    rowsPage.setAccessible(true);
                                    // rowsPage() must return Boolean TRUE. A false or null result
                                    // fails the block before the rows capture is written.
                                    if (!Boolean.TRUE.equals(
                                            rowsPage.invoke(surfaceGui))) {
                                        throw new IllegalStateException(
                                                "Native rows capture did not "
                                                        + "enter its actual "
                                                        + "surface editor");
                                    }
                                    // Rows captures are named like
                                    // shot_redstone_all_foo_rows1_460.png, matching the Rows1 page
                                    // value in the manifest.
                                    String rowsShot = "shot_redstone_all_" + id
                                            + "_rows" + panel + "_"
                                            + size[0] + ".png";
                                    FrameFramebufferChecks.renderDialog(mc,
                                            surfaceGui, new File(dir,
                                                    rowsShot), -1, -1);
                                    screenshots++;
                                    String rowsReview =
                                            review(surfaceGui);
                                    manifest.println(id + "\t" + tileClass
                                            + "\t" + guiClass
                                            + "\tcaptured\tnative control "
                                            + "target editor\t"
                                            + "Rows" + panel + "\t"
                                            + size[0] + "x" + size[1] + "\t"
                                            + rowsShot + "\t"
                                            + rowsReview);
                                    if (!rowsReview.equals("PASS")) {
                                        issues.add(id + " rows" + panel + " "
                                                + size[0] + ": "
                                                + rowsReview);
                                    }
                                    // The saved surface texture is put back, and the original
                                    // dialog is shown again and re-initialised with func_73866_w_.
                                    // The context capture below and the next viewport therefore
                                    // work on the main screen.
                                    selector.setSurfaceTexture(panel,
                                            oldSurface);
                                    mc.func_147108_a(gui);
                                    gui.func_73866_w_();
                                }
                            }
                            // Gear and ramp dialogs get one more context capture. The tab
                            // captioned "Mechanism" or "Ramp" is clicked, and the page is recorded
                            // as "Mechanism" or "General".
                            if (gui instanceof GuiModularGear || gui
                                    instanceof GuiRampController) {
                                String tabName = gui instanceof GuiModularGear
                                        ? "Mechanism" : "Ramp";
                                String pageName = gui instanceof GuiModularGear
                                        ? "Mechanism" : "General";
                                for (GuiButton button
                                        : new ArrayList<>(buttons(gui))) {
                                    if (button.field_146126_j
                                            .equals(tabName)) {
                                        if (button.field_146124_l) {
                                            clickTab(gui, button);
                                        }
                                        break;
                                    }
                                }
                                // Locale.ROOT keeps lower-casing the same under every default
                                // locale. A ramp controller with id foo at width 460 gives
                                // shot_redstone_all_foo_general_460.png.
                                String context = "shot_redstone_all_" + id
                                        + "_"
                                        + pageName.toLowerCase(Locale.ROOT)
                                        + "_" + size[0] + ".png";
                                FrameFramebufferChecks.renderDialog(mc, gui,
                                        new File(dir, context), -1, -1);
                                screenshots++;
                                String contextReview = review(gui);
                                manifest.println(id + "\t" + tileClass + "\t"
                                        + guiClass
                                        + "\tcaptured\tmechanism context\t"
                                        + pageName + "\t" + size[0] + "x"
                                        + size[1] + "\t" + context + "\t"
                                        + contextReview);
                                if (!contextReview.equals("PASS")) {
                                    issues.add(id + " " + pageName + " "
                                            + size[0] + ": " + contextReview);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Tabs and newlines in the message become spaces, so the FAILED row stays
                        // one line with nine columns.
                        String message = e.toString().replace('\t', ' ')
                                .replace('\n', ' ');
                        issues.add(id + ": " + message);
                        manifest.println(id + "\t" + tileClass + "\t"
                                + guiClass + "\tFAILED\t" + message
                                + "\t\t\t\t");
                    }
                    // Flushing after each block writes that block's rows out before the next block
                    // is processed.
                    manifest.flush();
                }
            } finally {
                // The restore runs before the summary line is written, so the world and screen are
                // back even when a block failed.
                mc.func_147108_a(previousGui);
                mc.field_71439_g.field_71070_bA = previousContainer;
                mc.field_71441_e.func_180501_a(support, previous, 2);
                if (previousTile != null) {
                    mc.field_71441_e.func_175690_a(support, previousTile);
                }
            }
            // The summary line begins with "#" and carries the same counts as the console line
            // printed below.
            manifest.println("# registered=" + registered
                    + " captured=" + captured
                    + " skipped=" + skipped
                    + " screenshots=" + screenshots
                    + " issues=" + issues.size());
        }
        for (String issue : issues) {
            System.out.println(
                    "[evmevel][reprolab] redstone-audit ISSUE "
                            + issue);
        }
        // The console line reads PASS only when no issue was recorded, and it names the manifest
        // file written into dir.
        System.out.println("[evmevel][reprolab] redstone-registry-audit "
                + (issues.isEmpty() ? "PASS" : "FAIL")
                + " registered=" + registered + " captured=" + captured
                + " skipped=" + skipped + " screenshots=" + screenshots
                + " issues=" + issues.size()
                + " manifest=redstone-dialog-manifest.tsv");
        // The audit throws only when issues were recorded; the counters by themselves never fail
        // it.
        if (!issues.isEmpty()) {
            throw new IllegalStateException("Redstone registry audit found "
                    + issues.size() + " issues; inspect manifest and captured "
                    + "screenshots");
        }
    }

    /**
     * Returns a reason for leaving a block out, or null when its dialog should be opened. The
     * checks run in order, and the first match supplies the reason: no tile, track tiles, glass
     * tiles, then canopies whose kind LargeCanopySettings does not support and which do not open.
     * The last check catches screen selector tiles on wall, full block, slab or stairs blocks,
     * unless the tile is a trigger or light tile.
     */
    private static String skip(TileEntity tile, Block block) {
        if (tile == null) {
            return "no tile or configurable Redstone controls";
        }
        if (tile instanceof TrackTile) {
            return "track appearance only; arm controller owns Redstone";
        }
        if (tile instanceof TileEntityProgrammableGlass) {
            return "glass appearance only; no Redstone dialog";
        }
        if (tile instanceof TileEntityCanopy && block instanceof BlockCanopy
                && !LargeCanopySettings
                .supports(((BlockCanopy) block).kind)
                && !((BlockCanopy) block).opening()) {
            return "static canopy has no Redstone controls";
        }
        if (tile instanceof TileEntityAnimatedScreenSelector
                && !(tile instanceof TileEntityProgrammableTrigger)
                && !(tile instanceof TileEntityProgrammableLight)
                && (block instanceof BlockProgrammableWall
                || block instanceof BlockProgrammableBlock
                || block instanceof BlockProgrammableSlab
                || block instanceof BlockProgrammableStairs)) {
            return "appearance dialog only; no Redstone controls";
        }
        return null;
    }

    /**
     * Picks the dialog for a tile through a chain of instanceof checks. The first match wins, so
     * the order decides the dialog when a tile matches more than one branch. Null means no dialog
     * is known, and both callers then skip the block.
     */
    private static GuiContainer create(Minecraft mc, Block block,
                                       TileEntity tile) {
        if (tile instanceof TileEntityBattery) {
            return new GuiResourcePort(
                    new ResourcePortContainer((TileEntityBattery) tile));
        }
        if (tile instanceof TileEntityHexTank) {
            return new GuiStorageStatus(
                    new ContainerStorageStatus(tile));
        }
        if (tile instanceof CopyControllerTile) {
            return new GuiCopyController(new CopyControllerContainer(
                    (CopyControllerTile) tile));
        }
        if (tile instanceof GearTileEntity) {
            return new GuiModularGear(
                    new ContainerModularGear((GearTileEntity) tile));
        }
        if (tile instanceof TileEntityCockpit) {
            return new GuiCockpit(new ContainerCockpit(
                    (TileEntityCockpit) tile, null));
        }
        if (tile instanceof TileEntityWirelessRedstone) {
            return new GuiWirelessRedstone(new ContainerWirelessRedstone(
                    (TileEntityWirelessRedstone) tile));
        }
        // This branch runs before the token slot branch and casts the tile to TileEntityTokenSlot.
        // A secured display therefore gets GuiNavigationTable over a token slot container instead
        // of GuiTokenSlot.
        if (tile instanceof TileEntitySecuredDisplay) {
            return new GuiNavigationTable(new ContainerTokenSlot(
                    mc.field_71439_g.field_71071_by,
                    (TileEntityTokenSlot) tile));
        }
        if (tile instanceof TileEntityChipAppliance) {
            return new GuiChipAppliance(new ContainerChipAppliance(
                    mc.field_71439_g.field_71071_by,
                    (TileEntityChipAppliance) tile));
        }
        if (tile instanceof TileEntityTokenSlot) {
            return new GuiTokenSlot(new ContainerTokenSlot(
                    mc.field_71439_g.field_71071_by,
                    (TileEntityTokenSlot) tile));
        }
        if (tile instanceof PlateTile) {
            return new GuiPressurePlate(new PlateContainer(
                    (PlateTile) tile));
        }
        if (tile instanceof TileEntityProgrammableTrapdoor) {
            return new GuiProgrammableTrapdoor(
                    (TileEntityProgrammableTrapdoor) tile);
        }
        if (tile instanceof TileEntityRampController) {
            return new GuiRampController(
                    (TileEntityRampController) tile);
        }
        if (tile instanceof TileEntityTurntableController) {
            return new GuiTurntable(new ContainerTurntable(
                    (TileEntityTurntableController) tile));
        }
        if (tile instanceof TileEntityLandingGear) {
            return new GuiLandingGear(
                    (TileEntityLandingGear) tile);
        }
        if (tile instanceof TileEntityCanopy) {
            return new GuiLargeCanopy(
                    (TileEntityCanopy) tile);
        }
        if (tile instanceof TileEntityVehicleController) {
            return new GuiPilotModes(
                    (TileEntityVehicleController) tile);
        }
        if (tile instanceof TileEntityAutopilot) {
            return new GuiAutopilot(
                    (TileEntityAutopilot) tile);
        }
        if (tile instanceof TileCoupler) {
            return new GuiCoupler(new ContainerCoupler(
                    (TileCoupler) tile));
        }
        if (tile instanceof TileEntitySpaceDoor) {
            return new GuiSpaceDoor(
                    (TileEntitySpaceDoor) tile);
        }
        // Light and trigger tiles are checked before the general screen selector branch, which
        // matches the exceptions skip() makes for them.
        if (tile instanceof TileEntityProgrammableLight) {
            return new GuiProgrammableLight(mc.field_71439_g.field_71071_by,
                    (TileEntityProgrammableLight) tile);
        }
        if (tile instanceof TileEntityProgrammableTrigger) {
            return new GuiProgrammableTrigger(mc.field_71439_g.field_71071_by,
                    (TileEntityProgrammableTrigger) tile);
        }
        // For screen selector tiles the block chooses the dialog. Full input blocks and any
        // unlisted block get GuiAnimatedScreenSelector, input and diagonal half console blocks get
        // GuiProgrammableInput, and half consoles get GuiProgrammableHalfConsole.
        if (tile instanceof TileEntityAnimatedScreenSelector) {
            TileEntityAnimatedScreenSelector screen =
                    (TileEntityAnimatedScreenSelector) tile;
            if (block instanceof BlockProgrammableFullInput) {
                return new GuiAnimatedScreenSelector(
                        mc.field_71439_g.field_71071_by, screen);
            }
            if (block instanceof BlockProgrammableInput
                    || block instanceof BlockDiagonalHalfConsole) {
                return new GuiProgrammableInput(
                        mc.field_71439_g.field_71071_by, screen);
            }
            if (block instanceof BlockProgrammableHalfConsole) {
                return new GuiProgrammableHalfConsole(
                        mc.field_71439_g.field_71071_by, screen);
            }
            return new GuiAnimatedScreenSelector(
                    mc.field_71439_g.field_71071_by, screen);
        }
        // Any remaining tile that is a RedstoneChannelMember falls back to the channel dialog.
        // GuiRedstoneChannel is one of the four screens that run() allows to lack a Redstone tab.
        if (tile instanceof RedstoneChannelMember) {
            return new GuiRedstoneChannel((RedstoneChannelMember) tile);
        }
        return null;
    }

    /**
     * Grades the laid-out dialog. Each failed rule adds a message, and the result is "PASS" only
     * when none fails.
     */
    private static String review(GuiContainer gui) throws Exception {
        List<String> issues = new ArrayList<>();
        // The panel must fit the viewport. For a 256x200 panel at 320x240, the left edge must lie
        // between 0 and 64 and the top between 0 and 40.
        if (gui.getGuiLeft() < 0 || gui.getGuiTop() < 0
                || gui.getGuiLeft() + gui.getXSize() > gui.field_146294_l
                || gui.getGuiTop() + gui.getYSize() > gui.field_146295_m) {
            issues.add("panel rectangle outside viewport: "
                    + gui.getGuiLeft() + "," + gui.getGuiTop() + " "
                    + gui.getXSize() + "x" + gui.getYSize());
        }
        List<GuiButton> visible = new ArrayList<>();
        for (GuiButton b : buttons(gui)) {
            // Hidden buttons are left out of every check below, including the overlap and
            // activation checks.
            if (!b.field_146125_m) {
                continue;
            }
            visible.add(b);
            if (b.field_146128_h < 0 || b.field_146129_i < 0
                    || b.field_146128_h + b.field_146120_f > gui.field_146294_l
                    || b.field_146129_i + b.field_146121_g
                    > gui.field_146295_m) {
                issues.add("button outside viewport:" + b.field_146126_j);
            }
            // A tab caption counts as clipped when its rendered text is wider than the button
            // minus 6 pixels. A 50-pixel caption on a 54-wide tab exceeds 48 and is reported.
            if (b instanceof DialogTabButton
                    && Minecraft.func_71410_x().field_71466_p
                    .func_78256_a(b.field_146126_j) > b.field_146120_f - 6) {
                issues.add("tab caption clipped:" + b.field_146126_j);
            }
        }
        // Each unordered pair of visible buttons is tested once. The strict comparisons mean
        // buttons that only share an edge do not overlap: one spanning x 10..30 and another
        // starting at 30 pass.
        for (int i = 0; i < visible.size(); i++) {
            for (int j = i + 1; j < visible.size(); j++) {
                GuiButton a = visible.get(i);
                GuiButton b = visible.get(j);
                if (a.field_146128_h < b.field_146128_h + b.field_146120_f
                        && a.field_146128_h + a.field_146120_f > b.field_146128_h
                        && a.field_146129_i < b.field_146129_i + b.field_146121_g
                        && a.field_146129_i + a.field_146121_g
                        > b.field_146129_i) {
                    issues.add("buttons overlap:" + a.field_146126_j + "/"
                            + b.field_146126_j);
                }
            }
        }
        // Each transmitter control must nearly fill the useful width, min(400, panel width - 24),
        // and be centred. For a 256-wide panel useful is 232; a control at offset 12 with width
        // 232 gives |12*2 + 232 - 256| = 0. That meets both the width floor of 224 and the
        // centring tolerance of 4.
        for (GuiButton source : InlineTransmitterWidget.controls(gui)) {
            int useful = Math.min(400, gui.getXSize() - 24);
            if (source.field_146120_f < useful - 8
                    || Math.abs((source.field_146128_h - gui.getGuiLeft()) * 2
                    + source.field_146120_f - gui.getXSize()) > 4) {
                issues.add("transmitter retains empty column: x="
                        + (source.field_146128_h - gui.getGuiLeft())
                        + " width=" + source.field_146120_f
                        + " useful=" + useful);
            }
        }

        List<RedstoneActivationButton> activation = new ArrayList<>();
        for (GuiButton b : visible) {
            if (b instanceof RedstoneActivationButton) {
                activation.add((RedstoneActivationButton) b);
            }
        }
        // The activation checks run only when exactly one visible activation button exists and the
        // screen is not a turntable, cockpit or copy controller dialog. The width floor here is
        // useful - 4 rather than useful - 8.
        boolean dedicated = !(gui instanceof GuiTurntable)
                && !(gui instanceof GuiCockpit)
                && !(gui instanceof GuiCopyController);
        if (dedicated && activation.size() == 1) {
            GuiButton a = activation.get(0);
            int useful = Math.min(400, gui.getXSize() - 24);
            if (Math.abs((a.field_146128_h - gui.getGuiLeft()) * 2
                    + a.field_146120_f - gui.getXSize()) > 4
                    || a.field_146120_f < useful - 4) {
                issues.add("receiver activation retains empty column: x="
                        + (a.field_146128_h - gui.getGuiLeft()) + " width="
                        + a.field_146120_f + " useful=" + useful);
            }
            // Every visible text field found by fields(), receiver pane fields included, must
            // match the activation button's x and width exactly.
            for (GuiTextField f : fields(gui)) {
                if (f.func_146176_q() && (f.field_146209_f != a.field_146128_h
                        || f.field_146218_h != a.field_146120_f)) {
                    issues.add("receive field not aligned/full width: x="
                            + (f.field_146209_f - gui.getGuiLeft()) + " width="
                            + f.field_146218_h + " activation="
                            + a.field_146120_f);
                }
            }
        }
        // Trigger dialogs require every visible text field to start 12 pixels inside the panel and
        // to be 24 pixels narrower than it.
        if (gui instanceof GuiProgrammableTrigger) {
            for (GuiTextField field : fields(gui)) {
                if (field.func_146176_q() && (field.field_146209_f
                        != gui.getGuiLeft() + 12
                        || field.field_146218_h != gui.getXSize() - 24)) {
                    issues.add("trigger receiver retains empty material "
                            + "column");
                }
            }
        }
        if (gui instanceof GuiModularGear) {
            // The gear dialog's private "tile" field supplies the mount state. Button id 0 must
            // span the same useful width, and it must be enabled exactly when the tile is not a
            // fixed mount. An enabled flag equal to isFixedMount() is therefore reported as an
            // issue.
            GearTileEntity tile = ReflectionHelper.getPrivateValue(
                    GuiModularGear.class, (GuiModularGear) gui, "tile");
            for (GuiButton b : visible) {
                if (b.field_146127_k == 0) {
                    if (b.field_146128_h != gui.getGuiLeft() + 12
                            || b.field_146120_f != gui.getXSize() - 24) {
                        issues.add("arm activation does not span "
                                + "useful width");
                    }
                    if (b.field_146124_l == tile.isFixedMount()) {
                        issues.add("fixed/moving arm activation "
                                + "enabled state incorrect");
                    }
                }
            }
            for (GuiTextField f : fields(gui)) {
                if (f.func_146176_q() && (f.field_146209_f
                        != gui.getGuiLeft() + 12
                        || f.field_146218_h != gui.getXSize() - 24)) {
                    issues.add("arm receive field does not span "
                            + "useful width");
                }
            }
        }
        return issues.isEmpty() ? "PASS"
                : String.join("; ", issues);
    }

    /**
     * Collects text fields by reflection over the fields declared by the dialog's class and its
     * superclasses. The walk stops before GuiContainer, so fields declared there or higher up are
     * not scanned. GuiTextField values are taken as they are, a ReceiverPane contributes its
     * field(), and null or other values are ignored.
     */
    private static List<GuiTextField> fields(GuiContainer gui)
            throws Exception {
        List<GuiTextField> result = new ArrayList<>();
        for (Class<?> c = gui.getClass(); c != null
                && c != GuiContainer.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(gui);
                if (value instanceof GuiTextField) {
                    result.add((GuiTextField) value);
                } else if (value instanceof ReceiverPane) {
                    result.add(((ReceiverPane) value).field());
                }
            }
        }
        return result;
    }
}

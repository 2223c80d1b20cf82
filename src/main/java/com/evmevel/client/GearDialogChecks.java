/*
 * Drives the real arm and track configuration screens inside a running client and throws
 * IllegalStateException at the first broken expectation. run builds a one-block vehicle world
 * through fixture for each block and viewport size, opens the screen, checks layout through the
 * shared add helper, simulates clicks and slider drags, then renders into an offscreen framebuffer
 * to count glyph pixels and compare Done with a vanilla button in buttonPixels. landingDirections
 * repeats that pattern for the foot-direction control. RecordingGearGui keeps a copy of each
 * settings compound a click would send. angleDrag, packetAck and changedRoot push tile updates
 * into the same tile the open screen reads, to test how the screen reconciles them. Both entry
 * points restore the previous screen and container in finally blocks.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerModularGear;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.gear.track.TrackAppearance;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.gear.track.TrackRegistry;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.ui.GearDialog;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.inventory.Container;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.client.config.GuiSlider;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/** Real-dialog and rendered-pixel acceptance for every arm-platform GUI. */
public final class GearDialogChecks {
    /**
     * Single failure path for every check here, so the first false condition aborts the whole run
     * with its reason prefixed.
     */
    private static void require(boolean ok, String reason) {
        if (!ok) throw new IllegalStateException("Arm dialog: " + reason);
    }

    /**
     * Covers seven blocks at three viewport sizes, which is 21 cases when all pass; tested counts
     * only the cases that completed.
     */
    public static void run(Minecraft mc, File output) throws Exception {
        GearBlock[] blocks = {
                GearRegistry.GEAR_EXTENDER, GearRegistry.GEAR_SWING_ARM, GearRegistry.GEAR_MOUNT,
                GearRegistry.LARGE_GEAR_EXTENDER, GearRegistry.LARGE_GEAR_SWING_ARM, GearRegistry.LARGE_GEAR_MOUNT,
                TrackRegistry.COMPACT
        };
        // Reflective handles to private GuiModularGear fields, read later with field.get(gui);
        // only the "channels" text field is looked up.
        Field[] channels = new Field[1];
        String[] channelNames = {"channels"};
        for (int i = 0; i < channels.length; i++) {
            channels[i] = GuiModularGear.class.getDeclaredField(channelNames[i]);
            channels[i].setAccessible(true);
        }
        // Fails if GuiModularGear still declares any field named "extension", whatever its type.
        for (Field field : GuiModularGear.class.getDeclaredFields()) {
            require(!field.getName().equals("extension"), "removed reach editor has no hit target");
        }
        // Saved so the finally block can reopen whatever the player had before the checks replaced
        // it.
        GuiScreen previous = mc.field_71462_r;
        Container previousContainer = mc.field_71439_g.field_71070_bA;
        int tested = 0;
        try {
            for (GearBlock block : blocks) {
                for (int[] size : new int[][] {{320, 240}, {460, 340}, {1280, 720}}) {
                    // A fresh fixture per size, so clicks made at one size cannot carry state into
                    // the next.
                    GearTileEntity gear = fixture(mc, block);
                    boolean track = gear instanceof TrackTile;
                    GuiContainer gui = track
                            ? new GuiTrack(new ContainerModularGear(gear))
                            : new RecordingGearGui(new ContainerModularGear(gear));
                    // Gives the container window id -94 before the screen is shown.
                    gui.field_147002_h.field_75152_c = -94;
                    mc.func_147108_a(gui);
                    // Lays the screen out for a virtual size rather than the real window, so
                    // initGui positions controls for that width and height.
                    gui.func_146280_a(mc, size[0], size[1]);
                    // buttonList is private in GuiScreen; ReflectionHelper tries the readable
                    // name, then the runtime field name.
                    List<GuiButton> buttons = (List<GuiButton>) ReflectionHelper.getPrivateValue(
                            GuiScreen.class, gui, "buttonList", "field_146292_n");
                    List<Rectangle> regions = new ArrayList<>();
                    boolean sliders = false;
                    boolean doneFound = false;
                    for (GuiButton button : buttons) {
                        // Checked before the visibility filter, so hidden buttons must also avoid
                        // ids 6 and 8 and the "Back" label.
                        require(button.field_146127_k != 6 && button.field_146127_k != 8
                                        && !button.field_146126_j.equals("Back"),
                                "no page-navigation controls");
                        if (!button.field_146125_m) continue;
                        // Label width plus 4 pixels of margin must fit the button width; for a
                        // 200-wide button the text may be at most 196 pixels.
                        require(mc.field_71466_p.func_78256_a(button.field_146126_j) <= button.field_146120_f - 4,
                                "button text fits " + button.field_146126_j);
                        add(regions, new Rectangle(button.field_146128_h, button.field_146129_i,
                                button.field_146120_f, button.field_146121_g), size);
                        if (button.field_146127_k == 7) sliders = true;
                        // doneFound reflects the last id-4 button seen, so a later id-4 button
                        // with another label would reset it to false.
                        if (button.field_146127_k == 4) {
                            doneFound = "Done".equals(button.field_146126_j);
                        }
                    }
                    // Sliders (id 7) must appear exactly when the screen is an arm and the gear is
                    // a swing-arm controller; tracks and other arms must show none.
                    require(doneFound && sliders == (!track && gear.isSwingArmController()),
                            "separate Track appearance and arm motion controls");
                    if (track) {
                        // Counts all buttons, hidden ones included, so a track screen may hold no
                        // button beyond its two.
                        require(buttons.size() == 2, "Track shows only style and Done");
                        require(((TrackTile) gear).error().isEmpty(),
                                "standalone mounted Track has no generic arm assembly error");
                    } else {
                        // On arm screens any visible channel text field joins the overlap check
                        // alongside the buttons.
                        for (Field field : channels) {
                            GuiTextField channel = (GuiTextField) field.get(gui);
                            if (channel.func_146176_q()) {
                                add(regions, new Rectangle(channel.field_146209_f, channel.field_146210_g,
                                        channel.field_146218_h, channel.field_146219_i), size);
                            }
                        }
                    }
                    if (!track) {
                        GuiModularGear arm = (GuiModularGear) gui;
                        // Panel height is capped at 244 and otherwise leaves 12 pixels of the
                        // viewport: 320x240 gives 228, while 460x340 and 1280x720 both give 244.
                        require(gui.getYSize() == Math.min(244, size[1] - 12),
                                "shared mechanism panel fits compact viewport");
                        // findFirst().get() throws NoSuchElementException if the id is absent, so
                        // these lookups also require each button to exist.
                        GuiButton extendTarget = buttons.stream()
                                .filter(button -> button.field_146127_k == 2)
                                .findFirst().get();
                        GuiButton transfer = buttons.stream()
                                .filter(button -> button.field_146127_k == 23)
                                .findFirst().get();
                        GuiButton flow = buttons.stream()
                                .filter(button -> button.field_146127_k == 24)
                                .findFirst().get();
                        // contentWidth keeps a 12-pixel margin on each side; cellWidth splits what
                        // is left after a 12-pixel gap into two columns, so a 256-wide panel would
                        // give 232 and 110.
                        int contentWidth = gui.getXSize() - 24;
                        int cellWidth = (gui.getXSize() - 36) / 2;
                        boolean resource = gear.canTransferResources();
                        // Target sits at the content origin 54 pixels below the panel top and
                        // takes half the row when resource controls share it, otherwise the full
                        // row.
                        require(extendTarget.field_146125_m
                                        && extendTarget.field_146128_h == gui.getGuiLeft() + 12
                                        && extendTarget.field_146129_i == gui.getGuiTop() + 54
                                        && extendTarget.field_146120_f == (resource ? cellWidth : contentWidth),
                                "target starts the mechanism rows");
                        require(transfer.field_146125_m == resource && flow.field_146125_m == resource,
                                "only resource-capable arms show Transfer and Flow");
                        if (resource) {
                            // With the 256-wide example Transfer would start 122 pixels right of
                            // Target, one cell plus the 12-pixel gap.
                            require(transfer.field_146128_h == extendTarget.field_146128_h + cellWidth + 12
                                            && transfer.field_146129_i == extendTarget.field_146129_i
                                            && transfer.field_146120_f == cellWidth,
                                    "Transfer shares the first row with Target");
                            // Flow must start disabled; it only becomes enabled once Transfer
                            // selects a resource.
                            require(flow.field_146128_h == extendTarget.field_146128_h
                                            && flow.field_146129_i > extendTarget.field_146129_i
                                            && flow.field_146120_f == contentWidth && !flow.field_146124_l,
                                    "Flow uses its own row and waits for a resource");
                            RecordingGearGui recorder = (RecordingGearGui) arm;
                            // before indexes the first packet this block's clicks will record, so
                            // earlier recorded packets do not shift the lookups.
                            int before = recorder.sent.size();
                            // Left click 5 pixels inside Transfer; the first recorded packet must
                            // carry ResourceTransfer equal to ArmResource.POWER.ordinal().
                            arm.func_73864_a(transfer.field_146128_h + 5, transfer.field_146129_i + 5, 0);
                            require(flow.field_146124_l && recorder.sent.get(before)
                                    .func_74762_e("ResourceTransfer") == ArmResource.POWER.ordinal(),
                                    "selecting RF enables Flow");
                            // Mouse button 1 is a right click, which must record a second packet
                            // whose ResourceOut flag is true.
                            arm.func_73864_a(flow.field_146128_h + 5, flow.field_146129_i + 5, 1);
                            require(recorder.sent.get(before + 1).func_74767_n("ResourceOut"),
                                    "reverse click sends outward flow");
                        }
                        // Only swing-arm controllers show buttons 1 and 7, which must sit side by
                        // side on a row below Target.
                        if (gear.isSwingArmController()) {
                            GuiButton kink = buttons.stream()
                                    .filter(button -> button.field_146127_k == 1)
                                    .findFirst().get();
                            GuiButton visual = buttons.stream()
                                    .filter(button -> button.field_146127_k == 7)
                                    .findFirst().get();
                            require(kink.field_146125_m && visual.field_146125_m
                                            && kink.field_146129_i == visual.field_146129_i
                                            && kink.field_146129_i > extendTarget.field_146129_i,
                                    "Fold and Payload share their own row below target");
                        }
                        GuiButton link = buttons.stream().filter(button -> button.field_146127_k == 9).findFirst().get();
                        GuiButton carry = buttons.stream()
                                .filter(button -> button.field_146127_k == 11)
                                .findFirst().get();
                        // Button 9 is visible unless the gear is a landing assembly or a fixed
                        // mount, button 11 follows canCarryLoad, and the channel field stays
                        // hidden on this tab.
                        require(link.field_146125_m == (!gear.isLandingAssembly() && !gear.isFixedMount())
                                        && carry.field_146125_m == gear.canCarryLoad()
                                        && !((GuiTextField) channels[0].get(gui)).func_146176_q(),
                                "mechanism page separates receiver channels from arm geometry");
                        // Left, right, left again: the label must end in "On", then "Off", and the
                        // last click leaves it "On" so slider 10 is enabled for sliderEndpoints.
                        if (link.field_146125_m && link.field_146124_l) {
                            arm.func_73864_a(link.field_146128_h + 5, link.field_146129_i + 5, 0);
                            require(link.field_146126_j.endsWith("On"), "left click enables joining");
                            arm.func_73864_a(link.field_146128_h + 5, link.field_146129_i + 5, 1);
                            require(link.field_146126_j.endsWith("Off"), "right click disables joining");
                            arm.func_73864_a(link.field_146128_h + 5, link.field_146129_i + 5, 0);
                            sliderEndpoints(mc, arm, buttons, 10);
                            // Button 11 is turned on with a right click, after which slider 12
                            // must reach both endpoints too.
                            if (carry.field_146124_l) {
                                arm.func_73864_a(carry.field_146128_h + 5, carry.field_146129_i + 5, 1);
                                require(carry.field_146126_j.endsWith("On"), "right click enables load");
                                sliderEndpoints(mc, arm, buttons, 12);
                            }
                        }
                        // Runs the Kink and Fold packet sequence only for swing-arm controllers,
                        // on the recorded packets of this screen.
                        if (gear.isSwingArmController()) relativeKink((RecordingGearGui) arm, buttons);
                        GuiButton end = buttons.stream().filter(button -> button.field_146127_k == 13).findFirst().get();
                        GuiButton start = buttons.stream().filter(button -> button.field_146127_k == 16).findFirst().get();
                        // Angle checks run only when the end slider (id 13) is both visible and
                        // enabled; the start slider is id 16.
                        if (end.field_146125_m && end.field_146124_l) {
                            require(start.field_146128_h < end.field_146128_h,
                                    "Start slider is in the left column and End in the right");
                            for (GuiButton item : new GuiButton[] {start, end}) {
                                GuiSlider slider = (GuiSlider) item;
                                // Presses and releases at five points across each slider; every
                                // resulting value must be a multiple of 15, so 45 passes (45/15 =
                                // 3.0) and 50 fails (3.33).
                                for (double ratio : new double[] {0.13, 0.37, 0.53, 0.71, 0.89}) {
                                    int x = slider.field_146128_h + (int) (slider.field_146120_f * ratio);
                                    arm.func_73864_a(x, slider.field_146129_i + 10, 0);
                                    arm.func_146286_b(x, slider.field_146129_i + 10, 0);
                                    require(Math.abs(slider.getValue() / 15.0 - Math.rint(slider.getValue() / 15.0)) < 1.0e-8,
                                            "both angle inputs snap to fifteen degrees");
                                    // The displayed text must be the slider prefix, the rounded
                                    // integer value and the suffix, so a snapped 45.0 must read as
                                    // prefix + "45" + suffix.
                                    require(slider.field_146126_j.equals(slider.dispString + (int) Math.round(slider.getValue()) + slider.suffix),
                                            "displayed degrees match the actual snapped angle");
                                }
                            }
                            // Start is dragged before End; angleDrag leaves the tile at its
                            // initial angles, so the second call starts from the same
                            // authoritative state.
                            angleDrag(mc, (RecordingGearGui) arm, gear, (GuiSlider) start);
                            angleDrag(mc, (RecordingGearGui) arm, gear, (GuiSlider) end);
                            changedRoot((RecordingGearGui) arm, gear, (GuiSlider) start, (GuiSlider) end);
                        }
                        // The clicks above can change labels and visibility, so the overlap set is
                        // rebuilt from the current buttons.
                        regions.clear();
                        for (GuiButton button : buttons) {
                            if (button.field_146125_m) {
                                require(mc.field_71466_p.func_78256_a(button.field_146126_j)
                                                <= button.field_146120_f - 4,
                                        "one-page label fits " + button.field_146126_j);
                                add(regions, new Rectangle(button.field_146128_h, button.field_146129_i,
                                        button.field_146120_f, button.field_146121_g), size);
                            }
                        }
                        GuiTextField receiverChannel = (GuiTextField) channels[0].get(gui);
                        if (receiverChannel.func_146176_q()) {
                            add(regions, new Rectangle(receiverChannel.field_146209_f, receiverChannel.field_146210_g,
                                    receiverChannel.field_146218_h, receiverChannel.field_146219_i), size);
                        }
                        GuiButton redstone = buttons.stream()
                                .filter(button -> button.field_146127_k == 21)
                                .findFirst().get();
                        // Button 21 switches to the Redstone tab; afterwards the channel field is
                        // visible and buttons 9 and 11 are hidden.
                        arm.func_73864_a(redstone.field_146128_h + 5, redstone.field_146129_i + 5, 0);
                        require(receiverChannel.func_146176_q() && !link.field_146125_m && !carry.field_146125_m,
                                "Redstone tab shows channels and hides geometry");
                        GuiButton keep = buttons.stream()
                                .filter(button -> button.field_146127_k == 0)
                                .findFirst().get();
                        // Button 0 and the channel field both span the content width from the
                        // 12-pixel left margin, so they align exactly.
                        require(keep.field_146128_h == gui.getGuiLeft() + 12
                                        && keep.field_146120_f == gui.getXSize() - 24
                                        && receiverChannel.field_146209_f == keep.field_146128_h
                                        && receiverChannel.field_146218_h == keep.field_146120_f,
                                "Redstone controls use the full content width for " + block.getRegistryName());
                        // Button 0 is disabled only for fixed mounts and enabled for every other
                        // gear.
                        require(keep.field_146124_l != gear.isFixedMount(),
                                "only fixed arms disable activation");
                        // Done's bottom edge (y + 20) must stay at least 20 pixels above the
                        // panel's bottom edge.
                        require(buttons.stream()
                                        .filter(button -> button.field_146127_k == 4)
                                        .findFirst().get().field_146129_i + 20 <= gui.getGuiTop() + gui.getYSize() - 20,
                                "Done clears the two-line status footer");
                        require(buttons.stream().noneMatch(
                                button -> button.field_146127_k == 15),
                                "input-only arm does not expose a transmitter inventory");
                        // Rebuilt once more for the Redstone layout; the channel field is added
                        // without a visibility test because the check above already required it
                        // visible.
                        regions.clear();
                        for (GuiButton button : buttons) {
                            if (button.field_146125_m) {
                                add(regions, new Rectangle(button.field_146128_h, button.field_146129_i,
                                        button.field_146120_f, button.field_146121_g), size);
                            }
                        }
                        add(regions, new Rectangle(receiverChannel.field_146209_f, receiverChannel.field_146210_g,
                                receiverChannel.field_146218_h, receiverChannel.field_146219_i), size);
                    }
                    GuiOptionCycleRuntimeChecks.check(mc);
                    GuiButton done = buttons.stream().filter(button -> button.field_146127_k == 4).findFirst().get();
                    // Applies to both track and arm screens at every viewport size.
                    require(done.field_146120_f == 200, "native Done remains 200 pixels on the single page");
                    // Offscreen target at the viewport size, with depth, so rendering does not
                    // touch the visible window.
                    Framebuffer capture = new Framebuffer(size[0], size[1], true);
                    GlStateManager.func_179128_n(GL11.GL_PROJECTION);
                    GlStateManager.func_179094_E();
                    GlStateManager.func_179096_D();
                    // Orthographic projection with y running from 0 at the top to size[1] at the
                    // bottom, matching GUI pixel coordinates.
                    GlStateManager.func_179130_a(0.0, size[0], size[1], 0.0, -1000.0, 1000.0);
                    GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
                    GlStateManager.func_179094_E();
                    // Both matrices were pushed above; the finally block pops them whether or not
                    // a check fails inside.
                    try (TurntableRenderState ignored = new TurntableRenderState()) {
                        capture.func_147610_a(true);
                        GlStateManager.func_179096_D();
                        GlStateManager.func_179132_a(true);
                        // Clears to an opaque background so every pixel read back has a defined
                        // colour.
                        GlStateManager.func_179082_a(0.1254902F, 0.1882353F, 0.2509804F, 1.0F);
                        GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                        GlStateManager.func_179097_i();
                        GlStateManager.func_179098_w();
                        GlStateManager.func_179140_f();
                        // Mouse at (-1, -1) lies outside the viewport, so no control is drawn
                        // hovered.
                        gui.func_73863_a(-1, -1, 0.0f);
                        // Waits for drawing to finish before the framebuffer is read back.
                        GL11.glFinish();
                        BufferedImage pixels = ScreenShotHelper.func_186719_a(size[0], size[1], capture);
                        ImageIO.write(pixels, "png", new File(output,
                                "shot_arm_dialog_" + block.getRegistryName().func_110623_a()
                                        + "_" + size[0] + ".png"));
                        // Counts pixels that are exactly white or 0xCDD7E4 inside the panel from
                        // 24 to 178 pixels below its top and within the 12-pixel side margins;
                        // only the total of the two counters is checked.
                        int light = 0, dark = 0;
                        for (int y = gui.getGuiTop() + 24; y < gui.getGuiTop() + 178; y++) {
                            for (int x = gui.getGuiLeft() + 12; x < gui.getGuiLeft() + gui.getXSize() - 12; x++) {
                                int color = pixels.getRGB(x, y) & 0xFFFFFF;
                                if (color == 0xFFFFFF || color == 0xCDD7E4) {
                                    if (x < size[0] / 2) light++; else dark++;
                                }
                            }
                        }
                        require(light + dark > 80, "actual dialog controls contain rendered glyphs");
                        // Reuses the bound capture; PNG fixtures are written only for
                        // GEAR_EXTENDER and the track.
                        buttonPixels(mc, gui, done, capture, size, output,
                                block == GearRegistry.GEAR_EXTENDER || track);
                    } finally {
                        // Pops in reverse order of the pushes, modelview first and then
                        // projection, and ends in modelview mode.
                        GlStateManager.func_179121_F();
                        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
                        GlStateManager.func_179121_F();
                        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
                        // Frees the offscreen buffer and rebinds the main framebuffer so later
                        // rendering goes to the window.
                        capture.func_147608_a();
                        mc.func_147110_a().func_147610_a(true);
                    }
                    tested++;
                }
            }
        } finally {
            // Runs even after a failed check, so the player's screen and container are always put
            // back.
            mc.func_147108_a(previous);
            mc.field_71439_g.field_71070_bA = previousContainer;
            // Turns off key repeat that a text field on the tested screens may have switched on.
            Keyboard.enableRepeatEvents(false);
        }
        System.out.println("[examplemod][reprolab] arm-platform-dialog PASS cases=" + tested
                + " compact320/460/1280 separated Mechanism/Redstone tabs receiver-channels input-only "
                + "angle-drag-preview single-release-submit authoritative-refusal native Done normal/hover pixels "
                + "reverse/forward mouse paths");
    }
    /** Real mouse paths and rendered foot direction for the separately oriented landing platforms. */
    static void landingDirections(Minecraft mc, File output) throws Exception {
        // Same save-and-restore pattern as run, around 4 kinds times 6 facings times 3 sizes,
        // which is 72 cases when all pass.
        GuiScreen previous = mc.field_71462_r;
        Container previousContainer = mc.field_71439_g.field_71070_bA;
        int tested = 0;
        try {
            for (String kind : new String[] {"TRACK", "SKI", "WHEEL", "PLATE"}) {
                for (EnumFacing mount : EnumFacing.values()) {
                    for (int[] size : new int[][] {{320, 240}, {460, 340}, {1280, 720}}) {
                        // TRACK starts from the extender fixture and the other kinds from the
                        // swing arm, then the saved tag is edited and read back into the same
                        // tile.
                        GearTileEntity fixture = fixture(mc, kind.equals("TRACK")
                                ? GearRegistry.GEAR_EXTENDER : GearRegistry.GEAR_SWING_ARM);
                        NBTTagCompound tag = fixture.func_189515_b(new NBTTagCompound());
                        tag.func_74778_a("GearKind", kind);
                        // Clears any error so that, with the kind and mount direction just set,
                        // the foot control can be shown enabled.
                        tag.func_74778_a("GearError", "");
                        tag.func_74778_a("ArmMountDirection", mount.name());
                        fixture.func_145839_a(tag);
                        RecordingGearGui gui = new RecordingGearGui(new ContainerModularGear(fixture));
                        mc.func_147108_a(gui);
                        gui.func_146280_a(mc, size[0], size[1]);
                        List<GuiButton> buttons = (List<GuiButton>) ReflectionHelper.getPrivateValue(
                                GuiScreen.class, gui, "buttonList", "field_146292_n");
                        GuiButton foot = buttons.stream()
                                .filter(button -> button.field_146127_k == 17)
                                .findFirst().get();
                        require(foot.field_146125_m && foot.field_146124_l,
                                "formed " + kind + " exposes foot direction for " + mount);
                        List<Rectangle> regions = new ArrayList<>();
                        for (GuiButton button : buttons) if (button.field_146125_m) {
                            require(mc.field_71466_p.func_78256_a(button.field_146126_j)
                                            <= button.field_146120_f - 4,
                                    "landing label fits " + button.field_146126_j);
                            add(regions, new Rectangle(button.field_146128_h, button.field_146129_i,
                                    button.field_146120_f, button.field_146121_g), size);
                        }
                        // Reads foot facing and fold before clicking, so the expected packets
                        // derive from the tile's own starting state.
                        int foreFacing = fixture.footFacing().func_176736_b();
                        int fold = fixture.direction().ordinal();
                        gui.func_73864_a(foot.field_146128_h + 5, foot.field_146129_i + 5, 0);
                        // Left click advances the foot facing by one modulo 4, so 3 becomes 0, and
                        // must send Direction unchanged.
                        require(gui.sent.get(0).func_74762_e("FootFacing") == Math.floorMod(foreFacing + 1, 4)
                                        && gui.sent.get(0).func_74762_e("Direction") == fold,
                                "forward foot click leaves fold unchanged");
                        // Right click on the same button must send the facing it started from,
                        // undoing the forward step.
                        gui.func_73864_a(foot.field_146128_h + 5, foot.field_146129_i + 5, 1);
                        require(gui.sent.get(1).func_74762_e("FootFacing") == foreFacing,
                                "reverse foot click restores previous direction");
                        Framebuffer capture = new Framebuffer(size[0], size[1], true);
                        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
                        GlStateManager.func_179094_E();
                        GlStateManager.func_179096_D();
                        GlStateManager.func_179130_a(0.0, size[0], size[1], 0.0, -1000.0, 1000.0);
                        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
                        GlStateManager.func_179094_E();
                        try (TurntableRenderState ignored = new TurntableRenderState()) {
                            capture.func_147610_a(true);
                            GlStateManager.func_179096_D();
                            GlStateManager.func_179082_a(0.1F, 0.15F, 0.2F, 1.0F);
                            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                            GlStateManager.func_179097_i();
                            gui.func_73863_a(-1, -1, 0.0F);
                            GL11.glFinish();
                            BufferedImage pixels = ScreenShotHelper.func_186719_a(size[0], size[1], capture);
                            int rendered = 0;
                            // Scans the foot button interior, inset 2 pixels, for exact 0xE0E0E0
                            // pixels; more than 10 counts as drawn text.
                            for (int y = foot.field_146129_i + 2; y < foot.field_146129_i + 18; y++) {
                                for (int x = foot.field_146128_h + 2; x < foot.field_146128_h + foot.field_146120_f - 2; x++) {
                                    if ((pixels.getRGB(x, y) & 0x00FFFFFF) == 0x00E0E0E0) rendered++;
                                }
                            }
                            require(rendered > 10, "foot direction is rendered");
                            // Only one PNG per kind is written, for the EAST mount at 320 wide, to
                            // avoid 72 files.
                            if (mount == EnumFacing.EAST && size[0] == 320) {
                                ImageIO.write(pixels, "png", new File(output,
                                        "shot_arm_landing_direction_"
                                                + kind.toLowerCase(Locale.ROOT) + "_320.png"));
                            }
                        } finally {
                            GlStateManager.func_179121_F();
                            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
                            GlStateManager.func_179121_F();
                            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
                            capture.func_147608_a();
                            mc.func_147110_a().func_147610_a(true);
                        }
                        tested++;
                    }
                }
            }
        } finally {
            mc.func_147108_a(previous);
            mc.field_71439_g.field_71070_bA = previousContainer;
        }
        System.out.println("[examplemod][reprolab] arms-210 landing-dialog PASS cases=" + tested
                + " Tracks/Skis/Wheels/Plates six mounts three resolutions reverse/forward Foot "
                + "independent of Fold rendered glyphs nonoverlap");
    }

    /**
     * Subclass used for arm screens so tests can inspect outgoing settings by index, with the
     * first packet after a click at sent.get(before).
     */
    private static final class RecordingGearGui extends GuiModularGear {
        final List<NBTTagCompound> sent = new ArrayList<>();
        RecordingGearGui(ContainerModularGear container) { super(container); }

        @Override
        protected void sendSettings(NBTTagCompound settings) {
            // Stores a copy so later edits to the compound by the screen cannot change what was
            // recorded.
            sent.add(settings.func_74737_b());
        }
    }

    /**
     * Needs a resting swing-arm screen and checks that the kink direction is kept relative to the
     * fold across fold changes.
     */
    private static void relativeKink(RecordingGearGui gui, List<GuiButton> buttons) throws Exception {
        GuiButton kink = buttons.stream()
                .filter(button -> button.field_146127_k == 19)
                .findFirst().get();
        GuiButton fold = buttons.stream()
                .filter(button -> button.field_146127_k == 1)
                .findFirst().get();
        require(kink.field_146124_l && fold.field_146124_l, "resting rotating arm exposes relative Kink and Fold");
        int before = gui.sent.size();
        gui.func_73864_a(kink.field_146128_h + 5, kink.field_146129_i + 5, 0);
        NBTTagCompound outward = gui.sent.get(before);
        // Outward means the kink is two steps from the fold modulo 4, for example Direction 1 with
        // KinkDirection 3.
        require(kink.field_146126_j.equals("Kink: Outward")
                        && Math.floorMod(outward.func_74762_e("KinkDirection")
                        - outward.func_74762_e("Direction"), 4) == 2,
                "left click selects Outward relative to Fold");
        gui.func_73864_a(fold.field_146128_h + 5, fold.field_146129_i + 5, 0);
        NBTTagCompound moved = gui.sent.get(before + 1);
        // One left click on fold advances Direction by one and must carry the kink along, so 1 and
        // 3 become 2 and 0.
        require(Math.floorMod(moved.func_74762_e("Direction") - outward.func_74762_e("Direction"), 4) == 1
                        && Math.floorMod(moved.func_74762_e("KinkDirection")
                        - moved.func_74762_e("Direction"), 4) == 2,
                "changing Fold preserves Outward");
        // A right click on fold must bring back exactly the pair sent after the Outward click.
        gui.func_73864_a(fold.field_146128_h + 5, fold.field_146129_i + 5, 1);
        NBTTagCompound restored = gui.sent.get(before + 2);
        require(restored.func_74762_e("Direction") == outward.func_74762_e("Direction")
                        && restored.func_74762_e("KinkDirection")
                        == outward.func_74762_e("KinkDirection"),
                "previous Fold restores both directions");
        gui.func_73864_a(kink.field_146128_h + 5, kink.field_146129_i + 5, 1);
        NBTTagCompound inward = gui.sent.get(before + 3);
        // Inward means the kink direction equals the fold direction.
        require(kink.field_146126_j.equals("Kink: Inward")
                        && inward.func_74762_e("KinkDirection") == inward.func_74762_e("Direction"),
                "right click restores Inward");
    }

    /**
     * The same authority tag is edited and resent below, so the steps must run in this order; the
     * last step puts the initial angle back under a new revision.
     */
    private static void angleDrag(Minecraft mc, RecordingGearGui gui, GearTileEntity gear,
            GuiSlider slider) throws Exception {
        // Snapshot of server-side state used as the acknowledgment payload, plus the revision and
        // update counter it started with.
        NBTTagCompound authority = gear.func_189515_b(new NBTTagCompound());
        int authoritative = gear.motionRevision();
        int arrivals = gear.clientUpdates;
        // A chunk-style update must raise clientUpdates by exactly one, like the packet path in
        // packetAck.
        gear.handleUpdateTag(authority.func_74737_b());
        require(gear.clientUpdates == arrivals + 1,
                "chunk update increments transient acknowledgment counter");
        gui.func_73876_c();
        double initial = slider.getValue();
        int packets = gui.sent.size();
        // Press at a quarter of the width starts a drag; drawing the slider at later x positions
        // moves the thumb while the press is held.
        gui.func_73864_a(slider.field_146128_h + slider.field_146120_f / 4, slider.field_146129_i + 10, 0);
        for (double ratio : new double[] {0.2, 0.4, 0.6, 0.89}) {
            slider.func_191745_a(mc, slider.field_146128_h + (int) (slider.field_146120_f * ratio),
                    slider.field_146129_i + 10, 0.0F);
        }
        double dragged = slider.getValue();
        require(dragged != initial, "drag changes angle preview");
        // No packet may be recorded between press and release, only the local preview changes.
        require(gui.sent.size() == packets, "angle dragging sends no intermediate configuration");
        // An acknowledgment arriving mid-drag must not reset the thumb the user is holding.
        packetAck(gear, authority);
        gui.func_73876_c();
        require(slider.getValue() == dragged,
                "incoming tile acknowledgment preserves an actively dragged preview");
        // Release one pixel inside the right edge must record one packet whose angle key depends
        // on the slider id: 16 uses StartAngle, others ActiveAngle.
        gui.func_146286_b(slider.field_146128_h + slider.field_146120_f - 1, slider.field_146129_i + 10, 0);
        require(gui.sent.size() == packets + 1,
                "angle release sends exactly one final configuration");
        require(gui.sent.get(packets).func_74769_h(slider.field_146127_k == 16
                        ? "StartAngle" : "ActiveAngle") == dragged,
                "released packet contains final snapped angle");

        // Acknowledging the unchanged authority after release means the server kept the old angle
        // at the same revision.
        NBTTagCompound beforeRefusal = gear.settings();
        packetAck(gear, authority);
        gui.func_73876_c();
        require(gear.motionRevision() == authoritative
                        && gear.settings().equals(beforeRefusal),
                "same-revision refusal acknowledgment preserves gameplay revision and endpoint fields");
        // After the refusal the thumb must return to the initial value and the label must equal
        // GearDialog.sliderLabel for that value.
        require(slider.getValue() == initial
                        && slider.field_146126_j.equals(GearDialog.sliderLabel(slider.field_146127_k, initial)),
                "refused angle acknowledgment restores authoritative thumb and shared label");

        // Writes the dragged angle into the authority tag under the matching tile key and bumps
        // GearRevision, so this acknowledgment counts as accepted.
        authority.func_74780_a(slider.field_146127_k == 16
                ? "ArmStartAngle" : "ArmActiveAngle", dragged);
        authoritative++;
        authority.func_74768_a("GearRevision", authoritative);
        packetAck(gear, authority);
        gui.func_73876_c();
        require(slider.getValue() == dragged,
                "accepted angle acknowledgment updates displayed endpoint");
        // Restores the initial angle under yet another revision so the next slider starts from an
        // unchanged tile.
        authority.func_74780_a(slider.field_146127_k == 16
                ? "ArmStartAngle" : "ArmActiveAngle", initial);
        authoritative++;
        authority.func_74768_a("GearRevision", authoritative);
        packetAck(gear, authority);
        gui.func_73876_c();
    }

    /**
     * Delivers authority as a tile update packet at the tile's own position, with a null network
     * manager and a copy of the tag.
     */
    private static void packetAck(GearTileEntity gear, NBTTagCompound authority) {
        int arrivals = gear.clientUpdates;
        gear.onDataPacket(null, new SPacketUpdateTileEntity(gear.func_174877_v(), 0, authority.func_74737_b()));
        require(gear.clientUpdates == arrivals + 1,
                "tile packet increments transient acknowledgment counter");
        // A new tile read from this tile's saved NBT must start with clientUpdates at 0.
        GearTileEntity saved = new GearTileEntity();
        saved.func_145839_a(gear.func_189515_b(new NBTTagCompound()));
        require(saved.clientUpdates == 0,
                "acknowledgment counter is not serialized across saved tile reload");
    }

    /**
     * Moves the arm's owning root two blocks east with different angles while keeping the
     * revision, and expects the open screen to adopt the new root's angles.
     */
    private static void changedRoot(RecordingGearGui gui, GearTileEntity gear,
            GuiSlider start, GuiSlider end) {
        VehicleWorld vehicle = (VehicleWorld) gear.func_145831_w();
        NBTTagCompound member = gear.func_189515_b(new NBTTagCompound());
        // The replacement root is built from the member's own tag with new coordinates, angles 30
        // and 60, and one GearColumns entry of -2, 0, 0.
        BlockPos changedRoot = gear.func_174877_v().func_177965_g(2);
        GearTileEntity replacement = new GearTileEntity();
        replacement.func_174878_a(changedRoot);
        replacement.func_145834_a(vehicle);
        NBTTagCompound root = member.func_74737_b();
        root.func_74768_a("x", changedRoot.func_177958_n());
        root.func_74768_a("y", changedRoot.func_177956_o());
        root.func_74768_a("z", changedRoot.func_177952_p());
        root.func_74780_a("ArmStartAngle", 30.0);
        root.func_74780_a("ArmActiveAngle", 60.0);
        NBTTagList columns = new NBTTagList();
        columns.func_74742_a(new NBTTagIntArray(new int[] {-2, 0, 0}));
        root.func_74782_a("GearColumns", columns);
        replacement.func_145839_a(root);
        // The member copy stops being a controller and stores the root's offset from the member
        // position packed as a long.
        NBTTagCompound joined = member.func_74737_b();
        joined.func_74757_a("GearController", false);
        joined.func_74772_a("GearOwnerOffset",
                changedRoot.func_177973_b(gear.func_174877_v()).func_177986_g());
        try {
            // Registering the replacement in the vehicle's tile map before the member reads joined
            // gives it a root to resolve.
            vehicle.tiles.put(changedRoot, replacement);
            gear.func_145839_a(joined);
            gui.func_73876_c();
            require(start.getValue() == 30.0 && end.getValue() == 60.0,
                    "joined root identity change reconciles angles even with equal revision");
        } finally {
            // Puts back the member's original tag, removes the replacement from the map and
            // GearGeometry, and refreshes the screen, even after a failed check.
            gear.func_145839_a(member);
            vehicle.tiles.remove(changedRoot);
            GearGeometry.remove(replacement);
            gui.func_73876_c();
        }
    }

    /**
     * Drives slider id to its ends with a press near each edge followed by release, expecting
     * integer values 32 at the right and 1 at the left.
     */
    private static void sliderEndpoints(Minecraft mc, GuiModularGear gui,
            List<GuiButton> buttons, int id) throws Exception {
        GuiSlider slider = (GuiSlider) buttons.stream().filter(button -> button.field_146127_k == id).findFirst().get();
        require(slider.field_146125_m && slider.field_146124_l, "enabled slider shares the page");
        for (int target : new int[] {32, 1}) {
            int x = target == 32 ? slider.field_146128_h + slider.field_146120_f - 1 : slider.field_146128_h + 1;
            gui.func_73864_a(x, slider.field_146129_i + 10, 0);
            slider.func_146118_a(x, slider.field_146129_i + 10);
            require(slider.getValueInt() == target,
                    "slider selects endpoint " + target);
        }
    }

    /**
     * Renders the real screen and then a vanilla GuiButton with Done's id, position and width at
     * height 20, and requires identical interior pixels, first unhovered and then with the mouse
     * on Done.
     */
    private static void buttonPixels(Minecraft mc, GuiContainer gui, GuiButton done,
            Framebuffer capture, int[] size, File output, boolean saveFixture) throws Exception {
        BufferedImage normal = null;
        for (boolean hover : new boolean[] {false, true}) {
            // The hover pass puts the mouse at Done's horizontal centre, 4 pixels below its top.
            int x = hover ? done.field_146128_h + done.field_146120_f / 2 : -1;
            int y = hover ? done.field_146129_i + 4 : -1;
            capture.func_147610_a(true);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179097_i();
            GlStateManager.func_179140_f();
            gui.func_73863_a(x, y, 0.0f);
            GL11.glFinish();
            BufferedImage actual = ScreenShotHelper.func_186719_a(size[0], size[1], capture);
            capture.func_147610_a(true);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179097_i();
            GlStateManager.func_179140_f();
            new GuiButton(4, done.field_146128_h, done.field_146129_i, done.field_146120_f, 20, "Done")
                    .func_191745_a(mc, x, y, 0.0f);
            GL11.glFinish();
            BufferedImage official = ScreenShotHelper.func_186719_a(size[0], size[1], capture);
            int changed = 0;
            for (int py = done.field_146129_i + 2; py < done.field_146129_i + 18; py++) {
                for (int px = done.field_146128_h + 2; px < done.field_146128_h + done.field_146120_f - 2; px++) {
                    require(actual.getRGB(px, py) == official.getRGB(px, py),
                            "actual Done matches native button pixels hover=" + hover
                                    + " viewport=" + size[0] + " x=" + px + " y=" + py);
                    // normal is null on the first pass, so differences are only counted on the
                    // hover pass, against the unhovered capture.
                    if (normal != null && actual.getRGB(px, py) != normal.getRGB(px, py)) changed++;
                }
            }
            // More than 200 interior pixels must change between the unhovered and hovered
            // captures.
            if (hover) require(changed > 200, "hover visibly changes native Done texture");
            normal = actual;
            if (saveFixture) ImageIO.write(actual, "png", new File(output,
                    "shot_" + (gui instanceof GuiTrack ? "track" : "arm")
                            + "_native_done_" + size[0] + (hover ? "_hover" : "_normal") + ".png"));
        }
    }

    /**
     * Builds the tile from the block's default state, edits its saved tag and loads it into a
     * single-cell display vehicle; the tile returned is the one the vehicle world resolves, not
     * the one first created.
     */
    static GearTileEntity fixture(Minecraft mc, GearBlock block) {
        IBlockState state = block.func_176223_P();
        GearTileEntity gear = (GearTileEntity) block.createTileEntity(mc.field_71441_e, state);
        gear.func_174878_a(BlockPos.field_177992_a);
        NBTTagCompound tag = gear.func_189515_b(new NBTTagCompound());
        boolean track = block instanceof TrackBlock;
        if (track) {
            // Tracks are marked complete with a TrackAppearance built from 0, Mount.NONE, 1 and 0.
            tag.func_74757_a("Complete", true);
            tag.func_74782_a("Appearance", new TrackAppearance(0, TrackAppearance.Mount.NONE, 1, 0).write());
        }
        if (!track) {
            tag.func_74757_a("GearController", true);
            tag.func_74768_a("GearHeight", 1);
            tag.func_74778_a("GearKind", "NONE");
            // Mode follows the block kind: MOUNT gives STATIC, SWING_ARM gives ROTATE and any
            // other kind EXTEND.
            tag.func_74778_a("GearMode", block.kind() == GearBlock.Kind.MOUNT ? "STATIC"
                    : block.kind() == GearBlock.Kind.SWING_ARM ? "ROTATE" : "EXTEND");
            tag.func_74757_a("GearTargetDeployed", true);
            tag.func_74780_a("GearProgress", 1.0);
            tag.func_74757_a("GearOperational", true);
            tag.func_74780_a("ArmActiveExtension", 1.0);
            // One foot entry of 0, -1, 0 is given to every arm fixture.
            NBTTagList feet = new NBTTagList();
            feet.func_74742_a(new NBTTagIntArray(new int[] {0, -1, 0}));
            tag.func_74782_a("GearFeet", feet);
        }
        VehicleStructure skeleton = VehicleStructure.display(Collections.singletonList(
                new VehicleStructure.Cell(BlockPos.field_177992_a, state, tag)));
        VehicleWorld world = new VehicleWorld(mc.field_71441_e, skeleton);
        GearTileEntity resolved = (GearTileEntity) world.func_175625_s(BlockPos.field_177992_a);
        if (!track) {
            // Arm fixtures must come out operational, since the dialog checks rely on an enabled
            // mechanism; tracks skip this check.
            require(resolved.isOperational(), "GUI fixture has operational arm assembly");
        }
        return resolved;
    }

    /**
     * Each rectangle must lie inside the viewport and must not intersect any earlier one;
     * Rectangle.intersects ignores shared edges, so (0,0,10,10) and (10,0,10,10) both pass.
     */
    private static void add(List<Rectangle> regions, Rectangle rectangle, int[] size) {
        require(rectangle.x >= 0 && rectangle.y >= 0
                && rectangle.x + rectangle.width <= size[0]
                && rectangle.y + rectangle.height <= size[1], "control fits viewport " + rectangle);
        for (Rectangle occupied : regions) require(!occupied.intersects(rectangle), "controls do not overlap");
        regions.add(rectangle);
    }

    private GearDialogChecks() { }
}

/*
 * Programs a space door's artwork, motion, frame, glass, security and redstone channels on the
 * client. The constructor copies the tile's state into fields, and func_73866_w_ rebuilds the
 * tabs, options, texture lists and channel field for the current page from them. action and choose
 * change one field, send the whole state at once and rebuild. Done therefore only sends once more
 * and closes. Glass travels in its own MessageDoorGlass and is also set on the tile directly,
 * while lastValidChannels ensures a channel text that fails to parse never reaches a message.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerSpaceDoor;
import com.evmevel.credentials.CredentialCatalog;
import com.evmevel.network.MessageDoorGlass;
import com.evmevel.network.MessageSpaceDoor;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.SpaceDoorMotion;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.RedstoneActivation;
import com.evmevel.ui.SpaceDoorDialog;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.nbt.NBTTagCompound;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Space door programmer: door artwork and motion, frame, security and redstone pages. */
public final class GuiSpaceDoor extends GuiContainer {

    /**
     * The y offset below the panel top of the company filter row on page 3, shared by its drawing
     * and its click test.
     */
    private static final int FILTER_Y = 136;

    private final TileEntitySpaceDoor tile;
    private ProgrammableDialogLayout panel;
    private HousingTextureList picker;
    private FrameAppearancePane frames;
    private DoorGlassAppearance glass;
    /**
     * frameFace is 0 for the front and 1 for the interior. pickerPage is the page the current
     * picker was built for, which lets a rebuild on the same page keep its scroll position.
     */
    private int frameFace, pickerPage;
    private GuiTextField channels;
    /**
     * Updated only when the field text parses, so every message carries the last good list.
     */
    private ChannelList lastValidChannels;
    /**
     * Page 0 holds artwork and motion, 1 the frame, 2 the redstone channels, 3 the panel and
     * security, and 4 the glass.
     */
    private int page;
    /**
     * faceTexture is -1 while the door shows its design artwork; any other value is a texture
     * index that takes over from design and detail.
     */
    private int design, detail, depth, trigger, panelMode, securityMode, faceTexture, layout, irisBlades;
    /** The company mask of the card reader; 127 lets any card through. */
    private int securityAllowed;
    private boolean framed, hinges, diagonalFrameCorners, join;
    private SpaceDoorMotion motion;

    public GuiSpaceDoor(TileEntitySpaceDoor tile) {
        super(new ContainerSpaceDoor(tile));
        this.tile = tile;
        design = tile.getDesign();
        detail = tile.getDetail();
        framed = tile.isFramed();
        depth = tile.placementDepth();
        trigger = tile.getTrigger();
        panelMode = tile.panelMode();
        securityMode = tile.securityMode();
        // Read from the compound that tile.func_189515_b returns for a new NBTTagCompound.
        securityAllowed = tile.func_189515_b(new NBTTagCompound()).func_74762_e("DoorSecurityAllowed");
        faceTexture = tile.getFaceTexture();
        layout = tile.getTextureLayout();
        // Full iris wins over iris; only a door with neither takes its motion from the sliding and
        // slide direction settings.
        motion = tile.fullIris() ? SpaceDoorMotion.IRIS_FULL : tile.iris() ? SpaceDoorMotion.IRIS
                : SpaceDoorMotion.fromSettings(tile.isSliding(), tile.getSlideDirection());
        hinges = tile.hasHinges();
        irisBlades = tile.irisBlades();
        diagonalFrameCorners = tile.diagonalFrame();
        lastValidChannels = tile.getRedstoneChannels();
        glass = tile.glassAppearance();
        if (tile instanceof TileEntityLargeProgrammableDoor) join = ((TileEntityLargeProgrammableDoor) tile).joins();
        // Starting size only; func_73866_w_ replaces it with the panel size.
        field_146999_f = 242;
        field_147000_g = 200;
    }

    private boolean large() { return tile instanceof TileEntityLargeProgrammableDoor; }

    private boolean irisMotion() { return motion == SpaceDoorMotion.IRIS || motion == SpaceDoorMotion.IRIS_FULL; }

    /**
     * Joining needs a large door with security off. The join button also stays enabled while
     * joined, so a join can always be undone.
     */
    private boolean canJoin() { return large() && securityMode == 0; }

    /**
     * Accepts modes 0 to 4; 0 reads Off and 1 to 4 index the label array.
     */
    private static String securityLabel(int mode) {
        return mode == 0 ? "Security: Off" : new String[] { "", "Return After Open: Pulse", "Stay Inserted",
                "Stay Inserted: Pulse", "Return After Open: Toggle" }[mode];
    }

    /** The name of the company whose cards the reader accepts. */
    public String companyLabel() { return CredentialCatalog.label(false, securityAllowed); }

    /** The texture list of the open page: door artwork, frame face or glass; null elsewhere. */
    public HousingTextureList materialPicker() { return page == 1 ? frames.picker() : picker; }

    /** The glass page is offered for glass designs and for the reactor artwork. */
    private boolean glassPage() {
        // The faceTexture check keeps -1 from being passed to reactorArtwork.
        return SpaceDoorDialog.glassPage(design) || faceTexture >= 0 && ScreenHousingTextures.reactorArtwork(faceTexture);
    }

    @Override
    public void func_73866_w_() {
        // The first build starts from the tile's channels, and later builds keep whatever the
        // field holds, valid or not.
        String draft = channels == null ? ChannelFields.text(lastValidChannels) : channels.func_146179_b();
        panel = new ProgrammableDialogLayout(field_146294_l, field_146295_m);
        field_146999_f = panel.width;
        field_147000_g = panel.height;
        super.func_73866_w_();
        field_147003_i = panel.left;
        field_147009_r = panel.top;
        field_146292_n.clear();
        Keyboard.enableRepeatEvents(true);
        // Falls back to page 0 when a design change has removed the glass page.
        if (page == 4 && !glassPage()) page = 0;
        int[] pages = SpaceDoorDialog.pages(design);
        // When glass is offered and the design yields four pages, the glass tab is inserted second
        // to last (after security). Designs that already list five pages are left as they are.
        if (glassPage() && pages.length == 4) pages = new int[] { 0, 1, 4, 3, 2 };
        // For example, a panel 262 wide with 5 tabs gives (262 - 22) / 5 = 48, so each tab is 46
        // wide with a 2 pixel gap.
        int tabWidth = (panel.width - 22) / pages.length;
        for (int i = 0; i < pages.length; i++) {
            GuiButton tab = new DialogTabButton(SpaceDoorDialog.TAB_BASE + pages[i], panel.left + 12 + i * tabWidth,
                    panel.top + 30, tabWidth - 2, 18, SpaceDoorDialog.pageLabel(pages[i]));
            tab.field_146124_l = pages[i] != page;
            field_146292_n.add(tab);
        }
        if (page == 0) {
            option(SpaceDoorDialog.MOTION, 54, motion.label, true);
            // Iris motions show the blade count (id 24) in place of the hinges button.
            if (irisMotion()) option(24, 78, "Blades: " + irisBlades, true);
            else option(SpaceDoorDialog.HINGES, 78, SpaceDoorDialog.hingesLabel(motion, hinges),
                    SpaceDoorDialog.hingesEnabled(motion));
            option(SpaceDoorDialog.POSITION, 102, SpaceDoorDialog.positionLabel(depth), true);
            option(SpaceDoorDialog.TEXTURE_LAYOUT, 126, "Texture: " + TextureLayoutMode.label(layout), true);
            // The join button (id 23) is offered on large doors only.
            if (large()) option(23, 150, SpaceDoorDialog.joinLabel(join), join || canJoin());
            HousingTextureList previous = picker;
            // The list shows at least 2 rows, one per 22 pixels below the top 64; a panel 240 high
            // gives 7 rows. keepView gets the old list only when it was built for this same page.
            picker = HousingTextureList.forDoors(detail, panel.listX, panel.top + 54, panel.listWidth, selected())
                    .visibleRows(Math.max(2, (panel.height - 64) / 22)).keepView(pickerPage == page ? previous : null);
        } else if (page == 4) {
            HousingTextureList previous = picker;
            picker = HousingTextureList.forGlassMaterials(0, panel.listX, panel.top + 54, panel.listWidth,
                    glass.shade, glass.material).visibleRows(Math.max(2, (panel.height - 64) / 22)).keepView(pickerPage == page ? previous : null);
        } else {
            picker = null;
        }
        // Recorded after building, so the next rebuild can tell whether the page changed.
        pickerPage = page;
        if (page == 1) {
            // The frame pane is created once and reused. initWallFace adds its own buttons into
            // the button list.
            if (frames == null) frames = new FrameAppearancePane(this, tile);
            int span = (panel.width - 24) / 2;
            for (int face = 0; face < 2; face++) {
                GuiButton tab = new DialogTabButton(3000 + face, panel.left + 12 + face * span, panel.top + 54, span - 2,
                        18, face == 0 ? "Front" : "Interior");
                tab.field_146124_l = frameFace != face;
                field_146292_n.add(tab);
            }
            frames.initWallFace(frameFace, panel.listX, panel.top + 78, panel.listWidth,
                    Math.max(2, (panel.height - 88) / 22), field_146292_n);
            option(3008, 78, framed ? "Framed" : "Bare", true);
            // For iris doors the corners button reads Diagonal for plain IRIS and Square for
            // IRIS_FULL; other doors show diagonalFrameCorners.
            option(3009, 102, (irisMotion() ? motion == SpaceDoorMotion.IRIS : diagonalFrameCorners)
                    ? "Corners: Diagonal" : "Corners: Square", true);
        }
        // The channel field (id 2) is recreated on every build, visible only on page 2, and always
        // starts unfocused.
        channels = new GuiTextField(2, field_146289_q, panel.left + 12, panel.top + 68, panel.width - 24, 18);
        ChannelFields.configure(channels);
        channels.func_146180_a(draft);
        channels.func_146189_e(page == 2);
        channels.func_146195_b(false);
        if (page == 2) field_146292_n.add(new GuiButton(SpaceDoorDialog.TRIGGER, panel.left + 12, panel.top + 96,
                panel.width - 24, 20, "Activation: " + RedstoneActivation.label(trigger)));
        if (page == 4) {
            // Tint and Original glass are disabled while the glass is already original.
            option(SpaceDoorDialog.GLASS_TINT, 54, "Tint: " + GlassTextures.tintLabel(glass.tint),
                    glass.material != DoorGlassAppearance.ORIGINAL);
            // The glass layout button appears only for a material of 0 or above, not for a shade.
            if (glass.material >= 0) option(SpaceDoorDialog.GLASS_LAYOUT, 78,
                    "Texture: " + TextureLayoutMode.label(glass.layout), true);
            option(SpaceDoorDialog.ORIGINAL_GLASS, 102, "Original glass", glass.material != DoorGlassAppearance.ORIGINAL);
        }
        if (page == 3) {
            option(SpaceDoorDialog.PANEL, 64, SpaceDoorDialog.panelLabel(panelMode), true);
            option(SpaceDoorDialog.SECURITY, 90, securityLabel(securityMode), true);
        }
        // Panels under 246 high get a 16 high Done at the bottom edge in place of the shared Done
        // position.
        boolean small = panel.height < 246;
        GuiButton done = new GuiButton(SpaceDoorDialog.DONE, panel.controlsX,
                small ? panel.top + panel.height - 18 : panel.shared().doneY, 154, small ? 16 : 20, "Done");
        // Done stays disabled while the channel text fails to parse.
        done.field_146124_l = validChannels();
        field_146292_n.add(done);
    }

    /**
     * Adds a 154 by 20 button in the controls column, relativeY below the panel top.
     */
    private void option(int id, int relativeY, String label, boolean enabled) {
        GuiButton button = new GuiButton(id, panel.controlsX, panel.top + relativeY, 154, 20, label);
        button.field_146124_l = enabled;
        field_146292_n.add(button);
    }

    private int selected() {
        // Without face artwork, the list highlights the design's door entry with detail capped at
        // 1; detail 3 looks up the same entry as detail 1.
        return faceTexture >= 0 ? faceTexture : ScreenHousingTextures.doorIndex(design, Math.min(detail, 1));
    }

    private boolean validChannels() {
        // Counts as valid before the first build, when no field exists.
        return channels == null || ChannelFields.parse(channels) != null;
    }

    /**
     * Invalid text is skipped and the previous list is sent instead. Glass and join are not in
     * this message, and the blade count is added only for iris motions.
     */
    private void send() {
        if (channels != null) {
            ChannelList parsed = ChannelFields.parse(channels);
            if (parsed != null) lastValidChannels = parsed;
        }
        MessageSpaceDoor message = new MessageSpaceDoor(tile.func_174877_v(), design, detail, framed,
                lastValidChannels.first(), motion.direction, depth, motion.sliding, hinges, trigger, panelMode > 0,
                faceTexture).withChannels(lastValidChannels).withTextureLayout(layout)
                .withSecurity(panelMode, securityMode, securityAllowed).withFrameCorners(diagonalFrameCorners);
        if (irisMotion()) message.withIrisBlades(irisBlades);
        PacketHandler.INSTANCE.sendToServer(message);
    }

    /** Picks door artwork or a general finish from the list, as a click on its row does. */
    public void choose(int choice) {
        // Glass page rows replace the glass appearance, send the door and then the glass, and
        // rebuild.
        if (page == 4) {
            // A shade row sets material -1 with that shade; any other row is a material that keeps
            // the shade.
            int shade = choice >= HousingTextureList.GLASS_BASE ? choice - HousingTextureList.GLASS_BASE : -1;
            glass = new DoorGlassAppearance(choice == -1 ? DoorGlassAppearance.ORIGINAL : shade >= 0 ? -1 : choice,
                    shade >= 0 ? shade : glass.shade, glass.tint, glass.layout);
            // Picking glass drops any face artwork except reactor artwork, which keeps the glass
            // page offered.
            if (faceTexture < 0 || !ScreenHousingTextures.reactorArtwork(faceTexture)) faceTexture = -1;
            send();
            sendGlass();
            func_73866_w_();
            return;
        }
        JsonObject entry = ScreenHousingTextures.entry(choice);
        // A door entry with a design sets design and detail (detail 0 when absent) and clears the
        // face artwork. Any other entry becomes the face texture, and iris artwork switches a
        // non-iris door to IRIS.
        if (entry != null && entry.has("design") && ScreenHousingTextures.isDoor(choice)) {
            design = entry.get("design").getAsInt();
            detail = entry.has("detail") ? entry.get("detail").getAsInt() : 0;
            faceTexture = -1;
        } else {
            faceTexture = choice;
            if (ScreenHousingTextures.irisArtwork(choice) && !irisMotion()) motion = SpaceDoorMotion.IRIS;
        }
        send();
        func_73866_w_();
    }

    private void sendGlass() {
        // The tile is updated locally as well as sent, so the screen sees the new glass before the
        // server replies.
        tile.setGlassAppearance(glass);
        PacketHandler.INSTANCE.sendToServer(new MessageDoorGlass(tile.func_174877_v(), glass));
    }

    /**
     * direction comes from GuiOptionCycle for a press, -1 for a right click and 1 for Return or
     * the arrow-free Done path.
     */
    private void action(int id, int direction) {
        if (id == 3000 || id == 3001) {
            // Ids 3000 and 3001 select the front and interior faces of the frame page.
            frameFace = id - 3000;
            func_73866_w_();
            return;
        }
        if (id == SpaceDoorDialog.GLASS_TINT || id == SpaceDoorDialog.GLASS_LAYOUT || id == SpaceDoorDialog.ORIGINAL_GLASS) {
            // Original glass resets to DEFAULT. Tint steps over 4 values and layout over 3, both
            // keeping the material and shade.
            glass = id == SpaceDoorDialog.ORIGINAL_GLASS ? DoorGlassAppearance.DEFAULT
                    : new DoorGlassAppearance(glass.material, glass.shade,
                            id == SpaceDoorDialog.GLASS_TINT ? DialogInput.cycle(glass.tint, 4, direction) : glass.tint,
                            id == SpaceDoorDialog.GLASS_LAYOUT ? DialogInput.cycle(glass.layout, 3, direction) : glass.layout);
            sendGlass();
            func_73866_w_();
            return;
        }
        if (id == SpaceDoorDialog.DONE) {
            // A Done press with invalid channel text does nothing.
            if (validChannels()) {
                send();
                field_146297_k.field_71439_g.func_71053_j();
            }
            return;
        }
        // Tab ids from TAB_BASE to TAB_BASE + 4 select pages 0 to 4.
        if (id >= SpaceDoorDialog.TAB_BASE && id <= SpaceDoorDialog.TAB_BASE + 4) {
            page = id - SpaceDoorDialog.TAB_BASE;
            func_73866_w_();
            return;
        }
        if (id == 23) {
            // Only a request: the label follows once the server's state arrives.
            if (large() && (join || canJoin())) {
                join = !join;
                // The same fields as send plus withJoin, but without the frame corners and blade
                // count.
                PacketHandler.INSTANCE.sendToServer(new MessageSpaceDoor(tile.func_174877_v(), design, detail, framed,
                        lastValidChannels.first(), motion.direction, depth, motion.sliding, hinges, trigger,
                        panelMode > 0, faceTexture).withChannels(lastValidChannels).withTextureLayout(layout)
                        .withSecurity(panelMode, securityMode, securityAllowed).withJoin(join));
                func_73866_w_();
            }
            return;
        }
        switch (id) {
            case SpaceDoorDialog.MOTION:
                motion = SpaceDoorDialog.nextMotion(motion, large(), direction, true);
                break;
            case SpaceDoorDialog.FRAME:
            case 3008:
                framed = !framed;
                break;
            case SpaceDoorDialog.POSITION:
                depth = DialogInput.cycle(depth, 3, direction);
                // Moving the door can change which panel mode is allowed, so the panel mode is
                // recomputed.
                panelMode = SpaceDoorDialog.panelAfterPosition(panelMode, depth);
                break;
            case SpaceDoorDialog.HINGES:
                // Hinges toggle only for non-sliding motions.
                if (!motion.sliding) hinges = !hinges;
                break;
            case SpaceDoorDialog.TRIGGER:
                trigger = DialogInput.cycle(trigger, 3, direction);
                break;
            case SpaceDoorDialog.PANEL:
                panelMode = SpaceDoorDialog.nextPanel(panelMode, depth, direction);
                break;
            case SpaceDoorDialog.TEXTURE_LAYOUT:
                layout = DialogInput.cycle(layout, 3, direction);
                break;
            case SpaceDoorDialog.SECURITY:
                securityMode = SpaceDoorDialog.nextSecurity(securityMode, direction);
                break;
            case 24:
                // Blade counts are offset by 4 so the five-value cycle runs on irisBlades - 4; for
                // example, 6 blades are passed as 2.
                irisBlades = 4 + DialogInput.cycle(irisBlades - 4, 5, direction);
                break;
            case 3009:
                // The corners button always turns the frame on. Iris doors swap between IRIS and
                // IRIS_FULL, and other doors flip the diagonal corners.
                framed = true;
                if (irisMotion()) motion = motion == SpaceDoorMotion.IRIS ? SpaceDoorMotion.IRIS_FULL : SpaceDoorMotion.IRIS;
                else diagonalFrameCorners = !diagonalFrameCorners;
                break;
            default:
                return;
        }
        // Every handled option reaches the server at once, then the page is rebuilt to show it.
        send();
        func_73866_w_();
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        action(button.field_146127_k, GuiOptionCycle.direction());
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        if (button == 1) {
            // Right click steps an option backwards. Done, every tab (including the frame face
            // tabs) and disabled buttons are skipped, and the loop iterates a copy because action
            // rebuilds the button list.
            for (GuiButton option : new ArrayList<>(field_146292_n)) {
                if (option.field_146127_k != SpaceDoorDialog.DONE && !(option instanceof DialogTabButton)
                        && option.field_146124_l && option.func_146116_c(field_146297_k, mouseX, mouseY)) {
                    action(option.field_146127_k, -1);
                    return;
                }
            }
        }
        if (page == 3) {
            // A hit on the filter row returns a new company mask, which is sent without a rebuild
            // since the row is redrawn every frame. NO_SELECTION means the click missed.
            int next = CredentialCatalog.filterSelection(mouseX, mouseY, button, panel.controlsX, panel.top + FILTER_Y,
                    securityAllowed);
            if (next != CredentialCatalog.NO_SELECTION) {
                securityAllowed = next;
                send();
                return;
            }
        }
        // Page 1 clicks go to the frame pane, and other pages send them to the texture list, where
        // a pick goes through choose.
        if (page == 1 && frames != null && frames.click(mouseX, mouseY, button)) return;
        if (page != 1 && picker != null && picker.click(mouseX, mouseY, button)) {
            if (picker.picked()) choose(picker.selected());
            return;
        }
        super.func_73864_a(mouseX, mouseY, button);
        // Only page 2 lets the channel field take focus.
        if (page == 2) {
            channels.func_146192_a(mouseX, mouseY, button);
        }
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long time) {
        // On page 1 with a frame pane, only the pane may take the drag; elsewhere the picker may.
        if (page == 1 && frames != null ? frames.drag(mouseY) : picker != null && picker.drag(mouseY)) return;
        super.func_146273_a(mouseX, mouseY, button, time);
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        // Both are released whatever the page, so no drag outlives the mouse button.
        if (picker != null) picker.release();
        if (frames != null) frames.release();
        super.func_146286_b(mouseX, mouseY, state);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        // Scales the raw event position to screen coordinates and flips y, as the channel dialog
        // does.
        int mx = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int my = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        if (page == 1 && frames != null) frames.wheel(mx, my, Mouse.getEventDWheel());
        else if (picker != null) picker.wheel(mx, my, Mouse.getEventDWheel());
    }

    @Override
    protected void func_73869_a(char ch, int keyCode) throws IOException {
        // The open page's list gets search typing before anything else.
        HousingTextureList list = materialPicker();
        if (list != null && list.searchKey(ch, keyCode)) return;
        if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
            action(SpaceDoorDialog.DONE, 1);
            return;
        }
        // Each accepted keystroke recolours the field, re-enables or disables Done, and sends at
        // once when the text parses.
        if (page == 2 && channels.func_146206_l() && keyCode != Keyboard.KEY_ESCAPE) {
            if (channels.func_146201_a(ch, keyCode)) {
                channels.func_146193_g(validChannels() ? 0xE0E0E0 : 0xFF7777);
                for (GuiButton b : field_146292_n) if (b.field_146127_k == SpaceDoorDialog.DONE) b.field_146124_l = validChannels();
                if (ChannelFields.parse(channels) != null) send();
            }
            return;
        }
        if (page == 0 && (keyCode == Keyboard.KEY_DOWN || keyCode == Keyboard.KEY_UP)) {
            // Up and down step the design; small doors allow 0 to 20 and 29.
            int candidate = design + (keyCode == Keyboard.KEY_DOWN ? 1 : -1);
            // Designs run from 0 to 29. For a small door, Down from 20 gives 21 and is refused,
            // and Up from 29 gives 28 and is refused, so small doors cannot step between 20 and
            // 29.
            if (candidate >= 0 && candidate < 30 && (large() || candidate < 21 || candidate == 29)) {
                design = candidate;
                // Stepping the design drops any face artwork so the design shows.
                faceTexture = -1;
                send();
                func_73866_w_();
            }
            return;
        }
        super.func_73869_a(ch, keyCode);
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        if (channels != null) channels.func_146178_a();
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        // Draws a dark panel with a lighter strip 24 high for the header and logo.
        func_73734_a(panel.left, panel.top, panel.left + panel.width, panel.top + panel.height, 0xff101012);
        func_73734_a(panel.left, panel.top, panel.left + panel.width, panel.top + 24, 0xff202028);
        DialogHeader.logo(panel.left, panel.top, panel.width);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        field_146289_q.func_78276_b("Space Door", panel.left + 12, panel.top + 8, 0xffffffff);
        // The frame pane replaces the texture list on page 1.
        if (page == 1 && frames != null) frames.draw(mouseX, mouseY);
        else if (picker != null) picker.draw(field_146289_q, mouseX, mouseY);
        if (page == 2) {
            field_146289_q.func_78276_b("Redstone channels", panel.left + 12, panel.top + 56, 0xdae8f0);
            channels.func_146194_f();
        }
        if (page == 3) {
            // Draws the company filter row: a 154 by 18 box with the accepted company's name and a
            // ">" marker.
            func_73734_a(panel.controlsX, panel.top + FILTER_Y, panel.controlsX + 154, panel.top + FILTER_Y + 18, 0xff202833);
            field_146289_q.func_78276_b(companyLabel(), panel.controlsX + 6, panel.top + FILTER_Y + 5, 0xffffffff);
            field_146289_q.func_78276_b(">", panel.controlsX + 140, panel.top + FILTER_Y + 5, 0xffffffff);
        }
    }

    @Override
    public boolean func_73868_f() { return false; }
}

/*
 * Client dialog that edits a segmented door's redstone, timing, appearance and glass settings
 * across three pages (1 network, 2 appearance, 3 glass). It copies the tile's values into local
 * fields, changes them from buttons, two text fields and a texture picker, and sends them to the
 * server as SegmentedDoorMessage packets. After most edits the order is the same: change the local
 * state, call apply to send it, then call func_73866_w_, which rebuilds the page's controls from
 * SegmentedDoorDialog. apply skips sending when nothing changed since the last packet. Texture
 * picks are sent separately by artwork.
 */
package com.evmevel.client;

import com.evmevel.network.PacketHandler;
import com.evmevel.persistence.SegmentedDoorData;
import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.redstone.ChannelList;
import com.evmevel.segmented.SegmentedArtwork;
import com.evmevel.segmented.SegmentedDoorContainer;
import com.evmevel.segmented.SegmentedDoorMessage;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.segmented.SegmentedTreads;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.SegmentedDoorDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;

public final class GuiSegmentedDoor extends GuiMaterialPicker {
    private final SegmentedDoorTile tile;
    /**
     * Controls from the latest rebuild; func_73866_w_ turns them into widgets and func_146979_b
     * draws the labels.
     */
    private DialogPage resolved;
    // Pages: 1 = network, 2 = appearance, 3 = glass.
    private int page = 2;
    /**
     * Ticks per section, which button 5 cycles through 20, 10 and 5.
     */
    private int ticks;
    /**
     * Door-wide texture; cellTexture is the segment's own texture and also drives the gate check.
     */
    private int texture;
    private int cellTexture;
    private boolean thisSegment = true;
    private HousingTextureList textures;
    private HousingTextureList glassTextures;
    private boolean local;
    private boolean opens;
    private GuiTextField channels;
    private GuiTextField tread;
    /**
     * Channel text kept between rebuilds, because the channels field is recreated on each rebuild.
     */
    private String draft;
    private String error = "";
    /**
     * last and lastSettings hold what apply last sent, so unchanged state is not sent again.
     */
    private String last = "";
    private SegmentedDoorSettings settings;
    private SegmentedDoorSettings lastSettings;
    private ProgrammableDialogLayout layout;

    public GuiSegmentedDoor(SegmentedDoorContainer container) {
        super(container);
        tile = container.tile;
        texture = tile.texture;
        cellTexture = tile.effectiveTexture();
        ticks = tile.ticksPerSection;
        local = tile.localRedstone;
        opens = tile.signalOpens;
        settings = tile.settings;
        draft = tile.getRedstoneChannels().toString();
        // Starting size only; func_73866_w_ replaces it with the layout's size.
        field_146999_f = 460;
        field_147000_g = 332;
    }

    /**
     * Page 1 has no picker, so drawing and clicking skip it when this returns null.
     */
    @Override protected HousingTextureList materialPicker() {
        return page == 2 ? textures : page == 3 ? glassTextures : null;
    }

    @Override public void func_73866_w_() {
        // Saves the typed channels before the field is dropped and rebuilt below.
        if (channels != null) draft = channels.func_146179_b();
        layout = new ProgrammableDialogLayout(field_146294_l, field_146295_m);
        field_146999_f = layout.width;
        field_147000_g = layout.height;
        super.func_73866_w_();
        Keyboard.enableRepeatEvents(true);
        field_146292_n.clear();
        // Page 0 (from button id 90) has no content, so it falls back to the appearance page.
        if (page == 0) page = 2;
        if (page == 3 && !glassAvailable()) page = 2;
        SegmentedDoorData data = new SegmentedDoorData(settings.direction, settings.straight,
                settings.layout, settings.activation, settings.window, settings.shape, settings.join,
                settings.glass, settings.position, settings.treadPixels);
        // The last argument tells the dialog whether the draft text currently parses as a channel
        // list.
        resolved = SegmentedDoorDialog.page(layout.shared(), page, data, gateSelected(),
                glassAvailable(), local, ticks, draft, ChannelList.parse(draft) != null);
        // Both are cleared so a page without these fields leaves them null; the null checks in the
        // key, mouse and tick handlers rely on that.
        channels = null;
        tread = null;
        for (DialogControl c : resolved.controls()) {
            switch (c.kind) {
                case FIELD:
                    // Control 101 is the tread field: at most two characters, and the validator
                    // rejects any text that is not 0 to 2 digits, such as "7a".
                    if (c.id == 101) {
                        tread = ForgeDialogWidgets.field(c, field_146289_q, 2);
                        tread.func_175205_a(value -> value.matches("[0-9]{0,2}"));
                    } else {
                        // Any other field is the channel list, which may hold up to 768
                        // characters.
                        channels = ForgeDialogWidgets.field(c, field_146289_q, 768);
                    }
                    break;
                case PICKER:
                    if (page == 2) {
                        List<HousingTextureList.Option> options = new ArrayList<>();
                        // Id -1 is the default dark panel, listed first. It has no category, so
                        // glassAvailable treats it as uncategorised.
                        options.add(new HousingTextureList.Option(-1, "Dark Segmented Panel",
                                "Doors/Segmented", "evmevel:blocks/segmented/segmented_panel"));
                        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
                            int choice = ScreenHousingTextures.choiceAt(i);
                            // Only textures the tile accepts are listed, and the
                            // segmented_door_panel entry is left out.
                            if (SegmentedDoorTile.validTexture(choice)
                                    && !"segmented_door_panel".equals(ScreenHousingTextures.IDS[choice])) {
                                options.add(new HousingTextureList.Option(choice,
                                        HousingTextureList.name(choice),
                                        ScreenHousingTextures.menuCategory(choice),
                                        ScreenHousingTextures.fullTexture(choice)));
                            }
                        }
                        // Rows fit the control at 22 pixels each, so a height of 176 shows 8 rows.
                        // The previous list (null on first build) is passed to keepView.
                        textures = new HousingTextureList(c.x, c.y, c.width, selectedArtwork(),
                                8, options)
                                .visibleRows(c.height / 22).keepView(textures)
                                .custom(this::selectedTexture);
                    } else {
                        // The glass picker starts from the current glass shade and material.
                        glassTextures = HousingTextureList.forGlassMaterials(0, c.x, c.y, c.width,
                                settings.glass.shade, settings.glass.material)
                                .visibleRows(c.height / 22).keepView(glassTextures)
                                .custom(this::glass);
                    }
                    break;
                // Labels get no widget; func_146979_b draws them.
                case LABEL: break;
                default: {
                    // Every other kind of control becomes a button.
                    GuiButton button = ForgeDialogWidgets.button(c);
                    field_146292_n.add(button);
                    break;
                }
            }
        }
    }

    private int selectedArtwork() {
        return thisSegment ? cellTexture : texture;
    }

    /**
     * A gate texture is one for which SegmentedArtwork.gate returns a non-negative value. It
     * blocks buttons 8 to 11 and the glass page.
     */
    private boolean gateSelected() {
        return SegmentedArtwork.gate(cellTexture) >= 0;
    }

    /**
     * Glass is offered when the artwork is translucent, the window flag is on, or the texture's
     * category is "Frame" or "Frames". A negative choice has no category, so only the first two
     * tests apply.
     */
    private boolean glassAvailable() {
        if (gateSelected()) {
            return false;
        }
        int choice = selectedArtwork();
        String category = choice < 0 ? "" : ScreenHousingTextures.category(choice);
        return SegmentedArtwork.translucent(choice) || settings.window || "Frame".equals(category) || "Frames".equals(category);
    }

    /**
     * If the channel text is invalid, artwork sets the error and nothing else changes. Otherwise,
     * picking a texture that makes glass available, with the window off and the artwork opaque,
     * turns the window on with shape 2 and no join before sending.
     */
    private void selectedTexture(int choice) {
        if (!artwork(choice, false)) {
            return;
        }
        if (glassAvailable() && !settings.window && !SegmentedArtwork.translucent(selectedArtwork())) {
            settings = new SegmentedDoorSettings(settings.direction, settings.straight,
                    settings.layout, settings.activation, true, 2, false,
                    settings.glass, settings.position, settings.treadPixels);
        }
        apply();
        func_73866_w_();
    }

    /**
     * Sends a texture choice in its own packet. With thisSegment set, the choice goes to the
     * segment; otherwise it goes to the whole door, unless inherit is set. Returns false without
     * sending when the channels do not parse.
     */
    private boolean artwork(int choice, boolean inherit) {
        ChannelList selected = ChannelList.parse(channels == null ? draft : channels.func_146179_b());
        if (selected == null) {
            error = "Invalid channels";
            return false;
        }
        SegmentedDoorMessage message = new SegmentedDoorMessage(field_147002_h.field_75152_c,
                0, ticks, local, opens, selected);
        if (!thisSegment && !inherit) {
            message.texture(choice);
            cellTexture = choice;
            texture = choice;
        } else {
            message.cellTexture(choice, inherit);
            // With inherit set, the segment falls back to the door texture rather than the picked
            // one.
            cellTexture = inherit ? texture : choice;
        }
        PacketHandler.INSTANCE.sendToServer(message);
        return true;
    }

    /**
     * Replaces every setting except position and tread pixels, which are carried over, then sends
     * and rebuilds.
     */
    private void update(int direction, boolean straight, int mode, int activation, boolean window,
            int shape, boolean join, DoorGlassAppearance glass) {
        settings = new SegmentedDoorSettings(direction, straight, mode, activation, window, shape,
                join, glass, settings.position, settings.treadPixels);
        apply();
        func_73866_w_();
    }

    /**
     * Sends ticks, redstone mode, texture, channels and settings as a single packet. The key joins
     * the scalar values, for example "10:true:false:3:" followed by the channel list. The key
     * always contains colons, so it never equals the initial empty last, and the first successful
     * call always sends. Invalid channels set the error and send nothing, leaving last unchanged,
     * so the next valid call still sends.
     */
    private void apply() {
        try {
            ChannelList selected = ChannelList.parse(channels == null ? draft : channels.func_146179_b());
            if (selected == null) throw new IllegalArgumentException("Invalid channels");
            String key = ticks + ":" + local + ":" + opens + ":" + texture + ":" + selected;
            if (!key.equals(last) || !settings.equals(lastSettings)) {
                PacketHandler.INSTANCE.sendToServer(new SegmentedDoorMessage(
                        field_147002_h.field_75152_c, 0, ticks,
                        local, opens, selected).partSettings(texture, settings));
                last = key;
                lastSettings = settings;
            }
            error = "";
        } catch (IllegalArgumentException invalid) {
            error = invalid.getMessage();
        }
    }

    /**
     * A choice inside the shade range sets only the shade and clears the material to -1; for
     * example base + 3 gives shade 3. Any other choice is a material id, and the current shade is
     * kept.
     */
    private void glass(int choice) {
        int shade = settings.glass.shade;
        int material = choice;
        // Choices from this base upward pick a plain glass shade rather than a material.
        if (choice >= 268435456 && choice < 268435456 + GlassTextures.IDS.length) {
            shade = choice - 268435456;
            material = -1;
        }
        update(settings.direction, settings.straight, settings.layout, settings.activation,
                settings.window, settings.shape, settings.join,
                new DoorGlassAppearance(material, shade, settings.glass.tint, settings.glass.layout));
    }

    @Override protected void func_146284_a(GuiButton b) {
        // Layout, window, shape and join (ids 8 to 11) do nothing while a gate texture is
        // selected.
        if (gateSelected() && b.field_146127_k >= 8 && b.field_146127_k <= 11) {
            return;
        }
        // Ids from 90 up switch pages: 91 gives page 1, 92 page 2, 93 page 3.
        if (b.field_146127_k >= 90) {
            page = b.field_146127_k - 90;
            // Entering the glass page with an opaque, windowless door turns the window on in the
            // same way selectedTexture does.
            if (page == 3 && !settings.window && glassAvailable()
                    && !SegmentedArtwork.translucent(selectedArtwork())) {
                settings = new SegmentedDoorSettings(settings.direction, settings.straight,
                        settings.layout, settings.activation, true, 2, false,
                        settings.glass, settings.position, settings.treadPixels);
                apply();
            }
            func_73866_w_();
            return;
        }
        if (b.field_146127_k == 17 || b.field_146127_k == 18) {
            // The boolean is true for button 18, and a negative GuiOptionCycle.direction() flips
            // it for both buttons.
            settings = settings.tread(ControllerPlatform.stepTreadPixels(settings.treadPixels,
                    b.field_146127_k == 18 ^ GuiOptionCycle.direction() < 0));
            apply();
            func_73866_w_();
            return;
        }
        // Button 0 closes the screen only if apply succeeded, so invalid channels keep it open
        // with the error shown.
        if (b.field_146127_k == 0) {
            apply();
            if (error.isEmpty()) {
                field_146297_k.field_71439_g.func_71053_j();
            }
            return;
        }
        if (b.field_146127_k == 1) {
            local = !local;
            apply();
            func_73866_w_();
            return;
        }
        if (b.field_146127_k == 5) {
            // Maps ticks to an index: 5 or less gives 2, 10 or less gives 1, anything else 0. A
            // value of 7 therefore counts as 10. If next moves index 1 to 2, ticks becomes 5.
            int speed = ticks <= 5 ? 2 : ticks <= 10 ? 1 : 0;
            speed = GuiOptionCycle.next(speed, 3);
            ticks = (new int[]{20, 10, 5})[speed];
            apply();
            func_73866_w_();
            return;
        }
        if (b.field_146127_k == 14) {
            settings = new SegmentedDoorSettings(settings.direction, settings.straight,
                    settings.layout, settings.activation, settings.window, settings.shape,
                    settings.join, settings.glass,
                    GuiOptionCycle.next(settings.position, 3),
                    settings.treadPixels);
            apply();
            func_73866_w_();
            return;
        }
        // Starts from the current settings and changes only the field that matches the button id.
        int direction = settings.direction, mode = settings.layout, activation = settings.activation,
                shape = settings.shape; boolean straight = settings.straight, window = settings.window,
                join = settings.join; DoorGlassAppearance g = settings.glass;
        // A negative activation counts as 0 before cycling through three values.
        if (b.field_146127_k == 2) activation = GuiOptionCycle.next(Math.max(0, activation), 3);
        if (b.field_146127_k == 6) direction = GuiOptionCycle.next(direction, 4);
        if (b.field_146127_k == 7) straight = !straight;
        if (b.field_146127_k == 8) mode = GuiOptionCycle.next(mode, 3);
        if (b.field_146127_k == 9) window = !window;
        if (b.field_146127_k == 10) shape = GuiOptionCycle.next(shape, 4);
        if (b.field_146127_k == 11) join = !join;
        if (b.field_146127_k == 12) g = new DoorGlassAppearance(g.material, g.shade, GuiOptionCycle.next(g.tint, 4), g.layout);
        if (b.field_146127_k == 13) g = new DoorGlassAppearance(g.material, g.shade, g.tint, GuiOptionCycle.next(g.layout, 3));
        update(direction, straight, mode, activation, window, shape, join, g);
    }

    @Override protected void func_146976_a(float p, int x, int y) {
        // Translucent panel background, then a 26-pixel header strip with the logo over it.
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xEE18212C);
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + 26, 0xFF304858);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f, 26);
    }

    @Override protected void func_146979_b(int x, int y) {
        field_146289_q.func_78276_b("Segmented Door", 12, 10, 0xFFFFFF);
        for (DialogControl c : resolved.controls()) {
            if (c.kind == DialogControl.Kind.LABEL) {
                // Height-9 labels are drawn on one line; other labels wrap to the control width.
                // Control positions are screen coordinates, so the panel origin is subtracted.
                if (c.height == 9) {
                    field_146289_q.func_78276_b(c.label, c.x - field_147003_i, c.y - field_147009_r, 0xCBD6E2);
                } else {
                    field_146289_q.func_78279_b(c.label, c.x - field_147003_i, c.y - field_147009_r, c.width, 0x9FB1C5);
                }
            }
        }
        if (!error.isEmpty()) {
            // The error is cut to the panel width minus 24 and drawn 90 pixels above the bottom
            // edge.
            field_146289_q.func_78276_b(field_146289_q.func_78269_a(error, field_146999_f - 24), 12, field_147000_g - 90, 0xFF7777);
        }
    }

    @Override public void func_73863_a(int x, int y, float partial) {
        func_146276_q_();
        super.func_73863_a(x, y, partial);
        DialogOverlay.prepare();
        // Text fields and the picker are drawn after super so they appear above the buttons.
        if (page == 1) channels.func_146194_f();
        if (page == 2 && tread != null) tread.func_146194_f();
        HousingTextureList picker = materialPicker();
        if (picker != null) {
            picker.draw(field_146289_q, x, y);
        }
        func_191948_b(x, y);
    }

    @Override protected void func_73864_a(int x, int y, int button) throws IOException {
        // Right-clicks on the listed cycling buttons are handled by GuiOptionCycle. The Done
        // button (0) and the page buttons are not in the list.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, button, this::func_146284_a,
                1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 17, 18)) return;
        HousingTextureList picker = materialPicker();
        // A click the picker consumes goes no further. A completed pick is applied as a texture on
        // page 2 or as glass on page 3.
        if (picker != null && picker.click(x, y, button)) {
            if (picker.picked()) {
                if (page == 2) selectedTexture(picker.selected());
                else glass(picker.selected());
            }
            return;
        }
        if (button == 0) {
            // Iterates over a copy because func_146284_a usually calls func_73866_w_, which clears
            // and refills field_146292_n. Changing the live list during iteration would throw
            // ConcurrentModificationException.
            for (GuiButton option : new ArrayList<>(field_146292_n)) {
                if (option.func_146116_c(field_146297_k, x, y)) {
                    option.func_146113_a(field_146297_k.func_147118_V());
                    func_146284_a(option);
                    return;
                }
            }
        }
        super.func_73864_a(x, y, button);
        if (page == 2 && tread != null) {
            tread.func_146192_a(x, y, button);
        }
        if (page == 1) {
            channels.func_146192_a(x, y, button);
        }
    }

    @Override protected void func_73869_a(char typed, int key) throws IOException {
        // A keystroke the tread field accepts updates the setting only when the number passes
        // SegmentedTreads.valid. An invalid number is ignored.
        if (page == 2 && tread != null && tread.func_146201_a(typed, key)) {
            try {
                int value = Integer.parseInt(tread.func_146179_b());
                if (SegmentedTreads.valid(value)) {
                    settings = settings.tread(value);
                    apply();
                }
            } catch (NumberFormatException invalid) {
                // An empty or partial entry leaves the tread setting unchanged.
                return;
            }
            return;
        }
        // On each keystroke in the channel field, button 0 is enabled only while the text parses.
        // apply then sends valid channels or shows the error.
        if (page == 1 && channels.func_146201_a(typed, key)) {
            for (GuiButton b : field_146292_n) if (b.field_146127_k == 0) {
                b.field_146124_l = ChannelList.parse(channels.func_146179_b()) != null;
            }
            apply();
            return;
        }
        // Key 1 or the configured key sends pending edits before the event goes to super.
        if (key == 1 || key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()) {
            apply();
        }
        super.func_73869_a(typed, key);
    }

    @Override public void func_73876_c() {
        super.func_73876_c();
        // Both fields are ticked only when the current page created them.
        if (channels != null) channels.func_146178_a();
        if (tread != null) tread.func_146178_a();
    }

    @Override public void func_146281_b() {
        // Turns off the key repeat that func_73866_w_ enabled.
        Keyboard.enableRepeatEvents(false);
        super.func_146281_b();
    }
}

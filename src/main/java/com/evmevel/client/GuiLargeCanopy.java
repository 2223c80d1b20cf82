/*
 * Lets the player edit a large canopy's settings in a working copy and sends each change to the
 * server as a MessageLargeCanopy. The copy starts from the tile's saved settings; the last sent
 * request is remembered as a key string so identical requests are skipped and stale server replies
 * are ignored. Each button, picker choice, channel-field edit or slider pause runs apply(), which
 * sends only when the key changed. If the server refuses the newest request, reconcile() copies
 * the server's settings back and rebuilds the page once the mouse is released.
 */
package com.evmevel.client;

import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.container.ContainerLargeCanopy;
import com.evmevel.network.MessageCanopySettingsResult;
import com.evmevel.network.MessageLargeCanopy;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.ui.CanopyDialog;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.resources.I18n;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.client.config.GuiSlider;

import org.lwjgl.input.Mouse;

/** Edits a large canopy. The main page changes the shared housing; the side page changes only the side covering. */
public final class GuiLargeCanopy extends GuiMaterialPicker {
    /**
     * Edits go to the tile returned by owner(), which may be a different tile from the one that
     * opened the screen; its position is used to match server replies.
     */
    private final TileEntityCanopy tile;
    /**
     * Working copy of every setting; depth, scale, shade and tint are held in the int fields below
     * and copied in only by key().
     */
    private final LargeCanopySettings draft = new LargeCanopySettings();
    private HousingTextureList textures;
    private GuiTextField channels;
    private int depth, scale, shade, tint, channelLabelY, channelLabelX;
    /**
     * Page 0 is the main page, 1 hides the material picker, 2 edits the side; each of pages 0 and
     * 2 keeps its own picker so its scroll view survives rebuilds.
     */
    private int page; private HousingTextureList mainView; private HousingTextureList sideView;
    private boolean side() { return page == 2; }

    private boolean materials() { return page != 1; }
    private boolean panelTabs() { return LargeCanopySettings.supportsDisplays(tile.block().kind); }
    /**
     * sent is the key of the last request, or of the starting state, so opening the screen sends
     * nothing until something changes.
     */
    private String sent, error = "";
    /**
     * ready stays false while controls are rebuilt, so apply() ignores slider callbacks fired
     * during construction.
     */
    private boolean ready, sliderDirty, sliderDragging; private int sliderDelay; private MessageCanopySettingsResult pending;

    public GuiLargeCanopy(TileEntityCanopy world) {
        super(new ContainerLargeCanopy(world));
        tile = world.owner();
        // An NBT write and read copies the tile's settings, so edits to draft do not touch the
        // tile before the server accepts them.
        NBTTagCompound saved = new NBTTagCompound(); tile.large.write(saved); draft.read(saved);
        depth = draft.depth; scale = draft.scale; shade = draft.shade; tint = draft.tint;
        sent = key();
    }

    private String key() { draft.depth = depth; draft.scale = scale; draft.shade = shade; draft.tint = tint; return draft.key(); }

    /** Sends the settings to the server when they differ from the last request. */
    void apply() {
        if (!ready) return;
        if (channels != null) {
            ChannelList parsed = ChannelFields.parse(channels);
            // An unparsable channel list blocks the whole send, including any other edits, until
            // the text parses.
            if (parsed == null) return;
            draft.channels = parsed;
        }
        // The dirty flag is cleared before the equality check, so a slider moved back to its last
        // sent value stops the debounce without sending a packet.
        sliderDirty = false;
        String requested = key(); if (requested.equals(sent)) return;
        sent = requested; PacketHandler.INSTANCE.sendToServer(new MessageLargeCanopy(tile.func_174877_v(), draft));
    }

    /** Accepts the latest server verdict and ignores stale echoes from older requests. */
    public void acknowledge(MessageCanopySettingsResult result) {
        // Only a reply for this tile whose key matches the latest request is kept; an answer to an
        // older request would otherwise undo newer edits.
        if (tile.func_174877_v().equals(result.pos) && result.requested.equals(sent)) { pending = result; reconcile(); }
    }

    /** Adopts the server state on rejection so the refused geometry/material disappears from the UI. */
    private void reconcile() {
        // The verdict stays pending while a slider is being dragged, because rebuilding the
        // controls would reset the slider under the cursor; the mouse-release handler and the tick
        // loop try again later.
        if (pending == null || sliderDragging || Mouse.isButtonDown(0)) return;
        MessageCanopySettingsResult result = pending; pending = null;
        // A newer request may have been sent after the verdict was queued, so the check is
        // repeated.
        if (!result.requested.equals(sent)) return;
        if (result.applied) { error = ""; return; }
        NBTTagCompound saved = new NBTTagCompound(); result.settings.write(saved); draft.read(saved);
        depth = draft.depth; scale = draft.scale; shade = draft.shade; tint = draft.tint; sent = key();
        // Rebuilding the page puts the server's values into the sliders and picker; sent now
        // equals the server's key, so the next apply() sends only a real new change.
        error = "Blocked: close first or clear the new surface."; func_73866_w_();
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // sliderDelay starts at 0, so the first dirty tick sends at once (0 becomes -1); after
        // that, while dragging continues, a send happens every second tick.
        if (sliderDirty && --sliderDelay <= 0) { apply(); sliderDelay = 2; }
        reconcile();
        if (channels != null) channels.func_146178_a();
    }

    @Override
    protected HousingTextureList materialPicker() {
        return materials() ? textures : null;
    }

    @Override
    public void func_73866_w_() {
        // Text typed in the channel field is carried over the rebuild so that unparsed input is
        // not lost.
        String typed = channels == null ? draft.channels.toString() : channels.func_146179_b();
        ProgrammableDialogLayout layout = new ProgrammableDialogLayout(field_146294_l, field_146295_m);
        field_146999_f = layout.width; field_147000_g = layout.height;
        // Rebuilding clears every button, so a rebuild after each change replaces the old controls
        // instead of stacking them.
        super.func_73866_w_(); field_146292_n.clear(); ready = false; draft.depth = depth; draft.scale = scale; draft.tint = tint;
        DialogPage resolved = CanopyDialog.page(layout.shared(), page, draft.snapshot(), panelTabs(), tile.resizable(),
            tile.block().opening(), typed); channels = null;
        for (DialogControl c : resolved.controls()) switch (c.kind) {
            // Each picker row is 22 pixels high, so a picker control 110 pixels tall shows 5 rows.
            case PICKER -> { textures = HousingTextureList.forCanopy(c.x, c.y, c.width, side() ? draft.shade(true) : shade,
                draft.material(side())).visibleRows(c.height / 22).custom(this::choose);
                // keepView copies the previous picker for this page, so scrolling survives a
                // rebuild.
                if (panelTabs()) textures.vehicle(this::choose); textures.keepView(side() ? sideView : mainView);
                if (side()) sideView = textures; else mainView = textures; }
            // Control 0 is depth from 0 to 80 px; any other slider is inner size from 10 to 100
            // percent.
            case SLIDER -> { boolean d = c.id == 0; field_146292_n.add(new GuiSlider(c.id, c.x, c.y, c.width, c.height,
                d ? "Depth: " : "Inner size: ", d ? " px" : "%", d ? 0.0 : 10.0, d ? 80.0 : 100.0,
                d ? (double) depth : scale, false, true, slider -> sliderChanged(c.id, slider))); }
            // The channel field accepts at most 768 characters.
            case FIELD -> { channels = ForgeDialogWidgets.field(c, field_146289_q, 768); ChannelFields.configure(channels); }
            case LABEL -> { channelLabelX = c.x; channelLabelY = c.y; }
            default -> field_146292_n.add(ForgeDialogWidgets.button(c));
        }
        ready = true;
    }

    /** Applies a picked texture or glass shade to the surface of the current page. */
    void choose(int id) {
        if (panelTabs()) draft.separateSide();
        // IDs from 268435456 up to that value plus the number of glass textures are glass shades,
        // so 268435456 + 3 chooses shade 3 and clears the material to -1.
        boolean glass = id >= 268435456 && id < 268435456 + GlassTextures.IDS.length;
        // The side page keeps its current tint and texture layout and changes only the material
        // and shade.
        if (side()) draft.sideFinish(glass ? -1 : id, glass ? id - 268435456 : draft.shade(true),
            draft.tint(true), draft.textureLayout(true));
        else if (glass) { shade = id - 268435456; draft.material = -1; }
        else draft.material = id;
        textures.setSelected(id); apply();
    }

    /** Records slider motion; the tick loop sends it in infrequent updates instead of one packet per mouse sample. */
    private void sliderChanged(int id, GuiSlider slider) {
        int value = slider.getValueInt();
        // A slider that reports the value it already holds does not mark the settings dirty.
        if (id == 0) { if (value == depth) return; depth = value; } else { if (value == scale) return; scale = value; }
        sliderDirty = true;
    }

    /** Dispatches dialog controls by ID rather than player-visible position. */
    @Override protected void func_146284_a(GuiButton b) {
        // Pending edits are sent before the page changes; 90 gives page 0, 91 page 1 and 93 page
        // 2.
        if (b.field_146127_k == 90 || b.field_146127_k == 91 || b.field_146127_k == 93) { apply(); page = b.field_146127_k == 93 ? 2 : b.field_146127_k - 90; func_73866_w_(); return; }
        // Sliders report through their own callback, so their button events are ignored here.
        if (b.field_146127_k == 92) { apply(); return; } if (b instanceof GuiSlider) return;
        switch (b.field_146127_k) {
            case 2 -> { if (panelTabs()) draft.separateSide(); if (side()) draft.sideFinish(draft.material(true), draft.shade(true),
                GuiOptionCycle.next(draft.tint(true), 4), draft.textureLayout(true)); else tint = GuiOptionCycle.next(tint, 4); }
            case 3 -> draft.motion = GuiOptionCycle.next(draft.motion, 2);
            // The angle offers 4 choices for blocks of length 3 and 3 choices otherwise.
            case 4 -> draft.angle = GuiOptionCycle.next(draft.angle, tile.block().length == 3 ? 4 : 3);
            case 5 -> draft.openable = !draft.openable;
            case 6 -> draft.hinge = GuiOptionCycle.next(draft.hinge, 4);
            case 7 -> {
                // The two flags are folded into one value: 0 means no redstone, 1 means redstone
                // with activateOnPower, 2 means redstone without it.
                int trigger = GuiOptionCycle.next(!draft.redstone ? 0 : draft.activateOnPower ? 1 : 2, 3);
                draft.redstone = trigger != 0; draft.activateOnPower = trigger != 2;
            }
            // Closing goes through the player object, and the edit is sent first so it is not
            // lost.
            case 8 -> { apply(); field_146297_k.field_71439_g.func_71053_j(); return; }
            case 11 -> draft.slideForward = !draft.slideForward;
            case 12 -> { if (panelTabs()) draft.separateSide();
                if (side()) draft.sideFinish(draft.material(true), draft.shade(true), draft.tint(true), GuiOptionCycle.next(draft.textureLayout(true), 3));
                else draft.textureLayout(GuiOptionCycle.next(draft.textureLayout(), 3)); }
            default -> { }
        }
        apply(); func_73866_w_();
    }

    /** Applies after each accepted edit of the channel field and before the screen closes. */
    @Override protected void func_73869_a(char c, int key) throws IOException {
        // Keys taken by the channel field are not passed on, so typing there cannot close the
        // screen.
        if (channels != null && channels.func_146201_a(c, key)) { apply(); return; }
        // Escape (key 1) and the inventory key send pending edits before the superclass closes the
        // screen.
        if (key == 1 || key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()) apply();
        super.func_73869_a(c, key);
    }

    @Override protected void func_73864_a(int x, int y, int b) throws IOException {
        // Only a left press inside a visible, enabled slider starts a drag, which stops
        // reconcile() from rebuilding the page.
        if (channels != null) channels.func_146192_a(x, y, b); if (b == 0) for (GuiButton control : field_146292_n) if (control instanceof GuiSlider && control.field_146124_l && control.field_146125_m && x >= control.field_146128_h && x < control.field_146128_h + control.field_146120_f
            && y >= control.field_146129_i && y < control.field_146129_i + control.field_146121_g) sliderDragging = true;
        // Right clicks on the listed option buttons are passed to GuiOptionCycle.rightClick; if it
        // reports them handled, nothing else processes the click.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, b, this::func_146284_a, 2, 3, 4, 5, 6, 7, 11, 12)) return;
        // A picker click that selects an entry is applied at once and does not reach the
        // superclass.
        if (materials() && textures.click(x, y, b)) { if (textures.picked()) choose(textures.selected()); return; }
        super.func_73864_a(x, y, b);
    }

    @Override protected void func_146286_b(int x, int y, int b) {
        // Releasing the left button ends the drag, sends any unsent slider value and then applies
        // a deferred server verdict.
        if (b == 0) { for (GuiButton control : field_146292_n) if (control instanceof GuiSlider) control.func_146118_a(x, y); sliderDragging = false; if (sliderDirty) apply(); reconcile(); } super.func_146286_b(x, y, b);
    }

    /** Flushes a drag that has not yet reached the two-tick debounce deadline. */
    @Override public void func_146281_b() {
        if (sliderDirty) apply(); super.func_146281_b();
    }

    /**
     * Empty because func_73863_a draws the background before the superclass draws the controls.
     */
    @Override protected void func_146976_a(float f, int x, int y) { }

    /** Draws the dialog, the channel field and any server error below the dialog. */
    @Override
    public void func_73863_a(int x, int y, float f) {
        // The panel is filled with a nearly opaque dark colour.
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xee101012);
        field_146289_q.func_78276_b(I18n.func_135052_a(tile.block().func_149739_a() + ".name"), field_147003_i + 8, field_147009_r + 8, 0xffffff);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f); if (materials()) textures.draw(field_146289_q, x, y); super.func_73863_a(x, y, f);
        DialogOverlay.prepare(); if (channels != null) { field_146289_q.func_78276_b("Receive channels", channelLabelX, channelLabelY, 0xffffff); channels.func_146194_f(); }
        // The error is wrapped to 154 pixels and set 3 pixels below the dialog's bottom edge, with
        // its right side 12 pixels inside the dialog's right edge.
        if (!error.isEmpty()) field_146289_q.func_78279_b(error, field_147003_i + field_146999_f - 166, field_147009_r + field_147000_g + 3, 154, 0xffffaa88);
    }

    @Override
    public boolean func_73868_f() {
        // The game keeps running while the screen is open.
        return false;
    }
}

/*
 * Drives a three-page configuration screen for a port or battery block, editing an immutable
 * ResourcePortSettings value together with a redstone mode and channel list. func_73866_w_
 * rebuilds every button and text field from ResourcePortDialog.controls for the current page, and
 * it runs again on each page switch. Button clicks, right clicks, key presses and housing picks
 * replace the settings and mark them dirty. save() parses both text fields and sends the whole
 * state to the server only when both parse. Pending edits are flushed after a short pause in
 * typing, on escape and on close, and any GUI scale lowered to fit the dialog is restored on
 * close.
 */
package com.evmevel.client;

import com.evmevel.network.MessageTankShape;
import com.evmevel.network.PacketHandler;
import com.evmevel.ports.FluidPortTile;
import com.evmevel.ports.PowerPortTile;
import com.evmevel.ports.ResourcePortContainer;
import com.evmevel.ports.ResourcePortMessage;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.ui.ResourcePortDialog;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;

public final class GuiResourcePort extends GuiMaterialPicker {
    private final ResourcePortContainer container;
    /**
     * Replaced, never mutated, through the with* methods; always holds the last state built here,
     * which may be ahead of what the server has accepted.
     */
    private ResourcePortSettings settings;
    private int mode;
    private int page;
    /**
     * Ticks since the last keystroke in a text field; func_73876_c saves once it reaches 4 while
     * dirty.
     */
    private int quietTicks;
    /**
     * Holds the user's own scale setting while a lowered one is in force; -1 means nothing needs
     * restoring.
     */
    private int previousGuiScale = -1;
    private boolean dirty;
    /**
     * False while func_73866_w_ is rebuilding, so func_146281_b cannot save before both text
     * fields exist.
     */
    private boolean ready;
    /**
     * Starts true for any tile that is not a TileEntityBattery, so only batteries can carry the
     * hexagon shape.
     */
    private boolean batteryBlock;
    private GuiTextField throughput;
    private GuiTextField channels;
    private HousingTextureList textures;
    private boolean battery() { return container.tile instanceof TileEntityBattery; }
    @Override
    protected HousingTextureList materialPicker() { return page == 2 ? textures : null; }

    List<GuiButton> controls() { return field_146292_n; }
    int left() { return field_147003_i; }
    int top() { return field_147009_r; }
    /**
     * Fails if the panel rectangle or any button rectangle has a negative corner or extends past
     * the bounds in field_146294_l and field_146295_m.
     */
    boolean controlsFit() {
        if (field_147003_i < 0 || field_147009_r < 0 || field_147003_i + field_146999_f > field_146294_l
                || field_147009_r + field_147000_g > field_146295_m) {
            return false;
        }
        for (GuiButton button : field_146292_n) {
            if (button.field_146128_h < 0 || button.field_146129_i < 0
                    || button.field_146128_h + button.field_146120_f > field_146294_l
                    || button.field_146129_i + button.field_146121_g > field_146295_m) {
                return false;
            }
        }
        return true;
    }

    public GuiResourcePort(ResourcePortContainer container) {
        super(container);
        this.container = container;
        this.settings = container.tile.settings();
        this.mode = container.tile.redstoneMode();
        this.batteryBlock = !battery() || ((TileEntityBattery) container.tile).isBlockShape();
        this.field_146999_f = 308;
        this.field_147000_g = 280;
    }

    @Override
    public void func_73866_w_() {
        // Text already typed is read back before the fields are recreated, so switching pages or
        // rebuilding keeps unsaved input instead of resetting it from the tile.
        String previousThroughput = throughput == null ? settings.throughputText() : throughput.func_146179_b();
        String previousChannels = channels == null ? ChannelFields.text(container.tile.getRedstoneChannels())
                : channels.func_146179_b();
        field_146999_f = 308;
        field_147000_g = 280;
        // Lower the GUI scale step by step until the dialog fits on screen; restored on close.
        if (field_146294_l < field_146999_f + 12 || field_146295_m < field_147000_g + 12) {
            // Recorded only on the first shrink, so repeated rebuilds cannot overwrite the
            // original with an already lowered value.
            if (previousGuiScale < 0) previousGuiScale = field_146297_k.field_71474_y.field_74335_Z;
            int scale = new ScaledResolution(field_146297_k).func_78325_e();
            ScaledResolution fitted;
            // The do-while always lowers the scale at least once and stops at 1; starting from 3,
            // it tries 2 and, if 308+12 or 280+12 still does not fit, tries 1 and stops.
            do {
                field_146297_k.field_71474_y.field_74335_Z = Math.max(1, --scale);
                fitted = new ScaledResolution(field_146297_k);
            } while ((fitted.func_78326_a() < field_146999_f + 12 || fitted.func_78328_b() < field_147000_g + 12)
                    && scale > 1);
            // The fitted size replaces the current bounds before super.func_73866_w_ positions the
            // panel from them.
            field_146294_l = fitted.func_78326_a();
            field_146295_m = fitted.func_78328_b();
        }
        super.func_73866_w_();
        ready = false;
        field_146292_n.clear();
        Keyboard.enableRepeatEvents(true);
        for (ResourcePortDialog.Control c : ResourcePortDialog.controls(
                field_147003_i, field_147009_r, page, settings, mode, battery(), batteryBlock)) {
            GuiButton b = c.tab
                    ? new DialogTabButton(c.id, c.x, c.y, c.width, c.height, c.label)
                    : new GuiButton(c.id, c.x, c.y, c.width, c.height, c.label);
            b.field_146124_l = c.enabled;
            field_146292_n.add(b);
        }
        // Id 31 returns at once in func_146284_a, so pressing it changes nothing in this class.
        if (page == 1 && battery()) field_146292_n.add(new GuiButton(31,
                field_147003_i + 12, field_147009_r + 178, field_146999_f - 24, 20, "Transmitter"));
        throughput = new GuiTextField(1, field_146289_q, field_147003_i + 12,
                field_147009_r + 158, 284, 18);
        throughput.func_146203_f(19);
        throughput.func_146180_a(previousThroughput);
        throughput.func_146189_e(page == 0);
        channels = new GuiTextField(2, field_146289_q, field_147003_i + 12,
                field_147009_r + 84, 284, 18);
        ChannelFields.configure(channels);
        channels.func_146180_a(previousChannels);
        channels.func_146189_e(page == 1);
        // keepView receives the previous list so the picker's view carries over across rebuilds;
        // on pages 0 and 1 the old list is left untouched.
        if (page == 2) textures = HousingTextureList
                .forHousing(field_147003_i + 12, field_147009_r + 62, ResourcePortDialog.housingWidth(battery()),
                        settings.housingChoice, ResourcePortDialog.housingRows(), battery()
                                ? "evmevel:blocks/imported/power/battery_cell_bank"
                                : "evmevel:blocks/resource_ports/port_hull")
                .keepView(textures).custom(this::chooseHousing);
        labels();
        ready = true;
    }

    /**
     * A housing pick is sent at once rather than waiting for the typing pause.
     */
    private void chooseHousing(int choice) {
        settings = settings.withHousing(choice);
        dirty = true;
        save();
    }
    private String title() {
        return battery() ? "Battery Block" : container.tile instanceof PowerPortTile ? "Power Port"
                : (container.tile instanceof FluidPortTile ? "Fluid Port" : "Matter Port");
    }
    private String unit() { return container.tile instanceof PowerPortTile ? "RF" : (container.tile instanceof FluidPortTile ? "mB" : "items"); }
    /**
     * Only labels are refreshed, matched by id against controls regenerated from the current
     * settings; positions and enabled flags stay as last built.
     */
    private void labels() {
        for (ResourcePortDialog.Control c : ResourcePortDialog.controls(
                field_147003_i, field_147009_r, page, settings, mode, battery(), batteryBlock)) {
            for (GuiButton b : field_146292_n) {
                if (b.field_146127_k == c.id) b.field_146126_j = c.label;
            }
        }
    }
    /**
     * Returns false and sends nothing when either field fails to parse, tinting the bad field
     * 0xff7777; dirty then stays true, so func_73876_c keeps retrying every tick until the input
     * parses.
     */
    private boolean save() {
        Long rate = ResourcePortSettings.parseThroughput(throughput.func_146179_b());
        ChannelList parsedChannels = ChannelFields.parse(channels);
        throughput.func_146193_g(rate == null ? 0xff7777 : 0xe0e0e0);
        channels.func_146193_g(parsedChannels == null ? 0xff7777 : 0xe0e0e0);
        if (rate == null || parsedChannels == null) return false;
        // The parsed rate is folded in while pullInputs and onTexture are kept, so the message
        // carries the typed limit even if it was never sent before.
        settings = settings.withTransfer(rate, settings.pullInputs, settings.onTexture);
        PacketHandler.INSTANCE.sendToServer(
                new ResourcePortMessage(field_147002_h.field_75152_c, settings, mode, parsedChannels));
        dirty = false;
        return true;
    }
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 31) return;
        // Ids 100, 101 and 102 map to pages 0, 1 and 2 and force a full rebuild.
        if (button.field_146127_k == 100 || button.field_146127_k == 101 || button.field_146127_k == 102) {
            page = button.field_146127_k - 100;
            func_73866_w_();
            return;
        }
        // The shape toggle goes out as its own MessageTankShape and does not touch settings or
        // dirty.
        if (button.field_146127_k == 40 && battery()) {
            batteryBlock = !batteryBlock;
            PacketHandler.INSTANCE.sendToServer(
                    new MessageTankShape(field_147002_h.field_75152_c, batteryBlock));
            button.field_146126_j = "Shape: " + (batteryBlock ? "Block" : "Hexagon");
            return;
        }
        // Closing needs a successful save; with an invalid field the screen stays open showing the
        // red text.
        if (button.field_146127_k == 0) {
            if (save()) field_146297_k.field_71439_g.func_71053_j();
            return;
        }
        // Ids 10 to 15 select face 0 to 5 by subtracting 10, so id 13 edits face 3.
        if (button.field_146127_k >= 10 && button.field_146127_k < 16) {
            int side = button.field_146127_k - 10;
            settings = settings.withFace(side,
                    ResourcePortSettings.Face.values()[GuiOptionCycle.next(settings.face(side).ordinal(), 3)]);
        } else if (button.field_146127_k == 20) {
            settings = settings.withTransfer(settings.throughput, !settings.pullInputs, settings.onTexture);
        } else if (button.field_146127_k == 21) settings = settings.withTransfer(settings.throughput, settings.pullInputs,
                ResourcePortSettings.OnTexture.values()[GuiOptionCycle.next(settings.onTexture.ordinal(), 3)]);
        else if (button.field_146127_k == 30) mode = GuiOptionCycle.next(mode, 3);
        // Reached by every id not handled above, including unknown ones, which then only trigger a
        // resend.
        dirty = true;
        save();
        labels();
    }
    @Override
    public void func_73876_c() { super.func_73876_c(); throughput.func_146178_a(); channels.func_146178_a(); if (dirty && ++quietTicks >= 4) save(); }
    @Override
    protected void func_73869_a(char key, int code) throws IOException {
        // On page 2 the picker search sees keys first; on pages 0 and 1 only the visible text
        // field is offered the key.
        if (page == 2 && textures != null && textures.searchKey(key, code)) return;
        if (page != 2 && (page == 0 ? throughput : channels).func_146201_a(key, code)) {
            dirty = true;
            quietTicks = 0;
            return;
        }
        // Flushed before super handles escape, so a successful save clears dirty and func_146281_b
        // does not send again.
        if (code == Keyboard.KEY_ESCAPE && dirty) save();
        super.func_73869_a(key, code);
    }
    @Override
    protected void func_73864_a(int x, int y, int button) throws IOException {
        // Right clicks on the listed cycling ids are routed through func_146284_a, and such a
        // click ends handling here.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, button,
                this::func_146284_a, 10, 11, 12, 13, 14, 15, 20, 21, 30, 40)) return;
        if (page == 2 && textures != null) {
            int before = textures.selected();
            if (textures.click(x, y, button)) {
                // Only a changed selection is sent, so clicking the already chosen housing causes
                // no message.
                if (before != textures.selected()) {
                    chooseHousing(textures.selected());
                }
                return;
            }
        } else (page == 0 ? throughput : channels).func_146192_a(x, y, button);
        super.func_73864_a(x, y, button);
    }
    @Override
    public void func_146281_b() { if (ready && dirty) save(); Keyboard.enableRepeatEvents(false); super.func_146281_b(); if (previousGuiScale >= 0) { field_146297_k.field_71474_y.field_74335_Z = previousGuiScale; previousGuiScale = -1; } }
    @Override protected void func_146976_a(float partial, int x, int y) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f,
                field_147009_r + field_147000_g, 0xff19232c);
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f,
                field_147009_r + 28, 0xff304858);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f, 28);
        if (page == 2 && textures != null) textures.draw(field_146289_q, x, y);
    }

    /**
     * Coordinates here are relative to the panel, unlike those in func_146976_a.
     */
    @Override protected void func_146979_b(int x, int y) {
        field_146289_q.func_78276_b(title(), 12, 10, 0xffffff);
        if (page == 0) field_146289_q.func_78276_b("Shared output limit (blank for unlimited)", 12, 145, 0xd5e0e8);
        else if (page == 2 && battery()) {
            // With the 308 width set earlier, the charge block starts at 162; the fill width is
            // 308-21-162 = 125 pixels, so a stored value of 50000 fills int(125*0.5) = 62.
            int left = field_146999_f / 2 + 8;
            int top = 68;
            int stored = container.batteryValues[0];
            field_146289_q.func_78276_b("Charge", left, top, 0xd5e0e8);
            field_146289_q.func_78276_b(stored + " / 100000 RF", left, top + 18, 0xc9d9e2);
            func_73734_a(left, top + 42, field_146999_f -
                    12, top + 57, 0xff14241a);
            int width = field_146999_f - 21 - left;
            // The ratio is clamped to 0..1, so values above 100000 or below 0 cannot draw past the
            // bar.
            func_73734_a(left + 1, top + 43, left + 1 + (int) (width * Math.max(0D, Math.min(1D,
                    stored / 100000D))), top + 56, 0xff62ed82);
        } else if (page == 1) {
            field_146289_q.func_78276_b("Receive channels", 12, 70, 0xd5e0e8);
            field_146289_q.func_78279_b("Redstone gates incoming and outgoing transfers. Empty channels use adjacent redstone.",
                    12, 150, field_146999_f - 24, 0xc9d9e2);
        }
    }
    @Override public void func_73863_a(int x, int y, float partial) {
        func_146276_q_(); super.func_73863_a(x, y, partial); GlStateManager.func_179140_f(); GlStateManager.func_179097_i();
        throughput.func_146194_f(); channels.func_146194_f();
        // The placeholder appears only when the field is empty and func_146206_l returns false.
        if (page == 0 && throughput.func_146179_b().isEmpty() && !throughput.func_146206_l())
            field_146289_q.func_78276_b("Unlimited", field_147003_i + 16, field_147009_r + 163, 0x8294a4);
        // The unit text is right-aligned 16 pixels inside the panel edge by subtracting its
        // measured width.
        if (page == 0) field_146289_q.func_78276_b(unit() + "/tick",
                field_147003_i + field_146999_f - 16 - field_146289_q.func_78256_a(unit() + "/tick"),
                field_147009_r + 163, 0x8294a4); }
    @Override public boolean func_73868_f() { return false; }
}

/*
 * Client screen for a turntable controller tile. It copies the tile's settings into local fields
 * and builds sliders, mode buttons and four channel text fields across two pages. Every change
 * goes to the server as an NBT tag in a MessageTurntableSettings. Slider callbacks and button
 * clicks update the local copy and call apply, which checks the channel text with
 * ChannelList.parse before sending op 0. Buttons 7 and 8 send ops 3 and 2, and the angle slider
 * sends op 4. Each tick reads direction, enabled states and the live angle back from the tile, and
 * a page switch rebuilds every widget.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerTurntable;
import com.evmevel.network.MessageTurntableSettings;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.TurntableDialog;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.client.config.GuiSlider;

import org.lwjgl.input.Keyboard;

public final class GuiTurntable extends GuiContainer {
    private final TileEntityTurntableController tile;
    /**
     * Indexes 0 to 3 hold scan, rotation, direction and restore channels; the fields stay null
     * until the first init and persist across rebuilds, so typed text survives a page change.
     */
    private final GuiTextField[] fields = new GuiTextField[4];
    private int scanMode;
    private int rotationMode;
    private int page;
    private boolean clockwise;
    /**
     * Last tile direction seen; clockwise is overwritten from the tile only when the tile's value
     * differs from this, so a local toggle is not undone every tick while waiting for the server.
     */
    private boolean observedClockwise;
    private GuiSlider heightSlider, angleSlider, rpmSlider, autoSnapSlider;
    /**
     * requestedAngle starts at -1 so the first slider move always differs; pendingTicks counts
     * down the 40-tick window in which the angle slider is not resynced from the tile.
     */
    private int scanHeight, requestedAngle = -1, pendingTicks;
    /**
     * Set while the tick code moves the angle slider, so its callback does not take the resync for
     * a user request and send it back.
     */
    private boolean syncingAngle;
    private double speed, snapTolerance;
    private String error = "";

    public GuiTurntable(ContainerTurntable c) {
        super(c);
        tile = c.tile;
        scanMode = tile.scanMode;
        rotationMode = tile.rotationMode;
        clockwise = observedClockwise = tile.clockwise;
        scanHeight = tile.height;
        speed = tile.rpm;
        snapTolerance = tile.autoSnapTolerance;
    }

    @Override
    public void func_73866_w_() {
        // The size depends on the screen size and must be set before super's init, which positions
        // the dialog from it.
        field_146999_f = TurntableDialog.width(field_146294_l);
        field_147000_g = TurntableDialog.height(field_146295_m);
        super.func_73866_w_();
        Keyboard.enableRepeatEvents(true);
        // Clearing the list first lets this method run again on every page switch without
        // duplicating widgets.
        field_146292_n.clear();
        int x = field_147003_i, y = field_147009_r;
        DialogControl c = TurntableDialog.slider(x, y, field_146999_f, 10, "Height: ", tile.captureId == null);
        heightSlider = ForgeDialogWidgets.slider(c, 1, 16, scanHeight, c.label, s -> {
            if (s != scanHeight) {
                scanHeight = s;
                apply();
            }
        });
        field_146292_n.add(heightSlider);
        c = TurntableDialog.slider(x, y, field_146999_f, 12, "RPM: ", true);
        // Steps 1 to 20 are half-RPM units: step 7 gives speed 3.5, and Math.round(3.5 * 2) maps
        // it back to step 7.
        rpmSlider = ForgeDialogWidgets.slider(c, 1, 20, (int) Math.round(speed * 2), c.label, s -> {
            double value = s / 2.0;
            rpmSlider.field_146126_j = TurntableDialog.rpm(s);
            if (speed != value) {
                speed = value;
                apply();
            }
        });
        // The callback writes the label only when the slider moves, so the initial label is set
        // here.
        rpmSlider.field_146126_j = TurntableDialog.rpm((int) Math.round(speed * 2));
        field_146292_n.add(rpmSlider);
        // Each field keeps its current text if it already exists; otherwise it starts from the
        // tile's channel list.
        field(0, tile.scanChannels.toString());
        field(1, tile.rotationChannels.toString());
        field(2, tile.directionChannels.toString());
        field(3, tile.restoreChannels.toString());
        field_146292_n.add(RedstoneActivationButton.from(ForgeDialogWidgets.button(TurntableDialog.mode(x, y, 0, scanMode)),
                TurntableDialog.bankLabel(0), scanMode));
        field_146292_n.add(RedstoneActivationButton.from(ForgeDialogWidgets.button(TurntableDialog.mode(x, y, 1, rotationMode)),
                TurntableDialog.bankLabel(1), rotationMode));
        field_146292_n.add(ForgeDialogWidgets.button(TurntableDialog.direction(x, y, clockwise, false)));
        // The angle slider is usable only while the tile has a display and is not running; the
        // tick re-checks the same condition.
        c = TurntableDialog.slider(x, y, field_146999_f, 11, "Angle: ", tile.display() != null && !tile.running());
        angleSlider = new GuiSlider(c.id, c.x, c.y, c.width, c.height, c.label,
                " degrees", 0, 360, tile.angle(1), false, true, s -> {
                    if (syncingAngle)
                        return;
                    int angle = s.getValueInt();
                    // Snapping the slider to the integer just read keeps it on whole degrees.
                    s.setValue(angle);
                    // The same angle is resent only after the pending window has run out, so
                    // repeated callbacks with an unchanged value do not flood the server.
                    if (angle != requestedAngle || pendingTicks <= 0) {
                        requestedAngle = angle;
                        pendingTicks = 40;
                        NBTTagCompound tag = new NBTTagCompound();
                        tag.func_74780_a("Angle", angle);
                        send(4, tag);
                    }
                });
        angleSlider.field_146124_l = c.enabled;
        field_146292_n.add(angleSlider);
        c = TurntableDialog.slider(x, y, field_146999_f, 13, "Auto-snap: ", true);
        // Steps 0 to 50 are tenths: step 25 gives a tolerance of 2.5.
        autoSnapSlider = ForgeDialogWidgets.slider(c, 0, 50, (int) Math.round(snapTolerance * 10), c.label, s -> {
            double value = s / 10.0;
            autoSnapSlider.field_146126_j = TurntableDialog.snap(s);
            if (snapTolerance != value) {
                snapTolerance = value;
                apply();
            }
        });
        autoSnapSlider.field_146126_j = TurntableDialog.snap((int) Math.round(snapTolerance * 10));
        field_146292_n.add(autoSnapSlider);
        for (int id = 7; id <= 9; id++)
            field_146292_n.add(ForgeDialogWidgets.button(
                    TurntableDialog.action(x, y, field_146999_f, field_147000_g, id, true)));
        // Labels are set after all buttons exist because labels() finds them by id in the list.
        labels();
        field_146292_n.add(ForgeDialogWidgets.button(TurntableDialog.tab(x, y, 0, page)));
        field_146292_n.add(ForgeDialogWidgets.button(TurntableDialog.tab(x, y, 1, page)));
        // Ids 2 and 3 show only on page 1; id 4 and slider ids 10 to 13 show only on page 0; any
        // other id keeps its state from creation.
        for (GuiButton b : field_146292_n) {
            if (b.field_146127_k == 2 || b.field_146127_k == 3)
                b.field_146125_m = page == 1;
            else if (b.field_146127_k == 4 || (b.field_146127_k >= 10 && b.field_146127_k <= 13))
                b.field_146125_m = page == 0;
        }
    }

    private void field(int id, String fallback) {
        String text = fields[id] == null ? fallback : fields[id].func_146179_b();
        // The field is recreated on each init because its position comes from the current dialog
        // left and top.
        fields[id] = ForgeDialogWidgets.field(TurntableDialog.bank(field_147003_i, field_147009_r, field_146999_f, id, text),
                field_146289_q, 768);
    }

    private void labels() {
        for (GuiButton b : field_146292_n)
            switch (b.field_146127_k) {
                case 2:
                    ((RedstoneActivationButton) b).setMode(scanMode);
                    break;
                case 3:
                    ((RedstoneActivationButton) b).setMode(rotationMode);
                    break;
                case 4:
                    b.field_146126_j = TurntableDialog.directionLabel(clockwise);
                    break;
            }
    }

    /**
     * Returns null silently while any field is missing, or with a message when any channel text
     * fails to parse; the message stays until a later successful send clears it.
     */
    private NBTTagCompound values() {
        for (GuiTextField f : fields)
            if (f == null)
                return null;
        for (GuiTextField f : fields)
            if (ChannelList.parse(f.func_146179_b()) == null) {
                error = "Use comma-separated channel numbers";
                return null;
            }
        NBTTagCompound t = new NBTTagCompound();
        t.func_74768_a("Height", scanHeight);
        t.func_74780_a("RPM", speed);
        t.func_74780_a("AutoSnapTolerance", snapTolerance);
        // Axis and Reverse are always sent as 0 and false.
        t.func_74768_a("Axis", 0);
        t.func_74757_a("Reverse", false);
        t.func_74757_a("Clockwise", clockwise);
        t.func_74768_a("ScanMode", scanMode);
        t.func_74768_a("RotationMode", rotationMode);
        t.func_74778_a("ScanChannels", fields[0].func_146179_b());
        t.func_74778_a("RotationChannels", fields[1].func_146179_b());
        t.func_74778_a("DirectionChannels", fields[2].func_146179_b());
        t.func_74778_a("RestoreChannels", fields[3].func_146179_b());
        return t;
    }

    private void send(int op, NBTTagCompound t) {
        PacketHandler.INSTANCE.sendToServer(
                new MessageTurntableSettings(field_147002_h.field_75152_c, op, t));
    }

    private void apply() {
        // Until init has created the last channel field, changes stay local and nothing is sent.
        if (fields[3] == null)
            return;
        NBTTagCompound v = values();
        if (v != null) {
            error = "";
            send(0, v);
        }
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // Pending settings are sent before the page changes, then the whole screen is rebuilt so
        // visibility matches the new page.
        if (b.field_146127_k == 90 || b.field_146127_k == 91) {
            apply();
            page = b.field_146127_k - 90;
            func_73866_w_();
        } else
            switch (b.field_146127_k) {
                case 2:
                    // Cycles the scan mode through three values before sending and relabelling.
                    scanMode = GuiOptionCycle.next(scanMode, 3);
                    apply();
                    labels();
                    break;
                case 3:
                    // Alternates between 1 and 2; any other starting value becomes 1.
                    rotationMode = rotationMode == 1 ? 2 : 1;
                    apply();
                    labels();
                    break;
                case 4:
                    clockwise = !clockwise;
                    apply();
                    labels();
                    break;
                case 7:
                    // Sends the full settings as op 3 instead of 0; invalid channel text blocks it
                    // just as it blocks apply.
                    NBTTagCompound v = values();
                    if (v != null) {
                        error = "";
                        send(3, v);
                    }
                    break;
                case 8:
                    send(2, new NBTTagCompound());
                    break;
                case 9:
                    field_146297_k.field_71439_g.func_71053_j();
                    break;
                // Slider ids need nothing here because their callbacks already handle changes.
                case 10:
                case 11:
                case 12:
                case 13:
                    break;
            }
    }

    @Override
    protected void func_146976_a(float t, int mx, int my) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g,
                TurntableDialog.SHELL.body);
    }

    private String statusText() {
        // Priority: this screen's validation error, then the tile's last error, then the tile's
        // message.
        return !error.isEmpty() ? error : !tile.lastError.isEmpty() ? tile.lastError : tile.message;
    }

    @Override
    protected void func_146979_b(int mx, int my) {
        // Foreground drawing uses dialog-local coordinates, unlike the mouse tests in the draw
        // method, which add the dialog's left and top.
        field_146289_q.func_78276_b("Turntable Controller", TurntableDialog.SHELL.titleX,
                TurntableDialog.SHELL.titleY, 0xFFFFFF);
        DialogHeader.logo(0, 0, field_146999_f, TurntableDialog.SHELL.logoHeaderHeight);
        if (page == 1)
            for (int i = 2; i < 4; i++)
                field_146289_q.func_78276_b(TurntableDialog.bankLabel(i), 12,
                        TurntableDialog.bankLabelY(i), 0xCDD7E4);
        int top = TurntableDialog.statusTop(page), bottom = TurntableDialog.statusBottom(page, field_147000_g);
        func_73734_a(10, top, field_146999_f - 10, bottom, 0xFF101722);
        List<String> lines = field_146289_q.func_78271_c("Status: " + statusText(), field_146999_f - 28);
        // Draws as many wrapped lines as fit, at least one: a 30-pixel box with 9-pixel lines
        // holds 3.
        int count = Math.min(lines.size(), Math.max(1, (bottom - top) / field_146289_q.field_78288_b));
        for (int i = 0; i < count; i++)
            field_146289_q.func_78276_b(lines.get(i), 14, top + i * field_146289_q.field_78288_b,
                    error.isEmpty() && tile.lastError.isEmpty() ? 0xCDD7E4 : 0xFF8888);
    }

    @Override
    public void func_73863_a(int mx, int my, float t) {
        func_146276_q_();
        super.func_73863_a(mx, my, t);
        DialogOverlay.prepare();
        // Channel fields exist on both pages but are drawn only on page 1.
        if (page == 1)
            for (GuiTextField f : fields)
                f.func_146194_f();
        func_191948_b(mx, my);
        // Hovering button 8 shows a tooltip built from the tile's current angle.
        for (GuiButton b : field_146292_n)
            if (b.field_146127_k == 8 && mx >= b.field_146128_h && mx < b.field_146128_h + b.field_146120_f
                    && my >= b.field_146129_i && my < b.field_146129_i + b.field_146121_g)
                func_146283_a(Collections.singletonList(
                        TurntableDialog.restore(tile.angle(1))), mx, my);
        // Hovering the status box shows the whole status, since the box may cut lines off; the
        // wrap width is at most 320 and shrinks on narrow screens.
        if (mx >= field_147003_i + 10 && mx < field_147003_i + field_146999_f - 10
                && my >= field_147009_r + TurntableDialog.statusTop(page)
                && my < field_147009_r + TurntableDialog.statusBottom(page, field_147000_g))
            func_146283_a(field_146289_q.func_78271_c(
                    statusText(), Math.min(320, field_146294_l - 30)), mx, my);
    }

    @Override
    protected void func_73864_a(int mx, int my, int b) throws IOException {
        // Right clicks on ids 2, 3 and 4 go to the action handler; once that reports the click
        // handled, nothing else sees it.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, mx, my, b, this::func_146284_a, 2, 3, 4))
            return;
        super.func_73864_a(mx, my, b);
        if (page == 1)
            for (GuiTextField f : fields)
                f.func_146192_a(mx, my, b);
    }

    @Override
    protected void func_73869_a(char c, int k) throws IOException {
        if (page == 1)
            for (GuiTextField f : fields)
                if (f.func_146201_a(c, k)) {
                    // A key taken by a field is applied at once and not passed to super, which
                    // would otherwise also act on it.
                    apply();
                    return;
                }
        super.func_73869_a(c, k);
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // Follows the tile only when its direction actually changes.
        if (tile.clockwise != observedClockwise) {
            observedClockwise = tile.clockwise;
            clockwise = observedClockwise;
        }
        heightSlider.field_146124_l = tile.captureId == null;
        angleSlider.field_146124_l = tile.display() != null && !tile.running();
        // Decrements before checking, so the last tick of the window skips the test and simply
        // ends it.
        if (pendingTicks > 0 && --pendingTicks > 0) {
            // shortest angular distance between the current and the requested heading
            double delta = Math.abs(((tile.angle(1) - requestedAngle + 540.0) % 360.0) - 180.0);
            // The wait ends early once within 0.6 degrees, or when the tile starts running or
            // reports an error.
            if (delta < 0.6 || tile.running() || !tile.lastError.isEmpty())
                pendingTicks = 0;
        }
        // Resyncs only while the user is not dragging and no request is pending, so the slider
        // does not jump back mid-move.
        if (!angleSlider.dragging && pendingTicks == 0) {
            syncingAngle = true;
            try {
                angleSlider.setValue(tile.angle(1));
                angleSlider.updateSlider();
            } finally {
                syncingAngle = false;
            }
        }
        labels();
        for (GuiTextField f : fields)
            f.func_146178_a();
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    public boolean func_73868_f() {
        // Keeps the game running while the screen is open.
        return false;
    }
}

/*
 * Client screen for a wireless redstone tile, laid out by WirelessDialog over two pages. A channel
 * text field is shown only on page 1, and only for receivers. It keeps local copies of analog
 * mode, on and off levels and port face, and save parses the channel text and sends everything in
 * one MessageWirelessRedstone. Button clicks save at once and rebuild the screen, while slider
 * moves only mark it dirty, so the tick sends at most one save per tick. Closing saves once more
 * if the screen was fully built.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerWirelessRedstone;
import com.evmevel.network.MessageWirelessRedstone;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityWirelessRedstone;
import com.evmevel.ui.WirelessDialog;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.fml.client.config.GuiSlider;

import org.lwjgl.input.Keyboard;

public final class GuiWirelessRedstone extends GuiContainer {
    private final TileEntityWirelessRedstone tile;
    private GuiTextField channels;
    /**
     * ready is false while widgets are being built so slider callbacks fired then do not mark the
     * screen dirty; dirty asks the next tick to save.
     */
    private boolean analog, ready, dirty;
    private int page, on, off, face;

    public GuiWirelessRedstone(ContainerWirelessRedstone c) {
        super(c);
        tile = c.tile;
        analog = tile.analog();
        on = tile.onLevel();
        off = tile.offLevel();
        // The face is kept as the port's numeric index and cycled through WirelessDialog.faces()
        // values.
        face = tile.port().func_176745_a();
        // Provisional size; init replaces it with the layout's size.
        field_146999_f = 280;
        field_147000_g = tile.transmitter() ? 160 : 224;
    }

    @Override
    public void func_73866_w_() {
        // Keeps typed text across rebuilds, reading the tile only the first time.
        String text = channels == null
                ? ChannelFields.text(tile.getRedstoneChannels())
                : channels.func_146179_b();
        WirelessDialog.Layout l = new WirelessDialog.Layout(field_146294_l, field_146295_m, tile.transmitter());
        field_146999_f = l.width;
        field_147000_g = l.height;
        super.func_73866_w_();
        ready = false;
        field_146292_n.clear();
        Keyboard.enableRepeatEvents(true);
        channels = new GuiTextField(0, field_146289_q, field_147003_i + 12, field_147009_r + 72, l.fieldWidth, 18);
        ChannelFields.configure(channels);
        channels.func_146180_a(text);
        // Visible only on page 1 for receivers, and never focused after a rebuild.
        channels.func_146189_e(page == 1 && !tile.transmitter());
        channels.func_146195_b(false);
        for (WirelessDialog.Control control : l.controls(page, face, analog, on, off)) {
            GuiButton button;
            if (control.tab)
                button = new DialogTabButton(control.id, control.x, control.y, control.width,
                        control.height, control.label);
            else if (control.id == 3 || control.id == 4) {
                boolean onControl = control.id == 3;
                button = new GuiSlider(control.id, control.x, control.y, control.width,
                        control.height, onControl ? "On level: " : "Off level: ", "", 0, 15,
                        onControl ? on : off, false, true, s -> {
                    if (onControl)
                        on = s.getValueInt();
                    else
                        off = s.getValueInt();
                    if (ready)
                        dirty = true;
                });
            } else
                button = new GuiButton(control.id, control.x, control.y, control.width,
                        control.height, control.label);
            button.field_146124_l = control.enabled;
            field_146292_n.add(button);
        }
        ready = true;
    }

    private void save() {
        ChannelList parsed = ChannelFields.parse(channels);
        // Invalid text turns red and nothing is sent; dirty stays set, so each tick retries until
        // the text parses.
        channels.func_146193_g(parsed == null ? 0xFF7777 : 0xE0E0E0);
        if (parsed == null)
            return;
        PacketHandler.INSTANCE.sendToServer(new MessageWirelessRedstone(field_147002_h.field_75152_c,
                parsed.toString(), analog, on, off, face));
        dirty = false;
    }

    @Override
    public void func_73876_c() {
        channels.func_146178_a();
        if (dirty)
            save();
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // Tabs change the page without saving, then fall through to the rebuild.
        if (b.field_146127_k == 100 || b.field_146127_k == 101) {
            page = b.field_146127_k - 100;
        } else if (b instanceof GuiSlider)
            return;
        else if (b.field_146127_k == 90) {
            save();
            return;
        } else if (b.field_146127_k == 5) {
            save();
            field_146297_k.field_71439_g.func_71053_j();
            return;
        } else {
            // Id 1 toggles analog and id 2 cycles the face; any other id still saves and rebuilds,
            // so labels and enabled states follow the new values.
            if (b.field_146127_k == 1)
                analog = !analog;
            else if (b.field_146127_k == 2)
                face = GuiOptionCycle.next(face, WirelessDialog.faces());
            save();
        }
        func_73866_w_();
    }

    @Override
    protected void func_73864_a(int mx, int my, int b) throws IOException {
        // Right clicks on ids 1 and 2 go to the action handler; when handled, the click stops
        // here.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, mx, my, b, this::func_146284_a, 1, 2))
            return;
        if (page == 1 && !tile.transmitter())
            channels.func_146192_a(mx, my, b);
        super.func_73864_a(mx, my, b);
    }

    @Override
    protected void func_73869_a(char c, int k) throws IOException {
        if (page == 1 && !tile.transmitter() && channels.func_146201_a(c, k))
            save();
        else
            super.func_73869_a(c, k);
    }

    @Override
    public void func_146281_b() {
        // Saves only after init has finished, since the channel field exists only from then.
        if (ready)
            save();
        Keyboard.enableRepeatEvents(false);
        super.func_146281_b();
    }

    @Override
    protected void func_146976_a(float t, int x, int y) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g,
                0xFF19232C);
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + 28, 0xFF304858);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f, 28);
    }

    @Override
    protected void func_146979_b(int x, int y) {
        field_146289_q.func_78276_b(WirelessDialog.title(tile.transmitter()), 12, 10, 0xFFFFFF);
        if (page == 1 && !tile.transmitter())
            field_146289_q.func_78276_b("Receive channels", 12, 60, 0xFFFFFF);
        if (page == 1 && !tile.transmitter() && analog)
            field_146289_q.func_78276_b("On level follows received signal", 12, 180, 0xC9D9E2);
    }

    @Override
    public void func_73863_a(int x, int y, float t) {
        func_146276_q_();
        super.func_73863_a(x, y, t);
        // Changes GL state through GlStateManager, then draws the channel field last, over
        // everything super drew.
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        channels.func_146194_f();
    }

    @Override
    public boolean func_73868_f() {
        // Keeps the game running while the screen is open.
        return false;
    }
}

/*
 * A container screen lets the player edit channel lists for the seat's three movement modes and
 * pushes valid edits once typing pauses. Each tick joins the three field texts and compares them
 * with the last seen text. A change restarts a six-tick countdown, and when it runs out apply
 * parses the fields, sends them through an injected sender or a network message, and writes them
 * into the seat. Closing by button or key sets a flag, applies once more and closes unless the
 * busy check reports pending work, in which case every later tick retries.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerRedstoneChannel;
import com.evmevel.network.MessagePilotModes;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityPilotSeat;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;

/** Text-entry channels for the controller's movement modes. */
public final class GuiPilotModes extends GuiContainer {
    private final TileEntityPilotSeat seat;
    private final GuiTextField[] fields = new GuiTextField[3];
    private final Function<ChannelList[], Boolean> sender;
    private final BooleanSupplier busy;
    private final Runnable close;
    /**
     * observed is the joined raw text last seen by the tick; sent is the joined parsed values last
     * delivered, seeded from the seat so unchanged values are never resent.
     */
    private String observed, sent;
    /**
     * Ticks left before an apply; at 0 apply runs every tick and returns early when nothing
     * changed.
     */
    private int delay;
    private boolean closing;

    public GuiPilotModes(TileEntityPilotSeat s) {
        this(s, null, null, null);
    }

    /**
     * Null sender, busy or close fall back to a server packet, no waiting, and closing the
     * player's screen.
     */
    GuiPilotModes(TileEntityPilotSeat s, Function<ChannelList[], Boolean> sender, BooleanSupplier busy,
            Runnable close) {
        super(new ContainerRedstoneChannel(s));
        seat = s;
        this.sender = sender;
        this.busy = busy;
        this.close = close;
        sent = s.modeChannels(0) + "|" + s.modeChannels(1) + "|" + s.modeChannels(2);
    }

    @Override
    public void func_73866_w_() {
        // Fields are rebuilt on every init, so typed text is carried over; on the first init they
        // are null and the seat's values are used.
        String[] draft = new String[3];
        for (int i = 0; i < 3; i++) {
            draft[i] = fields[i] == null ? seat.modeChannels(i).toString() : fields[i].func_146179_b();
        }
        // Width is capped at 280 but leaves 8 px margins on narrow screens, e.g. a screen width of
        // 200 gives 184.
        field_146999_f = Math.min(280, field_146294_l - 16);
        field_147000_g = 186;
        super.func_73866_w_();
        field_146292_n.clear();
        for (int i = 0; i < 3; i++) {
            // Rows sit 29 px apart; field width is the panel width minus 102, so 280 gives 178.
            fields[i] = new GuiTextField(i, field_146289_q, field_147003_i + 88, field_147009_r + 40 + i * 29,
                    field_146999_f - 102, 18);
            ChannelFields.configure(fields[i]);
            fields[i].func_146180_a(draft[i]);
        }
        field_146292_n.add(new GuiButton(4, field_147003_i + (field_146999_f - 200) / 2, field_147009_r + 158, 200,
            20, "Close"));
        Keyboard.enableRepeatEvents(true);
        // Baseline, so the first tick does not treat the initial text as an edit.
        observed = textKey();
    }

    private String textKey() {
        return fields[0].func_146179_b() + "|" + fields[1].func_146179_b() + "|" + fields[2].func_146179_b();
    }

    private void apply() {
        ChannelList[] values = new ChannelList[3];
        for (int i = 0; i < 3; i++) {
            values[i] = ChannelFields.parse(fields[i]);
            // One unparsable field cancels the whole update; nothing is sent until all three
            // parse.
            if (values[i] == null) {
                return;
            }
        }
        String key = values[0] + "|" + values[1] + "|" + values[2];
        // The key is built from parsed values, so edits that parse to the same strings are not
        // resent.
        if (key.equals(sent)) {
            return;
        }
        if (sender != null) {
            // A false result leaves sent unchanged so a later apply retries.
            if (!sender.apply(values)) {
                return;
            }
        } else {
            PacketHandler.INSTANCE.sendToServer(new MessagePilotModes(seat.func_174877_v(), values));
        }
        sent = key;
        for (int i = 0; i < 3; i++) {
            seat.setModeChannels(i, values[i]);
        }
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        for (GuiTextField f : fields) {
            f.func_146178_a();
        }
        String current = textKey();
        // The tick that sees a change counts 6 down to 5, the next five ticks reach 0, and apply
        // runs on the sixth tick after the last change.
        if (!current.equals(observed)) {
            observed = current;
            delay = 6;
        }
        if (delay > 0) {
            delay--;
        } else {
            apply();
        }
        // While busy reports true the screen stays open and this re-applies and re-checks each
        // tick.
        if (closing) {
            apply();
            if (busy == null || !busy.getAsBoolean()) {
                if (close != null) {
                    close.run();
                } else {
                    field_146297_k.field_71439_g.func_71053_j();
                }
            }
        }
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        closing = true;
        apply();
        if (busy == null || !busy.getAsBoolean()) {
            if (close != null) {
                close.run();
            } else {
                field_146297_k.field_71439_g.func_71053_j();
            }
        }
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // Escape (code 1) or the bound key goes through the Close button path so pending edits are
        // applied before closing.
        if (key == 1 || key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()) {
            func_146284_a(new GuiButton(4, 0, 0, "Close"));
            return;
        }
        boolean used = false;
        for (GuiTextField f : fields) {
            // Every field is offered the key; the parent sees it only if no field consumed it.
            used |= f.func_146201_a(c, key);
        }
        if (!used) {
            super.func_73869_a(c, key);
        }
    }

    @Override
    protected void func_73864_a(int x, int y, int b) throws IOException {
        super.func_73864_a(x, y, b);
        for (GuiTextField f : fields) {
            f.func_146192_a(x, y, b);
        }
    }

    @Override
    public void func_146281_b() {
        // Flushes edits still waiting on the countdown; the null check covers a close before any
        // init.
        if (fields[0] != null) {
            apply();
        }
        super.func_146281_b();
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    protected void func_146976_a(float partial, int x, int y) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f,
                field_147009_r + field_147000_g, 0xFF17212B);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f);
    }

    @Override
    protected void func_146979_b(int x, int y) {
        field_146289_q.func_78276_b("Vehicle Controller: mode channels", 14, 12, 0xFFFFFF);
        String[] names = {"Block / Park", "Taxi", "Hover"};
        for (int i = 0; i < 3; i++) {
            field_146289_q.func_78276_b(names[i], 14, 45 + i * 29, 0xDAE8F0);
        }
        field_146289_q.func_78276_b("0 = unassigned; rising power selects mode", 14, 132, 0xAABBCC);
        field_146289_q.func_78276_b("Valid changes apply automatically", 14, 144, 0xAABBCC);
    }

    @Override
    public void func_73863_a(int x, int y, float partial) {
        func_146276_q_();
        super.func_73863_a(x, y, partial);
        // Lighting is turned off and the fields are drawn after the container so they appear on
        // top.
        GlStateManager.func_179140_f();
        for (GuiTextField f : fields) {
            f.func_146194_f();
        }
    }
}

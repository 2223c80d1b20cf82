/*
 * Edits a coupler's receive channels, polarity and articulation on the client and pushes them to
 * the server through MessageCoupler, keyed by the open container's window id. Polarity and
 * articulation are local copies taken from the CouplerControl at construction, and the channel
 * text lives in the text field. save() combines them and sends only when the text parses as a
 * ChannelList. The toggle buttons, the done button, each key the field accepts and closing the
 * screen all call save().
 */
package com.evmevel.client;

import com.evmevel.coupler.ContainerCoupler;
import com.evmevel.coupler.CouplerControl;
import com.evmevel.coupler.MessageCoupler;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.CouplerDialog;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;

/** Configuration screen for a vehicle coupler: receive channels, polarity and articulation. */
public final class GuiCoupler extends GuiContainer {

    private final CouplerControl tile;
    private GuiTextField channels;
    private boolean inverted;
    private boolean articulation;

    public GuiCoupler(ContainerCoupler container) {
        super(container);
        this.tile = container.control;
        this.inverted = tile.inverted();
        this.articulation = tile.articulation();
        this.field_146999_f = 260;
        this.field_147000_g = 218;
    }

    @Override
    public void func_73866_w_() {
        // The field is recreated on every setup, so its current text is read first. The first
        // setup seeds it from the control's channels, and later rebuilds after a toggle keep
        // whatever the user has typed.
        String current = channels == null ? ChannelFields.text(tile.getRedstoneChannels()) : channels.func_146179_b();
        super.func_73866_w_();
        // Key repeat stays on while the screen is open so held keys repeat in the text field, and
        // it is switched off again in the close handler.
        Keyboard.enableRepeatEvents(true);
        channels = ForgeDialogWidgets.field(CouplerDialog.channels(field_147003_i, field_147009_r, current), field_146289_q, 0x300);
        field_146292_n.clear();
        field_146292_n.add(ForgeDialogWidgets.button(CouplerDialog.tab(field_147003_i, field_147009_r)));
        field_146292_n.add(ForgeDialogWidgets.button(CouplerDialog.polarity(field_147003_i, field_147009_r, inverted)));
        field_146292_n.add(ForgeDialogWidgets.button(CouplerDialog.joint(field_147003_i, field_147009_r, articulation, false)));
        field_146292_n.add(ForgeDialogWidgets.button(CouplerDialog.done(field_147003_i, field_147009_r)));
    }

    /** Sends the current settings when the channel list parses; otherwise marks the field red. */
    private void save() {
        ChannelList list = ChannelList.parse(channels.func_146179_b());
        channels.func_146193_g(list == null ? 0xFF7777 : 0xE0E0E0);
        if (list != null) {
            // The parsed list is sent as its own toString() form rather than the raw field text.
            PacketHandler.INSTANCE.sendToServer(new MessageCoupler(field_147002_h.field_75152_c, list.toString(), inverted, articulation));
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Toggles save before rebuilding so the server gets the new flag at once, and the rebuild
        // redraws the button labels from the flipped local value.
        if (button.field_146127_k == 1) { inverted = !inverted; save(); func_73866_w_(); }
        else if (button.field_146127_k == 3) { articulation = !articulation; save(); func_73866_w_(); }
        else if (button.field_146127_k == 2) { save(); field_146297_k.field_71439_g.func_71053_j(); }
    }

    @Override
    protected void func_73864_a(int x, int y, int button) throws IOException {
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, button, this::func_146284_a, 1, 3)) return;
        // The text field sees every click that is not handled as a right-click, so clicking into
        // or out of it changes its focus.
        channels.func_146192_a(x, y, button); super.func_73864_a(x, y, button);
    }

    @Override
    protected void func_73869_a(char character, int key) throws IOException {
        // When the field consumes the key, the settings are re-sent after each edit that leaves
        // valid text. Other keys go to the standard screen handling.
        if (channels.func_146201_a(character, key)) save();
        else super.func_73869_a(character, key);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, CouplerDialog.SHELL.body);
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + CouplerDialog.SHELL.headerHeight, CouplerDialog.SHELL.header);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f, CouplerDialog.SHELL.logoHeaderHeight);
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        field_146289_q.func_78276_b("Vehicle Coupler", CouplerDialog.SHELL.titleX, CouplerDialog.SHELL.titleY, 0xFFFFFF);
        field_146289_q.func_78276_b("Receive channels", 12, 60, 0xFFFFFF);
        List<String> status = field_146289_q.func_78271_c(tile.status(), 236);
        // Status text is wrapped to 236 pixels and only the first two lines are drawn, nine pixels
        // apart at y 152 and 161.
        for (int i = 0; i < Math.min(2, status.size()); i++) field_146289_q.func_78276_b(status.get(i), 12, 152 + i * 9, 0xCDD7E4);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Lighting and depth testing are turned off before the background and again before the
        // text field, so state left by the container drawing does not affect the field.
        GlStateManager.func_179140_f(); GlStateManager.func_179097_i();
        func_146276_q_(); super.func_73863_a(mouseX, mouseY, partialTicks);
        GlStateManager.func_179140_f(); GlStateManager.func_179097_i(); channels.func_146194_f();
    }

    @Override
    public void func_146281_b() { if (channels != null) save(); Keyboard.enableRepeatEvents(false); super.func_146281_b(); }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean func_73868_f() { return false; }
}

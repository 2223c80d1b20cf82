/*
 * A client screen for editing the channel list stored on a transmitter item stack. Until the
 * container reports a synchronized stack, the text field and the done button stay disabled. On the
 * first tick after that, the text is reloaded from the synced stack and the controls are enabled.
 * Saving needs a loaded state and a channel list that parses. It then sends the list and closes
 * the screen, and is triggered either by the done button or by Enter.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerTransmitterItem;
import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.network.MessageTransmitterSlot;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.WirelessDialog;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;

import org.lwjgl.input.Keyboard;

public final class GuiTransmitterItem extends GuiContainer {
    private GuiTextField channels;
    /**
     * Set once the synced stack has been copied into the field; any save before that is ignored.
     */
    private boolean loaded;

    public GuiTransmitterItem(ContainerTransmitterItem container) {
        super(container);
        field_146999_f = 280;
        field_147000_g = 100;
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        field_146292_n.clear();
        Keyboard.enableRepeatEvents(true);
        channels = new GuiTextField(0, field_146289_q, field_147003_i + 12, field_147009_r + 36,
                256, 18);
        ChannelFields.configure(channels);
        // This first text may come from a stack that has not been synced yet; the tick handler
        // replaces it.
        channels.func_146180_a(ItemRedstoneTransmitter.channels(((ContainerTransmitterItem)field_147002_h).editorStack())
                .toString());
        channels.func_146195_b(true);
        channels.func_146184_c(false);
        // Each rebuild, a resize for example, resets this flag, so the next tick reloads the field
        // from the stack.
        loaded = false;
        WirelessDialog.Control done = WirelessDialog.Item.done(field_147003_i, field_147009_r, loaded);
        GuiButton button = new GuiButton(done.id, done.x, done.y, done.width, done.height, done.label);
        button.field_146124_l = done.enabled;
        field_146292_n.add(button);
    }

    /**
     * If the list does not parse, nothing is sent and the screen stays open with the text
     * unchanged.
     */
    private void save() {
        if (!loaded) return;
        ChannelList list = ChannelFields.parse(channels);
        if (list == null) return;
        PacketHandler.INSTANCE.sendToServer(MessageTransmitterSlot.save(field_147002_h.field_75152_c, list));
        field_146297_k.field_71439_g.func_71053_j();
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        save();
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Enter saves instead of being passed to the field.
        if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
            save(); return;
        }
        // The field gets each key first. Only keys it does not handle reach the superclass, which
        // handles closing keys such as Escape.
        if (!channels.func_146201_a(typedChar, keyCode)) super.func_73869_a(typedChar, keyCode);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        channels.func_146192_a(mouseX, mouseY, mouseButton);
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        ContainerTransmitterItem container = (ContainerTransmitterItem)field_147002_h;
        // Runs only once, on the first tick after the container reports the stack as synchronized.
        if (!loaded && container.synchronizedStack) {
            channels.func_146180_a(ItemRedstoneTransmitter.channels(container.editorStack()).toString());
            channels.func_146184_c(true);
            loaded = true;
        }
        // Keeps every button's enabled state tied to the loaded flag on each tick.
        for (GuiButton button : field_146292_n) button.field_146124_l = loaded;
        channels.func_146178_a();
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f,
                field_147009_r + field_147000_g, 0xFF101012);
        // A 24-pixel header band for the logo, drawn over the darker panel fill.
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f,
                field_147009_r + 24, 0xFF304858);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f);
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        field_146289_q.func_78276_b("Transmitter Channels", 12, 8, 0xFFFFFF);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        // The field is drawn after the container so it appears on top.
        channels.func_146194_f();
    }
}

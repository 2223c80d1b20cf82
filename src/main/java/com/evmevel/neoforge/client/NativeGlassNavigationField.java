/*
 * Edit field for the receive-channel list of one glass navigation window, identified by block
 * position and window index. Text is checked with ChannelList.parse on creation and on every edit:
 * unparsable text turns red, and each parsable value is sent straight to the server. The typed
 * text is kept in the object, so a rebuilt EditBox shows the last input even when it was invalid.
 * addChoice adds the matching Navigation entry to the material picker.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.glass.GlassNavigationChannelsPayload;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.GlassNavigationDialog;
import com.evmevel.ui.ProgrammableDialogLayout;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

final class NativeGlassNavigationField {
    private static final Component LABEL = Component.literal("Receive channels");

    private final BlockPos pos;
    private final int window;
    /**
     * Holds the last typed value whether or not it parses, so recreating the widget does not lose
     * a half-typed list.
     */
    private String text;

    NativeGlassNavigationField(BlockPos pos, int window, ChannelList channels) {
        this.pos = pos;
        this.window = window;
        this.text = channels.toString();
    }

    static void addChoice(NativeMaterialPicker picker) {
        // The picker entry uses id -5, under the "Screens" group.
        picker.specialMaterial(-5, "Navigation", "Screens",
                "evmevel:items/data_chip_navigation");
    }

    EditBox create(Font font, ProgrammableDialogLayout panel) {
        EditBox field = NativeDialogWidgets.field(
                GlassNavigationDialog.field(panel), font,
                768);
        field.setMessage(LABEL);
        field.setValue(this.text);
        // The colour is set before the responder is attached, so text that starts out invalid
        // shows red immediately.
        field.setTextColor(ChannelList.parse(this.text) == null
                ? 0xFF7777 : 0xFFFFFF);
        field.setResponder(value -> {
            this.text = value;
            ChannelList parsed = ChannelList.parse(value);
            field.setTextColor(parsed == null ? 0xFF7777 : 0xFFFFFF);
            // Valid edits are sent on every keystroke. Invalid ones send nothing, so the last
            // valid list sent still stands.
            if (parsed != null) {
                PacketDistributor.sendToServer(new GlassNavigationChannelsPayload(
                        this.pos, this.window, parsed));
            }
        });
        return field;
    }

    void label(GuiGraphics graphics, Font font, ProgrammableDialogLayout panel) {
        DialogControl field = GlassNavigationDialog.field(panel);
        // The label sits 12 pixels above the field's top edge, at the same x.
        graphics.drawString(font, LABEL, field.x, field.y - 12,
                0xFFFFFF, false);
    }
}

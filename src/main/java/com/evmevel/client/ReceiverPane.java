/*
 * Pairs a channel text field and a redstone activation button with a label, for editing the
 * channels a block receives. One constructor places the controls at fixed offsets from x and y;
 * the others take placement from a DialogPage's controls. Afterwards channels parses the current
 * text back into a ChannelList on demand. Whether the field is visible decides if the label is
 * drawn and if keys and clicks reach the field.
 */
package com.evmevel.client;

import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiTextField;

/** Compact redstone receive-channel editor. */
public final class ReceiverPane {

    /**
     * Vertical space used by the fixed layout: label at y, field at y+12 with height 18, and
     * button at y+42.
     */
    public static final int HEIGHT = 62;

    private final FontRenderer font;
    private final GuiTextField field;
    private final RedstoneActivationButton button;
    private final int x;
    private final int y;
    private final String label;

    public ReceiverPane(
            int fieldId,
            int buttonId,
            FontRenderer font,
            int x,
            int y,
            int width,
            ChannelList channels,
            int mode) {
        this.font = font;
        this.x = x;
        this.y = y;
        label = "Receive channels (blank = local)";
        field = new GuiTextField(
                fieldId,
                font,
                x,
                y + 12,
                width,
                18);
        ChannelFields.configure(
                field);
        // The field starts out holding the given channels formatted as text.
        field.func_146180_a(
                ChannelFields.text(
                        channels));
        button = new RedstoneActivationButton(
                buttonId,
                x,
                y + 42,
                width,
                mode);
    }

    /** Builds the pane from a dialog page layout, using button id 32. */
    public ReceiverPane(
            FontRenderer font,
            DialogPage page,
            ChannelList channels,
            int mode) {
        this(
                32,
                font,
                page,
                channels,
                mode);
    }

    /** Builds the pane from a dialog page layout. */
    public ReceiverPane(
            int buttonId,
            FontRenderer font,
            DialogPage page,
            ChannelList channels,
            int mode) {
        // Controls 100, 40 and 32 supply the caption, field and button placement. The button takes
        // its id from buttonId rather than from control 32, while the field keeps its control's
        // id.
        DialogControl caption = page.control(
                100);
        DialogControl entry = page.control(
                40);
        DialogControl activation = page.control(
                32);
        this.font = font;
        x = caption.x;
        y = caption.y;
        label = caption.label;
        field = new GuiTextField(
                entry.id,
                font,
                entry.x,
                entry.y,
                entry.width,
                entry.height);
        ChannelFields.configure(
                field);
        field.func_146180_a(
                ChannelFields.text(
                        channels));
        button = new RedstoneActivationButton(
                buttonId,
                activation.x,
                activation.y,
                activation.width,
                mode);
    }

    public GuiTextField field() {
        return field;
    }

    public RedstoneActivationButton button() {
        return button;
    }

    /**
     * Parses whatever the field holds at the moment of the call, including edits that have not
     * been saved elsewhere.
     */
    public ChannelList channels() {
        return ChannelFields.parse(
                field);
    }

    public void setMode(int mode) {
        button.setMode(
                mode);
    }

    public void setVisible(boolean visible) {
        field.func_146189_e(
                visible);
        button.field_146125_m = visible;
        // Hiding also removes focus, so focus does not stay on a field that is not shown.
        if (!visible) {
            field.func_146195_b(
                    false);
        }
    }

    public void drawLabel() {
        // Field visibility decides whether the label is drawn, which keeps the label and the field
        // in step.
        if (field.func_146176_q()) {
            font.func_78276_b(
                    label,
                    x,
                    y,
                    0xDAE8F0);
        }
    }

    public void draw() {
        drawLabel();
        field.func_146194_f();
    }

    /** @return true only when the visible text field consumed the key. */
    public boolean keyTyped(
            char character,
            int key) {
        return field.func_146176_q() && field.func_146201_a(
                character,
                key);
    }

    public void mouseClicked(
            int mouseX,
            int mouseY,
            int mouseButton) {
        // Clicks reach the field only while it is visible.
        if (field.func_146176_q()) {
            field.func_146192_a(
                    mouseX,
                    mouseY,
                    mouseButton);
        }
    }
}

/*
 * Builds a GUI button whose text is an action name, a colon and a label for a numeric redstone
 * activation mode, with labels, colours and mode calculation handed to RedstoneActivation. Buttons
 * are made directly or copied from an existing GuiButton through from. Drawing does nothing when
 * field_146125_m is false. Otherwise it recomputes field_146123_n from the mouse position, then
 * draws the body, four edges and centred text.
 */
package com.evmevel.client;

import com.evmevel.ui.RedstoneActivation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;

public final class RedstoneActivationButton extends GuiButton {
    public static final int MANUAL = 0;
    public static final int ON = 1;
    public static final int OFF = 2;
    public static final int SIGNAL = 3;

    private final String action;

    public RedstoneActivationButton(int id, int x, int y, int width, int mode) {
        this(id, x, y, width, "Activation", mode);
    }

    public RedstoneActivationButton(int id, int x, int y, int width, String action, int mode) {
        // Height is fixed at 20 and the text starts empty because setMode fills it. action must be
        // assigned before setMode runs, since setMode reads it.
        super(id, x, y, width, 20, "");
        this.action = action;
        setMode(mode);
    }

    public void setMode(int mode) {
        // For example, the default action gives "Activation: " followed by the label for mode. A
        // null action would print as "null: ".
        this.field_146126_j = action + ": " + state(mode);
    }

    public void setMode(int mode, String description) {
        this.field_146126_j = action + ": " + RedstoneActivation.label(mode, description);
    }

    public static RedstoneActivationButton from(GuiButton button, int mode) {
        return from(button, "Activation", mode);
    }

    public static RedstoneActivationButton from(GuiButton button, String action, int mode) {
        // The constructor resets the height to 20, so the copied button's own height is restored
        // on the next line, along with two other fields.
        RedstoneActivationButton converted = new RedstoneActivationButton(button.field_146127_k, button.field_146128_h, button.field_146129_i, button.field_146120_f, action, mode);
        converted.field_146121_g = button.field_146121_g;
        converted.field_146124_l = button.field_146124_l;
        converted.field_146125_m = button.field_146125_m;
        return converted;
    }

    public static int mode(boolean enabled, boolean inverted) {
        return RedstoneActivation.mode(enabled, inverted);
    }

    public static String state(int mode) {
        return RedstoneActivation.label(mode);
    }

    @Override
    public void func_191745_a(Minecraft mc, int mouseX, int mouseY, float partialTicks) {
        if (!this.field_146125_m) {
            return;
        }

        // The test is half-open. With x 10 and width 100, mouseX 109 is inside and 110 is outside.
        this.field_146123_n = mouseX >= this.field_146128_h && mouseY >= this.field_146129_i && mouseX < this.field_146128_h + this.field_146120_f && mouseY < this.field_146129_i + this.field_146121_g;
        func_73734_a(this.field_146128_h, this.field_146129_i, this.field_146128_h + this.field_146120_f, this.field_146129_i + this.field_146121_g, RedstoneActivation.body(this.field_146124_l, this.field_146123_n));

        final int edge = RedstoneActivation.border(this.field_146124_l, this.field_146123_n);
        // The four calls cover the top row, bottom row, left column and right column, each one
        // pixel thick, on top of the body.
        func_73734_a(this.field_146128_h, this.field_146129_i, this.field_146128_h + this.field_146120_f, this.field_146129_i + 1, edge);
        func_73734_a(this.field_146128_h, this.field_146129_i + this.field_146121_g - 1, this.field_146128_h + this.field_146120_f, this.field_146129_i + this.field_146121_g, edge);
        func_73734_a(this.field_146128_h, this.field_146129_i, this.field_146128_h + 1, this.field_146129_i + this.field_146121_g, edge);
        func_73734_a(this.field_146128_h + this.field_146120_f - 1, this.field_146129_i, this.field_146128_h + this.field_146120_f, this.field_146129_i + this.field_146121_g, edge);

        // Text is centred horizontally. Its top is offset by (height - 8) / 2, which is 6 for a
        // height of 20, using integer division.
        this.func_73732_a(mc.field_71466_p, this.field_146126_j, this.field_146128_h + this.field_146120_f / 2, this.field_146129_i + (this.field_146121_g - 8) / 2, RedstoneActivation.text(this.field_146124_l));
    }
}

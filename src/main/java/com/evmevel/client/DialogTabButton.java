/*
 * Draws a flat tab button: a body coloured by enabled and hover state, a two-pixel strip along its
 * bottom edge, and centred label text, all coloured through DialogStyle.
 */
package com.evmevel.client;

import com.evmevel.ui.DialogStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;

public final class DialogTabButton extends GuiButton {
    public DialogTabButton(int id, int x, int y, int width, int height, String text) {
        super(id, x, y, width, height, text); }

    @Override public void func_191745_a(Minecraft minecraft, int mouseX, int mouseY, float partialTicks) {
        // An invisible button draws nothing and keeps its previous hover flag.
        if (!field_146125_m) return;
        // Hover is recomputed every frame from a half-open box, so a mouse exactly at x + width
        // counts as outside.
        field_146123_n = mouseX >= field_146128_h && mouseY >= field_146129_i
                && mouseX < field_146128_h + field_146120_f && mouseY < field_146129_i + field_146121_g;
        func_73734_a(field_146128_h, field_146129_i, field_146128_h + field_146120_f,
                field_146129_i + field_146121_g, DialogStyle.tabBody(field_146124_l, field_146123_n));
        func_73734_a(field_146128_h, field_146129_i + field_146121_g - 2,
                field_146128_h + field_146120_f, field_146129_i + field_146121_g,
                DialogStyle.tabLine(field_146124_l));
        // The label is vertically centred for an 8-pixel glyph height; a height of 20 puts the
        // text 6 pixels below the top.
        func_73732_a(minecraft.field_71466_p, field_146126_j, field_146128_h + field_146120_f / 2,
                field_146129_i + (field_146121_g - 8) / 2, DialogStyle.tabText(field_146124_l));
    }
}

/*
 * Builds Forge GUI widgets (buttons, text fields and sliders) from dialog control descriptions,
 * copying position, size, label and enabled state. Plain buttons draw the dialog skin from a
 * shared texture, and tab and activation controls use their own button classes.
 */
package com.evmevel.client;

import com.evmevel.ui.DialogButtonSkin;
import com.evmevel.ui.DialogControl;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.client.config.GuiSlider;

/**
 * Forge GUI widgets built from dialog control descriptions.
 */
public final class ForgeDialogWidgets {
    private static final ResourceLocation ART =
        new ResourceLocation("evmevel:textures/gui/source_buttons.png");

    /**
     * Sets the hover flag from the mouse position on every draw, then draws the skin and the label
     * centred horizontally and placed (height-8)/2 below the top.
     */
    private static final class Button extends GuiButton {
        Button(DialogControl c) { super(c.id, c.x, c.y, c.width, c.height, c.label); }
        @Override public void func_191745_a(Minecraft mc, int mouseX, int mouseY, float partial) {
            if (!field_146125_m) return;
            field_146123_n = mouseX >= field_146128_h && mouseX < field_146128_h + field_146120_f
                && mouseY >= field_146129_i && mouseY < field_146129_i + field_146121_g;
            mc.func_110434_K().func_110577_a(ART);
            GlStateManager.func_179131_c(1, 1, 1, 1);
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0);
            // The skin supplies destination and source rectangles, and each source piece is scaled
            // to its destination size within a 200 by 60 texture.
            DialogButtonSkin.draw((dx, dy, w, h, u, v, sw, sh) -> func_152125_a(dx, dy, u, v,
                sw, sh, w, h, 200, 60), field_146128_h, field_146129_i, field_146120_f,
                field_146121_g, field_146124_l, field_146123_n);
            func_73732_a(mc.field_71466_p, field_146126_j, field_146128_h + field_146120_f / 2,
                field_146129_i + (field_146121_g - 8) / 2,
                DialogButtonSkin.textColor(field_146124_l, field_146123_n));
        }
    }

    public static GuiButton button(DialogControl c) {
        // A tab wins over the kind; activation buttons are created with height 0, so the height,
        // label and enabled state set below apply to every kind.
        GuiButton b = c.tab ? new DialogTabButton(c.id, c.x, c.y, c.width, c.height, c.label)
            : c.kind == DialogControl.Kind.ACTIVATION
            ? new RedstoneActivationButton(c.id, c.x, c.y, c.width, 0) : new Button(c);
        b.field_146121_g = c.height;
        b.field_146126_j = c.label;
        b.field_146124_l = c.enabled;
        return b;
    }

    public static GuiTextField field(DialogControl c, FontRenderer font, int maxLength) {
        GuiTextField field = new GuiTextField(c.id, font, c.x, c.y, c.width, c.height);
        // The length limit is set before the text so the starting label is subject to it.
        field.func_146203_f(maxLength);
        field.func_146180_a(c.label);
        field.func_146184_c(c.enabled);
        return field;
    }

    public static GuiSlider slider(DialogControl c, int min, int max, int value, String prefix,
                                   IntConsumer change) {
        // Shows the value without decimals, with an empty suffix; the callback rounds to an int
        // and writes it back so the knob snaps to whole steps before change receives the value.
        GuiSlider s = new GuiSlider(c.id, c.x, c.y, c.width, c.height, prefix, "", min, max,
            value, false, true, slider -> {
                int next = slider.getValueInt();
                slider.setValue(next);
                change.accept(next);
            });
        s.field_146124_l = c.enabled;
        return s;
    }

    private ForgeDialogWidgets() {}
}

/*
 * Builds vanilla widgets from DialogControl descriptions. Each factory copies the control's
 * position, size and enabled flag onto a button, an edit box or an integer slider. Callers supply
 * only the behaviour: the press handler, the length limit, or the slider range and change
 * callback.
 */
package com.evmevel.neoforge.client;

import com.evmevel.ui.DialogControl;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Maps the platform-independent dialog schema to reusable vanilla/NeoForge widgets. */
public final class NativeDialogWidgets {
    public static Button button(DialogControl control, Button.OnPress press) {
        Component text = Component.literal(control.label);
        // The tab flag is checked first, so a tab control becomes a tab button whatever its kind.
        // Of the rest, ACTIVATION controls get the activation button and all others the plain
        // dialog button.
        Button button = control.tab ? new NativeDialogTabButton(control.x, control.y, control.width,
                control.height, text, press)
                : control.kind == DialogControl.Kind.ACTIVATION
                        ? new NativeActivationButton(control.x, control.y, control.width,
                                control.height, text, press)
                        : new NativeDialogButton(control.x, control.y, control.width, control.height, text, press);
        button.active = control.enabled;
        return button;
    }

    public static EditBox field(DialogControl control, Font font, int maxLength) {
        EditBox box = new EditBox(font, control.x, control.y, control.width, control.height,
                Component.empty()) {
            @Override
            public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                // Fills a grey rectangle one pixel larger on every side before the box draws
                // itself, so only a one-pixel border stays visible around it.
                graphics.fill(getX() - 1, getY() - 1, getX() + getWidth() + 1,
                        getY() + getHeight() + 1, 0xFFA0A0A0);
                super.renderWidget(graphics, mouseX, mouseY, partialTick);
            }
        };
        box.setMaxLength(maxLength);
        // The control's label becomes the field's starting text, not a caption; the message given
        // to the constructor is empty.
        box.setValue(control.label);
        // Both editable and active follow the enabled flag, so a disabled field neither takes text
        // nor reacts as an active widget.
        box.setEditable(control.enabled);
        box.active = control.enabled;
        return box;
    }

    public static NativeIntegerSlider slider(DialogControl control, int minimum, int maximum,
            int value, String prefix, IntConsumer changed) {
        NativeIntegerSlider slider = new NativeIntegerSlider(control.x, control.y, control.width,
                control.height, minimum, maximum, value,
                v -> Component.literal(prefix + v), changed).sourceForge();
        slider.active = control.enabled;
        return slider;
    }

    private NativeDialogWidgets() {
    }
}

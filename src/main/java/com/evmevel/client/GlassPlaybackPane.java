/*
 * Adds two rows of three choice buttons for playback mode (ids 700-702) and speed (ids 710-712),
 * and maps their clicks back to GlassPlayback.set.
 */
package com.evmevel.client;

import com.evmevel.tiles.GlassPlayback;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.resources.I18n;

/** Playback mode and speed selectors for screen materials. */
final class GlassPlaybackPane {
    /**
     * Negative categories are rejected before the category name lookup is made.
     */
    static boolean available(int category) {
        return category >= 0 && "Screens".equals(ScreenHousingTextures.category(category));
    }

    static void init(ProgrammableDialogLayout layout, GlassPlayback playback,
                     List<GuiButton> buttons, int top) {
        String[] modes = {"off", "static", "animated"};
        String[] speeds = {"slow", "normal", "fast"};
        for (int i = 0; i < 3; i++) {
            GuiButton mode = layout.choice(700 + i, i, 3, top,
                    I18n.func_135052_a("gui.evmevel.selector." + modes[i], new Object[0]));
            // field_146124_l is false only for the button that matches the current mode; the speed
            // row does the same with the current speed.
            mode.field_146124_l = playback.mode() != i;
            buttons.add(mode);
            GuiButton speed = layout.choice(710 + i, i, 3, top + 24,
                    I18n.func_135052_a("gui.evmevel.selector." + speeds[i], new Object[0]));
            speed.field_146124_l = playback.speed() != i;
            buttons.add(speed);
        }
    }

    /**
     * The id minus its row base gives the new value, and the other setting is kept. For example,
     * id 711 sets speed 1 and leaves the mode as it was. Other ids return false so the caller can
     * handle them.
     */
    static boolean action(GuiButton button, GlassPlayback playback) {
        if (button.field_146127_k >= 700 && button.field_146127_k <= 702) {
            playback.set(button.field_146127_k - 700, playback.speed());
            return true;
        }
        if (button.field_146127_k >= 710 && button.field_146127_k <= 712) {
            playback.set(playback.mode(), button.field_146127_k - 710);
            return true;
        }
        return false;
    }
}

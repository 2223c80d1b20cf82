/*
 * Drags each of the two GuiLargeCanopy sliders, ids 0 and 1, through 33 pointer positions,
 * rendering after every move and calling the screen's update every fourth step. It checks that
 * dragging survives, the value follows the pointer exactly, the private sent string changes at
 * most five times, release ends the drag and flushes a final value, and a later pointer move
 * leaves the value alone. Reflection reads sent and the screen's private button list.
 */
package com.evmevel.client;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.client.config.GuiSlider;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class CanopySliderRuntimeChecks {
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("canopy slider: " + message);
    }

    static void check(Minecraft mc, GuiLargeCanopy gui) throws Exception {
        Field sent = GuiLargeCanopy.class.getDeclaredField("sent");
        sent.setAccessible(true);
        List<GuiButton> buttons = ReflectionHelper.getPrivateValue(GuiScreen.class, gui,
                "buttonList", "field_146292_n");
        for (int id : new int[] {0, 1}) {
            GuiSlider slider = (GuiSlider) buttons.stream().filter(button -> button.field_146127_k == id).findFirst().get();
            // The press is vertically centred on the slider.
            int y = slider.field_146129_i + slider.field_146121_g / 2;
            int x = slider.field_146128_h + 4; // Press at the slider's minimum position, then drag.
            gui.func_73864_a(x, y, 0);
            require(slider.dragging && buttons.contains(slider), "press retains the active slider");
            String previous = (String) sent.get(gui);
            int updates = 0;
            for (int step = 0; step <= 32; step++) {
                // Slider 0 sweeps the full track (step 32 gives 1.0); slider 1 sweeps only a third
                // (step 32 gives 0.333).
                double value = (id == 0) ? step / 32.0 : step / 96.0;
                // The value maps onto the track minus a 4 px margin on each side; for example,
                // width 200 and value 0.5 give an x offset of 4 + 96 = 100.
                x = slider.field_146128_h + 4 + (int) Math.round(value * (slider.field_146120_f - 8));
                gui.func_73863_a(x, y, 0); // Render between pointer events while the slider is displaced.
                if (step % 4 == 0 && step < 32) gui.func_73876_c();
                require(slider.dragging && buttons.contains(slider), "drag survives rendering and live updates");
                // The expected value is recomputed from the rounded pixel actually sent, so the
                // comparison can be exact.
                int expected = (int) Math.round(slider.minValue
                        + (slider.maxValue - slider.minValue)
                        * (x - slider.field_146128_h - 4) / (slider.field_146120_f - 8.0));
                require(slider.getValueInt() == expected, "thumb follows every drag position");
                String current = (String) sent.get(gui);
                // Only changes to sent are counted, not render calls.
                if (!current.equals(previous)) { updates++; previous = current; }
            }
            gui.func_146286_b(x, y, 0);
            require(!slider.dragging, "release ends dragging");
            require(updates <= 5, "world updates are coalesced rather than sent on every frame");
            // The checked prefix depends on which slider was dragged.
            require(((String) sent.get(gui)).startsWith(id == 0 ? "80:" : "80:40:"),
                    "release flushes the final setting");

            // The value must not change when the pointer moves after the mouse button is released.
            int settled = slider.getValueInt();
            // Moves back to the minimum position with no button pressed.
            gui.func_73863_a(slider.field_146128_h + 4, y, 0);
            require(slider.getValueInt() == settled, "moving the pointer after release leaves the value unchanged");
        }
        System.out.println("[evmevel][reprolab] canopy-slider-drag PASS depth inner-size continuous-drag throttled-updates release-flush");
    }

    private CanopySliderRuntimeChecks() {}
}

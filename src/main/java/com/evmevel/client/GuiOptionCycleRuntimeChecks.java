/*
 * Runs every option button of the open screen through a right click and then a left click, calling
 * the screen's handlers reflectively at the button's centre. It throws an IllegalStateException at
 * the first option that closes the screen, leaves GuiOptionCycle.direction() other than 1, or
 * fails to return to its starting text. The button list is read from field_146292_n, and each
 * button is looked up again by id after a click. On success it prints a PASS line with the count
 * of options that changed and came back.
 */
package com.evmevel.client;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/**
 * Option buttons of the open dialog ("Name: value") cycle both ways: a right click steps an
 * option back, and a left click then brings back the value it had. The shared cycle direction
 * is forward again after every click.
 */
final class GuiOptionCycleRuntimeChecks {
    private GuiOptionCycleRuntimeChecks() {}

    /**
     * Only buttons with field_146124_l and field_146125_m set, text containing ": " and no earlier
     * button over their centre are tried. For example, "Height: 2" right-clicked to "Height: 1"
     * must read "Height: 2" again after the left click.
     */
    static void check(Minecraft mc) {
        GuiScreen screen = mc.field_71462_r;
        require(screen != null, "no dialog open");
        require(GuiOptionCycle.direction() == 1, "cycle direction left reversed before the check");
        int reversed = 0;
        // Iterates over a copy because a click can clear and refill the live list in the middle of
        // the loop.
        for (GuiButton option : new ArrayList<>(buttons(screen))) {
            if (!option.field_146124_l || !option.field_146125_m || option.field_146126_j == null
                    || !option.field_146126_j.contains(": ") || !topmost(screen, option)) continue;
            String before = option.field_146126_j;
            click(screen, option, 1);
            require(mc.field_71462_r == screen, "right click on " + before + " closed the dialog");
            require(GuiOptionCycle.direction() == 1, "right click on " + before + " left the direction reversed");
            // The button is looked up again because the click may have replaced it. An option that
            // vanished or kept its text is skipped and not counted.
            GuiButton after = find(screen, option.field_146127_k);
            if (after == null || before.equals(after.field_146126_j)) continue;
            click(screen, after, 0);
            require(mc.field_71462_r == screen, "left click on " + after.field_146126_j + " closed the dialog");
            GuiButton back = find(screen, option.field_146127_k);
            require(back != null && before.equals(back.field_146126_j),
                    "option " + before + " stepped back then forward reads " + (back == null ? null : back.field_146126_j));
            reversed++;
        }
        System.out.println("[evmevel][reprolab] option-cycle PASS " + screen.getClass().getSimpleName()
                + " reversible=" + reversed);
    }

    /**
     * Returns true when the walk reaches the option before any earlier button's func_146116_c
     * accepts the option's centre, since an earlier overlapping button would take the click.
     * Returns false for a button that is not in the list.
     */
    private static boolean topmost(GuiScreen screen, GuiButton option) {
        int x = centerX(option), y = centerY(option);
        for (GuiButton other : buttons(screen)) {
            if (other == option) return true;
            if (other.func_146116_c(Minecraft.func_71410_x(), x, y)) return false;
        }
        return false;
    }

    private static GuiButton find(GuiScreen screen, int id) {
        for (GuiButton button : buttons(screen)) if (button.field_146127_k == id && button.field_146125_m) return button;
        return null;
    }

    private static int centerX(GuiButton b) { return b.field_146128_h + b.field_146120_f / 2; }
    private static int centerY(GuiButton b) { return b.field_146129_i + b.field_146121_g / 2; }

    /**
     * Calls func_73864_a and then func_146286_b with the same point and mouse button, so the whole
     * click completes before this returns. An IOException cause is wrapped, a RuntimeException is
     * rethrown unchanged, and any other failure is wrapped.
     */
    private static void click(GuiScreen screen, GuiButton button, int mouse) {
        int x = centerX(button), y = centerY(button);
        try {
            Method pressed = GuiScreen.class.getDeclaredMethod("func_73864_a", int.class, int.class, int.class);
            Method released = GuiScreen.class.getDeclaredMethod("func_146286_b", int.class, int.class, int.class);
            pressed.setAccessible(true);
            released.setAccessible(true);
            pressed.invoke(screen, x, y, mouse);
            released.invoke(screen, x, y, mouse);
        } catch (java.lang.reflect.InvocationTargetException failure) {
            if (failure.getCause() instanceof IOException io) throw new IllegalStateException(io);
            if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Returns the screen's own list object, not a copy, so changes made by clicks show through it.
     */
    @SuppressWarnings("unchecked")
    private static List<GuiButton> buttons(GuiScreen screen) {
        try {
            Field field = GuiScreen.class.getDeclaredField("field_146292_n");
            field.setAccessible(true);
            return (List<GuiButton>) field.get(screen);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("option cycle: " + message);
    }
}

/*
 * Routes keyboard and mouse input to whichever texture pickers were drawn during the current
 * frame. Each DrawScreenEvent.Pre records the screen and empties the list, and pickers then add
 * themselves through shown() while drawing, so input reaches only pickers that are currently
 * drawn. Key and mouse handlers run at highest priority and cancel the event when a picker uses
 * it. Opening a GUI restores the key repeat setting saved by the first shown() call.
 */
package com.evmevel.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Routes client keyboard and mouse input to the texture pickers drawn on the
 * current screen, enabling key repeat while a picker is shown and restoring
 * the previous setting when a new GUI opens.
 */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class TextureSearchInput {
    private static GuiScreen screen;
    /**
     * Null means no setting is saved; shown() saves it once and open() restores and resets it.
     */
    private static Boolean repeatBefore;
    private static final List<HousingTextureList> visible = new ArrayList<>();

    static void shown(HousingTextureList picker) {
        if (repeatBefore == null) repeatBefore = Keyboard.areRepeatEventsEnabled();
        Keyboard.enableRepeatEvents(true);
        if (!visible.contains(picker)) visible.add(picker);
    }

    @SubscribeEvent
    public static void draw(GuiScreenEvent.DrawScreenEvent.Pre event) {
        // Pickers re-register during this draw, so the list holds only those drawn on this frame.
        screen = event.getGui();
        visible.clear();
    }

    @SubscribeEvent
    public static void open(GuiOpenEvent event) {
        screen = null;
        visible.clear();
        if (repeatBefore != null) {
            Keyboard.enableRepeatEvents(repeatBefore);
            repeatBefore = null;
        }
    }

    @SubscribeEvent
    public static void init(GuiScreenEvent.InitGuiEvent.Pre event) {
        // Re-initialising the screen drops stale pickers until the next draw records the screen
        // again.
        screen = null;
        visible.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void key(GuiScreenEvent.KeyboardInputEvent.Pre event) {
        // Ignores events from other screens and key releases; the first picker that takes the key
        // wins.
        if (screen != event.getGui() || !Keyboard.getEventKeyState()) return;
        for (HousingTextureList picker : visible) {
            if (picker.searchKey(Keyboard.getEventCharacter(), Keyboard.getEventKey())) {
                // The search consumed the key, so the screen must not handle it too.
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mouse(GuiScreenEvent.MouseInputEvent.Pre event) {
        if (screen != event.getGui() || Mouse.getEventButton() < 0 || !Mouse.getEventButtonState()) return;
        Minecraft mc = Minecraft.func_71410_x();
        GuiScreen gui = event.getGui();
        // Converts raw display coordinates to scaled GUI coordinates, flipping y because raw mouse
        // y counts up from the bottom; for example, raw x 960 on a 1920-wide display with a
        // 480-wide GUI gives 240, and raw y 0 with a 270-high GUI gives 269.
        int x = Mouse.getEventX() * gui.field_146294_l / mc.field_71443_c;
        int y = gui.field_146295_m - Mouse.getEventY() * gui.field_146295_m / mc.field_71440_d - 1;
        boolean consumed = false;
        for (HousingTextureList picker : visible) {
            // Uses |= rather than stopping early, so every visible picker sees the click, for
            // example to unfocus its field.
            consumed |= picker.searchClick(x, y, Mouse.getEventButton());
        }
        if (consumed) event.setCanceled(true);
    }
}

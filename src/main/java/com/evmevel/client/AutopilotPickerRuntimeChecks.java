/*
 * Checks the inline route-block picker of an already open autopilot dialog, driving the dialog's
 * own mouse handler by reflection. The caller must have a GuiAutopilot showing and slot 9 holding
 * wool with metadata 14; the cast and the first check fail otherwise. It snapshots 36 slots,
 * enters a channel draft, and switches tabs. It then tests that an empty or non-block cell is
 * ignored and that a block cell sets the marker with its metadata. Finally it confirms the dialog,
 * the draft and every inventory slot are unchanged.
 */
package com.evmevel.client;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.init.Blocks;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class AutopilotPickerRuntimeChecks {
    private static void require(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("autopilot inventory picker: " + text);
    }

    private static Object field(Object object, String name) throws Exception {
        // Only fields declared directly on the object's runtime class are found; an inherited
        // field would throw NoSuchFieldException.
        Field value = object.getClass().getDeclaredField(name);
        value.setAccessible(true);
        return value.get(object);
    }

    private static void mouse(GuiScreen gui, String name, String mapped, int x, int y, int button) throws Exception {
        // Looks up a three-int method declared on GuiScreen by either name, so the call works
        // under both naming schemes.
        Method method = ReflectionHelper.findMethod(GuiScreen.class, name, mapped,
            new Class<?>[] { Integer.TYPE, Integer.TYPE, Integer.TYPE });
        method.invoke(gui, x, y, button);
    }

    static void check(Minecraft mc, File output) throws Exception {
        GuiAutopilot parent = (GuiAutopilot) mc.field_71462_r;
        // Copies each slot so later comparisons are not affected by changes to the live stacks.
        net.minecraft.item.ItemStack[] before = new net.minecraft.item.ItemStack[36];
        for (int i = 0; i < before.length; ++i) {
            before[i] = mc.field_71439_g.field_71071_by.func_70301_a(i).func_77946_l();
        }
        require(before[9].func_77973_b() == net.minecraft.item.Item.func_150898_a(Blocks.field_150325_L) &&
            before[9].func_77960_j() == 14, "inventory contains a colored route block");

        ((GuiTextField) field(parent, "channels")).func_146180_a("28831");
        VehicleTaxiRuntimeChecks.button(mc, 2);
        require(mc.field_71462_r == parent,
            "route inventory is an inline top-level tab");
        InventorySamplePicker picker = (InventorySamplePicker) field(parent, "routePicker");
        String initial = (String) field(parent, "markerId");

        // Clicking a slot that holds no block must leave the route marker unchanged.
        mouse(parent, "mouseClicked", "func_73864_a", picker.x + 18 + 8, picker.y + 16 + 18 + 8, 0);
        require(field(parent, "markerId").equals(initial), "non-block items cannot replace route marker");

        // Select the colored route block through the live GUI's mouse handling,
        // exercising hit testing and sampling rather than assigning the field.
        mouse(parent, "mouseClicked", "func_73864_a", picker.x + 8, picker.y + 16 + 18 + 8, 0);
        VehicleTaxiRuntimeChecks.screenshot(mc, output, "shot_autopilot_inventory_picker.png");
        require(mc.field_71462_r == parent, "sampling preserves parent dialog");
        require(field(parent, "markerId").equals("minecraft:wool") &&
            ((Integer) field(parent, "markerMeta")).intValue() == 14,
            "selection retains exact block and color metadata");
        require(((GuiTextField) field(parent, "channels")).func_146179_b().equals("28831"),
            "tab switching preserves unsaved channels");
        // Id 100 returns to the General tab; the dialog must stay the current screen.
        VehicleTaxiRuntimeChecks.button(mc, 100);
        require(mc.field_71462_r == parent, "General is a top-level tab in the same window");
        for (int i = 0; i < before.length; ++i) {
            // Compares each of the 36 slots against its snapshot, so a moved or consumed stack
            // fails on its own slot index.
            require(net.minecraft.item.ItemStack.func_77989_b(
                before[i], mc.field_71439_g.field_71071_by.func_70301_a(i)),
                "sampling never moves or consumes inventory slot " + i);
        }
        VehicleTaxiRuntimeChecks.screenshot(mc, output, "shot_autopilot_route_block.png");
        System.out.println("[evmevel][reprolab] autopilot-inventory-picker PASS " +
            "inline-inventory-grid actual-mouse metadata invalid-item top-level-tabs draft-preserved non-consuming");
    }
}

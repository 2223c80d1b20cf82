/*
 * Shows the player's inventory slots as a scrollable grid of item cells and reports the stack
 * under a left or right click to a callback, provided the filter accepts it. Grid geometry, hit
 * testing and scroll limits all come from the InventorySampleLayout built in the constructor. This
 * class keeps only the scroll offset, which wheel changes and which click and draw both read. A
 * catalog action can be attached to a header button; the hotbar variant has none and shows nine
 * slots.
 */
package com.evmevel.client;

import com.evmevel.ui.InventorySampleLayout;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.client.config.GuiUtils;

/** A minimal inventory grid that returns one concrete ItemStack sample. */
final class InventorySamplePicker {
    final int x;
    final int y;
    final int width;
    final int height;
    private final Predicate<ItemStack> accepts;
    private final Consumer<ItemStack> chosen;
    private final Runnable catalog;
    private int scroll;
    private final int slots;
    private final InventorySampleLayout layout;

    InventorySamplePicker(int x, int y, int width, int height, Predicate<ItemStack> accepts,
            Consumer<ItemStack> chosen, Runnable catalog) {
        // Without an explicit count the picker covers 36 inventory slots.
        this(x, y, width, height, accepts, chosen, catalog, 36);
    }

    private InventorySamplePicker(int x, int y, int width, int height, Predicate<ItemStack> accepts,
            Consumer<ItemStack> chosen, Runnable catalog, int slots) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.accepts = accepts;
        this.chosen = chosen;
        this.catalog = catalog;
        this.slots = slots;
        layout = new InventorySampleLayout(x, y, width, height, slots);
    }

    static InventorySamplePicker hotbar(int x, int y, Predicate<ItemStack> accepts,
            Consumer<ItemStack> chosen) {
        // A null catalog makes layout.headerLabel and layout.clickAction get false, so the hotbar
        // picker has no catalog button.
        return new InventorySamplePicker(x, y, 162, 34, accepts, chosen, null, 9);
    }

    private int columns() {
        return layout.columns();
    }

    private int visible() {
        return layout.visibleRows();
    }

    private int maxScroll() {
        return layout.maxScroll();
    }

    private int index(int mx, int my) {
        return layout.slotAt(mx, my, scroll);
    }

    /**
     * Returns true whenever the layout places the point inside the picker. Action codes other than
     * -1, -3 and slot indexes are still consumed without effect.
     */
    boolean click(int mx, int my, int button) {
        int action = layout.clickAction(mx, my, button, scroll, catalog != null);
        // -1: outside the picker, -3: catalog button, >= 0: inventory slot
        if (action == -1) {
            return false;
        }
        if (action == -3) {
            catalog.run();
            return true;
        }
        if (action >= 0) {
            ItemStack sample = Minecraft.func_71410_x().field_71439_g.field_71071_by.func_70301_a(action);
            // A stack the filter rejects gets no callback, but the click still counts as handled.
            if (accepts.test(sample)) {
                chosen.accept(sample.func_77946_l());
            }
        }
        return true;
    }

    boolean wheel(int mx, int my, int delta) {
        if (!layout.acceptsWheel(mx, my, delta)) {
            return false;
        }
        // The layout computes the new offset from the old one. Changing it moves which slots index
        // and draw map to the cells.
        scroll = layout.scrollAfterWheel(scroll, delta);
        return true;
    }

    void draw(int mx, int my) {
        Minecraft mc = Minecraft.func_71410_x();
        Gui.func_73734_a(x, y, x + width, y + height, 0xff101820);
        mc.field_71466_p.func_78276_b(
                mc.field_71466_p.func_78269_a(layout.headerLabel(catalog != null), width - 4),
                x + 2, y + 3, 0xffa4d4e8);

        // The hovered slot is found once, with the current scroll, and used both for the highlight
        // and for the tooltip.
        int hovered = index(mx, my);
        RenderHelper.func_74520_c();
        // Cells are walked in visible order. A cell whose slot index reaches the slot count ends
        // the loop, so trailing cells on the last row stay empty.
        for (int i = 0; i < columns() * visible(); i++) {
            int index = layout.visibleSlot(i, scroll);
            if (index >= slots) {
                break;
            }
            int xx = layout.cellX(i);
            int yy = layout.cellY(i);
            // Each cell background is 17 pixels square, with the hovered slot drawn in a lighter
            // colour. The item is drawn one pixel in.
            Gui.func_73734_a(xx, yy, xx + 17, yy + 17,
                    index == hovered ? 0xff607c8c : 0xff354958);
            ItemStack item = mc.field_71439_g.field_71071_by.func_70301_a(index);
            mc.func_175599_af().func_180450_b(item, xx + 1, yy + 1);
        }
        RenderHelper.func_74518_a();
        // GL state is reset through GlStateManager after the item pass and before the tooltip is
        // drawn.
        GlStateManager.func_179097_i();
        GlStateManager.func_179140_f();

        if (hovered >= 0) {
            ItemStack item = mc.field_71439_g.field_71071_by.func_70301_a(hovered);
            // Empty stacks get no tooltip. The advanced-tooltip game option picks the ADVANCED
            // flag, otherwise NORMAL is used.
            if (!item.func_190926_b()) {
                GuiUtils.drawHoveringText(item.func_82840_a(mc.field_71439_g,
                        mc.field_71474_y.field_82882_x ? ITooltipFlag.TooltipFlags.ADVANCED
                                : ITooltipFlag.TooltipFlags.NORMAL),
                        mx, my, new ScaledResolution(mc).func_78326_a(),
                        new ScaledResolution(mc).func_78328_b(), -1, mc.field_71466_p);
            }
        }
    }
}

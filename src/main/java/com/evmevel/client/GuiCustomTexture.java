/*
 * Lets the player choose one item, either from the 36 inventory slots or from the stack held on
 * the cursor, as a sample, and passes a copy of it to a callback once a predicate accepts it.
 * Clicking an accepted inventory item copies it into the sample and starts a drag. Releasing the
 * drag over the sample box confirms at once, as do the first button and key code 28. The other
 * button and key code 1 return to the parent screen. The layout origin, sample and drag flag are
 * shared by the input handlers and the drawing code, and the origin must be set when buttons are
 * laid out before clicks are tested.
 */
package com.evmevel.client;

import com.evmevel.tiles.CustomBlockMaterials;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.item.ItemStack;

final class GuiCustomTexture extends GuiScreen {
    private final GuiScreen parent;
    private final Consumer<ItemStack> selected;
    private final Predicate<ItemStack> accepts;
    private final String title;
    private final String useLabel;
    private ItemStack sample = ItemStack.field_190927_a;
    private int left;
    private int top;
    private boolean dragging;

    /**
     * Accepts only stacks for which CustomBlockMaterials.choice gives a non-negative index, and
     * reports that index to the callback instead of the stack.
     */
    GuiCustomTexture(GuiScreen parent, IntConsumer selected) {
        this(parent, "Custom block / door texture", "Use texture", ItemStack.field_190927_a,
                stack -> CustomBlockMaterials.choice(stack) >= 0,
                stack -> selected.accept(CustomBlockMaterials.choice(stack)));
    }

    GuiCustomTexture(GuiScreen parent, String title, String useLabel, ItemStack initial,
                     Predicate<ItemStack> accepts, Consumer<ItemStack> selected) {
        this.parent = parent;
        this.title = title;
        this.useLabel = useLabel;
        this.accepts = accepts;
        this.selected = selected;
        if (!initial.func_190926_b()) {
            sample = initial.func_77946_l();
            sample.func_190920_e(1);
        }
    }

    @Override public void func_73866_w_() {
        // Centres the 252 by 198 panel; for example, a width of 400 gives a left edge of (400 -
        // 252) / 2 = 74.
        left = (field_146294_l - 252) / 2;
        top = (field_146295_m - 198) / 2;
        // Clearing first keeps the button list from growing when this runs again.
        field_146292_n.clear();
        field_146292_n.add(new GuiButton(0, left + 130, top + 169, 110, 20, useLabel));
        field_146292_n.add(new GuiButton(1, left + 12, top + 169, 110, 20, "Back"));
    }

    @Override public boolean func_73868_f() { return false; }

    /**
     * Turns a mouse position into an inventory index: the three upper rows give 9 to 35 and the
     * bottom row gives 0 to 8, the same layout the drawing loop uses, and anything else gives -1.
     */
    private int slot(int x, int y) {
        int col = (x - left - 45) / 18;
        // The explicit x check is needed because integer division rounds toward zero, so a point a
        // few pixels left of the grid would still yield column 0.
        if (x < left + 45 || col < 0 || col >= 9) return -1;
        // Example: y = top + 100 gives row 21 / 18 = 1, so column 4 maps to 9 + 9 + 4 = 22.
        if (y >= top + 79 && y < top + 133) return 9 + (y - top - 79) / 18 * 9 + col;
        if (y >= top + 141 && y < top + 159) return col;
        return -1;
    }

    /**
     * Same area as the inner dark square drawn for the sample.
     */
    private boolean ghost(int x, int y) {
        return x >= left + 116 && x < left + 136 && y >= top + 35 && y < top + 55;
    }

    private void apply() {
        // A rejected sample makes confirming do nothing, so the callback only ever receives
        // accepted stacks.
        if (!accepts.test(sample)) return;
        selected.accept(sample.func_77946_l());
        field_146297_k.func_147108_a(parent);
    }

    @Override protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) apply();
        else field_146297_k.func_147108_a(parent);
    }

    @Override protected void func_73869_a(char c, int key) {
        if (key == 1) field_146297_k.func_147108_a(parent);
        else if (key == 28) apply();
    }

    @Override protected void func_73864_a(int x, int y, int button) throws IOException {
        if (button == 0) {
            int slot = slot(x, y);
            if (slot >= 0) {
                ItemStack item = field_146297_k.field_71439_g.field_71071_by.func_70301_a(slot);
                // A rejected item leaves the sample unchanged, but the click is still consumed by
                // the return below.
                if (accepts.test(item)) {
                    sample = item.func_77946_l();
                    sample.func_190920_e(1);
                    dragging = true;
                }
                return;
            }
            if (ghost(x, y) && accepts.test(field_146297_k.field_71439_g.field_71071_by.func_70445_o())) {
                sample = field_146297_k.field_71439_g.field_71071_by.func_70445_o().func_77946_l();
                sample.func_190920_e(1);
                return;
            }
        }
        // Clicks outside the grid and sample box, and other mouse buttons, reach the base handler
        // so the buttons still respond.
        super.func_73864_a(x, y, button);
    }

    @Override protected void func_146286_b(int x, int y, int button) {
        // A drag only confirms when released over the sample box; any other release just cancels
        // it.
        if (dragging && ghost(x, y)) {
            dragging = false;
            apply();
            return;
        }
        dragging = false;
        super.func_146286_b(x, y, button);
    }

    @Override public void func_73863_a(int x, int y, float partial) {
        func_146276_q_();
        func_73734_a(left, top, left + 252, top + 198, 0xff18242f);
        field_146289_q.func_78276_b(title, left + 12, top + 12, 0xffffff);
        field_146289_q.func_78276_b("Drag an item into the sample slot", left + 12, top + 63, 0xccddee);
        func_73734_a(left + 115, top + 34, left + 137, top + 56, 0xff8193a6);
        func_73734_a(left + 116, top + 35, left + 136, top + 55, 0xff101821);
        RenderHelper.func_74520_c();
        if (!sample.func_190926_b()) field_146296_j.func_180450_b(sample, left + 118, top + 37);
        for (int slot = 0; slot < 36; ++slot) {
            int xx = left + 45 + slot % 9 * 18;
            int yy = top + (slot < 9 ? 141 : 79 + (slot / 9 - 1) * 18);
            func_73734_a(xx, yy, xx + 17, yy + 17, 0xff344556);
            field_146296_j.func_180450_b(field_146297_k.field_71439_g.field_71071_by.func_70301_a(slot), xx + 1, yy + 1);
        }
        // The dragged sample follows the cursor, shifted up and left by 8 pixels.
        if (dragging && !sample.func_190926_b()) field_146296_j.func_180450_b(sample, x - 8, y - 8);
        RenderHelper.func_74518_a();
        // Checked every frame so the confirm button tracks the current sample.
        field_146292_n.get(0).field_146124_l = accepts.test(sample);
        super.func_73863_a(x, y, partial);
    }
}

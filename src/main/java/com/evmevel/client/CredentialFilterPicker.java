/*
 * Draws a credential filter widget: a label box 128 pixels wide and, 136 pixels right of x, a
 * framed 16-pixel slot showing a sample card or chip for the current mask. CredentialCatalog
 * supplies the sample company, the label text and the click-to-mask mapping, and click hands any
 * new mask to the caller's callback.
 */
package com.evmevel.client;

import com.evmevel.credentials.CredentialCatalog;
import com.evmevel.items.ModItems;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.item.ItemStack;

final class CredentialFilterPicker {
    static ItemStack sample(boolean visa, int mask) {
        // A negative company means the mask has no sample, which yields the empty stack; otherwise
        // the company becomes the stack's damage value, on a data chip when visa is set and an
        // access card otherwise.
        int company = CredentialCatalog.sampleCompany(mask);
        return company < 0 ? ItemStack.field_190927_a : new ItemStack(visa ? ModItems.DATA_CHIP : ModItems.ACCESS_CARD, 1, company);
    }

    static String label(boolean visa, int mask) {
        return CredentialCatalog.label(visa, mask);
    }

    static boolean click(GuiScreen screen, int mouseX, int mouseY, int button, int x, int y,
            boolean visa, int mask, IntConsumer result) {
        int selected = CredentialCatalog.filterSelection(mouseX, mouseY, button, x, y, mask);
        // Integer.MIN_VALUE marks a click that changes nothing; returning false lets the screen
        // handle the click itself.
        if (selected == Integer.MIN_VALUE) return false;
        result.accept(selected);
        return true;
    }

    static void draw(Minecraft minecraft, FontRenderer font, int x, int y, boolean visa, int mask) {
        int checkbox = x + 136;
        Gui.func_73734_a(checkbox - 1, y - 1, checkbox + 17, y + 17, 0xFF647480);
        Gui.func_73734_a(checkbox, y, checkbox + 16, y + 16, 0xFF28343E);
        ItemStack sample = sample(visa, mask);
        // The label box gets a different fill when there is no sample to show.
        Gui.func_73734_a(x, y - 1, x + 128, y + 17, sample.func_190926_b() ? 0xFF45765A : 0xFF28343E);
        // Mask 127 gets one line moved down 4 pixels; any other mask puts the label at the top
        // with a "Click to clear" hint 9 pixels below it.
        font.func_78276_b(label(visa, mask), x + 4, mask == 127 ? y + 4 : y, 0xFFDAE8F0);
        if (mask != 127)
            font.func_78276_b("Click to clear", x + 4, y + 9, 0xFFAABCC8);
        // Item lighting is switched on only around the slot render and switched off again before
        // returning.
        RenderHelper.func_74520_c();
        minecraft.func_175599_af().func_180450_b(sample, checkbox, y);
        RenderHelper.func_74518_a();
    }
}

/*
 * Draws the reader's credential filter and turns clicks on it into a new filter mask. A click goes
 * to CredentialCatalog.filterSelection, and any changed mask is handed to the caller's consumer.
 * Rendering shows a label and one sample item for the current mask. Both are cached per mask by
 * resolve, so calling render every frame does no repeated lookup. The chip flag is passed to
 * CredentialCatalog.label.
 */
package com.evmevel.neoforge.client;

import com.evmevel.credentials.CredentialCatalog;

import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public final class NativeCredentialFilterPicker implements NativeCredentialFilter {
    private final IntFunction<ItemStack> companyItems; private final boolean chip;
    private int cachedMask; private boolean resolved; private ItemStack sample = ItemStack.EMPTY; private String label = "";

    public NativeCredentialFilterPicker(IntFunction<ItemStack> companyItems, boolean chip) {
        this.companyItems = Objects.requireNonNull(companyItems); this.chip = chip;
    }

    /**
     * The caller's consumer is called only when the selection actually changed, and the return
     * value tells the screen whether the click was used.
     */
    @Override public boolean click(double x, double y, int button, int left, int top, int mask, IntConsumer selected) {
        int next = CredentialCatalog.filterSelection(x, y, button, left, top, mask);
        // MIN_VALUE means the click did not change the selection
        if (next == Integer.MIN_VALUE) return false;
        selected.accept(next);
        return true;
    }

    // Sample item and label are only recomputed when the mask changes
    private void resolve(int mask) {
        // The resolved flag covers the first call: cachedMask starts at 0, so a first mask of 0
        // would otherwise keep the empty label and sample.
        if (resolved && mask == cachedMask) return;
        int company = CredentialCatalog.sampleCompany(mask);
        // A negative company gives an empty sample. Otherwise the provider must return a stack,
        // which is copied with count 1 so a single item is drawn.
        sample = company < 0 ? ItemStack.EMPTY : Objects.requireNonNull(companyItems.apply(company), "Credential sample provider").copyWithCount(1);
        label = CredentialCatalog.label(chip, mask); cachedMask = mask; resolved = true;
    }

    @Override public void render(GuiGraphics graphics, Font font, int left, int top, int mask) {
        resolve(mask); int x = left + 136;
        graphics.fill(x - 1, top - 1, x + 17, top + 17, 0xFF647480); graphics.fill(x, top, x + 16, top + 16, 0xFF28343E);
        graphics.fill(left, top - 1, left + 128, top + 17, sample.isEmpty() ? 0xFF45765A : 0xFF28343E);
        // For mask 127 the label is drawn alone and shifted down 4 pixels. For any other mask a
        // second line with the clearing hint follows 9 pixels lower.
        graphics.drawString(font, label, left + 4, mask == 127 ? top + 4 : top, 0xFFDAE8F0, false);
        if (mask != 127) graphics.drawString(font, "Click to clear", left + 4, top + 9, 0xFFAABCC8, false);
        graphics.renderItem(sample, x, top);
    }
}

/*
 * Shows the held Duplifier's apply options and sends every change to the server as a full
 * MessageDuplifierOptions. The options are read from the tool once, the first time the screen is
 * set up. After that the local copy in words and the three flags is the source of truth. rebuild
 * lays out CopifierDialog's controls for the current page and squeezes the option rows when the
 * screen is shorter than the dialog. A tick check closes the screen once the hotbar slot captured
 * on opening changes or stops holding the Duplifier.
 */
package com.evmevel.client;

import com.evmevel.items.DuplifierApplyOptions;
import com.evmevel.items.DuplifierOptionCatalog;
import com.evmevel.items.ModItems;
import com.evmevel.network.MessageDuplifierOptions;
import com.evmevel.network.PacketHandler;
import com.evmevel.ui.CopifierDialog;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

/**
 * The Duplifier's option dialog: which copied settings a paste applies, whether it spreads over
 * connected matching blocks, and an undo of the last paste. The layout is CopifierDialog's; on a
 * screen too short for the tallest page the option rows close up so every control stays visible.
 * Every change goes to the server's ContainerDuplifier, which writes it into the held tool.
 */
public class GuiDuplifier extends GuiScreen {
    private final InventoryPlayer inventory;
    /**
     * Captured at construction; tool() always reads this slot, not whatever is selected later.
     */
    private final int selectedSlot;
    private int page;
    private boolean loaded, connected, ignore, respectJoins;
    /**
     * The option mask, one bit per catalogue option, packed 64 to a long.
     */
    private long[] words;
    private int left, top;

    public GuiDuplifier(InventoryPlayer inventory) {
        this.inventory = inventory;
        selectedSlot = inventory.field_70461_c;
    }

    private ItemStack tool() {
        return inventory.func_70301_a(selectedSlot);
    }

    private void load() {
        ItemStack tool = tool();
        words = DuplifierApplyOptions.maskWords(tool);
        connected = DuplifierApplyOptions.connected(tool);
        ignore = DuplifierApplyOptions.ignoreDirectionality(tool);
        respectJoins = DuplifierApplyOptions.respectJoins(tool);
        loaded = true;
    }

    @Override
    public void func_73866_w_() {
        // The tool is read once; later syncs do not undo local toggles.
        if (!loaded) load();
        rebuild();
    }

    private void rebuild() {
        field_146292_n.clear();
        int full = CopifierDialog.height();
        // The dialog height is the smaller of its full height and the screen height. Left and top
        // are clamped at 0 so a narrow or short screen pins the dialog to the corner.
        int height = Math.min(full, Math.max(0, field_146295_m));
        left = Math.max(0, (field_146294_l - CopifierDialog.WIDTH) / 2);
        top = Math.max(0, (field_146295_m - height) / 2);
        int rows = 0;
        for (DuplifierOptionCatalog.Option option : DuplifierOptionCatalog.options())
            if (option.page == page) rows++;
        // Options are laid out two per row, so 5 options on a page make 3 rows.
        rows = (rows + 1) / 2;
        // Rows step 21 apart when the dialog fits; otherwise they share what lies between the
        // header (104) and the footer (28).
        int step = full <= height || rows == 0 ? 21 : Math.max(6, Math.min(21, (height - 104 - 28) / rows));
        for (CopifierDialog.Control control : CopifierDialog.controls(left, top, page, words, connected, ignore,
                respectJoins, "Done")) {
            GuiButton button = ForgeDialogWidgets.button(control);
            if (control.id >= CopifierDialog.OPTION_START) {
                // The catalogue places rows 21 apart; the row index recovered from that is
                // re-placed at the squeezed step. The height is capped at step - 1 to leave a
                // one-pixel gap.
                int row = (control.y - top - 104) / 21;
                button.field_146129_i = top + 104 + row * step;
                button.field_146121_g = Math.min(control.height, step - 1);
            } else if (control.id == CopifierDialog.UNDO || control.id == CopifierDialog.DONE) {
                // Undo and Done are pinned 28 above the visible bottom rather than the full
                // dialog's.
                button.field_146129_i = top + height - 28;
            }
            field_146292_n.add(button);
        }
    }

    @Override
    public void func_146284_a(GuiButton button) throws IOException {
        action(button.field_146127_k);
    }

    private void action(int id) {
        // Ignores actions that arrive before the options are read from the tool.
        if (!loaded) return;
        if (id == CopifierDialog.DONE) {
            if (field_146297_k != null && field_146297_k.field_71439_g != null) field_146297_k.field_71439_g.func_71053_j();
            return;
        }
        // Ids below the page count are page tabs.
        if (id < DuplifierOptionCatalog.pages().length) {
            page = id;
            rebuild();
            return;
        }
        if (id == CopifierDialog.UNDO) {
            PacketHandler.INSTANCE.sendToServer(MessageDuplifierOptions.undo());
            return;
        }
        if (id == CopifierDialog.CONNECTED) connected = !connected;
        else if (id == CopifierDialog.IGNORE) ignore = !ignore;
        else if (id == CopifierDialog.RESPECT_JOINS) respectJoins = !respectJoins;
        else if (id >= CopifierDialog.OPTION_START && id < CopifierDialog.OPTION_START + DuplifierOptionCatalog.size()) {
            int index = id - CopifierDialog.OPTION_START;
            // Flips the option's bit: index 70 toggles bit 6 of words[1].
            words[index / 64] ^= 1L << index % 64;
        } else return;
        PacketHandler.INSTANCE.sendToServer(new MessageDuplifierOptions(words, connected, ignore, respectJoins));
        rebuild();
    }

    /** A right click cycles the toggles (not tabs, Undo or Done); a left click presses any button. */
    @Override
    public void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (mouseButton == 1) {
            // Iterates a copy because action can rebuild, and so clear, the live button list.
            for (GuiButton button : new java.util.ArrayList<>(field_146292_n)) {
                if (button.field_146124_l && CopifierDialog.cycles(button.field_146127_k)
                        && mouseX >= button.field_146128_h && mouseX < button.field_146128_h + button.field_146120_f
                        && mouseY >= button.field_146129_i && mouseY < button.field_146129_i + button.field_146121_g) {
                    action(button.field_146127_k);
                    return;
                }
            }
            // A right click never reaches the default handling, even when it hits no button.
            return;
        }
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        func_73731_b(field_146289_q, "Duplifier: Apply Settings", left + 14, top + 8, 0xFFFFFF);
        func_73731_b(field_146289_q, "Choose which copied properties to apply", left + 14, top + 92, 0xB8C8D2);
        super.func_73863_a(mouseX, mouseY, partialTicks);
        // Only the first hovered button with a non-empty tooltip shows one.
        for (GuiButton button : field_146292_n) {
            String hint = CopifierDialog.tooltip(button.field_146127_k);
            if (!hint.isEmpty() && button.func_146115_a()) {
                func_146279_a(hint, mouseX, mouseY);
                break;
            }
        }
    }

    /** Closes when the chosen hotbar slot no longer holds the Duplifier. */
    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // Also closes when the selected hotbar slot changes, even if the new slot holds another
        // Duplifier.
        if (inventory.field_70461_c != selectedSlot || tool().func_77973_b() != ModItems.DUPLIFIER) {
            if (field_146297_k != null && field_146297_k.field_71439_g != null) field_146297_k.field_71439_g.func_71053_j();
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}

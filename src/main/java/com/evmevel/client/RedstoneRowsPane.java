/*
 * Keeps a working copy of redstone rows as NBT compounds and lets the user add, delete, reorder
 * and cycle the Kind, Min and Max of rows, while two text fields edit the selected row's Label and
 * channel list. layout must run before the other methods, because it creates the fields, the
 * buttons and the layout object they all read. Each edit passes through store(), which checks the
 * field text and writes it into the selected row, and save() then hands a copied list of all rows
 * to the apply callback.
 */
package com.evmevel.client;

import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.RedstoneRowsLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/** Editable list of redstone rows with label and channel fields for the selected row. */
public final class RedstoneRowsPane {
    /**
     * Button ids are BASE plus an action number from 0 to 7; the label field uses BASE, the
     * channel field BASE + 1, and layout recognises the label widget by BASE + 8.
     */
    public static final int BASE = 600;
    private final FontRenderer font;
    private final int maxRows;
    private final Consumer<NBTTagList> apply;
    /**
     * The constructor fills this with copies of the given compounds, so edits stay here until
     * save() passes new copies on.
     */
    private final List<NBTTagCompound> rows = new ArrayList<NBTTagCompound>();
    private final List<GuiButton> buttons = new ArrayList<GuiButton>();
    /**
     * Keyed by button instance rather than by equals, mapping each button to its action number.
     */
    private final Map<GuiButton, Integer> actions = new IdentityHashMap<GuiButton, Integer>();
    private GuiTextField label, channels;
    private RedstoneRowsLayout layout;
    /**
     * A value of -1 means no row is selected, and load, store, refresh and draw all treat a
     * negative value as empty.
     */
    private int selected = -1;
    /**
     * Index of the first row shown in the list.
     */
    private int scroll;
    /**
     * Pixel shift passed to the layout for row positions and the visible-row count.
     */
    private int listOffset;

    public RedstoneRowsPane(FontRenderer font, int maxRows, NBTTagList values, Consumer<NBTTagList> apply) {
        this.font = font;
        this.maxRows = maxRows;
        this.apply = apply;
        for (int i = 0; i < values.func_74745_c(); i++) rows.add(values.func_150305_b(i).func_74737_b());
        if (!rows.isEmpty()) selected = 0;
    }

    public void layout(int x, int y, int width, int height, List<GuiButton> host) {
        // On a re-layout, text already typed is written into the selected row first, so rebuilding
        // the fields doesn't lose it; on the first call no fields exist yet.
        if (label != null) store();
        this.layout = new RedstoneRowsLayout(x, y, width, height);
        buttons.clear();
        actions.clear();
        // Kind, Min and Max are passed as zero here only to place the widgets; refresh asks again
        // with the selected row's values to get labels and enabled states.
        for (DialogControl widget : layout.controls(rows.size(), selected, maxRows,
                0, 0, 0).controls()) {
            // Any non-button control other than the BASE + 8 widget becomes the channel field.
            if (widget.kind == DialogControl.Kind.BUTTON) buttons.add(ForgeDialogWidgets.button(widget));
            else if (widget.id == BASE + 8) {
                label = new GuiTextField(BASE, font, widget.x, widget.y, widget.width, widget.height);
                label.func_146203_f(24);
            } else {
                channels = new GuiTextField(BASE + 1, font, widget.x, widget.y, widget.width, widget.height);
                ChannelFields.configure(channels);
            }
        }
        // For example, a button with id BASE + 3 gets action 3, which moves the row down.
        for (GuiButton button : buttons) actions.put(button, button.field_146127_k - BASE);
        host.addAll(buttons);
        // Needs the fields created above; load fills them from the selected row and refresh sets
        // the button states.
        load();
        refresh();
    }

    public int selected() { return selected; }
    public GuiTextField labelField() { return label; }
    public GuiTextField channelField() { return channels; }
    public List<GuiButton> buttons() { return Collections.unmodifiableList(buttons); }
    public void setListOffset(int pixels) { listOffset = Math.max(0, pixels); }
    private int visibleRows() { return layout.visibleRows(listOffset); }

    private void load() {
        label.func_146180_a(selected < 0 ? "" : rows.get(selected).func_74779_i("Label"));
        channels.func_146180_a(selected < 0 ? "" : ChannelFields.text(ChannelData.read(rows.get(selected), 0)));
    }

    /**
     * Returns false and leaves the row unchanged when the label or the channel text is rejected. A
     * label passes only if it is valid, fits 50 px for Kind 1 or 86 px otherwise, and for Kind 1
     * is at most 11 characters long. The label turns red only for a bad label, while bad channel
     * text (parse gives null) fails without recoloring.
     */
    private boolean store() {
        if (selected < 0) return true;
        String value = label.func_146179_b();
        int kind = rows.get(selected).func_74762_e("Kind");
        boolean valid = RedstoneScreenContents.validLabel(value)
                && RedstoneScreenText.fits(font, value, kind == 1 ? 50 : 86)
                && (kind != 1 || value.length() <= 11);
        ChannelList targets = ChannelFields.parse(channels);
        label.func_146193_g(valid ? 0xe0e0e0 : 0xff7777);
        if (!valid || targets == null) return false;
        rows.get(selected).func_74778_a("Label", value);
        ChannelData.write(rows.get(selected), targets);
        return true;
    }

    public boolean save() {
        // Nothing reaches apply while the fields hold rejected text.
        if (!store()) return false;
        NBTTagList list = new NBTTagList();
        for (NBTTagCompound row : rows) list.func_74742_a(row.func_74737_b());
        apply.accept(list);
        return true;
    }

    private void refresh() {
        NBTTagCompound values = selected >= 0 ? rows.get(selected) : new NBTTagCompound();
        DialogPage controls = layout.controls(rows.size(), selected, maxRows,
                values.func_74762_e("Kind"), values.func_74762_e("Min"), values.func_74762_e("Max"));
        for (GuiButton button : buttons) {
            DialogControl widget = controls.control(button.field_146127_k);
            button.field_146124_l = widget.enabled;
            button.field_146126_j = widget.label;
            // Actions 4 to 7 apply to one row, so they are hidden with no selection; actions 0 to
            // 3 stay visible with their enabled state taken from the layout.
            if (button.field_146127_k >= BASE + 4) button.field_146125_m = selected >= 0;
        }
        label.func_146189_e(selected >= 0);
        channels.func_146189_e(selected >= 0);
    }

    public boolean action(GuiButton button) {
        // Buttons not created by this pane fall back to the same id minus BASE rule; results
        // outside 0 to 7 are left to the caller.
        int id = actions.containsKey(button) ? actions.get(button) : button.field_146127_k - BASE;
        if (id < 0 || id > 7) return false;
        // Rejected field text blocks every action, yet the click still counts as handled.
        if (!store()) return true;
        if (id == 7) return true;
        // When the list is full, action 0 falls through to the branch below and changes nothing.
        if (id == 0 && rows.size() < maxRows) {
            NBTTagCompound row = new NBTTagCompound();
            row.func_74778_a("Label", RedstoneRowsLayout.newLabel(rows.size()));
            ChannelData.write(row, ChannelList.EMPTY);
            row.func_74768_a("Min", 5);
            row.func_74768_a("Max", 15);
            rows.add(row);
            selected = rows.size() - 1;
            // Scrolls so the new last row is in view: with 7 rows and 5 visible, selected is 6 and
            // scroll becomes 2.
            scroll = Math.max(0, selected - visibleRows() + 1);
        } else if (selected >= 0) {
            if (id == 1) {
                rows.remove(selected);
                // Deleting the last row selects the new last row; deleting the only row leaves -1.
                selected = Math.min(selected, rows.size() - 1);
            } else if (id == 2 || id == 3) {
                int next = selected + (id == 2 ? -1 : 1);
                if (next >= 0 && next < rows.size()) {
                    Collections.swap(rows, selected, next);
                    selected = next;
                }
            } else {
                NBTTagCompound row = rows.get(selected);
                if (id == 4) {
                    int kind = GuiOptionCycle.next(row.func_74762_e("Kind"), 4);
                    row.func_74768_a("Kind", kind);
                    if (kind == 1) {
                        // Shorten the label until it fits the narrower kind
                        String text = row.func_74779_i("Label");
                        // Applies the same 11-character and 50 px limits that store enforces for
                        // Kind 1.
                        while (text.length() > 11 || font.func_78256_a(text) > 50)
                            text = text.substring(0, text.length() - 1);
                        row.func_74778_a("Label", text);
                    }
                }
                // Min cycles with bounds 1 and Max - 2, and Max with bounds Min + 2 and 15, so the
                // two keep a gap of at least two.
                if (id == 5)
                    row.func_74768_a("Min",
                            GuiOptionCycle.next(row.func_74762_e("Min"), 1,
                                    row.func_74762_e("Max") - 2));
                if (id == 6)
                    row.func_74768_a("Max",
                            GuiOptionCycle.next(row.func_74762_e("Max"),
                                    row.func_74762_e("Min") + 2,
                                    15));
            }
        }
        // Keeps the selected row in view: with 5 visible rows, selected 8 and scroll 2, scroll
        // becomes max(4, 2) = 4.
        if (selected >= 0)
            scroll = Math.max(Math.max(0, selected - visibleRows() + 1), Math.min(selected, scroll));
        // Then clamps scroll to the range 0 to rows minus visible rows.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visibleRows())));
        load();
        refresh();
        // Each handled action is saved right away.
        save();
        return true;
    }

    public void mouseClicked(int mx, int my, int button) {
        label.func_146192_a(mx, my, button);
        channels.func_146192_a(mx, my, button);
        if (button == 0 && mx >= layout.x && mx < layout.listRight()
                && my >= layout.listTop(listOffset) && my < layout.rowTop(visibleRows(), listOffset)) {
            // Rows are 20 px apart, so a click 45 px below the list top with scroll 3 picks row 5;
            // the selection moves only if the current fields store.
            int next = scroll + (my - layout.listTop(listOffset)) / 20;
            if (next < rows.size() && store()) { selected = next; load(); refresh(); }
        }
    }

    public boolean keyTyped(char character, int key) {
        // Either of these two key codes commits the fields and reports whether saving worked.
        if (key == 28 || key == 156) return save();
        // The label field gets the key first, and the channel field gets it only if the label is
        // hidden or did not take it; every change is saved at once.
        boolean changed = label.func_146176_q() && label.func_146201_a(character, key)
                || channels.func_146176_q() && channels.func_146201_a(character, key);
        if (changed) save();
        return changed;
    }

    public void wheel(int amount) {
        // A positive amount scrolls up one row and a negative amount scrolls down one, within the
        // same bounds as in action().
        if (amount != 0) scroll = Math.max(0, Math.min(Math.max(0, rows.size() - visibleRows()),
                scroll + (amount > 0 ? -1 : 1)));
    }

    /**
     * Advances the cursor blink of both fields.
     */
    public void update() { label.func_146178_a(); channels.func_146178_a(); }

    public void draw() {
        // Each row is filled 18 px high within its 20 px slot, with the selected row in a lighter
        // color and its label trimmed to the list text width.
        for (int i = 0; i < visibleRows() && scroll + i < rows.size(); i++) {
            int index = scroll + i, yy = layout.rowTop(i, listOffset);
            Gui.func_73734_a(layout.x, yy, layout.listRight(), yy + 18,
                    index == selected ? 0xff365c70 : 0xff22313e);
            font.func_78276_b(font.func_78269_a(rows.get(index).func_74779_i("Label"), layout.listTextWidth()),
                    layout.x + 4, yy + 5, 0xe0ecf5);
        }
        if (selected < 0) return;
        font.func_78276_b("Label", layout.right,
                label.field_146210_g + 5, 0xdae8f0);
        label.func_146194_f();
        // Kind 3 rows caption the channel field "Listen", and other kinds caption it "Targets".
        font.func_78276_b(rows.get(selected).func_74762_e("Kind") == 3
                ? "Listen" : "Targets",
                layout.right, channels.field_146210_g + 5, 0xdae8f0);
        channels.func_146194_f();
    }
}

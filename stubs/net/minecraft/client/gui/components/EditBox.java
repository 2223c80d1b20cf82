// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field: its value (at most maxLength characters, accepted only if the filter allows it), a cursor and a
 * selection; typing and editing keys change it while it is visible, focused and editable; the responder hears every change.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean editable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private String suggestion;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private Component hint;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (room <= 0) return;
        String typed = filterText(text);
        if (typed.length() > room) typed = typed.substring(0, room);
        String next = new StringBuilder(value).replace(start, end, typed).toString();
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(start + typed.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) if (allowedChar(c)) out.append(c);
        return out.toString();
    }

    private static boolean allowedChar(char c) {
        return c != 167 && c >= ' ' && c != 127;
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int other = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(other, cursorPos);
        int end = Math.max(other, cursorPos);
        if (start == end) return;
        String next = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void moveCursor(int delta, boolean select) {
        moveCursorTo(cursorPos + delta, select);
    }

    public void moveCursorTo(int position, boolean select) {
        setCursorPosition(position);
        if (!select) setHighlightPos(cursorPos);
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.max(0, Math.min(value.length(), position));
    }

    /**
     * Handles only Ctrl+A, Backspace, Delete, Left, Right, Home and End, and takes Shift and Ctrl
     * from the modifiers argument; Minecraft's field also copies, cuts and pastes, moves and
     * deletes by word with Ctrl, and reads Shift and Ctrl from the keyboard state.
     */
    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & 1) != 0;
        boolean control = (modifiers & 2) != 0;
        switch (key) {
            case 65 -> {
                if (!control) return false;
                moveCursorToEnd(false);
                setHighlightPos(0);
            }
            case 259 -> {
                if (editable) deleteChars(-1);
            }
            case 261 -> {
                if (editable) deleteChars(1);
            }
            case 262 -> moveCursor(1, shift);
            case 263 -> moveCursor(-1, shift);
            case 268 -> moveCursorToStart(shift);
            case 269 -> moveCursorToEnd(shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable();
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!canConsumeInput() || !allowedChar(character)) return false;
        insertText(Character.toString(character));
        return true;
    }

    /**
     * Places the cursor as if the text were never scrolled and always drops the selection, whereas
     * Minecraft counts from the scrolled start and extends the selection while Shift is held.
     */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int inside = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        moveCursorTo(font == null ? value.length() : font.plainSubstrByWidth(value, Math.max(0, inside)).length(), false);
    }

    /**
     * Draws nothing, so colours, suggestion, hint and border are only stored; Minecraft draws the
     * box, text, cursor, selection, suggestion and hint here.
     */
    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
        setCursorPosition(cursorPos);
        setHighlightPos(highlightPos);
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) super.setFocused(focused);
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }
}

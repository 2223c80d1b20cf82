// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.gui;

import com.google.common.base.Predicate;
import org.lwjgl.input.Keyboard;

// Holds and edits text (cursor, selection, max length, validator, clipboard keys); draws nothing.
public class GuiTextField extends Gui {
    private final int id;
    private final FontRenderer font;
    public int field_146209_f;
    public int field_146210_g;
    public int field_146218_h;
    public int field_146219_i;
    private String text = "";
    private int maxStringLength = 32;
    private int cursorCounter;
    private boolean enableBackgroundDrawing = true;
    private boolean canLoseFocus = true;
    private boolean isFocused;
    private boolean isEnabled = true;
    private int lineScrollOffset;
    private int cursorPosition;
    private int selectionEnd;
    private int enabledColor = 14737632;
    private int disabledColor = 7368816;
    private boolean visible = true;
    private Predicate<String> validator = s -> true;

    public GuiTextField(int id, FontRenderer font, int x, int y, int width, int height) {
        this.id = id;
        this.font = font;
        this.field_146209_f = x;
        this.field_146210_g = y;
        this.field_146218_h = width;
        this.field_146219_i = height;
    }

    public void func_146178_a() {
        cursorCounter++;
    }

    public void func_146180_a(String value) {
        if (!validator.apply(value)) return;
        text = value.length() > maxStringLength ? value.substring(0, maxStringLength) : value;
        func_146202_e();
    }

    public String func_146179_b() {
        return text;
    }

    public String func_146207_c() {
        int a = Math.min(cursorPosition, selectionEnd);
        int b = Math.max(cursorPosition, selectionEnd);
        return text.substring(a, b);
    }

    public void func_175205_a(Predicate<String> validator) {
        this.validator = validator;
    }

    public void func_146191_b(String textToWrite) {
        StringBuilder filtered = new StringBuilder();
        for (char c : textToWrite.toCharArray()) if (allowed(c)) filtered.append(c);
        String add = filtered.toString();
        int a = Math.min(cursorPosition, selectionEnd);
        int b = Math.max(cursorPosition, selectionEnd);
        int room = maxStringLength - text.length() + (b - a);
        if (room < add.length()) add = add.substring(0, Math.max(0, room));
        String result = text.substring(0, a) + add + text.substring(b);
        if (validator.apply(result)) {
            // Minecraft also passes the new text to the field's GuiResponder after a write or
            // delete; this stub has no responder.
            text = result;
            func_146190_e(a + add.length());
            func_146199_i(cursorPosition);
        }
    }

    private static boolean allowed(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    public void func_146177_a(int num) {
        if (text.isEmpty()) return;
        if (selectionEnd != cursorPosition) {
            func_146191_b("");
        } else {
            func_146175_b(func_146187_c(num) - cursorPosition);
        }
    }

    public void func_146175_b(int num) {
        if (text.isEmpty()) return;
        if (selectionEnd != cursorPosition) {
            func_146191_b("");
            return;
        }
        boolean back = num < 0;
        int a = back ? cursorPosition + num : cursorPosition;
        int b = back ? cursorPosition : cursorPosition + num;
        a = Math.max(0, a);
        b = Math.min(text.length(), b);
        String result = text.substring(0, a) + text.substring(b);
        if (validator.apply(result)) {
            text = result;
            if (back) func_146182_d(num);
        }
    }

    public int func_175206_d() {
        return id;
    }

    public int func_146187_c(int numWords) {
        return func_146183_a(numWords, cursorPosition);
    }

    public int func_146183_a(int n, int pos) {
        int i = pos;
        boolean back = n < 0;
        for (int k = 0; k < Math.abs(n); k++) {
            if (!back) {
                int j = text.indexOf(' ', i);
                if (j == -1) i = text.length();
                else {
                    i = j;
                    while (i < text.length() && text.charAt(i) == ' ') i++;
                }
            } else {
                while (i > 0 && text.charAt(i - 1) == ' ') i--;
                while (i > 0 && text.charAt(i - 1) != ' ') i--;
            }
        }
        return i;
    }

    public void func_146182_d(int num) {
        func_146190_e(selectionEnd + num);
    }

    public void func_146190_e(int pos) {
        cursorPosition = Math.max(0, Math.min(text.length(), pos));
        func_146199_i(cursorPosition);
    }

    public void func_146196_d() {
        func_146190_e(0);
    }

    public void func_146202_e() {
        func_146190_e(text.length());
    }

    public boolean func_146201_a(char typedChar, int keyCode) {
        if (!isFocused) return false;
        if (GuiScreen.func_175277_d(keyCode)) {
            func_146202_e();
            func_146199_i(0);
            return true;
        } else if (GuiScreen.func_175280_f(keyCode)) {
            // Copy, cut and paste go through GuiScreen's static string in this stub, not the
            // system clipboard as in Minecraft.
            GuiScreen.func_146275_d(func_146207_c());
            return true;
        } else if (GuiScreen.func_175278_g(keyCode)) {
            if (isEnabled) func_146191_b(GuiScreen.func_146277_j());
            return true;
        } else if (GuiScreen.func_175279_e(keyCode)) {
            GuiScreen.func_146275_d(func_146207_c());
            if (isEnabled) func_146191_b("");
            return true;
        }
        switch (keyCode) {
            case Keyboard.KEY_BACK:
                if (isEnabled) {
                    if (GuiScreen.func_146271_m()) func_146177_a(-1); else func_146175_b(-1);
                }
                return true;
            case Keyboard.KEY_HOME:
                if (GuiScreen.func_146272_n()) func_146199_i(0); else func_146196_d();
                return true;
            case Keyboard.KEY_LEFT:
                if (GuiScreen.func_146272_n()) {
                    func_146199_i(GuiScreen.func_146271_m() ? func_146183_a(-1, selectionEnd) : selectionEnd - 1);
                } else if (GuiScreen.func_146271_m()) {
                    func_146190_e(func_146187_c(-1));
                } else {
                    func_146182_d(-1);
                }
                return true;
            case Keyboard.KEY_RIGHT:
                if (GuiScreen.func_146272_n()) {
                    func_146199_i(GuiScreen.func_146271_m() ? func_146183_a(1, selectionEnd) : selectionEnd + 1);
                } else if (GuiScreen.func_146271_m()) {
                    func_146190_e(func_146187_c(1));
                } else {
                    func_146182_d(1);
                }
                return true;
            case Keyboard.KEY_END:
                if (GuiScreen.func_146272_n()) func_146199_i(text.length()); else func_146202_e();
                return true;
            case Keyboard.KEY_DELETE:
                if (isEnabled) {
                    if (GuiScreen.func_146271_m()) func_146177_a(1); else func_146175_b(1);
                }
                return true;
            default:
                if (allowed(typedChar)) {
                    if (isEnabled) func_146191_b(Character.toString(typedChar));
                    return true;
                }
                return false;
        }
    }

    public boolean func_146192_a(int mouseX, int mouseY, int mouseButton) {
        boolean inside = mouseX >= field_146209_f && mouseX < field_146209_f + field_146218_h
            && mouseY >= field_146210_g && mouseY < field_146210_g + field_146219_i;
        if (canLoseFocus) func_146195_b(inside);
        if (isFocused && inside && mouseButton == 0) {
            int rel = mouseX - field_146209_f;
            if (enableBackgroundDrawing) rel -= 4;
            String visibleText = font.func_78269_a(text.substring(lineScrollOffset), func_146200_o());
            func_146190_e(font.func_78269_a(visibleText, rel).length() + lineScrollOffset);
            return true;
        }
        return false;
    }

    /**
     * Empty in this stub; Minecraft draws the box, text, cursor and selection while the field is
     * visible.
     */
    public void func_146194_f() {
    }

    public void func_146203_f(int length) {
        maxStringLength = length;
        if (text.length() > length) text = text.substring(0, length);
    }

    public int func_146208_g() {
        return maxStringLength;
    }

    public int func_146198_h() {
        return cursorPosition;
    }

    public boolean func_146181_i() {
        return enableBackgroundDrawing;
    }

    public void func_146185_a(boolean enable) {
        enableBackgroundDrawing = enable;
    }

    public void func_146193_g(int color) {
        enabledColor = color;
    }

    public void func_146204_h(int color) {
        disabledColor = color;
    }

    public void func_146195_b(boolean focused) {
        if (focused && !isFocused) cursorCounter = 0;
        isFocused = focused;
    }

    public boolean func_146206_l() {
        return isFocused;
    }

    public void func_146184_c(boolean enabled) {
        isEnabled = enabled;
    }

    public int func_146186_n() {
        return selectionEnd;
    }

    public int func_146200_o() {
        return enableBackgroundDrawing ? field_146218_h - 8 : field_146218_h;
    }

    public void func_146199_i(int position) {
        selectionEnd = Math.max(0, Math.min(text.length(), position));
        if (lineScrollOffset > text.length()) lineScrollOffset = text.length();
        int width = func_146200_o();
        // Minecraft skips this scroll update when the font is null; this stub always runs it.
        String shown = font.func_78269_a(text.substring(lineScrollOffset), width);
        int end = shown.length() + lineScrollOffset;
        if (selectionEnd > end) lineScrollOffset += selectionEnd - end;
        else if (selectionEnd < lineScrollOffset) lineScrollOffset = selectionEnd;
        lineScrollOffset = Math.max(0, Math.min(text.length(), lineScrollOffset));
    }

    public void func_146205_d(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    public boolean func_146176_q() {
        return visible;
    }

    public void func_146189_e(boolean visible) {
        this.visible = visible;
    }

    public void setFocused(boolean focused) {
        func_146195_b(focused);
    }

    public void setText(String value) {
        func_146180_a(value);
    }
}

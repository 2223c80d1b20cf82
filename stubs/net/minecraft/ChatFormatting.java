// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft;

import javax.annotation.Nullable;

public enum ChatFormatting {
    BLACK('0', 0x000000), DARK_BLUE('1', 0x0000AA), DARK_GREEN('2', 0x00AA00), DARK_AQUA('3', 0x00AAAA), DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA), DARK_GRAY('8', 0x555555), BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF), RED('c', 0xFF5555), LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null), ITALIC('o', null), RESET('r', null);

    public static final char PREFIX_CODE = '\u00a7';
    private final char code;
    @Nullable private final Integer color;

    ChatFormatting(char code, @Nullable Integer color) { this.code = code; this.color = color; }
    public char getChar() { return code; }
    @Nullable public Integer getColor() { return color; }
    public boolean isColor() { return color != null; }
    public boolean isFormat() { return color == null && this != RESET; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public String toString() { return "" + PREFIX_CODE + code; }
    /** The text without its formatting codes (a section sign and the character after it). */
    @Nullable public static String stripFormatting(@Nullable String text) {
        if (text == null) return null;
        StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == PREFIX_CODE && i + 1 < text.length() && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(text.charAt(i + 1)) >= 0) { i++; continue; }
            b.append(c);
        }
        return b.toString();
    }
    @Nullable public static ChatFormatting getByName(@Nullable String name) {
        if (name == null) return null;
        // Only an exact match of the lowercase name, such as "dark_red", is found; Minecraft first
        // strips every character but letters, so "darkred" or "Dark Red" also resolve there.
        for (ChatFormatting f : values()) if (f.getName().equals(name.toLowerCase(java.util.Locale.ROOT))) return f;
        return null;
    }
}

// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {}
    /** Chat accepts every character but the section sign, control characters and DEL. */
    public static boolean isAllowedChatCharacter(char c) { return c != 167 && c >= ' ' && c != 127; }
    public static String filterText(String text) {
        StringBuilder b = new StringBuilder();
        for (char c : text.toCharArray()) if (isAllowedChatCharacter(c)) b.append(c);
        return b.toString();
    }
    public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }
    public static String truncateStringIfNecessary(String s, int max, boolean ellipsis) {
        if (s.length() <= max) return s;
        return ellipsis && max > 3 ? s.substring(0, max - 3) + "..." : s.substring(0, max);
    }
}

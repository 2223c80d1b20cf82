// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util;

public class ChatAllowedCharacters {
    public static boolean func_71566_a(char c) { return c != 167 && c >= 32 && c != 127; }
    public static String func_71565_a(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) if (func_71566_a(c)) b.append(c);
        return b.toString();
    }
}

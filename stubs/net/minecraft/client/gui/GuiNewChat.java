// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiNewChat extends Gui {
    private final List<String> sent = new ArrayList<>();
    private final List<net.minecraft.util.text.ITextComponent> lines = new ArrayList<>();

    public void func_146227_a(net.minecraft.util.text.ITextComponent text) {
        // Keeps every line, where the game drops all but the newest 100.
        lines.add(text);
    }

    // The lines the chat holds, oldest first (the launcher prints them).
    public List<net.minecraft.util.text.ITextComponent> lines() {
        return lines;
    }

    public void func_146231_a(boolean clearSentMessages) {
        lines.clear();
        if (clearSentMessages) sent.clear();
    }

    public List<String> func_146238_c() {
        return sent;
    }
}

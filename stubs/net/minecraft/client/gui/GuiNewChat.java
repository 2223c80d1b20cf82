// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiNewChat extends Gui {
    private final List<String> sent = new ArrayList<>();

    public void func_146231_a(boolean clearSentMessages) {
        if (clearSentMessages) sent.clear();
    }

    public List<String> func_146238_c() {
        return sent;
    }
}

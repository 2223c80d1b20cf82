// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.gui;

public class GuiIngame extends Gui {
    private final GuiNewChat chat = new GuiNewChat();
    private int updateCounter;

    public GuiNewChat func_146158_b() {
        return chat;
    }

    public int func_73834_c() {
        return updateCounter;
    }

    public void func_73831_a() {
        updateCounter++;
    }
}

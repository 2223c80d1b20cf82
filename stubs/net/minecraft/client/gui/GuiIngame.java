// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.gui;

public class GuiIngame extends Gui {
    private final GuiNewChat chat = new GuiNewChat();
    private int updateCounter;
    private String overlayMessage = "";
    private int overlays;

    // setOverlayMessage: the action bar's text.
    public void func_110326_a(String message, boolean animateColor) {
        // Stores the text with no display timer, so it never expires as the game's 60-tick overlay
        // does.
        overlayMessage = message;
        overlays++;
    }

    public void func_175188_a(net.minecraft.util.text.ITextComponent component, boolean animateColor) {
        func_110326_a(component.func_150260_c(), animateColor);
    }

    // The action bar's text and how many times it was set (the launcher prints each new one).
    public String overlay() {
        return overlayMessage;
    }

    public int overlays() {
        return overlays;
    }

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

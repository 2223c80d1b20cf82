// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.gui.toasts;

public class GuiToast {
    public void func_191788_b() {
    }
}

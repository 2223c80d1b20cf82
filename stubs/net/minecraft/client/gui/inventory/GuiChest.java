// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.gui.inventory;

import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.IInventory;

public class GuiChest extends GuiContainer {
    public GuiChest(IInventory upper, IInventory lower) {
        super(new ContainerChest(upper, lower, net.minecraft.client.Minecraft.func_71410_x().field_71439_g));
        this.field_147000_g = 114 + lower.func_70302_i_() / 9 * 18;
    }

    /**
     * Draws no chest background, unlike Minecraft.
     */
    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
    }
}

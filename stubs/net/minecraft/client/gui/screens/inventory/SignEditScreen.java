// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.level.block.entity.SignBlockEntity;

public class SignEditScreen extends AbstractSignEditScreen {
    public SignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean filtered) {
        super(sign, isFrontText, filtered);
    }
}

// Stand-in for the JEI mod's API (no registry serves it): only what the mod calls.
package mezz.jei.api.gui;

import net.minecraft.client.Minecraft;

public interface IDrawable {
    void draw(Minecraft minecraft, int x, int y);
}

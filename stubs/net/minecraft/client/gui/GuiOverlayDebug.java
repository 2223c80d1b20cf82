// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;

public class GuiOverlayDebug extends Gui {
    private final Minecraft mc;

    public GuiOverlayDebug(Minecraft mc) {
        this.mc = mc;
    }

    /**
     * Only the XYZ line here; Minecraft's debug overlay returns many more lines.
     */
    protected List<String> call() {
        List<String> lines = new ArrayList<>();
        Entity e = mc.func_175606_aa();
        if (e != null) {
            lines.add(String.format(Locale.ROOT, "XYZ: %.3f / %.5f / %.3f", e.field_70165_t, e.field_70163_u, e.field_70161_v));
        }
        return lines;
    }
}

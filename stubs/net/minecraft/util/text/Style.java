// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.text;

import net.minecraft.util.text.event.HoverEvent;

public class Style {
    private HoverEvent hoverEvent;
    private Boolean italic, bold;
    public Style func_150209_a(HoverEvent e) { hoverEvent = e; return this; }
    /**
     * No parent style here; 1.12.2 falls back to its parent's hover event.
     */
    public HoverEvent func_150210_i() { return hoverEvent; }
    public Style func_150217_b(Boolean v) { italic = v; return this; }
    public Style func_150227_a(Boolean v) { bold = v; return this; }
}

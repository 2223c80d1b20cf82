// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.text.event;

import net.minecraft.util.text.ITextComponent;

public class HoverEvent {
    public enum Action { SHOW_TEXT, SHOW_ITEM, SHOW_ENTITY }
    private final Action action;
    private final ITextComponent value;
    public HoverEvent(Action action, ITextComponent value) { this.action = action; this.value = value; }
    public Action func_150701_a() { return action; }
    public ITextComponent func_150702_b() { return value; }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.stats;

import net.minecraft.util.text.ITextComponent;

public class StatBase {
    public final String field_75975_e;
    private final ITextComponent statName;
    public StatBase(String id, ITextComponent name) { this.field_75975_e = id; this.statName = name; }
    /**
     * Returns the stored name itself; Minecraft returns a grey copy of it.
     */
    public ITextComponent func_150951_e() { return statName; }
    @Override public String toString() { return "Stat{id=" + field_75975_e + "}"; }
}

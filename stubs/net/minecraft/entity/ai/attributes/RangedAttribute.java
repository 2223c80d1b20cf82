// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.ai.attributes;

public class RangedAttribute implements IAttribute {
    private final String name;
    private final double defaultValue, minimum, maximum;
    public RangedAttribute(IAttribute parent, String name, double defaultValue, double minimum, double maximum) {
        // Nothing is checked here, while Minecraft throws IllegalArgumentException on invalid
        // bounds.
        this.name = name; this.defaultValue = defaultValue; this.minimum = minimum; this.maximum = maximum;
    }
    public String func_111108_a() { return name; }
    public double func_111109_a(double value) { return Math.max(minimum, Math.min(maximum, value)); }
    public double func_111110_b() { return defaultValue; }
}

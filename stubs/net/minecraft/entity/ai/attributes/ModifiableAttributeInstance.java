// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.ai.attributes;

public class ModifiableAttributeInstance implements IAttributeInstance {
    private final IAttribute attribute;
    private double base;
    public ModifiableAttributeInstance(IAttribute attribute) { this.attribute = attribute; this.base = attribute.func_111110_b(); }
    public IAttribute func_111123_a() { return attribute; }
    public double func_111125_b() { return base; }
    public void func_111128_a(double base) { this.base = base; }
    /**
     * Only clamps the base here, while Minecraft first applies the instance's modifiers and then
     * clamps.
     */
    public double func_111126_e() { return attribute.func_111109_a(base); }
}

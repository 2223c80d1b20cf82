// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util;

/**
 * Only a name here; Minecraft's sources also carry flags such as armour bypass.
 */
public class DamageSource {
    public static final DamageSource field_76377_j = new DamageSource("generic");
    public static final DamageSource field_76380_i = new DamageSource("outOfWorld");
    public static final DamageSource field_76368_d = new DamageSource("inWall");
    public static final DamageSource field_76379_h = new DamageSource("fall");
    public final String field_76373_n;
    public DamageSource(String type) { field_76373_n = type; }
    public String func_76355_l() { return field_76373_n; }
}

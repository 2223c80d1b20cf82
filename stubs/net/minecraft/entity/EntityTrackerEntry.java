// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity;

public class EntityTrackerEntry {
    private final Entity field_73132_a;
    public EntityTrackerEntry(Entity entity) { this.field_73132_a = entity; }
    public Entity func_187260_b() { return field_73132_a; }
}

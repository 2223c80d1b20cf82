// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Entity direct, causing;
    /**
     * Takes a plain id string, where the game's takes a damage type holder.
     */
    public DamageSource(String type, Entity direct, Entity causing) { this.type = type; this.direct = direct; this.causing = causing; }
    public DamageSource(String type) { this(type, null, null); }
    public String getMsgId() { return type; }
    public Entity getDirectEntity() { return direct; }
    public Entity getEntity() { return causing; }
    @Override public String toString() { return "DamageSource (" + type + ")"; }
}

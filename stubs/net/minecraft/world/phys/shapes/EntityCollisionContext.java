// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);
    private final Entity entity;
    protected EntityCollisionContext(Entity entity) { this.entity = entity; }
    public Entity getEntity() { return entity; }
    /**
     * This stub asks the entity on every call, unlike Minecraft, which stores the value when the
     * context is made.
     */
    @Override public boolean isDescending() { return entity != null && entity.isDescending(); }
}

// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker, small;
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean v) { marker = v; }
    public boolean isSmall() { return small; }
    public void setSmall(boolean v) { small = v; }
    @Override public boolean isBaby() { return small; }
}

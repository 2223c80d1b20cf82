// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Pig extends LivingEntity {
    /**
     * Not saved here, unlike Minecraft's saddle flag.
     */
    private boolean saddled;
    public Pig(EntityType<? extends Pig> type, Level level) { super(type, level); }
    public boolean isSaddled() { return saddled; }
    public void equipSaddle() { saddled = true; }
}

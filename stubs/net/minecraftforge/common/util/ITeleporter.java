// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.util;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

// Places an entity in the world it is moved to by Entity.changeDimension.
@FunctionalInterface
public interface ITeleporter {
    void placeEntity(World world, Entity entity, float yaw);
}

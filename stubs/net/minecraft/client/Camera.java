// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** The viewpoint: where the camera stands, its rotation and the entity it follows. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private Entity entity;
    private float xRot;
    private float yRot;
    private boolean initialized;

    /**
     * Stores the position and angles as given, unlike Minecraft, whose setup derives them from the
     * followed entity and the partial tick.
     */
    public void setup(Entity entity, Vec3 position, float xRot, float yRot) {
        this.entity = entity;
        this.position = position;
        this.xRot = xRot;
        this.yRot = yRot;
        this.initialized = true;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The fog of the fluid the camera point is under (water or lava), else none. */
    public FogType getFluidInCamera() {
        if (!initialized || entity == null) return FogType.NONE;
        BlockPos pos = BlockPos.containing(position);
        FluidState fluid = entity.level().getFluidState(pos);
        if (fluid.isEmpty() || position.y > pos.getY() + fluid.getOwnHeight()) return FogType.NONE;
        return fluid.is(FluidTags.WATER) ? FogType.WATER : fluid.is(FluidTags.LAVA) ? FogType.LAVA : FogType.NONE;
    }
}

// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.entity.Entity;
import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * Nests only CameraSetup, while the Forge 1.12.2 class also nests FogDensity, RenderFogEvent,
 * FogColors and FOVModifier.
 */
public class EntityViewRenderEvent extends Event {
    private final EntityRenderer renderer;
    private final Entity entity;
    private final IBlockState state;
    private final double renderPartialTicks;

    public EntityViewRenderEvent(EntityRenderer renderer, Entity entity, IBlockState state, double renderPartialTicks) {
        this.renderer = renderer; this.entity = entity; this.state = state; this.renderPartialTicks = renderPartialTicks;
    }
    public EntityRenderer getRenderer() { return renderer; }
    public Entity getEntity() { return entity; }
    public IBlockState getState() { return state; }
    public double getRenderPartialTicks() { return renderPartialTicks; }

    public static class CameraSetup extends EntityViewRenderEvent {
        private float yaw, pitch, roll;
        public CameraSetup(EntityRenderer renderer, Entity entity, IBlockState state, double renderPartialTicks, float yaw, float pitch, float roll) {
            super(renderer, entity, state, renderPartialTicks); this.yaw = yaw; this.pitch = pitch; this.roll = roll;
        }
        public float getYaw() { return yaw; }
        public void setYaw(float yaw) { this.yaw = yaw; }
        public float getPitch() { return pitch; }
        public void setPitch(float pitch) { this.pitch = pitch; }
        public float getRoll() { return roll; }
        public void setRoll(float roll) { this.roll = roll; }
    }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

public abstract class Render<T extends Entity> {
    protected final RenderManager field_76990_c;
    protected float field_76989_e;
    protected float field_76987_f = 1.0F;

    protected Render(RenderManager renderManager) {
        this.field_76990_c = renderManager;
    }

    /**
     * Always true here, unlike 1.12.2, which culls entities out of render range or outside the
     * camera frustum.
     */
    public boolean func_177071_a(T entity, net.minecraft.client.renderer.culling.ICamera camera, double x, double y, double z) {
        return true;
    }

    public void func_76986_a(T entity, double x, double y, double z, float entityYaw, float partialTicks) {
    }

    protected abstract ResourceLocation func_110775_a(T entity);

    protected boolean func_180548_c(T entity) {
        ResourceLocation location = func_110775_a(entity);
        if (location == null) return false;
        func_110776_a(location);
        return true;
    }

    public void func_110776_a(ResourceLocation location) {
        if (field_76990_c.field_78724_e != null) field_76990_c.field_78724_e.func_110577_a(location);
    }

    public RenderManager func_177068_d() {
        return field_76990_c;
    }
}

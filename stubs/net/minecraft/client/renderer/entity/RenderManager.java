// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.entity.Entity;
import net.minecraft.world.World;

// Keeps the renderers by entity class and the camera position; draws nothing itself.
public class RenderManager {
    private final Map<Class<? extends Entity>, Render<? extends Entity>> field_78729_o = new HashMap<>();
    public TextureManager field_78724_e;
    public World field_78722_g;
    public Entity field_78734_h;
    public double field_78730_l;
    public double field_78731_m;
    public double field_78728_n;
    public double field_78725_b;
    public double field_78726_c;
    public double field_78723_d;
    public float field_78735_i;
    public float field_78732_j;
    private FontRenderer field_78736_p;

    public Map<Class<? extends Entity>, Render<? extends Entity>> getEntityRenderMap() {
        return field_78729_o;
    }

    public void func_178628_a(double x, double y, double z) {
        this.field_78725_b = x;
        this.field_78726_c = y;
        this.field_78723_d = z;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> Render<T> func_78713_a(Entity entity) {
        Class<?> c = entity.getClass();
        while (c != null && Entity.class.isAssignableFrom(c)) {
            Render<? extends Entity> r = field_78729_o.get(c);
            if (r != null) return (Render<T>) r;
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * The pointed entity and settings are ignored and the view angles are left as they are, unlike
     * 1.12.2, which stores them all.
     */
    public void func_180597_a(World world, FontRenderer font, Entity viewer, Entity pointed,
            net.minecraft.client.settings.GameSettings settings, float partialTicks) {
        this.field_78722_g = world;
        this.field_78736_p = font;
        this.field_78734_h = viewer;
        if (viewer != null) {
            this.field_78730_l = viewer.field_70142_S + (viewer.field_70165_t - viewer.field_70142_S) * partialTicks;
            this.field_78731_m = viewer.field_70137_T + (viewer.field_70163_u - viewer.field_70137_T) * partialTicks;
            this.field_78728_n = viewer.field_70136_U + (viewer.field_70161_v - viewer.field_70136_U) * partialTicks;
        }
    }

    public void func_188388_a(Entity entity, float partialTicks, boolean hideDebugBox) {
        double x = entity.field_70142_S + (entity.field_70165_t - entity.field_70142_S) * partialTicks;
        double y = entity.field_70137_T + (entity.field_70163_u - entity.field_70137_T) * partialTicks;
        double z = entity.field_70136_U + (entity.field_70161_v - entity.field_70136_U) * partialTicks;
        func_188391_a(entity, x - field_78725_b, y - field_78726_c, z - field_78723_d, entity.field_70177_z, partialTicks, hideDebugBox);
    }

    public void func_188391_a(Entity entity, double x, double y, double z, float yaw, float partialTicks, boolean hideDebugBox) {
        Render<Entity> render = func_78713_a(entity);
        if (render != null) render.func_76986_a(entity, x, y, z, yaw, partialTicks);
    }
}

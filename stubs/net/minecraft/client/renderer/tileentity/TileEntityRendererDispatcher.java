// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.tileentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

// Keeps the renderers bound by tile class and finds one for a tile (walking up its superclasses).
public class TileEntityRendererDispatcher {
    public static TileEntityRendererDispatcher field_147556_a = new TileEntityRendererDispatcher();
    public static double field_147554_b;
    public static double field_147555_c;
    public static double field_147552_d;
    public final Map<Class<? extends TileEntity>, TileEntitySpecialRenderer<? extends TileEntity>> field_147559_m = new HashMap<>();
    public TextureManager field_147553_e;
    public World field_147550_f;
    public double field_147560_j;
    public double field_147561_k;
    public double field_147558_l;
    private FontRenderer field_147557_n;

    @SuppressWarnings("unchecked")
    public <T extends TileEntity> TileEntitySpecialRenderer<T> func_147546_a(Class<? extends TileEntity> teClass) {
        TileEntitySpecialRenderer<? extends TileEntity> renderer = field_147559_m.get(teClass);
        if (renderer == null && teClass != TileEntity.class) {
            @SuppressWarnings("rawtypes") Class superClass = teClass.getSuperclass();
            if (superClass != null && TileEntity.class.isAssignableFrom(superClass)) {
                renderer = func_147546_a(superClass);
                field_147559_m.put(teClass, renderer);
            }
        }
        return (TileEntitySpecialRenderer<T>) renderer;
    }

    public <T extends TileEntity> TileEntitySpecialRenderer<T> func_147547_b(T tile) {
        return tile == null || tile.func_145837_r() ? null : func_147546_a(tile.getClass());
    }

    /**
     * The hit result is dropped, and neither the viewer nor its view angles are kept, whereas
     * Minecraft's version stores all of them.
     */
    public void func_190056_a(World world, TextureManager textureManager, FontRenderer font,
            net.minecraft.entity.Entity viewer, net.minecraft.util.math.RayTraceResult hit, float partialTicks) {
        this.field_147550_f = world;
        this.field_147553_e = textureManager;
        this.field_147557_n = font;
        if (viewer != null) {
            field_147560_j = viewer.field_70142_S + (viewer.field_70165_t - viewer.field_70142_S) * partialTicks;
            field_147561_k = viewer.field_70137_T + (viewer.field_70163_u - viewer.field_70137_T) * partialTicks;
            field_147558_l = viewer.field_70136_U + (viewer.field_70161_v - viewer.field_70136_U) * partialTicks;
        }
    }

    /**
     * There is no render-distance check or lightmap setup here, while Minecraft skips tiles beyond
     * their maximum render distance and takes their light from the world.
     */
    public void func_180546_a(TileEntity tile, float partialTicks, int destroyStage) {
        func_192854_a(tile, tile.func_174877_v().func_177958_n() - field_147554_b, tile.func_174877_v().func_177956_o() - field_147555_c,
            tile.func_174877_v().func_177952_p() - field_147552_d, partialTicks, destroyStage, 1.0F);
    }

    public void func_192854_a(TileEntity tile, double x, double y, double z, float partialTicks, int destroyStage, float alpha) {
        TileEntitySpecialRenderer<TileEntity> renderer = func_147547_b(tile);
        if (renderer != null) renderer.func_192841_a(tile, x, y, z, partialTicks, destroyStage, alpha);
    }

    public void func_147549_a(TileEntity tile, double x, double y, double z, float partialTicks) {
        func_192854_a(tile, x, y, z, partialTicks, -1, 1.0F);
    }

    public void func_147543_a(World world) {
        this.field_147550_f = world;
    }

    public FontRenderer func_147548_a() {
        return field_147557_n != null ? field_147557_n : Minecraft.func_71410_x().field_71466_p;
    }

    /**
     * Forge starts and draws the fast-renderer batch in these two methods, but both are empty
     * here.
     */
    public void preDrawBatch() {
    }

    public void drawBatch(int pass) {
    }
}

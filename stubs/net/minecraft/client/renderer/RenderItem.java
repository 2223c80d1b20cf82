// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class RenderItem {
    public float field_77023_b;
    private final ItemModelMesher field_175059_m;

    public RenderItem(net.minecraft.client.renderer.texture.TextureManager textures,
            net.minecraft.client.renderer.block.model.ModelManager models, net.minecraft.client.renderer.color.ItemColors colors) {
        this.field_175059_m = new ItemModelMesher(models);
    }

    public ItemModelMesher func_175037_a() {
        return field_175059_m;
    }

    public IBakedModel func_184393_a(ItemStack stack, World world, EntityLivingBase entity) {
        IBakedModel model = field_175059_m.func_178089_a(stack);
        return model.func_188617_f().handleItemState(model, stack, world, entity);
    }

    /**
     * This and every other drawing method below have empty bodies in this stub, so nothing is
     * rendered; in Minecraft they draw the stack in the world, in the hand or in the GUI.
     */
    public void func_181564_a(ItemStack stack, ItemCameraTransforms.TransformType type) {
    }

    public void func_184392_a(ItemStack stack, EntityLivingBase entity, ItemCameraTransforms.TransformType type,
            boolean leftHanded) {
    }

    public void func_180454_a(ItemStack stack, IBakedModel model) {
    }

    public void func_180450_b(ItemStack stack, int x, int y) {
    }

    public void func_175042_a(ItemStack stack, int x, int y) {
    }

    public void func_175030_a(net.minecraft.client.gui.FontRenderer font, ItemStack stack, int x, int y) {
    }
}

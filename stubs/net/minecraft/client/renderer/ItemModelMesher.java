// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ModelManager;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.item.ItemStack;

public class ItemModelMesher {
    private final ModelManager field_178090_d;

    public ItemModelMesher(ModelManager manager) {
        this.field_178090_d = manager;
    }

    public IBakedModel func_178089_a(ItemStack stack) {
        if (stack.func_190926_b()) return field_178090_d.func_174951_a();
        return field_178090_d.func_174953_a(
            new ModelResourceLocation(stack.func_77973_b().getRegistryName(), "inventory"));
    }

    public ModelManager func_178083_a() {
        return field_178090_d;
    }
}

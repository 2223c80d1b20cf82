// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class ItemOverrideList {
    public static final ItemOverrideList field_188022_a = new ItemOverrideList();
    private final List<ItemOverride> field_188023_b = new ArrayList<>();

    private ItemOverrideList() {
    }

    public ItemOverrideList(List<ItemOverride> overrides) {
        field_188023_b.addAll(overrides);
    }

    /**
     * Always the original model in this stub, even when overrides are listed. Minecraft swaps in
     * the model of a matching override.
     */
    public IBakedModel handleItemState(IBakedModel originalModel, ItemStack stack, World world, EntityLivingBase entity) {
        return originalModel;
    }

    public List<ItemOverride> getOverrides() {
        return field_188023_b;
    }
}

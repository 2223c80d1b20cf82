// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class ArmorMaterials {
    /**
     * BODY is missing from both maps, so getDefense(BODY) gives 0 here, unlike vanilla.
     */
    public static final Holder<ArmorMaterial> IRON = Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, 2, ArmorItem.Type.LEGGINGS, 5, ArmorItem.Type.CHESTPLATE, 6, ArmorItem.Type.HELMET, 2), 9, 0.0F, 0.0F, List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace("iron")))));
    public static final Holder<ArmorMaterial> DIAMOND = Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, 3, ArmorItem.Type.LEGGINGS, 6, ArmorItem.Type.CHESTPLATE, 8, ArmorItem.Type.HELMET, 3), 10, 2.0F, 0.0F, List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace("diamond")))));
}

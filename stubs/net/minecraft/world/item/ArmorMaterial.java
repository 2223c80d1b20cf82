// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * Vanilla's record also holds an equip sound and repair ingredient, with layers before toughness;
 * this stub lacks both.
 */
public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, float toughness, float knockbackResistance, List<Layer> layers) {
    public int getDefense(ArmorItem.Type type) { return defense.getOrDefault(type, 0); }
    public static final class Layer {
        private final ResourceLocation assetName;
        private final String suffix;
        private final boolean dyeable;
        public Layer(ResourceLocation assetName) { this(assetName, "", false); }
        public Layer(ResourceLocation assetName, String suffix, boolean dyeable) { this.assetName = assetName; this.suffix = suffix; this.dyeable = dyeable; }
        public boolean dyeable() { return dyeable; }
        public ResourceLocation texture(boolean inner) {
            return ResourceLocation.fromNamespaceAndPath(assetName.getNamespace(), "textures/models/armor/" + assetName.getPath() + "_layer_" + (inner ? 2 : 1) + suffix + ".png");
        }
    }
}

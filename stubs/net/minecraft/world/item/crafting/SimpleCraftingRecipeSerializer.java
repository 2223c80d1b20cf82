// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Serializer of recipes made from their category alone: a recipe file names its type and, if not misc, its category. */
public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> { T create(CraftingBookCategory category); }
    private final Factory<T> constructor;
    public SimpleCraftingRecipeSerializer(Factory<T> constructor) { this.constructor = constructor; }
    public T create(CraftingBookCategory category) { return constructor.create(category); }
    @Override public MapCodec<T> codec() {
        // An unknown category name throws here, where the game's codec yields a decode error.
        return com.mojang.serialization.Codec.STRING.xmap(name -> CraftingBookCategory.valueOf(name.toUpperCase(java.util.Locale.ROOT)), category -> category.name().toLowerCase(java.util.Locale.ROOT))
                .optionalFieldOf("category", CraftingBookCategory.MISC).xmap(constructor::create, CraftingRecipe::category);
    }
    /**
     * This is null here; the game's serializer sends the category over the network.
     */
    @Override public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() { return null; }
}

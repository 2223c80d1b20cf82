// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

public class MenuType<T extends AbstractContainerMenu> implements net.neoforged.neoforge.common.extensions.IMenuTypeExtension<T> {
    public interface MenuSupplier<T extends AbstractContainerMenu> { T create(int id, Inventory inventory); }

    /**
     * Only these three chest types exist in this stub; vanilla also registers the 9x2, 9x4, 9x5
     * and other menu types.
     */
    public static final MenuType<ChestMenu> GENERIC_9x1 = register("generic_9x1", new MenuType<>(ChestMenu::oneRow, FeatureFlags.VANILLA_SET));
    public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3", new MenuType<>(ChestMenu::threeRows, FeatureFlags.VANILLA_SET));
    public static final MenuType<ChestMenu> GENERIC_9x6 = register("generic_9x6", new MenuType<>(ChestMenu::sixRows, FeatureFlags.VANILLA_SET));

    private static <T extends AbstractContainerMenu> MenuType<T> register(String id, MenuType<T> type) { return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.MENU, id, type); }
    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) { this.constructor = constructor; this.requiredFeatures = requiredFeatures; }
    public T create(int id, Inventory inventory) { return constructor.create(id, inventory); }
    @Override public T create(int id, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        return constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> f ? f.create(id, inventory, extraData) : constructor.create(id, inventory);
    }
    public FeatureFlagSet requiredFeatures() { return requiredFeatures; }
}

// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Ties menu types to the screens that show them; {@link #screenFactory} gives them to the client. */
public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    /**
     * Shared by every instance and pre-filled only with the three chest sizes below; the game
     * registers a screen for every vanilla menu type.
     */
    private static final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> SCREENS = new LinkedHashMap<>();

    static {
        // The game's own screens, there before the mods register theirs.
        SCREENS.put(MenuType.GENERIC_9x1, (MenuScreens.ScreenConstructor<net.minecraft.world.inventory.ChestMenu, ?>) net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
        SCREENS.put(MenuType.GENERIC_9x3, (MenuScreens.ScreenConstructor<net.minecraft.world.inventory.ChestMenu, ?>) net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
        SCREENS.put(MenuType.GENERIC_9x6, (MenuScreens.ScreenConstructor<net.minecraft.world.inventory.ChestMenu, ?>) net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
    }

    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> menuType,
            MenuScreens.ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(menuType, factory) != null) throw new IllegalStateException("Duplicate attempt to register a screen for " + menuType);
    }

    public static MenuScreens.ScreenConstructor<?, ?> screenFactory(MenuType<?> menuType) { return SCREENS.get(menuType); }
}

/*
 * Declares deferred registrations for three glass blocks, one item per block, a single shared
 * block-entity type and a menu type. The holders resolve one another lazily through suppliers, so
 * each get() runs only when the registries build the entries. The plain block and both corner
 * variants share one strength, sound and map colour, and each receives a supplier of the entity
 * type rather than the type itself. register hooks the settings payload handler onto the given
 * event bus.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.EvmeVelBootstrap;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Registers the Programmable Glass blocks, items, block entity and menu. */
public final class NativeGlassRegistrations {
    public static final String ID = "programmable_glass";

    /**
     * Registered sets its own properties and menu type, so a constructor reference suffices here.
     */
    public static final DeferredHolder<Block, NativeGlassBlock> BLOCK =
            EvmeVelBootstrap.BLOCKS.register(ID, Registered::new);

    public static final DeferredHolder<Item, NativeGlassItem> ITEM = EvmeVelBootstrap.ITEMS.register(
            ID, () -> new NativeGlassItem(BLOCK.get(), new Item.Properties()));

    public static final String CORNER_ID = "programmable_corner_glass";
    public static final String DIAGONAL_CORNER_ID = "programmable_diagonal_corner_glass";
    /**
     * The sloped flag is the only difference between the corner and diagonal corner blocks.
     */
    public static final DeferredHolder<Block, NativeCornerGlassBlock> CORNER =
            EvmeVelBootstrap.BLOCKS.register(CORNER_ID, () -> corner(false));
    public static final DeferredHolder<Block, NativeCornerGlassBlock> DIAGONAL_CORNER =
            EvmeVelBootstrap.BLOCKS.register(DIAGONAL_CORNER_ID, () -> corner(true));
    public static final DeferredHolder<Item, NativeGlassItem> CORNER_ITEM = EvmeVelBootstrap.ITEMS.register(
            CORNER_ID, () -> new NativeGlassItem(CORNER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, NativeGlassItem> DIAGONAL_CORNER_ITEM = EvmeVelBootstrap.ITEMS.register(
            DIAGONAL_CORNER_ID, () -> new NativeGlassItem(DIAGONAL_CORNER.get(), new Item.Properties()));

    /**
     * The entity type is passed as a supplier because that type is built from these very blocks,
     * so it cannot exist before they do.
     */
    private static NativeCornerGlassBlock corner(boolean sloped) {
        return new NativeCornerGlassBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.NONE)
                        .strength(0.50F, 1.20F)
                        .sound(SoundType.GLASS),
                () -> ENTITY.get(), sloped);
    }

    /**
     * All three blocks are valid hosts for the one NativeGlassEntity type. The factory names
     * ENTITY through the class because a field cannot refer to itself by simple name in its own
     * initialiser, and build(null) supplies no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NativeGlassEntity>> ENTITY =
            EvmeVelBootstrap.ENTITIES.register(ID, () -> BlockEntityType.Builder
                    .of((pos, state) -> new NativeGlassEntity(NativeGlassRegistrations.ENTITY.get(), pos, state),
                            BLOCK.get(), CORNER.get(), DIAGONAL_CORNER.get()).build(null));

    /**
     * The menu is rebuilt from a block position read first from the opening buffer, so whatever
     * opens it must write that position.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<NativeGlassMenu>> MENU =
            EvmeVelBootstrap.MENUS.register(ID, () -> IMenuTypeExtension.create(
                    (id, inventory, buffer) -> new NativeGlassMenu(NativeGlassRegistrations.MENU.get(), id, inventory,
                            buffer.readBlockPos())));

    private static final class Registered extends NativeGlassBlock {
        Registered() {
            super(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.NONE)
                            .strength(0.50F, 1.20F)
                            .sound(SoundType.GLASS),
                    () -> ENTITY.get());
        }

        @Override
        protected MenuType<NativeGlassMenu> menuType() {
            // Resolved on each call, so it only works once the menu type has been registered.
            return MENU.get();
        }
    }

    public static void register(IEventBus bus) {
        // Only the settings payload is hooked onto the bus here; the holders above belong to the
        // bootstrap's registers.
        bus.addListener(GlassSettingsPayload::register);
    }

    private NativeGlassRegistrations() { }
}

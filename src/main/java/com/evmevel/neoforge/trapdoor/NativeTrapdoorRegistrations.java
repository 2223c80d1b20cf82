/*
 * Registers, through the shared deferred registers, a regular and a diagonal trapdoor, each with
 * its own block, item and block entity type, plus one menu type used by both. It also adds
 * listeners that register the settings and use network payloads. Each supplier runs only when its
 * holder is registered, so suppliers can reach other holders with get(), such as an item reaching
 * its block or an entity type reaching its block. Both blocks share one set of properties and
 * differ only in the diagonal flag and the entity type they create.
 */
package com.evmevel.neoforge.trapdoor;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.EvmeVelBootstrap;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class NativeTrapdoorRegistrations {
    public static final String ID = "programmable_trapdoor";
    public static final String DIAGONAL_ID = "programmable_diagonal_trapdoor";
    public static final DeferredHolder<Block, NativeTrapdoorBlock> BLOCK =
            EvmeVelBootstrap.BLOCKS.register(ID, () -> block(false));
    public static final DeferredHolder<Block, NativeTrapdoorBlock> DIAGONAL_BLOCK =
            EvmeVelBootstrap.BLOCKS.register(DIAGONAL_ID, () -> block(true));
    public static final DeferredHolder<Item, NativeTrapdoorItem> ITEM = EvmeVelBootstrap.ITEMS.register(
            ID, () -> new NativeTrapdoorItem(BLOCK.get(), new Item.Properties()));
    public static final DeferredHolder<Item, NativeTrapdoorItem> DIAGONAL_ITEM =
            EvmeVelBootstrap.ITEMS.register(
                    DIAGONAL_ID, () -> new NativeTrapdoorItem(DIAGONAL_BLOCK.get(), new Item.Properties()));
    /**
     * The factory calls ENTITY.get() only when an entity is built, which is after the type exists.
     * The type is valid only for BLOCK.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NativeTrapdoorEntity>> ENTITY =
            EvmeVelBootstrap.ENTITIES.register(
                    ID,
                    () -> BlockEntityType.Builder.of(
                            (pos, state) -> new NativeTrapdoorEntity(
                                    NativeTrapdoorRegistrations.ENTITY.get(), pos, state),
                            BLOCK.get())
                            .build(null));
    /**
     * Mirrors ENTITY, but for the diagonal block, so each block's entities carry their own type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NativeTrapdoorEntity>>
            DIAGONAL_ENTITY = EvmeVelBootstrap.ENTITIES.register(DIAGONAL_ID, () -> BlockEntityType
                    .Builder.of(
                            (pos, state) -> new NativeTrapdoorEntity(
                                    NativeTrapdoorRegistrations.DIAGONAL_ENTITY.get(), pos, state),
                            DIAGONAL_BLOCK.get())
                    .build(null));
    /**
     * The client factory reads a block position first from the open buffer, so the server must
     * write the trapdoor's position there when it opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<NativeTrapdoorMenu>> MENU =
            EvmeVelBootstrap.MENUS.register(
                    ID,
                    () -> IMenuTypeExtension.<NativeTrapdoorMenu>create(
                            (id, inventory, buffer) -> new NativeTrapdoorMenu(
                                    NativeTrapdoorRegistrations.MENU.get(), id, inventory, buffer.readBlockPos())));

    private NativeTrapdoorRegistrations() {
    }

    private static NativeTrapdoorBlock block(boolean diagonal) {
        // noOcclusion and dynamicShape let the shape vary and keep neighbours visible. The
        // redstone-conductor, suffocating and view-blocking predicates all return false.
        return new NativeTrapdoorBlock(
                BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL)
                        .strength(3F, 6F)
                        .sound(SoundType.METAL)
                        .noOcclusion()
                        .dynamicShape()
                        .requiresCorrectToolForDrops()
                        .isRedstoneConductor((s, l, p) -> false)
                        .isSuffocating((s, l, p) -> false)
                        .isViewBlocking((s, l, p) -> false),
                diagonal) {
            @Override
            protected MapCodec<? extends BaseEntityBlock> codec() {
                // A unit codec just returns this block instance and carries no extra fields.
                return MapCodec.unit(this);
            }

            @Override
            protected BlockEntityType<?> entityType() {
                // The captured diagonal flag picks the matching entity type, so each block creates
                // entities of its own type.
                return diagonal ? DIAGONAL_ENTITY.get() : ENTITY.get();
            }

            @Override
            protected MenuType<NativeTrapdoorMenu> menuType() {
                return MENU.get();
            }

            @Override
            protected RenderShape getRenderShape(BlockState state) {
                // BaseEntityBlock renders nothing by default, so MODEL is needed for the block
                // model to be drawn.
                return RenderShape.MODEL;
            }
        };
    }

    public static void register(IEventBus bus) {
        // Both payload types register through listeners on the bus passed in, so it must be the
        // bus that fires their registration event.
        bus.addListener(TrapdoorSettingsPayload::register);
        bus.addListener(TrapdoorUsePayload::register);
    }
}

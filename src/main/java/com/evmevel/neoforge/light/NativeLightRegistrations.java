/*
 * Registers three Light blocks (full, frame and slab), a block item for each under the same id,
 * one block entity type shared by all three, and the dialog menu type. Every entry is a lazy
 * supplier that reaches the others through get, which only resolves once those registries are
 * filled. register attaches the network payload registration to the mod event bus.
 */
package com.evmevel.neoforge.light;

import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.screen.NativeScreenCatalog;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class NativeLightRegistrations {
    /**
     * One id names the full block, its item, the entity type and the menu.
     */
    public static final String ID = "programmable_light";
    public static final String FRAME_ID = "programmable_light_frame";
    public static final String SLAB_ID = "programmable_light_slab";

    public static final DeferredHolder<Block, NativeLightBlock> BLOCK =
            EvmeVelBootstrap.BLOCKS.register(ID,
                    () -> block(NativeLightBlock.Kind.FULL));
    public static final DeferredHolder<Block, NativeLightBlock> FRAME =
            EvmeVelBootstrap.BLOCKS.register(FRAME_ID,
                    () -> block(NativeLightBlock.Kind.FRAME));
    public static final DeferredHolder<Block, NativeLightBlock> SLAB =
            EvmeVelBootstrap.BLOCKS.register(SLAB_ID,
                    () -> block(NativeLightBlock.Kind.SLAB));
    /**
     * Each item supplier calls its block holder's get, so the item can only be built once blocks
     * are registered.
     */
    public static final DeferredHolder<Item, NativeLightItem> ITEM =
            EvmeVelBootstrap.ITEMS.register(ID,
                    () -> new NativeLightItem(BLOCK.get(), new Item.Properties()));
    public static final DeferredHolder<Item, NativeLightItem> FRAME_ITEM =
            EvmeVelBootstrap.ITEMS.register(FRAME_ID,
                    () -> new NativeLightItem(FRAME.get(), new Item.Properties()));
    public static final DeferredHolder<Item, NativeLightItem> SLAB_ITEM =
            EvmeVelBootstrap.ITEMS.register(SLAB_ID,
                    () -> new NativeLightItem(SLAB.get(), new Item.Properties()));
    /**
     * A single entity type is valid on all three blocks; its factory reads ENTITY.get() again for
     * each new entity. build(null) attaches no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NativeLightEntity>> ENTITY =
            EvmeVelBootstrap.ENTITIES.register(ID,
                    () -> BlockEntityType.Builder.of((pos, state) -> new NativeLightEntity(
                                    NativeLightRegistrations.ENTITY.get(), pos, state, NativeScreenCatalog.INSTANCE),
                            BLOCK.get(), FRAME.get(), SLAB.get()).build(null));
    /**
     * On the client, the menu is built from a position read off the buffer, so the opening side
     * must write exactly that block position.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<NativeLightMenu>> MENU =
            EvmeVelBootstrap.MENUS.register(ID,
                    () -> IMenuTypeExtension.create((id, inventory, buffer) ->
                            new NativeLightMenu(NativeLightRegistrations.MENU.get(), id, inventory,
                                    buffer.readBlockPos())));

    private static NativeLightBlock block(NativeLightBlock.Kind kind) {
        // All three variants share metal properties. isRedstoneConductor returns false for every
        // state, so the block does not conduct redstone power.
        BlockBehaviour.Properties properties = BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL).strength(5.0f, 6.0f)
                .sound(SoundType.METAL).requiresCorrectToolForDrops()
                .isRedstoneConductor((state, getter, pos) -> false);
        // Only the slab gets the subclass that adds the HALF property.
        return kind == NativeLightBlock.Kind.SLAB
                ? new RegisteredSlab(properties)
                : new Registered(kind, properties);
    }

    /**
     * Supplies the entity type, the menu type and model rendering for both the full and the frame
     * variants.
     */
    private static class Registered extends NativeLightBlock {
        Registered(Kind kind, BlockBehaviour.Properties properties) {
            super(kind, properties, () -> ENTITY.get());
        }

        @Override
        protected MenuType<NativeLightMenu> menuType() {
            return MENU.get();
        }

        @Override
        public RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }
    }

    private static final class RegisteredSlab extends Registered {
        RegisteredSlab(BlockBehaviour.Properties properties) {
            super(Kind.SLAB, properties);
        }

        @Override
        protected void createBlockStateDefinition(
                StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            // HALF is added after the parent's properties, so only slab states carry it.
            builder.add(HALF);
        }
    }

    public static void register(IEventBus bus) {
        // Payload registration is hooked onto the given bus rather than run directly.
        bus.addListener(LightSettingsPayload::register);
    }

    private NativeLightRegistrations() {
    }
}

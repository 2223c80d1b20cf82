/*
 * Registers two credential reader blocks that differ only in their chip flag, a block item for
 * each, one block entity type shared by both blocks, and one menu type. Each block receives
 * ENTITY::get and MENU::get as suppliers rather than resolved values, because the entity type is
 * itself built from both blocks and cannot exist while the blocks are being constructed. register
 * adds the two payload registration listeners to the given bus.
 */
package com.evmevel.neoforge.credentials;

import com.evmevel.neoforge.EvmeVelBootstrap;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class NativeReaderRegistrations {
    public static final String CARD_ID = "access_card_slot";
    public static final String CHIP_ID = "data_chip_slot";
    public static final String ENTITY_ID = "token_slot";
    public static final DeferredHolder<Block, NativeCredentialReaderBlock> ACCESS_CARD_SLOT =
        EvmeVelBootstrap.BLOCKS.register(CARD_ID, () -> block(false));
    public static final DeferredHolder<Block, NativeCredentialReaderBlock> DATA_CHIP_SLOT =
        EvmeVelBootstrap.BLOCKS.register(CHIP_ID, () -> block(true));
    public static final DeferredHolder<Item, BlockItem> ACCESS_CARD_SLOT_ITEM =
        EvmeVelBootstrap.ITEMS.register(CARD_ID,
            () -> new BlockItem(ACCESS_CARD_SLOT.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> DATA_CHIP_SLOT_ITEM =
        EvmeVelBootstrap.ITEMS.register(CHIP_ID,
            () -> new BlockItem(DATA_CHIP_SLOT.get(), new Item.Properties()));
    public static final DeferredHolder<BlockEntityType<?>,
        BlockEntityType<NativeCredentialReaderEntity>> ENTITY =
            EvmeVelBootstrap.ENTITIES.register(ENTITY_ID,
            () -> BlockEntityType.Builder.of((pos, state) -> {
                // The factory serves both blocks, so it reads the chip flag from whichever reader
                // block the state belongs to; any other block state is refused with an exception.
                if (state.getBlock() instanceof NativeCredentialReaderBlock reader) {
                    return new NativeCredentialReaderEntity(NativeReaderRegistrations.ENTITY.get(), pos, state,
                        reader.chip());
                }
                throw new IllegalArgumentException("Reader block required");
            }, ACCESS_CARD_SLOT.get(), DATA_CHIP_SLOT.get()).build(null));
    public static final DeferredHolder<MenuType<?>, MenuType<NativeCredentialReaderMenu>> MENU =
        EvmeVelBootstrap.MENUS.register(ENTITY_ID,
            () -> IMenuTypeExtension.create((id, inventory, buffer) ->
                new NativeCredentialReaderMenu(NativeReaderRegistrations.MENU.get(), id, inventory,
                    buffer.readBlockPos())));

    /**
     * Both variants use identical metal properties; only the chip flag passed to the block
     * differs.
     */
    private static NativeCredentialReaderBlock block(boolean chip) {
        return new NativeCredentialReaderBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL).strength(5.0F, 6.0F).sound(SoundType.METAL)
            .requiresCorrectToolForDrops(), chip, ENTITY::get, MENU::get);
    }

    public static void register(IEventBus bus) {
        bus.addListener(ReaderSettingsPayload::register);
        bus.addListener(ReaderTransmissionPayload::register);
    }

    private NativeReaderRegistrations() {
    }
}

/*
 * Registers the large programmable door block, its item and its block entity type under one shared
 * id through the mod's deferred registers. Each supplier reaches the other holders through get(),
 * so these cross-references are resolved only when the supplier runs.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.EvmeVelBootstrap;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class NativeLargeDoorRegistrations {
    /**
     * Metal block with hardness 5 and blast resistance 6, no occlusion, a dynamic shape and a
     * correct-tool requirement for drops; its menu type comes from NativeDoorRegistrations.
     */
    public static final DeferredHolder<Block, NativeLargeDoorBlock> BLOCK = EvmeVelBootstrap.BLOCKS.register(
            "large_programmable_door",
            () -> new NativeLargeDoorBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(5.0F, 6.0F)
                            .sound(SoundType.METAL)
                            .noOcclusion()
                            .dynamicShape()
                            .requiresCorrectToolForDrops(),
                    () -> NativeLargeDoorRegistrations.ENTITY.get(),
                    () -> NativeDoorRegistrations.MENU.get(),
                    () -> NativeLargeDoorRegistrations.ITEM.get()));

    public static final DeferredHolder<Item, NativeLargeDoorItem> ITEM = EvmeVelBootstrap.ITEMS.register(
            "large_programmable_door",
            () -> new NativeLargeDoorItem(BLOCK.get(), new Item.Properties()));

    /**
     * The entity type is valid only on BLOCK; build(null) supplies no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NativeLargeDoorEntity>> ENTITY =
            EvmeVelBootstrap.ENTITIES.register(
                    "large_programmable_door",
                    () -> BlockEntityType.Builder.of(
                            (pos, state) -> new NativeLargeDoorEntity(NativeLargeDoorRegistrations.ENTITY.get(), pos, state),
                            BLOCK.get()).build(null));

    private NativeLargeDoorRegistrations() {
    }

    /**
     * The body is empty; calling it loads this class, which runs the static registrations above.
     */
    public static void register() {
    }
}

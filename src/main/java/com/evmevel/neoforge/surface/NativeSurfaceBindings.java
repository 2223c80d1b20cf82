/*
 * Registers the turntable Surface block, item, block entity type and menu type, along with its
 * settings packet and creative tab entry. Each registration happens only while the
 * evmevel.turntables system property is true, which is the default. The static fields are assigned
 * inside the registry callbacks and read later by the block, the entity factory and open. open is
 * the entry point from block interactions: it checks the position and permission, then on the
 * server thread opens the menu and writes the position for the client-side menu to read back.
 */
package com.evmevel.neoforge.surface;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeSurfaceBindings {
    /**
     * These stay null until their registry callbacks run, and remain null when the feature is
     * disabled.
     */
    public static NativeSurfaceBlock BLOCK;
    public static BlockEntityType<NativeSurfaceEntity> ENTITY;
    public static MenuType<NativeSurfaceMenu> MENU;

    public static boolean enabled() {
        // Boolean.parseBoolean treats any value other than a case-insensitive "true" as disabled.
        // For example, "yes" turns the feature off.
        return Boolean.parseBoolean(System.getProperty("evmevel.turntables", "true"));
    }

    public static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("evmevel", path); }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) return;
        // The item and block-entity callbacks below read BLOCK, so they rely on the block registry
        // being processed first.
        event.register(Registries.BLOCK, helper -> { BLOCK = new NativeSurfaceBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)); helper.register(id("turntable_surface"), BLOCK); });
        event.register(Registries.ITEM, helper -> helper.register(id("turntable_surface"), new NativeSurfaceItem(BLOCK, new Item.Properties())));
        // The factory lambda reads ENTITY only when a block entity is created, by which time this
        // assignment has run.
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> { ENTITY = BlockEntityType.Builder.of((pos, state) -> new NativeSurfaceEntity(ENTITY, pos, state), BLOCK).build(null); helper.register(id("turntable_surface"), ENTITY); });
        // The client-side menu reads its position from the buffer that open's consumer writes with
        // writeBlockPos.
        event.register(Registries.MENU, helper -> { MENU = IMenuTypeExtension.create((window, inventory, buffer) -> new NativeSurfaceMenu(MENU, window, inventory, buffer.readBlockPos())); helper.register(id("turntable_surface"), MENU); });
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        if (enabled()) NativeSurfaceSettingsPayload.register(event);
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // The block is added only to the mod's own "evmevel" tab.
        if (enabled() && event.getTabKey().location().equals(id("evmevel"))) event.accept(BLOCK);
    }

    public static boolean open(Player actor, Level level, BlockPos pos) {
        // Returns false when the feature is disabled, the menu type is unregistered, the chunk is
        // not loaded, the position holds no Surface entity, the entity is inert, or the actor may
        // not edit it.
        if (!enabled() || MENU == null || !level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof NativeSurfaceEntity tile)
                || tile.inert() || !NativeConfigurationAccess.canEditDialog(actor, tile)) return false;
        if (actor instanceof ServerPlayer player) {
            // A server player reached from another thread is refused rather than having a menu
            // opened off the server thread.
            if (!player.getServer().isSameThread()) return false;
            player.openMenu(new SimpleMenuProvider((window, inventory, ignored) -> new NativeSurfaceMenu(MENU, window, tile), tile.getBlockState().getBlock().getName()), (Consumer<RegistryFriendlyByteBuf>) buffer -> buffer.writeBlockPos(pos));
        }
        // A non-server actor gets true without anything opening here, so the block reports the
        // interaction as successful.
        return true;
    }

    private NativeSurfaceBindings() {}
}

/*
 * Registers one block, block item and block entity type for each NativePortKind, plus a single
 * shared settings menu, on the mod event bus. Each step except payload registration is skipped
 * unless the evmevel.resourcePorts system property is missing or reads "true". The item and block
 * entity callbacks read BLOCKS, so they rely on the block registry being filled first. Capability
 * providers send energy, fluid and item lookups to whichever port subclass the block entity is,
 * and open shows the menu on the server.
 */
package com.evmevel.neoforge.ports;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.EnumMap;
import java.util.Map;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativePortBindings {
    /**
     * Filled in the block registry callback and left empty when ports are disabled.
     */
    public static final Map<NativePortKind, NativePortBlock> BLOCKS = new EnumMap<>(NativePortKind.class);
    public static final Map<NativePortKind, BlockEntityType<NativeResourcePortEntity>> ENTITIES = new EnumMap<>(NativePortKind.class);
    public static MenuType<NativePortMenu> MENU;

    public static boolean enabled() {
        // Boolean.parseBoolean accepts only "true" ignoring case, so any other value turns ports
        // off.
        return Boolean.parseBoolean(System.getProperty("evmevel.resourcePorts", "true"));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("evmevel", path);
    }

    private NativePortBindings() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) return;
        event.register(Registries.BLOCK, helper -> {
            for (NativePortKind kind : NativePortKind.values()) {
                NativePortBlock block = new NativePortBlock(kind, BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL));
                BLOCKS.put(kind, block);
                helper.register(id(kind.id), block);
            }
        });
        event.register(Registries.ITEM, helper -> {
            // Each port item stacks to one.
            for (NativePortKind kind : NativePortKind.values()) helper.register(id(kind.id), new NativePortItem(BLOCKS.get(kind), new Item.Properties().stacksTo(1)));
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            for (NativePortKind kind : NativePortKind.values()) {
                BlockEntityType<NativeResourcePortEntity> type = BlockEntityType.Builder.of((position, state) -> {
                    // The factory hands creation to the block's newBlockEntity; results that are
                    // not resource ports become null.
                    BlockEntity entity = ((NativePortBlock) state.getBlock()).newBlockEntity(position, state);
                    return entity instanceof NativeResourcePortEntity port ? port : null;
                }, BLOCKS.get(kind)).build(null);
                ENTITIES.put(kind, type);
                helper.register(id(kind.id), type);
            }
        });
        event.register(Registries.MENU, helper -> {
            // On the client the menu reads the position that open writes into the buffer; MENU is
            // read inside the lambda, so it is already set when the lambda runs.
            MENU = IMenuTypeExtension.create((container, inventory, buffer) -> new NativePortMenu(MENU, container, inventory, buffer.readBlockPos()));
            helper.register(id("resource_port"), MENU);
        });
    }

    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent event) {
        if (!enabled()) return;
        // Every type gets all three capabilities; each provider returns null unless the entity is
        // the matching subclass.
        for (BlockEntityType<NativeResourcePortEntity> type : ENTITIES.values()) {
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, type, (owner, side) -> owner instanceof NativePowerPortEntity power ? power.energy(side) : null);
            event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, type, (owner, side) -> owner instanceof NativeFluidPortEntity fluid ? fluid.fluid(side) : null);
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, type, (owner, side) -> owner instanceof NativeMatterPortEntity matter ? matter.items(side) : null);
        }
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        // Runs even when ports are disabled.
        NativePortSettingsPayload.register(event);
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only fills the tab whose id is evmevel:evmevel.
        if (!enabled() || !event.getTabKey().location().equals(id("evmevel"))) return;
        for (NativePortBlock block : BLOCKS.values()) event.accept(block);
    }

    public static boolean open(Player player, Level level, BlockPos position) {
        if (!enabled()
                || MENU == null
                || !NativeConfigurationAccess.canEditDialog(player, level, position)
                || !(level.getBlockEntity(position) instanceof NativePortOwner port)
                || port.inert()) {
            return false;
        }
        if (player instanceof ServerPlayer server) {
            // Returns false when called off the server thread, so no menu is opened there.
            if (!server.getServer().isSameThread()) return false;
            server.openMenu(new SimpleMenuProvider(
                    (container, inventory, owner) -> new NativePortMenu(MENU, container, port),
                    port.portBlockEntity().getBlockState().getBlock().getName()),
                    (Consumer<RegistryFriendlyByteBuf>) buffer -> buffer.writeBlockPos(position));
        }
        // A non-server player gets true without a menu opening here.
        return true;
    }
}

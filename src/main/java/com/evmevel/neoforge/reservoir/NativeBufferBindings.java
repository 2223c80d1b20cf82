/*
 * Registers the battery and hexagonal tank blocks, their items, block entity types and status menu
 * on the mod event bus, then wires energy and fluid capabilities, network payloads and
 * creative-tab entries. Registration is skipped when native ports are disabled, leaving the static
 * fields null. For that reason the later handlers check `enabled()` and null fields before using
 * them. `open` decides which screen a player gets. A battery goes to the shared port screen, and a
 * tank opens the buffer status menu on the server thread.
 */
package com.evmevel.neoforge.reservoir;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.ports.NativePortBindings;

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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeBufferBindings {
    /**
     * Filled in during `register`; these stay null when native ports are disabled.
     */
    public static NativeBufferBlock BATTERY, TANK;
    public static BlockEntityType<NativeBatteryEntity> BATTERY_ENTITY;
    public static BlockEntityType<NativeHexTankEntity> TANK_ENTITY;
    public static MenuType<NativeBufferMenu> MENU;

    public static boolean enabled() { return NativePortBindings.enabled(); }
    private static ResourceLocation id(String s) {
        return ResourceLocation.fromNamespaceAndPath("evmevel", s);
    }

    @SubscribeEvent public static void register(RegisterEvent e) {
        if (!enabled()) return;
        // The block lambda must run before the item lambda, which wraps the `BATTERY` and `TANK`
        // instances assigned here; the first constructor flag marks the battery.
        e.register(Registries.BLOCK, h -> {
            BATTERY = new NativeBufferBlock(true, BlockBehaviour.Properties.of().strength(5f, 6f)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion());
            TANK = new NativeBufferBlock(false, BlockBehaviour.Properties.of().strength(5f, 6f)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion());
            h.register(id("battery_block"), BATTERY);
            h.register(id("hexagonal_fuel_tank"), TANK);
        });
        e.register(Registries.ITEM, h -> {
            h.register(id("battery_block"), new NativeBufferItem(BATTERY, new Item.Properties()));
            h.register(id("hexagonal_fuel_tank"), new NativeBufferItem(TANK, new Item.Properties()));
        });
        e.register(Registries.BLOCK_ENTITY_TYPE, h -> {
            // Each type is bound to a single block; `build(null)` supplies no data-fixer type.
            BATTERY_ENTITY = BlockEntityType.Builder.of(NativeBatteryEntity::new, BATTERY).build(null);
            TANK_ENTITY = BlockEntityType.Builder.of(NativeHexTankEntity::new, TANK).build(null);
            h.register(id("battery"), BATTERY_ENTITY);
            h.register(id("hex_tank"), TANK_ENTITY);
        });
        e.register(Registries.MENU, h -> {
            // The client-side factory reads the block position that `open` writes into the extra
            // data, so both sides must agree on that single `BlockPos`.
            MENU = IMenuTypeExtension.create((window, inventory, buffer) ->
                    new NativeBufferMenu(window, inventory, buffer.readBlockPos()));
            h.register(id("buffer_status"), MENU);
        });
    }

    @SubscribeEvent public static void capabilities(RegisterCapabilitiesEvent e) {
        // Disabled or unregistered types are skipped; inert buffers expose no handler on any side.
        if (!enabled() || BATTERY_ENTITY == null) return;
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, BATTERY_ENTITY,
                (owner, side) -> owner.inert() ? null : owner.energy(side));
        e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, TANK_ENTITY,
                (owner, side) -> owner.inert() ? null : owner.fluid(side));
    }

    /**
     * Payload handlers are registered even when the buffers are disabled; `apply` then finds no
     * matching menu owner and does nothing.
     */
    @SubscribeEvent public static void payloads(RegisterPayloadHandlersEvent e) {
        NativeBufferSettingsPayload.register(e);
        BufferTransmissionPayload.register(e);
    }

    @SubscribeEvent public static void creative(BuildCreativeModeTabContentsEvent e) {
        // Only the mod's own tab, with id `evmevel:evmevel`, receives the two blocks.
        if (!enabled() || !e.getTabKey().location().equals(id("evmevel"))) return;
        e.accept(BATTERY);
        e.accept(TANK);
    }

    /**
     * Returns false when disabled, when the menu type is missing, when the position holds no
     * buffer entity, when the buffer is inert, or when the player may not edit it.
     */
    public static boolean open(Player player, Level level, BlockPos pos) {
        if (!enabled() || MENU == null || !(level.getBlockEntity(pos)
                instanceof NativeBufferEntity owner) || owner.inert()
                || !NativeConfigurationAccess.canEditDialog(player, owner)) return false;
        // Batteries use the port configuration screen rather than the buffer status menu.
        if (owner instanceof NativeBatteryEntity) return NativePortBindings.open(player, level, pos);
        if (player instanceof ServerPlayer actor) {
            // Menus are opened only from the server thread; a call from any other thread reports
            // false.
            if (!actor.getServer().isSameThread()) return false;
            // The server builds the menu from the live entity, while the client rebuilds it from
            // the position written as extra data.
            actor.openMenu(new SimpleMenuProvider((window, inventory, ignored) ->
                    new NativeBufferMenu(window, owner),
                    owner.getBlockState().getBlock().getName()),
                    (RegistryFriendlyByteBuf buffer) -> buffer.writeBlockPos(pos));
        }
        // A non-server player reaches here without opening anything and still gets true.
        return true;
    }
    private NativeBufferBindings() {}
}

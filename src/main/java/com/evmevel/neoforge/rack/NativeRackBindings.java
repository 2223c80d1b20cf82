/*
 * Registers the module rack block, the waypoint block, the module items, the rack block entity
 * type and the rack menu type. It also wires up the rack's network payload, creative tab entries
 * and energy capabilities. All of this is switched off together when the system property
 * evmevel.moduleRack holds anything but "true" (case ignored). The registry callbacks fill the
 * public static fields, which the later events and open then read. open checks access and, on the
 * server thread, opens the rack menu, sending the block position so the client-side menu factory
 * can rebuild the menu.
 */
package com.evmevel.neoforge.rack;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.waypoint.NativeWaypointBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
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
public final class NativeRackBindings {
    /**
     * These stay null until the registry callbacks run, and for good when the rack is disabled;
     * capabilities and open check ENTITY, BATTERY or MENU for null before using them.
     */
    public static NativeRackBlock BLOCK;
    public static Block WAYPOINT;
    public static Item BLANK;
    public static Item AUTOPILOT;
    public static Item SPEED;
    public static Item BATTERY;
    public static BlockEntityType<NativeRackEntity> ENTITY;
    public static MenuType<NativeRackMenu> MENU;

    /**
     * The property is read on every call, not cached, and defaults to enabled.
     */
    public static boolean enabled() {
        return Boolean.parseBoolean(
                System.getProperty("evmevel.moduleRack", "true"));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("evmevel", path);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) return;
        event.register(Registries.BLOCK, registry -> {
            BLOCK = new NativeRackBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                    .requiresCorrectToolForDrops().noOcclusion()
                    .sound(SoundType.METAL));
            registry.register(id("module_rack"), BLOCK);
        });
        event.register(Registries.BLOCK, registry -> {
            WAYPOINT = new NativeWaypointBlock(BlockBehaviour.Properties.of()
                    .strength(3.0F).sound(SoundType.METAL));
            registry.register(id("waypoint"), WAYPOINT);
        });
        // This callback reads BLOCK and WAYPOINT, so it depends on block registration running
        // before item registration.
        event.register(Registries.ITEM, registry -> {
            registry.register(id("waypoint"),
                    new BlockItem(WAYPOINT, new Item.Properties()));
            registry.register(id("module_rack"),
                    new NativeRackItem(BLOCK, new Item.Properties()));
            BLANK = new Item(new Item.Properties());
            AUTOPILOT = new Item(new Item.Properties());
            registry.register(id("blank_module"), BLANK);
            registry.register(id("autopilot_module"), AUTOPILOT);
            SPEED = new Item(new Item.Properties());
            registry.register(id("speed_autopilot_module"), SPEED);
            BATTERY = new NativeBatteryModule();
            registry.register(id("battery_module"), BATTERY);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, registry -> {
            // The factory reads ENTITY only when a rack entity is created, which happens after
            // this assignment, so the self-reference is already set; build(null) passes no
            // data-fixer type.
            ENTITY = BlockEntityType.Builder.<NativeRackEntity> of(
                    (position, state) -> new NativeRackEntity(ENTITY, position, state),
                    BLOCK).build(null);
            registry.register(id("module_rack"), ENTITY);
        });
        event.register(Registries.MENU, registry -> {
            // The client-side factory reads the block position that open writes into the extra
            // buffer.
            MENU = IMenuTypeExtension.create((window, inventory, buffer) ->
                    new NativeRackMenu(MENU, window, inventory, buffer.readBlockPos()));
            registry.register(id("module_rack"), MENU);
        });
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        if (enabled()) NativeRackSettingsPayload.register(event);
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Entries are added only to the mod's own tab, with id evmevel:evmevel.
        if (enabled() && event.getTabKey().location().equals(
                id("evmevel"))) {
            event.accept(BLOCK);
            event.accept(WAYPOINT);
            event.accept(BLANK);
            event.accept(AUTOPILOT);
            event.accept(SPEED);
            event.accept(BATTERY);
            // Adds a second battery stack charged to the full 10,000 RF by a real, non-simulated
            // transfer, alongside the empty one above.
            ItemStack full = new ItemStack(BATTERY);
            NativeBatteryModule.transfer(full, NativeBatteryModule.CAPACITY,
                    false, true);
            event.accept(full);
        }
    }

    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent event) {
        if (enabled() && ENTITY != null) {
            // Side-aware energy access for racks is delegated to the entity's powerPort.
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ENTITY,
                    (owner, side) -> owner.powerPort(side));
        }
        if (enabled() && BATTERY != null) {
            // Battery stacks get the same capability view from every direction; the context
            // argument is ignored.
            event.registerItem(Capabilities.EnergyStorage.ITEM,
                    (stack, ignored) -> NativeBatteryModule.capability(stack),
                    BATTERY);
        }
    }

    public static boolean open(Player player, Level level, BlockPos pos) {
        // Returns false without opening anything in any of these cases: the rack is disabled, the
        // chunk isn't loaded, no rack entity is at pos, the entity is inert, or the player may not
        // edit it.
        if (!enabled() || MENU == null || !level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof NativeRackEntity owner)
                || owner.inert()
                || !NativeConfigurationAccess.canEditDialog(player, owner)) return false;
        if (player instanceof ServerPlayer actor) {
            // Refuses calls made off the server thread, returning false even though the checks
            // passed.
            if (!actor.getServer().isSameThread()) return false;
            // The server menu is built directly from the entity; the position written into the
            // buffer is what lets the client factory find the same rack.
            actor.openMenu(new SimpleMenuProvider((window,
                    inventory, ignored) -> new NativeRackMenu(MENU, window, owner),
                    owner.getBlockState().getBlock().getName()),
                    (RegistryFriendlyByteBuf buffer) -> buffer.writeBlockPos(pos));
        }
        // On the client, reaching this line means the checks passed; true is returned without
        // opening a menu there.
        return true;
    }

    private NativeRackBindings() { }
}

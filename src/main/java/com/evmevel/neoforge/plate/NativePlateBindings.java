/*
 * Registers the programmable pressure plate's block, item, block entity type and menu type under
 * the "evmevel" namespace, hooks up its network payloads and creative-tab entry, and opens its
 * configuration menu. The register handler fills the public static fields from registry callbacks;
 * the item and entity-type callbacks read BLOCK, so they depend on the block callback having run
 * first. The menu factory reads MENU only when a client builds a menu, after it has been assigned.
 * open is the shared entry point for the block's shift-use and its explicit configuration call.
 */
package com.evmevel.neoforge.plate;

import com.evmevel.neoforge.NativeConfigurationAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativePlateBindings {
    private NativePlateBindings() {
    }

    /**
     * Reads the system property on every call and defaults to true; any value other than "true"
     * (case-insensitive) turns off registration, the creative entry and menu opening.
     */
    public static boolean enabled() {
        return Boolean.parseBoolean(System.getProperty("evmevel.pressurePlate", "true"));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("evmevel", path);
    }

    /**
     * These stay null until the matching callback in register runs, and stay null for good when
     * the feature is disabled; this is why open checks MENU before using it.
     */
    public static NativePlateBlock BLOCK;
    public static Item ITEM;
    public static BlockEntityType<NativePlateEntity> ENTITY;
    public static MenuType<NativePlateMenu> MENU;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) return;
        event.register(Registries.BLOCK, helper -> {
            BLOCK = new NativePlateBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(0.5F).sound(SoundType.WOOD)
                    .noCollission().pushReaction(PushReaction.DESTROY));
            helper.register(id("programmable_pressure_plate"), BLOCK);
        });
        event.register(Registries.ITEM, helper -> {
            ITEM = new BlockItem(BLOCK, new Item.Properties());
            helper.register(id("programmable_pressure_plate"), ITEM);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // Passing null means no data-fixer type is attached to this block entity type.
            ENTITY = BlockEntityType.Builder.of(NativePlateEntity::new, BLOCK).build(null);
            helper.register(id("programmable_pressure_plate"), ENTITY);
        });
        event.register(Registries.MENU, helper -> {
            // The client-side factory reads the block position that open writes into the opening
            // buffer, so the write and the read must stay in step.
            MENU = IMenuTypeExtension.create((containerId, inventory, data) ->
                    new NativePlateMenu(MENU, containerId, inventory, data.readBlockPos()));
            helper.register(id("programmable_pressure_plate"), MENU);
        });
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        // Payload handlers are registered even when enabled() is false.
        NativePlatePayload.register(event);
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // The item goes only into the creative tab whose key is evmevel:evmevel.
        if (enabled() && event.getTabKey().location().equals(id("evmevel"))) {
            event.accept(ITEM);
        }
    }

    /**
     * Returns false if the feature is off, the menu type is unregistered, the actor may not edit
     * here, no plate entity is present, or the entity reports inert. Otherwise it returns true on
     * both sides, but only a ServerPlayer actually opens the menu.
     */
    public static boolean open(Player actor, Level level, BlockPos pos) {
        if (!enabled() || MENU == null
                || !NativeConfigurationAccess.canEditDialog(actor, level, pos)
                || !(level.getBlockEntity(pos) instanceof NativePlateEntity tile)
                || tile.inert()) {
            return false;
        }
        if (actor instanceof ServerPlayer sp) {
            // A call from off the server thread is refused with false rather than opening a menu.
            if (!sp.getServer().isSameThread()) return false;
            // The server builds the menu straight from the entity and uses the block's name as the
            // title; the position goes into the buffer for the client factory.
            sp.openMenu(new SimpleMenuProvider(
                            (id, inv, unused) -> new NativePlateMenu(MENU, id, tile),
                            tile.getBlockState().getBlock().getName()),
                    buffer -> buffer.writeBlockPos(pos));
        }
        return true;
    }
}

/*
 * Registers the turntable controller's block, block item, block-entity type and menu type under
 * one id, plus its network payloads, all on the mod event bus. All of it is skipped when the
 * evmevel.turntableControllers property disables it. The static fields are filled inside registry
 * callbacks, and later handlers test them for null to tell whether registration happened. open
 * checks that the controller is loaded, available and editable by the player. On the server it
 * also opens the configuration menu, sending the position and key that the client-side menu
 * factory reads back.
 */
package com.evmevel.neoforge.turntable;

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
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeTurntableBindings {
    /**
     * One id is shared by the block, its item, the block-entity type and the menu type.
     */
    static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("evmevel", "turntable_controller");
    static NativeTurntableBlock block;
    static BlockEntityType<NativeTurntableEntity> entity;
    static MenuType<NativeTurntableMenu> menu;

    private static boolean enabled() {
        // An absent property counts as "true". parseBoolean ignores case, so "TRUE" enables and
        // any other text such as "yes" disables.
        return Boolean.parseBoolean(System.getProperty("evmevel.turntableControllers", "true"));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) {
            return;
        }
        event.register(Registries.BLOCK, registration -> {
            block = new NativeTurntableBlock(BlockBehaviour.Properties.of()
                    .strength(5.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops());
            registration.register(ID, block);
        });
        // Reads the block assigned in the BLOCK callback, relying on the block registry firing
        // before the item registry.
        event.register(Registries.ITEM, registration ->
            registration.register(ID, new BlockItem(block, new Item.Properties())));
        event.register(Registries.BLOCK_ENTITY_TYPE, registration -> {
            entity = BlockEntityType.Builder.of(NativeTurntableEntity::new, new Block[]{block}).build(null);
            registration.register(ID, entity);
            NativeTurntableTransfers.register();
        });
        event.register(Registries.MENU, registration -> {
            menu = IMenuTypeExtension.create((window, inventory, buffer) ->
                new NativeTurntableMenu(window, inventory, buffer.readBlockPos(), buffer.readUUID()));
            registration.register(ID, menu);
        });
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // block stays null when registration was skipped, so nothing is added to the
        // evmevel:evmevel tab.
        if (block != null && event.getTabKey().location().equals(
            ResourceLocation.fromNamespaceAndPath("evmevel", "evmevel"))) {
            event.accept(block);
        }
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        if (!enabled()) {
            return;
        }
        NativeTurntableAnglePayload.register(event);
        NativeTurntableSignalsPayload.register(event);
        NativeTurntableRiderPayload.register(event);
        NativeTurntableInteraction.register(event);
    }

    /**
     * Returns true on both sides once the checks pass, but only the server opens the menu;
     * NativeTurntableBlock turns the result into success or PASS.
     */
    static boolean open(Player player, Level world, BlockPos pos) {
        if (menu == null || !world.hasChunkAt(pos)
            || !(world.getBlockEntity(pos) instanceof NativeTurntableEntity tile)
            || !tile.available() || !NativeConfigurationAccess.canEditDialog(player, tile)) {
            return false;
        }
        if (player instanceof ServerPlayer server) {
            // The server-side menu gets the same position and key written into the buffer, so both
            // sides build NativeTurntableMenu with identical arguments.
            SimpleMenuProvider container = new SimpleMenuProvider((window, inventory, ignored) ->
                new NativeTurntableMenu(window, inventory, pos, tile.key()), block.getName());
            server.openMenu(container, (Consumer<RegistryFriendlyByteBuf>) buffer -> {
                buffer.writeBlockPos(pos);
                buffer.writeUUID(tile.key());
            });
        }
        return true;
    }

    private NativeTurntableBindings() {
    }

    @EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Client {
        @SubscribeEvent
        public static void screens(RegisterMenuScreensEvent event) {
            // menu and entity are null when registration was skipped, so no screen or renderer is
            // bound.
            if (menu != null) {
                event.register(menu, NativeTurntableScreen::new);
            }
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            if (entity != null) {
                event.registerBlockEntityRenderer(entity, NativeTurntableRenderer::new);
            }
        }

        @SubscribeEvent
        public static void reloaded(ModelEvent.BakingCompleted event) {
            // Model baking completes again on every resource reload, so this runs on each reload,
            // not just at startup.
            NativeTurntableRenderer.clear();
        }
    }
}

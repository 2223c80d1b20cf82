/*
 * Sets up client rendering for the battery and tank blocks, but only when NativeBufferBindings
 * reports them enabled: block entity renderers, the menu screen and a shared item renderer. Item
 * stacks are drawn by building a detached block entity from the stack's stored data and passing it
 * to the same NativeBufferRenderer that draws placed blocks. These detached entities are kept in a
 * most-recently-used list, bounded by entry count and by an estimated byte total. That list and
 * the renderer's static caches are emptied together after each model bake and whenever a client
 * level unloads.
 */
package com.evmevel.neoforge.reservoir.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.reservoir.NativeBufferBindings;
import com.evmevel.neoforge.reservoir.NativeBufferBlock;
import com.evmevel.neoforge.reservoir.NativeBufferEntity;
import com.evmevel.neoforge.reservoir.NativeBufferItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Native buffer block entity renderers plus screen and item renderer. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeBufferClient {
    private NativeBufferClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Registration is skipped entirely when the bindings are disabled; the screen and item
        // handlers below apply the same check.
        if (!NativeBufferBindings.enabled()) return;
        event.registerBlockEntityRenderer(NativeBufferBindings.BATTERY_ENTITY, NativeBufferRenderer::new);
        event.registerBlockEntityRenderer(NativeBufferBindings.TANK_ENTITY, NativeBufferRenderer::new);
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        if (!NativeBufferBindings.enabled()) return;
        event.register(NativeBufferBindings.MENU, NativeBufferScreen::new);
    }

    @SubscribeEvent
    public static void items(RegisterClientExtensionsEvent event) {
        if (!NativeBufferBindings.enabled()) return;
        event.registerItem(new IClientItemExtensions() {
            // Built on the first request and then reused for both items.
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new ItemRenderer();
                return renderer;
            }
        }, NativeBufferBindings.BATTERY.asItem(), NativeBufferBindings.TANK.asItem());
    }

    @SubscribeEvent
    public static void reload(ModelEvent.BakingCompleted event) {
        // Clearing after every bake makes later draws look up sprites again instead of holding
        // ones cached before the bake.
        clear();
    }

    /**
     * The component is compared by reference, not by value; bytes is the estimated cost that is
     * charged against the 4 MiB budget.
     */
    private record Cached(CustomData component, boolean battery, NativeBufferEntity owner, long bytes) {}

    /**
     * Kept most recent first. itemBytes always equals the sum of the bytes of the entries in the
     * list.
     */
    private static final List<Cached> ITEMS = new ArrayList<>();
    private static long itemBytes;

    public static void clear() {
        ITEMS.clear();
        itemBytes = 0L;
        NativeBufferRenderer.clear();
    }

    /** Reuses cached entities only for identical buffer components. */
    private static NativeBufferEntity item(ItemStack stack) {
        // Any item that is not a NativeBufferItem counts as a tank.
        boolean battery = stack.getItem() instanceof NativeBufferItem item
                && ((NativeBufferBlock) item.getBlock()).battery;
        // Block entity data is preferred over custom data. A stack with neither falls back to the
        // shared CustomData.EMPTY, so all such stacks of one kind share a single cached entity.
        CustomData component = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (component == null) {
            component = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        }
        for (int i = 0; i < ITEMS.size(); i++) {
            Cached cached = ITEMS.get(i);
            // Because this is an identity check, a component that is equal but is a different
            // object misses and gets its own entry.
            if (cached.component == component && cached.battery == battery) {
                // Moving a hit to the front keeps the tail as the least recently used entry, which
                // is the one evicted first.
                if (i > 0) {
                    ITEMS.remove(i);
                    ITEMS.add(0, cached);
                }
                return cached.owner;
            }
        }
        NativeBufferBlock block = battery ? NativeBufferBindings.BATTERY : NativeBufferBindings.TANK;
        // Fixed UP facing, so item copies always render along the Y axis.
        BlockState state = block.defaultBlockState().setValue(NativeBufferBlock.FACING, Direction.UP);
        NativeBufferEntity owner = (NativeBufferEntity) block.newBlockEntity(BlockPos.ZERO, state);
        ClientLevel level = Minecraft.getInstance().level;
        CompoundTag data = NativeBufferItem.snapshot(stack);
        // With no client level, the entity keeps the defaults from newBlockEntity and is still
        // cached.
        if (level != null) {
            owner.loadWithComponents(data, level.registryAccess());
        }
        // Estimated cost, for example a 1000-byte tag gives 512 + 3000 = 3512.
        long bytes = 512L + 3L * data.sizeInBytes();
        // Evicts from the tail until the new entry fits under 4 MiB and fewer than 64 entries
        // remain, or until the list is empty.
        while ((itemBytes + bytes > 4L * 1024L * 1024L || ITEMS.size() >= 64) && !ITEMS.isEmpty()) {
            itemBytes -= ITEMS.remove(ITEMS.size() - 1).bytes;
        }
        // An entity estimated above 4 MiB is returned but not cached, so it is rebuilt on every
        // draw; by this point the loop above has already emptied the list.
        if (bytes <= 4L * 1024L * 1024L) {
            ITEMS.add(0, new Cached(component, battery, owner, bytes));
            itemBytes += bytes;
        }
        return owner;
    }

    private static final class ItemRenderer extends BlockEntityWithoutLevelRenderer {
        /**
         * The renderer ignores its context, so null is passed.
         */
        private final NativeBufferRenderer<NativeBufferEntity> renderer = new NativeBufferRenderer<>(null);

        ItemRenderer() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(
                ItemStack stack,
                ItemDisplayContext context,
                PoseStack pose,
                MultiBufferSource buffers,
                int light,
                int overlay
        ) {
            // Partial tick is irrelevant to this renderer, so 0 is passed.
            renderer.render(NativeBufferClient.item(stack), 0.0F, pose, buffers, light, overlay);
        }
    }

    /**
     * Without the MOD bus setting this subscriber listens on the game bus, where level events are
     * posted.
     */
    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class Lifecycle {
        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            // Server-side level unloads are ignored; only a client level's unload clears the
            // caches.
            if (event.getLevel().isClientSide()) {
                NativeBufferClient.clear();
            }
        }
    }
}

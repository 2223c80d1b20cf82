/*
 * This block entity renderer draws trapdoors by passing a visual to NativeTrapdoorRenderer. A
 * visual and a render box are cached per entity and reused while the entity's visual reference and
 * block state stay identical; a change in either rebuilds them. When the entity has no visual, a
 * fallback is made from its settings and a pose built from its diagonal flag, facing, half and
 * open state. The cache is cleared whenever a client level unloads.
 */
package com.evmevel.neoforge.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.NativeTrapdoorRenderer;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorBlock;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorEntity;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorGeometry;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorVisual;
import com.evmevel.render.TrapdoorLeafPose;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class NativeTrapdoorBlockRenderer
        implements BlockEntityRenderer<NativeTrapdoorEntity>
{
    /**
     * source holds the entity's visual as read, which may be null and is used only to check
     * freshness; visual is what is actually drawn.
     */
    private record Presentation(NativeTrapdoorVisual source, BlockState state,
                                NativeTrapdoorVisual visual, AABB bounds)
    { }

    /**
     * Guava weak keys compare entities by identity and let dropped entities be collected. The size
     * limit of 1024 evicts old entries beyond that count.
     */
    private static final Cache<NativeTrapdoorEntity, Presentation> PRESENTATIONS =
            CacheBuilder.newBuilder().weakKeys().maximumSize(1024L).build();

    public NativeTrapdoorBlockRenderer(final BlockEntityRendererProvider.Context context)
    { }

    private static Presentation presentation(final NativeTrapdoorEntity tile)
    {
        final NativeTrapdoorVisual source = tile.trapdoorVisual();
        final BlockState state = tile.getBlockState();
        Presentation found = PRESENTATIONS.getIfPresent(tile);

        // Both checks are reference comparisons, so an equal but new visual or state object still
        // causes a rebuild.
        if (found != null && found.source() == source && found.state() == state)
        { return found; }

        NativeTrapdoorVisual visual = source;

        if (visual == null)
        {
            // The fallback pose comes from the entity's diagonal flag, the facing turned into
            // turns, and whether the trapdoor sits in the top half.
            final TrapdoorLeafPose pose =
                    NativeTrapdoorGeometry.missing(tile.diagonal(),
                            NativeTrapdoorGeometry.turns(state.getValue(NativeTrapdoorBlock.FACING)),
                            state.getValue(NativeTrapdoorBlock.HALF) == Half.TOP);
            visual = new NativeTrapdoorVisual(tile.settings(), pose,
                    new NativeTrapdoorVisual.ArtworkBounds(0, 0, 1, 1),
                    0, state.getValue(NativeTrapdoorBlock.OPEN));
        }

        final BlockPos position = tile.getBlockPos();
        // The box reaches 8 blocks past the block on every side. For a block at (0,0,0) it runs
        // from -8 to 9 on each axis, a 17-block cube.
        found = new Presentation(source, state, visual, new AABB(
                position.getX() - 8, position.getY() - 8, position.getZ() - 8,
                position.getX() + 9, position.getY() + 9, position.getZ() + 9));
        PRESENTATIONS.put(tile, found);
        return found;
    }

    @Override
    public void render(final NativeTrapdoorEntity tile, final float partial, final PoseStack poseStack,
                       final MultiBufferSource buffers, final int light, final int overlay)
    {
        // Without a level there is nothing to draw against, so nothing is drawn.
        if (tile.getLevel() != null)
        {
            NativeTrapdoorRenderer.render(presentation(tile).visual(), tile.getLevel(), tile.getBlockPos(),
                    poseStack, buffers, light, overlay);
        }
    }

    @Override
    public int getViewDistance()
    { return 1024; }

    @Override
    public AABB getRenderBoundingBox(final NativeTrapdoorEntity tile)
    { return presentation(tile).bounds(); }

    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class Lifecycle
    {
        @SubscribeEvent
        public static void unload(final LevelEvent.Unload event)
        {
            // Only client-side unloads clear the cache, and they drop entries for every level, not
            // just the one unloading.
            if (event.getLevel().isClientSide())
            { PRESENTATIONS.invalidateAll(); }
        }
    }
}

/*
 * Builds a texture choice for each material registered in NativeMaterialRegistry from the baked
 * block models, and publishes the set once model baking completes. bake walks each registered
 * state, picks a lower and an upper sprite with selectedSprite, wraps them with a catalog entry
 * and stores the immutable result as staged. The BakingCompleted handler then promotes staged to
 * active and publishes the entries to ModernFinishCatalog. The material, snapshot and sample
 * methods read only active, so they keep seeing the previous set until baking finishes.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.NativeMaterialRegistry;
import com.evmevel.neoforge.EvmeVelBootstrap;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeBlockMaterials {
    /**
     * The door flag marks door blocks, whose two halves may use different sprites; other blocks
     * carry the same sprite as lower and upper.
     */
    public record Material(ModernFinishCatalog.Entry entry, TextureAtlasSprite lower, TextureAtlasSprite upper, boolean door) {}

    /**
     * Both maps are replaced whole and never changed in place, and volatile makes each swap
     * visible to other threads.
     */
    private static volatile Map<Integer, Material> staged = Map.of(), active = Map.of();

    public static TextureAtlasSprite selectedSprite(
        Function<BlockState, BakedModel> models,
        BlockState state,
        boolean upper,
        TextureAtlasSprite fallback
    ) {
        if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock) {
            // For doors, HALF is forced to the requested half so the model for that half is looked
            // up.
            state = state.setValue(net.minecraft.world.level.block.DoorBlock.HALF, upper ? net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER :
                net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER);
        }
        var model = models.apply(state);
        if (model == null) return fallback;
        if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock) {
            for (var face : new net.minecraft.core.Direction[]{net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH,
                                                               net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.WEST}) {
                // Door sides are searched in the order north, south, east, west, and the first
                // usable sprite wins. The fixed seed 0 makes the choice repeatable.
                for (var quad : model.getQuads(state, face, net.minecraft.util.RandomSource.create(0), net.neoforged.neoforge.client.model.data.ModelData.EMPTY, null))
                    if (usable(quad.getSprite())) return quad.getSprite();
            }
            // Failing that, unculled quads that face any horizontal direction are tried.
            for (var quad : model.getQuads(state, null, net.minecraft.util.RandomSource.create(0), net.neoforged.neoforge.client.model.data.ModelData.EMPTY, null))
                if (quad.getDirection().getAxis() != net.minecraft.core.Direction.Axis.Y && usable(quad.getSprite()))
                    return quad.getSprite();
        }
        // Non-door blocks, and doors with no usable side sprite, use the model's particle icon.
        var sprite = model.getParticleIcon(net.neoforged.neoforge.client.model.data.ModelData.EMPTY);
        return usable(sprite) ? sprite : fallback;
    }
    /**
     * A sprite is unusable when it is null or its path is missingno.
     */
    private static boolean usable(TextureAtlasSprite sprite) { return sprite != null && !sprite.contents().name().getPath().equals("missingno"); }

    public static Map<Integer, Material> bake(Map<ModelResourceLocation, BakedModel> models, TextureAtlasSprite fallback) {
        var result = new HashMap<Integer, Material>();
        // Maps a block state to its model location key and finds the baked model under that key.
        Function<BlockState, BakedModel> lookup = state -> models.get(BlockModelShaper.stateToModelLocation(state));
        NativeMaterialRegistry.snapshot().states().forEach((choice, state) -> {
            TextureAtlasSprite lower, upper;
            try {
                lower = selectedSprite(lookup, state, false, fallback);
                // Non-door blocks reuse the lower sprite as the upper one.
                upper = state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock ? selectedSprite(lookup, state, true, fallback) : lower;
            } catch (IllegalStateException error) {
                // Only this exact atlas-not-initialized message falls back to the fallback sprite
                // for both halves. Any other IllegalStateException propagates and stops the bake.
                if (!"Tried to lookup sprite, but atlas is not initialized".equals(error.getMessage())) throw error;
                lower = upper = fallback;
            }
            // The entry id is "sample_" plus the choice in hex, so choice 26 gives "sample_1a".
            // The entry names the lower sprite.
            var entry = new ModernFinishCatalog.Entry("sample_" + Integer.toHexString(choice), state.getBlock().getName().getString(), "Custom", true, false, choice,
                lower.contents().name().toString(), 1f, 1f);
            result.put(choice, new Material(entry, lower, upper, state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock));
        });
        // The copy is stored as staged and also returned, but lookups cannot see it until
        // completed runs.
        return staged = Map.copyOf(result);
    }
    @SubscribeEvent public static void completed(ModelEvent.BakingCompleted event) {
        active = staged;
        var entries = new HashMap<Integer, ModernFinishCatalog.Entry>();
        active.forEach((choice, material) -> entries.put(choice, material.entry()));
        ModernFinishCatalog.publishCustom(entries);
    }
    public static Material material(int choice) { return active.get(choice); }
    public static Map<Integer, Material> snapshot() { return active; }
    /**
     * Programmable and trigger items always get their sampled choice back. Any other stack gets -1
     * unless its choice is in the active set.
     */
    public static int sample(ItemStack stack) { int choice = NativeMaterialRegistry.sampleItem(stack); return !stack.is(EvmeVelBootstrap.PROGRAMMABLE_ITEM.get()) && !stack.is(EvmeVelBootstrap.TRIGGER_ITEM.get()) && !active.containsKey(choice) ? -1 : choice; }
    public static java.util.Set<Integer> ambiguous() { return NativeMaterialRegistry.snapshot().ambiguous(); }
    public static int samples() { return NativeMaterialRegistry.snapshot().samples().size(); }
    private NativeBlockMaterials() {}
}

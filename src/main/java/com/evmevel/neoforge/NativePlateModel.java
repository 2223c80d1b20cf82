/*
 * Replaces the pressure plate's baked models during ModifyBakingResult, when plate bindings are
 * enabled. Every block-state model is wrapped in this class, and the inventory model becomes an
 * item model that picks its texture from the stack's custom data. At render time getQuads reads
 * the texture choice from ModelData, resolves it to a sprite and usage snapshot, and retextures
 * the wrapped model's quads. Results are cached per material and face in a weight-bounded cache.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.neoforge.client.NativeBlockMaterials;
import com.evmevel.neoforge.plate.NativePlateBindings;
import com.evmevel.neoforge.plate.NativePlateEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Pressure plate model whose quads are retextured with the block entity's material. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativePlateModel extends BakedModelWrapper<BakedModel> {
    private final Function<String, TextureAtlasSprite> sprites;
    /**
     * Estimated bytes: 128 per list plus, for each quad, 96 plus 4 per vertex int. A 32-int block
     * quad costs 224, and the total is capped near 2 MiB.
     */
    private final Cache<Key, List<BakedQuad>> meshes = CacheBuilder.newBuilder()
        .maximumWeight(2048 * 1024L)
        .<Key, List<BakedQuad>>weigher((key, quads) -> 128 + quads.stream()
            .mapToInt(q -> 96 + q.getVertices().length * 4).sum())
        .build();
    private NativePlateModel(final BakedModel source, final Function<String, TextureAtlasSprite> sprites) {
        super(source); this.sprites = sprites;
    }

    @SubscribeEvent public static void bake(final ModelEvent.ModifyBakingResult event) {
        if (!NativePlateBindings.enabled()) return;
        // Names are parsed as resource locations and looked up on the block atlas through the bake
        // event's texture getter.
        final Function<String, TextureAtlasSprite> sprites = name -> event.getTextureGetter().apply(
            new Material(InventoryMenu.BLOCK_ATLAS, ResourceLocation.parse(name)));
        // Keyed by identity, so states that share one base model instance also share one wrapper
        // and its mesh cache.
        final IdentityHashMap<BakedModel, NativePlateModel> wrappers = new IdentityHashMap<>();
        for (final BlockState state : NativePlateBindings.BLOCK.getStateDefinition().getPossibleStates()) {
            final ModelResourceLocation id = BlockModelShaper.stateToModelLocation(state);
            // A plate state without a baked model fails here with NullPointerException.
            final BakedModel base = Objects.requireNonNull(event.getModels().get(id));
            event.getModels().put(id, wrappers.computeIfAbsent(base, b -> new NativePlateModel(b, sprites)));
        }
        final ModelResourceLocation id = new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath(
            "evmevel", "programmable_pressure_plate"), "inventory");
        final BakedModel source = Objects.requireNonNull(event.getModels().get(id));
        // The item's texture comes from PressurePlateSettings.PlateTexture when it is stored as an
        // int. Without custom data or that tag, DEFAULT_TEXTURE is used.
        event.getModels().put(id, new NativeTrapdoorItemModel(source, stack -> {
            final CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            return data == null ? NativePlateEntity.DEFAULT_TEXTURE : data.copyTag()
                .getCompound("PressurePlateSettings").contains("PlateTexture", Tag.TAG_INT)
                ? data.copyTag().getCompound("PressurePlateSettings").getInt("PlateTexture")
                : NativePlateEntity.DEFAULT_TEXTURE;
        }, sprites));
    }

    /** Materializes one immutable sprite/usage snapshot for the chosen material. */
    private ProgrammableModel.MaterialSnapshot material(final int choice) {
        // A custom block material takes precedence and uses its lower sprite at full usage (1, 1).
        // Otherwise the catalog entry's texture and usage fractions apply.
        final NativeBlockMaterials.Material custom = NativeBlockMaterials.material(choice);
        final ModernFinishCatalog.Entry entry = ModernFinishCatalog.entry(choice);
        return new ProgrammableModel.MaterialSnapshot(custom == null
            ? sprites.apply(entry.texture()) : custom.lower(), custom == null ? entry.u() : 1f,
            custom == null ? entry.v() : 1f);
    }

    @Override public List<BakedQuad> getQuads(final BlockState state, final Direction side,
            final RandomSource random, final ModelData data, final RenderType layer) {
        // Entities that supply no texture choice fall back to DEFAULT_TEXTURE.
        final Integer choice = data.get(NativePlateEntity.TEXTURE);
        final Key key = new Key(material(choice == null ? NativePlateEntity.DEFAULT_TEXTURE : choice), side);
        List<BakedQuad> found = meshes.getIfPresent(key);
        if (found != null) return found;
        final List<BakedQuad> result = new ArrayList<>();
        // The wrapped model is queried with empty model data. The key holds only material and
        // face, so the first request's state and layer decide the quads cached for that key.
        for (final BakedQuad quad : originalModel.getQuads(state, side, random, ModelData.EMPTY, layer))
            result.add(NativeItemQuads.retexture(quad, key.material.sprite(), key.material.usedU(), key.material.usedV()));
        // The cached list is unmodifiable. Two concurrent misses may both build it, and the later
        // put replaces the earlier.
        found = List.copyOf(result); meshes.put(key, found); return found;
    }

    /** Cache key: material snapshot and face. */
    private record Key(ProgrammableModel.MaterialSnapshot material, Direction side) { }
}

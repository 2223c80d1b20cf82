/*
 * Replaces each unassembled track block model with a wrapper that stitches pre-baked part meshes
 * together according to the block's connection appearance. reload runs during the model bake
 * event. It first bakes every style variant and fitting at four Y rotations into one shared map.
 * It then wraps the registry's existing model for each block and facing in a ConnectedModel that
 * reads that map. At render time ConnectedModel gets the part list for a cell from
 * TrackParts.forCell, joins the matching quads and caches the result per appearance and style; any
 * state it cannot resolve is drawn with the wrapped model instead.
 */
package com.evmevel.gear.track.client;

import com.evmevel.EvmeVel;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.track.TrackAppearance;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.gear.track.TrackParts;
import com.evmevel.gear.track.TrackRegistry;
import com.evmevel.gear.track.core.TrackTopology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.block.model.ModelRotation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.model.IModel;
import net.minecraftforge.client.model.ModelLoaderRegistry;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class TrackModels {
    private TrackModels() {}

    public static void reload(ModelBakeEvent event) {
        // The list holds 16 connection variants per style plus seven fittings. A part that fails
        // to load or bake is only logged and left out of the map.
        List<String> names = new ArrayList<>();
        for (TrackTopology.Style style : TrackTopology.Style.values())
            for (int c = 0; c < 16; c++) names.add(TrackParts.styleName(style) + "_" + c);
        java.util.Collections.addAll(names, "socket", "top_mount", "top_mount_high", "side_mount",
                "side_mount_low", "bridge_left", "bridge_right");
        Map<String, List<BakedQuad>> baked = new HashMap<>();
        for (String name : names) {
            ResourceLocation id = new ResourceLocation("evmevel", "block/track/" + name);
            try {
                IModel model = ModelLoaderRegistry.getModel(id);
                // Each part is baked at all four quarter turns around Y and stored as
                // "<id>@<turn>". For example, "evmevel:block/track/socket@2" is the 180 degree
                // turn.
                for (int turn = 0; turn < 4; turn++) {
                    // The rotation is about Y only, in steps of 90 degrees, so turn 2 gives the
                    // 180 degree copy.
                    IBakedModel quarter = model.bake(ModelRotation.func_177524_a(0, turn * 90),
                            DefaultVertexFormats.field_176599_b,
                            location -> Minecraft.func_71410_x().func_147117_R().func_110572_b(location.toString()));
                    // Unsided quads and the quads for every face go into one list, so a
                    // ConnectedModel can serve a whole part from its single null-side call.
                    List<BakedQuad> quads = new ArrayList<>(quarter.func_188616_a(null, null, 0L));
                    for (EnumFacing face : EnumFacing.values()) quads.addAll(quarter.func_188616_a(null, face, 0L));
                    baked.put(id + "@" + turn, java.util.Collections.unmodifiableList(quads));
                }
            } catch (Exception e) {
                // Catching per name keeps one broken part from aborting the whole bake;
                // ConnectedModel falls back whenever a key it needs is absent.
                EvmeVel.logger.error("Cannot bake track part {}. Affected states will use the solo fallback.", id, e);
            }
        }
        // This read-only map is shared by every ConnectedModel created below; each reload builds a
        // new one.
        final Map<String, List<BakedQuad>> finalParts = java.util.Collections.unmodifiableMap(baked);
        for (TrackBlock block : TrackRegistry.BLOCKS) {
            // Only the assembled=false variants are wrapped, and other variants keep whatever
            // model the registry already holds.
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                ModelResourceLocation location = new ModelResourceLocation(block.getRegistryName(),
                        "assembled=false,facing=" + facing.func_176610_l());
                // The registry's existing model becomes the fallback, so the blockstate must
                // define this variant for the wrapper to be installed.
                IBakedModel fallback = event.getModelRegistry().func_82594_a(location);
                if (fallback != null)
                    event.getModelRegistry().func_82595_a(location,
                            new ConnectedModel(fallback, block.style(), facing, finalParts));
                else EvmeVel.logger.error("Missing native track blockstate {}", location);
            }
        }
    }

    /**
     * Wraps one block's unassembled model for one facing. All fields are fixed except
     * combinations, a concurrent cache of joined quad lists that render threads can share.
     */
    private static final class ConnectedModel implements IBakedModel {
        private final IBakedModel fallback;
        private final TrackTopology.Style style;
        private final EnumFacing facing;
        private final Map<String, List<BakedQuad>> parts;
        private final ConcurrentHashMap<Integer, List<BakedQuad>> combinations = new ConcurrentHashMap<>();

        ConnectedModel(IBakedModel fallback, TrackTopology.Style style, EnumFacing facing,
                       Map<String, List<BakedQuad>> parts) {
            this.fallback = fallback; this.style = style; this.facing = facing; this.parts = parts;
        }

        @Override public List<BakedQuad> func_188616_a(@Nullable IBlockState state,
                                                       @Nullable EnumFacing side, long rand) {
            // An assembled block gets no quads from this model.
            if (state != null && state.func_177229_b(GearBlock.ASSEMBLED)) return Collections.emptyList();
            // A null state, or a state without appearance data, gets the wrapped model's quads
            // unchanged.
            if (!(state instanceof IExtendedBlockState))
                return fallback.func_188616_a(state, side, rand);
            TrackAppearance appearance = ((IExtendedBlockState) state).getValue(TrackAppearance.PROPERTY);
            if (appearance == null) return fallback.func_188616_a(state, side, rand);
            // All joined quads are returned by the null-side call, so face-specific calls return
            // nothing and the quads are not drawn twice.
            if (side != null) return Collections.emptyList();
            Integer selectedStyle = ((IExtendedBlockState) state).getValue(TrackAppearance.STYLE);
            // STYLE holds a Style ordinal that overrides the block's own style; it is indexed
            // directly, so it must lie within Style.values().
            TrackTopology.Style chosen = selectedStyle == null
                    ? style : TrackTopology.Style.values()[selectedStyle];
            // The style ordinal sits at bit 18 and above, apart from appearance bits below it. For
            // example, ordinal 2 with appearance key 5 gives 0x80005.
            int key = appearance.key() | chosen.ordinal() << 18;
            List<BakedQuad> cached = combinations.get(key);
            if (cached != null) return cached;
            List<BakedQuad> quads = new ArrayList<>();
            for (TrackParts.Part part : TrackParts.forCell(chosen, facing, appearance)) {
                List<BakedQuad> baked = parts.get(part.model + "@" + part.quarterTurns);
                // If any required part failed to bake, the whole cell falls back and nothing is
                // cached, so the lookup repeats on the next call.
                if (baked == null) return fallback.func_188616_a(state, side, rand);
                quads.addAll(baked);
            }
            List<BakedQuad> result = java.util.Collections.unmodifiableList(quads);
            // The cache is bounded by clearing it completely once it holds 512 entries, and
            // entries are rebuilt on demand.
            if (combinations.size() >= 512) combinations.clear();
            // putIfAbsent lets concurrent callers settle on one list: a thread that loses the race
            // returns the list already stored.
            List<BakedQuad> previous = combinations.putIfAbsent(key, result);
            return previous == null ? result : previous;
        }

        /**
         * Two flags are fixed to false, while the sprite, camera transforms and item overrides
         * come from the wrapped model.
         */
        @Override public boolean func_177555_b() { return false; }
        @Override public boolean func_177556_c() { return fallback.func_177556_c(); }
        @Override public boolean func_188618_c() { return false; }
        @Override public TextureAtlasSprite func_177554_e() { return fallback.func_177554_e(); }
        @Override public ItemCameraTransforms func_177552_f() { return fallback.func_177552_f(); }
        @Override public ItemOverrideList func_188617_f() { return fallback.func_188617_f(); }
    }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ModelManager;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.block.statemap.StateMapperBase;

// A state's model: the model its state mapper names ("<block id>#<properties>" by default) in the model manager.
public class BlockModelShapes {
    private final ModelManager field_178128_c;
    private final Map<IBlockState, IBakedModel> field_178129_a = new HashMap<>();

    public BlockModelShapes(ModelManager manager) {
        this.field_178128_c = manager;
    }

    public ModelManager func_178126_b() {
        return field_178128_c;
    }

    public IBakedModel func_178125_b(IBlockState state) {
        IBakedModel model = field_178129_a.get(state);
        // Unmapped states are looked up by location here; the game gives the missing model.
        return model == null ? field_178128_c.func_174953_a(location(state)) : model;
    }

    /** The state's model location, through the block's custom state mapper (set by the mod) or the default one. */
    public static ModelResourceLocation location(IBlockState state) {
        StateMapperBase mapper = net.minecraftforge.client.model.ModelLoader.STATE_MAPPERS.get(state.func_177230_c());
        if (mapper != null) return mapper.func_178130_a(state.func_177230_c()).get(state);
        String variant = new StateMapperBase() {
            @Override
            protected ModelResourceLocation func_178132_a(IBlockState s) {
                return null;
            }
        }.func_178131_a(state.func_177228_b());
        return new ModelResourceLocation(state.func_177230_c().getRegistryName(), variant);
    }

    public void func_178124_c() {
        // Only clears; the game refills the map from the state mappers.
        field_178129_a.clear();
    }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

public class SimpleBakedModel implements IBakedModel {
    protected final List<BakedQuad> field_177563_a;
    protected final Map<EnumFacing, List<BakedQuad>> field_177561_b;
    protected final boolean field_177562_c;
    protected final boolean field_177559_d;
    protected final TextureAtlasSprite field_177560_e;
    protected final ItemCameraTransforms field_177558_f;
    protected final ItemOverrideList field_188620_g;

    public SimpleBakedModel(List<BakedQuad> generalQuads, Map<EnumFacing, List<BakedQuad>> faceQuads,
            boolean ambientOcclusion, boolean gui3d, TextureAtlasSprite texture, ItemCameraTransforms transforms,
            ItemOverrideList overrides) {
        this.field_177563_a = generalQuads;
        this.field_177561_b = faceQuads;
        this.field_177562_c = ambientOcclusion;
        this.field_177559_d = gui3d;
        this.field_177560_e = texture;
        this.field_177558_f = transforms;
        this.field_188620_g = overrides;
    }

    @Override
    public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand) {
        if (side == null) return field_177563_a;
        List<BakedQuad> quads = field_177561_b.get(side);
        // A side missing from the map gives an empty list here; Minecraft's class hands back the
        // map's entry as it is, so null.
        return quads == null ? Collections.emptyList() : quads;
    }

    @Override
    public boolean func_177555_b() {
        return field_177562_c;
    }

    @Override
    public boolean func_177556_c() {
        return field_177559_d;
    }

    @Override
    public boolean func_188618_c() {
        return false;
    }

    @Override
    public TextureAtlasSprite func_177554_e() {
        return field_177560_e;
    }

    @Override
    public ItemCameraTransforms func_177552_f() {
        return field_177558_f;
    }

    @Override
    public ItemOverrideList func_188617_f() {
        return field_188620_g;
    }
}

/*
 * Wraps another baked model and rewrites its quads per block state: housing faces can switch to a
 * chosen texture, and lit thruster or hover faces can be dimmed. The state's SIDE_TEXTURE index
 * and BRIGHTNESS level drive both changes. Each quad's vertex ints are copied, edited and used to
 * build a new quad, so the delegate's data stays untouched. Every other model query is passed
 * straight to the delegate.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.property.IExtendedBlockState;

public final class PropulsionSideModel implements IBakedModel {

    /**
     * Shared by the housing name checks and the dimming test, so changing it affects both.
     */
    private static final String PREFIX = "evmevel:blocks/thrusters/";

    private final IBakedModel delegate;

    public PropulsionSideModel(IBakedModel delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<BakedQuad> func_188616_a(@Nullable IBlockState state, @Nullable EnumFacing side, long rand) {
        // Quads always come from the delegate; without an extended state there are no properties
        // to read, so they are returned as they are.
        List<BakedQuad> original = delegate.func_188616_a(state, side, rand);
        if (!(state instanceof IExtendedBlockState)) return original;

        Integer idx = ((IExtendedBlockState) state).getValue(BlockPropulsionLight.SIDE_TEXTURE);
        Integer brightness = ((IExtendedBlockState) state).getValue(BlockPropulsionLight.BRIGHTNESS);
        // A missing brightness counts as full (15), so dimming only happens when the state sets a
        // lower level.
        if (brightness == null) brightness = 15;
        // Index 9 (or none) with full brightness means nothing changes, so the delegate's list is
        // reused without copying.
        if ((idx == null || idx == 9) && brightness == 15) return original;

        TextureAtlasSprite target = Minecraft.func_71410_x().func_147117_R()
                .func_110572_b(ScreenHousingTextures.texture(idx == null ? 9 : idx));
        List<BakedQuad> result = new ArrayList<>(original.size());
        for (BakedQuad quad : original) {
            TextureAtlasSprite sprite = quad.func_187508_a();
            // Quads with no sprite, or whose format lacks element 0, are kept as they are.
            if (sprite == null || !quad.getFormat().func_177347_a(0)) {
                result.add(quad);
                continue;
            }

            // Cloned so the edits never write into the delegate's quad.
            int[] data = quad.func_178209_a().clone();
            int stride = quad.getFormat().func_181719_f();
            int offset = quad.getFormat().func_177344_b(0) / 4;
            // Only the four exact housing names are swapped, and only for an index other than 9.
            boolean replace = isHousing(sprite.func_94215_i()) && idx != null && idx != 9;
            TextureAtlasSprite spriteTarget = replace ? target : sprite;
            for (int vertex = 0; vertex < 4; vertex++) {
                // Dim the RGB channels of lit thruster/hover sprites, keeping alpha
                if ((sprite.func_94215_i().startsWith(PREFIX)
                        || sprite.func_94215_i().startsWith("evmevel:blocks/hover/"))
                        && (sprite.func_94215_i().endsWith("_on")
                                || sprite.func_94215_i().endsWith("_stream"))
                        && brightness < 15 && quad.getFormat().func_177346_d()) {
                    // The format's color offset divided by four gives an int index, so the whole
                    // packed color is read as one int.
                    int color = vertex * stride + quad.getFormat().func_177340_e() / 4;
                    int old = data[color];
                    int next = old & 0xff000000;
                    // Brightness 0 gives 0.2 and 15 gives 1.0; at 9 the scale is 0.68, so a
                    // channel of 200 becomes 136.
                    float scale = 0.2F + 0.8F * brightness / 15.0F;
                    for (int channel = 0; channel < 3; channel++) {
                        next |= Math.round(((old >>> (channel * 8)) & 0xff) * scale) << (channel * 8);
                    }
                    data[color] = next;
                }
                // Remap UVs from the source sprite onto the target sprite
                int index = vertex * stride + offset;
                // When no swap applies, spriteTarget is the source sprite and the values still
                // pass through it both ways.
                float u = sprite.func_188537_a(Float.intBitsToFloat(data[index]));
                float v = sprite.func_188536_b(Float.intBitsToFloat(data[index + 1]));
                data[index] = Float.floatToRawIntBits(spriteTarget.func_94214_a(u));
                data[index + 1] = Float.floatToRawIntBits(spriteTarget.func_94207_b(v));
            }
            // Built with spriteTarget and the original quad's other values, so replaced faces
            // report the new sprite.
            result.add(new BakedQuad(data, quad.func_178211_c(), quad.func_178210_d(), spriteTarget,
                    quad.shouldApplyDiffuseLighting(), quad.getFormat()));
        }
        return result;
    }

    /**
     * Matching is exact: "evmevel:blocks/thrusters/side_on" is not housing, so lit sprites keep
     * their texture and can only be dimmed.
     */
    static boolean isHousing(String sprite) {
        return (PREFIX + "side").equals(sprite) || (PREFIX + "top").equals(sprite)
                || (PREFIX + "rear").equals(sprite) || (PREFIX + "cavity").equals(sprite);
    }

    /**
     * The remaining methods all defer to the wrapped model.
     */
    @Override public boolean func_177555_b() { return delegate.func_177555_b(); }
    @Override public boolean func_177556_c() { return delegate.func_177556_c(); }
    @Override public boolean func_188618_c() { return delegate.func_188618_c(); }
    @Override public TextureAtlasSprite func_177554_e() { return delegate.func_177554_e(); }
    @Override public ItemCameraTransforms func_177552_f() { return delegate.func_177552_f(); }
    @Override public ItemOverrideList func_188617_f() { return delegate.func_188617_f(); }
}

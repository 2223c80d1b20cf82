/*
 * Baked model that forwards block quads to one of two wrapped models, small at index 0 and large
 * at index 1, chosen per block by the SIZE value of an extended state and otherwise by itemSize.
 * Every other property comes from the itemSize model. The override list builds a fresh
 * PowerLeverModel for item stacks whose NBT picks a size.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockTwinPowerLever;
import com.evmevel.persistence.PowerLeverSize;

import java.util.Collections;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;
import net.minecraftforge.common.property.IExtendedBlockState;

public final class PowerLeverModel implements IBakedModel {
    private final IBakedModel[] sizes;
    private final int itemSize;
    public PowerLeverModel(IBakedModel small, IBakedModel large, int size) {
        this.sizes = new IBakedModel[]{small, large};
        this.itemSize = size;
    }
    /**
     * A plain state or a missing SIZE value falls back to itemSize; the chosen value indexes sizes
     * directly.
     */
    private IBakedModel selected(IBlockState state) {
        Integer size = state instanceof IExtendedBlockState
                ? (Integer) ((IExtendedBlockState) state).getValue(BlockTwinPowerLever.SIZE) : null;
        return sizes[size == null ? itemSize : size.intValue()];
    }
    @Override public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long seed) {
        return selected(state).func_188616_a(state, side, seed);
    }
    @Override public boolean func_177555_b() { return sizes[itemSize].func_177555_b(); }
    @Override public boolean func_177556_c() { return sizes[itemSize].func_177556_c(); }
    @Override public boolean func_188618_c() { return false; }
    @Override public TextureAtlasSprite func_177554_e() { return sizes[itemSize].func_177554_e(); }
    @Override public ItemCameraTransforms func_177552_f() { return sizes[itemSize].func_177552_f(); }
    @Override public ItemOverrideList func_188617_f() {
        // A new override list is built on each call; it reads only the enclosing model's fields.
        return new ItemOverrideList(Collections.emptyList()) {
            @Override public IBakedModel handleItemState(IBakedModel original,
                    ItemStack stack, World world, EntityLivingBase entity) {
                NBTTagCompound tag = stack.func_179543_a("RedstoneChannelSettings");
                // Type 3 is the NBT int tag type; a PowerLeverSize entry of another type is
                // treated as absent, so itemChoice gets false and 0.
                boolean typed = tag != null && tag.func_150297_b("PowerLeverSize", 3);
                int size = PowerLeverSize.itemChoice(typed, typed ? tag.func_74762_e("PowerLeverSize") : 0, itemSize);
                // An invalid choice keeps the model being rendered; otherwise the same two wrapped
                // models are reused under the chosen size.
                if (!PowerLeverSize.valid(size)) return original;
                return new PowerLeverModel(sizes[0], sizes[1], size);
            }
        };
    }
}

/*
 * Wraps an array of baked models, answering the general model queries from the first entry while
 * choosing the rendered model per stack. The override hook reads ControlType from the stack's
 * RedstoneChannelSettings compound and clamps it to 0–2. It then delegates to the chosen model's
 * own override list, so any per-stack overrides inside that model still apply.
 */
package com.evmevel.client;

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

/** Picks one of three item models by the stack's redstone control type. */
public final class ThrottleItemModel implements IBakedModel
{
    /**
     * Must hold at least three entries, because indices 0–2 are read without a length check. Index
     * 0 also answers every query outside the override hook.
     */
    private final IBakedModel[] models;

    public ThrottleItemModel(IBakedModel[] models)
    {
        this.models = models;
    }

    @Override
    public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand)
    {
        // Quads, the flags, the particle sprite and the camera transforms all come from models[0],
        // so they do not vary with the control type.
        return models[0].func_188616_a(state, side, rand);
    }

    @Override
    public boolean func_177555_b()
    {
        return models[0].func_177555_b();
    }

    @Override
    public boolean func_177556_c()
    {
        return models[0].func_177556_c();
    }

    @Override
    public boolean func_188618_c()
    {
        return false;
    }

    @Override
    public TextureAtlasSprite func_177554_e()
    {
        return models[0].func_177554_e();
    }

    @Override
    public ItemCameraTransforms func_177552_f()
    {
        return models[0].func_177552_f();
    }

    @Override
    public ItemOverrideList func_188617_f()
    {
        // A new override list is built on each call. Its override collection is empty, so only
        // handleItemState decides the model.
        return new ItemOverrideList(Collections.emptyList())
        {
            @Override
            public IBakedModel handleItemState(IBakedModel original, ItemStack stack,
                    World world, EntityLivingBase entity)
            {
                NBTTagCompound tag = stack.func_179543_a("RedstoneChannelSettings");
                // A stack without the RedstoneChannelSettings compound is treated as type 0.
                int type = tag == null ? 0 : tag.func_74762_e("ControlType");
                // Out-of-range values snap to the ends: -3 selects models[0] and 7 selects
                // models[2].
                IBakedModel selected = models[Math.max(0, Math.min(2, type))];
                return selected.func_188617_f().handleItemState(selected, stack, world, entity);
            }
        };
    }
}

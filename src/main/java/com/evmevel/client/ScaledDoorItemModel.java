/*
 * Wraps an existing baked model and passes its quads, flags, particle sprite and overrides through
 * unchanged, replacing only the display transforms. Every view except the GUI and the fifth
 * constructor slot uses one half-scale transform lowered by 0.25. The GUI view adds a 15/205
 * degree rotation, and the padded variant shrinks it to 0.4 and lowers it only 0.15. The shared
 * transforms are built once and reused unless padding is requested.
 */
package com.evmevel.client;

import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

import org.lwjgl.util.vector.Vector3f;

public final class ScaledDoorItemModel implements IBakedModel {
    /**
     * Arguments are rotation, translation, scale: no rotation, shifted down 0.25, halved on every
     * axis.
     */
    private static final ItemTransformVec3f HAND = new ItemTransformVec3f(new Vector3f(0F, 0F, 0F), new Vector3f(0F, -0.25F, 0F), new Vector3f(0.5F, 0.5F, 0.5F));
    private static final ItemTransformVec3f GUI = new ItemTransformVec3f(new Vector3f(15F, 205F, 0F), new Vector3f(0F, -0.25F, 0F), new Vector3f(0.5F, 0.5F, 0.5F));
    private static final ItemCameraTransforms TRANSFORMS = new ItemCameraTransforms(HAND, HAND, HAND, HAND, ItemTransformVec3f.field_178366_a, GUI, HAND, HAND);

    private final IBakedModel original;
    private final ItemCameraTransforms transforms;

    public ScaledDoorItemModel(IBakedModel original) { this(original, false); }

    /**
     * With padded false this reuses the static transforms, so nothing is allocated per model;
     * padded true builds a fresh GUI transform and transform set.
     */
    public ScaledDoorItemModel(IBakedModel original, boolean padded) {
        this.original = original;
        ItemTransformVec3f gui = padded ? new ItemTransformVec3f(new Vector3f(15F, 205F, 0F), new Vector3f(0F, -0.15F, 0F), new Vector3f(0.4F, 0.4F, 0.4F)) : GUI;
        this.transforms = padded ? new ItemCameraTransforms(HAND, HAND, HAND, HAND, ItemTransformVec3f.field_178366_a, gui, HAND, HAND) : TRANSFORMS;
    }

    /**
     * Checks the wrapped model rather than this wrapper, since quads are forwarded untouched.
     */
    boolean stableQuads() {
        return DoorQuadPlan.stableQuads(original);
    }

    @Override public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing face, long rand) {
        return original.func_188616_a(state, face, rand);
    }

    @Override public boolean func_177555_b() { return original.func_177555_b(); }
    @Override public boolean func_177556_c() { return original.func_177556_c(); }
    @Override public boolean func_188618_c() { return original.func_188618_c(); }
    @Override public TextureAtlasSprite func_177554_e() { return original.func_177554_e(); }
    @Override public ItemOverrideList func_188617_f() { return original.func_188617_f(); }
    /**
     * This is the only method that does not forward to the wrapped model.
     */
    @Override public ItemCameraTransforms func_177552_f() { return transforms; }
}

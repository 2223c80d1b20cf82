/*
 * Wraps a baked chair model and turns its geometry about the vertical axis through the block
 * centre by angle × 45 degrees. The angle comes from the extended block state, or for items from
 * the stack's ChairAngle tag clamped to 0–7. Angle 0 passes straight through to the wrapped model.
 * Other angles are rotated once and cached in an array shared by the root model and its lazily
 * built per-angle item models, with access locked on the root.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockBridgeChair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;
import net.minecraftforge.common.property.IExtendedBlockState;

/** Model wrapper that rotates the chair about the vertical axis in 45-degree steps of its angle. */
public final class ChairAngleModel implements IBakedModel {
    private final IBakedModel base;
    /**
     * The root model; children share its base, caches and lock through this reference.
     */
    private final ChairAngleModel owner;
    /**
     * -1 on the root, which reads the angle from the block state; 0 to 7 on item children, whose
     * angle is fixed.
     */
    private final int fixed;
    private final List<BakedQuad>[] rotations;
    private final IBakedModel[] items;
    private final ItemOverrideList overrides;

    @SuppressWarnings("unchecked")
    public ChairAngleModel(IBakedModel base) {
        this.base = base;
        owner = this;
        fixed = -1;
        rotations = new List[8];
        items = new IBakedModel[8];
        // Angle 0 items reuse the root, whose state lookup yields no angle for items and so falls
        // back to 0.
        items[0] = this;
        overrides = new ItemOverrideList(Collections.emptyList()) {
            @Override
            public IBakedModel handleItemState(IBakedModel original, ItemStack stack, World world,
                    EntityLivingBase entity) {
                NBTTagCompound tag = stack.func_179543_a("BlockEntityTag");
                // Example: a tag value of 9 becomes 7 and -2 becomes 0; a missing BlockEntityTag
                // gives 0.
                int angle = tag == null ? 0 : Math.max(0, Math.min(7, tag.func_74762_e("ChairAngle")));
                if (items[angle] == null) items[angle] = new ChairAngleModel(owner, angle);
                return items[angle];
            }
        };
    }

    private ChairAngleModel(ChairAngleModel owner, int angle) {
        this.owner = owner;
        base = owner.base;
        fixed = angle;
        rotations = owner.rotations;
        items = owner.items;
        // Children return ItemOverrideList.field_188022_a, so only the root resolves angles from
        // stacks.
        overrides = ItemOverrideList.field_188022_a;
    }

    @Override
    public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long seed) {
        Integer selected = state instanceof IExtendedBlockState
                ? ((IExtendedBlockState) state).getValue(BlockBridgeChair.ANGLE) : null;
        int angle = fixed >= 0 ? fixed : selected == null ? 0 : selected.intValue();
        IBlockState clean = state instanceof IExtendedBlockState ? ((IExtendedBlockState) state).getClean() : state;
        if (angle == 0) return base.func_188616_a(clean, side, seed);
        // Every rotated quad is placed in the list for the null side, because turning can move a
        // face to another side; sided queries return nothing so no quad is drawn twice.
        if (side != null) return Collections.emptyList();
        synchronized (owner) {
            // Filled once per angle from the first call's state and seed, and then reused for all
            // later calls.
            if (rotations[angle] == null) {
                List<BakedQuad> result = new ArrayList<BakedQuad>();
                // face = -1 requests the null-side quads, and 0 to 5 request each facing.
                for (int face = -1; face < 6; face++) {
                    for (BakedQuad quad : base.func_188616_a(clean, face < 0 ? null : EnumFacing.func_82600_a(face), seed))
                        result.add(rotate(quad, angle));
                }
                rotations[angle] = Collections.unmodifiableList(result);
            }
            return rotations[angle];
        }
    }

    /**
     * Rotates about (0.5, 0.5) in the x–z plane; with steps = 2 (90 degrees), the point x = 1, z =
     * 0.5 becomes x = 0.5, z = 1.0.
     */
    private static BakedQuad rotate(BakedQuad quad, int steps) {
        double angle = Math.toRadians(steps * 45);
        double c = Math.cos(angle), s = Math.sin(angle);
        int[] data = quad.func_178209_a().clone();
        // Each quad holds four vertices; element offsets are in bytes, so dividing by 4 gives an
        // int index within a vertex.
        int stride = data.length / 4;
        // normal stays -1 when the format has no normal element, and then normals are left alone.
        int position = 0, normal = -1;
        for (int i = 0; i < quad.getFormat().func_177345_h(); i++) {
            VertexFormatElement element = quad.getFormat().func_177348_c(i);
            if (element.func_177375_c() == VertexFormatElement.EnumUsage.POSITION)
                position = quad.getFormat().func_181720_d(i) / 4;
            if (element.func_177375_c() == VertexFormatElement.EnumUsage.NORMAL)
                normal = quad.getFormat().func_181720_d(i) / 4;
        }
        for (int v = 0; v < 4; v++) {
            int i = v * stride + position;
            double x = Float.intBitsToFloat(data[i]) - 0.5, z = Float.intBitsToFloat(data[i + 2]) - 0.5;
            data[i] = Float.floatToRawIntBits((float) (0.5 + c * x - s * z));
            data[i + 2] = Float.floatToRawIntBits((float) (0.5 + s * x + c * z));
            if (normal >= 0) {
                i = v * stride + normal;
                int packed = data[i];
                // The normal's x is the lowest byte and z the third byte; the byte cast keeps the
                // sign. The mask on 370 preserves y and the top byte.
                double nx = (byte) packed, nz = (byte) (packed >> 16);
                int rx = (int) Math.round(c * nx - s * nz), rz = (int) Math.round(s * nx + c * nz);
                data[i] = (packed & ~0x00ff00ff) | (rx & 0xff) | ((rz & 0xff) << 16);
            }
        }
        EnumFacing face = quad.func_178210_d();
        double x = face.func_82601_c(), z = face.func_82599_e();
        // The face direction turns by the same matrix and is passed to EnumFacing.func_176737_a
        // with its unchanged y component.
        EnumFacing turned = EnumFacing.func_176737_a((float) (c * x - s * z), face.func_96559_d(), (float) (s * x + c * z));
        return new BakedQuad(data, quad.func_178211_c(), turned, quad.func_187508_a(),
                quad.shouldApplyDiffuseLighting(), quad.getFormat());
    }

    @Override public boolean func_177555_b() { return base.func_177555_b(); }
    @Override public boolean func_177556_c() { return base.func_177556_c(); }
    @Override public boolean func_188618_c() { return false; }
    @Override public TextureAtlasSprite func_177554_e() { return base.func_177554_e(); }
    @Override public ItemCameraTransforms func_177552_f() { return base.func_177552_f(); }
    @Override public ItemOverrideList func_188617_f() { return overrides; }
}

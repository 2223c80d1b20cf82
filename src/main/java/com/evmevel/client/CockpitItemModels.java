/*
 * Replaces each cockpit item's inventory model with a generated one whose quads come from the
 * rig's "off" pose, recentred and scaled so the longest side of the block's bounds spans 0 to 1.
 * The bake handler runs at lowest priority, so its entries are written after those of other
 * handlers and win. Each Icon rewrites its vertex positions once, in its constructor, and then
 * serves that fixed list as unsided quads. Only the "cockpit" icon has an override; it builds a
 * "cockpit_single" icon on first use and caches it.
 */
package com.evmevel.client;

import com.evmevel.client.cockpits.CockpitModels;
import com.evmevel.cockpit.CockpitData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.World;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.util.vector.Vector3f;

public final class CockpitItemModels {
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void bake(ModelBakeEvent event) {
        // A fresh Icon is built for every id on each bake, so it reflects the rig models as they
        // stand at bake time.
        for (String id : CockpitData.IDS) event.getModelRegistry().func_82595_a(new ModelResourceLocation("evmevel:" + id, "inventory"), new Icon(id));
    }

    /** Inventory model built from the rig's "off" pose quads, normalized into the unit cube; the
     *  cockpit item switches to the single-throttle model when its block-entity data asks for it. */
    private static final class Icon implements IBakedModel {
        final String modelId;
        /**
         * Left null until the override first needs it, then reused for every later stack.
         */
        private IBakedModel single;
        final List<BakedQuad> quads = new ArrayList<>();
        final ItemCameraTransforms transforms;
        final TextureAtlasSprite particle;
        private final ItemOverrideList overrides = new ItemOverrideList(Collections.emptyList()) {
            @Override
            public IBakedModel handleItemState(IBakedModel original, ItemStack stack, World world, EntityLivingBase entity) {
                NBTTagCompound data = stack.func_179543_a("BlockEntityTag");
                // A missing tag keeps the original model, and only a stored value of exactly 1
                // selects the single model.
                if (data != null && data.func_74762_e("CockpitThrottles") == 1) {
                    if (single == null) single = new Icon("cockpit_single");
                    return single;
                }
                return original;
            }
        };

        Icon(String id) {
            modelId = id;
            // Only chair_siderests uses the overload with extra arguments; every other id bakes
            // the plain off pose.
            IBakedModel raw = id.equals("chair_siderests") ? CockpitModels.baked(CockpitModels.rig(id).poseResources.get("off"), -1, 0) : CockpitModels.baked(CockpitModels.rig(id).poseResources.get("off"));
            particle = raw.func_177554_e();
            // Unsided and per-face quads are merged into one list, so face culling never hides any
            // of them later.
            List<BakedQuad> source = new ArrayList<>(); source.addAll(raw.func_188616_a(null, null, 0)); for (EnumFacing side : EnumFacing.values()) source.addAll(raw.func_188616_a(null, side, 0));
            AxisAlignedBB bounds = CockpitData.get(id, 0).bounds;
            // The scale comes from the largest extent. For example, bounds of 2 by 1 by 0.5 give a
            // scale of 0.5.
            double scale = 1 / Math.max(bounds.field_72336_d - bounds.field_72340_a, Math.max(bounds.field_72337_e - bounds.field_72338_b, bounds.field_72334_f - bounds.field_72339_c));
            for (BakedQuad q : source) {
                // The data is cloned so the source model's vertices stay untouched. Each quad has
                // four vertices of equal stride, and the first three ints of each vertex are the
                // x, y and z floats.
                int[] data = q.func_178209_a().clone(); int stride = data.length / 4;
                for (int v = 0; v < 4; v++) {
                    int o = v * stride;
                    // With x from 0 to 2, the centre is 1, so x=2 maps to (2−1)·0.5+0.5=1 and x=0
                    // maps to 0. Shorter axes end up centred inside 0 to 1.
                    data[o] = Float.floatToRawIntBits((float) ((Float.intBitsToFloat(data[o]) - (bounds.field_72340_a + bounds.field_72336_d) / 2) * scale + .5));
                    data[o + 1] = Float.floatToRawIntBits((float) ((Float.intBitsToFloat(data[o + 1]) - (bounds.field_72338_b + bounds.field_72337_e) / 2) * scale + .5));
                    data[o + 2] = Float.floatToRawIntBits((float) ((Float.intBitsToFloat(data[o + 2]) - (bounds.field_72339_c + bounds.field_72334_f) / 2) * scale + .5));
                }
                // Tint, face, sprite, lighting and format are carried over; only the positions
                // change.
                quads.add(new BakedQuad(data, q.func_178211_c(), q.func_178210_d(), q.func_187508_a(), q.shouldApplyDiffuseLighting(), q.getFormat()));
            }
            // Angled GUI view and scaled-down held views, then fitted by ControlItemPadding.
            ItemTransformVec3f gui = new ItemTransformVec3f(new Vector3f(25, 225, 0), new Vector3f(), new Vector3f(1, 1, 1));
            ItemTransformVec3f held = new ItemTransformVec3f(new Vector3f(), new Vector3f(), new Vector3f(.65F, .65F, .65F));
            // This runs last, after quads and particle are set, because the partly built model is
            // passed out here.
            transforms = ControlItemPadding.fit(this, new ItemCameraTransforms(held, held, held, held, held, gui, held, held));
        }

        /**
         * Requests for a specific face get an empty list, so all geometry is drawn through the
         * null-face request.
         */
        public List<BakedQuad> func_188616_a(IBlockState s, EnumFacing f, long r) { return f == null ? quads : Collections.emptyList(); }
        public boolean func_177555_b() { return false; }
        public boolean func_177556_c() { return true; }
        public boolean func_188618_c() { return false; }
        public TextureAtlasSprite func_177554_e() { return particle; }
        public ItemCameraTransforms func_177552_f() { return transforms; }
        /**
         * "cockpit_single" gets the empty default list, so a cached single model never switches
         * again.
         */
        public ItemOverrideList func_188617_f() { return modelId.equals("cockpit") ? overrides : ItemOverrideList.field_188022_a; }
    }
}

/*
 * Supplies client-side models for ship system blocks through three Forge event handlers. At model
 * registration each BlockShipSystem gets a state mapper that ignores FACING. Before texture
 * stitching, every name in ShipSystemMesh.MATERIALS is added to the block atlas. At bake time each
 * such block's inventory model is replaced by an Icon, which turns the block's mesh faces into
 * baked item quads scaled into one unit cube. Icon looks up the sprites stitched earlier, so it
 * can only be built after stitching.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockShipSystem;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.shipsystems.ShipSystemMesh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.block.statemap.StateMap;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.util.vector.Vector3f;

public final class ShipSystemModels {

    @SubscribeEvent
    public void register(ModelRegistryEvent event) {
        for (Block block : ModBlocks.BLOCKS) {
            if (block instanceof BlockShipSystem) {
                // Ignoring FACING makes every facing of the block resolve to a single model
                // location rather than one per facing value.
                ModelLoader.setCustomStateMapper(block,
                        new StateMap.Builder()
                                .func_178442_a(BlockShipSystem.FACING)
                                .func_178441_a());
            }
        }
    }

    @SubscribeEvent
    public void textures(TextureStitchEvent.Pre event) {
        for (String material : ShipSystemMesh.MATERIALS) {
            // Each material is registered under the same path prefix that Icon later uses for its
            // sprite lookups, which is what lets those lookups find the textures in the atlas.
            event.getMap().func_174942_a(
                    new ResourceLocation("evmevel:blocks/ship_systems/" + material));
        }
    }

    @SubscribeEvent
    public void bake(ModelBakeEvent event) {
        for (Block block : ModBlocks.BLOCKS) {
            if (block instanceof BlockShipSystem) {
                String id = ((BlockShipSystem) block).itemModel();
                // The inventory variant of the block's registry name is overwritten with a built
                // Icon, keyed by the block's itemModel() id rather than by its registry name.
                event.getModelRegistry().func_82595_a(
                        new ModelResourceLocation(block.getRegistryName(), "inventory"),
                        new Icon(id));
            }
        }
    }

    /**
     * An item-only baked model: all geometry is built once in the constructor and returned as
     * general, side-less quads.
     */
    public static final class Icon implements IBakedModel {

        private final List<BakedQuad> quads = new ArrayList<>();
        private final TextureAtlasSprite particle;
        private final ItemCameraTransforms transforms;
        private final double itemScale;
        private final double centerX;
        private final double centerY;
        private final double centerZ;

        Icon(String id) {
            // Example: size {4, 2, 3} gives itemScale 1/4 and centre (2, 1.5, 1), since the third
            // entry centres Y and the second centres Z; an x of 4 then maps to 0.5 + (4 - 2) *
            // 0.25 = 1.0.
            int[] size = ShipSystemMesh.DIMENSIONS.get(id);
            // Single uniform scale: longest axis spans 1.0 of the item slot.
            itemScale = 1.0 / Math.max(size[0], Math.max(size[1], size[2]));
            centerX = size[0] / 2.0;
            centerY = size[2] / 2.0;
            centerZ = size[1] / 2.0;
            for (CanopyMesh.Face face : ShipSystemMesh.MODELS.get(id)) {
                // Each polygon is fan-triangulated from vertex 0, so an n-gon yields n - 2
                // triangles; the fourth index repeats the last one so each triangle fills a
                // four-vertex quad. Double-sided faces also get the reversed order, which flips
                // both the winding and the computed normal.
                for (int i = 1; i < face.vertices.length - 1; i++) {
                    add(face, new int[]{0, i, i + 1, i + 1});
                    if (face.doubleSided) {
                        add(face, new int[]{i + 1, i, 0, 0});
                    }
                }
            }
            // The mesh needs at least one face, because the particle sprite is taken from the
            // first face's material.
            particle = Minecraft.func_71410_x().func_147117_R()
                    .func_110572_b("evmevel:blocks/ship_systems/"
                            + ShipSystemMesh.MODELS.get(id).get(0).material);
            // Only the GUI slot gets a rotation of (25, 225, 0), with no translation and unit
            // scale; every other slot uses the default transform.
            ItemTransformVec3f gui = new ItemTransformVec3f(new Vector3f(25, 225, 0),
                    new Vector3f(0, 0, 0), new Vector3f(1, 1, 1));
            ItemCameraTransforms source = new ItemCameraTransforms(
                    ItemTransformVec3f.field_178366_a, ItemTransformVec3f.field_178366_a,
                    ItemTransformVec3f.field_178366_a, ItemTransformVec3f.field_178366_a,
                    ItemTransformVec3f.field_178366_a, gui,
                    ItemTransformVec3f.field_178366_a, ItemTransformVec3f.field_178366_a);
            // This runs last, so the model is passed to fit with its quads and particle already
            // set.
            transforms = ControlItemPadding.fit(this, source);
        }

        /**
         * Packs one vertex per loop pass into 7 ints (position, colour, u, v, packed normal),
         * which is 28 ints for the four vertices.
         */
        private void add(CanopyMesh.Face face, int[] index) {
            int[] data = new int[28];
            TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
                    .func_110572_b("evmevel:blocks/ship_systems/" + face.material);
            // The normal is (v1 - v0) x (v2 - v0), normalised, so it follows the winding given by
            // index; the reversed order used for back faces gives the opposite normal.
            Vec3d normal = face.vertices[index[1]].func_178788_d(face.vertices[index[0]])
                    .func_72431_c(face.vertices[index[2]].func_178788_d(face.vertices[index[0]]))
                    .func_72432_b();
            for (int i = 0; i < 4; i++) {
                int vertexIndex = index[i];
                int offset = i * 7;
                Vec3d point = face.vertices[vertexIndex];
                data[offset] = Float.floatToRawIntBits(
                        (float) (0.5 + (point.field_72450_a - centerX) * itemScale));
                data[offset + 1] = Float.floatToRawIntBits(
                        (float) (0.5 + (point.field_72448_b - centerY) * itemScale));
                data[offset + 2] = Float.floatToRawIntBits(
                        (float) (0.5 + (point.field_72449_c - centerZ) * itemScale));
                // -1 sets every colour byte, giving opaque white, so the texture is drawn
                // untinted.
                data[offset + 3] = -1;
                // UVs in the 0..1 range are scaled to the sprite's 0..16 interpolation range, and
                // V is flipped as 1 - v.
                data[offset + 4] = Float.floatToRawIntBits(
                        sprite.func_94214_a(face.uv[vertexIndex][0] * 16.0));
                data[offset + 5] = Float.floatToRawIntBits(
                        sprite.func_94207_b((1.0 - face.uv[vertexIndex][1]) * 16.0));
                // Each component becomes a signed byte. For example, a normal of (0, 0, -1) gives
                // z = -127, which is masked to 0x81 and shifted into bits 16-23, while x and y
                // stay zero.
                data[offset + 6] = (int) (normal.field_72450_a * 127)
                        & 0xFF | ((int) (normal.field_72448_b * 127) & 0xFF) << 8
                        | ((int) (normal.field_72449_c * 127) & 0xFF) << 16;
            }
            // Tint index -1 turns off tinting, the quad's face is the axis direction nearest the
            // normal, and diffuse lighting is on.
            quads.add(new BakedQuad(data, -1,
                    EnumFacing.func_176737_a((float) normal.field_72450_a,
                            (float) normal.field_72448_b, (float) normal.field_72449_c),
                    sprite, true, DefaultVertexFormats.field_176599_b));
        }

        @Override
        public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand) {
            // All quads are returned only for the null side; per-side queries get an empty list,
            // so each quad is emitted once.
            return side == null ? quads : Collections.emptyList();
        }

        @Override
        public boolean func_177555_b() {
            return false;
        }

        @Override
        public boolean func_177556_c() {
            // Flagged as 3D for GUI rendering, while ambient occlusion and the built-in renderer
            // are both off.
            return true;
        }

        @Override
        public boolean func_188618_c() {
            return false;
        }

        @Override
        public TextureAtlasSprite func_177554_e() {
            return particle;
        }

        @Override
        public ItemCameraTransforms func_177552_f() {
            return transforms;
        }

        @Override
        public ItemOverrideList func_188617_f() {
            return ItemOverrideList.field_188022_a;
        }
    }
}

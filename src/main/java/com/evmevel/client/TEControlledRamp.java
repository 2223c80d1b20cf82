/*
 * Renders a ramp tile by asking it for its boxes at the current partial tick and writing each
 * box's six faces as quads into one shared buffer. The buffer is drawn in a single pass.
 * MaterialFaces reads the source block model's per-face sprites and tints once per draw, and every
 * box shares that reader. For each box, materialCuboid asks the tile for the V range, the texture
 * shift and which faces take a housing finish. FaceEmitter then turns each face into vertices with
 * fixed directional shading, the tint and the tile's combined light.
 */
package com.evmevel.client;

import com.evmevel.ramp.RampGeometry;
import com.evmevel.render.RampFaceTexture;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityControlledRamp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.util.EnumFacing;

/**
 * Draws a ramp part's boxes with its source block's face sprites (or the housing finish each face
 * carried), tinted like the source, the sides mapped by the part's travel.
 */
public class TEControlledRamp extends TileEntitySpecialRenderer<TileEntityControlledRamp> {
    /**
     * Cached values() in index order DOWN, UP, NORTH, SOUTH, WEST, EAST, which matches getIndex,
     * so the six-slot arrays below are indexed by it.
     */
    private static final EnumFacing[] FACES = EnumFacing.values();

    @Override
    public void func_192841_a(TileEntityControlledRamp tile, double x, double y, double z, float partialTicks,
            int destroyStage, float alpha) {
        List<RampGeometry.Box> boxes = tile.geometry(partialTicks);
        // With no boxes, no texture is bound, no matrix is pushed and no buffer is begun, so the
        // matrix stack and buffer stay untouched.
        if (boxes.isEmpty()) return;
        func_147499_a(TextureMap.field_110575_b);
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(x, y, z);
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder buffer = tessellator.func_178180_c();
        // Quads (mode 7) in the shared block surface format, which FaceEmitter's vertex chain must
        // match element for element.
        buffer.func_181668_a(7, BlockSurfaceFormat.get());
        FaceEmitter emitter = new FaceEmitter(buffer);
        // Without a world the emitter keeps its default light value.
        if (tile.func_145831_w() != null) emitter.light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
        // Built once here and shared by all boxes, so model quads and tints are read once per
        // frame rather than once per box.
        MaterialFaces faces = new MaterialFaces(tile);
        for (RampGeometry.Box box : boxes) materialCuboid(emitter, box, tile, partialTicks, faces);
        tessellator.func_78381_a();
        // The pop pairs with the push above and comes after the draw, so the translation applies
        // to the whole batch.
        GlStateManager.func_179121_F();
    }

    /** The six faces of one box: each face's sprite and tint, V span and texture shift as the part gives them. */
    public static void materialCuboid(FaceEmitter emitter, RampGeometry.Box box, TileEntityControlledRamp tile,
            float partial, MaterialFaces faces) {
        // Callers may pass null to get a fresh reader; the renderer always passes its shared one.
        if (faces == null) faces = new MaterialFaces(tile);
        double startV = tile.sideTextureV(box, box.minY, partial);
        double endV = tile.sideTextureV(box, box.maxY, partial);
        double[] planar = tile.textureShift(box, partial);
        TileEntityControlledRamp.SourceMaterial material = tile.sourceMaterial(box, partial);
        // A stretching material ignores the tile's V range, and each side is mapped with V 1 at
        // the start and V 0 at the end.
        boolean stretch = material.stretchSides();
        for (EnumFacing face : FACES) {
            // A negative choice keeps the source face sprite; zero or more picks a housing finish
            // for that face.
            int choice = material.texture(face);
            // Faces on the X axis shift U by planar[1] and the others by planar[0]. Only top and
            // bottom take planar[1] as a V shift, so side V comes from the height range alone.
            emitter.emit(box, face, faces.sprite(face, choice), stretch ? 1.0 : startV, stretch ? 0.0 : endV,
                    face.func_176740_k() == EnumFacing.Axis.X ? planar[1] : planar[0],
                    face.func_176740_k() == EnumFacing.Axis.Y ? planar[1] : 0.0, faces.tint(face));
        }
    }

    /** The source model's face sprites and tints, read once per draw; housing finishes looked up by choice. */
    public static final class MaterialFaces {
        private final TextureAtlasSprite[] sprites = new TextureAtlasSprite[6];
        private final int[] tints = new int[6];
        /**
         * Finish sprites are fetched from the atlas on first use of each choice and reused for
         * later faces and boxes in the same draw.
         */
        private final Map<Integer, TextureAtlasSprite> finishes = new HashMap<>();

        public MaterialFaces(TileEntityControlledRamp tile) {
            Minecraft mc = Minecraft.func_71410_x();
            IBakedModel model = mc.func_175602_ab().func_184389_a(tile.source);
            for (EnumFacing face : FACES) {
                List<BakedQuad> quads = model.func_188616_a(tile.source, face, 0L);
                int index = face.func_176745_a();
                // The first quad of a face gives its sprite and tint; a face without quads takes
                // the model's particle sprite, untinted.
                sprites[index] = quads.isEmpty() ? model.func_177554_e() : quads.get(0).func_187508_a();
                // Tinted quads take the block colour for their tint index at this tile's world and
                // position; untinted or empty faces stay white, so shading alone applies.
                tints[index] = !quads.isEmpty() && quads.get(0).func_178212_b()
                        ? mc.func_184125_al().func_186724_a(tile.source, tile.func_145831_w(), tile.func_174877_v(),
                                quads.get(0).func_178211_c())
                        : 0xFFFFFF;
            }
        }

        TextureAtlasSprite sprite(EnumFacing face, int choice) {
            // Negative choices fall back to the source model's sprite for this face.
            if (choice < 0) return sprites[face.func_176745_a()];
            return finishes.computeIfAbsent(choice, c -> Minecraft.func_71410_x().func_147117_R()
                    .func_110572_b(ScreenHousingTextures.texture(c)));
        }

        int tint(EnumFacing face) {
            return tints[face.func_176745_a()];
        }
    }

    /** Writes box faces into a quad buffer in the block surface format. */
    public static final class FaceEmitter {
        private final BufferBuilder buffer;
        /**
         * Packed light, sky in the high 16 bits and block in the low 16, as split in emit; the
         * renderer replaces it with the world's combined light when a world exists.
         */
        int light = 0xF000F0;

        public FaceEmitter(BufferBuilder buffer) {
            this.buffer = buffer;
        }

        /** One face: V runs from startV to endV over the box height, shifted by uShift and vShift. */
        public void emit(RampGeometry.Box box, EnumFacing face, TextureAtlasSprite sprite, double startV, double endV,
                double uShift, double vShift, int tint) {
            int width = UnifiedTextureSprites.contentWidth(sprite), height = UnifiedTextureSprites.contentHeight(sprite);
            // Width over height of the sprite content, 1 when either is zero, handed on to
            // RampFaceTexture.
            double aspect = width > 0 && height > 0 ? (double) width / height : 1.0;
            // A sprite on a padded square canvas maps only its content area.
            double spanU = sprite.func_94211_a() > 0 ? 16.0 * width / sprite.func_94211_a() : 16.0;
            double spanV = sprite.func_94216_b() > 0 ? 16.0 * height / sprite.func_94216_b() : 16.0;
            // Fixed face shading: top 1, bottom 0.5, X sides 0.6, Z sides 0.8.
            float shade = face == EnumFacing.UP ? 1f : face == EnumFacing.DOWN ? .5f
                    : face.func_176740_k() == EnumFacing.Axis.X ? .6f : .8f;
            // Shade scales each tint channel; a white tint on an X side gives 255 * 0.6 = 153 per
            // channel, with alpha fixed at 255.
            int red = (int) (((tint >> 16) & 0xff) * shade), green = (int) (((tint >> 8) & 0xff) * shade),
                    blue = (int) ((tint & 0xff) * shade);
            int sky = light >> 16 & 0xFFFF, block = light & 0xFFFF;
            float nx = face.func_82601_c(), ny = face.func_96559_d(), nz = face.func_82599_e();
            // Each emitted corner becomes one vertex with position, shaded colour, sprite
            // coordinates, light and the face normal.
            RampFaceTexture.emit(box, face.func_176745_a(), aspect, startV, endV, uShift, vShift, -1,
                    (x, y, z, u, v) -> buffer.func_181662_b(x, y, z).func_181669_b(red, green, blue, 255)
                            .func_187315_a(sprite.func_94214_a(u * spanU), sprite.func_94207_b(v * spanV))
                            .func_187314_a(sky, block).func_181663_c(nx, ny, nz).func_181675_d());
        }
    }
}

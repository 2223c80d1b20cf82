/*
 * Renders a programmable trapdoor leaf from animated per-tile corners. The renderer samples a
 * DoorAnimation, kept per world and position, to get the open fraction. It then asks the tile for
 * the moving corners of each piece at that fraction. Artwork coordinates come from the closed pose
 * and the bounding cells of the tile's group. Each piece is drawn either as a bordered frame mesh
 * or as artwork faces plus metal edges, all through vertex, which writes elements in the order the
 * buffer's format declares.
 */
package com.evmevel.client;

import com.evmevel.animation.DoorAnimation;
import com.evmevel.animation.VisualClock;
import com.evmevel.render.TrapdoorArtworkCoordinates;
import com.evmevel.render.TrapdoorLeafPose;
import com.evmevel.render.TrapdoorRigidEdges;
import com.evmevel.render.TrapdoorSurfaceLayout;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/**
 * Draws a programmable trapdoor leaf straight from its animated corners: the artwork faces laid
 * out from the closed pose over the whole group, framed choices with their border strips, and the
 * rigid metal edges. The same rules as the port's NativeTrapdoorRenderer.
 */
public class TEProgrammableTrapdoor extends TileEntitySpecialRenderer<TileEntityProgrammableTrapdoor> {
    static final String EDGE = "evmevel:blocks/programmable_glass/metal_side";
    /**
     * One clock shared by all trapdoor draws, sampled with the paused flag so animations follow
     * the game's pause state.
     */
    private static final VisualClock CLOCK = new VisualClock();
    /**
     * Weak keys let a world's animations go once the world is collected; each world's map is
     * access-ordered for least-recently-used eviction.
     */
    private static final Map<Object, LinkedHashMap<BlockPos, DoorAnimation>> ANIMATIONS = new WeakHashMap<>();
    /**
     * Per-thread scratch of three 8-corner arrays (closed corners, artwork coordinates, frame
     * workspace), overwritten for every piece and draw.
     */
    private static final ThreadLocal<double[][][]> SCRATCH = ThreadLocal.withInitial(() -> new double[3][8][3]);

    @Override
    public void func_192841_a(TileEntityProgrammableTrapdoor tile, double x, double y, double z, float partialTicks,
            int destroyStage, float alpha) {
        if (tile.func_145831_w() == null) return;
        IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
        // A tile whose block is no longer a trapdoor draws nothing, since the facing lookup below
        // needs the trapdoor's FACING property.
        if (!(state.func_177230_c() instanceof BlockTrapDoor)) return;
        Minecraft mc = Minecraft.func_71410_x();
        // The fraction comes from the animation rather than the raw open flag, so the leaf moves
        // over nine ticks.
        double fraction = pose(tile.func_145831_w(), tile.func_174877_v(), tile.isOpen(),
                CLOCK.sample(System.nanoTime(), mc != null && mc.func_147113_T()));
        int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
        func_147499_a(TextureMap.field_110575_b);
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(x, y, z);
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        // Quads in the block surface format; vertex adapts to its element order.
        buffer.func_181668_a(7, BlockSurfaceFormat.get());
        drawConfiguredLeaf(buffer, sprite(ScreenHousingTextures.fullTexture(tile.getHousingTexture())), tile, state,
                fraction, light);
        Tessellator.func_178181_a().func_78381_a();
        GlStateManager.func_179121_F();
    }

    /** The visual open fraction: nine ticks each way, started from wherever the leaf was. */
    static double pose(Object world, BlockPos pos, boolean open, double time) {
        // Eviction below relies on access order: get refreshes recency, so the first key is the
        // least recently used.
        LinkedHashMap<BlockPos, DoorAnimation> map = ANIMATIONS.computeIfAbsent(world,
                ignored -> new LinkedHashMap<>(32, .75f, true));
        DoorAnimation animation = map.get(pos);
        if (animation == null) {
            animation = new DoorAnimation(9);
            // Stored under an immutable copy, so a mutable position passed in can't change the key
            // afterwards.
            map.put(pos.func_185334_h(), animation);
            // Keeps at most 1024 animations per world.
            if (map.size() > 1024) map.remove(map.keySet().iterator().next());
        }
        return animation.sample(open, time);
    }

    static TextureAtlasSprite sprite(String name) {
        Minecraft mc = Minecraft.func_71410_x();
        // Null when the client or its block atlas is not available.
        return mc == null || mc.func_147117_R() == null ? null : mc.func_147117_R().func_110572_b(name);
    }

    /** Artwork coordinates (u, v, w per corner) of the leaf's first piece, laid out over its group. */
    public static double[][] materialCoordinates(TileEntityProgrammableTrapdoor tile, IBlockState state) {
        double[][] uv = new double[8][3];
        // The closed corners go into a throwaway array; only the coordinates are returned.
        materialCoordinates(tile, state, tile.group(), new double[8][3], uv, 0);
        return uv;
    }

    /**
     * Writes the closed corners of the given piece and their artwork coordinates, with the artwork
     * spanning the group's cells; true when the artwork repeats per leaf instead of stretching.
     */
    public static boolean materialCoordinates(TileEntityProgrammableTrapdoor tile, IBlockState state,
            List<TileEntityProgrammableTrapdoor> group, double[][] closed, double[][] uv, int piece) {
        TrapdoorLeafPose pose = tile.pose(state);
        // Split leaves have two pieces, so the index is clamped to 0 or 1.
        if (pose.splitCenter) pose = pose.piece(Math.max(0, Math.min(1, piece)));
        pose.write(0, true, closed);
        EnumFacing facing = state.func_177229_b(BlockTrapDoor.field_176284_a);
        // Tall leaves lay the artwork over world Y; flat leaves and a diagonal leaf at position 2
        // use the horizontal plane.
        boolean tall = pose.diagonal && pose.position != 2;
        // Wide means U follows world X, otherwise world Z; diagonal leaves swap which facing axis
        // counts as wide.
        boolean wide = facing.func_176740_k() == (pose.diagonal ? EnumFacing.Axis.Z : EnumFacing.Axis.X);
        BlockPos at = tile.func_174877_v();
        // The tile's own cell is the origin, so group members get cell offsets relative to it.
        int ox = wide ? at.func_177958_n() : at.func_177952_p();
        int oy = tall ? at.func_177956_o() : wide ? at.func_177952_p() : at.func_177958_n();
        // Bounds start at this tile's cell, so a null or empty group gives the single cell 0..1.
        double minU = 0, minV = 0, maxU = 1, maxV = 1;
        if (group != null) for (TileEntityProgrammableTrapdoor member : group) {
            BlockPos p = member.func_174877_v();
            // Members at U offsets 0, 1 and -1 give minU -1 and maxU 2, so the artwork spans three
            // cells.
            double u = (wide ? p.func_177958_n() : p.func_177952_p()) - ox;
            double v = (tall ? p.func_177956_o() : wide ? p.func_177952_p() : p.func_177958_n()) - oy;
            minU = Math.min(minU, u);
            minV = Math.min(minV, v);
            maxU = Math.max(maxU, u + 1);
            maxV = Math.max(maxV, v + 1);
        }
        if (tile.isCover()) {
            // A cover uses one cell shifted along the facing by 1 plus the overhang, or 1 minus it
            // when sliding. Facing +X, wide, overhang 0.25 and not sliding gives U from 1.25 to
            // 2.25.
            double inset = (tile.isSliding() ? -1 : 1) * pose.overhang;
            minU = (wide ? facing.func_82601_c() : facing.func_82599_e()) * (1 + inset);
            minV = (wide ? facing.func_82599_e() : facing.func_82601_c()) * (1 + inset);
            maxU = minU + 1;
            maxV = minV + 1;
        }
        int choice = tile.getHousingTexture();
        // Odd quarter turns put the width along X for flat leaves; diagonal leaves invert this.
        boolean widthX = pose.diagonal ? (pose.turns & 1) == 0 : (pose.turns & 1) != 0;
        return TrapdoorArtworkCoordinates.write(closed, uv, widthX, tall, pose.diagonal, pose.position, ox, oy,
                minU, minV, maxU, maxV, tile.getTextureLayout(), tile.isTileTexture(), door(choice),
                aspect(sprite(ScreenHousingTextures.fullTexture(choice))));
    }

    static boolean door(int choice) {
        // Only custom materials that are doors have separate upper and lower sprites.
        return CustomBlockMaterials.isCustom(choice) && CustomBlockTextures.isDoor(choice);
    }

    private static double aspect(TextureAtlasSprite sprite) {
        // Width over height, or 1 for a missing sprite or zero height.
        return sprite == null || sprite.func_94216_b() <= 0 ? 1.0 : (double) sprite.func_94211_a() / sprite.func_94216_b();
    }

    static boolean framed(int choice) {
        // Only built-in, valid appearances with a border are framed; custom materials and negative
        // choices never take the frame path.
        return choice >= 0 && !CustomBlockMaterials.isCustom(choice) && FrameAppearance.valid(choice)
                && FrameAppearance.border(choice);
    }

    /** Draws every piece of the leaf at the given opening fraction with the given artwork sprite. */
    public static void drawConfiguredLeaf(BufferBuilder buffer, TextureAtlasSprite sprite,
            TileEntityProgrammableTrapdoor tile, IBlockState state, double fraction, int light) {
        TrapdoorLeafPose leaf = tile.pose(state);
        int choice = tile.getHousingTexture();
        boolean custom = door(choice);
        // Door finishes use separate sprites for the two halves; other choices use the given
        // sprite for both.
        TextureAtlasSprite upper = custom ? CustomBlockTextures.sprite(choice, true) : sprite;
        TextureAtlasSprite lower = custom ? CustomBlockTextures.sprite(choice, false) : sprite;
        TextureAtlasSprite edge = sprite(EDGE);
        double[][][] s = SCRATCH.get();
        List<TileEntityProgrammableTrapdoor> group = tile.group();
        // The moving corners are the tile's own, so the drawn leaf is the leaf that collides.
        List<double[][]> pieces = tile.pieces(state, fraction);
        for (int piece = 0; piece < pieces.size(); piece++) {
            TrapdoorLeafPose pose = leaf.splitCenter ? leaf.piece(piece) : leaf;
            // Recomputed per piece because each split piece has its own closed corners; s[0] and
            // s[1] are overwritten each time.
            boolean tiled = materialCoordinates(tile, state, group, s[0], s[1], piece);
            boolean tall = pose.diagonal && pose.position != 2;
            // Tall leaves start at face 2 instead of 0; the artwork faces drawn are first and
            // first+1.
            int first = tall ? 2 : 0;
            double[][] moving = pieces.get(piece);
            if (framed(choice)) {
                // Framed choices are drawn by TrapdoorFrameMesh with .125 for diagonal leaves and
                // .1875 otherwise, and they skip the surface and edge passes below.
                TrapdoorFrameMesh.draw(buffer, sprite, edge, moving, s[1], s[2], light, choice, first, tiled,
                        pose.diagonal ? .125 : .1875, -1);
                continue;
            }
            // The half flag on each vertex picks the lower or upper door sprite.
            TrapdoorSurfaceLayout.build(s[1], first, first + 2, tiled,
                    tiled && custom && tile.getTextureLayout() != 2, custom)
                    .emit(moving, (x, y, z, u, v, half, nx, ny, nz) ->
                            vertex(buffer, half ? lower : upper, x, y, z, u, v, light, nx, ny, nz));
            // Metal edges always use the edge sprite with the same light as the faces.
            TrapdoorRigidEdges.emit(moving, pose.diagonal, tall,
                    (x, y, z, u, v, half, nx, ny, nz) -> vertex(buffer, edge, x, y, z, u, v, light, nx, ny, nz));
        }
    }

    /** Draws faces first (inclusive) to end (exclusive) of a box from its corners and per-corner coordinates. */
    public static void drawMesh(BufferBuilder buffer, TextureAtlasSprite sprite, double[][] corners, double[][] uv,
            int light, int first, int end) {
        // No tiling, custom layout or door halves, so one sprite covers every face in the range.
        TrapdoorSurfaceLayout.build(uv, first, end, false, false, false).emit(corners,
                (x, y, z, u, v, half, nx, ny, nz) -> vertex(buffer, sprite, x, y, z, u, v, light, nx, ny, nz));
    }

    /** As drawMesh, with the halves of a door finish on the lower and upper faces of each pair. */
    public static void drawMaterialMesh(BufferBuilder buffer, TextureAtlasSprite sprite, double[][] corners,
            double[][] uv, int light, int choice, int first, int end) {
        boolean custom = door(choice);
        TextureAtlasSprite upper = custom ? CustomBlockTextures.sprite(choice, true) : sprite;
        TextureAtlasSprite lower = custom ? CustomBlockTextures.sprite(choice, false) : sprite;
        // Unlike drawConfiguredLeaf this never tiles; only the door flag is forwarded.
        TrapdoorSurfaceLayout.build(uv, first, end, false, false, custom).emit(corners,
                (x, y, z, u, v, half, nx, ny, nz) ->
                        vertex(buffer, half ? lower : upper, x, y, z, u, v, light, nx, ny, nz));
    }

    /** Writes one vertex in the buffer's own element order; unit u and v land inside the sprite. */
    static void vertex(BufferBuilder buffer, TextureAtlasSprite sprite, double x, double y, double z, double u,
            double v, int light, float nx, float ny, float nz) {
        // Unit u maps linearly between the sprite's min and max U, so u 0.5 lands midway across
        // the sprite.
        double su = sprite.func_94209_e() + (sprite.func_94212_f() - sprite.func_94209_e()) * u;
        double sv = sprite.func_94206_g() + (sprite.func_94210_h() - sprite.func_94206_g()) * v;
        VertexFormat format = buffer.func_178973_g();
        // With no format available, elements are written in the fixed order position, colour,
        // texture, light, normal.
        if (format == null) {
            buffer.func_181662_b(x, y, z).func_181666_a(1F, 1F, 1F, 1F).func_187315_a(su, sv)
                    .func_187314_a(light >> 16 & 65535, light & 65535).func_181663_c(nx, ny, nz);
            buffer.func_181675_d();
            return;
        }
        // Otherwise elements are written in the format's own order; the colour is always opaque
        // white, so this path adds no tint or shading.
        for (int i = 0; i < format.func_177345_h(); i++) {
            VertexFormatElement element = format.func_177348_c(i);
            switch (element.func_177375_c()) {
                case POSITION: buffer.func_181662_b(x, y, z); break;
                case COLOR: buffer.func_181669_b(255, 255, 255, 255); break;
                case NORMAL: buffer.func_181663_c(nx, ny, nz); break;
                case UV:
                    // UV index 0 is the texture coordinate; any other UV index gets the packed
                    // light split into sky (high 16 bits) and block (low 16).
                    if (element.func_177369_e() == 0) buffer.func_187315_a(su, sv);
                    else buffer.func_187314_a(light >> 16 & 65535, light & 65535);
                    break;
                // Elements of any other usage get nothing written here.
                default: break;
            }
        }
        buffer.func_181675_d();
    }
}

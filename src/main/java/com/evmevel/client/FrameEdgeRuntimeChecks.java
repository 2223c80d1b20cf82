/*
 * Runs client-side self-checks on directional frame-edge texturing and stops at the first failed
 * expectation, because require throws IllegalStateException. run begins with image-only checks of
 * edge crops and border measurement. It then builds meshes from fresh tile entities and compares
 * the raw vertex arrays, which it reads reflectively from StaticSurfaceMesh. Finally it places
 * real fixture items on the integrated server and copies them into display structures. It renders
 * each structure through its tile renderer into an offscreen framebuffer, saves PNGs and counts
 * the pixels that differ from the clear colour. place changes the player and a fixed world box,
 * and restores the player and the box in finally.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.surface.WindowOutline;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.util.glu.GLU;

/**
 * Runtime checks for directional frame edge textures: authored edge crops,
 * emitted door and glass UVs, and framebuffer captures of placed frames from
 * player-facing angles.
 */
public final class FrameEdgeRuntimeChecks {
    /**
     * Single assertion used by every check; the failure message is prefixed so any thrown state
     * can be traced back to these frame-edge checks.
     */
    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException("frame edges: " + why);
        }
    }

    private FrameEdgeRuntimeChecks() {
    }

    /**
     * Order matters only for diagnosis: the synthetic image and mesh checks need no world changes,
     * so they fail first, before place edits the server world and the capture loop writes PNGs
     * into output.
     */
    public static void run(final Minecraft mc, final File output) throws Exception {
        crops();
        paddedBorders();
        joinedGlassBorders(mc);
        doorUvs();
        glassFrameUvs();
        independentSides(mc);
        diagonalFrameCache(mc);
        // Counts frame-category textures times their four edges. For example, three "Frame"
        // entries give choices = 12 in the summary line.
        int choices = 0;
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
            if (!"Frame".equals(ScreenHousingTextures.category(i))) {
                continue;
            }
            FrameAppearance appearance = new FrameAppearance();
            appearance.interior = i;
            // The base sprite is looked up in the texture atlas by the path that FrameAppearance
            // reports for this interior choice. Each of its four edges is then derived by
            // FrameEdgeTextures.edge.
            TextureAtlasSprite base = mc.func_147117_R()
                    .func_110572_b(appearance.interior(""));
            for (int edge = 0; edge < 4; edge++) {
                TextureAtlasSprite strip = FrameEdgeTextures.edge(base, edge);
                // The strip's two dimensions must be equal. The limit is 64 when
                // FrameAppearance.border(i) holds and 128 otherwise, so a full-resolution crop
                // fails.
                require(strip.func_94211_a() == strip.func_94216_b()
                        && strip.func_94211_a() <= (FrameAppearance.border(i)
                        ? 64 : 128), "native strip or whole opaque material size");
                // Pixels are ARGB ints, so the shift leaves only the alpha byte. Every pixel of
                // the first frame's first level must be fully opaque. For example, 0x80ffffff
                // gives 128 and fails, so a strip that reaches into a hollow centre is caught.
                for (int pixel : strip.func_147965_a(0)[0]) {
                    require(pixel >>> 24 == 255, "transparent center sampled by physical frame: "
                            + strip.func_94215_i());
                }
                choices++;
            }
        }
        // The lambda is handed to the integrated server and get() blocks until it returns, so the
        // world edits in place happen on the server side while this client thread waits. The
        // acting player is looked up by this client player's UUID.
        final List<Scene> scenes = mc.func_71401_C().func_175586_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            return place(
                    world,
                    mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au()));
        }).get();
        int captures = 0;
        for (Scene scene : scenes) {
            // Each scene is wrapped in a VehicleWorld over the client world. Tile renderers and
            // the inner-wall probe read state and tiles from this view rather than from the real
            // world.
            VehicleWorld view = new VehicleWorld(mc.field_71441_e, scene.structure);
            try {
                // Turntable angles in degrees about the vertical axis: head-on, oblique, and
                // nearly edge-on.
                for (int angle : new int[] {0, 55, 88}) {
                    BufferedImage image = capture(mc, view, scene.structure, angle);
                    ImageIO.write(image, "png",
                            new File(output, "shot_frame_edges_" + scene.name + "_" + angle + ".png"));
                    // The mask drops alpha. A pixel counts as painted when its RGB differs from
                    // 0x203040, the clear colour set in capture (0.1254902 × 255 = 32 = 0x20, and
                    // likewise 0x30 and 0x40).
                    int painted = 0;
                    for (int y = 0; y < image.getHeight(); y++) {
                        for (int x = 0; x < image.getWidth(); x++) {
                            if ((image.getRGB(x, y) & 0xffffff) != 0x203040) {
                                painted++;
                            }
                        }
                    }
                    // More than 60 of the 512 × 512 = 262,144 pixels must differ from the
                    // background. This threshold only proves the renderer emitted something
                    // visible, not how much.
                    require(painted > 60,
                            "actual tile renderer emitted no frame at player angle: "
                                    + scene.name + " " + angle);
                    captures++;
                    // Door scenes get only the wide shot; every other scene also gets an
                    // orthographic closeup. captures counts both, so a non-door scene adds 6 over
                    // the three angles and a door scene adds 3.
                    if (!scene.name.contains("door")) {
                        BufferedImage close = capture(mc, view, scene.structure, angle, true);
                        ImageIO.write(close, "png", new File(output,
                                "shot_frame_edges_" + scene.name + "_closeup_" + angle
                                        + ".png"));
                        // The straight-wall probe only inspects TileEntityProgrammableGlass tiles.
                        // It is therefore limited to the three programmable_glass scenes and to
                        // the 55-degree closeup.
                        if (angle == 55 && (scene.name.equals("glass")
                                || scene.name.equals("cyan_glass")
                                || scene.name.equals("opaque_glass"))) {
                            straightInnerWalls(close, view, scene.structure, angle,
                                    scene.name);
                        }
                        captures++;
                    }
                }
            } finally {
                // Groups attached to this view are unloaded even when a require fails mid-scene,
                // so a later scene's view does not find them.
                TEAnimatedScreenSelector.unloadGroups(view);
            }
        }
        // Reached only when every earlier require passed. The two counters show how many edge
        // strips and captures were exercised.
        System.out.println("[evmevel][reprolab] frame-edges PASS opaque-native64-strips="
                + choices + " authored-four-edge-colors real-item-door-placement"
                + " single-paired-large saved-geometry glass-wall-porthole"
                + " player-angle-captures=" + captures);
    }

    /**
     * Changing Exterior must change the UVs of some emitted faces, keep the
     * other faces unchanged, and never move geometry.
     */
    private static void independentSides(final Minecraft mc) throws Exception {
        // The two indices must differ in artwork. before and after below differ only in exterior,
        // so a UV change can come only from the Exterior choice.
        final int inner = ScreenHousingTextures.screenIndex(
                "frames/frames-door-window/lights-cyan-1");
        final int outer = ScreenHousingTextures.screenIndex(
                "frames/frames-door-window/gunmetal-1");
        // vertices is private, so reflection is needed. The code reads it as 8 floats per vertex
        // and 32 per quad. Fields 0–2 are compared as position, 3–4 as UV, and 5–7 are treated as
        // a normal.
        final java.lang.reflect.Field vertices = StaticSurfaceMesh.class.getDeclaredField("vertices");
        vertices.setAccessible(true);

        // Join is disabled so the flat-glass mesh is a lone 1 × 1 layout. An exterior of -1 is the
        // baseline whose faces must partly stay unchanged once exterior is set.
        TileEntityProgrammableGlass glass = new TileEntityProgrammableGlass();
        glass.setJoin(false);
        glass.frameAppearance.interior = inner;
        glass.frameAppearance.exterior = -1;
        StaticSurfaceMesh before = GlassFrameMesh.get(glass,
                new GlassSurfaceGroups.Layout(0, 0, 1, 1));
        glass.frameAppearance.exterior = outer;
        StaticSurfaceMesh after = GlassFrameMesh.get(glass,
                new GlassSurfaceGroups.Layout(0, 0, 1, 1));
        independentUvs((float[]) vertices.get(before), (float[]) vertices.get(after),
                "flat glass");

        int variants = 0;
        // Walks every registered block and keeps only programmable walls that are porthole-shaped
        // or diagonal glass. Other wall shapes are skipped.
        for (Block block : Block.field_149771_c) {
            if (!(block instanceof BlockProgrammableWall)) {
                continue;
            }
            BlockProgrammableWall wall = (BlockProgrammableWall) block;
            if (!wall.isPortholeShape()
                    && !(block instanceof BlockProgrammableDiagonalGlass)) {
                continue;
            }
            // Metadata 0–7 is decoded into states, so each facing and flag variant available
            // through meta gets its own before/after comparison.
            for (int meta = 0; meta < 8; meta++) {
                IBlockState state = block.func_176203_a(meta);
                // The tile is created with a null world only to be configured and serialised. The
                // view below rebuilds its own tile from that NBT, so the mesh is built from the
                // carried copy, as a vehicle would see it.
                TileEntityAnimatedScreenSelector source =
                        (TileEntityAnimatedScreenSelector) block.createTileEntity(
                                null, state);
                source.frameAppearance.interior = inner;
                source.frameAppearance.exterior = -1;
                source.setGlassAppearance(1, true);
                VehicleStructure structure = VehicleStructure.display(
                        Collections.singletonList(new VehicleStructure.Cell(
                                BlockPos.field_177992_a, state,
                                source.func_189515_b(new NBTTagCompound()))));
                VehicleWorld view = new VehicleWorld(mc.field_71441_e, structure);
                // Fetches the tile that the view reconstructed at the origin. From here on all
                // appearance changes are made on this copy, not on source.
                TileEntityAnimatedScreenSelector tile =
                        (TileEntityAnimatedScreenSelector) view.func_175625_s(
                                BlockPos.field_177992_a);
                try {
                    TextureAtlasSprite pane = TEAnimatedScreenSelector.wallSprite(tile);
                    TextureAtlasSprite metal = mc.func_147117_R().func_110572_b(
                            tile.frameAppearance.interior(
                                    "evmevel:blocks/programmable_glass/metal_side"));
                    // Porthole walls need a WindowOutline slice for the origin cell, taken along
                    // the side rotated from FACING with UP as the vertical. Diagonal glass takes
                    // the frame-only path, which uses no slice or metal sprite.
                    WindowOutline.Slice slice = wall.isPortholeShape()
                            ? TEAnimatedScreenSelector.portholeGroup(tile, state)
                                    .slice(BlockPos.field_177992_a,
                                            ((EnumFacing) state.func_177229_b(
                                                    BlockProgrammableWall.FACING))
                                                    .func_176746_e(), EnumFacing.UP)
                            : null;
                    // before is rebuilt for each variant. The value computed for flat glass is
                    // overwritten here.
                    before = block instanceof BlockProgrammableDiagonalGlass
                            ? DiagonalWallMeshCache.frame(tile, state, pane)
                            : DiagonalWallMeshCache.get(tile, state, pane, metal, slice);
                    if (wall.isPortholeShape()) {
                        // Legacy Front must not change the porthole Main artwork.
                        tile.frameAppearance.front = outer;
                        // Setting the legacy front must leave the porthole mesh bit-identical.
                        // This is compared as whole float arrays, not just as UVs.
                        StaticSurfaceMesh obsoleteFront = DiagonalWallMeshCache.get(
                                tile, state, pane, metal, slice);
                        require(Arrays.equals(
                                (float[]) vertices.get(before),
                                (float[]) vertices.get(obsoleteFront)),
                                "legacy Front overrides porthole Main artwork: "
                                        + block.getRegistryName());
                        // front is reset before the light check so only the interior and front
                        // values set below are in play. getLightValue is read with interior -1 and
                        // front -1, then with interior -1 and front set to inner, and the two must
                        // match.
                        tile.frameAppearance.front = -1;
                        // The visual proof is geometry; also prove an invisible
                        // legacy finish override does not change carried light.
                        tile.frameAppearance.interior = -1;
                        int originalLight = block.getLightValue(
                                state, view, BlockPos.field_177992_a);
                        tile.frameAppearance.front = inner;
                        require(block.getLightValue(state,
                                        view, BlockPos.field_177992_a)
                                        == originalLight,
                                "obsolete porthole Front emits invisible light");
                        // interior and front are restored to the values before was built with.
                        // Otherwise the after mesh would differ from before for reasons other than
                        // Exterior.
                        tile.frameAppearance.interior = inner;
                        tile.frameAppearance.front = -1;
                    }
                    tile.frameAppearance.exterior = outer;
                    after = block instanceof BlockProgrammableDiagonalGlass
                            ? DiagonalWallMeshCache.frame(tile, state, pane)
                            : DiagonalWallMeshCache.get(tile, state, pane, metal, slice);
                    independentUvs((float[]) vertices.get(before), (float[]) vertices.get(after),
                            block.getRegistryName() + " metadata=" + meta);
                    variants++;
                } finally {
                    // The cache is cleared over a box around the origin so the next metadata or
                    // block, built at the same position, cannot receive this variant's cached
                    // mesh.
                    DiagonalWallMeshCache.invalidate(view, -1, -1, -1, 1, 1, 1);
                    TEAnimatedScreenSelector.unloadGroups(view);
                }
            }
        }
        // Guards against a registry with no matching blocks, which would otherwise pass with zero
        // comparisons.
        require(variants > 0, "independent side geometry covers portholes and diagonal glass");
        System.out.println("[evmevel][reprolab] independent-frame-sides PASS flat-glass porthole-diagonal-variants="
                + variants + " exterior-UV-change interior-preserved geometry-unchanged");
    }

    /**
     * Compares two meshes quad by quad, using 32 floats per quad and 8 per vertex. Fields 3 and 4,
     * the UV, may differ; every other field must match exactly, so any moved vertex or changed
     * normal fails at once. At least one quad must have changed UVs and at least one must be
     * untouched. For example, 10 quads with 4 changed pass, while all 10 changed or none changed
     * fail.
     */
    private static void independentUvs(final float[] before, final float[] after,
            final String name) {
        // Equal lengths are required before indexing, because a different quad count already means
        // Exterior changed geometry.
        require(before.length == after.length, "Exterior changed geometry count: " + name);
        int changed = 0;
        int stable = 0;
        for (int q = 0; q < before.length; q += 32) {
            boolean uvChanged = false;
            for (int v = 0; v < 4; v++) {
                for (int field = 0; field < 8; field++) {
                    int at = q + v * 8 + field;
                    if (field == 3 || field == 4) {
                        uvChanged |= before[at] != after[at];
                    } else {
                        require(before[at] == after[at],
                                "Exterior changed position/normal: " + name);
                    }
                }
            }
            if (uvChanged) {
                changed++;
            } else {
                stable++;
            }
        }
        require(changed > 0 && stable > 0,
                "Exterior must change its own emitted faces and retain other faces: "
                        + name);
    }

    private static void diagonalFrameCache(final Minecraft mc) throws Exception {
        Map<Integer, int[]> hashes = new HashMap<>();
        int[] first = null;
        int[] second = null;
        // Looks for two different (front, inner) pairs with the same key front × 31 + inner. For
        // example, (-1, 31) and (0, 0) both give 0, provided both values are valid. putIfAbsent
        // keeps the first pair seen for each key. The labelled break stops at the first collision
        // found.
        search: for (int front = -1; front < ScreenHousingTextures.IDS.length; front++) {
            if (!FrameAppearance.valid(front)) {
                continue;
            }
            for (int inner = -1; inner < ScreenHousingTextures.IDS.length; inner++) {
                if (!FrameAppearance.valid(inner)) {
                    continue;
                }
                int[] old = hashes.putIfAbsent((front * 31) + inner,
                        new int[] {front, inner});
                // A repeated key with the same front would need the same inner, which the inner
                // loop never repeats. So old[0] != front just confirms the pairs are distinct.
                if (old != null && old[0] != front) {
                    first = old;
                    second = new int[] {front, inner};
                    break search;
                }
            }
        }
        // The check needs the catalogue to contain at least one colliding pair. Without one, the
        // cache keying it targets cannot be exercised.
        require(first != null, "catalog supplies colliding frame-key regression");

        // The tile is serialised into a one-cell display structure, and the mesh is built from the
        // copy that the view reconstructs.
        TileEntityAnimatedScreenSelector original = new TileEntityAnimatedScreenSelector();
        original.frameAppearance.front = first[0];
        original.frameAppearance.interior = first[1];
        IBlockState state = ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS.func_176223_P();
        VehicleStructure structure = VehicleStructure.display(
                Collections.singletonList(new VehicleStructure.Cell(
                        BlockPos.field_177992_a, state,
                        original.func_189515_b(new NBTTagCompound()))));
        VehicleWorld view = new VehicleWorld(mc.field_71441_e, structure);
        TileEntityAnimatedScreenSelector tile =
                (TileEntityAnimatedScreenSelector) view.func_175625_s(
                        BlockPos.field_177992_a);
        TextureAtlasSprite glass = mc.func_147117_R().func_110572_b(
                "evmevel:blocks/programmable_glass/metal_side");
        try {
            StaticSurfaceMesh before =
                    DiagonalWallMeshCache.frame(tile, state, glass);
            // The finishes are switched in place on the same tile and position. Only the
            // appearance can tell the cache that the mesh must change.
            tile.frameAppearance.front = second[0];
            tile.frameAppearance.interior = second[1];
            StaticSurfaceMesh after =
                    DiagonalWallMeshCache.frame(tile, state, glass);
            // A colliding pair must yield a new mesh object, and its vertex arrays must differ
            // from the first pair's.
            require(before != null && after != null && before != after,
                    "carried diagonal frame reused colliding finish pair");
            java.lang.reflect.Field vertices =
                    StaticSurfaceMesh.class.getDeclaredField("vertices");
            vertices.setAccessible(true);
            require(!Arrays.equals((float[]) vertices.get(before),
                            (float[]) vertices.get(after)),
                    "changed diagonal frame finishes retained old emitted UVs");
            // Asking again with the unchanged second pair must return the very same object, so the
            // fix for collisions must not disable caching.
            require(after == DiagonalWallMeshCache.frame(tile, state, glass),
                    "unchanged exact finish pair lost cache reuse");
            System.out.println("[evmevel][reprolab] diagonal-frame-cache PASS"
                    + " colliding-finish-pairs carried-view emitted-UV-change exact-pair-reuse");
        } finally {
            // The cache and groups for this view are cleared even if a require throws, so later
            // checks start empty.
            DiagonalWallMeshCache.invalidate(view, -1, -1, -1, 1, 1, 1);
            TEAnimatedScreenSelector.unloadGroups(view);
        }
    }

    /** Shared door model selection must change only UVs on frame quads. */
    private static void doorUvs() {
        // The base door model is chosen from a 2 × 1 configured door's metadata. The selected
        // model starts from that base with front and interior set to two different frame indices.
        Block block = Block.func_149684_b("evmevel:programmable_door");
        TileEntitySpaceDoor tile = new TileEntitySpaceDoor();
        tile.configure(2, 1, true);
        IBakedModel base = DoorRenderModels.get(block, tile.metadata(false, false, 0)).model;
        FrameAppearance appearance = new FrameAppearance();
        appearance.front = ScreenHousingTextures.screenIndex(
                "frames/frames-door-window/gunmetal-1");
        appearance.interior = ScreenHousingTextures.screenIndex(
                "frames/frames-door-window/lights-cyan-1");
        IBakedModel selected = FrameDoorModel.get(base, appearance);
        Set<String> strips = new HashSet<>();
        int checked = 0;
        // A default FrameAppearance must return the base model itself, so default doors keep the
        // exact model object.
        require(FrameDoorModel.get(base, new FrameAppearance()) == base,
                "Original selection preserves exact default model");
        // face -1 stands for the null side, meaning quads not tied to a face; 0–5 cover each
        // EnumFacing.
        for (int face = -1; face < 6; face++) {
            EnumFacing side = face < 0 ? null : EnumFacing.func_82600_a(face);
            List<BakedQuad> before = base.func_188616_a(null, side, 0L);
            List<BakedQuad> after = selected.func_188616_a(null, side, 0L);
            require(before.size() == after.size(),
                    "frame UV selection changed door geometry");
            for (int q = 0; q < before.size(); q++) {
                int[] beforeVertices = before.get(q).func_178209_a();
                int[] afterVertices = after.get(q).func_178209_a();
                require(beforeVertices.length == afterVertices.length,
                        "extended door vertex format lost");
                // Vertex data is packed ints, and the stride is derived from the array length so
                // any extended vertex format is handled. For example, 28 ints give 7 per vertex.
                // Indices 4 and 5 are the UV slots, and every other int must match bit for bit.
                int stride = beforeVertices.length / 4;
                for (int v = 0; v < 4; v++) {
                    for (int field = 0; field < stride; field++) {
                        if (field == 4 || field == 5) {
                            continue;
                        }
                        require(beforeVertices[v * stride + field]
                                        == afterVertices[v * stride + field],
                                "frame selection changed vertex geometry or extended payload");
                    }
                }
                // Only quads whose sprite name contains "/frames/" are frame quads. Their UVs are
                // converted relative to their own sprite and must fall within 0–16, with a 0.001
                // tolerance, so a UV that leaves the cropped edge strip is caught.
                TextureAtlasSprite sprite = after.get(q).func_187508_a();
                if (sprite.func_94215_i().contains("/frames/")) {
                    strips.add(sprite.func_94215_i());
                    for (int v = 0; v < 4; v++) {
                        double u = sprite.func_188537_a(
                                Float.intBitsToFloat(afterVertices[v * stride + 4]));
                        double tv = sprite.func_188536_b(
                                Float.intBitsToFloat(afterVertices[v * stride + 5]));
                        require(u >= -0.001 && u <= 16.001 && tv >= -0.001 && tv <= 16.001,
                                "door edge UV leaves opaque crop");
                    }
                    checked++;
                }
            }
        }
        // At least four different frame sprite names must appear. A door that maps every frame
        // quad to one strip fails even if its UVs stay in range.
        require(checked > 0 && strips.size() >= 4,
                "door does not select distinct authored frame edges");
    }

    /**
     * Opaque front quads keep a square texel scale, and inner rim quads sample
     * all four authored directional edges.
     */
    private static void glassFrameUvs() throws Exception {
        TileEntityProgrammableGlass tile = new TileEntityProgrammableGlass();
        tile.setJoin(false);
        tile.frameAppearance.front = ScreenHousingTextures.screenIndex(
                "frames/frames-door-window/door_interior_dark");
        tile.frameAppearance.interior = ScreenHousingTextures.screenIndex(
                "frames/frames-door-window/lights-cyan-1");
        TextureAtlasSprite front = Minecraft.func_71410_x().func_147117_R()
                .func_110572_b(tile.frameAppearance.front(""));
        TextureAtlasSprite inner = Minecraft.func_71410_x().func_147117_R()
                .func_110572_b(tile.frameAppearance.interior(""));
        // A lone 1 × 1 layout with join off gives the unjoined frame. Front faces are checked
        // against the front sprite and rim faces against the interior sprite's edge strips.
        StaticSurfaceMesh mesh = GlassFrameMesh.get(
                tile, new GlassSurfaceGroups.Layout(0, 0, 1, 1));
        java.lang.reflect.Field field = StaticSurfaceMesh.class
                .getDeclaredField("vertices");
        field.setAccessible(true);
        float[] data = (float[]) field.get(mesh);
        int checked = 0;
        int directions = 0;
        for (int q = 0; q < data.length; q += 32) {
            double[][] points = new double[4][3];
            // The sentinels assume positions in 0–16 units and atlas UVs in 0–1, so the first
            // vertex always replaces them.
            double minX = 16;
            double maxX = 0;
            double minY = 16;
            double maxY = 0;
            double minU = 1;
            double maxU = 0;
            double minV = 1;
            double maxV = 0;
            for (int v = 0; v < 4; v++) {
                int at = q + v * 8;
                points[v] = new double[] {data[at], data[at + 1], data[at + 2]};
                minX = Math.min(minX, data[at]);
                maxX = Math.max(maxX, data[at]);
                minY = Math.min(minY, data[at + 1]);
                maxY = Math.max(maxY, data[at + 1]);
                minU = Math.min(minU, data[at + 3]);
                maxU = Math.max(maxU, data[at + 3]);
                minV = Math.min(minV, data[at + 4]);
                maxV = Math.max(maxV, data[at + 4]);
            }
            // A normal z component above 0.9 in magnitude marks a front or back face. Its UV span,
            // as a fraction of the sprite's span and scaled to 16, must equal its positional span.
            // For example, a U span of a quarter of the sprite gives 4, so the quad must be 4
            // units wide.
            if (Math.abs(data[q + 7]) > 0.9) {
                require(Math.abs((maxU - minU) / (front.func_94212_f() - front.func_94209_e())
                        * 16.0 - (maxX - minX)) < 0.001,
                        "opaque square front stretched across a narrow rail");
                require(Math.abs((maxV - minV) / (front.func_94210_h() - front.func_94206_g())
                        * 16.0 - (maxY - minY)) < 0.001,
                        "opaque square front stretched vertically");
                checked++;
            } else {
                // Rim quads are all the remaining quads. FrameEdgeTextures.edge picks an edge
                // sprite from the quad's corner points, and every UV must lie inside that sprite's
                // bounds (tolerance 0.00001).
                TextureAtlasSprite edge = FrameEdgeTextures.edge(inner, points);
                require(minU >= edge.func_94209_e() - 0.00001
                        && maxU <= edge.func_94212_f() + 0.00001
                        && minV >= edge.func_94206_g() - 0.00001
                        && maxV <= edge.func_94210_h() + 0.00001,
                        "inner rim sampled wrong authored edge");
                // Records which of the four edge indices the chosen sprite equals, as one bit
                // each. A mask of 15 means all four directional edges were used by some rim quad.
                for (int kind = 0; kind < 4; kind++) {
                    if (edge == FrameEdgeTextures.edge(inner, kind)) {
                        directions |= 1 << kind;
                    }
                }
            }
        }
        // Exactly eight front-facing quads and all four edge bits are required. More or fewer
        // fronts, or a missing direction, fails.
        require(checked == 8 && directions == 15,
                "actual emitted frame lacks complete opaque fronts or four directional interiors");
    }

    /**
     * Frame PNGs may contain a transparent apron around the visible housing.
     * Physical source borders must be recoverable before directional crops,
     * rather than stretching the apron.
     */
    private static void paddedBorders() throws Exception {
        // Synthetic 64 × 64 frame with a 2-pixel transparent apron on every side. The opaque bands
        // are columns 2–4 and 59–61, rows 2–4 at the top, and rows 55–61 at the bottom.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 2; y < 62; y++) {
            for (int x = 2; x < 62; x++) {
                if (x < 5 || x >= 59 || y < 5 || y >= 55) {
                    image.setRGB(x, y, 0xff30b8df);
                }
            }
        }
        // Edge 0 is measured from y = 0, so the apron is counted and the top band ends at y = 5.
        // Edge 3 is measured from the bottom, 64 − 55 = 9, so the thicker lower band is not
        // reduced to match the top.
        require(ScreenFrameBorders.extent(image, 0, 64, 64) == 5,
                "outer transparent padding hid a frame");
        require(ScreenFrameBorders.extent(image, 3, 64, 64) == 9,
                "asymmetric bottom thickness was discarded");
        // Each listed frame must emit a positive border on every side.
        for (String source : new String[] {
                "frames/frames-screen-full/frame_lightbars_thin_1254",
                "frames/frames-screen-full/frame_lightbars_1254",
                "frames/frames-screen-full/frame_cyan_rim_1254",
                "frames/frames-screen-full/frame_cyan_rim_thin_1254",
                "frames/frames-screen-full/frame_bolted_thin_1254",
                "frames/frames-company-half-full/ashiro/ashiro_thick_full_1254x1254",
                "frames/frames-company-half-full/ashiro/ashiro_thin_full_1254x1254",
                "frames/frames-company-half-full/seyr/seyr_thick_full_1254x1254",
                "frames/frames-company-half-full/seyr/seyr_thin_full_1254x1254",
                "frames/frames-company-half-full/pinnacle/pinnacle_thin_full_1254x1254"}) {
            // Each fixture must resolve to an index above 0 and report a positive width for every
            // border it returns.
            int choice = ScreenHousingTextures.screenIndex(source);
            require(choice > 0, "reported frame fixture missing: " + source);
            for (double width : ScreenFrameBorders.get(choice)) {
                require(width > 0.0, "reported frame has no emitted border: " + source);
            }
        }
        int pinnacle = ScreenHousingTextures.screenIndex(
                "frames/frames-company-half-full/pinnacle/pinnacle_thin_full_1254x1254");
        double[] widths = ScreenFrameBorders.get(pinnacle);
        // widths[3] is compared with widths[2] for the Pinnacle frame, so this asymmetric artwork
        // must keep its larger value at index 3.
        require(widths[3] > widths[2], "Pinnacle lower crest did not enlarge the content inset");
        for (int edge = 0; edge < 4; edge++) {
            // Sampled at the centre (32, 32), each crop of the padded image must show the band
            // colour. If the transparent apron were stretched, the sample would be transparent
            // instead.
            BufferedImage strip = FrameEdgeTextures.crop(image, edge);
            require((strip.getRGB(32, 32) & 0xffffff) == 0x30b8df,
                    "padded edge crop stretched canvas padding into interior");
        }
        // The Interior side is the visible opaque rail, which must not be
        // sampled as the empty PNG canvas around it.
        FrameAppearance interior = new FrameAppearance();
        interior.interior = pinnacle;
        net.minecraft.client.renderer.texture.TextureAtlasSprite rail =
                Minecraft.func_71410_x().func_147117_R().func_110572_b(
                        interior.interior(""));
        // Each row holds five values, and map rewrites the fifth. Vertices 0 and 1 lie at z = 6
        // and vertices 2 and 3 at z = 10, so the fifth value must become 0, 0, 16, 16 across
        // depth, whatever the input held.
        double[][] porthole = {
                {3, 3, 6, 0, 0},
                {3, 13, 6, 10, 0},
                {3, 13, 10, 10, 4},
                {3, 3, 10, 0, 4}
        };
        FrameEdgeTextures.map(rail, porthole);
        require(porthole[0][4] == 0 && porthole[1][4] == 0
                        && porthole[2][4] == 16 && porthole[3][4] == 16,
                "vertical porthole stretched along its rim instead of across wall depth");
        // Same corners as the porthole case but with different starting fifth values (13, 3, 3,
        // 13). map must still give 0 at z = 6 and 16 at z = 10.
        double[][] side = {
                {3, 3, 6, 0, 13},
                {3, 13, 6, 0, 3},
                {3, 13, 10, 4, 3},
                {3, 3, 10, 4, 13}
        };
        FrameEdgeTextures.map(rail, side);
        require(side[0][4] == 0 && side[1][4] == 0
                        && side[2][4] == 16 && side[3][4] == 16,
                "box side lost its distinct legacy UV orientation");
        TileEntityProgrammableGlass tile = new TileEntityProgrammableGlass();
        tile.setJoin(false);
        tile.frameAppearance.front = pinnacle;
        java.lang.reflect.Field vertices = StaticSurfaceMesh.class
                .getDeclaredField("vertices");
        vertices.setAccessible(true);
        // One-row and two-row layouts of the Pinnacle front must both contain a horizontal face,
        // with normal y above 0.9 in magnitude, at height widths[3] × 16. For example, 0.125 gives
        // y = 2.0, so joining rows cannot shrink the bottom thickness.
        for (int rows : new int[] {1, 2}) {
            float[] data = (float[]) vertices.get(GlassFrameMesh.get(
                    tile, new GlassSurfaceGroups.Layout(0, 0, 1, rows)));
            double bottom = widths[3] * 16.0;
            boolean found = false;
            for (int q = 0; q < data.length; q += 32) {
                found |= Math.abs(data[q + 6]) > 0.9
                        && Math.abs(data[q + 1] - bottom) < 0.0001;
            }
            require(found, "joined glass changed native asymmetric border thickness");
        }
    }

    /**
     * Joined glass keeps the native border thickness, reuses the same authored
     * corner quad at every size, extends the middle edge on tall sides instead
     * of repeating the end corners, and emits no frame inside the pad.
     */
    private static void joinedGlassBorders(final Minecraft mc) throws Exception {
        java.lang.reflect.Field vertices = StaticSurfaceMesh.class.getDeclaredField("vertices");
        vertices.setAccessible(true);
        int choice = ScreenHousingTextures.screenIndex(
                "frames/frames-door-window/lights-cyan-1");
        TileEntityProgrammableGlass tile = new TileEntityProgrammableGlass();
        tile.frameAppearance.front = choice;
        // Border fractions for the chosen frame. The checks below scale them by 16, so indices 0
        // and 3 become the left and bottom positions in block units.
        double[] border = ScreenFrameBorders.get(choice);
        net.minecraft.client.renderer.texture.TextureAtlasSprite sprite =
                Minecraft.func_71410_x().func_147117_R().func_110572_b(tile.frameAppearance.front(""));
        float[] corner = null;
        int checked = 0;
        // Sizes are columns by rows. 3 × 2 and 2 × 3 separate width from height, and 3 × 3 adds a
        // centre cell with no outer edge.
        for (int[] size : new int[][] {
                {1, 1}, {2, 2}, {3, 2}, {2, 3}, {3, 3}
        }) {
            net.minecraft.block.Block block =
                    net.minecraft.block.Block.func_149684_b("evmevel:programmable_glass");
            IBlockState state = block.func_176223_P();
            // Columns run along the side rotated from the panel's facing and rows run upward. The
            // single tile is repositioned and serialised for every cell, so all cells carry the
            // same appearance.
            EnumFacing right = PanelJoins.facing(state).func_176746_e();
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            for (int y = 0; y < size[1]; y++) {
                for (int x = 0; x < size[0]; x++) {
                    BlockPos pos = BlockPos.field_177992_a
                            .func_177967_a(right, x).func_177981_b(y);
                    tile.func_174878_a(pos);
                    cells.add(new VehicleStructure.Cell(
                            pos, state, tile.func_189515_b(new NBTTagCompound())));
                }
            }
            VehicleWorld view = new VehicleWorld(
                    mc.field_71441_e, VehicleStructure.display(cells));
            try {
                TileEntityProgrammableGlass cornerTile =
                        (TileEntityProgrammableGlass) view.func_175625_s(
                                BlockPos.field_177992_a);
                // The layout is read from the origin cell. It must report the full rectangle,
                // which shows the carried cells were recognised as joined.
                GlassSurfaceGroups.Layout layout = GlassSurfaceGroups.frameLayout(cornerTile);
                require(layout.columns == size[0] && layout.rows == size[1],
                        "actual joined glass rectangle: " + size[0] + "x" + size[1]);
                float[] data = (float[]) vertices.get(
                        GlassFrameMesh.get(cornerTile, layout));
                boolean left = false;
                boolean bottom = false;
                // A single row has no tall side to extend, so middle starts true for that case.
                boolean middle = size[1] == 1;
                for (int q = 0; q < data.length; q += 32) {
                    // left needs a face with normal x above 0.9 at x = border[0] × 16. bottom
                    // needs a face with normal y above 0.9 at y = border[3] × 16. Together they
                    // show the native thickness survives joining.
                    left |= data[q + 5] > 0.9
                            && Math.abs(data[q] - border[0] * 16.0) < 0.0001;
                    bottom |= data[q + 6] > 0.9
                            && Math.abs(data[q + 1] - border[3] * 16.0) < 0.0001;
                    // Only quads facing −z at depth 6 are inspected for the corner and middle-edge
                    // cuts.
                    if (data[q + 7] <= -0.9 && Math.abs(data[q + 2] - 6) <= 0.00001) {
                        double minX = 16;
                        double maxX = 0;
                        double minY = 16;
                        double maxY = 0;
                        double minV = 1;
                        double maxV = 0;
                        for (int v = 0; v < 4; v++) {
                            int at = q + v * 8;
                            minX = Math.min(minX, data[at]);
                            maxX = Math.max(maxX, data[at]);
                            minY = Math.min(minY, data[at + 1]);
                            maxY = Math.max(maxY, data[at + 1]);
                            minV = Math.min(minV, data[at + 4]);
                            maxV = Math.max(maxV, data[at + 4]);
                        }
                        // The bottom-left corner quad spans from 0 to the left and bottom border
                        // widths. The first one found is stored, and every later layout must emit
                        // a bit-identical copy, so the corner is never rescaled with the rectangle
                        // size.
                        if (minX == 0 && minY == 0
                                && Math.abs(maxX - border[0] * 16.0) < 0.0001
                                && Math.abs(maxY - border[3] * 16.0) < 0.0001) {
                            float[] actual = Arrays.copyOfRange(data, q, q + 32);
                            if (corner == null) {
                                corner = actual;
                            } else {
                                require(Arrays.equals(corner, actual),
                                        "joined glass enlarged or resampled its authored corner");
                            }
                        }
                        // On tall layouts, the origin cell's left strip runs from the bottom
                        // border up to 16. Its V range must match the sprite positions for
                        // border[2] × 16 and (1 − border[3]) × 16, so the strip samples the same
                        // middle band of the source instead of repeating corner art.
                        if (size[1] > 1 && minX == 0
                                && Math.abs(maxX - border[0] * 16.0) < 0.0001
                                && Math.abs(minY - border[3] * 16.0) < 0.0001
                                && maxY == 16.0) {
                            require(Math.abs(minV - sprite.func_94207_b(border[2] * 16.0)) < 0.00001
                                    && Math.abs(maxV - sprite.func_94207_b(
                                    (1.0 - border[3]) * 16.0)) < 0.00001,
                                    "joined glass repeats end corners instead of extending the middle edge");
                            middle = true;
                        }
                    }
                }
                require(left && bottom && middle,
                        "joined glass native thickness/source cuts: "
                                + size[0] + "x" + size[1]);
                checked++;
                // In a 3 × 3 pad the cell one step right and one step up touches no outer edge, so
                // its mesh must hold zero floats.
                if (size[0] == 3 && size[1] == 3) {
                    // The center of a 3x3 pad must emit no frame.
                    TileEntityProgrammableGlass center =
                            (TileEntityProgrammableGlass) view.func_175625_s(
                                    BlockPos.field_177992_a.func_177972_a(right).func_177984_a());
                    require(((float[]) vertices.get(GlassFrameMesh.get(
                            center, GlassSurfaceGroups.frameLayout(center)))).length == 0,
                            "joined glass emits a frame inside the pad");
                }
            } finally {
                // Groups for this view are unloaded even when a require fails, so the next size
                // builds its layout from scratch.
                GlassSurfaceGroups.unload(view);
            }
        }
        require(corner != null, "authored corner geometry");
        System.out.println("[evmevel][reprolab] joined-glass-borders PASS layouts="
                + checked + " native-thickness preserved-corners middle-edge-extension");
    }

    private static void crops() {
        // Four-pixel bands in distinct colours: top rows are 0, bottom rows 1, left columns 2 and
        // right columns 3. Rows are tested first, so the corners belong to the top and bottom
        // bands, and the centre stays transparent.
        BufferedImage authored = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int[] colors = {0xffed3010, 0xff21d030, 0xff2040ef, 0xffeac020};
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int edge = y < 4 ? 0
                        : y >= 60 ? 1
                        : x < 4 ? 2
                        : x >= 60 ? 3
                        : -1;
                if (edge >= 0) {
                    authored.setRGB(x, y, colors[edge]);
                }
            }
        }
        for (int edge = 0; edge < 4; edge++) {
            BufferedImage strip = FrameEdgeTextures.crop(authored, edge);
            // Edge index n must select the band painted with colours[n], checked at (32, 32).
            // Every pixel of the crop must also be fully opaque, so no part of the transparent
            // centre may end up in a strip.
            require(strip.getRGB(32, 32) == colors[edge],
                    "wrong authored edge selected: " + edge);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    require(strip.getRGB(x, y) >>> 24 == 255,
                            "synthetic hollow center leaked into edge");
                }
            }
        }
    }

    /**
     * Pairs a fixture name with its rebased display structure. The name decides which captures and
     * probes run in run.
     */
    private static final class Scene {
        final String name;
        final VehicleStructure structure;

        Scene(String name, VehicleStructure structure) {
            this.name = name;
            this.structure = structure;
        }
    }

    /**
     * Uses normal inventory placement for every fixture item. Doors place
     * from the ground face, so the saved paired, large, and single doors
     * include their upper members. The saved member snapshots are rebased
     * to build a display structure.
     */
    private static List<Scene> place(final WorldServer world, final net.minecraft.entity.player.EntityPlayerMP actor) {
        List<Scene> result = new ArrayList<>();
        // Fixed work position. The box from (-3, -1, -3) to (5, 5, 3) around it is the only region
        // touched, and the finally block processes the whole box again.
        BlockPos base = new BlockPos(758, 178, 296);
        // Held item, position and yaw are saved here because placement moves the player and
        // changes the main hand. finally puts them back even when a fixture fails.
        ItemStack held = actor.func_184614_ca();
        double px = actor.field_70165_t;
        double py = actor.field_70163_u;
        double pz = actor.field_70161_v;
        float yaw = actor.field_70177_z;
        int frame = ScreenHousingTextures.screenIndex(
                "frames/frames-door-window/gunmetal-1");
        int inner = ScreenHousingTextures.screenIndex(
                "frames/frames-door-window/lights-cyan-1");
        // An index of 0 or below means the artwork was not found, so every later appearance
        // assignment would be meaningless.
        require(frame > 0 && inner > 0, "supplied source artwork");
        try {
            for (String name : new String[] {
                    "single_door", "paired_door", "large_door", "glass", "cyan_glass",
                    "opaque_glass", "diagonal_glass", "wall", "porthole",
                    "diagonal_porthole"}) {
                // The whole box is processed before each fixture, so blocks from the previous
                // fixture cannot be collected into this one.
                for (BlockPos at : BlockPos.func_177980_a(base.func_177982_a(-3, -1, -3),
                        base.func_177982_a(5, 5, 3))) {
                    world.func_175726_f(at);
                    world.func_175698_g(at);
                }
                // A floor row at y −1 gives each placement a support block below base and below
                // base plus one step east.
                for (int x = -3; x <= 5; x++) {
                    for (int z = -2; z <= 2; z++) {
                        world.func_180501_a(base.func_177982_a(x, -1, z),
                                net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
                    }
                }
                boolean door = name.contains("door");
                // The fixture name picks the registry block. The three glass fixtures share
                // programmable_glass, and "porthole" falls through to programmable_porthole_wall.
                // A name that does not resolve stops at the require that follows.
                net.minecraft.block.Block block = net.minecraft.block.Block.func_149684_b(
                        "evmevel:" + (door
                                ? (name.equals("large_door")
                                        ? "large_programmable_door" : "programmable_door")
                                : name.equals("glass") || name.equals("cyan_glass")
                                        || name.equals("opaque_glass") ? "programmable_glass"
                                : name.equals("diagonal_glass")
                                        ? "programmable_diagonal_glass"
                                        : name.equals("diagonal_porthole")
                                        ? "programmable_diagonal_porthole"
                                : name.equals("wall")
                                        ? "programmable_wall" : "programmable_porthole_wall"));
                require(block != null, "registered fixture block");
                // The player is turned to yaw 180 and stood two blocks from base at its centre, so
                // every fixture is placed with the same orientation.
                actor.field_70177_z = 180f;
                actor.func_70107_b(base.func_177958_n() + 0.5, base.func_177956_o(),
                        base.func_177952_p() + 2);
                // paired_door places two doors, at base and one step east. Each placement must
                // report SUCCESS from the item's use on the UP face of the floor block.
                int count = name.equals("paired_door") ? 2 : 1;
                for (int i = 0; i < count; i++) {
                    ItemStack stack = new ItemStack(block, 1);
                    actor.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, stack);
                    BlockPos support = base.func_177965_g(i).func_177977_b();
                    require(stack.func_77973_b().func_180614_a(actor, world, support,
                            net.minecraft.util.EnumHand.MAIN_HAND, EnumFacing.UP,
                            0.5f, 0.5f, 0.5f) == net.minecraft.util.EnumActionResult.SUCCESS,
                            "ordinary inventory placement " + name);
                }
                List<VehicleStructure.Cell> cells = new ArrayList<>();
                int members = 0;
                // Only positions holding the fixture block and a tile entity are collected, which
                // skips the floor and any other blocks.
                for (BlockPos at : BlockPos.func_177980_a(base.func_177982_a(-3, 0, -1),
                        base.func_177982_a(5, 4, 1))) {
                    net.minecraft.tileentity.TileEntity tile = world.func_175625_s(at);
                    if (tile == null || world.func_180495_p(at).func_177230_c() != block) {
                        continue;
                    }
                    if (tile instanceof TileEntitySpaceDoor) {
                        // Doors get the same 2 × 1 configuration as doorUvs, with gunmetal front
                        // and cyan interior.
                        TileEntitySpaceDoor spaceDoor = (TileEntitySpaceDoor) tile;
                        spaceDoor.configure(2, 1, true);
                        spaceDoor.frameAppearance.front = frame;
                        spaceDoor.frameAppearance.interior = inner;
                    } else if (tile instanceof TileEntityProgrammableGlass) {
                        TileEntityProgrammableGlass glass = (TileEntityProgrammableGlass) tile;
                        glass.setAppearance(1, true);
                        // cyan_glass uses the interior artwork as its front and opaque_glass uses
                        // the dark door interior. Every other glass fixture uses gunmetal.
                        glass.frameAppearance.front = name.equals("cyan_glass")
                                ? inner
                                : name.equals("opaque_glass")
                                ? ScreenHousingTextures.screenIndex(
                                "frames/frames-door-window/door_interior_dark")
                                : frame;
                        glass.frameAppearance.interior = inner;
                    } else if (tile instanceof TileEntityAnimatedScreenSelector) {
                        TileEntityAnimatedScreenSelector selector =
                                (TileEntityAnimatedScreenSelector) tile;
                        selector.frameAppearance.interior = inner;
                        // Every selector gets the cyan interior. Only diagonal_glass also gets a
                        // front and a glass appearance; walls and portholes keep their default
                        // front.
                        if (name.equals("diagonal_glass")) {
                            selector.frameAppearance.front = frame;
                            selector.setGlassAppearance(1, true);
                        }
                    }
                    // The saved NBT is shifted by minus base so its stored position matches the
                    // relative cell position used below.
                    NBTTagCompound saved = VehicleTileData.translated(
                            tile.func_189515_b(new NBTTagCompound()),
                            BlockPos.field_177992_a.func_177973_b(base));
                    cells.add(new VehicleStructure.Cell(at.func_177973_b(base),
                            world.func_180495_p(at), saved));
                    members++;
                }
                // Door placement must keep its upper members: 9 for the large door, otherwise two
                // per door, so 2 single and 4 paired. Non-door fixtures are not counted.
                require(!door || members == (name.equals("large_door") ? 9
                                : count * 2),
                        "actual door placement retains all upper/lower members: "
                                + name + " " + members);
                // The minimums start at 0, so only negative coordinates cause a shift. For
                // example, a cell at x −1 gives a shift of (1, 0, 0), while all-positive cells
                // keep their offsets from base.
                int minX = 0;
                int minY = 0;
                int minZ = 0;
                for (VehicleStructure.Cell cell : cells) {
                    minX = Math.min(minX, cell.pos.func_177958_n());
                    minY = Math.min(minY, cell.pos.func_177956_o());
                    minZ = Math.min(minZ, cell.pos.func_177952_p());
                }
                BlockPos shift = new BlockPos(-minX, -minY, -minZ);
                List<VehicleStructure.Cell> rebased = new ArrayList<>();
                for (VehicleStructure.Cell cell : cells) {
                    // Position and stored tile data are shifted together, or the rebuilt tiles
                    // would disagree with their cells.
                    rebased.add(new VehicleStructure.Cell(
                            cell.pos.func_177971_a(shift), cell.state,
                            VehicleTileData.translated(cell.tileData(), shift)));
                }
                result.add(new Scene(name, VehicleStructure.display(rebased)));
            }
        } finally {
            for (BlockPos at : BlockPos.func_177980_a(base.func_177982_a(-3, -1, -3),
                    base.func_177982_a(5, 5, 3))) {
                world.func_175698_g(at);
            }
            actor.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, held);
            actor.field_70177_z = yaw;
            actor.func_70107_b(px, py, pz);
        }
        return result;
    }

    /**
     * Wide perspective shot of the same scene; see the five-argument overload.
     */
    private static BufferedImage capture(final Minecraft mc, final VehicleWorld view,
                                         final VehicleStructure structure, final int angle) {
        return capture(mc, view, structure, angle, false);
    }

    /**
     * Orthographic framing for closeups. It reproduces in Java the rotation that capture applies,
     * a 12-degree tilt followed by the turntable angle, so a world point can be mapped to a pixel
     * in the 512 × 512 image.
     */
    private static final class CloseCamera {
        final double cx;
        final double cy;
        final double cz;
        final double half;
        final double sin;
        final double cos;
        final double tiltSin = Math.sin(Math.toRadians(12.0));
        final double tiltCos = Math.cos(Math.toRadians(12.0));

        /**
         * Centres on the structure bounds and projects all 8 bounding-box corners into the rotated
         * view. half is the largest projected offset plus 25 per cent margin, with a floor of 0.3
         * so a tiny structure is not magnified without limit.
         */
        CloseCamera(final VehicleStructure structure, final int angle) {
            cx = (structure.bounds.field_72340_a + structure.bounds.field_72336_d) / 2.0;
            cy = (structure.bounds.field_72338_b + structure.bounds.field_72337_e) / 2.0;
            cz = (structure.bounds.field_72339_c + structure.bounds.field_72334_f) / 2.0;
            sin = Math.sin(Math.toRadians(angle));
            cos = Math.cos(Math.toRadians(angle));
            double extent = 0;
            for (int i = 0; i < 8; i++) {
                double x = ((i & 1) == 0 ? structure.bounds.field_72340_a
                        : structure.bounds.field_72336_d) - cx;
                double y = ((i & 2) == 0 ? structure.bounds.field_72338_b
                        : structure.bounds.field_72337_e) - cy;
                double z = ((i & 4) == 0 ? structure.bounds.field_72339_c
                        : structure.bounds.field_72334_f) - cz;
                // Horizontal screen coordinate after turning by the angle about the vertical axis.
                extent = Math.max(extent, Math.abs(cos * x + sin * z));
                // Vertical screen coordinate after the 12-degree tilt, which mixes in the depth
                // coordinate −sin·x + cos·z.
                extent = Math.max(extent, Math.abs(
                        tiltCos * y - tiltSin * (-sin * x + cos * z)));
            }
            half = Math.max(0.3, extent * 1.25);
        }

        /**
         * Maps a world point to (column, row). The centre lands on 256 and an offset of half lands
         * 256 pixels away. The row is subtracted because image rows grow downward. For example, a
         * point half/2 to the right gives column 384.
         */
        int[] pixel(double x, double y, double z) {
            x -= cx;
            y -= cy;
            z -= cz;
            return new int[] {
                    (int) Math.round(256 + (cos * x + sin * z) * 256 / half),
                    (int) Math.round(256 - (tiltCos * y - tiltSin * (-sin * x
                            + cos * z)) * 256 / half)
            };
        }
    }

    /** Probes the straight inner glass walls in a closeup; none may show the background. */
    private static void straightInnerWalls(final BufferedImage image, final VehicleWorld view,
                                      final VehicleStructure structure,
                                      final int angle, final String name) {
        CloseCamera camera = new CloseCamera(structure, angle);
        int checked = 0;
        for (net.minecraft.tileentity.TileEntity raw : view.tiles.values()) {
            if (!(raw instanceof TileEntityProgrammableGlass)) {
                continue;
            }
            IBlockState state = view.func_180495_p(raw.func_174877_v());
            // The panel's depth setting moves the wall plane off the block centre. The offset is
            // in sixteenths, so z = 0.5 + offset.
            double offset = PanelDepth.offset(
                    (Integer) state.func_177229_b(BlockGlassWall.DEPTH)) / 16.0;
            // Two walls, at x = 1/16 and 15/16, probed at heights 3/16 through 13/16. That is 2 ×
            // 11 = 22 probes per glass tile.
            for (int side = 0; side < 2; side++) {
                for (int along = 3; along <= 13; along++) {
                    double x = (side == 0 ? 1.0 : 15.0) / 16.0;
                    double y = along / 16.0;
                    double z = 0.5 + offset;
                    // Rotated panels swap their axes: the new x is 1 − z and the new z is the old
                    // x, so the probe follows the turned wall.
                    if ((Boolean) state.func_177229_b(BlockGlassWall.ROTATED)) {
                        double previousX = x;
                        x = 1.0 - z;
                        z = previousX;
                    }
                    int[] pixel = camera.pixel(
                            raw.func_174877_v().func_177958_n() + x,
                            raw.func_174877_v().func_177956_o() + y,
                            raw.func_174877_v().func_177952_p() + z);
                    // A probe that falls outside the framebuffer means the camera framing and the
                    // probe disagree, which is reported before reading a pixel.
                    require(pixel[0] >= 0 && pixel[0] < 512 && pixel[1] >= 0
                                    && pixel[1] < 512,
                            "closeup wall probe outside framebuffer");
                    // Each probe must land on a pixel whose RGB is not the clear colour 0x203040.
                    // A background pixel there shows a slit through the wall.
                    require((image.getRGB(pixel[0], pixel[1]) & 0xffffff)
                                    != 0x203040,
                            "background slit in " + name
                                    + " straight inner wall at "
                                    + Arrays.toString(pixel)
                                    + " side=" + side + " along=" + along);
                    checked++;
                }
            }
        }
        // 22 is one tile's worth of probes, so the check fails when the scene contained no glass
        // tile at all.
        require(checked >= 22, "closeup did not exercise actual glass inner walls");
        System.out.println("[evmevel][reprolab] frame-inner-wall-closeup PASS "
                + name + " opaque-pixel-probes=" + checked);
    }

    /** Shared scene renderer with one player angle and an optional close parallel crop. */
    private static BufferedImage capture(final Minecraft mc, final VehicleWorld view,
                                         final VehicleStructure structure, final int angle,
                                         final boolean closeup) {
        // The buffer is 512 × 512 with depth, which matches the bounds used by CloseCamera.pixel
        // and straightInnerWalls. The current render pass is saved so finally can restore it.
        int size = 512;
        Framebuffer framebuffer = new Framebuffer(size, size, true);
        int oldPass = MinecraftForgeClient.getRenderPass();
        CloseCamera camera = closeup ? new CloseCamera(structure, angle) : null;
        // Projection and modelview are each pushed before being changed, and finally pops both, so
        // the client's camera state survives a failed capture. Closeups use an orthographic box of
        // ±half; the wide shot uses a 45-degree perspective with square aspect. Both use clip
        // planes 0.1 and 40.
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        if (closeup) {
            GlStateManager.func_179130_a(-camera.half, camera.half,
                    -camera.half, camera.half, 0.1, 40.0);
        } else {
            GLU.gluPerspective(45.0f, 1.0f, 0.1f, 40.0f);
        }
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        // TurntableRenderState is opened for the duration of drawing and closed automatically
        // before the finally block restores matrices and the framebuffer.
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            framebuffer.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            // The clear colour is 32/255, 48/255, 64/255, which is 0x203040, the value that run
            // and straightInnerWalls treat as background.
            GlStateManager.func_179082_a(0.1254902f, 0.1882353f, 0.2509804f, 1.0f);
            GlStateManager.func_179086_m(16384 | 256);
            GlStateManager.func_179126_j();
            GlStateManager.func_179143_c(515);
            GlStateManager.func_179129_p();
            GlStateManager.func_179106_n();
            GlStateManager.func_179140_f();
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179092_a(516, 0.01f);
            GlStateManager.func_179131_c(1, 1, 1, 1);
            // Fixed 240/240 lightmap coordinates, so captures do not depend on the world's light
            // at the view's position.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240f, 240f);
            // The scene is pushed 6 units away, tilted 12 degrees, then turned by the angle.
            // CloseCamera uses the same order and angles, so probe pixels line up.
            GlStateManager.func_179109_b(0f, 0f, -6f);
            // Player-like view: slight downward tilt, then the turntable angle.
            GlStateManager.func_179114_b(12f, 1f, 0f, 0f);
            GlStateManager.func_179114_b(angle, 0f, 1f, 0f);
            if (closeup) {
                GlStateManager.func_179137_b(-camera.cx, -camera.cy, -camera.cz);
            } else {
                // The wide shot centres on half the maximum x and y and on z 0.5, which relies on
                // the structure having been rebased to start at 0.
                GlStateManager.func_179137_b(-structure.bounds.field_72336_d / 2.0,
                        -structure.bounds.field_72337_e / 2.0, -0.5);
            }
            // Both passes run, and each tile is drawn only in the passes it accepts. Tiles without
            // a special renderer are skipped. Tile positions are passed as render coordinates, so
            // the modelview transform above places them.
            for (int pass = 0; pass <= 1; pass++) {
                ForgeHooksClient.setRenderPass(pass);
                for (net.minecraft.tileentity.TileEntity tile : view.tiles.values()) {
                    if (tile.shouldRenderInPass(pass)) {
                        TileEntitySpecialRenderer<net.minecraft.tileentity.TileEntity> renderer =
                                TileEntityRendererDispatcher.field_147556_a
                                        .func_147547_b(tile);
                        if (renderer == null) {
                            continue;
                        }
                        renderer.func_192841_a(tile, tile.func_174877_v().func_177958_n(),
                                tile.func_174877_v().func_177956_o(),
                                tile.func_174877_v().func_177952_p(), 0f, -1, 1f);
                    }
                }
            }
            // glFinish waits until all drawing has completed before the framebuffer contents are
            // read into the image.
            org.lwjgl.opengl.GL11.glFinish();
            return ScreenShotHelper.func_186719_a(size, size, framebuffer);
        } finally {
            // Restores the render pass, pops modelview then projection, and leaves modelview
            // selected. It then deletes this framebuffer, rebinds the client's main framebuffer
            // and resets the viewport to the window size, in that order, so normal rendering
            // resumes unchanged.
            ForgeHooksClient.setRenderPass(oldPass);
            GlStateManager.func_179128_n(5888);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            framebuffer.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179083_b(0, 0, mc.field_71443_c, mc.field_71440_d);
        }
    }
}

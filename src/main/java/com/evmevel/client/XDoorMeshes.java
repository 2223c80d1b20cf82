/*
 * Builds door panel meshes for a space door tile and caches them in one shared Guava cache. get
 * picks one of three sources: reactor glazing, company glazing, or the door's baked model with
 * optional face artwork. Each result is split into panels by the tile's split mode, and repeat
 * calls with equal parameters return the same cached array. build turns baked quads into a capture
 * buffer, laying any artwork down first. clear empties the cache.
 */
package com.evmevel.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.blocks.BlockConnectingDetailedDoor;
import com.evmevel.render.DoorPanelSplit;
import com.evmevel.render.LargeDoorJoin;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

/** Shared immutable door meshes: artwork and panel split are built once and cached. */
final class XDoorMeshes {
    /**
     * Weight approximates bytes: 1024 per entry, 32 per vertex in every panel, plus the key
     * model's own size. For example, three panels of 100 vertices keyed by a plain baked model
     * weigh 1024 + 9600 = 10624, against a 4194304 total limit.
     */
    private static final Cache<Key, StaticSurfaceMesh[]> CACHE = CacheBuilder.newBuilder()
            .maximumWeight(4_194_304L)
            .weigher((Key key, StaticSurfaceMesh[] value) -> 1024
                    + Arrays.stream(value).mapToInt(mesh -> mesh.vertexCount() * 32).sum()
                    + (key.model instanceof DoorGlassModel m ? m.memoryBytes()
                    : key.model instanceof StaticSurfaceMesh m ? m.vertexCount() * 32 : 0))
            .build();
    static void clear() { CACHE.invalidateAll(); }

    /**
     * Part 1 carries the face artwork and caps, and part 2 the glass. Other parts use the plain or
     * framed model for their metadata.
     */
    static StaticSurfaceMesh[] get(TileEntitySpaceDoor tile, IBlockState state, boolean right, int part) {
        DoorPanelSplit splitMode = tile.panelSplit();
        // A null split falls back to DIAGONAL, so neither the key nor splitPanels ever receives
        // null.
        if (splitMode == null) splitMode = DoorPanelSplit.DIAGONAL;
        // Reactor artwork always starts from the part 1 metadata model at a fixed 1.5 scale. The
        // result is cached by the glazing mesh's identity rather than by the general key.
        if ((part == 1 || part == 2) && ScreenHousingTextures.reactorArtwork(tile.getFaceTexture())) {
            StaticSurfaceMesh mesh = ReactorDoorGlazing.get(
                    DoorRenderModels.get(state.func_177230_c(), tile.metadata(true, right, 1)).selected(),
                    tile.glassAppearance(), part == 2,
                    ScreenHousingTextures.doorArtworkMirror(tile.getFaceTexture(), right),
                    1.5);
            return splitMesh(mesh, right, part == 1, splitMode);
        }
        // Reached only when the reactor check failed, so company glass never overrides reactor
        // artwork.
        if (part == 2 && tile.hasCompanyGlass()) {
            StaticSurfaceMesh mesh = CompanyDoorGlazing.mesh(
                    DoorRenderModels.get(state.func_177230_c(), tile.metadata(true, right, 1)).selected());
            return splitMesh(mesh, right, false, splitMode);
        }
        DoorRenderModels.Entry entry = DoorRenderModels.get(
                state.func_177230_c(), tile.metadata(true, right, part));
        // -1 means no artwork, and it also stops a sprite lookup later.
        int choice = part == 1 ? tile.getFaceTexture() : -1;
        double scale = tile instanceof TileEntityLargeProgrammableDoor ? 1.5 : 1.0;
        IBakedModel model = part == 2
                ? DoorGlassModel.get(entry.model, tile, scale)
                : FrameDoorModel.applies(tile.frameAppearance, part)
                ? entry.framed(tile.frameAppearance, scale) : entry.model;
        // Artwork is mirrored only on the right leaf of a paired door or on any large door.
        boolean mirror = ScreenHousingTextures.doorArtworkMirror(
                choice, right && (state.func_177229_b(BlockConnectingDetailedDoor.PAIRED) || scale > 1));
        double scaleY = scale;
        // A joined group widens the scales, e.g. a 2-column, 3-row group on a large door gives
        // scale 3.0 and scaleY 4.5.
        if (tile instanceof TileEntityLargeProgrammableDoor large) {
            LargeDoorJoin.Group<?> group = large.joinedGroup();
            scale *= group.columns;
            scaleY *= group.rows;
        }
        // The key is built after group scaling, so different group sizes cache separately.
        Key key = new Key(model, right, choice, tile.getTextureLayout(), scale, scaleY, mirror, part == 1, splitMode);
        StaticSurfaceMesh[] panels = CACHE.getIfPresent(key);
        if (panels != null) return panels;
        // The sprite is fetched only on a cache miss.
        TextureAtlasSprite sprite = choice < 0 ? null
                : Minecraft.func_71410_x().func_147117_R().func_110572_b(ScreenHousingTextures.fullTexture(choice));
        panels = build(model, right, choice, tile.getTextureLayout(), sprite,
                part == 1, scale, scaleY, mirror, splitMode);
        CACHE.put(key, panels);
        return panels;
    }

    private static StaticSurfaceMesh[] splitMesh(StaticSurfaceMesh mesh, boolean right, boolean caps,
                                                 DoorPanelSplit split) {
        // Keyed by the mesh's identity with layout 0, scale 1 on both axes and no mirror, so it
        // cannot collide with the general keys built from a baked model.
        Key key = new Key(mesh, right, -1, 0, 1, false, caps, split);
        StaticSurfaceMesh[] panels = CACHE.getIfPresent(key);
        if (panels == null) CACHE.put(key, panels = mesh.splitPanels(split, right ? 1 : 0, caps));
        return panels;
    }

    static StaticSurfaceMesh[] build(IBakedModel model, boolean right, int choice, boolean tiled,
                                     TextureAtlasSprite sprite, boolean caps) {
        // A public entry point with a boolean layout, unit scale, no mirroring and a diagonal
        // split.
        return build(model, right, choice, tiled ? 1 : 0, sprite, caps, 1, 1, false, DoorPanelSplit.DIAGONAL);
    }

    private static StaticSurfaceMesh[] build(IBakedModel model, boolean right, int choice, int layout,
                                             TextureAtlasSprite sprite, boolean caps, double scale, double scaleY,
                                             boolean mirror, DoorPanelSplit split) {
        // Without a choice, the model's quads are copied unchanged and no artwork is drawn.
        SelectedDoorGeometry selected = choice < 0 ? null : new SelectedDoorGeometry(model);
        StaticSurfaceMesh.Capture capture = StaticSurfaceMesh.capture();
        if (selected != null) {
            double aspect = UnifiedTextureSprites.aspect(sprite);
            // The width and height come from bounds 3−0 and 4−1, scaled. If TextureLayoutMode.fit
            // accepts them with the sprite aspect, SelectedDoorFaceCache emits the face; otherwise
            // DoorFaceTextureMesh draws it with both scales.
            if (TextureLayoutMode.fit(layout,
                    (selected.bounds[3] - selected.bounds[0]) * scale,
                    (selected.bounds[4] - selected.bounds[1]) * scaleY, aspect))
                SelectedDoorFaceCache.emit(capture, selected.bounds, sprite, choice, false, 0);
            else DoorFaceTextureMesh.draw(capture, sprite, selected.bounds, 0, aspect, scale, scaleY);
        }
        if (selected != null && mirror) {
            // Mirror only the artwork captured so far, then continue capturing into a fresh buffer.
            StaticSurfaceMesh mirrored = capture.finish().mirrorX(selected.bounds[0] + selected.bounds[3]);
            capture = StaticSurfaceMesh.capture();
            mirrored.draw(capture, 0, 0);
        }
        // With artwork, the selected geometry replaces the model as the quad source.
        IBakedModel source = selected == null ? model : selected;
        // Side −1 passes a null facing, collecting the unculled quads before the six directional
        // lists. The 42 is a fixed random seed.
        for (int side = -1; side < 6; side++)
            for (BakedQuad quad : source.func_188616_a(null,
                    side < 0 ? null : EnumFacing.func_82600_a(side), 42)) {
                int[] data = quad.func_178209_a();
                // Each quad stores four vertices, so stride is the ints per vertex.
                int stride = data.length / 4;
                for (int v = 0; v < 4; v++) {
                    int offset = v * stride;
                    EnumFacing normal = quad.func_178210_d();
                    // Ints 0–2 are read as position and 4–5 as UV, with colour forced to opaque
                    // white and the normal taken from the quad's face.
                    capture.func_181662_b(Float.intBitsToFloat(data[offset]), Float.intBitsToFloat(data[offset + 1]),
                                    Float.intBitsToFloat(data[offset + 2]))
                            .func_181669_b(255, 255, 255, 255)
                            .func_187315_a(Float.intBitsToFloat(data[offset + 4]),
                                    Float.intBitsToFloat(data[offset + 5]))
                            .func_181663_c(normal.func_82601_c(), normal.func_96559_d(), normal.func_82599_e())
                            .func_181675_d();
                }
            }
        StaticSurfaceMesh full = capture.finish();
        // A right leaf passes 1 to splitPanels and a left leaf 0.
        return full.splitPanels(split, right ? 1 : 0, caps);
    }

    private static final class Key {
        final Object model; final boolean right, mirror, caps; final DoorPanelSplit split; final int choice, layout;
        final double scale, scaleY;
        Key(Object model, boolean right, int choice, int layout, double scale, boolean mirror, boolean caps, DoorPanelSplit split) {
            // scaleY is set equal to scale.
            this(model, right, choice, layout, scale, scale, mirror, caps, split);
        }
        Key(Object model, boolean right, int choice, int layout, double scale, double scaleY,
            boolean mirror, boolean caps, DoorPanelSplit split) {
            this.model = model; this.right = right; this.choice = choice; this.layout = layout;
            this.scale = scale; this.scaleY = scaleY; this.mirror = mirror; this.caps = caps; this.split = split;
        }
        @Override public int hashCode() {
            // scaleY is left out of the hash; equal keys still hash alike because equals compares
            // it too.
            return Objects.hash(System.identityHashCode(model), right, choice, layout, scale, mirror, caps, split);
        }
        @Override public boolean equals(Object other) {
            if (!(other instanceof Key k)) return false;
            // Models match by identity, and scales by exact double equality.
            return model == k.model && right == k.right && choice == k.choice && layout == k.layout &&
                    scale == k.scale && scaleY == k.scaleY && mirror == k.mirror && caps == k.caps && split == k.split;
        }
    }
}

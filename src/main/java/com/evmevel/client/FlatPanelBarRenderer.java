/*
 * Draws the bar piece that PanelJoins.flatBar reports for a programmable glass or screen-wall
 * tile, in either render pass. render builds two Material bundles, one from material for the panel
 * and one from barMaterial for the bar, then clips each bundle's opaque or transparent mesh to a
 * 4-unit slab with part and draws it, adding an end cap from stemCap for the panel bundle. Clipped
 * parts and caps share the PARTS cache, and the captured bar geometry is kept in BARS; both drop
 * their least recently used entry once full. render pushes and sets up GL state before drawing and
 * restores it afterwards.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.surface.WindowOutline;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.client.MinecraftForgeClient;

final class FlatPanelBarRenderer {
    /**
     * Upper bound on PARTS entries; the 257th insert evicts the entry that was least recently read
     * or written.
     */
    private static final int CACHE_LIMIT = 256;

    /**
     * Cache key for one clipped mesh. The source mesh is matched by identity, so two equal but
     * separate meshes get separate entries. The double fields are compared with ==, so a position
     * differing by any fraction makes a new entry.
     */
    private static final class Key {
        final StaticSurfaceMesh source;
        final int turns;
        final int half;
        final double near;
        final double depth;
        final double left;
        final double width;
        final double padding;

        Key(StaticSurfaceMesh source, int turns, int half, double near,
            double depth, double left, double width, double padding) {
            this.source = source;
            this.turns = turns;
            this.half = half;
            this.near = near;
            this.depth = depth;
            this.left = left;
            this.width = width;
            this.padding = padding;
        }

        @Override
        public int hashCode() {
            // Hashes the source's identity hash instead of its own hashCode, to stay consistent
            // with the == test in equals.
            return Objects.hash(System.identityHashCode(source), turns, half,
                near, depth, left, width, padding);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Key)) return false;
            Key k = (Key) other;
            return source == k.source && turns == k.turns && half == k.half
                && near == k.near && depth == k.depth && left == k.left
                && width == k.width && padding == k.padding;
        }
    }

    /**
     * Everything render needs to draw one tile's share of the bar: the opaque and transparent
     * meshes, the panel transform (depth, left, width), the cap sprite and the pane's opacity
     * flags.
     */
    static final class Material {
        /**
         * Defaults to fully opaque and a non-solid pane; both builders overwrite them from
         * GlassMaterials before returning.
         */
        float opacity = 1;
        boolean solidPane;
        final StaticSurfaceMesh opaque;
        final StaticSurfaceMesh transparent;
        final TextureAtlasSprite cap;
        final double depth;
        final double left;
        final double width;

        Material(StaticSurfaceMesh opaque, StaticSurfaceMesh transparent,
            double depth, double left, double width, TextureAtlasSprite cap) {
            this.opaque = opaque;
            this.transparent = transparent;
            this.cap = cap;
            this.depth = depth;
            this.left = left;
            this.width = width;
        }
    }

    /**
     * The third constructor argument true puts the map in access order, so get moves an entry to
     * the end and removeEldestEntry evicts the least recently used one.
     */
    private static final Map<Key, StaticSurfaceMesh> PARTS =
        new LinkedHashMap<Key, StaticSurfaceMesh>(CACHE_LIMIT, 0.75f, true) {
            protected boolean removeEldestEntry(
                Map.Entry<Key, StaticSurfaceMesh> e) {
                return size() > CACHE_LIMIT;
            }
        };

    /**
     * Same as the three-argument form with retained false, so a porthole pane goes through
     * PortholePane.mesh.
     */
    static Material material(TileEntity tile, IBlockState state) {
        return material(tile, state, false);
    }

    /**
     * Returns null for any tile that is neither programmable glass nor an animated screen
     * selector, which makes render skip the bar.
     */
    static Material material(TileEntity tile, IBlockState state,
        boolean retained) {
        if (tile instanceof TileEntityProgrammableGlass) {
            TileEntityProgrammableGlass glass =
                (TileEntityProgrammableGlass) tile;
            TEProgrammableGlass.CornerMeshes m = TEProgrammableGlass.meshes(
                glass, state, PanelJoins.flatCorner(state, tile.func_145831_w(),
                    tile.func_174877_v()));
            // Glass tiles get a frame mesh only when framed, no cap sprite, and the identity
            // transform (depth 0, left 0, width 1).
            Material result = new Material(glass.isFramed() ? m.frame : null,
                glassMesh(glass, state, m.pane), 0, 0, 1, null);
            result.opacity = GlassMaterials.opacity(glass.getMaterial(),
                glass.getTint());
            result.solidPane = GlassMaterials.opaque(glass.getMaterial(),
                glass.getTint());
            return result;
        }
        if (!(tile instanceof TileEntityAnimatedScreenSelector)) return null;
        TileEntityAnimatedScreenSelector wall =
            (TileEntityAnimatedScreenSelector) tile;
        BlockProgrammableWall block =
            (BlockProgrammableWall) state.func_177230_c();
        TextureAtlasSprite face = TEAnimatedScreenSelector.wallSprite(wall);
        // The rim sprite uses the housing texture only for a porthole-shaped block with a side
        // texture index of 0 or more; every other case uses the metal_side sprite. The same choice
        // repeats in barMaterial.
        TextureAtlasSprite rim = Minecraft.func_71410_x()
            .func_147117_R().func_110572_b(
                wall.frameAppearance.interior(block.isPortholeShape()
                    && wall.getSideTexture() >= 0
                    ? ScreenHousingTextures.texture(wall.getSideTexture())
                    : "evmevel:blocks/programmable_glass/metal_side"));
        // Only porthole blocks get a slice; it is taken at the tile's position, with the facing
        // rotated by rotateY and UP as the other axis.
        WindowOutline.Slice slice = block.isPortholeShape()
            ? TEAnimatedScreenSelector.portholeGroup(wall, state).slice(
                tile.func_174877_v(), state.func_177229_b(BlockProgrammableWall.FACING)
                    .func_176746_e(), EnumFacing.UP)
            : null;
        StaticSurfaceMesh opaque =
            DiagonalWallMeshCache.get(wall, state, face, rim, slice);
        // Without a slice there is no glass mesh, so non-porthole walls have a null transparent
        // mesh.
        StaticSurfaceMesh pane = slice == null ? null
            : DiagonalWallMeshCache.glass(wall, state, face, rim, slice);
        BlockProgrammableWall.FlatCorner corner = PanelJoins.flatCorner(state,
            tile.func_145831_w(), tile.func_174877_v());
        // A non-porthole wall at a flat corner sits at depth 0; in every other case the depth
        // comes from the block's DEPTH property through PanelDepth.offset.
        double depth = !block.isPortholeShape() && corner != null
            ? 0 : PanelDepth.offset(state.func_177229_b(
            BlockProgrammableWall.DEPTH));
        if (pane != null) pane = retained
            ? PortholePane.retained(wall, state, pane)
            : PortholePane.mesh(wall, state, pane);
        // For a porthole at a corner, left is corner.left() and width is the corner span in
        // sixteenths; for example left 2 and right 14 give width 12 / 16 = 0.75. Otherwise the
        // panel keeps left 0 and width 1.
        Material result = new Material(opaque, pane, depth,
            block.isPortholeShape() && corner != null ? corner.left() : 0,
            block.isPortholeShape() && corner != null
                ? (corner.right() - corner.left()) / 16.0 : 1, rim);
        result.opacity = GlassMaterials.opacity(wall.getGlassMaterial(),
            wall.getGlassTint());
        result.solidPane = GlassMaterials.opaque(wall.getGlassMaterial(),
            wall.getGlassTint());
        return result;
    }

    private static StaticSurfaceMesh glassMesh(TileEntityProgrammableGlass tile,
        IBlockState state, StaticSurfaceMesh mesh) {
        // A negative material index leaves the pane mesh unmapped.
        if (tile.getMaterial() < 0) return mesh;
        GlassSurfaceGroups.Layout layout = GlassSurfaceGroups.layout(tile);
        // When the flat facing differs from the block's own facing the column index is mirrored;
        // with 3 columns, column 0 becomes 3 - 1 - 0 = 2, so the texture lines up across the
        // turned panel.
        if (PanelJoins.flatFacing(state, tile.func_145831_w(), tile.func_174877_v())
            != PanelJoins.facing(state))
            layout = new GlassSurfaceGroups.Layout(
                layout.columns - 1 - layout.column, layout.row,
                layout.columns, layout.rows);
        TextureAtlasSprite sprite = Minecraft.func_71410_x()
            .func_147117_R().func_110572_b(
                ScreenHousingTextures.texture(tile.getMaterial()));
        return GlassSurfaceMapping.map(mesh, sprite, layout, false, 0, 0,
            tile.getTextureLayout());
    }

    /**
     * Key for captured bar geometry: the three sprites by identity plus the porthole shape, or -1
     * for a non-porthole block.
     */
    private static final class BarKey {
        final TextureAtlasSprite wall;
        final TextureAtlasSprite metal;
        final TextureAtlasSprite outer;
        final int shape;

        BarKey(TextureAtlasSprite wall, TextureAtlasSprite metal,
            TextureAtlasSprite outer, int shape) {
            this.wall = wall;
            this.metal = metal;
            this.outer = outer;
            this.shape = shape;
        }

        @Override
        public int hashCode() {
            return Objects.hash(System.identityHashCode(wall),
                System.identityHashCode(metal), System.identityHashCode(outer),
                shape);
        }

        @Override
        public boolean equals(Object value) {
            if (!(value instanceof BarKey)) return false;
            BarKey k = (BarKey) value;
            return wall == k.wall && metal == k.metal
                && outer == k.outer && shape == k.shape;
        }
    }

    /**
     * Same access-ordered eviction as PARTS, capped at 128 entries.
     */
    private static final Map<BarKey, StaticSurfaceMesh[]> BARS =
        new LinkedHashMap<BarKey, StaticSurfaceMesh[]>(128, 0.75f, true) {
            protected boolean removeEldestEntry(
                Map.Entry<BarKey, StaticSurfaceMesh[]> e) {
                return size() > 128;
            }
        };

    static Material barMaterial(TileEntity root, IBlockState state,
        double near) {
        return barMaterial(root, state, near, false);
    }

    /**
     * The bar's depth is measured from near; for a glass tile it is near minus PanelJoins.flatNear
     * at the tile, and for a screen wall near minus 6.
     */
    static Material barMaterial(TileEntity root, IBlockState state,
        double near, boolean retained) {
        if (root instanceof TileEntityProgrammableGlass) {
            TileEntityProgrammableGlass glass =
                (TileEntityProgrammableGlass) root;
            // The glass meshes are built with a null corner, unlike material, which passes the
            // tile's flat corner.
            TEProgrammableGlass.CornerMeshes m = TEProgrammableGlass.meshes(
                glass, state, null);
            Material result = new Material(glass.isFramed() ? m.frame : null,
                glassMesh(glass, state, m.pane), near - PanelJoins.flatNear(
                state, root.func_145831_w(), root.func_174877_v()), 0, 1, null);
            result.opacity = GlassMaterials.opacity(glass.getMaterial(),
                glass.getTint());
            result.solidPane = GlassMaterials.opaque(glass.getMaterial(),
                glass.getTint());
            return result;
        }
        // Any root that is not programmable glass must be an animated screen selector here, or
        // this cast throws.
        TileEntityAnimatedScreenSelector tile =
            (TileEntityAnimatedScreenSelector) root;
        BlockProgrammableWall block =
            (BlockProgrammableWall) state.func_177230_c();
        TextureAtlasSprite wall = TEAnimatedScreenSelector.wallSprite(tile);
        TextureAtlasSprite metal = Minecraft.func_71410_x()
            .func_147117_R().func_110572_b(
                tile.frameAppearance.interior(block.isPortholeShape()
                    && tile.getSideTexture() >= 0
                    ? ScreenHousingTextures.texture(tile.getSideTexture())
                    : "evmevel:blocks/programmable_glass/metal_side"));
        TextureAtlasSprite outer = Minecraft.func_71410_x()
            .func_147117_R().func_110572_b(
                tile.frameAppearance.exterior(block.isPortholeShape()
                    && tile.getSideTexture() >= 0
                    ? ScreenHousingTextures.texture(tile.getSideTexture())
                    : "evmevel:blocks/programmable_glass/metal_side"));
        BarKey key = new BarKey(wall, metal, outer,
            block.isPortholeShape() ? tile.getPortholeShape() : -1);
        StaticSurfaceMesh[] meshes = BARS.get(key);
        // On a miss the bar is captured once: the flat bar with wall, metal and outer sprites,
        // and, for a porthole shape, the porthole glass from a 1 by 1 PortholeHex slice. meshes[1]
        // stays null for non-porthole bars.
        if (meshes == null) {
            WindowOutline.Slice slice = key.shape < 0 ? null
                : new PortholeHex(1, 1, key.shape).slice(0, 0);
            StaticSurfaceMesh.Capture capture = StaticSurfaceMesh.capture();
            TEAnimatedScreenSelector.drawFlatBar(capture, wall, metal, outer,
                slice);
            StaticSurfaceMesh opaque = capture.finish();
            StaticSurfaceMesh pane = null;
            if (slice != null) {
                capture = StaticSurfaceMesh.capture();
                TEAnimatedScreenSelector.drawPortholeGlassGeometry(capture,
                    slice, null);
                pane = capture.finish();
            }
            meshes = new StaticSurfaceMesh[] {opaque, pane};
            BARS.put(key, meshes);
        }
        // The cached pane is shared between tiles, so the per-tile PortholePane step is applied
        // after the lookup and is not stored.
        StaticSurfaceMesh pane = meshes[1] == null ? null
            : retained ? PortholePane.retained(tile, state, meshes[1])
                : PortholePane.mesh(tile, state, meshes[1]);
        // The metal sprite doubles as the cap sprite, so screen-wall bars can get stem caps.
        Material result = new Material(meshes[0], pane, near - 6.0, 0, 1,
            metal);
        result.opacity = GlassMaterials.opacity(tile.getGlassMaterial(),
            tile.getGlassTint());
        result.solidPane = GlassMaterials.opaque(tile.getGlassMaterial(),
            tile.getGlassTint());
        return result;
    }

    /**
     * Same as the eight-argument form with zero padding.
     */
    static StaticSurfaceMesh part(StaticSurfaceMesh source, int turns,
        int half, double near, double depth, double left, double width) {
        return part(source, turns, half, near, depth, left, width, 0);
    }

    static StaticSurfaceMesh part(StaticSurfaceMesh source, int turns,
        int half, double near, double depth, double left, double width,
        double padding) {
        // A null source returns null, which render treats as nothing to draw.
        if (source == null) return null;
        Key key = new Key(source, turns, half, near, depth, left, width,
            padding);
        StaticSurfaceMesh mesh = PARTS.get(key);
        if (mesh == null) {
            // The clip box spans near - padding to near + 4 + padding along the bar and -1 to 17
            // on the other two axes, one unit past the 0 to 16 block in mesh units. For example
            // near 6 with padding 0.02 keeps 5.98 to 10.02. The result is stored so the transform
            // runs once per key.
            mesh = source.panelTransform(turns, depth, left, width).box(
                near - padding, -1, -1, near + 4 + padding, 17, 17,
                half == 0);
            PARTS.put(key, mesh);
        }
        return mesh;
    }

    /**
     * Returns null when the material has no cap sprite, so glass tiles never get a cap.
     */
    static StaticSurfaceMesh stemCap(Material material, double cut,
        double near, boolean right) {
        if (material.cap == null) return null;
        // Reuses Key with half set to 3 or 4 and near stored in the padding slot; render calls
        // part only with half 0 or 5, so cap entries stay apart from part entries in the shared
        // PARTS map.
        Key key = new Key(material.opaque, 0, right ? 3 : 4, cut, material.depth,
            material.left, material.width, near);
        StaticSurfaceMesh cap = PARTS.get(key);
        if (cap == null) {
            cap = material.opaque.panelTransform(0, material.depth,
                material.left, material.width).panelEnd(cut, near,
                material.cap, right);
            PARTS.put(key, cap);
        }
        return cap;
    }

    /**
     * Returns false when there is no flat bar at this position or either material is null, and
     * true once the bar has been handled for the current pass.
     */
    static boolean render(TileEntity root, IBlockState state, double x,
        double y, double z) {
        BlockProgrammableWall.FlatCorner bar = PanelJoins.flatBar(state,
            root.func_145831_w(), root.func_174877_v());
        if (bar == null) return false;
        boolean frameBaked = root instanceof TileEntityProgrammableGlass
            && GlassFrameChunks.rendered((TileEntityProgrammableGlass) root);
        // With the glass frame already in chunk geometry and a pane that is not opaque, pass 0
        // would draw nothing: the opaque mesh and the stem cap are both skipped when frameBaked.
        // It returns early without touching GL state.
        if (frameBaked && MinecraftForgeClient.getRenderPass() == 0) {
            TileEntityProgrammableGlass glass =
                (TileEntityProgrammableGlass) root;
            if (!GlassMaterials.opaque(glass.getMaterial(), glass.getTint()))
                return true;
        }
        boolean porthole = root instanceof TileEntityAnimatedScreenSelector
            && ((BlockProgrammableWall) state.func_177230_c())
                .isPortholeShape();
        // A porthole whose housing PortholeRetained handles is treated like a baked frame, so its
        // opaque mesh and cap are not drawn here.
        frameBaked |= porthole && PortholeRetained.handlesHousing(
            (TileEntityAnimatedScreenSelector) root);
        EnumFacing facing = PanelJoins.flatFacing(state, root.func_145831_w(),
            root.func_174877_v());
        Material[] materials = new Material[] {material(root, state),
            barMaterial(root, state, bar.frontArm.doubleValue())};
        // Turn counts for the two materials: the panel is not rotated, and the bar is turned 3
        // times.
        int[] turns = new int[] {0, 3};
        if (materials[0] == null || materials[1] == null) return false;
        int light = root.func_145831_w().func_175626_b(root.func_174877_v(), 0);
        // The combined light value packs sky light in the upper 16 bits and block light in the
        // lower; for example 15728880 gives sky 240 and block 240.
        int sky = light / 65536, block = light % 65536;
        boolean transparent = MinecraftForgeClient.getRenderPass() == 1;
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(x, y, z);
        GlStateManager.func_179137_b(.5, 0, .5);
        // Rotates about the block centre by 180 minus the facing's horizontal angle, then scales
        // by 1/16 so mesh coordinates are in sixteenths of a block.
        GlStateManager.func_179114_b(180 - facing.func_185119_l(), 0, 1, 0);
        GlStateManager.func_179137_b(-.5, 0, -.5);
        GlStateManager.func_179139_a(1 / 16.0, 1 / 16.0, 1 / 16.0);
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        GlStateManager.func_179098_w();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        // The transparent pass blends colour by source alpha, writes source alpha as is, keeps any
        // fragment with alpha above 0.003 (516 is GL_GREATER), and turns depth writes off. The
        // opaque pass turns blending off, turns depth writes on and uses a 0.1 alpha threshold.
        if (transparent) {
            GlStateManager.func_179147_l();
            GlStateManager.func_187428_a(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
            GlStateManager.func_179092_a(516, .003f);
            GlStateManager.func_179132_a(false);
        } else {
            GlStateManager.func_179084_k();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179092_a(516, 0.1f);
        }
        for (int i = 0; i < 2; i++) {
            Material m = materials[i];
            // Pass 1 clips the transparent mesh; pass 0 clips the opaque mesh unless the frame is
            // baked. The panel uses half 0 and the bar half 5. Opaque parts of uncapped materials
            // get 0.02 padding on each end of the slab.
            StaticSurfaceMesh mesh = part(transparent ? m.transparent
                : frameBaked ? null : m.opaque, turns[i], i == 0 ? 0 : 5,
                bar.frontArm.doubleValue(), m.depth, m.left, m.width,
                !transparent && m.cap == null ? .02 : 0);
            // The block atlas is bound again before each material so each draw starts from it.
            Minecraft.func_71410_x().func_110434_K().func_110577_a(
                TextureMap.field_110575_b);
            if (transparent) {
                // Solid panes are skipped here because pass 0 draws them. For glass tiles the pane
                // is also left out when GlassPanePolicy.omitPane reports so for the current shadow
                // state.
                if (!m.solidPane && mesh != null
                    && mesh.vertexCount() > 0
                    && (!(root instanceof TileEntityProgrammableGlass)
                    || !GlassPanePolicy.omitPane(false,
                    VehicleRenderPass.shadow()))) {
                    // Depth writes are turned off again before each pane.
                    GlStateManager.func_179132_a(false);
                    drawPane(mesh, root, sky, GlassInsertLighting.block(root, block),
                        m.opacity);
                }
            } else {
                if (mesh != null && mesh.vertexCount() > 0) {
                    draw(mesh, sky, block);
                    if (porthole) PortholeRetained.legacyHousing();
                }
                // Opaque panes are drawn in pass 0 through the seven-argument part, so they get no
                // padding.
                if (m.solidPane) {
                    StaticSurfaceMesh pane = part(m.transparent,
                        turns[i], i == 0 ? 0 : 5, bar.frontArm.doubleValue(),
                        m.depth, m.left, m.width);
                    if (pane != null && pane.vertexCount() > 0)
                        drawPane(pane, root, sky, GlassInsertLighting.block(root, block), m.opacity);
                }
            }
            // Only the panel material gets a cap, and only in pass 0 without a baked frame. The
            // cut is frontArm when straightLeft is set, and otherwise frontArm + 4, the far face
            // of the clipped slab.
            if (!transparent && !frameBaked && i == 0
                && m.opaque != null) {
                StaticSurfaceMesh cap = stemCap(m,
                    bar.straightLeft ? bar.frontArm.doubleValue()
                        : bar.frontArm.doubleValue() + 4,
                    PanelJoins.flatNear(state, root.func_145831_w(),
                        root.func_174877_v()), bar.straightLeft);
                if (cap != null) {
                    draw(cap, sky, block);
                    if (porthole) PortholeRetained.legacyHousing();
                }
            }
        }
        // Restores depth writes, the 0.1 alpha threshold, blending off, culling and lighting, pops
        // the matrix and rebinds the block atlas, so the next renderer starts from this state
        // whichever pass ran.
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179092_a(516, 0.1f);
        GlStateManager.func_179084_k();
        GlStateManager.func_179089_o();
        GlStateManager.func_179145_e();
        GlStateManager.func_179121_F();
        Minecraft.func_71410_x().func_110434_K().func_110577_a(
            TextureMap.field_110575_b);
        return true;
    }

    /**
     * Draws a pane as quads (mode 7) in the block surface format through GlazingDisplay with the
     * given opacity. For porthole-shaped wall blocks it then calls PortholeRetained.legacyPane.
     */
    private static void drawPane(StaticSurfaceMesh mesh, TileEntity root,
        int sky, int block, float opacity) {
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(7, BlockSurfaceFormat.get());
        GlazingDisplay.draw(mesh, root, b, sky, block, opacity);
        Tessellator.func_178181_a().func_78381_a();
        if (root instanceof TileEntityAnimatedScreenSelector
            && root.func_145838_q() instanceof BlockProgrammableWall
            && ((BlockProgrammableWall) root.func_145838_q())
                .isPortholeShape()) PortholeRetained.legacyPane();
    }

    /**
     * Draws one mesh as quads with the split sky and block light values and flushes the
     * tessellator straight away.
     */
    private static void draw(StaticSurfaceMesh mesh, int sky, int block) {
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(7, BlockSurfaceFormat.get());
        mesh.draw(b, sky, block);
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Has only static members and is never instantiated.
     */
    private FlatPanelBarRenderer() {
    }
}

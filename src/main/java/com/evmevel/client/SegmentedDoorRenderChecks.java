/*
 * Verifies the segmented door renderer in two ways: it compares vertex buffers, and it renders
 * real images through OpenGL and checks their pixels. run drives every check. It temporarily sets
 * the renderer's authored flag and the Forge render pass, and its finally block puts both back.
 * Most checks build throwaway door tiles with tile(), render each one through both renderUncached
 * and renderTileEntityFast, and require the two buffers to match. Every check fails through
 * require, which throws on the first mismatch, so one PASS line means every case in that group
 * held. image() draws three columns into a 400x320 offscreen framebuffer and writes the result as
 * a PNG.
 */
package com.evmevel.client;

import com.evmevel.client.segmented.SegmentedDoorRenderer;
import com.evmevel.client.segmented.SegmentedDoorVisuals;
import com.evmevel.segmented.SegmentedCellArtwork;
import com.evmevel.segmented.SegmentedDoorBlock;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.segmented.SegmentedDoorWindows;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;

/**
 * Segmented door render and real-GL pixel verification.
 */
final class SegmentedDoorRenderChecks {
    /**
     * Every check goes through here, so the first failed condition throws an IllegalStateException
     * and stops the run; its message starts with "segmented render: " followed by the reason.
     */
    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException("segmented render: " + why);
        }
    }

    /** Runs render checks and writes PNG captures. */
    static void run(Minecraft mc, File output) throws Exception {
        // Saves the authored flag and the current render pass before changing them; the finally
        // block at the end of run restores both, even when a check throws or the capture branch
        // returns early.
        boolean oldAuthored = SegmentedDoorVisuals.authored;
        SegmentedDoorVisuals.authored = true;
        int oldPass = MinecraftForgeClient.getRenderPass();
        int cases = 0;
        // One renderer serves every case, so its caches carry over between cases, and the parity
        // checks run against caches that already hold earlier results.
        SegmentedDoorRenderer renderer = new SegmentedDoorRenderer();
        try {
            // When this environment variable is exactly "true", run only writes the animation
            // frames and returns; no parity checks are made and no captures besides these frames
            // are written.
            if ("true".equals(System.getenv("VANDOR_LABS_SEGMENTED_DOC_CAPTURE"))) {
                // Frames 0 to 24 give 25 progress steps, from 0/24 = 0 to 24/24 = 1. Each step
                // writes two images, which is the 50 the PASS line reports.
                for (int frame = 0; frame <= 24; frame++) {
                    double progress = frame / 24.0;
                    image(mc, renderer, output, 3, false, 0, false, progress,
                            String.format("animation_up_%02d", frame));
                    image(mc, renderer, output, 2, true, 2, true, progress,
                            String.format("animation_left_%02d", frame));
                }
                System.out.println("[evmevel][reprolab] segmented-documentation-capture"
                        + " PASS frames=50");
                return;
            }
            // Full cross product of render inputs. For each vertex format and facing this gives 3
            // shapes × 4 directions × 2 straight × 5 window values × 2 rectangular × 3 poses × 2
            // passes = 1440 compared cases.
            for (boolean extended : new boolean[]{false, true}) {
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    SegmentedDoorTile tile = tile(mc, facing);
                    VertexFormat format = VehicleVertexFormatRuntimeChecks.format(extended);
                    for (int shape = 0; shape < 3; shape++) {
                        for (int direction = 0; direction < 4; direction++) {
                            for (boolean straight : new boolean[]{false, true}) {
                                // Window -1 stands for "no window". It builds settings with the
                                // window flag false and the window index clamped to 0, and values
                                // 0 to 3 enable each window shape.
                                for (int window = -1; window < 4; window++) {
                                    for (boolean rectangular : new boolean[]{false, true}) {
                                        for (double progress : new double[]{0, .5, 1}) {
                                            for (int pass = 0; pass < 2; pass++) {
                                                // The third argument rotates with direction and
                                                // window through (direction + window + 3) % 3. For
                                                // example, direction 1 with window -1 gives 0, and
                                                // direction 2 with window 3 gives 2, so several
                                                // values are covered without another loop.
                                                tile.settings = new SegmentedDoorSettings(direction,
                                                        straight, (direction + window + 3) % 3, 0, window >= 0,
                                                        Math.max(0, window), rectangular,
                                                        new DoorGlassAppearance(-1, Math.max(0, window),
                                                                Math.max(0, window), 1), shape);
                                                // A progress above 0 marks the door as heading open,
                                                // and only 0 marks it closed.
                                                tile.from = progress;
                                                tile.targetOpen = progress > 0;
                                                tile.started = tile.func_145831_w().func_82737_E();
                                                tile.duration = 1_000_000;
                                                // Must come after the settings and pose fields are
                                                // assigned and before either render, because the
                                                // cached render has to reflect this case's state to
                                                // pass the parity checks below.
                                                SegmentedGateContexts.changed(tile);
                                                ForgeHooksClient.setRenderPass(pass);
                                                // Two separate buffers are filled with the same
                                                // tile, translation and format, one by the uncached
                                                // path and one by the fast path, so that their raw
                                                // bytes can be compared.
                                                BufferBuilder reference = new BufferBuilder(4096);
                                                BufferBuilder cached = new BufferBuilder(4096);
                                                reference.func_181668_a(7, format);
                                                renderer.renderUncached(tile, 0.25, 4, .75, 0, reference);
                                                reference.func_178977_d();
                                                cached.func_181668_a(7, format);
                                                renderer.renderTileEntityFast(tile, 0.25, 4, .75, 0, -1,
                                                        1, cached);
                                                cached.func_178977_d();
                                                // Vertex counts must match before the byte
                                                // comparison, because the loop below indexes the
                                                // cached buffer using the reference buffer's count.
                                                require(reference.func_178989_h() == cached.func_178989_h(),
                                                        "cached vertex count");
                                                // The render bounding box is shifted by the same
                                                // 0.25, 4, 0.75 translation passed to the renders
                                                // and grown by 1e-5 for float error. Every emitted
                                                // vertex, in every pose, must then lie inside it.
                                                AxisAlignedBB renderBounds = tile.getRenderBoundingBox()
                                                        .func_72317_d(0.25, 4, .75).func_186662_g(1e-5);
                                                int stride = format.func_177338_f();
                                                for (int vertex = 0; vertex < reference.func_178989_h(); vertex++) {
                                                    // Byte offset of this vertex; the first three 4-byte
                                                    // floats at this offset are the x, y and z that the
                                                    // bounds test reads.
                                                    int render = vertex * stride;
                                                    require(renderBounds.func_72318_a(new Vec3d(
                                                                    reference.func_178966_f().getFloat(render),
                                                                    reference.func_178966_f()
                                                                            .getFloat(render + 4),
                                                                    reference.func_178966_f()
                                                                            .getFloat(render + 8))),
                                                            "swept render bounds facing=" + facing
                                                                    + " direction=" + direction
                                                                    + " straight=" + straight
                                                                    + " pose=" + progress);
                                                    // Walks the vertex in 4-byte words. Words below byte
                                                    // 12 are positions, compared within 1e-5. Every
                                                    // later word is compared bit for bit, because UV,
                                                    // color, light and the extended payload must match
                                                    // exactly.
                                                    for (int offset = 0; offset < stride; offset += 4) {
                                                        int at = render + offset;
                                                        if (offset < 12) {
                                                            require(Math.abs(reference.func_178966_f()
                                                                            .getFloat(at)
                                                                    - cached.func_178966_f()
                                                                    .getFloat(at)) < 1e-5,
                                                                    "cached position");
                                                        } else {
                                                            require(reference.func_178966_f().getInt(at)
                                                                            == cached.func_178966_f()
                                                                            .getInt(at),
                                                                    "cached UV/color/light/shader payload"
                                                                            + " extended=" + extended
                                                                            + " facing=" + facing
                                                                            + " direction=" + direction
                                                                            + " straight=" + straight
                                                                            + " shape=" + window
                                                                            + " join=" + rectangular
                                                                            + " pose=" + progress
                                                                            + " pass=" + pass
                                                                            + " vertex=" + vertex
                                                                            + " byte=" + offset
                                                                            + " expected="
                                                                            + Integer.toHexString(
                                                                                    reference.func_178966_f()
                                                                                            .getInt(at))
                                                                            + " actual="
                                                                            + Integer.toHexString(
                                                                                    cached.func_178966_f()
                                                                                            .getInt(at)));
                                                        }
                                                    }
                                                }
                                                cases++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Finds the first texture choice whose category is "Frame" or "Frames" and that the
            // door accepts. If no choice qualifies, this check silently does nothing.
            for (int texture = 0; texture < ScreenHousingTextures.IDS.length; texture++) {
                int choice = ScreenHousingTextures.choiceAt(texture);
                String category = ScreenHousingTextures.category(choice);
                if ("Frame".equals(category) || "Frames".equals(category)) {
                    if (SegmentedDoorTile.validTexture(choice)) {
                        SegmentedDoorTile frame = tile(mc, EnumFacing.NORTH);
                        frame.texture = choice;
                        // At progress 0, 0.5 and 1 alike, canBake must be false for this artwork.
                        for (double progress : new double[]{0, .5, 1}) {
                            frame.from = progress;
                            frame.targetOpen = progress > 0;
                            require(!frame.canBake(),
                                    "transparent Frame artwork never enters solid terrain at endpoints");
                        }
                        // Stops after the first qualifying texture, so only one Frame choice is
                        // tested.
                        break;
                    }
                }
            }
            // These four groups each print their own PASS line. Because run takes its early return
            // in capture mode, they only run when the documentation capture is off.
            treads(mc, renderer);
            cellArtwork(mc, renderer);
            customUV(mc, renderer);
            edgeUV(mc, renderer);
            // Writes one fitted window image for each of shapes 0 to 3 with the door closed, then
            // a tiled round image, then open images for each direction in both the bent and
            // straight forms.
            for (int shape = 0; shape < 4; shape++) {
                image(mc, renderer, output, shape, true, 0, false, 0, "window_" + shape + "_fit");
            }
            image(mc, renderer, output, 3, false, 0, false, 0, "round_tile");
            for (int direction = 0; direction < 4; direction++) {
                image(mc, renderer, output, 2, true, direction, false, 1, "open_bent_" + direction);
                image(mc, renderer, output, 2, true, direction, true, 1, "open_straight_" + direction);
            }
            // The renderer's caches must hold at most 23,068,672 bytes (22 × 1024 × 1024) after
            // all the cases above have filled them.
            require(SegmentedDoorRenderer.retainedBytes() <= 23_068_672,
                    "bounded template/column/panel caches");
            System.out.println("[evmevel][reprolab] segmented-render PASS cases=" + cases
                    + " all facings/directions angles window shapes Tile/Fit vanilla/extended"
                    + " exact cached vertex parity swept bounds");
        } finally {
            SegmentedDoorVisuals.authored = oldAuthored;
            ForgeHooksClient.setRenderPass(oldPass);
        }
    }

    /**
     * Checks that changing the artwork of one cell below the root changes the UVs that are
     * emitted, and that the cached path tracks each change exactly. It runs this for every facing,
     * with and without a window, and for each direction.
     */
    private static void cellArtwork(Minecraft mc, SegmentedDoorRenderer renderer) {
        // Takes the first texture choice that validTexture accepts. The require below fails the
        // run if none exists.
        int choice = -1;
        for (int texture = 0; texture < ScreenHousingTextures.IDS.length; texture++) {
            int value = ScreenHousingTextures.choiceAt(texture);
            if (SegmentedDoorTile.validTexture(value)) {
                choice = value;
                break;
            }
        }
        require(choice >= 0, "actual alternate cell material");
        int profiles = 0;
        for (EnumFacing facing : EnumFacing.field_176754_o) {
            for (boolean window : new boolean[]{false, true}) {
                for (int direction = 0; direction < 4; direction++) {
                    // A fresh tile per profile, so that the re-anchoring below never touches
                    // another profile's world.
                    SegmentedDoorTile root = tile(mc, facing);
                    root.texture = -1;
                    root.settings = new SegmentedDoorSettings(direction, false, 1, 0,
                            window, 2, false, SegmentedDoorSettings.DEFAULT.glass);
                    VehicleWorld view = (VehicleWorld) root.func_145831_w();
                    IBlockState rootState = view.func_180495_p(root.func_174877_v());
                    // Records where the root sits physically, which is the world origin plus the
                    // local position, before the root is moved.
                    BlockPos physicalAnchor = view.origin.func_177971_a(root.func_174877_v());
                    view.tiles.remove(root.func_174877_v());
                    // Moves the root up by height - 1 and the origin down by the same amount. With
                    // height 3, the root rises 2 and the origin drops 2, so their sum, the
                    // physical anchor, is unchanged. The require checks exactly that.
                    root.func_174878_a(root.func_174877_v().func_177981_b(root.height - 1));
                    view.origin = view.origin.func_177979_c(root.height - 1);
                    view.tiles.put(root.func_174877_v(), root);
                    require(view.origin.func_177971_a(root.func_174877_v()).equals(physicalAnchor),
                            "normalized per-cell physical anchor");
                    // Builds one structure cell for each row, from the root position downward: k =
                    // 0 is the root and k = height - 1 is the lowest row. All rows use the root's
                    // block state.
                    List<VehicleStructure.Cell> states = new ArrayList<>();
                    for (int k = 0; k < root.height; k++) {
                        states.add(new VehicleStructure.Cell(root.func_174877_v().func_177979_c(k),
                                rootState, null));
                    }
                    // Swaps in the new multi-cell structure and bumps tileRevision, so the view
                    // now describes the whole column rather than the single cell that tile() made.
                    view.structure = VehicleStructure.display(states);
                    ++view.tileRevision;
                    // Adds a member tile for each row below the root. Each one copies the root's
                    // height, column, column count and settings, and its topOffset records how
                    // many rows below the top it sits.
                    for (int k = 1; k < root.height; k++) {
                        SegmentedDoorTile member = new SegmentedDoorTile();
                        member.func_145834_a(view);
                        member.func_174878_a(root.func_174877_v().func_177979_c(k));
                        member.height = root.height; member.topOffset = k;
                        member.column = root.column; member.columns = root.columns;
                        member.formed = true; member.texture = -1; member.settings = root.settings;
                        // Feeds the member's own NBTTagCompound back into it, the same step tile()
                        // performs. The member must then report ready() and the expected facing.
                        member.func_145839_a(member.func_189517_E_());
                        view.tiles.put(member.func_174877_v(), member);
                        require(member.ready() && member.facing() == facing,
                                "packet-ready per-cell fixture " + facing + " row=" + k);
                    }
                    // The cell whose artwork is varied is the member one row below the root.
                    SegmentedDoorTile cell = (SegmentedDoorTile) view.tiles.get(
                            root.func_174877_v().func_177977_b());
                    SegmentedDoorWindows.invalidate(root.func_145831_w());
                    int[] previous = null;
                    for (int state = 0; state < 3; state++) {
                        // State 1 uses inherited artwork and states 0 and 2 use the explicit
                        // choice. Each state therefore differs from the one before it, and each
                        // transition is expected to change the emitted UVs.
                        cell.cellArtwork = state == 1 ? SegmentedCellArtwork.INHERITED
                                : SegmentedCellArtwork.explicit(choice,
                                        SegmentedDoorTile::validTexture);
                        root.from = .5; root.targetOpen = true;
                        root.started = root.func_145831_w().func_82737_E();
                        root.duration = 1_000_000;
                        // Notifies the changed cell rather than the root, because the artwork
                        // change is local to that cell. The fast render that follows must still
                        // match the uncached one.
                        SegmentedGateContexts.changed(cell);
                        ForgeHooksClient.setRenderPass(0);
                        BufferBuilder reference = new BufferBuilder(4096);
                        BufferBuilder cached = new BufferBuilder(4096);
                        reference.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                        renderer.renderUncached(root, 0, 0, 0, 0, reference);
                        reference.func_178977_d();
                        cached.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                        renderer.renderTileEntityFast(root, 0, 0, 0, 0, -1, 1, cached);
                        cached.func_178977_d();
                        // Compares whole vertices as int arrays. In this format each vertex is 7
                        // ints: indices 0 to 2 are positions, and UV sits at indices 4 and 5. For
                        // example, vertex 2's U is at 2 × 7 + 4 = 18.
                        int[] raw = reference.func_181672_a().func_179013_a();
                        int[] actual = cached.func_181672_a().func_179013_a();
                        require(raw.length == actual.length, "per-cell cached vertex count");
                        for (int at = 0; at < raw.length; at++) {
                            int component = at % 7;
                            if (component < 3) {
                                require(Math.abs(Float.intBitsToFloat(raw[at])
                                        - Float.intBitsToFloat(actual[at])) < 1e-5,
                                        "per-cell cached position");
                            } else {
                                require(raw[at] == actual[at],
                                        "per-cell cached payload facing=" + facing
                                                + " window=" + window + " direction=" + direction
                                                + " state=" + state);
                            }
                        }
                        // Starting with the second state, requires that either the array length
                        // differs or the UV ints of at least one vertex differ from the previous
                        // state.
                        if (previous != null) {
                            boolean changed = previous.length != raw.length;
                            for (int at = 4; !changed && at < raw.length; at += 7) {
                                changed = previous[at] != raw[at]
                                        || previous[at + 1] != raw[at + 1];
                            }
                            require(changed, "local artwork changes emitted UV/cache without topology change");
                        }
                        // Keeps the uncached output for comparison with the next state; previous
                        // is reset for each facing, window and direction profile.
                        previous = raw;
                        ++profiles;
                    }
                }
            }
        }
        System.out.println("[evmevel][reprolab] segmented-cell-artwork-render PASS profiles=" + profiles
                + " actual atlas/solid/window/facings/directions/cache invalidation");
    }

    /** Exterior header and reveal faces must tile with the metal side texture's texel density. */
    private static void edgeUV(Minecraft mc, SegmentedDoorRenderer renderer) {
        // Checks that metal faces use one sprite per block unit. For each quad whose four UVs all
        // fall inside the metal sprite, every edge's 3D length must equal its UV length measured
        // in sprite widths and heights.
        TextureAtlasSprite sprite = mc.func_147117_R()
                .func_110572_b("evmevel:blocks/programmable_glass/metal_side");
        int checked = 0;
        for (int direction = 0; direction < 4; direction++) {
            SegmentedDoorTile tile = tile(mc, EnumFacing.NORTH);
            // Direction 3 renders column 2 and every other direction renders column 0.
            tile.column = direction == 3 ? 2 : 0;
            tile.settings = new SegmentedDoorSettings(direction, false, 0, 0, true, 2, true,
                    SegmentedDoorSettings.DEFAULT.glass, 1);
            // The door is rendered closed, at progress 0.
            tile.from = 0; tile.targetOpen = false;
            SegmentedDoorWindows.invalidate(tile.func_145831_w());
            ForgeHooksClient.setRenderPass(0);
            BufferBuilder buffer = new BufferBuilder(4096);
            buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            renderer.renderUncached(tile, 0, 0, 0, 0, buffer);
            buffer.func_178977_d();
            int stride = DefaultVertexFormats.field_176600_a.func_177338_f();
            ByteBuffer data = buffer.func_178966_f();
            // Quads are read in groups of four vertices. In this format U and V are the floats at
            // bytes 16 and 20 of each vertex.
            for (int quad = 0; quad < buffer.func_178989_h(); quad += 4) {
                // A quad counts as metal only if all four UVs lie within the sprite's U and V
                // bounds, with 1e-7 slack. Quads using other textures are skipped.
                boolean metal = true;
                for (int vertex = 0; vertex < 4; vertex++) {
                    int at = (quad + vertex) * stride;
                    float u = data.getFloat(at + 16), v = data.getFloat(at + 20);
                    metal &= u >= sprite.func_94209_e() - 1e-7 && u <= sprite.func_94212_f() + 1e-7
                            && v >= sprite.func_94206_g() - 1e-7 && v <= sprite.func_94210_h() + 1e-7;
                }
                if (!metal) continue;
                // Checks each of the four edges, from vertex i to vertex (i + 1) mod 4, so the
                // closing edge from vertex 3 back to vertex 0 is included.
                for (int vertex = 0; vertex < 4; vertex++) {
                    int a = (quad + vertex) * stride;
                    int b = (quad + (vertex + 1) % 4) * stride;
                    double distance = 0;
                    for (int axis = 0; axis < 3; axis++) {
                        double component = data.getFloat(a + axis * 4) - data.getFloat(b + axis * 4);
                        distance += component * component;
                    }
                    // UV differences are divided by the sprite's U and V spans, so 1.0 means one
                    // full sprite. An edge 0.5 blocks long must therefore cover half the sprite,
                    // within 0.0002.
                    double du = (data.getFloat(a + 16) - data.getFloat(b + 16))
                            / (sprite.func_94212_f() - sprite.func_94209_e());
                    double dv = (data.getFloat(a + 20) - data.getFloat(b + 20))
                            / (sprite.func_94210_h() - sprite.func_94206_g());
                    require(Math.abs(Math.sqrt(distance) - Math.hypot(du, dv)) < .0002,
                            "header and reveal texel density direction=" + direction);
                    ++checked;
                }
            }
            // For direction 2 the header bounds must stay below 0.124 on the checked side, and for
            // direction 3 above 0.876, as the messages say, so the header and the square window
            // reveal do not share a plane.
            if (direction == 2) {
                require(SegmentedDoorBlock.headerBounds(tile).field_72336_d < 0.124,
                        "left border inner plane separates square window reveal");
            }
            if (direction == 3) {
                require(SegmentedDoorBlock.headerBounds(tile).field_72340_a > 0.876,
                        "right border inner plane separates square window reveal");
            }
        }
        // Requires more than 100 edge checks across the four directions, so the test fails if
        // almost no metal quads were found.
        require(checked > 100, "actual border/reveal UV coverage");
        System.out.println("[evmevel][reprolab] segmented-edge-UV PASS checks=" + checked
                + " metric tiling cropped narrow faces bounded atlas no square-reveal coplanar header");
    }

    /**
     * Cache parity for the tread setting. For each vertex format and facing it covers step counts
     * 1, 2, 4, 8 and 16, four directions and four poses, which is 80 profiles, all in render pass
     * 0 with no window.
     */
    private static void treads(Minecraft mc, SegmentedDoorRenderer renderer) {
        int profiles = 0;
        for (boolean extended : new boolean[]{false, true}) {
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                SegmentedDoorTile tile = tile(mc, facing);
                for (int steps : new int[]{1, 2, 4, 8, 16}) {
                    for (int direction = 0; direction < 4; direction++) {
                        for (double progress : new double[]{0, .25, .5, 1}) {
                            // Settings are rebuilt for every combination, with steps as the tenth
                            // argument. Everything else stays the same, so step count, direction
                            // and pose are the only inputs that vary.
                            tile.settings = new SegmentedDoorSettings(direction, false, 1, 0,
                                    false, 0, false, SegmentedDoorSettings.DEFAULT.glass, 0, steps);
                            tile.from = progress;
                            tile.targetOpen = progress > 0;
                            tile.started = tile.func_145831_w().func_82737_E();
                            tile.duration = 1_000_000;
                            SegmentedGateContexts.changed(tile);
                            ForgeHooksClient.setRenderPass(0);
                            VertexFormat format = VehicleVertexFormatRuntimeChecks.format(extended);
                            BufferBuilder direct = new BufferBuilder(4096);
                            BufferBuilder cached = new BufferBuilder(4096);
                            direct.func_181668_a(7, format);
                            renderer.renderUncached(tile, 0, 0, 0, 0, direct);
                            direct.func_178977_d();
                            cached.func_181668_a(7, format);
                            renderer.renderTileEntityFast(tile, 0, 0, 0, 0, -1, 1, cached);
                            cached.func_178977_d();
                            // An empty mesh fails here too, so the parity loop below can never
                            // pass just because both buffers are empty.
                            require(direct.func_178989_h() > 0
                                    && direct.func_178989_h() == cached.func_178989_h(),
                                    "tread mesh parity pixels=" + steps);
                            int stride = format.func_177338_f();
                            // Same word-by-word rule as run: positions within 1e-5, every other
                            // word bit for bit.
                            for (int vertex = 0; vertex < direct.func_178989_h(); vertex++) {
                                for (int offset = 0; offset < stride; offset += 4) {
                                    int at = vertex * stride + offset;
                                    if (offset < 12) {
                                        require(Math.abs(direct.func_178966_f().getFloat(at)
                                                - cached.func_178966_f().getFloat(at)) < 1e-5,
                                                "tread cached position");
                                    } else {
                                        require(direct.func_178966_f().getInt(at)
                                                        == cached.func_178966_f().getInt(at),
                                                "tread cached UV/color/light/extended payload");
                                    }
                                }
                            }
                            ++profiles;
                        }
                    }
                }
            }
        }
        System.out.println("[evmevel][reprolab] segmented-treads-render PASS profiles=" + profiles
                + " fiveSizes/fourDirections/fourFacings/vanillaExtended/cacheParity");
    }

    /**
     * Checks that custom artwork on the door runs in one direction across all three columns on
     * both faces. It looks at quads lying flat at 1/16 on either side of the door's centre plane,
     * at z 0.4375 or 0.5625.
     */
    private static void customUV(Minecraft mc, SegmentedDoorRenderer renderer) {
        SegmentedDoorTile tile = tile(mc, EnumFacing.NORTH);
        // Uses a vanilla block's material as the custom texture, with 0 as the second argument.
        tile.texture = CustomBlockMaterials.identifier(Blocks.field_150460_al, 0);
        tile.settings = new SegmentedDoorSettings(0, false, 0, 0, false, 0, false,
                SegmentedDoorSettings.DEFAULT.glass);
        tile.from = 0; tile.targetOpen = false; tile.started = tile.func_145831_w().func_82737_E();
        tile.duration = 100_000; ForgeHooksClient.setRenderPass(0);
        // The sprite is looked up once, because the expected U below is measured against this
        // sprite's U bounds for all three columns.
        TextureAtlasSprite sprite = CustomBlockTextures.sprite(tile.texture, false);
        int assertions = 0;
        for (int column = 0; column < 3; column++) {
            tile.column = column;
            BufferBuilder buffer = new BufferBuilder(4096);
            buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            renderer.renderUncached(tile, 0, 0, 0, 0, buffer);
            buffer.func_178977_d();
            int stride = DefaultVertexFormats.field_176600_a.func_177338_f();
            // A quad qualifies if all four z values are within 1e-6 of the first vertex's z, and
            // that z is 1/16 from 0.5 within 1e-5. Every other quad is skipped.
            for (int quad = 0; quad < buffer.func_178989_h(); quad += 4) {
                float z = buffer.func_178966_f().getFloat(quad * stride + 8);
                boolean plane = true;
                for (int vertex = 1; vertex < 4; vertex++) {
                    plane &= Math.abs(buffer.func_178966_f().getFloat((quad + vertex) * stride + 8) - z)
                            < 1e-6;
                }
                if (!plane || Math.abs(Math.abs(z - .5) - 1 / 16.) > 1e-5) continue;
                for (int vertex = 0; vertex < 4; vertex++) {
                    int at = (quad + vertex) * stride;
                    double x = buffer.func_178966_f().getFloat(at);
                    // U is normalized to 0..1 across the sprite. It must equal (column + x) / 3;
                    // for example, column 1 at x 0.5 gives 0.5, the middle of the artwork. A
                    // mirrored face or column would break this.
                    double u = (buffer.func_178966_f().getFloat(at + 16) - sprite.func_94209_e())
                            / (sprite.func_94212_f() - sprite.func_94209_e());
                    require(Math.abs(u - (column + x) / 3) < 1e-4,
                            "custom artwork mirrored across a column or reverse face");
                    ++assertions;
                }
            }
        }
        // Requires more than 24 vertex assertions, so the test fails when no front or back quads
        // matched the plane filter.
        require(assertions > 24, "custom UV negative-control coverage");
        System.out.println("[evmevel][reprolab] segmented-custom-UV PASS assertions=" + assertions
                + " asymmetric vanilla block front/back all three columns no artwork reflection");
    }

    /**
     * Returns a formed door tile in a new one-cell VehicleWorld. The tile is the middle column
     * (column 1) of a door 3 columns wide and 3 rows high, and its block state carries the
     * requested facing. Each call makes a separate world, so tiles from different calls share no
     * world state.
     */
    static SegmentedDoorTile tile(Minecraft mc, EnumFacing facing) {
        Block block = Block.func_149684_b("evmevel:segmented_door");
        BlockPos pos = BlockPos.field_177992_a;
        VehicleStructure structure = VehicleStructure.display(
                Collections.singletonList(new VehicleStructure.Cell(pos,
                        block.func_176223_P().func_177226_a(SegmentedDoorBlock.FACING, facing), null)));
        // The world wraps the client's current world. It is given an origin 80 up, which is later
        // added to local positions to give physical ones.
        VehicleWorld world = new VehicleWorld(mc.field_71441_e, structure);
        world.origin = new BlockPos(0, 80, 0);
        SegmentedDoorTile tile = new SegmentedDoorTile();
        tile.func_145834_a(world);
        tile.func_174878_a(pos);
        // These fields are set before the tile is handed its own NBTTagCompound, and before it is
        // put in the world's tile map. Callers may then change column, settings and pose
        // afterwards.
        tile.height = 3; tile.columns = 3; tile.column = 1; tile.formed = true;
        NBTTagCompound tag = tile.func_189517_E_();
        tile.func_145839_a(tag);
        world.tiles.put(pos, tile);
        return tile;
    }

    /**
     * Draws three columns of a door into an offscreen 400x320 framebuffer. It requires the image
     * to contain more than 50 pixels that differ from the background, writes it as
     * shot_segmented_<name>.png, and requires that no GL error is pending afterwards.
     */
    private static void image(Minecraft mc, SegmentedDoorRenderer renderer, File output,
                              int shape, boolean joined, int direction, boolean straight,
                              double progress, String name) throws Exception {
        Framebuffer frame = new Framebuffer(400, 320, true);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
        // Picks one of three view bounds: animation frames, a closed door (progress 0), or an open
        // door, which needs a wider view. Each set keeps a 1.25 ratio between its first and second
        // spans (10:8, 6.25:5 and 16:12.8), which matches the 400:320 image.
        if (name.startsWith("animation_")) {
            GlStateManager.func_179130_a(-3.5, 6.5, -4, 4, -40, 40);
        } else if (progress == 0) {
            GlStateManager.func_179130_a(-1.625, 4.625, -2, 3, -40, 40);
        } else {
            GlStateManager.func_179130_a(-6.5, 9.5, -6.4, 6.4, -40, 40);
        }
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try (TurntableRenderState saved = new TurntableRenderState()) {
            frame.func_147610_a(true);
            // The clear color 32/255, 48/255, 64/255 is 0x203040 in RGB. The ink count below
            // compares each pixel against that value.
            GlStateManager.func_179096_D(); GlStateManager.func_179082_a(32f / 255, 48f / 255, 64f / 255, 1);
            GlStateManager.func_179132_a(true); GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j(); GlStateManager.func_179098_w();
            GlStateManager.func_179140_f(); GlStateManager.func_179129_p(); GlStateManager.func_179141_d();
            GlStateManager.func_179092_a(516, .01F); GlStateManager.func_179131_c(1, 1, 1, 1);
            GlStateManager.func_179114_b(12, 1, 0, 0); GlStateManager.func_179114_b(18, 0, 1, 0);
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            mc.field_71460_t.func_175072_h();
            // Draws pass 0 with blending off, then pass 1 with source-alpha blending and the depth
            // flag set to false. Both passes draw the same three tiles with the render pass set
            // accordingly.
            for (int pass = 0; pass < 2; pass++) {
                ForgeHooksClient.setRenderPass(pass);
                if (pass == 1) {
                    GlStateManager.func_179147_l();
                    GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
                    GlStateManager.func_179132_a(false);
                } else {
                    GlStateManager.func_179084_k(); GlStateManager.func_179132_a(true);
                }
                BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
                buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                // Each column gets its own tile and world from tile(), and each is drawn at x
                // offset column and y offset 1, so the three columns sit side by side.
                for (int column = 0; column < 3; column++) {
                    SegmentedDoorTile tile = tile(mc, EnumFacing.NORTH);
                    tile.column = column;
                    tile.settings = new SegmentedDoorSettings(direction, straight, 0, 0,
                            true, shape, joined, new DoorGlassAppearance(-1, 1, 1, 1));
                    tile.from = progress; tile.targetOpen = progress > 0;
                    tile.started = tile.func_145831_w().func_82737_E(); tile.duration = 1_000_000;
                    renderer.renderUncached(tile, column, 1, 0, 0, buffer);
                }
                Tessellator.func_178181_a().func_78381_a();
            }
            // Waits for GL to finish before reading the framebuffer, so the captured pixels
            // include every draw above.
            GL11.glFinish();
            BufferedImage rendered = ScreenShotHelper.func_186719_a(400, 320, frame);
            int ink = 0;
            for (int y = 0; y < 320; y++) {
                for (int x = 0; x < 400; x++) {
                    // Counts pixels whose RGB, ignoring alpha, differs from the 0x203040
                    // background.
                    if ((rendered.getRGB(x, y) & 0xffffff) != 0x203040) ++ink;
                }
            }
            require(ink > 50, "visible window/mechanism image " + name);
            ImageIO.write(rendered, "png", new File(output, "shot_segmented_" + name + ".png"));
            // Checked after the PNG is written, so a failing image is still saved to disk.
            require(GL11.glGetError() == 0, "GL state " + name);
        } finally {
            // These calls run even when a require above throws. They undo the matrix changes made
            // before the try, release this framebuffer, and rebind the client's main framebuffer.
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888);
            frame.func_147608_a(); mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Holds only static checks, so no instances are made.
     */
    private SegmentedDoorRenderChecks() {}
}

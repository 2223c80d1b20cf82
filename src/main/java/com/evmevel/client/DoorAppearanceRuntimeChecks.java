/*
 * Runs client-side render checks for the programmable sliding doors: each check builds a small
 * VehicleWorld of door cells, renders it offscreen or inspects its cached meshes and baked models,
 * writes PNGs and CSV reports into the output folder, and throws through require when a pixel,
 * mesh or policy expectation fails. Fixture owns the world and the door tile under test and must
 * be closed after use, which every user in this file does in a finally block. capture is the
 * shared offscreen renderer that returns a 384-pixel square image, and difference counts changed
 * pixels between two captures. run drives the full suite, starting with the cache benchmark and
 * mirror checks before the per-size, per-design appearance matrix, while verticalSplit runs
 * joinedTileMeshes before its own split-leaf checks.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConnectingDetailedDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.FilesystemTextures;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.fml.client.FMLClientHandler;

import org.lwjgl.opengl.GL11;

/**
 * Holds only static checks; benchmarkSink is its single field.
 */
final class DoorAppearanceRuntimeChecks {
    /**
     * Receives every benchmark lookup result; writing to a volatile field keeps the 10,000-lookup
     * loop's work observable so it can't be discarded as dead code.
     */
    private static volatile Object benchmarkSink;

    /**
     * Door scene for one test: a VehicleWorld holding width by height door cells, and the tile
     * fetched back from its origin cell. Tests change that tile's appearance in place and
     * re-render it, so settings carry over to later steps until close.
     */
    static final class Fixture {
        final VehicleWorld world;
        final TileEntitySpaceDoor tile;
        final IBlockState state;
        final int width;
        final int height;

        /**
         * Unpaired fixture: a normal door is one cell wide, a large one three.
         */
        Fixture(Minecraft minecraft, boolean large, int design) {
            this(minecraft, large, design, false);
        }

        /**
         * Size follows the flags: large gives 3x3 cells, paired normal 2x2, plain normal 1x2
         * (width x height); large wins over paired when both are set.
         */
        Fixture(Minecraft minecraft, boolean large, int design, boolean paired) {
            Block block = Block.func_149684_b(large
                    ? "evmevel:large_programmable_door" : "evmevel:programmable_door");
            width = large ? 3 : paired ? 2 : 1;
            height = large ? 3 : 2;
            // Base state shared by every cell: facing south, right hinge, lower half, and PAIRED
            // true for large or paired doors; each cell overrides only HALF.
            state = block.func_176223_P()
                    .func_177226_a(BlockVandorDoor.FACING, EnumFacing.SOUTH)
                    .func_177226_a(BlockVandorDoor.HALF, BlockDoor.EnumDoorHalf.LOWER)
                    .func_177226_a(BlockVandorDoor.HINGE, BlockDoor.EnumHingePosition.RIGHT)
                    .func_177226_a(BlockConnectingDetailedDoor.PAIRED, large || paired);
            List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Every cell gets its own tile placed at (x, y, 0) and configured with the
                    // requested design; these loop instances only supply the NBT stored in each
                    // cell.
                    TileEntitySpaceDoor t = large ? new TileEntityLargeProgrammableDoor()
                            : new TileEntitySpaceDoor();
                    t.func_174878_a(new BlockPos(x, y, 0));
                    t.configure(design, 1, true, 0, true, true, false, 0, false);
                    // Each large tile is assigned to BlockPos.field_177992_a, the same position
                    // the fixture later reads its tile from, so all nine cells name that cell.
                    if (t instanceof TileEntityLargeProgrammableDoor) {
                        ((TileEntityLargeProgrammableDoor) t).assign(BlockPos.field_177992_a);
                    }
                    // Only the bottom row (y == 0) is LOWER; every higher row, including the
                    // middle row of a large door, is UPPER.
                    cells.add(new VehicleStructure.Cell(t.func_174877_v(),
                            state.func_177226_a(BlockVandorDoor.HALF, y == 0
                                    ? BlockDoor.EnumDoorHalf.LOWER : BlockDoor.EnumDoorHalf.UPPER),
                            t.func_189515_b(new NBTTagCompound())));
                }
            }
            // tile is read back from the world rather than kept from the loop, so tests act on the
            // instance the world holds.
            world = new VehicleWorld(minecraft.field_71441_e, VehicleStructure.display(cells));
            tile = (TileEntitySpaceDoor) world.func_175625_s(BlockPos.field_177992_a);
        }

        /**
         * Unloads the screen groups registered for this world; each user calls it in a finally
         * block so a failed require does not leave them loaded.
         */
        void close() {
            TEAnimatedScreenSelector.unloadGroups(world);
        }
    }

    /**
     * Renders a large design-2 door at progress 0, 0.5 and 1 and checks the leaf parts part at the
     * seam. Probes use the 384-square capture in column 145: row 187 sits next to the middle row
     * 192, row 60 is 132 rows above it and row 323 is 131 rows below.
     */
    static void verticalSplit(Minecraft minecraft, File output) throws Exception {
        // The joined-mesh expectations must pass before any image is taken here.
        joinedTileMeshes(minecraft);
        Fixture fixture = new Fixture(minecraft, true, 2);
        try {
            // The fourth argument becomes 4 where Fixture used 0, and placement depth is set to 0,
            // before any capture, so all four images share this configuration.
            fixture.tile.configure(2, 1, true, 4, true, true,
                    false, 0, false);
            fixture.tile.setPlacementDepth(0);
            BufferedImage closed = capture(minecraft, fixture, false, 0.0F, false);
            BufferedImage half = capture(minecraft, fixture, false, 0.5F, false);
            BufferedImage open = capture(minecraft, fixture, false, 1.0F, false);
            // The fourth capture repeats the half-open pose through OpaqueDoorBatch instead of the
            // ordinary renderer.
            BufferedImage batch = capture(minecraft, fixture, false, 0.5F, true);
            int top = half.getRGB(145, 60);
            int bottom = half.getRGB(145, 323);
            // Batch and ordinary paths may differ in fewer than 200 pixels, a pixel counting when
            // its summed channel change exceeds 15.
            require(difference(half, batch) < 200,
                    "Sliding Split opaque batch matches ordinary renderer");
            // At the centre probe the closed image must differ from the open one while the
            // half-open one already matches it, so the seam has cleared by progress 0.5.
            require(closed.getRGB(145, 187) != open.getRGB(145, 187)
                            && half.getRGB(145, 187) == open.getRGB(145, 187),
                    "closed center contains the leaf and separates during motion");
            // At half-open the upper and lower probes must still differ from the fully open image.
            require(top != open.getRGB(145, 60) && bottom != open.getRGB(145, 323),
                    "both parts move away from the central seam");
            ImageIO.write(closed, "png", new File(output, "sliding-split-closed.png"));
            ImageIO.write(half, "png", new File(output, "sliding-split-half-open.png"));
            ImageIO.write(open, "png", new File(output, "sliding-split-open.png"));
        } finally {
            fixture.close();
        }
        System.out.println("[evmevel] vertical-door-split-render PASS closed/half/open upright "
                + "leaf meshes and opaque batch parity");
    }

    /**
     * Checks that Tile-mode face meshes for joined large-door groups keep every emitted quad at
     * most one block across after scaling, for groups of 1 or 2 columns and 1 or 2 rows.
     */
    static void joinedTileMeshes(Minecraft minecraft) throws Exception {
        Fixture fixture = new Fixture(minecraft, true, 2);
        // vertices is read by reflection because the check inspects the raw float array the mesh
        // keeps.
        Field field = StaticSurfaceMesh.class.getDeclaredField("vertices");
        field.setAccessible(true);
        // The material choice comes from a vanilla block item and stays fixed, so only the scale
        // changes between cache lookups.
        int choice = CustomBlockMaterials.choice(new ItemStack(Blocks.field_150348_b));
        try {
            SelectedDoorGeometry geometry = DoorRenderModels.get(fixture.state.func_177230_c(),
                    fixture.tile.metadata(true, false, 1)).selected();
            for (int columns = 1; columns <= 2; columns++) {
                for (int rows = 1; rows <= 2; rows++) {
                    // Each group step adds 1.5 to the scale: one column gives 1.5, two give 3.0.
                    double sx = 1.5 * columns;
                    double sy = 1.5 * rows;
                    StaticSurfaceMesh mesh = SelectedDoorFaceCache.get(geometry, choice,
                            1,
                            sx, sy, false);
                    float[] data = (float[]) field.get(mesh);
                    require(data.length > 0, "joined tiled face emits vertices");
                    // Each quad spans 32 floats: four vertices of eight floats each.
                    for (int q = 0; q < data.length; q += 32) {
                        // Bounding box of the quad's four vertices, taken from float 0 (x) and
                        // float 1 (y) of each eight-float vertex.
                        double x0 = Double.POSITIVE_INFINITY, y0 = x0;
                        double x1 = Double.NEGATIVE_INFINITY, y1 = x1;
                        for (int v = 0; v < 4; v++) {
                            x0 = Math.min(x0, data[q + v * 8]);
                            x1 = Math.max(x1, data[q + v * 8]);
                            y0 = Math.min(y0, data[q + v * 8 + 1]);
                            y1 = Math.max(y1, data[q + v * 8 + 1]);
                        }
                        // The scaled span must not exceed one block, so at sx 3.0 a quad may cover
                        // at most a third of a unit in mesh x; the 0.00001 slack absorbs float
                        // rounding.
                        require((x1 - x0) * sx <= 1.00001 && (y1 - y0) * sy <= 1.00001,
                                "Tile keeps one-block square pixels after joined group scale "
                                        + columns + "x" + rows);
                    }
                    // A second lookup with identical arguments must return the same object, not an
                    // equal copy.
                    require(SelectedDoorFaceCache.get(geometry, choice,
                                    1, sx, sy, false) == mesh,
                            "joined dimensions reuse cached tessellation");
                }
            }
        } finally {
            fixture.close();
        }
        System.out.println("[evmevel] joined-large-door-texture PASS emitted square-pixel Tile "
                + "quads for 1x1/2x1/1x2/2x2 dimensions");
    }

    /**
     * Runs the whole appearance suite in a fixed order: cache benchmark, custom and filesystem
     * mirror checks, CompanyDoorChecks, the distance check, then the size-by-design matrix that
     * writes door-render-costs.csv. With 2 sizes and 4 designs, cases ends at 72: six frame
     * captures per fixture (48) plus four glass tints for each of the six non-2 fixtures (24).
     */
    static void run(Minecraft minecraft, File output) throws Exception {
        benchmarkCaches(output);
        customMirror(minecraft, output);
        filesystemMirror(minecraft, output);
        CompanyDoorChecks.run(minecraft, output);
        worldGeometryDistance(minecraft);
        // Screen indices for the frame front finish and the interior material, used as frame and
        // glass values below; -1 in those fields serves as the unselected baseline.
        int bg = ScreenHousingTextures.screenIndex("frames/frames-door-window/vandor_bg");
        int inside = ScreenHousingTextures.screenIndex("materials/cool_steel");
        int cases = 0;
        // One CSV row per size and design; try-with-resources closes the writer even when a
        // require throws.
        try (PrintWriter report = new PrintWriter(new File(output, "door-render-costs.csv"))) {
            report.println("size,design,frame_quads_per_leaf,leaf_quads_per_leaf,"
                    + "glass_quads_per_leaf,assembly_tiles,opaque_batch_available");
            for (boolean large : new boolean[] {false, true}) {
                for (int design : new int[] {2, 15, 16, 29}) {
                    Fixture f = new Fixture(minecraft, large, design);
                    String prefix = (large ? "large" : "normal") + "-"
                            + TileEntitySpaceDoor.DESIGNS[design];
                    try {
                        // Design 2 skips the rim check; for the others the framed leaf must carry
                        // at least as many quads with the interior texture as the unframed model
                        // has interior-rim quads, and at least one.
                        if (design != 2) {
                            DoorRenderModels.Entry leaf = DoorRenderModels.get(
                                    f.state.func_177230_c(),
                                    f.tile.metadata(large, false, 1));
                            int nativeRim = 0, selectedRim = 0;
                            // side -1 asks the model for its quads with a null face, then 0 to 5
                            // cover each EnumFacing list.
                            for (int side = -1; side < 6; side++) {
                                for (BakedQuad q : leaf.model.func_188616_a(null,
                                        side < 0 ? null : EnumFacing.func_82600_a(side),
                                        0L)) {
                                    if (FrameDoorModel.interiorQuad(q, leaf.model)) nativeRim++;
                                }
                            }
                            // Setting interior before framed makes the selected leaf use the
                            // inside material; the capture loop below resets it to -1 first.
                            f.tile.frameAppearance.interior = inside;
                            // Large doors are framed at scale 1.5 and normal ones at 1.0, the same
                            // scale used for the part counts later.
                            IBakedModel selectedLeaf = leaf.framed(f.tile.frameAppearance, large ? 1.5 : 1.0);
                            for (int side = -1; side < 6; side++) {
                                for (BakedQuad q : selectedLeaf.func_188616_a(null,
                                        side < 0 ? null : EnumFacing.func_82600_a(side),
                                        0L)) {
                                    if (q.func_187508_a().func_94215_i()
                                            .equals(ScreenHousingTextures.fullTexture(inside))) {
                                        selectedRim++;
                                    }
                                }
                            }
                            require(nativeRim > 0 && selectedRim >= nativeRim,
                                    "leaf inner rim finish missing " + prefix);
                        }
                        // For each view the baseline has neither finish; variant bit 1 adds the
                        // front finish and bit 2 the interior one, so variants 1, 2 and 3 are
                        // front, interior and both.
                        for (boolean oblique : new boolean[] {false, true}) {
                            f.tile.frameAppearance.front = -1;
                            f.tile.frameAppearance.interior = -1;
                            BufferedImage original = capture(minecraft, f, oblique, 0.0F, false);
                            for (int variant = 1; variant <= 3; variant++) {
                                f.tile.frameAppearance.front = (variant & 1) != 0 ? bg : -1;
                                f.tile.frameAppearance.interior =
                                        (variant & 2) != 0 ? inside : -1;
                                BufferedImage selected = capture(minecraft, f, oblique, 0.0F, false);
                                ImageIO.write(selected, "png", new File(output,
                                        "door-frames-" + prefix + "-" + variant
                                                + (oblique ? "-oblique" : "") + ".png"));
                                // A visible change is required only when the front finish is on or
                                // the view is oblique; variant 2 seen head-on passes whatever its
                                // pixel difference.
                                if ((variant & 1) != 0 || oblique) {
                                    require(difference(original, selected) > 10,
                                            "frame finish invisible " + prefix
                                                    + " variant=" + variant
                                                    + " oblique=" + oblique);
                                }
                                // After this loop variant 3 leaves both finishes set on the tile,
                                // so the batch capture and quad counts below use the fully
                                // finished frame.
                                cases++;
                            }
                        }
                        // Only design 2 checks batch parity, and only when FMLClientHandler
                        // reports no hasOptifine; otherwise availability is still written to the
                        // CSV but not required.
                        if (design == 2) {
                            boolean available = OpaqueDoorBatch.available(f.tile);
                            if (!FMLClientHandler.instance().hasOptifine()) {
                                require(available, "custom frames lost supported opaque batch "
                                        + prefix);
                                BufferedImage prepared = capture(minecraft, f, false, 0.5F, true);
                                BufferedImage normal = capture(minecraft, f, false, 0.5F, false);
                                ImageIO.write(prepared, "png",
                                        new File(output, "door-frames-" + prefix + "-batched-moving.png"));
                                ImageIO.write(normal, "png",
                                        new File(output, "door-frames-" + prefix + "-regular-moving.png"));
                                // Same 200-pixel tolerance as verticalSplit; the count is computed
                                // again for the message.
                                require(difference(prepared, normal) < 200,
                                        "batched custom frame changes pixels " + prefix
                                                + " pixels=" + difference(prepared, normal));
                            }
                        }

                        // Quad counts for parts 0 to 2; only part 0 is wrapped by FrameDoorModel
                        // with the tile's current finishes, so counts[0] reflects the framed
                        // geometry.
                        double scale = large ? 1.5 : 1.0;
                        int[] counts = new int[3];
                        for (int part = 0; part < 3; part++) {
                            DoorRenderModels.Entry entry = DoorRenderModels.get(
                                    f.state.func_177230_c(), f.tile.metadata(large, false, part));
                            IBakedModel model = part == 0
                                    ? FrameDoorModel.get(entry.model, f.tile.frameAppearance, scale)
                                    : entry.model;
                            for (int side = -1; side < 6; side++) {
                                EnumFacing facing = side < 0
                                        ? null : EnumFacing.func_82600_a(side);
                                counts[part] += model.func_188616_a(null, facing, 0L).size();
                            }
                        }
                        // assembly_tiles reports the size of the fixture world's tile collection.
                        report.println((large ? "large" : "normal") + "," + design + ","
                                + counts[0] + ","
                                + counts[1] + ","
                                + counts[2] + ","
                                + f.world.tiles.size() + "," + OpaqueDoorBatch.available(f.tile));
                        if (design != 2) {
                            // Tints 0 to 3 with the other glass fields fixed; only tint 3 must
                            // make the glass opaque, which also decides whether capture adds its
                            // second render pass.
                            for (int tint = 0; tint < 4; tint++) {
                                f.tile.setGlassAppearance(new DoorGlassAppearance(-1,
                                        12,
                                        tint, 1));
                                BufferedImage glass = capture(minecraft, f, false, 0.0F, false);
                                ImageIO.write(glass, "png", new File(output,
                                        "door-glass-" + prefix + "-"
                                                + GlassTextures.tintLabel(tint) + ".png"));
                                require(f.tile.opaqueGlass() == (tint == 3),
                                        "door glazing pass policy");
                                cases++;
                            }
                            // Material-textured glass (inside, tint 3) is captured oblique and
                            // half-open, then the tile is reconfigured with 3 as the fourth
                            // argument; that last setup is captured only for large doors.
                            f.tile.setGlassAppearance(new DoorGlassAppearance(inside, 0,
                                    3, 1));
                            ImageIO.write(capture(minecraft, f, true, 0.5F, false), "png",
                                    new File(output, "door-glass-" + prefix + "-material-moving.png"));
                            f.tile.configure(design, 1, true,
                                    3, true, true, false, 0, false);
                            if (large) {
                                ImageIO.write(capture(minecraft, f, false, 0.5F, false), "png",
                                        new File(output, "door-glass-" + prefix + "-X-moving.png"));
                            }
                        }
                    } finally {
                        f.close();
                    }
                }
            }
        }
        // cases counts only this method's matrix; the mirror checks print their own counts.
        System.out.println("[evmevel][reprolab] door-appearance-render PASS cases="
                + cases
                + " native normal/large Standard Light/Dark independent frame finishes"
                + " square material native glass4 tints moving/X split batch parity");
    }

    /**
     * For each listed block, a fresh tile from createTileEntity is serialized into a one-cell
     * VehicleWorld; the tile that world holds at BlockPos.field_177992_a must return
     * Double.MAX_VALUE from func_145833_n.
     */
    private static void worldGeometryDistance(Minecraft minecraft) {
        for (String id : new String[] {"programmable_wall", "programmable_glass",
                "programmable_porthole_wall", "programmable_porthole_block",
                "programmable_diagonal_glass", "programmable_door",
                "large_programmable_door"}) {
            Block block = Block.func_149684_b("evmevel:" + id);
            // A missing registration or a null tile is reported through require with the block id
            // instead of failing later on a null reference.
            require(block != null, "distance fixture registry " + id);
            IBlockState state = block.func_176223_P();
            TileEntity fresh = block.createTileEntity(minecraft.field_71441_e, state);
            require(fresh != null, "distance fixture tile " + id);
            fresh.func_174878_a(BlockPos.field_177992_a);
            VehicleWorld view = new VehicleWorld(minecraft.field_71441_e,
                    VehicleStructure.display(Collections.singletonList(
                            new VehicleStructure.Cell(BlockPos.field_177992_a, state,
                                    fresh.func_189515_b(new NBTTagCompound())))));
            TileEntity tile = view.func_175625_s(BlockPos.field_177992_a);
            require(tile.func_145833_n() == Double.MAX_VALUE,
                    "world geometry retains tile distance cutoff " + id);
        }
        System.out.println("[evmevel][reprolab] world-geometry-distance PASS walls glass "
                + "flat/diagonal portholes normal/large doors chunk/frustum visibility "
                + "no64-block-cutoff");
    }

    /**
     * Checks that mirrored custom-block face meshes are exact reflections of the unmirrored ones
     * and that rendered paired or large doors look left-right symmetric. The loops cover 2 sizes,
     * 3 layout modes, 2 materials and 2 hinge sides, so count reaches 24.
     */
    private static void customMirror(Minecraft minecraft, File output) throws Exception {
        int count = 0;
        Field data = StaticSurfaceMesh.class.getDeclaredField("vertices");
        data.setAccessible(true);
        for (boolean large : new boolean[] {false, true}) {
            for (int mode = 0; mode < 3; mode++) {
                for (Block material : new Block[] {Blocks.field_180413_ao, Blocks.field_150460_al}) {
                    // !large makes every normal fixture a paired one, giving widths 2 and 3 so
                    // each image has a centre to mirror around.
                    Fixture f = new Fixture(minecraft, large, 2,
                            !large);
                    try {
                        // For the first material the choice comes from a separate item rather than
                        // the block's own stack; either way isCustom must accept it.
                        int choice = CustomBlockMaterials.choice(material == Blocks.field_180413_ao
                                ? new ItemStack(Items.field_179570_aq) : new ItemStack(material));
                        require(CustomBlockMaterials.isCustom(choice),
                                "fixture must select a real custom block item "
                                        + material.getRegistryName());
                        f.tile.setFaceTexture(choice);
                        f.tile.setTextureLayout(mode);
                        for (boolean right : new boolean[] {false, true}) {
                            SelectedDoorGeometry geometry = DoorRenderModels.get(
                                    f.state.func_177230_c(),
                                    f.tile.metadata(true, right, 1)).selected();
                            // Both meshes use the same geometry, choice, mode and scale and differ
                            // only in the mirror flag.
                            StaticSurfaceMesh original = SelectedDoorFaceCache.get(geometry, choice,
                                    mode, large ? 1.5 : 1.0, false);
                            StaticSurfaceMesh mirror = SelectedDoorFaceCache.get(geometry, choice,
                                    mode, large ? 1.5 : 1.0, true);
                            float[] a = (float[]) data.get(original);
                            float[] b = (float[]) data.get(mirror);
                            require(a.length == b.length && a.length > 0,
                                    "mirrored material geometry missing");
                            // Reflection across the middle of bounds[0] and bounds[3]: x maps to
                            // sum - x, so with bounds 0 and 1 an x of 0.2 becomes 0.8.
                            double sum = geometry.bounds[0] + geometry.bounds[3];
                            for (int q = 0; q < a.length; q += 32) {
                                for (int v = 0; v < 4; v++) {
                                    int x = q + v * 8;
                                    // Mirrored vertex v is compared with source vertex 3 - v,
                                    // because reflecting one axis reverses a quad's winding and
                                    // reversing the vertex order restores it; floats 1 to 4 must
                                    // match exactly.
                                    int y = q + (3 - v) * 8;
                                    require(Math.abs(b[x] - (sum - a[y])) < 1e-6
                                                    && b[x + 1] == a[y + 1]
                                                    && b[x + 2] == a[y + 2]
                                                    && b[x + 3] == a[y + 3]
                                                    && b[x + 4] == a[y + 4],
                                            "custom artwork must reflect across leaf including "
                                                    + "split upper/lower door sprites");
                                }
                            }
                            require(SelectedDoorFaceCache.get(geometry, choice, mode,
                                            large ? 1.5 : 1.0, true) == mirror,
                                    "mirrored mesh cache reused");
                            count++;
                        }
                        // One capture per size, mode and material after both hands are checked;
                        // the pixel test below uses only the first material with mode 0.
                        BufferedImage image = capture(minecraft, f, false, 0.0F, false);
                        ImageIO.write(image, "png", new File(output,
                                "door-custom-mirrored-" + (large ? "large" : "paired") + "-"
                                        + material.getRegistryName().func_110623_a() + "-" + mode
                                        + ".png"));
                        if (material == Blocks.field_180413_ao
                                && mode == 0) {
                            // Compares each pixel in columns 40 to 173 with its mirror column
                            // width - 1 - x (210 to 343), over rows 40 to 343. That is 304 by 134
                            // = 40,736 pixels, and fewer than 40,736 / 15 = 2,715 may differ by
                            // more than 30 in summed channels.
                            int different = 0, total = 0;
                            for (int y = 40; y < 344; y++) {
                                for (int x = 40; x < 174; x++) {
                                    int a = image.getRGB(x, y), b = image.getRGB(image.getWidth() - 1 - x, y);
                                    int delta = Math.abs((a >> 16 & 255) - (b >> 16 & 255))
                                            + Math.abs((a >> 8 & 255) - (b >> 8 & 255))
                                            + Math.abs((a & 255) - (b & 255));
                                    if (delta > 30) different++;
                                    total++;
                                }
                            }
                            require(different < total / 15,
                                    "actual paired/large custom door pixels must mirror around centre: "
                                            + different + "/" + total);
                        }
                    } finally {
                        f.close();
                    }
                }
            }
        }
        System.out.println("[evmevel][reprolab] door-custom-mirror PASS cases=" + count
                + " normal/large both-hands Fit/Tile/Auto asymmetric-block/vanilla-door "
                + "split-sprites cached-geometry");
    }

    /**
     * Same symmetry test for a texture found by filesystem path, over 2 sizes and 3 layouts, so
     * cases reaches 6; the mirror policy must be true for one flag value and false for the other.
     */
    private static void filesystemMirror(Minecraft minecraft, File output) throws Exception {
        int choice = FilesystemTextures.identifier("Reference/portrait.png");
        int cases = 0;
        // The identifier must already map to a positive local index before the first capture.
        require(ScreenHousingTextures.localIndex(choice) > 0,
                "filesystem portrait discovered before atlas loading");
        for (boolean large : new boolean[] {false, true}) {
            for (int layout = 0; layout < 3; layout++) {
                Fixture f = new Fixture(minecraft, large, 2, !large);
                try {
                    f.tile.setFaceTexture(choice);
                    f.tile.setTextureLayout(layout);
                    require(ScreenHousingTextures.doorArtworkMirror(choice, true)
                                    && !ScreenHousingTextures.doorArtworkMirror(choice, false),
                            "filesystem leaf mirror policy");
                    BufferedImage image = capture(minecraft, f, false, 0.0F, false);
                    ImageIO.write(image, "png", new File(output,
                            "door-filesystem-mirrored-" + (large ? "large" : "paired") + "-"
                                    + layout + ".png"));
                    // Same window and threshold as the custom mirror check: at most 2,714 of
                    // 40,736 pixels may differ by more than 30.
                    int different = 0, total = 0;
                    for (int y = 40; y < 344; y++) {
                        for (int x = 40; x < 174; x++) {
                            int a = image.getRGB(x, y), b = image.getRGB(image.getWidth() - 1 - x, y);
                            int delta = Math.abs((a >> 16 & 255) - (b >> 16 & 255))
                                    + Math.abs((a >> 8 & 255) - (b >> 8 & 255))
                                    + Math.abs((a & 255) - (b & 255));
                            if (delta > 30) different++;
                            total++;
                        }
                    }
                    require(different < total / 15,
                            "actual paired/large filesystem door pixels must mirror around centre: "
                                    + different + "/" + total);
                    cases++;
                } finally {
                    f.close();
                }
            }
        }
        System.out.println("[evmevel][reprolab] door-filesystem-mirror PASS cases=" + cases
                + " paired/Large Fit/Tile/Stretch real config PNG atlas rendered centre symmetry");
    }

    /**
     * Times 10,000 DoorRenderModels lookups, each framed with one fixed FrameAppearance, and
     * records median and high-percentile time plus allocated bytes in door-cache-costs.csv.
     */
    private static void benchmarkCaches(File output) throws Exception {
        Block block = Block.func_149684_b("evmevel:programmable_door");
        // Metadata is built statically, so the benchmark needs no fixture or world.
        int metadata = TileEntitySpaceDoor.metadata(2, 1, true,
                false, false, 0, true);
        FrameAppearance frame = new FrameAppearance();
        frame.front = ScreenHousingTextures.screenIndex("frames/frames-door-window/vandor_bg");
        frame.interior = ScreenHousingTextures.screenIndex("light_alloy_hull");
        // Only rounds 0 to 30 are stored, filling exactly these 31 slots.
        double[] times = new double[31];
        long[] bytes = new long[31];
        // Twenty warm-up rounds are run before the 31 measured ones.
        for (int round = -20;
                round < 31; round++) {
            long startBytes = BenchmarkAllocations.currentThreadBytes();
            long start = System.nanoTime();
            for (int i = 0; i < 10_000; i++) {
                DoorRenderModels.Entry entry = DoorRenderModels.get(block, metadata);
                benchmarkSink = entry.framed(frame, 1.0);
            }
            long elapsed = System.nanoTime() - start;
            long used = BenchmarkAllocations.currentThreadBytes() - startBytes;
            if (round >= 0) {
                // Nanoseconds become milliseconds.
                times[round] = elapsed / 1_000_000.0;
                bytes[round] = used;
            }
        }
        // The arrays are sorted independently, so times[15] and bytes[15] are each a median but
        // may come from different rounds; times[29], the second-highest of 31, is reported as p95.
        Arrays.sort(times);
        Arrays.sort(bytes);
        try (PrintWriter report = new PrintWriter(new File(output, "door-cache-costs.csv"))) {
            report.println("lookups,p50_ms,p95_ms,allocated_bytes");
            report.println("10000," + times[15] + ","
                    + times[29] + ","
                    + bytes[15]);
        }
        System.out.println("[evmevel][reprolab] door-cache-cost lookups=10000 median-ms="
                + times[15]
                + " allocated-bytes=" + bytes[15]);
    }

    /**
     * Counts pixels whose red, green and blue differences add up to more than 15, ignoring alpha;
     * b must be at least as large as a, which holds for two captures of the same size.
     */
    private static int difference(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getRGB(x, y);
                int q = b.getRGB(x, y);
                if (Math.abs((p >> 16 & 255) - (q >> 16 & 255))
                        + Math.abs((p >> 8 & 255) - (q >> 8 & 255))
                        + Math.abs((p & 255) - (q & 255)) > 15) n++;
            }
        }
        return n;
    }

    /**
     * Renders the fixture into a temporary 384-square framebuffer and returns it as an image;
     * progress goes straight to the door renderer, with 0.0, 0.5 and 1.0 used here for closed,
     * half-open and open.
     */
    static BufferedImage capture(Minecraft minecraft, Fixture f, boolean oblique,
                                 float progress, boolean batch) {
        int size = 384;
        Framebuffer target = new Framebuffer(size,
                size, true);
        // The current render pass is saved so the finally block can restore it after passes 0 and
        // 1 are forced below.
        int previous = MinecraftForgeClient.getRenderPass();
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Margin around the door: 0.15 block head-on and 0.6 when oblique; the bounds passed below
        // are the door's width and height widened by this margin on each side.
        double padding = oblique ? .6 : .15;
        GlStateManager.func_179130_a(-padding, f.width + padding, -padding, f.height + padding,
                -32, 32);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            target.func_147610_a(true);
            GlStateManager.func_179096_D();
            // The oblique turn is bracketed by translations to and from the door's centre (half
            // width, half height), so it pivots about that centre.
            if (oblique) {
                GlStateManager.func_179137_b((double) f.width / 2.0, (double) f.height / 2.0, 0.0);
                GlStateManager.func_179114_b(35, 0, 1, 0);
                GlStateManager.func_179114_b(-12, 1, 0, 0);
                GlStateManager.func_179137_b(-(double) f.width / 2.0, -(double) f.height / 2.0, 0.0);
            }
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(.12F, .18F, .25F, 1.0F);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179129_p();
            GlStateManager.func_179106_n();
            GlStateManager.func_179140_f();
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            minecraft.field_71460_t.func_175072_h();
            Tessellator.func_178181_a().func_178180_c()
                    .func_178969_c(0.0, 0.0, 0.0);
            ForgeHooksClient.setRenderPass(0);
            minecraft.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            // The batch path fills the shared builder through OpaqueDoorBatch.draw and submits it
            // in one call; the ordinary path goes through TESlidingDoor.renderSpaceDoor.
            if (batch) {
                BufferBuilder b
                        = Tessellator.func_178181_a().func_178180_c();
                b.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                OpaqueDoorBatch.draw(f.tile, f.state, progress, 0.0, 0.0, 0.0, b);
                Tessellator.func_178181_a().func_78381_a();
            } else {
                TESlidingDoor.renderSpaceDoor(f.tile, f.state, EnumFacing.SOUTH, progress,
                        0.0, 0.0, 0.0);
                // Width 2 only arises for a paired normal door, so its second leaf is drawn one
                // block over with the hinge on the left.
                if (f.width == 2) {
                    TESlidingDoor.renderSpaceDoor(f.tile,
                            f.state.func_177226_a(BlockVandorDoor.HINGE, BlockDoor.EnumHingePosition.LEFT),
                            EnumFacing.SOUTH, progress, 1.0, 0.0, 0.0);
                }
            }
            // A second pass at render pass 1 runs only for company glass or non-opaque glass, so
            // tint 3 glass is drawn in pass 0 alone; this pass uses the ordinary renderer even for
            // batch captures.
            if (f.tile.hasCompanyGlass() || f.tile.hasGlass() && !f.tile.opaqueGlass()) {
                ForgeHooksClient.setRenderPass(1);
                TESlidingDoor.renderSpaceDoor(f.tile, f.state, EnumFacing.SOUTH, progress,
                        0.0, 0.0, 0.0);
                if (f.width == 2) {
                    TESlidingDoor.renderSpaceDoor(f.tile,
                            f.state.func_177226_a(BlockVandorDoor.HINGE, BlockDoor.EnumHingePosition.LEFT),
                            EnumFacing.SOUTH, progress, 1.0, 0.0, 0.0);
                }
            }
            // GL11.glFinish waits for all queued drawing before the pixels are read back.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(size, size, target);
        } finally {
            // Runs even when rendering throws, so the saved render pass comes back and the setup
            // made before drawing is unwound.
            ForgeHooksClient.setRenderPass(previous);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            target.func_147608_a();
            minecraft.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Every failed expectation ends its check with an IllegalStateException whose message starts
     * with "Door appearance: ".
     */
    private static void require(boolean value, String why) {
        if (!value) throw new IllegalStateException("Door appearance: " + why);
    }
}

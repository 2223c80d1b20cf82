/*
 * Runs in-game self-checks on joined housing textures and stops with an IllegalStateException at
 * the first expectation that fails. run is the entry point. It checks the texture picker and the
 * Fit appearance, then saved join-parity handling and directional joins. After that it builds
 * two-by-three groups of programmable blocks in a VehicleWorld for every face, horizontal facing
 * and layout 0 to 2, bakes their real models and measures the face quads. Each section prints a
 * PASS line only after all of its requirements hold.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.HousingFaceLayouts;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.ProgrammableHousingState;
import com.evmevel.gear.ArmPayload;
import com.evmevel.surface.TextureJoinMigration;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.MovingBlockSupport;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.property.IExtendedBlockState;

/**
 * Runtime checks for joined housing textures using real block models.
 */
final class JoinedHousingRuntimeChecks {
    /**
     * Order matters only for failure reporting: the first failing section throws and the later
     * ones never run.
     */
    static void run(Minecraft mc) {
        // tilesPicker uses reflection and declares checked exceptions, so both checks are wrapped
        // and any failure surfaces as one IllegalStateException naming the Fit appearance check.
        try {
            tilesPicker();
            JoinedFitAppearanceChecks.run(mc);
        } catch (Exception ex) {
            throw new IllegalStateException("Joined Fit vanilla appearance", ex);
        }
        legacyParity(mc);
        directional(mc);
        // Counts completed cases; a full pass reaches 6 faces × 4 facings × 3 layouts = 72.
        int proved = 0;
        // Coordinate 15 is the last block before the chunk boundary at 16, so every group built
        // from here spans two chunks.
        BlockPos origin = new BlockPos(15, 10, 15);
        // The logo texture index must be positive for the fixture to count as found.
        int logo = ScreenHousingTextures.screenIndex("corp/ashiro_logo");
        require(logo > 0, "company logo fixture");
        for (EnumFacing face : EnumFacing.values()) {
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                for (int layout = 0; layout < 3; layout++) {
                    // u and v are the two in-plane axes of the face being tested. For an X-axis
                    // face, u = SOUTH and v = UP, so cells sit at z 15–16 and y 10–12. For a
                    // Y-axis face, u = EAST and v = SOUTH, so x 15–16 and z 15–17 cross both x =
                    // 16 and z = 16.
                    EnumFacing u = face.func_176740_k() == EnumFacing.Axis.X
                            ? EnumFacing.SOUTH : EnumFacing.EAST;
                    EnumFacing v = face.func_176740_k() == EnumFacing.Axis.Y
                            ? EnumFacing.SOUTH : EnumFacing.UP;
                    IBlockState state = ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P()
                            .func_177226_a(BlockAnimatedScreenSelector.FACING, facing);
                    List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
                    // x runs 0..1 along u and y runs 0..2 along v, giving a group two wide and
                    // three tall. Every cell carries the same logo and layout and is stored as its
                    // written NBT.
                    for (int y = 0; y < 3; y++) {
                        for (int x = 0; x < 2; x++) {
                            BlockPos pos = origin.func_177967_a(u, x).func_177967_a(v, y);
                            TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector();
                            tile.func_174878_a(pos);
                            tile.setHousingTexture(logo);
                            tile.setMainTextureLayout(layout);
                            cells.add(new VehicleStructure.Cell(pos, state,
                                    tile.func_189515_b(new NBTTagCompound())));
                        }
                    }
                    // All six cells go into one VehicleWorld so that each cell's extended state
                    // can see its neighbours.
                    VehicleWorld world = new VehicleWorld(mc.field_71441_e,
                            VehicleStructure.display(cells));
                    ProgrammableHousingModel model = new ProgrammableHousingModel(
                            mc.func_175602_ab().func_184389_a(state), false);
                    // edgeUv is recreated for every case and maps a world-space vertex position to
                    // the normalized UV last seen there.
                    Map<String, float[]> edgeUv = new HashMap<String, float[]>();
                    // Minimums start at 2 and maximums at -1, outside the normalized 0..1 range,
                    // so the first vertex replaces all four.
                    double minU = 2.0D, minV = 2.0D, maxU = -1.0D, maxV = -1.0D;
                    double imageArea = 0.0D, materialArea = 0.0D;
                    // Index 0 tracks world extent along u and index 1 along v, covering image
                    // quads only.
                    double[] cropMin = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
                    double[] cropMax = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
                    for (VehicleStructure.Cell cell : cells) {
                        TileEntityAnimatedScreenSelector tile
                                = (TileEntityAnimatedScreenSelector) world.func_175625_s(cell.pos);
                        IBlockState resolved = ModBlocks.PROGRAMMABLE_BLOCK
                                .getExtendedState(cell.state, world, cell.pos);
                        HousingFaceLayouts map = (HousingFaceLayouts)
                                ((IExtendedBlockState) resolved).getValue(ProgrammableHousingState.JOINED);
                        // For layouts 0 and 2, every cell must report a plane for this face whose
                        // three sizes multiply to 6, so the whole 2×3 group is joined across the
                        // chunk border.
                        if (layout != 1) {
                            HousingFaceLayouts.Plane plane = map.face(face);
                            require(plane != null && plane.size(0) * plane.size(1) * plane.size(2) == 6,
                                    "two-by-three plane crosses chunk borders");
                        }
                        // The quads come from the real baked model for the resolved extended
                        // state, requested with no side.
                        for (BakedQuad quad : model.func_188616_a(resolved, null, 0L)) {
                            int[] vertices = quad.func_178209_a();
                            // stride is the number of ints per vertex, since each quad has four
                            // vertices; the code reads position at offsets 0–2 and texture u, v at
                            // offsets 4 and 5.
                            int stride = vertices.length / 4;
                            // A quad is kept only if all four corners lie on this face's outer
                            // plane: coordinate 1 on the face axis for a positive direction, 0 for
                            // a negative one. For UP, all four corners need y = 1.
                            int faceAxis = face.func_176740_k().ordinal();
                            boolean actualFace = true;
                            for (int corner = 0; corner < 4; corner++) {
                                float value = Float.intBitsToFloat(vertices[corner * stride + faceAxis]);
                                actualFace &= Math.abs(value - (face.func_176743_c()
                                        == EnumFacing.AxisDirection.POSITIVE ? 1 : 0)) < 1.0e-6D;
                            }
                            if (!actualFace) {
                                continue;
                            }
                            // a and b are the edges from corner 0 to corners 1 and 3. The length
                            // of their cross product is the quad's area when it is a rectangle, so
                            // a full unit face gives 1.
                            double[] a = new double[3], b = new double[3];
                            for (int axis = 0; axis < 3; axis++) {
                                a[axis] = Float.intBitsToFloat(vertices[stride + axis])
                                        - Float.intBitsToFloat(vertices[axis]);
                                b[axis] = Float.intBitsToFloat(vertices[3 * stride + axis])
                                        - Float.intBitsToFloat(vertices[axis]);
                            }
                            double nx = a[1] * b[2] - a[2] * b[1];
                            double ny = a[2] * b[0] - a[0] * b[2];
                            double nz = a[0] * b[1] - a[1] * b[0];
                            double area = Math.sqrt(nx * nx + ny * ny + nz * nz);
                            // materialArea counts every face quad, while black concrete quads are
                            // skipped before imageArea and the UV and crop statistics.
                            materialArea += area;
                            if (quad.func_187508_a().func_94215_i().equals("minecraft:blocks/concrete_black")) {
                                continue;
                            }
                            imageArea += area;
                            for (int corner = 0; corner < 4; corner++) {
                                int offset = corner * stride;
                                for (int axis = 0; axis < 2; axis++) {
                                    // Axis ordinals map X to 0, Y to 1 and Z to 2. Adding the
                                    // cell's block coordinate to the local vertex coordinate gives
                                    // world positions that can be compared across cells.
                                    int worldAxis = (axis == 0 ? u : v).func_176740_k().ordinal();
                                    double coordinate = (worldAxis == 0 ? cell.pos.func_177958_n()
                                            : worldAxis == 1 ? cell.pos.func_177956_o()
                                            : cell.pos.func_177952_p())
                                            + Float.intBitsToFloat(vertices[offset + worldAxis]);
                                    cropMin[axis] = Math.min(cropMin[axis], coordinate);
                                    cropMax[axis] = Math.max(cropMax[axis], coordinate);
                                }
                                // The key is built from world coordinates, so a corner shared by
                                // two neighbouring cells produces the same string in both.
                                String position = cell.pos.func_177958_n()
                                        + Float.intBitsToFloat(vertices[offset]) + ":"
                                        + (cell.pos.func_177956_o() + Float.intBitsToFloat(vertices[offset + 1]))
                                        + ":" + (cell.pos.func_177952_p()
                                        + Float.intBitsToFloat(vertices[offset + 2]));
                                // Raw atlas coordinates are normalized into the sprite's own 0..1
                                // range. With sprite u 0.25..0.5 and vertex u 0.3125, tx = 0.0625
                                // / 0.25 = 0.25.
                                float tx = (Float.intBitsToFloat(vertices[offset + 4])
                                        - quad.func_187508_a().func_94209_e())
                                        / (quad.func_187508_a().func_94212_f()
                                        - quad.func_187508_a().func_94209_e());
                                float ty = (Float.intBitsToFloat(vertices[offset + 5])
                                        - quad.func_187508_a().func_94206_g())
                                        / (quad.func_187508_a().func_94210_h()
                                        - quad.func_187508_a().func_94206_g());
                                minU = Math.min(minU, tx);
                                minV = Math.min(minV, ty);
                                maxU = Math.max(maxU, tx);
                                maxV = Math.max(maxV, ty);
                                if (layout != 1) {
                                    // put returns the UV already recorded at this point. A
                                    // difference beyond 1e-4 between two cells at a shared corner
                                    // means the image has a seam there.
                                    float[] previous = edgeUv.put(position, new float[]{tx, ty});
                                    if (previous != null) {
                                        require(Math.abs(previous[0] - tx) < 1.0e-4D
                                                && Math.abs(previous[1] - ty) < 1.0e-4D,
                                                "joined texture has no UV seam " + face + facing + layout);
                                    }
                                }
                            }
                        }
                    }
                    // Stretch requires the normalized UVs of the whole group to reach exactly 0
                    // and 1 on both axes.
                    if (layout == 0) {
                        require(Math.abs(minU) < 1.0e-4D && Math.abs(minV) < 1.0e-4D
                                && Math.abs(maxU - 1.0D) < 1.0e-4D && Math.abs(maxV - 1.0D) < 1.0e-4D,
                                "Stretch maps one complete image over the group");
                    }
                    if (layout == 2) {
                        // The logo is square, so the centered crop spans the full
                        // image on one axis and two thirds on the other.
                        require(Math.abs(minU + maxU - 1.0D) < 1.0e-4D
                                        && Math.abs(minV + maxV - 1.0D) < 1.0e-4D,
                                "Fit centers the released image crop");
                        // du and dv are the overall UV spans; one must be 1 and the other 2/3.
                        double du = maxU - minU, dv = maxV - minV;
                        require(Math.abs(Math.max(du, dv) - 1.0D) < 1.0e-4D
                                        && Math.abs(Math.min(du, dv) - 2.0D / 3.0D) < 1.0e-4D,
                                "square artwork keeps its aspect through the legacy centered crop");
                        // Both areas must equal 6 block faces. Black concrete quads add only to
                        // materialArea, so equal totals also mean no black margin quads were
                        // emitted.
                        require(Math.abs(imageArea - 6.0D) < 1.0e-4D
                                        && Math.abs(materialArea - 6.0D) < 1.0e-4D,
                                "Fit covers the entire joined face without added margins");
                        // The image quads must span 2 blocks along u and 3 along v in world space,
                        // the full group.
                        require(Math.abs((cropMax[0] - cropMin[0]) - 2.0D) < 1.0e-4D
                                        && Math.abs((cropMax[1] - cropMin[1]) - 3.0D) < 1.0e-4D,
                                "Fit leaves full physical face geometry unchanged");
                    }
                    // Material split check for layouts 0 and 2: the origin cell is given a
                    // different housing texture, and sampling afterwards must give either no plane
                    // or a plane of size 1.
                    if (layout != 1) {
                        TileEntityAnimatedScreenSelector center
                                = (TileEntityAnimatedScreenSelector) world.func_175625_s(origin);
                        // Choosing 9 when the logo is 8, and 8 otherwise, keeps the new index
                        // different from the logo.
                        center.setHousingTexture(logo == 8 ? 9 : 8);
                        // sample reads the live world after the change, with the same 63 argument
                        // used elsewhere in this file.
                        HousingFaceLayouts changed = JoinedHousingFaces.sample(center, 63);
                        HousingFaceLayouts.Plane plane = changed.face(face);
                        require(plane == null || plane.size(0) * plane.size(1) * plane.size(2) == 1,
                                "different face materials split the shared image");
                    }
                    proved++;
                }
            }
        }
        System.out.println("[evmevel][reprolab] joined-block-textures PASS " + proved
                + " real-model cases, six faces four facings, chunk borders, continuous"
                + " UVs, Fit aspect and material splits");
    }

    /**
     * Builds a real HousingTextureList and reads its private categories and rows lists by
     * reflection, because the checks depend on its internal state after real search and click
     * input.
     */
    private static void tilesPicker() throws Exception {
        HousingTextureList picker = new HousingTextureList(20, 40, 220, -1, 20);
        Field categoryField = HousingTextureList.class.getDeclaredField("categories");
        categoryField.setAccessible(true);
        List<?> categories = (List<?>) categoryField.get(picker);
        require(categories.contains("Tiles") && !categories.contains("Floor"),
                "real picker uses Tiles category only");
        // The click at (25, 47) must report success before the typed characters can reach the
        // search text.
        require(picker.searchClick(25, 47, 0), "Tiles search focused");
        // Each character of "Tiles" is typed through the same key handler that user input goes
        // through.
        for (char character : "Tiles".toCharArray()) {
            picker.searchKey(character, 0);
        }
        Field rowsField = HousingTextureList.class.getDeclaredField("rows");
        rowsField.setAccessible(true);
        List<?> rows = (List<?>) rowsField.get(picker);
        // The filtered rows must number exactly 13, and each row is a texture index whose catalog
        // category must be Tiles.
        require(rows.size() == 13, "Tiles search contains all thirteen supplied textures");
        for (Object row : rows) {
            require("Tiles".equals(ScreenHousingTextures.category((Integer) row)),
                    "Tiles search excludes other categories");
        }
        // The click at (35, 73) must succeed and select a texture that is also in the Tiles
        // category.
        require(picker.click(35, 73, 0)
                        && "Tiles".equals(ScreenHousingTextures.category(picker.selected())),
                "real Tiles search row selected");
        System.out.println("[evmevel][reprolab] tiles-picker PASS category rename thirteen rows"
                + " actual search/click stable catalog IDs");
    }

    /**
     * Runs four cases, two blocks × parity values 1 and 2. Each case builds saved tile data with
     * raw join fields and checks that loading, validation, nested payloads, comparison and
     * translation keep or normalize exactly the fields they should.
     */
    private static void legacyParity(Minecraft mc) {
        Block[] blocks = {ModBlocks.PROGRAMMABLE_BLOCK,
                net.minecraft.block.Block.func_149684_b("evmevel:programmable_glass")};
        for (Block block : blocks) {
            for (int parity : new int[]{1, 2}) {
                IBlockState state = block.func_176223_P();
                BlockPos pos = new BlockPos(1, 30, 1);
                TileEntity seed = block.createTileEntity(mc.field_71441_e, state);
                seed.func_174878_a(pos);
                // okay is the seed tile's NBT with direction 5 and the raw parity. Its ForgeCaps
                // entry gets a copy of capability, which keeps the local compound untouched as a
                // reference for later equality checks.
                NBTTagCompound okay = seed.func_189515_b(new NBTTagCompound());
                okay.func_74768_a("TextureJoinDirection", 5);
                okay.func_74768_a("TextureJoinParity", parity);
                NBTTagCompound capability = new NBTTagCompound();
                capability.func_74768_a("TextureJoinParity", parity);
                capability.func_74778_a("owner", "external");
                okay.func_74782_a("ForgeCaps", capability.func_74737_b());
                VehicleStructure structure = VehicleStructure.display(Collections.singletonList(
                        new VehicleStructure.Cell(pos, state, okay)));
                NBTTagCompound save = structure.write();
                // The raw parity is written back into the first saved cell's Tile compound, so the
                // save carries that value whatever write stored.
                save.func_150295_c("Blocks", 10).func_150305_b(0)
                        .func_74775_l("Tile").func_74768_a("TextureJoinParity", parity);
                // original is a deep copy taken before reading, used to detect any change that
                // readDisplay or validate makes to save.
                NBTTagCompound original = save.func_74737_b();
                VehicleStructure fromSave = VehicleStructure.readDisplay(save);
                VehicleWorld fakeWorld = new VehicleWorld(mc.field_71441_e, fromSave);
                MovingBlockSupport.validate(fromSave, fakeWorld);
                NBTTagCompound cellTile = fromSave.cells.get(0).tileData();
                // The stored cell data must keep direction 5 and the raw parity, while the tile
                // placed in the VehicleWorld reports parity 0.
                require(cellTile.func_74762_e("TextureJoinDirection") == 5
                        && cellTile.func_74762_e("TextureJoinParity") == parity
                        && ((TextureJoinOwner) fakeWorld.func_175625_s(pos)).textureJoin()
                        .parity == 0,
                        "old saved palette retains raw policy while staged tile normalizes All");
                // The ForgeCaps compound must come through unchanged, and reading must not have
                // altered save.
                require(capability.equals(cellTile.func_74775_l("ForgeCaps"))
                                && save.equals(original),
                        "old saved preimage and opaque capabilities unchanged");
                // The arm compound nests a copy of the save with zero offsets; reading it as an
                // ArmPayload and writing it back must give an equal compound.
                NBTTagCompound arm = new NBTTagCompound();
                arm.func_74782_a("Blocks", save.func_74737_b());
                arm.func_74772_a("Offset", 0L);
                arm.func_74772_a("PlacedOffset", 0L);
                arm.func_74757_a("Materialized", false);
                arm.func_74757_a("GridAligned", true);
                require(ArmPayload.read(arm).write().equals(arm),
                        "actual nested old ArmPayload round trip keeps all original bytes/fields");
                // The same payload is stored inside a gear_extender tile cell, and a write/read of
                // the outer structure must return identical tile data.
                net.minecraft.block.Block armBlockType = net.minecraft.block.Block.func_149684_b("evmevel:gear_extender");
                TileEntity tileArm = armBlockType.createTileEntity(mc.field_71441_e,
                        armBlockType.func_176223_P());
                tileArm.func_174878_a(pos);
                NBTTagCompound armTileTag = tileArm.func_189515_b(new NBTTagCompound());
                armTileTag.func_74782_a("ArmPayload", arm.func_74737_b());
                VehicleStructure nestedStructure = VehicleStructure.display(
                        Collections.singletonList(new VehicleStructure.Cell(pos, armBlockType.func_176223_P(), armTileTag)));
                VehicleStructure restored = VehicleStructure.readDisplay(nestedStructure.write());
                require(restored.cells.get(0).tileData().equals(armTileTag),
                        "outer VehicleCell retains nested ArmPayload and capabilities exactly");
                // Two negative comparisons: setting own parity to 0 while the capability parity
                // becomes 99, or adding an unknown own field, must each make
                // TextureJoinMigration.same return false.
                NBTTagCompound unknownCapability = okay.func_74737_b();
                unknownCapability.func_74768_a("TextureJoinParity", 0);
                unknownCapability.func_74775_l("ForgeCaps")
                        .func_74768_a("TextureJoinParity", 99);
                require(!TextureJoinMigration.same(okay, unknownCapability),
                        "unknown capability fields remain exact");
                NBTTagCompound extra = okay.func_74737_b();
                extra.func_74768_a("TextureJoinParity", 0);
                extra.func_74768_a("UnknownOwnField", 1);
                require(!TextureJoinMigration.same(okay, extra),
                        "unknown own edits remain refused");
                // Translating by (5, 0, 0) must return parity 0 with unchanged capabilities, while
                // okay itself keeps its raw parity, so the result is a separate compound.
                NBTTagCompound moved = VehicleTileData.translated(okay, new BlockPos(5, 0, 0));
                require(moved.func_74762_e("TextureJoinParity") == 0
                                && capability.equals(moved.func_74775_l("ForgeCaps"))
                                && okay.func_74762_e("TextureJoinParity") == parity,
                        "translation canonicalizes only known own field on a copy");
            }
        }
        System.out.println("[evmevel][reprolab] legacy-join-parity PASS four saved palettes/actual"
                + " carried strict preflight/opaque capabilities/original preimages");
    }

    /**
     * Builds a row of nine cells at x 0..8 with layout 0. Cells at x 2 and 3 get join settings (5,
     * 1), and all others get (1, 0).
     */
    private static void directional(Minecraft mc) {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        IBlockState state = ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P();
        for (int x = 0; x <= 8; x++) {
            BlockPos pos = new BlockPos(x, 30, 20);
            TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector();
            tile.func_174878_a(pos);
            tile.setMainTextureLayout(0);
            tile.setTextureJoin(new TextureJoinSettings(x == 3 || x == 2 ? 5 : 1,
                    x == 3 || x == 2 ? 1 : 0));
            cells.add(new VehicleStructure.Cell(pos, state, tile.func_189515_b(new NBTTagCompound())));
        }
        VehicleWorld world = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
        // The row is sampled once from x = 0 before the checked samples, and that result is
        // discarded.
        JoinedHousingFaces.sample((TileEntityAnimatedScreenSelector) world.func_175625_s(new BlockPos(0, 30, 20)),
                63);
        // Sampling alternates between x = 3 and x = 2. Each UP plane must be 9 wide, the whole
        // row, despite the differing join settings. A missing plane counts as width 1 and fails.
        for (int x : new int[]{3, 2, 3, 2}) {
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)
                    world.func_175625_s(new BlockPos(x, 30, 20));
            HousingFaceLayouts.Plane plane = JoinedHousingFaces.sample(tile,
                    63).face(EnumFacing.UP);
            int width = plane == null ? 1 : plane.size(0);
            require(width == 9, "retired parity keeps directional joins and cache isolation owner="
                    + x + " width=" + width);
        }
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)
                world.func_175625_s(new BlockPos(3, 30, 20));
        // Saving x = 3 and loading the result into a fresh tile must keep direction 5 and read
        // back parity 0.
        NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
        TileEntityAnimatedScreenSelector loaded = new TileEntityAnimatedScreenSelector();
        loaded.func_145839_a(saved);
        require(loaded.textureJoin().direction == 5 && loaded.textureJoin().parity == 0,
                "direction/parity saved round trip");
        System.out.println("[evmevel][reprolab] directional-joins PASS legacyParityAll nine-cell"
                + " cardinal span cache-isolation persistence");
    }

    /**
     * Every check in this file routes through here, so each failure is an IllegalStateException
     * with the same message prefix.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException("joined block textures: " + message);
        }
    }
}

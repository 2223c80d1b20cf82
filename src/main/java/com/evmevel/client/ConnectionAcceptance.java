/*
 * Generates, checks and builds test fixtures of programmable wall and glass junctions in a world.
 * names() picks a family of scene names from system properties and runs validateNames() on the
 * list before returning it. decode() turns a name back into a Scene, and cells() expands a Scene
 * into positioned Cells with facing and material; validation, build() and ready() all share this
 * one layout. build() places each cell through a server player's item use, and ready() reads the
 * world back to confirm the blocks, the tile settings and that the space around them is empty.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class ConnectionAcceptance {
    /**
     * Flat and diagonal scene names put eight underscore-separated numbers after this prefix;
     * pilot names put two after PILOT.
     */
    private static final String PREFIX = "gallery_acceptance_horizontal_";
    private static final String PILOT = "gallery_acceptance_junction_";
    /**
     * Indexed by Scene.direction (0..3) to get the root facing f that cells() and relativeRole()
     * build from.
     */
    private static final EnumFacing[] DIRECTIONS = {
            EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST};
    // Order in which cells are read out: the root, then its four horizontal neighbours.
    private static final EnumFacing[] ROLES = {
            null, EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.WEST, EnumFacing.EAST};

    /**
     * The pilot property wins over the family property, which wins over the topology property.
     * Every branch validates its list before returning, so a bad encoding throws here instead of
     * later in build().
     */
    static List<String> names() {
        List<String> result = new ArrayList<String>();
        if (Boolean.getBoolean("evmevel.connectionAcceptancePilot")) {
            // 3 modes × 4 pilot kinds gives the 12 names that validateNames expects when pilot is
            // true.
            for (int mode = 0; mode < 3; ++mode) {
                for (int kind = 0; kind < 4; ++kind) {
                    result.add(PILOT + mode + "_" + kind);
                }
            }
            validateNames(result, true);
            return result;
        }
        if (diagonalFamily()) {
            int modeProperty = Integer.parseInt(
                    System.getProperty("evmevel.connectionAcceptanceMode", "0"));
            if (modeProperty < 0 || modeProperty > 2) {
                throw new IllegalArgumentException("Unknown diagonal acceptance mode: " + modeProperty);
            }
            diagonalNames(result, modeProperty);
            validateNames(result, false);
            System.out.println("[evmevel] acceptance fixture coverage PASS 60 diagonal mode="
                    + modeProperty + " L18 T24 X18");
            return result;
        }
        // Flat counts: L has 4 variants × 9 assignments × 2 orders = 72, T has 4 × 81 = 324, X has
        // 1 × 243 = 243. 9, 81 and 243 are 3 to the power of the 2, 4 or 5 cells, so every
        // material combination appears.
        int selected = topologyKind();
        int[] variants = selected == 0 ? new int[] {0, 1, 2, 3}
                : selected == 1 ? new int[] {0, 2, 4, 5} : new int[] {0};
        for (int variant : variants) {
            for (int assignment = 0; assignment < (selected == 0 ? 9 : selected == 1 ? 81 : 243); ++assignment) {
                for (int order = 0; order < (selected == 0 ? 2 : 1); ++order) {
                    // Flat names fix family, mode, direction and inversion at 0; decode() rejects
                    // a family-0 name with any other mode or inversion.
                    result.add(PREFIX + "0_0_0_0_" + selected + "_" + variant + "_" + assignment + "_" + order);
                }
            }
        }
        validateNames(result, false);
        return result;
    }

    /**
     * Accepts only "flat", "regular" or "diagonal" and throws on anything else. Only "diagonal"
     * returns true, so "regular" takes the same path as "flat" in this class.
     */
    private static boolean diagonalFamily() {
        String selected = System.getProperty("evmevel.connectionAcceptanceFamily", "flat");
        if (!selected.equals("flat") && !selected.equals("regular") && !selected.equals("diagonal")) {
            throw new IllegalArgumentException("Unknown acceptance family: " + selected);
        }
        return selected.equals("diagonal");
    }

    private static void diagonalNames(List<String> names, int mode) {
        // L junctions: 9 poses × 2 orders = 18 names. Root material i/3 and arm material i%3 give
        // each of the nine root/arm pairs exactly once. The arm is role 1 when the variant is
        // below 2 and role 2 otherwise, which matches the arm cells() builds for that variant.
        for (int i = 0; i < 9; ++i) {
            for (int order = 0; order < 2; ++order) {
                int variant = i % 4;
                int[] materials = new int[5];
                materials[0] = i / 3;
                materials[variant < 2 ? 1 : 2] = i % 3;
                addDiagonal(names, mode, 0, variant, i, order, materials);
            }
        }
        // T junctions: a role-subset letter followed by the material of each of its four roles.
        String[] t = {
                "B0110", "D1122", "A2012", "D0101", "B2121", "D2200", "A1000", "C0022",
                "A0202", "A1211", "C2110", "B1022", "B2201", "A2120", "D1011", "B1210",
                "C2101", "D2212", "C2000", "C2222", "A1111", "B1111", "C1111", "D1111"};
        // Role indices for subsets A..D. Each row lists the same roles that cells() fills for the
        // variants in the same row of variants below.
        int[][] roles = {{0, 1, 3, 4}, {0, 2, 3, 4}, {0, 1, 2, 3}, {0, 1, 2, 4}};
        // Subsets A and B use the variants below 4, with one arm at front or back plus both sides.
        // C uses even variants from 4 up, which add the left arm, and D uses odd ones, which add
        // the right arm.
        int[][] variants = {{0, 1}, {2, 3}, {4, 6, 8, 10}, {5, 7, 9, 11}};
        int[] cursor = new int[4];
        // Example: "B0110" gives subset 1, roles {0,2,3,4} and materials[0]=0, [2]=1, [3]=1,
        // [4]=0. The first B entry takes variant 2 and the next takes 3.
        for (int i = 0; i < t.length; ++i) {
            int subset = t[i].charAt(0) - 'A';
            int[] materials = new int[5];
            for (int j = 0; j < 4; ++j) {
                materials[roles[subset][j]] = t[i].charAt(j + 1) - '0';
            }
            // The cursor for each subset cycles through its variants in turn, so subsets with the
            // same count of entries spread them evenly over their hands.
            int variant = variants[subset][cursor[subset]++ % variants[subset].length];
            addDiagonal(names, mode, 1, variant, i, 0, materials);
        }
        // X junctions: the material of each of the five roles.
        String[] cross = {
                "00000", "01111", "02222", "10012", "11120", "12201",
                "20021", "21102", "22210", "00100", "00200", "01000",
                "01200", "02000", "02100", "11111", "22222", "00000"};
        // 18 X names use variant i%4, so validateDiagonalCoverage's handedness check sees each of
        // the four hand patterns at several poses.
        for (int i = 0; i < cross.length; ++i) {
            int[] materials = new int[5];
            for (int j = 0; j < 5; ++j) {
                materials[j] = cross[i].charAt(j) - '0';
            }
            addDiagonal(names, mode, 2, i % 4, i, 0, materials);
        }
    }

    /**
     * Builds one family-1 name from a pose index. Example: pose 5 gives direction (1+1)%4 = 2 and
     * inversion 1; pose 9 gives direction (1+2)%4 = 3 and inversion 0. Poses 0..7 cover all eight
     * direction/inversion pairs.
     */
    private static void addDiagonal(List<String> names, int mode, int kind, int variant, int pose,
            int order, int[] materials) {
        Scene scene = new Scene();
        scene.family = 1;
        scene.mode = mode;
        scene.kind = kind;
        scene.variant = variant;
        scene.direction = (pose % 4 + pose / 4) % 4;
        scene.inversion = pose / 4 % 2;
        scene.order = order;
        int power = 1;
        // Encode the per-role materials as base-3 digits in cell order.
        for (Cell cell : cells(scene, 0, 0)) {
            scene.assignment += materials[relativeRole(scene, cell.pos, 0, 0)] * power;
            power *= 3;
        }
        names.add(PREFIX + scene.family + "_" + scene.mode + "_" + scene.direction + "_"
                + scene.inversion + "_" + scene.kind + "_" + scene.variant + "_"
                + scene.assignment + "_" + scene.order);
    }

    /**
     * Maps an absolute cell position to the role relative to the scene direction: 0 root, 1 along
     * f, 2 the other neighbour cells() uses for front/back, 3 the left side and 4 the right side,
     * as cells() names them. It must use the same root as cells() for the same x and y.
     */
    private static int relativeRole(Scene scene, BlockPos pos, int x, int y) {
        BlockPos root = new BlockPos(x, y + 2, -18);
        EnumFacing f = DIRECTIONS[scene.direction];
        if (pos.equals(root)) {
            return 0;
        }
        if (pos.equals(root.func_177972_a(f))) {
            return 1;
        }
        if (pos.equals(root.func_177972_a(f.func_176734_d()))) {
            return 2;
        }
        if (pos.equals(root.func_177972_a(f.func_176735_f()))) {
            return 3;
        }
        if (pos.equals(root.func_177972_a(f.func_176746_e()))) {
            return 4;
        }
        throw new IllegalStateException("Unexpected fixture role: " + pos);
    }

    /**
     * Reads the topology property case-insensitively and defaults to "l". L, T and X map to kinds
     * 0, 1 and 2, which is the index used in Scene.kind.
     */
    private static int topologyKind() {
        String property = System.getProperty("evmevel.connectionAcceptanceTopology", "l")
                .toLowerCase(Locale.ROOT);
        if (property.equals("l")) {
            return 0;
        }
        if (property.equals("t")) {
            return 1;
        }
        if (property.equals("x")) {
            return 2;
        }
        throw new IllegalArgumentException("Unknown connection acceptance topology: " + property);
    }

    /**
     * Checks the list size and uniqueness first, then decodes each name and rebuilds its cells at
     * x = y = 0. Pilot names skip the family and topology checks and only have to total 12.
     */
    private static void validateNames(List<String> names, boolean pilot) {
        boolean regularDiagonal = !pilot && diagonalFamily();
        int selected = !pilot && !regularDiagonal ? topologyKind() : 0;
        int expected = pilot ? 12 : regularDiagonal ? 60
                : selected == 0 ? 72 : selected == 1 ? 324 : 243;
        if (names.size() != expected || new HashSet<String>(names).size() != names.size()) {
            throw new IllegalStateException("Acceptance scene count/uniqueness differs");
        }
        int[] topologyCounts = new int[3];
        for (String name : names) {
            Scene scene = decode(name);
            List<Cell> cells = cells(scene, 0, 0);
            // L, T and X must give 2, 4 and 5 cells; a variant outside its range here would
            // produce the wrong layout.
            if (cells.size() != (scene.kind == 0 ? 2 : scene.kind == 1 ? 4 : 5)) {
                throw new IllegalStateException("Acceptance topology differs: " + name);
            }
            int assignment = scene.assignment;
            for (Cell cell : cells) {
                // With y = 0 the root and all its horizontal neighbours are at height 2.
                if (cell.material != assignment % 3 || cell.pos.func_177956_o() != 2) {
                    throw new IllegalStateException("Acceptance role assignment differs: " + name);
                }
                assignment /= 3;
            }
            // Any digit left after the cells are consumed means the assignment is 3^cells or more.
            if (assignment != 0) {
                throw new IllegalStateException("Acceptance assignment exceeds its roles: " + name);
            }
            ++topologyCounts[scene.kind];
        }
        if (regularDiagonal) {
            validateDiagonalCoverage(names, topologyCounts);
        }
        if (!pilot && !regularDiagonal) {
            // A flat list must hold only the selected kind, and exactly the expected number of it.
            for (int kind = 0; kind < topologyCounts.length; ++kind) {
                if (topologyCounts[kind] != (kind == selected ? expected : 0)) {
                    throw new IllegalStateException("Acceptance topology coverage count differs");
                }
            }
        }
    }

    /**
     * Checks the 18/24/18 split and, for each kind, the spread of poses, variants, material pairs
     * and handedness.
     */
    private static void validateDiagonalCoverage(List<String> names, int[] topologyCounts) {
        if (topologyCounts[0] != 18 || topologyCounts[1] != 24 || topologyCounts[2] != 18) {
            throw new IllegalStateException("Diagonal topology count differs");
        }
        for (int kind = 0; kind < 3; ++kind) {
            Set<String> poses = new HashSet<String>();
            Set<String> variants = new HashSet<String>();
            Set<String> pairs = new HashSet<String>();
            Map<Integer, Set<Integer>> handDirections = new HashMap<Integer, Set<Integer>>();
            Map<Integer, Set<Integer>> handPlacements = new HashMap<Integer, Set<Integer>>();
            for (String name : names) {
                Scene scene = decode(name);
                if (scene.kind != kind) {
                    continue;
                }
                if (scene.family != 1) {
                    throw new IllegalStateException("Diagonal fixture family differs");
                }
                poses.add(scene.direction + "/" + scene.inversion);
                variants.add(Integer.toString(scene.variant));
                final int variant = scene.variant;
                handDirections.computeIfAbsent(variant, ignored -> new HashSet<Integer>())
                        .add(scene.direction);
                handPlacements.computeIfAbsent(variant, ignored -> new HashSet<Integer>())
                        .add(scene.inversion);
                List<Cell> cells = cells(scene, 0, 0);
                // -1 marks roles the scene does not occupy, so pairs only use real cells.
                int[] material = {-1, -1, -1, -1, -1};
                for (Cell cell : cells) {
                    material[relativeRole(scene, cell.pos, 0, 0)] = cell.material;
                }
                if (kind == 0) {
                    // L pairs are root material with arm material, and all 9 must appear. Each L
                    // name also needs a twin that differs only in the trailing order digit.
                    int other = scene.variant < 2 ? 1 : 2;
                    pairs.add(material[0] + "/" + material[other]);
                    String counterpart = name.substring(0, name.lastIndexOf('_') + 1) + (1 - scene.order);
                    if (!names.contains(counterpart)) {
                        throw new IllegalStateException("Diagonal L lacks reverse placement order");
                    }
                } else {
                    // T and X pairs record which two roles hold which two materials. Ten role
                    // pairs × 9 material pairs makes the 90 required.
                    for (int a = 0; a < 5; ++a) {
                        for (int b = a + 1; b < 5; ++b) {
                            if (material[a] >= 0 && material[b] >= 0) {
                                pairs.add(a + "/" + b + "/" + material[a] + "/" + material[b]);
                            }
                        }
                    }
                }
            }
            // Skipped for T. For L and X, each hand pattern 0..3 must occur in at least 2 (L) or 4
            // (X) directions and in both inversions.
            for (int hand = 0; kind != 1 && hand < 4; ++hand) {
                if (handDirections.get(hand).size() < (kind == 0 ? 2 : 4)
                        || handPlacements.get(hand).size() != 2) {
                    throw new IllegalStateException("Diagonal handedness remains correlated with direction/placement");
                }
            }
            if (poses.size() != 8 || variants.size() != (kind == 1 ? 12 : 4)
                    || pairs.size() != (kind == 0 ? 9 : 90)) {
                throw new IllegalStateException(
                        "Diagonal pose/hand/material-pair coverage differs for kind " + kind);
            }
        }
    }

    /**
     * Decoded fields of a scene name. family 0 uses the flat block table and 1 the diagonal one.
     * mode 0..2 is the diagonal geometry. direction indexes DIRECTIONS. kind is 0, 1 or 2 for 2-,
     * 4- or 5-cell junctions. assignment holds the base-3 materials. order 1 places the cells in
     * reverse.
     */
    private static final class Scene {
        int family;
        int mode;
        int direction;
        int inversion;
        int kind;
        int variant;
        int assignment;
        int order;

        boolean inverted() {
            return this.inversion != 0;
        }
    }

    /**
     * Parses either name form and throws IllegalArgumentException for a wrong prefix, part count
     * or range; Integer.parseInt throws on non-numeric parts.
     */
    private static Scene decode(String name) {
        Scene result = new Scene();
        if (name.startsWith(PILOT)) {
            String[] p = name.substring(PILOT.length()).split("_");
            if (p.length != 2) {
                throw new IllegalArgumentException(name);
            }
            result.family = 1;
            result.mode = Integer.parseInt(p[0]);
            int pilotKind = Integer.parseInt(p[1]);
            // Pilot kinds 0 and 1 are both L, differing only in placement order; kind 2 is T and
            // kind 3 is X. Direction, inversion, variant and assignment stay 0, so all cells use
            // material 0.
            result.kind = pilotKind < 2 ? 0 : pilotKind == 2 ? 1 : 2;
            result.order = pilotKind == 1 ? 1 : 0;
            if (result.mode < 0 || result.mode > 2 || pilotKind < 0 || pilotKind > 3) {
                throw new IllegalArgumentException(name);
            }
            return result;
        }
        if (!name.startsWith(PREFIX)) {
            throw new IllegalArgumentException(name);
        }
        // family_mode_direction_inversion_kind_variant_assignment_order
        String[] p = name.substring(PREFIX.length()).split("_");
        if (p.length != 8) {
            throw new IllegalArgumentException(name);
        }
        result.family = Integer.parseInt(p[0]);
        result.mode = Integer.parseInt(p[1]);
        result.direction = Integer.parseInt(p[2]);
        result.inversion = Integer.parseInt(p[3]);
        result.kind = Integer.parseInt(p[4]);
        result.variant = Integer.parseInt(p[5]);
        result.assignment = Integer.parseInt(p[6]);
        result.order = Integer.parseInt(p[7]);
        // Ranges mirror the generators: family 0 requires mode 0 and inversion 0, T allows 12
        // variants and others 4, assignment must be below 3^cells, and only L has a second order.
        if (result.family < 0 || result.family > 1 || result.mode < 0 || result.mode > 2
                || result.family == 0 && result.mode != 0
                || result.direction < 0 || result.direction > 3
                || result.inversion < 0 || result.inversion > (result.family == 0 ? 0 : 1)
                || result.kind < 0 || result.kind > 2
                || result.variant < 0 || result.variant >= (result.kind == 1 ? 12 : 4)
                || result.assignment < 0
                || result.assignment >= (result.kind == 0 ? 9 : result.kind == 1 ? 81 : 243)
                || result.order < 0 || result.order > (result.kind == 0 ? 1 : 0)) {
            throw new IllegalArgumentException(name);
        }
        return result;
    }

    /**
     * One block of a fixture: its position, the facing its wall must end up with, and a material
     * index 0..2 into the block tables.
     */
    private static final class Cell {
        final BlockPos pos;
        final EnumFacing facing;
        final int material;

        Cell(BlockPos pos, EnumFacing facing, int material) {
            this.pos = pos;
            this.facing = facing;
            this.material = material;
        }
    }

    /**
     * Builds the layout from the root at (x, y+2, -18), then reads it in the fixed ROLES order.
     * Each occupied position takes the next base-3 digit of the assignment. Example: X assignment
     * 5 gives root material 2, north material 1 and the rest 0.
     */
    private static List<Cell> cells(Scene scene, int x, int y) {
        BlockPos root = new BlockPos(x, y + 2, -18);
        EnumFacing f = DIRECTIONS[scene.direction];
        EnumFacing left = f.func_176735_f();
        EnumFacing right = f.func_176746_e();
        Map<BlockPos, EnumFacing> layout = new LinkedHashMap<BlockPos, EnumFacing>();
        layout.put(root, f);
        // L and the low T variants have one arm, at front when the variant is below 2 and at back
        // otherwise; it faces right when the variant is odd. T also adds both side arms facing f.
        if (scene.kind == 0 || scene.kind == 1 && scene.variant < 4) {
            boolean front = scene.variant < 2;
            boolean handRight = (scene.variant & 1) != 0;
            layout.put(root.func_177972_a(front ? f : f.func_176734_d()), handRight ? right : left);
            if (scene.kind == 1) {
                layout.put(root.func_177972_a(left), f);
                layout.put(root.func_177972_a(right), f);
            }
        } else {
            // X and the T variants from 4 up have arms at both front and back, and the bits of
            // hands choose each arm's facing: bit 0 for front and bit 1 for back. For T, the
            // parity of variant-4 picks the side arm: even means left and odd means right.
            int hands = scene.kind == 2 ? scene.variant : (scene.variant - 4) / 2;
            layout.put(root.func_177972_a(f), (hands & 1) != 0 ? right : left);
            layout.put(root.func_177972_a(f.func_176734_d()), (hands & 2) != 0 ? right : left);
            if (scene.kind == 2 || (scene.variant - 4) % 2 == 0) {
                layout.put(root.func_177972_a(left), f);
            }
            if (scene.kind == 2 || (scene.variant - 4) % 2 != 0) {
                layout.put(root.func_177972_a(right), f);
            }
        }
        List<Cell> cells = new ArrayList<Cell>();
        int assignment = scene.assignment;
        for (EnumFacing role : ROLES) {
            BlockPos pos = role == null ? root : root.func_177972_a(role);
            EnumFacing facing = layout.get(pos);
            if (facing != null) {
                cells.add(new Cell(pos, facing, assignment % 3));
                assignment /= 3;
            }
        }
        return cells;
    }

    /**
     * Looks up the block by registry name in the "evmevel" namespace, using the material as the
     * index. It throws if the lookup gives null or Blocks.field_150350_a.
     */
    private static Block block(Scene scene, Cell cell) {
        String[] flat = {"programmable_wall", "programmable_glass", "programmable_porthole_wall"};
        String[] diagonal = {"programmable_diagonal_wall", "programmable_diagonal_glass",
                "programmable_diagonal_porthole"};
        Block result = Block.field_149771_c.func_82594_a(new ResourceLocation(
                "evmevel", (scene.family == 0 ? flat : diagonal)[cell.material]));
        if (result == null || result == Blocks.field_150350_a) {
            throw new IllegalStateException("Acceptance block missing");
        }
        return result;
    }

    /**
     * Only works when world.field_72995_K is false and at least one EntityPlayerMP is present. It
     * borrows the first such player to place the cells, then calls ready() so that a mismatch
     * throws instead of passing quietly.
     */
    static void build(World world, String name, int x, int y) {
        if (world.field_72995_K) {
            throw new IllegalStateException("Acceptance placement requires the server world");
        }
        Scene scene = decode(name);
        List<Cell> cells = cells(scene, x, y);
        EntityPlayerMP player = null;
        for (EntityPlayer candidate : world.field_73010_i) {
            if (candidate instanceof EntityPlayerMP) {
                player = (EntityPlayerMP) candidate;
                break;
            }
        }
        if (player == null) {
            throw new IllegalStateException("Acceptance server player missing");
        }
        // Sets the time to 6000 and turns off doDaylightCycle, so each fixture is checked under
        // the same time of day.
        world.func_72877_b(6000L);
        world.func_82736_K().func_82764_b("doDaylightCycle", "false");
        ItemStack previous = player.func_184614_ca();
        float yaw = player.field_70177_z;
        float pitch = player.field_70125_A;
        double px = player.field_70165_t;
        double py = player.field_70163_u;
        double pz = player.field_70161_v;
        List<Cell> placements = new ArrayList<Cell>(cells);
        // Order 1 is the reverse placement that validateDiagonalCoverage requires for each L.
        if (scene.order == 1) {
            Collections.reverse(placements);
        }
        // The finally block puts back the held item, yaw, pitch and position even if a placement
        // throws.
        try {
            player.func_70107_b(x + 8, y + 2, -18.0D);
            for (Cell cell : placements) {
                place(world, player, scene, cell);
            }
        } finally {
            player.func_184611_a(EnumHand.MAIN_HAND, previous);
            player.field_70177_z = yaw;
            player.field_70125_A = pitch;
            player.func_70107_b(px, py, pz);
        }
        if (!ready(world, name, x, y)) {
            throw new IllegalStateException("Acceptance fixture state differs: " + name);
        }
        System.out.println("[evmevel] acceptance junction placed " + name + " blocks="
                + cells.size());
    }

    /**
     * Places one cell the way a player would: by using the item against a temporary support block.
     * It then fixes tile settings that the item does not carry, and throws unless matches() holds.
     */
    private static void place(World world, EntityPlayerMP player, Scene scene, Cell cell) {
        // A normal scene uses the top face of a support below the cell; an inverted scene uses the
        // bottom face of a support above it.
        EnumFacing side = scene.inverted() ? EnumFacing.DOWN : EnumFacing.UP;
        BlockPos support = cell.pos.func_177972_a(side.func_176734_d());
        // Both spots must be empty, so a leftover block from an earlier fixture makes this throw
        // instead of being replaced.
        if (!world.func_175623_d(cell.pos) || !world.func_175623_d(support)) {
            throw new IllegalStateException("Acceptance placement occupied: " + cell.pos);
        }
        Block block = block(scene, cell);
        ItemStack stack = new ItemStack(block);
        if (!(stack.func_77973_b() instanceof ItemBlock)) {
            throw new IllegalStateException("Acceptance ItemBlock missing");
        }
        // Applied as BlockEntityTag when the block is placed. Mode 0 is neither full width nor
        // half height, mode 1 is full width, and mode 2 is both.
        NBTTagCompound settings = new NBTTagCompound();
        settings.func_74757_a("DiagonalFullWidth", scene.mode != 0);
        settings.func_74757_a("DiagonalHalfHeight", scene.mode == 2);
        settings.func_74768_a("DiagonalFill", 0);
        settings.func_74768_a("DiagonalJoin", 0);
        settings.func_74757_a("JoinPortholes", true);
        settings.func_74757_a("GlassJoin", true);
        stack.func_77983_a("BlockEntityTag", settings);
        player.func_184611_a(EnumHand.MAIN_HAND, stack);
        // Turns the player against the cell's facing before the item use, so the block placed from
        // that yaw can end with the facing matches() expects.
        player.field_70177_z = cell.facing.func_176734_d().func_185119_l();
        // Temporary support block so the item can be used against it like a player would.
        world.func_180501_a(support, Blocks.field_150348_b.func_176223_P(), 3);
        try {
            EnumActionResult result = ((ItemBlock) stack.func_77973_b()).func_180614_a(
                    player, world, support, EnumHand.MAIN_HAND, side, 0.5F, 0.5F, 0.5F);
            if (result != EnumActionResult.SUCCESS) {
                throw new IllegalStateException("Acceptance ItemBlock failed at "
                        + cell.pos + ": " + result);
            }
        } finally {
            // The support is removed even if the item use fails; ready() requires air at the
            // support heights y+1 and y+3.
            world.func_175698_g(support);
        }
        TileEntity raw = world.func_175625_s(cell.pos);
        if (raw instanceof TileEntityAnimatedScreenSelector) {
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) raw;
            // Diagonal geometry is set again only when the placed state differs from the scene
            // mode or has a non-zero fill.
            if (scene.family == 1
                    && (BlockProgrammableWall.geometry(world, cell.pos) != scene.mode
                    || tile.isDiagonalFullWidth() != (scene.mode != 0)
                    || tile.getDiagonalFill() != 0)) {
                tile.setDiagonalGeometry(scene.mode, 0);
            }
            tile.setGlassShade(12);
            tile.setJoinPortholes(true);
        } else if (raw instanceof TileEntityProgrammableGlass) {
            ((TileEntityProgrammableGlass) raw).setShade(12);
            ((TileEntityProgrammableGlass) raw).setJoin(true);
        }
        if (!matches(world, scene, cell)) {
            throw new IllegalStateException("Acceptance placement differs: " + cell.pos);
        }
    }

    /**
     * Compares the world with what cells() expects. Glass-wall blocks are checked by their axis
     * rotation, zero depth and glass tile; every other block must have a screen-selector tile with
     * matching facing, depth 0 and the expected inversion. Both branches require shade 12 and join
     * enabled, and diagonal scenes must also match their geometry flags.
     */
    private static boolean matches(World world, Scene scene, Cell cell) {
        IBlockState state = world.func_180495_p(cell.pos);
        if (state.func_177230_c() != block(scene, cell)) {
            return false;
        }
        TileEntity raw = world.func_175625_s(cell.pos);
        if (state.func_177230_c() instanceof BlockGlassWall) {
            // ROTATED must be true exactly when the cell faces along the X axis.
            return ((Boolean) state.func_177229_b(BlockGlassWall.ROTATED))
                    == (cell.facing.func_176740_k() == EnumFacing.Axis.X)
                    && ((Integer) state.func_177229_b(BlockGlassWall.DEPTH)) == 0
                    && raw instanceof TileEntityProgrammableGlass
                    && ((TileEntityProgrammableGlass) raw).getPanelFacing(
                            PanelJoins.facing(state)) == cell.facing
                    && ((TileEntityProgrammableGlass) raw).getShade() == 12
                    && ((TileEntityProgrammableGlass) raw).isJoin();
        }
        return raw instanceof TileEntityAnimatedScreenSelector
                && state.func_177229_b(BlockProgrammableWall.FACING) == cell.facing
                && ((Integer) state.func_177229_b(BlockProgrammableWall.DEPTH)) == 0
                && ((Boolean) state.func_177229_b(BlockProgrammableWall.INVERTED))
                == (scene.family == 1 && scene.inverted())
                && ((TileEntityAnimatedScreenSelector) raw).getGlassShade() == 12
                && ((TileEntityAnimatedScreenSelector) raw).getDiagonalJoin() == 0
                && ((TileEntityAnimatedScreenSelector) raw).isJoinPortholes()
                && (scene.family == 0
                    || BlockProgrammableWall.geometry(world, cell.pos) == scene.mode
                    && ((TileEntityAnimatedScreenSelector) raw).isDiagonalHalfHeight()
                    == (scene.mode == 2)
                    && ((TileEntityAnimatedScreenSelector) raw).isDiagonalFullWidth()
                    == (scene.mode != 0)
                    && ((TileEntityAnimatedScreenSelector) raw).getDiagonalFill() == 0);
    }

    /**
     * Safe to call again on its own after build(), since it only reads the world.
     */
    static boolean ready(World world, String name, int x, int y) {
        Scene scene = decode(name);
        List<Cell> cells = cells(scene, x, y);
        Map<BlockPos, Cell> expected = new LinkedHashMap<BlockPos, Cell>();
        for (Cell cell : cells) {
            if (!matches(world, scene, cell)) {
                return false;
            }
            expected.put(cell.pos, cell);
        }
        // Everything else around the fixture must be air.
        for (BlockPos pos : BlockPos.func_177980_a(
                new BlockPos(x - 2, y + 1, -20), new BlockPos(x + 2, y + 3, -16))) {
            if (!expected.containsKey(pos) && !world.func_175623_d(pos)) {
                return false;
            }
        }
        return true;
    }

    /**
     * All members are static; the private constructor prevents instances.
     */
    private ConnectionAcceptance() {
    }
}

/*
 * Runs once against a live server world to check Industrial Renewal blocks end to end, and does
 * nothing when that mod is not loaded. Each block under test sits in a two-cell structure beside a
 * pilot seat. It is validated and turned four quarter turns, with an encode/decode round trip each
 * time, and compared against expected metadata, rail faces and the original save. Blocks and rail
 * arrays that must not be captured go to validation, which has to refuse them. A final stage
 * builds a real Turntable near the first online player, captures and restores a catwalk and gate
 * four times, then clears the area; any failure ends as an IllegalStateException.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.turntable.TurntableTransactions;

import java.util.Arrays;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.Loader;

/** Server/world checks for Industrial Renewal rotation and Turntable rebuild. */
public final class IndustrialRenewalVehicleChecks {
    /**
     * POSITIONS[t % 4] is where the START cell must sit after t quarter turns: (0,1,1) after turn
     * 1, and START again after turn 4.
     */
    private static final BlockPos START = new BlockPos(1, 1, 1);
    private static final BlockPos[] POSITIONS = {
        START, new BlockPos(0, 1, 1), new BlockPos(0, 1, 0), new BlockPos(1, 1, 0)
    };
    /**
     * Metadata sequences: after turn t the cell must hold the meta at index t % length, so the
     * one-entry FIXED demands the same state on every turn.
     */
    private static final int[] HORIZONTAL = {0, 1, 2, 3};
    private static final int[] ACTIVE = {4, 5, 6, 7};
    private static final int[] BRACE = {4, 1, 3, 2};
    private static final int[] BRACE_DOWN = {7, 0, 6, 5};
    private static final int[] FIXED = {0};
    /**
     * Expected rail faces after each turn, indexed by turn % 4: north and south {2,3} become west
     * and east {4,5}, then swap back.
     */
    private static final int[][] NORTH_SOUTH = {
        {2, 3}, {4, 5}, {2, 3}, {4, 5}
    };
    /**
     * A clockwise trace: {2,5} (north, east) becomes south and east, stored sorted as {3,5}, then
     * {3,4}, then {2,4}.
     */
    private static final int[][] NORTH_EAST = {
        {2, 5}, {3, 5}, {3, 4}, {2, 4}, 
    };

    private IndustrialRenewalVehicleChecks() {}

    public static void verify(WorldServer world) {
        if (!Loader.isModLoaded("industrialrenewal")) {
            return;
        }
        // Every exception, including failed require calls, is rethrown wrapped with its cause.
        try {
            for (String name : new String[] {"catwalk_gate", "catwalk_hatch",
                                "catwalk_ladder", "sign_c"}) {
                // Covers persisted open/closed state as well as the four headings.
                cycle(world, name, HORIZONTAL, null);
                cycle(world, name, ACTIVE, null);
            }
            cycle(world, "handrail", HORIZONTAL, null);
            for (String name : new String[] {"brace", "brace_steel"}) {
                cycle(world, name, BRACE, null);
                cycle(world, name, BRACE_DOWN, null);
            }
            for (String name : new String[] {"scaffold", "frame",
                    "catwalk_pillar", "concrete", "wall_concrete", "window",
                    "industrial_floor"}) {
                // These keep a single state through every turn.
                cycle(world, name, FIXED, null);
            }
            for (String name : new String[] {"catwalk", "catwalk_steel",
                                             "catwalk_stair", "catwalk_stair_steel"}) {
                // Only stair rails change metadata with heading; flat catwalks stay at meta 0 and
                // show the turn only through their rail faces.
                int[] heads = name.contains("stair") ? HORIZONTAL : FIXED;
                cycle(world, name, heads, NORTH_SOUTH);
                cycle(world, name, heads, NORTH_EAST);
                IBlockState rail = block(name).func_176223_P();
                // {2,2} breaks the strictly ascending rule and {7} lies past the six facing
                // indices, so validation must refuse both.
                for (int[] invalid : new int[][] {{2, 2}, {7}}) {
                    NBTTagCompound bad = tileData(world, rail);
                    bad.func_74783_a("EnabledFacings", invalid);
                    refused(world, rail, bad);
                }
            }
            // Native tile blocks that must be refused as vehicle cells.
            for (String name : new String[] {
                    "bunker_hatch", "electric_gate", "fluid_pipe"}) {
                IBlockState unsupported = block(name).func_176223_P();
                refused(world, unsupported, tileData(world, unsupported));
            }
            turntable(world);
        } catch (Exception e) {
            throw new IllegalStateException("Industrial Renewal vehicle checks", e);
        }
        System.out.println("[evmevel] Industrial Renewal vehicle PASS "
            + "persisted headings, open and closed gates/hatches, braces, "
            + "catwalk rails, rejected assemblies and Turntable world restore");
    }

    private static Block block(String path) {
        ResourceLocation id = new ResourceLocation("industrialrenewal", path);
        // Fails with a named message before the registry lookup when the block is not registered.
        require(Block.field_149771_c.func_148741_d(id), "missing " + id);
        return Block.field_149771_c.func_82594_a(id);
    }

    /**
     * Returns null for blocks without a tile; otherwise saves a fresh tile placed at START, giving
     * the default data that block would hold there.
     */
    private static NBTTagCompound tileData(WorldServer world, IBlockState state) {
        if (!state.func_177230_c().hasTileEntity(state)) {
            return null;
        }
        TileEntity tile = state.func_177230_c().createTileEntity(world, state);
        require(tile != null, "missing native tile " + state);
        tile.func_145834_a(world);
        tile.func_174878_a(START);
        return tile.func_189515_b(new NBTTagCompound());
    }

    private static VehicleStructure fixture(IBlockState state, NBTTagCompound tile) {
        return new VehicleStructure(
            Arrays.asList(
                new VehicleStructure.Cell(
                    BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(),
                    null),
                new VehicleStructure.Cell(START, state, tile)),
            BlockPos.field_177992_a, EnumFacing.NORTH, 3);
    }

    /**
     * Validation accepting the structure is the failure. Only an IllegalArgumentException counts
     * as refusal; other exceptions propagate.
     */
    private static void refused(WorldServer world, IBlockState state, NBTTagCompound tile) {
        VehicleStructure structure = fixture(state, tile);
        try {
            MovingBlockSupport.validate(structure, new VehicleWorld(world, structure));
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new IllegalStateException("Unsafe capture accepted: " + state + " " + tile);
    }

    private static void cycle(
        WorldServer world, String name, int[] headings, int[][] faces
    ) throws Exception {
        Block block = block(name);
        IBlockState first = block.func_176203_a(headings[0]);
        NBTTagCompound tile = tileData(world, first);
        // Rail checks replace the default faces with the first expected array so each later turn
        // can be compared against the table.
        if (faces != null) {
            tile.func_74783_a("EnabledFacings", faces[0]);
        }
        VehicleStructure original = fixture(first, tile), current = original;
        // Each turn re-validates, rotates one quarter, and decodes from the encoded form, so the
        // checks see what survives saving.
        for (int turn = 1; turn <= 4; turn++) {
            VehicleWorld view = new VehicleWorld(world, current);
            MovingBlockSupport.validate(current, view);
            current = VehicleStructure.decode(
                VehicleRotation.rotate(current, view, 1).encode());
            BlockPos pos = POSITIONS[turn % 4];
            VehicleStructure.Cell cell = current.at(pos);
            // Each quarter-turn must land on the next listed heading.
            require(cell != null && cell.state == block.func_176203_a(
                headings[turn % headings.length]), name + " quarter-turn " + turn);
            if (faces != null) {
                // The tile read back through a view over the rotated structure must report the
                // expected rail faces.
                TileEntity restored = new VehicleWorld(world, current).func_175625_s(pos);
                require(restored != null && Arrays.equals(
                    restored.func_189515_b(new NBTTagCompound()).func_74759_k("EnabledFacings"),
                    faces[turn % 4]),
                    name + " native rails after turn " + turn);
            }
        }
        // After four quarter turns, the whole written structure must equal the starting one.
        require(current.write().equals(original.write()), name + " complete four-turn save");
    }

    private static void turntable(WorldServer world) throws Exception {
        // Needs at least one online player; with none, get(0) throws and verify reports it.
        EntityPlayerMP actor = world.func_73046_m().func_184103_al()
            .func_181057_v().get(0);
        // The controller sits just west of the seed, a 3x3 surface lies at seed level, and center
        // is one block above the surface's middle. The whole box is loaded and must be air before
        // anything is placed.
        BlockPos seed = actor.func_180425_c().func_177965_g(5).func_177981_b(12);
        BlockPos controller = seed.func_177976_e(), center = seed.func_177982_a(1, 1, 1);
        for (BlockPos pos : BlockPos.func_177980_a(
                controller, seed.func_177982_a(2, 1, 2))) {
            world.func_175726_f(pos);
            require(world.func_175623_d(pos), "Turntable fixture needs empty space at " + pos);
        }
        // The finally block clears the same box to air whether the checks pass or fail.
        try {
            IBlockState surface = Block.func_149684_b(
                "evmevel:turntable_surface").func_176223_P();
            for (int x = 0; x < 3; x++) {
                for (int z = 0; z < 3; z++) {
                    world.func_175656_a(seed.func_177982_a(x, 0, z), surface);
                }
            }
            world.func_175656_a(controller,
                Block.func_149684_b("evmevel:turntable_controller")
                    .func_176223_P().func_177226_a((IProperty) BlockVandorDirectional.FACING,
                        EnumFacing.EAST));
            TileEntityTurntableController owner =
                (TileEntityTurntableController) world.func_175625_s(controller);
            owner.height = 1;
            // Active north-facing catwalk gate (metadata 6) beside a catwalk.
            Block gate = block("catwalk_gate");
            world.func_175656_a(center.func_177978_c(), gate.func_176203_a(6));
            world.func_175656_a(center, block("catwalk").func_176223_P());
            TileEntity catwalk = world.func_175625_s(center);
            // Rail faces are set by loading edited data back into the live tile and marking it
            // dirty, starting from north and east.
            NBTTagCompound data = catwalk.func_189515_b(new NBTTagCompound());
            data.func_74783_a("EnabledFacings", NORTH_EAST[0]);
            catwalk.func_145839_a(data);
            catwalk.func_70296_d();
            for (int turn = 1; turn <= 4; turn++) {
                owner.requestScan(actor);
                TurntableTransactions.drainForChecks(world);
                require(owner.display() != null && owner.lastError.isEmpty(),
                    "Turntable capture " + owner.lastError);
                // previous is the gate's spot before this turn: turn 1 gives (2+0)&3 = 2, north,
                // where it started.
                EnumFacing previous = EnumFacing.func_176731_b(
                    (2 + turn - 1) & 3);
                // After a scan, the captured blocks must be gone from the world.
                require(world.func_175623_d(center)
                        && world.func_175623_d(center.func_177972_a(previous)),
                    "Turntable retained a source block");
                owner.display().setAngle(90D);
                owner.requestRestore(actor);
                TurntableTransactions.drainForChecks(world);
                require(owner.display() == null && owner.lastError.isEmpty(),
                    "Turntable restore " + owner.lastError);
                // The gate must reappear one heading further on with its 4 bit kept. Turn 1 gives
                // facing 3, so it must stand east of center with meta 4|3 = 7, and its old north
                // spot must be air.
                int facing = (2 + turn) & 3;
                require(world.func_180495_p(center.func_177972_a(
                            EnumFacing.func_176731_b(facing))) == gate.func_176203_a(4 | facing),
                    "restored gate position, active flag and heading at turn " + turn);
                require(world.func_175623_d(center.func_177972_a(previous)),
                    "duplicate gate at previous heading");
                TileEntity restored = world.func_175625_s(center);
                require(restored != null && Arrays.equals(
                    restored.func_189515_b(new NBTTagCompound()).func_74759_k("EnabledFacings"),
                    NORTH_EAST[turn % 4]), "restored catwalk rail faces at turn " + turn);
            }
        } finally {
            for (BlockPos pos : BlockPos.func_177980_a(
                    controller, seed.func_177982_a(2, 1, 2))) {
                world.func_175698_g(pos);
            }
        }
    }

    private static void require(boolean ok, String detail) {
        if (!ok) {
            throw new IllegalStateException("Industrial Renewal: " + detail);
        }
    }
}

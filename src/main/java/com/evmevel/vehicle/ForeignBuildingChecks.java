/*
 * Runs a self-check over every registered block in a fixed set of namespaces. For each distinct
 * state the moving-block support accepts, it proves the state survives being placed in a small
 * vehicle structure, turned four quarter turns, and saved again unchanged. run builds each test
 * structure through snapshot, which places a seat, the block and any paired furniture piece, with
 * cell supplying tile data written by a freshly created tile. Accepted tile states also get
 * negative checks: altered tile data and a structure missing its partner piece must both be
 * refused. Failures are grouped by block and tile class and reported once with an NBT key diff,
 * and any failed group makes the run throw at the end; otherwise it prints counts.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.vehicle.VehicleStructure.Cell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Exhaustive native-definition proof for the used building-block savers. */
public final class ForeignBuildingChecks {
    /**
     * Namespaces the check covers; run skips every block whose registry namespace is not in this
     * list.
     */
    public static boolean domain(String id) {
        return Arrays.asList("libvulpes", "advancedrocketry", "cfm", "galacticraftcore",
            "galacticraftplanets", "thermalfoundation", "thermalexpansion",
            "thermaldynamics", "thermalinnovation").contains(id);
    }

    /**
     * Every failed assertion becomes an IllegalStateException with a shared prefix, so inside
     * run's per-state loop it is caught and recorded like any other runtime failure.
     */
    private static void require(boolean condition, String id) {
        if (!condition) throw new IllegalStateException("foreign-buildings: " + id);
    }

    /**
     * Sets the property named "facing" to side only when that property allows side. A state
     * without such a property, or one that cannot take side, comes back unchanged, so the partner
     * piece keeps its default orientation.
     */
    private static IBlockState facing(IBlockState state, EnumFacing side) {
        for (IProperty candidate : state.func_177227_a())
            if (candidate.func_177701_a().equals("facing")
                && candidate.func_177700_c().contains(side))
                return state.func_177226_a(candidate, side);
        return state;
    }

    /**
     * Reads the "facing" value when it is an EnumFacing. States without one fall back to NORTH, so
     * snapshot then places a companion as if the block faced north.
     */
    private static EnumFacing facing(IBlockState state) {
        for (IProperty<?> candidate : state.func_177227_a())
            if (candidate.func_177701_a().equals("facing")
                && state.func_177229_b(candidate) instanceof EnumFacing)
                return (EnumFacing) state.func_177229_b(candidate);
        return EnumFacing.NORTH;
    }

    /**
     * Builds a cell whose tile data is what a freshly created tile writes after it has been given
     * the world and position. This gives the rotation round trip a baseline of the block's own
     * defaults rather than empty data.
     */
    private static Cell cell(WorldServer world, IBlockState state, BlockPos pos, EntityPlayerMP player) {
        TileEntity tile = state.func_177230_c().hasTileEntity(state)
            ? state.func_177230_c().createTileEntity(world, state) : null;
        NBTTagCompound data = null;
        if (tile != null) {
            tile.func_145834_a(world);
            tile.func_174878_a(pos);
            // The slot-count guard skips inventories with no slots, so slot 0 is only written when
            // it exists.
            if (tile instanceof IInventory && ((IInventory) tile).func_70302_i_() > 0)
                // Fill the first slot so inventory contents take part in the round trip.
                ((IInventory) tile).func_70299_a(0, new ItemStack(Items.field_151045_i, 3));
            data = tile.func_189515_b(new NBTTagCompound());
            // For tiles whose class name ends in TileEntityMailBox, the owner name and UUID are
            // written in, read back by the tile, and the data is written again, so the baseline
            // holds whatever the tile keeps of those fields.
            if (tile.getClass().getName().endsWith("TileEntityMailBox")) {
                data.func_74778_a("OwnerName", player.func_70005_c_());
                data.func_74778_a("OwnerUUID", player.func_110124_au().toString());
                tile.func_145839_a(data);
                data = tile.func_189515_b(new NBTTagCompound());
            }
            // Tiles whose class name ends in TileEntityScreen get their "type" set to 2 after
            // writing, so the saved data differs from a plain default.
            if (tile.getClass().getName().endsWith("TileEntityScreen"))
                data.func_74768_a("type", 2);
        }
        return new Cell(pos, state, data);
    }

    /** Builds a test structure of a seat, the block, and any native companion piece. */
    private static VehicleStructure snapshot(WorldServer world, IBlockState state, EntityPlayerMP player) {
        // An anchor at (2,2,2) keeps any companion one step away in any direction at non-negative
        // coordinates. The seat stays at the origin, so the block cell is always the second cell.
        BlockPos anchor = new BlockPos(2, 2, 2);
        List<Cell> cells = new ArrayList<>();
        cells.add(new Cell(BlockPos.field_177992_a,
            ModBlocks.PILOT_SEAT.func_176223_P(), null));
        cells.add(cell(world, state, anchor, player));
        String type = state.func_177230_c().getClass().getSimpleName();
        String path = state.func_177230_c().getRegistryName().func_110623_a();
        BlockPos companion = null;
        String companionPath = null;
        // These furniture pieces come as top and bottom registry paths. A path ending in "bottom"
        // gets a partner path with "top" in its place, and the reverse. The bottom piece's partner
        // sits one step along its facing; the top piece's partner sits one step the opposite way.
        if (type.equals("BlockBath") || type.equals("BlockModernBed")) {
            boolean bottom = path.endsWith("bottom");
            companionPath = path.replace(bottom ? "bottom" : "top", bottom ? "top" : "bottom");
            companion = anchor.func_177972_a(bottom ? facing(state) : facing(state).func_176734_d());
        } else if (type.equals("BlockFreezer")) {
            companion = anchor.func_177984_a();
            companionPath = "fridge";
        } else if (type.equals("BlockFridge")) {
            companion = anchor.func_177977_b();
            companionPath = "freezer";
        } else if (type.equals("BlockModernSlidingDoor")) {
            // For the sliding door, the other half is the same block with the "top" flag flipped.
            // It goes below an upper half and above a lower one. companionPath stays null, so the
            // registry lookup below is skipped.
            for (IProperty property : state.func_177227_a())
                if (property.func_177701_a().equals("top")) {
                    boolean upper = (Boolean) state.func_177229_b(property);
                    companion = upper ? anchor.func_177977_b() : anchor.func_177984_a();
                    cells.add(cell(world, state.func_177226_a(property, Boolean.valueOf(!upper)), companion, player));
                }
        }
        if (companionPath != null) {
            // The partner piece takes the same facing as the tested block.
            Block companionBlock = Block.func_149684_b("cfm:" + companionPath);
            require(companionBlock != null, "native furniture partner " + companionPath);
            cells.add(cell(world, facing(companionBlock.func_176223_P(), facing(state)),
                companion, player));
        }
        return new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 3);
    }

    /**
     * Probes screen-dimension validation before the sweep: a 4x4x4x4 screen must pass, while
     * Integer.MAX_VALUE pairs in either position and a negative value must be rejected.
     */
    public static void run(WorldServer world, EntityPlayerMP player) {
        require(BuildingBlockCompat.validScreenDimensions(4, 4, 4, 4),
            "maximum screen dimensions");
        require(!BuildingBlockCompat.validScreenDimensions(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0),
            "overflowing horizontal screen dimensions");
        require(!BuildingBlockCompat.validScreenDimensions(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE),
            "overflowing vertical screen dimensions");
        require(!BuildingBlockCompat.validScreenDimensions(-1, 0, 0, 0), "negative screen dimensions");

        // total counts blocks in scope, states counts distinct states, and accepted and refused
        // split those states. serializable counts tile states that passed the round trip, and
        // negative counts passed refusal checks.
        int total = 0;
        int states = 0;
        int accepted = 0;
        int refused = 0;
        int serializable = 0;
        int negative = 0;
        Map<String, Integer> served = new TreeMap<>();
        Set<String> failed = new LinkedHashSet<>();
        for (Block block : Block.field_149771_c) {
            String mod = block.getRegistryName().func_110624_b();
            if (!domain(mod)) continue;
            total++;
            // Identity set so each distinct state instance is tested once. If all 16 metadata
            // values map to the same state, that state is checked only once.
            Set<IBlockState> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int rawMeta = 0; rawMeta < 16; rawMeta++) {
                IBlockState state;
                // Metadata values whose lookup throws are skipped and not counted as states.
                try { state = block.func_176203_a(rawMeta); }
                catch (RuntimeException ignored) { continue; }
                if (!seen.add(state)) continue;
                states++;
                TileEntity tile = state.func_177230_c().hasTileEntity(state)
                    ? state.func_177230_c().createTileEntity(world, state) : null;
                // Eligibility is judged on empty tile NBT when the block has a tile, not on the
                // tile's real written data.
                Cell source = new Cell(new BlockPos(2, 2, 2), state, tile == null ? null : new NBTTagCompound());
                boolean eligible = MovingBlockSupport.supported(source, tile);
                // For these two namespaces, general eligibility must agree exactly with
                // MachineBlockCompat's answer for the same tile.
                if (mod.equals("thermalexpansion") || mod.equals("thermaldynamics"))
                    require(eligible == MachineBlockCompat.supported(tile),
                        "Thermal eligibility uses the explicit standalone machine adapter: "
                        + block.getRegistryName());
                if (!eligible) { refused++; continue; }
                // Liquid-material and air states are counted as refused even when the support
                // reports them eligible.
                if (state.func_185904_a().func_76224_d()
                    || block.isAir(state, world, BlockPos.field_177992_a)) {
                    refused++;
                    continue;
                }

                // Declared outside the try so the failure handler can diff the tile data of
                // whatever structure was built before the failure.
                VehicleStructure enclosure = null;
                try {
                    VehicleStructure single = snapshot(world, state, player);
                    VehicleStructure current = single;
                    VehicleWorld vehicle = new VehicleWorld(world, single);
                    enclosure = single;
                    // A negative result from this query at the anchor inside the vehicle world
                    // counts as refused. The continue skips the accepted count and the rest of the
                    // checks.
                    if (state.func_185887_b(vehicle, new BlockPos(2, 2, 2)) < 0.0F) {
                        refused++;
                        continue;
                    }
                    MovingBlockSupport.validate(single, vehicle);
                    // Each turn rotates the previous result by one quarter and validates it in a
                    // fresh vehicle world. After four turns the structure must match the original.
                    for (int turn = 0; turn < 4; turn++) {
                        VehicleStructure before = current;
                        current = VehicleRotation.rotate(before, new VehicleWorld(world, before), 1);
                        MovingBlockSupport.validate(current, new VehicleWorld(world, current));
                        // Only on the first turn, the anchor's rotated position is computed from
                        // the original bounds, and every EnumFacing property there must equal its
                        // clockwise quarter turn; NORTH, for example, must become EAST.
                        if (turn == 0) {
                            Cell rotated = current.at(VehicleRotation.cell(new BlockPos(2, 2, 2),
                                (int) single.bounds.field_72336_d,
                                (int) single.bounds.field_72334_f, 1));
                            for (IProperty<?> property : state.func_177227_a())
                                if (state.func_177229_b(property) instanceof EnumFacing)
                                    require(rotated.state.func_177229_b(property)
                                            == Rotation.CLOCKWISE_90.func_185831_a(
                                                (EnumFacing) state.func_177229_b(property)),
                                        "quarter-turn facing " + state);
                        }
                    }
                    // Comparing the whole written form covers states and tile data of every cell,
                    // the seat included.
                    require(current.write().equals(single.write()), "four-turn complete NBT/state round trip " + state);

                    // tile here is the instance made for the eligibility test, not one held by the
                    // structure. It gets world and position so the TV getters below read a placed
                    // tile.
                    if (tile != null) {
                        tile.func_145834_a(world);
                        tile.func_174878_a(new BlockPos(2, 2, 2));
                        serializable++;
                        Cell original = single.at(new BlockPos(2, 2, 2));
                        // Extra unknown tile data must be refused.
                        NBTTagCompound changed = original.tileData();
                        // An extra key must make requireExactTileData throw
                        // IllegalArgumentException. Any other exception escapes to the outer catch
                        // and is recorded as a failure.
                        changed.func_74768_a("UnknownImportantData", 42);
                        boolean denied = false;
                        try {
                            MovingBlockSupport.requireExactTileData(
                                new Cell(original.pos, state, changed), vehicle.func_175625_s(original.pos));
                        } catch (IllegalArgumentException expected) {
                            denied = true;
                        }
                        require(denied, "unknown tile data remains refused");
                        negative++;
                        // More than two cells means snapshot added a partner piece, which is
                        // always the last cell. Dropping it must make validate refuse the
                        // structure.
                        if (single.cells.size() > 2) {
                            List<Cell> split = new ArrayList<>(single.cells);
                            split.remove(split.size() - 1);
                            VehicleStructure cropped = new VehicleStructure(split, single.seat, single.facing, 3);
                            denied = false;
                            try {
                                MovingBlockSupport.validate(cropped, new VehicleWorld(world, cropped));
                            } catch (IllegalArgumentException expected) {
                                denied = true;
                            }
                            require(denied, "cropped furniture assembly refused");
                            negative++;
                        }
                        // TE dimensions and mounted screen Z are constructor state, not serialized state.
                        if (tile.getClass().getName().endsWith("TileEntityTV")) {
                            for (String accessor : new String[] {
                                "getWidth", "getHeight", "getScreenYOffset", "getScreenZOffset"
                            }) {
                                try {
                                    // getScreenZOffset's expected value comes from the block's
                                    // method taking the state; the other three come from the fresh
                                    // tile's no-argument getters. Each is compared with the same
                                    // getter on the tile the vehicle world holds at the anchor.
                                    Object expected = accessor.equals("getScreenZOffset")
                                        ? state.func_177230_c().getClass()
                                            .getMethod(accessor, IBlockState.class)
                                            .invoke(state.func_177230_c(), state)
                                        : tile.getClass().getMethod(accessor).invoke(tile);
                                    Object moved = tile.getClass().getMethod(accessor).invoke(vehicle.func_175625_s(original.pos));
                                    require(Objects.equals(expected, moved), "native TV constructor dimensions " + state);
                                } catch (ReflectiveOperationException reflection) {
                                    // Reflection errors are rethrown as IllegalStateException, so
                                    // a missing getter becomes a recorded failure for this state.
                                    throw new IllegalStateException(reflection);
                                }
                            }
                        }
                    }
                    // Reached only when every check for this state passed; served keeps
                    // per-namespace counts in sorted key order.
                    accepted++;
                    served.merge(mod, 1, Integer::sum);
                } catch (RuntimeException | LinkageError failure) {
                    // Failures are keyed by block class and tile class, so each group prints only
                    // its first failing state. Later failures in the same group add nothing to the
                    // output.
                    String key = block.getClass().getName() + " / "
                        + (tile == null ? "none" : tile.getClass().getName());
                    if (failed.add(key)) {
                        System.err.println("foreign-buildings FAILED "
                            + block.getRegistryName() + " meta=" + rawMeta + ": " + failure);
                        if (enclosure != null) {
                            VehicleWorld vehicle = new VehicleWorld(world, enclosure);
                            // For each cell with both saved data and a live tile, the sorted union
                            // of keys from both sides is walked, and each key whose values differ
                            // is printed.
                            for (Cell part : enclosure.cells) {
                                if (part.tileData() == null
                                    || vehicle.func_175625_s(part.pos) == null) continue;
                                NBTTagCompound expected = part.tileData();
                                NBTTagCompound actual = vehicle.func_175625_s(part.pos)
                                    .func_189515_b(new NBTTagCompound());
                                Set<String> names = new TreeSet<>(expected.func_150296_c());
                                names.addAll(actual.func_150296_c());
                                for (String name : names)
                                    if (!Objects.equals(expected.func_74781_a(name), actual.func_74781_a(name)))
                                        System.err.println("foreign-buildings DIFF " + name
                                            + " expected=" + expected.func_74781_a(name)
                                            + " actual=" + actual.func_74781_a(name));
                            }
                        }
                    }
                }
            }
        }
        // Thrown only after every block has been tried, so a single run reports all failing
        // groups.
        require(failed.isEmpty(), "failed native class groups: " + failed);

        // A plain coil block with no tile data must also be accepted by BuildingBlockCompat.
        Block coil = Block.func_149684_b("libvulpes:coil0");
        require(coil != null, "installed LibVulpes coils");
        require(BuildingBlockCompat.supported(
            new Cell(BlockPos.field_177992_a, coil.func_176203_a(0), null), null),
            "ordinary coil0 supported");

        // Printed only when all checks pass; the trailing text names the properties proven.
        System.out.println("[evmevel] foreign-buildings PASS blocks=" + total
            + " states=" + states + " accepted=" + accepted
            + " refused=" + refused + " tile-cases=" + serializable
            + " negatives=" + negative
            + " by-mod=" + served
            + " four-turn orientation full NBT inventory native furniture pairs TV dimensions unknown-data refusal");
    }

    private ForeignBuildingChecks() {}
}

/*
 * Checks, against the live block registry, that blocks from the optional "immersiveengineering"
 * and "mekanism" domains behave correctly under vehicle rotation. run walks every registered block
 * in those domains and sorts each distinct metadata state into tile fixtures grouped by tile class
 * name, or into tileless building states. It then requires each allowed class to keep its NBT
 * through four quarter turns in all six facings, each rejected class to be refused by validation,
 * and each building state to come back after four turns. When the IE domain is present,
 * ieAssemblies also checks multi-block posts, watermills, the toolbox handoff and a legacy state
 * that must be refused. Every failed expectation throws IllegalStateException through require, and
 * a full pass prints a summary line.
 */
package com.evmevel.client;

import com.evmevel.compat.RampMaterials;
import com.evmevel.copier.CopyMaterials;
import com.evmevel.copier.CopyWorld;
import com.evmevel.turntable.TurntableBoundaries;
import com.evmevel.vehicle.MovingBlockSupport;
import com.evmevel.vehicle.VehicleForeignCompat;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.IFluidTank;

/** Registered foreign tile classes, their complete private NBT, and dynamic assemblies. */
public final class ForeignCompatibility26Checks {
    private static final String IE = "blusunrize.immersiveengineering.common.blocks.";
    /**
     * Tile class names that must rotate with their data intact. For each name whose domain is
     * installed, run requires at least one registered fixture.
     */
    private static final Set<String> ALLOWED = new LinkedHashSet<String>(Arrays.asList(
            IE + "TileEntityIESlab",
            IE + "metal.TileEntityLantern", IE + "metal.TileEntityStructuralArm", IE + "metal.TileEntityLadder", IE + "wooden.TileEntityWindmill",
            IE + "wooden.TileEntityWallmount", IE + "metal.TileEntityToolbox", IE + "metal.TileEntityCapacitorLV",
            IE + "metal.TileEntityCapacitorMV", IE + "metal.TileEntityCapacitorHV",
            "mekanism.common.tile.TileEntityEnergyCube", "mekanism.common.tile.TileEntityGlowPanel", "mekanism.common.tile.TileEntityFluidTank",
            "mekanism.common.tile.TileEntityBin", "mekanism.common.tile.TileEntityGasTank",
            "mekanism.common.tile.TileEntityPersonalChest", "mekanism.common.tile.TileEntityStructuralGlass"));
    /**
     * Tile class names whose snapshot must make VehicleRotation.validate throw
     * IllegalArgumentException; ieAssemblies also reads the wooden post fixtures collected under
     * this set.
     */
    private static final Set<String> REJECTED = new LinkedHashSet<String>(Arrays.asList(
            IE + "wooden.TileEntityWoodenPost", IE + "metal.TileEntityRazorWire", IE + "metal.TileEntityElectricLantern",
            "mekanism.common.tile.TileEntityCardboardBox", "mekanism.common.tile.TileEntityDigitalMiner"));

    /**
     * A registered metadata state paired with one tile created for it. The rotation loop makes
     * fresh tiles from the state for each facing, so the stored tile is used directly only for
     * rejected classes.
     */
    private static final class Fixture {
        final IBlockState state;
        final TileEntity tile;

        Fixture(IBlockState state, TileEntity tile) {
            this.state = state;
            this.tile = tile;
        }
    }

    /**
     * Single failure path for every check, so the thrown message always carries the suite prefix.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("Foreign compatibility 2.6: " + why);
    }

    public static void run(WorldServer world, EntityPlayerMP actor) {
        // Insertion-ordered, so fixtures are checked in the order the registry yields them.
        Map<String, List<Fixture>> found = new LinkedHashMap<String, List<Fixture>>();
        List<IBlockState> building = new ArrayList<IBlockState>();
        Set<String> domains = new HashSet<String>();
        int scaffolds = 0;
        // Only the two optional domains are examined; domains records which of them are installed
        // so later checks can be skipped for an absent one.
        for (Block block : Block.field_149771_c) {
            String domain = block.getRegistryName().func_110624_b();
            if (!domain.equals("immersiveengineering") && !domain.equals("mekanism")) continue;
            domains.add(domain);
            // Different metadata values can yield the same state object, so states are
            // deduplicated by identity and each distinct state is checked once.
            Set<IBlockState> seen = Collections.newSetFromMap(new IdentityHashMap<IBlockState, Boolean>());
            // Any RuntimeException or LinkageError while building a state or tile skips only that
            // metadata value.
            for (int meta = 0; meta < 16; meta++) try {
                IBlockState state = block.func_176203_a(meta);
                if (!seen.add(state)) continue;
                // Tileless states are never rotation fixtures: they are counted as scaffolding
                // when RampMaterials says so, and kept as building cases only for the listed
                // decoration and fence classes or subclasses of BlockBasic.
                if (!block.hasTileEntity(state)) {
                    if (RampMaterials.isScaffolding(state)) scaffolds++;
                    String type = block.getClass().getName();
                    if (type.equals(IE + "metal.BlockMetalDecoration0") || type.equals(IE + "metal.BlockMetalDecoration1")
                            || type.equals(IE + "wooden.BlockWoodenDecoration") || type.equals("mekanism.common.block.BlockPlasticFence")
                            || block.getClass().getSuperclass().getName().equals("mekanism.common.block.BlockBasic"))
                        building.add(state);
                    continue;
                }
                TileEntity tile = block.createTileEntity(world, state);
                // Blocks that report a tile but create none are ignored.
                if (tile == null) continue;
                String type = tile.getClass().getName();
                // The watermill is in neither set but is still collected, because ieAssemblies
                // needs its fixtures.
                if (ALLOWED.contains(type) || REJECTED.contains(type) || type.equals(IE + "wooden.TileEntityWatermill"))
                    found.computeIfAbsent(type, k -> new ArrayList<>()).add(new Fixture(state, tile));
            } catch (RuntimeException | LinkageError ignored) {}
        }
        for (String type : ALLOWED) {
            // The domain is chosen by prefix alone, so every name not starting with IE counts as
            // mekanism.
            String domain = type.startsWith(IE) ? "immersiveengineering" : "mekanism";
            if (domains.contains(domain))
                require(found.containsKey(type), "installed class has no registered fixture: " + type);
        }
        // retained rises once per fixture and facing, so a single fixture adds six.
        int retained = 0, refused = 0, buildingCases = 0;
        for (Map.Entry<String, List<Fixture>> group : found.entrySet()) for (Fixture fixture : group.getValue()) {
            String type = group.getKey();
            if (type.equals(IE + "wooden.TileEntityWatermill")) continue; // Its multipart is the dedicated case.
            // A rejected class passes only when validate throws IllegalArgumentException. If
            // validate returns, the IllegalStateException thrown next is not caught by that
            // handler and ends the run.
            if (REJECTED.contains(type)) {
                try {
                    VehicleStructure snapshot = snapshot(fixture.state, fixture.tile.func_189515_b(new NBTTagCompound()));
                    VehicleRotation.validate(snapshot, new VehicleWorld(world, snapshot));
                    throw new IllegalStateException("Unsafe optional tile accepted: " + type);
                } catch (IllegalArgumentException expected) { refused++; continue; }
            }
            for (EnumFacing facing : EnumFacing.values()) {
                // A fresh tile for each facing keeps the fields set in one pass from leaking into
                // the next.
                TileEntity tile = fixture.state.func_177230_c().createTileEntity(world, fixture.state);
                set(tile, "facing", facing); set(tile, "side", facing);
                // The bin is filled through its own fields rather than through the inventory slot,
                // and reading slot 0 back confirms that the count of 3 is visible through
                // IInventory.
                if (type.endsWith("TileEntityBin")) {
                    set(tile, "itemType", new ItemStack(Items.field_151045_i, 1));
                    set(tile, "bottomStack", new ItemStack(Items.field_151045_i, 3));
                    require(((IInventory) tile).func_70301_a(0).func_190916_E() == 3, "bin storage fixture initialized");
                } else if (tile instanceof IInventory && ((IInventory) tile).func_70302_i_() > 0)
                    ((IInventory) tile).func_70299_a(0, new ItemStack(Items.field_151045_i, 3));
                // The tank is read through a public field named fluidTank and filled with 1000
                // units of water. A reflection failure counts as a broken fixture, not as a
                // skipped one.
                if (type.endsWith("TileEntityFluidTank")) try {
                    Object tank = tile.getClass().getField("fluidTank").get(tile);
                    ((IFluidTank) tank).fill(new FluidStack(FluidRegistry.WATER, 1_000), true);
                } catch (ReflectiveOperationException error) { throw new IllegalStateException("Fluid tank fixture", error); }
                if (VehicleForeignCompat.toolbox(tile)) {
                    VehicleForeignCompat.inventory(tile).set(0, new ItemStack(Items.field_151045_i, 3));
                    set(tile, "name", "Retained Tool Store");
                }
                // Stored values are replaced with distinctive non-default numbers only when the
                // matching func_150297_b check on that key passes, so a rotation that resets them
                // to defaults would show.
                NBTTagCompound original = tile.func_189515_b(new NBTTagCompound());
                if (original.func_150297_b("electricityStored", 99)) original.func_74780_a("electricityStored", 12_345.5);
                if (original.func_150297_b("ifluxEnergy", 99)) original.func_74768_a("ifluxEnergy", 12_345);
                // Ownership comes from the acting player, so the security data refers to a real
                // profile.
                if (original.func_150297_b("securityMode", 3)) { original.func_74768_a("securityMode", 1); original.func_74778_a("ownerUUID", actor.func_110124_au().toString()); }
                // Each capacitor side config gets its side index mod 3; for example, index 5
                // stores 2. The values differ from side to side, so a wrong remapping changes the
                // compound.
                if (type.contains("TileEntityCapacitor")) for (EnumFacing side : EnumFacing.values())
                    original.func_74768_a("sideConfig_" + side.func_176745_a(), side.func_176745_a() % 3);
                // Taking retained mod 3 cycles the slab type 0, 1, 2 across successive passes.
                if (type.equals(IE + "TileEntityIESlab")) original.func_74768_a("slabType", retained % 3);
                if (type.equals(IE + "metal.TileEntityStructuralArm")) { original.func_74768_a("totalLength", 3); original.func_74768_a("slopePosition", 1); original.func_74757_a("onCeiling", true); }
                // Zeroed coordinates match the cell at the origin of the snapshot.
                original.func_74768_a("x", 0); original.func_74768_a("y", 0); original.func_74768_a("z", 0);
                // cycle is fed back into each rotation, so turn n compares against n quarter turns
                // applied in sequence.
                VehicleStructure initial = snapshot(fixture.state, original), cycle = initial;
                VehicleRotation.validate(initial, new VehicleWorld(world, initial));
                for (int turn = 1; turn <= 4; turn++) {
                    cycle = VehicleRotation.rotate(cycle, new VehicleWorld(world, cycle), 1);
                    VehicleStructure.Cell cell = cycle.cells.get(0);
                    NBTTagCompound data = cell.tileData();
                    // The expected compound is rebuilt from the original on every turn. Its facing
                    // is advanced once per completed turn through Rotation.CLOCKWISE_90, and only
                    // when the original carries a facing entry.
                    NBTTagCompound expected = original.func_74737_b(); EnumFacing rotated = facing;
                    for (int n = 0; n < turn; n++) rotated = Rotation.CLOCKWISE_90.func_185831_a(rotated);
                    if (expected.func_150297_b("facing", 3)) expected.func_74768_a("facing", rotated.func_176745_a());
                    if (type.endsWith("TileEntityGlowPanel")) expected.func_74768_a("side", rotated.func_176745_a());
                    // Side configs move with the block: the value stored for side s is expected
                    // under the key of s rotated turn times.
                    if (type.contains("TileEntityCapacitor")) for (EnumFacing side : EnumFacing.values()) {
                        EnumFacing dest = side; for (int n = 0; n < turn; n++) dest = Rotation.CLOCKWISE_90.func_185831_a(dest);
                        expected.func_74768_a("sideConfig_" + dest.func_176745_a(), original.func_74762_e("sideConfig_" + side.func_176745_a()));
                    }
                    BlockPos position = cell.pos;
                    // Coordinates are expected to follow the rotated cell's position, not to stay
                    // at zero.
                    expected.func_74768_a("x", position.func_177958_n()); expected.func_74768_a("y", position.func_177956_o()); expected.func_74768_a("z", position.func_177952_p());
                    // Whole-compound equality, so a change to any key outside the adjusted ones
                    // fails.
                    require(expected.equals(data), "rotation changes unrelated inventory/energy/security/slab data: " + type + " turn=" + turn);
                    // The tile must rebuild from the rotated structure with exactly the original
                    // class, not a subclass or substitute.
                    TileEntity loaded = new VehicleWorld(world, cycle).func_175625_s(position);
                    require(loaded != null && loaded.getClass() == tile.getClass(), "actual tile reconstructs after rotation " + type);
                    NBTTagCompound reread = loaded.func_189515_b(new NBTTagCompound());
                    // The listed keys are compared between the expected data and what the rebuilt
                    // live tile writes back. Keys absent from the expected data are skipped.
                    for (String key : new String[]{"electricityStored", "ifluxEnergy", "securityMode", "ownerUUID", "slabType", "totalLength", "slopePosition", "onCeiling", "fluidTank"})
                        if (expected.func_74764_b(key)) require(expected.func_74781_a(key).equals(reread.func_74781_a(key)), "live restored resource/configuration retains " + key + " " + type);
                    // The toolbox keeps its items in a private list reached through
                    // VehicleForeignCompat, which the IInventory check below cannot see.
                    if (VehicleForeignCompat.toolbox(tile))
                        require(VehicleForeignCompat.inventory(loaded).get(0).func_77973_b() == Items.field_151045_i && VehicleForeignCompat.inventory(loaded).get(0).func_190916_E() == 3,
                                "actual IE private toolbox slots survive every turn");
                    if (tile instanceof IInventory && ((IInventory) tile).func_70302_i_() > 0) {
                        ItemStack stack = ((IInventory) loaded).func_70301_a(0);
                        require(stack.func_77973_b() == Items.field_151045_i && stack.func_190916_E() == 3, "inventory survives rotation " + type);
                    }
                }
                // After four turns the state must be the identical object and the tile data equal,
                // showing the quarter turns compose back to the start.
                require(cycle.cells.get(0).state == initial.cells.get(0).state && cycle.cells.get(0).sameTileData(initial.cells.get(0)),
                        "four turns restore full state/data " + type);
                retained++;
            }
        }
        for (IBlockState state : building) {
            // Connections are set so that only north is true, so the first rotation shows where
            // that connection moves.
            state = northConnection(state);
            VehicleStructure initial = snapshot(state, null), cycle = initial;
            VehicleRotation.validate(initial, new VehicleWorld(world, initial));
            for (int i = 0; i < 4; i++) {
                cycle = VehicleRotation.rotate(cycle, new VehicleWorld(world, cycle), 1);
                // Checked only after the first turn: the value of a boolean north property must
                // reappear on the rotated state's east property.
                if (i == 0) for (IProperty<?> property : state.func_177227_a()) if (property.func_177701_a().equals("north") && state.func_177229_b(property) instanceof Boolean)
                    for (IProperty<?> after : cycle.cells.get(0).state.func_177227_a()) if (after.func_177701_a().equals("east"))
                        require(cycle.cells.get(0).state.func_177229_b(after).equals(state.func_177229_b(property)), "derived fence connection rotates a quarter turn");
            }
            // Identity comparison: after four turns the exact original state object must come
            // back.
            require(cycle.cells.get(0).state == state, "four-turn building material recovery");
            buildingCases++;
        }
        if (domains.contains("immersiveengineering")) ieAssemblies(world, found);
        if (domains.contains("immersiveengineering"))
            require(scaffolds == 7, "six steel/aluminum scaffold variants plus treated wood scaffold: " + scaffolds);
        System.out.println("[evmevel] foreign-compatibility26 PASS retained=" + retained + " building=" + buildingCases +
                " refused=" + refused + " scaffolds=" + scaffolds + " optional-domains=" + domains +
                " actual registered classes full NBT inventories six facings quarter/four-turn recovery explicit network exclusions");
    }

    /**
     * Checks IE multi-block families as whole linked structures: wooden posts, watermills, the
     * toolbox copy and handoff, and one legacy state. It requires exactly three post fixtures and
     * at least one watermill fixture, and all cells share the single fixture state with distinct
     * private NBT.
     */
    private static void ieAssemblies(WorldServer world, Map<String, List<Fixture>> found) {
        int cases = 0; BlockPos root = new BlockPos(3, 3, 3);
        List<Fixture> posts = found.get(IE + "wooden.TileEntityWoodenPost");
        List<Fixture> water = found.get(IE + "wooden.TileEntityWatermill");
        require(posts != null && posts.size() == 3, "all wooden/steel/aluminum post registered variants found"); require(water != null && !water.isEmpty(), "registered watermill variant found");
        for (Fixture fixture : posts) {
            List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
            // Four stacked post cells rising from root carry dummy values 0 to 3. The two arms sit
            // beside the top cell, and each arm's dummy is 3 plus its side's index.
            for (int n = 0; n < 4; n++) cells.add(foreignCell(world, fixture, root.func_177981_b(n), n, null, EnumFacing.NORTH));
            for (EnumFacing side : new EnumFacing[]{EnumFacing.EAST, EnumFacing.SOUTH}) cells.add(foreignCell(world, fixture, root.func_177981_b(3).func_177972_a(side), 3 + side.func_176745_a(), null, EnumFacing.NORTH));
            // After normalization the base of the column sits at the origin, which is the owner
            // position used for scanning.
            VehicleStructure source = normalized(cells); BlockPos owner = BlockPos.field_177992_a;
            cycleForeign(world, source, "complete post with arms");
            VehicleWorld view = new VehicleWorld(world, source);
            // A complete post with its arms must cost one need with a count of 1.
            List<CopyMaterials.Need> needs = CopyMaterials.forSnapshot(source, view, false);
            require(needs.size() == 1 && needs.get(0).count == 1, "post column and arms cost one obtainable root item");
            // step is called repeatedly until it returns true. The scan must then find all six
            // cells, and scan.error is added to the failure message.
            VehicleScan scan = VehicleScan.attachment(view, owner, Collections.emptySet());
            while (!scan.step(128)) {}
            require(scan.result != null && scan.result.cells.size() == 6, "native post discovery includes all required arm/vertical links: " + scan.error);
            // Excluding a single position derived from the owner must make the scan fail outright
            // rather than return a partial post.
            VehicleScan cut = VehicleScan.attachment(view, owner, Collections.singleton(owner.func_177981_b(3).func_177974_f()));
            while (!cut.step(128)) {}
            require(cut.result == null && cut.error != null, "coupler exclusion cannot crop an IE post arm");
            boolean clipped = false;
            // A boundary from the origin to (0, 8, 8) must make check throw
            // IllegalArgumentException for the post owner; clipped records that it did.
            try { new TurntableBoundaries(view, BlockPos.field_177992_a, new BlockPos(0, 8, 8))
                    .check(owner, fixture.state, view.func_175625_s(owner)); }
            catch (IllegalArgumentException expected) { clipped = true; }
            require(clipped, "prism boundary rejects cropped optional post arm"); cases++;
        }
        // One full watermill for each fixture and each facing in EnumFacing.field_176754_o.
        for (Fixture fixture : water) for (EnumFacing facing : EnumFacing.field_176754_o) {
            List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
            // A 5 by 5 grid of y and width from -2 to 2, minus the four corners where both equal
            // ±2, gives 25 − 4 = 21 cells. Width runs along X when the facing lies on the Z axis,
            // and along Z otherwise.
            for (int y = -2; y <= 2; y++) for (int width = -2; width <= 2; width++) if (Math.abs(y) < 2 || Math.abs(width) < 2)
                cells.add(foreignCell(world, fixture, root.func_177982_a(facing.func_176740_k() == EnumFacing.Axis.Z ? width : 0, y, facing.func_176740_k() == EnumFacing.Axis.X ? width : 0),
                        0, new int[]{width, y}, facing));
            // After the shift of +2, the owner is the centre cell (width 0, y 0): (2, 2, 0) for a
            // facing on the Z axis and (0, 2, 2) for one on the X axis.
            VehicleStructure source = normalized(cells); BlockPos owner = new BlockPos(facing.func_176740_k() == EnumFacing.Axis.Z ? 2 : 0, 2, facing.func_176740_k() == EnumFacing.Axis.X ? 2 : 0);
            cycleForeign(world, source, "complete 21-cell watermill " + facing);
            List<CopyMaterials.Need> needs = CopyMaterials.forSnapshot(source, new VehicleWorld(world, source), false);
            require(needs.size() == 1 && needs.get(0).count == 1, "21 watermill cells cost one obtainable root item");
            VehicleScan scan = VehicleScan.attachment(new VehicleWorld(world, source), owner, Collections.emptySet());
            while (!scan.step(128)) {}
            require(scan.result != null && scan.result.cells.size() == 21, "native watermill discovery retains all21 linked members " + scan.error);
            // Dropping the first cell leaves 20 members, and MovingBlockSupport.validate must
            // refuse that with IllegalArgumentException.
            List<VehicleStructure.Cell> partial = new ArrayList<VehicleStructure.Cell>(source.cells); partial.remove(0);
            boolean refused = false; try { MovingBlockSupport.validate(VehicleStructure.display(partial), new VehicleWorld(world, VehicleStructure.display(partial))); }
            catch (IllegalArgumentException expected) { refused = true; }
            require(refused, "partial watermill cannot move or copy"); cases++;
        }
        // Slots 0 and 22 hold different stacks so that both ends of the 23-slot list are checked
        // after the handoff.
        for (Fixture fixture : found.get(IE + "metal.TileEntityToolbox")) {
            TileEntity tile = fixture.state.func_177230_c().createTileEntity(world, fixture.state);
            VehicleForeignCompat.inventory(tile).set(0, new ItemStack(Items.field_151045_i, 3));
            VehicleForeignCompat.inventory(tile).set(22, new ItemStack(Items.field_151166_bC, 7));
            set(tile, "name", "Full Tool Store");
            NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
            VehicleStructure source = snapshot(fixture.state, saved);
            VehicleWorld view = new VehicleWorld(world, source);
            // The carrier is worked out from the tile rebuilt in the snapshot view. Every exact
            // need must match it, and their counts must total 1, so the contents are not charged a
            // second time.
            ItemStack carrier = VehicleForeignCompat.toolboxMaterial(view.func_175625_s(BlockPos.field_177992_a), fixture.state);
            List<CopyMaterials.Need> needs = CopyMaterials.forSnapshot(source, view, false);
            long exact = 0;
            for (CopyMaterials.Need need : needs) if (need.exact) {
                require(CopyMaterials.matches(need.item, carrier), "toolbox paid with its exact full native carrier");
                exact += need.count;
            }
            require(exact == 1, "filled toolbox charged once; no second contents charge");
            BlockPos at = new BlockPos(706, 130, 610);
            // The fixed position is loaded first and must pass the func_175623_d check before
            // anything is placed.
            world.func_175726_f(at); require(world.func_175623_d(at), "isolated native Toolbox handoff fixture");
            try {
                world.func_180501_a(at, fixture.state, 2);
                // The live tile is loaded with the saved data translated to the placement
                // position, and its item list is kept to prove it is emptied later.
                TileEntity old = world.func_175625_s(at); old.func_145839_a(VehicleTileData.translated(saved, at));
                List<ItemStack> stale = VehicleForeignCompat.inventory(old);
                // Freezing must leave the position frozen and empty the old tile's list.
                // Publishing must then rebuild a tile holding 3 items in slot 0 and 7 in slot 22.
                CopyWorld.freeze(world, at); require(CopyWorld.frozen(world, at), "native Toolbox replaced by inert transaction proxy");
                for (ItemStack item : stale) require(item.func_190926_b(), "actual handoff empties stale23-slot IE list");
                CopyWorld.publish(world, at);
                TileEntity restored = world.func_175625_s(at);
                require(VehicleForeignCompat.inventory(restored).get(0).func_190916_E() == 3 && VehicleForeignCompat.inventory(restored).get(22).func_190916_E() == 7,
                        "native Toolbox handoff reconstructs first/last contents");
                List<ItemStack> oldOutput = VehicleForeignCompat.inventory(restored);
                VehicleStructure exactSnapshot = VehicleStructure.display(Collections.singletonList(new VehicleStructure.Cell(BlockPos.field_177992_a, fixture.state, saved)));
                // Clearing with a one-cell snapshot of the same state and data must also empty the
                // published tile's list.
                CopyWorld.clear(world, exactSnapshot, at); for (ItemStack item : oldOutput) require(item.func_190926_b(), "clearing published Toolbox retires prior native list");
            } finally { world.func_175713_t(at); world.func_175698_g(at); }
            // Emptying the fixture tile's list must leave the saved compound unchanged, so it now
            // differs from what the tile writes.
            VehicleForeignCompat.clearDetachedInventory(tile);
            for (ItemStack item : VehicleForeignCompat.inventory(tile)) require(item.func_190926_b(), "stale detached IE inventory references emptied");
            require(!saved.equals(tile.func_189515_b(new NBTTagCompound())), "live old inventory changed while retained snapshot remained independent");
            cases++;
        }
        // Metadata 2 of this block must have no tile factory, and MovingBlockSupport must report
        // the cell with no tile data as unsupported.
        Block legacy = Block.func_149684_b("immersiveengineering:wooden_device1"); IBlockState obsolete = legacy.func_176203_a(2);
        require(legacy.createTileEntity(world, obsolete) == null && !MovingBlockSupport.supported(new VehicleStructure.Cell(BlockPos.field_177992_a, obsolete, null), null),
                "obsolete advanced Windmill metadata with no native tile factory is explicitly refused");
        System.out.println("[evmevel] foreign-IE-families PASS cases=" + cases + " complete native post/watermill links four-turn NBT allVariants one-item dummy costs exact toolbox carrier+23slots cropped/excluded refusal");
    }

    /**
     * Shifts all cells so the minimum corner is the origin. For example, with a minimum of (3, 3,
     * 3), a cell at (3, 6, 3) moves to (0, 3, 0). Tile data is translated by the same shift, and
     * null data stays null.
     */
    private static VehicleStructure normalized(List<VehicleStructure.Cell> cells) {
        int x = Integer.MAX_VALUE, y = x, z = x; for (VehicleStructure.Cell cell : cells) { x = Math.min(x, cell.pos.func_177958_n()); y = Math.min(y, cell.pos.func_177956_o()); z = Math.min(z, cell.pos.func_177952_p()); }
        BlockPos shift = new BlockPos(-x, -y, -z); List<VehicleStructure.Cell> result = new ArrayList<VehicleStructure.Cell>();
        for (VehicleStructure.Cell cell : cells) result.add(new VehicleStructure.Cell(cell.pos.func_177971_a(shift), cell.state, cell.tileData() == null ? null : VehicleTileData.translated(cell.tileData(), shift)));
        return VehicleStructure.display(result);
    }

    /**
     * Builds one cell of a foreign assembly. The tile is positioned before it writes its data, so
     * the written coordinates match the cell. A null offset marks a post member with a byte dummy;
     * otherwise it is a watermill member with an offset, a facing and fixed rotation floats.
     */
    private static VehicleStructure.Cell foreignCell(WorldServer world, Fixture fixture, BlockPos at, int dummy, int[] offset, EnumFacing facing) {
        TileEntity tile = fixture.state.func_177230_c().createTileEntity(world, fixture.state); tile.func_174878_a(at); NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
        if (offset == null) data.func_74774_a("dummy", (byte) dummy); else { data.func_74783_a("offset", offset); data.func_74768_a("facing", facing.func_176745_a()); data.func_74776_a("rotation", .123f); data.func_74776_a("prevRotation", .1f); }
        return new VehicleStructure.Cell(at, fixture.state, data);
    }

    /**
     * Validates support before and after each of four quarter turns, then compares the written
     * form of the result with the source, so any lost link or changed data fails.
     */
    private static void cycleForeign(WorldServer world, VehicleStructure source, String what) {
        VehicleStructure cycle = source; for (int turn = 0; turn < 4; turn++) {
            MovingBlockSupport.validate(cycle, new VehicleWorld(world, cycle)); cycle = VehicleRotation.rotate(cycle, new VehicleWorld(world, cycle), 1);
            MovingBlockSupport.validate(cycle, new VehicleWorld(world, cycle));
        } require(source.write().equals(cycle.write()), "full state/private links restored after four turns: " + what);
    }

    /**
     * Sets every Boolean property named north, east, south or west so that only north is true;
     * other properties are left unchanged.
     */
    private static IBlockState northConnection(IBlockState state) {
        for (IProperty<?> property : state.func_177227_a()) if (property.func_177699_b() == Boolean.class &&
                Arrays.asList("north", "east", "south", "west").contains(property.func_177701_a()))
            state = state.func_177226_a((IProperty) property, property.func_177701_a().equals("north"));
        return state;
    }

    /**
     * A two-cell structure: the tested state at the origin with the given tile data (which may be
     * null), plus the default state of Blocks.field_150348_b at (2, 0, 3) with no tile data.
     */
    private static VehicleStructure snapshot(IBlockState state, NBTTagCompound tile) {
        return VehicleStructure.display(Arrays.asList(new VehicleStructure.Cell(BlockPos.field_177992_a, state, tile),
                new VehicleStructure.Cell(new BlockPos(2, 0, 3), Blocks.field_150348_b.func_176223_P(), null)));
    }

    /**
     * Walks up the class hierarchy to the first declared field with the given name. It returns
     * without change if the value is not an instance of the field's type, which is always the case
     * for primitive fields. If no class declares the name, it also does nothing. Other reflection
     * failures are rethrown as IllegalStateException.
     */
    private static void set(Object instance, String name, Object value) {
        Class<?> type = instance.getClass();
        while (type != null) try { Field field = type.getDeclaredField(name); if (!field.getType().isInstance(value)) return; field.setAccessible(true); field.set(instance, value); return; }
        catch (NoSuchFieldException e) { type = type.getSuperclass(); } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

    private ForeignCompatibility26Checks() {}
}

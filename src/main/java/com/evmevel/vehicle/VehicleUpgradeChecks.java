/*
 * Runs headless regressions for loading older saved vehicle data and prints a count of the cases
 * that passed. It covers a built Taxi-mode controller group carrying opaque capability data, an
 * optional legacy fixture read from disk, ramp-controller reservation lists translated by several
 * shifts, and hexagonal propulsion blocks whose palette entries lack the part property or carry an
 * unknown value for it. Each case round-trips data through VehicleStructure write/read,
 * VehicleTileData.translated, VehicleRotation or MovingBlockSupport and compares NBT for equality,
 * and it also confirms that the source compounds were not edited. Any failed condition throws
 * IllegalStateException through require, so the first failure ends the run.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntityVehicleController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;

/** Headless vehicle-upgrade26 saved-data and hex-palette regressions. */
public final class VehicleUpgradeChecks {
    /**
     * Every check goes through here; the prefix marks failures from this class, and nothing is
     * recovered.
     */
    private static void require(boolean value, String why) {
        if (!value) throw new IllegalStateException("Vehicle upgrade: " + why);
    }

    /**
     * cases totals 1 for the taxi group, 0 or 1 for the fixture, 9 ramp cases (3 origins by 3
     * shifts) and 48 hex cases (4 names, 6 facings, vehicle and display), so a full run with a
     * fixture prints 59.
     */
    public static void run(World parent) {
        int cases = 0;
        cases += legacyTaxiController(parent);
        cases += savedLegacyController(parent);
        // The origins mix negative, large and small coordinates so translation is exercised with
        // mixed signs.
        for (BlockPos origin : Arrays.asList(new BlockPos(103, 64, -37),
                new BlockPos(-217, 91, 118), new BlockPos(17, 5, 31))) {
            TileEntityRampController source = new TileEntityRampController();
            source.func_174878_a(origin);
            NBTTagCompound saved = source.func_189515_b(new NBTTagCompound());
            saved.func_74757_a("VehicleRampFrozen", true);
            NBTTagList reservations = new NBTTagList();
            // Entries are added in descending x, then descending z, 16 in all, so the lists are
            // not in ascending order; each stores the position both as X/Y/Z ints and as one long
            // under Pos.
            for (int x = 3; x >= 0; x--) for (int z = 3; z >= 0; z--) {
                BlockPos p = origin.func_177982_a(x, 0, z);
                NBTTagCompound entry = new NBTTagCompound();
                entry.func_74768_a("X", p.func_177958_n());
                entry.func_74768_a("Y", p.func_177956_o());
                entry.func_74768_a("Z", p.func_177952_p());
                entry.func_74772_a("Pos", p.func_177986_g());
                reservations.func_74742_a(entry);
            }
            saved.func_74782_a("Cells", reservations);
            // The blocker list copies the same 16 entries, and original snapshots saved so the end
            // of the origin loop can prove no translation edited it.
            saved.func_74782_a("RampCanopyBlockers", reservations.func_74737_b());
            NBTTagCompound original = saved.func_74737_b();
            for (BlockPos shift : Arrays.asList(BlockPos.field_177992_a,
                    new BlockPos(-100, -60, 40), new BlockPos(250, 10, -311))) {
                // Translates the saved data by shift and rebuilds a tile from it with a null
                // world; the cell at origin+shift must then carry exactly the data that tile
                // reports.
                NBTTagCompound local = VehicleTileData.translated(saved, shift);
                net.minecraft.tileentity.TileEntity clone =
                        net.minecraft.tileentity.TileEntity.func_190200_a(null, local);
                require(clone instanceof TileEntityRampController, "registered ramp factory");
                VehicleStructure.Cell cell = new VehicleStructure.Cell(origin.func_177971_a(shift),
                        ModBlocks.PROGRAMMABLE_RAMP.func_176223_P(), local);
                MovingBlockSupport.requireExactTileData(cell, clone);
                // Type 10 selects compound entries; both lists must keep all 16 entries after
                // translation, so none is dropped or merged.
                require(local.func_150295_c("Cells", 10).func_74745_c() == 16
                        && local.func_150295_c("RampCanopyBlockers", 10).func_74745_c() == 16,
                        "all reservation and blocker entries retained");
                // Translating back by the negated shift must equal the tile data of a cell built
                // at the unshifted origin from saved, which shows the round trip loses nothing.
                require(VehicleTileData.translated(local, BlockPos.field_177992_a.func_177973_b(shift))
                        .equals(new VehicleStructure.Cell(origin, cell.state, saved).tileData()),
                        "translation and inverse preserve every saved field");
                NBTTagCompound extra = local.func_74737_b();
                // A key the tile does not write must make requireExactTileData throw
                // IllegalArgumentException.
                extra.func_74768_a("UnknownImportantData", 42);
                boolean rejected = false;
                try {
                    MovingBlockSupport.requireExactTileData(new VehicleStructure.Cell(
                            cell.pos, cell.state, extra), clone);
                } catch (IllegalArgumentException expected) {
                    // Counts as rejected only when the message lacks the word copied; if nothing
                    // is thrown, rejected stays false and require fails.
                    rejected = !expected.getMessage().contains("copied");
                }
                require(rejected, "unknown data loss still refused with operation-neutral message");
                NBTTagCompound changed = local.func_74737_b();
                // Bumping Drop by one gives data that differs from what the tile writes, and it
                // must also be refused.
                changed.func_74768_a("Drop", local.func_74762_e("Drop") + 1);
                rejected = false;
                try {
                    MovingBlockSupport.requireExactTileData(new VehicleStructure.Cell(
                            cell.pos, cell.state, changed), clone);
                } catch (IllegalArgumentException expected) { rejected = true; }
                require(rejected, "changed ramp settings still refused");
                cases++;
            }
            // Checked once per origin, after all three shifts.
            require(saved.equals(original), "legacy source NBT remains immutable");
        }
        // Each hexagonal block is placed at x+1 beside a pilot seat, once per facing.
        for (String name : new String[] {"rocket_thruster_hexagonal", "ion_drive_hexagonal",
                "plasma_vent_hexagonal", "impulse_engine_hexagonal"}) {
            for (EnumFacing facing : EnumFacing.values()) {
                net.minecraft.block.Block block =
                        net.minecraft.block.Block.func_149684_b("evmevel:" + name);
                List<VehicleStructure.Cell> cells = Arrays.asList(
                        new VehicleStructure.Cell(BlockPos.field_177992_a,
                                ModBlocks.PILOT_SEAT.func_176223_P(), null),
                        new VehicleStructure.Cell(new BlockPos(1, 0, 0),
                                block.func_176223_P().func_177226_a(BlockPropulsionLight.FACING, facing),
                                null));
                // false builds a vehicle structure with the seat cell, facing NORTH and gear count
                // 3; true builds a display structure that is read back with readDisplay.
                for (boolean display : new boolean[] {false, true}) {
                    VehicleStructure current = display
                            ? VehicleStructure.display(cells)
                            : new VehicleStructure(cells, BlockPos.field_177992_a,
                                    EnumFacing.NORTH, 3);
                    NBTTagCompound old = current.write();
                    NBTTagList palette = old.func_150295_c("Palette", 10);
                    // Removes the part property from this block's palette entries in old, giving a
                    // palette saved without it; the edits go through palette, which was read from
                    // old.
                    for (int i = 0; i < palette.func_74745_c(); i++)
                        if (palette.func_150305_b(i).func_74779_i("Name")
                                .equals("evmevel:" + name))
                            palette.func_150305_b(i).func_74775_l("Properties").func_82580_o("part");
                    // The snapshot is taken after the removal, so the equality below shows that
                    // reading does not edit its input.
                    NBTTagCompound original = old.func_74737_b();
                    VehicleStructure upgraded = display
                            ? VehicleStructure.readDisplay(old) : VehicleStructure.read(old);
                    // Reading must restore the part property so that writing again gives a
                    // compound equal to the unedited structure's.
                    require(upgraded.write().equals(current.write()) && old.equals(original),
                            "2.5 hex palette migrates to SINGLE without editing original NBT");
                    // Sets part to unknown_part; reading must then throw IllegalArgumentException,
                    // otherwise rejected stays false.
                    for (int i = 0; i < palette.func_74745_c(); i++)
                        if (palette.func_150305_b(i).func_74779_i("Name")
                                .equals("evmevel:" + name))
                            palette.func_150305_b(i).func_74775_l("Properties")
                                    .func_74778_a("part", "unknown_part");
                    boolean rejected = false;
                    try {
                        if (display) VehicleStructure.readDisplay(old);
                        else VehicleStructure.read(old);
                    } catch (IllegalArgumentException expected) { rejected = true; }
                    require(rejected, "unknown hex properties remain rejected");
                    cases++;
                }
            }
        }
        System.out.println("[evmevel][reprolab] vehicle-upgrade26 PASS cases="
                + cases + " legacy Taxi controller/Pilot Seat/programmable block/sign"
                + " with opaque capabilities four-turn preservation and unknown-data refusal;"
                + " unordered ramp reservations rebase inverse data-loss negatives; four hex families"
                + " six faces vehicle/display palettes original NBT preserved");
    }

    /**
     * Returns 0 unless evmevel.legacyVehicleFixture names a file; an IOException while reading is
     * rethrown as IllegalStateException.
     */
    private static int savedLegacyController(World parent) {
        String path = System.getProperty("evmevel.legacyVehicleFixture", "");
        if (path.isEmpty()) return 0;
        try (java.io.InputStream in = new java.io.FileInputStream(path)) {
            // The file is read through CompressedStreamTools and copied to original so the end can
            // prove the fixture was not modified.
            NBTTagCompound fixture = net.minecraft.nbt.CompressedStreamTools.func_74796_a(in);
            NBTTagCompound original = fixture.func_74737_b();
            NBTTagList saved = fixture.func_150295_c("Cells", 10);
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            // Every cell, and its tile data, is shifted by this fixed delta, so block positions
            // and stored tile coordinates both move away from where they were saved.
            BlockPos delta = new BlockPos(-1269, -73, 12342);
            BlockPos seat = null;
            int opaque = 0;
            for (int i = 0; i < saved.func_74745_c(); i++) {
                NBTTagCompound entry = saved.func_150305_b(i);
                net.minecraft.block.Block block =
                        net.minecraft.block.Block.func_149684_b(entry.func_74779_i("Name"));
                require(block != null, "saved legacy registry entry");
                IBlockState state = block.func_176203_a(entry.func_74762_e("Meta"));
                BlockPos pos = new BlockPos(entry.func_74762_e("X"), entry.func_74762_e("Y"),
                        entry.func_74762_e("Z")).func_177971_a(delta);
                NBTTagCompound data = null;
                // Tile data is rebuilt by loading it into a real tile with the parent world and
                // writing it back, so data holds what the tile itself saves; ForgeCaps is copied
                // over from the translated input and counted in opaque.
                if (entry.func_150297_b("Tile", 10)) {
                    NBTTagCompound old = VehicleTileData.translated(entry.func_74775_l("Tile"), delta);
                    net.minecraft.tileentity.TileEntity tile =
                            net.minecraft.tileentity.TileEntity.func_190200_a(parent, old);
                    require(tile != null, "saved legacy tile factory");
                    data = tile.func_189515_b(new NBTTagCompound());
                    if (old.func_150297_b("ForgeCaps", 10)) {
                        data.func_74782_a("ForgeCaps", old.func_74775_l("ForgeCaps").func_74737_b());
                        opaque++;
                    }
                }
                // A pilot seat whose UPPER property is false becomes the seat; if several exist,
                // the last in list order wins.
                if (block == ModBlocks.PILOT_SEAT && !state.func_177229_b(BlockPilotSeat.UPPER))
                    seat = pos;
                cells.add(new VehicleStructure.Cell(pos, state, data));
            }
            // At least one capability-bearing tile is required, otherwise the fixture would not
            // exercise opaque data.
            require(seat != null && opaque > 0, "actual saved seat and capability-bearing blocks");
            VehicleStructure source = new VehicleStructure(cells, seat, EnumFacing.NORTH, 3);
            VehicleStructure turned = source;
            MovingBlockSupport.validate(source, new VehicleWorld(parent, source));
            // Four quarter turns, each validated, must return a structure whose write equals the
            // source's.
            for (int n = 0; n < 4; n++) {
                turned = VehicleRotation.rotate(turned, new VehicleWorld(parent, turned), 1);
                MovingBlockSupport.validate(turned, new VehicleWorld(parent, turned));
            }
            require(turned.write().equals(source.write()) && fixture.equals(original),
                    "actual legacy block data survives four turns without editing source NBT");
            System.out.println("[evmevel] saved-legacy-controller PASS cells=" + cells.size()
                    + " opaque=" + opaque + " actual native tile load preflight four rotations");
            return 1;
        } catch (java.io.IOException failure) {
            throw new IllegalStateException("Cannot read legacy vehicle fixture", failure);
        }
    }

    /**
     * Builds four tiles in a row, each placed at func_177974_f of the previous one: a pilot seat,
     * a controller with Taxi mode on, a programmable block, and a sign whose first line is Taxi.
     */
    private static int legacyTaxiController(World parent) {
        BlockPos seat = new BlockPos(0, 0, 0);
        BlockPos controller = seat.func_177974_f();
        BlockPos wall = controller.func_177974_f();
        BlockPos sign = wall.func_177974_f();
        TileEntityPilotSeat pilot = new TileEntityPilotSeat();
        pilot.func_174878_a(seat); pilot.func_145834_a(parent);
        NBTTagCompound seatSaved = pilot.func_189515_b(new NBTTagCompound());
        TileEntityVehicleController tile = new TileEntityVehicleController();
        tile.func_174878_a(controller); tile.func_145834_a(parent); tile.setTaxiMode(true);
        NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
        TileEntity block = ModBlocks.PROGRAMMABLE_BLOCK.createTileEntity(parent,
                ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P());
        block.func_174878_a(wall); block.func_145834_a(parent);
        NBTTagCompound wallSaved = block.func_189515_b(new NBTTagCompound());
        TileEntitySign signTile = new TileEntitySign();
        signTile.func_174878_a(sign); signTile.func_145834_a(parent);
        signTile.field_145915_a[0] = new TextComponentString("Taxi");
        NBTTagCompound signSaved = signTile.func_189515_b(new NBTTagCompound());
        // The same capability compound is attached to every tile as opaque data, each tile getting
        // its own copy.
        NBTTagCompound radiation = new NBTTagCompound();
        radiation.func_74780_a("radiationResistance", 0.0D);
        NBTTagCompound caps = new NBTTagCompound();
        caps.func_74782_a("nuclearcraft:capability_default_radiation_resistance", radiation);
        seatSaved.func_74782_a("ForgeCaps", caps.func_74737_b());
        saved.func_74782_a("ForgeCaps", caps.func_74737_b());
        wallSaved.func_74782_a("ForgeCaps", caps.func_74737_b());
        signSaved.func_74782_a("ForgeCaps", caps.func_74737_b());
        List<VehicleStructure.Cell> cells = Arrays.asList(
                new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), seatSaved),
                new VehicleStructure.Cell(controller, ModBlocks.VEHICLE_CONTROLLER
                        .func_176223_P(), saved),
                new VehicleStructure.Cell(wall, ModBlocks.PROGRAMMABLE_BLOCK
                        .func_176223_P(), wallSaved),
                new VehicleStructure.Cell(sign, net.minecraft.init.Blocks
                        .field_150444_as.func_176223_P(), signSaved));
        VehicleStructure source = new VehicleStructure(cells, seat, EnumFacing.NORTH, 3);
        // Round-trips through write and read so that Taxi mode and the rotations are checked on
        // loaded data.
        NBTTagCompound old = source.write();
        VehicleStructure loaded = VehicleStructure.read(old);
        VehicleRotation.validate(loaded, new VehicleWorld(parent, loaded));
        require(VehicleTaxiMode.enabled(loaded), "2.5 controller and pilot seat retain Taxi Mode");
        VehicleStructure turned = loaded;
        // Four single turns must end at NBT equal to the first write.
        for (int i = 0; i < 4; i++)
            turned = VehicleRotation.rotate(turned, new VehicleWorld(parent, turned), 1);
        require(turned.write().equals(old),
                "2.5 Taxi controller, seat, programmable block and sign survive four turns with opaque capability data");
        // The controller data plus an unknown key is checked against the tile VehicleWorld reports
        // at the controller position; losing that key must be refused.
        NBTTagCompound unknown = saved.func_74737_b();
        unknown.func_74768_a("UnknownImportantData", 42);
        VehicleStructure.Cell unknownCell = new VehicleStructure.Cell(controller,
                ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), unknown);
        boolean rejected = false;
        try {
            MovingBlockSupport.requireExactTileData(unknownCell,
                    new VehicleWorld(parent, loaded).func_175625_s(controller));
        } catch (IllegalArgumentException expected) { rejected = true; }
        require(rejected, "non-capability data loss remains rejected on legacy controller");
        // Reading, rotating and checking must not have edited source, so its write must still
        // equal old.
        require(old.equals(source.write()), "2.5 taxi source snapshot remains unchanged");
        return 1;
    }

    private VehicleUpgradeChecks() {}
}

/*
 * Runs a one-time in-game check of vehicle ramps, called every client tick until it reports
 * success. tick schedules work on the integrated server. On the first pass, savedChipRamps and run
 * load ramp fixtures into the world and capture them with VehicleScan. They round-trip the
 * captures through chip data, NBT and four rotations, thaw frozen ramp data, then assemble and
 * park a ground vehicle, recording the parked seat and time. Later passes wait for the parked
 * mechanisms to settle and then require a fresh scan from that seat to succeed. A failed require
 * throws IllegalStateException inside the scheduled task, and it surfaces through the future's get
 * call.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockControlledRamp;
import com.evmevel.blocks.BlockRampController;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.MovingBlockSupport;
import com.evmevel.vehicle.VehicleChip;
import com.evmevel.vehicle.VehicleEscalators;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleWorld;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Live checks against a saved native-vehicle ramp fixture. */
final class VehicleRampLiveChecks {
    /**
     * Set from the server task's result; once true, tick returns at once without scheduling more
     * work.
     */
    private static boolean complete;
    /**
     * Flips after run finishes, so the heavy setup happens only on the first scheduled pass.
     */
    private static boolean prepared;
    /**
     * Written at the end of setup: run stores the world position of the parked seat, and tick
     * stores the world time when setup finished, which the recapture phase measures from.
     */
    private static BlockPos parkedSeat; private static long parkedAt;

    /**
     * Each call blocks on the scheduled server task via get(), so a false result only means the
     * check should be tried again next tick.
     */
    static boolean tick(Minecraft mc) throws Exception { if (complete) return true;
        mc.func_147108_a(null); mc.field_71474_y.field_82881_y = false;
        complete = mc.func_71401_C().func_175586_a(() -> {
            // The first listed player serves as the actor for teleport, assembly and parking.
            WorldServer world = mc.func_71401_C().func_71218_a(0); if (!prepared) {
                run(world, (EntityPlayerMP)mc.func_71401_C().func_184103_al().func_181057_v().get(0));
                prepared = true; parkedAt = world.func_82737_E(); return false;
            }
            // The recapture runs only while 80 <= elapsed < 300; for example, at elapsed 79 the
            // pass returns false, and at 300 require throws.
            long elapsed = world.func_82737_E() - parkedAt;
            require(elapsed < 300, "parked mechanisms settle before recapture");
            if (elapsed < 80) return false;
            VehicleScan again = new VehicleScan(world, parkedSeat);
            // Advances the scan through step(256) calls, up to 1,000 of them, and stops early when
            // step reports it is done.
            for (int i = 0; i < 1_000 && !again.step(256); i++) { }
            // An error starting with "Wait for" counts as transient: the pass returns false, and
            // next tick builds a new scan from scratch.
            if (again.error != null && again.error.startsWith("Wait for")) return false;
            require(again.error == null && again.result != null,
                    "parked craft can enter Taxi again: " + again.error);
            System.out.println("[evmevel][reprolab] vehicle-ramps PASS saved native vehicle 56 ramp cells capture reload four rotations thaw exact NBT native Taxi assembly parking world ticks recapture unknown-data refusal");
            return true;
        }).get();
        return complete;
    }

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("vehicle-ramps: " + why);
    }

    /**
     * Loads a bundled ramp fixture shifted by offset and snapshots it as a display design relative
     * to origin. It then checks chip-write preflight and the compressed chip round trip, and
     * clears the placed blocks again.
     */
    private static void savedChipRamps(WorldServer world) throws Exception {
        NBTTagCompound fixture; try (InputStream in = VehicleRampLiveChecks.class
                .getResourceAsStream("/assets/evmevel/fixtures/vehicle-chip-ramps-2.8.nbt")) { fixture = CompressedStreamTools.func_74796_a(in); }
        NBTTagList rows = fixture.func_150295_c("Cells", 10);
        BlockPos offset = new BlockPos(-1580, 40, 12340);
        // origin is moved by the same offset as every cell, so positions relative to origin stay
        // as they were saved.
        BlockPos origin = new BlockPos(1338, 66, -12147).func_177971_a(offset);
        List<VehicleStructure.Cell> saved = new ArrayList<>();
        for (int i = 0; i < rows.func_74745_c(); i++) {
            NBTTagCompound row = rows.func_150305_b(i);
            BlockPos at = pos(row).func_177971_a(offset); world.func_175726_f(at);
            Block block = Block.func_149684_b(row.func_74779_i("Name"));
            require(block != null, "saved chip ramp registry");
            // Flag 2 sets the state and sends it to clients. The new tile entity then reads the
            // saved tile data with its positions shifted by offset.
            world.func_180501_a(at, block.func_176203_a(row.func_74762_e("Meta")), 2);
            world.func_175625_s(at).func_145839_a(VehicleTileData.translated(row.func_74775_l("Tile"), offset));
        }
        // This second pass runs only after every cell is placed, because a controlled ramp's data
        // is read through its controller's tile, which must already exist.
        for (int i = 0; i < rows.func_74745_c(); i++) { NBTTagCompound row = rows.func_150305_b(i);
            BlockPos at = pos(row).func_177971_a(offset); TileEntity tile = world.func_175625_s(at);
            // Each tile's current NBT goes through VehicleEscalators.paused. For controlled ramps,
            // EscalatorDistance is then overwritten with the controller's belt distance at 0.0.
            NBTTagCompound data = VehicleEscalators.paused(tile.func_189515_b(new NBTTagCompound()));
            if (tile instanceof TileEntityControlledRamp) data.func_74780_a("EscalatorDistance",
                    ((TileEntityRampController)world.func_175625_s(((TileEntityControlledRamp)tile).controller)).beltDistance(0.0));
            // The cell position is made relative to origin. The tile data is translated by (0,0,0)
            // minus origin, so its stored coordinates become origin-relative too.
            saved.add(new VehicleStructure.Cell(at.func_177973_b(origin), world.func_180495_p(at),
                    VehicleTileData.translated(data, BlockPos.field_177992_a.func_177973_b(origin))));
        }
        VehicleStructure design = VehicleStructure.display(saved);
        // The exact match must fail while the tolerant match passes.
        require(!design.matchesExact(world, origin), "saved layouts reproduce raw chip-preflight refusal");
        require(design.matches(world, origin), "both saved layouts accept unchanged extended ramps");
        ItemStack chip = new ItemStack(ModItems.DATA_CHIP); VehicleChip.blank(chip);
        // The chip holds the design as gzip-compressed NBT under VehicleDesign. Reading it back
        // under a 1 << 24 byte size tracker must give a snapshot identical to design.
        VehicleChip.write(chip, design, "Saved ramps"); try (DataInputStream chipIn = new DataInputStream(new GZIPInputStream(
                new ByteArrayInputStream(chip.func_77978_p().func_74770_j("VehicleDesign"))))) {
            require(VehicleStructure.readDisplay(CompressedStreamTools.func_152456_a(chipIn,
                    new NBTSizeTracker(1 << 24))).sameSnapshot(design),
                    "saved generated ramp cells retain exact compressed chip data"); }
        // Clears every placed cell before the main scenario runs.
        for (VehicleStructure.Cell cell : saved) world.func_175698_g(origin.func_177971_a(cell.pos));
        System.out.println("[evmevel][reprolab] vehicle-chip-saved-ramps PASS both saved layouts reproduce raw refusal and preserve generated cells");
    }

    private static void run(WorldServer world, EntityPlayerMP actor) throws Exception {
        savedChipRamps(world);
        // The fixture path comes from a system property; if the property is unset, the path is
        // null and opening the stream throws.
        NBTTagCompound fixture; try (InputStream in = new FileInputStream(System.getProperty("evmevel.vehicleRampFixture"))) {
            fixture = CompressedStreamTools.func_74796_a(in); }
        // Empties the box from (-150,82,154) to (-128,96,178), removing tile entities and then
        // blocks, so the fixture cells land in an empty area.
        for (BlockPos p : BlockPos.func_177980_a(new BlockPos(-150, 82, 154), new BlockPos(-128, 96, 178))) {
            world.func_175726_f(p); world.func_175713_t(p); world.func_175698_g(p);
        }
        NBTTagList cells = fixture.func_150295_c("Cells", 10);
        // Every block is placed before any tile data is read, so tiles that refer to neighbours
        // find them present.
        for (int i = 0; i < cells.func_74745_c(); i++) { NBTTagCompound cell = cells.func_150305_b(i);
            BlockPos p = pos(cell); Block block = Block.func_149684_b(cell.func_74779_i("Name"));
            require(block != null, "registry " + cell.func_74779_i("Name"));
            world.func_180501_a(p, block.func_176203_a(cell.func_74762_e("Meta")), 2); }
        // Only cells that have a compound Tile tag and an existing tile entity receive data, and
        // that data is read with its coordinates as saved, untranslated.
        for (int i = 0; i < cells.func_74745_c(); i++) { NBTTagCompound cell = cells.func_150305_b(i);
            TileEntity tile = world.func_175625_s(pos(cell)); if (tile != null && cell.func_150297_b("Tile", 10))
                tile.func_145839_a(cell.func_74775_l("Tile")); }
        BlockPos seat = new BlockPos(-138, 85, 166); actor.func_70634_a(-138, 90, 166);
        VehicleScan scan = new VehicleScan(world, seat);
        for (int i = 0; i < 1_000 && !scan.step(256); i++) { }
        require(scan.error == null && scan.result != null, "saved vehicle capture: " + scan.error);
        VehicleStructure captured = scan.result;
        // The fixture must fail exact matching, because it holds frozen ramp fields, yet pass the
        // tolerant chip-write preflight. parts is filled later.
        int parts = 0; require(!captured.matchesExact(world, scan.origin),
                "regression fixture includes frozen ramp fields that differ from live data"); require(captured.matches(world, scan.origin),
                "unchanged extended ramps pass chip-write preflight"); ItemStack chip = new ItemStack(ModItems.DATA_CHIP);
        VehicleChip.blank(chip); VehicleChip.write(chip, captured, "Extended ramps");
        require(VehicleChip.design(chip).sameSnapshot(captured), "chip preserves every extended ramp block and tile field");
        // The first ramp controller found is the cell that gets mutated.
        VehicleStructure.Cell rampCell = null; for (VehicleStructure.Cell c : captured.cells)
            if (c.state.func_177230_c() instanceof BlockRampController) { rampCell = c; break; }
        require(rampCell != null, "ramp controller captured"); List<VehicleStructure.Cell> changedCells = new ArrayList<>();
        // Copies every cell and adds an unknown PreflightMutation string only to the controller's
        // data. matches must then refuse the structure, showing that tolerance does not cover
        // arbitrary tile changes.
        for (VehicleStructure.Cell c : captured.cells) { NBTTagCompound data = c.tileData(); if (c == rampCell)
                data.func_74778_a("PreflightMutation", "reject"); changedCells.add(new VehicleStructure.Cell(c.pos, c.state, data)); }
        require(!new VehicleStructure(changedCells, captured.seat, captured.facing, captured.gearCount)
                .matches(world, scan.origin), "real ramp tile changes remain rejected");
        for (VehicleStructure.Cell cell : captured.cells) if (cell.state.func_177230_c() instanceof BlockControlledRamp) parts++;
        // Exactly 56 controlled-ramp cells must be captured; for example, 55 fails, and the
        // message reports the count.
        require(parts == 56, "all 56 saved ramp cells captured, got " + parts);
        // Round-trips the capture through write and read, then validates the reloaded structure
        // against a VehicleWorld view of itself.
        VehicleStructure restored = VehicleStructure.read(captured.write()); MovingBlockSupport.validate(restored, new VehicleWorld(world, restored));
        // Four quarter turns, each of amount 1, must reproduce the starting NBT. Each intermediate
        // structure is checked with validate, which prints per-key tile differences on failure.
        VehicleStructure turned = restored; for (int i = 0; i < 4; i++) {
            turned = VehicleRotation.rotate(turned, new VehicleWorld(world, turned), 1); validate(turned, world, "rotation " + i); }
        require(turned.write().equals(restored.write()), "four rotations preserve saved ramp geometry and source data");

        List<VehicleStructure.Cell> thawed = new ArrayList<>();
        for (VehicleStructure.Cell cell : restored.cells) { NBTTagCompound data = cell.tileData();
            // Only tiles flagged VehicleRampFrozen are thawed, through VehicleEscalators.parked at
            // tick 12345. The copy taken first lets the check confirm that the cell's own data is
            // unchanged.
            if (data != null && data.func_74767_n("VehicleRampFrozen")) { NBTTagCompound original = data.func_74737_b();
                data = VehicleEscalators.parked(data, 12345); require(original.equals(cell.tileData()), "thaw leaves carry snapshot immutable"); boolean controller = cell.state.func_177230_c() instanceof BlockRampController;
                // After a thaw, LastStepTick exists exactly when the cell is a ramp controller,
                // and it equals 12345. Every thawed tile loses the frozen flag and gets
                // EscalatorTick 12345.
                require(data.func_74764_b("LastStepTick") == controller, "only controllers have a step clock");
                if (controller) require(data.func_74763_f("LastStepTick") == 12345, "controller thaw clock");
                require(!data.func_74764_b("VehicleRampFrozen") && data.func_74763_f("EscalatorTick") == 12345, "part and controller thaw clocks"); }
            thawed.add(new VehicleStructure.Cell(cell.pos, cell.state, data)); }
        VehicleStructure parked = new VehicleStructure(thawed, restored.seat, restored.facing, restored.gearCount);
        VehicleWorld parkedView = new VehicleWorld(world, parked);
        // Each parked cell must reproduce its tile data exactly through the VehicleWorld view.
        for (VehicleStructure.Cell cell : parked.cells) MovingBlockSupport.requireExactTileData(cell, parkedView.func_175625_s(cell.pos));
        // Only the first controlled ramp is tested. Adding UnknownImportantData must make
        // requireExactTileData throw IllegalArgumentException; if nothing is thrown, the require
        // fails.
        for (VehicleStructure.Cell cell : restored.cells) { if (!(cell.state.func_177230_c() instanceof BlockControlledRamp)) continue;
            NBTTagCompound extra = cell.tileData(); extra.func_74768_a("UnknownImportantData", 42); boolean rejected = false;
            try { MovingBlockSupport.requireExactTileData(new VehicleStructure.Cell(cell.pos, cell.state, extra), new VehicleWorld(world, restored).func_175625_s(cell.pos)); }
            catch (IllegalArgumentException expected) { rejected = true; }
            require(rejected, "unrecognized part data still rejected"); break; }
        // Assembly uses the original capture, and afterwards every source position must be air.
        EntityGroundVehicle craft = VehicleTransfer.assemble(world, captured, scan.origin, actor);
        require(!craft.hover, "saved wheeled vehicle enters Taxi");
        for (VehicleStructure.Cell cell : captured.cells) require(world.func_175623_d(scan.origin.func_177971_a(cell.pos)),
                "source removed only after capture");

        // Parks at the origin chosen by VehicleRotation.plan. Afterwards, the craft entity must be
        // marked dead and no transfer may remain pending.
        VehicleRotation.Plan plan = VehicleRotation.plan(craft); VehicleTransfer.park(world, craft, plan.origin, actor, false);
        require(craft.field_70128_L && !VehicleTransfer.pending(world), "parking leaves native owner and retires recovery journal");
        // Every planned cell must show the identical block state at its parked position. Every
        // controlled-ramp tile must write NBT without LastStepTick, and 56 such tiles are required
        // before the seat position is stored.
        int nativeParts = 0; for (VehicleStructure.Cell cell : plan.structure.cells) { BlockPos at = plan.origin.func_177971_a(cell.pos);
            require(world.func_180495_p(at) == cell.state, "parked block state " + at);
            if (world.func_175625_s(at) instanceof TileEntityControlledRamp) { ++nativeParts;
                require(!world.func_175625_s(at).func_189515_b(new NBTTagCompound()).func_74764_b("LastStepTick"), "native parts retain their own schema"); } }
        require(nativeParts == 56, "parking restores every ramp section"); parkedSeat = plan.origin.func_177971_a(plan.structure.seat);
    }

    /**
     * Wraps MovingBlockSupport.validate. On failure it prints each differing key, taken from the
     * sorted union of both key sets, for the first controlled ramp that differs, then rethrows the
     * original exception.
     */
    private static void validate(VehicleStructure structure, WorldServer world, String stage) {
        VehicleWorld view = new VehicleWorld(world, structure);
        try { MovingBlockSupport.validate(structure, view); return; } catch (IllegalArgumentException failure) {
            for (VehicleStructure.Cell cell : structure.cells) {
                if (!(cell.state.func_177230_c() instanceof BlockControlledRamp)) continue; NBTTagCompound expected = cell.tileData();
                NBTTagCompound actual = view.func_175625_s(cell.pos).func_189515_b(new NBTTagCompound()); Set<String> keys = new TreeSet<>(expected.func_150296_c());
                keys.addAll(actual.func_150296_c()); boolean mismatch = false; for (String key : keys) if (!Objects.equals(expected.func_74781_a(key), actual.func_74781_a(key))) {
                    System.err.println("vehicle-ramps " + stage + " mismatch " + cell.pos + " " + key + " expected=" + expected.func_74781_a(key) + " actual=" + actual.func_74781_a(key));
                    mismatch = true; } if (mismatch) break; } throw failure; }
    }

    /**
     * Reads the integer keys X, Y and Z; a missing key reads as 0.
     */
    private static BlockPos pos(NBTTagCompound tag) { return new BlockPos(tag.func_74762_e("X"), tag.func_74762_e("Y"), tag.func_74762_e("Z")); }

    private VehicleRampLiveChecks() { }
}

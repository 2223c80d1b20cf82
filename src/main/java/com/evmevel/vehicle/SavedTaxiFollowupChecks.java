/*
 * Runs in-world checks against saved vehicle fixtures: it writes fixture blocks, tiles and
 * paintings into a server world, assembles a ground vehicle by driving the private queued job of
 * VehicleService through reflection, then parks and recaptures it and compares structure NBT,
 * painting ownership and gear track state with exact expectations. Each check goes through
 * require, so the first unmet condition aborts with an IllegalStateException naming it. The public
 * entry points share helpers: loadResource prepares the world, assemble returns the live vehicle
 * (or null once an injected source edit has been refused), and park queues parking and drains the
 * queue before returning. VehicleTransfer.testFault is shared static state, reset to null after
 * every injected failure.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.ArmStoredSections;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityVehicleController;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class SavedTaxiFollowupChecks {
    private SavedTaxiFollowupChecks() {
    }

    /**
     * Works on a controller already present in the world rather than a loaded fixture: assemble,
     * park, assemble again and compare cell counts, then a refused assembly with a controller
     * edit, then an unchanged retry. Each park must follow an assemble because park needs the live
     * craft it returns.
     */
    public static void currentGeometry(WorldServer world, EntityPlayerMP actor) throws Exception {
        BlockPos controller = new BlockPos(-114, 84, 184);
        // Visits a 4 by 5 grid of chunk-scale pairs before the controller is read; the controller
        // lies inside it, since -114 >> 4 = -8 and 184 >> 4 = 11.
        for (int x = -9; x <= -6; x++) for (int z = 9; z <= 13; z++) world.func_72964_e(x, z);
        actor.func_71033_a(GameType.CREATIVE);
        // Fails early if no vehicle controller tile sits at the reported position.
        require(world.func_175625_s(controller) instanceof TileEntityVehicleController, "reported saved controller exists");
        System.out.println("[evmevel][saved-taxi-geometry] begin controller=" + controller
            + " seat=" + world.func_180495_p(controller.func_177976_e()).func_177230_c().getRegistryName());
        EntityGroundVehicle craft = assemble(world, actor, controller);
        // The first assembly must produce a craft with a dedicated controller; its cell count
        // becomes the baseline for every later recapture.
        require(craft != null && craft.structure.hasDedicatedController(),
            "reported craft assembled through inspected Taxi path");
        int cells = craft.structure.cells.size();
        park(world, actor, craft);
        // park leaves the entity with field_70128_L set, the same flag the search in assemble
        // skips, so a parked craft is never returned as live again.
        require(craft.field_70128_L, "reported craft parks as native blocks");
        craft = assemble(world, actor, controller);
        // The same cell count after recapture shows parking wrote back every cell the first
        // assembly took.
        require(craft.structure.cells.size() == cells, "reported craft recaptures complete material");
        park(world, actor, craft);
        require(craft.field_70128_L, "recaptured craft parks without duplicate ownership");
        // Kept as a local so the change lambda below can edit the live tile object.
        TileEntityVehicleController nativeController = (TileEntityVehicleController) world.func_175625_s(controller);
        String name = nativeController.vehicleName;
        // With a change, assemble checks the refusal itself and returns null, so the result is not
        // kept.
        assemble(world, actor, controller, () -> nativeController.vehicleName = "Edited during preparation");
        // The edit made during preparation must still be on the tile after the assembly is
        // refused.
        require("Edited during preparation".equals(nativeController.vehicleName),
            "refusal preserves the actual controller edit");
        // Restores the original name so the retry sees an unchanged source and may assemble.
        nativeController.vehicleName = name;
        craft = assemble(world, actor, controller);
        require(craft.structure.cells.size() == cells, "unchanged retry after refusal keeps complete material");
        park(world, actor, craft);
        System.out.println("[evmevel][saved-taxi-geometry] PASS cells=" + cells
            + " actualSavedWorld/queuedInspection/asyncGeometry/Taxi/park/recapture/editedSourceRefused/retry");
    }

    /**
     * Used by loadResource on each cell's Name before the block lookup, so a stored name with no
     * matching block fails there with its original name in the message.
     */
    private static String fixtureName(String name) {
        // Maps the receiver registry name stored in the fixtures;
        // every other block name is loaded unchanged.
        return "evmevel:redstone_receiver".equals(name)
            ? "evmevel:redstone_receiver_block" : name;
    }

    /**
     * Every check in this class ends here; the message is prefixed so a failure names this suite
     * and the broken rule.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("Saved Taxi followup: " + why);
    }

    /**
     * Adds the followups3- prefix, so load(world, "tracks") reads
     * /assets/evmevel/fixtures/followups3-tracks.nbt.
     */
    private static NBTTagCompound load(WorldServer world, String name) throws Exception {
        return loadResource(world, "followups3-" + name);
    }

    /**
     * Prepares the world from a fixture in a fixed order: bounds of all Cells, reset of an
     * enlarged box, every block, then tiles, then removal of old paintings and spawning of the
     * saved ones. The fixture is returned so callers can read the saved painting UUID and art from
     * its Entities list.
     */
    private static NBTTagCompound loadResource(WorldServer world, String name) throws Exception {
        NBTTagCompound fixture;
        try (InputStream in = SavedTaxiFollowupChecks.class
                .getResourceAsStream("/assets/evmevel/fixtures/" + name + ".nbt")) {
            // A missing resource fails here, before any reading.
            require(in != null, "saved fixture exists");
            fixture = CompressedStreamTools.func_74796_a(in);
        }
        // Tag type 10 is the NBT compound type, so only compound entries of Cells are returned.
        NBTTagList cells = fixture.func_150295_c("Cells", 10);
        // Sentinels chosen so the first cell replaces every bound; Y starts at 256 and 0 so any
        // stored height is lower or higher respectively.
        int minX = 30000000; int minY = 256; int minZ = 30000000;
        int maxX = -30000000; int maxY = 0; int maxZ = -30000000;
        for (int n = 0; n < cells.func_74745_c(); n++) {
            NBTTagCompound cell = cells.func_150305_b(n);
            int x = cell.func_74762_e("X"), y = cell.func_74762_e("Y"), z = cell.func_74762_e("Z");
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
        // The box is two blocks wider than the cells in X and Z and three higher; cells spanning X
        // 0..4, Y 64..66, Z 10..12 give corners (-2, 64, 14) and (6, 69, 8).
        for (BlockPos at : BlockPos.func_177980_a(new BlockPos(minX - 2, minY, maxZ + 2), new BlockPos(maxX + 2, maxY + 3, minZ - 2))) {
            // Every position in the enlarged box is processed before any fixture block is placed,
            // so leftovers from an earlier run are reset first.
            world.func_175726_f(at);
            world.func_175698_g(at);
        }
        // All blocks are placed before any tile, so no tile is created at a position whose block
        // is not yet the fixture's.
        for (int n = 0; n < cells.func_74745_c(); n++) {
            NBTTagCompound cell = cells.func_150305_b(n);
            // A null lookup fails with the name as stored in the fixture, not the mapped one.
            Block block = Block.func_149684_b(fixtureName(cell.func_74779_i("Name")));
            require(block != null, "saved registry " + cell.func_74779_i("Name"));
            // The stored Meta number is turned into a block state by the block itself before
            // placement.
            world.func_180501_a(position(cell), block.func_176203_a(cell.func_74762_e("Meta")), 2);
        }
        // Only cells carrying a compound Tile tag get a tile; the factory is given a separate tag
        // so the returned fixture keeps its own.
        for (int n = 0; n < cells.func_74745_c(); n++) {
            NBTTagCompound cell = cells.func_150305_b(n);
            if (cell.func_150297_b("Tile", 10)) {
                TileEntity tile = TileEntity.func_190200_a(world, cell.func_74775_l("Tile").func_74737_b());
                // A tile NBT the factory cannot build stops the load.
                require(tile != null, "saved tile factory");
                world.func_175690_a(position(cell), tile);
            }
        }
        // Removes paintings left in the region that is about to be replaced.
        for (EntityPainting old : world.func_72872_a(EntityPainting.class, new AxisAlignedBB(minX - 2, minY, minZ - 2, maxX + 3, maxY + 4, maxZ + 3)))
            world.func_72973_f(old);
        // Each Entities entry becomes a new EntityPainting read from its own tag, so the saved
        // UUID is reused.
        NBTTagList entities = fixture.func_150295_c("Entities", 10);
        for (int n = 0; n < entities.func_74745_c(); n++) {
            EntityPainting painting = new EntityPainting(world);
            painting.func_70020_e(entities.func_150305_b(n).func_74737_b());
            // Both conditions must hold, so a painting the loaded blocks don't support, or one the
            // world refuses to spawn, fails the load.
            require(painting.func_70518_d() && world.func_72838_d(painting), "exact saved native painting support");
        }
        return fixture;
    }

    /**
     * Absolute world position of a fixture cell from its X, Y and Z ints.
     */
    private static BlockPos position(NBTTagCompound cell) {
        return new BlockPos(cell.func_74762_e("X"), cell.func_74762_e("Y"), cell.func_74762_e("Z"));
    }

    private static EntityGroundVehicle assemble(WorldServer world, EntityPlayerMP actor, BlockPos controller) throws Exception {
        // Plain assembly: no source edit and requested mode 1.
        return assemble(world, actor, controller, null);
    }

    private static EntityGroundVehicle assemble(WorldServer world, EntityPlayerMP actor, BlockPos controller, Runnable change) throws Exception {
        // Assembly with an optional source edit applied during preparation, in requested mode 1.
        return assemble(world, actor, controller, change, 1);
    }

    /**
     * Builds the private VehicleService$Job by reflection, completes its scan on this thread,
     * marks signal and screen, then submits the private assembleSignal through VehicleTransfer
     * inside slowDisk. Without change it returns the live vehicle sitting at the scan origin; with
     * change it returns null after proving the source edit was refused and nothing else moved.
     */
    static EntityGroundVehicle assemble(WorldServer world, EntityPlayerMP actor, BlockPos controller, Runnable change, int requestedMode) throws Exception {
        // Places the actor above and beside the controller; controller (-114, 84, 184) puts it at
        // (-110.5, 87, 187.5).
        actor.func_70107_b(controller.func_177958_n() + 3.5, controller.func_177956_o() + 3, controller.func_177952_p() + 3.5);
        Class<?> type = Class.forName("com.evmevel.vehicle.VehicleService$Job");
        Constructor<?> constructor = type.getDeclaredConstructor(EntityPlayerMP.class, BlockPos.class);
        constructor.setAccessible(true);
        Object job = constructor.newInstance(actor, controller);
        Field scanField = type.getDeclaredField("scan");
        scanField.setAccessible(true);
        VehicleScan scan = (VehicleScan) scanField.get(job);
        // step returns false while more remains, so the loop runs the scan to completion 256 units
        // at a time.
        while (!scan.step(256)) {
        }
        // The scan error is shown in the message when it failed.
        require(scan.error == null && scan.result != null, "exact saved scan: " + scan.error);
        // Both private boolean fields of the job are set true before the action is invoked.
        for (String field : new String[]{"signal", "screen"}) {
            Field value = type.getDeclaredField(field);
            value.setAccessible(true);
            value.setBoolean(job, true);
        }
        Field mode = type.getDeclaredField("requestedMode");
        mode.setAccessible(true); mode.setInt(job, requestedMode);
        Method action = VehicleService.class.getDeclaredMethod("assembleSignal", type);
        action.setAccessible(true);
        // Single-element arrays let the lambdas below record results, since Java lambdas can only
        // capture effectively final locals.
        Exception[] error = new Exception[1];
        NBTTagCompound[] changedSource = new NBTTagCompound[1];
        boolean[] changed = new boolean[1];
        // Snapshot of the scanned structure, later required to equal scan.result.write() so
        // preparation cannot alter the scan.
        NBTTagCompound before = scan.result.write();
        // Paintings are gathered before submission so the check can confirm each one is still
        // alive and registered afterwards.
        List<EntityPainting> paintings = VehiclePaintings.attached(world, scan.result, scan.origin);
        try {
            // The second supplier applies change at most once, guarded by changed[0], and records
            // the source right after the edit; it then reports whether the structure still matches
            // its snapshot, the controller tile still exists and every gathered painting is alive
            // and still found under its UUID. With a change the world match is skipped, because
            // the edit deliberately breaks it.
            VehicleTransferRuntimeChecks.slowDisk(world, () -> VehicleTransfer.submit(world, scan.result, scan.origin,
                () -> {
                    try {
                        action.invoke(null, job);
                    } catch (InvocationTargetException failure) {
                        // Unwraps the reflective wrapper so the service's real exception or Error
                        // reaches the failure handler; any other cause rethrows the wrapper
                        // itself.
                        Throwable cause = failure.getCause();
                        if (cause instanceof Exception) throw (Exception) cause;
                        if (cause instanceof Error) throw (Error) cause;
                        throw failure;
                    }
                }, failure -> error[0] = failure), () -> {
                    if (change != null && !changed[0]) {
                        changed[0] = true;
                        change.run();
                        changedSource[0] = nativeSource(world, scan.result, scan.origin);
                    }
                    return (change != null || scan.result.matches(world, scan.origin))
                        && before.equals(scan.result.write())
                        && world.func_175625_s(controller) != null
                        && paintings.stream().allMatch(p -> !p.field_70128_L && world.func_175733_a(p.func_110124_au()) == p);
                });
        } catch (Exception preparation) {
            // The failure handler's error is preferred as the cause when present, because it
            // carries the service's own reason rather than the outer preparation failure.
            throw new IllegalStateException("Queued player service preparation failed: "
                + (error[0] == null ? preparation : error[0]), error[0] == null ? preparation : error[0]);
        }
        if (change != null) {
            // A change must have run and produced a service error; assembly going through is a
            // failure here.
            require(changed[0] && error[0] != null, "queued source change must refuse");
            require(world.func_175625_s(controller) != null
                && paintings.stream().allMatch(p -> world.func_175733_a(p.func_110124_au()) == p && !p.field_70128_L),
                "source blocks and painting retain ownership after refusal");
            // Comparing with the snapshot taken right after the edit proves the edit is kept and
            // nothing else in the source was touched by the refusal.
            require(changedSource[0].equals(nativeSource(world, scan.result, scan.origin)),
                "refusal preserves every native block, own-tile field, opaque capability and edited painting");
            require(!VehicleTransfer.pending(world), "refused transfer retires its unused ownership journal");
            return null;
        }
        // Without a change any recorded service error fails the assembly.
        require(error[0] == null, "queued player service assembly: " + error[0]);
        // Picks the first live vehicle registered under its own UUID, holding a structure, whose
        // position equals the scan origin within 0.01 on each axis; entities elsewhere are
        // ignored.
        for (Entity entity : world.field_72996_f) {
            if (entity instanceof EntityGroundVehicle && !entity.field_70128_L
                    && world.func_175733_a(entity.func_110124_au()) == entity
                    && ((EntityGroundVehicle) entity).structure != null
                    && Math.abs(entity.field_70165_t - scan.origin.func_177958_n()) < 0.01
                    && Math.abs(entity.field_70163_u - scan.origin.func_177956_o()) < 0.01
                    && Math.abs(entity.field_70161_v - scan.origin.func_177952_p()) < 0.01)
                return (EntityGroundVehicle) entity;
        }
        // Reached when the service finished without error but no vehicle was found at the origin.
        throw new IllegalStateException("Saved Taxi service did not publish its vehicle");
    }

    /** Snapshot of the native blocks, tile data and attached paintings of the source. */
    private static NBTTagCompound nativeSource(WorldServer world, VehicleStructure source, BlockPos origin) {
        NBTTagCompound snapshot = new NBTTagCompound();
        NBTTagList cells = new NBTTagList();
        // Cells are visited in structure order, so two snapshots of the same structure compare
        // entry by entry.
        for (VehicleStructure.Cell cell : source.cells) {
            BlockPos pos = origin.func_177971_a(cell.pos);
            NBTTagCompound data = new NBTTagCompound();
            IBlockState state = world.func_180495_p(pos);
            data.func_74778_a("Block", state.func_177230_c().getRegistryName().toString());
            data.func_74768_a("Meta", state.func_177230_c().func_176201_c(state));
            TileEntity tile = world.func_175625_s(pos);
            // A missing tile leaves no Tile key, so a removed tile shows up as a difference.
            if (tile != null) data.func_74782_a("Tile", tile.func_189515_b(new NBTTagCompound()));
            cells.func_74742_a(data);
        }
        snapshot.func_74782_a("Blocks", cells);
        snapshot.func_74782_a("Paintings", VehiclePaintings.entries(
            VehiclePaintings.capture(source, origin, VehiclePaintings.attached(world, source, origin))));
        return snapshot;
    }

    /**
     * Queues a plan-and-park action, then drains the queue, so parking has finished when this
     * returns. The plan is made inside the queued action, from the craft's position at that time.
     */
    private static void park(WorldServer world, EntityPlayerMP actor, EntityGroundVehicle craft) throws Exception {
        Exception[] failure = new Exception[1];
        VehicleTransfer.submit(world, () -> {
            VehicleRotation.Plan plan = VehicleRotation.plan(craft);
            VehicleTransfer.park(world, craft, plan.origin, actor, false);
        }, error -> failure[0] = error);
        VehicleTransferRuntimeChecks.drain(world);
        // Callers expecting a refusal catch the IllegalStateException thrown here.
        require(failure[0] == null, "queued native parking: " + failure[0]);
    }

    /** Gear controllers of the craft that own a landing assembly. */
    private static List<GearTileEntity> roots(EntityGroundVehicle craft) {
        List<GearTileEntity> result = new ArrayList<>();
        // Result order follows the iteration order of the craft's tile map; feet sorts its values
        // so comparisons do not depend on it.
        for (TileEntity raw : craft.view.tiles.values())
            if (raw instanceof GearTileEntity && ((GearTileEntity) raw).isController()
                    && ((GearTileEntity) raw).isLandingAssembly()) result.add((GearTileEntity) raw);
        return result;
    }

    /**
     * Lowest world Y of each landing assembly's boxes, rounded to five
     * decimals and sorted.
     */
    private static double[] feet(EntityGroundVehicle craft) {
        // Each root's lowest box bottom is relative to the craft, so the craft's Y is added;
        // rounding to five decimals lets heights from separate runs compare equal with
        // Arrays.equals.
        return roots(craft).stream().mapToDouble(g -> {
            // A root with no boxes keeps positive infinity as its value.
            double low = Double.POSITIVE_INFINITY;
            for (AxisAlignedBB box : GearGeometry.boxes(g, g.progress()))
                low = Math.min(low, box.field_72338_b);
            // A relative low of -1.5 on a craft at Y 85.0000004 gives 83.5000004, which becomes
            // 8350000.04, rounds to 8350000 and returns 83.5.
            return Math.rint((low + craft.field_70163_u) * 100000) / 100000;
        }).sorted().toArray();
    }

    private static TileEntityCockpit cockpit(EntityGroundVehicle craft) {
        // Returns the first cockpit tile met in the craft's tile map; a craft without one throws.
        for (TileEntity raw : craft.view.tiles.values())
            if (raw instanceof TileEntityCockpit) return (TileEntityCockpit) raw;
        throw new IllegalStateException("Saved cockpit missing");
    }

    /**
     * For each root, phases 0 and 1 write the gear's NBT with a TaxiArm compound, reload it
     * through the tile factory and require a valid taxi state and exact tile data. Three corrupted
     * copies per phase must then load as inert gears and be refused by the exact-data check.
     */
    private static void taxiRoundTrips(EntityGroundVehicle craft) {
        for (GearTileEntity root : roots(craft)) for (int phase : new int[]{0, 1}) {
            VehicleStructure.Cell source = craft.structure.at(root.func_174877_v());
            NBTTagCompound data = root.func_189515_b(new NBTTagCompound());
            NBTTagCompound original = source.tileData();
            // Copies ForgeCaps from the structure's stored tile data, so the compared NBT carries
            // the same capabilities as the stored cell.
            if (original.func_74764_b("ForgeCaps")) data.func_74782_a("ForgeCaps", original.func_74781_a("ForgeCaps").func_74737_b());
            NBTTagCompound motion = new NBTTagCompound();
            // Phase and Level follow the loop value; Height 2, Amount 1, Schema 1 and Expand false
            // stay fixed for both phases.
            motion.func_74768_a("Schema", 1);
            motion.func_74768_a("Phase", phase);
            motion.func_74768_a("Height", 2);
            motion.func_74768_a("Amount", 1);
            motion.func_74780_a("Level", phase);
            motion.func_74757_a("Expand", false);
            // Phase 1 adds the retained arm section and shortens the gear; phase 0 leaves sections
            // and feet as written.
            if (phase == 1) {
                VehicleStructure.Cell section = craft.structure.at(root.func_174877_v().func_177977_b());
                require(section != null, "actual saved retained arm section");
                // The section cell is re-expressed relative to the root: a section at (2, 2, 1)
                // under a root at (2, 3, 1) is stored at (0, -1, 0), with its tile data translated
                // by the same offset.
                motion.func_74782_a("Sections", ArmStoredSections.retain(Collections.singletonList(
                    new VehicleStructure.Cell(section.pos.func_177973_b(root.func_174877_v()), section.state,
                        VehicleTileData.translated(section.tileData(), BlockPos.field_177992_a.func_177973_b(root.func_174877_v()))))));
                data.func_74768_a("GearHeight", 1);
                data.func_74757_a("GearTargetDeployed", false);
                // Tag type 11 is the NBT int-array type; each foot is an {x, y, z} triple.
                NBTTagList feet = data.func_150295_c("GearFeet", 11);
                NBTTagList moved = new NBTTagList();
                for (int n = 0; n < feet.func_74745_c(); n++) {
                    int[] foot = feet.func_150306_c(n);
                    // Each foot is moved up by one: {4, 0, -2} becomes {4, 1, -2}.
                    moved.func_74742_a(new NBTTagIntArray(new int[]{foot[0], foot[1] + 1, foot[2]}));
                }
                data.func_74782_a("GearFeet", moved);
            }
            data.func_74782_a("TaxiArm", motion);
            // A copy is loaded so data stays intact for the comparisons below.
            GearTileEntity loaded = (GearTileEntity) TileEntity.func_190200_a(craft.view, data.func_74737_b());
            require(loaded != null, "retained TRACK factory");
            NBTTagCompound after = loaded.func_189515_b(new NBTTagCompound());
            StringBuilder difference = new StringBuilder();
            // The sorted union of keys from the written and reloaded NBT feeds a readable
            // difference such as GearHeight:1 -> 2; used only in the failure message.
            Set<String> keys = new TreeSet<>(data.func_150296_c());
            keys.addAll(after.func_150296_c());
            for (String key : keys)
                if (!Objects.equals(data.func_74781_a(key), after.func_74781_a(key)))
                    difference.append(key).append(':').append(data.func_74781_a(key)).append(" -> ")
                        .append(after.func_74781_a(key)).append(';');
            require(loaded.validTaxiState(), "retained TRACK phase " + phase + " rejected: " + difference);
            // The reloaded tile must reproduce the written NBT exactly.
            MovingBlockSupport.requireExactTileData(new VehicleStructure.Cell(source.pos, source.state, data), loaded);
            // Each corruption starts from a fresh copy of data: GearKind set to NONE, GearFeet
            // emptied, or an extra {1, 0, 0} entry added to GearColumns.
            for (String corruption : new String[]{"kind", "feet", "columns"}) {
                NBTTagCompound invalid = data.func_74737_b();
                if (corruption.equals("kind")) invalid.func_74778_a("GearKind", "NONE");
                else if (corruption.equals("feet")) invalid.func_74782_a("GearFeet", new NBTTagList());
                else {
                    NBTTagList columns = invalid.func_150295_c("GearColumns", 11).func_74737_b();
                    columns.func_74742_a(new NBTTagIntArray(new int[]{1, 0, 0}));
                    invalid.func_74782_a("GearColumns", columns);
                }
                GearTileEntity refused = (GearTileEntity) TileEntity.func_190200_a(craft.view, invalid);
                // A corrupted tile must still load, but be neither valid for taxiing nor
                // operational.
                require(refused != null && !refused.validTaxiState() && !refused.isOperational(),
                    "malformed retained TRACK " + corruption + " stays inert in phase " + phase);
                boolean rejected = false;
                try {
                    // Only IllegalArgumentException counts as the expected refusal; any other
                    // exception propagates out of the check.
                    MovingBlockSupport.requireExactTileData(new VehicleStructure.Cell(source.pos, source.state, invalid), refused);
                } catch (IllegalArgumentException expected) {
                    rejected = true;
                }
                require(rejected, "malformed TRACK own-field rewrite remains refused: " + corruption);
            }
        }
        System.out.println("[evmevel][reprolab] saved-track-taxi-nbt PASS original-one-three-three-footprints phase0 phase1 strict-own-fields invalid-kind-feet-columns inert");
    }

    /**
     * Drives the cockpit control screen_left/0 at level 15 or 0 between two signal ticks, then
     * lets each landing root read its input. run calls it with true then false to send a pulse.
     */
    private static void control(EntityGroundVehicle craft, boolean on) {
        // The craft must be alive and the entity the world returns for its id, so a parked or
        // replaced entity is never driven.
        require(!craft.field_70128_L && craft.field_70170_p.func_73045_a(craft.func_145782_y()) == craft,
            "control targets the live recaptured entity");
        craft.signals.tick();
        TileEntityCockpit.Control control = cockpit(craft).control("screen_left/0");
        require(control != null && control.getRedstoneChannels().contains(776),
            "saved Gear control uses channel 776");
        craft.signals.activateCockpit(control, on ? 15 : 0);
        craft.signals.tick();
        for (GearTileEntity gear : roots(craft)) gear.input();
    }

    /**
     * Ticks signals and gear motion up to 1000 times, sleeping 2 ms each, until every root reaches
     * the wanted phase: below zero when expanded, exactly 1 otherwise. A craft with no roots
     * counts as settled at once.
     */
    private static void settle(EntityGroundVehicle craft, boolean expanded) throws Exception {
        for (int tick = 0; tick < 1000; tick++) {
            craft.signals.tick();
            ModularGearVehicles.tick(craft);
            boolean done = true;
            for (GearTileEntity gear : roots(craft)) {
                int phase = gear.taxiPhase();
                done &= expanded ? phase < 0 : phase == 1;
            }
            if (done) return;
            // Prints the motion status once, a quarter of the way through the allowed ticks.
            if (tick == 249)
                System.out.println("[evmevel][reprolab] saved-track-motion pending expanded="
                    + expanded + " " + motionStatus(craft));
            Thread.sleep(2L);
        }
        throw new IllegalStateException("Exact saved track motion timed out expanded="
            + expanded + " " + motionStatus(craft));
    }

    /**
     * Builds a one-line diagnostic of the craft's position, transfer and collision cache state
     * plus each root's gear motion, used only in messages.
     */
    private static String motionStatus(EntityGroundVehicle craft) {
        StringBuilder status = new StringBuilder("pos=").append(craft.field_70165_t).append(',')
            .append(craft.field_70163_u).append(',').append(craft.field_70161_v)
            .append(" yaw=").append(craft.field_70177_z)
            .append(" stopped=").append(craft.stopped())
            .append(" dead=").append(craft.field_70128_L)
            .append(" transfer=").append(craft.transferInProgress)
            .append(" worldTick=").append(craft.field_70170_p.func_82737_E())
            .append(" cacheWaits=").append(craft.collisionCache.waits())
            .append(" cacheGeneration=").append(craft.collisionCache.generation())
            .append(" cacheWarming=").append(craft.collisionCache.warming())
            .append(" cacheFailure=").append(craft.collisionCache.failure())
            .append(" cacheBypass=").append(craft.collisionCache.bypass());
        for (GearTileEntity gear : roots(craft))
            status.append(" root=").append(gear.func_174877_v())
                .append(" progress=").append(gear.progress())
                .append(" target=").append(gear.target())
                .append(" operational=").append(gear.isOperational())
                .append(" phase=").append(gear.taxiPhase())
                .append(" level=").append(gear.taxiLevel())
                .append(" amount=").append(gear.taxiAmount())
                .append(" signal776=").append(RedstoneChannels.level(craft.view,
                    gear.func_174877_v(), 776))
                .append(" error=").append(gear.error());
        return status.toString();
    }

    private static long paintingDrops(WorldServer world) {
        // Counts live item entities whose stack holds Items.field_151159_an, as a before-and-after
        // baseline.
        return world.field_72996_f.stream().filter(e -> !e.field_70128_L && e instanceof EntityItem
            && ((EntityItem) e).func_92059_d().func_77973_b() == Items.field_151159_an).count();
    }

    /**
     * Injects a failure at the painting-detached point during assembly and at painting-parked
     * during parking, checking after each that the painting has exactly one owner and no drops
     * appear, then parks for real. testFault is reset in each inner finally and again in the outer
     * one, so a failed check leaves no fault installed.
     */
    public static void paintingRollback4(WorldServer world, EntityPlayerMP actor) throws Exception {
        double x = actor.field_70165_t, y = actor.field_70163_u, z = actor.field_70161_v;
        EntityGroundVehicle craft = null;
        try {
            NBTTagCompound fixture = loadResource(world, "followups4-painting");
            NBTTagCompound original = fixture.func_150295_c("Entities", 10).func_150305_b(0);
            UUID id = original.func_186857_a("UUID");
            long drops = paintingDrops(world);
            // The hook receives named points and throws only at the one chosen here.
            VehicleTransfer.testFault = point -> {
                if (point.equals("painting-detached")) throw new IllegalStateException("injected painting detach failure");
            };
            boolean refused = false;
            try {
                assemble(world, actor, new BlockPos(-142, 86, 166));
            } catch (Exception expected) {
                refused = true;
            } finally {
                VehicleTransfer.testFault = null;
            }
            require(refused, "caught assembly failure is exercised");
            // After the refused assembly the painting must be back in the world under its saved
            // UUID with no pending journal.
            require(world.func_175733_a(id) instanceof EntityPainting && !VehicleTransfer.pending(world),
                "caught assembly failure restores original native painting and retires journal");
            EntityPainting nativeOwner = (EntityPainting) world.func_175733_a(id);
            // Art and hanging position must equal the fixture's Motive and TileX, TileY and TileZ
            // values.
            require(nativeOwner.func_70518_d()
                && nativeOwner.field_70522_e.field_75702_A.equals(original.func_74779_i("Motive"))
                && nativeOwner.func_174857_n().equals(new BlockPos(original.func_74762_e("TileX"),
                    original.func_74762_e("TileY"), original.func_74762_e("TileZ"))),
                "caught assembly restores exact native art and hanging coordinates");
            require(paintingDrops(world) == drops, "caught detach failure creates no painting drops");

            craft = assemble(world, actor, new BlockPos(-142, 86, 166));
            // Structure NBT before the failing park, compared afterwards to prove rollback changed
            // nothing.
            NBTTagCompound saved = craft.structure.write();
            VehicleTransfer.testFault = point -> {
                if (point.equals("painting-parked")) throw new IllegalStateException("injected painting publication failure");
            };
            refused = false;
            try {
                park(world, actor, craft);
            } catch (Exception expected) {
                refused = true;
            } finally {
                VehicleTransfer.testFault = null;
            }
            // A rolled-back park leaves the craft alive, its NBT unchanged and the painting absent
            // from the world.
            require(refused && !craft.field_70128_L && saved.equals(craft.structure.write())
                && world.func_175733_a(id) == null && !VehicleTransfer.pending(world),
                "caught parking failure restores sole original carried owner with unchanged saved NBT");
            // Counts entries with the painting's UUID across all live vehicles; exactly one is
            // allowed.
            long carried = 0;
            for (Entity e : world.field_72996_f) if (!e.field_70128_L && e instanceof EntityGroundVehicle
                    && ((EntityGroundVehicle) e).structure != null) {
                NBTTagList entries = VehiclePaintings.entries(((EntityGroundVehicle) e).structure);
                for (int n = 0; n < entries.func_74745_c(); n++) if (entries.func_150305_b(n).func_186857_a("UUID").equals(id)) carried++;
            }
            require(carried == 1 && paintingDrops(world) == drops,
                "caught parking failure has exactly one usable carried owner and no painting drops");
            park(world, actor, craft);
            require(craft.field_70128_L && world.func_175733_a(id) instanceof EntityPainting,
                "retry parks restored carried owner safely");
            System.out.println("[evmevel][reprolab] saved-painting4-rollback PASS caught-detach caught-publish original-NBT exactly-one-owner retry");
        } finally {
            VehicleTransfer.testFault = null;
            // Signals are closed before removal so a leftover craft does not keep its channels.
            if (craft != null && !craft.field_70128_L) { craft.signals.close(); world.func_72973_f(craft); }
            actor.func_70107_b(x, y, z);
        }
    }

    /**
     * Checks one saved painting through queued assembly and parking, then repeats it at four
     * headings with the craft moved off the block grid; at heading 0 another vehicle must first
     * block parking. The craft variable is reassigned each heading so the finally block removes
     * whichever craft is still alive.
     */
    public static void painting4(WorldServer world, EntityPlayerMP actor) throws Exception {
        double x = actor.field_70165_t, y = actor.field_70163_u, z = actor.field_70161_v;
        EntityGroundVehicle craft = null;
        try {
            NBTTagCompound fixture = loadResource(world, "followups4-painting");
            NBTTagCompound original = fixture.func_150295_c("Entities", 10).func_150305_b(0);
            UUID id = original.func_186857_a("UUID");
            // Facing 2 and art Aztec2 are the exact values later required on the restored
            // painting.
            require(original.func_74779_i("Motive").equals("Aztec2") && original.func_74771_c("Facing") == 2,
                "exact saved art/facing");
            craft = assemble(world, actor, new BlockPos(-142, 86, 166));
            require(VehiclePaintings.entries(craft.structure).func_74745_c() == 1 && world.func_175733_a(id) == null,
                "saved painting exclusively carried");
            NBTTagCompound saved = craft.structure.write();
            try {
                park(world, actor, craft);
            } catch (Exception failure) {
                // On a failed park the carried owner must be intact before the failure is
                // rethrown.
                require(!craft.field_70128_L && saved.equals(craft.structure.write()) && world.func_175733_a(id) == null,
                    "failed parking retains exact sole carried painting owner");
                throw failure;
            }
            require(craft.field_70128_L && world.func_175733_a(id) instanceof EntityPainting,
                "saved painting returns to one native owner");
            EntityPainting restored = (EntityPainting) world.func_175733_a(id);
            require(restored.func_70518_d() && restored.field_70522_e.field_75702_A.equals("Aztec2")
                && restored.field_174860_b.func_176736_b() == 2,
                "saved painting native support/art/facing restored");
            // Live entities with the painting's UUID must number exactly one.
            long owners = world.field_72996_f.stream().filter(e -> !e.field_70128_L && e.func_110124_au().equals(id)).count();
            require(owners == 1, "one usable native painting UUID");
            require(!VehicleTransfer.pending(world), "successful parking retires ownership journal");
            // For each cardinal heading the fixture is reloaded, the craft is moved
            // off the block grid and parked; at heading 0 another vehicle first
            // occupies the same place and parking must be refused.
            for (int heading = 0; heading < 4; heading++) {
                loadResource(world, "followups4-painting");
                craft = assemble(world, actor, new BlockPos(-142, 86, 166));
                // Headings 0 to 3 set yaw to 0, 90, 180 and 270.
                craft.field_70177_z = heading * 90;
                // Offsets ending in .49 and .51 lie just either side of a half block, so the
                // plan's grid rounding is exercised in both directions.
                craft.func_70107_b(craft.field_70165_t + 48.49, craft.field_70163_u, craft.field_70161_v + 48.51);
                VehicleRotation.Plan plan = VehicleRotation.plan(craft);
                // Every destination cell of the plan must be clear before parking, so any refusal
                // comes from the check under test.
                for (VehicleStructure.Cell cell : plan.structure.cells) {
                    BlockPos at = plan.origin.func_177971_a(cell.pos);
                    world.func_175726_f(at);
                    require(world.func_175623_d(at), "cardinal parking destination clear heading=" + heading + " at=" + at);
                }
                // The rotated plan's painting entry gives the facing and tile offset the restored
                // painting must match.
                NBTTagCompound expected = VehiclePaintings.entries(plan.structure).func_150305_b(0);
                if (heading == 0) {
                    EntityGroundVehicle blocker = new EntityGroundVehicle(world);
                    // The blocker carries the same structure with no paintings and sits exactly
                    // where the craft is, so parking collides with another vehicle.
                    blocker.install(VehiclePaintings.capture(craft.structure, BlockPos.field_177992_a, Collections.emptyList()));
                    blocker.func_70107_b(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v);
                    require(world.func_72838_d(blocker), "other vehicle collision blocker published");
                    // Registered with VehicleLookup as well, and removed from both the world and
                    // the lookup in the finally block.
                    VehicleLookup.update(blocker);
                    NBTTagCompound retained = craft.structure.write();
                    long beforeDrops = paintingDrops(world);
                    boolean refused = false;
                    try {
                        park(world, actor, craft);
                    } catch (Exception expectedFailure) {
                        refused = true;
                    } finally {
                        blocker.signals.close();
                        world.func_72973_f(blocker);
                        VehicleLookup.remove(blocker);
                    }
                    // The refusal must leave the craft alive with unchanged NBT, no painting in
                    // the world, no new drops and no pending journal.
                    require(refused && !craft.field_70128_L && retained.equals(craft.structure.write())
                        && world.func_175733_a(id) == null && paintingDrops(world) == beforeDrops
                        && !VehicleTransfer.pending(world),
                        "another vehicle still obstructs painting publication without loss or drops");
                }
                try {
                    park(world, actor, craft);
                } catch (Exception failure) {
                    throw new IllegalStateException("Saved painting cardinal parking heading=" + heading
                        + " origin=" + plan.origin + " yaw=" + craft.field_70177_z
                        + " position=" + craft.field_70165_t + "," + craft.field_70163_u + "," + craft.field_70161_v,
                        failure);
                }
                restored = (EntityPainting) world.func_175733_a(id);
                // The painting must hang at the plan origin plus the expected tile offsets, with
                // the expected facing.
                require(craft.field_70128_L && restored != null && restored.func_70518_d()
                    && restored.field_70522_e.field_75702_A.equals("Aztec2")
                    && restored.field_174860_b.func_176736_b() == expected.func_74771_c("Facing")
                    && restored.func_174857_n().equals(plan.origin.func_177982_a(expected.func_74762_e("TileX"),
                        expected.func_74762_e("TileY"), expected.func_74762_e("TileZ"))),
                    "saved painting offset/cardinal native support heading=" + heading);
                require(world.field_72996_f.stream().filter(e -> !e.field_70128_L && e.func_110124_au().equals(id)).count() == 1
                    && !VehicleTransfer.pending(world), "offset/cardinal sole owner and retired journal heading=" + heading);
                // Removes the parked painting and passes the parked cells to
                // VehicleTransfer.blocks with false before the next heading reloads the fixture.
                VehiclePaintings.remove(world, plan.structure, plan.origin);
                VehicleTransfer.blocks(world, plan.structure, plan.origin, false);
            }
            System.out.println("[evmevel][reprolab] saved-painting4 PASS exact-native-cells-NBT Aztec2-north queued-assemble-park cardinal-offset-grid-rounding other-vehicle-obstruction exactly-one-native-owner");
        } finally {
            if (craft != null && !craft.field_70128_L) { craft.signals.close(); world.func_72973_f(craft); }
            actor.func_70107_b(x, y, z);
        }
    }

    /**
     * The system property selects a part: tracks skips the painting part, painting skips the
     * tracks part, and any other value, including the empty default, runs both.
     */
    public static void run(WorldServer world, EntityPlayerMP actor) throws Exception {
        String selected = System.getProperty("evmevel.followups3Case", "");
        double x = actor.field_70165_t, y = actor.field_70163_u, z = actor.field_70161_v;
        try {
            if (!selected.equals("tracks")) {
            NBTTagCompound fixture = load(world, "painting");
            UUID id = fixture.func_150295_c("Entities", 10).func_150305_b(0).func_186857_a("UUID");
            EntityGroundVehicle craft = assemble(world, actor, new BlockPos(-141, 86, 166));
            require(VehiclePaintings.entries(craft.structure).func_74745_c() == 1 && world.func_175733_a(id) == null,
                "exact painting has only carried ownership");
            NBTTagCompound saved = craft.structure.write();
            // Reinstalling from its own NBT must reproduce the same NBT, including the painting
            // entry and capabilities.
            craft.install(VehicleStructure.read(saved));
            require(saved.equals(craft.structure.write()), "saved painting data and opaque caps survive reload");
            // Four quarter turns bring the structure back to its start, so its NBT must equal the
            // saved copy.
            for (int n = 0; n < 4; n++) {
                VehicleStructure rotated = VehicleRotation.rotate(craft.structure, craft.view, 1);
                craft.install(rotated);
            }
            require(saved.equals(craft.structure.write()), "exact painting and native tiles survive four rotations");
            park(world, actor, craft);
            require(world.func_175733_a(id) instanceof EntityPainting, "native painting restored exactly once");
            craft = assemble(world, actor, new BlockPos(-141, 86, 166));
            require(VehiclePaintings.entries(craft.structure).func_74745_c() == 1 && world.func_175733_a(id) == null,
                "exact painting recapture has one owner");
            park(world, actor, craft);

            // Reloads the fixture before each refusal case, so the previous park does not affect
            // it.
            load(world, "painting");
            // The change sets the art of the first painting found in the box to AZTEC; assemble
            // then requires the refusal.
            assemble(world, actor, new BlockPos(-141, 86, 166), () -> {
                Iterator iterator = world.func_72872_a(
                    EntityPainting.class,
                    new AxisAlignedBB(-146, 82, 153, -129, 92, 170)
                ).iterator();
                if (iterator.hasNext()) {
                    EntityPainting painting = (EntityPainting) iterator.next();
                    painting.field_70522_e = EntityPainting.EnumArt.AZTEC;
                }
            });

            load(world, "painting");
            // The change writes a new key into the controller tile's data; assemble then requires
            // the refusal and that the edit is kept.
            assemble(world, actor, new BlockPos(-141, 86, 166), () -> {
                TileEntity tile = world.func_175625_s(new BlockPos(-141, 86, 166));
                tile.getTileData().func_74768_a("ChangedDuringPreparation", 1);
                tile.func_70296_d();
            });
            System.out.println("[evmevel][reprolab] saved-taxi-painting PASS "
                + "exact-native-layout queued-service raw-preflight blocked-disk unchanged-source journal "
                + "park reload four-turns recapture");
            }

            if (!selected.equals("painting")) {
            load(world, "tracks");
            EntityGroundVehicle craft = assemble(world, actor, new BlockPos(-163, 85, 190));
            // Requires three TRACK landing roots whose footprints add up to seven, one, three and
            // three.
            require(roots(craft).size() == 3
                && roots(craft).stream().allMatch(g -> g.assembly().kind() == GearTopology.FootKind.TRACK),
                "actual three TRACK assemblies");
            require(roots(craft).stream().mapToInt(g -> g.assembly().feet().size()).sum() == 7,
                "actual one/three/three track footprints");
            // Runs the NBT round trips before any motion, on the freshly assembled gear.
            taxiRoundTrips(craft);
            double initial = craft.field_70163_u;
            double[] foot = feet(craft);
            int material = craft.structure.cells.size();
            // An on-then-off pulse, after which settle waits for phase 1 on every root.
            control(craft, true);
            control(craft, false);
            settle(craft, false);
            // The chassis must be exactly one block lower within 1e-6 while the sorted foot
            // heights stay unchanged.
            require(Math.abs(craft.field_70163_u - (initial - 1)) < 1e-6 && Arrays.equals(foot, feet(craft)),
                "exact saved chassis descends one block with anchored tracks");
            NBTTagCompound shortSaved = craft.structure.write();
            craft.install(VehicleStructure.read(shortSaved));
            require(shortSaved.equals(craft.structure.write()), "shortened saved track section ownership reload");
            // Uses the centre of the controller cell so that rounding back to a block position
            // lands inside that cell.
            BlockPos controller = new BlockPos(craft.toWorld(
                new Vec3d(craft.structure.controller().pos)
                .func_72441_c(0.5, 0.5, 0.5)));
            park(world, actor, craft);
            craft = assemble(world, actor, controller);
            // Turning the control on and waiting for a negative phase raises the recaptured craft
            // again.
            control(craft, true);
            settle(craft, true);
            // Height, cell count and foot heights must all return to the values recorded before
            // the descent.
            require(Math.abs(craft.field_70163_u - initial) < 1e-6
                && craft.structure.cells.size() == material && Arrays.equals(foot, feet(craft)),
                "park/recapture raises exact original tracks and all retained arm material");
            park(world, actor, craft);
            System.out.println("[evmevel][reprolab] saved-taxi-tracks PASS exact-three-assemblies seven-track-cells "
                + "cockpit-channel776 queued-service anchored-feet one-block-descent reload park recapture retained-material raise");
            }
        } finally {
            // Restores the actor's position whichever part ran or failed.
            actor.func_70107_b(x, y, z);
        }
    }
}

/*
 * Builds a small ground-vehicle fixture with an extended escalator ramp and checks that the ramp
 * survives capture, assembly, rotation and parking. The public run executes six passes: both
 * escalator modes with modded source blocks, both with vanilla stone, and mode 0 filled with each
 * source. Each pass shares one world box and the first online player. It builds and powers the
 * ramp, scans and assembles the craft, compares posed collision geometry with geometry and
 * rotateGeometry, forces assembly and parking to fail through the Cancel and CancelParking
 * listeners, then parks, recovers and clears the box. Any failed require throws, and that ends the
 * whole run.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockControlledRamp;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockRampController;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleEscalators;
import com.evmevel.vehicle.VehicleRamps;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockStone;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.math.Vec3i;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Server-side checks for escalator ramps captured into ground vehicles.
 *
 * <p>Each pass builds a small craft with an extended ramp, assembles it, checks
 * that the captured tread geometry and source journal survive assembly, rotation,
 * cancelled assembly, cancelled parking and parking, and then cleans up the area.
 */
public final class VehicleEscalatorRuntimeChecks
{
    /** Rounds a box to 10⁻⁷ block precision as a comparison key. */
    private static String boxKey(AxisAlignedBB b)
    {
        // Each coordinate is scaled by 10⁷ and rounded to a long, so 0.12345678 becomes 1234568.
        // Boxes that differ only by floating-point noise below that step give the same string,
        // which lets sorted string lists be compared for equality.
        return Math.round(b.minX * 10000000D) + "," + Math.round(b.minY * 10000000D)
                + "," + Math.round(b.minZ * 10000000D) + "," + Math.round(b.maxX * 10000000D)
                + "," + Math.round(b.maxY * 10000000D) + "," + Math.round(b.maxZ * 10000000D);
    }

    /** Samples posed collision boxes relative to the given origin. */
    private static List<String> geometry(World world, Set<BlockPos> sections, BlockPos origin, double partial)
    {
        // World boxes are found by shifting each section's local boxes by the section position and
        // then by minus the origin. This puts live-world and vehicle-local geometry in one frame,
        // so the two lists can be compared directly.
        List<String> result = new ArrayList<String>();
        for (BlockPos pos : sections)
        {
            // Every position passed in must hold a controlled-ramp tile, or the pass fails here
            // before the cast below.
            require(world.getTileEntity(pos) instanceof TileEntityControlledRamp, "posed section tile exists");
            for (AxisAlignedBB box : ((TileEntityControlledRamp) world.getTileEntity(pos)).boxes(partial))
                result.add(boxKey(box.offset(pos).offset(-origin.getX(), -origin.getY(), -origin.getZ())));
        }
        // Sorting removes any dependence on HashSet iteration order, so two lists are equal
        // exactly when they hold the same multiset of box keys.
        Collections.sort(result);
        return result;
    }

    /** Predicts complete posed-box geometry after the snapshot's quarter-turn placement. */
    private static List<String> rotateGeometry(VehicleWorld world, Set<BlockPos> sections, int depth)
    {
        // Predicts a quarter turn by mapping (x, z) to (depth − z, x) on both corners. For
        // example, a box with x 0..1 and z 2..3 at depth 5 becomes x 2..3 and z 0..1. Every
        // section must hold a controlled-ramp tile, or the cast throws. Boxes are sampled at
        // partial tick 0.
        List<String> result = new ArrayList<String>();
        for (BlockPos pos : sections)
            for (AxisAlignedBB local : ((TileEntityControlledRamp) world.getTileEntity(pos)).boxes(0D))
            {
                // The box is first moved from section-local to vehicle-local coordinates, so that
                // the rotation applies to the whole craft frame.
                AxisAlignedBB b = local.offset(pos);
                result.add(boxKey(new AxisAlignedBB(
                        depth - b.maxZ, b.minY, b.minX,
                        depth - b.minZ, b.maxY, b.maxX)));
            }
        // Sorted for the same reason as in geometry, because the rotated side is compared against
        // a sorted list.
        Collections.sort(result);
        return result;
    }

    /** Reports the first snapshot cell whose block state or NBT differs from the world. */
    private static String difference(WorldServer world, VehicleEscalators.WorldSnapshot snapshot)
    {
        // Cells are checked in snapshot order, and the result names only the first mismatch. Block
        // states are compared by identity, which relies on Minecraft keeping one shared instance
        // per state.
        for (VehicleStructure.Cell cell : snapshot.structure.cells)
        {
            BlockPos p = snapshot.origin.add(cell.pos);
            if (world.getBlockState(p) != cell.state) return "state at " + p;
            TileEntity tile = world.getTileEntity(p);
            NBTTagCompound expected = cell.tileData();
            // Live tile NBT holds world coordinates. Translating it by minus the origin puts it in
            // the snapshot's local frame before comparing it with the stored cell data.
            NBTTagCompound actual = tile == null ? null : VehicleTileData.translated(tile.writeToNBT(new NBTTagCompound()), BlockPos.ORIGIN.subtract(snapshot.origin));
            if (!Objects.equals(expected, actual))
            {
                // If exactly one side is null, the tile exists on only one side, so no key
                // comparison is possible.
                if (expected == null || actual == null) return "tile presence at " + p;
                // Takes the sorted union of both key sets and drops the keys whose tags are equal,
                // leaving only the differing keys. The two escalator fields are printed from both
                // sides, and a missing key reads as false or 0.
                Set<String> keys = new TreeSet<String>(expected.getKeySet());
                keys.addAll(actual.getKeySet());
                keys.removeIf(key -> Objects.equals(expected.getTag(key), actual.getTag(key)));
                return "NBT at " + p + " keys=" + keys + ", running=" + expected.getBoolean("EscalatorRunning") + "/" + actual.getBoolean("EscalatorRunning") + ", phase=" + expected.getDouble("EscalatorDistance") + "/" + actual.getDouble("EscalatorDistance");
            }
        }
        // This text is returned only when every cell matches. Callers append it to failure
        // messages, so it can appear in an error even though no difference was found.
        return "snapshot matches";
    }

    /** Cancels ground vehicle spawns so that assembly is rejected. */
    private static final class Cancel
    {
        /**
         * While registered on the Forge bus, this cancels every ground-vehicle entity join. That
         * makes VehicleTransfer.assemble fail after it has started changing the world, which
         * exercises its rollback. Other entities are not affected.
         */
        @SubscribeEvent
        public void spawn(EntityJoinWorldEvent event)
        {
            if (event.getEntity() instanceof EntityGroundVehicle) event.setCanceled(true);
        }
    }

    /** Cancels every multi-block placement so that parking is rejected. */
    private static final class CancelParking
    {
        /**
         * While registered, this cancels every multi-block placement, of any kind. It must be
         * unregistered in a finally block so that the later real parking can place blocks.
         */
        @SubscribeEvent
        public void place(BlockEvent.MultiPlaceEvent event)
        {
            event.setCanceled(true);
        }
    }

    /** Runs both escalator modes with modded and vanilla source material, plus filled ramps. */
    public static void run(WorldServer world)
    {
        // Mode 1 is covered only unfilled. The two filled passes both use mode 0, one with modded
        // and one with vanilla source material.
        run(world, 0, false, false);
        run(world, 1, false, false);
        run(world, 0, true, false);
        run(world, 1, true, false);
        run(world, 0, false, true);
        run(world, 0, true, true);
    }

    /** Checks one escalator mode, source material and filled setting. */
    private static void run(WorldServer world, int mode, boolean vanilla, boolean filled)
    {
        // Checked exceptions, such as those from the reflection below, and every failed require
        // are wrapped together in one IllegalStateException at the end.
        try
        {
            // The fixture box runs from base − (1,1,1) to base + (5,8,6) inclusive, which is
            // 7×10×8 = 560 positions. It is cleared before building and again after a successful
            // pass.
            BlockPos base = new BlockPos(320, 110, 200);
            BlockPos seat = base.up(2);
            BlockPos rampPos = base.add(2, 2, 0);
            for (BlockPos p : BlockPos.getAllInBox(base.add(-1, -1, -1), base.add(5, 8, 6)))
                world.setBlockToAir(p);
            // Needs at least one player online, because index 0 is read directly. That player's
            // flight state and position are saved so they can be restored at the end of a pass.
            EntityPlayerMP player = (EntityPlayerMP) world.getMinecraftServer().getPlayerList().getPlayers().get(0);
            Vec3d originalPosition = player.getPositionVector();
            boolean originallyFlying = player.capabilities.isFlying;
            // Move the flying player beside the fixture while it is built.
            player.capabilities.isFlying = true;
            // With rampPos at (322,112,200), the player goes to (320, 114, 200.5): two blocks west
            // and two blocks above the ramp controller.
            player.setPosition(rampPos.getX() - 2, rampPos.up(2).getY(), rampPos.getZ() + 0.5D);
            // Takes the first registered telescopic gear that is not the non-wheeled subtype, in
            // registry iteration order.
            BlockTelescopicLandingGear gear = null;
            for (Block block : Block.REGISTRY)
                if (block instanceof BlockTelescopicLandingGear && !(block instanceof BlockNonWheeledLandingGear)) { gear = (BlockTelescopicLandingGear) block; break; }
            require(gear != null, "registered gear");
            // Three gears are placed along x 320..322 at base height. Each must accept the
            // all-zero configuration, which the check treats as retracted.
            for (int x = 0; x < 3; x++)
            {
                BlockPos at = base.offset(EnumFacing.EAST, x);
                world.setBlockState(at, gear.getDefaultState(), 2);
                require(((TileEntityLandingGear) world.getTileEntity(at)).configure(0, 0, 0, 0), "retracted gear");
            }
            // Stone hull covering x 320..323, y 111 and z 200..202, which is 12 blocks. It
            // connects the gears, seat, engine, controller and ramp into one structure.
            for (BlockPos p : BlockPos.getAllInBox(base.up(), base.add(3, 1, 2)))
                world.setBlockState(p, Blocks.STONE.getDefaultState(), 2);
            world.setBlockState(seat, ModBlocks.PILOT_SEAT.getDefaultState(), 2);
            // The pilot seat is two blocks tall. The upper half is marked through the UPPER
            // property.
            world.setBlockState(seat.up(), ModBlocks.PILOT_SEAT.getDefaultState().withProperty(BlockPilotSeat.UPPER, true), 2);
            world.setBlockState(base.add(1, 2, 1), Block.getBlockFromName("evmevel:impulse_engine").getDefaultState(), 2);
            world.setBlockState(base.add(1, 2, 0), Block.getBlockFromName("evmevel:vehicle_controller").getDefaultState(), 2);
            // The ramp controller faces south, toward the two source blocks placed at
            // rampPos.south(1) and rampPos.south(2).
            world.setBlockState(rampPos, ModBlocks.PROGRAMMABLE_RAMP.getDefaultState().withProperty(BlockRampController.FACING, EnumFacing.SOUTH), 2);
            // Keeps each source position's NBT as written before extension, or null when there is
            // no tile. Insertion order is kept, and its size (two) is checked against the parked
            // journal later.
            Map<BlockPos, NBTTagCompound> originalTiles = new LinkedHashMap<BlockPos, NBTTagCompound>();
            Block sourceBlock = vanilla ? Blocks.STONE : ModBlocks.PROGRAMMABLE_BLOCK;
            // The vanilla case uses the andesite variant instead of the default stone state. This
            // checks that a non-default block state is carried through the journal by identity.
            IBlockState sourceState = vanilla
                    ? Blocks.STONE.getDefaultState().withProperty(BlockStone.VARIANT, BlockStone.EnumType.ANDESITE)
                    : sourceBlock.getDefaultState();
            for (int z = 1; z <= 2; z++)
            {
                BlockPos p = rampPos.south(z);
                world.setBlockState(p, sourceState, 2);
                TileEntity raw = world.getTileEntity(p);
                // When the source has an animated screen tile, a gold housing texture is set. That
                // gives the journal non-default tile NBT that must come back exactly.
                if (raw instanceof TileEntityAnimatedScreenSelector)
                    ((TileEntityAnimatedScreenSelector) raw).setHousingTexture(CustomBlockMaterials.choice(new ItemStack(Blocks.GOLD_BLOCK)));
                // The NBT is recorded after the texture change, so the reference includes the
                // custom housing.
                originalTiles.put(p, raw == null ? null : raw.writeToNBT(new NBTTagCompound()));
            }
            TileEntityRampController ramp = (TileEntityRampController) world.getTileEntity(rampPos);
            ramp.setOwner(player);
            // The escalator mode and filled flag come from the pass parameters. On failure, the
            // controller status is appended to the message.
            require(ramp.configureHalfOffsets(player, 0, 4, 8, true, false, false, EnumFacing.SOUTH, 0, filled, 1, true, false, 0, mode), "ramp configures: " + ramp.status);
            // Advances the controller one tick past its motion duration, then requires that it is
            // no longer moving.
            ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
            require(!ramp.isMoving(), "ramp settled: " + ramp.status);
            // Flag 3 notifies neighbours. updatePower is still called directly afterwards, so the
            // controller reads the new redstone state before time is advanced again.
            world.setBlockState(rampPos.north(), Blocks.REDSTONE_BLOCK.getDefaultState(), 3);
            ramp.updatePower();
            ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
            ramp.refreshEscalatorActivity();
            // Mode 0 only needs to be extended and idle. Any other mode must also report a running
            // belt.
            require(ramp.attached() && ramp.isOpen() && !ramp.isMoving() && !ramp.error && (mode == 0 || ramp.isEscalatorRunning()), "powered extended ramp before assembly: " + ramp.status);
            // For a running escalator, lastStepTick is set to one tick before the current world
            // time before each scheduledTick. Each of the seven calls then sees at least one
            // elapsed tick and advances the belt.
            if (mode != 0)
                for (int x = 0; x < 7; x++)
                {
                    Field last = TileEntityRampController.class.getDeclaredField("lastStepTick");
                    last.setAccessible(true);
                    last.setLong(ramp, world.getTotalWorldTime() - 1L);
                    ramp.scheduledTick();
                }
            // Copied into a set so the same occupied cells can be checked throughout the pass,
            // even after the controller's own journal changes.
            Set<BlockPos> sections = new HashSet<BlockPos>(ramp.vehicleCells());
            // Simulates a clipboard paste. The controller NBT is moved to a position shifted by
            // (37,5,−29), and a fresh tile must then report every source and occupied cell shifted
            // by that same offset.
            BlockPos copyOffset = new BlockPos(37, 5, -29);
            NBTTagCompound clipboard = ramp.writeToNBT(new NBTTagCompound());
            clipboard.setInteger("x", rampPos.getX() + copyOffset.getX());
            clipboard.setInteger("y", rampPos.getY() + copyOffset.getY());
            clipboard.setInteger("z", rampPos.getZ() + copyOffset.getZ());
            TileEntityRampController copied = new TileEntityRampController();
            copied.readFromNBT(clipboard);
            require(copied.vehicleSources().size() == ramp.vehicleSources().size(), "clipboard retains all ramp sources");
            for (BlockPos source : ramp.vehicleSources())
                require(copied.vehicleSources().contains(source.add(copyOffset)), "clipboard translates ramp source journal");
            for (BlockPos cell : sections)
                require(copied.vehicleCells().contains(cell.add(copyOffset)), "clipboard translates ramp occupied journal");
            // Each section tile is relocated the same way. Its controller pointer must move by the
            // full offset, and its source height by the y part (5).
            for (BlockPos cell : sections)
            {
                TileEntityControlledRamp part = (TileEntityControlledRamp) world.getTileEntity(cell);
                NBTTagCompound saved = part.writeToNBT(new NBTTagCompound());
                saved.setInteger("x", cell.getX() + copyOffset.getX());
                saved.setInteger("y", cell.getY() + copyOffset.getY());
                saved.setInteger("z", cell.getZ() + copyOffset.getZ());
                TileEntityControlledRamp relocated = new TileEntityControlledRamp();
                relocated.readFromNBT(saved);
                require(relocated.controller.equals(rampPos.add(copyOffset))
                        && relocated.sourceY == part.sourceY + copyOffset.getY(),
                        "clipboard translates part controller and source height");
            }
            // Puts a diamond block east of the highest ramp section. It touches the ramp, but the
            // scan must not pull it into the craft. It is removed again after the scan.
            BlockPos remoteTerrain = Collections.max(sections,
                    Comparator.comparingInt(Vec3i::getY)).east();
            require(world.isAirBlock(remoteTerrain), "remote terrain fixture is initially empty");
            world.setBlockState(remoteTerrain, Blocks.DIAMOND_BLOCK.getDefaultState(), 2);
            VehicleScan scan = new VehicleScan(world, seat);
            // Runs at most 100 scan steps with an argument of 64, stopping as soon as step reports
            // completion. An unfinished scan leaves result null, and the next require then fails.
            for (int i = 0; i < 100 && !scan.step(64); i++) {}
            require(scan.error == null && scan.result != null, "escalator assembly scan: " + scan.error);
            VehicleStructure craft = scan.result;
            require(craft.matches(world, scan.origin), "extended preview matches expanded world");
            // Section positions are turned into craft-local ones by subtracting the scan origin.
            // This is the same conversion used for every later craft lookup.
            for (BlockPos section : sections)
                require(craft.at(section.subtract(scan.origin)) != null && craft.at(section.subtract(scan.origin)).state.getBlock() instanceof BlockControlledRamp,
                        "owned generated sections travel in snapshot");
            require(craft.at(remoteTerrain.subtract(scan.origin)) == null,
                    "owned ramp sections do not flood into neighboring terrain");
            world.setBlockToAir(remoteTerrain);
            // geometry is called with local sections and origin ORIGIN on the preview, and with
            // world sections and scan.origin on the live world. Both results end up in the same
            // local frame.
            VehicleWorld previewWorld = new VehicleWorld(world, craft);
            List<String> originalGeometry = geometry(world, sections, scan.origin, 0D);
            Set<BlockPos> localSections = new HashSet<BlockPos>();
            for (BlockPos section : sections) localSections.add(section.subtract(scan.origin));
            require(originalGeometry.equals(geometry(previewWorld, localSections, BlockPos.ORIGIN, 0D)),
                    "extended preview retains exact tread geometry");
            // The filled setting must reach every captured section. Turning extendSegments off for
            // a moment must strictly lower the total box volume, where a 1×0.5×1 box counts as
            // 0.5. The flag is set back so the preview is left as it was.
            if (filled)
            {
                double filledVolume = 0D;
                double unfilledVolume = 0D;
                for (BlockPos section : localSections)
                {
                    TileEntityControlledRamp part = (TileEntityControlledRamp) previewWorld.getTileEntity(section);
                    require(part.extendSegments, "filled-ramp setting reaches every captured section");
                    for (AxisAlignedBB box : part.boxes(0D))
                        filledVolume += (box.maxX - box.minX) * (box.maxY - box.minY) * (box.maxZ - box.minZ);
                    part.extendSegments = false;
                    for (AxisAlignedBB box : part.boxes(0D))
                        unfilledVolume += (box.maxX - box.minX) * (box.maxY - box.minY) * (box.maxZ - box.minZ);
                    part.extendSegments = true;
                }
                require(filledVolume > unfilledVolume + 1.0e-6D,
                        "filled-ramp fixture includes volume beyond ordinary ramp treads");
            }
            // A source cell that the extension turned into air must not be a craft block. It may
            // exist only as a journal entry.
            for (BlockPos source : originalTiles.keySet())
                if (world.isAirBlock(source))
                    require(craft.at(source.subtract(scan.origin)) == null, "vacated source air is journal-only, not a craft block");
            TileEntityRampController previewRamp = (TileEntityRampController) previewWorld.getTileEntity(rampPos.subtract(scan.origin));
            // Each journaled source must keep the exact source state, and NBT equal to the
            // recorded original moved into local coordinates. A source with no recorded tile must
            // have no tile data.
            for (VehicleStructure.Cell source : VehicleEscalators.originals(previewRamp))
                require(source.state == sourceState && Objects.equals(
                        source.tileData(), originalTiles.get(source.pos.add(scan.origin)) == null ? null
                        : VehicleTileData.translated(originalTiles.get(source.pos.add(scan.origin)), BlockPos.ORIGIN.subtract(scan.origin))),
                        "original source material and NBT retained in recovery journal");
            VehicleEscalators.WorldSnapshot expanded = VehicleEscalators.expandedWorldSnapshot(world, craft, scan.origin);
            // Writing, reading and writing again must give identical NBT, for both the frozen
            // craft and the expanded live snapshot.
            require(VehicleStructure.read(craft.write()).write().equals(craft.write()),
                    "frozen ramp snapshot survives recovery codec");
            require(VehicleStructure.read(expanded.structure.write()).write().equals(expanded.structure.write()),
                    "live ramp source snapshot survives recovery codec");
            VehicleAuthorizationRuntimeChecks.check(player, craft, scan.origin, expanded, sections, rampPos.getY());
            // An expanded recovery journal is not a valid input to rotation.
            boolean expandedRotationRejected = false;
            // Only IllegalArgumentException counts as the expected rejection. Any other exception
            // escapes and fails the pass.
            try { VehicleRotation.rotate(expanded.structure, new VehicleWorld(world, expanded.structure), 1); }
            catch (IllegalArgumentException expected) { expandedRotationRejected = true; }
            require(expandedRotationRejected, "expanded recovery journals cannot rotate as vehicle cells");
            // While Cancel is registered, assembly must throw. The finally block unregisters it
            // even if something unexpected happens, so the real assembly later is not cancelled.
            Cancel cancel = new Cancel();
            MinecraftForge.EVENT_BUS.register(cancel);
            boolean rejected = false;
            Exception cancellation = null;
            try { VehicleTransfer.assemble(world, craft, scan.origin); }
            catch (Exception expected) { rejected = true; cancellation = expected; }
            finally { MinecraftForge.EVENT_BUS.unregister(cancel); }
            // The controller tile is checked first. A missing controller is reported with the
            // first snapshot difference and with the assembly exception as the cause.
            if (!(world.getTileEntity(rampPos) instanceof TileEntityRampController))
                throw new IllegalStateException("cancelled assembly failed to restore controller, mode=" + mode + ", vanilla=" + vanilla + ", " + difference(world, expanded), cancellation);
            // Besides the rejection, no transfer may still be pending, and the world must match
            // the expanded snapshot exactly.
            require(rejected && !VehicleTransfer.pending(world) && expanded.structure.matches(world, expanded.origin),
                    "cancelled assembly restores exact live snapshot before activity refresh, mode=" + mode + ", vanilla=" + vanilla + ", " + difference(world, expanded));
            // Once the restored world matches the snapshot, refresh escalator activity and check again.
            ((TileEntityRampController) world.getTileEntity(rampPos)).refreshEscalatorActivity();
            require(rejected && !VehicleTransfer.pending(world) && expanded.structure.matches(world, expanded.origin), "cancelled assembly restores exact controller, sections and source journals");
            // The real assembly. Every former section position must then be air, so no ramp
            // section is left behind in the world.
            EntityGroundVehicle vehicle = VehicleTransfer.assemble(world, craft, scan.origin);
            for (BlockPos p : sections) require(world.isAirBlock(p), "no orphan section after assembly");
            TileEntityRampController paused = (TileEntityRampController) vehicle.view.getTileEntity(rampPos.subtract(scan.origin));
            // The controller read from the vehicle view must keep its mode, stay attached and
            // open, and have its belt stopped.
            require(paused.escalator == mode && paused.attached() && paused.isOpen() && !paused.isEscalatorRunning(), "vehicle ramp keeps extended pose with belt paused");
            // Sampling at partial tick 0.75 must give the same boxes as the world did at 0. This
            // shows that rendering interpolation does not move frozen treads.
            require(originalGeometry.equals(geometry(vehicle.view, localSections, BlockPos.ORIGIN, 0.75D)),
                    "moving vehicle retains extended tread surfaces at every render partial tick");
            if (mode == 0)
            {
                // Mode 0 only. A separate probe vehicle is placed 30 blocks higher and hovers with
                // its target equal to its current height, so that any rebasing of the hover error
                // is visible.
                EntityGroundVehicle probe = new EntityGroundVehicle(world);
                probe.install(craft);
                probe.setPosition(vehicle.posX, vehicle.posY + 30D, vehicle.posZ);
                probe.hover = true;
                probe.hoverTarget = probe.posY;
                BlockPos localController = rampPos.subtract(scan.origin);
                // The activation polarity is read from the controller NBT. Sending its inverse
                // retracts the ramp, and sending it again redeploys it.
                boolean activation = paused.writeToNBT(new NBTTagCompound()).getBoolean("ActivateOnPower");
                require(VehicleRamps.signal(probe, localController, !activation),
                        "vehicle channel retracts captured ramp");
                require(Math.abs(probe.hoverTarget - probe.posY) < 1.0e-8D,
                        "ramp rebasing preserves hover altitude error");
                require(!((TileEntityRampController) probe.view.getTileEntity(localController)).isOpen(),
                        "retracted vehicle ramp pose");
                require(VehicleRamps.signal(probe, localController, activation),
                        "vehicle channel redeploys captured ramp");
                // Redeploying must restore the original extended geometry.
                require(originalGeometry.equals(geometry(probe.view, localSections, BlockPos.ORIGIN, 0D)),
                        "vehicle channel restores complete ramp geometry");
                // Builds an older-style craft: ramp sections are dropped, the controller data goes
                // through legacyPaused, and the journaled sources are added back as plain cells.
                // Deploying it must rebuild the original geometry from the source blocks.
                List<VehicleStructure.Cell> fresh = new ArrayList<VehicleStructure.Cell>();
                for (VehicleStructure.Cell cell : craft.cells)
                    if (!(cell.state.getBlock() instanceof BlockControlledRamp))
                        fresh.add(cell.pos.equals(localController) ? new VehicleStructure.Cell(cell.pos, cell.state,
                                VehicleEscalators.legacyPaused(cell.tileData())) : cell);
                fresh.addAll(VehicleEscalators.originals(paused));
                probe.install(new VehicleStructure(fresh, craft.seat, craft.facing, craft.gearCount));
                require(VehicleRamps.signal(probe, localController, activation),
                        "vehicle channel captures a previously retracted platform");
                require(originalGeometry.equals(geometry(probe.view, localSections, BlockPos.ORIGIN, 0D)),
                        "first vehicle deployment retains source material geometry");
                probe.setDead();
            }
            // Timed and redstone callbacks on a vehicle must not advance the frozen belt phase.
            double frozenPhase = paused.beltDistance(0D);
            paused.scheduledTick();
            paused.updatePower();
            paused.refreshEscalatorActivity();
            require(paused.beltDistance(200D) == frozenPhase
                    && originalGeometry.equals(geometry(vehicle.view, localSections, BlockPos.ORIGIN, 200D)),
                    "vehicle clock and redstone callbacks cannot advance frozen tread geometry");
            NBTTagCompound before = vehicle.structure.write();
            // Five vehicle updates must leave the serialized structure byte-for-byte equal, so
            // ticking never advances or rewrites the escalator.
            for (int i = 0; i < 5; ++i) vehicle.onUpdate();
            require(vehicle.structure.write().equals(before), "vehicle ticks never animate or mutate escalator");
            // The redstone block north of the controller must be captured with the hull, so the
            // ramp keeps its power source while it travels.
            require(vehicle.structure.at(rampPos.north().subtract(scan.origin)).state.getBlock() == Blocks.REDSTONE_BLOCK, "power source travels with connected hull");
            // The real rotation is checked against rotateGeometry, using the structure's maxZ
            // bound as the depth. The turned section positions come from the same
            // VehicleRotation.cell mapping.
            VehicleStructure quarter = VehicleRotation.rotate(vehicle.structure, vehicle.view, 1);
            Set<BlockPos> turnedSections = new HashSet<BlockPos>();
            for (BlockPos section : localSections)
                turnedSections.add(VehicleRotation.cell(section, (int) vehicle.structure.bounds.maxX, (int) vehicle.structure.bounds.maxZ, 1));
            require(rotateGeometry(vehicle.view, localSections, (int) vehicle.structure.bounds.maxZ)
                    .equals(geometry(new VehicleWorld(world, quarter), turnedSections, BlockPos.ORIGIN, 0D)),
                    "quarter-turn rotates complete posed tread geometry");
            BlockPos turnedController = VehicleRotation.cell(rampPos.subtract(scan.origin), (int) vehicle.structure.bounds.maxX, (int) vehicle.structure.bounds.maxZ, 1);
            // The rotated controller's stored direction must be SOUTH turned clockwise once, which
            // is WEST.
            require(EnumFacing.byHorizontalIndex(quarter.at(turnedController).tileData().getInteger("RampDirection"))
                    == Rotation.CLOCKWISE_90.rotate(EnumFacing.SOUTH), "quarter-turn parked escalator uses rotated direction");
            VehicleStructure rotated = vehicle.structure;
            // Four quarter turns must give back NBT identical to the unrotated structure,
            // including source journals and escalator settings.
            for (int i = 0; i < 4; ++i) rotated = VehicleRotation.rotate(rotated, new VehicleWorld(world, rotated), 1);
            require(rotated.write().equals(vehicle.structure.write()), "four rotations retain source NBT and escalator configuration");
            // The vehicle is placed at the scan origin and stopped with a yaw of 90, so the
            // parking plan includes the same quarter turn checked above.
            vehicle.setPosition(scan.origin.getX(), scan.origin.getY(), scan.origin.getZ());
            vehicle.stopForParking();
            vehicle.rotationYaw = 90F;
            VehicleRotation.Plan parking = VehicleRotation.plan(vehicle);
            CancelParking cancelParking = new CancelParking();
            MinecraftForge.EVENT_BUS.register(cancelParking);
            boolean parkingRejected = false;
            // The entity is looked up again by UUID after the failed park, so the checks see
            // whatever entity the world now holds under that id.
            UUID vehicleId = vehicle.getUniqueID();
            NBTTagCompound beforeParking = vehicle.structure.write();
            try { VehicleTransfer.park(world, vehicle, parking.origin, player, false); }
            catch (Exception expected) { parkingRejected = true; }
            finally { MinecraftForge.EVENT_BUS.unregister(cancelParking); }
            vehicle = (EntityGroundVehicle) world.getEntityFromUuid(vehicleId);
            require(parkingRejected && vehicle != null && !vehicle.isDead
                    && vehicle.structure.write().equals(beforeParking) && !VehicleTransfer.pending(world),
                    "cancelled parking restores complete paused vehicle and retires journal");
            // Every cell the failed park had staged must be air again, and no controlled-ramp
            // block may remain anywhere in the fixture box.
            for (VehicleStructure.Cell cell : parking.structure.cells)
                require(world.isAirBlock(parking.origin.add(cell.pos)), "cancelled parking removes every staged craft cell");
            for (BlockPos at : BlockPos.getAllInBox(base.add(-1, -1, -1), base.add(5, 8, 6)))
                require(!(world.getBlockState(at).getBlock() instanceof BlockControlledRamp),
                        "cancelled parking leaves no newly generated escalator sections");
            // Setting the same coordinates again reapplies the position, which in Minecraft also
            // rebuilds the entity's bounding box.
            vehicle.setPosition(vehicle.posX, vehicle.posY, vehicle.posZ);
            // A nonriding actor inside the craft must be neither seated nor moved by manual parking.
            if (vanilla && mode == 0)
            {
                // The player is placed at the vehicle-local point (1.5, 2.1, 1.5) without riding.
                // After manual parking they must still not be riding and must not have moved,
                // within a squared distance of 10⁻¹².
                player.dismountRidingEntity();
                Vec3d inside = vehicle.toWorld(new Vec3d(1.5D, 2.1D, 1.5D));
                player.setPosition(inside.x, inside.y, inside.z);
                require(vehicle.getEntityBoundingBox().grow(0.01D).contains(player.getPositionVector()),
                        "nonriding actor fixture is inside craft bounds");
                VehicleTransfer.park(world, vehicle, parking.origin, player, true);
                require(player.getRidingEntity() == null
                        && player.getPositionVector().squareDistanceTo(inside) < 1.0e-12D,
                        "manual parking unexpectedly seats or moves a nonriding actor");
            }
            else if (vanilla && mode == 1)
            {
                // A boarded driver must end up on the parked Pilot Seat.
                player.dismountRidingEntity();
                // Boarding must succeed first. After parking, the player must ride a chair-seat
                // entity located at the parked seat position, which is the parking origin plus the
                // structure's seat offset.
                require(vehicle.board(player), "driver boards before manual parking");
                VehicleTransfer.park(world, vehicle, parking.origin, player, true);
                require(player.getRidingEntity() instanceof EntityChairSeat
                        && parking.origin.add(parking.structure.seat).equals(
                        ((EntityChairSeat) player.getRidingEntity()).getChairPos()),
                        "existing driver is not transferred to the parked Pilot Seat");
                // The seat entity is removed after dismounting, so it does not stay in the world
                // between passes.
                Entity parkedSeat = player.getRidingEntity();
                player.dismountRidingEntity();
                parkedSeat.setDead();
            }
            else VehicleTransfer.park(world, vehicle, parking.origin, null, false);
            // The parked world positions are the turned local sections plus the parking origin.
            // Their geometry must equal what the planned structure predicts before any world tick
            // runs.
            Set<BlockPos> parkedSections = new HashSet<BlockPos>();
            for (BlockPos section : turnedSections) parkedSections.add(parking.origin.add(section));
            require(geometry(new VehicleWorld(world, parking.structure), turnedSections, BlockPos.ORIGIN, 0D)
                    .equals(geometry(world, parkedSections, parking.origin, 0D)),
                    "parking preserves extended posed geometry before world ticks");
            BlockPos parkedRamp = parking.origin.add(turnedController);
            ramp = (TileEntityRampController) world.getTileEntity(parkedRamp);
            // onLoad and a scheduled tick run before time is advanced. The parked controller must
            // keep its mode, stay open and attached, and no longer be frozen as a vehicle part.
            ramp.onLoad();
            ramp.scheduledTick();
            ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
            require(ramp.escalator == mode && ramp.attached() && ramp.isOpen()
                    && !ramp.error && !ramp.vehicleFrozen,
                    "quarter-turn parked ramp remains extended and resumes world lifecycle: " + ramp.status);
            require(world.getBlockState(parkedRamp).getValue(BlockRampController.FACING)
                    == Rotation.CLOCKWISE_90.rotate(EnumFacing.SOUTH), "quarter-turn world controller points toward restored sources");
            // The parked journal must still hold both sources. recover(true) must then put back
            // each source's state and raw NBT at its world position.
            List<VehicleStructure.Cell> parkedOriginals = VehicleEscalators.originals(ramp);
            require(parkedOriginals.size() == originalTiles.size(), "parked journal retains every source");
            require(ramp.recover(true), "cleanup expanded escalator");
            for (VehicleStructure.Cell source : parkedOriginals)
                require(world.getBlockState(source.pos) == source.state && Objects.equals(
                        source.tileData(), world.getTileEntity(source.pos) == null ? null
                        : world.getTileEntity(source.pos).writeToNBT(new NBTTagCompound())),
                        "retraction after rotated parking restores complete source state/NBT");
            // Clears the fixture box and restores the player's flight state and position. These
            // steps are reached only when every check in the pass has succeeded.
            for (BlockPos p : BlockPos.getAllInBox(base.add(-1, -1, -1), base.add(5, 8, 6)))
                world.setBlockToAir(p);
            player.capabilities.isFlying = originallyFlying;
            player.setPosition(originalPosition.x, originalPosition.y, originalPosition.z);
            System.out.println("[evmevel][reprolab] vehicle-ramp PASS mode=" + mode
                    + " vanilla=" + vanilla + " filled=" + filled + " extended-geometry frozen-phase journal-NBT exact-rollback no-orphans rotated-surfaces cancelled-parking extended-parking survival-realstate-upper-protection manual-park-actor-driver");
        }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * The thrown IllegalStateException is caught by run's handler and wrapped again, so the
     * message appears as the cause of the final exception.
     */
    private static void require(boolean value, String message)
    {
        if (!value) throw new IllegalStateException("vehicle escalator: " + message);
    }
}

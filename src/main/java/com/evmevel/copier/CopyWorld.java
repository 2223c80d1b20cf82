/*
 * Places and removes snapshot structures by writing block states directly into chunk sections
 * rather than through world block setters, then swapping tile entities separately. prepare
 * validates a snapshot against its geometry and builds every tile up front, so install does not
 * have to create tiles while writing. install writes states, removes old tiles, installs the
 * prepared tiles or CopyFrozenTile placeholders, and regenerates light for each touched chunk.
 * freeze and publish turn a live tile into a CopyFrozenTile holding its saved data and back.
 * notify queues block updates per world, and tick drains them at world tick end within a time
 * budget.
 */
package com.evmevel.copier;

import com.evmevel.EvmeVel;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.vehicle.MovingBlockSupport;
import com.evmevel.vehicle.TransferNetworkCompat;
import com.evmevel.vehicle.VehicleArmCouplerFragmentReceipt;
import com.evmevel.vehicle.VehicleForeignCompat;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Clean exact-footprint copy installation without physical side effects. */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class CopyWorld {
    private CopyWorld() {}

    /**
     * Positions awaiting block updates, keyed by world identity; LinkedHashSet keeps first-queued
     * order and drops duplicates, and entries go when drained or on unload.
     */
    private static final Map<WorldServer, LinkedHashSet<BlockPos>> NOTIFICATIONS = new IdentityHashMap<>();

    public static boolean frozen(WorldServer world, BlockPos at) {
        return world.func_175625_s(at) instanceof CopyFrozenTile;
    }

    /**
     * Convenience overloads: a null coupler scope, the snapshot doubling as its own geometry, and
     * prepareCopy selecting the copy variant of support validation.
     */
    public static Map<BlockPos, TileEntity> prepare(WorldServer world, VehicleStructure snapshot,
            BlockPos origin) { return prepare(world, snapshot, origin, (VehicleWorld.CouplerScope) null); }

    static Map<BlockPos, TileEntity> prepareCopy(WorldServer world, VehicleStructure snapshot,
            BlockPos origin) {
        return prepare(world, snapshot, origin, snapshot, null, true);
    }

    public static Map<BlockPos, TileEntity> prepare(WorldServer world, VehicleStructure snapshot,
            BlockPos origin, VehicleWorld.CouplerScope scope) {
        return prepare(world, snapshot, origin, snapshot, scope);
    }

    public static Map<BlockPos, TileEntity> prepare(WorldServer world, VehicleStructure snapshot,
            BlockPos origin, VehicleStructure geometry, VehicleWorld.CouplerScope scope) {
        return prepare(world, snapshot, origin, geometry, scope, false);
    }

    /**
     * Order is projection check, support validation through a VehicleWorld view anchored at
     * origin, pair validation, then tile creation; nothing is written, so any throw leaves the
     * world as it was.
     */
    private static Map<BlockPos, TileEntity> prepare(WorldServer world, VehicleStructure snapshot,
            BlockPos origin, VehicleStructure geometry, VehicleWorld.CouplerScope scope,
            boolean copying) {
        VehicleArmCouplerFragmentReceipt.validateProjection(snapshot, geometry, scope);
        Map<BlockPos, TileEntity> result = new LinkedHashMap<>();
        VehicleWorld view = new VehicleWorld(world, geometry, scope);
        view.origin = origin;
        if (copying) MovingBlockSupport.validateCopy(geometry, view);
        else MovingBlockSupport.validate(geometry, view);
        VehicleArmCouplerFragmentReceipt.validatePairs(snapshot, geometry, view, scope);
        for (VehicleStructure.Cell cell : snapshot.cells) if (cell.hasTileData()) {
            // Cell tile data is stored relative, so shifting it by origin gives the absolute x/y/z
            // that PhysicalTileFactory compares with the target position.
            NBTTagCompound data = VehicleTileData.translated(cell.tileData(), origin);
            TileEntity tile = PhysicalTileFactory.create(world, cell.state, data);
            if (tile == null) throw new IllegalArgumentException("A copied block's data cannot be created");
            // Keys are absolute positions in snapshot cell order, and only cells with tile data
            // get an entry.
            result.put(origin.func_177971_a(cell.pos), tile);
        }
        return result;
    }

    public static void install(WorldServer world, VehicleStructure snapshot, BlockPos origin,
            Map<BlockPos, TileEntity> prepared) { install(world, snapshot, origin, prepared, false); }

    /** Writes block states straight into chunk sections, then installs the prepared tiles. */
    public static void install(WorldServer world, VehicleStructure snapshot, BlockPos origin,
            Map<BlockPos, TileEntity> prepared, boolean frozen) {
        for (VehicleStructure.Cell cell : snapshot.cells) {
            BlockPos at = origin.func_177971_a(cell.pos);
            // The check runs per cell inside the write loop, so a failure here leaves the earlier
            // cells already written.
            if (!world.func_175668_a(at, false)) throw new IllegalArgumentException("A copy target chunk unloaded");
            Chunk chunk = world.func_175726_f(at);
            ExtendedBlockStorage[] sections = chunk.func_76587_i();
            // Section index is y>>4 and local coordinates use &15: y=70 gives section 4 and local
            // y 6, and a missing section is created with base y 64.
            int section = at.func_177956_o() >> 4;
            if (sections[section] == Chunk.field_186036_a) sections[section] =
                    new ExtendedBlockStorage(section << 4, world.field_73011_w.func_191066_m());
            sections[section].func_177484_a(at.func_177958_n() & 15, at.func_177956_o() & 15,
                    at.func_177952_p() & 15, cell.state);
            chunk.func_76630_e();
        }
        // Old tiles are removed in a second pass after all states are written; in frozen mode each
        // one is also removed from the chunk's tile map and emptied.
        for (VehicleStructure.Cell cell : snapshot.cells) {
            BlockPos at = origin.func_177971_a(cell.pos);
            TileEntity old = world.func_175625_s(at);
            world.func_175713_t(at);
            if (frozen) {
                unmap(world, at, old);
                emptyDetached(old);
            }
        }
        // In frozen mode the prepared tile is not installed; a CopyFrozenTile holding the
        // snapshot's data, shifted to absolute coordinates, takes its place, and prepare still
        // acts as the validation step.
        for (Map.Entry<BlockPos, TileEntity> e : prepared.entrySet()) {
            TileEntity tile = frozen ? new CopyFrozenTile(VehicleTileData.translated(
                    snapshot.at(e.getKey().func_177973_b(origin)).tileData(), origin)) : e.getValue();
            tile.func_145834_a(world);
            tile.func_145829_t();
            world.func_175690_a(e.getKey(), tile);
            tile.func_70296_d();
            // Throws if the world does not hold this exact instance afterwards, for example when
            // the block rejected the tile.
            if (world.func_175625_s(e.getKey()) != tile)
                throw new IllegalStateException("A copied tile could not be installed");
        }
        rebuildColumns(world, snapshot, origin);
    }

    /**
     * Removes the mapping only while it still points to this exact instance, so a different tile
     * already stored at that position stays.
     */
    private static void unmap(WorldServer world, BlockPos at, TileEntity old) {
        if (old == null) return;
        Map<BlockPos, TileEntity> tiles = world.func_175726_f(at).func_177434_r();
        if (tiles.get(at) == old) tiles.remove(at);
    }

    /**
     * Placeholders are left alone; any other discarded tile has its foreign inventory, own
     * inventory and rack modules emptied and its world reference cleared, so it keeps no contents.
     */
    private static void emptyDetached(TileEntity tile) {
        if (tile == null || tile instanceof CopyFrozenTile) return;
        VehicleForeignCompat.clearDetachedInventory(tile);
        tile.func_145834_a(null);
        if (tile instanceof IInventory) ((IInventory) tile).func_174888_l();
        if (tile instanceof TileEntityModuleRack)
            ((TileEntityModuleRack) tile).drainModules();
    }

    /**
     * The full save is taken before removal and becomes the placeholder's data; a missing tile or
     * an existing placeholder makes this a no-op.
     */
    public static void freeze(WorldServer world, BlockPos at) {
        TileEntity tile = world.func_175625_s(at);
        if (tile == null || tile instanceof CopyFrozenTile) return;
        NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
        world.func_175713_t(at);
        unmap(world, at, tile);
        emptyDetached(tile);
        CopyFrozenTile proxy = new CopyFrozenTile(data);
        proxy.func_145834_a(world);
        world.func_175690_a(at, proxy);
    }

    /**
     * Tiles that TransferNetworkCompat marks use the caller's preimage instead of a fresh save; it
     * must name the tile's registered id and its exact x/y/z, and unmarked tiles fall back to
     * plain freeze.
     */
    public static void freeze(WorldServer world, BlockPos at,
            NBTTagCompound preimage) {
        TileEntity tile = world.func_175625_s(at);
        if (tile == null || tile instanceof CopyFrozenTile) return;
        if (!TransferNetworkCompat.retainFrozenPreimage(tile)) {
            freeze(world, at);
            return;
        }
        ResourceLocation id = TileEntity.func_190559_a(tile.getClass());
        if (preimage == null || id == null || !id.toString().equals(preimage.func_74779_i("id"))
                || preimage.func_74762_e("x") != at.func_177958_n()
                || preimage.func_74762_e("y") != at.func_177956_o()
                || preimage.func_74762_e("z") != at.func_177952_p())
            throw new IllegalArgumentException("Foreign transfer preimage identity changed");
        world.func_175713_t(at);
        unmap(world, at, tile);
        emptyDetached(tile);
        CopyFrozenTile proxy = new CopyFrozenTile(preimage);
        proxy.func_145834_a(world);
        world.func_175690_a(at, proxy);
    }

    /** Restores a frozen destination tile as a normal physical tile without physical side effects. */
    public static void publish(WorldServer world, BlockPos at) {
        // Rebuilds the tile from the placeholder's saved data and the block state now at the
        // position; positions without a placeholder are untouched.
        TileEntity raw = world.func_175625_s(at);
        if (!(raw instanceof CopyFrozenTile)) return;
        TileEntity tile = PhysicalTileFactory.create(world,
                world.func_180495_p(at), ((CopyFrozenTile) raw).saved());
        if (tile == null) throw new IllegalStateException("Frozen copy data cannot be published");
        world.func_175713_t(at);
        tile.func_145834_a(world);
        tile.func_145829_t();
        world.func_175690_a(at, tile);
        tile.func_70296_d();
    }

    /** Sets every cell of the structure to air and removes its tiles. */
    public static void clear(WorldServer world, VehicleStructure snapshot, BlockPos origin) {
        for (VehicleStructure.Cell cell : snapshot.cells) {
            BlockPos at = origin.func_177971_a(cell.pos);
            Chunk chunk = world.func_175726_f(at);
            ExtendedBlockStorage section = chunk.func_76587_i()[at.func_177956_o() >> 4];
            if (section != Chunk.field_186036_a)
                section.func_177484_a(at.func_177958_n() & 15, at.func_177956_o() & 15,
                        at.func_177952_p() & 15, Blocks.field_150350_a.func_176223_P());
            chunk.func_76630_e();
        }
        // Tiles are removed only after every state is air; the foreign detached inventory of the
        // old tile, which may be null, is cleared.
        for (VehicleStructure.Cell cell : snapshot.cells) {
            TileEntity old = world.func_175625_s(origin.func_177971_a(cell.pos));
            world.func_175713_t(origin.func_177971_a(cell.pos));
            VehicleForeignCompat.clearDetachedInventory(old);
        }
        rebuildColumns(world, snapshot, origin);
    }

    private static void rebuildColumns(WorldServer world, VehicleStructure snapshot,
            BlockPos origin) {
        // Collecting chunks into a set regenerates each touched column once, however many cells
        // share it.
        Set<Chunk> chunks = new LinkedHashSet<>();
        for (VehicleStructure.Cell cell : snapshot.cells)
            chunks.add(world.func_175726_f(origin.func_177971_a(cell.pos)));
        for (Chunk chunk : chunks) {
            // Sections were edited directly, so regenerate the column's sky light map.
            chunk.func_76603_b();
            chunk.func_76630_e();
        }
    }

    /**
     * Each cell must be loaded and be either empty with no tile, or hold exactly the cell state
     * with tile data equal to the cell's after shifting back to relative coordinates.
     */
    public static boolean clearOrMatches(WorldServer world, VehicleStructure snapshot,
            BlockPos origin, boolean internal) {
        for (VehicleStructure.Cell cell : snapshot.cells) {
            BlockPos at = origin.func_177971_a(cell.pos);
            if (!world.func_175668_a(at, false)) return false;
            IBlockState state = world.func_180495_p(at);
            if (world.func_175623_d(at)) {
                if (world.func_175625_s(at) != null) return false;
            } else {
                if (state != cell.state) return false;
                TileEntity tile = world.func_175625_s(at);
                if (cell.hasTileData()) {
                    // With internal set, a missing tile is accepted where data is expected; an
                    // existing tile must still match, and a cell without data must have no tile.
                    if (!(tile == null && internal) && (tile == null ||
                            !VehicleTileData.translated(tile.func_189515_b(new NBTTagCompound()),
                            BlockPos.field_177992_a.func_177973_b(origin)).equals(cell.tileData())))
                        return false;
                } else if (tile != null) return false;
            }
        }
        return true;
    }

    /** True only when every planned destination/material cell is genuinely clean. */
    public static boolean empty(WorldServer world, VehicleStructure snapshot, BlockPos origin) {
        for (VehicleStructure.Cell cell : snapshot.cells) {
            BlockPos at = origin.func_177971_a(cell.pos);
            if (!world.func_175668_a(at, false) || !world.func_175623_d(at) ||
                    world.func_175625_s(at) != null) return false;
        }
        return true;
    }

    /**
     * Only queues positions; the block updates run later in tick, so callers can finish all writes
     * first.
     */
    public static void notify(WorldServer world, VehicleStructure snapshot, BlockPos origin) {
        LinkedHashSet<BlockPos> pending = NOTIFICATIONS.computeIfAbsent(world,
                w -> new LinkedHashSet<>());
        for (VehicleStructure.Cell cell : snapshot.cells)
            pending.add(origin.func_177971_a(cell.pos).func_185334_h());
    }

    @SubscribeEvent
    public static void tick(TickEvent.WorldTickEvent event) {
        // Runs only at the end phase and only for server worlds, since the queue is keyed by
        // WorldServer.
        if (event.phase != TickEvent.Phase.END || !(event.world instanceof WorldServer)) return;
        WorldServer world = (WorldServer) event.world;
        LinkedHashSet<BlockPos> pending = NOTIFICATIONS.get(world);
        if (pending == null) return;
        // The budget is 2,000,000 ns, that is 2 ms; at least one position is handled before the
        // deadline is checked, and positions that fail the load check are dropped, not requeued.
        long deadline = System.nanoTime() + 2_000_000L;
        while (!pending.isEmpty()) {
            Iterator<BlockPos> it = pending.iterator();
            BlockPos at = it.next();
            it.remove();
            if (world.func_175668_a(at, false)) try {
                world.func_175664_x(at);
                IBlockState state = world.func_180495_p(at);
                world.func_184138_a(at, Blocks.field_150350_a.func_176223_P(), state, 3);
                world.func_175685_c(at, state.func_177230_c(), false);
            } catch (RuntimeException failure) {
                EvmeVel.logger.error(
                        "Copy/coupling block notification failed at {}", at, failure);
            }
            if (System.nanoTime() >= deadline) break;
        }
        // The world's entry is dropped only when fully drained; leftovers wait for the next tick.
        if (pending.isEmpty()) NOTIFICATIONS.remove(world);
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        NOTIFICATIONS.remove(event.getWorld());
    }
}

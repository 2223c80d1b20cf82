/*
 * Captures a gear controller's arm sections as block states with tile data, stores them in NBT and
 * later places them back in the world. capture checks each live cell with canStore and turns it
 * into a position relative to the controller. The constructor also keeps a copy shifted to the
 * minimum corner, and write stores that copy together with the corner as Offset. read reverses
 * this and rejects any cell that is not a plain extender section. Restoring takes two steps:
 * prepare checks every target and builds tile entities without touching the world, then install
 * places them, and restoreEmpty wraps both steps in an arm transaction.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.GearMotion;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.world.ProtectionProbe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Arm sections stored by a controller, kept relative to the controller and serialized normalized to
 * their minimum corner.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class ArmStoredSections {
    /**
     * Cells relative to the controller, unmodifiable and in input order; retained returns these
     * after read has rebuilt them.
     */
    final List<VehicleStructure.Cell> cells;
    /**
     * Lookup by relative position; when two cells share a position the later one wins, and
     * detachedTag rejects such duplicates before construction.
     */
    private final Map<BlockPos, VehicleStructure.Cell> byPosition = new HashMap<>();
    private final VehicleStructure normalized;
    private final BlockPos offset;

    /**
     * An empty list leaves each axis minimum at Integer.MAX_VALUE. Example: cells at (2,5,-1) and
     * (4,3,0) give an offset of (2,3,-1), so the normalized copy holds them at (0,2,0) and
     * (2,0,1).
     */
    private ArmStoredSections(List<VehicleStructure.Cell> relative) {
        int minX = Integer.MAX_VALUE, minY = minX, minZ = minX;
        for (VehicleStructure.Cell cell : relative) {
            minX = Math.min(minX, cell.pos.func_177958_n()); minY = Math.min(minY, cell.pos.func_177956_o());
            minZ = Math.min(minZ, cell.pos.func_177952_p());
        }
        this.offset = new BlockPos(minX, minY, minZ);
        this.cells = Collections.unmodifiableList(new ArrayList<>(relative));
        List<VehicleStructure.Cell> compact = new ArrayList<>();
        for (VehicleStructure.Cell cell : cells) {
            byPosition.put(cell.pos, cell);
            // Tile data is translated by the negated offset, so its stored coordinates match the
            // normalized cell position.
            compact.add(new VehicleStructure.Cell(cell.pos.func_177973_b(offset), cell.state,
                    VehicleTileData.translated(cell.tileData(), BlockPos.field_177992_a.func_177973_b(offset))));
        }
        this.normalized = VehicleStructure.display(compact);
    }
    /**
     * Returns null when no stored cell sits at the given controller-relative position.
     */
    VehicleStructure.Cell at(BlockPos relative) { return byPosition.get(relative); }
    NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        // Offset holds the minimum corner as one long; read adds it back to each normalized cell.
        tag.func_74772_a("Offset", offset.func_177986_g());
        tag.func_74782_a("Blocks", normalized.write());
        return tag;
    }

    /**
     * A position qualifies only while the arm is in extend mode at progress 0 and is not a landing
     * assembly. The position must be one of the arm's members but not one of its column cells. The
     * block there must be the arm's own block, holding a gear tile whose loaded controller is this
     * arm and which has no retained payload.
     */
    static boolean canStore(GearTileEntity arm, BlockPos at) {
        if (arm.mode() != GearMotion.Mode.EXTEND || arm.isLandingAssembly() || arm.progress() != 0.0
                || !arm.members().contains(at)) return false;
        for (BlockPos column : arm.columns())
            if (arm.func_174877_v().func_177971_a(column).equals(at)) return false;
        World world = arm.func_145831_w();
        TileEntity raw = world.func_175625_s(at);
        return world.func_180495_p(at).func_177230_c() == arm.func_145838_q()
                && raw instanceof GearTileEntity && ((GearTileEntity) raw).loadedController() == arm
                && !((GearTileEntity) raw).hasRetainedPayload();
    }
    /**
     * Every position is rechecked with canStore, and a single failure aborts the whole capture
     * with an exception; an empty collection returns null rather than an empty snapshot. Tile data
     * is read from the live tile and translated by the negated controller position, matching the
     * relative cell positions.
     */
    static ArmStoredSections capture(GearTileEntity arm, Collection<BlockPos> positions) {
        List<VehicleStructure.Cell> cells = new ArrayList<>(); World world = arm.func_145831_w();
        for (BlockPos at : positions) {
            if (!canStore(arm, at)) throw new IllegalArgumentException("Arm section changed before endpoint restoration");
            cells.add(new VehicleStructure.Cell(at.func_177973_b(arm.func_174877_v()), world.func_180495_p(at),
                    VehicleTileData.translated(world.func_175625_s(at).func_189515_b(new NBTTagCompound()),
                            BlockPos.field_177992_a.func_177973_b(arm.func_174877_v()))));
        }
        return cells.isEmpty() ? null : new ArmStoredSections(cells);
    }
    /**
     * Accepts 1 to 512 cells with distinct positions and writes them without the per-cell checks
     * that read applies.
     */
    static NBTTagCompound detachedTag(List<VehicleStructure.Cell> relative) {
        if (relative.isEmpty() || relative.size() > 512)
            throw new IllegalArgumentException("Invalid stored arm sections");
        Set<BlockPos> positions = new HashSet<>();
        for (VehicleStructure.Cell cell : relative)
            if (!positions.add(cell.pos)) throw new IllegalArgumentException("Duplicate stored arm section");
        return new ArmStoredSections(relative).write();
    }
    /** Normalizes detached sections by writing them and reading them back through validation. */
    public static NBTTagCompound retain(List<VehicleStructure.Cell> relative) {
        // A section list that fails read's checks throws here instead of being returned.
        return read(new ArmStoredSections(relative).write()).write();
    }
    /**
     * Returns controller-relative cells, rebuilt from the tag and validated by read.
     */
    public static List<VehicleStructure.Cell> retained(NBTTagCompound tag) { return read(tag).cells; }

    /**
     * Rebuilds controller-relative cells by adding Offset back to each normalized position and its
     * tile data, then validates the cell count and every cell.
     */
    static ArmStoredSections read(NBTTagCompound tag) {
        VehicleStructure normalized = VehicleStructure.readDisplay(tag.func_74775_l("Blocks"));
        BlockPos offset = BlockPos.func_177969_a(tag.func_74763_f("Offset"));
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (VehicleStructure.Cell cell : normalized.cells)
            cells.add(new VehicleStructure.Cell(offset.func_177971_a(cell.pos), cell.state,
                    VehicleTileData.translated(cell.tileData(), offset)));
        if (cells.isEmpty() || cells.size() > 512)
            throw new IllegalArgumentException("Invalid stored arm sections");
        ArmStoredSections stored = new ArmStoredSections(cells);
        if (stored.cells.isEmpty() || stored.cells.size() > 512)
            throw new IllegalArgumentException("Invalid stored arm sections");
        // Each cell must be an extender gear block whose tile data builds a GearTileEntity. It
        // must not sit on the controller's own position and must lie within 80 blocks of it on
        // every axis. It must not be flagged GearController, and it must carry a GearOwnerOffset
        // of the checked tag type that points from the cell back to the controller. It must hold
        // no nested stored sections, payload or parking hold. Any violation rejects the whole tag.
        for (VehicleStructure.Cell cell : stored.cells) {
            if (!(cell.state.func_177230_c() instanceof GearBlock)
                    || ((GearBlock) cell.state.func_177230_c()).kind() != GearBlock.Kind.EXTENDER
                    || !cell.hasTileData()
                    || !(TileEntity.func_190200_a(null, cell.tileData()) instanceof GearTileEntity)
                    || cell.pos.equals(BlockPos.field_177992_a)
                    || Math.abs((long) cell.pos.func_177958_n()) > 80 || Math.abs((long) cell.pos.func_177956_o()) > 80
                    || Math.abs((long) cell.pos.func_177952_p()) > 80
                    || cell.tileData().func_74767_n("GearController")
                    || !cell.tileData().func_150297_b("GearOwnerOffset", 4)
                    || !BlockPos.func_177969_a(cell.tileData().func_74763_f("GearOwnerOffset"))
                        .equals(BlockPos.field_177992_a.func_177973_b(cell.pos))
                    || cell.tileData().func_74764_b("ArmStoredSections") || cell.tileData().func_74764_b("ArmPayload")
                    || cell.tileData().func_74764_b("GearParkingHold"))
                throw new IllegalArgumentException("Invalid stored arm section");
        }
        return stored;
    }

    /**
     * World positions of the stored cells, found by adding the arm's position to each relative
     * one; empty when nothing is stored.
     */
    static Set<BlockPos> positions(GearTileEntity arm) {
        Set<BlockPos> result = new HashSet<>();
        if (arm.storedSections != null)
            for (VehicleStructure.Cell cell : arm.storedSections.cells)
                result.add(arm.func_174877_v().func_177971_a(cell.pos));
        return result;
    }

    /** Checks permission for every stored section and builds its tile entity without touching the world. */
    static Map<BlockPos, TileEntity> prepare(GearTileEntity arm, Set<BlockPos> removing) {
        Map<BlockPos, TileEntity> result = new LinkedHashMap<>();
        if (arm.storedSections == null) return result;
        World world = arm.func_145831_w();
        for (VehicleStructure.Cell cell : arm.storedSections.cells) {
            BlockPos at = arm.func_174877_v().func_177971_a(cell.pos);
            // A target must be loaded and either pass the world's func_175623_d check or be listed
            // in removing; otherwise preparation fails before any tile is built.
            if (!GearAssembly.loaded(world, at) || (!world.func_175623_d(at) && !removing.contains(at)))
                throw new IllegalArgumentException("Clear the arm section's construction cell before extending");
            VehicleService.permission(WorldActionAuthorization.actor(arm), at);
            // Tile data is shifted by the arm's position into world coordinates; the tile is built
            // with a null world and only gets one in install.
            TileEntity tile = TileEntity.func_190200_a(null,
                    VehicleTileData.translated(cell.tileData(), arm.func_174877_v()));
            if (!(tile instanceof GearTileEntity))
                throw new IllegalArgumentException("Cannot restore stored arm section");
            // The LinkedHashMap keeps cell order, and install looks tiles up by these world
            // positions, so it needs a map built by prepare from the same stored sections.
            result.put(at, tile);
        }
        return result;
    }

    /** Places the stored blocks and installs their prepared tile entities. */
    static void install(GearTileEntity arm, ArmStoredSections stored, Map<BlockPos, TileEntity> prepared) {
        World world = arm.func_145831_w();
        if (stored == null) return;
        for (VehicleStructure.Cell cell : stored.cells) {
            BlockPos at = arm.func_174877_v().func_177971_a(cell.pos);
            // Any tile at the target is removed before placement and again after it, so the
            // prepared tile replaces whatever placement left there.
            world.func_175713_t(at);
            // A failed placement is tolerated only when the world already holds exactly the stored
            // state.
            if (!world.func_180501_a(at, cell.state, 2) && world.func_180495_p(at) != cell.state)
                throw new IllegalArgumentException("Cannot restore arm section");
            TileEntity tile = prepared.get(at);
            world.func_175713_t(at);
            tile.func_145834_a(world); tile.func_145829_t(); world.func_175690_a(at, tile);
            // Reading the tile back confirms that the world kept the prepared instance rather than
            // another one.
            if (world.func_175625_s(at) != tile) throw new IllegalArgumentException("Cannot install arm section data");
            tile.func_70296_d();
        }
    }

    /** Restores all stored sections within an arm transaction; false while the payload journal is pending. */
    static boolean restoreEmpty(GearTileEntity arm) {
        // Only this early exit returns true; a restore that completes or is deferred returns
        // false.
        if (arm.storedSections == null) return true;
        try (ArmTransactions.Scope ignored = ArmTransactions.authorizing(arm)) {
            // Preparation runs before readiness is checked, so a blocked cell or a rejected
            // permission throws before install can run.
            Map<BlockPos, TileEntity> prepared = prepare(arm, Collections.emptySet());
            if (!ArmTransactions.ready(arm, "restore-sections", positions(arm))) {
                // storedSections is left intact, so the same sections remain available to a later
                // call.
                arm.awaitPayloadJournal();
                return false;
            }
            // storedSections is cleared only after every cell is installed; an exception part way
            // through leaves it set and reaches the catch below.
            install(arm, arm.storedSections, prepared); arm.storedSections = null; arm.func_70296_d();
            ArmTransactions.applied(arm); return false;
        } catch (RuntimeException | LinkageError error) { ArmTransactions.failed(arm); throw error; }
    }

    /**
     * Reads and validates the tag, turns each controller-relative cell about the vertical axis by
     * one quarter turn per step, and writes a fresh snapshot.
     */
    static NBTTagCompound rotate(NBTTagCompound tag, int turns, World parent) {
        ArmStoredSections before = read(tag); List<VehicleStructure.Cell> cells = new ArrayList<>();
        // floorMod keeps negative turns in range: turns -1 gives 3 steps and Rotation.values()[3],
        // the same as turns 3.
        Rotation rotation = Rotation.values()[Math.floorMod(turns, 4)];
        for (VehicleStructure.Cell cell : before.cells) {
            BlockPos at = cell.pos;
            for (int i = 0; i < Math.floorMod(turns, 4); i++)
                at = new BlockPos(-at.func_177952_p(), at.func_177956_o(), at.func_177958_n());
            // The tile data's stored x, y and z are overwritten with the rotated relative
            // position, so they match the cell.
            NBTTagCompound data = cell.tileData(); GearData.rotate(data, turns, parent);
            data.func_74768_a("x", at.func_177958_n()); data.func_74768_a("y", at.func_177956_o());
            data.func_74768_a("z", at.func_177952_p());
            cells.add(new VehicleStructure.Cell(at, cell.state.func_185907_a(rotation), data));
        }
        return new ArmStoredSections(cells).write();
    }

    /**
     * Cancels breaking of any gear tile whose loaded controller still holds stored sections and
     * tells the breaking player why; nothing is checked while ProtectionProbe is active.
     */
    @SubscribeEvent public static void breaking(BlockEvent.BreakEvent event) {
        if (ProtectionProbe.active()) return;
        TileEntity raw = event.getWorld().func_175625_s(event.getPos());
        if (!(raw instanceof GearTileEntity)) return;
        GearTileEntity root = ((GearTileEntity) raw).loadedController();
        if (root != null && root.hasStoredSections()) {
            event.setCanceled(true);
            event.getPlayer().func_146105_b(
                    new TextComponentString("Extend the arms before removing arm sections"), true);
        }
    }
}

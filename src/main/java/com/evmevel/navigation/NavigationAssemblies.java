/*
 * Groups adjacent reader blocks of one kind into an assembly and pushes a layout, a chip owner and
 * module roles onto every member tile. around queues the changed position and its neighbours per
 * world in PENDING and asks DeferredTileLoad for a later flush. flush drains that set and rebuilds
 * each component once, skipping positions that an earlier rebuild in the same pass already
 * covered. rebuildComponent scans the connected plane and builds a NavigationLayout. It calls
 * moveReaderTo from the highest-priority tile onto the layout's owner, picks one neighbour emitter
 * and one module store, and finally reapplies the owner's display settings. A failed layout resets
 * every found tile to an unassembled state.
 */
package com.evmevel.navigation;

import com.evmevel.blocks.BlockNavigationTable;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.LoadedPlaneConnections;
import com.evmevel.blocks.PanelPlane;
import com.evmevel.blocks.TokenSlotInteractions;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityNavigationTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Server-side derivation of complete assemblies from loaded readers. */
public final class NavigationAssemblies {
    /**
     * Positions waiting for a flush, keyed by world. WeakHashMap keys let a world's entry go once
     * that world is no longer referenced elsewhere. LinkedHashSet values collapse repeats and keep
     * scheduling order.
     */
    private static final Map<World, Set<BlockPos>> PENDING = new WeakHashMap<World, Set<BlockPos>>();

    private NavigationAssemblies() {
    }

    /** Defer one rebuild until all neighbouring reader tile callbacks exist. */
    public static void around(World world, BlockPos center) {
        // Does nothing for a null world or when field_72995_K is set.
        if (world == null || world.field_72995_K) return;
        schedule(world, center);
        // Neighbours reached through the faces in EnumFacing.field_176754_o are queued too, so
        // assemblies beside the changed block are re-evaluated.
        for (EnumFacing face : EnumFacing.field_176754_o) {
            schedule(world, center.func_177972_a(face));
        }
    }

    private static void schedule(World world, BlockPos position) {
        // Positions for which func_175667_e is false are never queued.
        if (!world.func_175667_e(position)) {
            return;
        }
        TileEntity entity = world.func_175625_s(position);
        if (entity instanceof TileEntityNavigationTable) {
            // Only positions holding a TileEntityNavigationTable are queued, and the per-world set
            // is created on first use. Every queued tile registers its own flush callback, so one
            // batch can trigger several flushes.
            PENDING.computeIfAbsent(world, queued -> new LinkedHashSet<BlockPos>())
                    .add(position.func_185334_h());
            DeferredTileLoad.schedule(entity, () -> flush(world));
        }
    }

    private static void flush(World world) {
        // Removing the set first means later callbacks for the same batch find null and return.
        // Positions scheduled during these rebuilds start a fresh set.
        Set<BlockPos> positions = PENDING.remove(world);
        if (positions == null) {
            return;
        }
        Set<BlockPos> handled = new HashSet<BlockPos>();
        for (BlockPos position : positions) {
            if (handled.contains(position)) {
                continue;
            }
            // rebuildComponent returns every scanned member, so other queued positions in the same
            // assembly are skipped. For example, queued A, B and C, where A and C share an
            // assembly, cause two rebuilds rather than three.
            handled.addAll(rebuildComponent(world, position));
        }
    }

    /** Rebuild the complete reader assembly containing the supplied position. */
    public static void rebuild(World world, BlockPos changed) {
        // Runs at once without deferral, and the returned member set is discarded.
        rebuildComponent(world, changed);
    }

    /**
     * Scores which tile's reader state should survive: 1000000 when func_191420_l is false, plus
     * 1024 per cell of the recorded width times depth, 512 if formed, 768 if navigation is
     * explicit, and 256 if any setting differs from the defaults tested. Example: a formed,
     * configured 2x3 tile with func_191420_l false scores 1000000 + 6144 + 512 + 256 = 1006912.
     */
    private static int readerPriority(TileEntityNavigationTable tile) {
        NavigationScreenSettings settings = tile.screenSettings();
        boolean configured = settings.texture != -1 || !settings.animated
                || settings.speed != 1 || settings.redstone || settings.security
                || !tile.any || tile.behavior != 0 || !tile.getRedstoneChannels().isEmpty();
        return (tile.func_191420_l() ? 0 : 1000000)
                + tile.assemblyWidth() * tile.assemblyDepth() * 1024
                + (tile.formed() ? 512 : 0)
                + (configured ? 256 : 0)
                + (tile.navigationExplicit() ? 768 : 0);
    }

    private static Set<BlockPos> rebuildComponent(World world, BlockPos changed) {
        // Returns an empty set when field_72995_K is set, func_175667_e fails, or the block is not
        // a BlockNavigationTable, so flush marks nothing as handled.
        if (world.field_72995_K || !world.func_175667_e(changed)) return Collections.emptySet();
        IBlockState seed = world.func_180495_p(changed);
        if (!(seed.func_177230_c() instanceof BlockNavigationTable)) return Collections.emptySet();
        BlockNavigationTable block = (BlockNavigationTable) seed.func_177230_c();
        EnumFacing facing = seed.func_177229_b(BlockVandorDirectional.FACING);
        // Collects connected positions in the UP plane that pass func_175667_e and hold the same
        // block. FLAT accepts any facing; other kinds also need the seed's FACING and the same
        // PanelPlane.axis.
        LoadedPlaneConnections.Scan scan = LoadedPlaneConnections.scan(changed,
                PanelPlane.of(EnumFacing.UP), world::func_175667_e, neighbour -> {
                    IBlockState state = world.func_180495_p(neighbour);
                    return state.func_177230_c() == block
                            && (block.kind == NavigationLayout.Kind.FLAT
                                    || state.func_177229_b(BlockVandorDirectional.FACING) == facing
                                            && PanelPlane.axis(neighbour, facing)
                                                    == PanelPlane.axis(changed, facing));
                }, 257);

        // Every member becomes a Cell with a Facing taken by enum name. Only members that actually
        // hold a TileEntityNavigationTable enter tiles, so tiles can be shorter than cells.
        List<NavigationLayout.Cell> cells = new ArrayList<NavigationLayout.Cell>();
        Map<NavigationLayout.Cell, NavigationLayout.Facing> facings = new LinkedHashMap<NavigationLayout.Cell, NavigationLayout.Facing>();
        List<TileEntityNavigationTable> tiles = new ArrayList<TileEntityNavigationTable>();
        for (BlockPos position : scan.members) {
            NavigationLayout.Cell cell = new NavigationLayout.Cell(
                    position.func_177958_n(), position.func_177956_o(), position.func_177952_p());
            cells.add(cell);
            facings.put(cell, NavigationLayout.Facing.valueOf(world.func_180495_p(position)
                    .func_177229_b(BlockVandorDirectional.FACING).name()));
            TileEntity tile = world.func_175625_s(position);
            if (tile instanceof TileEntityNavigationTable) tiles.add((TileEntityNavigationTable) tile);
        }

        NavigationLayout.Layout layout = null;
        try {
            // Completeness needs a finished scan and a tile for every cell; for example, 4 cells
            // with 3 tiles passes false. FLAT builds from per-cell facings, and the other kinds
            // use the seed's single facing.
            boolean completeAssembly = scan.complete && tiles.size() == cells.size();
            layout = block.kind == NavigationLayout.Kind.FLAT
                    ? NavigationLayout.mixedFlat(facings, completeAssembly)
                    : NavigationLayout.build(block.kind, NavigationLayout.Facing.valueOf(facing.name()),
                            cells, completeAssembly);
        } catch (IllegalArgumentException invalid) {
            // An invalid layout leaves the readers unassembled below.
        }

        // Without a layout, each tile gets connections 0, owns itself and is its own module store.
        // Modules are ejected only when the scan was complete.
        if (layout == null) {
            for (TileEntityNavigationTable tile : tiles) {
                tile.layout(0, tile.func_174877_v(), false);
                tile.moduleRole(tile.func_174877_v(), false, tile.displayFacing());
                if (scan.complete) {
                    tile.ejectModule();
                }
            }
            return scan.members;
        }

        BlockPos owner = new BlockPos(layout.chipOwner.x, layout.chipOwner.y, layout.chipOwner.z);
        TileEntityNavigationTable ownerTile = (TileEntityNavigationTable) world.func_175625_s(owner);
        TileEntityNavigationTable persistentSource = ownerTile;
        // Starts from the owner and keeps the highest readerPriority. A tie keeps the earlier
        // choice, so the owner wins ties and moveReaderTo runs only when another tile strictly
        // outscores it.
        for (TileEntityNavigationTable tile : tiles) {
            int candidate = readerPriority(tile);
            int current = readerPriority(persistentSource);
            if (candidate > current) persistentSource = tile;
        }
        if (persistentSource != ownerTile) {
            persistentSource.moveReaderTo(ownerTile);
        }
        // Every tile receives its cell's connection value plus the shared owner, origin, width,
        // depth and facing. The lookup expects layout.tiles to hold each tile's cell.
        for (TileEntityNavigationTable tile : tiles) {
            NavigationLayout.Tile assignment = layout.tiles.get(new NavigationLayout.Cell(
                    tile.func_174877_v().func_177958_n(), tile.func_174877_v().func_177956_o(),
                    tile.func_174877_v().func_177952_p()));
            tile.layout(assignment.connections, owner, true,
                    new BlockPos(layout.originCell.x, layout.originCell.y, layout.originCell.z),
                    layout.width, layout.depth, EnumFacing.valueOf(layout.facing.name()));
        }

        // Orders tiles by func_177951_i against the owner, breaking ties by func_177986_g, so the
        // picks below follow a fixed order.
        List<TileEntityNavigationTable> ordered = new ArrayList<TileEntityNavigationTable>(tiles);
        ordered.sort(Comparator.comparingDouble((TileEntityNavigationTable tile) ->
                tile.func_174877_v().func_177951_i(owner))
                        .thenComparingLong(tile -> tile.func_174877_v().func_177986_g()));
        TileEntityNavigationTable neighbourEmitter = null;
        TileEntityNavigationTable storage = null;
        // With several tiles, the first non-owner in that order becomes the emitter. The first
        // tile holding a module becomes storage, and every later module is ejected, leaving at
        // most one. If no tile holds a module, the emitter becomes storage.
        if (tiles.size() > 1) {
            for (TileEntityNavigationTable tile : ordered) {
                if (tile == ownerTile) continue;
                neighbourEmitter = tile;
                break;
            }
            for (TileEntityNavigationTable tile : ordered) {
                if (tile.storedModule().func_190926_b()) continue;
                if (storage == null) {
                    storage = tile;
                } else {
                    tile.ejectModule();
                }
            }
            if (storage == null) {
                storage = neighbourEmitter;
            }
        } else {
            // A single tile ejects its module, and with no emitter or storage it becomes its own
            // module store.
            for (TileEntityNavigationTable tile : tiles) tile.ejectModule();
        }

        // Defaults to the layout's facing. If the emitter's FACING points into another member, the
        // first field_176754_o face leading outside is used instead; if none leads outside, the
        // default stays.
        EnumFacing emitterFace = EnumFacing.valueOf(layout.facing.name());
        if (neighbourEmitter != null) {
            EnumFacing chipFace = world.func_180495_p(neighbourEmitter.func_174877_v())
                    .func_177229_b(BlockVandorDirectional.FACING);
            if (scan.members.contains(neighbourEmitter.func_174877_v().func_177972_a(chipFace))) {
                for (EnumFacing candidate : EnumFacing.field_176754_o) {
                    if (!scan.members.contains(neighbourEmitter.func_174877_v().func_177972_a(candidate))) {
                        emitterFace = candidate;
                        break;
                    }
                }
            } else {
                emitterFace = chipFace;
            }
        }
        // All tiles share one storage position, and only the emitter is flagged.
        for (TileEntityNavigationTable tile : tiles) {
            tile.moduleRole(storage == null ? tile.func_174877_v() : storage.func_174877_v(),
                    tile == neighbourEmitter, emitterFace);
        }

        // TokenSlotInteractions.drop runs at each non-owner tile where func_191420_l is false and
        // returning is false.
        for (TileEntityNavigationTable tile : tiles) {
            if (tile != ownerTile && !tile.func_191420_l() && !tile.returning()) {
                TokenSlotInteractions.drop(world, tile.func_174877_v());
            }
        }
        if (ownerTile.navigationExplicit()) {
            ownerTile.navigationExplicitSelection();
        }
        // Passes the owner's own current settings back through configureDisplay after the layout
        // and roles have changed.
        ownerTile.configureDisplay(ownerTile.screenSettings(), ownerTile.any, ownerTile.allowed,
                ownerTile.behavior, ownerTile.getRedstoneChannels());
        return scan.members;
    }
}

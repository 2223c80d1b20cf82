/*
 * Wraps the platform-independent SurfaceLayout around Minecraft block positions. The constructor
 * converts each BlockPos to a SurfaceLayout.Cell, lets SurfaceLayout order them, and converts them
 * back, so cells follows that order and root is its first entry. connected adapts level queries to
 * SurfaceDiscovery.Access to collect the surface blocks reachable from a seed. save and read
 * round-trip the normal and the cell list through NBT. read rejects any tag outside a fixed
 * schema, and any cell more than 64 blocks from the controller on any axis.
 */
package com.evmevel.neoforge.surface;

import com.evmevel.persistence.LegacyBlockPosition;
import com.evmevel.surface.core.SurfaceDiscovery;
import com.evmevel.surface.core.SurfaceLayout;
import com.evmevel.turntable.TurntableGeometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeSurfaceLayout {
    public final SurfaceLayout geometry;
    public final List<BlockPos> cells;
    public final BlockPos root;
    public final Direction normal;

    public NativeSurfaceLayout(Collection<BlockPos> cells, Direction normal, boolean rectangle) {
        this.normal = normal;
        var points = new ArrayList<SurfaceLayout.Cell>();
        for (var cell : cells) {
            points.add(point(cell));
        }
        // SurfaceLayout decides the order of geometry.cells, and the loop below copies that order,
        // so cells and geometry.cells index the same positions.
        this.geometry = new SurfaceLayout(points, face(normal), rectangle);
        var ordered = new ArrayList<BlockPos>();
        for (var cell : geometry.cells) {
            ordered.add(position(cell));
        }
        this.cells = List.copyOf(ordered);
        // If the ordered list is empty, getFirst throws, so a layout always needs at least one
        // cell.
        this.root = this.cells.getFirst();
    }

    /**
     * Delegates the lookup to geometry.cell and maps the returned cell back to a BlockPos.
     */
    public BlockPos cell(int u, int v, int depth) {
        return position(geometry.cell(u, v, depth));
    }

    public static NativeSurfaceLayout single(BlockPos pos, Direction normal) {
        return new NativeSurfaceLayout(List.of(pos), normal, true);
    }

    public static Set<BlockPos> connected(
            Level level, BlockPos seed, Predicate<BlockPos> allowed, boolean artwork) {
        // Caches the block state and block entity of the most recently queried cell, so successive
        // surface, hasTile and face calls for one cell read the level only once. Asking about a
        // different cell resets the cache.
        var access = new SurfaceDiscovery.Access<BlockPos>() {
            private BlockPos current;
            private BlockState state;
            private BlockEntity tile;
            private boolean tileRead;
            private NativeSurfaceEntity appearance;

            private BlockState state(BlockPos cell) {
                if (!cell.equals(current)) {
                    current = cell;
                    state = level.getBlockState(cell);
                    // Clearing tileRead as well as tile is needed because a null tile alone cannot
                    // tell "no block entity" apart from "not looked up yet".
                    tile = null;
                    tileRead = false;
                }
                return state;
            }

            private BlockEntity tile(BlockPos cell) {
                state(cell);
                if (!tileRead) {
                    tile = level.getBlockEntity(cell);
                    tileRead = true;
                }
                return tile;
            }

            @Override
            public boolean loaded(BlockPos cell) {
                return level.hasChunkAt(cell);
            }

            @Override
            public boolean surface(BlockPos cell) {
                return state(cell).getBlock() instanceof NativeSurfaceBlock;
            }

            @Override
            public boolean hasTile(BlockPos cell) {
                // A surface entity that reports inert counts as having no tile, so discovery
                // treats it like a bare block.
                return tile(cell) instanceof NativeSurfaceEntity value && !value.inert();
            }

            @Override
            public TurntableGeometry.Face face(BlockPos cell) {
                return NativeSurfaceLayout.face(state(cell).getValue(NativeSurfaceBlock.FACING));
            }

            @Override
            public boolean sameArtwork(BlockPos seedCell, BlockPos cell) {
                // The seed's entity is read on the first comparison and reused for every later
                // comparison in this discovery pass.
                if (appearance == null) {
                    appearance = (NativeSurfaceEntity) tile(seedCell);
                }
                return appearance.sameArtwork((NativeSurfaceEntity) tile(cell));
            }

            @Override
            public BlockPos offset(BlockPos cell, int x, int y, int z) {
                return cell.offset(x, y, z);
            }
        };
        // immutable() hands discovery a fixed position even if the caller passed a mutable
        // BlockPos that it later changes.
        return SurfaceDiscovery.connected(access, seed.immutable(), allowed, artwork);
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        // Stored as the direction's 3D data value, 0 to 5, which is the range read accepts.
        tag.putInt("Normal", normal.get3DDataValue());
        var encoded = new ListTag();
        for (var pos : cells) {
            // Cells are written in layout order, so the first entry read back becomes root again.
            encoded.add(LongTag.valueOf(LegacyBlockPosition.pack(pos.getX(), pos.getY(), pos.getZ())));
        }
        tag.put("Cells", encoded);
        return tag;
    }

    public static NativeSurfaceLayout read(CompoundTag tag, BlockPos controller, boolean rectangle) {
        // The accepted schema is exactly the keys Normal and Cells. Normal must be an int from 0
        // to 5, and Cells a non-empty list of longs with at most 1024 entries.
        if (!tag.getAllKeys().equals(Set.of("Normal", "Cells"))
                || !tag.contains("Normal", Tag.TAG_INT)
                || tag.getInt("Normal") < 0
                || tag.getInt("Normal") > 5
                || !(tag.get("Cells") instanceof ListTag list)
                || list.isEmpty()
                || list.size() > 1024
                || list.getElementType() != Tag.TAG_LONG) {
            throw new IllegalArgumentException("Saved Surface layout schema");
        }
        var cells = new ArrayList<BlockPos>(list.size());
        for (var entry : list) {
            long packed = ((LongTag) entry).getAsLong();
            var pos = new BlockPos(
                    LegacyBlockPosition.x(packed),
                    LegacyBlockPosition.y(packed),
                    LegacyBlockPosition.z(packed));
            // Widening to long before subtracting keeps the difference of extreme ints from
            // overflowing. With the controller at x 0, a cell at x 64 passes and a cell at x 65
            // throws.
            if (Math.abs((long) pos.getX() - controller.getX()) > 64L
                    || Math.abs((long) pos.getY() - controller.getY()) > 64L
                    || Math.abs((long) pos.getZ() - controller.getZ()) > 64L) {
                throw new IllegalArgumentException("Saved Surface layout footprint");
            }
            cells.add(pos);
        }
        return new NativeSurfaceLayout(cells, Direction.from3DDataValue(tag.getInt("Normal")), rectangle);
    }

    public static SurfaceLayout.Cell point(BlockPos pos) {
        return new SurfaceLayout.Cell(pos.getX(), pos.getY(), pos.getZ());
    }

    public static BlockPos position(SurfaceLayout.Cell pos) {
        return new BlockPos(pos.x, pos.y, pos.z);
    }

    public static TurntableGeometry.Face face(Direction normal) {
        // Picks the Face by ordinal from the Direction data value (DOWN 0, UP 1, NORTH 2, SOUTH 3,
        // WEST 4, EAST 5), so it relies on Face declaring its constants in that same order.
        return TurntableGeometry.Face.values()[normal.get3DDataValue()];
    }
}

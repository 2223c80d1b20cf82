/*
 * Groups equal neighbouring lights into squares and records each cell's place as a part value in
 * the actual state. The block state container is built during the superclass constructor, before
 * maxConnected is assigned. So the size travels through the thread-local PENDING_SIZE: pending()
 * sets it while the super() arguments are evaluated, partProperty() reads it, and the constructor
 * clears it. ConnectedPart values are interned, one instance per (size, x, y), and
 * PropertyConnectedPart lists every part from size 1 up to the maximum.
 */
package com.evmevel.blocks;

import com.evmevel.render.ConnectedSquare;
import com.evmevel.tiles.TileEntityRedstoneLight;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyHelper;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;

/**
 * A propulsion light that joins equal neighbours into squares up to maxConnected across: the
 * actual state's part says the square's size and this cell's place in it (x along the panel's
 * right, y along its up). Neighbours join with the same block, facing and operating mode (off, on,
 * on with particles) when both allow joining.
 */
public class BlockConnectedPropulsionLight extends BlockPropulsionLight {
    /**
     * Holds maxConnected only while this thread runs the superclass constructor.
     */
    private static final ThreadLocal<Integer> PENDING_SIZE = new ThreadLocal<>();
    private final int maxConnected;
    private PropertyConnectedPart part;

    public BlockConnectedPropulsionLight(String design, boolean lift, float light, int maxConnected) {
        // pending() runs as a super() argument, so the size is set before the superclass builds
        // the state container.
        super(pending(design, maxConnected), lift, light);
        // Cleared so that no stale size stays on the thread; from here on the field is used.
        PENDING_SIZE.remove();
        this.maxConnected = maxConnected;
        func_180632_j(func_176223_P().func_177226_a(partProperty(), ConnectedPart.SINGLE));
    }

    private static String pending(String design, int maxConnected) {
        if (maxConnected < 1) throw new IllegalArgumentException("Connected propulsion size " + maxConnected);
        PENDING_SIZE.set(maxConnected);
        return design;
    }

    /** The widest square this block joins into. */
    public int maxConnectedSize() { return maxConnected > 0 ? maxConnected : PENDING_SIZE.get(); }

    /** The actual-state property holding this cell's part of its square. */
    public PropertyConnectedPart partProperty() {
        // Created lazily and cached. Its value count is the sum of squares up to the size, so size
        // 3 gives 1 + 4 + 9 = 14 parts.
        if (part == null) part = PropertyConnectedPart.create("part", maxConnectedSize());
        return part;
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new ExtendedBlockState(this, new IProperty[] { FACING, POWERED, PARTICLES, partProperty() },
                new IUnlistedProperty[] { SIDE_TEXTURE, BRIGHTNESS });
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        // The part is never kept in metadata; decoded states always start as SINGLE.
        return super.func_176203_a(meta).func_177226_a(partProperty(), ConnectedPart.SINGLE);
    }

    private static int mode(IBlockState state) {
        // 0 means unpowered, 1 powered, 2 powered with particles. PARTICLES counts only when
        // powered, so two unpowered lights match whatever their particle flags.
        return !state.func_177229_b(POWERED) ? 0 : state.func_177229_b(PARTICLES) ? 2 : 1;
    }

    private static boolean joins(IBlockAccess world, BlockPos pos) {
        TileEntityRedstoneLight tile = light(world, pos);
        // A missing tile counts as joining.
        return tile == null || tile.isJoin();
    }

    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // A light that opts out, or a missing world or pos, gives SINGLE; states of other blocks
        // pass through unchanged.
        if (state.func_177230_c() != this || world == null || pos == null || !joins(world, pos))
            return state.func_177230_c() == this ? state.func_177226_a(partProperty(), ConnectedPart.SINGLE) : state;
        final EnumFacing facing = state.func_177229_b(FACING);
        final int mode = mode(state);
        final PanelPlane plane = PanelPlane.of(facing);
        // A one-element array lets the lambda record that it hit an unloaded cell.
        final boolean[] cold = { false };
        ConnectedSquare.Part found = ConnectedSquare.findPartitioned(maxConnectedSize(), (right, up) -> {
            // Steps right and up within the panel's plane, so the same search works for any
            // facing.
            BlockPos cell = pos.func_177967_a(plane.right, right).func_177967_a(plane.up, up);
            if (world instanceof World && !((World) world).func_175667_e(cell)) {
                cold[0] = true;
                return false;
            }
            IBlockState other = world.func_180495_p(cell);
            return other.func_177230_c() == this && other.func_177229_b(FACING) == facing && mode(other) == mode
                    && joins(world, cell);
        });
        // Any unloaded cell makes the whole result SINGLE, so no square is ever built from partial
        // data.
        ConnectedPart value = cold[0] || found.isSingle() ? ConnectedPart.SINGLE
                : ConnectedPart.at(found.size, found.x, found.y);
        // A part outside this property's value list becomes SINGLE rather than being set.
        if (!partProperty().func_177700_c().contains(value)) value = ConnectedPart.SINGLE;
        return state.func_177226_a(partProperty(), value);
    }

    /** One cell of a joined square: its size and its column x and row y within it. */
    public static final class ConnectedPart implements Comparable<ConnectedPart> {
        private static final Map<Integer, ConnectedPart> PARTS = new HashMap<>();
        public static final ConnectedPart SINGLE = at(1, 0, 0);
        public final int size, x, y;

        private ConnectedPart(int size, int x, int y) {
            this.size = size;
            this.x = x;
            this.y = y;
        }

        /** The one instance for this part; x and y must lie inside the square. */
        public static synchronized ConnectedPart at(int size, int x, int y) {
            if (size < 1 || size > 64 || x < 0 || y < 0 || x >= size || y >= size)
                throw new IllegalArgumentException("Connected part " + size + "/" + x + "/" + y);
            // Packs the key as size << 16 | x << 8 | y; x and y stay below 64, so they fit in 8
            // bits. For example, (3, 1, 2) gives 196608 + 256 + 2 = 196866. ConnectedPart has no
            // equals override, so this interning is what makes equal parts the same object.
            return PARTS.computeIfAbsent((size << 16) | (x << 8) | y, key -> new ConnectedPart(size, x, y));
        }

        /**
         * Gives names such as "s3_1_2"; size 1 is always "single", since x and y must both be 0
         * then.
         */
        String name() { return size == 1 ? "single" : "s" + size + "_" + x + "_" + y; }

        @Override
        public int compareTo(ConnectedPart other) {
            // Orders by size, then x, then y, the same order the property builds its list in.
            if (size != other.size) return Integer.compare(size, other.size);
            return x != other.x ? Integer.compare(x, other.x) : Integer.compare(y, other.y);
        }

        @Override public String toString() { return name(); }
    }

    /** The part property: every part of every square from 1 up to its largest size. */
    public static final class PropertyConnectedPart extends PropertyHelper<ConnectedPart> {
        private final List<ConnectedPart> values;
        private final int maxSize;

        private PropertyConnectedPart(String name, int maxSize) {
            super(name, ConnectedPart.class);
            this.maxSize = maxSize;
            List<ConnectedPart> all = new ArrayList<>();
            for (int size = 1; size <= maxSize; size++)
                for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) all.add(ConnectedPart.at(size, x, y));
            values = Collections.unmodifiableList(all);
        }

        public static PropertyConnectedPart create(String name, int maxSize) {
            if (maxSize < 1) throw new IllegalArgumentException("Connected part size " + maxSize);
            return new PropertyConnectedPart(name, maxSize);
        }

        @Override public Collection<ConnectedPart> func_177700_c() { return values; }

        @Override
        public Optional<ConnectedPart> func_185929_b(String value) {
            // A linear search by name; an unknown name gives absent.
            for (ConnectedPart part : values) if (part.name().equals(value)) return Optional.of(part);
            return Optional.absent();
        }

        @Override public String func_177702_a(ConnectedPart value) { return value.name(); }

        @Override
        public boolean equals(Object other) {
            // maxSize is part of equality, so two part properties with the same name but different
            // sizes differ.
            return other instanceof PropertyConnectedPart && super.equals(other) && ((PropertyConnectedPart) other).maxSize == maxSize;
        }

        @Override public int hashCode() { return 31 * super.hashCode() + maxSize; }
    }
}

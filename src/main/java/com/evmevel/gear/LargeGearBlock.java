/*
 * A gear block whose component either fills a 2×2 footprint (the wheel kind) or a single cell.
 * Each cell stores its FACING and its index in PART, and root and sibling positions are worked out
 * from the PART bits and facing, through ArmFootComponentFrame where a frame applies. Placement
 * fills the three extra cells, and breaking a wheel cell clears its siblings. A thread-local flag
 * stops that clearing from recursing and suppresses it during snapshot restore. The wheel kind
 * also has its own selection box, adds no collision boxes, and ray-traces against loose wheel
 * boxes when no controller is loaded.
 */
package com.evmevel.gear;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.util.BlockSnapshot;

public final class LargeGearBlock extends GearBlock {
    /**
     * Index of a cell in its footprint: bit 0 is one step right and bit 1 is one step forward, so
     * part 3 is the diagonal cell.
     */
    public static final PropertyInteger PART = PropertyInteger.func_177719_a("part", 0, 3);
    /** Set while component-break propagation is suppressed on this thread. */
    private static final ThreadLocal<Boolean> REMOVING = new ThreadLocal<>();

    /** Suppresses component-break propagation until the returned handle is closed. */
    public static ComponentRemoval withoutComponentBreak() { return new ComponentRemoval(); }

    /** Restores the previous propagation flag when closed. */
    public static final class ComponentRemoval implements AutoCloseable {
        /**
         * The field initializer runs before the constructor sets the flag, so it captures the
         * outer value and nested handles restore correctly.
         */
        private final Boolean previous = REMOVING.get();
        private boolean closed;

        private ComponentRemoval() { REMOVING.set(true); }

        @Override
        public void close() {
            // Closing twice does nothing, so a second close cannot clobber a flag set by an outer
            // handle.
            if (closed) return;
            closed = true;
            // With no prior value the entry is removed instead of set to null.
            if (previous == null) REMOVING.remove(); else REMOVING.set(previous);
        }
    }

    public LargeGearBlock(String id, Kind kind) {
        super(id, kind);
        func_180632_j(func_176223_P().func_177226_a((IProperty) PART, 0));
    }

    /**
     * Only the wheel kind is two cells wide; other kinds occupy one cell.
     */
    @Override public int width() { return kind() == Kind.WHEEL ? 2 : 1; }
    @Override public int sizeClass() { return 2; }
    @Override protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, FACING, ASSEMBLED, PART);
    }

    /**
     * Meta packs the horizontal index in bits 0–1 and PART in bits 2–3. Meta 13 (0b1101) decodes
     * to horizontal index 1 and part 3.
     */
    @Override public IBlockState func_176203_a(int meta) {
        return func_176223_P().func_177226_a((IProperty) FACING, EnumFacing.func_176731_b(meta & 3))
                .func_177226_a((IProperty) PART, meta >> 2 & 3);
    }

    /**
     * Inverse of the decoding above; part 3 with horizontal index 1 packs back to 13.
     */
    @Override public int func_176201_c(IBlockState state) {
        return ((EnumFacing) state.func_177229_b((IProperty) FACING)).func_176736_b()
                + (((Integer) state.func_177229_b((IProperty) PART)) << 2);
    }

    /**
     * ASSEMBLED is derived from the tile: true with a loaded controller, or for a wheel whose
     * componentFrame is not DOWN.
     */
    @Override public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity raw = world.func_175625_s(pos);
        return state.func_177226_a((IProperty) ASSEMBLED, raw instanceof GearTileEntity
                && (((GearTileEntity) raw).hasLoadedController()
                        || kind() == Kind.WHEEL
                        && ((GearTileEntity) raw).componentFrame() != EnumFacing.DOWN));
    }

    /** Returns the root cell of the component containing a footprint cell. */
    @Override
    public BlockPos componentRoot(BlockPos pos, IBlockState state) {
        // Subtracts the cell's own offset from pos; part 2 means right 0, forward 1, so root is
        // one step back along facing.
        int part = (Integer) state.func_177229_b((IProperty) PART);
        return pos.func_177973_b(offset((EnumFacing) state.func_177229_b((IProperty) FACING), part & 1, part >> 1));
    }

    @Override
    public BlockPos componentRoot(IBlockAccess world, BlockPos pos, IBlockState state) {
        // Same inversion as the frameless version, but the offset goes through the cell's
        // component frame.
        int part = (Integer) state.func_177229_b((IProperty) PART);
        BlockPos offset = ArmFootComponentFrame.offset(
                ArmFootComponentFrame.frame(world, pos), (EnumFacing) state.func_177229_b((IProperty) FACING),
                part & 1, part >> 1);
        return pos.func_177973_b(offset);
    }

    /**
     * List order matches PART values: root is 0, right is 1, forward is 2 and diagonal is 3.
     */
    @Override public List<BlockPos> componentCells(World world, BlockPos root) {
        return width() == 1 ? Collections.singletonList(root) : cells(root,
                (EnumFacing) world.func_180495_p(root).func_177229_b((IProperty) FACING),
                ArmFootComponentFrame.frame(world, root));
    }

    private List<BlockPos> cells(BlockPos root, EnumFacing facing) {
        return Arrays.asList(root, root.func_177971_a(offset(facing, 1, 0)),
                root.func_177971_a(offset(facing, 0, 1)), root.func_177971_a(offset(facing, 1, 1)));
    }

    private List<BlockPos> cells(BlockPos root, EnumFacing facing, EnumFacing frame) {
        return Arrays.asList(root, root.func_177971_a(ArmFootComponentFrame.offset(frame, facing, 1, 0)),
                root.func_177971_a(ArmFootComponentFrame.offset(frame, facing, 0, 1)),
                root.func_177971_a(ArmFootComponentFrame.offset(frame, facing, 1, 1)));
    }

    /**
     * Intact only when every expected cell is loaded, is this block, has PART equal to its list
     * index and shares root's FACING. For width 2, each cell's frame must also equal root's.
     */
    @Override public boolean componentIntact(World world, BlockPos root) {
        if (!GearAssembly.loaded(world, root)
                || world.func_180495_p(root).func_177230_c() != this) return false;
        List<BlockPos> expected = componentCells(world, root);
        for (int n = 0; n < expected.size(); n++) {
            BlockPos pos = expected.get(n);
            if (!GearAssembly.loaded(world, pos)) return false;
            IBlockState state = world.func_180495_p(pos);
            if (state.func_177230_c() != this
                    || ((Integer) state.func_177229_b((IProperty) PART)).intValue() != n
                    || state.func_177229_b((IProperty) FACING)
                            != world.func_180495_p(root).func_177229_b((IProperty) FACING)
                    || width() == 2 && ArmFootComponentFrame.frame(world, pos)
                            != ArmFootComponentFrame.frame(world, root)) return false;
        }
        return true;
    }

    /**
     * Only the origin cell is checked here; the other footprint cells are checked during
     * placement.
     */
    @Override public boolean func_176196_c(World world, BlockPos pos) {
        return GearAssembly.loaded(world, pos)
                && world.func_180495_p(pos).func_177230_c().func_176200_f(world, pos);
    }

    @Override public boolean func_176198_a(World world, BlockPos pos, EnumFacing side) {
        return func_176196_c(world, pos);
    }

    @Override public void func_180633_a(World world, BlockPos pos, IBlockState state,
                                        EntityLivingBase placer, ItemStack stack) {
        // Footprint filling runs on the server only.
        if (!world.field_72995_K) {
            EnumFacing frame = kind() == Kind.WHEEL
                    ? ArmFootComponentFrame.placement() : EnumFacing.DOWN;
            List<BlockPos> footprint = width() == 1 ? Collections.singletonList(pos)
                    : cells(pos, (EnumFacing) state.func_177229_b((IProperty) FACING), frame);
            // Re-checks that the other cells are still loaded and replaceable, and throws rather
            // than placing a partial footprint.
            for (BlockPos cell : footprint)
                if (!cell.equals(pos)
                        && (!GearAssembly.loaded(world, cell)
                                || !world.func_180495_p(cell).func_177230_c()
                                        .func_176200_f(world, cell)))
                    throw new IllegalArgumentException(
                            "The Large Wheel footprint changed during placement");
            // Index 0 is pos itself and keeps its placed state; cells 1–3 get their PART index
            // with flag 2.
            for (int n = 1; n < footprint.size(); n++)
                if (!world.func_180501_a(footprint.get(n), state.func_177226_a((IProperty) PART, n), 2))
                    throw new IllegalArgumentException(
                            "The Large Wheel footprint could not be placed");
            // The frame and mount direction are written into every cell's tile, including the
            // origin, only when posedPlacement is set.
            if (ArmFootComponentFrame.posedPlacement())
                for (BlockPos cell : footprint) {
                    TileEntity tile = world.func_175625_s(cell);
                    if (!(tile instanceof GearTileEntity))
                        throw new IllegalArgumentException(
                                "The Large Wheel tile is unavailable");
                    ((GearTileEntity) tile).componentFrame(frame);
                    ((GearTileEntity) tile).setMountDirection(frame);
                }
        }
        super.func_180633_a(world, pos, state, placer, stack);
    }

    /**
     * Root and sibling cells are computed from the broken state and the frame read before
     * delegating to super.
     */
    @Override public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        EnumFacing frame = ArmFootComponentFrame.frame(world, pos);
        BlockPos root = pos.func_177973_b(ArmFootComponentFrame.offset(frame,
                (EnumFacing) state.func_177229_b((IProperty) FACING),
                ((Integer) state.func_177229_b((IProperty) PART)).intValue() & 1,
                ((Integer) state.func_177229_b((IProperty) PART)).intValue() >> 1));
        List<BlockPos> cells = cells(root, (EnumFacing) state.func_177229_b((IProperty) FACING), frame);
        super.func_180663_b(world, pos, state);
        // Stops on the client, for single-cell kinds, or while propagation is suppressed.
        if (world.field_72995_K || width() == 1 || Boolean.TRUE.equals(REMOVING.get())) return;
        // Setting the flag makes the break calls triggered by clearing the siblings return early
        // instead of recursing. Only cells that are still this block and resolve to the same root
        // are cleared.
        REMOVING.set(true);
        try {
        for (BlockPos cell : cells) if (!cell.equals(pos) && GearAssembly.loaded(world, cell)
                && world.func_180495_p(cell).func_177230_c() == this
                && componentRoot(world, cell, world.func_180495_p(cell)).equals(root))
            world.func_180501_a(cell, Blocks.field_150350_a.func_176223_P(), 2);
        } finally { REMOVING.remove(); }
    }

    /** Restores snapshots in reverse order with component-break propagation suppressed. */
    static boolean restorePlacement(LargeGearBlock block, World world,
                                    List<BlockSnapshot> stored) {
        // Snapshots are restored last-first. A position is restored only if it holds the replaced
        // block or this block; otherwise the result becomes false. &= still attempts every
        // snapshot after one fails.
        boolean restored = true;
        Boolean previous = REMOVING.get();
        REMOVING.set(true);
        try {
        for (int n = stored.size() - 1; n >= 0; n--) {
            BlockSnapshot snapshot = stored.get(n);
            IBlockState current = world.func_180495_p(snapshot.getPos());
            if (current.func_177230_c() == snapshot.getReplacedBlock().func_177230_c()
                    || current.func_177230_c() == block) {
                restored &= snapshot.restore(true, false);
            } else restored = false;
        }
        } finally {
            // Restores the caller's flag state so this can run inside an active ComponentRemoval.
            if (previous == null) REMOVING.remove(); else REMOVING.set(previous);
        }
        return restored;
    }

    /**
     * Applies only to single-cell kinds; wider kinds return true untouched. Using the frameless
     * layout, it clears leftover non-root cells of this block with PART above 0 that resolve to
     * the same root. It returns false only when some footprint cell is unloaded, and in that case
     * nothing is cleared.
     */
    public boolean migrateCompact(World world, BlockPos pos, IBlockState state) {
        if (width() != 1) return true;
        BlockPos root = componentRoot(pos, state);
        List<BlockPos> name = cells(root, (EnumFacing) state.func_177229_b((IProperty) FACING));
        for (BlockPos cell : name) if (!GearAssembly.loaded(world, cell)) return false;
        for (BlockPos cell : name) {
            IBlockState existing = world.func_180495_p(cell);
            if (!cell.equals(root) && existing.func_177230_c() == this
                    && ((Integer) existing.func_177229_b((IProperty) PART)).intValue() > 0
                    && componentRoot(cell, existing).equals(root)) {
                world.func_175713_t(cell);
                world.func_175698_g(cell);
            }
        }
        return true;
    }

    /**
     * A wheel's box reaches one block below the cell up to 0.875, oriented by its frame; other
     * kinds use the full default box.
     */
    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        if (kind() != Kind.WHEEL) return field_185505_j;
        return ArmOrientation.box(ArmFootComponentFrame.frame(world, pos),
                new AxisAlignedBB(0.0, -1.0, 0.0, 1.0, 0.875, 1.0));
    }

    /**
     * Wheels return null here; other kinds delegate.
     */
    @Override public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        return kind() == Kind.WHEEL ? null : super.func_180646_a(state, world, pos);
    }

    @Override public void func_185477_a(IBlockState state, World world, BlockPos pos,
                                        AxisAlignedBB box, List<AxisAlignedBB> collisions,
                                        Entity entity, boolean actual) {
        // Wheels add no collision boxes.
        if (kind() != Kind.WHEEL)
            super.func_185477_a(state, world, pos, box, collisions, entity, actual);
    }

    @Override public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos,
                                                  Vec3d start, Vec3d end) {
        if (kind() != Kind.WHEEL) return super.func_180636_a(state, world, pos, start, end);
        // A wheel is traced through its root tile. Without a GearTileEntity there the trace
        // misses, and with a loaded controller it falls back to the default trace.
        TileEntity tile = world.func_175625_s(componentRoot(world, pos, state));
        if (!(tile instanceof GearTileEntity)) return null;
        GearTileEntity gear = (GearTileEntity) tile;
        if (gear.hasLoadedController())
            return super.func_180636_a(state, world, pos, start, end);

        RayTraceResult nearest = null;
        // Keeps the hit closest to start among the loose wheel boxes and reports it at the root
        // tile's position, so any wheel cell resolves to the root.
        for (AxisAlignedBB piece : GearGeometry.looseWheelBoxes(gear)) {
            RayTraceResult hit = piece.func_72327_a(start, end);
            if (hit != null && (nearest == null || start.func_72436_e(hit.field_72307_f)
                    < start.func_72436_e(nearest.field_72307_f)))
                nearest = new RayTraceResult(hit.field_72307_f, hit.field_178784_b, gear.func_174877_v());
        }
        return nearest;
    }


    /**
     * Maps right/forward steps into world x/z for a facing; north is the default (right, 0,
     * forward). EAST with right 1, forward 1 gives (-1, 0, 1).
     */
    public static BlockPos offset(EnumFacing cardinal, int right, int forward) {
        switch (cardinal) {
            case SOUTH: return new BlockPos(-right, 0, -forward);
            case WEST: return new BlockPos(forward, 0, -right);
            case EAST: return new BlockPos(-forward, 0, right);
            default: return new BlockPos(right, 0, forward);
        }
    }


    /**
     * Rotation is passed straight to super, without remapping PART.
     */
    @Override public IBlockState func_185499_a(IBlockState state, Rotation rotation) {
        return super.func_185499_a(state, rotation);
    }
}

/*
 * Defines a four-cell programmer block. All four cells share one block type, a PART value tells
 * them apart and FACING fixes their layout. The cell and root helpers convert between the root
 * position and any cell, so at can resolve every cell to the single ProgrammerTile kept on part 0.
 * Activation re-traces the player's look ray through ProgrammerGeometry and then either works a
 * socket, turns a journal page or opens the GUI. The nested BlockItem places all four cells
 * together or none, and breaking a cell takes down the group, with only the root dropping an item.
 */
package com.evmevel.programmer;

import com.evmevel.EvmeVel;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.InventoryHelper;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/** Four-cell programmer block; part 0 is the root cell and holds the tile entity. */
public final class ProgrammerBlock extends Block {
    /**
     * Only horizontal facings are allowed, so the facing index fits in the two low meta bits.
     */
    public static final PropertyDirection FACING = PropertyDirection.func_177712_a("facing", EnumFacing.Plane.HORIZONTAL);
    /**
     * The range 0 to 3 covers the four cells; cell and root read bit 0 and bit 1 of this value
     * separately.
     */
    public static final PropertyInteger PART = PropertyInteger.func_177719_a("part", 0, 3);

    public ProgrammerBlock() {
        super(Material.field_151573_f);
        setRegistryName("evmevel", "data_chip_programmer");
        func_149663_c("evmevel.data_chip_programmer");
        func_149647_a(EvmeVel.VANDOR_LABS_TAB);
        func_149711_c(3.5F);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH)
                .func_177226_a(PART, 0));
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, new IProperty[]{FACING, PART});
    }

    // Meta: bits 0-1 hold the horizontal facing, bits 2-3 the part index.
    @Override
    public IBlockState func_176203_a(int meta) {
        // Example: meta 14 gives facing index 14 & 3 = 2 and part (14 >> 2) & 3 = 3. The masks
        // keep any meta inside both property ranges.
        return func_176223_P().func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3))
                .func_177226_a(PART, (meta >> 2) & 3);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // This is the inverse of func_176203_a: facing index 2 with part 3 encodes as 2 | (3 << 2)
        // = 14, so every state fits in meta 0 to 15.
        return state.func_177229_b(FACING).func_176736_b()
                | (state.func_177229_b(PART) << 2);
    }

    @Override public boolean func_149686_d(IBlockState state) { return false; }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public EnumBlockRenderType func_149645_b(IBlockState state) { return EnumBlockRenderType.ENTITYBLOCK_ANIMATED; }
    /**
     * Only the root cell carries the tile, so inventory and journal state live in one place, and
     * the other cells reach it through at.
     */
    @Override public boolean hasTileEntity(IBlockState state) { return state.func_177229_b(PART) == 0; }
    /**
     * Returns a tile whatever the part; hasTileEntity above limits which cells get one.
     */
    @Override public TileEntity createTileEntity(World world, IBlockState state) { return new ProgrammerTile(); }

    /**
     * Maps a part index to its cell. Bit 0 gives a one-cell shift along facing.func_176746_e() and
     * bit 1 a one-cell shift through func_177981_b, so part 3 combines both and part 0 is the root
     * itself.
     */
    public static BlockPos cell(BlockPos root, EnumFacing facing, int part) {
        return root.func_177967_a(facing.func_176746_e(), part & 1).func_177981_b(part >> 1);
    }

    /**
     * Walks back from any cell to part 0 using the PART and FACING stored in state. It applies the
     * horizontal shift negated and the vertical shift through func_177979_c.
     */
    public static BlockPos root(BlockPos pos, IBlockState state) {
        int part = state.func_177229_b(PART);
        return pos.func_177967_a(state.func_177229_b(FACING).func_176746_e(), -(part & 1)).func_177979_c(part >> 1);
    }

    /**
     * Returns null when pos is not a programmer cell or the computed root holds no ProgrammerTile,
     * so callers must check the result before using it.
     */
    public static ProgrammerTile at(World world, BlockPos pos) {
        IBlockState state = world.func_180495_p(pos);
        if (!(state.func_177230_c() instanceof ProgrammerBlock)) return null;
        TileEntity tile = world.func_175625_s(root(pos, state));
        return tile instanceof ProgrammerTile ? (ProgrammerTile) tile : null;
    }

    @Override
    public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos, Vec3d start, Vec3d end) {
        // The root passed to ProgrammerGeometry is moved one step for SOUTH and WEST facings only;
        // NORTH and EAST use the root unchanged.
        BlockPos root = root(pos, state);
        EnumFacing facing = state.func_177229_b(FACING);
        if (facing == EnumFacing.SOUTH) root = root.func_177976_e();
        else if (facing == EnumFacing.WEST) root = root.func_177978_c();
        return ProgrammerGeometry.trace(pos, root, facing, start, end);
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
                                    EnumHand hand, EnumFacing side, float x, float y, float z) {
        ProgrammerTile tile = at(world, pos);
        if (tile == null) return false;
        // Reach is capped at 8 blocks even if the player's reach attribute is larger.
        double reach = Math.min(8.0D, player.func_110148_a(EntityPlayer.REACH_DISTANCE)
                .func_111126_e());
        Vec3d eye = player.func_174824_e(1.0F);
        Vec3d far = eye.func_178787_e(Vec3d.func_189986_a(player.field_70125_A, player.field_70177_z)
                .func_186678_a(reach));
        // The hit is recomputed from the eye ray against this block's geometry instead of using
        // the click coordinates, because only the trace carries the subHit that picks a socket or
        // the journal.
        RayTraceResult trace = func_180636_a(state, world, pos, eye, far);
        // Sub-hits 0-2 are the sockets, 3 is the journal surface.
        if (trace != null && trace.subHit >= 0 && trace.subHit < 3) {
            // Socket changes run on the server only, but true is returned on both sides so the
            // click counts as handled.
            if (!world.field_72995_K) tile.interactSocket(player, hand, trace.subHit);
            return true;
        }
        if (trace != null && trace.subHit == 3) {
            // With no journal to display, a journal hit falls through to opening the GUI below.
            if (tile.journalDisplay() != null) {
                if (!world.field_72995_K && hand == EnumHand.MAIN_HAND && tile.usable(player)) {
                    // A second, world-wide trace must also land first on a cell of this same tile
                    // with subHit 3. This way no page turns when another block lies between the
                    // eye and the journal.
                    RayTraceResult solid = world.func_147447_a(eye, far, false, false, true);
                    if (solid != null && solid.field_72313_a == RayTraceResult.Type.BLOCK
                            && at(world, solid.func_178782_a()) == tile
                            && solid.subHit == 3) {
                        double[] uv = ProgrammerJournalSurface.hit(tile.getProgrammerOrigin(),
                                tile.getProgrammerFacing(), eye, far);
                        if (uv != null) {
                            // Action 0 means the surface point maps to no page control.
                            int action = ProgrammerJournalSurface.action(uv[0], uv[1]);
                            if (action != 0) tile.turnJournalPage(player, action);
                        }
                    }
                }
                // Returning here keeps a journal click from also opening the GUI, whether or not a
                // page turned.
                return true;
            }
        }
        if (!world.field_72995_K && tile.usable(player)) {
            // GUI id 24 opens at the tile's position, which is the root, whichever cell was
            // clicked.
            player.openGui(EvmeVel.instance, 24, world, tile.func_174877_v().func_177958_n(),
                    tile.func_174877_v().func_177956_o(), tile.func_174877_v().func_177952_p());
        }
        return true;
    }

    /**
     * Only the root drops an item, so breaking the whole group yields one item, not four.
     */
    @Override public int quantityDropped(IBlockState state, int fortune, Random random) { return state.func_177229_b(PART) == 0 ? 1 : 0; }
    @Override public int func_180651_a(IBlockState state) { return 0; }
    @Override public ItemStack func_185473_a(World world, BlockPos pos, IBlockState state) { return new ItemStack(this); }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        BlockPos root = root(pos, state);
        if (state.func_177229_b(PART) != 0) {
            // A non-root cell breaks the root with its drop flag set, so the item and the
            // inventory come from the root branch of this method.
            if (world.func_175667_e(root) && world.func_180495_p(root).func_177230_c() == this) {
                world.func_175655_b(root, true);
            }
            super.func_180663_b(world, pos, state);
            return;
        }
        TileEntity tile = world.func_175625_s(pos);
        // Inventory spills only on the server, and at the root position.
        if (!world.field_72995_K && tile instanceof ProgrammerTile) InventoryHelper.func_180175_a(world, pos, (ProgrammerTile) tile);
        for (int part = 1; part < 4; part++) {
            BlockPos p = cell(root, state.func_177229_b(FACING), part);
            if (world.func_175667_e(p)) {
                IBlockState s = world.func_180495_p(p);
                // A cell is removed only if its part and facing match this group, so a different
                // programmer or another block in that spot is left alone.
                if (s.func_177230_c() == this && s.func_177229_b(PART) == part
                        && s.func_177229_b(FACING) == state.func_177229_b(FACING)) {
                    world.func_175698_g(p);
                }
            }
        }
        super.func_180663_b(world, pos, state);
    }

    public static final class BlockItem extends ItemBlock {
        public BlockItem(Block block) { super(block); }

        @Override
        public boolean placeBlockAt(ItemStack stack, EntityPlayer player, World world, BlockPos pos,
                                    EnumFacing side, float x, float y, float z, IBlockState ignored) {
            // The group faces back toward the player: the player's horizontal facing passed
            // through func_176734_d.
            EnumFacing facing = player.func_174811_aO().func_176734_d();
            for (int part = 0; part < 4; part++) {
                BlockPos p = cell(pos, facing, part);
                // All four cells are checked before any is changed. Each must be loaded, within
                // world height and border, replaceable, and editable by this player and this
                // world.
                if (!world.func_175667_e(p) || p.func_177956_o() < 0 || p.func_177956_o() >= world.func_72800_K()
                        || !world.func_175723_af().func_177746_a(p)
                        || !world.func_180495_p(p).func_177230_c().func_176200_f(world, p)
                        || !player.func_175151_a(p, side, stack) || !world.func_175660_a(player, p)) return false;
            }
            IBlockState state = field_150939_a.func_176223_P().func_177226_a(FACING, facing);
            for (int part = 0; part < 4; part++) {
                // Each cell is set with flag 3. If one set fails, the cells already placed are
                // cleared and placement reports failure, so no partial group remains.
                if (!world.func_180501_a(cell(pos, facing, part), state.func_177226_a(PART, part), 3)) {
                    for (int undo = 0; undo < part; undo++) world.func_175698_g(cell(pos, facing, undo));
                    return false;
                }
            }
            // The placement callback runs once, with the root position and the part 0 state.
            field_150939_a.func_180633_a(world, pos, state, player, stack);
            return true;
        }
    }
}

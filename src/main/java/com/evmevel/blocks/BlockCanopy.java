/*
 * Defines a horizontal-facing canopy block that fills a box of cells sized from
 * CanopyMesh.DIMENSIONS and keeps its state in TileEntityCanopy tiles. Every cell's tile records
 * the same anchor position, and its `owner()` decides opening, configuration, drawing and hit
 * tests. Placement goes through CanopyItem, which works out the facing, mount and anchor and
 * checks each cell. It then calls the standard block placement, which ends in the placed-by hook.
 * That hook fills the footprint, copies the root's settings into each cell tile and pairs the
 * assembly. Breaking any cell removes the whole assembly on the server, and only one item drops,
 * carrying the owner's large-canopy settings.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.canopy.CanopyDisplayHit;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.CanopyVariants;
import com.evmevel.canopy.LargeCanopyOwnership;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityCockpit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockHorizontal;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.EnumPushReaction;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class BlockCanopy extends Block {
    public static final PropertyDirection FACING = BlockHorizontal.field_185512_D;
    public final String kind;
    public final int width, length, height;

    public BlockCanopy(String id) {
        super(Material.field_151592_s);
        kind = id;
        // The id must have an entry in CanopyMesh.DIMENSIONS, except "regular_canopy_glass", which
        // borrows the "regular_1x1_00" size; the array is read as width, length, height.
        int[] size = CanopyMesh.DIMENSIONS.get(id.equals("regular_canopy_glass")?"regular_1x1_00":id);
        width = size[0]; length = size[1]; height = size[2];
        setRegistryName("evmevel", id);
        func_149663_c(id);
        func_149647_a(EvmeVel.VANDOR_LABS_TAB);
        func_149713_g(0);
        func_149711_c(1.5F);
        func_149672_a(SoundType.field_185853_f);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH));
    }

    public boolean opening() { return kind.equals("canopy") || kind.equals("long_canopy"); }

    public EnumFacing placementFacing(EntityLivingBase player) {
        EnumFacing facing = player.func_174811_aO();
        // Opening and "angled_" kinds face back toward the player, so they use the opposite of the
        // player's horizontal facing; every other kind faces the way the player looks.
        return opening() || kind.startsWith("angled_") ? facing.func_176734_d() : facing;
    }

    public BlockPos placementAnchor(BlockPos clicked, EnumFacing facing) {
        // Large canopies shift the clicked cell sideways by half the width and down by half the
        // height, so the click lands near the middle of the box; with width 5 and height 3 the
        // shift is 2 sideways and 1 down. Centered variants shift only sideways.
        if (LargeCanopySettings.supports(kind)) return clicked.func_177967_a(facing.func_176735_f(), width / 2).func_177979_c(height / 2);
        return CanopyVariants.centered(kind)
                ? clicked.func_177967_a(facing.func_176735_f(), width / 2)
                : clicked;
    }

    public boolean supportsSeatBackrest() { return kind.equals("regular_canopy_glass") || opening(); }

    public boolean sharesSeatBackrest(IBlockState state) {
        // True only for backrest-capable kinds when the given state is the upper half of a pilot
        // seat.
        return supportsSeatBackrest() && state.func_177230_c() instanceof BlockPilotSeat && state.func_177229_b(BlockPilotSeat.UPPER);
    }

    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, FACING); }
    /**
     * Metadata keeps only the two low bits, so any value maps to one of the four horizontal
     * facings, and the reverse mapping writes that same index back.
     */
    @Override public IBlockState func_176203_a(int meta) { return func_176223_P().func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3)); }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(FACING).func_176736_b(); }
    @Override public boolean hasTileEntity(IBlockState state) { return true; }
    @Override public TileEntity createTileEntity(World world, IBlockState state) { return new TileEntityCanopy(); }
    /**
     * Pistons cannot move any cell of the assembly.
     */
    @Override public EnumPushReaction func_149656_h(IBlockState state) { return EnumPushReaction.BLOCK; }
    @Override
    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing side) {
        return BlockFaceShape.UNDEFINED;
    }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    /**
     * No static block model is used; the canopy is drawn by its tile entity.
     */
    @Override public EnumBlockRenderType func_149645_b(IBlockState state) { return EnumBlockRenderType.ENTITYBLOCK_ANIMATED; }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ, int meta, EntityLivingBase player) {
        // The side and hit point are ignored; only the player's facing, adjusted by
        // `placementFacing`, sets the state.
        return func_176223_P().func_177226_a(FACING, placementFacing(player));
    }

    public List<BlockPos> cells(BlockPos pos, EnumFacing facing) { return cells(pos, facing, length); }
    /**
     * "space_visor_2x1" always occupies three cells across, whatever its width entry says.
     */
    public List<BlockPos> cells(BlockPos pos, EnumFacing facing, int depth) { return cells(pos, facing, depth, kind.equals("space_visor_2x1") ? 3 : width); }
    /**
     * Cells run across the facing's clockwise side, back away from the front, and up. The loop
     * nests width, then depth, then height, so the first entry is pos itself. Width 2, depth 1 and
     * height 2 give pos, pos+up, the side cell and side+up.
     */
    public List<BlockPos> cells(BlockPos pos, EnumFacing facing, int depth, int occupiedWidth) {
        List<BlockPos> cells = new ArrayList<BlockPos>();
        for (int x = 0; x < occupiedWidth; x++)
            for (int z = 0; z < depth; z++)
                for (int y = 0; y < height; y++)
                    cells.add(pos.func_177967_a(facing.func_176746_e(), x)
                            .func_177967_a(facing.func_176734_d(), z)
                            .func_177981_b(y));
        return cells;
    }

    public boolean sharesUpperSpace(World world, BlockPos cell) {
        // A cell may be shared when it holds a pilot seat's upper half the canopy can rest on, or
        // when CockpitAssembly allows the overlap.
        return sharesSeatBackrest(world.func_180495_p(cell)) || CockpitAssembly.shares(world, cell, this);
    }

    public boolean fits(World world, BlockPos pos, EnumFacing facing) {
        // Because && binds tighter than ||, the shared-space check only excuses a cell that is not
        // replaceable. A cell below zero, at or above the build height, outside the world border
        // or unloaded always fails.
        for (BlockPos cell : cells(pos, facing))
            if (cell.func_177956_o() < 0 || cell.func_177956_o() >= world.func_72800_K()
                    || !world.func_175723_af().func_177746_a(cell)
                    || !world.func_175667_e(cell)
                    || !world.func_180495_p(cell).func_177230_c().func_176200_f(world, cell)
                        && !sharesUpperSpace(world, cell)) return false;
        return true;
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase entity, ItemStack stack) {
        // Runs only on the server; clients receive the filled cells through the block updates and
        // tile syncs below.
        if (world.field_72995_K) return;
        // An immutable copy is kept because this position is stored as every cell's anchor.
        pos = pos.func_185334_h();
        TileEntityCanopy root = placementTile(world, pos);
        if (root != null) { root.centeredPlacement = CanopyVariants.centered(kind); root.hollowPlacement = root.resizable(); }
        // Settings written into the item by CanopyItem reach the root tile here, before its
        // footprint is computed from them.
        if (root != null && root.configurable() && stack.func_77942_o()) root.large.read(stack.func_77978_p());
        // Without a root tile the footprint falls back to the plain box from the state's facing.
        List<BlockPos> footprint = root == null ? cells(pos, state.func_177229_b(FACING)) : root.cells();
        if (root != null) {
            root.setFootprint(footprint);
        }
        for (BlockPos cell : footprint) {
            // Flag 2 sends each new cell to clients without neighbor updates; neighbors are
            // notified once after the whole box is filled.
            if (!cell.equals(pos)) world.func_180501_a(cell, state, 2);
            TileEntityCanopy tile = placementTile(world, cell);
            if (tile != null) {
                tile.anchor = pos;
                if (root != null) { tile.centeredPlacement = root.centeredPlacement; tile.hollowPlacement = root.hollowPlacement; }
                if (root != null && root.configurable()) {
                    // Settings pass through a fresh NBT tag for each cell, so no two tiles end up
                    // holding the same settings object.
                    NBTTagCompound settings = new NBTTagCompound();
                    root.large.write(settings);
                    tile.large.read(settings);
                }
                tile.sync();
            }
        }
        // The root is fetched again and paired only after every cell exists, so pairing sees the
        // complete footprint.
        TileEntityCanopy tile = placementTile(world, pos);
        if (tile != null) tile.tryPair();
        world.func_175685_c(pos, this, false);
    }

    private static TileEntityCanopy placementTile(World world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        // Tiles that are already marked invalid count as missing, so callers skip cells being
        // removed.
        return tile instanceof TileEntityCanopy && !tile.func_145837_r() ? (TileEntityCanopy)tile : null;
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ) {
        // Holding a pilot seat over a backrest-capable canopy returns false so the seat item can
        // place itself against this block.
        if (player != null && supportsSeatBackrest()
                && player.func_184586_b(hand).func_77973_b() == Item.func_150898_a(ModBlocks.PILOT_SEAT)) {
            return false;
        }
        // Holding any canopy item also returns false, leaving the click to CanopyItem placement.
        if (player != null && player.func_184586_b(hand).func_77973_b() instanceof CanopyItem) return false;
        TileEntityCanopy selected = TileEntityCanopy.at(world, pos);
        // A cockpit part under the player's aim takes priority over the canopy's own actions.
        if (player != null && selected != null && CockpitAssembly.pointed(world, pos, player) != null)
            return CockpitAssembly.activate(world, pos, player, hand);
        // Sneaking on a configurable canopy opens GUI 14 at the owner's position on the server for
        // players allowed to configure. It returns true on both sides so no other action follows.
        if (player != null && selected != null && selected.owner().configurable() && player.func_70093_af()) {
            if (!world.field_72995_K && ConfigurationAccess.canConfigure(player)) {
                BlockPos owner = selected.owner().func_174877_v();
                player.openGui(EvmeVel.instance, 14, world, owner.func_177958_n(), owner.func_177956_o(), owner.func_177952_p());
            }
            return true;
        }
        if (CanopyDisplayHit.use(selected, player, false)) return true;
        // Opening canopies toggle on the server through the owner, whichever cell was clicked.
        if (selected != null && selected.owner().opening()) {
            if (!world.field_72995_K) { TileEntityCanopy tile = TileEntityCanopy.at(world, pos); if (tile != null) tile.owner().toggle(); }
            return true;
        }
        return false;
    }

    @Override
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos from) {
        TileEntityCanopy tile = TileEntityCanopy.at(world, pos);
        // Any neighbor change asks the owner to re-read redstone power, so an input next to any
        // cell reaches the assembly.
        if (tile != null) tile.owner().refreshPower();
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        TileEntityCanopy tile = TileEntityCanopy.at(world, pos);
        // Assembly removal runs before the default break handling and only on the server.
        if (tile != null && !world.field_72995_K) tile.removeAssembly(state);
        super.func_180663_b(world, pos, state);
    }

    /**
     * The harvested item comes from `configuredStack`, so it carries the owner's settings and can
     * be placed again with the same configuration.
     */
    @Override public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state, TileEntity tile, ItemStack tool) { func_180635_a(world, pos, configuredStack(tile instanceof TileEntityCanopy ? (TileEntityCanopy) tile : null)); }
    /**
     * Only the anchor cell, or a cell without a tile or anchor, adds a drop, so a multi-cell
     * canopy yields one item.
     */
    @Override public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune) { TileEntityCanopy tile = world.func_175625_s(pos) instanceof TileEntityCanopy ? (TileEntityCanopy) world.func_175625_s(pos) : null; if (tile == null || tile.anchor == null || pos.equals(tile.anchor)) drops.add(configuredStack(tile)); }
    /**
     * With no tile the stack has no tag; otherwise the owner's large settings become the stack's
     * whole tag.
     */
    public ItemStack configuredStack(TileEntityCanopy tile) { ItemStack stack = new ItemStack(this); if (tile != null) { NBTTagCompound tag = new NBTTagCompound(); tile.owner().large.write(tag); stack.func_77982_d(tag); } return stack; }
    @Override public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player) { return configuredStack(TileEntityCanopy.at(world, pos)); }
    @Override
    public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB query, List<AxisAlignedBB> boxes, Entity entity, boolean actual) {
        // Collision boxes come only from CockpitAssembly; the canopy adds none of its own.
        CockpitAssembly.collision(world, pos, query, boxes);
    }
    @Override
    public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) { return field_185506_k; }
    @Override
    public boolean func_176205_b(IBlockAccess world, BlockPos pos) {
        TileEntityCanopy tile = TileEntityCanopy.at(world, pos);
        // Reports true only for an opening canopy whose owner's progress is exactly 1, meaning
        // fully open.
        return tile != null && tile.owner().opening() && tile.owner().progress == 1F;
    }
    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) { return field_185505_j; }

    /**
     * The selection box covers the whole assembly via the owner, or just this cell when no tile is
     * present.
     */
    @Override public AxisAlignedBB func_180640_a(IBlockState state, World world, BlockPos pos) { TileEntityCanopy tile = TileEntityCanopy.at(world, pos); return tile == null ? new AxisAlignedBB(pos) : tile.owner().selectionBounds(); }
    @Override
    public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos, Vec3d start, Vec3d end) {
        TileEntityCanopy tile = TileEntityCanopy.at(world, pos);
        if (tile == null) return super.func_180636_a(state, world, pos, start, end);
        TileEntityCanopy owner = tile.owner();
        // When the owner draws, the shell hit and any cockpit hit are compared by squared distance
        // from the ray start, and the nearer one wins.
        if (owner.draws()) {
            RayTraceResult shell = owner.trace(start, end);
            RayTraceResult cockpit = CockpitAssembly.ray(world, pos, start, end);
            return cockpit != null && (shell == null || start.func_72436_e(cockpit.field_72307_f) < start.func_72436_e(shell.field_72307_f))
                    ? cockpit : shell;
        }
        // A cell whose owner does not draw returns null when its anchor is missing, is itself or
        // is unloaded, so the ray misses it.
        if (tile.anchor == null || tile.anchor.equals(pos) || !world.func_175667_e(tile.anchor)) return null;
        TileEntityCanopy parent = TileEntityCanopy.at(world, tile.anchor);
        // The default trace is used only when the anchor holds no canopy tile or a different
        // canopy block. Otherwise null is returned, leaving hits to the drawing owner.
        return parent == null || parent.block() != this ? super.func_180636_a(state, world, pos, start, end) : null;
    }

    public static final class CanopyItem extends ItemBlock {
        public CanopyItem(BlockCanopy block) { super(block); }

        @Override
        public boolean func_179222_a(World world, BlockPos pos, EnumFacing side, EntityPlayer player, ItemStack stack) {
            BlockCanopy canopy = (BlockCanopy)field_150939_a;
            if (canopy.supportsSeatBackrest() && CockpitAssembly.root(world, pos) != null) return true;
            if (canopy.sharesUpperSpace(world, pos) || canopy.sharesUpperSpace(world, pos.func_177972_a(side))) return true;
            return super.func_179222_a(world, pos, side, player, stack);
        }

        @Override
        public EnumActionResult func_180614_a(
                EntityPlayer player,
                World world,
                BlockPos pos,
                EnumHand hand,
                EnumFacing side,
                float hitX,
                float hitY,
                float hitZ
        ) {
            BlockCanopy canopy = (BlockCanopy)field_150939_a;
            TileEntityCanopy clickedCanopy = TileEntityCanopy.at(world, pos);
            // Clicking an existing canopy moves pos into the block holding the hit point, nudged
            // 1e-4 back against the side normal. A hit at hitY 1.0 on the UP side becomes y +
            // 0.9999, which stays in the clicked block.
            if (clickedCanopy != null) pos = new BlockPos(new Vec3d(pos).func_72441_c(hitX, hitY, hitZ).func_178788_d(new Vec3d(side.func_176730_m()).func_186678_a(1e-4)));
            ItemStack held = player.func_184586_b(hand);
            // The settings are written into a copy, so the held stack's tag is not changed; the
            // count is reduced only after placement succeeds.
            ItemStack configured = held.func_77946_l();
            LargeCanopySettings settings = new LargeCanopySettings();
            if (held.func_77942_o()) settings.read(held.func_77978_p());
            boolean large = LargeCanopySettings.supports(canopy.kind);
            // Large canopies mount 2 on an upward face and 3 on a downward face, otherwise 0.
            // Other kinds mount 1 under a downward face, otherwise 0.
            settings.mount = large
                    ? (side == EnumFacing.UP ? 2 : side == EnumFacing.DOWN ? 3 : 0)
                    : side == EnumFacing.DOWN ? 1 : 0;
            // A small canopy placed on an existing canopy with mount 0 or 1 inherits that mount.
            if (!large && clickedCanopy != null && clickedCanopy.owner().large.mount < 2) settings.mount = clickedCanopy.owner().large.mount;
            NBTTagCompound tag = configured.func_77942_o() ? configured.func_77978_p() : new NBTTagCompound();
            settings.write(tag);
            configured.func_77982_d(tag);

            // On a horizontal side, large canopies face away from the clicked face, while opening
            // and angled kinds face along it. Other cases use the player's facing.
            EnumFacing facing = side.func_176740_k().func_176722_c() && (large || canopy.opening() || canopy.kind.startsWith("angled_"))
                    ? (large ? side.func_176734_d() : side)
                    : canopy.placementFacing(player);
            if (clickedCanopy != null) facing = clickedCanopy.owner().facing();
            // The clicked block itself is used when it is replaceable or shareable; otherwise
            // placement moves one block out from the clicked side.
            BlockPos dest = world.func_180495_p(pos).func_177230_c().func_176200_f(world, pos)
                || canopy.sharesUpperSpace(world, pos) ? pos : pos.func_177972_a(side);
            if (large && settings.mount >= 2) {
                // Floor and ceiling mounts center the box on the clicked cell in both directions;
                // width 5 shifts it 2 sideways and 2 along the facing.
                dest = dest.func_177967_a(facing.func_176735_f(), canopy.width / 2).func_177967_a(facing, canopy.width / 2);
            } else {
                dest = canopy.placementAnchor(dest, facing);
            }
            TileEntityCockpit cockpit = CockpitAssembly.root(world, pos);
            if (clickedCanopy == null && cockpit != null && canopy.supportsSeatBackrest()) {
                facing = cockpit.facing();
                // Over a cockpit, backrest kinds take the cockpit's facing and sit one block above
                // its root, at the clicked column.
                dest = new BlockPos(pos.func_177958_n(), cockpit.func_174877_v().func_177956_o() + 1, pos.func_177952_p());
                if (canopy.opening() && side == facing.func_176734_d()) dest = dest.func_177967_a(facing, canopy.length - 1);
            }
            if ((cockpit == null || clickedCanopy != null) && !large
                    && (canopy.kind.startsWith("angled_") || canopy.opening())
                    && side.func_176740_k().func_176722_c() && side == facing) {
                // Clicking the side the canopy will face moves it length-1 blocks along the
                // facing, so its far end meets the click; length 3 moves it 2 blocks.
                dest = dest.func_177967_a(facing, canopy.length - 1);
            }
            // Every cell the configured item would occupy must be loaded and editable by this
            // player on the clicked side, or the whole placement fails.
            for (BlockPos cell : LargeCanopyOwnership.itemCells(canopy, dest, facing, configured))
                if (!world.func_175667_e(cell) || !world.func_175660_a(player, cell) || !player.func_175151_a(cell, side, held))
                    return EnumActionResult.FAIL;
            if (!LargeCanopyOwnership.fitsItem(canopy, world, dest, facing, configured)) return EnumActionResult.FAIL;
            IBlockState state = canopy.func_176223_P().func_177226_a(FACING, facing);
            // The configured copy is passed to placement so its settings reach the placed-by hook.
            if (!held.func_190926_b() && placeBlockAt(configured, player, world, dest, side, hitX, hitY, hitZ, state)) {
                SoundType sound = canopy.getSoundType(state, world, dest, player);
                // Volume and pitch follow the standard block placement formula: (volume + 1) / 2
                // and pitch * 0.8.
                world.func_184133_a(player, dest, sound.func_185841_e(), SoundCategory.BLOCKS, (sound.func_185843_a() + 1F) / 2F, sound.func_185847_b() * 0.8F);
                if (!player.field_71075_bZ.field_75098_d) held.func_190918_g(1);
                return EnumActionResult.SUCCESS;
            }
            return EnumActionResult.FAIL;
        }
    }
}

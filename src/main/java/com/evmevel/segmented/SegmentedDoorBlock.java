/*
 * Block for one door cell; cells of this block join into one door assembly, each backed by a
 * SegmentedDoorTile holding its place in the assembly and its settings. Placement, neighbour
 * changes and removal ask the server-side tiles to schedule a refresh, while rendering reads
 * texture, UV phase and the top, bottom and baked flags from the tile. Selection, ray hits and
 * collision come from SegmentedDoorInteractions or a thin closed slab turned to the facing, and
 * water, light and fog queries are handed to WaterloggedParts. Right-clicking either opens the
 * configuration GUI or toggles the door.
 */
package com.evmevel.segmented;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.DoorWaterGush;
import com.evmevel.blocks.ProgrammableHousingState;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.compat.BetterBuildersWandsCompat;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;

import java.util.List;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Door cell block whose tiles together form one segmented door assembly. */
public final class SegmentedDoorBlock extends BlockVandorDirectional {
    /**
     * TOP, BOTTOM and BAKED are filled from the tile in func_176221_a; the constructor's defaults,
     * TOP and BOTTOM true and BAKED false, are also what a cell without a tile reports.
     */
    public static final PropertyBool TOP = PropertyBool.func_177716_a("top");
    public static final PropertyBool BOTTOM = PropertyBool.func_177716_a("bottom");
    public static final PropertyBool BAKED = PropertyBool.func_177716_a("baked");
    /**
     * Unlisted property, so it lives only in the extended state built by getExtendedState and adds
     * nothing to the metadata.
     */
    public static final IUnlistedProperty<Integer> UV_PHASE =
            ProgrammableHousingState.integer("segmented_tile_phase");
    /**
     * Full width and height, but only 2/16 thick around the block's middle (z 7/16 to 9/16);
     * rotated() turns it for other facings.
     */
    private static final AxisAlignedBB CLOSED = new AxisAlignedBB(0, 0, 7D / 16D, 1, 1, 9D / 16D);

    public SegmentedDoorBlock() {
        super("segmented_door");
        func_180632_j(func_176223_P().func_177226_a(TOP, Boolean.TRUE)
                .func_177226_a(BOTTOM, Boolean.TRUE).func_177226_a(BAKED, Boolean.FALSE));
        func_149713_g(0);
        func_149711_c(2.5F);
    }

    @Override protected BlockStateContainer func_180661_e() {
        // FINISH and UV_PHASE are unlisted, so getExtendedState can set them per position without
        // enlarging the state container.
        return new ExtendedBlockState(this, new IProperty[]{FACING, TOP, BOTTOM, BAKED},
                new IUnlistedProperty[]{ProgrammableHousingState.FINISH, UV_PHASE});
    }

    @Override public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Cells without a SegmentedDoorTile get finish -1 and phase 0, and a non-extended state is
        // returned unchanged; for the phase, column 3 with topOffset 2 packs to 3 << 5 | 2 = 98,
        // and column 40 clamps to 31, giving 992.
        TileEntity raw = world.func_175625_s(pos);
        // UV phase packs the clamped column into the upper bits and the row offset into the low five bits.
        return state instanceof IExtendedBlockState
                ? ((IExtendedBlockState) state)
                        .withProperty(ProgrammableHousingState.FINISH,
                                raw instanceof SegmentedDoorTile
                                        ? ((SegmentedDoorTile) raw).effectiveTexture()
                                        : -1)
                        .withProperty(UV_PHASE, raw instanceof SegmentedDoorTile
                                ? Math.max(0, Math.min(31, ((SegmentedDoorTile) raw).column)) << 5
                                        | Math.max(0, Math.min(31, ((SegmentedDoorTile) raw).topOffset))
                                : 0)
                : state;
    }

    @Override public boolean func_176196_c(World world, BlockPos pos) {
        if (!super.func_176196_c(world, pos)) return false;
        // Counts this cell plus the unbroken run of this block straight above and below, each walk
        // stopping at another block or an unloaded position; placement fails once the count passes
        // 32, e.g. 20 cells above and 12 below make 33 and are refused.
        int height = 1;
        for (EnumFacing side : new EnumFacing[] {EnumFacing.UP, EnumFacing.DOWN}) {
            for (BlockPos at = pos.func_177972_a(side);
                    world.func_175667_e(at) && world.func_180495_p(at).func_177230_c() == this;
                    at = at.func_177972_a(side)) {
                if (++height > 32) return false;
            }
        }
        return true;
    }

    public boolean func_149662_c(IBlockState state) { return false; }
    public boolean func_149686_d(IBlockState state) { return false; }
    @Override public boolean hasTileEntity(IBlockState state) { return true; }
    @Override public TileEntity createTileEntity(World world, IBlockState state) { return new SegmentedDoorTile(); }

    @Override public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Cells without a door tile fall back to the constructor defaults for all three flags.
        TileEntity tile = world.func_175625_s(pos);
        SegmentedDoorTile door = tile instanceof SegmentedDoorTile ? (SegmentedDoorTile) tile : null;
        // TOP holds only for the root whose settings direction and position are both 0, and BOTTOM
        // only for the cell whose topOffset is the last row, height - 1.
        return state.func_177226_a(TOP, door == null || door.isRoot()
                        && door.settings.direction == 0
                        && door.settings.position == 0)
                .func_177226_a(BOTTOM, door == null || door.topOffset == door.height - 1)
                .func_177226_a(BAKED, Boolean.valueOf(door != null && door.clientBaked));
    }

    @Override public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing face, float x, float y,
            float z, int meta, EntityLivingBase placer) {
        // Above is checked before below; a new cell touching a loaded cell of this block copies
        // that cell's facing so the cells stay aligned, and only an isolated cell takes the facing
        // from the superclass.
        for (BlockPos other : new BlockPos[] {pos.func_177984_a(), pos.func_177977_b()}) {
            if (world.func_175667_e(other) && world.func_180495_p(other).func_177230_c() == this) {
                return func_176223_P().func_177226_a(FACING,
                        world.func_180495_p(other).func_177229_b(FACING));
            }
        }
        return super.func_180642_a(world, pos, face, x, y, z, meta, placer);
    }

    @Override public void func_180633_a(World world, BlockPos pos, IBlockState state,
            EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        // Runs after the superclass so the tile placed with the block exists when its refresh is
        // scheduled.
        changed(world, pos);
    }

    private static void changed(World world, BlockPos pos) {
        // Server only; on the client, or where the position holds no door tile, nothing happens,
        // and the tile decides what its scheduled refresh rebuilds.
        if (world.field_72995_K) return;
        TileEntity tile = world.func_175625_s(pos);
        if (tile instanceof SegmentedDoorTile) {
            ((SegmentedDoorTile) tile).scheduleRefresh();
        }
    }

    @Override public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block,
            BlockPos from) {
        changed(world, pos);
    }

    @Override public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        // The gush is stopped before the superclass removes the block, and afterwards the cells
        // directly above and below are told to refresh because their assembly has changed.
        DoorWaterGush.stop(world, pos);
        super.func_180663_b(world, pos, state);
        changed(world, pos.func_177984_a());
        changed(world, pos.func_177977_b());
    }

    public static boolean configure(EntityPlayer player, World world, BlockPos pos) {
        // Returns false only when ConfigurationAccess denies editing; the GUI opens from the
        // server side, but both sides return true so the click counts as handled.
        if (!ConfigurationAccess.canEditDialog(player, world, pos)) return false;
        if (!world.field_72995_K) {
            player.openGui(EvmeVel.instance, 30, world, pos.func_177958_n(), pos.func_177956_o(),
                    pos.func_177952_p());
        }
        return true;
    }

    @Override public ItemStack getPickBlock(IBlockState state, RayTraceResult hit, World world,
            BlockPos pos, EntityPlayer player) {
        ItemStack stack = new ItemStack(this);
        SegmentedDoorTile tile = SegmentedDoorTile.at(world, pos);
        // The picked stack carries the tile's itemSettings under BlockEntityTag, the tag vanilla
        // block placement copies into the new tile entity.
        if (tile != null) stack.func_77983_a("BlockEntityTag", tile.itemSettings());
        return stack;
    }

    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state,
            EntityPlayer player, EnumHand hand, EnumFacing face, float x, float y, float z) {
        // Off-hand clicks, clicks holding any block item and clicks holding a Better Builders
        // Wands wand return false, so the held item's own use goes ahead.
        if (hand != EnumHand.MAIN_HAND
                || player.func_184586_b(hand).func_77973_b() instanceof ItemBlock
                || BetterBuildersWandsCompat.isBbwWand(player.func_184586_b(hand))) return false;
        // Sneaking or holding the configurizer opens configuration instead of toggling.
        if (player.func_70093_af() || player.func_184586_b(hand).func_77973_b() == ModItems.CONFIGURIZER) {
            return configure(player, world, pos);
        }
        TileEntity tile = world.func_175625_s(pos);
        // Toggling runs only on the server and only if the world's player-and-position check
        // passes; an IllegalArgumentException from toggle is sent to the player as a status
        // message instead of propagating, and the click still returns true.
        if (!world.field_72995_K && tile instanceof SegmentedDoorTile && world.func_175660_a(player, pos)) {
            try {
                ((SegmentedDoorTile) tile).toggle(player);
            } catch (IllegalArgumentException denied) {
                player.func_146105_b(new TextComponentString(denied.getMessage()), true);
            }
        }
        return true;
    }

    /**
     * Takes a box in the unrotated layout and turns it inside the unit cell to the state's facing:
     * SOUTH mirrors x and z, WEST and EAST swap x and z with one axis flipped, and any other
     * facing keeps the box. For CLOSED, EAST gives x 7/16 to 9/16 across z 0 to 1.
     */
    static AxisAlignedBB rotated(AxisAlignedBB b, IBlockState state) {
        switch ((EnumFacing) state.func_177229_b(FACING)) {
            case SOUTH: return new AxisAlignedBB(1 - b.field_72336_d, b.field_72338_b, 1 - b.field_72334_f, 1 - b.field_72340_a, b.field_72337_e, 1 - b.field_72339_c);
            case WEST: return new AxisAlignedBB(b.field_72339_c, b.field_72338_b, 1 - b.field_72336_d, b.field_72334_f, b.field_72337_e, 1 - b.field_72340_a);
            case EAST: return new AxisAlignedBB(1 - b.field_72334_f, b.field_72338_b, b.field_72340_a, 1 - b.field_72339_c, b.field_72337_e, b.field_72336_d);
            default: return b;
        }
    }

    /**
     * Gives a world-space header strip only for the edge cell the direction picks: direction 0
     * tops the topOffset 0 cell, 1 lines the bottom of the last row, 2 the low-x side of column 0
     * and 3 the high-x side of the last column; every other cell gets null. Each strip is 1/4 deep
     * (3/8 to 5/8 plus the depth offset), 0.125 thick, overshoots the cell face by 0.002, and is
     * then turned to the facing and moved to the tile's position.
     */
    public static AxisAlignedBB headerBounds(SegmentedDoorTile tile) {
        int direction = tile.settings.direction;
        AxisAlignedBB box = null;
        double depth = tile.settings.depthOffset();
        if (direction == 0 && tile.topOffset == 0) { box = new AxisAlignedBB(0, 0.877, 3D / 8D + depth, 1, 1.002, 5D / 8D + depth); }
        if (direction == 1 && tile.topOffset == tile.height - 1) { box = new AxisAlignedBB(0, -0.002, 3D / 8D + depth, 1, 0.123, 5D / 8D + depth); }
        if (direction == 2 && tile.column == 0) { box = new AxisAlignedBB(-0.002, 0, 3D / 8D + depth, 0.123, 1, 5D / 8D + depth); }
        if (direction == 3 && tile.column == tile.columns - 1) { box = new AxisAlignedBB(0.877, 0, 3D / 8D + depth, 1.002, 1, 5D / 8D + depth); }
        return box == null ? null : rotated(box, tile.func_145831_w().func_180495_p(tile.func_174877_v())).func_186670_a(tile.func_174877_v());
    }

    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity raw = world.func_175625_s(pos);
        // SegmentedDoorInteractions.bounds is shifted by the negated position, turning it into
        // block-relative form; cells without a tile use the turned closed slab.
        return raw instanceof SegmentedDoorTile
                ? SegmentedDoorInteractions.bounds((SegmentedDoorTile) raw)
                        .func_72317_d(-pos.func_177958_n(), -pos.func_177956_o(), -pos.func_177952_p())
                : rotated(CLOSED, state);
    }

    @Override public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos,
            Vec3d start, Vec3d end) {
        TileEntity raw = world.func_175625_s(pos);
        // Ray hits on a door cell are resolved entirely by SegmentedDoorInteractions.hit with the
        // world-space start and end.
        return raw instanceof SegmentedDoorTile
                ? SegmentedDoorInteractions.hit((SegmentedDoorTile) raw, start, end)
                : super.func_180636_a(state, world, pos, start, end);
    }

    @Override public void func_180650_b(World world, BlockPos pos, IBlockState state, Random random) {
        // A scheduled tick only reports the opened door to DoorWaterGush; the block state is not
        // changed here.
        DoorWaterGush.opened(world, pos);
    }

    /**
     * This override and the liquid, viewpoint, entity-material and fog ones below all defer to
     * WaterloggedParts, keyed by world and position.
     */
    @Override public Boolean isAABBInsideMaterial(World world, BlockPos pos, AxisAlignedBB box, Material material) {
        return WaterloggedParts.intersects(world, pos, box, material);
    }

    public Boolean isAABBInsideLiquid(World world, BlockPos pos, AxisAlignedBB box) {
        return WaterloggedParts.liquid(world, pos, box);
    }

    public IBlockState getStateAtViewpoint(IBlockState state, IBlockAccess world, BlockPos pos, Vec3d point) {
        return WaterloggedParts.viewpoint(state, world, pos, point);
    }

    public Boolean isEntityInsideMaterial(IBlockAccess world, BlockPos pos, IBlockState state,
            Entity entity, double height, Material material, boolean head) {
        return WaterloggedParts.entity(world, pos, entity, height, material, head);
    }

    @Override public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Light is the brighter of the block's own value and the value WaterloggedParts reports.
        return Math.max(super.getLightValue(state, world, pos), WaterloggedParts.light(world, pos));
    }

    @SideOnly(Side.CLIENT) @Override public Vec3d getFogColor(World world, BlockPos pos, IBlockState state,
            Entity entity, Vec3d original, float partial) {
        return WaterloggedParts.fogColor(world, pos, entity, original, partial);
    }

    @Override public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB query,
            List<AxisAlignedBB> out, Entity entity, boolean actual) {
        TileEntity raw = world.func_175625_s(pos);
        SegmentedDoorTile tile = raw instanceof SegmentedDoorTile ? (SegmentedDoorTile) raw : null;
        // A missing tile or a closed door adds the closed slab, pushed along z by the depth offset
        // before turning (no push without a tile); otherwise no slab is added here, and
        // SegmentedDoorCollisions supplies boxes for roots that are open or heading open.
        if (tile == null || tile.closed()) {
            func_185492_a(pos, query, out, rotated(CLOSED.func_72317_d(0, 0,
                    tile == null ? 0 : tile.settings.depthOffset()), state));
        }
        // The header strip is added whenever it touches the query, whether the door is open or
        // closed.
        final AxisAlignedBB header = tile == null ? null : headerBounds(tile);
        if (header != null && header.func_72326_a(query)) {
            out.add(header);
        }
    }
}

/*
 * Block for track cells in three styles, where each cell holds a TrackTile carrying its style,
 * appearance and any controller link. Adding, placing, neighbour changes and breaking all ask
 * TrackWorld.requestAround to recompute nearby cells, and breaking also releases the cached group
 * and rebuilds a separate controller. Rendering receives appearance and style through the extended
 * state, while bounds, collision and ray traces use TrackGeometry boxes for style, facing and
 * appearance unless a loaded controller takes over. Drops and pick-block give a COMPACT item whose
 * NBT carries the controller's or tile's settings plus the style ordinal.
 */
package com.evmevel.gear.track;

import com.evmevel.EvmeVel;
import com.evmevel.gear.GearAssembly;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.track.core.TrackTopology;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.vehicle.VehicleWorld;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.SoundType;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;

public final class TrackBlock extends GearBlock {
    /**
     * Style of this block instance, used by the static style lookup only when the position has no
     * TrackTile.
     */
    private final TrackTopology.Style style;

    public TrackBlock(String id, TrackTopology.Style style) {
        super(id, Kind.TRACK);
        this.style = style;
        func_149663_c("evmevel." + id);
        func_149647_a(EvmeVel.VANDOR_LABS_TAB);
        func_149672_a(SoundType.field_185852_e);
        func_149711_c(2.5f);
        func_149752_b(8f);
        func_149713_g(0);
        // Default state faces north and is not assembled.
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH)
                .func_177226_a(ASSEMBLED, false));
    }

    public TrackTopology.Style style() {
        return style;
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        // FACING and ASSEMBLED are real state properties; appearance and style are unlisted, so
        // they exist only in the state built by getExtendedState and never reach metadata.
        return new ExtendedBlockState(this, new IProperty[]{FACING, ASSEMBLED},
                new IUnlistedProperty[]{TrackAppearance.PROPERTY, TrackAppearance.STYLE});
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        return super.func_176203_a(meta);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        return super.func_176201_c(state);
    }

    @Override
    public Item func_180660_a(IBlockState state, Random rand, int fortune) {
        // Every style yields the COMPACT item; the real style travels in the stack NBT written by
        // configuredItem.
        return Item.func_150898_a(TrackRegistry.COMPACT);
    }

    @Override
    public ItemStack func_185473_a(World world, BlockPos pos, IBlockState state) {
        return new ItemStack(TrackRegistry.COMPACT);
    }

    /**
     * Builds a COMPACT stack; with a TrackTile it takes the loaded controller's settings, or the
     * tile's own when no controller is loaded, adds the tile style ordinal as TrackStyle and
     * stores the compound under ModularGearSettings, while without a TrackTile the stack has no
     * tag.
     */
    private ItemStack configuredItem(TileEntity existing) {
        ItemStack stack = new ItemStack(TrackRegistry.COMPACT);
        if (existing instanceof TrackTile) {
            TrackTile track = (TrackTile) existing;
            GearTileEntity controller = track.loadedController();
            GearTileEntity owner = controller != null ? controller : track;
            NBTTagCompound settings = owner.settings();
            settings.func_74768_a("TrackStyle", track.style().ordinal());
            stack.func_77983_a("ModularGearSettings", settings);
        }
        return stack;
    }

    @Override
    public ItemStack getPickBlock(IBlockState state, RayTraceResult target,
                                  World world, BlockPos pos, EntityPlayer player) {
        return configuredItem(world.func_175625_s(pos));
    }

    @Override
    public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world,
                         BlockPos pos, IBlockState state, int fortune) {
        TileEntity existing = world.func_175625_s(pos);
        // A tile that reports a retained payload adds nothing to the drops.
        if (existing instanceof TrackTile && ((TrackTile) existing).hasRetainedPayload()) return;
        drops.add(configuredItem(existing));
    }

    /**
     * Harvesting drops the configured stack itself; when the tile reports its recovery item as
     * already dropped, stats, exhaustion and the drop are all skipped.
     */
    @Override
    public void func_180657_a(World world, EntityPlayer player, BlockPos pos,
                              IBlockState state, TileEntity existing, ItemStack tool) {
        if (existing instanceof TrackTile && ((TrackTile) existing).recoveryDropped()) return;
        StatBase stat = StatList.func_188055_a(this);
        if (stat != null) player.func_71029_a(stat);
        // Adds the same 0.005 exhaustion as ordinary block harvesting.
        player.func_71020_j(0.005F);
        func_180635_a(world, pos, configuredItem(existing));
    }

    @Override
    public int func_180651_a(IBlockState state) {
        return 0;
    }

    @Override
    public IBlockState getStateForPlacement(World world, BlockPos pos,
                                            EnumFacing side, float x, float y, float z,
                                            int meta, EntityLivingBase placer,
                                            EnumHand hand) {
        // Forwards to the older placement variant so both entry points pick the same facing.
        return func_180642_a(world, pos, side, x, y, z, meta, placer);
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side,
                                     float x, float y, float z, int meta,
                                     EntityLivingBase placer) {
        // The anchor is the block behind the clicked face: next to a track or extender the new
        // cell copies its FACING, on a horizontal face it takes that face rotated clockwise
        // (clicking a north face gives EAST), and on a top or bottom face it takes the opposite of
        // the placer's horizontal facing.
        IBlockState anchor = world.func_180495_p(pos.func_177972_a(side.func_176734_d()));
        EnumFacing facing;
        if (anchor.func_177230_c() instanceof TrackBlock || GearAssembly.isExtender(anchor)) {
            facing = anchor.func_177229_b(FACING);
        } else if (side.func_176740_k().func_176722_c()) {
            facing = side.func_176746_e();
        } else {
            facing = placer.func_174811_aO().func_176734_d();
        }
        return func_176223_P().func_177226_a(FACING, facing);
    }

    /**
     * Style lookup order: the tile's style, then the block instance's style, and COMPACT for any
     * block that is not a track.
     */
    public static TrackTopology.Style style(IBlockAccess world, BlockPos pos) {
        TileEntity existing = world.func_175625_s(pos);
        if (existing instanceof TrackTile) return ((TrackTile) existing).style();
        IBlockState state = world.func_180495_p(pos);
        return state.func_177230_c() instanceof TrackBlock
                ? ((TrackBlock) state.func_177230_c()).style()
                : TrackTopology.Style.COMPACT;
    }

    @Override
    public boolean hasTileEntity(IBlockState state) {
        // Every state has a tile, so style, appearance and controller are looked up per position.
        return true;
    }

    @Override
    public TileEntity func_149915_a(World world, int meta) {
        return new TrackTile();
    }

    @Override
    public boolean func_149662_c(IBlockState state) {
        // Not opaque and not a full cube, since the part boxes leave gaps in the cell.
        return false;
    }

    @Override
    public boolean func_149686_d(IBlockState state) {
        return false;
    }

    @Override
    public BlockRenderLayer func_180664_k() {
        return BlockRenderLayer.CUTOUT;
    }

    @Override
    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state,
                                        BlockPos pos, EnumFacing face) {
        // UNDEFINED for every face, so no face counts as a solid side.
        return BlockFaceShape.UNDEFINED;
    }

    @Override
    public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Inside a VehicleWorld that has a craft, the cell is rendered as assembled whatever its
        // stored ASSEMBLED value is.
        if (world instanceof VehicleWorld && ((VehicleWorld) world).craft != null) {
            state = state.func_177226_a(ASSEMBLED, true);
        }
        // The cast relies on the state coming from the ExtendedBlockState container built in
        // func_180661_e.
        return ((IExtendedBlockState) state)
                .withProperty(TrackAppearance.PROPERTY, appearance(world, pos))
                .withProperty(TrackAppearance.STYLE, style(world, pos).ordinal());
    }

    public static TrackAppearance appearance(IBlockAccess world, BlockPos pos) {
        TileEntity existing = world.func_175625_s(pos);
        return existing instanceof TrackTile
                ? ((TrackTile) existing).appearance()
                : TrackAppearance.SINGLE;
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state,
                                 EntityPlayer player, EnumHand hand,
                                 EnumFacing side, float x, float y, float z) {
        // Off-hand clicks are ignored so one click is not handled twice.
        if (hand != EnumHand.MAIN_HAND) return false;
        // An empty hand, sneaking or the configurizer opens the configuration dialog;
        // any other held item falls through to the default handling.
        if (!player.func_184586_b(hand).func_190926_b()
                && !player.func_70093_af()
                && player.func_184586_b(hand).func_77973_b() != ModItems.CONFIGURIZER) {
            return super.func_180639_a(world, pos, state, player, hand, side, x, y, z);
        }
        // Only the server opens the dialog (GUI id 20), and only when ConfigurationAccess allows
        // it; the method still returns true on the client so the click counts as handled.
        if (!world.field_72995_K && ConfigurationAccess.canEditDialog(player, world, pos)) {
            player.openGui(EvmeVel.instance,
                    20,
                    world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        }
        return true;
    }

    @Override
    public void func_176213_c(World world, BlockPos pos, IBlockState state) {
        // Newly added cells and their neighbours get their track shape recomputed.
        TrackWorld.requestAround(world, pos);
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state,
                              EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        TrackWorld.requestAround(world, pos);
    }

    @Override
    public void func_189540_a(IBlockState state, World world, BlockPos pos,
                              Block neighbor, BlockPos neighborPos) {
        // Any neighbour change can alter which sides connect, so the surroundings are recomputed.
        super.func_189540_a(state, world, pos, neighbor, neighborPos);
        TrackWorld.requestAround(world, pos);
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        // The style is remembered on both sides before the tile is removed; on the server the
        // cached group is released and a loaded controller other than this tile that is still
        // valid is rebuilt, then super removes the block and the neighbours are recomputed without
        // it.
        TileEntity existing = world.func_175625_s(pos);
        if (existing instanceof TrackTile) ((TrackTile) existing).rememberStyle();
        if (!world.field_72995_K && existing instanceof TrackTile) {
            GearTileEntity controller = ((TrackTile) existing).loadedController();
            TrackWorld.releaseCachedGroup(world, (TrackTile) existing);
            if (controller != null && controller != existing
                    && !controller.func_145837_r()) {
                controller.rebuild();
            }
        }
        super.func_180663_b(world, pos, state);
        TrackWorld.requestAround(world, pos);
    }

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Selection bounds are the union of all part boxes for this cell.
        return TrackGeometry.bounds(style(world, pos),
                state.func_177229_b(FACING), appearance(world, pos));
    }

    @Override
    @Nullable
    public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world,
                                       BlockPos pos) {
        TileEntity existing = world.func_175625_s(pos);
        GearTileEntity controller = existing instanceof TrackTile
                ? ((TrackTile) existing).loadedController()
                : null;
        // An operational loaded controller makes this cell return field_185506_k; otherwise the
        // union of the part boxes is used.
        return controller != null && controller.isOperational()
                ? field_185506_k : func_185496_a(state, world, pos);
    }

    @Override
    public void func_185477_a(IBlockState state, World world, BlockPos pos,
                              AxisAlignedBB entityBox, List<AxisAlignedBB> boxes,
                              @Nullable Entity entity, boolean isActualState) {
        // Foot cells that belong to a loaded controller use the default collision;
        // everything else collides with the track's own part boxes.
        if (GearAssembly.isFoot(state)) {
            TileEntity existing = world.func_175625_s(pos);
            // Foot cells whose tile has a loaded controller fall back to the default collision;
            // all other cells collide with their individual part boxes.
            if (existing instanceof GearTileEntity
                    && ((GearTileEntity) existing).hasLoadedController()) {
                super.func_185477_a(state, world, pos, entityBox, boxes, entity,
                        isActualState);
                return;
            }
        }
        for (AxisAlignedBB local : TrackGeometry.boxes(style(world, pos),
                state.func_177229_b(FACING), appearance(world, pos))) {
            // Each part box is offset to the position and added only if it meets the entity box.
            func_185492_a(pos, entityBox, boxes, local);
        }
    }

    @Override
    public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos,
                                        Vec3d start, Vec3d end) {
        TileEntity existing = world.func_175625_s(pos);
        // With a loaded controller the default ray trace is used.
        if (existing instanceof TrackTile && ((TrackTile) existing).hasLoadedController()) {
            return super.func_180636_a(state, world, pos, start, end);
        }
        RayTraceResult best = null;
        for (AxisAlignedBB local : TrackGeometry.boxes(style(world, pos),
                state.func_177229_b(FACING), appearance(world, pos))) {
            // Each part box is offset into world space and intersected with the ray; the hit
            // nearest to start by squared distance is kept and rebuilt with this position, and
            // null is returned when no box is hit.
            RayTraceResult hit = local.func_186670_a(pos).func_72327_a(start, end);
            if (hit != null && (best == null
                    || start.func_72436_e(hit.field_72307_f) < start.func_72436_e(best.field_72307_f)))
                best = new RayTraceResult(hit.field_72307_f, hit.field_178784_b, pos);
        }
        return best;
    }
}

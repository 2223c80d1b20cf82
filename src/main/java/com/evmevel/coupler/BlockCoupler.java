/*
 * Defines a coupler block whose metadata holds a facing and a lock flag, plus an unlisted frame-up
 * direction that comes from its tile entity rather than from metadata. Selection bounds, collision
 * boxes and ray tracing all get that direction from frameUp, which asks TileCoupler and otherwise
 * falls back to CouplerShape.defaultUp for the facing. They then pass it to the overridable
 * collisionBoxes and bounds, which delegate to CouplerShape. Placement by a player authorizes that
 * player on the tile, and neighbor changes make the tile sample. Main-hand activation either opens
 * the coupler GUI or toggles manual state.
 */
package com.evmevel.coupler;

import com.evmevel.blocks.BlockVandor;

import java.util.List;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;

/**
 * Coupler block whose shape follows its facing, its lock state and the orientation of its frame.
 */
public class BlockCoupler extends BlockVandor {
    public static final PropertyDirection FACING = PropertyDirection.func_177714_a("facing");
    public static final PropertyBool LOCKED = PropertyBool.func_177716_a("locked");

    /**
     * Carries the frame-up direction as its EnumFacing index, which is why only 0 to 5 are valid;
     * null and out-of-range values are rejected.
     */
    public static final IUnlistedProperty<Integer> FRAME_UP = new IUnlistedProperty<Integer>() {
        @Override public String getName() { return "coupler_frame_up"; }
        @Override public boolean isValid(Integer value) { return value != null && value >= 0 && value < 6; }
        @Override public Class<Integer> getType() { return Integer.class; }
        @Override public String valueToString(Integer value) { return String.valueOf(value); }
    };

    public BlockCoupler() { this("square_coupler"); }
    protected BlockCoupler(String name) {
        super(name);
        // The default state faces north and is unlocked; placement later overrides only the
        // facing.
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH).func_177226_a(LOCKED, false));
    }

    @Override protected BlockStateContainer func_180661_e() {
        // FRAME_UP is unlisted, so it never takes part in metadata and is filled in only by
        // getExtendedState.
        return new ExtendedBlockState(this, new IProperty[] { FACING, LOCKED }, new IUnlistedProperty<?>[] { FRAME_UP });
    }

    @Override public IBlockState func_176203_a(int meta) {
        // Decodes metadata with the low three bits as the facing index and bit 8 as the lock flag;
        // for example meta 11 (8 | 3) gives facing index 3, locked.
        return func_176223_P().func_177226_a(FACING, EnumFacing.func_82600_a(meta & 7))
                .func_177226_a(LOCKED, (meta & 8) != 0);
    }

    @Override public int func_176201_c(IBlockState state) {
        // Inverse of the decoding above: a facing index of 0 to 5 fits in three bits, so it never
        // overlaps the lock bit 8.
        return state.func_177229_b(FACING).func_176745_a() | (state.func_177229_b(LOCKED) ? 8 : 0);
    }

    @Override public IBlockState func_185499_a(IBlockState state, Rotation rotation) {
        // Rotation and mirroring change only the facing; the lock flag is carried over unchanged.
        return state.func_177226_a(FACING, rotation.func_185831_a(state.func_177229_b(FACING)));
    }

    @Override public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
        return state.func_177226_a(FACING, mirror.func_185803_b(state.func_177229_b(FACING)));
    }

    @Override public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side,
            float hitX, float hitY, float hitZ, int meta, EntityLivingBase actor) {
        // The clicked side becomes the facing, the lock flag stays at its default of false, and
        // the incoming meta is ignored.
        return func_176223_P().func_177226_a(FACING, side);
    }

    @Override public void func_180633_a(World world, BlockPos pos, IBlockState state,
            EntityLivingBase actor, ItemStack stack) {
        super.func_180633_a(world, pos, state, actor, stack);
        // Runs after the inherited placement logic; only a player placer is authorized, and only
        // if the tile at pos is a TileCoupler.
        TileEntity tile = world.func_175625_s(pos);
        if (tile instanceof TileCoupler && actor instanceof EntityPlayer)
            ((TileCoupler) tile).authorize((EntityPlayer) actor);
    }

    @Override public boolean hasTileEntity(IBlockState state) { return true; }
    @Override public TileEntity createTileEntity(World world, IBlockState state) { return new TileCoupler(); }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    @Override public net.minecraft.block.state.BlockFaceShape func_193383_a(
            IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) {
        // The block is neither opaque nor full, and it reports every face as UNDEFINED.
        return net.minecraft.block.state.BlockFaceShape.UNDEFINED;
    }

    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Uses the same frame-up lookup as collision and ray tracing, so all three shapes agree
        // for a given tile.
        return bounds(state, frameUp(state, world, pos));
    }

    @Override public void func_185477_a(IBlockState state, World world, BlockPos pos,
            AxisAlignedBB mask, List<AxisAlignedBB> out, Entity entity, boolean actual) {
        // Each box is given to the inherited helper together with pos and mask.
        for (AxisAlignedBB box : collisionBoxes(state, frameUp(state, world, pos)))
            func_185492_a(pos, mask, out, box);
    }

    /**
     * Uses the default frame-up for the facing, so any orientation stored in a tile is ignored;
     * the boxes are shifted by origin before being appended.
     */
    public void appendCollisionBoxes(IBlockState state, BlockPos origin, List<AxisAlignedBB> out) {
        for (AxisAlignedBB box : collisionBoxes(state)) out.add(box.func_186670_a(origin));
    }

    /**
     * Takes the frame-up from frameTag through CouplerFrameData.up instead of from a tile, then
     * shifts each box by origin.
     */
    public void appendCollisionBoxes(IBlockState state, BlockPos origin, NBTTagCompound frameTag,
            List<AxisAlignedBB> out) {
        for (AxisAlignedBB box : collisionBoxes(state, CouplerFrameData.up(state, frameTag)))
            out.add(box.func_186670_a(origin));
    }

    protected AxisAlignedBB[] collisionBoxes(IBlockState state) {
        return collisionBoxes(state, CouplerShape.defaultUp(state.func_177229_b(FACING)));
    }

    protected AxisAlignedBB[] collisionBoxes(IBlockState state, EnumFacing frameUp) {
        return CouplerShape.getBoxes(state.func_177229_b(FACING), frameUp, state.func_177229_b(LOCKED));
    }

    protected AxisAlignedBB bounds(IBlockState state, EnumFacing frameUp) {
        return CouplerShape.getBounds(state.func_177229_b(FACING), frameUp, state.func_177229_b(LOCKED));
    }

    /**
     * A null world, a missing or foreign tile, or a tile whose frameUp throws
     * IllegalArgumentException all end in the default frame-up for the facing.
     */
    protected EnumFacing frameUp(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity tile = world == null ? null : world.func_175625_s(pos);
        if (tile instanceof TileCoupler) {
            try {
                return ((TileCoupler) tile).frameUp(state);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return CouplerShape.defaultUp(state.func_177229_b(FACING));
    }

    @Override public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Non-extended states cannot carry FRAME_UP and are returned as is.
        if (!(state instanceof IExtendedBlockState)) return state;
        EnumFacing frameUp = frameUp(state, world, pos);
        // When the frame-up is just the default for the facing, the state is left without FRAME_UP
        // set.
        if (frameUp == CouplerShape.defaultUp(state.func_177229_b(FACING))) return state;
        return ((IExtendedBlockState) state).withProperty(FRAME_UP, frameUp.func_176745_a());
    }

    @Override public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos,
            Vec3d start, Vec3d end) {
        // Keeps the hit whose start.func_72436_e value is smallest; the strict comparison lets an
        // equal hit keep the earlier box. The result names pos rather than a box, and it stays
        // null if no box is hit.
        RayTraceResult nearest = null;
        double distance = Double.POSITIVE_INFINITY;
        for (AxisAlignedBB box : collisionBoxes(state, frameUp(state, world, pos))) {
            RayTraceResult hit = box.func_186670_a(pos).func_72327_a(start, end);
            if (hit == null || start.func_72436_e(hit.field_72307_f) >= distance) continue;
            distance = start.func_72436_e(hit.field_72307_f);
            nearest = new RayTraceResult(hit.field_72307_f, hit.field_178784_b, pos);
        }
        return nearest;
    }

    /** Height of the coupling plane within the block. */
    public static double couplingHeight(IBlockState state) {
        // Full couplers couple at mid-height 0.5, while slabs use the middle of their occupied
        // half: 0.75 for the top half and 0.25 for the bottom half.
        return state.func_177230_c() instanceof BlockCouplerSlab
                ? (state.func_177229_b(BlockCouplerSlab.HALF) == net.minecraft.block.BlockSlab.EnumBlockHalf.TOP ? 0.75 : 0.25)
                : 0.5;
    }

    @Override public void func_189540_a(IBlockState state, World world, BlockPos pos,
            net.minecraft.block.Block block, BlockPos source) {
        // Any neighbor change makes the tile sample again.
        TileEntity tile = world.func_175625_s(pos);
        if (tile instanceof TileCoupler) ((TileCoupler) tile).sample();
    }

    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer actor,
            EnumHand hand, EnumFacing face, float x, float y, float z) {
        // Off-hand clicks return false and do nothing, while main-hand clicks always return true
        // below.
        if (hand != EnumHand.MAIN_HAND) return false;
        // Either actor.func_70093_af() or holding CONFIGURIZER in the main hand opens the GUI;
        // open itself bails out on the client.
        if (actor.func_70093_af() || actor.func_184614_ca().func_77973_b() == com.evmevel.items.ModItems.CONFIGURIZER)
            ContainerCoupler.open(actor, world, pos);
        else if (!world.field_72995_K && ContainerCoupler.resolve(actor, world, pos) != null) {
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof TileCoupler) ((TileCoupler) tile).toggleManual(actor);
        }
        return true;
    }

    public static boolean separates(IBlockState first, IBlockState second) {
        // True only when both states are couplers and at least one of them is unlocked; a
        // non-coupler on either side gives false.
        return first.func_177230_c() instanceof BlockCoupler && second.func_177230_c() instanceof BlockCoupler
                && (!first.func_177229_b(LOCKED) || !second.func_177229_b(LOCKED));
    }
}

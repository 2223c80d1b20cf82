/*
 * Defines the family of signal controls. Their tile holds the detent step, the base mount and the
 * channel settings, and the block only reads these back. The actual state takes LEVEL from the
 * tile's step, and the extended state packs base height, tilt and tilt direction into the unlisted
 * MOUNT for the model. A plain click moves the tile to the next detent and plays a click; a
 * sneaking click opens GUI 2. Both the picked item and the drop carry the tile's channel
 * configuration, which placement reads back into the mount. The harvest path keeps the block in
 * place until the drops are built, so the tile is still readable.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.tiles.TileEntitySignalControl;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.SoundEvents;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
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
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;

/**
 * Thruster lever, airliner and fighter throttles and wall slider: a mounted control with four
 * detents (off, low, medium, high) that sends the detent's level. Types 0 to 2 are the thruster
 * lever and the two throttles; the wall slider is the one control whose type is not selectable.
 * LEVEL is filled from the tile's step and MOUNT (height + 4 tilt + 16 direction) from its mount.
 */
public class BlockSignalControl extends BlockVandorSwitch {
    /**
     * Filled only by the actual state; the constructor sets the default to 0.
     */
    public static final PropertyInteger LEVEL = PropertyInteger.func_177719_a("level", 0, 3);
    public static final IUnlistedProperty<Integer> MOUNT = new IUnlistedProperty<Integer>() {
        @Override public String getName() { return "mount"; }
        // Values 0 to 63 are valid. With height and tilt each in 0 to 3, the direction can
        // therefore be at most 3. Example: height 2, tilt 1 and direction 3 pack to 2 + 4 + 48 =
        // 54.
        @Override public boolean isValid(Integer value) { return value != null && value >= 0 && value < 64; }
        @Override public Class<Integer> getType() { return Integer.class; }
        @Override public String valueToString(Integer value) { return String.valueOf(value); }
    };
    /**
     * Floor plate: half a block wide, an eighth of a block tall, centred on the floor.
     */
    private static final AxisAlignedBB FLOOR_SUPPORT = new AxisAlignedBB(0.25D, 0.0D, 0.25D, 0.75D, 0.125D, 0.75D);
    /**
     * Wall plate: a narrow upright strip against the low-z face, an eighth of a block deep.
     */
    private static final AxisAlignedBB WALL_SUPPORT = new AxisAlignedBB(0.375D, 0.125D, 0.0D, 0.625D, 0.875D, 0.125D);

    private final int type;
    private final boolean selectable;

    public BlockSignalControl(String name, int type, boolean selectable) {
        super(name, false);
        // Types outside 0 to 2 are rejected at construction, so controlKind always has a name to
        // return.
        if (type < 0 || type > 2) throw new IllegalArgumentException("Invalid signal control type " + type);
        this.type = type;
        this.selectable = selectable;
        func_180632_j(func_176223_P().func_177226_a(LEVEL, Integer.valueOf(0)));
    }

    public int controlType() { return type; }

    public boolean hasSelectableType() { return selectable; }

    /** Every signal control stands on a base the alignifier can raise and tilt. */
    public boolean hasAdjustableBase() { return true; }

    public String controlKind() {
        // An unselectable control is the wall slider, whatever its type.
        if (!selectable) return "wall_slider";
        return type == 0 ? "thruster_lever" : type == 1 ? "airliner_throttle" : "fighter_throttle";
    }

    /** The base plate the control stands on, in its unrotated pose. */
    public AxisAlignedBB supportBounds(IBlockState state) {
        // A vertical FACING means a floor or ceiling mount and takes the floor plate; any
        // horizontal FACING takes the wall plate.
        return ((EnumFacing) state.func_177229_b(FACING)).func_176740_k() == EnumFacing.Axis.Y ? FLOOR_SUPPORT : WALL_SUPPORT;
    }

    /** The detent click; higher detents click higher. */
    public static void playClick(World world, Vec3d at, int step) {
        if (world == null || at == null) return;
        // The step is clamped to 0..3, giving pitch 0.5 at off up to 0.8 at high, at volume 0.5.
        // The sound has no source player.
        world.func_184148_a(null, at.field_72450_a, at.field_72448_b, at.field_72449_c, SoundEvents.field_187750_dc,
                SoundCategory.BLOCKS, 0.5F, 0.5F + 0.1F * Math.max(0, Math.min(3, step)));
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        // FACING, ON and ROTATION come from the parent. MOUNT is unlisted, so it never enters
        // metadata and reaches the model only through the extended state.
        return new ExtendedBlockState(this, new IProperty[] { FACING, ON, ROTATION, LEVEL }, new IUnlistedProperty[] { MOUNT });
    }

    private static TileEntitySignalControl control(IBlockAccess world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        // Returns null when the tile is missing or of another type, and every caller checks for
        // that.
        return tile instanceof TileEntitySignalControl ? (TileEntitySignalControl) tile : null;
    }

    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntitySignalControl tile = control(world, pos);
        // Without a tile, LEVEL falls back to 0.
        return super.func_176221_a(state, world, pos).func_177226_a(LEVEL, Integer.valueOf(tile == null ? 0 : tile.getStep()));
    }

    @Override
    public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntitySignalControl tile = control(world, pos);
        // Each term has its own multiplier, so the model can split the value back into height,
        // tilt and direction.
        int mount = tile == null ? 0 : tile.getBaseHeight() + 4 * tile.getBaseTilt() + 16 * tile.getTiltDirection();
        // A state that is not extended is returned without MOUNT.
        return state instanceof IExtendedBlockState ? ((IExtendedBlockState) state).withProperty(MOUNT, Integer.valueOf(mount)) : state;
    }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) { return new TileEntitySignalControl(); }

    /** Sneaking opens configuration; a click moves to the next detent, high wrapping to off. */
    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
            EnumFacing facing, float hitX, float hitY, float hitZ) {
        // Sneaking is handled before the side check and returns true on both sides. The GUI opens
        // only where field_72995_K is false and a tile exists.
        if (player.func_70093_af()) {
            if (!world.field_72995_K && control(world, pos) != null)
                player.openGui(EvmeVel.instance, 2, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
            return true;
        }
        // Where field_72995_K is true, the click is reported as handled without changing the step.
        if (world.field_72995_K) return true;
        TileEntitySignalControl tile = control(world, pos);
        if (tile == null) return false;
        // The modulo wraps the last step back to 0 instead of going past STEPS.
        int next = (tile.getStep() + 1) % TileEntitySignalControl.STEPS;
        tile.setStep(next);
        // The click plays at the block centre, pitched by the new step.
        playClick(world, new Vec3d(pos).func_72441_c(0.5D, 0.5D, 0.5D), next);
        return true;
    }

    private ItemStack configured(IBlockAccess world, BlockPos pos) {
        ItemStack stack = new ItemStack(this);
        TileEntity tile = world.func_175625_s(pos);
        // The settings tag is added only when the tile is a TileEntityRedstoneChannel; otherwise
        // the item is plain.
        if (tile instanceof TileEntityRedstoneChannel)
            stack.func_77983_a("RedstoneChannelSettings", ((TileEntityRedstoneChannel) tile).configuration());
        return stack;
    }

    @Override
    public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player) {
        return configured(world, pos);
    }

    @Override
    public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune) {
        // Exactly one item is dropped, carrying the tile's configuration, so the tile must still
        // be present when this runs.
        drops.add(configured(world, pos));
    }

    /**
     * Returning true while harvesting lets the harvest path go on to build drops. Without harvest
     * rights, the parent removes the block with canHarvest false.
     */
    @Override
    public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean canHarvest) {
        // Left in place while harvesting so getDrops still sees the tile; func_180657_a removes it.
        return canHarvest || super.removedByPlayer(state, world, pos, player, false);
    }

    @Override
    public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state, TileEntity tile, ItemStack tool) {
        super.func_180657_a(world, player, pos, state, tile, tool);
        // The parent's harvest builds the drops first; removing the block only after that keeps
        // the tile readable by getDrops.
        world.func_175698_g(pos);
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        // Settings come from the same tag that configured writes. The mount is applied only where
        // field_72995_K is false and both the tag and the tile exist.
        NBTTagCompound settings = stack.func_179543_a("RedstoneChannelSettings");
        TileEntitySignalControl tile = control(world, pos);
        if (!world.field_72995_K && settings != null && tile != null) tile.readMount(settings);
    }
}

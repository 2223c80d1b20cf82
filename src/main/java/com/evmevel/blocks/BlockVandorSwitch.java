/*
 * Wall, floor or ceiling switch that keeps its mount face and on flag in block metadata, with a
 * channel tile entity holding the floor/ceiling rotation, output level and channel settings.
 * Right-clicking toggles a latching switch or presses a momentary one, whose scheduled tick
 * releases it after the tick rate. Each of these changes sets the state, updates light and
 * notifies the block behind the switch so that it picks up the new power. Weak power comes from
 * the tile's output level while on, and strong power goes only into the mount block.
 * Sneak-clicking opens the settings GUI, and pick-block and placement carry channel settings
 * through the item's NBT.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.redstone.ChannelData;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.SoundEvents;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Button-style block with redstone-channel hooks.
 */
public class BlockVandorSwitch extends BlockVandor {
    /**
     * Points away from the block the switch is mounted on, so the mount is always at pos offset by
     * the opposite of FACING.
     */
    public static final PropertyEnum<EnumFacing> FACING = CachedProperties.enumeration("facing", EnumFacing.class, Arrays.asList(EnumFacing.values()));
    public static final PropertyBool ON = PropertyBool.func_177716_a("on");
    /**
     * Not stored in metadata; getActualState fills it from the tile, and only for floor and
     * ceiling mounts.
     */
    public static final PropertyInteger ROTATION = PropertyInteger.func_177719_a("rotation", 0, 3);

    /**
     * True makes a click turn the switch on and a scheduled tick turn it off; false makes each
     * click flip the on flag.
     */
    protected final boolean momentary;

    public boolean isMomentary() {
        return momentary;
    }

    /**
     * Sets a non-momentary switch to the given state and notifies the block it is mounted on.
     * Momentary switches are left unchanged.
     */
    public void applyLinkedState(World world, BlockPos pos, IBlockState state, boolean on) {
        if (momentary) {
            return;
        }
        // Returns early when the switch already matches, so a repeated link signal causes no block
        // update, light check or neighbour notification.
        if (((Boolean) state.func_177229_b(ON)).booleanValue() == on) {
            return;
        }
        // Flag 3 both notifies neighbours and sends the change to clients.
        world.func_180501_a(pos, state.func_177226_a(ON, on), 3);
        world.func_175664_x(pos);
        // The block behind the switch is notified separately so that it re-reads the strong power
        // fed into it.
        world.func_175685_c(pos.func_177972_a(((EnumFacing) state.func_177229_b(FACING)).func_176734_d()), this, false);
    }

    /**
     * Each box is a 6/16-wide plate 1/16 thick lying against the mount face; for DOWN the plate
     * sits at the top of the cell, under the ceiling block.
     */
    private static final AxisAlignedBB DOWN_AABB = new AxisAlignedBB(5.0D / 16.0D, 15.0D / 16.0D, 5.0D / 16.0D, 11.0D / 16.0D, 1.0D, 11.0D / 16.0D);
    private static final AxisAlignedBB UP_AABB = new AxisAlignedBB(5.0D / 16.0D, 0.0D, 5.0D / 16.0D, 11.0D / 16.0D, 1.0D / 16.0D, 11.0D / 16.0D);
    private static final AxisAlignedBB NORTH_AABB = new AxisAlignedBB(5.0D / 16.0D, 5.0D / 16.0D, 15.0D / 16.0D, 11.0D / 16.0D, 11.0D / 16.0D, 1.0D);
    private static final AxisAlignedBB SOUTH_AABB = new AxisAlignedBB(5.0D / 16.0D, 5.0D / 16.0D, 0.0D, 11.0D / 16.0D, 11.0D / 16.0D, 1.0D / 16.0D);
    private static final AxisAlignedBB WEST_AABB = new AxisAlignedBB(15.0D / 16.0D, 5.0D / 16.0D, 5.0D / 16.0D, 1.0D, 11.0D / 16.0D, 11.0D / 16.0D);
    private static final AxisAlignedBB EAST_AABB = new AxisAlignedBB(0.0D, 5.0D / 16.0D, 5.0D / 16.0D, 1.0D / 16.0D, 11.0D / 16.0D, 11.0D / 16.0D);

    public BlockVandorSwitch(String unlocalizedName) {
        this(unlocalizedName, false);
    }

    public BlockVandorSwitch(String unlocalizedName, boolean momentary) {
        super(unlocalizedName);
        this.momentary = momentary;
        func_180632_j(this.field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH).func_177226_a(ON, Boolean.valueOf(false)).func_177226_a(ROTATION, Integer.valueOf(0)));
        // Opacity 0 keeps the small switch from blocking light.
        func_149713_g(0);
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, new IProperty[] { FACING, ON, ROTATION });
    }

    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        // Walls always report rotation 0; a floor or ceiling switch without a channel tile also
        // falls back to 0.
        return state.func_177226_a(ROTATION, ((EnumFacing) state.func_177229_b(FACING)).func_176740_k() == EnumFacing.Axis.Y && tile instanceof TileEntityRedstoneChannel ? ((TileEntityRedstoneChannel) tile).getMountRotation() : 0);
    }

    /** A floor/ceiling mount rotates with the placing player. */
    private static int placementRotation(EnumFacing facing, EntityLivingBase placer) {
        if (facing.func_176740_k() != EnumFacing.Axis.Y) return 0;
        // Adds the placer's horizontal index, wrapped to 0–3; for example, a player facing east
        // (index 3) placing on a ceiling (DOWN) gives (3 + 2) & 3 = 1.
        return (placer.func_174811_aO().func_176736_b() + (facing == EnumFacing.DOWN ? 2 : 0)) & 3;
    }

    // A small mounted switch, not a normal opaque cube.
    @Override
    public boolean func_149662_c(IBlockState state) {
        return false;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public BlockRenderLayer func_180664_k() {
        return BlockRenderLayer.CUTOUT;
    }

    @Override
    public boolean func_149686_d(IBlockState state) {
        return false;
    }

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess source, BlockPos pos) {
        switch ((EnumFacing) state.func_177229_b(FACING)) {
            case UP:
                return UP_AABB;
            case DOWN:
                return DOWN_AABB;
            case SOUTH:
                return SOUTH_AABB;
            case WEST:
                return WEST_AABB;
            case EAST:
                return EAST_AABB;
            default:
                return NORTH_AABB;
        }
    }

    @Override
    public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess worldIn, BlockPos pos) {
        // Returns the library's empty box, so entities pass through the switch.
        return field_185506_k;
    }

    /* ---- placement: facing from the clicked face ---- */

    @Override
    public IBlockState func_180642_a(World worldIn, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer) {
        // The overload without a hand forwards as the main hand, so both entry points build the
        // same state.
        return getStateForPlacement(worldIn, pos, facing, hitX, hitY, hitZ, meta, placer, EnumHand.MAIN_HAND);
    }

    @Override
    public IBlockState getStateForPlacement(World worldIn, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer, EnumHand hand) {
        // New switches always start off, with facing taken from the clicked face.
        return func_176223_P().func_177226_a(FACING, facing).func_177226_a(ON, Boolean.valueOf(false))
                .func_177226_a(ROTATION, Integer.valueOf(placementRotation(facing, placer)));
    }

    /* ---- blockstate persistence: 3 bits facing, 1 bit on ---- */

    @Override
    public IBlockState func_176203_a(int meta) {
        // Low three bits hold the facing index and bit 8 the on flag; for example, meta 9 decodes
        // to facing index 1 (UP) and on.
        return func_176223_P().func_177226_a(FACING, EnumFacing.func_82600_a(meta & 7)).func_177226_a(ON, Boolean.valueOf((meta & 8) != 0));
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // Rotation is not encoded here; it survives only through the tile.
        return ((EnumFacing) state.func_177229_b(FACING)).func_176745_a() | (((Boolean) state.func_177229_b(ON)).booleanValue() ? 8 : 0);
    }

    /* ---- channel tile ---- */

    @Override
    public boolean hasTileEntity(IBlockState state) {
        return true;
    }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileEntityRedstoneChannel();
    }

    private TileEntityRedstoneChannel channelTile(World world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        return tile instanceof TileEntityRedstoneChannel ? (TileEntityRedstoneChannel) tile : null;
    }

    @Override
    public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player) {
        ItemStack stack = new ItemStack(this);
        TileEntityRedstoneChannel tile = channelTile(world, pos);
        // Channel 0 is treated as unset, so the picked item carries no settings tag.
        if (tile != null && tile.getRedstoneChannel() != 0) {
            NBTTagCompound settings = new NBTTagCompound();
            settings.func_74768_a("Channel", tile.getRedstoneChannel());
            // The settings tag carries the channel number and the channel data together, and
            // placement reads both back.
            ChannelData.write(settings, tile.getRedstoneChannels());
            stack.func_77983_a("RedstoneChannelSettings", settings);
        }
        return stack;
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        NBTTagCompound settings = stack.func_179543_a("RedstoneChannelSettings");
        TileEntityRedstoneChannel tile = channelTile(world, pos);
        // Tile setup is done on the server only.
        if (!world.field_72995_K && tile != null) {
            // Recomputed with the same rule as getStateForPlacement, so the tile's rotation
            // matches the one chosen at placement.
            tile.setMountRotation(placementRotation((EnumFacing) state.func_177229_b(FACING), placer));
        }
        if (!world.field_72995_K && settings != null && tile != null) {
            // Restores channel settings from the item, using the stored channel number as the key.
            tile.setRedstoneChannels(ChannelData.read(settings, settings.func_74762_e("Channel")));
        }
    }

    /* ---- mount validity ---- */

    @Override
    public boolean func_176198_a(World world, BlockPos pos, EnumFacing side) {
        // Placement needs the face of the block behind that points toward the switch to be solid.
        return world.isSideSolid(pos.func_177972_a(side.func_176734_d()), side);
    }

    @Override
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block blockIn, BlockPos fromPos) {
        EnumFacing facing = (EnumFacing) state.func_177229_b(FACING);
        if (!world.isSideSolid(pos.func_177972_a(facing.func_176734_d()), facing)) {
            // Drops the item and clears the cell once that mount face is no longer solid.
            func_176226_b(world, pos, state, 0);
            world.func_175698_g(pos);
        }
    }

    /* ---- emission ---- */

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        // Tells the mount block the switch is going away while it was powering it, before the
        // parent's removal work runs.
        if (!world.field_72995_K && ((Boolean) state.func_177229_b(ON)).booleanValue()) {
            world.func_175685_c(pos.func_177972_a(((EnumFacing) state.func_177229_b(FACING)).func_176734_d()), this, false);
        }
        super.func_180663_b(world, pos, state);
    }

    @Override
    public int func_149738_a(World world) {
        // Momentary switches release 20 ticks after a press; latching switches use 0.
        return momentary ? 20 : 0;
    }

    @Override
    public void func_180650_b(World world, BlockPos pos, IBlockState state, Random rand) {
        // The release runs only on the server, only for momentary switches, and only if the switch
        // is still on when the tick fires.
        if (world.field_72995_K || !momentary || !((Boolean) state.func_177229_b(ON)).booleanValue()) return;
        TileEntityRedstoneChannel tile = channelTile(world, pos);
        // The tile's local flag is cleared together with the block state, so the two stay in step.
        if (tile != null) tile.setLocalOn(false);
        world.func_180501_a(pos, state.func_177226_a(ON, Boolean.valueOf(false)), 3);
        world.func_175664_x(pos);
        world.func_175685_c(pos.func_177972_a(((EnumFacing) state.func_177229_b(FACING)).func_176734_d()), this, false);
        // Lower pitch (0.5) marks the release, matching the "off" pitch of a latching toggle.
        world.func_184133_a(null, pos, SoundEvents.field_187750_dc, SoundCategory.BLOCKS, 0.6F, 0.5F);
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        if (player.func_70093_af()) {
            // The GUI opens only on the server and only when a channel tile exists; both sides
            // still report the click as handled.
            if (!world.field_72995_K && channelTile(world, pos) != null) {
                player.openGui(EvmeVel.instance, 2, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
            }
            return true;
        }
        // The client stops here, so state changes and sounds happen on the server alone.
        if (world.field_72995_K) return true;

        TileEntityRedstoneChannel tile = channelTile(world, pos);
        if (momentary) {
            boolean wasOn = ((Boolean) state.func_177229_b(ON)).booleanValue();
            if (!wasOn) {
                // Pressing an already-on momentary switch skips the state change and only
                // reschedules the release below.
                if (tile != null) tile.setLocalOn(true);
                world.func_180501_a(pos, state.func_177226_a(ON, Boolean.valueOf(true)), 3);
                world.func_175664_x(pos);
                world.func_175685_c(pos.func_177972_a(((EnumFacing) state.func_177229_b(FACING)).func_176734_d()), this, false);
            }
            // Schedules the release using the block's own tick rate.
            world.func_175684_a(pos, this, func_149738_a(world));
            world.func_184133_a(null, pos, SoundEvents.field_187750_dc, SoundCategory.BLOCKS, 0.6F, 0.7F);
            return true;
        }

        // Latching mode flips the stored flag, sets the block first, then mirrors the new value
        // into the tile.
        boolean on = !((Boolean) state.func_177229_b(ON)).booleanValue();
        world.func_180501_a(pos, state.func_177226_a(ON, Boolean.valueOf(on)), 3);
        if (tile != null) tile.setLocalOn(on);
        world.func_175664_x(pos);
        world.func_175685_c(pos.func_177972_a(((EnumFacing) state.func_177229_b(FACING)).func_176734_d()), this, false);
        // Pitch is 0.7 when turning on and 0.5 when turning off.
        world.func_184133_a(null, pos, SoundEvents.field_187750_dc, SoundCategory.BLOCKS, 0.6F, on ? 0.7F : 0.5F);
        return true;
    }

    @Override
    public boolean func_149744_f(IBlockState state) {
        return true;
    }

    @Override
    public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        if (!((Boolean) state.func_177229_b(ON)).booleanValue()) return 0;
        TileEntity tile = world.func_175625_s(pos);
        // With no channel tile, an on switch gives full strength 15.
        return tile instanceof TileEntityRedstoneChannel ? ((TileEntityRedstoneChannel) tile).getOutputLevel() : 15;
    }

    @Override
    public int func_176211_b(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        // Strong power only flows out through the FACING side, which is the side the mount block
        // asks about.
        if (!((Boolean) state.func_177229_b(ON)).booleanValue() || state.func_177229_b(FACING) != side) return 0;
        TileEntity tile = world.func_175625_s(pos);
        return tile instanceof TileEntityRedstoneChannel ? ((TileEntityRedstoneChannel) tile).getOutputLevel() : 15;
    }

    /** Glows faintly while on. */
    @Override
    public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos) {
        return ((Boolean) state.func_177229_b(ON)).booleanValue() ? 5 : 0;
    }

    /* ---- rotation/mirror ---- */

    @Override
    public IBlockState func_185499_a(IBlockState state, Rotation rot) {
        // Only FACING is rotated; ROTATION comes from the tile and is not changed here.
        return state.func_177226_a(FACING, rot.func_185831_a((EnumFacing) state.func_177229_b(FACING)));
    }

    @Override
    public IBlockState func_185471_a(IBlockState state, Mirror mirrorIn) {
        // Mirroring is turned into a rotation of the current facing.
        return state.func_185907_a(mirrorIn.func_185800_a((EnumFacing) state.func_177229_b(FACING)));
    }
}

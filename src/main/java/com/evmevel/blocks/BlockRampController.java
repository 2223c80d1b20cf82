/*
 * Defines the ramp controller block. Its tile keeps the ramp's choices, owner, heading and
 * platform, while the block state holds only orientation. Metadata stores the scan face and the
 * active flag. The actual state then reads ACTIVE back from the tile and derives MODE from the
 * tile's moat, escalator, elevator and extend fields through modeIndex. Placement sets both faces
 * from the placer and copies the owner, heading and item settings into the tile, and picking the
 * block writes those settings back under SETTINGS. Neighbour changes make the tile re-read power,
 * and removal has the tile recover its platform first.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.GuiHandler;
import com.evmevel.tiles.TileEntityRampController;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** The programmable ramp: a controller that deploys the platform in front of its scan face. */
public class BlockRampController extends BlockVandorDirectional {
    /** The face the controller scans; vertical values point the scan up or down. */
    public static final PropertyDirection ACTIVE_FACE = PropertyDirection.func_177714_a("active_face");
    /**
     * Stored in metadata bit 4 and refreshed from the tile's activeForModel by the actual-state
     * hook.
     */
    public static final PropertyBool ACTIVE = PropertyBool.func_177716_a("active");
    /** 0 plain, 1 filled, 2 lift, 3 filled lift, 4 and 5 escalator, 6 Moat. */
    public static final PropertyInteger MODE = PropertyInteger.func_177719_a("mode", 0, 6);
    /**
     * One texture name per MODE value in index order, so its seven entries cover MODE 0 to 6.
     */
    public static final String[] MODE_TEXTURES = {"ramp", "filled_ramp", "lift", "extend", "escalator_up", "escalator_down", "moat"};

    /** The item tag that carries a ramp's choices. */
    public static final String SETTINGS = "RampSettings";

    public BlockRampController(String name) {
        super(name);
        // The default state scans north, is inactive and is in mode 0, so every property has a
        // valid value before placement sets any of them.
        func_180632_j(func_176223_P().func_177226_a((IProperty) ACTIVE_FACE, EnumFacing.NORTH)
                .func_177226_a((IProperty) ACTIVE, false).func_177226_a((IProperty) MODE, 0));
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        // FACING comes from the parent; all four properties must be listed here, or setting them
        // on a state fails.
        return new BlockStateContainer(this, new IProperty[] {FACING, ACTIVE_FACE, ACTIVE, MODE});
    }

    /**
     * Precedence is moat, then escalator, then elevator, then extend. Moat true gives 6 whatever
     * else is set. Escalator 1 gives 4, and any escalator of 2 or more is capped to 5. With
     * escalator 0, elevator plus extend gives 3, elevator alone gives 2, extend alone gives 1 and
     * nothing gives 0.
     */
    public static int modeIndex(boolean moat, int escalator, boolean elevator, boolean extend) {
        return moat ? 6 : escalator != 0 ? Math.min(2, escalator) + 3 : elevator ? extend ? 3 : 2 : extend ? 1 : 0;
    }

    /** The mode of saved ramp settings, 0 for none. */
    public static int modeIndex(NBTTagCompound tag) {
        // A null tag gives 0, and so does a tag holding none of the four keys, since absent keys
        // read as false or 0.
        if (tag == null) return 0;
        return modeIndex(tag.func_74767_n("MoatMode"), tag.func_74762_e("EscalatorMode"), tag.func_74767_n("Elevator"),
                tag.func_74767_n("ExtendSegments"));
    }

    /** The vertical active face wins when present; otherwise the horizontal facing is scanned. */
    public static EnumFacing scanFacing(IBlockState state) {
        EnumFacing active = state.func_177229_b(ACTIVE_FACE);
        return active.func_176740_k() == EnumFacing.Axis.Y ? active : state.func_177229_b(FACING);
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float x, float y, float z, int meta,
                                     EntityLivingBase placer) {
        // Without a placer, the block faces north and also scans north.
        EnumFacing facing = placer == null ? EnumFacing.NORTH : placer.func_174811_aO();
        // Looking steeply down aims the scan down, steeply up aims it up.
        EnumFacing active = placer != null && placer.field_70125_A > 45.0F ? EnumFacing.DOWN
                : placer != null && placer.field_70125_A < -45.0F ? EnumFacing.UP : facing;
        // FACING stays horizontal; only ACTIVE_FACE can turn vertical.
        return func_176223_P().func_177226_a(FACING, facing).func_177226_a((IProperty) ACTIVE_FACE, active);
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        TileEntity tile = world.func_175625_s(pos);
        // Nothing is set up when the tile at pos is missing or is of another type.
        if (!(tile instanceof TileEntityRampController)) return;
        // The heading is kept in the tile, so a vertical scan still knows which way the ramp runs.
        if (placer != null) ((TileEntityRampController) tile).setPlacementDirection(placer.func_174811_aO());
        // The owner is recorded only where world.field_72995_K is false and the placer is an
        // EntityPlayerMP.
        if (!world.field_72995_K && placer instanceof EntityPlayerMP) ((TileEntityRampController) tile).setOwner((EntityPlayerMP) placer);
        // An item picked from a configured controller carries SETTINGS, so placing it hands those
        // same choices back to the new tile.
        if (stack != null) ((TileEntityRampController) tile).applyItemChoices(stack.func_179543_a(SETTINGS));
    }

    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        // MODE is never stored in metadata, so without the tile the state keeps ACTIVE from
        // metadata and MODE at its default of 0.
        if (!(tile instanceof TileEntityRampController)) return state;
        TileEntityRampController ramp = (TileEntityRampController) tile;
        return state.func_177226_a((IProperty) ACTIVE, ramp.activeForModel())
                .func_177226_a((IProperty) MODE, modeIndex(ramp.moat, ramp.escalator, ramp.elevator, ramp.extendSegments));
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // 8 marks a vertical scan (1 selects down), otherwise the low two bits hold the horizontal
        // face; 4 is the active flag.
        EnumFacing face = scanFacing(state);
        // Example: a DOWN scan while active gives 8 | 1 = 9, then 9 | 4 = 13. An inactive
        // horizontal scan whose horizontal index is 3 gives just 3.
        int meta = face.func_176740_k() == EnumFacing.Axis.Y ? 8 | (face == EnumFacing.DOWN ? 1 : 0) : face.func_176736_b();
        return meta | (state.func_177229_b(ACTIVE) ? 4 : 0);
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        // Reading 13 back: bit 8 and bit 1 give DOWN, and bit 4 gives ACTIVE true. A vertical scan
        // loses the horizontal FACING, which is reset to NORTH here; the tile keeps the heading
        // instead. For a horizontal scan, FACING and ACTIVE_FACE both take the stored face.
        EnumFacing face = (meta & 8) != 0 ? ((meta & 1) == 0 ? EnumFacing.UP : EnumFacing.DOWN) : EnumFacing.func_176731_b(meta & 3);
        return func_176223_P().func_177226_a(FACING, face.func_176740_k() == EnumFacing.Axis.Y ? EnumFacing.NORTH : face)
                .func_177226_a((IProperty) ACTIVE_FACE, face).func_177226_a((IProperty) ACTIVE, (meta & 4) != 0);
    }

    @Override
    public boolean hasTileEntity(IBlockState state) {
        return true;
    }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileEntityRampController();
    }

    @Override
    public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player) {
        ItemStack stack = new ItemStack(this);
        TileEntity tile = world.func_175625_s(pos);
        // The picked item copies the tile's choices under SETTINGS, the tag that placement reads,
        // so the copy places with the same configuration.
        if (tile instanceof TileEntityRampController) stack.func_77983_a(SETTINGS, ((TileEntityRampController) tile).itemChoices());
        return stack;
    }

    @Override
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos from) {
        TileEntity tile = world.func_175625_s(pos);
        // Power is re-read only where field_72995_K is false and the tile is a ramp controller.
        if (!world.field_72995_K && tile instanceof TileEntityRampController) ((TileEntityRampController) tile).updatePower();
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
                                 EnumFacing facing, float hitX, float hitY, float hitZ) {
        // The GUI opens only where field_72995_K is false, but true is returned on both sides, so
        // the click counts as handled.
        if (!world.field_72995_K) {
            player.openGui(EvmeVel.instance, GuiHandler.GUI_RAMP_CONTROLLER, world, pos.func_177958_n(), pos.func_177956_o(),
                    pos.func_177952_p());
        }
        return true;
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        TileEntity tile = world.func_175625_s(pos);
        // The captured platform goes back before the controller disappears.
        if (!world.field_72995_K && tile instanceof TileEntityRampController) ((TileEntityRampController) tile).recover(true);
        super.func_180663_b(world, pos, state);
    }

    @Override
    public IBlockState func_185499_a(IBlockState state, Rotation rotation) {
        // A rotation about the vertical axis leaves a vertical scan face unchanged. A horizontal
        // scan face turns with FACING, so the two stay aligned.
        EnumFacing active = state.func_177229_b(ACTIVE_FACE);
        return state.func_177226_a(FACING, rotation.func_185831_a(state.func_177229_b(FACING)))
                .func_177226_a((IProperty) ACTIVE_FACE, active.func_176740_k() == EnumFacing.Axis.Y ? active : rotation.func_185831_a(active));
    }

    @Override
    public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
        // The mirror is converted into the rotation it applies to FACING and then passed through
        // the rotation hook, so ACTIVE_FACE follows the same rule.
        return func_185499_a(state, mirror.func_185800_a(state.func_177229_b(FACING)));
    }
}

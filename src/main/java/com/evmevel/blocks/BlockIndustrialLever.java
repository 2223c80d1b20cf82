/*
 * Redstone lever block backed by a TileEntityRedstoneChannel. The saved state holds the horizontal
 * facing, FLOOR and POWERED in four metadata bits. SIZE and MOUNT are unlisted properties filled
 * per query by getExtendedState, from the tile and from MountedControlGeometry. A click on the
 * server flips POWERED and the tile's local latch inside one SignalUpdateBatch call, then notifies
 * the support block. The output level comes from the tile. Drops and pick-block copy the tile
 * configuration into the stack under "RedstoneChannelSettings", and placement reads it back into
 * the new tile. Harvest therefore removes the block only after the drops have been built.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.persistence.PowerLeverSize;
import com.evmevel.redstone.SignalUpdateBatch;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockHorizontal;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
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
import net.minecraft.util.NonNullList;
import net.minecraft.util.Rotation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Mounted power lever: a latching control on a wall (facing away from the clicked block) or on a
 * floor (facing back toward the placer). Its channel tile keeps the latch, the mount and the lever
 * size; SIZE (0 small, 1 large body) and MOUNT are filled per query from that tile.
 */
public class BlockIndustrialLever extends BlockHorizontal {
    public static final PropertyBool POWERED = PropertyBool.func_177716_a("powered");
    public static final PropertyBool FLOOR = PropertyBool.func_177716_a("floor");
    /**
     * Unlisted, so SIZE is never saved in metadata. A value is valid only when non-null and
     * accepted by PowerLeverSize.valid.
     */
    public static final IUnlistedProperty<Integer> SIZE = new IUnlistedProperty<Integer>() {
        @Override public String getName() { return "size"; }
        @Override public boolean isValid(Integer value) { return value != null && PowerLeverSize.valid(value); }
        @Override public Class<Integer> getType() { return Integer.class; }
        @Override public String valueToString(Integer value) { return String.valueOf(value); }
    };

    /**
     * Exposed through isTwin. The public constructor always passes false, so only the protected
     * constructor can set it.
     */
    private final boolean twin;
    private final int defaultSize;

    /** The industrial lever has the large body by default, the compact one the small body. */
    public BlockIndustrialLever(String name) {
        // Only the name "compact_power_lever" selects size 0 (small body); every other name
        // selects 1 (large body).
        this(name, false, "compact_power_lever".equals(name) ? 0 : 1);
    }

    protected BlockIndustrialLever(String name, boolean twin, int defaultSize) {
        super(Material.field_151573_f);
        // The default size is checked before any field is set, so a lever can never hold an
        // invalid fallback size.
        if (!PowerLeverSize.valid(defaultSize)) throw new IllegalArgumentException("Invalid lever default size");
        this.twin = twin;
        this.defaultSize = defaultSize;
        setRegistryName("evmevel", name);
        func_149663_c("evmevel." + name);
        func_149647_a(EvmeVel.VANDOR_LABS_TAB);
        func_149711_c(5.0F);
        func_149752_b(10.0F);
        func_149672_a(SoundType.field_185852_e);
        func_149713_g(0);
        // The default state is a north-facing, unpowered wall lever.
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_185512_D, EnumFacing.NORTH)
                .func_177226_a(POWERED, Boolean.FALSE).func_177226_a(FLOOR, Boolean.FALSE));
    }

    public boolean isTwin() { return twin; }

    public int defaultSize() { return defaultSize; }

    /** The tile's saved size, else this lever's default. */
    public int leverSize(IBlockAccess world, BlockPos pos) {
        // A null world, a missing tile or a tile of another type all fall back to defaultSize.
        TileEntity tile = world == null ? null : world.func_175625_s(pos);
        if (!(tile instanceof TileEntityRedstoneChannel)) return defaultSize;
        TileEntityRedstoneChannel control = (TileEntityRedstoneChannel) tile;
        // The saved size is used only when the configuration holds PowerLeverSize.KEY as an int
        // tag (NBT type id 3); otherwise the default applies.
        return control.configuration().func_150297_b(PowerLeverSize.KEY, 3) ? control.getPowerLeverSize() : defaultSize;
    }

    /** A floor lever hangs on the block below, a wall lever on the block behind it. */
    public static EnumFacing supportDirection(IBlockState state) {
        // A wall lever faces away from its wall, so its support lies opposite its facing. For
        // example, an EAST-facing lever hangs on the block to its WEST.
        return state.func_177229_b(FLOOR) ? EnumFacing.DOWN : state.func_177229_b(field_185512_D).func_176734_d();
    }

    private static boolean supported(IBlockAccess world, BlockPos pos, EnumFacing support) {
        BlockPos at = pos.func_177972_a(support);
        // The check asks whether the support block's face that looks back at the lever is solid.
        // For the EAST-facing example, that is the EAST face of pos.west().
        return world.func_180495_p(at).func_177230_c().isSideSolid(world.func_180495_p(at), world, at, support.func_176734_d());
    }

    private static TileEntityRedstoneChannel channelTile(IBlockAccess world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        return tile instanceof TileEntityRedstoneChannel ? (TileEntityRedstoneChannel) tile : null;
    }

    // ── State ──

    @Override
    protected BlockStateContainer func_180661_e() {
        // Only facing, POWERED and FLOOR are real properties stored in metadata. SIZE and MOUNT
        // exist only on extended states.
        return new ExtendedBlockState(this, new IProperty[] { field_185512_D, POWERED, FLOOR },
                new IUnlistedProperty[] { SIZE, MountedControlGeometry.MOUNT });
    }

    @Override
    public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        // A plain state has nowhere to hold unlisted values, so it is passed back unchanged.
        if (!(state instanceof IExtendedBlockState)) return state;
        return ((IExtendedBlockState) state).withProperty(SIZE, leverSize(world, pos))
                .withProperty(MountedControlGeometry.MOUNT, MountedControlGeometry.mount(world, pos));
    }

    /** Bits 0-1 the horizontal facing, bit 2 FLOOR, bit 3 POWERED. */
    @Override
    public IBlockState func_176203_a(int meta) {
        // Horizontal indices run 0 south, 1 west, 2 north, 3 east. For example, meta 13 (8|4|1)
        // decodes to a powered, west-facing floor lever.
        return func_176223_P().func_177226_a(field_185512_D, EnumFacing.func_176731_b(meta & 3))
                .func_177226_a(FLOOR, (meta & 4) != 0).func_177226_a(POWERED, (meta & 8) != 0);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // Exact inverse of func_176203_a; the largest value is 3|4|8 = 15, so it fits the four
        // metadata bits.
        return state.func_177229_b(field_185512_D).func_176736_b() | (state.func_177229_b(FLOOR) ? 4 : 0)
                | (state.func_177229_b(POWERED) ? 8 : 0);
    }

    @Override
    public IBlockState func_185499_a(IBlockState state, Rotation rot) {
        // Rotation turns only the facing; FLOOR and POWERED do not change.
        return state.func_177226_a(field_185512_D, rot.func_185831_a(state.func_177229_b(field_185512_D)));
    }

    @Override
    public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
        // The mirror is applied by converting it to the rotation it causes on the current facing.
        return state.func_185907_a(mirror.func_185800_a(state.func_177229_b(field_185512_D)));
    }

    // ── Shape ──

    @Override public boolean func_149662_c(IBlockState state) { return false; }

    /**
     * Not a full cube, so the neighbouring faces behind the lever's small body are still rendered.
     */
    @Override public boolean func_149686_d(IBlockState state) { return false; }

    /**
     * CUTOUT render layer, so fully transparent texture pixels are not drawn.
     */
    @Override
    @SideOnly(Side.CLIENT)
    public BlockRenderLayer func_180664_k() { return BlockRenderLayer.CUTOUT; }

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // The bounds depend on the world through MountedControlGeometry, not on the state alone.
        return MountedControlGeometry.bounds(state, world, pos);
    }

    @Override
    public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // The selection box is the same as the bounding box.
        return func_185496_a(state, world, pos);
    }

    @Override
    public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB mask,
                              List<AxisAlignedBB> output, Entity entity, boolean real) {
        // Each geometry box is offset to pos and kept only if it meets the mask.
        for (AxisAlignedBB box : MountedControlGeometry.boxes(state, world, pos)) func_185492_a(pos, mask, output, box);
    }

    // ── Placement and support ──

    /** No ceiling mount: the bottom face of a block takes no lever. */
    @Override
    public boolean func_176198_a(World world, BlockPos pos, EnumFacing side) {
        // side is the face that was clicked, so side.opposite points from the lever to the clicked
        // block. A DOWN side would mean a lever under a ceiling, which is refused.
        return side != EnumFacing.DOWN && super.func_176196_c(world, pos) && supported(world, pos, side.func_176734_d());
    }

    @Override
    public boolean func_176196_c(World world, BlockPos pos) {
        // The loop skips DOWN, so the support direction is never UP. Any solid wall beside the
        // cell or floor below it is enough.
        if (!super.func_176196_c(world, pos)) return false;
        for (EnumFacing side : EnumFacing.values())
            if (side != EnumFacing.DOWN && supported(world, pos, side.func_176734_d())) return true;
        return false;
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ,
                                     int meta, EntityLivingBase placer) {
        // Clicking either vertical face gives a floor lever.
        boolean floor = facing == EnumFacing.UP || facing == EnumFacing.DOWN;
        // A floor lever faces opposite the placer's facing, back toward the player. A wall lever
        // faces the clicked side, away from the wall.
        EnumFacing direction = floor ? placer.func_174811_aO().func_176734_d() : facing;
        return func_176223_P().func_177226_a(FLOOR, floor).func_177226_a(field_185512_D, direction)
                .func_177226_a(POWERED, Boolean.FALSE);
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        // func_179543_a returns the sub-compound or null, so an unconfigured item leaves the tile
        // at its own defaults.
        NBTTagCompound settings = stack.func_179543_a("RedstoneChannelSettings");
        TileEntityRedstoneChannel tile = channelTile(world, pos);
        // Settings are applied on the server only, and only when the item carries them.
        if (!world.field_72995_K && settings != null && tile != null) tile.readMount(settings);
    }

    @Override
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block blockIn, BlockPos fromPos) {
        // Support checks and drops run on the server only.
        if (world.field_72995_K) return;
        BlockPos support = pos.func_177972_a(supportDirection(state));
        // An unloaded support never drops the lever.
        if (world.func_175667_e(support) && !supported(world, pos, supportDirection(state))) {
            // The drop is spawned before the block is cleared, so configured() can still read the
            // tile's settings.
            func_176226_b(world, pos, state, 0);
            world.func_175698_g(pos);
        }
    }

    // ── Tile, drops ──

    @Override public boolean hasTileEntity(IBlockState state) { return true; }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) { return new TileEntityRedstoneChannel(); }

    private ItemStack configured(IBlockAccess world, BlockPos pos) {
        // Without a channel tile the stack is a plain lever with no settings tag.
        ItemStack stack = new ItemStack(this);
        TileEntityRedstoneChannel tile = channelTile(world, pos);
        if (tile != null) stack.func_77983_a("RedstoneChannelSettings", tile.configuration());
        return stack;
    }

    @Override
    public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player) {
        return configured(world, pos);
    }

    @Override
    public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune) {
        drops.add(configured(world, pos));
    }

    /**
     * When a player can harvest, the block stays in place; func_180657_a then builds drops from
     * the live tile and removes the block itself.
     */
    @Override
    public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean canHarvest) {
        // Left in place while harvesting so getDrops still sees the tile; func_180657_a removes it.
        return canHarvest || super.removedByPlayer(state, world, pos, player, false);
    }

    @Override
    public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state, TileEntity tile, ItemStack tool) {
        // The parent spawns the drops while the tile still exists; the removal comes only after
        // that.
        super.func_180657_a(world, player, pos, state, tile, tool);
        world.func_175698_g(pos);
    }

    /** A lever removed while powered tells the blocks around its support that the power stopped. */
    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        // Only the block the lever hangs on is notified, matching where func_176211_b sends strong
        // power.
        if (!world.field_72995_K && state.func_177229_b(POWERED))
            world.func_175685_c(pos.func_177972_a(supportDirection(state)), this, false);
        super.func_180663_b(world, pos, state);
    }

    // ── Use ──

    /** Sneaking opens the channel dialog; a click flips the lever and its latch. */
    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
                                 EnumFacing facing, float hitX, float hitY, float hitZ) {
        // Sneaking always consumes the click on both sides, but the dialog (GUI id 2) is opened
        // only from the server and only when the channel tile exists.
        if (player.func_70093_af()) {
            if (!world.field_72995_K && channelTile(world, pos) != null)
                player.openGui(EvmeVel.instance, 2, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
            return true;
        }
        // The client returns true without changing anything; the server's block update then brings
        // the new state.
        if (world.field_72995_K) return true;
        TileEntityRedstoneChannel tile = channelTile(world, pos);
        // The new value is the opposite of the state this click was made on, not of a fresh world
        // read.
        boolean on = !state.func_177229_b(POWERED);
        // The state change, the latch, the support notification and the sound all run inside one
        // SignalUpdateBatch.apply call.
        SignalUpdateBatch.apply(() -> {
            // Flag 3 both notifies neighbours and sends the change to clients.
            world.func_180501_a(pos, state.func_177226_a(POWERED, on), 3);
            if (tile != null) tile.setLocalOn(on);
            world.func_175685_c(pos.func_177972_a(supportDirection(state)), this, false);
            // A null player means the sound is played for every nearby player, including the one
            // who clicked. The pitch is higher when switching on (0.6) than off (0.5).
            world.func_184133_a(null, pos, SoundEvents.field_187750_dc, SoundCategory.BLOCKS, 0.3F, on ? 0.6F : 0.5F);
        });
        return true;
    }

    // ── Power ──

    @Override public boolean func_149744_f(IBlockState state) { return true; }

    /** Off gives 0; on gives the tile's output level, or 15 without a channel tile, on every side. */
    @Override
    public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        if (!state.func_177229_b(POWERED)) return 0;
        TileEntityRedstoneChannel tile = channelTile(world, pos);
        // With no channel tile a powered lever gives full strength 15.
        return tile == null ? 15 : tile.getOutputLevel();
    }

    @Override
    public int func_176211_b(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        // Strong power goes only to the support block: side UP for a floor lever, the facing for a
        // wall lever. Every other side gets 0, while weak power reaches all sides.
        return side == supportDirection(state).func_176734_d() ? func_180656_a(state, world, pos, side) : 0;
    }
}

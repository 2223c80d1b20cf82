/*
 * Defines one block class for power, fluid and matter ports, each creating its own tile type.
 * Facing is kept in metadata and set from the placer, while the extended state packs face modes,
 * housing choice and lit mask from the tile for rendering. Drops and pick-block copy the tile's
 * saved data into the item under BlockEntityTag, so settings and contents travel with the item and
 * are kept on placement.
 */
package com.evmevel.ports;

import com.evmevel.blocks.BlockVandor;
import com.evmevel.blocks.DirectionalPlacement;
import com.evmevel.blocks.ProgrammableHousingState;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.NonNullList;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public final class ResourcePortBlock extends BlockVandor {
    /**
     * texture names the block and title is the display name.
     */
    public enum Kind {
        POWER("power", "Power Port"), FLUID("fluid", "Fluid Port"), MATTER("matter", "Matter Port");

        public final String texture;
        public final String title;

        Kind(String texture, String title) {
            this.texture = texture;
            this.title = title;
        }
    }

    public static final PropertyDirection FACING = PropertyDirection.create("facing");
    /**
     * Unlisted values carried only in the extended state for rendering.
     */
    public static final IUnlistedProperty<Integer> PORT_FACES = ProgrammableHousingState.integer("resource_port_faces");
    public static final IUnlistedProperty<Integer> LIT = ProgrammableHousingState.integer("resource_port_lit");
    public static final IUnlistedProperty<Integer> HOUSING = ProgrammableHousingState.integer("resource_port_housing");

    public final Kind kind;

    public ResourcePortBlock(Kind kind) {
        super(kind.texture + "_port");
        this.kind = kind;
        func_180632_j(field_176227_L.func_177621_b().withProperty(FACING, EnumFacing.NORTH));
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new ExtendedBlockState(this, new IProperty[] {FACING},
                new IUnlistedProperty[] {PORT_FACES, LIT, HOUSING});
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        // Metadata is the facing index; values outside 0 to 5 fall back to NORTH.
        return getDefaultState().withProperty(FACING, meta < 0 || meta >= 6 ? EnumFacing.NORTH
                : EnumFacing.byIndex(meta));
    }

    @Override
    public int func_176201_c(IBlockState state) {
        return ((EnumFacing) state.getValue(FACING)).getIndex();
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY,
            float hitZ, int meta, EntityLivingBase placer) {
        // Placed facing comes from DirectionalPlacement.towardView for the placer.
        return getDefaultState().withProperty(FACING, DirectionalPlacement.towardView(placer));
    }

    @Override
    public IBlockState func_185499_a(IBlockState state, Rotation rotation) {
        return state.withProperty(FACING, rotation.rotate((EnumFacing) state.getValue(FACING)));
    }

    @Override
    public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
        return state.withProperty(FACING, mirror.mirror((EnumFacing) state.getValue(FACING)));
    }

    @Override
    public boolean hasTileEntity(IBlockState state) { return true; }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        // Power, fluid and any other kind (matter) each map to their own tile.
        return kind == Kind.POWER ? new PowerPortTile()
                : kind == Kind.FLUID ? new FluidPortTile() : new MatterPortTile();
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        // Server only: face settings are set up from the facing only when the item carries no
        // PortFaces int array (type 11), so settings restored from a dropped item are not
        // replaced.
        if (world.isRemote) return;
        TileEntity tile = world.getTileEntity(pos);
        NBTTagCompound saved = stack.func_179543_a("BlockEntityTag");
        if (tile instanceof ResourcePortTile
                && (saved == null || !saved.hasKey("PortFaces", 11))) {
            ((ResourcePortTile) tile).place((EnumFacing) state.getValue(FACING));
        }
    }

    @Override
    public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity raw = world.getTileEntity(pos);
        // Without a port tile, settings are those of a freshly placed port with this facing.
        ResourcePortSettings settings = raw instanceof ResourcePortTile
                ? ((ResourcePortTile) raw).settings()
                : ResourcePortSettings.placed(((EnumFacing) state.getValue(FACING)).getIndex());
        int faces = 0;
        // Two bits per face, face i at bits 2i and 2i+1; face 2 with ordinal 1 adds 1<<4, which is
        // 16.
        for (int i = 0; i < 6; i++) faces |= settings.face(i).ordinal() << (i * 2);
        return ((IExtendedBlockState) state).withProperty(PORT_FACES, faces)
                .withProperty(HOUSING, settings.housingChoice)
                .withProperty(LIT, raw instanceof ResourcePortTile ? ((ResourcePortTile) raw).appearanceMask() : 0);
    }

    @Override
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos fromPos) {
        // Only loaded positions on the server tell the tile of neighbor changes.
        if (!world.isRemote && world.isBlockLoaded(pos)) {
            TileEntity tile = world.getTileEntity(pos);
            if (tile instanceof ResourcePortTile) ((ResourcePortTile) tile).neighborChanged();
        }
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
            EnumFacing facing, float hitX, float hitY, float hitZ) {
        // Holding a block item leaves the click unhandled, so the item's own use goes ahead.
        if (player.func_184586_b(hand).func_77973_b() instanceof ItemBlock) return false;
        return ResourcePorts.open(player, world, pos);
    }

    /**
     * Copies the tile's saved NBT minus id and position keys into BlockEntityTag, so the tag can
     * load at a new position.
     */
    private ItemStack drop(TileEntity tile) {
        ItemStack result = new ItemStack(this);
        if (tile instanceof ResourcePortTile) {
            NBTTagCompound data = tile.writeToNBT(new NBTTagCompound());
            for (String key : new String[] {"id", "x", "y", "z"}) data.removeTag(key);
            result.func_77983_a("BlockEntityTag", data);
        }
        return result;
    }

    @Override
    public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune) {
        drops.add(drop(world.getTileEntity(pos)));
    }

    @Override
    public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean willHarvest) {
        // Removal without harvest drops the item only when the port tile is inert.
        if (!world.isRemote && !willHarvest) {
            TileEntity tile = world.getTileEntity(pos);
            if (tile instanceof ResourcePortTile && ((ResourcePortTile) tile).inert()) {
                func_180635_a(world, pos, drop(tile));
            }
        }
        return super.removedByPlayer(state, world, pos, player, willHarvest);
    }

    @Override
    public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state, TileEntity tile,
            ItemStack stack) {
        // A harvest drops the item with its tile data.
        func_180635_a(world, pos, drop(tile));
    }

    @Override
    public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player) {
        return drop(world.getTileEntity(pos));
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void addInformation(ItemStack stack, World world, List<String> lines, ITooltipFlag advanced) {
        // Matter ports add an extra tooltip line before the shared one.
        if (kind == Kind.MATTER) lines.add("Transfers items");
        lines.add("Transfers resources; does not generate them");
    }
}

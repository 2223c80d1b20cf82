/*
 * Provides the directional controller block for a turntable; its active and clockwise flags are
 * read from a TileEntityTurntableController each time the state is resolved. Placement points it
 * back toward an adjacent surface block, then records the placer on the tile for later
 * authorization. A right-click opens the configuration GUI on the server. While the tile holds a
 * captureId, player removal is refused and explosions barely affect it. Breaking the block calls
 * the tile's release on the server.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.tiles.WorldActionAuthorization;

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
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.Explosion;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockTurntableController extends BlockVandorDirectional {
    /**
     * These values are filled in from the tile by the actual-state method below. The constructor's
     * defaults of inactive and clockwise only show when no controller tile is found.
     */
    public static final PropertyBool ACTIVE = PropertyBool.func_177716_a("active");
    public static final PropertyBool CLOCKWISE = PropertyBool.func_177716_a("clockwise");

    public BlockTurntableController() {
        super("turntable_controller");
        func_180632_j(func_176223_P().func_177226_a(ACTIVE, false).func_177226_a(CLOCKWISE, true));
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, FACING, ACTIVE, CLOCKWISE);
    }

    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // The tile's running() result and clockwise field are copied into the state so the model
        // can show them. Any other tile, or none, leaves the state unchanged.
        TileEntity tile = world.func_175625_s(pos);
        return tile instanceof TileEntityTurntableController
                ? state.func_177226_a(ACTIVE, ((TileEntityTurntableController) tile).running())
                .func_177226_a(CLOCKWISE, ((TileEntityTurntableController) tile).clockwise)
                : state;
    }

    @Override
    public boolean hasTileEntity(IBlockState state) {
        return true;
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing face, float x, float y, float z,
                                     int meta, EntityLivingBase placer) {
        // Placed against the side of a turntable surface: face away from it
        if (face.func_176740_k().func_176722_c()
                && world.func_180495_p(pos.func_177972_a(face.func_176734_d())).func_177230_c()
                instanceof BlockTurntableSurface)
            return func_176223_P().func_177226_a(FACING, face.func_176734_d());
        // Clicks on a top or bottom face, or on a side not backed by a surface block, use the
        // parent's placement facing. For example, clicking the east side of a surface block puts
        // the controller east of it with FACING set to WEST, the direction back toward that
        // surface.
        return super.func_180642_a(world, pos, face, x, y, z, meta, placer);
    }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileEntityTurntableController();
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        // The parent's placement logic runs first, and only then is the tile filled in.
        super.func_180633_a(world, pos, state, placer, stack);
        TileEntity tile = world.func_175625_s(pos);
        if (tile instanceof TileEntityTurntableController) {
            ((TileEntityTurntableController) tile).actor = placer.func_110124_au();
            if (placer instanceof EntityPlayer)
                WorldActionAuthorization.authorize(tile, (EntityPlayer) placer);
            tile.func_70296_d();
        }
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
                                 EnumFacing side, float x, float y, float z) {
        // Holding any block item returns false, so the click falls through to normal block
        // placement against the controller. Off-hand clicks are ignored.
        if (hand != EnumHand.MAIN_HAND || player.func_184586_b(hand).func_77973_b() instanceof ItemBlock) return false;
        // The GUI opens only on the server and only if canEditDialog allows it. True is still
        // returned on both sides, so a denied click is consumed anyway.
        if (!world.field_72995_K && ConfigurationAccess.canEditDialog(player, world, pos))
            player.openGui(EvmeVel.instance, 19, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        return true;
    }

    @Override
    public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean harvest) {
        TileEntity tile = world.func_175625_s(pos);
        // A non-null captureId means the turntable contents have not been restored. The message is
        // sent only from the server, and returning false keeps the block in place on both sides.
        if (tile instanceof TileEntityTurntableController && ((TileEntityTurntableController) tile).captureId != null) {
            if (!world.field_72995_K)
                player.func_146105_b(new TextComponentString("Restore the turntable contents before removing its controller"), true);
            return false;
        }
        return super.removedByPlayer(state, world, pos, player, harvest);
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        TileEntity tile = world.func_175625_s(pos);
        // release is called only on the server, and it happens before delegating to the parent's
        // break handling.
        if (tile instanceof TileEntityTurntableController && !world.field_72995_K)
            ((TileEntityTurntableController) tile).release();
        super.func_180663_b(world, pos, state);
    }

    @Override
    public boolean func_149659_a(Explosion explosion) {
        // Explosions never make this block drop an item.
        return false;
    }

    @Override
    public float getExplosionResistance(World world, BlockPos pos, Entity exploder, Explosion explosion) {
        TileEntity tile = world.func_175625_s(pos);
        // While a capture is pending, a fixed very large resistance is returned; otherwise the
        // parent decides.
        return tile instanceof TileEntityTurntableController && ((TileEntityTurntableController) tile).captureId != null
                ? 6_000_000F : super.getExplosionResistance(world, pos, exploder, explosion);
    }
}

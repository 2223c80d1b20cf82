/*
 * Provides the block that tiles a turntable's platform: its facing is stored in metadata, while
 * FORMED and the displayed facing come from the TileEntityTurntableSurface. The tile's locked()
 * state blocks player removal, mining progress, entity destruction and explosions, and pistons can
 * never move the block. Placement and neighbor changes ask the tile to regroup through
 * scheduleGroup. A "ProgrammableSurface" item tag carries the textures and layout from pick-block
 * into a newly placed block. Breaking a block on the server notifies the SurfaceController that
 * claimed it.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.surface.SquareLayout;
import com.evmevel.surface.SurfaceController;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.turntable.TurntableTextures;

import net.minecraft.block.Block;
import net.minecraft.block.material.EnumPushReaction;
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
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.Explosion;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockTurntableSurface extends BlockVandor {
    /**
     * FACING is the only property kept in metadata; FORMED is always computed in the actual-state
     * method.
     */
    public static final PropertyDirection FACING = PropertyDirection.func_177714_a("facing");
    public static final PropertyBool FORMED = PropertyBool.func_177716_a("formed");

    public BlockTurntableSurface() {
        super("turntable_surface");
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.UP).func_177226_a(FORMED, false));
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, FACING, FORMED);
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        // floorMod maps any meta into 0..5, so 7 becomes 1 and -1 becomes 5, and an out-of-range
        // value never reaches the facing lookup.
        return func_176223_P().func_177226_a(FACING, EnumFacing.func_82600_a(Math.floorMod(meta, 6)));
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // The facing's index, 0..5, is the inverse of the metadata decoding above.
        return state.func_177229_b(FACING).func_176745_a();
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing face, float x, float y, float z,
                                     int meta, EntityLivingBase placer) {
        // Placed against the edge of another surface block: adopt its facing
        IBlockState neighbor = world.func_180495_p(pos.func_177972_a(face.func_176734_d()));
        // The neighbor's facing is adopted only when its axis differs from the clicked face's
        // axis, that is, when an edge was clicked. For example, clicking the north side of an
        // UP-facing surface gives the new block UP, extending the same plane. Clicking its top
        // gives UP from the face itself.
        if (neighbor.func_177230_c() == this && neighbor.func_177229_b(FACING).func_176740_k() != face.func_176740_k())
            face = neighbor.func_177229_b(FACING);
        return func_176223_P().func_177226_a(FACING, face);
    }

    @Override
    public boolean hasTileEntity(IBlockState state) {
        return true;
    }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileEntityTurntableSurface();
    }

    public static boolean locked(IBlockAccess world, BlockPos pos) {
        // Returns false when the position holds no surface tile, so every protection hook below
        // falls back to normal behaviour there.
        TileEntity tile = world.func_175625_s(pos);
        return tile instanceof TileEntityTurntableSurface && ((TileEntityTurntableSurface) tile).locked();
    }

    @Override
    public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean harvest) {
        if (locked(world, pos)) {
            if (!world.field_72995_K)
                player.func_146105_b(new TextComponentString("Restore the turntable contents before removing its Surface blocks"), true);
            return false;
        }
        return super.removedByPlayer(state, world, pos, player, harvest);
    }

    @Override
    public float func_180647_a(IBlockState state, EntityPlayer player, World world, BlockPos pos) {
        // A progress of 0 means mining a locked block never advances.
        return locked(world, pos) ? 0F : super.func_180647_a(state, player, world, pos);
    }

    @Override
    public boolean canEntityDestroy(IBlockState state, IBlockAccess world, BlockPos pos, Entity entity) {
        return !locked(world, pos) && super.canEntityDestroy(state, world, pos, entity);
    }

    @Override
    public float getExplosionResistance(World world, BlockPos pos, Entity entity, Explosion explosion) {
        // Uses the same fixed large resistance as the controller while locked.
        return locked(world, pos) ? 6_000_000F : super.getExplosionResistance(world, pos, entity, explosion);
    }

    @Override
    public EnumPushReaction func_149656_h(IBlockState state) {
        // BLOCK makes pistons unable to push or pull this block, whether locked or not.
        return EnumPushReaction.BLOCK;
    }

    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        if (tile instanceof TileEntityTurntableSurface) {
            // When a surface tile exists, the block is always reported as formed, and the
            // displayed facing is the layout's normal, replacing the metadata facing. With no
            // tile, FORMED is false and the stored facing stays.
            SquareLayout layout = ((TileEntityTurntableSurface) tile).appearanceLayout();
            return state.func_177226_a(FORMED, true).func_177226_a(FACING, layout.normal);
        }
        return state.func_177226_a(FORMED, false);
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
                                 EnumFacing side, float x, float y, float z) {
        // The click is handled only with the main hand, and only while sneaking or holding the
        // CONFIGURIZER. Other right-clicks return false so they pass through, for example to place
        // more blocks.
        if (hand != EnumHand.MAIN_HAND || (!player.func_70093_af() &&
                player.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER)) return false;
        // The GUI opens on the server only, after the permission check, and true is returned
        // regardless.
        if (!world.field_72995_K && ConfigurationAccess.canEditDialog(player, world, pos))
            player.openGui(EvmeVel.instance, 28, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        return true;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block source, BlockPos neighbor) {
        TileEntity tile = world.func_175625_s(pos);
        // A neighbor change only schedules regrouping on the tile; no grouping is done directly
        // here.
        if (tile instanceof TileEntityTurntableSurface) ((TileEntityTurntableSurface) tile).scheduleGroup();
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        TileEntity tile = world.func_175625_s(pos);
        if (tile instanceof TileEntityTurntableSurface) {
            TileEntityTurntableSurface surface = (TileEntityTurntableSurface) tile;
            // The tag is the one written by getPickBlock below. A plain stack has none, so only
            // scheduleGroup runs.
            NBTTagCompound nbt = stack.func_179543_a("ProgrammableSurface");
            if (nbt != null) {
                surface.surfaceOn = TurntableTextures.normalize(nbt.func_74779_i("SurfaceOn"), true);
                surface.surfaceOff = TurntableTextures.normalize(nbt.func_74779_i("SurfaceOff"), false);
                // The tile's full NBT is written out, overlaid with the normalized textures, the
                // raw layout integer and the configured flag, and read back. This applies them
                // through the tile's own loading code. A missing layout key reads as 0.
                NBTTagCompound update = surface.func_189515_b(new NBTTagCompound());
                update.func_74778_a("SurfaceOn", surface.surfaceOn);
                update.func_74778_a("SurfaceOff", surface.surfaceOff);
                update.func_74768_a("SurfaceLayout", nbt.func_74762_e("SurfaceLayout"));
                update.func_74757_a("SurfaceAppearanceConfigured", true);
                surface.func_145839_a(update);
                surface.func_70296_d();
                // The block update pushes the changed appearance to clients.
                world.func_184138_a(pos, state, state, 3);
            }
            // Runs whether or not appearance data came with the stack.
            surface.scheduleGroup();
        }
    }

    @Override
    public ItemStack getPickBlock(IBlockState state, RayTraceResult hit, World world, BlockPos pos, EntityPlayer player) {
        // Without a surface tile, a plain block stack is returned. With one, the textures and
        // layout are stored but not the configured flag, which the placement hook sets to true
        // anyway.
        ItemStack stack = new ItemStack(this);
        TileEntity tile = world.func_175625_s(pos);
        if (tile instanceof TileEntityTurntableSurface) {
            TileEntityTurntableSurface surface = (TileEntityTurntableSurface) tile;
            NBTTagCompound nbt = new NBTTagCompound();
            nbt.func_74778_a("SurfaceOn", surface.surfaceOn);
            nbt.func_74778_a("SurfaceOff", surface.surfaceOff);
            nbt.func_74768_a("SurfaceLayout", surface.textureLayout);
            stack.func_77983_a("ProgrammableSurface", nbt);
        }
        return stack;
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        TileEntity tile = world.func_175625_s(pos);
        if (!world.field_72995_K && tile instanceof TileEntityTurntableSurface) {
            // This runs only on the server. An unclaimed block has no owner, and the owner is
            // notified before the parent's break handling runs.
            SurfaceController owner = ((TileEntityTurntableSurface) tile).claimedOwner();
            if (owner != null) owner.surfaceChanged();
        }
        super.func_180663_b(world, pos, state);
    }

    @Override
    public IBlockState func_185499_a(IBlockState state, Rotation rotation) {
        // Only the stored facing is transformed. Rotation leaves UP and DOWN unchanged, so only
        // surfaces standing on their side turn.
        return state.func_177226_a(FACING, rotation.func_185831_a(state.func_177229_b(FACING)));
    }

    @Override
    public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
        // Mirroring likewise changes only horizontal facings and never touches FORMED, which is
        // recomputed from the tile.
        return state.func_177226_a(FACING, mirror.func_185803_b(state.func_177229_b(FACING)));
    }
}

/*
 * Implements a wall-mounted display arm whose geometry comes from its tile entity. Outline,
 * selection, collision and ray tracing all ask that tile for its shape. If there is no such tile,
 * they fall back to a default shape built from the block's facing. Right-clicks route to redstone
 * screen actions or to a settings GUI that is guarded by configuration permissions. When the
 * supporting block is removed, the arm drops itself as a configured item. That drop records the
 * screen facing and strips the mount.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.display.DisplayArmSettings;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityDisplayArm;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public final class BlockDisplayArm extends BlockProgrammableConsole {
    public static final String NAME = "programmable_display_arm";

    public BlockDisplayArm() {
        super(NAME);
        // Zero light opacity lets light pass through the arm's cell.
        func_149713_g(0);
    }

    @Override
    public TileEntity func_149915_a(World world, int metadata) {
        TileEntityDisplayArm tile = new TileEntityDisplayArm();
        // A new tile starts with the housing texture index for "door_inner" and gets its artwork
        // set up before the world sees it.
        tile.setHousingTexture(ScreenHousingTextures.screenIndex("door_inner"));
        tile.initializeDisplayArtwork(this);
        return tile;
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float x, float y,
            float z, int meta, EntityLivingBase placer) {
        // Faces opposite to the placer's horizontal look direction, so the screen turns toward the
        // player.
        return func_176223_P().func_177226_a(FACING, placer.func_174811_aO().func_176734_d());
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        EnumFacing face = EnumFacing.func_82600_a(meta & 7);
        // Only horizontal facings are kept; a stored up or down index reads back as NORTH.
        return func_176223_P().func_177226_a(FACING, face.func_176740_k().func_176722_c() ? face
                : EnumFacing.NORTH);
    }

    public static boolean openSettings(EntityPlayer player, World world, BlockPos pos) {
        if (ConfigurationAccess.canConfigure(player)
                && ConfigurationAccess.canEditDialog(player, world, pos)
                && world.func_175625_s(pos) instanceof TileEntityDisplayArm) {
            // The GUI is opened only on the server, but true is returned on both sides, so the
            // client also treats the click as handled.
            if (!world.field_72995_K) {
                player.openGui(EvmeVel.instance, 0, world, pos.func_177958_n(), pos.func_177956_o(),
                        pos.func_177952_p());
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
            EnumFacing side, float x, float y, float z) {
        if (hand != EnumHand.MAIN_HAND) return false;
        // The configurizer or sneaking goes straight to settings and skips redstone interactions.
        if (player.func_184586_b(hand).func_77973_b() == ModItems.CONFIGURIZER
                || player.func_70093_af()) {
            return openSettings(player, world, pos);
        }
        // Redstone screen actions come first; settings open only if none of them handled the
        // click.
        if (RedstoneScreenInteractions.activate(world, pos, state, player, hand)) return true;
        return openSettings(player, world, pos);
    }

    @Override
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block changed, BlockPos from) {
        super.func_189540_a(state, world, pos, changed, from);
        if (world.field_72995_K) return;
        TileEntity raw = world.func_175625_s(pos);
        if (!(raw instanceof TileEntityDisplayArm)) return;
        if (!((TileEntityDisplayArm) raw).hasMount()) return;
        // The support is the neighbour behind the mount face.
        BlockPos support = pos.func_177972_a(((TileEntityDisplayArm) raw).getMountFace().func_176734_d());
        // The arm breaks only when the changed neighbour is that support, its chunk is loaded and
        // it is now air. Changes to other neighbours leave it alone.
        if (support.equals(from) && world.func_175667_e(support) && world.func_175623_d(support)) {
            func_180635_a(world, pos, createConfiguredDrop(raw));
            world.func_175698_g(pos);
        }
    }

    private DisplayArmShape shape(net.minecraft.world.IBlockAccess world, BlockPos pos, IBlockState state) {
        TileEntity raw = world.func_175625_s(pos);
        // Without a display-arm tile, the fallback shape is mounted on UP and uses the state's
        // facing with default settings.
        return raw instanceof TileEntityDisplayArm ? ((TileEntityDisplayArm) raw).shape()
                : new DisplayArmShape(DisplayArmGeometry.create(EnumFacing.UP.func_176745_a(),
                        ((EnumFacing) state.func_177229_b(FACING)).func_176745_a(),
                        DisplayArmSettings.DEFAULT));
    }

    @Override
    public net.minecraft.util.math.AxisAlignedBB func_185496_a(IBlockState state,
            net.minecraft.world.IBlockAccess world, BlockPos pos) {
        return shape(world, pos, state).bounds;
    }

    @Override
    public net.minecraft.util.math.AxisAlignedBB func_180646_a(IBlockState state,
            net.minecraft.world.IBlockAccess world, BlockPos pos) {
        return shape(world, pos, state).bounds;
    }

    @Override
    public void func_185477_a(IBlockState state, World world, BlockPos pos,
            net.minecraft.util.math.AxisAlignedBB query,
            List<net.minecraft.util.math.AxisAlignedBB> boxes,
            @javax.annotation.Nullable net.minecraft.entity.Entity entity, boolean actual) {
        shape(world, pos, state).addCollisions(pos, query, boxes);
    }

    @Override
    public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos,
            Vec3d start, Vec3d end) {
        return shape(world, pos, state).trace(pos, start, end);
    }

    @Override
    public net.minecraft.block.state.BlockFaceShape func_193383_a(net.minecraft.world.IBlockAccess world,
            IBlockState state, BlockPos pos, EnumFacing side) {
        // An UNDEFINED face shape on every side stops neighbours from treating the arm as a solid
        // face to attach to.
        return net.minecraft.block.state.BlockFaceShape.UNDEFINED;
    }

    @Override
    public ItemStack createConfiguredDrop(@javax.annotation.Nullable TileEntity raw) {
        ItemStack stack = super.createConfiguredDrop(raw);
        if (raw instanceof TileEntityDisplayArm) {
            net.minecraft.nbt.NBTTagCompound data = stack.func_179543_a("BlockEntityTag");
            // The drop keeps the screen facing in BlockEntityTag, while the Mount entry is removed
            // from the DisplayArm data so a re-placed arm records no old mount.
            data.func_74768_a("DisplayArmFacing", ((TileEntityDisplayArm) raw).getScreenFacing().func_176745_a());
            data.func_74775_l("DisplayArm").func_82580_o("Mount");
        }
        return stack;
    }
}

/*
 * Defines a decorative ship-system block that draws one ShipSystemMesh model and mounts on the
 * face it was clicked against. The state pairs MOUNT, the clicked face, with a horizontal FACING
 * turned toward the placer. The mounted helper keeps FACING equal to MOUNT on walls, so twelve
 * metadata values cover every state. The selection box is the model's bounds carried through a
 * MountFrame built from both properties. The block is neither opaque nor full, so it never hides
 * neighbour faces.
 */
package com.evmevel.blocks;

import com.evmevel.shipsystems.MountFrame;
import com.evmevel.shipsystems.ShipSystemMesh;
import com.google.common.base.Predicates;

import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * A ship system: decoration that shows one model of ShipSystemMesh, mounted on the face it was
 * placed against (floor, ceiling or wall) and, on a floor or ceiling, turned toward the player.
 */
public final class BlockShipSystem extends BlockVandor {
    /**
     * Horizontal only; on a wall mount it always equals MOUNT.
     */
    public static final PropertyDirection FACING = CachedProperties.direction("facing", EnumFacing.Plane.HORIZONTAL);
    /** The model's up: the clicked face, pointing away from the block it stands on. */
    public static final PropertyDirection MOUNT = CachedProperties.direction("mount", Predicates.alwaysTrue());

    private final String model;
    /**
     * Six numbers read once from ShipSystemMesh: indices 0 to 2 are the low corner and 3 to 5 the
     * high corner, in the model's own frame.
     */
    private final double[] bounds;

    public BlockShipSystem(String model) {
        super(model);
        this.model = model;
        this.bounds = ShipSystemMesh.bounds(model);
        // Light opacity 0, so the block casts no shadow.
        func_149713_g(0);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH).func_177226_a(MOUNT, EnumFacing.UP));
    }

    /** The ShipSystemMesh model its item shows. */
    public String itemModel() {
        return model;
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, FACING, MOUNT);
    }

    /**
     * A wall mount does not turn with the facing (MountFrame points its back upward), so it keeps
     * the mount as its facing and the state fits 12 values: floor 0-3, ceiling 4-7 (the horizontal
     * index), walls 8-11.
     */
    @Override
    public int func_176201_c(IBlockState state) {
        EnumFacing mount = state.func_177229_b(MOUNT);
        // Example: a wall MOUNT whose horizontal index is 3 gives 8 | 3 = 11. A ceiling (DOWN)
        // whose FACING index is 2 gives 4 | 2 = 6.
        return mount.func_176740_k() != EnumFacing.Axis.Y ? 8 | mount.func_176736_b()
                : (mount == EnumFacing.DOWN ? 4 : 0) | state.func_177229_b(FACING).func_176736_b();
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        EnumFacing horizontal = EnumFacing.func_176731_b(meta & 3);
        // For meta 11, the wall bit takes MOUNT from the low bits, so both properties get index 3.
        // Bit 4 is read only when bit 8 is clear.
        return mounted(horizontal, (meta & 8) != 0 ? horizontal : (meta & 4) != 0 ? EnumFacing.DOWN : EnumFacing.UP);
    }

    private IBlockState mounted(EnumFacing facing, EnumFacing mount) {
        // Every state passes through here, so both placement and metadata keep the wall invariant.
        return func_176223_P().func_177226_a(FACING, mount.func_176740_k() == EnumFacing.Axis.Y ? facing : mount)
                .func_177226_a(MOUNT, mount);
    }

    @Override
    public IBlockState getStateForPlacement(World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer, EnumHand hand) {
        // side is the clicked face, so clicking the top of a floor mounts the model with MOUNT UP.
        return mounted(DirectionalPlacement.towardPlayer(placer), side);
    }

    /** The block behind, opposite the clicked side, must be solid on that side. */
    @Override
    public boolean func_176198_a(World world, BlockPos pos, EnumFacing side) {
        // Stepping from pos against side reaches the clicked block, and that block's face toward
        // pos must be solid.
        return super.func_176198_a(world, pos, side) && world.isSideSolid(pos.func_177972_a(side.func_176734_d()), side);
    }

    /** The model's bounds, turned onto its mount. */
    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        MountFrame frame = new MountFrame(state.func_177229_b(FACING), state.func_177229_b(MOUNT));
        Vec3d low = frame.point(new Vec3d(bounds[0], bounds[1], bounds[2]));
        Vec3d high = frame.point(new Vec3d(bounds[3], bounds[4], bounds[5]));
        // Both corners go through the frame separately. AxisAlignedBB orders each axis's pair, so
        // a frame that swaps the corners still gives a valid box.
        return new AxisAlignedBB(low.field_72450_a, low.field_72448_b, low.field_72449_c, high.field_72450_a, high.field_72448_b, high.field_72449_c);
    }

    /**
     * Not opaque, not full, and with an undefined face shape: neighbours keep drawing their faces,
     * and nothing treats this block as a solid attachment face.
     */
    @Override
    public boolean func_149662_c(IBlockState state) {
        return false;
    }

    @Override
    public boolean func_149686_d(IBlockState state) {
        return false;
    }

    @Override
    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) {
        return BlockFaceShape.UNDEFINED;
    }
}

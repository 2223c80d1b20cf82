/*
 * Works out where a mounted lever, switch, slot or signal control sits inside its block cell, and
 * how its raise and tilt reshape that body. The face and quarter turn come from the block state
 * and the packed mount from the control's tile. point() turns face-plane coordinates into cell
 * coordinates, and body() uses it to build the unraised box. boxes() and bounds() hand that box to
 * a SignalControlMount for collision slices or the highlight, and skip it when the mount has
 * neither raise nor tilt. The world-aware overloads resolve the actual state first, since floor
 * and ceiling switches read their turn from the tile.
 */
package com.evmevel.blocks;

import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraftforge.common.property.IUnlistedProperty;

/**
 * Where a mounted control's body sits in its cell, and the SignalControlMount that raises and tilts
 * it by its mount (height + 4 tilt + 16 direction). Bodies are given on the face plane (across,
 * along, outward) and turned with the control's quarter turns on floors and ceilings.
 */
public final class MountedControlGeometry {
    /**
     * Unlisted block-state property that carries the packed mount to the model; only non-null
     * values from 0 to 63 are valid, which is the range four heights, four tilts and four
     * directions fill.
     */
    public static final IUnlistedProperty<Integer> MOUNT = new IUnlistedProperty<Integer>() {
        @Override public String getName() { return "mount"; }
        @Override public boolean isValid(Integer value) { return value != null && value >= 0 && value < 64; }
        @Override public Class<Integer> getType() { return Integer.class; }
        @Override public String valueToString(Integer value) { return String.valueOf(value); }
    };

    private static final double PX = 1.0D / 16.0D;

    private MountedControlGeometry() {}

    /** The packed mount of the control tile at pos; 0 without one. */
    public static int mount(IBlockAccess world, BlockPos pos) {
        // A null world yields no tile, and so mount 0.
        TileEntity tile = world == null ? null : world.func_175625_s(pos);
        if (!(tile instanceof TileEntityRedstoneChannel)) return 0;
        TileEntityRedstoneChannel control = (TileEntityRedstoneChannel) tile;
        // Packs as height + 4 * tilt + 16 * direction; for example height 2, tilt 1 and direction
        // 3 give 2 + 4 * (1 + 12) = 54, which settings() splits back into 2, 1 and 3. Each part
        // must stay in 0..3 or it spills into the next.
        return control.getBaseHeight() + 4 * (control.getBaseTilt() + 4 * control.getTiltDirection());
    }

    /** The face of the cell the control stands out from, its normal pointing away from the support. */
    public static EnumFacing face(IBlockState state) {
        // A lever on the floor stands out upward; a wall lever takes its own facing property as
        // the face.
        if (state.func_177230_c() instanceof BlockIndustrialLever)
            return state.func_177229_b(BlockIndustrialLever.FLOOR) ? EnumFacing.UP : state.func_177229_b(BlockIndustrialLever.field_185512_D);
        return state.func_177229_b(BlockVandorSwitch.FACING);
    }

    /** Floor levers turn with their facing; switches on floors and ceilings keep their quarter turn; wall mounts none. */
    public static int rotation(IBlockState state) {
        // A floor lever's turn is the quarter-turn index of its facing; a switch uses the low two
        // bits of ROTATION, and only when it sits on a floor or ceiling.
        if (state.func_177230_c() instanceof BlockIndustrialLever)
            return state.func_177229_b(BlockIndustrialLever.FLOOR) ? state.func_177229_b(BlockIndustrialLever.field_185512_D).func_176736_b() : 0;
        return face(state).func_176740_k() == EnumFacing.Axis.Y ? state.func_177229_b(BlockVandorSwitch.ROTATION) & 3 : 0;
    }

    /** A point on the face plane: u across, v along, outward from the support face. */
    public static Vec3d point(EnumFacing face, int rotation, double u, double v, double outward) {
        // a is the across axis and b the along axis of the face plane, both unit vectors in cell
        // space.
        double ax, ay, az, bx, by, bz;
        switch (face) {
            case NORTH: ax = 1; ay = 0; az = 0; bx = 0; by = 1; bz = 0; break;
            case SOUTH: ax = -1; ay = 0; az = 0; bx = 0; by = 1; bz = 0; break;
            case EAST: ax = 0; ay = 0; az = 1; bx = 0; by = 1; bz = 0; break;
            case WEST: ax = 0; ay = 0; az = -1; bx = 0; by = 1; bz = 0; break;
            case UP: ax = 1; ay = 0; az = 0; bx = 0; by = 0; bz = 1; break;
            // The default case covers DOWN, where along runs toward negative z.
            default: ax = 1; ay = 0; az = 0; bx = 0; by = 0; bz = -1; break;
        }
        // Each quarter turn maps (a, b) to (b, -a), on floors and ceilings only.
        if (face.func_176740_k() == EnumFacing.Axis.Y) for (int i = 0; i < (rotation & 3); i++) {
            double qx = ax, qy = ay, qz = az;
            ax = bx; ay = by; az = bz;
            bx = -qx; by = -qy; bz = -qz;
        }
        // back is how far the point sits behind the cell centre along the face normal, and outward
        // 0 lands on the support face. For NORTH, whose normal points toward negative z, outward 0
        // gives z = 0.5 + 0.5 = 1.0, and outward 6 pixels gives back 0.125 and z = 0.625.
        double back = 0.5D - outward;
        return new Vec3d(0.5D - face.func_82601_c() * back + ax * u + bx * v,
                0.5D - face.func_96559_d() * back + ay * u + by * v,
                0.5D - face.func_82599_e() * back + az * u + bz * v);
    }

    /** The body box on the support face before any raise or tilt; size picks the lever's large body. */
    public static AxisAlignedBB body(IBlockState state, int size) {
        Block block = state.func_177230_c();
        EnumFacing face = face(state);
        int rotation = rotation(state);
        double across, along, depth;
        // Signal controls start from their support box and extend it by depth along the face
        // normal, so their footprint comes from the block and not from the sizes below.
        if (block instanceof BlockSignalControl) {
            AxisAlignedBB support = ((BlockSignalControl) block).supportBounds(state);
            String kind = ((BlockSignalControl) block).controlKind();
            depth = "thruster_lever".equals(kind) ? 8 * PX : "wall_slider".equals(kind) ? 3 * PX : 6 * PX;
            return support.func_72321_a(face.func_82601_c() * depth, face.func_96559_d() * depth, face.func_82599_e() * depth);
        }
        if (block instanceof BlockIndustrialLever) {
            BlockIndustrialLever lever = (BlockIndustrialLever) block;
            // Only size 1 picks the large body; any other value, including the 0 that non-levers
            // report, gives the small one.
            boolean large = size == 1;
            // across and along are half-widths, because the box spans -across..across and
            // -along..along. A small single lever is therefore 6 by 8 pixels and 6 pixels deep,
            // and a twin lever is wider than it is long.
            across = (lever.isTwin() ? (large ? 6 : 4) : (large ? 4 : 3)) * PX;
            along = (lever.isTwin() ? (large ? 4 : 3) : (large ? 6 : 4)) * PX;
            depth = (lever.isTwin() ? (large ? 8 : 5) : (large ? 10 : 6)) * PX;
        } else if (block instanceof BlockTokenSlot) {
            across = 3 * PX;
            along = (((BlockTokenSlot) block).chip ? 3.0D : 4.4D) * PX;
            depth = 0.10D;
        } else if (block instanceof BlockRockerSwitch) {
            across = 3 * PX;
            along = 4 * PX;
            depth = 3 * PX;
        } else {
            across = 3 * PX;
            along = 3 * PX;
            depth = 2 * PX;
        }
        // After turning, the two corners may come in either sign order; the box constructor sorts
        // them into minimum and maximum.
        return new AxisAlignedBB(point(face, rotation, -across, -along, 0.0D), point(face, rotation, across, along, depth));
    }

    /** The transform of a control in this state; size matters to power levers only. */
    public static SignalControlMount transform(IBlockState state, int size, int mount) {
        ControlMountSettings settings = settings(mount);
        return new SignalControlMount(face(state), rotation(state), settings.height, settings.tilt, settings.direction,
                body(state, size));
    }

    private static ControlMountSettings settings(int mount) {
        // Out-of-range mounts are clamped into 0..63 before unpacking, so a negative mount reads
        // as 0 and anything above 63 reads as 63.
        mount = Math.max(0, Math.min(63, mount));
        return ControlMountSettings.of(mount % 4, mount / 4 % 4, mount / 16);
    }

    /** Collision: the tilted body filled down to the support face in one-pixel slices. */
    public static List<AxisAlignedBB> boxes(IBlockState state, int size, int mount) {
        AxisAlignedBB body = body(state, size);
        // mount % 16 is height + 4 * tilt, so zero means no raise and no tilt, and the direction
        // bits are then ignored; the plain body is the only box.
        if (mount % 16 == 0) return Collections.singletonList(body);
        return transform(state, size, mount).wedgeBoxes(body);
    }

    public static List<AxisAlignedBB> boxes(IBlockState state, IBlockAccess world, BlockPos pos) {
        // The actual state is resolved first so that rotation() sees the turn a floor or ceiling
        // switch holds in its tile.
        IBlockState actual = actual(state, world, pos);
        return boxes(actual, size(actual, world, pos), mount(world, pos));
    }

    /** The highlight box: the raised and tilted body with its footing on the support face. */
    public static AxisAlignedBB bounds(IBlockState state, IBlockAccess world, BlockPos pos) {
        IBlockState actual = actual(state, world, pos);
        int size = size(actual, world, pos);
        int mount = mount(world, pos);
        AxisAlignedBB body = body(actual, size);
        // Uses the same no-raise, no-tilt shortcut as boxes() and returns the unmoved body.
        return mount % 16 == 0 ? body : transform(actual, size, mount).bounds(body);
    }

    /** Floor and ceiling switches keep their quarter turn in the tile, not the metadata. */
    private static IBlockState actual(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Without a world the stored state is used as it is, so a floor or ceiling switch keeps
        // whatever turn its metadata holds.
        return world == null ? state : state.func_177230_c().func_176221_a(state, world, pos);
    }

    private static int size(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Only industrial levers have a size, which is read from the lever at pos; every other
        // block reports 0, the small body.
        return state.func_177230_c() instanceof BlockIndustrialLever
                ? ((BlockIndustrialLever) state.func_177230_c()).leverSize(world, pos) : 0;
    }
}

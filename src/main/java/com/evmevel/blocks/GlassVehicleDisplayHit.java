/*
 * Turns a player's click on programmable glass into an action on the vehicle instrument drawn on
 * it. The world-based use builds a view ray relative to the block. The tile-based use checks that
 * the glass and its block shape support a display and moves the ray into the 16-unit space of the
 * faces, flat for flat glass and rotated for diagonal glass. It then picks one of two face hits
 * and passes the point to the navigation handler or to a panel command that VehicleStatus runs on
 * the server.
 */
package com.evmevel.blocks;

import com.evmevel.navigation.NavigationInteractions;
import com.evmevel.screen.GlassVehicleDisplay;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleStatus;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/** Detects and activates an instrument rendered on a programmable glass face. */
public final class GlassVehicleDisplayHit
{
    private GlassVehicleDisplayHit() {}

    public static boolean diagonalSupported(
        TileEntityAnimatedScreenSelector glass, IBlockState state)
    {
        // Diagonal glass supports a display only with no diagonal fill and when the wall block
        // reports no corner at its position.
        return glass.getDiagonalFill() == 0 &&
            state.func_177230_c() instanceof BlockProgrammableWall &&
            ((BlockProgrammableWall)state.func_177230_c()).corner(state, glass.func_145831_w(), glass.func_174877_v()) == null;
    }

    public static double[][] diagonalFaces(
        TileEntityAnimatedScreenSelector glass, IBlockState state)
    {
        boolean inverted = state.func_177229_b(BlockProgrammableWall.INVERTED).booleanValue();
        // Half-height diagonals use fixed wide half faces; other diagonals take faces from the
        // span measured around the wall.
        if (glass.isDiagonalHalfHeight()) return GlassVehicleDisplay.wideHalfFaces(inverted, glass.isGlassFramed());
        double span = BlockProgrammableWall.diagonalSpan(glass.func_145831_w(), glass.func_174877_v());
        return GlassVehicleDisplay.diagonalFaces(inverted, span, glass.isGlassFramed());
    }

    public static boolean flatSupported(IBlockState state)
    {
        // Flat glass counts only when it is not the corner variant.
        return state.func_177230_c() instanceof BlockProgrammableGlass &&
               !(state.func_177230_c() instanceof BlockProgrammableCornerGlass);
    }

    /** Returns whether this tile shows a usable navigation display. */
    public static boolean navigation(TileEntity tile)
    {
        if (tile == null || tile.func_145831_w() == null) return false;
        if (tile instanceof TileEntityProgrammableGlass)
        {
            TileEntityProgrammableGlass glass = (TileEntityProgrammableGlass)tile;
            // -5 is the navigation display, the same value that use sends to
            // NavigationInteractions.
            return glass.getVehicleDisplay() == -5 &&
                flatSupported(tile.func_145831_w().func_180495_p(tile.func_174877_v()));
        }
        if (tile instanceof TileEntityAnimatedScreenSelector)
        {
            TileEntityAnimatedScreenSelector glass = (TileEntityAnimatedScreenSelector)tile;
            return glass.getGlassVehicleDisplay() == -5 &&
                   glass.func_145838_q() instanceof BlockProgrammableDiagonalGlass &&
                   diagonalSupported(glass, tile.func_145831_w().func_180495_p(tile.func_174877_v()));
        }
        return false;
    }

    public static boolean use(World world, BlockPos position, IBlockState state, EntityPlayer player, EnumHand hand)
    {
        // Off-hand clicks and sneaking players return false.
        if (hand != EnumHand.MAIN_HAND || player.func_70093_af()) return false;
        // The reach attribute is capped at 8 blocks.
        double reach = Math.min(8.0, player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e());
        // Start is the eye position relative to the block corner, so the block spans 0 to 1 on
        // each axis; end lies reach blocks along the look direction.
        Vec3d start = player.func_174824_e(1.0F).func_178788_d(new Vec3d(position));
        Vec3d end = start.func_178787_e(Vec3d.func_189986_a(player.field_70125_A, player.field_70177_z)
                .func_186678_a(reach));
        return use(world.func_175625_s(position), state, player, hand, start, end);
    }

    public static boolean use(
        TileEntity raw, IBlockState state, EntityPlayer player, EnumHand hand, Vec3d start, Vec3d end)
    {
        if (hand != EnumHand.MAIN_HAND || player.func_70093_af()) return false;
        int display;
        double[][] faces;
        double[] localStart, localEnd;
        if (raw instanceof TileEntityProgrammableGlass && flatSupported(state))
        {
            TileEntityProgrammableGlass glass = (TileEntityProgrammableGlass)raw;
            if (!glass.showsVehicleDisplay()) return false;
            display = glass.getVehicleDisplay();
            faces = GlassVehicleDisplay.flatFaces(glass.isFramed());
            boolean rotated = state.func_177229_b(BlockGlassWall.ROTATED).booleanValue();
            double depth = PanelDepth.offset(state.func_177229_b(BlockGlassWall.DEPTH));
            localStart = flat(start, rotated, depth);
            localEnd = flat(end, rotated, depth);
        }
        else if (raw instanceof TileEntityAnimatedScreenSelector &&
                 state.func_177230_c() instanceof BlockProgrammableDiagonalGlass)
        {
            TileEntityAnimatedScreenSelector glass = (TileEntityAnimatedScreenSelector)raw;
            if (!glass.showsGlassVehicleDisplay() || !diagonalSupported(glass, state)) return false;
            display = glass.getGlassVehicleDisplay();
            faces = diagonalFaces(glass, state);
            float angle = state.func_177229_b(BlockProgrammableWall.FACING).func_185119_l();
            localStart = turn(start, angle);
            localEnd = turn(end, angle);
        }
        else return false;

        // Navigation displays skip the interactive check; any other display must be an interactive
        // instrument.
        if (display != -5 && !VehicleInstrument.interactive(display)) return false;
        double[] best = null;
        for (int face = 0; face < 2; face++)
        {
            // Face 1 is tested with both ray ends passed through GlassVehicleDisplay.turned, and
            // of two hits the one with the smaller third value wins.
            double[] candidate = face == 0 ?
                GlassVehicleDisplay.hit(faces[0], localStart, localEnd) :
                GlassVehicleDisplay.hit(faces[1], GlassVehicleDisplay.turned(localStart),
                                        GlassVehicleDisplay.turned(localEnd));
            if (candidate != null && (best == null || candidate[2] < best[2])) best = candidate;
        }
        if (best == null) return false;
        if (display == -5)
            return NavigationInteractions.glass(raw, player, hand, best[0] / 128.0, best[1] / 128.0);

        int command = VehicleStatus.panelAction(display, 128, best[0], best[1]);
        if (command < 0) return false;
        // The command runs on the server only, but true is returned on both sides so the client
        // also treats the click as handled.
        if (!raw.func_145831_w().field_72995_K)
            VehicleStatus.activate(raw.func_145831_w(), raw.func_174877_v(), player, command);
        return true;
    }

    private static double[] flat(Vec3d point, boolean rotated, double depth)
    {
        // Rotated panels swap axes, x' = z and z' = 1 - x; values are scaled to 16 per block and
        // the depth offset comes off z, so unrotated (0.5, 0.25, 0.75) with offset 2 gives (8, 4,
        // 10).
        double x = rotated ? point.field_72449_c : point.field_72450_a;
        double z = rotated ? 1.0 - point.field_72450_a : point.field_72449_c;
        return new double[] { x * 16.0, point.field_72448_b * 16.0, z * 16.0 - depth };
    }

    private static double[] turn(Vec3d point, float facingAngle)
    {
        // Rotates about the block centre by 180 degrees minus the facing angle, then scales to 16:
        // angle 180 gives no rotation, while angle 0 turns x 0.25, z 0.5 into x 0.75, z 0.5, which
        // is 12 and 8 after scaling.
        double radians = Math.toRadians(180.0F - facingAngle);
        double cosine = Math.cos(radians), sine = Math.sin(radians);
        double x = point.field_72450_a - 0.5, z = point.field_72449_c - 0.5;
        return new double[] { (x * cosine - z * sine + 0.5) * 16.0, point.field_72448_b * 16.0,
                              (x * sine + z * cosine + 0.5) * 16.0 };
    }
}

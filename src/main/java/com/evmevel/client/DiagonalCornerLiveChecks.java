/*
 * Runs a staged live check of corner glass placed against diagonal glass. After a player exists
 * and 40 ticks have passed, build is scheduled on the server thread without waiting. It places
 * fixtures for every size, facing, lean and end, then runs the dialog and reported fixtures, and
 * asserts through require. The server thread sets the volatile built flag on success or stores the
 * error in failure, and the client tick polls built and rethrows failure. Once built is set, a
 * LiveGallery of camera shots is created and ticked until done, and a pass line reports how many
 * require calls ran.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableCornerGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.container.ContainerProgrammableGlass;
import com.evmevel.network.MessageCornerGlassGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/**
 * Live checks that a corner clicked onto diagonal glass takes the glass size and
 * continues its slope, and that opposite-anchored glass does not join.
 */
public final class DiagonalCornerLiveChecks
{
    /**
     * The floor sits at y-1 of this origin; the fixtures extend up to x+76 and z+40 from it.
     */
    private static final BlockPos ORIGIN = new BlockPos(20, 100, 120);
    /**
     * The order sets each fixture's x offset (f*6) in build.
     */
    private static final EnumFacing[] FACINGS =
    {
        EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST
    };
    private static int stage;
    private static int ticks;
    private static int checks;
    /**
     * Both volatile fields are written on the server thread and read by the client tick.
     */
    private static volatile boolean built;
    private static volatile Throwable failure;
    /**
     * Created once, on the first tick after build succeeds.
     */
    private static LiveGallery gallery;

    private DiagonalCornerLiveChecks() {}

    /**
     * Counts every assertion in checks, the count printed on success, and throws
     * IllegalStateException with a common prefix on failure.
     */
    private static void require(boolean value, String message)
    {
        checks++;
        if (!value)
        {
            throw new IllegalStateException("diagonal-corner " + message);
        }
    }

    public static boolean tick(Minecraft mc, File output) throws Exception
    {
        mc.field_71474_y.field_82881_y = false;
        // Closes any open screen every tick.
        if (mc.field_71462_r != null)
        {
            mc.func_147108_a(null);
        }
        // A failure caught on the server thread surfaces here, with the original as its cause.
        if (failure != null)
        {
            throw new IllegalStateException("diagonal-corner server checks", failure);
        }
        if (stage == 0)
        {
            // ticks is incremented only once a player exists, because the null check
            // short-circuits.
            if (mc.field_71439_g == null || ++ticks < 40)
            {
                return false;
            }
            // stage changes before scheduling, so build is queued exactly once; the task is not
            // awaited, and later ticks poll built.
            stage = 1;
            mc.func_71401_C().func_152344_a(() ->
            {
                try
                {
                    // Uses the first player in the server's player list.
                    build(mc.func_71401_C().func_71218_a(0),
                            mc.func_71401_C().func_184103_al().func_181057_v().get(0));
                    built = true;
                }
                catch (RuntimeException | LinkageError error)
                {
                    failure = error;
                }
            });
            return false;
        }
        if (!built)
        {
            return false;
        }
        if (gallery == null)
        {
            gallery = new LiveGallery("diagonal-corner", ORIGIN);
            // Each x of mode*24 plus an offset lines the camera up with that size's fixtures,
            // which build places starting at x offset mode*24.
            for (int mode = 0; mode < 3; mode++)
            {
                gallery.shot("size" + mode, mode * 24 + 9.5D, 4.5D, 22D, 180F, 32F);
            }
            for (int mode = 0; mode < 3; mode++)
            {
                gallery.shot("close" + mode, mode * 24 + 1D, 1.3D, 3.4D, 180F, 18F);
            }
            for (int mode = 0; mode < 3; mode++)
            {
                gallery.shot("close-lean" + mode, mode * 24 + 1D, 1.3D, 13.4D, 180F, 18F);
            }
            // REPORTED is ORIGIN plus (6,0,36), so this shot sits at x 6.39 and z 36.911 relative
            // to the origin.
            gallery.shot("reported",
                    REPORTED.func_177958_n() - ORIGIN.func_177958_n() + 0.39D, 1.257D,
                    REPORTED.func_177952_p() - ORIGIN.func_177952_p() + 0.911D, -139.7F, 83.4F);
            gallery.shot("reported-top",
                    REPORTED.func_177958_n() - ORIGIN.func_177958_n() + 0.5D, 5D,
                    REPORTED.func_177952_p() - ORIGIN.func_177952_p() + 1.5D, 180F, 90F);
        }
        // The gallery returns false until all shots are taken.
        if (!gallery.tick(mc, output))
        {
            return false;
        }
        System.out.println("[evmevel] diagonal-corner PASS checks=" + checks
                + " every facing/size/lean continued by a clicked corner; other positions never join;"
                + " dialog size and slope");
        return true;
    }

    /**
     * Addition binds tighter than the mask, so this is (horizontal index + 2) & 3; for example, an
     * index of 3 gives 5 & 3 = 1.
     */
    private static int side(EnumFacing face)
    {
        return face.func_176736_b() + 2 & 3;
    }

    /**
     * Clears a floored box, then places one corner against each diagonal glass fixture and checks
     * size, slope join, rail mask and rejection of opposite-facing glass.
     */
    private static void build(WorldServer world, EntityPlayerMP player)
    {
        player.func_71033_a(GameType.CREATIVE);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        // Sets world time to 6000.
        world.func_72877_b(6000L);
        BlockProgrammableWall glass = (BlockProgrammableWall)
                Block.func_149684_b("evmevel:programmable_diagonal_glass");
        BlockProgrammableCornerGlass corner = (BlockProgrammableCornerGlass)
                Block.func_149684_b(
                        "evmevel:programmable_diagonal_corner_glass");

        // Every block in the box becomes air, except the y-1 layer, which becomes the floor block;
        // flag 2 sends changes to clients without neighbour updates.
        for (BlockPos at : BlockPos.func_177980_a(
                ORIGIN.func_177982_a(-4, -1, -4), ORIGIN.func_177982_a(76, 4, 40)))
        {
            world.func_180501_a(at, at.func_177956_o() == ORIGIN.func_177956_o() - 1
                    ? Blocks.field_150371_ca.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
        }

        // Only the size of this list is used, in the printed summary.
        List<String> joined = new ArrayList<>();
        // 3 sizes, 4 facings, 2 leans and 2 ends give 48 corners.
        for (int mode = 0; mode < 3; mode++)
        {
            for (int f = 0; f < 4; f++)
            {
                for (int lean = 0; lean < 2; lean++)
                {
                    for (int end = 0; end < 2; end++)
                    {
                        EnumFacing facing = FACINGS[f];
                        boolean inverted = lean == 1;
                        // The wall sits at x = mode*24 + f*6 and z = lean*10 + end*5; for example,
                        // mode 1, f 2, lean 1, end 0 gives (30,0,10) from the origin.
                        BlockPos wall = ORIGIN.func_177982_a(mode * 24 + f * 6, 0, lean * 10 + end * 5);
                        world.func_180501_a(wall, glass.func_176223_P()
                                .func_177226_a(BlockProgrammableWall.FACING, facing)
                                .func_177226_a(BlockProgrammableWall.INVERTED, inverted), 3);
                        ((TileEntityAnimatedScreenSelector) world.func_175625_s(wall))
                                .setDiagonalGeometry(mode, 0);
                        // End 0 clicks the face clockwise from the facing, and end 1 clicks the
                        // face counter-clockwise.
                        EnumFacing across = end == 0
                                ? facing.func_176746_e() : facing.func_176735_f();
                        // The hit point is the centre of the clicked face: 1 or 0 on the axis of
                        // that face, 0.5 elsewhere; EAST gives (1, 0.5, 0.5).
                        float hx = across == EnumFacing.EAST ? 1F
                                : (across == EnumFacing.WEST ? 0F : 0.5F);
                        float hz = across == EnumFacing.SOUTH ? 1F
                                : (across == EnumFacing.NORTH ? 0F : 0.5F);
                        require(LiveGallery.place(world, player, new ItemStack(corner),
                                wall, across, hx, 0.5F, hz), "corner placed against " + facing
                                        + " size=" + mode + " inverted=" + inverted);
                        // The corner should land in the block next to the clicked face.
                        BlockPos at = wall.func_177972_a(across);
                        require(world.func_180495_p(at).func_177230_c() == corner,
                                "corner beside the clicked glass");
                        TileEntityProgrammableGlass tile =
                                (TileEntityProgrammableGlass) world.func_175625_s(at);
                        require(tile.getCornerMode() == mode, "corner takes the clicked glass size "
                                + mode + " got " + tile.getCornerMode());
                        String label = "facing=" + facing + " size=" + mode + " inverted=" + inverted
                                + " end=" + end + " corner=" + world.func_180495_p(at);
                        require(BlockProgrammableCornerGlass.joinsDiagonalWall(
                                world, at, wall), "corner continues the slope exactly: " + label);
                        // The low two bits of the frame mask must not both be set.
                        require((corner.frameMask(world, at, world.func_180495_p(at)) & 3) != 3,
                                "corner hides its rail where it meets the glass: " + label);
                        joined.add(label);

                        // A second glass one block farther across faces the opposite way with the
                        // same lean and size; it must not join, and it is then removed so later
                        // fixtures stay independent.
                        BlockPos other = at.func_177972_a(across);
                        world.func_180501_a(other, glass.func_176223_P()
                                .func_177226_a(BlockProgrammableWall.FACING, facing.func_176734_d())
                                .func_177226_a(BlockProgrammableWall.INVERTED, inverted), 3);
                        ((TileEntityAnimatedScreenSelector) world.func_175625_s(other))
                                .setDiagonalGeometry(mode, 0);
                        require(!BlockProgrammableCornerGlass.joinsDiagonalWall(
                                world, at, other),
                                "opposite-anchored glass does not join: " + label);
                        world.func_175698_g(other);
                    }
                }
            }
        }
        System.out.println("[evmevel] diagonal-corner placed and joined "
                + joined.size() + " corners");
        // These fixtures sit at z 30 and z 36, beyond the loop fixtures, which reach at most z 16.
        dialog(world, player, corner, glass);
        reported(world, player, corner, glass);
        // Empties the player's main hand.
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
    }

    private static final BlockPos REPORTED = ORIGIN.func_177982_a(6, 0, 36);

    // Two inverted Tall glass blocks meet at REPORTED; a corner clicked onto the
    // west one must continue both runs.
    private static void reported(WorldServer world, EntityPlayerMP player,
            BlockProgrammableCornerGlass corner, BlockProgrammableWall glass)
    {
        // The west glass is one block west of REPORTED and the south glass one block south.
        BlockPos west = REPORTED.func_177976_e();
        BlockPos south = REPORTED.func_177968_d();
        world.func_180501_a(west, glass.func_176223_P()
                .func_177226_a(BlockProgrammableWall.FACING, EnumFacing.NORTH)
                .func_177226_a(BlockProgrammableWall.INVERTED, true), 3);
        ((TileEntityAnimatedScreenSelector) world.func_175625_s(west))
                .setDiagonalGeometry(0, 0);
        world.func_180501_a(south, glass.func_176223_P()
                .func_177226_a(BlockProgrammableWall.FACING, EnumFacing.EAST)
                .func_177226_a(BlockProgrammableWall.INVERTED, true), 3);
        ((TileEntityAnimatedScreenSelector) world.func_175625_s(south))
                .setDiagonalGeometry(0, 0);
        // Clicks the east face of the west glass off-centre, at z 0.25.
        require(LiveGallery.place(world, player, new ItemStack(corner),
                west, EnumFacing.EAST, 1F, 0.5F, 0.25F), "reported corner placed against the west glass");
        IBlockState placed = world.func_180495_p(REPORTED);
        // Meta 15 sets the low two turn bits to 3 plus bit 4 (leaning) and bit 8 (far face), the
        // same layout checked in dialog.
        require(placed.func_177230_c() == corner && corner.func_176201_c(placed) == 15,
                "reported corner is turn 3, leaning, far face: " + placed);
        require(((TileEntityProgrammableGlass)
                world.func_175625_s(REPORTED)).getCornerMode() == 0,
                "reported corner is Tall like the glass");
        require(BlockProgrammableCornerGlass.joinsDiagonalWall(world, REPORTED, west)
                && BlockProgrammableCornerGlass.joinsDiagonalWall(world, REPORTED, south),
                "reported corner continues both glass runs");
        // Both low frame bits must be clear.
        require((corner.frameMask(world, REPORTED, placed) & 3) == 0,
                "reported corner hides both rails it shares");
    }

    private static void dialog(WorldServer world, EntityPlayerMP player,
            BlockProgrammableCornerGlass corner, BlockProgrammableWall glass)
    {
        // The corner goes at origin plus (0,0,30), against a non-inverted size 1 glass one block
        // west.
        BlockPos at = ORIGIN.func_177982_a(0, 0, 30);
        world.func_180501_a(at.func_177976_e(), glass.func_176223_P()
                .func_177226_a(BlockProgrammableWall.FACING, EnumFacing.NORTH), 3);
        ((TileEntityAnimatedScreenSelector) world.func_175625_s(at.func_177976_e()))
                .setDiagonalGeometry(1, 0);
        require(LiveGallery.place(world, player, new ItemStack(corner),
                at.func_177976_e(), EnumFacing.EAST, 1F, 0.5F, 0.5F), "dialog fixture corner");
        TileEntityProgrammableGlass tile = (TileEntityProgrammableGlass) world.func_175625_s(at);
        // Yaw 180 faces north, toward the corner, from 3.5 blocks south of it.
        player.field_71135_a.func_147364_a(
                at.func_177958_n() + 0.5D, at.func_177956_o(), at.func_177952_p() + 3.5D, 180F, 20F);
        // Sets the player's open container to a glass container for this tile with window id 1
        // while the messages are applied; it is closed at the end.
        player.field_71070_bA = new ContainerProgrammableGlass(tile);
        player.field_71070_bA.field_75152_c = 1;
        // The starting meta is kept so the turn bits can be compared after each message.
        int meta = corner.func_176201_c(world.func_180495_p(at));
        // 3 sizes times 4 flag combinations give 12 messages: bit 0 sets inverted and bit 1 sets
        // far.
        for (int size = 0; size < 3; size++)
        {
            for (int flags = 0; flags < 4; flags++)
            {
                boolean inverted = (flags & 1) != 0;
                boolean far = (flags & 2) != 0;
                MessageCornerGlassGeometry.apply(player,
                        new MessageCornerGlassGeometry(at, size, inverted, far));
                IBlockState state = world.func_180495_p(at);
                int now = corner.func_176201_c(state);
                require(((TileEntityProgrammableGlass) world.func_175625_s(at)).getCornerMode() == size,
                        "dialog sets size " + size);
                // The low two bits (turn) must stay unchanged, bit 4 must match inverted and bit 8
                // must match far.
                require((now & 3) == (meta & 3) && (now & 4) != 0 == inverted
                        && (now & 8) != 0 == far, "dialog sets slope and keeps the bevel's turn: meta=" + now);
            }
        }
        player.func_71053_j();
    }
}

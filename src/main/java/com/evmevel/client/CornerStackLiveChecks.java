/*
 * Runs a live in-game visibility check, one client tick per call: it builds glass and corner-glass
 * fixtures through a server task, places the player three blocks in front of each target and
 * screenshots it, removes the block, screenshots again, and requires the centre of the image to
 * change by at least VISIBLE. tick returns false while work remains and returns true only once
 * finish accepts every target. The client side and the lambdas handed to the server share state
 * through static fields: the build task publishes targets or failure, and the removal task sets
 * removed. index, ticks and before carry each target through its settle, capture, remove and
 * compare phases.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableCornerGlass;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

public final class CornerStackLiveChecks
{
    /**
     * Base of the test area: build clears the box from ORIGIN-(4,1,4) to ORIGIN+(30,5,8), and
     * fixtures start at x offsets 0, 9, 18 and 27 from here.
     */
    private static final BlockPos ORIGIN = new BlockPos(60, 90, -40);
    private static final String GLASS = "evmevel:programmable_glass";
    private static final String CORNER = "evmevel:programmable_corner_glass";
    /**
     * Threshold on the mean absolute per-channel difference, on a 0-255 scale, between the shots
     * taken before and after removal; a target scoring below 3.0 fails.
     */
    private static final double VISIBLE = 3.0;

    private static final class Target
    {
        final String name;
        final BlockPos pos;
        final boolean control;
        /**
         * Stays at -1 until the after shot is compared, and -1 is below VISIBLE, so an unmeasured
         * target would fail finish.
         */
        double difference = -1;
        Target(String name, BlockPos pos, boolean control) { this.name = name; this.pos = pos; this.control = control; }
    }

    /**
     * Keyed by the position the observer derives from each tile; cleared two ticks before the
     * first shot of each target, so the logged set holds only the calls from just before capture.
     */
    private static final Map<BlockPos, Set<String>> calls = new ConcurrentHashMap<BlockPos, Set<String>>();
    private static volatile Throwable failure;
    private static volatile List<Target> targets;
    private static volatile boolean removed;
    /**
     * index, ticks, before and requested are used only inside tick; ticks counts the warm-up ticks
     * first and then the ticks within each target's phase.
     */
    private static int index;
    private static int ticks;
    private static BufferedImage before;
    private static boolean requested;

    private CornerStackLiveChecks()
    {
    }

    /**
     * The single failure path for placement, camera, client-sync and visibility checks; each
     * message gets the "corner-stack " prefix.
     */
    private static void require(boolean condition, String message)
    {
        if (!condition)
        {
            throw new IllegalStateException("corner-stack " + message);
        }
    }

    public static boolean tick(Minecraft mc, File output) throws Exception
    {
        // These option writes and the screen close run on every call, not once, so they hold for
        // every screenshot taken later.
        mc.field_71474_y.field_82881_y = false;
        mc.field_71474_y.field_74319_N = true;
        mc.field_71474_y.field_74320_O = 0;
        if (mc.field_71462_r != null)
        {
            mc.func_147108_a(null);
        }
        final MinecraftServer server = mc.func_71401_C();
        // An exception caught in the build task is rethrown here, on the caller's side, with the
        // original as its cause.
        if (failure != null)
        {
            throw new IllegalStateException("corner-stack server task", failure);
        }
        if (CornerGlassRenderer.observer == null)
        {
            // Installed only when no observer is set; each render call adds
            // "pass:pane-or-dash/frame-or-dash@x,y,z" with two decimals, and the set keeps one
            // copy of repeated identical calls.
            CornerGlassRenderer.observer = (te, pass, pane, frame, x, y, z) ->
                    calls.computeIfAbsent(te.func_174877_v().func_185334_h(), p -> ConcurrentHashMap.newKeySet())
                            .add(pass + ":" + (pane ? "pane" : "-") + "/" + (frame ? "frame" : "-")
                                    + "@" + String.format("%.2f,%.2f,%.2f", x, y, z));
        }
        if (!requested)
        {
            // Waits until a player exists and has counted 40 ticks, then requests the build
            // exactly once; both branches return false.
            if (mc.field_71439_g != null && ++ticks >= 40)
            {
                requested = true;
                server.func_152344_a(() ->
                {
                    try
                    {
                        // Uses the first player in the server's list; an empty list makes get(0)
                        // throw an IndexOutOfBoundsException, which is stored in failure like any
                        // other RuntimeException.
                        targets = build(server.func_71218_a(0), server.func_184103_al().func_181057_v().get(0));
                    }
                    catch (RuntimeException | LinkageError e)
                    {
                        failure = e;
                    }
                });
                return false;
            }
            return false;
        }
        // A local copy of the volatile field keeps the null check and the later reads on the same
        // list.
        final List<Target> all = targets;
        if (all == null)
        {
            return false;
        }
        if (index >= all.size())
        {
            return finish(all);
        }
        final Target target = all.get(index);
        // Runs after the end of a target sets ticks back to 0: it sends the matching player move
        // to the server and resets the capture state.
        if (ticks == 0)
        {
            // Example: a target at (62,90,-40) gives x 62.5, y 90.5 and z -36.5, three blocks past
            // the block centre along +z, at yaw 180 and pitch 0.
            final double x = target.pos.func_177958_n() + 0.5;
            final double y = target.pos.func_177956_o() + 0.5;
            final double z = target.pos.func_177952_p() + 3.5;
            server.func_152344_a(() ->
                    server.func_184103_al().func_181057_v().get(0).field_71135_a.func_147364_a(
                            x, y - mc.field_71439_g.func_70047_e(), z, 180, 0));
            removed = false;
            before = null;
        }
        ticks++;
        final double cx = target.pos.func_177958_n() + 0.5;
        final double cy = target.pos.func_177956_o() + 0.5 - mc.field_71439_g.func_70047_e();
        final double cz = target.pos.func_177952_p() + 3.5;
        // The same coordinates and angles go into every pair of fields on each tick, and three
        // fields are zeroed, so nothing from earlier ticks can shift the view between the two
        // shots.
        mc.field_71439_g.field_71075_bZ.field_75100_b = true;
        mc.field_71439_g.field_70159_w = mc.field_71439_g.field_70181_x = mc.field_71439_g.field_70179_y = 0;
        mc.field_71439_g.func_70012_b(cx, cy, cz, 180, 0);
        mc.field_71439_g.field_70169_q = mc.field_71439_g.field_70142_S = cx;
        mc.field_71439_g.field_70167_r = mc.field_71439_g.field_70137_T = cy;
        mc.field_71439_g.field_70166_s = mc.field_71439_g.field_70136_U = cz;
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = 180;
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = 0;
        mc.field_71439_g.field_70759_as = mc.field_71439_g.field_70758_at = 180;
        if (before == null)
        {
            // The first target waits 160 ticks and later ones wait 40; calls is cleared at 158 or
            // 38.
            final int settle = index == 0 ? 160 : 40;
            if (ticks == settle - 2)
            {
                calls.clear();
            }
            if (ticks < settle)
            {
                return false;
            }
            // If the player is more than 0.3 from the wanted spot, the check keeps waiting; it
            // fails once ticks reaches 400 without the player arriving.
            final double off = mc.field_71439_g.func_70011_f(cx, cy, cz);
            if (off > 0.3)
            {
                require(ticks < 400, target.name + " camera not in place: player at "
                        + mc.field_71439_g.func_174791_d() + " wanted " + cx + "," + cy + "," + cz);
                return false;
            }
            // Also waits, with the same 400-tick limit, until the client's world shows a corner
            // glass block at the target.
            if (!(mc.field_71441_e.func_180495_p(target.pos).func_177230_c() instanceof BlockProgrammableCornerGlass))
            {
                require(ticks < 400, target.name + " never reached the client");
                return false;
            }
            // The before shot is written as corner-stack-<index>-<name>.png in output, and the
            // tracked corner state at that moment is kept for the log line.
            before = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
            compiledAtCapture = "globalCorners=" + CornerGlassRefresh.tracked();
            javax.imageio.ImageIO.write(before, "png", new File(output,
                    "corner-stack-" + index + "-" + target.name + ".png"));
            final BlockPos at = target.pos;
            // The removal task sets removed only after the block is replaced; ticks restarts at 1
            // to count the after phase.
            server.func_152344_a(() ->
            {
                server.func_71218_a(0).func_175698_g(at);
                removed = true;
            });
            ticks = 1;
            return false;
        }
        // The conditions short-circuit, so ticks only advances once the server has removed the
        // block and the client sees Blocks.field_150350_a there; the after shot comes 40 such
        // ticks later.
        if (!removed || mc.field_71441_e.func_180495_p(target.pos).func_177230_c() != Blocks.field_150350_a || ++ticks < 40)
        {
            return false;
        }
        final BufferedImage after = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        target.difference = difference(before, after);
        System.out.println("[evmevel] corner-stack " + target.name + " at " + target.pos
                + " visible difference=" + String.format("%.2f", target.difference)
                + (target.control ? " (control)" : "") + " renderCalls=" + calls.get(target.pos) + " "
                + compiledAtCapture
                + " camera=" + String.format("%.2f,%.2f,%.2f yaw=%.0f", mc.field_71439_g.field_70165_t,
                mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v, mc.field_71439_g.field_70177_z));
        // Advancing index and zeroing ticks makes the next call start the next target's move.
        index++;
        ticks = 0;
        return false;
    }

    private static String compiledAtCapture = "";

    /**
     * Collects every failing target before throwing, so one message lists all of them, controls
     * included.
     */
    private static boolean finish(List<Target> all)
    {
        final List<String> invisible = new ArrayList<String>();
        for (Target t : all)
        {
            if (t.difference < VISIBLE)
            {
                invisible.add(t.name + (t.control ? " (control)" : "") + " difference="
                        + String.format("%.2f", t.difference));
            }
        }
        require(invisible.isEmpty(), "corners not visible: " + String.join(" | ", invisible));
        System.out.println("[evmevel] corner-stack PASS " + all.size()
                + " corners visible including corners stacked on corners");
        return true;
    }

    /**
     * Compares a square centred on the image with sides of 2*(h/12), sampling every second pixel
     * on both axes and averaging the R, G and B differences; alpha is ignored. Example: h=1080
     * gives half=90, a 180-pixel square, 90*90 pixels and 24300 samples. Both images must be the
     * same size.
     */
    private static double difference(BufferedImage a, BufferedImage b)
    {
        final int w = a.getWidth();
        final int h = a.getHeight();
        final int half = h / 12;
        long total = 0;
        int samples = 0;
        for (int y = h / 2 - half; y < h / 2 + half; y += 2)
        {
            for (int x = w / 2 - half; x < w / 2 + half; x += 2)
            {
                final int p = a.getRGB(x, y);
                final int q = b.getRGB(x, y);
                total += Math.abs(((p >> 16) & 255) - ((q >> 16) & 255))
                        + Math.abs(((p >> 8) & 255) - ((q >> 8) & 255))
                        + Math.abs((p & 255) - (q & 255));
                samples += 3;
            }
        }
        return (double) total / samples;
    }

    /**
     * Places through LiveGallery.place with a fresh one-item stack, then requires that exact block
     * at expect, since a placement can succeed yet land somewhere else.
     */
    private static void place(WorldServer world, EntityPlayerMP player, Block block, BlockPos support,
            net.minecraft.util.EnumFacing face, float hitX, float hitY, float hitZ, BlockPos expect, String what)
    {
        require(LiveGallery.place(world, player, new net.minecraft.item.ItemStack(block),
                support, face, hitX, hitY, hitZ), what + " placed");
        require(world.func_180495_p(expect).func_177230_c() == block, what + " at " + expect + " got "
                + world.func_180495_p(expect));
    }

    /**
     * Builds two columns of two glass panes, two lower corners beside them and a corner stacked on each
     * lower corner, using the given hit depth for the glass and the lower corners. Adds the four corners
     * as targets, the lower ones as controls.
     */
    private static void fixture(WorldServer world, EntityPlayerMP player, BlockPos min,
            float depth, String label, List<Target> out)
    {
        final Block glass = Block.func_149684_b(GLASS);
        final Block corner = Block.func_149684_b(CORNER);
        // Each column stacks two panes: the first is placed on the top face of the block below
        // min, the second on top of the first.
        for (int column = 0; column <= 1; column++)
        {
            place(world, player, glass, min.func_177982_a(column, -1, 0), net.minecraft.util.EnumFacing.UP, 0.5f, 1, depth, min.func_177982_a(column, 0, 0), label + " lower glass");
            place(world, player, glass, min.func_177982_a(column, 0, 0), net.minecraft.util.EnumFacing.UP, 0.5f, 1, depth, min.func_177982_a(column, 1, 0), label + " upper glass");
        }
        final BlockPos lower1 = min.func_177982_a(2, 0, 0);
        final BlockPos lower2 = min.func_177982_a(3, 0, 0);
        // Hitting the east face of column 1's lower pane puts the first corner at min+(2,0,0), and
        // the second corner goes east of that; the upper corners use a fixed 0.5 depth instead of
        // depth.
        place(world, player, corner, min.func_177982_a(1, 0, 0), net.minecraft.util.EnumFacing.EAST, 1, 0.5f, depth, lower1, label + " first lower corner from the glass edge");
        place(world, player, corner, lower1, net.minecraft.util.EnumFacing.EAST, 1, 0.5f, depth, lower2, label + " second lower corner beside the first");
        place(world, player, corner, lower1, net.minecraft.util.EnumFacing.UP, 0.5f, 1, 0.5f, lower1.func_177984_a(), label + " first upper corner on top of the lower corner");
        place(world, player, corner, lower2, net.minecraft.util.EnumFacing.UP, 0.5f, 1, 0.5f, lower2.func_177984_a(), label + " second upper corner on top of the lower corner");
        // Upper corners are listed first, so they are measured and removed while the lower corners
        // still stand, and each lower control is measured after its upper corner is gone.
        out.add(new Target(label + "-first-upper", lower1.func_177984_a(), false));
        out.add(new Target(label + "-second-upper", lower2.func_177984_a(), false));
        out.add(new Target(label + "-first-lower", lower1, true));
        out.add(new Target(label + "-second-lower", lower2, true));
    }

    private static List<Target> build(WorldServer world, EntityPlayerMP player)
    {
        player.func_71033_a(net.minecraft.world.GameType.CREATIVE);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        // Fixes the world time so every capture runs at the same hour.
        world.func_72877_b(6000);
        // Clear the test area, lay a floor and put a backing wall behind the fixtures.
        for (BlockPos at : BlockPos.func_177980_a(ORIGIN.func_177982_a(-4, -1, -4), ORIGIN.func_177982_a(30, 5, 8)))
        {
            // The floor is the layer below ORIGIN; the wall sits at z ORIGIN-2, behind the
            // fixtures on the side facing away from the player, who stands at +z.
            final boolean floor = at.func_177956_o() == ORIGIN.func_177956_o() - 1;
            final boolean wall = at.func_177952_p() == ORIGIN.func_177952_p() - 2;
            world.func_180501_a(at, floor ? Blocks.field_150371_ca.func_176223_P()
                    : wall ? Blocks.field_150405_ch.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
        }
        player.field_71135_a.func_147364_a(ORIGIN.func_177958_n() + 2, ORIGIN.func_177956_o(), ORIGIN.func_177952_p() + 5, 180, 10);
        player.field_70177_z = 180;
        final List<Target> result = new ArrayList<Target>();
        // Three fixtures at x offsets 0, 9 and 18 use hit depths 0.5, 0.15 and 0.85; with the edge
        // case this gives 13 targets.
        final float[] depths = {0.5f, 0.15f, 0.85f};
        final String[] labels = {"middle", "near", "far"};
        for (int i = 0; i < depths.length; i++)
        {
            fixture(world, player, ORIGIN.func_177982_a(i * 9, 0, 0), depths[i], labels[i], result);
        }
        // An upper corner placed from the side of an upper glass pane instead of on top of a lower corner.
        final BlockPos edge = ORIGIN.func_177982_a(27, 0, 0);
        final Block glass = Block.func_149684_b(GLASS);
        final Block corner = Block.func_149684_b(CORNER);
        place(world, player, glass, edge.func_177977_b(), net.minecraft.util.EnumFacing.UP, 0.5f, 1, 0.5f, edge, "edge lower glass");
        place(world, player, glass, edge, net.minecraft.util.EnumFacing.UP, 0.5f, 1, 0.5f, edge.func_177984_a(), "edge upper glass");
        place(world, player, corner, edge, net.minecraft.util.EnumFacing.EAST, 1, 0.5f, 0.5f, edge.func_177974_f(), "edge lower corner");
        place(world, player, corner, edge.func_177984_a(), net.minecraft.util.EnumFacing.EAST, 1, 0.5f, 0.5f, edge.func_177974_f().func_177984_a(), "edge upper corner from the upper glass");
        result.add(new Target("edge-upper", edge.func_177974_f().func_177984_a(), false));
        // Empties the main hand after all the placements.
        player.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, net.minecraft.item.ItemStack.field_190927_a);
        // Logs each target's block state and its tile's join and framed flags as built on the
        // server, for comparison with the client's render calls.
        for (Target t : result)
        {
            System.out.println("[evmevel] corner-stack built " + t.name + " "
                    + world.func_180495_p(t.pos) + " join="
                    + ((com.evmevel.tiles.TileEntityProgrammableGlass) world.func_175625_s(t.pos)).isJoin()
                    + " framed=" + ((com.evmevel.tiles.TileEntityProgrammableGlass) world.func_175625_s(t.pos)).isFramed());
        }
        return result;
    }
}

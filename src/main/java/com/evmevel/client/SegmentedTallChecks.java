/*
 * Runs a multi-tick client test of a 32-row segmented door, using a small state machine kept in
 * static fields. Stage 0 builds the column on the integrated server. Stage 1 waits for the closed
 * door to settle with its off-screen rebuild queued once, and then opens it. Stage 2 waits for the
 * opening pose before closing the door again. Stage 3 checks every row's closed terrain and the
 * per-tick request cap. tick is called once per client tick and returns true only after the last
 * checks pass. Any failed check, or more than 360 ticks spent in one stage, throws with a
 * diagnostic snapshot.
 */
package com.evmevel.client;

import com.evmevel.client.segmented.SegmentedDoorChunks;
import com.evmevel.client.segmented.SegmentedDoorVisuals;
import com.evmevel.redstone.ChannelList;
import com.evmevel.segmented.SegmentedDoorTile;

import java.io.File;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

final class SegmentedTallChecks {
    /**
     * The root tile read every tick is at TOP, the far end of the 32 rows placed from BOTTOM.
     */
    private static final BlockPos BOTTOM = new BlockPos(608, 94, 608);
    private static final BlockPos TOP = BOTTOM.func_177981_b(31);
    private static int stage;
    /**
     * Reset at every stage change, so the 360-tick limit applies to each stage separately.
     */
    private static int ticks;
    /**
     * Counts settled ticks toward a stage's delay: 5 in stage 1 and 20 in stage 2.
     */
    private static int wait;
    /**
     * Rebuild counter snapshot taken after setup; later checks require growth beyond it, and the
     * final report prints the difference.
     */
    private static long queuedBefore;
    /**
     * -1 means not yet captured; it returns to -1 whenever suppression lapses in stage 1.
     */
    private static long closedQueued = -1L;

    static boolean tick(Minecraft mc, File output) throws Exception {
        SegmentedDoorTile seen = SegmentedDoorTile.at(mc.field_71441_e, TOP);
        // The message records the stage, the root's client flags and section diagnostics, and the
        // camera, so a timeout shows where progress stalled.
        if (++ticks > 360)
            throw new IllegalStateException("segmented-door-tall stage=" + stage + " root="
                    + (seen == null ? "missing" : seen.height + " awaiting=" + seen.clientAwaitingChunk
                    + " baked=" + seen.clientBaked + " suppressed=" + seen.clientSuppressed
                    + " sections=" + SegmentedDoorChunks.diagnostic(seen))
                    + " actor=" + mc.field_71439_g.func_174791_d()
                    + " yaw=" + mc.field_71439_g.field_70177_z
                    + " pitch=" + mc.field_71439_g.field_70125_A
                    + " fov=" + mc.field_71474_y.field_74334_X);
        if (stage == 1 && (ticks == 80 || ticks == 240) && seen != null)
            System.out.println("[evmevel][reprolab] segmented-tall-upload "
                    + SegmentedDoorChunks.diagnostic(seen));
        if (stage == 0) {
            mc.field_71439_g.func_71053_j();
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            // get() blocks the client until the server task has built the column and moved the
            // player, so the counter snapshot below already includes the setup.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = mc.func_71401_C().func_184103_al()
                        .func_177451_a(mc.field_71439_g.func_110124_au());
                p.func_71033_a(GameType.CREATIVE);
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                WorldServer world = p.func_71121_q();
                Block block = Block.func_149684_b("evmevel:segmented_door");
                world.func_180501_a(BOTTOM.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
                // Flag 3 both notifies neighbours and sends each placed state to clients.
                for (int row = 0; row < 32; row++)
                    world.func_180501_a(BOTTOM.func_177981_b(row), block.func_176223_P(), 3);
                SegmentedDoorTile root = SegmentedDoorTile.at(world, TOP);
                root.refreshColumn();
                root.configure(p, ChannelList.EMPTY, 5, false, true);
                // Moves the player half a block into TOP's x, one row below it and three blocks
                // back on z, with yaw and pitch of zero.
                p.field_71135_a.func_147364_a(TOP.func_177958_n() + 0.5,
                        TOP.func_177956_o() - 1, TOP.func_177952_p() - 3, 0, 0);
            }).get();
            queuedBefore = SegmentedDoorChunks.queuedRebuilds();
            stage = 1;
            ticks = 0;
            return false;
        }
        EntityPlayerSP player = mc.field_71439_g;
        // Current and previous yaw and pitch are pinned to zero every tick, so the view direction
        // stays fixed for the whole test.
        player.field_70126_B = player.field_70177_z = player.field_70127_C = player.field_70125_A = 0;
        if (seen == null || !seen.ready() || seen.height != 32)
            return false;
        if (stage == 1) {
            // Suppression must hold the whole time; if it lapses, the settle count and the
            // captured counter start over.
            if (!seen.clientSuppressed) {
                wait = 0;
                closedQueued = -1;
                return false;
            }
            long queued = SegmentedDoorChunks.queuedRebuilds();
            // Example: with a snapshot of 10, a count of 11 passes, while a count still at 10
            // throws.
            if (queued <= queuedBefore)
                throw new IllegalStateException("Tall header-only door did not queue its off-screen upload");
            if (closedQueued < 0)
                closedQueued = queued;
            // Once the value is captured, any further rise while the door stays suppressed counts
            // as churn.
            if (queued != closedQueued)
                throw new IllegalStateException("Settled closed terrain repeatedly queued rebuilds");
            if (++wait < 5)
                return false;
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
                SegmentedDoorTile.at(p.func_71121_q(), TOP).operate(p, true);
            }).get();
            stage = 2;
            wait = ticks = 0;
            return false;
        }
        if (stage == 2) {
            // The open pose must be above 0.01, with no chunk pending, for 20 ticks before the
            // door is told to close.
            if (seen.clientAwaitingChunk || SegmentedDoorVisuals.pose(seen, 0) <= .01)
                return false;
            if (++wait < 20)
                return false;
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
                SegmentedDoorTile.at(p.func_71121_q(), TOP).operate(p, false);
            }).get();
            stage = 3;
            ticks = 0;
            return false;
        }
        // After the close, this stage waits until the client reports suppression again.
        if (stage != 3 || !seen.clientSuppressed)
            return false;
        for (int row = 0; row < 32; row++)
            if (!SegmentedDoorTile.at(mc.field_71441_e, TOP.func_177979_c(row)).clientBaked)
                throw new IllegalStateException("Tall door lost closed terrain section");
        // No single tick may have issued more than two upload requests during the run.
        if (SegmentedDoorChunks.maxRequestsInTick() > 2)
            throw new IllegalStateException("Unbounded segmented upload scheduling");
        System.out.println("[evmevel][reprolab] segmented-door-tall PASS height=32 "
                + "chunk-sections=3 header-only-camera offscreen-upload opening reversal closed-terrain queued="
                + (SegmentedDoorChunks.queuedRebuilds() - queuedBefore)
                + " max-per-tick=" + SegmentedDoorChunks.maxRequestsInTick() + " warm-no-churn=5");
        return true;
    }

    private SegmentedTallChecks() {}
}

/*
 * Performs a swing-arm landing in three ordered world passes: it clears each planned foot's
 * original position, writes each foot's assembled state at its target, then places its prepared
 * tile, and only then binds the assembly at its active pose. All of this runs inside an
 * ArmTransactions authorizing scope and is reported there as applied or failed. The test hooks see
 * only progress messages and the bound arm.
 */
package com.evmevel.gear;

import java.util.function.Consumer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.world.WorldServer;

/** Authoritative activation of a controlled arm landing. */
final class ArmActiveLanding {
    /**
     * Test hooks; they are only called while the evmevel.reprolab system property is set.
     */
    static Consumer<GearTileEntity> testBound;
    static Consumer<String> testObserver;

    /**
     * Messages are delivered only when the hook is installed and the evmevel.reprolab property is
     * set.
     */
    private static void observe(String message) {
        if (testObserver != null && System.getProperty("evmevel.reprolab") != null) {
            testObserver.accept(message);
        }
    }

    /**
     * Installs the planned landing feet and binds the landing assembly at its
     * active pose. Returns false once the landing was handled or must wait.
     */
    static boolean prepare(GearTileEntity arm) {
        try (ArmTransactions.Scope ignored = ArmTransactions.authorizing(arm)) {
            try {
                return prepareAuthorized(arm);
            } catch (RuntimeException | LinkageError failure) {
                // Failures are reported to the observer and rethrown unchanged.
                observe("refused " + failure.getMessage()); throw failure;
            }
        }
    }

    private static boolean prepareAuthorized(GearTileEntity arm) {
        // Returns true without any change when the world is not a WorldServer, the arm is not a
        // swing controller, it is mid-motion, or it already carries or retains a payload.
        if (!(arm.func_145831_w() instanceof WorldServer)
                || !arm.isSwingArmController() || arm.progress() != 0.0D
                || arm.payload() != null || arm.hasRetainedPayload()) return true;
        ArmPayload.Endpoint carried = ArmPayload.endpoint(arm, 0.0D);
        if (carried == null) return true;
        WorldServer world = (WorldServer) arm.func_145831_w();
        ArmLandingPlan plan = ArmLandingPlan.capture(arm, carried);
        if (plan == null) return true;
        try (ArmTransactions.Scope ignored = ArmTransactions.authorizing(arm)) {
            // If the attach-foot transaction is not ready for the changed positions, the arm waits
            // on its journal and false is returned before anything is touched.
            if (!ArmTransactions.ready(arm, "attach-foot", plan.changed)) {
                arm.awaitPayloadJournal();
                return false;
            }
            observe("prepared " + ArmTransactions.diagnostic(world, arm.func_174877_v()));
            try {
                try (LargeGearBlock.ComponentRemoval ignoredRemoval = LargeGearBlock.withoutComponentBreak()) {
                    // Every original is cleared before any target is written, so no later clearing
                    // can wipe a foot already installed at an overlapping position.
                    for (ArmLandingPlan.Foot foot : plan.feet) {
                        world.func_175713_t(foot.original.pos);
                        // A failed write is tolerated only when func_175623_d already reports true
                        // for the position.
                        if (!world.func_180501_a(foot.original.pos,
                                Blocks.field_150350_a.func_176223_P(), 2)
                                && !world.func_175623_d(foot.original.pos)) {
                            throw new IllegalArgumentException(
                                    "A landing source could not be retired");
                        }
                    }
                }
                for (ArmLandingPlan.Foot foot : plan.feet) {
                    IBlockState installed = foot.state.func_177226_a(GearBlock.ASSEMBLED, true);
                    world.func_175713_t(foot.target);
                    // The write is skipped when the target already holds the identical state
                    // instance.
                    if (world.func_180495_p(foot.target) != installed
                            && !world.func_180501_a(foot.target, installed, 2)) {
                        throw new IllegalArgumentException(
                                "A landing source could not be installed");
                    }
                }
                for (ArmLandingPlan.Foot foot : plan.feet) {
                    foot.prepared.func_145829_t();
                    world.func_175690_a(foot.target, foot.prepared);
                    foot.prepared.func_70296_d();
                    // The world must hand back the same prepared instance, or installation counts
                    // as failed.
                    if (world.func_175625_s(foot.target) != foot.prepared) {
                        throw new IllegalArgumentException(
                                "Landing tile installation failed");
                    }
                }
                observe("native feet installed before binding count=" + plan.feet.size());
                // Binding runs only after all feet and their tiles are in place.
                if (!arm.formLandingAtActivePose()) {
                    throw new IllegalArgumentException(
                            "Landing assembly could not bind at its active pose");
                }
                observe("bound kind=" + arm.assembly().kind()
                        + " phase=" + arm.progress());
                if (testBound != null && System.getProperty("evmevel.reprolab") != null)
                    testBound.accept(arm);
                ArmTransactions.applied(arm);
                // Success also returns false, after the transaction is marked applied and the arm
                // waits on its payload journal.
                arm.awaitPayloadJournal();
                return false;
            } catch (RuntimeException | LinkageError failure) {
                // Any failure in the passes or the binding marks the transaction failed before the
                // rethrow reaches prepare.
                ArmTransactions.failed(arm);
                throw failure;
            }
        }
    }

    private ArmActiveLanding() { }
}

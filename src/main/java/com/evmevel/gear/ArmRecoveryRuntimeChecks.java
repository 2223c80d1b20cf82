/*
 * Runs crash-and-restart recovery scenarios for the gear arm, chosen by the
 * evmevel.armRecoveryPhase system property. The client tick counts frames, then hands work to the
 * integrated server thread, either blocking on the Future or polling it across frames. run either
 * delegates to another check class matched by phase or runs its own arm scenario. Setup phases
 * build a two-section arm with a 37-diamond chest and write a durable chunk checkpoint. They then
 * install ArmTransactions.testFault so the chosen transaction point records the process id and
 * blocks forever. Verify phases inspect the reloaded world, and the static stage, ticks,
 * checkpoint and task fields carry state between calls.
 */
package com.evmevel.gear;

import com.evmevel.client.VehicleArmCouplerReleaseLiveChecks;
import com.evmevel.vehicle.TaxiModularRuntimeChecks;
import com.evmevel.vehicle.TransferCheckpoint;
import com.evmevel.vehicle.VehicleCouplingRecoveryChecks;
import com.evmevel.vehicle.VehiclePaintingRecoveryChecks;
import com.evmevel.vehicle.VehicleSafeParkRecoveryChecks;
import com.evmevel.vehicle.VehicleScopedSplitColdChecks;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public final class ArmRecoveryRuntimeChecks {
    /**
     * ROOT at x=15 is the last column of chunk 0, while PAYLOAD, two blocks east at x=17, falls in
     * chunk 1, so the fixture always spans a chunk boundary.
     */
    private static final BlockPos ROOT = new BlockPos(15, 100, 0);
    private static final BlockPos PAYLOAD = ROOT.func_177965_g(2);
    /**
     * stage moves 0 (build fixture) to 1 (step checkpoint, install fault hook) to 2 (drive the
     * faulting operation each call); ticks counts client frames; neither is reset in this class.
     */
    private static int stage, ticks;
    private static TransferCheckpoint checkpoint;
    /**
     * Holds the server-thread job between frames in the polling branches; it is cleared once its
     * result is read so the next frame submits a fresh job.
     */
    private static Future<Boolean> armSafeParkTask;

    /**
     * Pauses only the arm at ROOT, only when both properties are set with a nonempty phase, and
     * then only if landing checks are inactive or themselves paused.
     */
    public static boolean paused(GearTileEntity arm) {
        return System.getProperty("evmevel.reprolab") != null
            && !System.getProperty("evmevel.armRecoveryPhase", "").isEmpty()
            && arm.func_174877_v().equals(ROOT)
            && (!ArmLandingRecoveryChecks.active() || ArmLandingRecoveryChecks.paused());
    }

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("Arm recovery: " + why);
    }

    /** Client driver controlled by the recovery phase property. */
    @SideOnly(Side.CLIENT)
    public static boolean tick(Minecraft mc) throws Exception {
        // Clears this settings flag and closes any open screen every frame, so no menu sits in
        // front of the driver.
        mc.field_71474_y.field_82881_y = false;
        mc.func_147108_a(null);
        // Frames 1 to 29 only count; work starts at frame 30.
        if (++ticks < 30) return false;
        // Reaching frame 1500 throws, so a checkpoint or restart that never finishes fails instead
        // of polling forever.
        require(ticks < 1500, "bounded durable checkpoint/restart");
        final String phase = System.getProperty("evmevel.armRecoveryPhase", "");
        // Scoped-split cold checks take over here: non-verify phases run the coupler release
        // driver on the client, verify phases run verify on the server for dimension 0 and the
        // first player.
        if (VehicleScopedSplitColdChecks.active()) {
            // If the player is allowed to fly, force flying on.
            if (mc.field_71439_g.field_71075_bZ.field_75101_c) mc.field_71439_g.field_71075_bZ.field_75100_b = true;
            if (!phase.startsWith("verify")) {
                return VehicleArmCouplerReleaseLiveChecks.tick(mc, new File("."));
            }
            // Submit once and return; later frames poll isDone, so the client thread never waits
            // on the server.
            if (armSafeParkTask == null) {
                armSafeParkTask = mc.func_71401_C().func_175586_a(() -> VehicleScopedSplitColdChecks.verify(
                    mc.func_71401_C().func_71218_a(0), mc.func_71401_C().func_184103_al().func_181057_v().get(0)));
                return false;
            }
            if (!armSafeParkTask.isDone()) return false;
            final boolean result = armSafeParkTask.get();
            armSafeParkTask = null;
            return result;
        }
        // Safe-park arm phases use the same submit-then-poll pattern, logging every 100 frames the
        // frame count, whether a job is pending and the open screen class.
        if (phase.contains("safe-park-arm-")) {
            // Every safe-park operation is serviced by the server thread between client frames.
            if (mc.field_71439_g.field_71075_bZ.field_75101_c) mc.field_71439_g.field_71075_bZ.field_75100_b = true;
            if (ticks % 100 == 0) System.out.println("[evmevel] cold-arm-poll frames="
                + ticks + " pending=" + (armSafeParkTask != null && !armSafeParkTask.isDone())
                + " gui=" + (mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getName()));
            if (armSafeParkTask == null) {
                armSafeParkTask = mc.func_71401_C().func_175586_a(() -> run(
                    mc.func_71401_C().func_71218_a(0),
                    mc.func_71401_C().func_184103_al().func_181057_v().get(0), phase));
                return false;
            }
            if (!armSafeParkTask.isDone()) return false;
            final boolean complete = armSafeParkTask.get();
            armSafeParkTask = null;
            return complete;
        }
        // All other phases submit run and block on get(), so each client frame performs exactly
        // one run call.
        return mc.func_71401_C().func_175586_a(() -> run(
            mc.func_71401_C().func_71218_a(0),
            mc.func_71401_C().func_184103_al().func_181057_v().get(0), phase)).get();
    }

    /**
     * Order decides routing: core and landing checks are tested first, then substrings in order,
     * so a phase containing both "safe-park-" and "coupling-" goes to the safe-park checks.
     */
    private static boolean run(WorldServer world, EntityPlayerMP actor, String phase) throws Exception {
        if (ArmCoreRecoveryChecks.active(phase)) return ArmCoreRecoveryChecks.run(world, actor, phase);
        if (ArmLandingRecoveryChecks.active()) return ArmLandingRecoveryChecks.run(world, actor, phase);
        if (phase.contains("safe-park-")) return VehicleSafeParkRecoveryChecks.run(world, actor, phase);
        if (phase.contains("coupling-")) return VehicleCouplingRecoveryChecks.run(world, actor, phase);
        // Non-verify painting phases run the taxi checks; if that call returns, the throw reports
        // that the crash barrier was not reached.
        if (phase.contains("painting-")) {
            if (phase.startsWith("verify-")) return VehiclePaintingRecoveryChecks.verify(world, phase);
            TaxiModularRuntimeChecks.run(world, actor);
            throw new IllegalStateException("Painting crash barrier was not reached");
        }
        if (phase.contains("push-")) return GearPushRecoveryChecks.run(world, actor, phase);
        if (phase.startsWith("authorization-")) {
            return ArmAuthorizationRestartChecks.run(world, actor, phase.equals("authorization-verify"));
        }

        // Fetch both chunks first so the arm at ROOT and the chest at PAYLOAD can be read.
        world.func_175726_f(ROOT);
        world.func_175726_f(PAYLOAD);
        if (phase.startsWith("verify-")) {
            // While ArmTransactions reports ROOT locked, return false and check again on the next
            // call.
            if (ArmTransactions.locked(world, ROOT)) return false;
            final GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
            // The arm must survive the restart; its payload may be absent only after a committed
            // harvest.
            require(arm != null && (arm.payload() != null || phase.contains("harvest-committed")),
                "original arm and snapshot survive cold restart");
            final boolean restoring = phase.contains("restore");
            if (phase.contains("harvest")) {
                final boolean committed = phase.contains("committed");
                int diamonds = 0, chests = 0;
                // Sums diamond and chest item entities within 6 blocks of ROOT's box; for a
                // committed harvest the totals must be exactly 37 and 1.
                for (EntityItem item : world.func_72872_a(EntityItem.class, new AxisAlignedBB(ROOT).func_186662_g(6.0))) {
                    if (item.func_92059_d().func_77973_b() == Items.field_151045_i) diamonds += item.func_92059_d().func_190916_E();
                    if (item.func_92059_d().func_77973_b() == Item.func_150898_a(Blocks.field_150486_ae)) chests += item.func_92059_d().func_190916_E();
                }
                // PAYLOAD must be air in both harvest cases, so the chest is never restored into
                // the world as a duplicate.
                require(world.func_175623_d(PAYLOAD), "harvest has no restored world duplicate");
                if (committed) {
                    require(arm.payload() == null && diamonds == 37 && chests == 1,
                        "committed harvest owns drops once");
                } else {
                    // Uncommitted harvest: no drops at all, an unmaterialized payload, and 37
                    // items still in slot 0 of the payload's chest at the origin of its view.
                    require(arm.payload() != null && !arm.payload().materialized()
                            && diamonds == 0 && chests == 0,
                        "uncommitted harvest rolls back all drops");
                    require(((IInventory) arm.payload().view(arm).func_175625_s(BlockPos.field_177992_a))
                        .func_70301_a(0).func_190916_E() == 37, "retained chest contents");
                }
                System.out.println("[evmevel] arm-durable-recovery PASS " + phase
                    + " mined chest payload or drops exactly one owner 37 diamonds");
                return true;
            }
            // Restore phases require the world chest gone, the payload unmaterialized and its view
            // holding 37 items; endpoint variants also require no stored sections and an extender
            // back east of ROOT.
            if (restoring) {
                if (phase.contains("endpoint")) require(!arm.hasStoredSections()
                    && world.func_180495_p(ROOT.func_177974_f()).func_177230_c() == GearRegistry.GEAR_EXTENDER,
                    "endpoint rollback restores the displaced arm section exactly once");
                require(world.func_175623_d(PAYLOAD) && !arm.payload().materialized(),
                    "partial target save is rolled back before publication");
                TileEntity retained = arm.payload().view(arm).func_175625_s(BlockPos.field_177992_a);
                require(retained instanceof IInventory && ((IInventory) retained)
                    .func_70301_a(0).func_190916_E() == 37, "captured inventory retained exactly once");
            } else {
                // Non-restore phases expect the diamonds back in the world, at PAYLOAD or, for
                // endpoint phases, one block east of ROOT.
                final TileEntity tile = world.func_175625_s(
                    phase.contains("endpoint") ? ROOT.func_177974_f() : PAYLOAD);
                require(tile instanceof IInventory
                    && ((IInventory) tile).func_70301_a(0).func_77973_b() == Items.field_151045_i
                    && ((IInventory) tile).func_70301_a(0).func_190916_E() == 37,
                    "removed source inventory recovered exactly once");
                // The payload must then be materialized and match the placed blocks, so the
                // diamonds have one owner.
                require(arm.payload().materialized() && arm.payload().matchesPlaced(arm),
                    "snapshot records world ownership, not a second usable inventory");
            }
            System.out.println("[evmevel] arm-durable-recovery PASS " + phase
                + " real process halt cold restart cross-chunk ownership 37 diamonds exact verified disk checkpoint");
            return true;
        }

        if (stage == 0) {
            // Clear the box from ROOT-(1,1,1) to ROOT+(4,2,2), removing tile entities and then
            // blocks, so leftovers cannot skew the fixture.
            for (BlockPos stale : BlockPos.func_177980_a(ROOT.func_177982_a(-1, -1, -1), ROOT.func_177982_a(4, 2, 2))) {
                world.func_175713_t(stale);
                world.func_175698_g(stale);
            }
            // Place extenders at ROOT and one block east, each mounted east and operated by actor;
            // rebuild must then join them into one arm.
            for (int i = 0; i < 2; ++i) {
                final BlockPos segment = ROOT.func_177965_g(i);
                world.func_180501_a(segment, GearRegistry.GEAR_EXTENDER.func_176223_P(), 2);
                final GearTileEntity section = (GearTileEntity) world.func_175625_s(segment);
                section.setMountDirection(EnumFacing.EAST);
                section.operator(actor);
            }
            final GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
            require(arm.rebuild(), "two-section cross-chunk fixture");
            // Chest at PAYLOAD with 37 diamonds in slot 0; every later count checks this stack.
            world.func_180501_a(PAYLOAD, Blocks.field_150486_ae.func_176223_P(), 2);
            ((IInventory) world.func_175625_s(PAYLOAD)).func_70299_a(0, new ItemStack(Items.field_151045_i, 37));
            // Restore and harvest phases capture the payload inside a matrix scope closed by
            // try-with-resources, then set progress 0.0 for harvest or 0.5 for restore and
            // target(true).
            if (phase.startsWith("restore") || phase.startsWith("harvest")) {
                try (AutoCloseable matrix = ArmTransactions.matrix()) {
                    require(arm.preparePayloadMotion(), "prepare captured baseline");
                }
                arm.captureProgress(phase.startsWith("harvest") ? 0.0 : 0.5);
                arm.target(true);
                if (phase.startsWith("harvest")) {
                    // Harvest puts the actor in survival with flight and a tool in the main hand,
                    // then moves them 3 blocks along z from the payload's transformed center,
                    // subtracting eye height and facing yaw 180.
                    actor.func_71033_a(GameType.SURVIVAL);
                    actor.field_71075_bZ.field_75101_c = true;
                    actor.field_71075_bZ.field_75100_b = true;
                    actor.func_71016_p();
                    actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Items.field_151056_x));
                    final Vec3d center = arm.payload().transform(arm, 0.0, 0.5, 0.5, 0.5)
                        .func_178787_e(new Vec3d(ROOT));
                    actor.field_71135_a.func_147364_a(center.field_72450_a,
                        center.field_72448_b - actor.func_70047_e(), center.field_72449_c + 3.0, 180.0f, 0.0f);
                }
            }
            else {
                // Other phases first check that with level saving disabled, preparePayloadMotion
                // refuses and the chest at PAYLOAD stays; the flag is cleared right after.
                world.field_73058_d = true;
                require(!arm.preparePayloadMotion() && !world.func_175623_d(PAYLOAD),
                    "disabled saving refuses source mutation");
                world.field_73058_d = false;
            }
            if (phase.contains("endpoint")) {
                if (!phase.startsWith("restore")) try (AutoCloseable matrix = ArmTransactions.matrix()) {
                    require(arm.preparePayloadMotion(), "capture endpoint baseline");
                }
                // Rewrite the arm's saved NBT with ArmRetractingStroke true and reload it, putting
                // the arm into a retracting stroke at progress 0.0.
                final NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound());
                saved.func_74757_a("ArmRetractingStroke", true);
                arm.func_145839_a(saved);
                arm.captureProgress(0.0);
                arm.operator(actor);
                // Outside restore phases, restore at 0.0 must succeed and leave stored sections,
                // giving the endpoint baseline.
                if (!phase.startsWith("restore")) try (AutoCloseable matrix = ArmTransactions.matrix()) {
                    require(arm.payload().restore(arm, 0.0) && arm.hasStoredSections(),
                        "native endpoint baseline stores displaced arm");
                }
            }
            // Mark the arm changed, then start a checkpoint over both chunks; stage 1 steps it to
            // completion.
            arm.func_70296_d();
            checkpoint = new TransferCheckpoint(world,
                Arrays.asList(world.func_175726_f(ROOT), world.func_175726_f(PAYLOAD)));
            stage = 1;
            return false;
        }

        if (stage == 1) {
            // One checkpoint step per call; the fault hook is installed only after the checkpoint
            // finishes, so it cannot fire before the baseline is on disk.
            if (!checkpoint.step()) return false;
            checkpoint = null;
            ArmTransactions.testFault = point -> {
                // Maps phase to fault point: harvest phases ending in "partial" use "harvest",
                // other harvest phases the full phase; then "prepared", "restore", else "detach".
                // For example "restore-endpoint" fires at "restore".
                final String requested = phase.startsWith("harvest") ? (phase.endsWith("partial") ? "harvest" : phase)
                    : phase.startsWith("prepared") ? "prepared"
                    : phase.startsWith("restore") ? "restore" : "detach";
                if (!point.equals(requested)) return;
                try {
                    // Partial phases first save only the PAYLOAD chunk, stepping every 5 ms for at
                    // most 15 seconds, so disk holds that chunk newer than ROOT's.
                    if (phase.endsWith("partial")) {
                        try (TransferCheckpoint partial = new TransferCheckpoint(world,
                            Collections.singleton(world.func_175726_f(PAYLOAD)))) {
                            final long until = System.nanoTime() + 15_000_000_000L;
                            while (!partial.step()) {
                                if (System.nanoTime() > until) throw new IllegalStateException("Partial-save fixture timeout");
                                Thread.sleep(5L);
                            }
                        }
                    }
                    System.out.println("[evmevel] arm-durable-crash " + phase
                        + " journal durable; stopping without world shutdown/save");
                    System.out.flush();
                    // The marker in the world save directory holds the process id, the part of the
                    // runtime name before "@", synced to disk before blocking.
                    final File marker = new File(world.func_72860_G().func_75765_b(), "arm-crash-ready.txt");
                    try (FileOutputStream output = new FileOutputStream(marker)) {
                        output.write(ManagementFactory.getRuntimeMXBean().getName()
                            .split("@")[0].getBytes(StandardCharsets.US_ASCII));
                        output.getFD().sync();
                    }
                    // Nothing counts this latch down, so the thread blocks forever and the world
                    // is never shut down or saved.
                    new CountDownLatch(1).await();
                } catch (Exception problem) {
                    throw new IllegalStateException(problem);
                }
            };
            stage = 2;
        }
        final GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
        // Stage 2 calls the faulting operation every time; returning false keeps calls coming
        // until the hook blocks.
        if (phase.startsWith("harvest")) ArmPayloadHarvest.dig(actor, ROOT, BlockPos.field_177992_a, false);
        else if (phase.startsWith("restore")) arm.payload().restore(arm, phase.contains("endpoint") ? 0.0 : 1.0);
        else arm.preparePayloadMotion();
        return false;
    }

    private ArmRecoveryRuntimeChecks() {
    }
}

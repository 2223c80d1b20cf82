/*
 * Prepares an east-facing Arm partway through a push on a real server, so the process can be
 * terminated at a chosen fault point and its restart checked. run is called repeatedly with a
 * phase name. Stage 0 builds the arm and captures a moving two-cell Surface payload. Stage 1 waits
 * for both chunks to save, then installs the fault hook. From then on every call attempts the
 * push. Phases starting with verify- run after restart and check that the payload and the pushed
 * iron rolled back.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.vehicle.TransferCheckpoint;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Real-server Arm push durability and process-loss recovery checks. */
final class GearPushRecoveryChecks {
    private static final BlockPos ROOT = new BlockPos(15, 100, 0);
    /**
     * SOURCE is the iron's starting block, one up and three east of ROOT; TARGET is the next block
     * east, where a push would move it.
     */
    private static final BlockPos SOURCE = ROOT.func_177965_g(3).func_177984_a();
    private static final BlockPos TARGET = ROOT.func_177965_g(4).func_177984_a();
    private static int stage;

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Push recovery: " + message);
    }

    static boolean run(WorldServer world, EntityPlayerMP actor,
                       String phase) throws Exception {
        // ROOT (x 15) and TARGET (x 19) lie in different chunks, because chunk borders fall every
        // 16 blocks, so both are loaded up front.
        world.func_175726_f(ROOT);
        world.func_175726_f(TARGET);
        if (phase.startsWith("verify-")) {
            // Returns false while any arm transaction still holds the lock.
            if (ArmTransactions.locked(world, ROOT)) return false;
            GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
            // After restart the payload must still be held unmaterialized with both Surface cells,
            // and the 8x5x3 region must contain exactly one iron block, at SOURCE, with TARGET
            // empty.
            require(arm != null && arm.payload() != null && !arm.payload().materialized()
                    && arm.payload().blocks.cells.size() == 2, "captured Surface ownership survives cold restart");
            int iron = 0;
            for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-1, -1, -1), ROOT.func_177982_a(6, 3, 1))) {
                if (world.func_180495_p(at).func_177230_c() == Blocks.field_150339_S) iron++;
            }
            require(iron == 1 && world.func_180495_p(SOURCE).func_177230_c() == Blocks.field_150339_S
                            && world.func_175623_d(TARGET),
                    "exactly one usable pushed block rolls back to its source");
            System.out.println("[evmevel] arm-durable-recovery PASS " + phase
                    + " native-push source-target exactly-one-owner retained-Surface"
                    + " real-process-termination cross-chunk-partial-save");
            return true;
        }
        if (stage == 0) {
            // Removes tile entities and blocks in the 8x5x3 region around the lane.
            for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-1, -1, -1), ROOT.func_177982_a(6, 3, 1))) {
                world.func_175713_t(at);
                world.func_175698_g(at);
            }
            for (int n = 0; n < 4; n++) {
                BlockPos at = ROOT.func_177965_g(n);
                world.func_180501_a(at, GearRegistry.GEAR_EXTENDER.func_176223_P(), 2);
                GearTileEntity tile = (GearTileEntity) world.func_175625_s(at);
                tile.setMountDirection(EnumFacing.EAST);
                tile.operator(actor);
            }
            GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
            require(arm.rebuild(), "native arm forms");
            Block surface = Block.func_149684_b("evmevel:turntable_surface");
            IBlockState surfaceState = surface.func_176223_P()
                    .func_177226_a(BlockTurntableSurface.FACING, EnumFacing.EAST);
            world.func_180501_a(ROOT.func_177965_g(4), surfaceState, 2);
            world.func_180501_a(ROOT.func_177965_g(4).func_177984_a(), surfaceState, 2);
            arm.target(false);
            // Capture the retracted and moving baselines inside one journal matrix scope.
            try (AutoCloseable matrix = ArmTransactions.matrix()) {
                // The first prepare records the retracted source, and the NBT round trip with
                // ArmRetractingStroke reloads it as a retracting stroke at progress 0. After the
                // payload is restored, pushing is enabled and a second prepare captures the
                // outward baseline at 0.37.
                require(arm.preparePayloadMotion(), "capture source baseline");
                NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound());
                saved.func_74757_a("ArmRetractingStroke", true);
                arm.func_145839_a(saved);
                arm.captureProgress(0.0);
                arm.operator(actor);
                require(arm.payload().restore(arm, 0.0), "native retracted payload baseline");
                NBTTagCompound settings = arm.settings();
                settings.func_74757_a("PushBlocks", true);
                arm.configure(settings);
                arm.target(true);
                require(arm.preparePayloadMotion(), "retained moving Surface baseline");
                arm.captureProgress(0.37);
            }
            require(arm.payload() != null && !arm.payload().materialized()
                    && arm.payload().blocks.cells.size() == 2, "wall-mounted baseline captures both coplanar Surface cells");
            // The iron is placed only after the moving baseline exists, so it is not part of the
            // captured payload.
            world.func_180501_a(SOURCE, Blocks.field_150339_S.func_176223_P(), 2);
            arm.func_70296_d();
            // Saves both chunks; stage 1 polls step() until it reports completion.
            checkpoint = new TransferCheckpoint(world,
                    Arrays.asList(world.func_175726_f(ROOT),
                            world.func_175726_f(TARGET)));
            stage = 1;
            return false;
        }
        if (stage == 1) {
            if (!checkpoint.step()) return false;
            checkpoint = null;
            // The hook fires only at "prepared" if the phase names it, otherwise at "push".
            // Partial phases first save just TARGET's chunk, polling every 5 ms with a 15 s limit.
            // It then writes the process id (the runtime name before @) to a synced marker file
            // and waits forever on a latch that nothing releases.
            ArmTransactions.testFault = point -> {
                if (!point.equals(phase.contains("prepared") ? "prepared" : "push")) return;
                try {
                    if (phase.endsWith("partial")) {
                        try (TransferCheckpoint partial = new TransferCheckpoint(world,
                                Collections.singleton(world.func_175726_f(TARGET)))) {
                            long until = System.nanoTime() + 15_000_000_000L;
                            while (!partial.step()) {
                                if (System.nanoTime() > until) throw new IllegalStateException("Push partial-save timeout");
                                Thread.sleep(5);
                            }
                        }
                    }
                    File marker = new File(world.func_72860_G().func_75765_b(), "arm-crash-ready.txt");
                    try (FileOutputStream output = new FileOutputStream(marker)) {
                        output.write(ManagementFactory.getRuntimeMXBean()
                                .getName().split("@")[0].getBytes(StandardCharsets.US_ASCII));
                        output.getFD().sync();
                    }
                    new CountDownLatch(1).await();
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
            };
            stage = 2;
        }
        // Every call from stage 2 on must see prepare at progress 0.5 return false, because the
        // Surface has met the iron.
        require(!GearPushing.prepare((GearTileEntity) world.func_175625_s(ROOT), 0.5),
                "moving Surface must contact the native iron block and await its durable push journal");
        return false;
    }

    /**
     * Save in progress, created in stage 0 and cleared once stage 1 sees it finish.
     */
    private static TransferCheckpoint checkpoint;
}

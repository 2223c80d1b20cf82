/*
 * Runs crash-and-restart checks on vehicle coupling transfers across two processes. The crash
 * process builds a fixture and writes the expected state to a synced NBT file in the world's save
 * directory. It then saves selected chunks and installs a fault hook on VehicleCouplingTransfer.
 * At a chosen point the hook saves more chunks, writes the process id to a marker file and blocks
 * forever, so the process can be killed mid-transfer. A later process calls run with a "verify-"
 * phase, which reads the file back and drives journal recovery until nothing is pending. It then
 * checks for exactly one vehicle and cargo owner and that the world matches the saved expectation.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.copier.CopyWorld;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneFixtureTransmitters;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

/** Durable coupling crashpoints and fresh-process recovery verification. */
public final class VehicleCouplingRecoveryChecks {
    /**
     * Fixed anchor for the fixture, used by both the crash and verify processes so verify loads
     * the same chunk.
     */
    private static final BlockPos BASE = new BlockPos(1019, 150, 340);
    /**
     * Zero means unset; the first verify call sets it and later calls in the same process reuse
     * it, so the 30-second budget spans every poll.
     */
    private static long recoveryDeadline;

    /**
     * The file sits in the world's save directory, so it outlives the crashed process and the
     * verify process can read it.
     */
    private static File file(WorldServer world) {
        return new File(world.func_72860_G().func_75765_b(), "coupling-fixture.dat");
    }

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("Coupling cold restart: " + why);
    }

    /**
     * Steps the checkpoint until step() reports completion, sleeping 25 ms between steps and
     * failing after 45 seconds; close runs in finally even on timeout or interrupt.
     */
    private static void checkpoint(WorldServer world, Collection<Chunk> chunks) throws Exception {
        TransferCheckpoint checkpoint = new TransferCheckpoint(world, chunks);
        try {
            long deadline = System.nanoTime() + 45_000_000_000L;
            while (!checkpoint.step()) {
                require(System.nanoTime() < deadline, "partial chunk checkpoint timed out");
                Thread.sleep(25L);
            }
        } finally {
            checkpoint.close();
        }
    }

    /** Runs the durable coupling crashpoint or recovery verification selected by {@code phase}. */
    public static boolean run(WorldServer world, EntityPlayerMP actor, String phase) throws Exception {
        // Order matters: a phase containing "coupling-split" goes to the split crash even if it
        // starts with "verify-", and "verify-" is tested before "latch", so "verify-latch" phases
        // reach verify.
        if (phase.contains("coupling-split")) {
            return VehicleSplitChecks.crash(world, actor, phase);
        }
        if (phase.startsWith("verify-")) return verify(world, phase);
        if (phase.contains("latch")) {
            return latchCrash(world, actor, phase);
        }
        VehicleCouplingRuntimeChecks.Fixture fixture =
                new VehicleCouplingRuntimeChecks.Fixture(world, actor, BASE);
        boolean detach = phase.contains("detach");
        if (VehicleArmCouplers.runtime()) fixture.seedNativeReceipt();
        // For a detach, the attach plan is submitted first so there is a coupled fragment to
        // detach.
        if (detach) fixture.submit(fixture.attachPlan());
        VehicleCouplingPlan plan = detach ? fixture.detachPlan() : fixture.attachPlan();
        // Shifting x right by 4 gives the chunk column, e.g. 1023 >> 4 = 63 and 1024 >> 4 = 64;
        // only x is compared.
        require(fixture.chest.func_177958_n() >> 4 != fixture.moduleHead.func_177958_n() >> 4,
                "fragment genuinely crosses a chunk boundary");
        // Verify reads this record: UUID finds the craft, Before is the hull expected after
        // recovery, Fragment and Origin locate the cells, and Detach selects where the cargo must
        // end up.
        NBTTagCompound saved = new NBTTagCompound();
        saved.func_186854_a("UUID", fixture.craft.func_110124_au());
        saved.func_74782_a("Before", plan.before.write());
        saved.func_74782_a("Fragment", plan.fragment.write());
        saved.func_74772_a("Origin", plan.fragmentOrigin.func_177986_g());
        saved.func_74757_a("Detach", detach);
        saved.func_74782_a("BeforeEntity", fixture.craft.func_189511_e(new NBTTagCompound()));
        // The record is flushed and fsynced before any chunk is checkpointed, so a killed process
        // always leaves it on disk.
        try (FileOutputStream output = new FileOutputStream(file(world))) {
            DataOutputStream stream = new DataOutputStream(output);
            CompressedStreamTools.func_74800_a(saved, stream);
            stream.flush();
            output.getFD().sync();
        }
        // The set drops duplicates when several cells share a chunk, and always includes the BASE
        // chunk.
        Set<Chunk> chunks = new LinkedHashSet<>();
        chunks.add(world.func_175726_f(BASE));
        for (VehicleStructure.Cell cell : plan.fragment.cells) {
            chunks.add(world.func_175726_f(plan.fragmentOrigin.func_177971_a(cell.pos)));
        }
        checkpoint(world, chunks);
        boolean rollback = phase.contains("rollback");
        // In rollback mode the "install" point checkpoints every chunk again and throws to start a
        // rollback, so the hang happens at "rollback". Without rollback the hang happens at
        // "install".
        VehicleCouplingTransfer.fault = (point) -> {
            if (rollback && point.equals("install")) {
                try {
                    checkpoint(world, chunks);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                throw new IllegalStateException("begin durable rollback crash fixture");
            }
            if (point.equals(rollback ? "rollback" : "install")) {
                try {
                    // Only the cargo chest's chunk is saved here, so the on-disk world mixes new
                    // cargo with older coupler and entity chunks.
                    checkpoint(world, Collections.singleton(world.func_175726_f(fixture.chest)));
                    System.out.println("[evmevel] coupling-durable-crash " + phase
                            + " installed journal durable; cargo chunk saved, coupler/entity chunk retains baseline");
                    System.out.flush();
                    File marker = new File(world.func_72860_G().func_75765_b(), "arm-crash-ready.txt");
                    try (FileOutputStream out = new FileOutputStream(marker)) {
                        // Writes the part of the JVM runtime name before "@" as the marker
                        // contents.
                        out.write(ManagementFactory.getRuntimeMXBean()
                                .getName().split("@")[0].getBytes(StandardCharsets.US_ASCII));
                        out.getFD().sync();
                    }
                    // A fresh latch that is never counted down blocks this thread until it is
                    // interrupted, holding the transfer at this point.
                    new CountDownLatch(1).await();
                } catch (Exception e) { throw new IllegalStateException(e); }
            }
        };
        // The failure callback throws, so a rejected plan fails the check instead of passing
        // silently.
        VehicleCouplingTransfer.submit(actor, plan, () -> {}, (reason) -> {
            throw new IllegalStateException(reason);
        });
        VehicleCouplingTransfer.drainForChecks(world);
        // Reached only if draining finished without the fault hook ever blocking.
        throw new IllegalStateException("Coupling crash barrier was not reached");
    }

    /**
     * Commits a detach while a lever on the craft holds a latched ON channel, toggles the latch
     * OFF from a screen, then hangs partway through the recovery that persists latches.
     */
    private static boolean latchCrash(WorldServer world, EntityPlayerMP actor, String phase) throws Exception {
        VehicleCouplingRuntimeChecks.Fixture fixture =
                new VehicleCouplingRuntimeChecks.Fixture(world, actor, BASE);
        BlockPos leverPos = fixture.chest.func_177984_a();
        BlockPos screenPos = BASE.func_177981_b(7);
        // Must equal the channel verify reads back from the lever.
        int channel = 64_883;
        Block lever = Block.func_149684_b("evmevel:industrial_power_lever");
        world.func_180501_a(leverPos.func_177968_d(), Blocks.field_150348_b.func_176223_P(), 2);
        world.func_180501_a(leverPos, lever.func_176223_P(), 2);
        // Flushing deferred tile loads makes the lever's tile entity exist before it is cast and
        // configured.
        DeferredTileLoad.flush(world);
        TileEntityRedstoneChannel source = (TileEntityRedstoneChannel) world.func_175625_s(leverPos);
        RedstoneFixtureTransmitters.equip(source, ChannelList.of(channel));
        source.setLocalOn(true);
        fixture.submit(fixture.attachPlan());
        world.func_180501_a(screenPos, ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(), 2);
        DeferredTileLoad.flush(world);
        TileEntityAnimatedScreenSelector screen =
                (TileEntityAnimatedScreenSelector) world.func_175625_s(screenPos);
        RedstoneScreenContents rows = screen.redstoneScreen(0);
        require(rows.configureRows(Collections.singletonList("Held toggle"),
                Collections.singletonList(ChannelList.of(channel)), 0), "cold latch screen configures");
        RedstoneFixtureTransmitters.equip(screen, ChannelList.of(channel));
        VehicleCouplingPlan plan = fixture.detachPlan();
        NBTTagCompound saved = new NBTTagCompound();
        saved.func_186854_a("UUID", fixture.craft.func_110124_au());
        // Stores the post-detach hull under "Before" because this detach is committed, so recovery
        // must keep it rather than restore the original.
        saved.func_74782_a("Before", plan.after.write());
        saved.func_74782_a("Fragment", plan.fragment.write());
        saved.func_74772_a("Origin", plan.fragmentOrigin.func_177986_g());
        saved.func_74772_a("Lever", leverPos.func_177986_g());
        NBTTagCompound expected = fixture.craft.func_189511_e(new NBTTagCompound());
        // The expected entity carries the plan's new coupler generation when one exists, matching
        // what the committed detach should leave.
        if (plan.afterGeneration != null) {
            expected.func_186854_a("CouplerAssociationGeneration", plan.afterGeneration);
        }
        saved.func_74782_a("BeforeEntity", expected);
        try (FileOutputStream output = new FileOutputStream(file(world))) {
            DataOutputStream stream = new DataOutputStream(output);
            CompressedStreamTools.func_74800_a(saved, stream);
            stream.flush();
            output.getFD().sync();
        }
        // A one-element array lets the lambda record that retirement was reached.
        boolean[] retired = {false};
        VehicleCouplingTransfer.fault = (point) -> {
            // Throwing at "retire" leaves the detach committed but not retired, so recover has
            // work to redo.
            if (point.equals("retire")) {
                retired[0] = true;
                throw new IllegalStateException("hold committed latch fixture");
            }
        };
        VehicleCouplingTransfer.submit(actor, plan, () -> {}, (reason) -> {});
        VehicleCouplingTransfer.drainForChecks(world);
        require(retired[0], "committed detach reaches retirement failure");
        VehicleCouplingTransfer.fault = null;
        // Level 15 is ON; the toggle below sets it OFF before recovery runs.
        require(rows.rows().get(0).latchedLevel(channel) == 15, "cold latch begins ON");
        rows.toggleRow(0);
        VehicleCouplingTransfer.fault = (point) -> {
            if (point.equals("latches")) {
                try {
                    File marker = new File(world.func_72860_G().func_75765_b(), "arm-crash-ready.txt");
                    try (FileOutputStream out = new FileOutputStream(marker)) {
                        out.write(ManagementFactory.getRuntimeMXBean()
                                .getName().split("@")[0].getBytes(StandardCharsets.US_ASCII));
                        out.getFD().sync();
                    }
                    System.out.println("[evmevel] coupling-durable-crash " + phase
                            + " committed OFF latch WAL; native region retains ON");
                    System.out.flush();
                    new CountDownLatch(1).await();
                } catch (Exception e) { throw new IllegalStateException(e); }
            }
        };
        // Recovery reaches the "latches" point, writes the marker and blocks, leaving the OFF
        // latch journaled while the saved region still holds ON.
        VehicleCouplingTransfer.recover(world);
        throw new IllegalStateException("Committed latch crash barrier was not reached");
    }

    private static boolean verify(WorldServer world, String phase) throws Exception {
        NBTTagCompound saved;
        try (DataInputStream input = new DataInputStream(new FileInputStream(file(world)))) {
            saved = CompressedStreamTools.func_74794_a(input);
        }
        NBTTagCompound fragmentTag = saved.func_74775_l("Fragment");
        // The DisplayOnly flag selects which reader rebuilds the saved fragment.
        VehicleStructure fragment = fragmentTag.func_74767_n("DisplayOnly")
                ? VehicleStructure.readDisplay(fragmentTag)
                : VehicleStructure.read(fragmentTag);
        BlockPos origin = BlockPos.func_177969_a(saved.func_74763_f("Origin"));
        // Loads the BASE chunk and every fragment cell's chunk before recovery, so the transfer
        // journal finds the blocks it must restore.
        world.func_175726_f(BASE);
        for (VehicleStructure.Cell cell : fragment.cells) world.func_175726_f(origin.func_177971_a(cell.pos));
        if (recoveryDeadline == 0L) recoveryDeadline = System.nanoTime() + 30_000_000_000L;
        VehicleCouplingTransfer.beforeTick(world);
        VehicleCouplingTransfer.recover(world);
        // While entries remain pending, verify returns false so the caller polls again, and fails
        // once the deadline passes.
        if (VehicleCouplingTransfer.pendingCount(world) > 0) {
            require(System.nanoTime() < recoveryDeadline,
                    "pending journal did not recover within 30 seconds for " + phase);
            return false;
        }

        EntityGroundVehicle craft = null;
        int owners = 0;
        // Counts live vehicles with the saved UUID; a duplicate from a half-applied transfer would
        // make owners 2.
        for (Entity entity : world.field_72996_f) {
            if (!entity.field_70128_L && entity instanceof EntityGroundVehicle
                    && entity.func_110124_au().equals(saved.func_186857_a("UUID"))) {
                craft = (EntityGroundVehicle) entity;
                owners++;
            }
        }
        require(owners == 1 && craft != null && !craft.ownershipBlocked && !craft.transferInProgress,
                "exactly one usable vehicle owner");
        require(craft.structure.write().equals(saved.func_74775_l("Before")),
                "uncommitted install restores exact original hull");
        // Type 10 is the NBT compound id, so the coupler check runs only when a BeforeEntity
        // compound was saved.
        if (saved.func_150297_b("BeforeEntity", 10)) {
            require(craft.couplerScopeReady() && Objects.equals(craft.couplerAssociationGeneration(),
                    EntityGroundVehicle.readCouplerGeneration(saved.func_74775_l("BeforeEntity"))),
                    "cold rollback retains exact original external Coupler scope");
        }
        int worldCargo = 0;
        int carriedCargo = 0;
        // Each chest in the world's fragment cells must hold 7 items in slot 0 and the name
        // "Coupled cargo".
        for (VehicleStructure.Cell cell : fragment.cells) {
            BlockPos at = origin.func_177971_a(cell.pos);
            if (world.func_175625_s(at) instanceof TileEntityChest) {
                TileEntityChest chest = (TileEntityChest) world.func_175625_s(at);
                require(chest.func_70301_a(0).func_190916_E() == 7
                        && chest.func_70005_c_().equals("Coupled cargo"), "native cargo exact");
                worldCargo++;
            }
        }
        for (TileEntity tile : craft.view.tiles.values()) {
            if (tile instanceof TileEntityChest) {
                TileEntityChest chest = (TileEntityChest) tile;
                require(chest.func_70301_a(0).func_190916_E() == 7
                        && chest.func_70005_c_().equals("Coupled cargo"), "carried cargo exact");
                carriedCargo++;
            }
        }
        // For a detach the cargo must be carried (world 0, carried 1); otherwise it must be in the
        // world (world 1, carried 0).
        require(worldCargo + carriedCargo == 1
                && worldCargo == (saved.func_74767_n("Detach") ? 0 : 1), "exactly one seven-diamond cargo owner");
        // Latch phases check that the recovered lever is off with level 0 on the fixture channel,
        // instead of checking the fragment cells.
        if (phase.contains("latch")) {
            TileEntityRedstoneChannel lever =
                    (TileEntityRedstoneChannel) world.func_175625_s(BlockPos.func_177969_a(saved.func_74763_f("Lever")));
            require(lever != null && !lever.isLocalOn() && lever.latchedLevel(64_883) == 0,
                    "committed latch OFF survives old native chunk checkpoint");
        } else {
            // A detach must leave the fragment's world cells empty; otherwise every fragment cell
            // must match the saved fragment.
            require(saved.func_74767_n("Detach") ? CopyWorld.empty(world, fragment, origin)
                    : fragment.matches(world, origin), "all fragment cells roll back together");
        }
        System.out.println("[evmevel] arm-durable-recovery PASS " + phase
                + " coupling partial-crosschunk-save cold-restart exact-hull exactly-one-cargo-owner");
        return true;
    }
}

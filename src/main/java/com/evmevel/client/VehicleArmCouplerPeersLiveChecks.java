/*
 * Runs a two-stage live check against the integrated server's world 0. Stage 0 reuses
 * VehicleArmCouplerMultiLiveChecks' private setup and its BASE and SEAT fields by reflection,
 * places two vehicle controllers, and starts a VehicleScan. Stage 1 waits, steps the scan to
 * completion and assembles the vehicle. It then checks coupler pair discovery, passive capture
 * preparation, payload copying, config staleness and worker-thread refusal, releasing the scan
 * source in a finally block. Every check goes through need, which counts it and throws with the
 * current stage and frame.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.redstone.ChannelList;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleArmCouplerPairs;
import com.evmevel.vehicle.VehicleArmCouplerPeers;
import com.evmevel.vehicle.VehicleArmCouplers;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Actual native-vehicle fixture for the passive multi-arm capture preparation. */
public final class VehicleArmCouplerPeersLiveChecks {

    /**
     * These statics persist across ticks. frames resets when stage 0 ends, which gives stage 1 a
     * fresh frame budget.
     */
    private static int stage, frames, checks;
    private static VehicleScan scan;

    private static void need(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("Arm peer fixture: " + why
                + " stage=" + stage + " frames=" + frames);
    }

    public static boolean tick(Minecraft mc, File output) throws Exception {
        mc.func_147108_a(null);
        mc.field_71474_y.field_82881_y = false;
        // frames is incremented before the test, so the 1200th call in a stage throws.
        need(++frames < 1200, "bounded actual source assembly");
        final WorldServer world = mc.func_71401_C().func_71218_a(0);
        if (stage == 0) {
            mc.func_71401_C().func_152344_a(() -> {
                // This depends on setup keeping its (WorldServer, EntityPlayerMP) signature and on
                // BASE and SEAT staying static BlockPos fields, or the lookups fail at run time.
                // Reflective failures are rethrown as IllegalStateException.
                try {
                    // Reuse the multi-arm fixture's private scene setup.
                    Method setup =
                            VehicleArmCouplerMultiLiveChecks.class.getDeclaredMethod(
                                    "setup", WorldServer.class, EntityPlayerMP.class);
                    setup.setAccessible(true);
                    setup.invoke(null, world, mc.func_71401_C().func_184103_al()
                            .func_181057_v().get(0));
                    // Scan from that fixture's base and seat offset.
                    Field baseField = VehicleArmCouplerMultiLiveChecks.class
                            .getDeclaredField("BASE");
                    Field seatField = VehicleArmCouplerMultiLiveChecks.class
                            .getDeclaredField("SEAT");
                    baseField.setAccessible(true); seatField.setAccessible(true);
                    BlockPos base = (BlockPos)
                            baseField.get(null);
                    BlockPos seat = (BlockPos)
                            seatField.get(null);
                    scan = new VehicleScan(world, base.func_177971_a(seat));
                    EntityPlayerMP actor =
                            (EntityPlayerMP) mc.func_71401_C()
                            .func_184103_al().func_181057_v().get(0);
                    // Controllers go at base offset x 0 and x 6, two up, each placed for the first
                    // listed player with a fresh controller stack.
                    for (int x : new int[]{0, 6}) {
                        BlockPos controller = base.func_177982_a(x, 2, 0);
                        ModBlocks.VEHICLE_CONTROLLER.func_180633_a(world,
                                controller, world.func_180495_p(controller), actor,
                                new ItemStack(
                                        ModBlocks.VEHICLE_CONTROLLER));
                    }
                    // The source stays held across ticks until the finally block in stage 1's
                    // assembly task calls releaseSource.
                    scan.holdSource(); scan.measureWeight();
                } catch (Exception invalid) { throw new IllegalStateException(invalid); }
            }).get();
            stage = 1; frames = 0; return false;
        }
        if (stage == 1) {
            if (frames < 20) return false;
            // scan.step(256) runs on the server thread once per tick, and the stage waits until it
            // reports true.
            if (!mc.func_71401_C().func_175586_a(() -> scan.step(256)).get()) return false;
            mc.func_71401_C().func_152344_a(() -> {
                try { EntityPlayerMP actor = (EntityPlayerMP) mc.func_71401_C()
                        .func_184103_al().func_181057_v().get(0);
                    need(scan.result != null, "actual native scan: " + scan.error);
                    EntityGroundVehicle craft = VehicleTransfer.assemble(world, scan.result,
                            scan.origin, actor);
                    // source and scope are captured right after assembly so the later checks can
                    // require both to be unchanged.
                    need(craft.couplerAssociationGeneration() != null
                            && craft.couplerScopeReady(),
                            "genuine NativeReceipt assembly owner before any view/capture");
                    VehicleStructure source = craft.structure;
                    UUID scope = craft.couplerAssociationGeneration();
                    VehicleArmCouplerPairs.Snapshot pairs =
                            VehicleArmCouplerPairs.discoverForParking(
                                    VehicleArmCouplers.observe(craft));
                    need(pairs.pairs.size() == 2, "actual native parallel pairs");
                    VehicleArmCouplerPeers.Prepared prepared =
                            VehicleArmCouplerPeers.prepare(craft, pairs);
                    need(prepared.peers().size() == 2 && prepared.recheck(),
                            "two native passive capture recipes, one per independent root");
                    // Budgets: retainedBytes must be above 0 and at most 67108864, and
                    // examinedRows at most 65536.
                    need(prepared.retainedBytes() > 0 && prepared.retainedBytes()
                                    <= 67108864L
                                    && prepared.examinedRows()
                                    <= 65536,
                            "explicit aggregate budgets");
                    // Each peer's root gear must be untouched (no payload, progress 1.0, target
                    // set). Its payload must be one materialized cell with one native head. Heads
                    // must differ across peers, since add returns false on a repeat.
                    Set<BlockPos> nativeHeads = new HashSet<>();
                    for (VehicleArmCouplerPeers.Peer peer : prepared.peers()) {
                        GearTileEntity root = (GearTileEntity) craft.view.tiles.get(peer.root());
                        need(root != null && root.payload() == null && root.progress() == 1.0 && root.target(),
                                "live native arm unchanged");
                        ArmPayload payload = peer.payload();
                        need(payload.materialized() && payload.blocks.cells.size() == 1
                                        && peer.nativeHeads().size() == 1,
                                "actual extender tip-only recipe preserves articulation cut");
                        for (BlockPos head : peer.nativeHeads())
                            need(nativeHeads.add(head), "distinct native physical owner for both recipes");
                        // Edits the compound written from the payload, then fetches payload()
                        // again. This passes only if the getter returns a new object that the edit
                        // did not reach, while both still write equal data.
                        NBTTagCompound mutable = payload.write();
                        mutable.func_74778_a("FixturePrivateEdit", "not retained");
                        ArmPayload copy = peer.payload();
                        need(copy != payload && !copy.write().func_74764_b("FixturePrivateEdit")
                                        && copy.write().equals(payload.write()),
                                "defensive metadata-only payload getter");
                    }
                    need(craft.structure == source && scope.equals(craft.couplerAssociationGeneration()), "no Source replacement or scope mint");
                    // Changing the second peer's redstone channels must leave motionRevision and
                    // the Source untouched yet make recheck fail, so recheck has to detect the
                    // change without a revision bump. The channels are then restored and a fresh
                    // prepare must pass.
                    GearTileEntity changed = (GearTileEntity) craft.view.tiles.get(
                            prepared.peers().get(1).root());
                    ChannelList old = changed.getRedstoneChannels();
                    int revision = changed.motionRevision();
                    changed.setRedstoneChannels(ChannelList.of(6154999));
                    need(changed.motionRevision() == revision && craft.structure == source,
                            "actual carried setting can change without revision or Source update");
                    need(!prepared.recheck(), "primitive channel change invalidates prepared recipes");
                    changed.setRedstoneChannels(old);
                    VehicleArmCouplerPeers.Prepared fresh = VehicleArmCouplerPeers.prepare(craft, pairs);
                    need(fresh.recheck() && fresh.peers().size() == 2,
                            "complete batch reprepare after real setting restore");
                    // recheck runs on a CompletableFuture pool thread and must throw
                    // IllegalStateException there, which get() reports wrapped in
                    // ExecutionException. A normal return leaves refused false and fails the
                    // check.
                    boolean refused = false;
                    try { CompletableFuture.supplyAsync(fresh::recheck).get(); }
                    catch (ExecutionException expected) {
                        refused = expected.getCause() instanceof IllegalStateException; }
                    need(refused, "worker recheck refused before world access");
                    need(craft.structure == source
                            && scope.equals(craft.couplerAssociationGeneration()),
                            "all refusal/getter checks retain exact installed Source/scope");
                    System.out.println("[evmevel][reprolab] coupler-peers-live PASS checks=" + checks
                            + " peers=2 rows=" + fresh.examinedRows()
                            + " retainedBytes=" + fresh.retainedBytes()
                            + " actualNativePlacement/receipt/readOnlyDiscovery/tipOnly/defensiveDecode/configFreshness/noRevisionShortcut/workerRefusal noMotionClaim");
                } catch (Exception failure) { throw new IllegalStateException(failure); }
                finally { scan.releaseSource(); }
            }).get();
            // From stage 2 on, each call returns true after the frame check.
            stage = 2; return true;
        }
        return true;
    }

    private VehicleArmCouplerPeersLiveChecks() {}
}

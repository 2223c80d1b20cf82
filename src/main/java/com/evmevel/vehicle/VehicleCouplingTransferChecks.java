/*
 * Drives real vehicle coupling transfers in a live server world, injects a one-shot exception at
 * named transfer stages through VehicleCouplingTransfer.fault, and asserts what survives: vehicle
 * structure, coupler generation, world cargo, locks, redstone channel levels and on-disk journals.
 * Each scenario builds a fresh VehicleCouplingRuntimeChecks.Fixture in try-with-resources, submits
 * a plan, and lets the transfer run or fail through drainForChecks, tick, recover, or unload and
 * load. It then checks the outcome with require. Every assertion goes through require, which
 * counts it in the shared static checks counter; run and channelRangeFocus reset that counter and
 * print it. Both public entry points clear the fault hook and restore the world's save-disabled
 * flag and the actor's position in finally, so a failing check leaves none of them changed.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.copier.CopyWorld;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.RedstoneFixtureTransmitters;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraft.world.chunk.storage.RegionFileCache;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Static-only holder of the check scenarios; the private constructor at the end keeps it from
 * being instantiated elsewhere.
 */
public final class VehicleCouplingTransferChecks {
    /**
     * Number of require calls since the last reset by run or channelRangeFocus, including calls
     * made from Receiver callbacks; it is reported in the PASS lines.
     */
    private static int checks;

    /**
     * Counts the call before testing, so the total includes a failing check; a false condition
     * aborts the current scenario with an IllegalStateException whose message carries the suite
     * prefix and the reason.
     */
    private static void require(boolean yes, String why) {
        ++checks;
        if (!yes) throw new IllegalStateException("Coupling durability: " + why);
    }

    /**
     * Runs sixteen fault-injection cycles (two directions times eight stages), then the standalone
     * scenarios in a fixed order; any failed require propagates out after the finally block
     * restores shared state.
     */
    public static void run(WorldServer world, EntityPlayerMP actor) throws Exception {
        checks = 0;
        // Captured so the checkpoint stage can disable saving and finally can put back whatever
        // value the world had before.
        boolean saving = world.field_73058_d;
        double x = actor.field_70165_t, y = actor.field_70163_u, z = actor.field_70161_v;
        // Every fixture in the stage loop is built at this same position; try-with-resources
        // closes each one before the next is created there.
        BlockPos base = new BlockPos(1035, 150, 340);
        try {
            // For detach, the fixture first commits an attach so the vehicle carries the section
            // that the detach plan will release.
            for (boolean detach : new boolean[] { false, true }) {
                for (String stage : new String[] {
                        "journal", "world", "entity", "install",
                        "checkpoint", "commit", "publish", "retire"
                }) {
                    try (VehicleCouplingRuntimeChecks.Fixture f =
                            new VehicleCouplingRuntimeChecks.Fixture(world, actor, base)) {
                        if (detach) f.submit(f.attachPlan());
                        VehicleCouplingPlan plan = detach ? f.detachPlan() : f.attachPlan();
                        // Serialised vehicle from before this transfer; it supplies the pre-change
                        // coupler generation expected after rollback and the stale entity revived
                        // at the end.
                        NBTTagCompound stale = f.craft.func_189511_e(new NBTTagCompound());
                        List<Exception> failures = new ArrayList<Exception>();
                        boolean[] fired = { false };
                        // The single-element array lets the lambda record that the fault fired,
                        // and the flag makes the exception happen only at the first report of the
                        // chosen stage, so later recovery passes run without interference.
                        VehicleCouplingTransfer.fault = at -> {
                            if (stage.equals(at) && !fired[0]) {
                                fired[0] = true;
                                throw new IllegalStateException("injected coupling " + stage);
                            }
                        };
                        // The completion callback does nothing; failures collects every reported
                        // error and must end with exactly one entry, the injected one.
                        VehicleCouplingTransfer.submit(actor, plan, () -> { }, failures::add);
                        require(f.craft.transferInProgress,
                                "submit immediately closes carried inventories and freezes input");
                        // Runs the submitted work until it stops at the fault; the hook is cleared
                        // straight after so every recovery below runs fault-free.
                        VehicleCouplingTransfer.drainForChecks(world);
                        VehicleCouplingTransfer.fault = null;
                        // Proves the chosen stage was actually reached in this direction, not
                        // skipped, and that it surfaced as exactly one failure.
                        require(fired[0] && failures.size() == 1,
                                "actual " + stage + " fault boundary executes for "
                                        + (detach ? "detach" : "attach"));
                        // After the fault the transfer must stay journaled: one pending entry for
                        // this world and the craft still reported busy.
                        require(VehicleCouplingTransfer.pendingCount(world) == 1
                                        && VehicleCouplingTransfer.busy(f.craft),
                                "durable ownership retained after " + stage);
                        require(f.craft.transferInProgress && f.craft.ownershipBlocked,
                                "pending entity cannot move or expose carried cargo");
                        // Both the chest cell and the module head cell, in world coordinates, must
                        // stay locked while the outcome is undecided.
                        require(VehicleCouplingTransfer.locked(world, f.chest)
                                        && VehicleCouplingTransfer.locked(world, f.moduleHead),
                                "both exact fragment cells protected");
                        // Faults at publish or retire come after the commit point, so recovery
                        // keeps the plan's after state; a fault at any of the six earlier stages
                        // rolls back to before.
                        boolean committed = stage.equals("publish") || stage.equals("retire");
                        // Where the cargo should physically end up: a rolled-back attach or a
                        // committed detach leaves it in the world. For example, attach at journal
                        // gives committed false and worldOccupied true, while attach at publish
                        // gives committed true and worldOccupied false.
                        boolean worldOccupied = committed ? detach : !detach;
                        // When the world holds the cargo, its chest must be the frozen zero-slot
                        // proxy until recovery finishes.
                        if (worldOccupied) proxy(world, f.chest);
                        // Only the checkpoint stage also exercises disabled saving and a simulated
                        // restart before the final recovery.
                        if (stage.equals("checkpoint")) {
                            // While saving is disabled, recovery cannot retire
                            // the rollback ownership.
                            world.field_73058_d = true;
                            // Repeated passes must not help; none of the three may retire the
                            // pending entry while saving is off.
                            for (int i = 0; i < 3; ++i) {
                                VehicleCouplingTransfer.recover(world);
                            }
                            require(VehicleCouplingTransfer.pendingCount(world) == 1
                                            && f.craft.ownershipBlocked,
                                    "disabled saving cannot retire rollback ownership");
                            world.field_73058_d = false;

                            // Reload the journals; region/UUID locks must be
                            // back before any entity ticks.
                            VehicleCouplingTransfer.unload(world);
                            // Unload followed by load stands in for a server restart; the reloaded
                            // journal must re-lock the chest cell and mark the craft's UUID as
                            // joining.
                            VehicleCouplingTransfer.load(world);
                            require(VehicleCouplingTransfer.locked(world, f.chest)
                                            && VehicleCouplingTransfer.joining(f.craft),
                                    "WorldLoad restores region/UUID locks before entity ticks");
                            // Chunk arrivals are replayed in two orders. With the world occupied,
                            // the cargo chunk is published and loaded first and must still show
                            // the proxy before the module chunk loads; otherwise the module chunk
                            // comes first.
                            if (worldOccupied) {
                                CopyWorld.publish(world, f.chest);
                                VehicleCouplingTransfer.chunkLoaded(world.func_175726_f(f.chest));
                                proxy(world, f.chest);
                                VehicleCouplingTransfer.chunkLoaded(world.func_175726_f(f.moduleHead));
                            } else {
                                // Load the module chunk before the cargo chunk.
                                VehicleCouplingTransfer.chunkLoaded(world.func_175726_f(f.moduleHead));
                                VehicleCouplingTransfer.chunkLoaded(world.func_175726_f(f.chest));
                            }
                        }
                        // Polls until no journal is pending; the hull, scope and world checks
                        // below then compare against the outcome selected by committed.
                        recover(world);
                        require(!f.craft.transferInProgress && !f.craft.ownershipBlocked
                                        && !VehicleCouplingTransfer.busy(f.craft),
                                "successful checkpoint releases vehicle controls");
                        // Compares serialised NBT, so any cell that differs from the selected plan
                        // snapshot fails the check.
                        require(f.craft.structure.write().equals((committed
                                        ? plan.after : plan.before).write()),
                                "selected before/after hull retained exactly after " + stage);
                        // On rollback the generation must equal the one stored in the stale
                        // pre-transfer snapshot; on commit it must equal the plan's
                        // afterGeneration.
                        require(f.craft.couplerScopeReady() && Objects.equals(
                                        f.craft.couplerAssociationGeneration(),
                                        committed ? plan.afterGeneration
                                                  : EntityGroundVehicle.readCouplerGeneration(stale)),
                                "selected exact before/after external scope retained after " + stage);
                        // With cargo in the world, the fragment must match and the chest must
                        // again hold seven items and its custom name; otherwise the fragment area
                        // must be empty.
                        if (worldOccupied) {
                            require(plan.fragment.matches(world, plan.fragmentOrigin),
                                    "restored world section remains exact after " + stage);
                            TileEntityChest chest = (TileEntityChest) world.func_175625_s(f.chest);
                            require(chest.func_70301_a(0).func_190916_E() == 7
                                            && chest.func_70005_c_().equals("Coupled cargo"),
                                    "world cargo and custom name retain one owner");
                        } else {
                            require(CopyWorld.empty(world, plan.fragment, plan.fragmentOrigin),
                                    "carried section leaves no duplicate world cargo");
                        }

                        // The exact pre-transaction epoch may never revive a
                        // second physical cargo owner after a valid checkpoint.
                        EntityGroundVehicle ghost = new EntityGroundVehicle(world);
                        // Loads the pre-transfer NBT into a fresh entity and offers it to the
                        // ownership join handler, which must cancel the join.
                        ghost.func_70020_e(stale);
                        EntityJoinWorldEvent join = new EntityJoinWorldEvent(ghost, world);
                        VehicleOwnership.joining(join);
                        require(join.isCanceled(),
                                "stale pre-change entity epoch cannot revive duplicate cargo");
                    }
                }
            }
            // The native-original scenario runs only when VehicleArmCouplers.runtime() reports
            // true.
            if (VehicleArmCouplers.runtime()) {
                scopedNativeOriginal(world, actor, base);
            }
            // The chunk membership scenario is the only one built seven blocks east of base; all
            // the others reuse base itself.
            chunkMembership(world, actor, base.func_177965_g(7));
            missingOutput(world, actor, base);
            coldChangedTile(world, actor, base);
            ownedSignals(world, actor, base);
            corruptJournal(world, actor, base);
            latchHandoff(world, actor, base);
        } finally {
            VehicleCouplingTransfer.fault = null;
            world.field_73058_d = saving;
            actor.func_70634_a(x, y, z);
        }
        // Reached only if every check above passed; prints the running total kept by require.
        System.out.println("[evmevel][reprolab] coupling-durability PASS checks=" + checks
                + " attach/detach eight fault stages rollback/publish outcomes exact cargo"
                + " stale-epoch rejection restart chunk-order locks proxies disabled saving"
                + " lost-output guard owned-signal hold/unrelated-source isolation");
    }

    /**
     * Checks that rolling back an attach whose coupler already held its own association restores
     * that association exactly, and that a later retry commits. The fault is injected at the world
     * stage and then, on a new fixture, at the install stage.
     */
    private static void scopedNativeOriginal(WorldServer world, EntityPlayerMP actor,
                                             BlockPos base) throws Exception {
        for (String stage : new String[] { "world", "install" }) {
            try (VehicleCouplingRuntimeChecks.Fixture f =
                    new VehicleCouplingRuntimeChecks.Fixture(world, actor, base)) {
                // Gives the module head coupler an existing association, so the fragment's
                // preimage carries prior scope data.
                f.seedNativeReceipt();
                VehicleCouplingPlan plan = f.attachPlan();
                // Serialised fragment before submitting; both the rollback and the later retry
                // must leave it equal to this.
                NBTTagCompound original = plan.fragment.write();
                // Looks up the fragment cell for the module head by its offset from the fragment
                // origin.
                VehicleStructure.Cell nativeCell = plan.fragment.at(
                        f.moduleHead.func_177973_b(plan.fragmentOrigin));
                CouplerAssociation prior = CouplerAssociationData.read(nativeCell.tileData());
                // Validates the fixture itself: association state 1 and a generation different
                // from the attach's target, so a restored old scope can be told apart from leaked
                // new scope.
                require(prior != null && prior.state == 1
                                && !prior.generation.equals(plan.afterGeneration),
                        "fixture has genuine differently scoped native preimage");
                boolean[] fired = { false };
                List<Exception> failures = new ArrayList<Exception>();
                VehicleCouplingTransfer.fault = at -> {
                    if (stage.equals(at) && !fired[0]) {
                        fired[0] = true;
                        throw new IllegalStateException("scoped native original " + stage);
                    }
                };
                VehicleCouplingTransfer.submit(actor, plan, () -> { }, failures::add);
                VehicleCouplingTransfer.drainForChecks(world);
                VehicleCouplingTransfer.fault = null;
                require(fired[0] && failures.size() == 1, "actual scoped native attach fault reached");
                // Recovery here performs the rollback after the caught fault; the checks below
                // compare fragment, world and craft with their pre-attach forms.
                recover(world);
                require(plan.fragment.write().equals(original)
                                && plan.fragment.matches(world, plan.fragmentOrigin)
                                && f.craft.structure.write().equals(plan.before.write()),
                        "caught attach restores exact raw native preimage and original craft");
                // The coupler back in the world must carry the prior head, vehicle and generation
                // scope and report its arm head released.
                TileCoupler restored = (TileCoupler) world.func_175625_s(f.moduleHead);
                require(restored.association() != null
                                && restored.association().scope(prior.head, prior.vehicle, prior.generation)
                                && restored.releasedArmHead(),
                        "rollback restores old native proof without chosen scope leakage");

                // Retry with a freshly built attach plan; afterwards the world chest cell must be
                // air and the craft's coupler scope ready.
                f.submit(f.attachPlan());
                require(world.func_175623_d(f.chest) && f.craft.couplerScopeReady(),
                        "scoped preimage retry commits one usable carried owner");
                // Carried tiles are looked up in the vehicle view by their offset from the
                // fixture's base.
                TileEntityChest cargo = (TileEntityChest) f.craft.view.func_175625_s(
                        f.chest.func_177973_b(f.base));
                // Besides the seven items, the stack's tag must keep the NativePreimage byte array
                // unchanged, so item NBT survives the carry.
                require(cargo != null && cargo.func_70301_a(0).func_190916_E() == 7
                                && cargo.func_70301_a(0).func_77978_p() != null
                                && Arrays.equals(cargo.func_70301_a(0).func_77978_p().func_74770_j("NativePreimage"),
                                        new byte[] { 3, 1, 4, 1, 5 }),
                        "retry preserves seven diamonds and opaque item NBT");
                // The first plan's fragment is checked again; the retry used a different plan and
                // must not have altered it.
                require(plan.fragment.write().equals(original),
                        "successful retry cannot rewrite frozen native preimage");
            }
        }
        System.out.println("[evmevel] scoped-native-attach-original PASS actualWorker/twoCaughtStages/"
                + "exactOldNativeScope/sevenDiamonds/opaqueItem/retry");
    }

    /**
     * Ticks the transfer every 5 ms until ready holds or 30 seconds (30,000,000,000 ns) pass, then
     * fails if ready is still false. Scenarios use it to stop at an intermediate installed state
     * instead of draining the whole transfer.
     */
    private static void installed(WorldServer world, BooleanSupplier ready) throws Exception {
        long deadline = System.nanoTime() + 30000000000L;
        while (!ready.getAsBoolean() && System.nanoTime() < deadline) {
            VehicleCouplingTransfer.tick(world);
            Thread.sleep(5);
        }
        require(ready.getAsBoolean(), "durable journal finishes before coupling installs");
    }

    /**
     * A frozen cell must expose no items through either access path: the vanilla IInventory size
     * and the Forge item handler queried with a null side must both report zero slots, and a
     * missing handler also fails.
     */
    private static void proxy(WorldServer world, BlockPos at) {
        TileEntity tile = world.func_175625_s(at);
        require(CopyWorld.frozen(world, at) && tile instanceof IInventory
                        && ((IInventory) tile).func_70302_i_() == 0,
                "held inventory exposes zero native slots");
        IItemHandler handler = tile.getCapability(
                CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null);
        require(handler != null && handler.getSlots() == 0,
                "held Forge handler cannot extract or insert");
    }

    /**
     * Alternates beforeTick and recover every 10 ms until no journal is pending or 30 seconds
     * pass, then requires the pending count to be zero.
     */
    private static void recover(WorldServer world) throws Exception {
        long deadline = System.nanoTime() + 30000000000L;
        while (VehicleCouplingTransfer.pendingCount(world) > 0
                && System.nanoTime() < deadline) {
            VehicleCouplingTransfer.beforeTick(world);
            VehicleCouplingTransfer.recover(world);
            Thread.sleep(10);
        }
        require(VehicleCouplingTransfer.pendingCount(world) == 0,
                "verified affected-chunk checkpoint completes recovery");
    }

    /**
     * Checks that a detach whose installed world output disappears before checkpoint is neither
     * completed nor rolled back into a second inventory, and that restoring the exact output lets
     * the rollback finish.
     */
    private static void missingOutput(WorldServer world, EntityPlayerMP actor,
                                      BlockPos base) throws Exception {
        try (VehicleCouplingRuntimeChecks.Fixture f =
                new VehicleCouplingRuntimeChecks.Fixture(world, actor, base)) {
            // Commits an attach first so there is carried cargo to detach.
            f.submit(f.attachPlan());
            VehicleCouplingPlan plan = f.detachPlan();
            boolean[] failed = { false };
            VehicleCouplingTransfer.submit(actor, plan, () -> { }, error -> failed[0] = true);
            // A single tick only writes the journal, so the vehicle must still have its before
            // shape.
            VehicleCouplingTransfer.tick(world);
            require(plan.before.write().equals(f.craft.structure.write()),
                    "first journal-write tick retains the original vehicle");
            // Waits until the vehicle has its after shape and the world chest cell is frozen, i.e.
            // the output is installed but not yet checkpointed.
            installed(world, () -> plan.after.write().equals(f.craft.structure.write())
                    && CopyWorld.frozen(world, f.chest));
            require(plan.after.write().equals(f.craft.structure.write())
                            && CopyWorld.frozen(world, f.chest),
                    "durable detach installs exact inert output before checkpointing");
            // Removes the tile entity and sets the block to air, deleting the installed chest
            // outside the transfer's control.
            world.func_175713_t(f.chest);
            world.func_175698_g(f.chest);
            // The next tick must report the failure yet keep the entry pending and the vehicle in
            // its after shape.
            VehicleCouplingTransfer.tick(world);
            require(failed[0] && VehicleCouplingTransfer.pendingCount(world) == 1
                            && f.craft.structure.write().equals(plan.after.write()),
                    "missing installed output never returns a duplicate inventory to vehicle");
            // Rebuilds the exact output with CopyWorld.prepare and install; the coupler scope is
            // external to the craft's UUID and afterGeneration, or null when the plan has no after
            // generation.
            CopyWorld.install(world, plan.fragment, plan.fragmentOrigin, CopyWorld.prepare(world,
                    plan.fragment, plan.fragmentOrigin,
                    plan.afterGeneration == null ? null : VehicleWorld.CouplerScope.external(
                            plan.craft.func_110124_au(), plan.afterGeneration)), true);
            // With the output back in place, recovery rolls back: the vehicle returns to before
            // and the world area ends empty.
            recover(world);
            require(f.craft.structure.write().equals(plan.before.write())
                            && CopyWorld.empty(world, plan.fragment, plan.fragmentOrigin),
                    "restoring exact output permits safe single-owner rollback");
        }
    }

    /**
     * Checks that a rolled-back attach refuses to replay after a restart when the world cargo has
     * changed, and replays once the cargo again equals the snapshot.
     */
    private static void coldChangedTile(WorldServer world, EntityPlayerMP actor,
                                        BlockPos base) throws Exception {
        try (VehicleCouplingRuntimeChecks.Fixture f =
                new VehicleCouplingRuntimeChecks.Fixture(world, actor, base)) {
            // The checkpoint fault below leaves a durable rollback journal for this attach.
            VehicleCouplingPlan plan = f.attachPlan();
            boolean[] fired = { false };
            VehicleCouplingTransfer.fault = stage -> {
                if (stage.equals("checkpoint") && !fired[0]) {
                    fired[0] = true;
                    throw new IllegalStateException("cold changed cargo fixture");
                }
            };
            VehicleCouplingTransfer.submit(actor, plan, () -> { }, error -> { });
            VehicleCouplingTransfer.drainForChecks(world);
            VehicleCouplingTransfer.fault = null;
            require(fired[0], "cold changed cargo reaches durable rolled-back WAL");
            // Publishing the held chest cell makes its real tile editable; eight diamonds differ
            // from the fixture's seven.
            CopyWorld.publish(world, f.chest);
            TileEntityChest chest = (TileEntityChest) world.func_175625_s(f.chest);
            chest.func_70299_a(0, new ItemStack(Items.field_151045_i, 8));
            // Restart, then one beforeTick and one recover pass; the changed cargo must keep the
            // journal pending and the craft blocked.
            VehicleCouplingTransfer.unload(world);
            VehicleCouplingTransfer.load(world);
            VehicleCouplingTransfer.beforeTick(world);
            VehicleCouplingTransfer.recover(world);
            require(VehicleCouplingTransfer.pendingCount(world) == 1
                            && f.craft.ownershipBlocked,
                    "cold rollback rejects changed native cargo and retains lock");
            require(((IInventory) world.func_175625_s(f.chest)).func_70302_i_() == 0,
                    "changed cold cargo remains inaccessible");
            // Publishing again and putting back seven diamonds matches the snapshot, so the next
            // recovery may complete the rollback.
            CopyWorld.publish(world, f.chest);
            ((TileEntityChest) world.func_175625_s(f.chest)).func_70299_a(
                    0, new ItemStack(Items.field_151045_i, 7));
            recover(world);
            require(plan.before.write().equals(f.craft.structure.write())
                            && plan.fragment.matches(world, plan.fragmentOrigin),
                    "exact cargo repair permits cold rollback replay");
        }
    }

    /**
     * Separate entry point: resets the counter, runs the cold owned-signal scenario for channels
     * 67002 and Integer.MAX_VALUE, then the journal corruption cases, and restores saving, fault
     * hook and actor position in finally.
     */
    public static void channelRangeFocus(WorldServer world, EntityPlayerMP actor)
            throws Exception {
        checks = 0;
        boolean saving = world.field_73058_d;
        Vec3d at = actor.func_174791_d();
        try {
            for (int channel : new int[] { 67002, Integer.MAX_VALUE }) {
                ownedSignals(world, actor, new BlockPos(1035, 150, 340), channel, true);
            }
            corruptJournal(world, actor, new BlockPos(1035, 150, 340));
        } finally {
            VehicleCouplingTransfer.fault = null;
            world.field_73058_d = saving;
            actor.func_70634_a(at.field_72450_a, at.field_72448_b, at.field_72449_c);
        }
        System.out.println("[evmevel][reprolab] coupling-channel-range-live PASS checks=" + checks
                + " 67002/MAXInt durableHold/coldLoad/ownedSignal/noPhantom/malformedQuarantine");
    }

    /**
     * Minimal channel member used as an unrelated transmitter; it stays active until cleared and
     * reports the mutable level field.
     */
    private static final class Source implements RedstoneChannelMember {
        /**
         * Anonymous tile entity whose only role is to give the channel registry a world and
         * position for this member.
         */
        final TileEntity anchor = new TileEntity() { };
        final int channel;
        int level;
        boolean active = true;

        /**
         * Delegates to getRedstoneChannels from the RedstoneChannelMember interface.
         */
        @Override public ChannelList transmittedChannels() { return getRedstoneChannels(); }
        @Override public int transmissionRange() { return 256; }

        Source(WorldServer world, BlockPos at, int channel, int level) {
            anchor.func_145834_a(world);
            anchor.func_174878_a(at);
            this.channel = channel;
            this.level = level;
        }
        @Override public TileEntity channelTile() { return anchor; }
        @Override public boolean isChannelMemberActive() { return active; }
        @Override public int getRedstoneChannel() { return channel; }
        /**
         * The setters are no-ops; channel and level are driven only through the fields.
         */
        @Override public void setRedstoneChannel(int ignored) { }
        @Override public boolean hasLocalRedstoneSignal() { return level > 0; }
        @Override public int localSignalLevel(int ignored) { return level; }
        @Override public void setChannelSignal(boolean ignored) { }
    }

    /**
     * Fake listener on the owned channel; while armed, each setChannelSignal callback is counted
     * and must carry a high value.
     */
    private static final class Receiver implements RedstoneChannelMember {
        final TileEntity anchor = new TileEntity() { };
        final int channel;
        boolean active = true;
        /**
         * Callbacks before arming, during registration, are ignored.
         */
        boolean armed;
        int callbacks;

        Receiver(WorldServer world, BlockPos at, int channel) {
            anchor.func_145834_a(world);
            anchor.func_174878_a(at);
            this.channel = channel;
        }
        @Override public TileEntity channelTile() { return anchor; }
        @Override public boolean isChannelMemberActive() { return active; }
        @Override public int getRedstoneChannel() { return channel; }
        @Override public void setRedstoneChannel(int ignored) { }
        @Override public boolean hasLocalRedstoneSignal() { return false; }
        /**
         * A low value while armed fails the run through require from inside the channel update
         * itself.
         */
        @Override public void setChannelSignal(boolean high) {
            if (armed) {
                ++callbacks;
                VehicleCouplingTransferChecks.require(high,
                        "sole owned ON source cannot pulse OFF during coupling/checkpoint");
            }
        }
    }

    /**
     * Default form: owned channel 64873 on the hot path, without a simulated restart.
     */
    private static void ownedSignals(WorldServer world, EntityPlayerMP actor,
                                     BlockPos base) throws Exception {
        ownedSignals(world, actor, base, 64873, false);
    }

    /**
     * Places a channel lever on the owned channel and holds a transfer at checkpoint. It checks
     * that the owned level stays 15 through the hold, and through a restart when cold, that an
     * unrelated source is not frozen, and that the level drops to 0 once the restored lever is
     * switched off.
     */
    private static void ownedSignals(WorldServer world, EntityPlayerMP actor,
                                     BlockPos base, int owned, boolean cold) throws Exception {
        // Differs from every owned value passed in, so the check below shows that only owned
        // channels are held.
        int unrelated = 64874;
        try (VehicleCouplingRuntimeChecks.Fixture f =
                new VehicleCouplingRuntimeChecks.Fixture(world, actor, base)) {
            Block lever = Block.func_149684_b("evmevel:industrial_power_lever");
            require(lever != null, "registered Industrial Power Lever fixture");
            // The lever goes above the chest with a stone block south of it; the check below
            // requires the lever to remain in place, valid and POWERED.
            BlockPos at = f.chest.func_177984_a();
            world.func_180501_a(at.func_177968_d(), Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(at, lever.func_176223_P(), 2);
            DeferredTileLoad.flush(world);
            TileEntityRedstoneChannel tile = (TileEntityRedstoneChannel) world.func_175625_s(at);
            // Makes the lever transmit on the owned channel; switching it on must raise that
            // channel's level to 15.
            RedstoneFixtureTransmitters.equip(tile, ChannelList.of(owned));
            tile.setLocalOn(true);
            require(world.func_180495_p(at).func_177230_c() == lever
                            && !tile.func_145837_r()
                            && (Boolean) world.func_180495_p(at).func_177229_b((IProperty) BlockIndustrialLever.POWERED)
                            && RedstoneChannels.level(world, owned) == 15,
                    "positive control supported world lever owns ON before transfer");

            // The receiver is registered before it is armed, so registration callbacks are not
            // checked.
            Receiver receiver = new Receiver(world, base.func_177981_b(6), owned);
            Source external = new Source(world, base.func_177981_b(7), unrelated, 11);
            RedstoneChannels.register(receiver);
            receiver.armed = true;
            RedstoneChannels.register(external);
            try {
                VehicleCouplingPlan plan = f.attachPlan();
                boolean[] fired = { false };
                VehicleCouplingTransfer.fault = stage -> {
                    if (stage.equals("checkpoint") && !fired[0]) {
                        fired[0] = true;
                        throw new IllegalStateException("hold owned signal");
                    }
                };
                VehicleCouplingTransfer.submit(actor, plan, () -> { }, error -> { });
                VehicleCouplingTransfer.drainForChecks(world);
                VehicleCouplingTransfer.fault = null;
                // Even with the transfer faulted at checkpoint, the owned channel must still read
                // 15.
                require(fired[0] && RedstoneChannels.level(world, owned) == 15,
                        "snapshot-owned bridge retains last source level while inventory ownership is inert");
                // Turning the unrelated source off must take effect immediately during the hold.
                external.level = 0;
                RedstoneChannels.inputChanged(external);
                require(RedstoneChannels.level(world, unrelated) == 0,
                        "transfer never captures unrelated dimension-wide source output");
                // The cold path unregisters the receiver across the simulated restart and checks
                // that the reloaded journal still holds the owned level at 15 before recovery. It
                // then registers and arms a fresh receiver for the recovery phase.
                if (cold) {
                    receiver.armed = false;
                    receiver.active = false;
                    RedstoneChannels.unregister(receiver);
                    VehicleCouplingTransfer.unload(world);
                    VehicleCouplingTransfer.load(world);
                    VehicleCouplingTransfer.beforeTick(world);
                    require(VehicleCouplingTransfer.pendingCount(world) == 1
                            && f.craft.ownershipBlocked
                            && RedstoneChannels.level(world, owned) == 15,
                            "cold saved high-ID hold retains sole output before recovery");
                    receiver = new Receiver(world, base.func_177981_b(6), owned);
                    RedstoneChannels.register(receiver);
                    receiver.armed = true;
                }
                // Recovery must hand the channel from the held snapshot to the restored lever
                // without sending an OFF to the armed receiver.
                recover(world);
                require(RedstoneChannels.level(world, owned) == 15,
                        "restored source takes over before frozen bridge retires");
                // Disarmed because switching the lever off below is expected to send low.
                receiver.armed = false;
                TileEntityRedstoneChannel restored = (TileEntityRedstoneChannel) world.func_175625_s(at);
                restored.setLocalOn(false);
                require(RedstoneChannels.level(world, owned) == 0,
                        "completed transfer leaves no phantom frozen power source");
            } finally {
                receiver.armed = false;
                receiver.active = false;
                external.active = false;
                RedstoneChannels.unregister(receiver);
                RedstoneChannels.unregister(external);
            }
        }
    }

    /**
     * Five corruption kinds, each on a fresh fixture holding a rollback journal from a checkpoint
     * fault: 0 replaces the After UUID, 1 empties After.Craft, 2 adds a copy of the journal file,
     * and 3 and 4 add a valid signal row followed by one with Range -1 or Channel 0. Each kind
     * must keep the craft quarantined until the journal is repaired.
     */
    private static void corruptJournal(WorldServer world, EntityPlayerMP actor,
                                       BlockPos base) throws Exception {
        for (int kind = 0; kind < 5; ++kind) {
            try (VehicleCouplingRuntimeChecks.Fixture f =
                    new VehicleCouplingRuntimeChecks.Fixture(world, actor, base)) {
                VehicleCouplingPlan plan = f.attachPlan();
                boolean[] fired = { false };
                VehicleCouplingTransfer.fault = stage -> {
                    if (stage.equals("checkpoint") && !fired[0]) {
                        fired[0] = true;
                        throw new IllegalStateException("journal quarantine fixture");
                    }
                };
                VehicleCouplingTransfer.submit(actor, plan, () -> { }, error -> { });
                VehicleCouplingTransfer.drainForChecks(world);
                VehicleCouplingTransfer.fault = null;

                // Journals live under data/evmevel-couplings-<dimension> in the world save, one
                // *.nbt file per pending transfer.
                Path dir = world.func_72860_G().func_75765_b().toPath().resolve("data")
                        .resolve("evmevel-couplings-"
                                + world.field_73011_w.getDimension());
                // Exactly one .nbt file must exist; finding a second one fails inside the loop.
                Path file = null;
                try (DirectoryStream<Path> files =
                        Files.newDirectoryStream(dir, "*.nbt")) {
                    for (Path candidate : files) {
                        require(file == null, "isolated quarantine fixture has one journal");
                        file = candidate;
                    }
                }
                require(file != null, "pending journal persisted before quarantine test");
                // The original compound is kept for the repair step; the edits go to a copy.
                NBTTagCompound original = VehicleCouplingTransfer.read(file);
                NBTTagCompound broken = original.func_74737_b();
                Path duplicate = null;
                if (kind == 0) {
                    broken.func_74775_l("After").func_186854_a(
                            "UUID", UUID.randomUUID());
                } else if (kind == 1) {
                    broken.func_74775_l("After").func_74782_a(
                            "Craft", new NBTTagCompound());
                } else if (kind == 2) {
                    // The duplicate gets a fresh random name next to the original, which stays
                    // untouched.
                    duplicate = file.resolveSibling(UUID.randomUUID() + ".nbt");
                    Files.copy(file, duplicate);
                } else {
                    // The valid row comes first, so the check below shows that a row placed before
                    // a malformed one is not published.
                    NBTTagList rows = new NBTTagList();
                    NBTTagCompound valid = new NBTTagCompound();
                    valid.func_74768_a("Channel", 64890);
                    valid.func_74768_a("Level", 15);
                    valid.func_74768_a("Range", 16);
                    valid.func_74772_a("Position", base.func_177986_g());
                    rows.func_74742_a(valid);
                    NBTTagCompound invalid = valid.func_74737_b();
                    if (kind == 3) invalid.func_74768_a("Range", -1);
                    else invalid.func_74768_a("Channel", 0);
                    rows.func_74742_a(invalid);
                    broken.func_74782_a("SpatialSignals", rows);
                }
                // Every kind except 2 overwrites the journal in place with the broken compound.
                if (kind != 2) VehicleCouplingTransfer.save(file, broken);

                VehicleCouplingTransfer.unload(world);
                VehicleCouplingTransfer.load(world);
                VehicleCouplingTransfer.beforeTick(world);
                // For the signal kinds, channel 64890 at base must still read 0 after the reload.
                if (kind >= 3) {
                    require(RedstoneChannels.level(world, base, 64890) == 0,
                            "malformed later signal row must not publish the valid prefix");
                }
                // Every kind must leave the craft joining-locked, busy and ownership-blocked.
                require(VehicleCouplingTransfer.joining(f.craft)
                                && VehicleCouplingTransfer.busy(f.craft)
                                && f.craft.ownershipBlocked,
                        "malformed identity/structure or duplicate journal quarantines active and joining UUID");
                // A single recover pass must not consume a corrupt journal.
                VehicleCouplingTransfer.recover(world);
                require(VehicleCouplingTransfer.pendingCount(world) > 0,
                        "corrupt journal retained; no partial entity installation or cargo release");
                // Repair by deleting the extra file or writing the original back, then restart and
                // recover to a full rollback.
                if (duplicate != null) {
                    Files.delete(duplicate);
                } else {
                    VehicleCouplingTransfer.save(file, original);
                }
                VehicleCouplingTransfer.unload(world);
                VehicleCouplingTransfer.load(world);
                recover(world);
                require(f.craft.structure.write().equals(plan.before.write())
                                && plan.fragment.matches(world, plan.fragmentOrigin),
                        "repairing original exact WAL permits single-owner verified rollback");
            }
        }
    }

    /**
     * Moves the vehicle's coupler head so that an attach rebases the vehicle origin into another
     * chunk column. It then checks that the entity is reindexed only after its journal is durable
     * and without ticking, and that saved region data lists it only under its new chunk.
     */
    private static void chunkMembership(WorldServer world, EntityPlayerMP actor,
                                        BlockPos base) throws Exception {
        try (VehicleCouplingRuntimeChecks.Fixture f =
                new VehicleCouplingRuntimeChecks.Fixture(world, actor, base)) {
            // Removes the fixture's world chest and module head, tile and block, so only the
            // blocks placed below are attached.
            world.func_175713_t(f.chest);
            world.func_175698_g(f.chest);
            world.func_175713_t(f.moduleHead);
            world.func_175698_g(f.moduleHead);
            // The head cell is dropped from the vehicle and re-added at local (-1, 1, 0) facing
            // west, with its tile data translated by the move offset.
            VehicleStructure.Cell old = f.craft.structure.at(f.head);
            List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
            for (VehicleStructure.Cell cell : f.craft.structure.cells) {
                if (!cell.pos.equals(f.head)) cells.add(cell);
            }
            BlockPos raw = new BlockPos(-1, 1, 0);
            BlockPos seat = f.craft.structure.seat;
            cells.add(new VehicleStructure.Cell(raw,
                    old.state.func_177226_a((IProperty) BlockCoupler.FACING, EnumFacing.WEST),
                    VehicleTileData.translated(old.tileData(), raw.func_177973_b(f.head))));
            VehicleStructureEdits.install(f.craft, cells, "Chunk membership fixture");
            // Installing the new cell list may shift the seat, so head is offset by the seat's
            // shift to keep naming the moved coupler.
            BlockPos head = raw.func_177971_a(
                    f.craft.structure.seat.func_177973_b(seat));
            // With the force flag false the entity is not ticked, but its chunk coordinates are
            // refreshed before being recorded in previous.
            world.func_72866_a(f.craft, false);
            int previous = f.craft.field_70176_ah;

            VehicleCouplingPlan.Alignment alignment =
                    new VehicleCouplingPlan.Alignment(f.craft, f.craft.structure);
            // The module sits one block west of the head's world cell and the cargo one further
            // west; the new coupler faces east.
            BlockPos module = alignment.worldCell(f.craft.structure, head).func_177976_e();
            BlockPos cargo = module.func_177976_e();
            Block coupler = Block.func_149684_b("evmevel:square_coupler");
            world.func_180501_a(module, coupler.func_176223_P().func_177226_a(
                    (IProperty) BlockCoupler.FACING, EnumFacing.EAST), 2);
            TileCoupler target = (TileCoupler) world.func_175625_s(module);
            target.authorize(actor);
            target.configure(ChannelList.EMPTY, true);
            // The chest placed here holds eleven diamonds.
            world.func_180501_a(cargo, Blocks.field_150486_ae.func_176223_P(), 2);
            ((TileEntityChest) world.func_175625_s(cargo)).func_70299_a(
                    0, new ItemStack(Items.field_151045_i, 11));

            // The vehicle's own world cells are excluded so the attachment scan collects only the
            // new module and chest.
            Set<BlockPos> excluded = new HashSet<BlockPos>();
            for (VehicleStructure.Cell cell : f.craft.structure.cells) {
                excluded.add(alignment.worldCell(f.craft.structure, cell.pos));
            }
            VehicleScan scan = VehicleScan.attachment(world, module, excluded);
            // Steps 1024 units at a time until step returns true; on failure result stays null and
            // error holds the reason.
            while (!scan.step(1024)) { /* run the scan to completion */ }
            require(scan.result != null, "boundary-crossing attachment scan " + scan.error);
            VehicleCouplingPlan plan = VehicleCouplingPlan.attach(f.craft, actor, head, scan);
            // Chunk X is floor(x) >> 4; for example x = 1034.5 gives 64. The plan's new origin
            // must land in a different chunk column than the current one.
            require(previous != MathHelper.func_76128_c(plan.x) >> 4,
                    "fixture genuinely rebases vehicle origin across chunk boundary");
            List<Exception> failed = new ArrayList<Exception>();
            int ticks = f.craft.field_70173_aa;
            VehicleCouplingTransfer.submit(actor, plan, () -> { }, failed::add);
            // After one tick, while the journal is still being prepared, the entity's chunk X must
            // keep its old value.
            VehicleCouplingTransfer.tick(world);
            require(f.craft.field_70176_ah == previous,
                    "preparation never reindexes the vehicle before its journal is durable");
            // The wait ends once the chunk X matches the plan's new origin; ticksExisted must be
            // unchanged, so installing ownership did not run gameplay ticks.
            installed(world, () -> f.craft.field_70176_ah == MathHelper.func_76128_c(plan.x) >> 4);
            require(failed.isEmpty()
                            && f.craft.field_70176_ah == MathHelper.func_76128_c(plan.x) >> 4
                            && f.craft.field_70173_aa == ticks,
                    "ownership install reindexes entity without ticking gameplay");
            VehicleCouplingTransfer.drainForChecks(world);
            require(failed.isEmpty(), "boundary transfer checkpoints successfully");
            // Chunk save directory of the world's Anvil loader, read directly to inspect the saved
            // region data.
            File directory = ((AnvilChunkLoader) world.func_72863_F().field_73247_e).field_75825_d;
            // Reads the old and new chunk columns, both at the craft's current chunk Z, and counts
            // saved entities that carry the craft's UUID.
            for (int chunk : new int[] { previous, f.craft.field_70176_ah }) {
                int found = 0;
                try (DataInputStream input =
                        RegionFileCache.func_76549_c(directory, chunk, f.craft.field_70164_aj)) {
                    require(input != null, "affected entity chunk exists on disk");
                    // Reads with a 128 MiB size cap.
                    NBTTagCompound saved = CompressedStreamTools.func_152456_a(
                            input, new NBTSizeTracker(128L * 1024L * 1024L));
                    NBTTagList entities =
                            saved.func_74775_l("Level").func_150295_c("Entities", 10);
                    for (int i = 0; i < entities.func_74745_c(); ++i) {
                        if (entities.func_150305_b(i).func_186855_b("UUID")
                                && entities.func_150305_b(i).func_186857_a("UUID")
                                        .equals(f.craft.func_110124_au())) {
                            ++found;
                        }
                    }
                }
                // The old chunk must hold no copy of the craft and the new chunk exactly one.
                require(found == (chunk == previous ? 0 : 1),
                        "verified region snapshot stores vehicle in exactly its current owner chunk");
            }
        }
    }

    /**
     * Six runs: with and without an independent momentary button on the channel, times three
     * outcomes (normal completion, restart with rollback, and a retire fault). Each turns a
     * carried toggle lever OFF from a screen during a detach hold and checks that the OFF persists
     * while the button's ON is kept.
     */
    private static void latchHandoff(WorldServer world, EntityPlayerMP actor,
                                     BlockPos base) throws Exception {
        int channel = 64883;
        for (boolean physical : new boolean[] { false, true }) {
            for (String outcome : new String[] { "normal", "rollback", "retire" }) {
                try (VehicleCouplingRuntimeChecks.Fixture f =
                        new VehicleCouplingRuntimeChecks.Fixture(world, actor, base)) {
                    // Only the rollback outcome restarts before recovery; only the retire outcome
                    // injects a fault.
                    boolean restartRollback = outcome.equals("rollback");
                    boolean retiring = outcome.equals("retire");
                    Block lever = Block.func_149684_b("evmevel:industrial_power_lever");
                    BlockPos leverPos = f.chest.func_177984_a();
                    BlockPos buttonPos = f.chest.func_177968_d();
                    BlockPos screenPos = base.func_177982_a(0, 6, 3);
                    require(lever != null, "registered Toggle source fixture");
                    // Stone south of the lever cell, where the lever is placed next; the check
                    // below requires it to stay POWERED and latched at 15.
                    world.func_180501_a(leverPos.func_177968_d(),
                            Blocks.field_150348_b.func_176223_P(), 2);
                    world.func_180501_a(leverPos, lever.func_176223_P(), 2);
                    DeferredTileLoad.flush(world);
                    TileEntityRedstoneChannel source =
                            (TileEntityRedstoneChannel) world.func_175625_s(leverPos);
                    RedstoneFixtureTransmitters.equip(source, ChannelList.of(64883));
                    source.setLocalOn(true);
                    require(world.func_180495_p(leverPos).func_177230_c() == lever
                                    && !source.func_145837_r()
                                    && (Boolean) world.func_180495_p(leverPos)
                                            .func_177229_b((IProperty) BlockIndustrialLever.POWERED)
                                    && source.isChannelLatch()
                                    && source.latchedLevel(64883) == 15
                                    && RedstoneChannels.level(world, 64883) == 15,
                            "positive control supported world Toggle starts ON before attach");
                    // Physical variant: the first momentary BlockVandorSwitch found in
                    // ModBlocks.BLOCKS is placed ON south of the chest and transmits on the same
                    // channel without latching.
                    if (physical) {
                        BlockVandorSwitch button = null;
                        for (Block candidate : ModBlocks.BLOCKS) {
                            if (candidate instanceof BlockVandorSwitch
                                    && ((BlockVandorSwitch) candidate).isMomentary()) {
                                button = (BlockVandorSwitch) candidate;
                                break;
                            }
                        }
                        require(button != null, "momentary physical source fixture");
                        world.func_180501_a(buttonPos.func_177968_d(),
                                Blocks.field_150348_b.func_176223_P(), 2);
                        world.func_180501_a(buttonPos, button.func_176223_P().func_177226_a(
                                (IProperty) BlockVandorSwitch.ON, true), 2);
                        DeferredTileLoad.flush(world);
                        TileEntityRedstoneChannel pulse =
                                (TileEntityRedstoneChannel) world.func_175625_s(buttonPos);
                        RedstoneFixtureTransmitters.equip(pulse, ChannelList.of(64883));
                        pulse.setLocalOn(true);
                        require(world.func_180495_p(buttonPos).func_177230_c() == button
                                        && !pulse.func_145837_r()
                                        && (Boolean) world.func_180495_p(buttonPos)
                                                .func_177229_b((IProperty) BlockVandorSwitch.ON)
                                        && pulse.isLocalOn() && !pulse.isChannelLatch()
                                        && RedstoneChannels.level(world, 64883) == 15,
                                "positive control supported independent physical button remains ON before attach");
                    }
                    // The attach carries the lever; its tile is found in the vehicle view at its
                    // offset from base.
                    f.submit(f.attachPlan());
                    BlockPos local = leverPos.func_177973_b(base);
                    TileEntityRedstoneChannel carried =
                            (TileEntityRedstoneChannel) f.craft.view.func_175625_s(local);
                    require(carried != null && carried.latchedLevel(64883) == 15,
                            "actual carried Toggle starts ON");

                    // A screen selector in the world; row 0 is configured for channel 64883 and
                    // must read the carried lever's latch as 15.
                    world.func_180501_a(screenPos,
                            ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(), 2);
                    DeferredTileLoad.flush(world);
                    TileEntityAnimatedScreenSelector screen =
                            (TileEntityAnimatedScreenSelector) world.func_175625_s(screenPos);
                    RedstoneScreenContents rows = screen.redstoneScreen(0);
                    require(rows.configureRows(Collections.singletonList("Held toggle"),
                                    Collections.singletonList(ChannelList.of(64883)), 0),
                            "actual regular Screen shares latch bank");
                    RedstoneFixtureTransmitters.equip(screen, ChannelList.of(64883));
                    require(rows.rows().get(0).latchedLevel(64883) == 15,
                            "regular Screen reflects carried ON before hold");

                    VehicleCouplingPlan plan = f.detachPlan();
                    List<Exception> errors = new ArrayList<Exception>();
                    // For retire there is no once-only flag, so every retire attempt throws until
                    // the hook is cleared after draining.
                    if (retiring) {
                        VehicleCouplingTransfer.fault = stage -> {
                            if (stage.equals("retire")) {
                                throw new IllegalStateException("hold retirement for latch input");
                            }
                        };
                    }
                    VehicleCouplingTransfer.submit(actor, plan, () -> { }, errors::add);
                    // The retire path drains and must record one error; the other paths tick and
                    // wait until ownership is blocked with one entry pending.
                    if (retiring) {
                        VehicleCouplingTransfer.drainForChecks(world);
                        VehicleCouplingTransfer.fault = null;
                        require(errors.size() == 1, "retirement fault retains committed detach");
                    } else {
                        VehicleCouplingTransfer.tick(world);
                        installed(world, () -> f.craft.ownershipBlocked
                                && VehicleCouplingTransfer.pendingCount(world) == 1);
                    }
                    require(f.craft.ownershipBlocked
                                    && VehicleCouplingTransfer.pendingCount(world) == 1,
                            "actual ownership hold is active before external click");
                    // The screen click turns the shared latch OFF while ownership is held; the
                    // channel level stays 15 only when the button still transmits.
                    rows.toggleRow(0);
                    require(rows.rows().get(0).latchedLevel(64883) == 0,
                            "regular Screen click turns shared latch OFF during hold");
                    require(RedstoneChannels.level(world, 64883) == (physical ? 15 : 0),
                            "held latch accepts OFF while independent physical source remains separate");

                    // Rollback outcome: restart and recover before commit; the restored craft must
                    // differ from plan.before because the pending OFF was written into the
                    // snapshot.
                    if (restartRollback) {
                        VehicleCouplingTransfer.unload(world);
                        VehicleCouplingTransfer.load(world);
                        recover(world);
                        require(!f.craft.structure.write().equals(plan.before.write()),
                                "pending bank update changes restored snapshot instead of reviving old ON");
                        TileEntityRedstoneChannel restored =
                                (TileEntityRedstoneChannel) f.craft.view.func_175625_s(local);
                        require(restored != null && restored.latchedLevel(64883) == 0
                                        && !restored.isLocalOn(),
                                "restart/rollback preserves pending OFF in carried control");
                    } else {
                        if (retiring) {
                            // Counts checkpoint stage reports during recovery to prove that a new
                            // checkpoint runs after the retire failure.
                            int[] checkpoints = { 0 };
                            VehicleCouplingTransfer.fault = stage -> {
                                if (stage.equals("checkpoint")) ++checkpoints[0];
                            };
                            recover(world);
                            VehicleCouplingTransfer.fault = null;
                            require(checkpoints[0] > 0,
                                    "latch change after retirement failure requires a new chunk checkpoint");
                        } else {
                            VehicleCouplingTransfer.drainForChecks(world);
                        }
                        // Only the retire outcome keeps its one error; the other two must finish
                        // without any.
                        require(errors.size() == (retiring ? 1 : 0),
                                "pending latch handoff completes normally");
                        TileEntityRedstoneChannel restored =
                                (TileEntityRedstoneChannel) world.func_175625_s(leverPos);
                        require(restored != null && restored.latchedLevel(64883) == 0
                                        && !restored.isLocalOn(),
                                "world owner retains OFF after durable detach");
                        // Writes and reads back the tile NBT to show that OFF is persisted and not
                        // only live.
                        NBTTagCompound saved = restored.func_189515_b(new NBTTagCompound());
                        TileEntityRedstoneChannel reload = new TileEntityRedstoneChannel();
                        reload.func_145839_a(saved);
                        require(!reload.isLocalOn() && reload.latchedLevel(64883) == 0,
                                "OFF remains saved after handoff");
                    }
                    // Final state for all outcomes: the latch stays OFF, and the channel is at 15
                    // only when the independent button is present.
                    require(RedstoneChannels.level(world, 64883) == (physical ? 15 : 0),
                            "completion never resurrects latch ON or suppresses independent physical input");
                }
            }
        }
    }

    /**
     * Private constructor; every member of the class is static.
     */
    private VehicleCouplingTransferChecks() {
    }
}

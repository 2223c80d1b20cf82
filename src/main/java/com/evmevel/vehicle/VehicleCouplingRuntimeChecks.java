/*
 * Exercises vehicle coupling end to end in a live server world. It builds a real vehicle entity
 * with a coupler head next to a separate world section made of a facing coupler and a named chest.
 * Coupling ticks attach that section and later detach it again, and after each step the code
 * checks that the entity keeps its UUID, that cargo is neither lost nor duplicated, and that an
 * unsafe heading or an obstruction keeps the section attached. Fixture owns the setup and teardown
 * of one such vehicle, while run drives the Taxi and Hover passes, the authorization proof and
 * then the orientation matrix. Every assertion goes through require, which counts into the shared
 * checks field that run resets and prints at the end.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.copier.CopyWorld;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.BlockCouplerSlab;
import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.redstone.ChannelList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLever;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/** Installed-runtime proof for preserving vehicle identity across real couplings and safe world detachment. */
public final class VehicleCouplingRuntimeChecks {
    /**
     * Running count of require calls in the current run, including those inside loops; run sets it
     * to zero at the start and reports it in the final PASS line.
     */
    private static int checks;

    /**
     * The check is counted before it is tested, so a failing check is included in the count. A
     * false condition throws IllegalStateException with the prefixed message, which aborts the run
     * and lets the finally block in run restore the actor.
     */
    private static void require(boolean condition, String message) {
        checks++;
        if (!condition) throw new IllegalStateException("Vehicle coupling: " + message);
    }

    /**
     * Thin wrapper that strips the scanned vehicle blocks from the world at the scan origin once
     * the entity has taken them over.
     */
    private static final class CopyWorldBridge {
        static void remove(WorldServer world, VehicleStructure structure, BlockPos origin) {
            CopyWorld.clear(world, structure, origin);
        }
    }

    /** Owns one actual coupled vehicle fixture and removes its entity and blocks on close. */
    public static final class Fixture implements AutoCloseable {
        public final WorldServer world;
        public final EntityPlayerMP actor;
        public final BlockPos base;
        public final BlockPos moduleHead;
        public final BlockPos chest;
        public final EntityGroundVehicle craft;
        public final BlockPos head;

        /**
         * Builds one fixture in a fixed order: clear the area, place and scan the native core,
         * turn it into a spawned entity, then place the separate module section beside it. The
         * scan must finish before the entity exists, and the world blocks are removed only after
         * the entity has installed the scanned structure, so the parts belong to one side at a
         * time. Throws if the lift search, the scan or the spawn fails.
         */
        public Fixture(WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
            this.world = world;
            this.actor = actor;
            this.base = base;
            // Starting from an empty box means blocks left by an earlier fixture at the same base
            // cannot join the scan.
            clear(world, base);
            // Shifting block coordinates right by 4 gives chunk coordinates. For base x 860 that
            // is chunk 53, so chunks 52 to 54 are touched on that axis, and likewise on z, before
            // any block is placed.
            for (int ox = -1; ox <= 1; ox++)
                for (int oz = -1; oz <= 1; oz++)
                    world.func_72964_e((base.func_177958_n() >> 4) + ox, (base.func_177952_p() >> 4) + oz);
            // Moves the actor near the build area, above and to one side of base.
            actor.func_70634_a(base.func_177958_n() + 1, base.func_177956_o() + 5, base.func_177952_p() + 5);
            Block engine = Block.func_149684_b("evmevel:impulse_engine");
            Block coupler = Block.func_149684_b("evmevel:square_coupler");
            // A row of three downward-facing engines at x offsets 0..2, each with a block directly
            // above, forms the bottom of the vehicle.
            for (int x = 0; x < 3; x++) {
                world.func_180501_a(base.func_177965_g(x), engine.func_176223_P().func_177226_a(BlockPropulsionLight.FACING, EnumFacing.DOWN), 2);
                world.func_180501_a(base.func_177965_g(x).func_177984_a(), Blocks.field_150339_S.func_176223_P(), 2);
            }
            // The lift block is not fixed by name: the first registered block that
            // VehicleFlight.lift accepts is used, and the check below fails the run if none
            // exists.
            Block lift = null;
            for (Block value : Block.field_149771_c)
                if (VehicleFlight.lift(value)) { lift = value; break; }
            require(lift != null, "registered lift fixture");
            // Three lift blocks at local (0..2, 1, 1) are what later lets setHover succeed in the
            // Hover pass.
            for (int layer = 0; layer < 3; layer++)
                world.func_180501_a(base.func_177982_a(layer, 1, 1), lift.func_176223_P().func_177226_a(BlockPropulsionLight.FACING, EnumFacing.DOWN), 2);
            BlockPos seat = base.func_177981_b(2);
            world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
            // Runs the seat's placement hook with the actor as placer, as if the player had placed
            // it.
            ModBlocks.PILOT_SEAT.func_180633_a(world, seat, world.func_180495_p(seat), actor, new ItemStack(ModBlocks.PILOT_SEAT));
            world.func_180501_a(base.func_177974_f().func_177981_b(2), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
            // The vehicle's own coupler sits at (3,1,0) facing east, and the module head later
            // goes at (4,1,0) facing west, so the two heads face each other.
            BlockPos coupled = base.func_177982_a(3, 1, 0);
            world.func_180501_a(coupled, coupler.func_176223_P().func_177226_a(BlockCoupler.FACING, EnumFacing.EAST), 2);
            ((TileCoupler) world.func_175625_s(coupled)).authorize(actor);
            // Scanning starts at the seat and advances in steps of up to 1024 until step reports
            // completion. On failure result stays null and the reason is in error.
            VehicleScan scan = new VehicleScan(world, seat);
            while (!scan.step(1024));
            require(scan.result != null, "complete native core fixture " + scan.error);
            // head is kept in vehicle-local coordinates relative to the scan origin, which is why
            // head() looks it up through craft.view and not through the world.
            head = coupled.func_177973_b(scan.origin);
            craft = new EntityGroundVehicle(world);
            craft.install(scan.result);
            craft.recordCouplingActor(actor);
            craft.func_70107_b(scan.origin.func_177958_n(), scan.origin.func_177956_o(), scan.origin.func_177952_p());
            // The world copy is cleared only after install has taken the scanned structure, so the
            // blocks are never lost and never exist twice.
            CopyWorldBridge.remove(world, scan.result, scan.origin);
            // Ownership is registered at epoch 1 before the spawn; close later writes epoch + 1
            // with the flag false.
            craft.transferEpoch = VehicleOwnership.update(world, craft.func_110124_au(), 1L, true);
            require(world.func_72838_d(craft), "actual vehicle entity spawn");

            // The module section lies wholly outside the scanned vehicle: a west-facing coupler
            // one block east of the vehicle's head, with a chest one block further east.
            moduleHead = base.func_177982_a(4, 1, 0);
            chest = moduleHead.func_177974_f();
            world.func_180501_a(moduleHead, coupler.func_176223_P().func_177226_a(BlockCoupler.FACING, EnumFacing.WEST), 2);
            TileCoupler tile = (TileCoupler) world.func_175625_s(moduleHead);
            tile.authorize(actor);
            // The module head now, and the vehicle head below, are configured with an empty
            // channel list and set active, so both request a connection as soon as coupling ticks
            // run.
            tile.configure(ChannelList.EMPTY, true);
            world.func_180501_a(chest, Blocks.field_150486_ae.func_176223_P(), 2);
            ((TileEntityChest) world.func_175625_s(chest)).func_190575_a("Coupled cargo");
            ((TileEntityChest) world.func_175625_s(chest)).func_70299_a(0, new ItemStack(Items.field_151045_i, 7));
            head().configure(ChannelList.EMPTY, true);
            // Persists the head's new configuration into the entity's signal store so later scans
            // and plans see it.
            craft.signals.persist();
        }

        /**
         * Resolves the vehicle's head tile through the entity's view at the local head position,
         * so it reflects the carried copy and not any world block.
         */
        public TileCoupler head() { return (TileCoupler) craft.view.func_175625_s(head); }

        /**
         * Rewrites the module head's saved data as a released native head with an association of
         * generation 1. The stored control identity is reused when present so the association and
         * the head agree. The chest's first stack also gets extra tag data, so a transfer can be
         * checked for keeping item data intact.
         */
        public void seedNativeReceipt() {
            TileCoupler tile = (TileCoupler) world.func_175625_s(moduleHead);
            NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
            UUID identity = data.func_186855_b("CouplerControlIdentity")
                    ? data.func_186857_a("CouplerControlIdentity")
                    : UUID.randomUUID();
            data.func_186854_a("CouplerControlIdentity", identity);
            CouplerAssociationData.write(data,
                    new CouplerAssociation(1, identity, UUID.randomUUID(), UUID.randomUUID()));
            data.func_74757_a("VehicleArmCouplerReleased", true);
            data.func_74778_a("CouplerStatus", "Released");
            // Reloading the tile from the edited data is what puts the new fields into the live
            // tile.
            tile.func_145839_a(data);

            TileEntityChest chestEntity = (TileEntityChest) world.func_175625_s(chest);
            NBTTagCompound lossless = new NBTTagCompound();
            lossless.func_74773_a("NativePreimage", new byte[] { 3, 1, 4, 1, 5 });
            chestEntity.func_70301_a(0).func_77982_d(lossless);
            // Marks the chest as changed after its stack was tagged.
            chestEntity.func_70296_d();
        }

        /**
         * Builds an attach plan for the module. Signals are persisted first so the plan sees
         * current head states, and then the attachment scan starts at the module head. The Hover
         * pass expects an IllegalArgumentException from this call before the module has its own
         * lift.
         */
        public VehicleCouplingPlan attachPlan() throws Exception {
            craft.signals.persist();
            VehicleCouplingPlan.Alignment alignment =
                    new VehicleCouplingPlan.Alignment(craft, craft.structure);
            // World positions of every vehicle cell are excluded, so the scan stops at the
            // boundary and does not pull the vehicle itself into the module section.
            Set<BlockPos> exclude = new HashSet<>();
            for (VehicleStructure.Cell cell : craft.structure.cells) exclude.add(alignment.worldCell(craft.structure, cell.pos));
            VehicleScan scan = VehicleScan.attachment(world, moduleHead, exclude);
            while (!scan.step(1024));
            require(scan.result != null, "whole module scan " + scan.error);
            return VehicleCouplingPlan.attach(craft, actor, head, scan);
        }

        /**
         * Builds a detach plan by modelling the vehicle as if the head had released. The head is
         * deactivated, and each coupler cell's LOCKED property is set from its tile's current
         * request. The component still reachable from the controller in that proposed structure is
         * taken as the part that stays.
         */
        public VehicleCouplingPlan detachPlan() throws Exception {
            head().configure(ChannelList.EMPTY, false);
            craft.signals.persist();
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            for (VehicleStructure.Cell cell : craft.structure.cells) {
                IBlockState state = cell.state;
                if (state.func_177230_c() instanceof BlockCoupler) {
                    TileCoupler tile = (TileCoupler) craft.view.func_175625_s(cell.pos);
                    state = state.func_177226_a(BlockCoupler.LOCKED, tile.requested());
                }
                cells.add(new VehicleStructure.Cell(cell.pos, state, cell.tileData()));
            }
            VehicleStructure proposed = new VehicleStructure(cells, craft.structure.seat,
                    craft.structure.facing, craft.structure.gearCount);
            // The scan runs inside a VehicleWorld view of the proposed structure, not the real
            // world, so it measures connectivity after release without changing anything.
            VehicleWorld view = new VehicleWorld(world, proposed, VehicleArmCouplerNativeRelease.scope(craft));
            // No exclusions are needed because the view holds only vehicle cells.
            VehicleScan scan = VehicleScan.attachment(view, craft.structure.controller().pos, Collections.emptySet());
            while (!scan.step(1024));
            require(scan.result != null, "retained component scan " + scan.error);
            return VehicleCouplingPlan.detach(craft, actor, head, proposed, scan);
        }

        /**
         * Submits a plan and drains the transfer queue. Success needs no action, while errors
         * reported through the failure callback are collected and the first one is rethrown. The
         * final check requires the vehicle to have left the busy state.
         */
        public void submit(VehicleCouplingPlan plan) throws Exception {
            List<Exception> failures = new ArrayList<>();
            VehicleCouplingTransfer.submit(actor, plan, () -> {}, failures::add);
            VehicleCouplingTransfer.drainForChecks(world);
            if (!failures.isEmpty()) throw failures.get(0);
            require(!VehicleCouplingTransfer.busy(craft), "queued change passed its verified checkpoint");
        }

        /**
         * Tears the fixture down only when no transfer is pending in the world; otherwise it
         * returns and leaves the entity, its ownership and the blocks in place.
         */
        @Override public void close() {
            if (VehicleCouplingTransfer.pendingCount(world) != 0) return;
            // The signal store is closed before the entity is marked dead and removed from the
            // world.
            craft.signals.close();
            craft.func_70106_y();
            world.func_72973_f(craft);
            try {
                // Writing transferEpoch + 1 with false releases ownership. Any IOException becomes
                // an IllegalStateException because close declares no checked exception.
                VehicleOwnership.update(world, craft.func_110124_au(), craft.transferEpoch + 1L, false);
            } catch (IOException cleanup) {
                throw new IllegalStateException("Fixture vehicle ownership cleanup failed", cleanup);
            }
            // Clears the whole build box last, including any section that was detached into the
            // world.
            clear(world, base);
        }
    }

    /**
     * Runs the Taxi pass (hover false) and the Hover pass (hover true), each with its own Fixture,
     * then the orientation matrix. Each pass attaches the module automatically, checks identity
     * and cargo, re-latches after unlocking, refuses release at heading 30 and with an
     * obstruction, and finally detaches at heading 0. The actor's position is saved first and
     * restored in finally, even after a failed check.
     */
    public static void run(WorldServer world, EntityPlayerMP actor) throws Exception {
        checks = 0;
        // One fixed base position is shared by both passes and by the matrix, and each Fixture
        // clears around it first.
        BlockPos base = new BlockPos(860, 150, 300);
        double actorX = actor.field_70165_t, actorY = actor.field_70163_u, actorZ = actor.field_70161_v;
        try {
            for (boolean hover : new boolean[] { false, true }) {
                try (Fixture f = new Fixture(world, actor, base)) {
                    // In the Taxi pass the left side is true, so setHover is never called. In the
                    // Hover pass setHover must succeed with the fixture's three lift blocks.
                    require(!hover || f.craft.setHover(true), "Hover fixture has three lift blocks");
                    // The module adds two cells, its coupler and the chest, unless the Hover
                    // branch adds more.
                    int addedCells = 2;
                    if (hover) {
                        // Hover first proves refusal. With no lift under the module, building an
                        // attach plan must throw an IllegalArgumentException whose message
                        // mentions each connected coupler section; any other outcome fails the
                        // check.
                        boolean refusedUnsupportedAttach = false;
                        try {
                            f.attachPlan();
                        } catch (IllegalArgumentException expected) {
                            refusedUnsupportedAttach = expected.getMessage()
                                    .contains("each connected coupler section");
                        }
                        require(refusedUnsupportedAttach,
                                "Hover refuses attaching an unsupported section before moving cargo");
                        // The module then gets its own lift. For layers 0..3 a block goes above
                        // the position offset from the chest by that layer, and layers 1..3 also
                        // get a downward-facing repulsor array at that position. That is 4 plus 3
                        // blocks, so with the coupler and the chest addedCells becomes 2 + 4 + 3 =
                        // 9.
                        Block lift = Block.func_149684_b("evmevel:repulsor_array");
                        for (int layer = 0; layer <= 3; layer++) {
                            world.func_180501_a(f.chest.func_177970_e(layer).func_177984_a(),
                                    Blocks.field_150339_S.func_176223_P(), 2);
                            if (layer > 0) world.func_180501_a(f.chest.func_177970_e(layer),
                                    lift.func_176223_P().func_177226_a(BlockPropulsionLight.FACING,
                                            EnumFacing.DOWN), 2);
                        }
                        addedCells = 9;
                    }
                    // Taxi gives the vehicle a physical input. The head is first deactivated and
                    // persisted. Then a block at local (2,2,0) and a lever beside it at (3,2,0),
                    // oriented east and switched on, are installed as a structure edit.
                    if (!hover) {
                        f.head().configure(ChannelList.EMPTY, false);
                        f.craft.signals.persist();
                        List<VehicleStructure.Cell> cells =
                                new ArrayList<>(f.craft.structure.cells);
                        cells.add(new VehicleStructure.Cell(new BlockPos(2, 2, 0),
                                Blocks.field_150339_S.func_176223_P(), null));
                        cells.add(new VehicleStructure.Cell(new BlockPos(3, 2, 0),
                                Blocks.field_150442_at.func_176223_P()
                                        .func_177226_a(BlockLever.field_176360_a, BlockLever.EnumOrientation.EAST)
                                        .func_177226_a(BlockLever.field_176359_b, true), null));
                        VehicleStructureEdits.install(f.craft, cells,
                                "Local physical coupler input fixture");
                        // Because the lever has not been sampled yet, the head must still report
                        // no request right after the install.
                        require(!f.head().requested(),
                                "unsampled carried physical input starts inactive");
                    }
                    // Authorization checks run only in Taxi, on the fixture that carries the
                    // lever.
                    if (!hover) authorizationProof(f);
                    UUID identity = f.craft.func_110124_au();
                    // Cell count after all vehicle edits and before the attach; both the attach
                    // and the detach checks compare against it.
                    int before = f.craft.structure.cells.size();

                    // Keeps the world chest's tile object so it can be checked after the chest
                    // moves into the vehicle.
                    TileEntityChest original = (TileEntityChest) world.func_175625_s(f.chest);
                    // Serialize the world chest once before the transfer runs.
                    original.func_189515_b(new NBTTagCompound());
                    // Coupling and transfer ticks both run until the chest's world position
                    // becomes empty, capped at 100 ticks. The drain afterwards finishes any work
                    // still queued.
                    for (int tick = 0; tick < 100 && !world.func_175623_d(f.chest); tick++) {
                        VehicleCouplings.tick(world);
                        VehicleCouplingTransfer.tick(world);
                    }
                    VehicleCouplingTransfer.drainForChecks(world);
                    require(world.func_175623_d(f.chest)
                                    && f.craft.structure.cells.size() == before + addedCells,
                            "activated opposing heads automatically scan and add world section hover="
                                    + hover + " actual=" + f.craft.structure.cells.size()
                                    + " expected=" + (before + addedCells) + " status=" + f.head().status());
                    require(f.craft.func_110124_au().equals(identity) && !f.craft.field_70128_L,
                            "attachment preserves existing vehicle UUID");
                    // The old world tile must now hold nothing, so a reference kept from before
                    // the transfer cannot reach the moved items.
                    require(original.func_191420_l(), "removed world chest stale inventory reference is inert");
                    // The moved chest is looked up in the vehicle view at its offset from base.
                    BlockPos local = f.chest.func_177973_b(base);
                    TileEntityChest stored = (TileEntityChest) f.craft.view.func_175625_s(local);
                    require(stored != null && stored.func_70301_a(0).func_190916_E() == 7
                            && stored.func_70005_c_().equals("Coupled cargo"), "attached chest preserves exact inventory and name");
                    // Generation chosen at attach; the release checks later require a different
                    // one.
                    UUID chosenGeneration = f.craft.couplerAssociationGeneration();
                    // Native association checks run only when VehicleArmCouplers.runtime() is
                    // true; otherwise only the structural checks apply.
                    if (VehicleArmCouplers.runtime()) {
                        require(chosenGeneration != null && f.craft.couplerScopeReady(),
                                "actual attach installs external chosen generation");
                        // Each observed head must have an association scoped to its own head, the
                        // vehicle UUID and the chosen generation, and it must be in state 2.
                        for (VehicleArmCouplers.Head head :
                                VehicleArmCouplers.observe(f.craft).heads)
                            require(head.association != null && head.association.scope(head.association.head,
                                            identity, chosenGeneration)
                                            && head.association.state == 2,
                                    "both native attached heads have complete chosen receipt");
                    }

                    // Copies every cell with couplers forced unlocked and installs the result
                    // through updateCanopies, so the heads have to latch again on their own.
                    List<VehicleStructure.Cell> unlocked = new ArrayList<>();
                    for (VehicleStructure.Cell cell : f.craft.structure.cells) {
                        unlocked.add(cell.state.func_177230_c() instanceof BlockCoupler
                                ? new VehicleStructure.Cell(cell.pos,
                                        cell.state.func_177226_a(BlockCoupler.LOCKED, false), cell.tileData())
                                : cell);
                    }
                    f.craft.updateCanopies(new VehicleStructure(unlocked, f.craft.structure.seat,
                            f.craft.structure.facing, f.craft.structure.gearCount), true);
                    // Iterates a copy of the tile values so that changes sample makes to the map
                    // cannot disturb the loop. Every coupler tile must report connected right
                    // after sampling.
                    for (TileEntity tile : new ArrayList<>(f.craft.view.tiles.values()))
                        if (tile instanceof TileCoupler) {
                            ((TileCoupler) tile).sample();
                            require(((TileCoupler) tile).connected(),
                                    "active same-entity heads re-latch immediately");
                        }

                    // Turn the vehicle to a heading at which releasing the section is unsafe.
                    f.craft.field_70177_z = 30;
                    // In Taxi the lever is switched off through another structure update and the
                    // couplings are woken, so the head's physical input goes inactive.
                    if (!hover) {
                        List<VehicleStructure.Cell> controls = new ArrayList<>();
                        for (VehicleStructure.Cell cell : f.craft.structure.cells)
                            controls.add(cell.state.func_177230_c() == Blocks.field_150442_at
                                    ? new VehicleStructure.Cell(cell.pos, cell.state.func_177226_a(
                                            BlockLever.field_176359_b, false), cell.tileData())
                                    : cell);
                        f.craft.updateCanopies(new VehicleStructure(controls, f.craft.structure.seat,
                                f.craft.structure.facing, f.craft.structure.gearCount), true);
                        VehicleCouplings.wake(f.craft);
                    }
                    // The head is set active again and then released by a real click.
                    // manualRelease leaves the actor wherever the selecting ray worked, so the
                    // actor is moved back afterwards.
                    f.head().configure(ChannelList.EMPTY, true);
                    manualRelease(f, hover);
                    actor.func_70634_a(base.func_177958_n() + 1, base.func_177956_o() + 5, base.func_177952_p() + 5);
                    // At heading 30 the release must not happen: after 100 ticks the cell count,
                    // the empty chest spot, the connection and the cleared request are all
                    // unchanged.
                    for (int tick = 0; tick < 100; tick++) VehicleCouplings.tick(world);
                    require(f.craft.structure.cells.size() == before + addedCells && world.func_175623_d(f.chest)
                                    && f.head().connected() && !f.head().requested(),
                            "unsafe heading keeps whole section physically attached after real input deactivation");

                    // Back at a safe heading, an obstruction at the target still refuses the detach.
                    f.craft.field_70177_z = 0;
                    // Fills the chest's target spot with a solid block so the detach has nowhere
                    // to put it.
                    world.func_180501_a(f.chest, Blocks.field_150343_Z.func_176223_P(), 2);
                    VehicleCouplings.wake(f.craft);
                    for (int tick = 0; tick < 100; tick++) VehicleCouplings.tick(world);
                    require(f.craft.structure.cells.size() == before + addedCells && f.head().connected()
                                    && world.func_180495_p(f.chest).func_177230_c() == Blocks.field_150343_Z,
                            "obstruction refuses detach without changing either owner");

                    // Removing the obstruction frees the spot. The ticks then run until the chest
                    // position is filled again, capped at 100.
                    world.func_175698_g(f.chest);
                    VehicleCouplings.wake(f.craft);
                    for (int tick = 0; tick < 100 && world.func_175623_d(f.chest); tick++) {
                        VehicleCouplings.tick(world);
                        VehicleCouplingTransfer.tick(world);
                    }
                    VehicleCouplingTransfer.drainForChecks(world);
                    // After the detach the count is back to before, so only the module cells left,
                    // and the entity keeps its UUID.
                    require(f.craft.structure.cells.size() == before && f.craft.func_110124_au().equals(identity),
                            "safe release removes only module from same entity hover=" + hover
                                    + " actual=" + f.craft.structure.cells.size() + " expected=" + before
                                    + " status=" + f.head().status());
                    // The chest placed back in the world must carry the same 7 items and the same
                    // name, showing that the cargo came back once.
                    TileEntityChest created = (TileEntityChest) world.func_175625_s(f.chest);
                    require(created != null && created.func_70301_a(0).func_190916_E() == 7
                            && created.func_70005_c_().equals("Coupled cargo"),
                            "safe detach materializes exact original cargo once");
                    if (VehicleArmCouplers.runtime()) {
                        // Release must install a new generation, different from the attach
                        // generation, and leave the scope ready.
                        UUID releasedGeneration = f.craft.couplerAssociationGeneration();
                        require(releasedGeneration != null && !releasedGeneration.equals(chosenGeneration)
                                        && f.craft.couplerScopeReady(),
                                "native release renews retained ownership scope");
                        // Every retained head must be released, with an association that permits
                        // it to be unpaired for this vehicle and the new generation.
                        VehicleArmCouplers.Snapshot decoded = VehicleArmCouplers.observe(f.craft);
                        for (VehicleArmCouplers.Head head : decoded.heads)
                            require(head.released && head.association != null
                                            && head.association.permitsUnpaired(head.association.head,
                                                    identity, releasedGeneration),
                                    "retained native released head has exact chosen owner/generation");

                        // The head written back into the world must carry the same unpaired proof.
                        TileCoupler published = (TileCoupler) world.func_175625_s(f.moduleHead);
                        require(published != null && published.releasedArmHead()
                                        && published.association() != null
                                        && published.association().permitsUnpaired(
                                                published.association().head, identity, releasedGeneration),
                                "published native detached head retains durable unpaired proof");
                        // Parking discovery must find no pair among the released owner's heads, so
                        // the old pair cannot latch again.
                        require(VehicleArmCouplerPairs.discoverForParking(decoded).pairs.isEmpty(),
                                "native released owner cannot relatch the old pair");
                    }
                }
            }
            // Runs once after both passes, using fresh fixtures at the same base.
            alignmentMatrix(world, actor, base);
        } finally {
            // Restores the actor's saved position whether the run passed or threw.
            actor.func_70634_a(actorX, actorY, actorZ);
        }
        System.out.println("[evmevel][reprolab] dynamic-vehicle-coupling PASS checks=" + checks
                + " actual world-section autoscan attach same UUID/inventory stale-reference inertness unsafe heading/obstruction keepattached safe world detach");
    }

    /**
     * Finds a side from which a real look ray hits the vehicle's head, then sends the interaction
     * packet for that head as the actor and checks that the click released it. Throws through
     * require when no side selects the head or when the click did not change the state.
     */
    private static void manualRelease(Fixture f, boolean hover) {
        // Head centre in local coordinates, converted to a world position with the vehicle's
        // current pose and heading.
        Vec3d local = new Vec3d(f.head).func_72441_c(0.5, 0.5, 0.5);
        Vec3d world = f.craft.toWorld(local);
        boolean selected = false;
        // For each side in the array, the actor stands two blocks out from the head centre along
        // that side's x and z offsets. Its eye height is subtracted from y so the eyes are level
        // with the centre.
        for (EnumFacing side : EnumFacing.field_176754_o) {
            double x = world.field_72450_a + side.func_82601_c() * 2.0;
            double y = world.field_72448_b - f.actor.func_70047_e();
            double z = world.field_72449_c + side.func_82599_e() * 2.0;
            f.actor.func_70634_a(x, y, z);
            // The yaw reduces to atan2(dx, -dz) in degrees. For a side with dx 1 and dz 0 that
            // gives 90, turning the actor back toward the head. A pitch of 0 keeps the look level.
            f.actor.field_70177_z = (float) Math.toDegrees(Math.atan2(-side.func_82601_c() * -1,
                    side.func_82599_e() * -1));
            f.actor.field_70125_A = 0.0F;
            VehicleInteraction.Target target = VehicleInteraction.pointed(f.actor);
            // The first side whose pointed target is this vehicle and whose hit cell is the head
            // is accepted.
            if (target != null && target.craft == f.craft && target.hit.cell.pos.equals(f.head)) {
                selected = true;
                break;
            }
        }
        require(selected, "real ray selects carried coupler hover=" + hover);
        f.actor.func_70095_a(false);
        // Puts an empty stack into the actor's inventory slot at the index held in that field, so
        // the click is not made with whatever stack was there.
        f.actor.field_71071_by.func_70299_a(f.actor.field_71071_by.field_70461_c, ItemStack.field_190927_a);
        // A random coupling actor is set first, so the later check shows that the click itself
        // made this player the current authorizer.
        f.craft.couplingActor = UUID.randomUUID();
        f.actor.field_70173_aa++;
        // The packet names the vehicle by its entity id and UUID and names the head by its local
        // position, and VehicleInteraction.receive handles it as coming from this actor.
        VehicleNetwork.Packet packet = new VehicleNetwork.Packet();
        packet.type = 8;
        packet.entity = f.craft.func_145782_y();
        packet.token = f.craft.func_110124_au();
        packet.origin = f.head;
        VehicleInteraction.receive(f.actor, packet);
        // After the click the head must no longer be requested, and the vehicle's coupling actor
        // must be this player.
        require(!f.head().requested() && f.actor.func_110124_au().equals(f.craft.couplingActor()),
                "actual click releases and authorizes the current player in "
                        + (hover ? "Hover" : "Taxi"));
        System.out.println("[evmevel][reprolab] coupler-click PASS mode="
                + (hover ? "Hover" : "Taxi")
                + " actual selection/interaction packet current actor receipt safe heading refusal");
    }

    /**
     * Proves that coupling authority comes from the entity's own receipt and not from a UUID
     * copied into tile data. A victim UUID is written into the head's saved data, entity save/load
     * is checked, a cleared receipt must be refused, and boarding as driver must replace an older
     * receipt. The actor's position and the vehicle's taxi mode are restored at the end.
     */
    private static void authorizationProof(Fixture f) {
        UUID victim = UUID.randomUUID();
        TileCoupler tile = f.head();
        // Round-trips the tile's data with CouplerActor replaced by the victim and marks it
        // changed. Signals are then persisted so the entity's stored data holds the victim too.
        NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
        data.func_186854_a("CouplerActor", victim);
        tile.func_145839_a(data);
        tile.func_70296_d();
        f.craft.signals.persist();
        require(tile.operator().equals(victim), "copied portable tile retains its creator data exactly");
        // Even so, authorizer must still return the fixture actor recorded when the fixture was
        // built.
        require(VehicleCouplings.authorizer(f.craft) == f.actor,
                "actual assembly receipt takes precedence over a copied victim tile UUID");

        // The separate entity receipt also survives ordinary entity save/load.
        NBTTagCompound saved = f.craft.func_189511_e(new NBTTagCompound());
        // A second entity loaded from the saved data must name the actor as coupling actor, while
        // its head cell still stores the victim in tile data. Its signal store is closed because
        // this copy is not spawned here.
        EntityGroundVehicle loaded = new EntityGroundVehicle(f.world);
        loaded.func_70020_e(saved);
        require(f.actor.func_110124_au().equals(loaded.couplingActor()),
                "entity authorizer survives entity save separately from block snapshots");
        require(loaded.structure.at(f.head).tileData().func_186857_a("CouplerActor").equals(victim),
                "entity save keeps portable historical data distinct from authorization");
        loaded.signals.close();

        // With the receipt cleared, authorizer must throw IllegalArgumentException and not fall
        // back to the tile's UUID.
        f.craft.couplingActor = null;
        boolean denied = false;
        try {
            VehicleCouplings.authorizer(f.craft);
        } catch (IllegalArgumentException expected) {
            denied = true;
        }
        require(denied, "legacy or copied tiles cannot manufacture an entity authorization receipt");
        // Going through the authorized dialog path grants a new receipt for the actor.
        f.craft.authorizeCouplingGui(f.actor, f.head());
        require(VehicleCouplings.authorizer(f.craft) == f.actor,
                "actual authorized carried dialog grants a fresh entity receipt");

        double actorX = f.actor.field_70165_t, actorY = f.actor.field_70163_u, actorZ = f.actor.field_70161_v;
        // Taxi mode is switched off for the boarding test when it was on, and switched back on
        // afterwards.
        boolean wasTaxi = VehicleTaxiMode.enabled(f.craft.structure);
        if (wasTaxi) VehicleTaxiMode.apply(f.craft, false);
        // The victim is planted as the receipt holder and the actor is seated as driver. Mounting
        // must succeed and must make the actor the coupling actor at once.
        f.craft.couplingActor = victim;
        f.craft.assignSeat(f.actor, f.craft.structure.seat);
        require(f.actor.func_184205_a(f.craft, true),
                "actual driver boards a vehicle with another assembler's receipt");
        require(f.actor.func_110124_au().equals(f.craft.couplingActor()),
                "actual controlling driver replaces historical assembler authority immediately");
        // After the actor dismounts, the receipt stays with the actor and authorizer still returns
        // it.
        f.actor.func_184210_p();
        require(f.actor.func_110124_au().equals(f.craft.couplingActor())
                        && VehicleCouplings.authorizer(f.craft) == f.actor,
                "last actual driver remains authorizer after leaving; victim privileges do not return");
        if (wasTaxi) VehicleTaxiMode.apply(f.craft, true);
        f.actor.func_70634_a(actorX, actorY, actorZ);
    }

    /**
     * Runs one attach per mount face, each on a fresh fixture. The vehicle's head is moved and
     * turned to the face, and a source coupler and chest are placed in the world in front of it.
     * The attach must keep every old cell's world position, the cargo's world position and its 9
     * items. Slab matching rules are checked last, and the number of transfers is printed.
     */
    private static void alignmentMatrix(WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        // values() gives the six faces in the order DOWN, UP, NORTH, SOUTH, WEST, EAST, and three
        // extra EAST entries make nine runs.
        List<EnumFacing> faces = new ArrayList<>(Arrays.asList(EnumFacing.values()));
        for (int duplicate = 0; duplicate < 3; duplicate++) faces.add(EnumFacing.EAST);
        int attached = 0;
        for (EnumFacing mountFace : faces) {
            try (Fixture f = new Fixture(world, actor, base)) {
            // The fixture's own module head and chest are removed from the world, because this
            // matrix places its own source section.
            world.func_175713_t(f.chest); world.func_175698_g(f.chest);
            world.func_175713_t(f.moduleHead); world.func_175698_g(f.moduleHead);
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            VehicleStructure.Cell old = f.craft.structure.at(f.head);
            // Every cell except the head is kept. The switch then picks the new head position, and
            // for DOWN and SOUTH it also adds one block next to the moved head.
            for (VehicleStructure.Cell cell : f.craft.structure.cells) if (!cell.pos.equals(f.head)) cells.add(cell);
            BlockPos movedHead;
            switch (mountFace) {
                case DOWN:
                    movedHead = new BlockPos(1, 0, -1);
                    cells.add(new VehicleStructure.Cell(new BlockPos(1, 1, -1), Blocks.field_150339_S.func_176223_P(), null));
                    break;
                case NORTH:
                    movedHead = new BlockPos(1, 1, -1);
                    break;
                case SOUTH:
                    movedHead = new BlockPos(2, 2, 1);
                    cells.add(new VehicleStructure.Cell(new BlockPos(2, 2, 0), Blocks.field_150339_S.func_176223_P(), null));
                    break;
                case WEST:
                    movedHead = new BlockPos(-1, 1, 0);
                    break;
                case UP:
                    movedHead = new BlockPos(2, 2, 0);
                    break;
                // EAST, including the three extra EAST runs, keeps the head where it is.
                default:
                    movedHead = f.head;
                    break;
            }
            // The tile data is translated by the head's move so any positions stored in it follow
            // the cell.
            NBTTagCompound movedData = VehicleTileData.translated(old.tileData(), movedHead.func_177973_b(f.head));
            cells.add(new VehicleStructure.Cell(movedHead, old.state.func_177226_a(BlockCoupler.FACING, mountFace), movedData));
            BlockPos previousSeat = f.craft.structure.seat;
            VehicleStructureEdits.install(f.craft, cells, "Coupler orientation fixture");
            // Installing may rebase local coordinates; follow the seat's shift.
            movedHead = movedHead.func_177971_a(f.craft.structure.seat.func_177973_b(previousSeat));
            // Also vary the vehicle heading.
            if (attached >= 6) f.craft.field_70177_z = (attached - 5) * 90;
            // Alignment supplies the world transform: the turns for the heading, the placed
            // structure and its origin.
            VehicleCouplingPlan.Alignment transform = new VehicleCouplingPlan.Alignment(f.craft, f.craft.structure);
            // The local head is rotated by the number of turns within the structure bounds to find
            // its cell in the placed structure. That cell's FACING then gives the world face.
            BlockPos movedCell = VehicleRotation.cell(movedHead, (int) f.craft.structure.bounds.field_72336_d,
                    (int) f.craft.structure.bounds.field_72334_f, transform.turns);
            EnumFacing movedFace = transform.placed.at(movedCell).state.func_177229_b(BlockCoupler.FACING);
            // The source coupler goes one block out from the head along that face, facing back the
            // opposite way, and the chest goes one block further.
            BlockPos source = transform.origin.func_177971_a(movedCell).func_177972_a(movedFace);
            BlockPos attachedChest = source.func_177972_a(movedFace);
            Block coupler = Block.func_149684_b("evmevel:square_coupler");
            world.func_180501_a(source, coupler.func_176223_P().func_177226_a(BlockCoupler.FACING, movedFace.func_176734_d()), 2);
            TileCoupler sourceTile = (TileCoupler) world.func_175625_s(source);
            sourceTile.authorize(actor);
            sourceTile.configure(ChannelList.EMPTY, true);
            world.func_180501_a(attachedChest, Blocks.field_150486_ae.func_176223_P(), 2);
            ((TileEntityChest) world.func_175625_s(attachedChest)).func_70299_a(0, new ItemStack(Items.field_151166_bC, 9));
            // Vehicle cells are excluded so the scan from the source covers only the source
            // coupler and its chest.
            Set<BlockPos> exclude = new HashSet<>();
            for (VehicleStructure.Cell cell : f.craft.structure.cells) exclude.add(transform.worldCell(f.craft.structure, cell.pos));
            VehicleScan scan = VehicleScan.attachment(world, source, exclude);
            while (!scan.step(1024));
            require(scan.result != null, "oriented source scan " + mountFace + "/" + transform.turns + ": " + scan.error);
            VehicleCouplingPlan plan = VehicleCouplingPlan.attach(f.craft, actor, movedHead, scan);
            // The pose the entity will take after the plan, keeping the current heading.
            VehiclePose nextPose = new VehiclePose(plan.x, plan.y, plan.z, f.craft.field_70177_z);
            // Installing can rebase local coordinates. shift is how far the seat moved between the
            // plan's before and after, and it is applied to the old cell positions.
            BlockPos shift = plan.after.seat.func_177973_b(plan.before.seat);
            // Every old cell centre, shifted and placed through the new pose, must land within a
            // squared distance of 1e-12 of where it was before, so the merge does not move the
            // existing vehicle.
            for (VehicleStructure.Cell cell : plan.before.cells) {
                Vec3d localCenter = new Vec3d(cell.pos).func_72441_c(0.5, 0.5, 0.5);
                Vec3d before = f.craft.toWorld(localCenter);
                Vec3d after = nextPose.world(localCenter.func_72441_c(shift.func_177958_n(), shift.func_177956_o(),
                        shift.func_177952_p()), plan.after.bounds.field_72336_d / 2.0,
                        plan.after.bounds.field_72334_f / 2.0);
                require(before.func_72436_e(after) < 1.0e-12, "rebase retains original cell worldpose");
            }
            // Runs the actual transfer. Afterwards every chest cell in the vehicle must hold 9 of
            // the placed item and sit at the world centre of the spot where the chest stood,
            // within a squared distance of 1e-10.
            f.submit(plan);
            boolean merged = false;
            for (VehicleStructure.Cell cell : f.craft.structure.cells)
                if (cell.state.func_177230_c() == Blocks.field_150486_ae) {
                    TileEntityChest chestTile = (TileEntityChest) f.craft.view.func_175625_s(cell.pos);
                    require(chestTile.func_70301_a(0).func_77973_b() == Items.field_151166_bC
                            && chestTile.func_70301_a(0).func_190916_E() == 9, "oriented merge preserves inventory");
                    Vec3d after = new Vec3d(cell.pos).func_72441_c(0.5, 0.5, 0.5);
                    Vec3d original = f.craft.toWorld(after);
                    require(original.func_72436_e(new Vec3d(attachedChest).func_72441_c(0.5, 0.5, 0.5)) < 1.0e-10,
                            "oriented merge preserves exact cargo worldplacement");
                    merged = true;
                }
            // A chest cell must have been found and the world spot must be empty, so the cargo has
            // exactly one owner.
            require(merged && world.func_175623_d(attachedChest), "actual oriented merge has one cargo owner " + mountFace + transform.turns);
            // Reached only after all checks pass, so attached equals the number of completed runs.
            attached++;
            }
        }
        // Coupler matching: two bottom slab halves facing east and west mate, while a bottom half
        // against a top half, or a full coupler against a slab, are refused.
        Block full = Block.func_149684_b("evmevel:square_coupler");
        Block slab = Block.func_149684_b("evmevel:vehicle_coupler_slab");
        IBlockState bottom = slab.func_176223_P().func_177226_a(BlockCoupler.FACING, EnumFacing.EAST);
        IBlockState top = bottom.func_177226_a(BlockCouplerSlab.HALF, BlockSlab.EnumBlockHalf.TOP);
        require(VehicleCouplings.matching(bottom, bottom.func_177226_a(BlockCoupler.FACING, EnumFacing.WEST)),
                "matching slab halves mate");
        require(!VehicleCouplings.matching(bottom, top.func_177226_a(BlockCoupler.FACING, EnumFacing.WEST))
                        && !VehicleCouplings.matching(full.func_176223_P().func_177226_a(BlockCoupler.FACING,
                                EnumFacing.WEST), bottom),
                "slab height and full/slab mismatch refused");
        System.out.println("[evmevel][reprolab] coupling-orientation-matrix PASS actual transfers=" + attached
                + " six full mount faces four vehicle headings exact original/cargo worldpose and inventory; slab matching heights");
    }

    /**
     * Clears every position in the box from base + (-3,-2,-3) to base + (12,7,5). That is 16 by 10
     * by 9, or 1440 positions, covering the vehicle and the module at x offsets 4 and 5.
     */
    private static void clear(WorldServer world, BlockPos base) {
        for (BlockPos value : BlockPos.func_177980_a(base.func_177982_a(-3, -2, -3), base.func_177982_a(12, 7, 5))) {
            BlockPos pos = value.func_185334_h();
            world.func_175713_t(pos);
            world.func_175698_g(pos);
        }
    }

    /**
     * Holds only static entry points, so no instances are made.
     */
    private VehicleCouplingRuntimeChecks() {}
}

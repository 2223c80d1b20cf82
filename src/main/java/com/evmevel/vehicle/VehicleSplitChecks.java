/*
 * Builds a coupled multi-section vehicle in a server world and exercises splitting it into two
 * vehicle entities through the asynchronous coupling transfer. Each check creates a Fixture, which
 * places the blocks, lifts them into one vehicle entity and records which entities already
 * existed. It then computes a split plan, submits it or clicks the release head, and calls verify
 * to confirm that one or two owners remain. verify also checks that every cell, chest and stacked
 * item survives exactly once. The static VehicleCouplingTransfer.fault hook injects a failure at a
 * named transfer boundary; close() and run's finally block reset it so it cannot leak into later
 * checks. crash() splits the same scenario across processes: a setup run parks at an ownership
 * barrier, and later "verify-" runs read the saved record back.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.copier.CopyWorld;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneFixtureTransmitters;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Static checks only; the private constructor at the end prevents instances, and the static fields
 * carry state between separate calls from an outside driver.
 */
public final class VehicleSplitChecks {
    /**
     * The fixture that beginLive creates and that liveOutputs, liveStatus and endLive read; it
     * stays null until beginLive is called and again after endLive.
     */
    private static Fixture live;
    /**
     * Deadline in System.nanoTime units for the cold "verify-" recovery. It is set by the first
     * verify call that finds it zero and is never reset, so repeated polling calls share one 30
     * second budget.
     */
    private static long recoveryDeadline;

    /**
     * Every failed expectation in this class ends up here, so each check stops at its first broken
     * condition and the message carries the reason.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("Vehicle split: " + why);
    }

    /**
     * Owns one built vehicle and the block box around it. Use it with try-with-resources so
     * close() removes spawned vehicles and clears the box before the next fixture reuses the same
     * base position.
     */
    static final class Fixture implements AutoCloseable {
        final WorldServer world;
        final EntityPlayerMP actor;
        final BlockPos base;
        final BlockPos head;
        final EntityGroundVehicle craft;
        final UUID id;
        final int segments;
        final int splitOffset;
        /**
         * UUIDs of entities that existed before construction. outputs() excludes them, so it
         * reports the fixture's own craft and any vehicles spawned from it.
         */
        final Set<UUID> original = new HashSet<UUID>();

        /**
         * Default fixture with two sections joined by a single coupler pair.
         */
        Fixture(WorldServer world, EntityPlayerMP actor, BlockPos base, boolean hover) throws Exception {
            this(world, actor, base, hover, 2);
        }

        /**
         * Builds segments sections spaced five blocks apart along z, joins neighbours with locked
         * coupler pairs, then scans and converts the whole build into one spawned vehicle entity.
         * segments is expected to be 2 or 4, since splitOffset and the later checks assume those
         * layouts.
         */
        Fixture(WorldServer world, EntityPlayerMP actor, BlockPos base, boolean hover, int segments) throws Exception {
            this.segments = segments;
            // Distance in z from the first seat to the seat that starts the detached scan. With 2
            // sections it is 5, the second section; with 4 sections it is 10, so the split falls
            // between sections 1 and 2 and leaves two sections on each side.
            this.splitOffset = segments == 4 ? 10 : 5;
            this.world = world;
            this.actor = actor;
            this.base = base;
            // Snapshot taken before anything is spawned, so only entities created by this fixture
            // count as outputs.
            for (Entity e : world.field_72996_f) original.add(e.func_110124_au());
            // Box from (-3,-2,-3) to (8,6,segments*5+3) relative to base covers every placed block
            // with a margin. For 2 sections it ends at z=13; close() walks the same box.
            for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-3, -2, -3),
                    base.func_177982_a(8, 6, segments * 5 + 3))) {
                world.func_175698_g(p);
            }
            // Visits the 3x3 block of chunk coordinates centred on base's chunk (x>>4, z>>4), so
            // neighbouring chunks are touched before the build is placed.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                world.func_72964_e((base.func_177958_n() >> 4) + x, (base.func_177952_p() >> 4) + z);
            }
            // Picks the first registered block that is a telescopic landing gear but not the
            // non-wheeled subtype; the build needs wheeled gear.
            Block gear = null;
            for (Block b : Block.field_149771_c) {
                if (b instanceof BlockTelescopicLandingGear && !(b instanceof BlockNonWheeledLandingGear)) {
                    gear = b;
                    break;
                }
            }
            // Fails early if no such block is registered, so the casts below never meet a null
            // gear.
            require(gear != null, "native wheel support");
            Block lift = Block.func_149684_b("evmevel:repulsor_array");
            Block engine = Block.func_149684_b("evmevel:impulse_engine");
            // Each section occupies z..z+2 inside its five-block slot. Rows z+3 and z+4 are left
            // free for the coupler pair that links it to the next section.
            for (int segment = 0; segment < segments; segment++) {
                int z = segment * 5;
                for (int x = 0; x < 3; x++) {
                    for (int row = 0; row < 3; row++) {
                        // Fills a 3x3 floor at y=1; the later placements overwrite parts of it.
                        world.func_180501_a(base.func_177982_a(x, 1, z + row), Blocks.field_150339_S.func_176223_P(), 2);
                    }
                }
                // Gear sits under the middle row at y=0. The lift array replaces the last floor
                // row z+2, facing down; each section therefore carries its own gear and lift,
                // which lets each half stand alone after a split.
                for (int x = 0; x < 3; x++) {
                    BlockPos at = base.func_177982_a(x, 0, z + 1);
                    world.func_180501_a(at, gear.func_176223_P(), 2);
                    ((TileEntityLandingGear)world.func_175625_s(at)).configure(0, 0, 0, 0);
                    world.func_180501_a(
                            base.func_177982_a(x, 1, z + 2),
                            lift.func_176223_P().func_177226_a(BlockPropulsionLight.FACING, EnumFacing.DOWN),
                            2);
                }
                // One engine per section, placed at floor corner (2,1,z) and facing down.
                world.func_180501_a(
                        base.func_177982_a(2, 1, z),
                        engine.func_176223_P().func_177226_a(BlockPropulsionLight.FACING, EnumFacing.DOWN),
                        2);
                // Controller at (0,2,z) and seat at (1,2,z). Every section gets both, so a
                // detached half still has a controller and seat of its own.
                world.func_180501_a(base.func_177982_a(0, 2, z), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
                BlockPos seat = base.func_177982_a(1, 2, z);
                world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
                // The placement callback runs for the seat with the actor as placer, as a player
                // placement would.
                ModBlocks.PILOT_SEAT.func_180633_a(
                        world, seat, world.func_180495_p(seat), actor, new ItemStack(ModBlocks.PILOT_SEAT));
                BlockPos chest = base.func_177982_a(2, 2, z + 1);
                world.func_180501_a(chest, Blocks.field_150486_ae.func_176223_P(), 2);
                TileEntityChest cargo = (TileEntityChest)world.func_175625_s(chest);
                // The chest is named per section, and slot 0 gets 7+segment items. Two sections
                // therefore hold 7+8=15 items, the total that crash() later expects.
                cargo.func_190575_a("Section " + segment);
                cargo.func_70299_a(0, new ItemStack(Items.field_151045_i, 7 + segment));
            }
            // This runs as a second pass after every section exists. Each section gets a power
            // lever at (0,2,z+1) on its own channel, 61011+segment, switched on; latches() relies
            // on those channel numbers.
            for (int segment = 0; segment < segments; segment++) {
                int z = segment * 5;
                BlockPos lever = base.func_177982_a(0, 2, z + 1);
                world.func_180501_a(lever.func_177968_d(), Blocks.field_150339_S.func_176223_P(), 2);
                world.func_180501_a(lever, Block.func_149684_b("evmevel:industrial_power_lever").func_176223_P(), 2);
                // Flushes deferred tile loading so the lever's tile entity can be read back and
                // cast right away.
                DeferredTileLoad.flush(world);
                TileEntityRedstoneChannel source = (TileEntityRedstoneChannel)world.func_175625_s(lever);
                RedstoneFixtureTransmitters.equip(source, ChannelList.of(61011 + segment));
                source.setLocalOn(true);
            }
            Block coupler = Block.func_149684_b("evmevel:square_coupler");
            // segments-1 joints. Edge e places couplers at z=e*5+3 (facing SOUTH) and e*5+4
            // (facing NORTH), so the two heads face each other across the gap between sections.
            for (int edge = 0; edge < segments - 1; edge++) {
                for (int i = 0; i < 2; i++) {
                    BlockPos at = base.func_177982_a(1, 1, edge * 5 + 3 + i);
                    world.func_180501_a(at, coupler.func_176223_P()
                            .func_177226_a(BlockCoupler.FACING, i == 0 ? EnumFacing.SOUTH : EnumFacing.NORTH)
                            .func_177226_a(BlockCoupler.LOCKED, true), 2);
                    // Writes the coupler tile to NBT, forces requested, not received, inverted and
                    // articulated flags, then reads it back. This produces a coupled, articulated
                    // pair without running the normal handshake.
                    TileCoupler tile = (TileCoupler)world.func_175625_s(at);
                    tile.authorize(actor);
                    NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
                    data.func_74757_a("CouplerRequested", true);
                    data.func_74757_a("CouplerReceived", false);
                    data.func_74757_a("CouplerInverted", true);
                    data.func_74757_a("CouplerArticulation", true);
                    tile.func_145839_a(data);
                }
            }

            // Starts the scan at the first seat, (1,2,0), and steps it 256 units at a time until
            // done. The locked couplers join every section, so one scan gathers the whole build.
            VehicleScan scan = new VehicleScan(world, base.func_177982_a(1, 2, 0));
            while (!scan.step(256)) {}
            require(scan.result != null, "complete native source scan: " + scan.error);
            // Attach unknown capability data that must be carried through the split untouched.
            List<VehicleStructure.Cell> opaque = new ArrayList<VehicleStructure.Cell>();
            // Cells with tile data get a ForgeCaps compound holding a payload keyed to their
            // position. Cells without tile data are copied unchanged.
            for (VehicleStructure.Cell cell : scan.result.cells) {
                NBTTagCompound n = cell.tileData();
                if (n != null) {
                    NBTTagCompound caps = new NBTTagCompound();
                    NBTTagCompound payload = new NBTTagCompound();
                    payload.func_74778_a("Payload", "opaque previous-release " + cell.pos);
                    caps.func_74782_a("fixture:opaque", payload);
                    n.func_74782_a("ForgeCaps", caps);
                }
                opaque.add(new VehicleStructure.Cell(cell.pos, cell.state, n));
            }
            // The scanned structure goes into a new entity at the scan origin. CopyWorld.clear
            // then removes the source blocks, so the vehicle alone owns them. Ownership epoch 1 is
            // recorded before spawning.
            craft = new EntityGroundVehicle(world);
            craft.install(new VehicleStructure(
                    opaque, scan.result.seat, scan.result.facing, scan.result.gearCount));
            craft.recordCouplingActor(actor);
            craft.func_70107_b(scan.origin.func_177958_n(), scan.origin.func_177956_o(), scan.origin.func_177952_p());
            CopyWorld.clear(world, scan.result, scan.origin);
            craft.transferEpoch = VehicleOwnership.update(world, craft.func_110124_au(), 1L, true);
            require(world.func_72838_d(craft), "source spawned");
            id = craft.func_110124_au();

            // The release head is the first coupler before the split seat, at z=splitOffset-2: z=3
            // for 2 sections, z=8 for 4. It is rebased against the scan origin to match the
            // vehicle-local positions used by craft.view.
            head = base.func_177982_a(1, 1, splitOffset - 2).func_177973_b(scan.origin);
            // Hover mode must be accepted here, which is possible only because every section
            // carries a lift array.
            if (hover) require(craft.setHover(true), "native per-section lift accepted");
            craft.stopForParking();
        }

        /**
         * Reads the release head's tile from the vehicle's own view, not from the world, because
         * its blocks no longer exist in the world.
         */
        TileCoupler head() {
            return (TileCoupler)craft.view.func_175625_s(head);
        }

        VehicleCouplingPlan plan() throws Exception {
            return plan(true);
        }

        /**
         * Builds the split plan the way a release would see it. Every coupler's LOCKED state is
         * replaced by its tile's requested() flag, so the unrequested head no longer links the
         * halves. Two scans then run from the first seat and from the seat splitOffset further
         * along z.
         */
        VehicleCouplingPlan plan(boolean deactivate) throws Exception {
            // Clears the head's request by configuring it with no channels. The "success" path has
            // already cleared it with a real click, so it passes false.
            if (deactivate) head().configure(ChannelList.EMPTY, false);
            // Persists signal state first so cell tile data reflects current redstone state before
            // the cells are copied.
            craft.signals.persist();
            List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
            for (VehicleStructure.Cell c : craft.structure.cells) {
                cells.add(c.state.func_177230_c() instanceof BlockCoupler ? new VehicleStructure.Cell(
                        c.pos,
                        c.state.func_177226_a(
                                BlockCoupler.LOCKED,
                                ((TileCoupler)craft.view.func_175625_s(c.pos)).requested()),
                        c.tileData()) : c);
            }
            VehicleStructure proposed = new VehicleStructure(
                    cells, craft.structure.seat, craft.structure.facing, craft.structure.gearCount);
            // The proposed structure is scanned through a VehicleWorld view scoped to the craft
            // and with the craft's hover mode. The scans therefore apply the same rules, such as
            // lift per section, as a live split would.
            VehicleWorld view = new VehicleWorld(world, proposed,
                    VehicleArmCouplerNativeRelease.scope(craft));
            view.hover = craft.hover;
            VehicleScan a = new VehicleScan(view, craft.structure.seat);
            VehicleScan b = new VehicleScan(view, craft.structure.seat.func_177982_a(0, 0, splitOffset));
            // Both scans must finish and produce results. If the cells are still joined, or a half
            // is invalid, the plan fails here or inside VehicleCouplingPlan.split.
            while (!a.step(256)) {}
            while (!b.step(256)) {}
            require(a.result != null && b.result != null,
                    "both independent native scans: " + a.error + " / " + b.error);
            return VehicleCouplingPlan.split(craft, actor, head, proposed, a, b);
        }

        /**
         * Finds the head's world-space centre, then for each horizontal side places the actor two
         * blocks out from it. The actor is lowered by func_70047_e so a level look at pitch 0
         * meets the target, and the yaw turns back toward it. For the side with x offset 1,
         * atan2(1, 0) gives 90 degrees.
         */
        void aim() {
            Vec3d target = craft.toWorld(new Vec3d(head).func_72441_c(0.5, 0.5, 0.5), head);
            boolean pointed = false;
            // Try each horizontal side until a real ray from the player hits the release head.
            for (EnumFacing side : EnumFacing.field_176754_o) {
                actor.func_70634_a(
                        target.field_72450_a + side.func_82601_c() * 2,
                        target.field_72448_b - actor.func_70047_e(),
                        target.field_72449_c + side.func_82599_e() * 2);
                actor.field_70177_z = (float)Math.toDegrees(
                        Math.atan2(side.func_82601_c(), -side.func_82599_e()));
                actor.field_70125_A = 0.0F;
                VehicleInteraction.Target hit = VehicleInteraction.pointed(actor);
                // A hit counts only if it lands on this craft at exactly the head cell; hits on
                // another cell or another vehicle keep the search going.
                if (hit != null && hit.craft == craft && hit.hit.cell.pos.equals(head)) {
                    pointed = true;
                    break;
                }
            }
            require(pointed, "real ray selects release head");
        }

        /**
         * Performs the interaction a player would send. After aiming, it empties the selected
         * hotbar slot so the click is empty-handed, advances the actor's tick counter and delivers
         * a type 8 packet naming the craft and head.
         */
        void click() {
            aim();
            actor.func_70095_a(false);
            actor.field_71071_by.func_70299_a(actor.field_71071_by.field_70461_c, ItemStack.field_190927_a);
            ++actor.field_70173_aa;
            VehicleNetwork.Packet packet = new VehicleNetwork.Packet();
            packet.type = 8;
            packet.entity = craft.func_145782_y();
            packet.token = craft.func_110124_au();
            packet.origin = head;
            VehicleInteraction.receive(actor, packet);
            // Success means the head is no longer requesting coupling, the state that plan(false)
            // and the automatic split rely on.
            require(!head().requested(), "ordinary carried click requests decoupling");
        }

        /**
         * Lists live vehicles not present before the fixture was built. With nothing split, this
         * is just the craft.
         */
        List<EntityGroundVehicle> outputs() {
            List<EntityGroundVehicle> result = new ArrayList<EntityGroundVehicle>();
            for (Entity e : world.field_72996_f) {
                if (e instanceof EntityGroundVehicle && !e.field_70128_L && !original.contains(e.func_110124_au())) {
                    result.add((EntityGroundVehicle)e);
                }
            }
            return result;
        }

        /**
         * Clears the fault hook first so nothing injected fires during teardown. The actor is
         * dismounted, every fixture vehicle has its signals closed and is removed, and the build
         * box is cleared.
         */
        @Override
        public void close() {
            VehicleCouplingTransfer.fault = null;
            actor.func_184210_p();
            for (EntityGroundVehicle e : outputs()) {
                e.signals.close();
                e.func_70106_y();
                world.func_72973_f(e);
            }
            for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-3, -2, -3),
                    base.func_177982_a(8, 6, segments * 5 + 3))) {
                world.func_175698_g(p);
            }
        }
    }

    /**
     * Polls the journal for up to 30 seconds, sleeping 10 ms between rounds. beforeTick runs
     * before each recover call, mirroring a server tick, and the wait ends once no transfer for
     * this world is pending.
     */
    static void recover(WorldServer world) throws Exception {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (VehicleCouplingTransfer.pendingCount(world) > 0 && System.nanoTime() < deadline) {
            VehicleCouplingTransfer.beforeTick(world);
            VehicleCouplingTransfer.recover(world);
            Thread.sleep(10L);
        }
        require(VehicleCouplingTransfer.pendingCount(world) == 0, "WAL recovery completes");
    }

    /**
     * Normalises a structure for equality. CouplerStatus is dropped from coupler tiles and cells
     * are sorted by position, so a comparison ignores status text and cell order.
     */
    private static NBTTagCompound snapshot(VehicleStructure structure) {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        for (VehicleStructure.Cell c : structure.cells) {
            NBTTagCompound data = c.tileData();
            if (data != null && c.state.func_177230_c() instanceof BlockCoupler) {
                data.func_82580_o("CouplerStatus");
            }
            cells.add(new VehicleStructure.Cell(c.pos, c.state, data));
        }
        Collections.sort(cells, new Comparator<VehicleStructure.Cell>() {
            @Override
            public int compare(VehicleStructure.Cell left, VehicleStructure.Cell right) {
                return left.pos.compareTo(right.pos);
            }
        });
        return new VehicleStructure(
                cells, structure.seat, structure.facing, structure.gearCount).write();
    }

    /**
     * Used when an automatic split assigns fresh coupler identities. Control identity halves and
     * the association key are removed from couplers before the normal snapshot, so only the
     * remaining data is compared.
     */
    private static NBTTagCompound prospectiveSnapshot(VehicleStructure source) {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        for (VehicleStructure.Cell cell : source.cells) {
            NBTTagCompound data = cell.tileData();
            if (data != null && cell.state.func_177230_c() instanceof BlockCoupler) {
                for (String key : new String[]{
                        "CouplerControlIdentityMost",
                        "CouplerControlIdentityLeast",
                        "VehicleArmCouplerAssociation"}) data.func_82580_o(key);
            }
            cells.add(new VehicleStructure.Cell(cell.pos, cell.state, data));
        }
        return snapshot(new VehicleStructure(
                cells, source.seat, source.facing, source.gearCount));
    }

    /**
     * Builds the failure message for verify by reporting the first actual cell whose state or tile
     * data differs from expected. States are compared by reference.
     */
    private static String difference(VehicleStructure actual, VehicleStructure expected) {
        for (VehicleStructure.Cell c : actual.cells) {
            VehicleStructure.Cell old = expected.at(c.pos);
            if (old == null || old.state != c.state) return c.pos + " state actual=" + c.state +
                    " expected=" + (old == null ? "missing" : old.state);
            NBTTagCompound a = c.tileData();
            NBTTagCompound b = old.tileData();
            // Exactly one side having tile data is a mismatch; neither side having it counts as
            // equal.
            if (a == null || b == null) {
                if (a != b) return c.pos + " tile presence";
                continue;
            }
            Set<String> keys = new HashSet<String>(a.func_150296_c());
            keys.addAll(b.func_150296_c());
            for (String key : keys) {
                if (key.equals("CouplerStatus")) continue;
                if (!Objects.equals(a.func_74781_a(key), b.func_74781_a(key))) return c.pos + " field=" + key +
                        " actual=" + a.func_74781_a(key) + " expected=" + b.func_74781_a(key);
            }
        }
        // Returned when every actual cell matches, which points to seat, facing, ordering or cells
        // that exist only in expected.
        return "structure ordering/roles";
    }

    /**
     * Manual-submit form; generation checks then compare against the plan's chosen generation.
     */
    static void verify(Fixture f, VehicleCouplingPlan plan, boolean committed) {
        verify(f, plan, committed, false);
    }

    /**
     * Checks the world after a split or rollback. committed means two owners: the original id with
     * plan.split.first and a child with plan.split.second. Otherwise only the original remains and
     * must equal plan.split.before. automatic marks the click path, whose coupler identities are
     * fresh rather than taken from the plan.
     */
    private static void verify(
            Fixture f, VehicleCouplingPlan plan, boolean committed, boolean automatic) {
        Set<UUID> generations = new HashSet<UUID>();
        Set<UUID> heads = new HashSet<UUID>();
        VehicleStructure original = VehicleStructure.read(plan.split.before.func_74775_l("Craft"));
        List<EntityGroundVehicle> outputs = f.outputs();
        require(outputs.size() == (committed ? 2 : 1), "exactly " +
                (committed ? 2 : 1) + " vehicle owners, actual=" + outputs.size());
        int cargo = 0;
        int diamonds = 0;
        int cells = 0;
        for (EntityGroundVehicle e : outputs) {
            // Neither owner may still be locked by the transfer once recovery or commit has
            // finished.
            require(!e.transferInProgress && !e.ownershipBlocked, "owner usable after checkpoint");
            require(e.hover == f.craft.hover, "mode preserved");
            cells += e.structure.cells.size();
            for (TileEntity tile : e.view.tiles.values()) {
                if (tile instanceof TileEntityChest) {
                    ++cargo;
                    diamonds += ((TileEntityChest)tile).func_70301_a(0).func_190916_E();
                }
            }
            // Chooses the expected image: the original id maps to first after a commit or before
            // after a rollback; any other owner maps to the detached second.
            NBTTagCompound expected = e.func_110124_au().equals(f.id)
                    ? (committed ? plan.split.first : plan.split.before)
                    : plan.split.second;
            require(e.structure.controller().pos.equals(VehicleStructure.read(
                    expected.func_74775_l("Craft")).controller().pos),
                    "canonical driver controller preserved");
            VehicleStructure expectedStructure = VehicleStructure.read(expected.func_74775_l("Craft"));
            // Only the automatic committed path with arm couplers at runtime compares the stripped
            // prospective snapshots; every other case compares full snapshots.
            boolean prospective =
                    automatic && committed && VehicleArmCouplers.runtime();
            require((prospective ? prospectiveSnapshot(e.structure) : snapshot(e.structure)).equals(
                            prospective
                                    ? prospectiveSnapshot(expectedStructure)
                                    : snapshot(expectedStructure)),
                    "complete exact tiles including opaque capabilities: " +
                            difference(e.structure, expectedStructure));
            // With arm couplers active, each committed owner needs a distinct, ready coupler
            // generation that differs from the original's.
            if (committed && VehicleArmCouplers.runtime()) {
                UUID generation = e.couplerAssociationGeneration();
                require(generation != null && generations.add(generation) &&
                                e.couplerScopeReady(),
                        "independent usable output receipt generations");
                require(!generation.equals(EntityGroundVehicle.readCouplerGeneration(
                                plan.split.before)),
                        "committed scope is fresh from original ownership");
                if (!automatic) require(generation.equals(
                                EntityGroundVehicle.readCouplerGeneration(expected)),
                        "submitted plan commits its exact chosen generation");
                // Retained and detached outputs are rebased differently; adding the matching
                // origin maps an output head back to its position in the original structure.
                BlockPos origin = e.func_110124_au().equals(f.id)
                        ? plan.split.retainedOrigin : plan.split.detachedOrigin;
                for (VehicleStructure.Cell cell : e.structure.couplers) {
                    NBTTagCompound data = cell.tileData();
                    CouplerAssociation proof = CouplerAssociationData.read(data);
                    UUID identity =
                            data.func_186857_a("CouplerControlIdentity");
                    // Every head's control identity must be unique across both outputs, and its
                    // association proof must be scoped to that identity, this owner and this
                    // generation.
                    require(data.func_186855_b("CouplerControlIdentity") &&
                                    heads.add(identity) &&
                                    proof != null &&
                                    proof.scope(identity, e.func_110124_au(), generation),
                            "every physical output head has unique exact external proof");
                    // Proof state 1 is expected for released heads and 2 for retained pairs.
                    require(proof.state == (data.func_74767_n(
                            "VehicleArmCouplerReleased") ? 1 : 2),
                            "released heads unpaired, retained pairs remain expected");
                    VehicleStructure.Cell prior = original.at(cell.pos.func_177971_a(origin));
                    require(prior != null, "output head came from actual original source");
                    NBTTagCompound old = prior.tileData();
                    if (old != null && old.func_186855_b("CouplerControlIdentity")) {
                        require(identity.equals(old.func_186857_a(
                                "CouplerControlIdentity")),
                                "preexisting head lifetime identity survives split");
                    }
                }
            }
        }
        // This check runs only when the plan recorded an occupied pilot seat, as in the "install"
        // and "publish" cases where the actor boards. The actor must still ride the original craft
        // in its main seat.
        if (!plan.split.before.func_74775_l("OccupiedPilotSeats").func_82582_d()) {
            require(f.actor.func_184187_bx() == f.craft &&
                            f.craft.seatForPassenger(f.actor).equals(f.craft.structure.seat),
                    "retained driver and rebased seat survive commit/rollback");
        }
        // No item entity of the cargo item may lie around the build; a loose one would mean cargo
        // was duplicated or spilled.
        for (EntityItem drop : f.world.func_72872_a(
                EntityItem.class, new AxisAlignedBB(
                        f.base.func_177958_n() - 2, f.base.func_177956_o() - 2, f.base.func_177952_p() - 2,
                        f.base.func_177958_n() + 6, f.base.func_177956_o() + 7,
                        f.base.func_177952_p() + f.segments * 5 + 3))) {
            require(drop.func_92059_d().func_77973_b() != Items.field_151045_i,
                    "no loose duplicate cargo from fixture assembly or separation");
        }
        // Totals across owners: cells must match the plan's count, there must be one chest per
        // section, and item counts must match. The sum of 7..(6+segments) is
        // segments*(13+segments)/2: 15 for 2 sections, 34 for 4.
        require(cells == plan.before.cells.size() && cargo == f.segments &&
                diamonds == f.segments * (13 + f.segments) / 2, "all blocks and every original diamond retained once");
        // The box from base to base+(3,4,8) covers a two-section build, and every position in it
        // must test empty; the halves must stay entities.
        for (BlockPos p : BlockPos.func_177980_a(f.base, f.base.func_177982_a(3, 4, 8))) {
            require(f.world.func_175623_d(p), "no split component materialized into world blocks");
        }
    }

    /**
     * Runs the full matrix: each fault point in both ground and hover mode, then the dedicated
     * scenarios. The finally block restores the actor position, the world flag toggled in the
     * checkpoint case and the fault hook even if a check fails.
     */
    public static void run(WorldServer world, EntityPlayerMP actor) throws Exception {
        double x = actor.field_70165_t;
        double y = actor.field_70163_u;
        double z = actor.field_70161_v;
        boolean saving = world.field_73058_d;
        BlockPos base = new BlockPos(1547, 140, 1547);
        try {
            // Two modes times nine points gives eighteen fixtures, each built at the same base;
            // try-with-resources clears it before the next.
            for (boolean hover : new boolean[]{false, true}) for (String point : new String[]{
                    "success", "journal", "world", "entity", "install", "checkpoint",
                    "commit", "publish", "retire"
            }) {
                try (Fixture f = new Fixture(world, actor, base, hover)) {
                    // Yaw 37 and fractional offsets leave the craft rotated and off the block
                    // grid, so the split must rebase positions.
                    f.craft.field_70177_z = 37.0F;
                    f.craft.func_70107_b(
                            f.craft.field_70165_t + 0.21, f.craft.field_70163_u + 0.3,
                            f.craft.field_70161_v + 0.17);
                    // A joint pose between the head and its neighbouring cell is read in with yaw
                    // 28, so the source is bent at the very joint being released.
                    NBTTagCompound pose = new NBTTagCompound();
                    NBTTagCompound joint = new NBTTagCompound();
                    joint.func_74772_a("A", f.head.func_177986_g());
                    joint.func_74772_a("B", f.head.func_177968_d().func_177986_g());
                    joint.func_74780_a("Yaw", 28.0D);
                    joint.func_74780_a("Pitch", 0.0D);
                    NBTTagList joints = new NBTTagList();
                    joints.func_74742_a(joint);
                    pose.func_74768_a("Version", 1);
                    pose.func_74782_a("Joints", joints);
                    NBTTagCompound wrapper = new NBTTagCompound();
                    wrapper.func_74782_a("CouplerJointPose", pose);
                    f.craft.articulation.read(wrapper);
                    // In these two cases the actor rides the retained seat, exercising driver
                    // handling on the rollback and commit sides.
                    if (point.equals("install") || point.equals("publish")) {
                        require(f.craft.board(actor, f.craft.structure.seat),
                                "retained driver boards before durable handoff");
                    }
                    if (point.equals("success")) f.click();
                    // "success" uses the real click and skips plan's manual deactivation; every
                    // other point clears the request inside plan.
                    VehicleCouplingPlan plan = f.plan(!point.equals("success"));
                    List<Exception> errors = new ArrayList<Exception>();
                    // Array holder so the lambda can flip it; the hook fires only once, which lets
                    // recovery pass the same point afterwards.
                    final boolean[] fired = {false};
                    // Fail once at the named transfer boundary.
                    VehicleCouplingTransfer.fault = at -> {
                        if (at.equals(point) && !fired[0]) {
                            fired[0] = true;
                            throw new IllegalStateException("injected split " + point);
                        }
                    };
                    // Automatic path: wake the coupling logic and tick both systems up to 100
                    // times until two outputs exist, then drain and verify with fresh-identity
                    // rules.
                    if (point.equals("success")) {
                        VehicleCouplings.wake(f.craft);
                        for (int n = 0;
                             n < 100 && f.outputs().size() < 2;
                             ++n) {
                            VehicleCouplings.tick(world);
                            VehicleCouplingTransfer.tick(world);
                        }
                        VehicleCouplingTransfer.drainForChecks(world);
                        require(f.outputs().size() == 2,
                                "click splits complete native vehicles: " + f.head().status());
                        verify(f, plan, true, true);
                        continue;
                    }
                    // Manual path: submit with a no-op success callback and collect failures, then
                    // run one tick.
                    VehicleCouplingTransfer.submit(actor, plan, () -> {}, errors::add);
                    VehicleCouplingTransfer.tick(world);
                    // After one tick the journal is still preparing asynchronously, so the
                    // original owner must be marked in progress and still hold every cell.
                    require(f.craft.transferInProgress &&
                                    f.craft.structure.cells.size() == plan.before.cells.size(),
                            "pending asynchronous journal keeps original owner");
                    VehicleCouplingTransfer.drainForChecks(world);
                    VehicleCouplingTransfer.fault = null;
                    if (!point.equals("success")) {
                        // Exactly one reported failure is expected, and the transfer must remain
                        // pending so recovery, not the failure handler, decides the outcome.
                        require(fired[0] && errors.size() == 1,
                                "real split " + point + " fault reached: " + errors);
                        require(VehicleCouplingTransfer.pendingCount(world) == 1,
                                "failure retains durable hold");
                        // With the world flag set true, recovery must leave the split pending. The
                        // flag is then cleared, and an unload and load of the journal precede the
                        // real recovery, which runs it from persisted state.
                        if (point.equals("checkpoint")) {
                            world.field_73058_d = true;
                            VehicleCouplingTransfer.recover(world);
                            require(VehicleCouplingTransfer.pendingCount(world) == 1,
                                    "disabled saving holds split");
                            world.field_73058_d = false;
                            VehicleCouplingTransfer.unload(world);
                            VehicleCouplingTransfer.load(world);
                        }
                        recover(world);
                    } else require(errors.isEmpty(), "split succeeds: " + errors);
                    // Faults at publish and retire roll forward to two owners; faults at earlier
                    // points roll back to one.
                    verify(f, plan, point.equals("success") || point.equals("publish") ||
                            point.equals("retire"));
                }
            }
            changedTerrain(world, actor, base);
            multiSection(world, actor, base);
            invalid(world, actor, base);
            latches(world, actor, base, false);
            latches(world, actor, base, true);
            cancelledSpawn(world, actor, base);
        } finally {
            world.field_73058_d = saving;
            VehicleCouplingTransfer.fault = null;
            actor.func_70634_a(x, y, z);
        }
        System.out.println("[evmevel][reprolab] vehicle-split PASS Taxi/Hover bent off-grid native vehicles opaque capabilities exact inventories asynchronous journal eight fault boundaries disabled saving cold recovery");
    }

    /**
     * A block placed inside the detached half's footprint during journal preparation must make the
     * transfer fail and leave nothing pending. The original keeps its exact structure and the
     * block stays in place.
     */
    private static void changedTerrain(
            WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        try (Fixture f = new Fixture(world, actor, base, false)) {
            VehicleCouplingPlan plan = f.plan();
            List<Exception> errors = new ArrayList<Exception>();
            VehicleCouplingTransfer.submit(actor, plan, () -> {}, errors::add);
            VehicleCouplingTransfer.tick(world);
            // (2,1,6) lies in the second section's floor, which CopyWorld.clear emptied when the
            // craft was created.
            BlockPos obstruction = base.func_177982_a(2, 1, 6);
            world.func_180501_a(obstruction, Blocks.field_150348_b.func_176223_P(), 2);
            VehicleCouplingTransfer.drainForChecks(world);
            require(errors.size() == 1 && VehicleCouplingTransfer.pendingCount(world) == 0,
                    "terrain change during asynchronous journal preparation refuses before ownership transfer");
            require(f.outputs().size() == 1 &&
                    f.craft.structure.write().equals(plan.before.write()) &&
                    world.func_180495_p(obstruction).func_177230_c() == Blocks.field_150348_b,
                    "changed terrain and complete original owner preserved");
            world.func_175698_g(obstruction);
        }
    }

    /**
     * Splits a four-section build in both modes with all three joints bent differently. Each
     * two-section result must keep only its own joint, because the middle joint is the one
     * released.
     */
    private static void multiSection(
            WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        for (boolean hover : new boolean[]{false, true}) {
            try (Fixture f = new Fixture(world, actor, base, hover, 4)) {
                f.craft.field_70177_z = -23.0F;
                f.craft.func_70107_b(f.craft.field_70165_t + 0.25, f.craft.field_70163_u + 0.3,
                        f.craft.field_70161_v + 0.17);
                // Joint i joins z=i*5+3 and i*5+4, with yaw 10, 20 or 30 and pitch 4 on the last,
                // so each joint's pose differs.
                NBTTagList rows = new NBTTagList();
                for (int i = 0; i < 3; ++i) {
                    NBTTagCompound row = new NBTTagCompound();
                    row.func_74772_a("A", new BlockPos(1, 1, i * 5 + 3).func_177986_g());
                    row.func_74772_a("B", new BlockPos(1, 1, i * 5 + 4).func_177986_g());
                    row.func_74780_a("Yaw", 10 * (i + 1));
                    row.func_74780_a("Pitch", i == 2 ? 4.0D : 0.0D);
                    rows.func_74742_a(row);
                }
                NBTTagCompound pose = new NBTTagCompound();
                NBTTagCompound tag = new NBTTagCompound();
                pose.func_74768_a("Version", 1);
                pose.func_74782_a("Joints", rows);
                tag.func_74782_a("CouplerJointPose", pose);
                f.craft.articulation.read(tag);
                VehicleCouplingPlan plan = f.plan();
                List<Exception> errors = new ArrayList<Exception>();
                VehicleCouplingTransfer.submit(actor, plan, () -> {}, errors::add);
                VehicleCouplingTransfer.drainForChecks(world);
                require(errors.isEmpty(), "four-section split succeeds: " + errors);
                verify(f, plan, true);
                for (EntityGroundVehicle output : f.outputs()) {
                    require(output.articulation.jointCount() == 1,
                            "each separated two-section vehicle keeps its remaining joint");
                }
            }
        }
    }

    /**
     * Refusal cases: planning must throw IllegalArgumentException and leave one owner. The first
     * case seats the actor in the detached section; the second strips lift from the detached half
     * in hover mode.
     */
    private static void invalid(
            WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        try (Fixture f = new Fixture(world, actor, base, true)) {
            f.craft.func_189511_e(new NBTTagCompound());
            // seat+(0,0,5) is the second section's seat, which lies on the detached side of a
            // two-section split.
            f.craft.assignSeat(actor, f.craft.structure.seat.func_177982_a(0, 0, 5));
            require(actor.func_184205_a(f.craft, true), "detached occupant boards");
            boolean refused = false;
            try {
                f.plan();
            } catch (IllegalArgumentException expected) {
                // Only the message about emptying the detached seat counts as the expected
                // refusal; any other exception escapes the check.
                refused = expected.getMessage().contains("Empty the detached");
            }
            require(refused && f.outputs().size() == 1, "occupied detached seat stays attached");
            actor.func_184210_p();
        }
        try (Fixture unlifted = new Fixture(world, actor, base, true)) {
            List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
            for (VehicleStructure.Cell c : unlifted.craft.structure.cells) {
                // Cells at z>=5 that count as lift become plain filler blocks without tile data,
                // leaving the detached half unable to hover.
                cells.add(c.pos.func_177952_p() >= 5 && VehicleFlight.lift(c.state.func_177230_c())
                        ? new VehicleStructure.Cell(c.pos, Blocks.field_150339_S.func_176223_P(), null)
                        : c);
            }
            unlifted.craft.install(new VehicleStructure(
                    cells, unlifted.craft.structure.seat, unlifted.craft.structure.facing, unlifted.craft.structure.gearCount));
            boolean refused = false;
            try {
                unlifted.plan();
            } catch (IllegalArgumentException expected) {
                refused = expected.getMessage().contains("lift");
            }
            require(refused && unlifted.outputs().size() == 1,
                    "Hover section without sufficient lift stays attached");
        }
    }

    /**
     * Vetoes the child's spawn through a real join event. The split must report one failure and
     * roll back to the single original. Rebuilding the child from its saved NBT must then be
     * refused on join, so the rolled-back UUID and epoch cannot bring its cargo back.
     */
    private static void cancelledSpawn(
            WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        try (Fixture f = new Fixture(world, actor, base, true)) {
            VehicleCouplingPlan plan = f.plan();
            List<Exception> errors = new ArrayList<Exception>();
            // Cancels every vehicle joining this world except the original source.
            Object listener = new Object() {
                @SubscribeEvent
                public void joined(EntityJoinWorldEvent event) {
                    if (event.getWorld() == world &&
                            event.getEntity() instanceof EntityGroundVehicle &&
                            !event.getEntity().func_110124_au().equals(f.id)) {
                        event.setCanceled(true);
                    }
                }
            };
            // The listener is unregistered in finally so the veto cannot affect later checks even
            // if submit throws.
            MinecraftForge.EVENT_BUS.register(listener);
            try {
                VehicleCouplingTransfer.submit(actor, plan, () -> {}, errors::add);
                VehicleCouplingTransfer.drainForChecks(world);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(listener);
            }
            require(errors.size() == 1, "cancelled detached spawn is caught");
            recover(world);
            verify(f, plan, false);
            // Builds the would-be child from plan.split.second and feeds a join event through
            // VehicleOwnership.joining directly, so the ownership rules decide the cancellation.
            EntityGroundVehicle stale = new EntityGroundVehicle(world);
            stale.func_70020_e(plan.split.second);
            EntityJoinWorldEvent join = new EntityJoinWorldEvent(stale, world);
            VehicleOwnership.joining(join);
            require(join.isCanceled(), "rolled-back child UUID/epoch cannot revive cargo");
            stale.func_70106_y();
        }
    }

    /**
     * Holds a split pending at retire (committed) or install (rollback), changes redstone state
     * while it is held, then reloads and recovers it. The lever state changed during the hold must
     * survive on whichever owners result.
     */
    private static void latches(
            WorldServer world, EntityPlayerMP actor, BlockPos base, boolean committed) throws Exception {
        try (Fixture f = new Fixture(world, actor, base, true)) {
            VehicleCouplingPlan plan = f.plan();
            List<Exception> errors = new ArrayList<Exception>();
            // No once-only flag here: the hook throws every time that point is reached.
            VehicleCouplingTransfer.fault = at -> {
                if (at.equals(committed ? "retire" : "install")) {
                    throw new IllegalStateException("hold split latch fixture");
                }
            };
            VehicleCouplingTransfer.submit(actor, plan, () -> {}, errors::add);
            VehicleCouplingTransfer.drainForChecks(world);
            VehicleCouplingTransfer.fault = null;
            require(errors.size() == 1 && VehicleCouplingTransfer.pendingCount(world) == 1,
                    "split latch durable hold");
            // The screen is placed at base offset by 5 so it sits outside the vehicle; its two
            // rows listen on the sections' lever channels 61011 and 61012.
            BlockPos screenPos = base.func_177981_b(5);
            world.func_180501_a(screenPos, ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(), 2);
            DeferredTileLoad.flush(world);
            TileEntityAnimatedScreenSelector screen =
                    (TileEntityAnimatedScreenSelector)world.func_175625_s(screenPos);
            RedstoneScreenContents rows = screen.redstoneScreen(0);
            require(rows.configureRows(
                    Arrays.asList("First", "Second"),
                    Arrays.asList(ChannelList.of(61011), ChannelList.of(61012)), 0),
                    "regular screen rows configure");
            RedstoneFixtureTransmitters.equip(screen, ChannelList.of(61011, 61012));
            for (RedstoneScreenContents.Row row : rows.rows()) {
                // Both held levers were switched on by the fixture, so each row must start latched
                // at level 15.
                require(row.latchedLevel(row.getRedstoneChannels().get(0)) == 15,
                        "held carried source initially ON");
            }
            // Toggling both rows is expected to switch both carried levers off while the split is
            // still held.
            rows.toggleRow(0);
            rows.toggleRow(1);

            // Dropping and reloading the journal before recovery makes recovery work from
            // persisted records.
            VehicleCouplingTransfer.unload(world);
            VehicleCouplingTransfer.load(world);
            recover(world);
            int sources = 0;
            for (EntityGroundVehicle craft : f.outputs()) {
                for (VehicleStructure.Cell cell : craft.structure.cells) {
                    if (cell.state.func_177230_c().getRegistryName()
                            .toString().equals("evmevel:industrial_power_lever")) {
                        TileEntityRedstoneChannel lever = (TileEntityRedstoneChannel)
                                craft.view.func_175625_s(cell.pos);
                        // Each lever must be off locally and latch 0. Its tile data must still
                        // hold ForgeCaps as an NBT compound (type 10), the opaque data attached by
                        // the fixture.
                        require(!lever.isLocalOn() &&
                                lever.latchedLevel(lever.getRedstoneChannel()) == 0,
                                "per-half OFF survives reroot and cold WAL load");
                        require(cell.tileData().func_150297_b("ForgeCaps", 10), "linked-control update retains original opaque capabilities");
                        ++sources;
                    }
                }
            }
            // Two levers in total, one per original section, whichever owners hold them.
            require(sources == 2, "both sources have exactly one carried owner");
            world.func_175698_g(screenPos);
        }
    }

    /**
     * Builds a hover fixture at a separate base for manual play and aims the actor at the head. It
     * then switches the actor to survival with flight fields set, clears and selects hotbar slot
     * 0, and resends slot, inventory and position to the client. Returns the craft's UUID for the
     * driver.
     */
    public static UUID beginLive(WorldServer world, EntityPlayerMP actor) throws Exception {
        live = new Fixture(world, actor, new BlockPos(2300, 140, 2300), true);
        live.craft.field_70177_z = 37.0F;
        live.craft.func_70107_b(live.craft.field_70165_t + 0.21, live.craft.field_70163_u + 0.3,
                live.craft.field_70161_v + 0.17);
        // Holding the hover target at the current height keeps the craft from drifting while the
        // player acts.
        live.craft.hoverTarget = live.craft.field_70163_u;
        live.aim();
        actor.func_71033_a(GameType.SURVIVAL);
        actor.field_71075_bZ.field_75101_c = true;
        actor.field_71075_bZ.field_75100_b = true;
        actor.func_71016_p();
        actor.field_71071_by.field_70461_c = 0;
        actor.field_71071_by.func_70299_a(0, ItemStack.field_190927_a);
        actor.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
        actor.field_71069_bz.func_75142_b();
        actor.field_71135_a.func_147364_a(
                actor.field_70165_t, actor.field_70163_u, actor.field_70161_v,
                actor.field_70177_z, actor.field_70125_A);
        return live.id;
    }

    /**
     * Reports nothing while any transfer is pending, so a caller never sees a half-finished split.
     */
    public static List<UUID> liveOutputs() {
        List<UUID> ids = new ArrayList<UUID>();
        if (live != null && VehicleCouplingTransfer.pendingCount(live.world) == 0) {
            for (EntityGroundVehicle e : live.outputs()) {
                ids.add(e.func_110124_au());
            }
        }
        return ids;
    }

    /**
     * "missing" before beginLive or after endLive; otherwise the head's status text.
     */
    public static String liveStatus() {
        return live == null ? "missing" : live.head().status();
    }

    /**
     * Safe to call repeatedly; after the first call live is null.
     */
    public static void endLive() {
        if (live != null) {
            live.close();
            live = null;
        }
    }

    /**
     * Fixed-name record shared by the setup run and later "verify-" runs of crash().
     */
    private static File crashFile(WorldServer world) {
        return new File(world.func_72860_G().func_75765_b(), "split-fixture.dat");
    }

    /**
     * Steps a TransferCheckpoint over the given chunks every 50 ms until done, failing after 45
     * seconds; try-with-resources closes it either way.
     */
    private static void checkpoint(WorldServer world, Collection<Chunk> chunks) throws Exception {
        try (TransferCheckpoint cp = new TransferCheckpoint(world, chunks)) {
            long deadline = System.nanoTime() + 45_000_000_000L;
            while (!cp.step()) {
                require(System.nanoTime() < deadline, "crash checkpoint completes");
                Thread.sleep(50L);
            }
        }
    }

    /**
     * Two roles chosen by phase. A "verify-" phase reads the saved record and recovers; it returns
     * false while recovery is still pending, so the caller calls again, and true once the results
     * check out. Any other phase sets up the split, then blocks at the chosen barrier so an
     * outside harness can kill the process, or throws if the barrier is never reached.
     */
    public static boolean crash(WorldServer world, EntityPlayerMP actor, String phase) throws Exception {
        if (phase.startsWith("verify-")) {
            NBTTagCompound saved;
            try (DataInputStream in = new DataInputStream(new FileInputStream(crashFile(world)))) {
                saved = CompressedStreamTools.func_74794_a(in);
            }
            // Both recorded chunks are requested so both owners and their journal entries are
            // present before recovery.
            world.func_175726_f(BlockPos.func_177969_a(saved.func_74763_f("ParentChunk")));
            world.func_175726_f(BlockPos.func_177969_a(saved.func_74763_f("ChildChunk")));
            if (recoveryDeadline == 0L) {
                recoveryDeadline = System.nanoTime() + 30_000_000_000L;
            }
            VehicleCouplingTransfer.beforeTick(world);
            VehicleCouplingTransfer.recover(world);
            // A pending transfer is not a failure until the shared deadline passes.
            if (VehicleCouplingTransfer.pendingCount(world) > 0) {
                require(System.nanoTime() < recoveryDeadline, "cold split WAL completes");
                return false;
            }
            // Phase names with "committed" expect the parent's After image plus the child; any
            // other phase expects only the parent in its Before image.
            boolean committed = phase.contains("committed");
            int owners = 0;
            int cargo = 0;
            int diamonds = 0;
            for (Entity entity : world.field_72996_f) {
                if (entity instanceof EntityGroundVehicle && !entity.field_70128_L &&
                        (entity.func_110124_au().equals(saved.func_186857_a("Parent")) ||
                                entity.func_110124_au().equals(saved.func_186857_a("Child")))) {
                    EntityGroundVehicle craft = (EntityGroundVehicle)entity;
                    ++owners;
                    require(!craft.ownershipBlocked && !craft.transferInProgress,
                            "cold recovered vehicle usable");
                    NBTTagCompound expected = entity.func_110124_au().equals(saved.func_186857_a("Parent"))
                            ? saved.func_74775_l(committed ? "After" : "Before")
                            : saved.func_74775_l("Detached");
                    // In a rollback, any live entity with the child's UUID is a failure.
                    require(committed || entity.func_110124_au().equals(saved.func_186857_a("Parent")),
                            "rolled-back child never revives");
                    // Exact comparison of the written structure, not a normalised snapshot, since
                    // no fresh identities are assigned on this path.
                    require(craft.structure.write().equals(expected.func_74775_l("Craft")),
                            "cold recovered exact saved tiles/capabilities");
                    for (TileEntity tile : craft.view.tiles.values()) {
                        if (tile instanceof TileEntityChest) {
                            ++cargo;
                            diamonds += ((TileEntityChest)tile).func_70301_a(0).func_190916_E();
                        }
                    }
                }
            }
            // Two sections hold 7+8=15 items, so both chests and all fifteen items must be present
            // exactly once.
            require(
                    owners == (committed ? 2 : 1) && cargo == 2 && diamonds == 15,
                    "cold exactly one complete owner or two partition owners; fifteen diamonds once");
            System.out.println("[evmevel] arm-durable-recovery PASS " + phase + " split partial-crosschunk-save exact two inventories no native blocks");
            return true;
        }
        // Setup run: a hover fixture at its own base. It is not closed, because the process is
        // expected to die at the barrier.
        Fixture f = new Fixture(world, actor, new BlockPos(1020, 150, 1020), true);
        VehicleCouplingPlan plan = f.plan();
        // The child's position comes from its saved "Pos" list of three doubles (NBT type 6).
        // Shifting z right by 4 gives the chunk coordinate, which must differ from the parent's so
        // the split spans two chunks.
        NBTTagList childPos = plan.split.second.func_150295_c("Pos", 6);
        BlockPos child = new BlockPos(
                childPos.func_150309_d(0), childPos.func_150309_d(1), childPos.func_150309_d(2));
        require((child.func_177952_p() >> 4) != (f.craft.func_180425_c().func_177952_p() >> 4),
                "split owners genuinely cross chunks");

        // Records both UUIDs, all three NBT images and both chunk positions. It is written and
        // synced to disk before any checkpoint, so a verify run can find it after a crash.
        NBTTagCompound saved = new NBTTagCompound();
        saved.func_186854_a("Parent", f.id);
        saved.func_186854_a("Child", plan.split.second.func_186857_a("UUID"));
        saved.func_74782_a("Before", plan.split.before);
        saved.func_74782_a("After", plan.split.first);
        saved.func_74782_a("Detached", plan.split.second);
        saved.func_74772_a("ParentChunk", f.craft.func_180425_c().func_177986_g());
        saved.func_74772_a("ChildChunk", child.func_177986_g());
        try (FileOutputStream out = new FileOutputStream(crashFile(world))) {
            DataOutputStream stream = new DataOutputStream(out);
            CompressedStreamTools.func_74800_a(saved, stream);
            stream.flush();
            out.getFD().sync();
        }

        // Linked set keeps the parent chunk first and drops the child chunk if both positions fall
        // in the same chunk.
        Set<Chunk> chunks = new LinkedHashSet<>();
        chunks.add(world.func_175726_f(f.craft.func_180425_c()));
        chunks.add(world.func_175726_f(child));
        checkpoint(world, chunks);
        // Phase flags select the barrier. Rollback first breaks at install and then blocks at
        // "rollback"; committed blocks at "publish"; anything else blocks at "install".
        final boolean rollback = phase.contains("rollback");
        final boolean committed = phase.contains("committed");
        VehicleCouplingTransfer.fault = point -> {
            try {
                // Saves only the child chunk, then throws to start a rollback, leaving the two
                // chunks saved at different moments.
                if (rollback && point.equals("install")) {
                    checkpoint(world, Collections.singleton(world.func_175726_f(child)));
                    throw new IllegalStateException("begin split rollback crash");
                }
                if (!point.equals(rollback ? "rollback" : committed ? "publish" : "install")) return;
                // For non-committed barriers one chunk is saved again just before blocking: the
                // parent for rollback, the child otherwise. This leaves a partially saved pair for
                // recovery.
                if (!committed) {
                    checkpoint(world, Collections.singleton(
                            world.func_175726_f(rollback ? f.craft.func_180425_c() : child)));
                }
                // Signal readiness with the process id, then block until the harness kills the process.
                File marker = new File(world.func_72860_G().func_75765_b(), "arm-crash-ready.txt");
                try (FileOutputStream markerOut = new FileOutputStream(marker)) {
                    // The runtime name is split at "@" and the part before it is written as the
                    // process id, letting the harness find the process to kill.
                    markerOut.write(ManagementFactory.getRuntimeMXBean()
                            .getName().split("@")[0].getBytes(StandardCharsets.US_ASCII));
                    markerOut.getFD().sync();
                }
                System.out.println("[evmevel] coupling-durable-crash " + phase +
                        " split WAL durable; terminate at real ownership barrier");
                System.out.flush();
                // A latch that is never counted down blocks the transfer thread here until the
                // process dies.
                new CountDownLatch(1).await();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(ex);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        };
        // Failures are rethrown instead of collected, so an unexpected error surfaces rather than
        // being treated as the barrier.
        VehicleCouplingTransfer.submit(actor, plan, () -> {}, ex -> {
            throw new IllegalStateException(ex);
        });
        VehicleCouplingTransfer.drainForChecks(world);
        // Reaching this line means draining finished without blocking, so the barrier was never
        // hit.
        throw new IllegalStateException("split crash barrier not reached");
    }

    /**
     * No instances; every member is static.
     */
    private VehicleSplitChecks() {
    }
}

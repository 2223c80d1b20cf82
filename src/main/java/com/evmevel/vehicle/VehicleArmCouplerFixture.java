/*
 * Builds a disposable two-body wheeled vehicle with one extending arm and two facing Coupler
 * heads, then measures how well those heads line up. setup must run first on the server. It clears
 * a box around BASE, lays a floor, assembles both bodies, places the arm and both heads through
 * normal item-use calls, and leaves the actor holding a transmitter bound to CHANNEL.
 * rigidOrientationError and renderedContactDistances both read the finished vehicle through the
 * same pair discovery, VehicleArmCouplerPairs.discoverForParking over VehicleArmCouplers.observe.
 * status and neutralEnvelope report on its state, and the guarded entry points throw
 * IllegalStateException when their preconditions fail.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.items.ModItems;
import com.evmevel.physics.RigidTransform;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityLandingGear;

import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/**
 * Deterministic disposable fixtures for arm/coupler acceptance. Every entry
 * point refuses to run unless the reprolab system property is set.
 */
public final class VehicleArmCouplerFixture {
    /**
     * Written into the arm's "Channels" setting and into the transmitter's channel list, so the
     * arm and the transmitter share one channel.
     */
    public static final int CHANNEL = 6154033;
    /**
     * World origin of the fixture; every other position here is an offset from it, and setup
     * rebuilds the box from BASE-(8,0,8) to BASE+(10,10,18).
     */
    public static final BlockPos BASE = new BlockPos(1900, 130, 1900);
    /**
     * Arm cell offset, on the last row (z = 3) of the first body, whose blocks span z 0 to 3.
     */
    public static final BlockPos ARM = new BlockPos(1, 1, 3);
    /**
     * The coupler placed on the arm's south face lands here: ARM z 3 + 1 = 4, the first of the two
     * empty rows between the bodies.
     */
    public static final BlockPos FIRST = new BlockPos(1, 1, 4);
    /**
     * The opposing coupler lands here when it is placed on the north face of BASE+(1,1,6), the
     * front row of the second body: 6 - 1 = 5.
     */
    public static final BlockPos SECOND = new BlockPos(1, 1, 5);
    /**
     * Seat offset on top of the first body's front row, next to the controller at (0,2,0).
     */
    public static final BlockPos SEAT = new BlockPos(1, 2, 0);

    /**
     * Assertion helper for setup; the prefix makes every failure name this fixture.
     */
    private static void need(boolean condition, String why) {
        if (!condition) throw new IllegalStateException("Arm Coupler setup: " + why);
    }

    /**
     * Makes the stack the actor's selected slot-0 item and pushes the change through the actor's
     * container, so the next main-hand use call in setup reads exactly this stack.
     */
    private static void held(EntityPlayerMP actor, ItemStack stack) {
        actor.field_71071_by.field_70461_c = 0;
        actor.field_71071_by.func_70299_a(0, stack);
        actor.field_71069_bz.func_75142_b();
    }

    /** Build the compact wheeled vehicle and both heads through ordinary item APIs. */
    public static void setup(WorldServer world, EntityPlayerMP actor) {
        // Without the evmevel.reprolab system property, setup throws before it touches the world
        // or the actor.
        if (System.getProperty("evmevel.reprolab") == null) {
            throw new IllegalStateException("Disposable fixture only");
        }
        actor.func_184210_p();
        actor.func_71033_a(GameType.CREATIVE);
        actor.field_71075_bZ.field_75101_c = true;
        actor.field_71075_bZ.field_75100_b = true;
        actor.func_71016_p();
        actor.func_70095_a(false);
        // The actor ends at BASE + (1.5, 3.0, 1.5), that is (1901.5, 133.0, 1901.5), above the
        // first body.
        actor.func_70634_a(BASE.func_177958_n() + 1.5D, BASE.func_177956_o() + 3.0D, BASE.func_177952_p() + 1.5D);
        // Clears every position from BASE+(-8,0,-8) to BASE+(10,10,18) so no earlier blocks
        // remain; the range covers both bodies (z 0..9) with a margin.
        for (BlockPos pos : BlockPos.func_177980_a(BASE.func_177982_a(-8, 0, -8), BASE.func_177982_a(10, 10, 18))) {
            world.func_175698_g(pos);
        }
        // The y = -1 layer over the same x/z range is filled with stone using flag 2, giving the
        // supports ground beneath them.
        for (BlockPos pos : BlockPos.func_177980_a(BASE.func_177982_a(-8, -1, -8), BASE.func_177982_a(10, -1, 18))) {
            world.func_180501_a(pos, Blocks.field_150348_b.func_176223_P(), 2);
        }
        Block wheel = null;
        // Takes the first registered block that is telescopic landing gear but not the non-wheeled
        // subclass; need throws if the registry has none.
        for (Block block : Block.field_149771_c) {
            if (block instanceof BlockTelescopicLandingGear && !(block instanceof BlockNonWheeledLandingGear)) {
                wheel = block; break;
            }
        }
        need(wheel != null, "ordinary wheeled support registered");
        // Builds two bodies, at z offsets 0 and 6. Each gets supports at (0,0), (2,0) and (1,2)
        // within its section, a 3 by 4 block layer at y = 1, and a row of downward repulsor arrays
        // at y = 2. For example, section 6 puts supports at z 6, 6 and 8 and the body over z 6..9.
        for (int section : new int[]{0, 6}) {
            for (int[] at : new int[][]{{0, 0}, {2, 0}, {1, 2}}) {
                BlockPos pos = BASE.func_177982_a(at[0], 0, section + at[1]);
                // The next line casts the tile at this position to TileEntityLandingGear, so the
                // wheel block chosen above must create that tile type.
                world.func_180501_a(pos, wheel.func_176223_P(), 2);
                ((TileEntityLandingGear) world.func_175625_s(pos)).configure(0, 0, 0, 0);
            }
            for (int x = 0; x < 3; ++x) {
                for (int z = 0; z < 4; ++z) {
                    world.func_180501_a(BASE.func_177982_a(x, 1, section + z), Blocks.field_150339_S.func_176223_P(), 2);
                }
            }
            for (int x = 0; x < 3; ++x) {
                // The array block is looked up by registry name, and its FACING property is set to
                // DOWN.
                world.func_180501_a(BASE.func_177982_a(x, 2, section + 1),
                    Block.func_149684_b("evmevel:repulsor_array").func_176223_P()
                        .func_177226_a(BlockPropulsionLight.FACING, EnumFacing.DOWN), 2);
            }
        }
        world.func_180501_a(BASE.func_177982_a(0, 2, 0), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
        BlockPos seat = BASE.func_177971_a(SEAT);
        world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
        // Runs the seat block's placed-by hook with the actor as placer, as ordinary placement
        // would, because the preceding call only sets the block state.
        ModBlocks.PILOT_SEAT.func_180633_a(world, seat, world.func_180495_p(seat), actor, new ItemStack(ModBlocks.PILOT_SEAT));
        world.func_180501_a(BASE.func_177982_a(2, 2, 2),
            Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), 2);

        // The arm cell is emptied first. The extender item is then used on the neighbour returned
        // by arm.func_177978_c(), the backing block, with face SOUTH and hit (0.5, 0.5, 0.5), so
        // the arm forms in the emptied cell.
        BlockPos arm = BASE.func_177971_a(ARM);
        world.func_175698_g(arm);
        held(actor, new ItemStack(GearRegistry.GEAR_EXTENDER));
        EnumActionResult fit = actor.func_184614_ca().func_77973_b().func_180614_a(
            actor, world, arm.func_177978_c(), EnumHand.MAIN_HAND, EnumFacing.SOUTH, .5F, .5F, .5F);
        need(fit == EnumActionResult.SUCCESS, "ordinary arm item on its retained backing block");
        GearTileEntity tile = (GearTileEntity) world.func_175625_s(arm);
        // rebuild must succeed and the mount must face SOUTH, toward the gap and the second body.
        need(tile != null && tile.rebuild() && tile.mountDirection() == EnumFacing.SOUTH,
            "one-section mounted arm forms");
        tile.operator(actor);
        // Settings are read, edited and written back in one configure call: trigger 1, the fixture
        // channel as a decimal string, full active extension 1.0, and deployed.
        NBTTagCompound settings = tile.settings();
        settings.func_74768_a("Trigger", 1); settings.func_74778_a("Channels", Integer.toString(CHANNEL));
        settings.func_74780_a("ActiveExtension", 1.0D); settings.func_74757_a("Deployed", true);
        tile.configure(settings);

        // Both heads use the same square_coupler block, and held supplies a fresh stack for each
        // placement.
        Block coupler = Block.func_149684_b("evmevel:square_coupler");
        held(actor, new ItemStack(coupler));
        fit = actor.func_184614_ca().func_77973_b().func_180614_a(
            actor, world, arm, EnumHand.MAIN_HAND, EnumFacing.SOUTH, .5F, .5F, .5F);
        need(fit == EnumActionResult.SUCCESS, "ordinary Coupler item placed on the arm endpoint");
        held(actor, new ItemStack(coupler));
        fit = actor.func_184614_ca().func_77973_b().func_180614_a(
            actor, world, BASE.func_177982_a(1, 1, 6), EnumHand.MAIN_HAND, EnumFacing.NORTH, .5F, .5F, .5F);
        need(fit == EnumActionResult.SUCCESS, "opposing ordinary Coupler item on the second body");
        // Each head is configured with no channels and both flags true; its block's LOCKED
        // property must then read true.
        for (BlockPos local : new BlockPos[]{FIRST, SECOND}) {
            TileCoupler head = (TileCoupler) world.func_175625_s(BASE.func_177971_a(local));
            need(head != null, "placed head tile");
            head.configure(ChannelList.EMPTY, true, true);
            need(world.func_180495_p(BASE.func_177971_a(local)).func_177229_b(BlockCoupler.LOCKED),
                "real inverted input closes each independent head");
        }
        // Transmitter with damage value 3, bound to CHANNEL and left in the actor's hand.
        ItemStack transmitter = new ItemStack(ModItems.REDSTONE_TRANSMITTER, 1, 3);
        ItemRedstoneTransmitter.configure(transmitter, ChannelList.of(CHANNEL));
        held(actor, transmitter);
        // Final check: the arm must report target true and progress exactly 1.0, the construction
        // endpoint.
        need(tile.target() && tile.progress() == 1.0D, "unpowered arm starts at construction endpoint");
    }

    /** The rigid parent/child coordinate relation that mounting must preserve. */
    public static double rigidOrientationError(EntityGroundVehicle craft, Map<BlockPos, Double> phases,
                                               float partial) {
        // Rebuilds the parking topology from the current structure and view. For each link that is
        // not an articulation, each head's orientation is its carrier body's render rotation times
        // a local rotation. The result is the largest absolute difference over the nine entries of
        // the two heads' matrices, maximised over links; it is 0.0 when there are no rigid links.
        VehicleCouplerTopology topology = VehicleCouplerTopology.forParking(craft.structure, craft.view,
            VehicleArmCouplerPairs.discoverForParking(VehicleArmCouplers.observe(craft.structure, craft.view)));
        double error = 0.0D;
        for (VehicleCouplerTopology.Link link : topology.links) {
            if (link.articulation) continue;
            double[][] frames = new double[2][];
            VehicleArmCouplers.Head[] heads = {link.headA, link.headB};
            for (int side = 0; side < 2; ++side) {
                VehicleArmCouplers.Head head = heads[side];
                // Heads that are not on an arm keep the identity rotation as their local frame.
                double[] local = RigidTransform.IDENTITY.r;
                if (head.address.arm != null) {
                    GearTileEntity arm = (GearTileEntity) craft.view.tiles.get(head.address.arm);
                    // When phases is null the arm's live progress is used; otherwise the supplied
                    // phase for this arm position is used.
                    double phase = phases == null ? arm.progress() : phases.get(head.address.arm);
                    double[] raw = VehicleArmCouplers.payloadFrame(arm.payload(), arm, phase).r;
                    int[] nativeBasis = arm.payload().placedTileBasis();
                    // local is raw multiplied by the transpose of the integer placed-tile basis:
                    // entry (row, col) sums raw[row][k] times basis[col][k].
                    local = new double[9];
                    for (int row = 0; row < 3; ++row) {
                        for (int col = 0; col < 3; ++col) {
                            for (int k = 0; k < 3; ++k) {
                                local[row * 3 + col] += raw[row * 3 + k] * nativeBasis[col * 3 + k];
                            }
                        }
                    }
                }
                // This is the body rotation at the given partial tick; frames[side] = body ×
                // local, a plain 3x3 product in row-major order.
                double[] body = craft.articulation.renderBody(craft.articulation.bodyAt(head.carrier), partial).r;
                frames[side] = new double[9];
                for (int row = 0; row < 3; ++row) {
                    for (int col = 0; col < 3; ++col) {
                        for (int k = 0; k < 3; ++k) {
                            frames[side][row * 3 + col] += body[row * 3 + k] * local[k * 3 + col];
                        }
                    }
                }
            }
            // Example: if the two frames differ by 0.02 in one entry and by at most 0.01
            // elsewhere, this link contributes 0.02.
            for (int component = 0; component < 9; ++component) {
                error = Math.max(error, Math.abs(frames[0][component] - frames[1][component]));
            }
        }
        return error;
    }

    /** Diagnostic summary of the arm and vehicle state. */
    public static String status(EntityGroundVehicle craft, BlockPos arm) {
        // Returns a label instead of throwing when there is no craft or structure, or when the
        // position in the vehicle view holds no GearTileEntity.
        if (craft == null || craft.structure == null) return "no craft";
        TileEntity raw = craft.view.func_175625_s(arm);
        if (!(raw instanceof GearTileEntity)) return "no arm at " + arm;
        GearTileEntity tile = (GearTileEntity) raw;
        // The payload field reads "none" when there is no payload, "native" when it is
        // materialized, and "captured" otherwise.
        return "target=" + tile.target() + " progress=" + tile.progress()
            + " blocked=" + tile.motionBlocked()
            + " payload=" + (tile.payload() == null ? "none"
                : tile.payload().materialized() ? "native" : "captured")
            + " joints=" + craft.articulation.jointCount()
            + " error=" + tile.error()
            + " cacheWaits=" + craft.collisionCache.waits()
            + " entries=" + craft.collisionCache.entries()
            + " generation=" + craft.collisionCache.generation()
            + " bypass=" + craft.collisionCache.bypass()
            + " failure=" + craft.collisionCache.failure()
            + " obstruction=" + craft.articulation.lastObstruction
            + " budgetStops=" + craft.articulation.budgetStops;
    }

    /**
     * Fixture-safe neutrality probe; only runs on the owning server thread and
     * reports whether the general pose is ready with no live bodies.
     */
    public static boolean neutralEnvelope(EntityGroundVehicle craft) {
        // Throws unless the reprolab property is set, the craft's world is a WorldServer, and the
        // call comes from that server's own thread.
        if (System.getProperty("evmevel.reprolab") == null || !(craft.field_70170_p instanceof WorldServer)
                || !((WorldServer) craft.field_70170_p).func_73046_m().func_152345_ab()) {
            throw new IllegalStateException("Disposable owning-thread fixture only");
        }
        // Returns true only when the general pose is ready and contains no bodies.
        return craft.generalPoseReady() && craft.currentGeneralPose().bodies.isEmpty();
    }

    /** Squared rendered Coupler separations, pair by pair. */
    public static double[] renderedContactDistances(EntityGroundVehicle craft, Map<BlockPos, Double> phases,
                                                    float partial) {
        // Throws unless the craft's world is the client (rendering) side and the reprolab property
        // is set.
        if (!craft.field_70170_p.field_72995_K || System.getProperty("evmevel.reprolab") == null) {
            throw new IllegalStateException("Disposable rendered fixture only");
        }
        VehicleArmCouplerPairs.Snapshot pairs = VehicleArmCouplerPairs.discoverForParking(
            VehicleArmCouplers.observe(craft.structure, craft.view));
        // One slot per discovered pair, in discovery order; an empty pair list gives an empty
        // array.
        double[] distances = new double[pairs.pairs.size()];
        int index = 0;
        for (VehicleArmCouplerPairs.Pair pair : pairs.pairs) {
            double[] a = new double[3];
            double[] b = new double[3];
            // Each head point is computed in its carrier's local space with the given phases, then
            // mapped through that carrier's render transform at partial.
            VehicleArmCouplers.point(pair.first, craft.view, phases, a);
            VehicleArmCouplers.point(pair.second, craft.view, phases, b);
            a = craft.articulation.renderBody(craft.articulation.bodyAt(pair.first.carrier), partial)
                .point(a[0], a[1], a[2]);
            b = craft.articulation.renderBody(craft.articulation.bodyAt(pair.second.carrier), partial)
                .point(b[0], b[1], b[2]);
            // The result is a squared distance with no square root: points 0.3 apart on one axis
            // and 0.4 on another give 0.25.
            for (int axis = 0; axis < 3; ++axis) {
                distances[index] += (a[axis] - b[axis]) * (a[axis] - b[axis]);
            }
            ++index;
        }
        return distances;
    }

    private VehicleArmCouplerFixture() { }
}

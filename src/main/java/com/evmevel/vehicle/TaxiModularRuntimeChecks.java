/*
 * Checks modular landing-gear height changes ("Taxi") on ground vehicles in a live server world;
 * the first broken expectation throws IllegalStateException through require. run builds a deck
 * carrying three three-section gear arms, for regular and Large gear at four headings. It then
 * assembles the deck into an EntityGroundVehicle, lowers it, parks it, recaptures it, raises it
 * and parks it again, checking height, wheel contact, cell counts and painting ownership at each
 * stage. settle and driveHeight tick a craft until every gear root is idle; roots and feet find
 * the controllers and their ground-contact heights. Source supplies a redstone channel signal for
 * the trigger-driven lowering case.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.gear.ArmStoredSections;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTaxiState;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.network.GearTaxiPacketChecks;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Runtime checks for native Taxi height changes of modular gear. */
public final class TaxiModularRuntimeChecks {
    private TaxiModularRuntimeChecks() {}

    /**
     * Redstone channel member whose channel (28742), range (256) and local signal come only from
     * its own fields. setRedstoneChannel and setChannelSignal ignore their input, so only set can
     * change what it transmits.
     */
    private static final class Source extends TileEntity implements RedstoneChannelMember {
        boolean on = true;

        public ChannelList transmittedChannels() {
            return getRedstoneChannels();
        }

        public int transmissionRange() {
            return 256;
        }

        public TileEntity channelTile() {
            return this;
        }

        public boolean isChannelMemberActive() {
            // Reports itself active only after a world has been assigned, which run does before
            // any signal change.
            return field_145850_b != null;
        }

        public int getRedstoneChannel() {
            // run writes the same number as the "Channels" setting of every root in the trigger
            // case.
            return 28742;
        }

        public void setRedstoneChannel(int channel) {}

        public boolean hasLocalRedstoneSignal() {
            return on;
        }

        public void setChannelSignal(boolean active) {}

        /**
         * The flag is updated before inputChanged, so anything reading hasLocalRedstoneSignal
         * during that notification sees the new value.
         */
        void set(boolean active) {
            on = active;
            RedstoneChannels.inputChanged(this);
        }
    }

    private static void require(boolean value, String reason) {
        if (!value) {
            throw new IllegalStateException("Taxi modular arms: " + reason);
        }
    }

    /**
     * Collects gear tiles in the craft's view that are both controllers and landing assemblies, in
     * the map's iteration order. Callers using get(0) need only one arbitrary root, and get(0)
     * throws if no root exists.
     */
    private static List<GearTileEntity> roots(EntityGroundVehicle craft) {
        List<GearTileEntity> roots = new ArrayList<GearTileEntity>();
        for (TileEntity tile : craft.view.tiles.values()) {
            if (tile instanceof GearTileEntity
                    && ((GearTileEntity) tile).isController()
                    && ((GearTileEntity) tile).isLandingAssembly()) {
                roots.add((GearTileEntity) tile);
            }
        }
        return roots;
    }

    /**
     * Takes the lowest bottom edge over the root's gear boxes at its current progress, shifts it
     * by the vehicle's vertical position and rounds to six decimals, so exact array comparisons
     * ignore floating-point noise. Example: low -2.5000000004 with y 190.0 gives 187.5. With no
     * boxes, low stays infinite and so does the result.
     */
    private static double foot(GearTileEntity root, double y) {
        double low = Double.POSITIVE_INFINITY;
        for (AxisAlignedBB box : GearGeometry.boxes(root, root.progress())) {
            low = Math.min(low, box.field_72338_b);
        }
        return Math.rint((low + y) * 1.0E6D) / 1.0E6D;
    }

    /**
     * Sorting makes comparisons of the result independent of the order in which roots are found.
     */
    private static double[] feet(EntityGroundVehicle craft) {
        return roots(craft).stream().mapToDouble(root -> foot(root, craft.field_70163_u))
            .sorted().toArray();
    }

    /**
     * Ticks the gear logic directly, up to 1500 times, until every root is idle. When raising,
     * idle means a root has no taxi state. When lowering, idle means its state has Phase 1. On
     * timeout it throws, listing each root's position, progress, error and state.
     */
    private static void settle(EntityGroundVehicle craft, boolean raising)
        throws Exception {
        boolean savedPose = false;
        // Decided once from the starting horizontal motion. When it is set, each step first moves
        // the craft by that motion, so the height change is tested while moving; with motion 0.005
        // on one axis, 100 steps move 0.5 blocks.
        boolean linearTruth = craft.field_70159_w != 0.0D
            || craft.field_70179_y != 0.0D;
        for (int step = 0; step < 1500; step++) {
            if (linearTruth) {
                craft.func_70107_b(craft.field_70165_t + craft.field_70159_w,
                    craft.field_70163_u,
                    craft.field_70161_v + craft.field_70179_y);
            }
            ModularGearVehicles.tick(craft);
            require(craft.structure != null,
                "a valid height change became unavailable");
            boolean idle = true;
            // savedPose limits this probe to once per lowering settle. It fires on the first
            // root's state only while it is mid-change: Phase 0 with 0 < Level < Amount.
            if (!raising && !savedPose) {
                NBTTagCompound state = roots(craft).get(0).taxiState();
                if (state != null && state.func_74762_e("Phase") == 0
                        && state.func_74769_h("Level") > 0.0D
                        && state.func_74769_h("Level") < state.func_74762_e("Amount")) {
                    NBTTagCompound snapshot = craft.structure.write();
                    boolean refused = false;
                    try {
                        // Rotation planning during a height change must throw
                        // IllegalArgumentException. The snapshot taken beforehand proves the
                        // refused call left the structure's written form untouched.
                        VehicleRotation.plan(craft);
                    } catch (IllegalArgumentException expected) {
                        refused = true;
                    }
                    require(refused && snapshot.equals(craft.structure.write()),
                        "in-flight native parking is refused without rewriting ownership");
                    // Reinstalling the saved intermediate pose must keep Y
                    // and the structure unchanged.
                    double poseY = craft.field_70163_u;
                    craft.install(VehicleStructure.read(snapshot));
                    require(craft.field_70163_u == poseY
                            && snapshot.equals(craft.structure.write()),
                        "saved intermediate Taxi pose reinstalls exactly");
                    savedPose = true;
                }
            }
            for (GearTileEntity root : roots(craft)) {
                NBTTagCompound state = root.taxiState();
                // A null state counts as busy while lowering but as idle while raising, because
                // the two directions end in opposite states.
                if (raising ? state != null
                        : (state == null
                            || state.func_74762_e("Phase") != 1)) {
                    idle = false;
                }
            }
            if (idle) return;
            // Each step sleeps at least one millisecond, so a full timeout lasts at least 1.5
            // seconds.
            Thread.sleep(1L);
        }
        StringBuilder status = new StringBuilder();
        for (GearTileEntity root : roots(craft)) {
            status.append(root.func_174877_v())
                .append(' ').append(root.progress())
                .append(' ').append(root.error())
                .append(' ').append(root.taxiState())
                .append(';');
        }
        throw new IllegalStateException("Taxi modular height timed out y="
            + craft.field_70163_u + " " + status);
    }

    /**
     * Drives the height change through the full entity update and the owner's input instead of
     * ticking the gear directly. The throttle flips every 8 steps, with steps 0 to 7 forward and 8
     * to 15 reverse, so the craft rocks in place rather than drifting away. Idle means taxiPhase
     * below 0 when raising, or equal to 1 when lowering.
     */
    private static void driveHeight(EntityGroundVehicle craft,
                                    EntityPlayerMP owner,
                                    boolean raise) throws Exception {
        double startX = craft.field_70165_t;
        double startZ = craft.field_70161_v;
        boolean translated = false;
        for (int step = 0; step < 1500; step++) {
            byte throttle = (byte) ((step / 8 % 2 == 0) ? 1 : -1);
            craft.driveSpeed = throttle * 0.04D;
            // The 2000 offset keeps raise sequence numbers (2000 and up) above any used while
            // lowering, which reach at most 1499.
            craft.input(owner, (raise ? 2000 : 0) + step,
                throttle, (byte) 0, false);
            craft.func_70071_h_();
            // The |= makes this sticky: one step more than 0.05 blocks from the start satisfies
            // the check, even if the rocking later returns the craft.
            translated |= Math.hypot(craft.field_70165_t - startX,
                craft.field_70161_v - startZ) > 0.05D;
            require(craft.structure != null,
                "driven height adjustment became unavailable");
            boolean idle = true;
            for (GearTileEntity root : roots(craft)) {
                int phase = root.taxiPhase();
                idle &= raise ? phase < 0 : phase == 1;
            }
            if (idle) {
                require(translated,
                    "full entity ticks never translated the driven craft");
                return;
            }
            Thread.sleep(1L);
        }
        throw new IllegalStateException("Driven Taxi height timed out xyz="
            + craft.field_70165_t + "," + craft.field_70163_u + "," + craft.field_70161_v + " roots="
            + roots(craft).stream()
                .map(root -> root.error() + " " + root.taxiState())
                .collect(Collectors.joining(";")));
    }

    /** Verifies regular and Large native Taxi height controls. */
    public static void run(WorldServer world, EntityPlayerMP owner)
        throws Exception {
        // Packet-level checks run before any world changes. The owner's position and held item are
        // saved so the outer finally can restore them.
        GearTaxiPacketChecks.run();
        BlockPos base = new BlockPos(1216, 190, 1215);
        double oldX = owner.field_70165_t;
        double oldY = owner.field_70163_u;
        double oldZ = owner.field_70161_v;
        ItemStack oldHand = owner.func_184614_ca();
        // Loads the chunks around a box a few blocks larger than the cleared area (-5 to 15), so
        // every later block write lands in a loaded chunk.
        for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-8, -2, -8), base.func_177982_a(18, 10, 18))) {
            world.func_175726_f(p);
        }
        try {
            // Eight cases, two sizes by four headings. Several extra probes run only in the first
            // case, regular gear at heading 0.
            for (boolean large : new boolean[]{false, true}) {
                for (int turn = 0; turn < 4; turn++) {
                    EntityGroundVehicle craft = null;
                    UUID paintingId = null;
                    try {
                        // Removes tile entities, then fills the box with air plus one stone floor
                        // layer: at base height for regular gear, one block lower for Large gear.
                        // Flag 2 sends the change to clients without neighbour updates.
                        for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-5, -2, -5), base.func_177982_a(15, 9, 15))) {
                            world.func_175713_t(p);
                            world.func_180501_a(p,
                                p.func_177956_o() == base.func_177956_o() - (large ? 1 : 0)
                                    ? Blocks.field_150348_b.func_176223_P()
                                    : Blocks.field_150350_a.func_176223_P(), 2);
                        }
                        // A 9 by 9 iron deck at height +5 forms the vehicle body. The seat,
                        // controller and south-facing engine are placed on it next.
                        for (int x = 1; x <= 9; x++) {
                            for (int z = 1; z <= 9; z++) {
                                world.func_180501_a(base.func_177982_a(x, 5, z), Blocks.field_150339_S.func_176223_P(), 2);
                            }
                        }
                        BlockPos seat = base.func_177982_a(4, 5, 4);
                        world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
                        // Runs the seat's placement hook with the owner as placer, as an ordinary
                        // player placement would.
                        ModBlocks.PILOT_SEAT.func_180633_a(world, seat, world.func_180495_p(seat), owner,
                            new ItemStack(ModBlocks.PILOT_SEAT));
                        world.func_180501_a(base.func_177982_a(5, 5, 4), Block.func_149684_b("evmevel:vehicle_controller").func_176223_P(), 2);
                        world.func_180501_a(base.func_177982_a(5, 5, 9), Block.func_149684_b("evmevel:impulse_engine").func_176223_P().func_177226_a(BlockPropulsionLight.FACING, EnumFacing.SOUTH), 2);
                        GearBlock extender = large ? GearRegistry.LARGE_GEAR_EXTENDER : GearRegistry.GEAR_EXTENDER;
                        GearBlock wheel = large ? GearRegistry.LARGE_LANDING_WHEEL : GearRegistry.LANDING_WHEEL;
                        // Three arm stands hang under the deck at height +4. For each, the owner
                        // stands two blocks up and diagonal, then uses the extender item on down
                        // faces, starting one block above the stand. The three sections and the
                        // wheel therefore stack downward from the stand.
                        for (BlockPos local : java.util.Arrays.asList(new BlockPos(2, 4, 2), new BlockPos(8, 4, 2), new BlockPos(5, 4, 8))) {
                            BlockPos stand = base.func_177971_a(local);
                            owner.func_70107_b(stand.func_177958_n() + 2.0D, stand.func_177956_o() + 2.0D, stand.func_177952_p() + 2.0D);
                            owner.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(extender, 3));
                            for (int section = 0; section < 3; section++) {
                                require(owner.func_184614_ca().func_179546_a(
                                    owner,
                                    world,
                                    stand.func_177984_a().func_177979_c(section),
                                    EnumHand.MAIN_HAND,
                                    EnumFacing.DOWN,
                                    0.5F, 0.5F, 0.5F
                                )
                                    == EnumActionResult.SUCCESS,
                                    "ordinary supported three-section arm placement");
                            }
                            owner.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(wheel));
                            require(owner.func_184614_ca().func_179546_a(
                                owner,
                                world,
                                stand.func_177979_c(2),
                                EnumHand.MAIN_HAND,
                                EnumFacing.DOWN,
                                0.5F, 0.5F, 0.5F
                            )
                                == EnumActionResult.SUCCESS,
                                "ordinary wheel placement");
                            // The tile at the stand is the top section. It gets the owner as
                            // operator before rebuild, and must then report a three-high column.
                            GearTileEntity root = (GearTileEntity) world.func_175625_s(stand);
                            root.operator(owner);
                            require(root.rebuild()
                                && root.assembly().columnHeight() == 3,
                                "native three-high wheel assembly forms");
                        }
                        // Hangs a painting on the deck's north edge. Writing the entity to NBT and
                        // reading it back applies the forced art through the normal load path
                        // before checking that the surface supports it.
                        EntityPainting painting = new EntityPainting(world,
                            base.func_177982_a(4, 5, 0), EnumFacing.NORTH);
                        painting.field_70522_e = EntityPainting.EnumArt.KEBAB;
                        painting.func_70020_e(painting.func_189511_e(new NBTTagCompound()));
                        require(painting.func_70518_d()
                            && world.func_72838_d(painting),
                            "native painting supported by vehicle side");
                        paintingId = painting.func_110124_au();
                        // Each step call does up to 256 units of scan work; the empty loop repeats
                        // until the scan reports completion.
                        VehicleScan armScan = new VehicleScan(world, seat);
                        while (!armScan.step(256)) {
                        }
                        require(armScan.result != null && armScan.error == null,
                            "native previous-layout scan " + armScan.error);
                        // Every scanned cell's tile data must match what the scan's view of the
                        // world returns for that position.
                        VehicleWorld oldView = new VehicleWorld(world, armScan.result);
                        for (VehicleStructure.Cell cell : armScan.result.cells) {
                            MovingBlockSupport.requireExactTileData(cell,
                                oldView.func_175625_s(cell.pos));
                        }
                        // Moves the owner clear of the deck, two blocks outside the corner and six
                        // above, before assembly.
                        owner.func_70107_b(base.func_177958_n() - 2.0D,
                            base.func_177956_o() + 6.0D, base.func_177952_p() - 2.0D);
                        // An empty default leaves both painting recovery branches below inactive.
                        String armRecovery = System.getProperty(
                            "evmevel.armRecoveryPhase", "");
                        // The first case assembles through a queued transfer under slowDisk. The
                        // final lambda tests that the native painting and seat are still in the
                        // world while the transfer is in progress.
                        if (!large && turn == 0) {
                            if (armRecovery.contains("painting-")) {
                                VehiclePaintingRecoveryChecks.prepare(world,
                                    armScan.result, armScan.origin,
                                    painting, armRecovery);
                            }
                            // One-element arrays carry the result and error out of the lambdas,
                            // which can only capture effectively final locals.
                            final EntityGroundVehicle[] built =
                                new EntityGroundVehicle[1];
                            final Exception[] failed = new Exception[1];
                            UUID nativePainting = paintingId;
                            VehicleTransferRuntimeChecks.slowDisk(world,
                                () -> VehicleTransfer.submit(world,
                                    armScan.result, armScan.origin,
                                () -> {
                                    VehicleTransfer.geometry(world,
                                        armScan.result);
                                    built[0] = VehicleTransfer.assemble(
                                        world, armScan.result,
                                        armScan.origin, owner);
                                }, error -> failed[0] = error),
                                () -> world.func_175733_a(
                                    nativePainting) == painting
                                    && !painting.field_70128_L
                                    && world.func_180495_p(seat).func_177230_c()
                                        == ModBlocks.PILOT_SEAT);
                            require(failed[0] == null && built[0] != null,
                                "queued painting assembly completes after "
                                    + "durable preparation: " + failed[0]);
                            craft = built[0];
                            // This branch is expected to leave through drain. If drain returns
                            // normally, the throw reports that the expected stop point was never
                            // reached.
                            if (armRecovery.contains("painting-park")) {
                                VehiclePaintingRecoveryChecks.parking(
                                    world, armRecovery);
                                EntityGroundVehicle parkedCraft = craft;
                                VehicleRotation.Plan target =
                                    VehicleRotation.plan(craft);
                                VehicleTransfer.submit(world, null,
                                    target.origin,
                                    () -> VehicleTransfer.park(world,
                                        parkedCraft, target.origin,
                                        owner, false),
                                    error -> failed[0] = error);
                                VehicleTransferRuntimeChecks.drain(world);
                                throw new IllegalStateException(
                                    "Painting crash barrier was not reached");
                            }
                        } else {
                            craft = VehicleTransfer.assemble(world,
                                armScan.result, armScan.origin, owner);
                        }
                        // Sets headings 0, 90, 180 and 270 degrees across the four turns.
                        craft.field_70177_z = turn * 90.0F;
                        craft.view.origin = armScan.origin;
                        // Assembly must move the painting into the structure: gone from the world
                        // by UUID, and present as exactly one entry.
                        require(world.func_175733_a(paintingId) == null
                            && VehiclePaintings.entries(craft.structure).func_74745_c() == 1,
                            "assembly has one captured painting and no native duplicate");
                        // Baseline height, feet and cell count for the two-block lowering checked
                        // after the trigger or target step.
                        double expanded = craft.field_70163_u;
                        double[] anchorFeet = feet(craft);
                        int originalCount = craft.structure.cells.size();
                        if (!large && turn == 0) {
                            // Builds a second craft from the same cells plus one iron block at the
                            // deck's maximum x. It is posed at a 17 degree yaw with fractional
                            // offsets (0.25, 0.25, 0.375) and small horizontal motion. The main
                            // craft moves 64 blocks along x for the duration, and the finally
                            // block restores it.
                            List<VehicleStructure.Cell> rrFaces = new ArrayList<VehicleStructure.Cell>(craft.structure.cells);
                            rrFaces.add(new VehicleStructure.Cell(
                                new BlockPos((int) craft.structure.bounds.field_72336_d, 5, 5),
                                Blocks.field_150339_S.func_176223_P(), null));
                            EntityGroundVehicle rrDial = new EntityGroundVehicle(world);
                            rrDial.install(new VehicleStructure(rrFaces,
                                craft.structure.seat, craft.structure.facing,
                                craft.structure.gearCount));
                            rrDial.func_70107_b(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v);
                            rrDial.field_70177_z = 90.0F;
                            double baseX = craft.field_70165_t;
                            double baseY = craft.field_70163_u;
                            double baseZ = craft.field_70161_v;
                            craft.func_70107_b(baseX + 64.0D, baseY, baseZ);
                            try {
                                rrDial.field_70177_z = 17.0F;
                                rrDial.func_70107_b(rrDial.field_70165_t + 0.25D,
                                    rrDial.field_70163_u + 0.25D,
                                    rrDial.field_70161_v + 0.375D);
                                rrDial.field_70159_w = 0.005D;
                                rrDial.field_70179_y = 0.003D;
                                double originalRrY = rrDial.field_70163_u;
                                double[] rrFeet = feet(rrDial);
                                int rrCount = rrDial.structure.cells.size();
                                roots(rrDial).get(0).target(false);
                                settle(rrDial, false);
                                // Going from three sections to one drops the chassis exactly two
                                // blocks, so 195.25 becomes 193.25, while the feet stay equal. Six
                                // fewer cells means two stored sections for each of the three
                                // roots.
                                require(Math.abs(rrDial.field_70163_u - originalRrY + 2.0D) < 1.0E-6D
                                    && Arrays.equals(rrFeet, feet(rrDial)),
                                    "moving noncardinal craft lowers exactly two blocks with grounded feet");
                                require(rrDial.structure.cells.size() == rrCount - 6,
                                    "moving contraction retains all removed native arm sections");
                                roots(rrDial).get(0).target(true);
                                settle(rrDial, true);
                                require(Math.abs(rrDial.field_70163_u - originalRrY) < 1.0E-6D
                                    && Arrays.equals(rrFeet, feet(rrDial))
                                    && rrDial.structure.cells.size() == rrCount,
                                    "moving expansion restores height and every native arm section");
                                // Resets the craft to the base position plus fractional offsets
                                // and zeroes its motion. The owner boards so driveHeight can feed
                                // input; the inner finally dismounts the owner only if still
                                // riding this craft.
                                rrDial.func_70107_b(baseX + 0.25D, baseY,
                                    baseZ + 0.375D);
                                rrDial.field_70179_y = 0.0D;
                                rrDial.field_70181_x = 0.0D;
                                rrDial.field_70159_w = 0.0D;
                                double driveStartY = rrDial.field_70163_u;
                                double[] driveStartFeet = feet(rrDial);
                                require(rrDial.board(owner),
                                    "driver boards full entity height probe");
                                try {
                                    roots(rrDial).get(0).target(false);
                                    driveHeight(rrDial, owner, false);
                                    require(Math.abs(rrDial.field_70163_u - driveStartY + 2.0D) < 1.0E-6D
                                        && Arrays.equals(driveStartFeet, feet(rrDial)),
                                        "full entity motion lowers exactly two blocks while grounded");
                                    roots(rrDial).get(0).target(true);
                                    driveHeight(rrDial, owner, true);
                                    require(Math.abs(rrDial.field_70163_u - driveStartY) < 1.0E-6D
                                        && Arrays.equals(driveStartFeet, feet(rrDial))
                                        && rrDial.structure.cells.size() == rrCount,
                                        "full entity motion raises and restores every retained section");
                                } finally {
                                    if (owner.func_184187_bx() == rrDial)
                                        owner.func_184210_p();
                                }
                            } finally {
                                // Closes the probe craft's signals and removes it, then returns
                                // the main craft to its recorded position.
                                rrDial.signals.close();
                                rrDial.func_70106_y();
                                craft.func_70107_b(baseX, baseY, baseZ);
                            }
                        }
                        if (!large && turn == 0) {
                            // After a two-block drop the deck at height +5 would occupy height +3.
                            // Stone at (5,3,5) blocks that footprint, so one tick with a lowered
                            // target must leave height and written structure unchanged. The stone
                            // is then removed.
                            BlockPos occupied = base.func_177982_a(5, 3, 5);
                            world.func_180501_a(occupied,
                                Blocks.field_150348_b.func_176223_P(), 2);
                            NBTTagCompound before = craft.structure.write();
                            roots(craft).get(0).target(false);
                            ModularGearVehicles.tick(craft);
                            require(craft.field_70163_u == expanded
                                && before.equals(craft.structure.write()),
                                "occupied final footprint changed the original owner");
                            world.func_175698_g(occupied);
                        }
                        if (!large && turn == 0) {
                            // Sets each root to Trigger 1 on the Source's channel. Switching the
                            // signal off starts the lowering; no target call is made in this
                            // branch. Trigger is set back to 0 afterwards, and the source is
                            // unregistered even on failure.
                            Source redstone = new Source();
                            redstone.func_145834_a(world);
                            // Places the source three blocks west of the craft's block position.
                            redstone.func_174878_a(new BlockPos(craft).func_177985_f(3));
                            try {
                                for (GearTileEntity root : roots(craft)) {
                                    NBTTagCompound configuration = root.settings();
                                    configuration.func_74768_a("Trigger", 1);
                                    configuration.func_74778_a("Channels", "28742");
                                    root.configure(configuration);
                                }
                                redstone.set(false);
                                settle(craft, false);
                                for (GearTileEntity root : roots(craft)) {
                                    NBTTagCompound configuration = root.settings();
                                    configuration.func_74768_a("Trigger", 0);
                                    root.configure(configuration);
                                }
                            } finally {
                                RedstoneChannels.unregister(redstone);
                            }
                        } else {
                            roots(craft).get(0).target(false);
                            settle(craft, false);
                        }
                        // Holds for every case: a two-block drop with the feet unchanged and six
                        // cells fewer than before lowering.
                        require(Math.abs(craft.field_70163_u - (expanded - 2.0D)) < 1.0E-6D
                            && Arrays.equals(anchorFeet, feet(craft)),
                            "three-to-one lowering keeps every foot anchored");
                        require(craft.structure.cells.size() == originalCount - 6,
                            "exactly six removed native arm sections are retained");
                        // Each root must be one high, own its stored sections, pass state
                        // validation, and keep two sections, which accounts for the six removed
                        // cells across three roots.
                        for (GearTileEntity root : roots(craft)) {
                            require(root.assembly().columnHeight() == 1
                                && root.hasTaxiSections(),
                                "short native topology owns retained material");
                            GearTaxiState.validate(root.taxiState());
                            require(ArmStoredSections.retained(
                                    root.taxiState().func_74775_l("Sections"))
                                .size() == 2,
                                "each root retains its two original sections");
                        }
                        // Writing and reading the structure gives an independent copy. Four
                        // quarter-turn rotations must reproduce its written form exactly.
                        VehicleStructure taxiSubject = VehicleStructure.read(
                            craft.structure.write());
                        VehicleStructure rotatedTaxi = taxiSubject;
                        for (int rotation = 0; rotation < 4; rotation++) {
                            rotatedTaxi = VehicleRotation.rotate(rotatedTaxi,
                                new VehicleWorld(world, rotatedTaxi), 1);
                        }
                        require(rotatedTaxi.write().equals(taxiSubject.write()),
                            "four saved rotations preserve retained arm sections and topology");
                        // Marks the first cell carrying a TaxiArm compound with
                        // UnknownRecoveryMode and stores the damaged structure under "Craft" with
                        // a fresh UUID. Loading it must leave no structure or view, yet write the
                        // identical Craft tag back.
                        if (!large && turn == 0) {
                            List<VehicleStructure.Cell> cells =
                                new ArrayList<VehicleStructure.Cell>();
                            boolean altered = false;
                            for (VehicleStructure.Cell cell : taxiSubject.cells) {
                                NBTTagCompound data = cell.tileData();
                                if (!altered && data != null
                                        && data.func_150297_b("TaxiArm", 10)) {
                                    data.func_74775_l("TaxiArm")
                                        .func_74757_a("UnknownRecoveryMode", true);
                                    altered = true;
                                    cells.add(new VehicleStructure.Cell(
                                        cell.pos, cell.state, data));
                                } else {
                                    cells.add(cell);
                                }
                            }
                            VehicleStructure damaged = new VehicleStructure(
                                cells, taxiSubject.seat, taxiSubject.facing,
                                taxiSubject.gearCount);
                            NBTTagCompound saved = damaged.write();
                            NBTTagCompound entityData =
                                craft.func_189511_e(new NBTTagCompound());
                            entityData.func_74782_a("Craft", saved.func_74737_b());
                            entityData.func_186854_a("UUID", UUID.randomUUID());
                            EntityGroundVehicle loaded = new EntityGroundVehicle(world);
                            loaded.func_70020_e(entityData);
                            require(loaded.structure == null
                                && loaded.view == null
                                && loaded.func_189511_e(new NBTTagCompound())
                                    .func_74775_l("Craft").equals(saved),
                                "unknown Taxi recovery data leaves inert entity retaining exact original snapshot");
                            loaded.func_70106_y();
                        }
                        // Parks the lowered craft at its planned origin. The craft must be dead
                        // with no transfer pending, and the painting must be back in the world
                        // under its UUID.
                        VehicleRotation.Plan shortPlan = VehicleRotation.plan(craft);
                        VehicleTransfer.park(world, craft, shortPlan.origin, owner, false);
                        require(craft.field_70128_L
                            && !VehicleTransfer.pending(world),
                            "real native parking completes durable ownership transfer");
                        craft = null;
                        require(world.func_175733_a(paintingId)
                            instanceof EntityPainting,
                            "parking restores native painting UUID exactly once");
                        // Each parked cell must appear with the exact planned block state. Each
                        // controller among them must still hold its stored sections, and a normal
                        // update tick must leave its progress unchanged.
                        for (VehicleStructure.Cell cell : shortPlan.structure.cells) {
                            BlockPos global = shortPlan.origin.func_177971_a(cell.pos);
                            require(world.func_180495_p(global) == cell.state,
                                "short native state materializes exactly");
                            TileEntity loadedTile = world.func_175625_s(global);
                            if (loadedTile instanceof GearTileEntity) {
                                GearTileEntity shortRoot = (GearTileEntity) loadedTile;
                                if (shortRoot.isController()) {
                                    require(shortRoot.hasTaxiSections(), "parked root retains unused material");
                                    double before = shortRoot.progress();
                                    shortRoot.func_73660_a();
                                    require(shortRoot.progress() == before,
                                        "ordinary native tick does not consume retained sections");
                                }
                            }
                        }
                        // Checks each gear tile whose loaded controller still holds stored
                        // sections. Harvesting must fail and leave the same tile in place,
                        // entities must not be able to destroy it, and explosion resistance must
                        // be at least 6.0E6.
                        for (VehicleStructure.Cell cell : shortPlan.structure.cells) {
                            BlockPos global = shortPlan.origin.func_177971_a(cell.pos);
                            TileEntity retainedProbe = world.func_175625_s(global);
                            if (retainedProbe instanceof GearTileEntity) {
                                GearTileEntity root = (GearTileEntity) retainedProbe;
                                GearTileEntity retainedController =
                                    root.loadedController();
                                if (retainedController
                                        != null && retainedController.hasTaxiSections()) {
                                    // Members holding retained material must resist
                                    // harvesting, entity destruction and explosions.
                                    require(!owner.field_71134_c.func_180237_b(global)
                                            && world.func_175625_s(global) == retainedProbe,
                                        "retained native assembly member cannot publish an unjournaled recovery drop");
                                    require(!cell.state.func_177230_c().canEntityDestroy(
                                            cell.state, world, global, owner)
                                            && cell.state.func_177230_c().getExplosionResistance(
                                                world, global, owner, null) >= 6.0E6F,
                                        "retained member is protected from entity/explosion destruction");
                                }
                            }
                        }
                        // Rescans from the parked seat's world position and assembles again. The
                        // painting must again appear only as one captured entry.
                        BlockPos pilot = shortPlan.origin.func_177971_a(shortPlan.structure.seat);
                        VehicleScan recaptureScan = new VehicleScan(world, pilot);
                        while (!recaptureScan.step(256)) {
                        }
                        require(recaptureScan.result != null && recaptureScan.error == null, "short native craft recaptures " + recaptureScan.error);
                        craft = VehicleTransfer.assemble(world, recaptureScan.result, recaptureScan.origin, owner);
                        require(world.func_175733_a(paintingId) == null
                            && VehiclePaintings.entries(craft.structure).func_74745_c() == 1,
                            "painting survives native recapture without duplication");
                        // Raising after recapture must keep the feet, restore the original cell
                        // count, return each root to three high with no leftover payload, and
                        // never end below the recaptured height.
                        double[] rebasedFeet = feet(craft);
                        double shortRebased = craft.field_70163_u;
                        roots(craft).get(0).target(true);
                        settle(craft, true);
                        require(Arrays.equals(rebasedFeet, feet(craft)),
                            "recaptured raising keeps physical wheels anchored");
                        require(craft.structure.cells.size() == originalCount,
                            "raising restores every retained native arm section exactly once");
                        for (GearTileEntity root : roots(craft)) {
                            require(root.assembly().columnHeight() == 3
                                && !root.hasRetainedPayload(),
                                "expanded root restores original height without a retained duplicate");
                        }
                        require(craft.field_70163_u >= shortRebased - 1.0E-6D,
                            "raising never lowers the chassis after recapture rebasing");
                        // Parks the raised craft, then checks the first controller found:
                        // harvesting must succeed and leave air. The loop stops after that one
                        // tile.
                        VehicleRotation.Plan extendedPlan = VehicleRotation.plan(craft);
                        VehicleTransfer.park(world, craft, extendedPlan.origin, owner, false);
                        craft = null;
                        for (VehicleStructure.Cell cell : extendedPlan.structure.cells) {
                            BlockPos global = extendedPlan.origin.func_177971_a(cell.pos);
                            TileEntity completedTile = world.func_175625_s(global);
                            if (completedTile instanceof GearTileEntity
                                    && ((GearTileEntity) completedTile).isController()) {
                                require(owner.field_71134_c.func_180237_b(global)
                                    && world.func_175623_d(global),
                                    "raised native controller returns to ordinary mining");
                                break;
                            }
                        }
                        System.out.println("[evmevel][reprolab] taxi-modular case PASS large=" + large
                            + " heading=" + (turn * 90) + " native-park-recapture raise original-material-count");
                    } finally {
                        // Per-case cleanup: remove any live craft, recover any pending transfer,
                        // and remove the painting by UUID if it is in the world.
                        if (craft != null) {
                            craft.signals.close();
                            craft.func_70106_y();
                        }
                        if (VehicleTransfer.pending(world)) {
                            VehicleTransfer.recover(world);
                        }
                        if (paintingId != null) {
                            Entity painting = world.func_175733_a(paintingId);
                            if (painting != null) {
                                world.func_72973_f(painting);
                            }
                        }
                    }
                }
            }
        } finally {
            // Restores the owner's held item and position, then clears tile entities and sets the
            // whole test box to air.
            owner.func_184611_a(EnumHand.MAIN_HAND, oldHand);
            owner.func_70107_b(oldX, oldY, oldZ);
            for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-5, -2, -5), base.func_177982_a(15, 9, 15))) {
                world.func_175713_t(p);
                world.func_175698_g(p);
            }
        }
        System.out.println("[evmevel][reprolab] taxi-modular PASS regular-Large four-headings "
            + "native-three-to-one anchored-feet preflight-refusal saved-rotation real-park-recapture "
            + "reversible-section-ownership moving-noncardinal-fractional-pose");
    }
}

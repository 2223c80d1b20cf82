/*
 * Runtime self-checks for support-contact steering. `run` resets a shared assertion counter and
 * first sweeps synthetic `VehicleSteering.Profile` values through `VehicleControls.yawChange` and
 * `autopilotYawLimit`. It then builds cell lists of wheels, Tracks, legacy gear and modular gear,
 * wraps them in a `VehicleStructure` and `VehicleWorld`, and checks the contact counts, mean
 * radius, wheelbase and radius factor that `VehicleSteering` derives. Every assertion goes through
 * `require`, which counts it and throws on the first failure, so the pass line with the count is
 * printed only when all checks succeed. Some checks place and remove real blocks, load chunks and
 * step a live `EntityGroundVehicle`, so `run` needs a live world with the mod's blocks registered.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.track.TrackRegistry;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.tiles.TileEntityLandingGear;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/**
 * Runtime checks for support-contact Taxi steering: counts wheel and Track
 * contacts, their mean radius and wheelbase, and drives the shared controller.
 */
public final class VehicleSteeringChecks {
    /**
     * Number of assertions evaluated since the last `run` started, passing ones included; only the
     * final pass message reads it.
     */
    private static int checks;

    /**
     * Every assertion funnels through here. The counter rises before the test, so a failing check
     * is counted too, and the thrown message is prefixed so the failing rule is readable in logs.
     */
    private static void require(boolean value, String why) {
        checks++;
        if (!value) {
            throw new IllegalStateException("Taxi steering: " + why);
        }
    }

    /**
     * Uses an absolute tolerance of 1e-7, not a relative one. Float results widened to double pass
     * against decimal literals. For example, 0.6F widens to 0.60000002384, which is 2.4e-8 from
     * 0.6 and so within the bound.
     */
    private static void near(double actual, double expected, String why) {
        require(Math.abs(actual - expected) < 1.0E-7, why + " actual=" + actual
                + " expected=" + expected);
    }

    /**
     * Needs a world whose registry holds the evmevel blocks and which allows blocks to be set near
     * the fixed coordinates used by `modular`, `sweptTrackTurn` and `actualController`.
     */
    public static void run(World world) {
        // Reset so the printed count covers only this run and not earlier calls.
        checks = 0;
        // Radius 0.08 builds a three-contact Track-only profile; every other radius builds three
        // wheels and no Tracks. This mirrors the Track radius that the real profiles are checked
        // against below.
        for (double radius : new double[] { 1.0D, 0.65D, 0.45D, 0.08D }) {
            // A wheelbase of 0 and one of 10000 probe the degenerate extremes, where a naive turn
            // radius would divide by zero or shrink yaw to nothing.
            for (double wheelbase : new double[] { 0.0D, 1.0D, 2.0D, 4.0D, 16.0D,
                    64.0D, 10000.0D }) {
                for (float intent : new float[] { -1.0F, -0.4F, 0.4F, 1.0F }) {
                    VehicleSteering.Profile profile = new VehicleSteering.Profile(
                            radius == 0.08D ? 0 : 3, radius == 0.08D ? 3 : 0,
                            radius, wheelbase);
                    // The expected limit is min(8, 3 / radiusFactor). With the proportional rule
                    // checked later, a Large pair at wheelbase 2 has factor 0.5 and a limit of 6.
                    // At wheelbase 1 the factor is 0.25, which gives 12 before the cap brings it
                    // to 8.
                    near(VehicleControls.autopilotYawLimit(profile, false),
                            (float)Math.min(8.0D, 3.0D / profile.radiusFactor),
                            "Autopilot Taxi uses same mean radius and wheelbase with bounded route yaw");
                    // With the second argument true, the limit is a fixed 3 whatever the profile
                    // holds.
                    near(VehicleControls.autopilotYawLimit(profile, true), 3.0D,
                            "Autopilot Hover route yaw remains unchanged");
                    // The same intent is evaluated at speed +0.20 and -0.20, with both flags false
                    // and the final argument true, so the two results can be compared for mirror
                    // symmetry.
                    float forward = VehicleControls.yawChange(intent, 0.20D, false, false, profile, true);
                    float reverse = VehicleControls.yawChange(intent, -0.20D, false, false, profile, true);
                    // Reversing inverts the yaw for the same steering input.
                    require(forward == -reverse && Math.signum(forward) == Math.signum(intent),
                            "reverse retains intuitive inverted steering for every support kind");
                    // Degenerate wheelbases cannot become infinite yaw.
                    require(Float.isFinite(forward)
                            && Math.abs(forward) <= 8.0F,
                            "degenerate and maximum wheelbases have finite bounded angular steps");
                    // Radius 1.0 with wheelbase 4 is the reference point whose radius factor is 4
                    // / 4 = 1. Here the profile-aware overload must equal the four-argument one
                    // exactly.
                    if (radius == 1.0D && wheelbase == 4.0D) {
                        near(forward, VehicleControls.yawChange(intent, 0.20D, false, false),
                                "Large four-block reference preserves current Taxi steering");
                    }
                    // At zero speed with the first flag set, the profile must have no effect, so
                    // the two overloads agree for every radius and wheelbase.
                    near(VehicleControls.yawChange(intent, 0.0D, true, false, profile, true),
                            VehicleControls.yawChange(intent, 0.0D, true, false),
                            "stationary Hover unchanged");
                    // With both flags set, manual steering contributes no yaw at all, even while
                    // reversing.
                    near(VehicleControls.yawChange(intent, -0.2D, true, true, profile, true), 0.0D,
                            "Hover Autopilot remains responsible for yaw");
                    // Only Track-only vehicles pivot in place, and only when grounded.
                    require((VehicleControls.yawChange(intent, 0.0D, false, false, profile, true) != 0.0F)
                            == (radius == 0.08D), "only pure Tracks pivot without rolling");
                    // The final argument false suppresses the stationary pivot for every profile,
                    // including the Track-only one that pivots when it is true.
                    near(VehicleControls.yawChange(intent, 0.0D, false, false, profile, false), 0.0D,
                            "airborne Tracks cannot pivot in place");
                }
            }
        }

        // Looks up registered blocks by their `evmevel` path and casts them. A block that is not a
        // `BlockWheel` fails here before any check runs.
        BlockWheel small = wheel("wheel_small");
        BlockWheel medium = wheel("wheel_medium");
        BlockWheel large = wheel("wheel_large");
        // Three contacts spaced 4 blocks apart on both x and z give the same wheelbase of 4
        // whichever horizontal axis the facing makes longitudinal.
        for (EnumFacing facing : EnumFacing.field_176754_o) {
            for (BlockWheel wheel : new BlockWheel[] { large, medium, small }) {
                // Fresh list per facing and wheel type, so the profiles never share cells.
                List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
                // A regular Large contact includes its reserved source cells,
                // but the complete wheel contributes exactly one support value.
                for (int contact = 0; contact < 3; contact++) {
                    // Owners at (4,4,4), (8,4,4) and (4,4,8). Each call may add several cells for
                    // one wheel, because `addWheel` emits every member position.
                    addWheel(cells, wheel, new BlockPos(4 + (contact == 1 ? 4 : 0), 4,
                            4 + (contact == 2 ? 4 : 0)));
                }
                // The expected radii are 1.0 for Large, 0.65 for Medium and 0.45 for Small.
                VehicleSteering.Profile p = profile(world, cells, facing);
                require(p.wheels == 3 && p.tracks == 0, "all three actual wheels counted once; Large reserved source cells never multiply contacts");
                near(p.meanKindRadius, wheel == large ? 1.0D : (wheel == medium ? 0.65D : 0.45D),
                        "native wheel type radius");
                near(p.wheelbase, 4.0D, "wheelbase respects every local forward facing");
            }
        }

        // Four mixed wheels on a 4-by-4 square. The expected mean is (1.0 + 0.65 + 0.45 + 0.45) /
        // 4 = 0.6375, one term per physical wheel.
        List<VehicleStructure.Cell> mixed = new ArrayList<VehicleStructure.Cell>();
        addWheel(mixed, large, new BlockPos(4, 4, 4));
        addWheel(mixed, medium, new BlockPos(8, 4, 4));
        addWheel(mixed, small, new BlockPos(4, 4, 8));
        addWheel(mixed, small, new BlockPos(8, 4, 8));
        VehicleSteering.Profile p = profile(world, mixed, EnumFacing.NORTH);
        require(p.wheels == 4, "native Small two-pixel tire offset stays in ground support band");
        near(p.meanKindRadius, (1.0D + 0.65D + 0.45D + 0.45D) / 4.0D,
                "radius average weights physical multiplicity rather than roots or turn rates");
        // Copies the four ground wheels and adds a Large wheel six blocks higher and far off to
        // the side. It must be excluded from the support count.
        List<VehicleStructure.Cell> elevated = new ArrayList<VehicleStructure.Cell>(mixed);
        addWheel(elevated, large, new BlockPos(16, 10, 16));
        p = profile(world, elevated, EnumFacing.NORTH);
        require(p.wheels == 4, "higher decorative/cargo wheel does not alter support radius or wheelbase");

        // Styles 0, 1 and 2 must all count as Tracks with the same radius.
        for (int style = 0; style < 3; style++) {
            List<VehicleStructure.Cell> tracks = new ArrayList<VehicleStructure.Cell>();
            // Side-by-side actual Track blocks.
            for (int x = 4; x <= 6; x++) {
                addTrack(tracks, new BlockPos(x, 4, 4), style);
            }
            p = profile(world, tracks, EnumFacing.NORTH);
            require(p.wheels == 0 && p.tracks == 3 && p.tracksOnly(),
                    "connected physical Tracks all count individually for every selected native style");
            near(p.meanKindRadius, 0.08D, "all Track appearances share tank radius");
            // The three Tracks lie along x while the facing is NORTH, so their longitudinal spread
            // is zero. The profile still reports 1.0, a floor that keeps the radius factor away
            // from zero.
            near(p.wheelbase, 1.0D, "side-by-side tracks bound zero longitudinal spacing");
            // Builds one `VehicleWorld` and keeps one `VehicleSteering`, so the caching can be
            // observed across calls.
            VehicleWorld incremental = new VehicleWorld(world, structure(tracks, EnumFacing.NORTH));
            VehicleSteering cached = new VehicleSteering();
            VehicleSteering.Profile first = cached.profile(incremental);
            // Reference identity, not equality: an unchanged view must return the very same
            // `Profile` object.
            require(cached.profile(incremental) == first, "profile reused on unchanged vehicle frames");
            // Bumping `tileRevision` is the only change made. A new instance with the same Track
            // count shows a recomputation triggered by the revision alone.
            incremental.tileRevision++;
            VehicleSteering.Profile afterChange = cached.profile(incremental);
            require(afterChange != first && afterChange.tracks == 3,
                    "tile revisions reevaluate only indexed support candidates");
            List<VehicleStructure.Cell> mixedTracks = new ArrayList<VehicleStructure.Cell>(tracks);
            addWheel(mixedTracks, medium, new BlockPos(10, 4, 4));
            p = profile(world, mixedTracks, EnumFacing.NORTH);
            require(p.wheels == 1 && p.tracks == 3 && !p.tracksOnly(),
                    "mixed wheel and connected Track count each physical contact");
            // One Medium wheel and three Tracks give (0.65 + 3 × 0.08) / 4 = 0.89 / 4 = 0.2225.
            near(p.meanKindRadius, (0.65D + 3.0D * 0.08D) / 4.0D,
                    "mixed physical radius mean");
            // Adding a single wheel removes the stationary pivot that three Tracks alone would
            // have.
            near(VehicleControls.yawChange(1.0F, 0.0D, false, false, p, true), 0.0D,
                    "mixed wheeled craft still need travel");
        }

        // Two Large wheels separated along z, which is longitudinal for NORTH. The radius factor
        // must equal wheelbase / 4, so 1 gives 0.25, 12 gives 3.0 and 40 gives 10.0.
        for (int wheelbase : new int[] { 1, 2, 4, 12, 40 }) {
            List<VehicleStructure.Cell> wheels = new ArrayList<VehicleStructure.Cell>();
            addWheel(wheels, large, new BlockPos(4, 4, 4));
            addWheel(wheels, large, new BlockPos(4, 4, 4 + wheelbase));
            p = profile(world, wheels, EnumFacing.NORTH);
            near(p.radiusFactor, wheelbase / 4.0D,
                    "longitudinal wheelbase changes actual radius proportionally");
        }
        slowTurns();

        legacy(world);
        modular(world, false);
        modular(world, true);
        sweptTrackTurn(world);
        actualController(world, large);
        System.out.println("[evmevel][reprolab] taxi-steering PASS checks=" + checks
                + " native wheel/regular-Large modular/three Track styles physical counts radius mean wheelbase reverse stationary ground-only tank pivot unchangedHover bounded swept-collision");
    }
    /**
     * Low-speed and stationary steering ramps continuously from crawl to
     * rolling speed, symmetric in direction and steering side.
     */
    private static void slowTurns() {
        // Radius 1.0 with wheelbase 40 corresponds to radius factor 10 under the proportional rule
        // checked in `run`, a very long base.
        VehicleSteering.Profile largeBase = new VehicleSteering.Profile(5, 0, 1.0D, 40.0D);
        for (double speed : new double[] { -0.10D, -0.02D, 0.02D, 0.10D, 0.28D }) {
            // Baseline is the legacy yaw scaled down by the radius factor. At rolling speed the
            // profile-aware result must match it; at crawl speed it may exceed it.
            float original = VehicleControls.yawChange(1.0F, speed, false, false) / (float)largeBase.radiusFactor;
            float control = VehicleControls.yawChange(1.0F, speed, false, false,
                    largeBase, true);
            // Speeds of ±0.02 and ±0.10 count as crawl here, and only 0.28 is treated as ordinary
            // rolling.
            if (Math.abs(speed) <= 0.10D) {
                // At crawl speed a long wheelbase gets more than its plain
                // radius-scaled authority, but at most three times as much.
                require(control / original > 1.0F && control / original <= 3.0F,
                        "long wheelbase has tighter crawl steering in both directions");
            } else {
                near(control, original, "ordinary rolling steering retained");
            }
        }

        // Pairs a Small-wheel profile and a two-Track profile against short, reference and long
        // wheelbases.
        for (boolean tracks : new boolean[] { false, true }) {
            for (double wheelbase : new double[] { 1.0D, 4.0D, 16.0D }) {
                VehicleSteering.Profile profile = new VehicleSteering.Profile(
                        tracks ? 0 : 3, tracks ? 2 : 0, tracks ? 0.08D : 0.45D,
                        wheelbase);
                float previous = VehicleControls.yawChange(1.0F, 0.0D, false,
                        false, profile, true);
                if (tracks) {
                    // 0.60000002384185791 is 0.6F widened to double, the stationary Track pivot at
                    // full intent. `sweptTrackTurn` and `actualController` rely on this value.
                    near(previous, 0.60000002384185791D, "gentle stationary tracked pivot");
                }
                // Speed climbs from 0.001 to 0.240 in steps of 0.001, so any jump of 0.15 or more
                // between neighbouring steps is caught.
                for (int line = 1; line <= 240; line++) {
                    double speed = line * 0.001D;
                    float current = VehicleControls.yawChange(1.0F, speed, false,
                            false, profile, true);
                    // Authority must ramp continuously instead of snapping at a
                    // crawl threshold; it only rises unless the wheelbase is long.
                    require((profile.radiusFactor > 1.0D || current >= previous - 1.0E-6D)
                            && Math.abs(current - previous) < 0.15F,
                            "continuous crawl-to-roll steering without threshold jump");
                    // Negating speed must negate yaw at every step, which extends the reverse rule
                    // in `run` to creeping speeds.
                    near(VehicleControls.yawChange(1.0F, -speed, false, false,
                            profile, true), -current, "slow reverse steering mirrors forward");
                    // Negating intent must also negate yaw, so neither steering side gets more
                    // authority.
                    near(VehicleControls.yawChange(-1.0F, speed, false, false,
                            profile, true), -current, "slow left and right steering symmetric");
                    // For factors below 1, yaw stays at or under 1.15 up to speed 0.02, and at or
                    // under 3.2 over the whole ramp.
                    if (profile.radiusFactor < 1.0D && speed <= 0.02D) {
                        // Tight running gear must not jump to high-speed yaw
                        // while barely creeping.
                        require(current <= 1.15F, "tight running gear never snaps into high-speed yaw while creeping");
                    }
                    if (profile.radiusFactor < 1.0D) {
                        require(current <= 3.2D + 1.0E-6D,
                                "tight running gear stays at a controlled crawl-to-roll turn rate");
                    }
                    // Carries the value forward so the next step is compared with its immediate
                    // neighbour.
                    previous = current;
                }
            }
        }
    }

    /**
     * Resolves the registry name `evmevel:<path>`. The cast fails if the registered block is not a
     * `BlockWheel`.
     */
    private static BlockWheel wheel(String path) {
        return (BlockWheel)Block.func_149684_b("evmevel:" + path);
    }

    /**
     * Emits one cell per member that `members` returns for the owner. Each cell has `PART` set to
     * its index and no tile data, so a multi-cell wheel appears as its full footprint, as placed
     * in the world.
     */
    private static void addWheel(List<VehicleStructure.Cell> cells, BlockWheel wheel, BlockPos owner) {
        IBlockState reference = wheel.func_176223_P();
        List<BlockPos> stored = wheel.members(owner, reference);
        for (int part = 0; part < stored.size(); part++) {
            cells.add(new VehicleStructure.Cell(stored.get(part),
                    reference.func_177226_a((IProperty) BlockWheel.PART, Integer.valueOf(part)), null));
        }
    }

    /**
     * The Track tile is positioned and styled before it is serialised, so the cell's NBT carries
     * both the position and the chosen style.
     */
    private static void addTrack(List<VehicleStructure.Cell> cells, BlockPos position, int style) {
        TrackTile tile = new TrackTile();
        tile.func_174878_a(position);
        tile.style(style);
        cells.add(new VehicleStructure.Cell(position, TrackRegistry.COMPACT.func_176223_P(),
                tile.func_189515_b(new NBTTagCompound())));
    }

    /**
     * Copies the support cells and adds a pilot seat at (30,30,30), well away from all of them.
     * The seat position is also passed to the `VehicleStructure` constructor together with the
     * facing.
     */
    private static VehicleStructure structure(List<VehicleStructure.Cell> support, EnumFacing facing) {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>(support);
        BlockPos seat = new BlockPos(30, 30, 30);
        cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        return new VehicleStructure(cells, seat, facing, 3);
    }
    /**
     * A fresh `VehicleSteering` per call, so no cached profile carries over between fixtures.
     */
    private static VehicleSteering.Profile profile(World world, List<VehicleStructure.Cell> support,
                                                   EnumFacing facing) {
        return new VehicleSteering().profile(new VehicleWorld(world, structure(support, facing)));
    }

    /**
     * Takes the first registered telescopic gear that is not the non-wheeled variant. Each gear
     * size is then tested with three roots at x = 4, 12 and 20.
     */
    private static void legacy(World world) {
        BlockTelescopicLandingGear gear = null;
        for (Block block : Block.field_149771_c) { // Block REGISTRY
            if (block instanceof BlockTelescopicLandingGear
                    && !(block instanceof BlockNonWheeledLandingGear)) {
                gear = (BlockTelescopicLandingGear)block;
                break;
            }
        }
        require(gear != null, "legacy wheel block remains registered for saved vehicles");
        for (int size = 0; size < BlockTelescopicLandingGear.SIZES.length; size++) {
            List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
            for (int x = 4; x <= 20; x += 8) {
                BlockPos lowerMember = new BlockPos(x, 8, 4);
                TileEntityLandingGear member = new TileEntityLandingGear();
                member.func_174878_a(lowerMember);
                NBTTagCompound tag = member.func_189515_b(new NBTTagCompound());
                // The root's saved data selects the size index and a Progress of 1.0. The root
                // block state is also marked EXTENDED.
                tag.func_74768_a("GearSize", size);
                tag.func_74776_a("Progress", 1.0F);
                cells.add(new VehicleStructure.Cell(lowerMember,
                        gear.func_176223_P().func_177226_a(BlockTelescopicLandingGear.EXTENDED, true), tag));
                // Each root gets a LOWER cell one block below, whose tile names the root as owner.
                // These cells must not add to the three counted roots.
                TileEntityLandingGear reserved = new TileEntityLandingGear();
                reserved.func_174878_a(lowerMember.func_177977_b());
                reserved.setOwner(lowerMember);
                cells.add(new VehicleStructure.Cell(lowerMember.func_177977_b(), gear.func_176223_P()
                        .func_177226_a(BlockTelescopicLandingGear.LOWER, true)
                        .func_177226_a(BlockTelescopicLandingGear.EXTENDED, true),
                        reserved.func_189515_b(new NBTTagCompound())));
            }
            VehicleSteering.Profile p = profile(world, cells, EnumFacing.EAST);
            require(p.wheels == 3 && p.tracks == 0,
                    "legacy saved roots count once, excluding lower reservation cells");
            // Size indices 0 and 1 map to 0.45 and 0.65, and every index from 2 upward maps to
            // 1.0.
            near(p.meanKindRadius, size >= 2 ? 1.0D : (size == 1 ? 0.65D : 0.45D),
                    "actual legacy saved Small/Medium/Large/extraLarge native wheel size curvature");
        }
    }

    /**
     * Builds three real modular landing-wheel assemblies in the world, copies
     * them into a vehicle structure and checks their support profile. The
     * placed blocks are removed afterwards.
     */
    private static void modular(World world, boolean large) {
        // Fixed build site. The loop below touches every chunk in a box around it so that the
        // later block placement lands in loaded chunks.
        BlockPos root = new BlockPos(1450, 190, 1000);
        GearBlock mount = large ? GearRegistry.LARGE_GEAR_MOUNT : GearRegistry.GEAR_MOUNT;
        GearBlock foot = large ? GearRegistry.LARGE_LANDING_WHEEL : GearRegistry.LANDING_WHEEL;
        for (BlockPos clear : BlockPos.func_177980_a(root.func_177982_a(-3, -3, -3),
                root.func_177982_a(8, 3, 3))) {
            world.func_175726_f(clear);
        }
        try {
            for (int mountIndex = 0; mountIndex < 3; mountIndex++) {
                // Large mounts are spaced 3 blocks apart and regular ones 1 apart, so the three
                // assemblies span x offsets 0–6 or 0–2.
                BlockPos arm = root.func_177965_g(mountIndex * (large ? 3 : 1));
                world.func_180501_a(arm, mount.func_176223_P(), 2);
                world.func_180501_a(arm.func_177977_b(), foot.func_176223_P(), 2);
                // Only the Large foot receives the placement callback, with a null placer and a
                // stack of its own item.
                if (large) {
                    foot.func_180633_a(world, arm.func_177977_b(),
                            world.func_180495_p(arm.func_177977_b()), null,
                            new ItemStack(foot));
                }
                GearTileEntity gear = (GearTileEntity)world.func_175625_s(arm);
                // `rebuild` on the mount tile must report success for each assembly before any
                // cells are collected.
                require(gear.rebuild(), "native modular wheel assembly forms");
            }
            List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
            // Cells are stored relative to this corner. Tile NBT is shifted by origin minus
            // reference, so the saved positions match the relative cell positions.
            BlockPos reference = root.func_177982_a(-2, -3, -2);
            // The scan box covers every mount and foot placed above, and only `GearBlock` states
            // become cells.
            for (BlockPos current : BlockPos.func_177980_a(root.func_177982_a(-1, -2, -1),
                    root.func_177982_a(8, 0, 2))) {
                if (world.func_180495_p(current).func_177230_c() instanceof GearBlock) {
                    TileEntity tile = world.func_175625_s(current);
                    cells.add(new VehicleStructure.Cell(current.func_177973_b(reference),
                            world.func_180495_p(current), tile == null ? null
                            : com.evmevel.vehicle.VehicleTileData.translated(
                            tile.func_189515_b(new NBTTagCompound()),
                            net.minecraft.util.math.BlockPos.field_177992_a.func_177973_b(reference))));
                }
            }
            VehicleSteering.Profile p = profile(world, cells, EnumFacing.NORTH);
            require(p.wheels == 3 && p.tracks == 0,
                    "all native modular physical wheels count once regardless connected arm roots/reserved Large footprint");
            // Large landing wheels must give radius 1.0 and regular ones 0.45.
            near(p.meanKindRadius, large ? 1.0D : 0.45D,
                    "regular/Large landing-wheel curvature");
        } finally {
            // Runs even when a check throws. Tile entities are removed across a box one block
            // larger than the scan before the blocks are cleared to air.
            for (BlockPos current : BlockPos.func_177980_a(root.func_177982_a(-2, -2, -2),
                    root.func_177982_a(9, 1, 3))) {
                world.func_175713_t(current);
            }
            for (BlockPos current : BlockPos.func_177980_a(root.func_177982_a(-2, -2, -2),
                    root.func_177982_a(9, 1, 3))) {
                world.func_175698_g(current);
            }
        }
    }

    /** Drives the actual authoritative heading accumulator and swept sensor. */
    private static void actualController(World world, BlockWheel large) {
        // Calls the vehicle's private `advanceController` and sets its private `strafe` byte.
        // Reflection failures are rethrown as `IllegalStateException`.
        try {
            Method advance = EntityGroundVehicle.class.getDeclaredMethod(
                    "advanceController", boolean.class);
            advance.setAccessible(true);
            Field strafe = EntityGroundVehicle.class.getDeclaredField("strafe");
            strafe.setAccessible(true);
            // Kind 0 is two Tracks only, kind 1 is one Large wheel only, and kind 2 has both. Each
            // runs once grounded-taxi and once hovering.
            for (int kind = 0; kind < 3; kind++) {
                for (boolean hovering : new boolean[] { false, true }) {
                    List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
                    if (kind != 1) {
                        addTrack(cells, new BlockPos(4, 4, 4), 0);
                        addTrack(cells, new BlockPos(8, 4, 8), 0);
                    }
                    if (kind != 0) {
                        addWheel(cells, large, new BlockPos(12, 4, 12));
                    }
                    EntityGroundVehicle vehicle = new EntityGroundVehicle(world);
                    vehicle.install(structure(cells, EnumFacing.NORTH));
                    // Same site as `sweptTrackTurn`, which has already loaded the chunks around
                    // it.
                    vehicle.func_70107_b(1500.0D, 180.0D, 1050.0D);
                    vehicle.hover = hovering;
                    vehicle.hoverTarget = 180.0D;
                    vehicle.field_70122_E = true;
                    vehicle.steering = 1.0F;
                    strafe.setByte(vehicle, (byte)1);
                    try {
                        VehicleSteering.Profile profile = new VehicleSteering().profile(vehicle.view);
                        // Expected yaw for one controller step from rest: 1.7 when hovering, the
                        // 0.6 Track pivot for Tracks only, and 0 whenever a wheel is present.
                        float expected = hovering ? 1.7F : (kind == 0 ? 0.6F : 0.0F);
                        // Load every chunk the vehicle's swept footprint can touch.
                        AxisAlignedBB net =
                                vehicle.collision.bounds(0.0F)
                                .func_111270_a(vehicle.collision.bounds(8.0F))
                                .func_111270_a(vehicle.collision.bounds(-8.0F))
                                .func_72317_d(vehicle.field_70165_t, vehicle.field_70163_u,
                                vehicle.field_70161_v).func_186662_g(1.0D);
                        // Block coordinates are floored and shifted right by 4 to get chunk
                        // indices, so every chunk the expanded box overlaps is loaded.
                        for (int cx = MathHelper.func_76128_c(net.field_72340_a) >> 4;
                                cx <= MathHelper.func_76128_c(net.field_72336_d) >> 4; cx++) {
                            for (int cz = MathHelper.func_76128_c(net.field_72339_c) >> 4;
                                    cz <= MathHelper.func_76128_c(net.field_72334_f) >> 4; cz++) {
                                world.func_72964_e(cx, cz);
                            }
                        }
                        boolean loaded = vehicle.collision.loaded(world,
                                vehicle.field_70165_t, vehicle.field_70163_u,
                                vehicle.field_70161_v, 0.0D, 0.0D, 0.0D, expected);
                        // `turn` is expected to return the full requested yaw when nothing blocks
                        // the sweep. If collision clipped it, the controller comparison below
                        // could not separate steering from obstruction.
                        float swept = vehicle.collision.turn(world, vehicle,
                                vehicle.field_70165_t, vehicle.field_70163_u,
                                vehicle.field_70161_v, 0.0F, expected);
                        String diagnostic = " kind=" + kind + " hover=" + hovering
                                + " wheels=" + profile.wheels + " tracks=" + profile.tracks
                                + " factor=" + profile.radiusFactor
                                + " grounded=" + vehicle.field_70122_E
                                + " loaded=" + loaded + " swept=" + swept
                                + " bounds=" + net
                                + " xyz=" + vehicle.field_70165_t + ","
                                + vehicle.field_70163_u + "," + vehicle.field_70161_v;
                        require(loaded, "actual controller native rotated footprint is fully loaded"
                                + diagnostic);
                        // Collision must not reduce the expected turn, so the
                        // controller result below reflects steering authority.
                        require(Math.abs(swept - expected) < 1.0E-5D,
                                "actual controller fixture has unobstructed native yaw"
                                + diagnostic);
                        // The same min(8, 3 / radiusFactor) rule from `run`, now read through the
                        // live vehicle's own profile. Hovering uses the fixed 3.
                        near(VehicleAutopilot.yawLimit(vehicle),
                                hovering ? 3.0F : (float)Math.min(8.0F,
                                        3.0F / profile.radiusFactor),
                                "actual route-controller limit uses vehicle support profile");
                        // The vehicle starts at yaw 0, so after one step its yaw must equal the
                        // expected turn itself.
                        advance.invoke(vehicle, Boolean.TRUE);
                        require(Math.abs(vehicle.field_70177_z - expected) < 1.0E-5D,
                                "actual authoritative/predicted controller expected="
                                + expected + " actual=" + vehicle.field_70177_z + diagnostic);
                    } finally {
                        // Cleanup runs even when a check fails, so a failed fixture does not leave
                        // a live entity or open signals behind.
                        vehicle.signals.close();
                        vehicle.func_70106_y();
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Actual Taxi controller fixture", e);
        }
    }

    /**
     * Stationary Track yaw is accepted on open ground and rejected when a
     * solid block stands in the swept footprint.
     */
    private static void sweptTrackTurn(World world) {
        // Shares its position with the `actualController` fixture.
        BlockPos base = new BlockPos(1500, 180, 1050);
        // Force the whole candidate rotation footprint loaded.
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                world.func_175726_f(base.func_177982_a(cx * 16, 0, cz * 16));
            }
        }
        // Two stone cells 4 blocks apart along x serve as a minimal display structure to sweep.
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        cells.add(new VehicleStructure.Cell(new BlockPos(4, 4, 4),
                Blocks.field_150348_b.func_176223_P(), null));
        cells.add(new VehicleStructure.Cell(new BlockPos(8, 4, 4),
                Blocks.field_150348_b.func_176223_P(), null));
        VehicleWorld view = new VehicleWorld(world, VehicleStructure.display(cells));
        VehicleCollision collision = new VehicleCollision(view);
        // Stationary full-intent pivot of a two-Track profile, 0.6 by the `slowTurns` check. The
        // sweep must pass it through unchanged on open ground.
        float authoritative = VehicleControls.yawChange(1.0F, 0.0D, false, false,
                new VehicleSteering.Profile(0, 2, 0.08D, 4.0D), true);
        near(collision.turn(world, null, base.func_177958_n(), base.func_177956_o(),
                base.func_177952_p(), 0.0F, authoritative), authoritative,
                "normal collision sweep accepts open-ground stationary Track yaw");
        // World position of the first cell's centre.
        Vec3d corner = new VehiclePose(base.func_177958_n(), base.func_177956_o(),
                base.func_177952_p(), 0.0F).world(new Vec3d(4.5D, 4.5D, 4.5D),
                view.structure.bounds.field_72336_d / 2.0D,
                view.structure.bounds.field_72334_f / 2.0D);
        // The obstacle sits inside a cell the structure already occupies at yaw 0, so every
        // rotated position of the sweep overlaps it and the allowed turn must drop to 0.
        BlockPos blocked = new BlockPos(corner);
        try {
            world.func_180501_a(blocked, Blocks.field_150348_b.func_176223_P(), 2);
            near(collision.turn(world, null, base.func_177958_n(), base.func_177956_o(),
                    base.func_177952_p(), 0.0F, authoritative), 0.0D,
                    "stationary tank yaw cannot rotate through an actual solid obstacle");
        } finally {
            // Removes the obstacle even when the assertion fails, so later checks at this site see
            // open ground.
            world.func_175698_g(blocked);
        }
    }

    /**
     * Holds only static checks, so it is never instantiated.
     */
    private VehicleSteeringChecks() {
    }
}

/*
 * Drives a focused test run from repeated per-tick calls: tick returns true once the chosen run
 * has finished and false while it must be called again. System properties and environment flags,
 * tested in a fixed order, pick one narrow run. Many flags hand the whole run to another checker's
 * tick, while others wait for a warm-up count of calls and then run once. With no flag set, a long
 * list of world-side checks runs inside a task given to func_175586_a and is waited on with get(),
 * then client-side checks run, and every failure is gathered into one thrown exception. Static
 * fields carry the call count and three stage flags from one call to the next.
 */
package com.evmevel.client;

import com.evmevel.blocks.ThrusterJoinChecks;
import com.evmevel.copier.CopyPlacementChecks;
import com.evmevel.copier.CopyPlanRuntimeChecks;
import com.evmevel.copier.CopyRuntimeChecks;
import com.evmevel.copier.client.CopyClientChecks;
import com.evmevel.coupler.CouplerStaticChecks;
import com.evmevel.drives.DriveRuntimeChecks;
import com.evmevel.gear.ArmEndpointCouplerLiveChecks;
import com.evmevel.gear.ArmEndpointLandingLiveChecks;
import com.evmevel.gear.ArmJoinedLandingLiveChecks;
import com.evmevel.gear.ArmMiddleLiveChecks;
import com.evmevel.gear.ArmSocketLandingLiveChecks;
import com.evmevel.gear.ArmStowedFootLiveChecks;
import com.evmevel.gear.Gear26RuntimeChecks;
import com.evmevel.gear.SavedOculusArmChecks;
import com.evmevel.gear.XDoorLiftAnimation;
import com.evmevel.gear.client.ArmDoubleHingeRenderChecks;
import com.evmevel.gear.client.ArmMiddleRenderChecks;
import com.evmevel.gear.client.Gear26ClientChecks;
import com.evmevel.gear.client.TrackTreadChecks;
import com.evmevel.gear.track.TrackRuntimeChecks;
import com.evmevel.plate.PlateRuntimeChecks;
import com.evmevel.ports.BatteryPortRuntimeChecks;
import com.evmevel.programmer.ProgrammerMiningSourceChecks;
import com.evmevel.programmer.ProgrammerRuntimeChecks;
import com.evmevel.programmer.client.ProgrammerClientChecks;
import com.evmevel.surface.SurfaceRuntimeChecks;
import com.evmevel.vehicle.AttachmentScanRuntimeChecks;
import com.evmevel.vehicle.MovingSupportRuntimeChecks;
import com.evmevel.vehicle.ParkedOwnershipChecks;
import com.evmevel.vehicle.VehicleChestRuntimeChecks;
import com.evmevel.vehicle.VehicleCouplingRuntimeChecks;
import com.evmevel.vehicle.VehicleCouplingTransferChecks;
import com.evmevel.vehicle.VehicleSplitChecks;
import com.evmevel.vehicle.VehicleStackChecks;
import com.evmevel.vehicle.VehicleSteeringChecks;
import com.evmevel.vehicle.VehicleStructureEditChecks;
import com.evmevel.vehicle.VehicleUpgradeChecks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class Utility26FocusedChecks {
    /**
     * Call counter shared by several branches; only branches that pre-increment it advance it, and
     * the general path increments it on every call that gets past the early returns, so the
     * threshold checks below count calls from the first such call.
     */
    private static int ticks;
    /**
     * Set once the coupling branch has done its world-side work; from then on every call only
     * forwards to VehicleSplitClientChecks.tick until that reports true.
     */
    private static boolean splitLive;
    /**
     * Set by the double-hinge branch or the arms-210 branch after their one-time work; later calls
     * then only poll ArmMiddleLiveChecks.tick, which is tested before the warm-up code.
     */
    private static boolean arms210;
    /**
     * Lets later calls return true at once, so the battery checks run a single time and ticks
     * stops advancing in that mode.
     */
    private static boolean batteryPolicyDone;

    /**
     * Task that may throw checked exceptions, so check() can wrap both lambdas and method
     * references such as CopyChannelChecks::run without each one handling its own exceptions.
     */
    private interface Check {
        void run() throws Exception;
    }

    /**
     * Runs one named fixture and records instead of throwing, so a failing fixture or a class that
     * fails to link does not stop the ones after it; the name and stack trace go to standard error
     * and the throwable joins the list. Only Exception and LinkageError are caught: any other
     * Error, AssertionError included, leaves this method and ends the whole run.
     */
    private static void check(List<Throwable> failures, String name, Check action) {
        try {
            action.run();
        } catch (Exception | LinkageError failure) {
            System.err.println("[evmevel][reprolab] utility26 fixture FAILED " + name);
            failure.printStackTrace();
            failures.add(failure);
        }
    }

    /**
     * The first matching flag wins and the rest are never looked at, so with maxwellServoChecks
     * and savedOculusChecks both set only the servo checks run; a flag's position in this chain
     * sets its priority.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        // These property flags hand control to their own checker before ticks is touched or any
        // client option is changed, so those checkers keep their own timing; Boolean.getBoolean is
        // true only when the property exists and equals "true", ignoring case.
        if (Boolean.getBoolean("evmevel.maxwellServoChecks"))
            return MaxwellServoChecks.tick(mc);
        if (System.getProperty("evmevel.parkedOwnershipPhase") != null)
            return ParkedOwnershipChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.savedOculusChecks"))
            return SavedOculusArmChecks.tick(mc, output);
        if (Boolean.getBoolean("evmevel.stowedFootOnly"))
            return ArmStowedFootLiveChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.glassStaleOwnerOnly"))
            return GlassStaleOwnerLiveChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.glassArtworkTerrainOnly"))
            return GlassArtworkTerrainLiveChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.xDoorLiftOnly"))
            return XDoorLiftAnimation.tick(mc);
        // Environment flags, unlike the properties above, must equal "true" exactly, with case
        // counted; an unset variable gives null, which the equals call on the literal handles.
        if ("true".equals(System.getenv("VANDOR_RESOURCE_PORT_MODS_ONLY")))
            return ResourcePortModLiveChecks.tick(mc, output);
        if ("true".equals(System.getenv("VANDOR_RESOURCE_PORTS_ONLY")))
            return ResourcePortLiveChecks.tick(mc, output);
        // Pre-increment means the first call makes ticks 1; on the 80th call ticks becomes 80, the
        // test 80 < 80 fails, and the gallery runs that once and reports done.
        if ("true".equals(System.getenv("VANDOR_DIALOG_GALLERY"))) {
            if (++ticks < 80) return false;
            SourceDialogGallery.run(mc, output);
            System.out.println("[evmevel][reprolab] utility26-focused PASS dialog gallery");
            return true;
        }
        if ("true".equals(System.getenv("VANDOR_MACHINE_DIALOGS_ONLY"))) {
            if (++ticks < 80) return false;
            MachineDialogVisualChecks.run(mc, output);
            SurfaceClientChecks.dialogs(mc, output);
            System.out.println("[evmevel][reprolab] utility26-focused PASS machine-dialogs-only actualSourcePort+Surface");
            return true;
        }
        // The done flag is tested before the counter, so after success no more calls are counted
        // and no checks are repeated.
        if ("true".equals(System.getenv("VANDOR_BATTERY_POLICY_ONLY"))) {
            if (batteryPolicyDone) return true;
            if (++ticks < 80) return false;
            // The task returns null only because the submission takes a value-returning task;
            // get() blocks until the world-side checks have finished, so the PASS line and the
            // done flag come after them.
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                BatteryPortRuntimeChecks.run(world, actor);
                return null;
            }).get();
            batteryPolicyDone = true;
            System.out.println("[evmevel][reprolab] utility26-focused PASS battery-policy-only");
            return true;
        }
        // The two stage flags are tested before the warm-up so that, once a multi-stage run has
        // done its one-time work, each call goes straight to polling its live checker.
        if (arms210) {
            if (!ArmMiddleLiveChecks.tick(mc)) return false;
            System.out.println("[evmevel][reprolab] utility26-focused PASS arms-210-only");
            return true;
        }
        if (splitLive) {
            if (!VehicleSplitClientChecks.tick(mc)) return false;
            System.out.println("[evmevel][reprolab] coupling-focused PASS");
            return true;
        }
        // Runs only on the first call that reaches this point, before every flagged branch below,
        // and sets state on mc and on its options object field_71474_y once for the rest of the
        // run.
        if (++ticks == 1) {
            mc.func_147108_a(null);
            mc.field_71474_y.field_82881_y = false;
            mc.field_71474_y.field_151451_c = 3;
        }
        // Waits for the shared count set just above, not a separate one; at 80 it runs the
        // double-hinge render and gear dialog checks once, sets arms210 and returns false, so the
        // next call is taken by the polling branch at the top.
        if (Boolean.getBoolean("evmevel.armDoubleOnly")) {
            if (ticks < 80) return false;
            if (!arms210) {
                ArmDoubleHingeRenderChecks.run(mc);
                GearDialogChecks.run(mc, output);
                arms210 = true;
            }
            return false;
        }
        if (Boolean.getBoolean("evmevel.landingFootDialogOnly")) {
            if (ticks < 80) return false;
            GearDialogChecks.landingDirections(mc, output);
            System.out.println("[evmevel][reprolab] utility26-focused PASS landing-foot-dialog");
            return true;
        }
        // These flags hand over right after the one-time setup and do not wait for 80 calls here;
        // each delegate is polled from then on and decides when the run is done.
        if ("true".equals(System.getenv("VANDOR_SEGMENTED_COLLISIONS_ONLY")))
            return SegmentedCollisionLiveChecks.tick(mc, output);
        if ("true".equals(System.getenv("VANDOR_GEAR_TILE_OWNERSHIP_ONLY")))
            return GearTileOwnershipLiveChecks.tick(mc, output);
        if ("true".equals(System.getenv("VANDOR_NATIVE_RECEIPT_ROLLBACK_ONLY")))
            return NativeReceiptRollbackClientChecks.tick(mc);
        if ("true".equals(System.getenv("VANDOR_NATIVE_RECEIPT_ONLY")))
            return NativeCouplerReceiptClientChecks.tick(mc);
        if ("true".equals(System.getenv("VANDOR_GEAR_MOTION_SCOPE_ONLY")))
            return GearMotionScopeLiveChecks.tick(mc, output);
        if ("true".equals(System.getenv("VANDOR_ARM_UNPAIRED_COUPLER_ONLY")))
            return VehicleArmCouplerUnpairedLiveChecks.tick(mc, output);
        if ("true".equals(System.getenv("VANDOR_ARMS_210_FRAME_ONLY"))) {
            if (ticks < 80) return false;
            ArmMiddleRenderChecks.runFootFrames(mc);
            System.out.println("[evmevel][reprolab] utility26-focused PASS arms-210-foot-frame");
            return true;
        }
        // Two flags share each delegate, so setting either runs the same live checks.
        if ("true".equals(System.getenv("VANDOR_ARMS_210_JOINED_LANDING_ONLY"))
                || "true".equals(System.getenv("VANDOR_ARMS_210_JOINED_WHEELS_ONLY")))
            return ArmJoinedLandingLiveChecks.tick(mc);
        if ("true".equals(System.getenv("VANDOR_ARMS_210_SOCKET_ONLY"))
                || "true".equals(System.getenv("VANDOR_ARMS_210_LARGE_ONLY")))
            return ArmSocketLandingLiveChecks.tick(mc);
        if ("true".equals(System.getenv("VANDOR_ARMS_210_ENDPOINT_ONLY")))
            return ArmEndpointLandingLiveChecks.tick(mc);
        if ("true".equals(System.getenv("VANDOR_ARM_ENDPOINT_COUPLER_ONLY")))
            return ArmEndpointCouplerLiveChecks.tick(mc, output);
        if ("true".equals(System.getenv("VANDOR_ARM_PARKING_HOLD_ONLY")))
            return ArmParkingHoldLiveChecks.tick(mc, output);
        if ("true".equals(System.getenv("VANDOR_WALL_PLACEMENT_ONLY")))
            return WallAgainstPlacementChecks.tick(mc);
        // Unlike its neighbours this one waits for the 80-call warm-up and only then starts
        // polling its delegate.
        if ("true".equals(System.getenv("VANDOR_TAXI_HOVER_GESTURE_ONLY"))) {
            if (ticks < 80) return false;
            return TaxiHoverGestureChecks.tick(mc);
        }
        if ("true".equals(System.getenv("VANDOR_DENSE_GLASS_CACHE_ONLY")))
            return DenseGlassCacheChecks.tick(mc, output);
        if ("true".equals(System.getenv("VANDOR_SEGMENTED_DENSITY_ONLY")))
            return SegmentedDoorDensityChecks.run(mc, output);
        if ("true".equals(System.getenv("VANDOR_SEGMENTED_GATES_ONLY")))
            return SegmentedGateLiveChecks.tick(mc, output);
        // Everything below runs only on the call where ticks is exactly 80, so each branch below
        // runs once; most return true there, while the arms-210 and coupling branches return false
        // and move into a polling stage.
        if (ticks != 80) return false;

        if ("true".equals(System.getenv("VANDOR_RETRACTED_VEHICLE_SCAN_ONLY"))) {
            // World-side work is handed to func_175586_a with the world from func_71218_a(0) and
            // the first entry of func_181057_v() as actor, and get() waits for it before anything
            // below runs.
            mc.func_71401_C().func_175586_a(() -> {
                Gear26RuntimeChecks.retractedVehicle(
                        mc.func_71401_C().func_71218_a(0),
                        mc.func_71401_C().func_184103_al().func_181057_v().get(0));
                return null;
            }).get();
            System.out.println("[evmevel][reprolab] utility26-focused PASS retracted-vehicle-scan");
            return true;
        }
        if ("true".equals(System.getenv("VANDOR_PORT_HULL_ONLY"))) {
            PortHullPickerChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] utility26-focused PASS port-hull-only");
            return true;
        }
        if ("true".equals(System.getenv("VANDOR_STRUCTURE_EDIT_ROLLBACK_ONLY"))) {
            mc.func_71401_C().func_175586_a(() -> {
                VehicleStructureEditChecks.run(mc.func_71401_C().func_71218_a(0), mc.func_71401_C().func_184103_al().func_181057_v().get(0));
                return null;
            }).get();
            System.out.println("[evmevel][reprolab] utility26-focused PASS structure-publication-rollback");
            return true;
        }
        // Runs three world-side gear fixtures, then dialog and render checks, then sets arms210
        // and returns false, so later calls poll ArmMiddleLiveChecks through the branch at the
        // top.
        if ("true".equals(System.getenv("VANDOR_ARMS_210_ONLY"))) {
            mc.func_71401_C().func_175586_a(() -> {
                Arm210Checks.server(mc.func_71401_C().func_71218_a(0),
                        mc.func_71401_C().func_184103_al().func_181057_v().get(0));
                NonWheeledGearRuntimeChecks.twoSkis(mc.func_71401_C().func_71218_a(0),
                        mc.func_71401_C().func_184103_al().func_181057_v().get(0));
                ModularGearFollowupRuntimeChecks.skis(mc.func_71401_C().func_71218_a(0),
                        mc.func_71401_C().func_184103_al().func_181057_v().get(0));
                return null;
            }).get();
            GearDialogChecks.run(mc, output);
            GearDialogChecks.landingDirections(mc, output);
            ArmMiddleRenderChecks.run(mc, output);
            arms210 = true;
            return false;
        }
        if ("true".equals(System.getenv("VANDOR_HEX_TANK_CACHE_ONLY"))) {
            HexTankClientChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] utility26-focused PASS hex-tank-cache-only");
            return true;
        }
        if ("true".equals(System.getenv("VANDOR_BATTERY_CACHE_ONLY"))) {
            BatteryCacheClientChecks.run(mc);
            System.out.println("[evmevel][reprolab] utility26-focused PASS battery-cache-only");
            return true;
        }
        if ("true".equals(System.getenv("VANDOR_UTILITY_DOORS_ONLY"))) {
            UtilityDoorArtworkChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] utility26-focused PASS utility-doors-only");
            return true;
        }
        if ("true".equals(System.getenv("VANDOR_SEGMENTED_TILE_ONLY"))) {
            SegmentedTileModeChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] utility26-focused PASS segmented-tile-only");
            return true;
        }
        if ("true".equals(System.getenv("VANDOR_CHANNEL_INPUT_ONLY"))) {
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                // Channel schema checks take no world or actor and run inside the task only so
                // they finish in order before the plan, copy and transfer range checks that do.
                CopyChannelChecks.run();
                CopyPlanRuntimeChecks.run(world, actor);
                CopyRuntimeChecks.channelRangeFocus(world, actor);
                VehicleCouplingTransferChecks.channelRangeFocus(world, actor);
                return null;
            }).get();
            ChannelInputClientChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] utility26-focused PASS channel-input-only");
            return true;
        }
        // With splitClientOnly set the world-side upgrade, coupling, transfer and split fixtures
        // are skipped, because the unbraced if covers the whole submission and its get(); either
        // way splitLive is set and false is returned, so the split client checks are polled next.
        if (Boolean.getBoolean("evmevel.couplingChecksOnly")) {
            if (!Boolean.getBoolean("evmevel.splitClientOnly")) mc.func_71401_C().func_175586_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                VehicleUpgradeChecks.run(world);
                VehicleCouplingRuntimeChecks.run(world, actor);
                VehicleCouplingTransferChecks.run(world, actor);
                VehicleSplitChecks.run(world, actor);
                return null;
            }).get();
            splitLive = true;
            return false;
        }
        if ("true".equals(System.getenv("VANDOR_COPY_POLICY_ONLY"))) {
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                CopyPlanRuntimeChecks.run(world, actor);
                CopyChannelChecks.run();
                return null;
            }).get();
            System.out.println("[evmevel][reprolab] utility26-focused PASS copy-policy-only");
            return true;
        }
        if ("true".equals(System.getenv("VANDOR_TRACK_ONLY"))) {
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                TrackRuntimeChecks.run(world, actor);
                return null;
            }).get();
            TrackClientChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] utility26-focused PASS track-only");
            return true;
        }
        if ("true".equals(System.getenv("VANDOR_PLATE_ONLY"))) {
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                // Same fixed position as the pressure plate fixture in the default list, so both
                // paths test the same spot.
                PlateRuntimeChecks.run(world, actor, new BlockPos(560, 104, 170));
                return null;
            }).get();
            PressurePlateClientChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] utility26-focused PASS pressure-plate-only");
            return true;
        }
        if ("true".equals(System.getenv("VANDOR_PROGRAMMER_ONLY"))) {
            mc.func_71401_C().func_175586_a(() -> {
                // Both programmer fixtures get their own fixed positions; the mining source check
                // also writes to output, so it needs the file the caller passed in.
                ProgrammerRuntimeChecks.run(mc.func_71401_C().func_71218_a(0), new BlockPos(500, 104, 120));
                ProgrammerMiningSourceChecks.run(mc.func_71401_C().func_71218_a(0), new BlockPos(800, 110, 120), output);
                return null;
            }).get();
            ProgrammerClientChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] utility26-focused PASS programmer-only");
            return true;
        }

        // Default path: the world fixtures run inside one submitted task in the order listed, each
        // wrapped by check() so one failure does not skip the rest, and the list they fill comes
        // back through get() for the client checks below to add to.
        List<Throwable> failures = mc.func_71401_C().func_175586_a(() -> {
            List<Throwable> problems = new ArrayList<>();
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            check(problems, "spatial redstone range", () -> RedstoneRangeRuntimeChecks.run(world, actor));
            check(problems, "cockpit copy", () -> CockpitCopyRuntimeChecks.run(world, actor));
            check(problems, "boundaries and ramps", () -> Utility26RuntimeChecks.run(world, actor));
            check(problems, "optional block compatibility", () -> ForeignCompatibility26Checks.run(world, actor));
            check(problems, "arms and tracks", () -> Gear26RuntimeChecks.run(world, actor));
            check(problems, "analog ramp and stationary supports", () -> RampAnalogRuntimeChecks.run(world, actor));
            check(problems, "joined tank storage", () -> UtilityStorageRuntimeChecks.run(world));
            check(problems, "surface appearance", () -> SurfaceRuntimeChecks.run(world, actor));
            check(problems, "moving block exact snapshots", () -> MovingSupportRuntimeChecks.run(world));
            check(problems, "previous-release vehicle snapshots", () -> VehicleUpgradeChecks.run(world));
            check(problems, "attachment scan", () -> AttachmentScanRuntimeChecks.run(world));
            check(problems, "Taxi support radius and wheelbase", () -> VehicleSteeringChecks.run(world));
            check(problems, "stacked complete vehicles", () -> VehicleStackChecks.run(world, actor));
            check(problems, "decorative drive activation", () -> DriveRuntimeChecks.run(world, actor));
            check(problems, "copy player-relative placement", () -> CopyPlacementChecks.run(world, actor));
            // A method reference fits Check directly because CopyChannelChecks.run takes no
            // arguments.
            check(problems, "copy channel schemas", CopyChannelChecks::run);
            check(problems, "copy plan and materials", () -> CopyPlanRuntimeChecks.run(world, actor));
            check(problems, "copy transactions and recovery", () -> CopyRuntimeChecks.run(world, actor));
            // Position and arguments match the pressure plate branch above; the programmer and
            // coupler entries below likewise reuse fixed positions, the coupler at its own spot.
            check(problems, "pressure plate", () -> PlateRuntimeChecks.run(world, actor, new BlockPos(560, 104, 170)));
            check(problems, "Track player placement and style", () -> TrackRuntimeChecks.run(world, actor));
            check(problems, "thruster joined shape", () -> ThrusterJoinChecks.run(world, actor));
            check(problems, "programmer", () -> ProgrammerRuntimeChecks.run(world, new BlockPos(500, 104, 120)));
            check(problems, "carried chest access", () -> VehicleChestRuntimeChecks.run(world, actor));
            check(problems, "vehicle coupler static", () -> CouplerStaticChecks.run(world, new BlockPos(1440, 110, 300)));
            check(problems, "dynamic vehicle coupling", () -> VehicleCouplingRuntimeChecks.run(world, actor));
            check(problems, "vehicle coupling recovery", () -> VehicleCouplingTransferChecks.run(world, actor));
            return problems;
        }).get();
        // Client checks start only after get() has returned, so every world-side fixture has
        // finished, and they append to the same failures list so one report covers both sides.
        check(failures, "decorative drive rendering and dialog", () -> DriveClientChecks.run(mc, output));
        check(failures, "programmer rendering and dialog", () -> ProgrammerClientChecks.run(mc, output));
        check(failures, "pressure plate rendering and dialog", () -> PressurePlateClientChecks.run(mc, output));
        check(failures, "copy controller rendering and dialog", () -> CopyClientChecks.run(mc, output));
        check(failures, "surface rendering and dialog", () -> SurfaceClientChecks.run(mc, output));
        check(failures, "legacy vanilla Fit appearance", () -> JoinedFitAppearanceChecks.run(mc));
        check(failures, "vehicle coupler models and dialog", () -> CouplerClientChecks.run(mc, output));
        check(failures, "Track appearance bounds and errors", () -> TrackClientChecks.run(mc, output));
        check(failures, "Track tread animation", () -> TrackTreadChecks.run(mc, output));
        check(failures, "thruster joined hex rendering", () -> ThrusterJoinClientChecks.run(mc, output));
        check(failures, "joined tank rendering", () -> HexTankClientChecks.run(mc, output));
        check(failures, "battery static shell cache", () -> BatteryCacheClientChecks.run(mc));
        // Coupler models are checked here through Utility26RuntimeChecks.models as well as through
        // CouplerClientChecks above, under a separate fixture name so each failure shows which one
        // failed.
        check(failures, "coupler models", () -> Utility26RuntimeChecks.models(mc));
        check(failures, "arm and track rendering", () -> Gear26ClientChecks.run(mc, output));

        // All failures become one exception whose message holds the count, with each collected
        // throwable added as suppressed so every stack trace reaches the caller; three failed
        // fixtures give "failed fixtures=3" with three suppressed entries. PASS is printed only
        // when the list is empty.
        if (!failures.isEmpty()) {
            IllegalStateException failure = new IllegalStateException("Utility 2.6 failed fixtures=" + failures.size());
            for (Throwable problem : failures) failure.addSuppressed(problem);
            throw failure;
        }
        System.out.println("[evmevel][reprolab] utility26-focused PASS");
        return true;
    }
}

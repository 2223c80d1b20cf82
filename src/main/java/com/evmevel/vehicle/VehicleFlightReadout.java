/*
 * Builds an immutable snapshot of a vehicle's flight status and derives takeoff, altitude and
 * speed figures from it through FlightEnvelope, using the lift-reduced effective mass and either
 * current or rated thrust. Vehicles with thrusters but no drives get their altitude and speed
 * capped. Sampler keeps per-view state across calls: cached lift units, the last measured mass and
 * an in-progress VehicleWeight measurement that is advanced a little on each sample() call.
 * sample() then totals drive fuel, capacity and thrust and adds thruster thrust. preview() runs a
 * throwaway Sampler once at time 0.
 */
package com.evmevel.vehicle;

import com.evmevel.physics.FlightEnvelope;
import com.evmevel.tiles.TileEntityConstructor;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Immutable flight status of a vehicle: drives, fuel, mass and thrust. */
public final class VehicleFlightReadout {
    /**
     * Returned whenever there is nothing to fly; with thrusters at 0, thrusterOnly() is false, so
     * no caps apply to it.
     */
    public static final VehicleFlightReadout EMPTY =
            new VehicleFlightReadout(0, 0, 0, 0D, 0D, 0D, 0D, false, 0);

    public final int drives;
    public final int fuel;
    public final int capacity;
    public final int thrusters;
    public final double mass;
    public final double effectiveMass;
    public final double thrust;
    public final double ratedThrust;
    public final boolean partialMass;

    /**
     * Delegates with thrusters set to 0, so readouts built through this constructor never count as
     * thruster-only.
     */
    public VehicleFlightReadout(int drives, int fuel, int capacity, double mass,
            double effectiveMass, double thrust, double ratedThrust, boolean partialMass) {
        this(drives, fuel, capacity, mass, effectiveMass, thrust, ratedThrust, partialMass, 0);
    }

    public VehicleFlightReadout(int drives, int fuel, int capacity, double mass,
            double effectiveMass, double thrust, double ratedThrust, boolean partialMass,
            int thrusters) {
        this.thrusters = thrusters;
        this.drives = drives;
        this.fuel = fuel;
        this.capacity = capacity;
        this.mass = mass;
        this.effectiveMass = effectiveMass;
        this.thrust = thrust;
        this.ratedThrust = ratedThrust;
        this.partialMass = partialMass;
    }

    /**
     * Depends on current thrust alone; mass is not an input.
     */
    public double takeoffMass() {
        return FlightEnvelope.takeoffMass(thrust);
    }

    public double burnLoadFactor() {
        return FlightEnvelope.burnLoadFactor(effectiveMass, thrust);
    }

    public double takeoffAcceleration() {
        return FlightEnvelope.takeoffAcceleration(effectiveMass, thrust);
    }

    /** Vehicles moved only by thrusters have capped altitude and speed. */
    public boolean thrusterOnly() {
        // For example, 0 drives and 3 thrusters gives true; 1 drive and 3 thrusters gives false,
        // and no caps apply.
        return drives == 0 && thrusters > 0;
    }

    /**
     * Uses current thrust; projectedAltitude() uses rated thrust instead.
     */
    public double maximumAltitude() {
        return capAltitude(FlightEnvelope.maximumAltitude(effectiveMass, thrust));
    }

    public boolean canFly() {
        return FlightEnvelope.canFly(effectiveMass, thrust);
    }

    public double cruiseSpeed(double altitude) {
        return capSpeed(FlightEnvelope.reserveCruiseSpeed(altitude, effectiveMass, thrust));
    }

    /** Highest altitude reachable at rated thrust, limited by the dimension ceiling. */
    public double projectedAltitude(double dimensionCeiling) {
        // Clamps to the range 0 to dimensionCeiling after the thruster cap. For example, a
        // thruster-only envelope of 500 with a ceiling of 256 becomes 318, then 256. A negative
        // ceiling yields 0.
        return Math.max(0D, Math.min(dimensionCeiling,
                capAltitude(FlightEnvelope.maximumAltitude(effectiveMass, ratedThrust))));
    }

    public double projectedSpeed(double dimensionCeiling) {
        double ceiling = projectedAltitude(dimensionCeiling);
        // Speed is taken at the projected ceiling; when that ceiling is 0, the envelope is not
        // consulted.
        return ceiling == 0D ? 0D : capSpeed(
                FlightEnvelope.reserveCruiseSpeed(ceiling, effectiveMass, ratedThrust));
    }

    private double capAltitude(double altitude) {
        return thrusterOnly() ? Math.min(altitude, 318.0) : altitude;
    }

    private double capSpeed(double speed) {
        return thrusterOnly() ? Math.min(speed, 1.0) : speed;
    }

    /**
     * Sums only active lift cells: antigravity_plate counts 1 and repulsor_array counts 2, each
     * times its PropulsionGroups efficiency. For example, a plate at 0.5 and an array at 1.0 give
     * 2.5. Other names add nothing.
     */
    private static double liftUnits(VehicleStructure structure) {
        double units = 0D;
        for (VehicleStructure.Cell cell : structure.liftCells) {
            if (!structure.isActive(cell.pos)) {
                continue;
            }
            String name = cell.state.func_177230_c().getRegistryName().func_110623_a();
            double joined = PropulsionGroups.efficiency(structure, cell.pos);
            if (name.startsWith("antigravity_plate")) {
                units += 1.0 * joined;
            }
            if (name.startsWith("repulsor_array")) {
                units += 2.0 * joined;
            }
        }
        return units;
    }

    /**
     * Recomputes lift from the structure on every call; Sampler caches the same sum in its
     * liftUnits field.
     */
    public static double effectiveWeight(VehicleStructure structure, double mass) {
        return FlightEnvelope.effectiveMass(mass, liftUnits(structure));
    }

    /** Keeps the mass estimate for one vehicle view and re-measures it in time-bounded steps. */
    static final class Sampler {
        /**
         * The snapshot the cached values belong to, compared by reference in sample().
         */
        private VehicleStructure structure;
        private VehicleWorld view;
        private double liftUnits;
        /**
         * Non-null only while a measurement is running; cleared when it completes or when the
         * topology changes.
         */
        private VehicleWeight estimate;
        private double mass;
        private boolean partial;
        /**
         * Both fields use the same tick units as the now argument.
         */
        private long nextMeasure;
        private long lastMeasure;

        /** Schedules a recount, but no sooner than 20 ticks after the last measurement. */
        void inventoryDirty(long now) {
            // Can only pull the schedule earlier. For example, with lastMeasure 100, now 105 and
            // nextMeasure 300, min(300, max(105, 120)) gives 120.
            nextMeasure = Math.min(nextMeasure,
                    Math.max(now, lastMeasure + 20L));
        }

        VehicleFlightReadout sample(VehicleWorld world, long now,
                double fallbackMass, boolean fallbackPartial) {
            // This stricter test, which needs at least 3 lift cells, runs before any cached state
            // is touched.
            if (world.structure.maxwellCells.isEmpty() && world.structure.liftCells.size() < 3
                    && world.structure.activeThrusterCount() == 0) {
                return EMPTY;
            }
            // Compared by reference, so a rebuilt structure with identical contents still counts
            // as a change. On the first call view is null, so worldChanged short-circuits before
            // structure is dereferenced.
            if (world != view || world.structure != structure) {
                boolean worldChanged = world != view;
                // The same view with an equal cell count and bounds keeps the running estimate and
                // the last mass.
                boolean topologyChanged = worldChanged
                        || structure.cells.size() != world.structure.cells.size()
                        || !structure.bounds.equals(world.structure.bounds);
                view = world;
                structure = view.structure;
                liftUnits = VehicleFlightReadout.liftUnits(structure);
                // A new view starts from the scanned mass until a measurement finishes.
                if (worldChanged) {
                    mass = fallbackMass;
                    partial = fallbackPartial;
                }
                if (topologyChanged) {
                    estimate = null;
                    nextMeasure = now;
                }
            }
            // Measurement runs only when field_72995_K is false; otherwise mass stays at the
            // fallback set on the last view change.
            if (!world.parent.field_72995_K) {
                if (estimate == null && now >= nextMeasure) {
                    estimate = new VehicleWeight(structure, view);
                }
                // Each call gets one bounded step, passing 1024 and a deadline one millisecond
                // past System.nanoTime(). A true return publishes the result.
                if (estimate != null && estimate.step(1024, System.nanoTime() + 1_000_000L)) {
                    VehicleWeight.Result result = estimate.result();
                    mass = result.units;
                    partial = result.incomplete;
                    estimate = null;
                    lastMeasure = now;
                    // The next routine recount comes 200 ticks later, unless inventoryDirty()
                    // pulls it earlier, though never before lastMeasure plus 20.
                    nextMeasure = now + 200L;
                }
            }
            int count = 0;
            int fuel = 0;
            int capacity = 0;
            double thrust = 0D;
            double ratedThrust = 0D;
            // A drive counts only if it is active, has a TileEntityConstructor tile and is both
            // maxwell and formed.
            for (VehicleStructure.Cell cell : structure.maxwellCells) {
                BlockPos pos = cell.pos;
                if (!structure.isActive(pos)) {
                    continue;
                }
                TileEntity tile = view.func_175625_s(pos);
                if (!(tile instanceof TileEntityConstructor)) {
                    continue;
                }
                TileEntityConstructor drive = (TileEntityConstructor) tile;
                if (!drive.maxwell() || !drive.formed()) {
                    continue;
                }
                count++;
                double fullThrust = drive.maxwellThrustUnits();
                // Rated thrust, fuel and capacity accumulate even for empty drives; only current
                // thrust is gated on fuel.
                ratedThrust += fullThrust;
                fuel += drive.maxwellFuel();
                capacity += drive.maxwellCapacity();
                if (drive.maxwellFuel() > 0) {
                    // Redstone-controlled drives on a client show their active level;
                    // otherwise the configured thrust level applies.
                    int throttle = world.parent.field_72995_K
                            && drive.screenSettings().redstone
                            ? drive.maxwellActiveLevel() : drive.maxwellThrustLevel(true);
                    // The throttle is out of 15. For example, a full thrust of 40 at level 6 adds
                    // 16.
                    thrust += fullThrust * throttle / 15D;
                }
            }
            int thrusters = structure.activeThrusterCount();
            // Thruster thrust counts equally toward current and rated thrust and does not depend
            // on fuel.
            double thrusterThrust = PropulsionGroups.effectiveThrusters(structure) * 0.08;
            thrust += thrusterThrust;
            ratedThrust += thrusterThrust;
            return new VehicleFlightReadout(count, fuel, capacity, mass,
                    FlightEnvelope.effectiveMass(mass, liftUnits), thrust, ratedThrust, partial,
                    thrusters);
        }
    }

    /**
     * A new Sampler has nextMeasure 0 and sees a topology change at now 0, so one measurement step
     * runs. If it does not finish, the readout carries the given mass and partialMass. One or two
     * lift cells pass this check, but sample() still returns EMPTY for them.
     */
    public static VehicleFlightReadout preview(VehicleStructure structure, World world,
            double mass, boolean partialMass) {
        return structure == null || structure.maxwellCells.isEmpty()
                && structure.liftCells.isEmpty() && structure.activeThrusterCount() == 0
                ? EMPTY
                : new Sampler().sample(new VehicleWorld(world, structure), 0L,
                        mass, partialMass);
    }
}

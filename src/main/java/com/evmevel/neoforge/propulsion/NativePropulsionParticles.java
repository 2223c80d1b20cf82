/*
 * Sends plume particles to the client particle engine, either from a propulsion block entity's
 * emission plan or from drive and carried-nozzle calls. For block entities, tick screens the
 * visual state, then passes a per-thread Emitter as the sink to PropulsionEmission.emit, which
 * calls back once per particle. Each callback turns into a NativePropulsionParticle added to the
 * engine. The drive and carriedMaxwell methods skip the plan and add particles directly, with
 * counts from DriveControlPolicy. clear() discards the cached emitter and the particle scratch
 * state.
 */
package com.evmevel.neoforge.propulsion;

import com.evmevel.drives.DriveControlPolicy;
import com.evmevel.propulsion.PropulsionEmission;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Schedules the platform-neutral plume plan into the client particle engine. */
public final class NativePropulsionParticles {
    /**
     * Each thread has one reusable emitter, so normal ticks allocate no sink object.
     */
    private static final ThreadLocal<Emitter> EMITTERS = ThreadLocal.withInitial(Emitter::new);

    private NativePropulsionParticles() {
    }

    /**
     * The level is set only while emit runs; outside tick it is null.
     */
    private static final class Emitter implements PropulsionEmission.Sink {
        ClientLevel level;
        /**
         * Marks the emitter as busy, so a nested tick on the same thread does not overwrite the
         * level of the outer call.
         */
        boolean active;

        @Override
        public void particle(double x, double y, double z, int face, int color, int style,
                             float speed, float spread, boolean blockCenter) {
            Minecraft.getInstance().particleEngine.add(new NativePropulsionParticle(level, x, y, z, face, color, style, speed, spread));
        }
    }

    /** Emits zero particles unless the carried visual model is currently selected. */
    public static void tick(NativePropulsionEntity owner) {
        NativePropulsionEntity.Visual visual = owner.visual();
        NativePropulsionEntity.Part part = visual.part();
        // Multi-block parts (size above 1) emit only from the part at x=0, y=0. A level that is
        // not a ClientLevel, an unavailable owner, or a missing service also emits nothing.
        if (visual.inert() || !visual.powered() || !visual.selected() || visual.particleLevel() <= 0
                || part.size() > 1 && (part.x() != 0 || part.y() != 0)
                || !(owner.getLevel() instanceof ClientLevel level)
                || !owner.available() || !NativePropulsionService.installed(owner)) {
            return;
        }
        Emitter emitter = EMITTERS.get();
        // A nested call gets a throwaway emitter, which leaves the cached one untouched for the
        // outer emit.
        if (emitter.active) emitter = new Emitter();
        emitter.active = true;
        emitter.level = level;
        try {
            BlockPos pos = owner.getBlockPos();
            PropulsionEmission.emit(visual.definition().id,
                    pos.getX(), pos.getY(), pos.getZ(), visual.facing().get3DDataValue(),
                    visual.powered(), visual.selected(), visual.particleLevel(), part.size(),
                    part.x(), part.y(), emitter);
        } finally {
            // Reset in finally so an exception from emit never leaves the cached emitter marked
            // busy or holding the level.
            emitter.active = false;
            emitter.level = null;
        }
    }

    /** Emits drive plumes using the same particle as propulsion. */
    public static void drive(ClientLevel level, Vec3 point, Direction face, int intensity, float spread) {
        int count = DriveControlPolicy.plumeCount(intensity);
        // Intensity 2 widens later particles by 1.75; every other intensity uses 2.75.
        float wide = intensity == 2 ? 1.75F : 2.75F;
        ParticleEngine engine = Minecraft.getInstance().particleEngine;
        // Every third particle (i = 0, 3, 6...) is white, the rest pale yellow; from i = 8 on,
        // spread is widened, so with intensity 2 and spread 0.2, particle 9 uses 0.35.
        for (int i = 0; i < count; i++) {
            engine.add(new NativePropulsionParticle(level, point.x, point.y, point.z,
                    face.get3DDataValue(), i % 3 == 0 ? 0xffffff : 0xffe29a, 0, 0.25F,
                    i < 8 ? spread : spread * wide));
        }
    }

    /** Emits the plume of a carried Maxwell nozzle. */
    public static void carriedMaxwell(ClientLevel level, Vec3 nozzle, Vec3 up, Vec3 rear, float spread) {
        ParticleEngine engine = Minecraft.getInstance().particleEngine;
        // The cross product of up and rear gives the third axis, completing the nozzle frame
        // passed to the particle.
        Vec3 right = up.cross(rear);
        // Uses the intensity-1 count and the 2.75 widening, matching drive() for a non-2
        // intensity.
        int count = DriveControlPolicy.plumeCount(1);
        for (int index = 0; index < count; index++) {
            engine.add(NativePropulsionParticle.carriedMaxwell(level, nozzle, right, up, rear,
                    index % 3 == 0 ? 0xffffff : 0xffe29a, index < 8 ? spread : spread * 2.75F));
        }
    }

    /** Drops the per-thread emitter and the particle scratch state. */
    public static void clear() {
        // The next tick on this thread creates a fresh emitter through withInitial.
        EMITTERS.remove();
        NativePropulsionParticle.clearScratch();
    }
}

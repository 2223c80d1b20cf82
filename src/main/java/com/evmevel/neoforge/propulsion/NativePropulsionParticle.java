/*
 * Client particle driven by a PropulsionParticle.State, which owns position, velocity, bounds, age
 * and expiry. Each tick either moves the state through air or gathers block collision boxes into a
 * thread-local buffer and lets the state collide with them. sync then copies the state into the
 * vanilla particle fields. When rendering, PropulsionBillboard.emit calls back vertex, which maps
 * billboard texture coordinates into the particle sprite and writes to the consumer set for that
 * render call.
 */
package com.evmevel.neoforge.propulsion;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.propulsion.PropulsionBillboard;
import com.evmevel.propulsion.PropulsionParticle;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class NativePropulsionParticle extends Particle implements PropulsionBillboard.Sink {
    /**
     * The state is the source of truth; sync overwrites the inherited position, motion, age and
     * box from it.
     */
    private final PropulsionParticle.State motion;
    private final TextureAtlasSprite sprite;
    private AABB renderBounds;
    private VertexConsumer consumer;
    /** World-emitted particles collide with terrain; carried Maxwell particles only move through air. */
    private final boolean terrainCollision;

    /**
     * Each thread reuses one buffer so ticks do not allocate a new box list.
     */
    private static final ThreadLocal<Collision> COLLISIONS = ThreadLocal.withInitial(Collision::new);
    /**
     * Stores boxes as six doubles each, min x, y, z then max x, y, z. active marks a buffer in use
     * so a nested tick takes a fresh one.
     */
    private static final class Collision implements PropulsionParticle.Boxes, Shapes.DoubleLineConsumer {
        private double[] data = new double[16 * 6];
        private int count; private boolean active;
        @Override public int size() { return count; }
        @Override public double coordinate(int box, int axis) { return data[box * 6 + axis]; }
        @Override public void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            int offset = count * 6;
            // Doubles the capacity when full. With the initial 96 doubles, the 17th box finds
            // offset 96 and grows the array to 192.
            if (offset + 6 > data.length) data = Arrays.copyOf(data, Math.max(offset + 6, data.length * 2));
            data[offset] = minX; data[offset + 1] = minY; data[offset + 2] = minZ;
            data[offset + 3] = maxX; data[offset + 4] = maxY; data[offset + 5] = maxZ;
            count++;
        }
        private void release() {
            count = 0; active = false;
            // An array grown past 24576 doubles, which is 4096 boxes, is replaced by the initial
            // 16-box size so one large query does not keep its memory.
            if (data.length > 1024 * 0x18) data = new double[16 * 6];
        }
    }

    NativePropulsionParticle(ClientLevel level, double x, double y, double z, int axis, int argb, int type, float size_scale, float power) {
        // World-emitted particles collide with terrain and get a new Random each.
        this(level, new PropulsionParticle.State(x, y, z, axis, argb, type, size_scale, power, new Random()), true);
    }

    private NativePropulsionParticle(ClientLevel level, PropulsionParticle.State state, boolean terrain_collision) {
        super(level, state.previousX, state.previousY, state.previousZ);
        motion = state;
        this.terrainCollision = terrain_collision;
        // The sprite is chosen by the state's style from the particle atlas.
        sprite = ((TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES)).getSprite(NativePropulsionParticleSprites.sprite(motion.style));
        // Fills the inherited fields before the first tick or render.
        sync();
    }

    /** Builds a particle in the frame spanned by the nozzle position and its right, up and rear axes. */
    static NativePropulsionParticle carriedMaxwell(ClientLevel level, Vec3 origin, Vec3 right, Vec3 up, Vec3 forward, int argb, float power) {
        // The state is built at the local origin with the south axis. Its position and velocity
        // are then carried into world space along the given right, up and forward vectors.
        PropulsionParticle.State state = new PropulsionParticle.State(0, 0, 0, Direction.SOUTH.get3DDataValue(), argb, 0, 0.25F, power, new Random());
        double x = origin.x + right.x * state.x + up.x * state.y + forward.x * state.z;
        double y = origin.y + right.y * state.x + up.y * state.y + forward.y * state.z;
        double z = origin.z + right.z * state.x + up.z * state.y + forward.z * state.z;
        double vx = right.x * state.vx + up.x * state.vy + forward.x * state.vz;
        double vy = right.y * state.vx + up.y * state.vy + forward.y * state.vz;
        double vz = right.z * state.vx + up.z * state.vy + forward.z * state.vz;
        double dx = x - state.x, dy = y - state.y, dz = z - state.z;
        // The box moves by the same offset as the position so it stays around the particle.
        state.minX += dx; state.maxX += dx; state.minY += dy; state.maxY += dy; state.minZ += dz; state.maxZ += dz;
        state.x = x; state.y = y; state.z = z;
        // The previous position is set to the nozzle, so the first interpolated frame starts
        // there.
        state.previousX = origin.x; state.previousY = origin.y; state.previousZ = origin.z;
        state.vx = vx; state.vy = vy; state.vz = vz;
        return new NativePropulsionParticle(level, state, false);
    }

    private void sync() {
        x = motion.x; y = motion.y; z = motion.z; xo = motion.previousX; yo = motion.previousY; zo = motion.previousZ;
        xd = motion.vx; yd = motion.vy; zd = motion.vz; age = motion.age; lifetime = motion.lifetime; onGround = motion.onGround;
        AABB box = new AABB(motion.minX, motion.minY, motion.minZ, motion.maxX, motion.maxY, motion.maxZ);
        setBoundingBox(box);
        // The render bounds extend one block beyond the collision box on every side.
        renderBounds = box.inflate(1.0D);
    }

    @Override public void tick() {
        if (!terrainCollision) motion.tickAir(); else {
            Collision scratch = COLLISIONS.get();
            if (scratch.active) scratch = new Collision();
            scratch.active = true; scratch.count = 0;
            try {
                // The query box is stretched along this tick's velocity, so boxes on the
                // particle's path are included.
                AABB query = new AABB(motion.minX, motion.minY, motion.minZ, motion.maxX, motion.maxY, motion.maxZ).expandTowards(motion.vx, motion.vy, motion.vz);
                for (VoxelShape shape : level.getBlockCollisions(null, query)) shape.forAllBoxes(scratch);
                motion.tick(scratch);
            } finally { scratch.release(); }
        }
        sync();
        // The particle is removed only after sync, so its final state is copied first.
        if (motion.expired) remove();
    }

    @Override public AABB getRenderBoundingBox(float partial_tick) { return renderBounds; }
    @Override public ParticleRenderType getRenderType() { return NativePropulsionParticleRenderType.INSTANCE; }
    @Override protected int getLightColor(float partial_tick) { return LightTexture.FULL_BRIGHT; }

    // Camera rotation terms, recomputed only when the camera turns.
    private static int yawBits = -1, pitchBits = -1;
    /**
     * These terms are static and shared by every propulsion particle: rx is cos yaw, rz is cos
     * pitch, ryz is sin yaw, rxy is minus sin yaw times sin pitch, and rxz is cos yaw times sin
     * pitch.
     */
    private static float rx, rz, ryz, rxy, rxz;
    @Override public void render(VertexConsumer vertices, Camera camera, float partial_tick) {
        // Raw bits are compared. The initial -1 is a NaN pattern that ordinary angles do not
        // produce, so the first render computes the terms.
        int yaw = Float.floatToRawIntBits(camera.getYRot()), pitch = Float.floatToRawIntBits(camera.getXRot());
        if (yaw != yawBits || pitch != pitchBits) {
            yawBits = yaw; pitchBits = pitch;
            float yaw_radians = camera.getYRot() * ((float) Math.PI / 180.0F);
            float pitch_radians = camera.getXRot() * ((float) Math.PI / 180.0F);
            float yaw_sin = Mth.sin(yaw_radians), pitch_sin = Mth.sin(pitch_radians);
            rx = Mth.cos(yaw_radians); rz = Mth.cos(pitch_radians); ryz = yaw_sin;
            rxy = -yaw_sin * pitch_sin; rxz = rx * pitch_sin;
        }
        Vec3 eye = camera.getPosition();
        // The consumer is set only while emit runs, and vertex writes through it.
        consumer = vertices;
        try { PropulsionBillboard.emit(motion, partial_tick, eye.x, eye.y, eye.z, rx, rz, ryz, rxy, rxz, this); }
        finally { consumer = null; }
    }

    @Override public void vertex(float x, float y, float z, float u, float v, int argb, int light) {
        // Coordinates local to the billboard are first mapped into the state's sprite frame, then
        // into this sprite's atlas bounds.
        float atlas_u = PropulsionBillboard.localU(motion.sprite, u);
        float atlas_v = PropulsionBillboard.localV(motion.sprite, v);
        consumer.addVertex(x, y, z)
            .setUv(sprite.getU0() + (sprite.getU1() - sprite.getU0()) * atlas_u, sprite.getV0() + (sprite.getV1() - sprite.getV0()) * atlas_v)
            .setColor(argb & 0xFF, argb >>> 8 & 0xFF, argb >>> 16 & 0xFF, argb >>> 24)
            .setLight(light);
    }

    /** Releases the reused collision scratch and resets the camera cache. */
    static void clearScratch() {
        // Removes only the calling thread's buffer and forces the next render to recompute the
        // camera terms.
        COLLISIONS.remove();
        yawBits = pitchBits = -1;
    }

    /**
     * Returns the live state, not a copy.
     */
    PropulsionParticle.State sourceState() { return motion; }
}

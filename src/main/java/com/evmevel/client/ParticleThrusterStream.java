/*
 * Spawns one particle just past a block face and sends it out along that face's normal, with
 * spread, speed jitter, size, lifetime and drag chosen by style. The constructor fixes all
 * per-style values once, and each tick then applies drag, a sway for style 2 and shrinking.
 * rotateAround and pointAlong move a live particle when its emitter turns. Both transform position
 * and motion together, then copy the new position into field_187123_c, field_187124_d and
 * field_187125_e so the two position sets agree after the jump.
 */
package com.evmevel.client;

import net.minecraft.client.particle.Particle;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.math.Vec3i;
import net.minecraft.world.World;

public class ParticleThrusterStream extends Particle {
    /**
     * Read by the constructor and on every tick. A value outside 0–3 takes the final fallback
     * branch of each ternary chain.
     */
    private final int style;
    /**
     * Angle in radians that drives the style 2 sway. It starts at a random point in [0, 2π), so
     * particles spawned together do not sway in step.
     */
    private float phase;

    /**
     * Centres the particle in the block by adding 0.5 to each coordinate, and passes systemLength
     * 1.0, so the spread equals the style's base value.
     */
    public ParticleThrusterStream(World w, BlockPos pos, EnumFacing dir, int color, int style, float speed) {
        this(w, pos.func_177958_n() + 0.5D, pos.func_177956_o() + 0.5D, pos.func_177952_p() + 0.5D, dir, color, style, speed, 1.0F);
    }

    public ParticleThrusterStream(World w, double x, double y, double z, EnumFacing dir, int color, int style, float speed, float systemLength) {
        super(w, x, y, z);
        this.style = style;
        this.phase = this.field_187136_p.nextFloat() * (float) Math.PI * 2.0F;
        Vec3i n = dir.func_176730_m();
        // Spread is the width of the random scatter across the face, and systemLength is clamped
        // below at 0.25. Example: style 2 with systemLength 2 gives 0.42 × 2 = 0.84, so offsets
        // fall in [-0.42, 0.42). A systemLength of 0.1 is raised to 0.25, giving 0.105.
        double base = style == 1 ? 0.18D : style == 3 ? 0.56D : style == 2 ? 0.42D : 0.32D;
        double spread = base * Math.max(0.25D, systemLength);
        // Scatter is applied only on axes where the normal is zero, which are the axes lying
        // across the face. The axis along the normal gets no random offset.
        double ox = n.func_177958_n() == 0 ? (this.field_187136_p.nextDouble() - 0.5D) * spread : 0.0D;
        double oy = n.func_177956_o() == 0 ? (this.field_187136_p.nextDouble() - 0.5D) * spread : 0.0D;
        double oz = n.func_177952_p() == 0 ? (this.field_187136_p.nextDouble() - 0.5D) * spread : 0.0D;
        // Moves the spawn point 0.54 along the normal from the block centre, just past the face at
        // 0.5. For example, an upward face puts it at y + 0.54.
        func_187109_b(this.field_187126_f + n.func_177958_n() * 0.54D + ox, this.field_187127_g + n.func_177956_o() * 0.54D + oy, this.field_187128_h + n.func_177952_p() * 0.54D + oz);
        // Each particle's speed is the given speed times a factor in [0.78, 1.22), so the stream
        // shows uneven lengths.
        double luminousSpeed = speed * (0.78D + this.field_187136_p.nextDouble() * 0.44D);
        // Flutter adds a small random part on every axis, including the axis along the normal.
        // Styles 2 and 3 get more flutter than the rest.
        double flutter = style == 2 ? 0.025D : style == 3 ? 0.018D : 0.009D;
        this.field_187129_i = n.func_177958_n() * luminousSpeed + (this.field_187136_p.nextDouble() - 0.5D) * flutter;
        this.field_187130_j = n.func_177956_o() * luminousSpeed + (this.field_187136_p.nextDouble() - 0.5D) * flutter;
        this.field_187131_k = n.func_177952_p() * luminousSpeed + (this.field_187136_p.nextDouble() - 0.5D) * flutter;
        // Unpacks a 0xRRGGBB int into three values from 0 to 1. For example, 0xFF8000 gives 1.0,
        // about 0.502 and 0.0. Bits above 23 are ignored.
        this.field_70552_h = ((color >> 16) & 255) / 255.0F;
        this.field_70553_i = ((color >> 8) & 255) / 255.0F;
        this.field_70551_j = (color & 255) / 255.0F;
        // Starts from a per-style value plus up to 0.12 at random. The tick method shrinks it
        // every step.
        this.field_70544_f = (style == 2 ? 0.34F : style == 3 ? 0.25F : style == 0 ? 0.20F : 0.16F) + this.field_187136_p.nextFloat() * 0.12F;
        // Each style has a base plus a random range: style 0 gives 8–13, style 1 gives 16–23,
        // style 2 gives 18–27, style 3 gives 22–31 and any other style gives 12–19.
        this.field_70547_e = style == 0 ? 8 + this.field_187136_p.nextInt(6) : style == 1 ? 16 + this.field_187136_p.nextInt(8) : style == 2 ? 18 + this.field_187136_p.nextInt(10) : style == 3 ? 22 + this.field_187136_p.nextInt(10) : 12 + this.field_187136_p.nextInt(8);
        this.field_70545_g = 0.0F;
        func_70536_a(style == 0 ? 48 : style == 1 ? 65 : style == 2 ? 128 : style == 3 ? 7 : 65);
    }

    /**
     * Rotates the particle about the vertical line through (x, z) by the given degrees, leaving y
     * and vertical motion unchanged. Example: 90° turns an offset of dx = 1, dz = 0 into dx = 0,
     * dz = 1.
     */
    public void rotateAround(double x, double z, float degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double dx = this.field_187126_f - x;
        double dz = this.field_187128_h - z;
        // Both motion parts are read before either is changed, so each new value comes from the
        // old pair. The horizontal motion turns with the position, so the particle keeps heading
        // along the rotated stream.
        double mx = this.field_187129_i;
        double mz = this.field_187131_k;
        func_187109_b(x + cos * dx - sin * dz, this.field_187127_g, z + sin * dx + cos * dz);
        // Setting these fields to the new position makes both position sets agree, so the rotation
        // is not drawn as travel between the old and new spots.
        this.field_187123_c = this.field_187126_f; this.field_187124_d = this.field_187127_g; this.field_187125_e = this.field_187128_h;
        this.field_187129_i = cos * mx - sin * mz;
        this.field_187131_k = sin * mx + cos * mz;
    }

    /**
     * Splits the offset from center into a length part along locked, a cross part along the facing
     * returned by locked.func_176746_e(), and world y. It then rebuilds the offset in a frame of
     * direction, right and up, and does the same for motion. right is horizontal and perpendicular
     * to direction, and up is right crossed with direction. Only the x and z of locked and
     * lockedRight enter the projections.
     */
    public void pointAlong(Vec3d center, EnumFacing locked, Vec3d direction) {
        EnumFacing lockedRight = locked.func_176746_e();
        Vec3d right = new Vec3d(-direction.field_72449_c, 0.0D, direction.field_72450_a).func_72432_b();
        Vec3d up = right.func_72431_c(direction);
        double dx = this.field_187126_f - center.field_72450_a, dy = this.field_187127_g - center.field_72448_b, dz = this.field_187128_h - center.field_72449_c;
        // Example: a point 2 blocks out along locked, level with center and with no sideways
        // offset, has length coordinate 2 and cross coordinate 0, so it lands at center + 2 ×
        // direction.
        double lengthCoordinate = dx * locked.func_82601_c() + dz * locked.func_82599_e();
        double crossCoordinate = dx * lockedRight.func_82601_c() + dz * lockedRight.func_82599_e();
        // right has no y component, so the y line leaves out the cross term. direction is used as
        // given, so its length scales the length coordinate.
        func_187109_b(center.field_72450_a + lengthCoordinate * direction.field_72450_a + crossCoordinate * right.field_72450_a + dy * up.field_72450_a,
                center.field_72448_b + lengthCoordinate * direction.field_72448_b + dy * up.field_72448_b,
                center.field_72449_c + lengthCoordinate * direction.field_72449_c + crossCoordinate * right.field_72449_c + dy * up.field_72449_c);
        this.field_187123_c = this.field_187126_f; this.field_187124_d = this.field_187127_g; this.field_187125_e = this.field_187128_h;
        // Motion is split the same way, with vertical motion as the up part, so the particle keeps
        // moving along the new stream axis.
        double mLength = this.field_187129_i * locked.func_82601_c() + this.field_187131_k * locked.func_82599_e();
        double mCross = this.field_187129_i * lockedRight.func_82601_c() + this.field_187131_k * lockedRight.func_82599_e();
        double mUp = this.field_187130_j;
        this.field_187129_i = mLength * direction.field_72450_a + mCross * right.field_72450_a + mUp * up.field_72450_a;
        this.field_187130_j = mLength * direction.field_72448_b + mUp * up.field_72448_b;
        this.field_187131_k = mLength * direction.field_72449_c + mCross * right.field_72449_c + mUp * up.field_72449_c;
    }

    /**
     * Ignores partialTicks and returns the same constant for every particle.
     */
    public int func_189214_a(float partialTicks) { return 15728880; }
    @Override public void func_189213_a() {
        super.func_189213_a();
        // The super tick runs first, so drag acts after this tick's move and slows the next one.
        // Example: style 3 keeps 0.945^10 ≈ 0.57 of its speed after ten ticks.
        double drag = style == 0 ? 0.985D : style == 1 ? 0.995D : style == 2 ? 0.965D : style == 3 ? 0.945D : 0.970D;
        this.field_187129_i *= drag; this.field_187130_j *= drag; this.field_187131_k *= drag;
        // Style 2 only: phase advances 0.45 rad per tick, and x and y motion gain up to ±0.0025
        // from a sine and a slower cosine, which gives a wandering sway.
        if (style == 2) { this.phase += 0.45F; this.field_187129_i += Math.sin(this.phase) * 0.0025D; this.field_187130_j += Math.cos(this.phase * 0.8F) * 0.0025D; }
        // Size falls by 1% per tick for style 1 and 3% for every other style. For example, 0.30 at
        // 0.97 per tick drops to about 0.22 after ten ticks.
        this.field_70544_f *= style == 1 ? 0.990F : 0.970F;
    }
}

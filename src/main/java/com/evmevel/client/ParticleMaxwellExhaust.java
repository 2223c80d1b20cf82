package com.evmevel.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/**
 * Short-lived, full-bright exhaust gas particle emitted from a drive mouth.
 * It spawns at a random point on a small disc around the axis, drifts along
 * the axis, and pulses in size and alpha while fading from blue-white
 * towards a warmer tint.
 */
public final class ParticleMaxwellExhaust extends Particle {

    /** Texture atlas sprite used by this particle. */
    public static final String SPRITE =
            "evmevel:blocks/longburn_drive/maxwell_exhaust_gas";

    private final float width;
    private final float offset;

    public ParticleMaxwellExhaust(net.minecraft.world.World world,
            Vec3d base, Vec3d axis, int width) {
        super(world, base.field_72450_a, base.field_72448_b, base.field_72449_c);
        this.width = width;
        // Random point on a disc perpendicular to the axis.
        Vec3d ref = (Math.abs(axis.field_72448_b) < 0.9)
                ? new Vec3d(0, 1, 0) : new Vec3d(1, 0, 0);
        // The reference is never near-parallel to the axis, so this cross product cannot collapse
        // to zero.
        Vec3d oA = axis.func_72431_c(ref).func_72432_b();
        Vec3d oB = axis.func_72431_c(oA);
        double ang = field_187136_p.nextDouble() * 2 * Math.PI;
        // The square root spreads points evenly over the disc area; radius reaches width*0.09,
        // e.g. 0.9 for width 10.
        double rad = Math.sqrt(field_187136_p.nextDouble()) * width * 0.09;
        this.offset = field_187136_p.nextFloat();
        Vec3d pos = base
                .func_178787_e(oA.func_186678_a(rad * Math.cos(ang)))
                .func_178787_e(oB.func_186678_a(rad * Math.sin(ang)))
                .func_178787_e(axis.func_186678_a(width * 0.13 * offset));
        func_187109_b(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c);
        // Matching previous to current position stops the first frame interpolating from the base.
        this.field_187123_c = this.field_187126_f;
        this.field_187124_d = this.field_187127_g;
        this.field_187125_e = this.field_187128_h;
        Vec3d motion = axis.func_186678_a(width * (0.115 + 0.015 * offset));
        this.field_187129_i = motion.field_72450_a;
        this.field_187130_j = motion.field_72448_b;
        this.field_187131_k = motion.field_72449_c;
        // Lives 14 to 17 ticks.
        this.field_70547_e = 14 + field_187136_p.nextInt(4);
        this.field_190017_n = false;
        func_187117_a(Minecraft.func_71410_x().func_147117_R()
                .func_110572_b(SPRITE));
        colour();
    }

    private void colour() {
        float t = ((float) field_70546_d + offset) / (float) field_70547_e;
        // fl cycles 0..1 every 4.5 ticks; offset staggers the phase between particles.
        float fl = (float) (0.5 + 0.5 * Math.cos(
                2 * Math.PI * (field_70546_d + offset) / 4.5));
        field_70544_f = width * (1.5F + 1.6F * fl + t * 0.9F);
        // Alpha falls quadratically to zero at end of life and dims as size swells.
        field_82339_as = (1 - t) * (1 - t) * (0.27F + 0.37F * (1 - fl));
        // Starts blue-white; over the life red rises while green and blue
        // drop.
        field_70552_h = 0.76F + 0.24F * t;
        field_70553_i = 0.90F - 0.31F * t;
        field_70551_j = 1.00F - 0.57F * t;
    }

    @Override
    public int func_70537_b() {
        return 1;
    }

    @Override
    public int func_189214_a(float partialTicks) {
        // Full block and sky light packed together, so the gas glows regardless of surroundings.
        return 15728880;
    }

    @Override
    public void func_189213_a() {
        this.field_187123_c = this.field_187126_f;
        this.field_187124_d = this.field_187127_g;
        this.field_187125_e = this.field_187128_h;
        // Age rises before the check, so the particle never moves on its expiry tick.
        if (++this.field_70546_d >= this.field_70547_e) {
            this.func_187112_i();
            return;
        }
        this.func_187110_a(this.field_187129_i, this.field_187130_j,
                this.field_187131_k);
        colour();
    }
}

// Stand-in for Minecraft 1.12.2 and 1.21.1 (no registry serves them): only what the mod calls on both sides.
package net.minecraft.client.particle;

import java.util.Random;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

// Moves and ages as the host ticks it (no block collision); drawing does nothing.
public class Particle {
    // 1.12.2
    protected net.minecraft.world.World field_187122_b;
    protected double field_187123_c;
    protected double field_187124_d;
    protected double field_187125_e;
    protected double field_187126_f;
    protected double field_187127_g;
    protected double field_187128_h;
    protected double field_187129_i;
    protected double field_187130_j;
    protected double field_187131_k;
    protected boolean field_187132_l;
    protected boolean field_187133_m;
    protected boolean field_190017_n = true;
    protected int field_94054_b;
    protected int field_94055_c;
    protected int field_70546_d;
    protected int field_70547_e;
    protected float field_70544_f;
    protected float field_70545_g;
    protected float field_70552_h = 1.0F;
    protected float field_70553_i = 1.0F;
    protected float field_70551_j = 1.0F;
    protected float field_82339_as = 1.0F;
    protected TextureAtlasSprite field_187119_C;
    protected Random field_187136_p = new Random();

    // 1.21.1
    protected net.minecraft.client.multiplayer.ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    private net.minecraft.world.phys.AABB boundingBox;

    protected Particle(net.minecraft.world.World world, double posX, double posY, double posZ) {
        this.field_187122_b = world;
        this.field_70544_f = (field_187136_p.nextFloat() * 0.5F + 0.5F) * 2.0F;
        func_187109_b(posX, posY, posZ);
        this.field_187123_c = posX;
        this.field_187124_d = posY;
        this.field_187125_e = posZ;
        this.field_70547_e = (int) (4.0F / (field_187136_p.nextFloat() * 0.9F + 0.1F));
    }

    public Particle(net.minecraft.world.World world, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        this(world, x, y, z);
        // Takes the speeds as given; Minecraft's constructor adds a random spread to them and
        // rescales the result.
        this.field_187129_i = xSpeed;
        this.field_187130_j = ySpeed;
        this.field_187131_k = zSpeed;
    }

    protected Particle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
        // Leaves the bounding box null; Minecraft's particle gives itself a small box around the
        // position.
        this.lifetime = (int) (4.0F / (field_187136_p.nextFloat() * 0.9F + 0.1F));
    }

    public void func_187109_b(double x, double y, double z) {
        this.field_187126_f = x;
        this.field_187127_g = y;
        this.field_187128_h = z;
    }

    public void func_187110_a(double dx, double dy, double dz) {
        if (field_187133_m) return;
        this.field_187126_f += dx;
        this.field_187127_g += dy;
        this.field_187128_h += dz;
        this.field_187132_l = false;
    }

    public void func_189213_a() {
        this.field_187123_c = this.field_187126_f;
        this.field_187124_d = this.field_187127_g;
        this.field_187125_e = this.field_187128_h;
        if (this.field_70546_d++ >= this.field_70547_e) func_187112_i();
        this.field_187130_j -= 0.04D * this.field_70545_g;
        func_187110_a(field_187129_i, field_187130_j, field_187131_k);
        this.field_187129_i *= 0.98D;
        this.field_187130_j *= 0.98D;
        this.field_187131_k *= 0.98D;
        if (field_187132_l) {
            this.field_187129_i *= 0.7D;
            this.field_187131_k *= 0.7D;
        }
    }

    public void func_180434_a(BufferBuilder buffer, net.minecraft.entity.Entity entity, float partialTicks, float rotationX,
            float rotationZ, float rotationYZ, float rotationXY, float rotationXZ) {
    }

    public int func_70537_b() {
        return 0;
    }

    public void func_187117_a(TextureAtlasSprite sprite) {
        this.field_187119_C = sprite;
    }

    public void func_70536_a(int index) {
        this.field_94054_b = index % 16;
        this.field_94055_c = index / 16;
    }

    public void func_70538_b(float red, float green, float blue) {
        this.field_70552_h = red;
        this.field_70553_i = green;
        this.field_70551_j = blue;
    }

    public void func_82338_g(float alpha) {
        this.field_82339_as = alpha;
    }

    /**
     * Only scales the drawn size; Minecraft's particle also scales its collision box.
     */
    public Particle func_70541_f(float scale) {
        this.field_70544_f *= scale;
        return this;
    }

    public void func_187114_a(int maxAge) {
        this.field_70547_e = maxAge;
    }

    /**
     * Returns a fixed value here; Minecraft's particle reads the world's combined light at its
     * position.
     */
    public int func_189214_a(float partialTicks) {
        return 15728880;
    }

    public boolean func_187113_k() {
        return !field_187133_m;
    }

    public void func_187112_i() {
        this.field_187133_m = true;
    }

    // 1.21.1
    public void tick() {
        // No gravity or friction here; Minecraft's tick pulls yd down by the gravity and slows all
        // three speeds by the friction each tick.
        this.xo = x;
        this.yo = y;
        this.zo = z;
        if (this.age++ >= this.lifetime) {
            remove();
            return;
        }
        this.x += xd;
        this.y += yd;
        this.z += zd;
    }

    public void render(com.mojang.blaze3d.vertex.VertexConsumer buffer, net.minecraft.client.Camera camera, float partialTicks) {
    }

    public ParticleRenderType getRenderType() {
        return null;
    }

    protected int getLightColor(float partialTick) {
        return 15728880;
    }

    public void remove() {
        this.removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void setBoundingBox(net.minecraft.world.phys.AABB box) {
        this.boundingBox = box;
    }

    public net.minecraft.world.phys.AABB getBoundingBox() {
        return boundingBox;
    }

    public net.minecraft.world.phys.AABB getRenderBoundingBox(float partialTicks) {
        return boundingBox;
    }

    public Particle setLifetime(int lifetime) {
        this.lifetime = lifetime;
        return this;
    }

    public int getLifetime() {
        return lifetime;
    }
}

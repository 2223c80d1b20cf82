// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.item;

import java.util.UUID;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;

public class EntityItem extends net.minecraft.entity.Entity {
    private ItemStack item = ItemStack.field_190927_a;
    private int age, pickupDelay, health = 5;
    private String thrower, owner;
    public int lifespan = 6000;

    public EntityItem(World world) { super(world); func_70105_a(0.25F, 0.25F); }
    public EntityItem(World world, double x, double y, double z) {
        this(world);
        func_70107_b(x, y, z);
        field_70177_z = (float) (Math.random() * 360.0);
        field_70159_w = Math.random() * 0.2 - 0.1; field_70181_x = 0.2; field_70179_y = Math.random() * 0.2 - 0.1;
    }
    public EntityItem(World world, double x, double y, double z, ItemStack stack) { this(world, x, y, z); func_92058_a(stack); }
    @Override protected void func_70088_a() { }
    public ItemStack func_92059_d() { return item; }
    public void func_92058_a(ItemStack stack) { item = stack; }
    public void func_174867_a(int ticks) { pickupDelay = ticks; }
    public void func_174869_p() { pickupDelay = 0; }
    public void func_174871_r() { pickupDelay = 32767; }
    public void func_174868_q() { pickupDelay = 10; }
    public boolean func_174874_s() { return pickupDelay > 0; }
    public void func_174873_u() { age = -6000; }
    public int func_174872_o() { return age; }
    public String func_145800_j() { return thrower; }
    public void func_145799_b(String name) { thrower = name; }
    public String func_145798_i() { return owner; }
    public void func_145797_a(String name) { owner = name; }
    /**
     * Minecraft also refuses explosion damage to a nether star, which this stub does not.
     */
    @Override public boolean func_70097_a(DamageSource source, float amount) {
        if (func_190530_aW() || field_70170_p.field_72995_K) return false;
        health -= (int) amount;
        if (health <= 0) func_70106_y();
        return false;
    }
    @Override public void func_70071_h_() {
        if (item.func_190926_b()) { func_70106_y(); return; }
        super.func_70071_h_();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!func_189652_ae()) field_70181_x -= 0.04;
        func_70091_d(net.minecraft.entity.MoverType.SELF, field_70159_w, field_70181_x, field_70179_y);
        // Uses a fixed 0.6 on the ground here, while Minecraft takes the slipperiness of the block
        // underneath.
        float friction = field_70122_E ? 0.98F * 0.6F : 0.98F;
        field_70159_w *= friction; field_70181_x *= 0.98; field_70179_y *= friction;
        if (field_70122_E) field_70181_x *= -0.5;
        if (age != -32768) age++;
        // Forge's ItemExpireEvent, which can extend the lifespan, is not posted here.
        if (!field_70170_p.field_72995_K && age >= lifespan) func_70106_y();
        // In Minecraft the player's update starts pickup, while here the item scans the players
        // itself.
        if (!field_70170_p.field_72995_K && pickupDelay == 0)
            for (EntityPlayer p : field_70170_p.field_73010_i)
                if (!p.field_70128_L && p.func_174813_aQ().func_72314_b(1.0, 0.5, 1.0).func_72326_a(func_174813_aQ())) func_70100_b_(p);
    }
    public void func_70100_b_(EntityPlayer player) {
        // Minecraft lets any player take an owned item in its last 200 ticks and posts Forge's
        // pickup event, and neither happens here.
        if (field_70170_p.field_72995_K || pickupDelay > 0 || owner != null && !owner.equals(player.func_70005_c_())) return;
        if (player.field_71071_by.func_70441_a(item) && item.func_190926_b()) func_70106_y();
    }
    @Override protected void func_70014_b(NBTTagCompound tag) {
        tag.func_74777_a("Health", (short) health); tag.func_74777_a("Age", (short) age); tag.func_74777_a("PickupDelay", (short) pickupDelay);
        tag.func_74768_a("Lifespan", lifespan);
        if (thrower != null) tag.func_74778_a("Thrower", thrower);
        if (owner != null) tag.func_74778_a("Owner", owner);
        if (!item.func_190926_b()) tag.func_74782_a("Item", item.func_77955_b(new NBTTagCompound()));
    }
    @Override protected void func_70037_a(NBTTagCompound tag) {
        health = tag.func_74765_d("Health"); age = tag.func_74765_d("Age");
        if (tag.func_74764_b("PickupDelay")) pickupDelay = tag.func_74765_d("PickupDelay");
        if (tag.func_74764_b("Lifespan")) lifespan = tag.func_74762_e("Lifespan");
        if (tag.func_74764_b("Owner")) owner = tag.func_74779_i("Owner");
        if (tag.func_74764_b("Thrower")) thrower = tag.func_74779_i("Thrower");
        func_92058_a(new ItemStack(tag.func_74775_l("Item")));
        if (item.func_190926_b()) func_70106_y();
    }
}

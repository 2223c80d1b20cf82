// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.entity.ai.attributes.IAttribute;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.ai.attributes.RangedAttribute;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {
    public static final IAttribute MAX_HEALTH = new RangedAttribute(null, "generic.maxHealth", 20.0D, 0.0D, 1024.0D);
    private final Map<IAttribute, IAttributeInstance> attributes = new HashMap<>();
    private float health;
    public float field_70759_as, field_70758_at, field_70761_aq, field_70760_ar, field_70726_aT, field_70727_aS;
    public int field_70725_aQ, field_70737_aN;
    protected ItemStack field_184627_bm = ItemStack.field_190927_a;
    protected int field_184628_bn;
    private EnumHand activeHand;

    public EntityLivingBase(World world) {
        super(world);
        func_110140_aT();
        health = func_110138_aP();
    }
    protected void func_110140_aT() { func_110148_a(MAX_HEALTH); }
    public IAttributeInstance func_110148_a(IAttribute attribute) {
        // Any attribute is created on its first request here. Minecraft returns null for one that
        // was never registered.
        return attributes.computeIfAbsent(attribute, ModifiableAttributeInstance::new);
    }
    public float func_110143_aJ() { return health; }
    public void func_70606_j(float value) { health = Math.max(0.0F, Math.min(value, func_110138_aP())); }
    public final float func_110138_aP() { return (float) func_110148_a(MAX_HEALTH).func_111126_e(); }
    public void func_70691_i(float amount) { if (health > 0) func_70606_j(health + amount); }
    @Override public boolean func_70089_S() { return !field_70128_L && health > 0.0F; }
    @Override public boolean func_70097_a(DamageSource source, float amount) {
        if (func_190530_aW() || field_70170_p == null || field_70170_p.field_72995_K || health <= 0) return false;
        // Raw damage is applied here, with no armor, hurt cooldown or Forge events as in
        // Minecraft.
        func_70606_j(health - amount);
        if (health <= 0) func_70645_a(source);
        return true;
    }
    /**
     * Empty here, and nothing marks the entity dead when its health hits zero. Minecraft drops
     * loot and removes the entity after 20 death ticks.
     */
    public void func_70645_a(DamageSource cause) { }
    @Override public boolean func_70067_L() { return !field_70128_L; }
    @Override public boolean func_70104_M() { return func_70089_S(); }

    public abstract ItemStack func_184582_a(EntityEquipmentSlot slot);
    public abstract void func_184201_a(EntityEquipmentSlot slot, ItemStack stack);
    public abstract Iterable<ItemStack> func_184193_aE();
    public ItemStack func_184614_ca() { return func_184582_a(EntityEquipmentSlot.MAINHAND); }
    public ItemStack func_184592_cb() { return func_184582_a(EntityEquipmentSlot.OFFHAND); }
    public ItemStack func_184586_b(EnumHand hand) { return hand == EnumHand.OFF_HAND ? func_184592_cb() : func_184614_ca(); }
    public void func_184611_a(EnumHand hand, ItemStack stack) { func_184201_a(hand == EnumHand.OFF_HAND ? EntityEquipmentSlot.OFFHAND : EntityEquipmentSlot.MAINHAND, stack); }

    public boolean func_184587_cr() { return activeHand != null && !field_184627_bm.func_190926_b(); }
    public EnumHand func_184600_cs() { return activeHand == null ? EnumHand.MAIN_HAND : activeHand; }
    public ItemStack func_184607_cu() { return field_184627_bm; }
    public int func_184605_cv() { return field_184628_bn; }
    public void func_184598_c(EnumHand hand) {
        ItemStack stack = func_184586_b(hand);
        if (stack.func_190926_b() || func_184587_cr()) return;
        field_184627_bm = stack; field_184628_bn = stack.func_77988_m(); activeHand = hand;
    }
    public void func_184597_cx() {
        if (!field_184627_bm.func_190926_b()) field_184627_bm.func_77974_b(field_70170_p, this, func_184605_cv());
        func_184602_cy();
    }
    public void func_184602_cy() { activeHand = null; field_184627_bm = ItemStack.field_190927_a; field_184628_bn = 0; }
    protected void func_184608_ct() {
        if (!func_184587_cr()) return;
        ItemStack now = func_184586_b(func_184600_cs());
        if (now != field_184627_bm) { func_184602_cy(); return; }
        field_184627_bm.func_77973_b().onUsingTick(field_184627_bm, this, field_184628_bn);
        if (--field_184628_bn <= 0) {
            ItemStack result = field_184627_bm.func_77950_b(field_70170_p, this);
            func_184611_a(func_184600_cs(), result);
            func_184602_cy();
        }
    }
    @Override public float func_70079_am() { return field_70759_as; }
    @Override public void func_70034_d(float yaw) { field_70759_as = yaw; }
    @Override public void func_70071_h_() {
        super.func_70071_h_();
        field_70758_at = field_70759_as; field_70760_ar = field_70761_aq;
        func_70636_d();
        func_184608_ct();
    }
    public boolean func_70055_a(net.minecraft.block.material.Material material) {
        net.minecraft.util.math.BlockPos eye = new net.minecraft.util.math.BlockPos((int) Math.floor(field_70165_t), (int) Math.floor(field_70163_u + func_70047_e()), (int) Math.floor(field_70161_v));
        return field_70170_p.func_180495_p(eye).func_185904_a() == material;
    }
    /**
     * Empty here, so the entity never moves or steers itself, unlike Minecraft's per-tick
     * movement.
     */
    public void func_70636_d() { }
    public void func_70664_aZ() { field_70181_x = 0.42F; }

    @Override protected void func_70088_a() { }
    /**
     * Only health is saved here. Minecraft also saves attributes, effects, absorption, and hurt
     * and death times.
     */
    @Override protected void func_70014_b(NBTTagCompound tag) { tag.func_74776_a("Health", health); }
    @Override protected void func_70037_a(NBTTagCompound tag) { if (tag.func_150297_b("Health", 99)) health = tag.func_74760_g("Health"); }
}

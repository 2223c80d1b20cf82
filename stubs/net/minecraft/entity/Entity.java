// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public abstract class Entity implements net.minecraft.command.ICommandSender {
    private static int nextEntityId;
    private int entityId = nextEntityId++;
    protected UUID field_96093_i = UUID.randomUUID();
    public World field_70170_p;
    public double field_70165_t, field_70163_u, field_70161_v;
    public double field_70169_q, field_70167_r, field_70166_s;
    public double field_70142_S, field_70137_T, field_70136_U;
    public double field_70159_w, field_70181_x, field_70179_y;
    public float field_70177_z, field_70125_A, field_70126_B, field_70127_C;
    public boolean field_70122_E, field_70128_L, field_70133_I, field_70145_X, field_70156_m, field_70178_ae, field_70175_ag, field_98038_p;
    public float field_70130_N = 0.6F, field_70131_O = 1.8F, field_70143_R, field_70140_Q, field_70141_P;
    public int field_70173_aa, field_70176_ah, field_70162_ai, field_70164_aj, field_71093_bK;
    public boolean updateBlocked;
    protected EntityDataManager field_70180_af;
    private AxisAlignedBB boundingBox = new AxisAlignedBB(0, 0, 0, 0, 0, 0);
    private final List<Entity> riddenByEntities = new ArrayList<>();
    private Entity ridingEntity;
    private boolean sneaking, invisible, noGravity, invulnerable, addedToWorld;
    private String customName = "";
    private NBTTagCompound customEntityData;

    public Entity(World world) {
        // field_71093_bK stays 0 here, as the world is not asked for it; Minecraft takes it from
        // the world's provider when a world is given.
        field_70170_p = world;
        field_70180_af = new EntityDataManager(this);
        func_70107_b(0, 0, 0);
        func_70088_a();
    }

    protected abstract void func_70088_a();
    protected abstract void func_70037_a(NBTTagCompound tag);
    protected abstract void func_70014_b(NBTTagCompound tag);

    public int func_145782_y() { return entityId; }
    public void func_145769_d(int id) { entityId = id; }
    public UUID func_110124_au() { return field_96093_i; }
    public void func_184221_a(UUID id) { field_96093_i = id; }
    public String func_189512_bd() { return field_96093_i.toString(); }
    public EntityDataManager func_184212_Q() { return field_70180_af; }
    public void func_184206_a(DataParameter<?> key) { }
    public World func_130014_f_() { return field_70170_p; }
    public NBTTagCompound getEntityData() { if (customEntityData == null) customEntityData = new NBTTagCompound(); return customEntityData; }
    public boolean isAddedToWorld() { return addedToWorld; }
    public void onAddedToWorld() { addedToWorld = true; }
    public void onRemovedFromWorld() { addedToWorld = false; }

    // position and motion
    public void func_70107_b(double x, double y, double z) {
        field_70165_t = x; field_70163_u = y; field_70161_v = z;
        float w = field_70130_N / 2.0F;
        func_174826_a(new AxisAlignedBB(x - w, y, z - w, x + w, y + field_70131_O, z + w));
    }
    public void func_70105_a(float width, float height) {
        if (width != field_70130_N || height != field_70131_O) {
            field_70130_N = width; field_70131_O = height;
            func_70107_b(field_70165_t, field_70163_u, field_70161_v);
        }
    }
    public void func_70101_b(float yaw, float pitch) { field_70177_z = yaw % 360.0F; field_70125_A = pitch % 360.0F; }
    public void func_70080_a(double x, double y, double z, float yaw, float pitch) {
        field_70169_q = x; field_70167_r = y; field_70166_s = z;
        field_70126_B = yaw; field_70127_C = pitch;
        func_70107_b(x, y, z); func_70101_b(yaw, pitch);
    }
    public void func_70012_b(double x, double y, double z, float yaw, float pitch) {
        field_70142_S = field_70169_q = x; field_70137_T = field_70167_r = y; field_70136_U = field_70166_s = z;
        field_70177_z = yaw; field_70125_A = pitch;
        func_70107_b(x, y, z);
    }
    public void func_174828_a(BlockPos pos, float yaw, float pitch) { func_70012_b(pos.func_177958_n() + 0.5, pos.func_177956_o(), pos.func_177952_p() + 0.5, yaw, pitch); }
    public void func_70634_a(double x, double y, double z) { func_70012_b(x, y, z, field_70177_z, field_70125_A); }
    public void func_180426_a(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) { func_70107_b(x, y, z); func_70101_b(yaw, pitch); }
    /**
     * Unlike Minecraft, this move has no step-up, no fall-distance update, no slowing in webs and
     * no stop at edges while sneaking, and only vertical motion is zeroed when blocked; Minecraft
     * also zeroes blocked horizontal motion.
     */
    public void func_70091_d(MoverType type, double dx, double dy, double dz) {
        if (field_70145_X || field_70170_p == null) { func_174826_a(boundingBox.func_72317_d(dx, dy, dz)); syncPosition(); return; }
        double wantY = dy;
        AxisAlignedBB box = boundingBox;
        List<AxisAlignedBB> hits = field_70170_p.func_184144_a(this, box.func_72321_a(dx, dy, dz));
        for (AxisAlignedBB hit : hits) dy = clip(box, hit, dy, 1);
        box = box.func_72317_d(0, dy, 0);
        for (AxisAlignedBB hit : hits) dx = clip(box, hit, dx, 0);
        box = box.func_72317_d(dx, 0, 0);
        for (AxisAlignedBB hit : hits) dz = clip(box, hit, dz, 2);
        box = box.func_72317_d(0, 0, dz);
        func_174826_a(box); syncPosition();
        field_70122_E = wantY != dy && wantY < 0;
        if (wantY != dy) field_70181_x = 0;
        func_145775_I();
    }
    // doBlockCollisions: each block the entity's box (less a sliver) now overlaps is told the entity touches it.
    protected void func_145775_I() {
        AxisAlignedBB box = boundingBox.func_186664_h(0.001D);
        for (BlockPos pos : BlockPos.func_177980_a(new BlockPos(box.field_72340_a, box.field_72338_b, box.field_72339_c), new BlockPos(box.field_72336_d, box.field_72337_e, box.field_72334_f))) {
            if (!field_70170_p.func_175667_e(pos)) continue;
            net.minecraft.block.state.IBlockState state = field_70170_p.func_180495_p(pos);
            state.func_177230_c().func_180634_a(field_70170_p, pos, state, this);
        }
    }
    private static double clip(AxisAlignedBB box, AxisAlignedBB hit, double d, int axis) {
        double[] lo = {box.field_72340_a, box.field_72338_b, box.field_72339_c}, hi = {box.field_72336_d, box.field_72337_e, box.field_72334_f};
        double[] hlo = {hit.field_72340_a, hit.field_72338_b, hit.field_72339_c}, hhi = {hit.field_72336_d, hit.field_72337_e, hit.field_72334_f};
        for (int a = 0; a < 3; a++) if (a != axis && (hhi[a] <= lo[a] || hlo[a] >= hi[a])) return d;
        if (d > 0 && hlo[axis] >= hi[axis]) return Math.min(d, hlo[axis] - hi[axis]);
        if (d < 0 && hhi[axis] <= lo[axis]) return Math.max(d, hhi[axis] - lo[axis]);
        return d;
    }
    private void syncPosition() {
        field_70165_t = (boundingBox.field_72340_a + boundingBox.field_72336_d) / 2.0;
        field_70163_u = boundingBox.field_72338_b;
        field_70161_v = (boundingBox.field_72339_c + boundingBox.field_72334_f) / 2.0;
    }
    public AxisAlignedBB func_174813_aQ() { return boundingBox; }
    public void func_174826_a(AxisAlignedBB box) { boundingBox = box; }
    public AxisAlignedBB func_70046_E() { return null; }
    public AxisAlignedBB func_184177_bl() { return func_174813_aQ(); }
    public Vec3d func_174791_d() { return new Vec3d(field_70165_t, field_70163_u, field_70161_v); }
    public BlockPos func_180425_c() { return new BlockPos((int) Math.floor(field_70165_t), (int) Math.floor(field_70163_u + 0.5), (int) Math.floor(field_70161_v)); }
    public float func_70047_e() { return field_70131_O * 0.85F; }
    public Vec3d func_174824_e(float partial) {
        if (partial == 1.0F) return new Vec3d(field_70165_t, field_70163_u + func_70047_e(), field_70161_v);
        return new Vec3d(field_70169_q + (field_70165_t - field_70169_q) * partial, field_70167_r + (field_70163_u - field_70167_r) * partial + func_70047_e(),
                field_70166_s + (field_70161_v - field_70166_s) * partial);
    }
    public Vec3d func_70040_Z() { return func_70676_i(1.0F); }
    public Vec3d func_70676_i(float partial) {
        float pitch = partial == 1.0F ? field_70125_A : field_70127_C + (field_70125_A - field_70127_C) * partial;
        float yaw = partial == 1.0F ? field_70177_z : field_70126_B + (field_70177_z - field_70126_B) * partial;
        double f = Math.cos(-yaw * 0.017453292F - Math.PI), f1 = Math.sin(-yaw * 0.017453292F - Math.PI);
        double f2 = -Math.cos(-pitch * 0.017453292F), f3 = Math.sin(-pitch * 0.017453292F);
        return new Vec3d(f1 * f2, f3, f * f2);
    }
    public EnumFacing func_174811_aO() { return EnumFacing.func_176731_b((int) Math.floor(field_70177_z * 4.0F / 360.0F + 0.5D) & 3); }
    public float func_70079_am() { return 0.0F; }
    public void func_70034_d(float yaw) { }
    public double func_70092_e(double x, double y, double z) { double a = field_70165_t - x, b = field_70163_u - y, c = field_70161_v - z; return a * a + b * b + c * c; }
    public double func_70011_f(double x, double y, double z) { return Math.sqrt(func_70092_e(x, y, z)); }
    public net.minecraft.util.math.RayTraceResult func_174822_a(double distance, float partial) {
        Vec3d eyes = func_174824_e(partial), look = func_70676_i(partial);
        return field_70170_p.func_147447_a(eyes, eyes.func_72441_c(look.field_72450_a * distance, look.field_72448_b * distance, look.field_72449_c * distance), false, false, true);
    }
    public double func_70068_e(Entity e) { return func_70092_e(e.field_70165_t, e.field_70163_u, e.field_70161_v); }
    public float func_70032_d(Entity e) { return (float) Math.sqrt(func_70068_e(e)); }
    public double func_174818_b(BlockPos pos) { return func_70092_e(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()); }
    public double func_174831_c(BlockPos pos) { return func_70092_e(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5); }
    public float func_70111_Y() { return 0.0F; }
    public double func_70033_W() { return 0.0D; }
    public double func_70042_X() { return field_70131_O * 0.75D; }

    // life
    public void func_70071_h_() { func_70030_z(); }
    /** onEntityUpdate: the previous place and turn (the world counts the entity's ticks as it updates it). */
    public void func_70030_z() {
        // Only the previous place and turn are kept here; Minecraft's onEntityUpdate also handles
        // fire, water, lava, portals and falling below y -64 into the void.
        field_70169_q = field_70165_t; field_70167_r = field_70163_u; field_70166_s = field_70161_v;
        field_70127_C = field_70125_A; field_70126_B = field_70177_z;
    }
    public void func_70098_U() {
        // A dead mount is not left here and updateBlocked is ignored; Minecraft dismounts from a
        // dead mount and Forge skips the update while updateBlocked is set.
        field_70159_w = field_70181_x = field_70179_y = 0;
        func_70071_h_();
        if (ridingEntity != null) ridingEntity.func_184232_k(this);
    }
    public void func_70106_y() { field_70128_L = true; }
    public boolean func_70089_S() { return !field_70128_L; }
    public boolean func_70097_a(DamageSource source, float amount) { return false; }
    public boolean func_70067_L() { return false; }
    public boolean func_184186_bw() { Entity c = func_184179_bs(); return c instanceof EntityPlayer ? ((EntityPlayer) c).func_175144_cb() : field_70170_p != null && !field_70170_p.field_72995_K; }
    /**
     * Only the block at the feet position is checked here; Minecraft tests the whole bounding box,
     * shrunk a little, for lava.
     */
    public boolean func_180799_ab() { return field_70170_p != null && field_70170_p.func_180495_p(func_180425_c()).func_185904_a() == net.minecraft.block.material.Material.field_151587_i; }
    public boolean func_70104_M() { return false; }
    public boolean func_145773_az() { return false; }
    public boolean func_184230_a(EntityPlayer player, EnumHand hand) { return false; }
    // applyPlayerInteraction: a click at a point of the entity (relative to its position).
    public net.minecraft.util.EnumActionResult func_184199_a(EntityPlayer player, Vec3d vec, EnumHand hand) { return net.minecraft.util.EnumActionResult.PASS; }
    /**
     * Does nothing here; in Minecraft this marks the entity as in a portal and notes the portal's
     * position.
     */
    public void func_181015_d(BlockPos pos) { }

    // riding
    public Entity func_184187_bx() { return ridingEntity; }
    public boolean func_184218_aH() { return ridingEntity != null; }
    public List<Entity> func_184188_bt() { return riddenByEntities.isEmpty() ? java.util.Collections.emptyList() : new ArrayList<>(riddenByEntities); }
    public boolean func_184207_aI() { return !riddenByEntities.isEmpty(); }
    public Entity func_184179_bs() { return riddenByEntities.isEmpty() ? null : riddenByEntities.get(0); }
    public boolean func_184196_w(Entity e) { return riddenByEntities.contains(e); }
    public boolean func_184220_m(Entity e) { return func_184205_a(e, false); }
    public boolean func_184205_a(Entity e, boolean force) {
        for (Entity v = e; v != null; v = v.ridingEntity) if (v == this) return false;
        if (!force && !func_184228_n(e)) return false;
        if (!force && !e.func_184219_q(this)) return false;
        if (func_184218_aH()) func_184210_p();
        ridingEntity = e;
        e.func_184200_o(this);
        return true;
    }
    protected boolean func_184228_n(Entity e) { return true; }
    protected boolean func_184219_q(Entity passenger) { return riddenByEntities.isEmpty(); }
    /**
     * Always appends here; on a server Minecraft puts a player first when no player controls yet,
     * making that player the driver.
     */
    protected void func_184200_o(Entity passenger) { riddenByEntities.add(passenger); }
    protected void func_184225_p(Entity passenger) { riddenByEntities.remove(passenger); }
    public void func_184210_p() {
        if (ridingEntity != null) { Entity old = ridingEntity; ridingEntity = null; old.func_184225_p(this); }
    }
    public void func_184226_ay() { for (Entity e : func_184188_bt()) e.func_184210_p(); }
    public Entity func_184208_bv() { Entity e = this; while (e.ridingEntity != null) e = e.ridingEntity; return e; }
    public void func_184232_k(Entity passenger) {
        if (func_184196_w(passenger)) passenger.func_70107_b(field_70165_t, field_70163_u + func_70042_X() + passenger.func_70033_W(), field_70161_v);
    }

    // flags
    public boolean func_70093_af() { return sneaking; }
    /**
     * These flags and the custom name are plain fields here, not data-manager entries as in
     * Minecraft, so nothing is synced to clients.
     */
    public void func_70095_a(boolean v) { sneaking = v; }
    public boolean func_82150_aj() { return invisible; }
    public void func_82142_c(boolean v) { invisible = v; }
    public boolean func_189652_ae() { return noGravity; }
    public void func_189654_d(boolean v) { noGravity = v; }
    public boolean func_190530_aW() { return invulnerable; }
    public void func_184224_h(boolean v) { invulnerable = v; }
    public void func_96094_a(String name) { customName = name; }
    public String func_95999_t() { return customName; }
    public boolean func_145818_k_() { return !customName.isEmpty(); }

    // ICommandSender
    public String func_70005_c_() { return func_145818_k_() ? customName : getClass().getSimpleName(); }
    public ITextComponent func_145748_c_() { return new net.minecraft.util.text.TextComponentString(func_70005_c_()); }
    public void func_145747_a(ITextComponent message) { }
    public boolean func_70003_b(int level, String command) { return true; }
    // Moves the entity into the server world of that dimension; the teleporter places it there.
    public Entity changeDimension(int dimension, net.minecraftforge.common.util.ITeleporter teleporter) {
        // The same object is moved and returned; Minecraft marks it dead and returns a new copy
        // spawned in the target world.
        net.minecraft.server.MinecraftServer server = func_184102_h();
        World target = server == null ? null : server.func_71218_a(dimension);
        if (target == null) return null;
        if (field_70170_p != null) {
            field_70170_p.field_72996_f.remove(this);
            if (this instanceof net.minecraft.entity.player.EntityPlayer p) field_70170_p.field_73010_i.remove(p);
        }
        field_71093_bK = dimension;
        target.func_72838_d(this);
        teleporter.placeEntity(target, this, field_70177_z);
        return this;
    }
    public net.minecraft.server.MinecraftServer func_184102_h() { return field_70170_p == null ? null : field_70170_p.func_73046_m(); }

    // NBT
    public NBTTagCompound func_189511_e(NBTTagCompound tag) {
        NBTTagList pos = new NBTTagList();
        pos.func_74742_a(new NBTTagDouble(field_70165_t)); pos.func_74742_a(new NBTTagDouble(field_70163_u)); pos.func_74742_a(new NBTTagDouble(field_70161_v));
        tag.func_74782_a("Pos", pos);
        NBTTagList motion = new NBTTagList();
        motion.func_74742_a(new NBTTagDouble(field_70159_w)); motion.func_74742_a(new NBTTagDouble(field_70181_x)); motion.func_74742_a(new NBTTagDouble(field_70179_y));
        tag.func_74782_a("Motion", motion);
        NBTTagList rotation = new NBTTagList();
        rotation.func_74742_a(new NBTTagFloat(field_70177_z)); rotation.func_74742_a(new NBTTagFloat(field_70125_A));
        tag.func_74782_a("Rotation", rotation);
        tag.func_74776_a("FallDistance", field_70143_R);
        tag.func_74757_a("OnGround", field_70122_E);
        tag.func_74768_a("Dimension", field_71093_bK);
        // Fire, Air, PortalCooldown, Silent, Glowing, CustomNameVisible and Tags are not written
        // here, unlike Minecraft.
        tag.func_74757_a("Invulnerable", invulnerable);
        tag.func_186854_a("UUID", field_96093_i);
        if (!customName.isEmpty()) tag.func_74778_a("CustomName", customName);
        if (noGravity) tag.func_74757_a("NoGravity", true);
        if (customEntityData != null) tag.func_74782_a("ForgeData", customEntityData.func_74737_b());
        func_70014_b(tag);
        if (func_184207_aI()) {
            NBTTagList passengers = new NBTTagList();
            for (Entity e : riddenByEntities) { NBTTagCompound p = new NBTTagCompound(); if (e.func_184198_c(p)) passengers.func_74742_a(p); }
            if (passengers.func_74745_c() > 0) tag.func_74782_a("Passengers", passengers);
        }
        return tag;
    }
    public boolean func_184198_c(NBTTagCompound tag) {
        net.minecraft.util.ResourceLocation key = EntityList.func_191301_a(this);
        if (field_70128_L || key == null) return false;
        tag.func_74778_a("id", key.toString());
        func_189511_e(tag);
        return true;
    }
    public boolean func_70039_c(NBTTagCompound tag) { return !func_184218_aH() && func_184198_c(tag); }
    public void func_70020_e(NBTTagCompound tag) {
        NBTTagList pos = tag.func_150295_c("Pos", 6), motion = tag.func_150295_c("Motion", 6), rotation = tag.func_150295_c("Rotation", 5);
        // Motion is taken as saved; Minecraft zeroes any motion component whose absolute value is
        // over 10.
        field_70159_w = motion.func_150309_d(0); field_70181_x = motion.func_150309_d(1); field_70179_y = motion.func_150309_d(2);
        field_70142_S = field_70169_q = field_70165_t = pos.func_150309_d(0);
        field_70137_T = field_70167_r = field_70163_u = pos.func_150309_d(1);
        field_70136_U = field_70166_s = field_70161_v = pos.func_150309_d(2);
        field_70126_B = field_70177_z = rotation.func_150308_e(0);
        field_70127_C = field_70125_A = rotation.func_150308_e(1);
        field_70143_R = tag.func_74760_g("FallDistance");
        field_70122_E = tag.func_74767_n("OnGround");
        if (tag.func_74764_b("Dimension")) field_71093_bK = tag.func_74762_e("Dimension");
        invulnerable = tag.func_74767_n("Invulnerable");
        if (tag.func_186855_b("UUID")) field_96093_i = tag.func_186857_a("UUID");
        customName = tag.func_74779_i("CustomName");
        noGravity = tag.func_74767_n("NoGravity");
        if (tag.func_150297_b("ForgeData", 10)) customEntityData = tag.func_74775_l("ForgeData").func_74737_b();
        func_70107_b(field_70165_t, field_70163_u, field_70161_v);
        func_70037_a(tag);
    }
    /**
     * Minecraft's form also names the world and prints the coordinates to two decimals.
     */
    @Override public String toString() { return getClass().getSimpleName() + "['" + func_70005_c_() + "'/" + entityId + ", x=" + field_70165_t + ", y=" + field_70163_u + ", z=" + field_70161_v + "]"; }
}

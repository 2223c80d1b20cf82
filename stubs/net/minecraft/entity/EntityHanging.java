// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * No tick override here, unlike Minecraft, where a hanging entity rechecks its surface every 100
 * ticks and breaks when the check fails.
 */
public abstract class EntityHanging extends Entity {
    protected BlockPos field_174861_a;
    public EnumFacing field_174860_b;

    public EntityHanging(World world) { super(world); func_70105_a(0.5F, 0.5F); }
    public EntityHanging(World world, BlockPos pos) { this(world); this.field_174861_a = pos; }
    @Override protected void func_70088_a() { }
    public abstract int func_82329_d();
    public abstract int func_82330_g();
    protected void func_174859_a(EnumFacing facing) {
        field_174860_b = facing;
        field_70126_B = field_70177_z = facing.func_176736_b() * 90;
        func_174856_o();
    }
    private double offs(int pixels) { return pixels % 32 == 0 ? 0.5 : 0.0; }
    protected void func_174856_o() {
        if (field_174860_b == null || field_174861_a == null) return;
        double x = field_174861_a.func_177958_n() + 0.5, y = field_174861_a.func_177956_o() + 0.5, z = field_174861_a.func_177952_p() + 0.5;
        x -= field_174860_b.func_82601_c() * 0.46875; z -= field_174860_b.func_82599_e() * 0.46875;
        y += offs(func_82330_g());
        EnumFacing side = field_174860_b.func_176735_f();
        x += offs(func_82329_d()) * side.func_82601_c(); z += offs(func_82329_d()) * side.func_82599_e();
        field_70165_t = x; field_70163_u = y; field_70161_v = z;
        double w = func_82329_d() / 32.0, h = func_82330_g() / 32.0, d = 1 / 32.0;
        double wx = field_174860_b.func_176740_k() == EnumFacing.Axis.Z ? w : d, wz = field_174860_b.func_176740_k() == EnumFacing.Axis.Z ? d : w;
        func_174826_a(new AxisAlignedBB(x - wx, y - h, z - wz, x + wx, y + h, z + wz));
    }
    public BlockPos func_174857_n() { return field_174861_a; }
    @Override public BlockPos func_180425_c() { return field_174861_a; }
    public boolean func_70518_d() {
        if (field_70170_p == null || field_174861_a == null || field_174860_b == null) return false;
        BlockPos behind = field_174861_a.func_177972_a(field_174860_b.func_176734_d());
        EnumFacing side = field_174860_b.func_176735_f();
        int w = Math.max(1, func_82329_d() / 16), h = Math.max(1, func_82330_g() / 16);
        int x0 = (w - 1) / -2, y0 = (h - 1) / -2;
        for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) {
            BlockPos p = behind.func_177967_a(side, i + x0).func_177981_b(j + y0);
            // Any non-air block passes here. Minecraft needs a solid block or a diode, and it also
            // fails when the box collides with blocks.
            if (field_70170_p.func_175623_d(p)) return false;
        }
        for (Entity e : field_70170_p.func_72839_b(this, func_174813_aQ())) if (e instanceof EntityHanging) return false;
        return true;
    }
    @Override public boolean func_70067_L() { return true; }
    @Override public void func_70107_b(double x, double y, double z) {
        field_174861_a = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        func_174856_o();
        if (field_174860_b == null) super.func_70107_b(x, y, z);
    }
    @Override protected void func_70014_b(NBTTagCompound tag) {
        tag.func_74774_a("Facing", (byte) field_174860_b.func_176736_b());
        tag.func_74768_a("TileX", field_174861_a.func_177958_n()); tag.func_74768_a("TileY", field_174861_a.func_177956_o()); tag.func_74768_a("TileZ", field_174861_a.func_177952_p());
    }
    @Override protected void func_70037_a(NBTTagCompound tag) {
        field_174861_a = new BlockPos(tag.func_74762_e("TileX"), tag.func_74762_e("TileY"), tag.func_74762_e("TileZ"));
        func_174859_a(EnumFacing.func_176731_b(tag.func_74771_c("Facing")));
    }
}

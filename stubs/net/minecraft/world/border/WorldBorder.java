// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.border;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;

public class WorldBorder {
    private double centerX, centerZ;
    private double diameter = 6.0E7D;
    private int worldSize = 29999984;

    public boolean func_177746_a(BlockPos pos) {
        return pos.func_177958_n() + 1 > func_177726_b() && pos.func_177958_n() < func_177728_d() && pos.func_177952_p() + 1 > func_177736_c() && pos.func_177952_p() < func_177733_e();
    }
    public boolean func_177730_a(ChunkPos pos) {
        return pos.func_180332_e() > func_177726_b() && pos.func_180334_c() < func_177728_d() && pos.func_180330_f() > func_177736_c() && pos.func_180333_d() < func_177733_e();
    }
    public boolean func_177743_a(AxisAlignedBB box) {
        return box.maxX > func_177726_b() && box.minX < func_177728_d() && box.maxZ > func_177736_c() && box.minZ < func_177733_e();
    }
    public double func_177726_b() { return Math.max(centerX - diameter / 2.0D, -worldSize); }
    public double func_177736_c() { return Math.max(centerZ - diameter / 2.0D, -worldSize); }
    public double func_177728_d() { return Math.min(centerX + diameter / 2.0D, worldSize); }
    public double func_177733_e() { return Math.min(centerZ + diameter / 2.0D, worldSize); }
    public double func_177731_f() { return centerX; }
    public double func_177721_g() { return centerZ; }
    /**
     * These setters notify no listeners, unlike vanilla's centre and size setters.
     */
    public void func_177739_c(double x, double z) { centerX = x; centerZ = z; }
    public double func_177741_h() { return diameter; }
    /**
     * The size is one value, set at once; vanilla keeps start and end sizes for gradual
     * transitions.
     */
    public void func_177750_a(double d) { diameter = d; }
    public int func_177722_l() { return worldSize; }
    public void func_177725_a(int size) { worldSize = size; }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.gen.structure;

import net.minecraft.util.math.Vec3i;

public class StructureBoundingBox {
    public int field_78897_a, field_78895_b, field_78896_c, field_78893_d, field_78894_e, field_78892_f;
    public StructureBoundingBox() {}
    public StructureBoundingBox(int x1, int y1, int z1, int x2, int y2, int z2) {
        field_78897_a = x1; field_78895_b = y1; field_78896_c = z1; field_78893_d = x2; field_78894_e = y2; field_78892_f = z2;
    }
    public StructureBoundingBox(Vec3i a, Vec3i b) {
        this(Math.min(a.func_177958_n(), b.func_177958_n()), Math.min(a.func_177956_o(), b.func_177956_o()), Math.min(a.func_177952_p(), b.func_177952_p()),
             Math.max(a.func_177958_n(), b.func_177958_n()), Math.max(a.func_177956_o(), b.func_177956_o()), Math.max(a.func_177952_p(), b.func_177952_p()));
    }
    public boolean func_175898_b(Vec3i v) {
        return v.func_177958_n() >= field_78897_a && v.func_177958_n() <= field_78893_d && v.func_177952_p() >= field_78896_c
                && v.func_177952_p() <= field_78892_f && v.func_177956_o() >= field_78895_b && v.func_177956_o() <= field_78894_e;
    }
    public boolean func_78884_a(StructureBoundingBox o) {
        return field_78893_d >= o.field_78897_a && field_78897_a <= o.field_78893_d && field_78892_f >= o.field_78896_c
                && field_78896_c <= o.field_78892_f && field_78894_e >= o.field_78895_b && field_78895_b <= o.field_78894_e;
    }
    public int func_78883_b() { return field_78893_d - field_78897_a + 1; }
    public int func_78882_c() { return field_78894_e - field_78895_b + 1; }
    public int func_78880_d() { return field_78892_f - field_78896_c + 1; }
}

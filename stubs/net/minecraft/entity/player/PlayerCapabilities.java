// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.player;

import net.minecraft.nbt.NBTTagCompound;

public class PlayerCapabilities {
    public boolean field_75102_a, field_75100_b, field_75101_c, field_75098_d, field_75099_e = true;
    private float flySpeed = 0.05F, walkSpeed = 0.1F;
    public void func_75091_a(NBTTagCompound tag) {
        NBTTagCompound a = new NBTTagCompound();
        a.func_74757_a("invulnerable", field_75102_a); a.func_74757_a("flying", field_75100_b); a.func_74757_a("mayfly", field_75101_c);
        a.func_74757_a("instabuild", field_75098_d); a.func_74757_a("mayBuild", field_75099_e);
        a.func_74776_a("flySpeed", flySpeed); a.func_74776_a("walkSpeed", walkSpeed);
        tag.func_74782_a("abilities", a);
    }
    public void func_75095_b(NBTTagCompound tag) {
        if (!tag.func_150297_b("abilities", 10)) return;
        NBTTagCompound a = tag.func_74775_l("abilities");
        field_75102_a = a.func_74767_n("invulnerable"); field_75100_b = a.func_74767_n("flying"); field_75101_c = a.func_74767_n("mayfly");
        field_75098_d = a.func_74767_n("instabuild");
        if (a.func_150297_b("flySpeed", 99)) { flySpeed = a.func_74760_g("flySpeed"); walkSpeed = a.func_74760_g("walkSpeed"); }
        if (a.func_150297_b("mayBuild", 1)) field_75099_e = a.func_74767_n("mayBuild");
    }
    public float func_75093_a() { return flySpeed; }
    public float func_75094_b() { return walkSpeed; }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

import net.minecraft.nbt.NBTTagCompound;

public class LockCode {
    public static final LockCode field_180162_a = new LockCode("");
    private final String lock;
    public LockCode(String code) { this.lock = code; }
    public boolean func_180160_a() { return lock == null || lock.isEmpty(); }
    public String func_180159_b() { return lock; }
    public void func_180157_a(NBTTagCompound tag) { tag.func_74778_a("Lock", lock); }
    public static LockCode func_180158_b(NBTTagCompound tag) {
        return tag.func_150297_b("Lock", 8) ? new LockCode(tag.func_74779_i("Lock")) : field_180162_a;
    }
}

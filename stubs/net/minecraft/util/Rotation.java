// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util;


public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Rotation func_185830_a(Rotation r) { return values()[(ordinal() + r.ordinal()) % 4]; }
    public EnumFacing func_185831_a(EnumFacing f) {
        if (f.func_176740_k() == EnumFacing.Axis.Y) return f;
        switch (this) {
            case CLOCKWISE_90: return f.func_176746_e();
            case CLOCKWISE_180: return f.func_176734_d();
            case COUNTERCLOCKWISE_90: return f.func_176735_f();
            default: return f;
        }
    }
    public EnumFacing rotate(EnumFacing f) { return func_185831_a(f); }
    public int func_185833_a(int value, int total) {
        switch (this) {
            case CLOCKWISE_90: return (value + total / 4) % total;
            case CLOCKWISE_180: return (value + total / 2) % total;
            case COUNTERCLOCKWISE_90: return (value + total * 3 / 4) % total;
            default: return value;
        }
    }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public int func_185802_a(int value, int total) {
        int half = total / 2, v = value > half ? value - total : value;
        switch (this) {
            case FRONT_BACK: return (total - v) % total;
            case LEFT_RIGHT: return (half - v + total) % total;
            default: return value;
        }
    }
    public Rotation func_185800_a(EnumFacing f) {
        EnumFacing.Axis a = f.func_176740_k();
        return (this != LEFT_RIGHT || a != EnumFacing.Axis.Z) && (this != FRONT_BACK || a != EnumFacing.Axis.X) ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }
    public EnumFacing func_185803_b(EnumFacing f) {
        switch (this) {
            case FRONT_BACK: return f == EnumFacing.WEST || f == EnumFacing.EAST ? f.func_176734_d() : f;
            case LEFT_RIGHT: return f == EnumFacing.NORTH || f == EnumFacing.SOUTH ? f.func_176734_d() : f;
            default: return f;
        }
    }
    public EnumFacing mirror(EnumFacing f) { return func_185803_b(f); }
}

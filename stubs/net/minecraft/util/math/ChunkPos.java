// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.math;

public class ChunkPos {
    public final int field_77276_a, field_77275_b;

    public ChunkPos(int x, int z) { field_77276_a = x; field_77275_b = z; }
    public ChunkPos(BlockPos p) { this(p.func_177958_n() >> 4, p.func_177952_p() >> 4); }

    public static long func_77272_a(int x, int z) { return (long) x & 4294967295L | ((long) z & 4294967295L) << 32; }
    public int func_180334_c() { return field_77276_a << 4; }
    public int func_180333_d() { return field_77275_b << 4; }
    public int func_180332_e() { return (field_77276_a << 4) + 15; }
    public int func_180330_f() { return (field_77275_b << 4) + 15; }
    public BlockPos func_180331_a(int x, int y, int z) { return new BlockPos((field_77276_a << 4) + x, y, (field_77275_b << 4) + z); }
    @Override public boolean equals(Object o) { return this == o || o instanceof ChunkPos c && c.field_77276_a == field_77276_a && c.field_77275_b == field_77275_b; }
    /**
     * The hash is 31 times x plus z in this stub; the 1.12.2 class mixes both coordinates through
     * a different formula.
     */
    @Override public int hashCode() { return 31 * field_77276_a + field_77275_b; }
    @Override public String toString() { return "[" + field_77276_a + ", " + field_77275_b + "]"; }
}

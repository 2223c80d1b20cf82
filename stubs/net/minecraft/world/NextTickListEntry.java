// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

import net.minecraft.block.Block;
import net.minecraft.util.math.BlockPos;

public class NextTickListEntry implements Comparable<NextTickListEntry> {
    private static long nextTickEntryID;
    public final BlockPos field_180282_a;
    public long field_77180_e;
    public int field_82754_f;
    private final Block block;
    private final long tickEntryID;

    public NextTickListEntry(BlockPos pos, Block block) { this.field_180282_a = pos.func_185334_h(); this.block = block; this.tickEntryID = nextTickEntryID++; }
    public NextTickListEntry func_77176_a(long time) { field_77180_e = time; return this; }
    public void func_82753_a(int priority) { field_82754_f = priority; }
    public Block func_151351_a() { return block; }
    @Override public boolean equals(Object o) { return o instanceof NextTickListEntry e && field_180282_a.equals(e.field_180282_a) && Block.func_149682_b(block) == Block.func_149682_b(e.block); }
    @Override public int hashCode() { return field_180282_a.hashCode(); }
    @Override public int compareTo(NextTickListEntry o) {
        if (field_77180_e != o.field_77180_e) return field_77180_e < o.field_77180_e ? -1 : 1;
        if (field_82754_f != o.field_82754_f) return field_82754_f - o.field_82754_f;
        return Long.compare(tickEntryID, o.tickEntryID);
    }
    @Override public String toString() { return Block.func_149682_b(block) + ": " + field_180282_a + ", " + field_77180_e + ", " + field_82754_f + ", " + tickEntryID; }
}

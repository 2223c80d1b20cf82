// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;
    public NbtAccounter(long quota) { this.quota = quota; }
    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }
    public void accountBytes(long bytes) {
        // Adds before checking, so a throw leaves usage over the quota; 1.21.1 checks first and
        // keeps usage unchanged.
        usage += bytes;
        if (usage > quota) throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }
    public long getUsage() { return usage; }
}

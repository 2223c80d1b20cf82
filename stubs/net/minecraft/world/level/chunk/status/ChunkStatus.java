// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    /**
     * Only two of Minecraft's statuses exist here.
     */
    public static final ChunkStatus EMPTY = new ChunkStatus("empty"), FULL = new ChunkStatus("full");
    private final String name;
    private ChunkStatus(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}

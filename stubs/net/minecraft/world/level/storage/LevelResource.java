// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource("."), PLAYER_DATA_DIR = new LevelResource("playerdata"), LEVEL_DATA_FILE = new LevelResource("level.dat"),
            DATAPACK_DIR = new LevelResource("datapacks");
    private final String id;
    private LevelResource(String id) { this.id = id; }
    public String getId() { return id; }
    @Override public String toString() { return "/" + id; }
}

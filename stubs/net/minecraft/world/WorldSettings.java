// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

public final class WorldSettings {
    private final long seed;
    private final GameType gameType;
    private final boolean mapFeaturesEnabled, hardcoreEnabled;
    private final WorldType terrainType;
    private boolean commandsAllowed;
    private String generatorOptions = "";

    public WorldSettings(long seed, GameType gameType, boolean features, boolean hardcore, WorldType type) {
        this.seed = seed; this.gameType = gameType; this.mapFeaturesEnabled = features; this.hardcoreEnabled = hardcore; this.terrainType = type;
    }
    public WorldSettings func_77159_a() { commandsAllowed = true; return this; }
    public WorldSettings func_82750_a(String options) { generatorOptions = options; return this; }
    public long func_77160_d() { return seed; }
    public GameType func_77162_e() { return gameType; }
    public boolean func_77158_f() { return hardcoreEnabled; }
    public boolean func_77164_g() { return mapFeaturesEnabled; }
    public WorldType func_77165_h() { return terrainType; }
    public boolean func_77163_i() { return commandsAllowed; }
    public String func_82749_j() { return generatorOptions; }
}

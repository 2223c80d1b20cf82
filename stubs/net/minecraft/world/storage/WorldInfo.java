// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.storage;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameRules;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

public class WorldInfo {
    private long randomSeed;
    private WorldType terrainType = WorldType.field_77137_b;
    private String generatorOptions = "";
    private int spawnX, spawnY = 64, spawnZ;
    private long totalTime, worldTime;
    private String levelName = "world";
    private boolean raining, thundering, hardcore, allowCommands, initialized;
    private int rainTime, thunderTime;
    private GameType gameType = GameType.SURVIVAL;
    private GameRules gameRules = new GameRules();
    private NBTTagCompound playerTag;

    protected WorldInfo() {}
    public WorldInfo(WorldSettings settings, String name) {
        randomSeed = settings.func_77160_d();
        gameType = settings.func_77162_e();
        hardcore = settings.func_77158_f();
        terrainType = settings.func_77165_h();
        generatorOptions = settings.func_82749_j();
        allowCommands = settings.func_77163_i();
        levelName = name;
    }
    public WorldInfo(NBTTagCompound tag) {
        randomSeed = tag.func_74763_f("RandomSeed");
        if (tag.func_150297_b("generatorName", 8)) { WorldType t = WorldType.func_77130_a(tag.func_74779_i("generatorName")); if (t != null) terrainType = t; }
        generatorOptions = tag.func_74779_i("generatorOptions");
        gameType = GameType.func_77146_a(tag.func_74762_e("GameType"));
        spawnX = tag.func_74762_e("SpawnX"); spawnY = tag.func_74762_e("SpawnY"); spawnZ = tag.func_74762_e("SpawnZ");
        totalTime = tag.func_74763_f("Time");
        worldTime = tag.func_150297_b("DayTime", 99) ? tag.func_74763_f("DayTime") : totalTime;
        levelName = tag.func_74779_i("LevelName");
        raining = tag.func_74767_n("raining"); rainTime = tag.func_74762_e("rainTime");
        thundering = tag.func_74767_n("thundering"); thunderTime = tag.func_74762_e("thunderTime");
        // A missing allowCommands or initialized key reads as false here. Minecraft instead sets
        // allowCommands from whether the game type is creative and takes initialized as true.
        hardcore = tag.func_74767_n("hardcore"); allowCommands = tag.func_74767_n("allowCommands"); initialized = tag.func_74767_n("initialized");
        if (tag.func_150297_b("GameRules", 10)) gameRules.func_82768_a(tag.func_74775_l("GameRules"));
        if (tag.func_150297_b("Player", 10)) playerTag = tag.func_74775_l("Player");
    }
    public WorldInfo(WorldInfo o) {
        randomSeed = o.randomSeed; terrainType = o.terrainType; generatorOptions = o.generatorOptions; gameType = o.gameType;
        spawnX = o.spawnX; spawnY = o.spawnY; spawnZ = o.spawnZ; totalTime = o.totalTime; worldTime = o.worldTime; levelName = o.levelName;
        raining = o.raining; rainTime = o.rainTime; thundering = o.thundering; thunderTime = o.thunderTime; hardcore = o.hardcore;
        allowCommands = o.allowCommands; initialized = o.initialized; gameRules = o.gameRules;
    }
    /**
     * No Player tag is ever written, so the player data read into playerTag is lost once
     * SaveHandler saves this. Minecraft keeps it in level.dat.
     */
    public NBTTagCompound func_76066_a() {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74772_a("RandomSeed", randomSeed);
        t.func_74778_a("generatorName", terrainType.func_77127_a());
        t.func_74778_a("generatorOptions", generatorOptions);
        t.func_74768_a("GameType", gameType.func_77148_a());
        t.func_74768_a("SpawnX", spawnX); t.func_74768_a("SpawnY", spawnY); t.func_74768_a("SpawnZ", spawnZ);
        t.func_74772_a("Time", totalTime); t.func_74772_a("DayTime", worldTime);
        t.func_74778_a("LevelName", levelName);
        t.func_74757_a("raining", raining); t.func_74768_a("rainTime", rainTime);
        t.func_74757_a("thundering", thundering); t.func_74768_a("thunderTime", thunderTime);
        t.func_74757_a("hardcore", hardcore); t.func_74757_a("allowCommands", allowCommands); t.func_74757_a("initialized", initialized);
        t.func_74782_a("GameRules", gameRules.func_82770_a());
        return t;
    }
    public long func_76063_b() { return randomSeed; }
    public int func_76079_c() { return spawnX; }
    public int func_76075_d() { return spawnY; }
    public int func_76074_e() { return spawnZ; }
    public void func_176143_a(BlockPos p) { spawnX = p.func_177958_n(); spawnY = p.func_177956_o(); spawnZ = p.func_177952_p(); }
    public long func_82573_f() { return totalTime; }
    public long func_76073_f() { return worldTime; }
    public void func_82572_b(long t) { totalTime = t; }
    public void func_76068_b(long t) { worldTime = t; }
    public String func_76065_j() { return levelName; }
    public void func_76062_a(String n) { levelName = n; }
    public boolean func_76061_m() { return thundering; }
    public void func_76069_a(boolean v) { thundering = v; }
    public boolean func_76059_o() { return raining; }
    public boolean isRaining() { return raining; }
    public void func_76084_b(boolean v) { raining = v; }
    public void setRaining(boolean v) { raining = v; }
    public int func_76083_p() { return rainTime; }
    public void func_76080_g(int t) { rainTime = t; }
    public GameType func_76077_q() { return gameType; }
    public void func_76060_a(GameType t) { gameType = t; }
    public boolean func_76093_s() { return hardcore; }
    public WorldType func_76067_t() { return terrainType; }
    public void func_76085_a(WorldType t) { terrainType = t; }
    public String func_82571_y() { return generatorOptions; }
    public boolean func_76086_u() { return allowCommands; }
    public boolean func_76070_v() { return initialized; }
    public void func_76091_d(boolean v) { initialized = v; }
    public GameRules func_82574_x() { return gameRules; }
    /** The single player's data a singleplayer save keeps in level.dat. */
    public NBTTagCompound func_76072_h() { return playerTag; }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

public enum GameType {
    NOT_SET(-1, "", ""), SURVIVAL(0, "survival", "s"), CREATIVE(1, "creative", "c"), ADVENTURE(2, "adventure", "a"), SPECTATOR(3, "spectator", "sp");
    private final int id;
    private final String name, shortName;
    GameType(int id, String name, String shortName) { this.id = id; this.name = name; this.shortName = shortName; }
    public int func_77148_a() { return id; }
    public String func_77149_b() { return name; }
    public boolean func_82752_c() { return this == ADVENTURE || this == SPECTATOR; }
    public boolean func_77145_d() { return this == CREATIVE; }
    public boolean func_77144_e() { return this == SURVIVAL || this == ADVENTURE; }
    /** Sets what a player of this mode may do (fly, build at once, take no damage, change blocks). */
    public void func_77147_a(net.minecraft.entity.player.PlayerCapabilities caps) {
        caps.field_75101_c = this == CREATIVE || this == SPECTATOR;
        caps.field_75098_d = this == CREATIVE;
        caps.field_75102_a = this == CREATIVE || this == SPECTATOR;
        caps.field_75099_e = !func_82752_c();
        if (!caps.field_75101_c) caps.field_75100_b = false;
        else if (this == SPECTATOR) caps.field_75100_b = true;
    }
    public static GameType func_77146_a(int id) { for (GameType g : values()) if (g.id == id) return g; return SURVIVAL; }
    public static GameType func_77142_a(String name) { for (GameType g : values()) if (g.name.equals(name) || g.shortName.equals(name)) return g; return SURVIVAL; }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

import java.util.Set;
import java.util.TreeMap;
import net.minecraft.nbt.NBTTagCompound;

public class GameRules {
    private final TreeMap<String, String> rules = new TreeMap<>();
    public GameRules() {
        for (String r : new String[] {"doFireTick", "mobGriefing", "keepInventory=false", "doMobSpawning", "doMobLoot", "doTileDrops", "doEntityDrops",
                "commandBlockOutput", "naturalRegeneration", "doDaylightCycle", "logAdminCommands", "showDeathMessages", "sendCommandFeedback",
                "reducedDebugInfo=false", "spectatorsGenerateChunks", "disableElytraMovementCheck=false", "doWeatherCycle", "doLimitedCrafting=false",
                "announceAdvancements", "randomTickSpeed=3", "spawnRadius=10", "maxEntityCramming=24", "maxCommandChainLength=65536"}) {
            int i = r.indexOf(61);
            rules.put(i < 0 ? r : r.substring(0, i), i < 0 ? "true" : r.substring(i + 1));
        }
    }
    public void func_82764_b(String name, String value) { rules.put(name, value); }
    public String func_82767_a(String name) { String v = rules.get(name); return v == null ? "" : v; }
    /**
     * Only the exact text true counts here; Minecraft parses the stored value with
     * Boolean.parseBoolean, which ignores case.
     */
    public boolean func_82766_b(String name) { return "true".equals(rules.get(name)); }
    public int func_180263_c(String name) { try { return Integer.parseInt(func_82767_a(name)); } catch (NumberFormatException e) { return 0; } }
    public boolean func_82765_e(String name) { return rules.containsKey(name); }
    public String[] func_82763_b() { return rules.keySet().toArray(new String[0]); }
    public NBTTagCompound func_82770_a() { NBTTagCompound t = new NBTTagCompound(); rules.forEach(t::func_74778_a); return t; }
    public void func_82768_a(NBTTagCompound t) { for (String k : t.func_150296_c()) rules.put(k, t.func_74779_i(k)); }
}

// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.util;

import java.util.*;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.datafix.FixTypes;

/** The mods' data fixes; saved data carries the mods' data versions it was written with (ForgeDataVersion). */
public class CompoundDataFixer {
    private final Map<String, ModFixs> mods = new LinkedHashMap<>();

    public synchronized ModFixs init(String modid, int version) {
        if (mods.containsKey(modid)) throw new IllegalStateException("Fixes for " + modid + " already initialised");
        ModFixs fixes = new ModFixs(modid, version);
        mods.put(modid, fixes);
        return fixes;
    }

    public synchronized ModFixs getFixes(String modid) { return mods.get(modid); }

    /** Data read from a save: each mod's fixes of the type newer than the data's version of that mod (none kept: all). */
    public NBTTagCompound process(FixTypes type, NBTTagCompound data) { return process(type, data, data.func_74775_l("ForgeDataVersion")); }

    /**
     * The fixes of the type, then, as vanilla's walkers do, those of what it holds: a chunk's tile entities and entities,
     * the stacks of a player's inventory, a tile entity's items and an entity's item, at the versions of the data read.
     */
    private synchronized NBTTagCompound process(FixTypes type, NBTTagCompound data, NBTTagCompound versions) {
        // Only the mods' fixes run here; Forge's fixer also applies vanilla's own fixes.
        for (ModFixs fixes : mods.values())
            data = fixes.process(type, data, versions.func_150297_b(fixes.mod, 99) ? versions.func_74762_e(fixes.mod) : -1);
        switch (type) {
            case CHUNK -> { walk(data.func_74775_l("Level"), "TileEntities", FixTypes.BLOCK_ENTITY, versions); walk(data.func_74775_l("Level"), "Entities", FixTypes.ENTITY, versions); }
            case PLAYER -> { walk(data, "Inventory", FixTypes.ITEM_INSTANCE, versions); walk(data, "EnderItems", FixTypes.ITEM_INSTANCE, versions); }
            case BLOCK_ENTITY -> walk(data, "Items", FixTypes.ITEM_INSTANCE, versions);
            case ENTITY -> { if (data.func_150297_b("Item", 10)) data.func_74782_a("Item", process(FixTypes.ITEM_INSTANCE, data.func_74775_l("Item"), versions)); }
            default -> { }
        }
        return data;
    }

    private void walk(NBTTagCompound data, String key, FixTypes type, NBTTagCompound versions) {
        NBTTagList list = data.func_150295_c(key, 10);
        for (int i = 0; i < list.func_74745_c(); i++) list.func_150304_a(i, process(type, list.func_150305_b(i), versions));
    }

    /** Data written to a save: the mods' current data versions. */
    public synchronized void writeVersionData(NBTTagCompound data) {
        NBTTagCompound versions = new NBTTagCompound();
        for (ModFixs fixes : mods.values()) versions.func_74768_a(fixes.mod, fixes.version);
        data.func_74782_a("ForgeDataVersion", versions);
    }
}

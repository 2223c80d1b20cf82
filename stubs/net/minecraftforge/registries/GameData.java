// Stand-in for Forge 1.12.2 (no registry serves it): the registries' part when a save is opened or written.
package net.minecraftforge.registries;

import java.util.*;
import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/** The id tables a save keeps in level.dat (FML.Registries, each {ids: [{K: name, V: id}]}). */
public final class GameData {
    private GameData() {}

    /**
     * Opening a save: the names it gave ids to that a registry no longer holds are offered to the mods (MissingMappings),
     * then the blocks take the save's ids, so that its chunks read as they were written.
     */
    public static void injectSnapshot(NBTTagCompound registries) {
        Map<Block, Integer> blocks = new HashMap<>();
        Set<Integer> reserved = new HashSet<>();
        offer(registries.func_74775_l("minecraft:blocks"), Block.class, ForgeRegistries.BLOCKS, blocks, reserved);
        // In this stub, items keep their current ids and the save's item ids only decide which
        // names are offered as missing, unlike Forge, which restores the saved ids of every
        // registry, items included.
        offer(registries.func_74775_l("minecraft:items"), Item.class, ForgeRegistries.ITEMS, new HashMap<>(), new HashSet<>());
        if (!reserved.isEmpty()) Block.takeIds(blocks, reserved);
    }

    private static <T> void offer(NBTTagCompound table, Class<T> type, IForgeRegistry<T> registry, Map<T, Integer> held, Set<Integer> reserved) {
        List<RegistryEvent.MissingMappings.Mapping<T>> missing = new ArrayList<>();
        NBTTagList ids = table.func_150295_c("ids", 10);
        for (int i = 0; i < ids.func_74745_c(); i++) {
            ResourceLocation key = new ResourceLocation(ids.func_150305_b(i).func_74779_i("K"));
            int id = ids.func_150305_b(i).func_74762_e("V");
            reserved.add(id);
            T value = registry.getValue(key);
            if (value != null) held.put(value, id);
            else missing.add(new RegistryEvent.MissingMappings.Mapping<>(key, id));
        }
        if (missing.isEmpty()) return;
        MinecraftForge.EVENT_BUS.post(new RegistryEvent.MissingMappings<>(type, missing));
        for (RegistryEvent.MissingMappings.Mapping<T> m : missing) {
            if (m.target() != null) held.put(m.target(), m.id);
            System.out.println("  the save's " + type.getSimpleName().toLowerCase(Locale.ROOT) + " " + m.key + " (id " + m.id + ") is no longer registered: "
                    + (m.target() != null ? "a mod remapped it" : m.ignored() ? "a mod let it go" : "no mod took it"));
        }
    }

    /** Writing a save: the blocks' and items' ids as they are now. */
    public static NBTTagCompound snapshot() {
        NBTTagCompound registries = new NBTTagCompound();
        NBTTagList blocks = new NBTTagList(), items = new NBTTagList();
        for (Block b : ForgeRegistries.BLOCKS) blocks.func_74742_a(entry(b.getRegistryName(), Block.func_149682_b(b)));
        for (Item i : ForgeRegistries.ITEMS) items.func_74742_a(entry(i.getRegistryName(), Item.func_150891_b(i)));
        registries.func_74782_a("minecraft:blocks", table(blocks));
        registries.func_74782_a("minecraft:items", table(items));
        return registries;
    }

    private static NBTTagCompound entry(ResourceLocation key, int id) {
        NBTTagCompound e = new NBTTagCompound();
        e.func_74778_a("K", key.toString());
        e.func_74768_a("V", id);
        return e;
    }

    private static NBTTagCompound table(NBTTagList ids) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74782_a("ids", ids);
        return t;
    }
}

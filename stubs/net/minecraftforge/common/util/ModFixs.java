// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.util;

import java.util.*;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.datafix.FixTypes;
import net.minecraft.util.datafix.IFixableData;

/** A mod's data fixes by type; process() runs, in order of fix version, those newer than the data's version. */
public class ModFixs {
    public final String mod;
    public final int version;
    private final Map<FixTypes, List<IFixableData>> fixes = new EnumMap<>(FixTypes.class);

    ModFixs(String mod, int version) { this.mod = mod; this.version = version; }

    public void registerFix(FixTypes type, IFixableData fixer) {
        if (fixer.func_188216_a() > version) throw new IllegalArgumentException("Fix version " + fixer.func_188216_a() + " is newer than " + mod + "'s data version " + version);
        List<IFixableData> list = fixes.computeIfAbsent(type, t -> new ArrayList<>());
        list.add(fixer);
        list.sort(Comparator.comparingInt(IFixableData::func_188216_a));
    }

    public NBTTagCompound process(FixTypes type, NBTTagCompound data, int dataVersion) {
        for (IFixableData fix : fixes.getOrDefault(type, List.of()))
            if (fix.func_188216_a() > dataVersion) data = fix.func_188217_a(data);
        return data;
    }
}

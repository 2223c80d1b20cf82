// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

/**
 * The game's data fixer. The stand-in carries none of the game's upgrade rules: data is handed back as given
 * (only versions going backwards are refused).
 */
public final class DataFixers {
    private static final DataFixer FIXER = new DataFixer() {
        public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            if (newVersion < version) throw new IllegalArgumentException("Cannot downgrade " + type.typeName() + " from " + version + " to " + newVersion);
            return input;
        }
    };
    private DataFixers() {}
    public static DataFixer getDataFixer() { return FIXER; }
}

// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.fixes.References;

/**
 * The game's data fixer. The stand-in carries one of the game's upgrade rules, a plain item stack's move to the
 * 1.20.5 form (data version 3837); other data is handed back as given (only versions going backwards are refused).
 */
public final class DataFixers {
    private static final DataFixer FIXER = new DataFixer() {
        public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            // Minecraft's DataFixerUpper does not throw on a lower target version; it returns the
            // input unchanged.
            if (newVersion < version) throw new IllegalArgumentException("Cannot downgrade " + type.typeName() + " from " + version + " to " + newVersion);
            if (type == References.ITEM_STACK && version < 3837 && newVersion >= 3837
                    && input.convert(NbtOps.INSTANCE).getValue() instanceof CompoundTag old) {
                // {id, Count, Damage, tag} becomes {id, count}. A Damage (a 1.12 variant, given an id of its own in 1.13,
                // or wear) and a tag's data become components by rules the stand-in does not carry: refused.
                if (old.getShort("Damage") != 0 || !old.getCompound("tag").isEmpty()) throw new IllegalArgumentException("Stand-in fixer: no rule for the Damage or tag of " + old);
                CompoundTag stack = new CompoundTag();
                stack.putString("id", old.getString("id"));
                stack.putInt("count", old.getByte("Count"));
                return new Dynamic<Tag>(NbtOps.INSTANCE, stack).convert(input.getOps());
            }
            return input;
        }
    };
    private DataFixers() {}
    public static DataFixer getDataFixer() { return FIXER; }
}

// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    /** How to make and load one kind of saved data; the data fixer type is unused here (callers pass null). */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, Object type) {}
    private boolean dirty;
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);
    public void setDirty() { setDirty(true); }
    public void setDirty(boolean v) { dirty = v; }
    public boolean isDirty() { return dirty; }
    /** The saved form: {data: ..., DataVersion: 0}. */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        // DataVersion is always 0 in this stub, unlike Minecraft, which writes the current game
        // data version.
        root.putInt("DataVersion", 0);
        dirty = false;
        return root;
    }
}

// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.util.datafix.fixes;

import com.mojang.serialization.Dynamic;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/**
 * The flattening table of pre-1.13 block ids and metadata. The stand-in holds no entries but air (id 0):
 * any other packed id gives a state with an empty name, which callers treat as a missing entry.
 */
public final class BlockStateData {
    private BlockStateData() {}
    public static Dynamic<?> getTag(int packedIdAndMeta) {
        CompoundTag state = new CompoundTag();
        state.putString("Name", packedIdAndMeta >> 4 == 0 ? "minecraft:air" : "");
        return new Dynamic<Tag>(NbtOps.INSTANCE, state);
    }
    public static Dynamic<?> upgradeBlockStateTag(Dynamic<?> input) { return input; }
}

/*
 * Identifies a ramp root by owner UUID, registered block entity type and normalized block state,
 * and rejects any mix where the state's ramp block does not use that type. `write` stores the
 * three values under schema 1. `read` accepts only that exact envelope and only tags that rewrite
 * identically. `require` throws when a live root no longer matches.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.transfer.NativeRawCell;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

final class NativeRampRootIdentity {
    static final String KEY = "RootIdentity";
    /**
     * `read` compares the whole key set with this, so any extra or missing key is rejected.
     */
    private static final Set<String> KEYS = Set.of("Schema", "Owner", "Type", "State");

    final UUID owner;
    final ResourceLocation type;
    final BlockState state;

    NativeRampRootIdentity(UUID owner, ResourceLocation type, BlockState state) {
        this.owner = Objects.requireNonNull(owner);
        this.type = Objects.requireNonNull(type);
        // The stored state is normalized, but the family check below uses the block of the state
        // as passed.
        this.state = NativeRampRuntime.normalized(state);
        // The block must be a ramp block whose entity type is the one registered under `type`.
        if (!(state.getBlock() instanceof NativeRampBlock block) || !BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(type)
                || block.entityType() != BuiltInRegistries.BLOCK_ENTITY_TYPE.get(type)) {
            throw new IllegalArgumentException("Unknown Ramp root identity family");
        }
    }

    static NativeRampRootIdentity capture(NativeRampEntity root) {
        return new NativeRampRootIdentity(root.ensureOwnerIdentity(),
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(root.getType()),
                root.getBlockState());
    }

    CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Schema", 1);
        tag.putUUID("Owner", owner);
        tag.putString("Type", type.toString());
        tag.put("State", NbtUtils.writeBlockState(state));
        return tag;
    }

    static NativeRampRootIdentity read(CompoundTag tag, HolderLookup.Provider registries) {
        // Tag type ids 3, 8 and 10 are int, string and compound.
        if (!tag.getAllKeys().equals(KEYS) || !tag.contains("Schema", 3) || tag.getInt("Schema") != 1
                || !tag.hasUUID("Owner") || !tag.contains("Type", 8) || !tag.contains("State", 10)) {
            throw new IllegalArgumentException("Unknown Ramp root identity envelope");
        }
        ResourceLocation type = ResourceLocation.tryParse(tag.getString("Type"));
        if (type == null) throw new IllegalArgumentException("Malformed Ramp root type");
        BlockState state = NativeRawCell.decodePalette(registries, tag.getCompound("State"), Map.of());
        NativeRampRootIdentity value = new NativeRampRootIdentity(
                tag.getUUID("Owner"),
                type,
                state);
        // Rewriting and comparing rejects anything not in canonical form; for example, a type
        // stored as `foo` parses to `minecraft:foo` and no longer matches.
        if (!value.write().equals(tag)) throw new IllegalArgumentException("Noncanonical Ramp root identity");
        return value;
    }

    void require(NativeRampEntity root) {
        if (!owner.equals(root.ownerIdentity())
                || !type.equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(root.getType()))
                || state != NativeRampRuntime.normalized(root.getBlockState())) {
            throw new IllegalArgumentException("Ramp root identity changed");
        }
    }
}

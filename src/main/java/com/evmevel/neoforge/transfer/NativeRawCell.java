/*
 * Holds one block position, its block state and an optional block-entity tag, all captured at
 * construction; the tag is only ever handed out as a copy. The constructor requires a tag exactly
 * when the state has a block entity, and the tag's serialized size must stay within a caller-given
 * bound. decodePalette turns one palette compound into a BlockState after alias and migration
 * rewriting, and rejects any entry that does not write back to the identical tag. stage rebuilds a
 * detached block entity for a target level from the stored tag on the server thread, checking
 * type, class, coordinates and a save/load roundtrip before returning it.
 */
package com.evmevel.neoforge.transfer;

import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.navigation.observer.NativeObserverAliases;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Complete, immutably cloned block and full-metadata block-entity snapshot. */
public final class NativeRawCell {
   public final BlockPos pos;
   public final BlockState state;
   private final CompoundTag raw;

   public NativeRawCell(BlockPos position, BlockState blockState, CompoundTag tile, int tileByteLimit) {
      // The byte limit must lie in 1..8,388,608 (8 × 1024 × 1024); any other limit throws before a
      // field is assigned.
      if (tileByteLimit >= 1 && tileByteLimit <= 8_388_608) {
         pos = Objects.requireNonNull(position).immutable();
         state = Objects.requireNonNull(blockState);
         // A state with a block entity needs a tag and one without must have none, so a
         // block-entity state paired with a null tile throws.
         if (state.hasBlockEntity() != (tile != null)) throw new IllegalArgumentException("Tile/state snapshot mismatch");
         if (tile != null && tile.sizeInBytes() > tileByteLimit) throw new IllegalArgumentException("Tile snapshot byte bound");
         // Copied so later edits to the caller's tag cannot change the snapshot.
         raw = tile == null ? null : tile.copy();
      } else throw new IllegalArgumentException("Tile snapshot byte policy");
   }

   /** Defensive clone of the full hierarchical tile snapshot, or {@code null}. */
   public CompoundTag tile() { return raw == null ? null : raw.copy(); }

   public boolean hasTile() { return raw != null; }

   /** One boolean tile field, or the fallback when there is no tile or no such key. */
   public boolean tileBoolean(String key, boolean missing) {
      // Falls back to missing when there is no tile or the key is absent; otherwise the stored
      // value is read.
      return raw == null || !raw.contains(key) ? missing : raw.getBoolean(key);
   }

   /**
    * States are compared by reference, positions and tags by value; two cells without tiles
    * compare equal on the tag through Objects.equals(null, null).
    */
   public boolean identical(NativeRawCell other) {
      return other != null && pos.equals(other.pos) && state == other.state && Objects.equals(raw, other.raw);
   }

   /** Decodes one bounded palette entry and requires its exact Properties vocabulary. */
   public static BlockState decodePalette(HolderLookup.Provider provider, CompoundTag entry, Map<String, String> migrations) {
      // Tag type 8 is a string, so a missing or non-string Name fails before any alias or
      // migration rewriting.
      if (!entry.contains("Name", 8)) throw new IllegalArgumentException("Missing palette block identity");
      // Aliases are applied first and migrations second, so the entry checked below may differ
      // from the one passed in.
      entry = NativeMatterMigration.palette(NativeObserverAliases.palette(entry));
      ResourceLocation name = ResourceLocation.tryParse(entry.getString("Name"));
      if (name == null || !BuiltInRegistries.BLOCK.containsKey(name)) throw new IllegalArgumentException("Unknown palette block");
      // Type 10 is a compound; a Properties key holding any other type is rejected, while an
      // absent key is read below as an empty compound.
      if (entry.contains("Properties") && !entry.contains("Properties", 10)) throw new IllegalArgumentException("Malformed palette properties");
      // Works on a copy so that filling in migrated properties does not modify the rewritten
      // entry.
      entry = entry.copy();
      CompoundTag properties = entry.getCompound("Properties");
      // Every property value must be a string tag.
      for (String key : properties.getAllKeys()) if (!properties.contains(key, 8)) {
         throw new IllegalArgumentException("Malformed palette property value");
      }
      for (Map.Entry<String, String> migration : migrations.entrySet()) {
         // Never overwrite a value already present in the palette entry;
         // only missing properties are filled in.
         if (!properties.contains(migration.getKey())) properties.putString(migration.getKey(), migration.getValue());
      }
      // When Properties was absent, getCompound returned a detached empty tag, so it is attached
      // only if migrations added something; an empty Properties compound would never match the
      // written-back form.
      if (!properties.isEmpty()) entry.put("Properties", properties);
      BlockState state = NbtUtils.readBlockState(provider.lookupOrThrow(Registries.BLOCK), entry);
      // readBlockState skips property names or values the block does not accept, so writing the
      // state back and comparing it exposes unknown, missing or invalid properties and any extra
      // top-level keys.
      if (!NbtUtils.writeBlockState(state).equals(entry)) {
         throw new IllegalArgumentException("Unknown palette properties");
      }
      return state;
   }

   /** Creates a disconnected target-world block entity, validates identity/codable fields, and loads it normally. */
   public BlockEntity stage(ServerLevel level, Predicate<BlockEntity> supported, BiPredicate<CompoundTag, CompoundTag> equivalent) {
      // Staging touches the level and registries, so it is allowed only on the server thread.
      if (!level.getServer().isSameThread()) throw new IllegalStateException("Tile staging requires the server thread");
      // A cell without a tile has nothing to stage and yields null.
      if (raw == null) return null;
      // Chunk coordinates are block coordinates shifted right by 4; getChunkNow only returns
      // chunks that are already loaded, so an unloaded target fails instead of being loaded here.
      if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
         throw new IllegalArgumentException("Load the tile target before staging");
      }
      if (!(state.getBlock() instanceof EntityBlock factory)) throw new IllegalArgumentException("Missing tile factory");
      // The block entity comes from the block's own factory and is not placed into the level.
      BlockEntity staged = factory.newBlockEntity(pos, state);
      // The level is set before the support test, which may need the level's registry access.
      if (staged != null) staged.setLevel(level);
      if (staged == null || !supported.test(staged)) throw new IllegalArgumentException("Unsupported transfer tile");
      // The tag's id must parse, be registered, equal the factory type's key and resolve to the
      // same type object.
      ResourceLocation rawType = ResourceLocation.tryParse(raw.getString("id"));
      ResourceLocation factoryType = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(staged.getType());
      if (rawType == null || !BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(rawType)
         || !rawType.equals(factoryType)
         || BuiltInRegistries.BLOCK_ENTITY_TYPE.get(rawType) != staged.getType()) {
         throw new IllegalArgumentException("Tile factory identity mismatch");
      }
      // A second instance built through the type itself must have exactly the class the block
      // factory produced.
      BlockEntity registryProbe = staged.getType().create(pos, state);
      if (registryProbe == null || registryProbe.getClass() != staged.getClass()) {
         throw new IllegalArgumentException("Tile factory class mismatch");
      }
      // Tag type 3 is an int; the coordinates must be int tags equal to pos, so a tag saved at
      // another position cannot be staged here.
      for (String field : List.of("x", "y", "z")) if (!raw.contains(field, 3)) {
         throw new IllegalArgumentException("Tile snapshot coordinate type");
      }
      if (raw.getInt("x") != pos.getX() || raw.getInt("y") != pos.getY() || raw.getInt("z") != pos.getZ()) {
         throw new IllegalArgumentException("Tile snapshot position mismatch");
      }
      NativePlatformComponents.requireSupported(raw, level.registryAccess());
      // requireSuccessful runs inside the try block, so a failed load throws before the guard
      // scope is closed.
      try (NativePlatformComponents.LoadScope scope = NativePlatformComponents.guardLoad(staged)) {
         staged.loadWithComponents(raw.copy(), level.registryAccess());
         scope.requireSuccessful();
      }
      // After loading, the entity must still belong to this level, position and state and still
      // pass the support test, and its full save must be equivalent to the original tag under the
      // caller's predicate.
      if (staged.getLevel() != level || !staged.getBlockPos().equals(pos)
         || staged.getBlockState() != state || !supported.test(staged)
         || !equivalent.test(raw.copy(), staged.saveWithFullMetadata(level.registryAccess()))) {
         throw new IllegalArgumentException("Lossy tile factory roundtrip");
      }
      return staged;
   }
}

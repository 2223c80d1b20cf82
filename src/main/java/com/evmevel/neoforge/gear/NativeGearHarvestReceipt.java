/*
 * Records one block harvest from a captured, not yet materialized gear payload, so that the
 * harvest can be persisted and its resulting item drops checked later. `prepare` fingerprints the
 * chosen cell, stages its block entity, gathers loot and held items, splits them into max-size
 * stacks, and gives each stack a random identity and a world position. `write` and `read` convert
 * to and from a strict NBT form, and `read` accepts only input that `write` reproduces exactly.
 * `sourceMatches` and `actorMatches` confirm that the cell and the player are unchanged. `spawn`,
 * `matches` and `requireRecord` then create live item entities, or compare live entities and
 * stored chunk entity records, against the receipt's drops.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.navigation.NativeNavigationTableEntity;
import com.evmevel.neoforge.rack.NativeRackEntity;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class NativeGearHarvestReceipt {
    /**
     * Caps the number of drop entries; `prepare` checks it while splitting stacks, `read` checks
     * it on the list size, and the constructor checks it again.
     */
    private static final int MAX_DROPS = 256;
    /**
     * Upper bound on `sizeInBytes` of the serialized tag, checked by `write` and by `read` before
     * any parsing.
     */
    private static final int MAX_BYTES = 262_144;

    final UUID operation;
    final UUID actor;
    final UUID payload;
    /**
     * SHA-256 of the cell's key-sorted NBT, always 32 bytes; the constructor stores a clone so the
     * caller's array cannot alter it.
     */
    private final byte[] cellDigest;
    final int cell;
    final boolean creative;
    private final ItemStack tool;
    private final List<Drop> drops;
    /**
     * Identity index used by `requireRecord` to pick out this receipt's rows from a chunk's entity
     * list.
     */
    private final Map<UUID, Drop> dropsById;

    /**
     * The stack is copied on construction and again on every accessor call; code inside this class
     * reads the `stack` field directly, so `spawn` copies it explicitly.
     */
    record Drop(UUID identity, ItemStack stack, Vec3 point) {
        Drop {
            Objects.requireNonNull(identity);
            stack = stack.copy();
            point = Objects.requireNonNull(point);
            // Rejects empty stacks and counts above the item's max stack size, so every drop can
            // be saved and parsed as one stack.
            if (stack.isEmpty() || stack.getCount() > stack.getMaxStackSize()) {
                throw new IllegalArgumentException("Invalid arm harvest stack");
            }
        }

        @Override
        public ItemStack stack() {
            return stack.copy();
        }
    }

    private NativeGearHarvestReceipt(UUID operation, UUID actor, UUID payload,
            byte[] cellDigest, int cell, boolean creative, ItemStack tool, List<Drop> drops) {
        this.operation = Objects.requireNonNull(operation);
        this.actor = Objects.requireNonNull(actor);
        this.payload = Objects.requireNonNull(payload);
        // 32 is the SHA-256 output length produced by `digest`.
        if (cellDigest == null || cellDigest.length != 32) {
            throw new IllegalArgumentException("Arm harvest cell fingerprint");
        }
        this.cellDigest = cellDigest.clone();
        // The fixed upper limit of 8192 applies to deserialized receipts too; `prepare`
        // additionally checks the cell against the live payload size.
        if (cell < 0 || cell >= 8192 || drops.size() > MAX_DROPS) {
            throw new IllegalArgumentException("Arm harvest receipt bound");
        }
        this.cell = cell;
        this.creative = creative;
        this.tool = tool.copy();
        // Drop order is kept and fixes the order of the `Drops` list in `write` and of `chunks`
        // output after the root chunk.
        this.drops = List.copyOf(drops);
        HashMap<UUID, Drop> byId = new HashMap<>();
        for (Drop drop : drops) {
            // `put` returns the previous mapping, so a second drop with the same identity is
            // caught here.
            if (byId.put(drop.identity, drop) != null) throw new IllegalArgumentException("Duplicate arm harvest drop");
        }
        this.dropsById = Map.copyOf(byId);
    }

    /**
     * Must run on the server thread with the actor in the owner's level, on an unmaterialized
     * payload with a cell index in range; anything else throws before state is read.
     */
    static NativeGearHarvestReceipt prepare(NativeGearEntity owner, ServerPlayer actor, int cell) {
        if (!(owner.getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread()
                || actor.level() != level
                || owner.payload() == null
                || owner.payload().materialized()
                || cell < 0 || cell >= owner.payload().size()) {
            throw new IllegalArgumentException("Invalid captured block harvest");
        }
        NativeGearSnapshot.Cell selected = owner.payload().cells().get(cell);
        UUID payloadIdentity = owner.payload().id();
        // The fingerprint is taken from the snapshot cell before staging, and `sourceMatches`
        // compares against this same computation.
        byte[] fingerprint = digest(selected);
        BlockEntity staged = NativeGearSnapshot.stage(level, selected, false);
        // Held item snapshot; `actorMatches` later requires the main hand to still match it
        // exactly.
        ItemStack tool = actor.getMainHandItem().copy();
        ArrayList<ItemStack> stacks = new ArrayList<>();
        // Loot-table drops need all three: a non-creative actor, a correct tool for the block, and
        // the doBlockDrops rule; the held items added below ignore these conditions.
        if (!actor.isCreative()
                && actor.hasCorrectToolForDrops(selected.state)
                && level.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS)) {
            stacks.addAll(Block.getDrops(selected.state, level, selected.pos, staged, actor, tool));
        }
        // Items held by the staged block entity are harvested together with the block drops.
        if (staged instanceof NativeRackEntity rack) stacks.addAll(rack.ownedModuleDrops());
        if (staged instanceof NativeNavigationTableEntity table && !table.inert()) {
            if (!table.storedModule().isEmpty()) stacks.add(table.storedModule().copy());
            if (!table.storedChip().isEmpty()) stacks.add(table.storedChip().copy());
        }
        // Each non-empty slot is copied as-is, even if its count exceeds the max stack size; the
        // loop below splits it.
        if (staged instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                if (!container.getItem(slot).isEmpty()) stacks.add(container.getItem(slot).copy());
            }
        }
        // The cell's offset is centered with +0.5 on each axis, passed through the payload
        // transform at the current progress, then moved back to world space; with an identity
        // transform, offset (2,0,0) from owner (10,64,10) gives (12.5,64.5,10.5).
        BlockPos offset = selected.pos.subtract(owner.getBlockPos());
        var transform = owner.payload().transform(owner, owner.progress());
        Vec3 point = transform.point(
                offset.getX() + 0.5D, offset.getY() + 0.5D, offset.getZ() + 0.5D)
                .add(Vec3.atLowerCornerOf(owner.getBlockPos()));
        // Validate the drop position before any drop identity is granted.
        position(owner.getBlockPos(), point);
        // All drops share the single point computed above.
        ArrayList<Drop> drops = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;
            int remaining = stack.getCount();
            // Splits oversized stacks; 100 items with max 64 become drops of 64 and 36, each with
            // its own random identity.
            while (remaining > 0) {
                // Exceeding the cap throws rather than dropping the excess, so the harvest fails
                // as a whole.
                if (drops.size() >= MAX_DROPS) throw new IllegalArgumentException("Too many arm harvest drops");
                int count = Math.min(remaining, stack.getMaxStackSize());
                // A max stack size of zero or less would otherwise never reduce `remaining` and
                // the loop would not end.
                if (count <= 0) throw new IllegalArgumentException("Invalid arm harvest stack limit");
                ItemStack split = stack.copyWithCount(count);
                drops.add(new Drop(UUID.randomUUID(), split, point));
                remaining -= count;
            }
        }
        NativeGearHarvestReceipt receipt = new NativeGearHarvestReceipt(
                UUID.randomUUID(), actor.getUUID(), payloadIdentity, fingerprint, cell,
                actor.isCreative(), tool, drops);
        // The written tag is discarded; the call is made for its byte-bound check, so an oversized
        // receipt makes `prepare` throw.
        receipt.write(level.registryAccess());
        return receipt;
    }

    /**
     * Each axis offset from the root must be finite and at most 128 blocks; root x 100 with point
     * x 229.0 gives 129 and is rejected.
     */
    private static void position(BlockPos root, Vec3 point) {
        for (double value : new double[] {
                point.x - root.getX(), point.y - root.getY(), point.z - root.getZ()}) {
            if (!Double.isFinite(value) || Math.abs(value) > 128.0D) {
                throw new IllegalArgumentException("Arm harvest drop position bound");
            }
        }
    }

    /**
     * Also fails if the payload was materialized, replaced by one with another id, shrunk below
     * the cell index, or its cell NBT changed; `MessageDigest.isEqual` compares the two hashes.
     */
    boolean sourceMatches(NativeGearPayload source) {
        return source != null && !source.materialized()
                && payload.equals(source.id()) && cell < source.size()
                && MessageDigest.isEqual(cellDigest, digest(source.cells().get(cell)));
    }

    private static byte[] digest(NativeGearSnapshot.Cell cell) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest stream feeds a null stream, so the NBT bytes are only hashed, never
            // stored.
            try (var stream = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
                // The cast holds because `canonical` returns a compound for a compound input.
                NbtIo.write((CompoundTag) canonical(cell.write()), stream);
            }
            return digest.digest();
        } catch (IOException | NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("Arm harvest fingerprint", impossible);
        }
    }

    /**
     * Rebuilds compounds over key-sorted maps, recursively through lists, so the hash does not
     * depend on key insertion order.
     */
    private static Tag canonical(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            TreeMap<String, Tag> sorted = new TreeMap<>();
            for (String key : compound.getAllKeys()) sorted.put(key, canonical(compound.get(key)));
            // The anonymous subclass builds the compound directly over the sorted map, so writing
            // walks keys in sorted order.
            return new CompoundTag(sorted) {};
        }
        if (tag instanceof ListTag list) {
            ListTag result = new ListTag();
            for (Tag child : list) result.add(canonical(child));
            return result;
        }
        return tag.copy();
    }

    /**
     * Requires the same living player, the same creative state as at preparation, and a main-hand
     * item equal to the snapshot in item, count and components.
     */
    boolean actorMatches(ServerPlayer player) {
        return player != null
                && player.isAlive()
                && player.getUUID().equals(actor)
                && player.isCreative() == creative
                && ItemStack.matches(player.getMainHandItem(), tool);
    }

    void finishTool(ServerPlayer player, BlockState state, BlockPos source) {
        // Creative harvests and changed players get neither food exhaustion nor tool wear.
        if (creative || !actorMatches(player)) return;
        // Apply the hunger exhaustion and tool use of mining the block.
        player.causeFoodExhaustion(0.005F);
        player.getMainHandItem().mineBlock(player.serverLevel(), state, source, player);
    }

    List<Drop> drops() {
        return drops;
    }

    List<ChunkPos> chunks(BlockPos root) {
        // The root chunk comes first; the set drops repeats, so drops sharing a chunk add it once.
        LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();
        chunks.add(new ChunkPos(root));
        // `containing` floors each coordinate to the enclosing block.
        for (Drop drop : drops) chunks.add(new ChunkPos(BlockPos.containing(drop.point)));
        return List.copyOf(chunks);
    }

    ItemEntity spawn(ServerLevel level, BlockPos root, Drop drop) {
        ItemEntity item = new ItemEntity(level, drop.point.x, drop.point.y, drop.point.z, drop.stack.copy());
        // The entity UUID is the drop identity, which `matches` and `requireRecord` use as the
        // key.
        item.setUUID(drop.identity);
        NativeGearDropEscrow.prepare(item, operation, root);
        return item;
    }

    boolean matches(ItemEntity item, BlockPos root, Drop drop) {
        return item != null && !item.isRemoved() && item.getUUID().equals(drop.identity)
                && ItemStack.matches(item.getItem(), drop.stack)
                && item.position().distanceToSqr(drop.point) < 1.0E-12D
                && operation.equals(NativeGearDropEscrow.operation(item))
                && item.getPersistentData().getCompound("EvmeVelGearEscrow").getLong("Root") == root.asLong();
    }

    /**
     * Checks the stored entity records of one chunk against this receipt's drops.
     * Drops in this chunk must be present exactly when {@code present} is set, and
     * every present record must match its drop exactly.
     */
    void requireRecord(HolderLookup.Provider registries, BlockPos root, ChunkPos chunk,
            CompoundTag record, boolean present) {
        // A null record is treated as a chunk with no entities.
        ListTag rows = record == null ? new ListTag() : record.getList("Entities", Tag.TAG_COMPOUND);
        HashMap<UUID, CompoundTag> found = new HashMap<>();
        for (Tag raw : rows) {
            CompoundTag row = (CompoundTag) raw;
            if (!row.hasUUID("UUID")) continue;
            UUID id = row.getUUID("UUID");
            // Rows with foreign UUIDs are ignored; a repeated UUID throws only if it belongs to
            // this receipt.
            if (dropsById.containsKey(id) && found.put(id, row) != null) {
                throw new IllegalStateException("Native harvest actor record is duplicated");
            }
        }
        for (Drop drop : drops) {
            CompoundTag row = found.get(drop.identity);
            // A drop is expected only when `present` is set and the drop's point lies in this
            // chunk; a drop located elsewhere must be absent from this record.
            boolean expected = present && chunk.equals(new ChunkPos(BlockPos.containing(drop.point)));
            if ((row != null) != expected) {
                throw new IllegalStateException("Native harvest actor record is missing or unexpectedly present");
            }
            if (row == null) continue;
            ListTag pos = row.getList("Pos", Tag.TAG_DOUBLE);
            CompoundTag escrow = row.getCompound("NeoForgeData").getCompound("EvmeVelGearEscrow");
            // Position is compared with exact double equality, the item must re-save identically,
            // and the escrow compound must hold exactly the Operation and Root keys with matching
            // values.
            if (!row.getString("id").equals("minecraft:item") || pos.size() != 3
                    || pos.getDouble(0) != drop.point.x || pos.getDouble(1) != drop.point.y
                    || pos.getDouble(2) != drop.point.z
                    || !row.getCompound("Item").equals(drop.stack.save(registries))
                    || !escrow.getAllKeys().equals(Set.of("Operation", "Root"))
                    || !escrow.hasUUID("Operation") || !operation.equals(escrow.getUUID("Operation"))
                    || !escrow.contains("Root", Tag.TAG_LONG)
                    || escrow.getLong("Root") != root.asLong()) {
                throw new IllegalStateException("Native harvest actor record changed");
            }
        }
    }

    CompoundTag write(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The key set written here is the exact set that `read` demands.
        tag.putInt("Schema", 1);
        tag.putUUID("Operation", operation);
        tag.putUUID("Actor", actor);
        tag.putUUID("Payload", payload);
        tag.putByteArray("CellDigest", cellDigest);
        tag.putInt("Cell", cell);
        tag.putBoolean("Creative", creative);
        // An empty tool is saved through `saveOptional`, and `read` maps an empty tool compound
        // back to the empty stack.
        tag.put("Tool", tool.saveOptional(registries));
        ListTag list = new ListTag();
        for (Drop drop : drops) {
            CompoundTag item = new CompoundTag();
            item.putUUID("Identity", drop.identity);
            item.put("Item", drop.stack.save(registries));
            ListTag pos = new ListTag();
            pos.add(DoubleTag.valueOf(drop.point.x));
            pos.add(DoubleTag.valueOf(drop.point.y));
            pos.add(DoubleTag.valueOf(drop.point.z));
            item.put("Position", pos);
            list.add(item);
        }
        tag.put("Drops", list);
        if (tag.sizeInBytes() > MAX_BYTES) throw new IllegalArgumentException("Arm harvest receipt byte bound");
        return tag;
    }

    /**
     * The root is supplied by the caller, not stored, so positions are bounded against the block
     * the receipt is read for.
     */
    static NativeGearHarvestReceipt read(HolderLookup.Provider registries, BlockPos root, CompoundTag tag) {
        if (tag.sizeInBytes() > MAX_BYTES
                || !tag.getAllKeys().equals(Set.of(
                "Schema", "Operation", "Actor", "Payload", "CellDigest", "Cell", "Creative", "Tool", "Drops"))
                || !tag.contains("Schema", Tag.TAG_INT) || tag.getInt("Schema") != 1
                || !tag.hasUUID("Operation") || !tag.hasUUID("Actor") || !tag.hasUUID("Payload")
                || !tag.contains("CellDigest", Tag.TAG_BYTE_ARRAY) || tag.getByteArray("CellDigest").length != 32
                || !tag.contains("Cell", Tag.TAG_INT) || !tag.contains("Creative", Tag.TAG_BYTE)
                || tag.getByte("Creative") < 0 || tag.getByte("Creative") > 1
                || !tag.contains("Tool", Tag.TAG_COMPOUND)
                || !(tag.get("Drops") instanceof ListTag list)
                || list.size() > MAX_DROPS || (!list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Malformed arm harvest receipt");
        }
        ItemStack tool = stack(registries, tag.getCompound("Tool"), true);
        ArrayList<Drop> drops = new ArrayList<>();
        for (Tag raw : list) {
            CompoundTag entry = (CompoundTag) raw;
            if (!entry.getAllKeys().equals(Set.of("Identity", "Item", "Position"))
                    || !entry.hasUUID("Identity") || !entry.contains("Item", Tag.TAG_COMPOUND)
                    || !(entry.get("Position") instanceof ListTag pos)
                    || pos.size() != 3 || pos.getElementType() != Tag.TAG_DOUBLE) {
                throw new IllegalArgumentException("Malformed arm harvest drop");
            }
            Vec3 point = new Vec3(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
            // Positions are bounded before any drop is constructed.
            position(root, point);
            drops.add(new Drop(entry.getUUID("Identity"),
                    stack(registries, entry.getCompound("Item"), false), point));
        }
        NativeGearHarvestReceipt receipt = new NativeGearHarvestReceipt(tag.getUUID("Operation"),
                tag.getUUID("Actor"), tag.getUUID("Payload"), tag.getByteArray("CellDigest"),
                tag.getInt("Cell"), tag.getBoolean("Creative"), tool, drops);
        // Rewriting and comparing rejects any tag that parses but differs from its canonical
        // encoding.
        if (!receipt.write(registries).equals(tag)) {
            throw new IllegalArgumentException("Noncanonical arm harvest receipt");
        }
        return receipt;
    }

    /**
     * `empty` lets an empty compound stand for an empty stack; otherwise the tag must parse to a
     * non-empty stack within its max size that saves back to the identical tag.
     */
    private static ItemStack stack(HolderLookup.Provider registries, CompoundTag tag, boolean empty) {
        if (tag.isEmpty() && empty) return ItemStack.EMPTY;
        ItemStack stack = ItemStack.parse(registries, tag).orElseThrow(
                () -> new IllegalArgumentException("Unknown arm harvest item"));
        if (stack.isEmpty() || stack.getCount() > stack.getMaxStackSize()
                || !stack.save(registries).equals(tag)) {
            throw new IllegalArgumentException("Malformed arm harvest item");
        }
        return stack;
    }
}

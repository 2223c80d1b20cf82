/*
 * Turns requests to form, unform or mine a builder multiblock into cell transactions and feeds
 * them to NativeCellTransactions. The request path captures every footprint cell, computes the
 * cells that should replace them, encodes a recipe tag and checks it with FAMILY.readRecipe before
 * adding a weighted job to a per-level queue. Each level tick submits the queued jobs. The
 * transaction system then calls back into FAMILY to re-check, authorize, stage, publish, handle
 * drops and release. The static queue maps and the byte and job counters are shared state: queue,
 * removePending and unload must keep them in step. The break-event handler turns player breaks on
 * owned builders into mine requests.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.transfer.NativeCellTransactions;
import com.evmevel.neoforge.transfer.NativeConstructorFrame;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeBuilderTransactions {
    /**
     * Snapshot limits shared by every before/after snapshot and passed to the family; tileBytes()
     * from it caps each captured block entity tag.
     */
    private static final NativeTransferSnapshot.Limits LIMITS = new NativeTransferSnapshot.Limits(
            972, 1 << 16, 4 << 20, 16 << 20);
    /**
     * Queue caps: at most 64 jobs per level and 128 in total, and at most 64 MiB of estimated
     * weight per level and 128 MiB in total.
     */
    private static final int MAX_PENDING_WORLD = 64;
    private static final int MAX_PENDING_GLOBAL = 128;
    private static final long PENDING_WORLD_BYTES = 64L << 20;
    private static final long PENDING_GLOBAL_BYTES = 128L << 20;

    /**
     * Decoded and fully checked form of the encoded recipe tag; the transaction callbacks receive
     * it instead of reading the tag again.
     */
    private record Recipe(String design, boolean form, int width, int facing, int x, int z, BlockPos mined, boolean single,
                          boolean coreDrop, boolean dropsEnabled, List<NativeBuilderDrops.Drop> drops) {}
    /**
     * One queued job; weight is the estimated byte cost that is counted against the queue caps.
     */
    private record Pending(ServerPlayer actor, NativeBuilderEntity owner, NativeCellTransactions.Request request, long weight) {}
    /**
     * Jobs per level, keyed by the core position, so each builder has at most one queued job;
     * LinkedHashMap keeps the submission order for tick.
     */
    private static final Map<ServerLevel, Map<BlockPos, Pending>> QUEUED = new IdentityHashMap<>();
    private static final Map<ServerLevel, Long> QUEUED_BYTES = new IdentityHashMap<>();
    private static long queuedBytes;
    private static int queuedJobs;

    /**
     * Subtracts the used bytes from the cap instead of adding the weight to them, so a huge weight
     * cannot overflow. Example: a level already holding 60 MiB with a 5 MiB job gives 5 > 64 − 60,
     * so there is no room. A negative weight is always refused.
     */
    private static boolean queueRoom(ServerLevel world, long weight) {
        Map<BlockPos, Pending> jobs = QUEUED.get(world);
        return weight >= 0
                && (jobs == null || jobs.size() < MAX_PENDING_WORLD)
                && queuedJobs < MAX_PENDING_GLOBAL
                && weight <= PENDING_WORLD_BYTES - QUEUED_BYTES.getOrDefault(world, 0L)
                && weight <= PENDING_GLOBAL_BYTES - queuedBytes;
    }

    /**
     * Refuses the job when there is no room or when the core already has a queued job. Otherwise
     * it marks the owner pending before inserting, and that flag is cleared by released, by the
     * failure path in tick or by unload.
     */
    private static boolean queue(ServerLevel world, Pending pending) {
        Map<BlockPos, Pending> jobs = QUEUED.get(world);
        BlockPos pos = pending.owner.getBlockPos();
        if (!queueRoom(world, pending.weight) || jobs != null && jobs.containsKey(pos)) return false;
        pending.owner.pending(true);
        QUEUED.computeIfAbsent(world, k -> new LinkedHashMap<>()).put(pos, pending);
        QUEUED_BYTES.merge(world, pending.weight, Long::sum);
        queuedBytes += pending.weight;
        queuedJobs++;
        return true;
    }

    /**
     * Registers FAMILY so the transaction system can handle operations under its id.
     */
    public static void register() {
        NativeCellTransactions.register(FAMILY);
    }

    /**
     * Lists every layout cell layer by layer, with l.x/l.z mapping local (x,z) to offsets from the
     * root. A 3×3×3 layout yields 27 positions. Callers compare the result as a set, so the y,x,z
     * order differs harmlessly from readRecipe's x,y,z loop.
     */
    private static List<BlockPos> footprint(BlockPos root, com.evmevel.machines.CoreLayout l) {
        ArrayList<BlockPos> out = new ArrayList<>();
        for (int y = 0; y < l.height; y++)
            for (int x = 0; x < l.width; x++)
                for (int z = 0; z < l.depth; z++) out.add(root.offset(l.x(x, z), y, l.z(x, z)));
        return out;
    }

    /**
     * Refuses any unloaded cell, so a request never covers a partly loaded builder, and saves the
     * block entity with full metadata for the snapshot.
     */
    private static NativeRawCell capture(ServerLevel w, BlockPos p) {
        if (!NativeBuilderFormation.loaded(w, p))
            throw new IllegalArgumentException("Load the complete builder");
        BlockEntity t = w.getBlockEntity(p);
        return new NativeRawCell(p, w.getBlockState(p),
                t == null ? null : t.saveWithFullMetadata(w.registryAccess()), LIMITS.tileBytes());
    }

    /**
     * Form or unform request without mining.
     */
    public static boolean request(NativeBuilderEntity owner, ServerPlayer actor, boolean form) {
        return request(owner, actor, form, null);
    }

    /**
     * Mining always goes through the unform path, so breaking one cell of a formed builder unforms
     * the whole footprint in the same transaction.
     */
    public static boolean mine(NativeBuilderEntity owner, ServerPlayer actor, BlockPos at) {
        return request(owner, actor, false, at);
    }

    private static boolean request(
            NativeBuilderEntity owner, ServerPlayer actor, boolean form, BlockPos mined) {
        // single covers mining the core of an unformed builder, where only the core cell takes
        // part.
        boolean single = mined != null && mined.equals(owner.getBlockPos()) && !owner.formed();
        // Refuses the request when the target state equals the current one. Example: a mine call
        // passes form=false, so it proceeds on a formed builder; on an unformed builder it
        // proceeds only as a single core mine.
        if (!owner.available() || owner.formed() == form && !single) return false;
        ServerLevel world = actor.serverLevel();
        // Cheap check with zero weight before the costly capture; the real weight is checked again
        // in queue.
        if (!queueRoom(world, 0L)) return false;
        // Forming discovers the layout from the world; unforming reuses the facing, width and
        // corner the owner stored when it was formed.
        NativeBuilderFormation.Layout found = form
                ? NativeBuilderFormation.discover(owner)
                : new NativeBuilderFormation.Layout(owner.facing(), owner.layout().width,
                        owner.layout().cornerX, owner.layout().cornerZ);
        NativeBuilderDesigns.Design d = owner.design();
        com.evmevel.machines.CoreLayout l = NativeBuilderFormation.layout(d, found.width(),
                found.facing().get3DDataValue(), found.x(), found.z());
        java.util.ArrayList<NativeRawCell> before = new java.util.ArrayList<>();
        java.util.ArrayList<NativeRawCell> after = new java.util.ArrayList<>();
        List<BlockPos> cells = single ? List.of(owner.getBlockPos()) : footprint(owner.getBlockPos(), l);
        for (BlockPos p : cells) {
            NativeRawCell raw = capture(world, p); before.add(raw);
            // For the core, the after tag comes from a throwaway entity loaded from the captured
            // tag with the new formation applied, so the live entity is left untouched until
            // publication. A mined core becomes air with no tile.
            if (p.equals(owner.getBlockPos())) {
                BlockState state = raw.state.setValue(NativeBuilderCoreBlock.FACING, found.facing())
                        .setValue(NativeBuilderCoreBlock.FORMED, form);
                NativeBuilderEntity tile = new NativeBuilderEntity(p, state); tile.setLevel(world);
                tile.loadWithComponents(raw.tile(), world.registryAccess());
                tile.formation(l.width, found.x(), found.z(), form);
                after.add(mined != null && mined.equals(p)
                        ? new NativeRawCell(p, Blocks.AIR.defaultBlockState(), null, LIMITS.tileBytes())
                        : new NativeRawCell(p, state,
                        tile.saveWithFullMetadata(world.registryAccess()), LIMITS.tileBytes()));
                continue;
            }
            // Frame positions hold real blocks that must survive the formation round trip.
            boolean frame = NativeBuilderFormation.frameAt(l, p.subtract(owner.getBlockPos()));
            // Forming turns every non-core cell into a part reservation pointing at the core.
            // Frame cells keep their original raw cell inside the part tag so unforming can
            // restore it.
            if (form) {
                BlockState state = NativeBuilderBindings.PART.defaultBlockState();
                NativeBuilderPartEntity part = new NativeBuilderPartEntity(p, state);
                part.setLevel(world); part.owner(owner.getBlockPos());
                CompoundTag saved = part.saveWithFullMetadata(world.registryAccess());
                if (frame) NativeConstructorFrame.store(saved, raw);
                after.add(new NativeRawCell(p, state, saved, LIMITS.tileBytes()));
            } else if (p.equals(mined)) {
                after.add(new NativeRawCell(
                        p, Blocks.AIR.defaultBlockState(), null, LIMITS.tileBytes()));
            } else {
                after.add(NativeConstructorFrame.restore(raw, frame, world.registryAccess()));
            }
        }
        // The keys written here must be exactly the set readRecipe accepts, since readRecipe
        // rejects both extra and missing keys.
        CompoundTag encoded = new CompoundTag();
        encoded.putString("Design", d.id()); encoded.putBoolean("Form", form);
        encoded.putInt("Facing", found.facing().get3DDataValue());
        encoded.putInt("X", found.x()); encoded.putInt("Z", found.z());
        if (owner.maxwell()) NativeBuilderFormation.writeWidth(encoded, l.width);
        if (single) encoded.putBoolean("Unformed", true);
        if (mined != null) {
            // The core item drops only when the core itself is mined by a non-creative player with
            // the right tool while block drops are on. authorize recomputes this at commit and
            // refuses the operation if it changed.
            boolean dropsEnabled = world.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS);
            boolean coreDrop = mined.equals(owner.getBlockPos()) && !actor.isCreative()
                    && dropsEnabled && actor.hasCorrectToolForDrops(owner.getBlockState());
            encoded.putBoolean("CoreDrop", coreDrop);
            encoded.putBoolean("DropsEnabled", dropsEnabled);
            encoded.putLong("Mined", mined.asLong());
            ListTag drops = new ListTag();
            for (ItemStack item : loot(world.registryAccess(), before, owner.getBlockPos(), mined,
                    actor.isCreative(), coreDrop, dropsEnabled, d, l)) {
                // Each drop gets its own random id. readRecipe requires the ids to be unique, and
                // escrowReleased finds a drop by this id.
                CompoundTag drop = new CompoundTag(); drop.putUUID("Id", UUID.randomUUID());
                drop.put("Item", item.save(world.registryAccess())); drops.add(drop);
            }
            encoded.put("Drops", drops);
        }
        NativeCellTransactions.Request request = new NativeCellTransactions.Request(owner.getBlockPos(), owner.key(), new NativeTransferSnapshot(before, LIMITS), new NativeTransferSnapshot(after, LIMITS), cells, encoded);
        // Předběžná validace receptu ještě před zařazením do fronty.
        FAMILY.readRecipe(world.registryAccess(),
                new NativeCellTransactions.Header(
                        UUID.randomUUID(), FAMILY.id(), owner.getBlockPos(), owner.key(),
                        actor.getUUID(), actor.isCreative()),
                request.before(), request.after(), Set.copyOf(cells), encoded);
        // Estimated cost: 4096 fixed plus both snapshots' retained bytes, 96 per cell and the tag
        // size. Example: 27 cells with snapshots of 20,000 and 22,000 bytes and a 300-byte tag
        // give 4096 + 42,000 + 2,592 + 300 = 48,988.
        long weight = 4096L + request.before().retainedBytes + request.after().retainedBytes
                + 96L * cells.size() + encoded.sizeInBytes();
        return queue(world, new Pending(actor, owner, request, weight));
    }

    /**
     * Callbacks the transaction system invokes; each check throws to refuse the operation.
     */
    private static final NativeCellTransactions.Family<Recipe> FAMILY = new NativeCellTransactions.Family<>() {
        public ResourceLocation id() { return ResourceLocation.parse("evmevel:builder_formation"); }
        public NativeTransferSnapshot.Limits limits() { return LIMITS; }
        // Rebuilds the Recipe from the tag and both snapshots and checks every cell morph, so a
        // tag that does not match the held cells is refused. NBT type ids checked here are 8
        // string, 1 byte, 3 int and 4 long.
        public Recipe readRecipe(HolderLookup.Provider regs, NativeCellTransactions.Header h,
                                 NativeTransferSnapshot before, NativeTransferSnapshot after, Set<BlockPos> held, CompoundTag tag) {
            boolean mining = tag.contains("Mined"); boolean single = tag.contains("Unformed");
            // The allowed key set grows with each optional section, and the tag's keys must equal
            // it exactly.
            HashSet<String> keys = new HashSet<>(Set.of("Design", "Form", "Facing", "X", "Z"));
            if (tag.contains("MaxwellWidth")) keys.add("MaxwellWidth");
            if (mining) keys.addAll(Set.of("Mined", "Drops", "CoreDrop", "DropsEnabled"));
            if (single) keys.add("Unformed");
            if (!tag.getAllKeys().equals(keys) || !tag.contains("Design", 8)
                    || !tag.contains("Form", 1) || tag.getByte("Form") < 0 || tag.getByte("Form") > 1
                    || !tag.contains("Facing", 3) || !tag.contains("X", 3) || !tag.contains("Z", 3))
                throw new IllegalArgumentException("Builder recipe schema");
            NativeBuilderDesigns.Design d = NativeBuilderDesigns.find(tag.getString("Design"));
            int f = tag.getInt("Facing"); int x = tag.getInt("X"); int z = tag.getInt("Z");
            boolean form = tag.getBoolean("Form");
            BlockPos mined = mining ? BlockPos.of(tag.getLong("Mined")) : null;
            // A mine must be an unform, and Drops must be a list of compounds (an empty list has
            // no element type, hence the isEmpty guard).
            if (mining && (form || !tag.contains("Mined", 4)
                    || !(tag.get("Drops") instanceof ListTag list)
                    || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND))
                throw new IllegalArgumentException("Builder mine schema");
            // Unformed is only valid as a mine of the root itself.
            if (single && (!mining || !h.root().equals(mined) || !tag.contains("Unformed", 1)
                    || tag.getByte("Unformed") != 1))
                throw new IllegalArgumentException("Unformed owner mine receipt");
            int width = NativeBuilderFormation.width(d, tag);
            com.evmevel.machines.CoreLayout l = NativeBuilderFormation.layout(d, width, f, x, z);
            if (!l.canonicalCorner()) throw new IllegalArgumentException("Builder corner");
            // The held positions and both snapshots must cover exactly the footprint, with one
            // cell per position, before the per-cell checks run.
            Set<BlockPos> expected = single ? Set.of(h.root()) : Set.copyOf(footprint(h.root(), l));
            if (!expected.equals(held) || before.cells().size() != expected.size()
                    || after.cells().size() != expected.size())
                throw new IllegalArgumentException("Builder footprint");
            HashMap<BlockPos, NativeRawCell> old = new HashMap<>();
            HashMap<BlockPos, NativeRawCell> next = new HashMap<>();
            for (NativeRawCell c : before.cells()) old.put(c.pos, c);
            for (NativeRawCell c : after.cells()) next.put(c.pos, c);
            if (!old.keySet().equals(expected) || !next.keySet().equals(expected))
                throw new IllegalArgumentException("Builder cell set");
            for (int a = 0; a < l.width; a++) for (int y = 0; y < l.height; y++)
                for (int b = 0; b < l.depth; b++) {
                    BlockPos p = h.root().offset(l.x(a, b), y, l.z(a, b));
                    if (single && !p.equals(h.root())) continue;
                    NativeRawCell from = old.get(p), to = next.get(p);
                    if (p.equals(h.root())) {
                        // The core must be this design's core with a tile. For a single mine it
                        // must already be unformed; otherwise its FORMED value must be the
                        // opposite of the target.
                        if (!(from.state.getBlock() instanceof NativeBuilderCoreBlock core)
                                || !core.design.equals(d)
                                || (single ? from.state.getValue(NativeBuilderCoreBlock.FORMED)
                                : from.state.getValue(NativeBuilderCoreBlock.FORMED) == form)
                                || !from.hasTile())
                            throw new IllegalArgumentException("Builder core morph");
                        CompoundTag raw = from.tile();
                        if (!raw.hasUUID("BuilderKey") || !raw.getUUID("BuilderKey").equals(h.owner()))
                            throw new IllegalArgumentException("Builder identity");
                        // Unforming must use the facing, corner and width the core saved when
                        // formed, so the footprint matches the cells actually reserved.
                        if (!form && (from.state.getValue(NativeBuilderCoreBlock.FACING).get3DDataValue() != f
                                || raw.getInt("ConstructorCoreX") != x
                                || raw.getInt("ConstructorCoreZ") != z
                                || NativeBuilderFormation.width(d, raw) != width))
                            throw new IllegalArgumentException("Builder saved facing/corner changed");
                        if (p.equals(mined)) {
                            if (!to.state.isAir() || to.hasTile())
                                throw new IllegalArgumentException("Mined core must be absent");
                            continue;
                        }
                        // BlockState instances are shared per property combination, so reference
                        // comparison is exact; only FACING and FORMED may change.
                        if (to.state != from.state.setValue(NativeBuilderCoreBlock.FACING,
                                Direction.from3DDataValue(f))
                                .setValue(NativeBuilderCoreBlock.FORMED, form) || !to.hasTile())
                            throw new IllegalArgumentException("Builder core state");
                        // Applies to the before tag the same edits formation makes, then requires
                        // equal snapshots, so no other data such as inventory can change in the
                        // morph.
                        raw.putInt("ConstructorCoreX", x); raw.putInt("ConstructorCoreZ", z);
                        if (d.id().equals("longburn_drive")) {
                            NativeBuilderFormation.writeWidth(raw, width);
                            if (!form) raw.remove("MaxwellActiveLevel");
                        }
                        if (!NativeBuilderData.sameSnapshots(raw, to.tile()))
                            throw new IllegalArgumentException("Builder core inventory changed");
                        continue;
                    }
                    // The part side is the after cell when forming and the before cell when
                    // unforming. The other side is checked by requireMorph against it, including
                    // the frame block it stores.
                    boolean frame = l.frame(a, y, b);
                    NativeRawCell reservation = form ? to : from;
                    if (reservation.state.getBlock() != NativeBuilderBindings.PART
                            || !reservation.hasTile()) throw new IllegalArgumentException("Builder frame morph");
                    requireTransferPart(reservation.tile(), h.root().subtract(p), h.owner(),
                            NativeLegacyBuilderData.supports(d), frame);
                    NativeConstructorFrame.requireMorph(form ? from : to, reservation, frame,
                            p.equals(mined), regs);
                }
            // A missing boolean reads as false, so non-mining recipes get false for both.
            boolean coreDrop = tag.getBoolean("CoreDrop");
            boolean dropsEnabled = tag.getBoolean("DropsEnabled");
            ArrayList<NativeBuilderDrops.Drop> drops = new ArrayList<>();
            if (mining) {
                for (String k : List.of("CoreDrop", "DropsEnabled"))
                    if (!tag.contains(k, Tag.TAG_BYTE) || tag.getByte(k) < 0 || tag.getByte(k) > 1)
                        throw new IllegalArgumentException("Builder loot policy type");
                // A core drop is only valid for a non-creative mine of the root with drops
                // enabled, the same rule request used.
                if (coreDrop && (h.creative() || !h.root().equals(mined) || !dropsEnabled))
                    throw new IllegalArgumentException("Builder core drop policy");
                if (!expected.contains(mined)) throw new IllegalArgumentException("Mined cell outside builder");
                ListTag encoded = tag.getList("Drops", Tag.TAG_COMPOUND);
                // Loot is recomputed from the before cells and compared index by index, so the
                // encoded drops must match in both count and order; more than 16 rows are refused.
                List<ItemStack> expectedLoot = loot(regs, before.cells(), h.root(), mined, h.creative(),
                        coreDrop, dropsEnabled, d, l);
                if (encoded.size() != expectedLoot.size() || encoded.size() > 16)
                    throw new IllegalArgumentException("Builder mined loot count");
                HashSet<UUID> ids = new HashSet<>();
                for (int i = 0; i < encoded.size(); i++) {
                    CompoundTag row = encoded.getCompound(i);
                    if (!row.getAllKeys().equals(Set.of("Id", "Item")) || !row.hasUUID("Id")
                            || !row.contains("Item", Tag.TAG_COMPOUND) || !ids.add(row.getUUID("Id")))
                        throw new IllegalArgumentException("Builder loot schema");
                    // After migration, the item must parse, match the expected stack and save back
                    // to the identical tag, so only the canonical encoding is accepted.
                    CompoundTag encodedItem =
                            com.evmevel.neoforge.transfer.NativeMatterMigration.item(row.getCompound("Item"));
                    ItemStack item = ItemStack.parse(regs, encodedItem).orElseThrow();
                    if (!ItemStack.matches(item, expectedLoot.get(i))
                            || !encodedItem.equals(item.save(regs)))
                        throw new IllegalArgumentException("Builder mine ownership receipt");
                    drops.add(new NativeBuilderDrops.Drop(row.getUUID("Id"), item));
                }
            }
            return new Recipe(d.id(), form, width, f, x, z, mined, single, coreDrop, dropsEnabled,
                    List.copyOf(drops));
        }
        // Runs against the live world: the root must still be this builder's live entity and not
        // inert. Maxwell cores use canKeepUse; others require the actor within 16 blocks (256 is
        // 16²). The loot policy is recomputed, and every cell must be loaded and usable by the
        // actor.
        public void authorize(ServerLevel world, NativeCellTransactions.Header h, ServerPlayer actor, Recipe r) {
            if (!(world.getBlockEntity(h.root()) instanceof NativeBuilderEntity root)
                    || root.inert() || !root.key().equals(h.owner())
                    || (root.maxwell() ? !root.canKeepUse(actor)
                    : actor.distanceToSqr(h.root().getCenter()) > 256.0))
                throw new IllegalArgumentException("Builder owner/player changed");
            if (r.mined != null && (r.dropsEnabled != world.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS)
                    || r.coreDrop != (r.mined.equals(h.root()) && !actor.isCreative()
                    && r.dropsEnabled
                    && actor.hasCorrectToolForDrops(root.getBlockState()))))
                throw new IllegalArgumentException("Builder harvest tool/rule changed while preparing");
            NativeBuilderDesigns.Design d = NativeBuilderDesigns.find(r.design);
            com.evmevel.machines.CoreLayout l =
                    NativeBuilderFormation.layout(d, r.width, r.facing, r.x, r.z);
            for (BlockPos p : r.single ? List.of(h.root()) : footprint(h.root(), l))
                if (!NativeBuilderFormation.loaded(world, p) || !world.mayInteract(actor, p)
                        || !actor.mayUseItemAt(p, Direction.UP, actor.getMainHandItem()))
                    throw new IllegalArgumentException("Builder cell permission");
        }
        // Only builder, part or supported frame block entities may be staged; tag equality uses
        // the same snapshot comparison as same.
        public BlockEntity stage(ServerLevel world, NativeCellTransactions.Header h, NativeRawCell cell, Recipe r) {
            return cell.stage(world, t -> t instanceof NativeBuilderEntity
                            || t instanceof NativeBuilderPartEntity || NativeConstructorFrame.supports(t),
                    this::same);
        }
        public boolean same(CompoundTag a, CompoundTag b) { return NativeBuilderData.sameSnapshots(a, b); }

        // The state is set only when it differs, under a lease scope that lets this one position
        // through the transfer holds. The staged block entity then replaces any existing one, or
        // the block entity is removed when the after cell has no tile, and the chunk is marked for
        // saving.
        public void publish(ServerLevel world, NativeCellTransactions.Header h, NativeRawCell before,
                            NativeRawCell after, BlockEntity staged, NativeTransferHolds.Lease lease, Recipe r) {
            if (world.getBlockState(after.pos) != after.state) {
                try (NativeTransferHolds.Scope scope = lease.allowOnce(after.pos)) {
                    if (!NativeBuilderProtection.set(world, after.pos, after.state, 16))
                        throw new IllegalStateException("Builder publication refused");
                }
            }
            if (after.hasTile()) {
                world.removeBlockEntity(after.pos); world.setBlockEntity(staged); staged.setChanged();
            }
            else {
                world.removeBlockEntity(after.pos);
            }
            world.getChunkAt(after.pos).setUnsaved(true);
        }
        // The additional hooks only apply to mines and delegate to NativeBuilderDrops; without a
        // mine, each check passes and each action does nothing.
        public boolean readyAdditional(ServerLevel w, NativeCellTransactions.Header h, boolean rollback, Recipe r) {
            return r.mined == null || NativeBuilderDrops.ready(w, h, r.mined, r.drops, rollback);
        }
        public void installAdditional(ServerLevel w, NativeCellTransactions.Header h, Recipe r) {
            if (r.mined != null) NativeBuilderDrops.install(w, h, r.mined, r.drops);
        }
        public void rollbackAdditional(ServerLevel w, NativeCellTransactions.Header h, Recipe r) {
            if (r.mined != null) NativeBuilderDrops.rollback(w, h, r.mined, r.drops);
        }
        public boolean additionalMatches(ServerLevel w, NativeCellTransactions.Header h, boolean rollback, Recipe r) {
            return r.mined == null || NativeBuilderDrops.matches(w, h, r.mined, r.drops, rollback);
        }
        public boolean checkpointAdditional(ServerLevel w, NativeCellTransactions.Header h, boolean rollback, Recipe r) {
            return r.mined == null || NativeBuilderDrops.checkpoint(w, h, r.mined, r.drops, rollback);
        }
        // Called when the operation ends, whether committed or rolled back. It clears the pending
        // flag, refreshes the root and its redstone registration, and for every loaded cell
        // invalidates capabilities and resends the block to clients.
        public void released(ServerLevel world, NativeCellTransactions.Header h, boolean rollback, String error, Recipe r) {
            NativeBuilderDrops.released(world, h);
            if (world.getBlockEntity(h.root()) instanceof NativeBuilderEntity root) {
                root.pending(false); root.changed();
                NativeRedstoneChannels.queueRegistration(root);
            }
            NativeBuilderDesigns.Design d = NativeBuilderDesigns.find(r.design);
            com.evmevel.machines.CoreLayout layout =
                    NativeBuilderFormation.layout(d, r.width, r.facing, r.x, r.z);
            List<BlockPos> cells = r.single ? List.of(h.root()) : footprint(h.root(), layout);
            for (BlockPos pos : cells) {
                if (!NativeBuilderFormation.loaded(world, pos)) continue;
                world.invalidateCapabilities(pos);
                BlockState state = world.getBlockState(pos);
                world.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
            }
        }
    };

    /**
     * True when the transaction system reports ABSENT for the operation named in the marker, under
     * a recipe whose drops contain this drop id.
     */
    static boolean escrowReleased(ServerLevel w, CompoundTag marker, UUID drop) {
        return NativeCellTransactions.escrowState(w, FAMILY, marker.getUUID("Operation"),
                BlockPos.of(marker.getLong("Root")), marker.getUUID("Owner"),
                marker.getUUID("Actor"), r -> r.drops.stream().anyMatch(d -> d.id().equals(drop)))
                == NativeCellTransactions.EscrowState.ABSENT;
    }

    /**
     * Deterministic from its inputs, which lets readRecipe recompute and compare. Mining the core
     * yields the core item (if coreDrop), each non-empty inventory stack and, for active synthesis
     * not in mode 1, a refund. Mining a frame cell yields its stored frame drop unless creative or
     * drops are off. Mining any other cell yields nothing.
     */
    private static List<ItemStack> loot(HolderLookup.Provider regs, List<NativeRawCell> before, BlockPos root,
                                        BlockPos mined, boolean creative, boolean coreDrop,
                                        boolean dropsEnabled, NativeBuilderDesigns.Design d,
                                        com.evmevel.machines.CoreLayout l) {
        ArrayList<ItemStack> out = new ArrayList<>();
        if (mined.equals(root)) {
            if (coreDrop) out.add(new ItemStack(NativeBuilderBindings.CORES.get(d.id())));
            CompoundTag source = before.stream().filter(c -> c.pos.equals(root)).findFirst()
                    .orElseThrow().tile();
            for (ItemStack stack : NativeBuilderData.read(source.getCompound("Inventory"),
                    regs, d.id(), source.getCompound("Synthesis").getInt("Mode") == 1))
                if (!stack.isEmpty()) out.add(stack.copy());
            if (source.getCompound("Synthesis").getBoolean("Active")
                    && source.getCompound("Synthesis").getInt("Mode") != 1)
                out.add(NativeSynthesisRuntime.refund(
                        source.getCompound("Synthesis"), regs, d.id()));
        } else if (!creative && dropsEnabled && NativeBuilderFormation.frameAt(l, mined.subtract(root)))
            out.add(NativeConstructorFrame.drop(before.stream().filter(cell -> cell.pos.equals(mined))
                    .findFirst().orElseThrow(), regs));
        return List.copyOf(out);
    }

    /**
     * Parts without ConstructorMatter take the current checks. Legacy parts are accepted only for
     * designs that support them, with matching offset and frame flag and no keys beyond the legacy
     * set.
     */
    private static void requireTransferPart(
            CompoundTag tag, BlockPos offset, UUID owner, boolean legacySupported, boolean frame) {
        CompoundTag raw = NativeBuilderData.normalizedSnapshot(tag);
        if (!raw.contains("ConstructorMatter")) {
            requirePart(raw, offset, owner, false);
            NativeConstructorFrame.validatePart(raw, frame);
            return;
        }
        if (!legacySupported
                || !NativeBuilderPartEntity.readOffset(raw).equals(offset)
                || raw.getBoolean("ConstructorMatter") != frame
                || !Set.of("id", "x", "y", "z", "ConstructorOwner", "ConstructorMatter")
                .containsAll(raw.getAllKeys()))
            throw new IllegalArgumentException("Legacy builder reservation owner");
    }

    /**
     * ConstructorOwner must be a long equal to the offset to the core. BuilderOwner must match the
     * owner when required or present, and the tag may hold no keys outside the allowed set.
     */
    public static void requirePart(CompoundTag tag, BlockPos offset, UUID owner, boolean requireKey) {
        CompoundTag raw = NativeBuilderData.normalizedSnapshot(tag);
        if (!raw.contains("ConstructorOwner", 4)
                || !BlockPos.of(raw.getLong("ConstructorOwner")).equals(offset)
                || (requireKey || raw.contains("BuilderOwner"))
                && (!raw.hasUUID("BuilderOwner") || !raw.getUUID("BuilderOwner").equals(owner))
                || !Set.of("id", "x", "y", "z", "ConstructorOwner", "BuilderOwner", "ConstructorFrame")
                .containsAll(raw.getAllKeys()))
            throw new IllegalArgumentException("Builder reservation owner");
    }

    /**
     * Holds the event posted by transferBreakBlocked so breaking can tell its own probe apart from
     * a real break.
     */
    private static final ThreadLocal<BlockEvent.BreakEvent> TRANSFER_PROBE = new ThreadLocal<>();

    /**
     * Asks other listeners whether this actor's break would be canceled, restoring any previous
     * probe in finally so nested probes keep working.
     */
    public static boolean transferBreakBlocked(
            ServerPlayer actor, ServerLevel world, BlockPos pos, BlockState state) {
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(world, pos, state, actor);
        BlockEvent.BreakEvent previous = TRANSFER_PROBE.get();
        TRANSFER_PROBE.set(event);
        try {
            return NeoForge.EVENT_BUS.post(event).isCanceled();
        } finally {
            if (previous == null) TRANSFER_PROBE.remove();
            else TRANSFER_PROBE.set(previous);
        }
    }

    /**
     * LOWEST priority lets other listeners cancel first, and a canceled break is left alone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breaking(BlockEvent.BreakEvent e) {
        // Vlastnický průchod nesmí rekurzivně vytvořit druhý mining request.
        if (e == TRANSFER_PROBE.get() || com.evmevel.neoforge.vehicle.NativeVehicleTransfer
                .isBuilderBreakProbe(e))
            return;
        if (e.isCanceled() || !(e.getLevel() instanceof ServerLevel w)
                || !(e.getPlayer() instanceof ServerPlayer actor)) return;
        // Only breaks inside a formed builder, or one that owns recovery, are taken over.
        NativeBuilderEntity owner = NativeBuilderBindings.ownerAt(w, e.getPos());
        if (owner == null || !owner.formed() && !owner.ownsRecovery()) return;
        // The break is always canceled; any removal happens through the mine transaction instead.
        e.setCanceled(true);
        // Zablokovaný vlastník: rozbití je zrušeno, ale žádný request nevzniká.
        if (owner.transactionBlocked()) return;
        // Refusals are shown on the action bar; the block stays because the event is already
        // canceled.
        try { mine(owner, actor, e.getPos()); }
        catch (IllegalArgumentException refused) {
            actor.displayClientMessage(Component.literal(refused.getMessage()), true);
        }
    }

    /**
     * Copies the jobs because removePending changes the map. A null from submit leaves the job
     * queued for the next tick; a throw drops the job, clears the pending flag and tells the
     * actor.
     */
    @SubscribeEvent
    public static void tick(LevelTickEvent.Post e) {
        if (!(e.getLevel() instanceof ServerLevel world)) return;
        Map<BlockPos, Pending> pending = QUEUED.get(world);
        if (pending == null) return;
        for (Pending q : List.copyOf(pending.values())) {
            try {
                if (NativeCellTransactions.submit(world, FAMILY, q.actor, q.request) != null)
                    removePending(world, q);
            } catch (RuntimeException bad) {
                removePending(world, q);
                q.owner.pending(false);
                q.actor.displayClientMessage(Component.literal(bad.getMessage() == null
                        ? "Builder operation refused" : bad.getMessage()), true);
            }
        }
        if (pending.isEmpty()) QUEUED.remove(world);
    }

    /**
     * The two-argument remove only matches this exact job, so counters are not decremented for a
     * job that is already gone. The byte entry is removed when it reaches zero.
     */
    private static void removePending(ServerLevel world, Pending pending) {
        Map<BlockPos, Pending> jobs = QUEUED.get(world);
        if (jobs == null || !jobs.remove(pending.owner.getBlockPos(), pending)) return;
        queuedBytes -= pending.weight;
        queuedJobs--;
        long remaining = QUEUED_BYTES.getOrDefault(world, 0L) - pending.weight;
        if (remaining == 0L) QUEUED_BYTES.remove(world); else QUEUED_BYTES.put(world, remaining);
        if (jobs.isEmpty()) QUEUED.remove(world);
    }

    /**
     * Drops all jobs of the unloading level, clears their pending flags and subtracts the level's
     * share from the global counters.
     */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel world) {
            Map<BlockPos, Pending> jobs = QUEUED.remove(world);
            if (jobs != null) {
                queuedJobs -= jobs.size();
                for (Pending pending : jobs.values()) pending.owner.pending(false);
            }
            queuedBytes -= QUEUED_BYTES.getOrDefault(world, 0L);
            QUEUED_BYTES.remove(world);
        }
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private NativeBuilderTransactions() {}
}

/*
 * Keeps one undo step per player for Duplifier edits on the server. begin opens a draft in
 * pending, before records each block's settings ahead of a change, and finish captures the after
 * state, drops unchanged blocks and moves the draft into history. undo checks that every recorded
 * block still matches its after state before restoring any of them. All recorded settings are
 * costed through CopiedSettingsMemory against a 16 MiB per-player and 64 MiB overall budget. When
 * the budget fails, the draft is discarded rather than kept partial. Both maps are shared static
 * state and are cleared for a player on logout and for a world on unload.
 */
package com.evmevel.items;

import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class DuplifierUndo {
    private DuplifierUndo() { }
    /**
     * after stays null until finish fills it in.
     */
    private static final class Entry { final Block block; final NBTTagCompound before; NBTTagCompound after;
        Entry(Block block, NBTTagCompound before) { this.block = block; this.before = before.func_74737_b(); } }
    /**
     * order is taken from a global counter, so a lower value means an older operation; eviction
     * uses it. bytes is the reserved cost estimate. complete turns false once the budget fails,
     * and after that the operation accepts nothing more.
     */
    private static final class Operation { final World world; final Map<BlockPos, Entry> entries = new LinkedHashMap<>(); final long order = nextOrder++; long bytes; boolean complete = true;
        Operation(World world) { this.world = world; } }
    /**
     * Both maps have weak player keys and hold at most one operation per player. history holds the
     * finished undo step, and pending holds the draft being built.
     */
    private static final Map<EntityPlayer, Operation> history = new WeakHashMap<>(), pending = new WeakHashMap<>();
    /**
     * The per-player limit applies to the previous history plus the current draft. The total limit
     * covers every operation in both maps.
     */
    private static final long PLAYER_BYTES = 16L * 1024L * 1024L, TOTAL_BYTES = 64L * 1024L * 1024L;
    /**
     * Adapter that lets the CopiedSettingsMemory estimator walk NBT values. The length cases are
     * the standard NBT type ids: 7 for byte array, 8 for string, 9 for list and 11 for int array.
     * Every other type reports a length of 0.
     */
    private static final CopiedSettingsMemory.Tags<NBTBase> MEMORY = new CopiedSettingsMemory.Tags<NBTBase>() {
        @Override public int type(NBTBase value) { return value.func_74732_a(); }
        @Override public Iterable<String> keys(NBTBase value) { return ((NBTTagCompound) value).func_150296_c(); }
        @Override public NBTBase member(NBTBase value, String key) { return ((NBTTagCompound) value).func_74781_a(key); }
        @Override public NBTBase element(NBTBase value, int index) { return ((NBTTagList) value).func_179238_g(index); }
        @Override public int length(NBTBase value) {
            switch (value.func_74732_a()) { case 7: return ((NBTTagByteArray) value).func_150292_c().length;
                case 8: return ((NBTTagString) value).func_150285_a_().length();
                case 9: return ((NBTTagList) value).func_74745_c();
                case 11: return ((NBTTagIntArray) value).func_150302_c().length; default: return 0; } }
    };
    private static long bytes(NBTBase value) { return CopiedSettingsMemory.estimate(value, MEMORY); }
    /**
     * Pending drafts count toward the total, but only history entries can be evicted.
     */
    private static long totalBytes() { long total = 0L; for (Operation operation : history.values()) total += operation.bytes; for (Operation operation : pending.values()) total += operation.bytes; return total; }
    /**
     * Discarding also drops the player's existing history, so the player is left with no undo step
     * at all.
     */
    private static void discard(EntityPlayer player, Operation operation) { operation.entries.clear(); operation.bytes = 0L; operation.complete = false; history.remove(player); }
    /**
     * Adds cost to the operation if the budget allows and returns true. Otherwise it marks the
     * operation incomplete through discard and returns false.
     */
    private static boolean reserve(EntityPlayer player, Operation operation, long cost, long playerLimit, long totalLimit) {
        if (!operation.complete) return false;
        Operation previous = history.get(player);
        // When the player's previous history would push them over their own limit, it is dropped
        // first, since a finished draft would replace it in history anyway.
        if (previous != null && previous.bytes + operation.bytes + cost > playerLimit) history.remove(player);
        // A single cost larger than the player's remaining allowance cannot be helped by any
        // eviction, so the draft is discarded.
        if (cost > playerLimit - operation.bytes) { discard(player, operation); return false; }
        // Evict the oldest completed history until the total budget fits.
        while (totalBytes() + cost > totalLimit) {
            EntityPlayer oldest = null; long order = Long.MAX_VALUE;
            // Finds the history entry with the lowest order, which may be this player's own
            // previous history.
            for (Map.Entry<EntityPlayer, Operation> candidate : history.entrySet()) if (candidate.getValue().order < order) { oldest = candidate.getKey(); order = candidate.getValue().order; }
            // Only pending drafts remain and none can be evicted, so the draft is given up.
            if (oldest == null) { discard(player, operation); return false; }
            history.remove(oldest);
        }
        operation.bytes += cost; return true;
    }
    /** Self-test of the undo budget; the player's real undo state is restored afterwards. */
    public static void runBudgetChecks(EntityPlayer player, World world) {
        // The player's real undo state is taken out here and put back in the finally block, so the
        // test operations never mix with it.
        Operation oldHistory = history.remove(player), oldPending = pending.remove(player);
        try {
            Operation retained = new Operation(world); retained.bytes = 512L; history.put(player, retained);
            Operation fits = new Operation(world); pending.put(player, fits);
            // Worked case: retained history is 512 and the reserve costs 256 under a 512 total.
            // Since 512 + 256 > 512, retained is evicted. The total is then 256, which fits, so
            // fits.bytes becomes 256.
            if (!reserve(player, fits, 256L, 4096L, 512L) || history.containsKey(player) || fits.bytes != 256L)
                throw new IllegalStateException("Undo total budget did not evict completed history");
            // A 1024-int array is used so its estimate exceeds the 256 bytes left under the 512
            // player limit. That forces the discard path.
            NBTTagCompound oversized = new NBTTagCompound(); oversized.func_74783_a("channels", new int[1024]);
            fits.entries.put(BlockPos.field_177992_a, new Entry(Blocks.field_150348_b, oversized));
            history.put(player, retained);
            if (reserve(player, fits, bytes(oversized), 512L, 8192L) || fits.complete || !fits.entries.isEmpty() || history.containsKey(player))
                throw new IllegalStateException("Undo budget retained an incomplete operation");
            // Confirms that an incomplete draft stays closed even for a 1-byte request.
            if (reserve(player, fits, 1L, 512L, 8192L)) throw new IllegalStateException("Undo budget resumed an incomplete draft");
            // finish on the incomplete draft must remove it and publish nothing to history.
            finish(player);
            if (history.containsKey(player) || pending.containsKey(player))
                throw new IllegalStateException("Undo budget published partial history");
            System.out.println("[evmevel][reprolab] duplifier-undo-budget PASS whole-history-eviction incomplete-draft-discard no-partial-undo player-MiB=16 total-MiB=64");
        } finally { history.remove(player); pending.remove(player); if (oldHistory != null) history.put(player, oldHistory); if (oldPending != null) pending.put(player, oldPending); }
    }
    /**
     * Client-side worlds are ignored. Operations tied to the unloading world are dropped from both
     * maps so their block positions are never replayed into a different world.
     */
    @SubscribeEvent public static void worldUnloaded(WorldEvent.Unload event) { if (event.getWorld().field_72995_K) return; history.values().removeIf(operation -> operation.world == event.getWorld()); pending.values().removeIf(operation -> operation.world == event.getWorld()); }
    @SubscribeEvent public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) { if (event.player.field_70170_p.field_72995_K) return; history.remove(event.player); pending.remove(event.player); }
    private static long nextOrder;
    /**
     * Adds the screen selector's face-texture choices to face_textures. This lets the before/after
     * comparison and the restore include them.
     */
    private static NBTTagCompound capture(World world, BlockPos pos) {
        NBTTagCompound settings = ProgrammableSettings.capture(world, pos); TileEntity tile = world.func_175625_s(pos);
        if (settings != null && settings.func_150297_b("face_textures", 10) && tile instanceof TileEntityAnimatedScreenSelector)
            settings.func_74775_l("face_textures").func_74783_a("choices", ((TileEntityAnimatedScreenSelector) tile).getFaceTextures().choices());
        return settings;
    }
    /**
     * Starting a draft replaces any earlier pending draft for the player. Client-side calls are
     * ignored.
     */
    public static void begin(EntityPlayer player, World world) { if (player == null || world.field_72995_K) return; pending.put(player, new Operation(world)); }
    public static void before(EntityPlayer player, World world, BlockPos pos) {
        Operation operation = pending.get(player);
        // Only the first capture of a position is kept, because that one holds the true before
        // state. Drafts that have already failed, belong to another world or already have 4096
        // positions are left alone.
        if (operation == null || !operation.complete || operation.world != world || operation.entries.containsKey(pos) || operation.entries.size() >= 4096) return;
        NBTTagCompound settings = capture(world, pos);
        // Each entry is costed at 160 bytes of overhead plus its settings estimate. A null capture
        // means the block has nothing to record.
        if (settings == null || !reserve(player, operation, 160L + bytes(settings), PLAYER_BYTES, TOTAL_BYTES)) return;
        // The position is stored in immutable form, so a caller reusing a mutable position cannot
        // change the key.
        operation.entries.put(pos.func_185334_h(), new Entry(world.func_180495_p(pos).func_177230_c(), settings));
    }
    /**
     * An incomplete draft only produces a message; no undo step is published.
     */
    public static void finish(EntityPlayer player) {
        Operation operation = pending.get(player); if (operation == null) return;
        if (!operation.complete) {
            pending.remove(player);
            player.func_146105_b(new TextComponentString("Duplifier applied settings; undo unavailable because the memory limit was exceeded"), true);
            return;
        }
        for (Iterator<Map.Entry<BlockPos, Entry>> it = operation.entries.entrySet().iterator(); it.hasNext();) {
            Map.Entry<BlockPos, Entry> candidate = it.next(); candidate.getValue().after = capture(operation.world, candidate.getKey());
            // Blocks whose settings did not change, or can no longer be captured, are removed
            // along with their reserved before cost.
            if (candidate.getValue().after == null || candidate.getValue().before.equals(candidate.getValue().after)) { operation.bytes -= 160L + bytes(candidate.getValue().before); it.remove(); }
            else if (!reserve(player, operation, bytes(candidate.getValue().after), PLAYER_BYTES, TOTAL_BYTES)) { finish(player); return; }
        }
        pending.remove(player);
        // An edit that changed nothing publishes no step. The existing history stays unless
        // reserve dropped it while budgeting.
        if (!operation.entries.isEmpty()) history.put(player, operation);
    }
    /**
     * Works in two passes. The first checks every entry and returns false before changing anything
     * if any block is unloaded, not editable by the player, a different block, or no longer
     * matches its after state. The second restores the before settings, removing each entry as it
     * succeeds. If an apply fails partway, only the unrestored entries stay in history for a later
     * undo.
     */
    public static boolean undo(EntityPlayer player) {
        // Undo is refused when the player has changed world since the edit, or is a spectator.
        Operation operation = history.get(player); if (operation == null || operation.world != player.field_70170_p || player.func_175149_v()) return false;
        for (Map.Entry<BlockPos, Entry> candidate : operation.entries.entrySet()) {
            BlockPos pos = candidate.getKey(); Entry entry = candidate.getValue();
            if (!operation.world.func_175667_e(pos) || !operation.world.func_175660_a(player, pos) || !player.func_175151_a(pos, EnumFacing.UP, player.func_184614_ca())
                || operation.world.func_180495_p(pos).func_177230_c() != entry.block || !entry.after.equals(capture(operation.world, pos))) return false;
        }
        for (Iterator<Map.Entry<BlockPos, Entry>> it = operation.entries.entrySet().iterator(); it.hasNext();) {
            Map.Entry<BlockPos, Entry> candidate = it.next();
            if (!ProgrammableSettings.apply(operation.world, candidate.getKey(), candidate.getValue().before, player)) return false;
            it.remove();
        }
        history.remove(player); return true;
    }
}

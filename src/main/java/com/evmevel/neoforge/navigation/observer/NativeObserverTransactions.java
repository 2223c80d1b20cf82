/*
 * Turns a player's request to form or unform an observer into a cell transaction, queues it per
 * level under byte budgets, and submits the queue on each level's post-tick. request captures
 * before and after snapshots of every footprint cell and validates them by calling
 * FAMILY.readRecipe itself before queuing a Pending job. The FAMILY callbacks later re-check the
 * recipe, authorize the player against the live world, stage and publish each cell, and on release
 * clear the core's pending flag and refresh clients. Breaking a cell of a formed observer is
 * cancelled and turned into an unform request. QUEUED, QUEUED_BYTES and queuedBytes are shared
 * state and must be charged and refunded together.
 */
package com.evmevel.neoforge.navigation.observer;

import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.ObserverScale;
import com.evmevel.neoforge.gear.NativeObserverCapture;
import com.evmevel.neoforge.transfer.NativeCellTransactions;
import com.evmevel.neoforge.transfer.NativeConstructorFrame;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.neoforge.vehicle.NativeVehicleTransfer;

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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Queues and validates observer form/unform cell transactions. */
@EventBusSubscriber(modid = "evmevel")
public final class NativeObserverTransactions {
    /**
     * Passed to every snapshot and raw cell built here; tileBytes() caps each saved block entity.
     * The last two values are 8 MiB and 16 MiB.
     */
    private static final NativeTransferSnapshot.Limits LIMITS =
            new NativeTransferSnapshot.Limits(4096, 65536, 8 << 20, 16 << 20);
    /**
     * Decoded recipe returned by readRecipe; authorize and released rebuild the footprint from its
     * design, width, facing, corner and inverted fields.
     */
    private record Recipe(String design, boolean form, int facing, int x, int z,
                          boolean inverted, int width, BlockPos target) {}
    /**
     * One queued job; weight is the byte estimate charged to both budgets when queued and refunded
     * by removePending.
     */
    private record Pending(ServerPlayer actor, NativeObserverEntity owner,
                           NativeCellTransactions.Request request, long weight) {}
    /**
     * Outer map is keyed by level identity; the inner LinkedHashMap is keyed by core position, so
     * tick submits jobs in the order they were queued.
     */
    private static final Map<ServerLevel,Map<BlockPos,Pending>> QUEUED = new IdentityHashMap<>();
    private static final Map<ServerLevel,Long> QUEUED_BYTES = new IdentityHashMap<>();
    /**
     * Sum over all levels, kept equal to the total of QUEUED_BYTES.
     */
    private static long queuedBytes;

    public static void register() { NativeCellTransactions.register(FAMILY); }
    /**
     * Lists every cell of the design's width by height by depth box, y outermost, then x, then z.
     * CoreLayout maps local (x,z) to offsets from root, and inverted stacks the layers downward. A
     * 3x2x3 design yields 18 positions, the second layer at root.y+1, or root.y-1 when inverted.
     */
    private static List<BlockPos> footprint(BlockPos root, NativeObserverDesigns.Design d, CoreLayout l, boolean inverted) {
        ArrayList<BlockPos> out = new ArrayList<>();
        for (int y=0;y<d.height();y++) for (int x=0;x<d.width();x++) for (int z=0;z<d.depth();z++)
            out.add(root.offset(l.x(x,z), inverted?-y:y, l.z(x,z)));
        return out;
    }
    /**
     * Refuses unless the whole observer is loaded, so a partly loaded structure is never
     * snapshotted.
     */
    private static NativeRawCell capture(ServerLevel w, BlockPos p) {
        if (!NativeObserverFormation.loaded(w,p)) throw new IllegalArgumentException("Load the complete observer");
        var t=w.getBlockEntity(p);
        return new NativeRawCell(p,w.getBlockState(p),
                t==null?null:t.saveWithFullMetadata(w.registryAccess()),LIMITS.tileBytes());
    }

    public static boolean request(NativeObserverEntity owner, ServerPlayer actor, boolean form) {
        // Forming always targets the core itself; unforming targets the cell nearest the actor.
        return request(owner, actor, form, form ? owner.getBlockPos() : NativeObserverAccess.nearest(actor, owner));
    }

    public static boolean request(NativeObserverEntity owner, ServerPlayer actor, boolean form, BlockPos target) {
        // Returns false for quiet refusals (no access, unavailable, already in the requested
        // state); validation failures throw IllegalArgumentException instead.
        if (!NativeObserverAccess.canUse(actor, owner, target) || !owner.available() || owner.formed()==form) return false;
        var world=actor.serverLevel();
        // Forming discovers the layout from the world; unforming rebuilds it from what the core
        // saved.
        var found = form ? NativeObserverFormation.discover(owner)
                : new NativeObserverFormation.Layout(owner.facing(),owner.layout().cornerX,
                owner.layout().cornerZ,owner.inverted(),owner.design().width());
        var d=NativeObserverDesigns.scaled(owner.design().id(),found.width());
        var l=new CoreLayout(d.width(),d.height(),d.depth(),found.facing().get3DDataValue(),found.x(),found.z());
        var before=new ArrayList<NativeRawCell>(); var after=new ArrayList<NativeRawCell>();
        var cells=footprint(owner.getBlockPos(),d,l,found.inverted());
        // Same loop order as footprint, so before, after and cells line up index by index.
        for (int y=0;y<d.height();y++) for (int x=0;x<d.width();x++) for (int z=0;z<d.depth();z++) {
            var p=owner.getBlockPos().offset(l.x(x,z),found.inverted()?-y:y,l.z(x,z));
            var raw=capture(world,p); before.add(raw);
            // The core's after state is built on a detached entity loaded from the captured data,
            // given the new facing, formed flag and corner, then saved; the world is not touched
            // here.
            if (p.equals(owner.getBlockPos())) {
                var state=raw.state.setValue(NativeObserverCoreBlock.FACING,found.facing()).setValue(NativeObserverCoreBlock.FORMED,form);
                var tile=new NativeObserverEntity(p,state); tile.setLevel(world); tile.loadWithComponents(raw.tile(),world.registryAccess());
                tile.corner(found.x(),found.z(),found.inverted(),found.width());
                after.add(new NativeRawCell(p,state,tile.saveWithFullMetadata(world.registryAccess()),LIMITS.tileBytes()));
            } else if (form) {
                var state=NativeObserverBindings.PART.defaultBlockState();
                var part=new NativeObserverPartEntity(p,state); part.setLevel(world); part.owner(owner.getBlockPos());
                var saved=part.saveWithFullMetadata(world.registryAccess());
                if (l.frame(x,y,z)) NativeConstructorFrame.store(saved,raw);
                after.add(new NativeRawCell(p,state,saved,LIMITS.tileBytes()));
            } else after.add(NativeConstructorFrame.restore(raw,l.frame(x,y,z),world.registryAccess()));
        }
        // Target is written only when it differs from the root and ObserverWidth only for a
        // non-base width; readRecipe accepts exactly this key set.
        var recipe=new CompoundTag();
        recipe.putString("Design",d.id()); recipe.putBoolean("Form",form); recipe.putInt("Facing",found.facing().get3DDataValue());
        recipe.putInt("X",found.x()); recipe.putInt("Z",found.z()); recipe.putBoolean("Inverted",found.inverted());
        if (!target.equals(owner.getBlockPos())) recipe.putLong("Target",target.asLong());
        if (found.width()!=ObserverScale.baseWidth(d.id())) recipe.putInt("ObserverWidth",found.width());
        var request=new NativeCellTransactions.Request(owner.getBlockPos(),owner.key(),
                new NativeTransferSnapshot(before,LIMITS),new NativeTransferSnapshot(after,LIMITS),cells,recipe);
        // Runs the same validation the transaction will later run, with a one-off header, so a bad
        // request throws before anything is queued.
        FAMILY.readRecipe(world.registryAccess(),new NativeCellTransactions.Header(
                UUID.randomUUID(),FAMILY.id(),owner.getBlockPos(),owner.key(),actor.getUUID(),actor.isCreative()),
                request.before(),request.after(),Set.copyOf(cells),recipe);
        // Example: 18 cells with snapshots of 10000 and 12000 retained bytes weigh 4096 + 22000 +
        // 18*96 = 27824.
        long weight=4096L+request.before().retainedBytes+request.after().retainedBytes+96L*cells.size();
        long inWorld=QUEUED_BYTES.getOrDefault(world,0L);
        // Budgets are 64 MiB per level and 128 MiB across all levels.
        if (inWorld+weight>67108864L || queuedBytes+weight>134217728L)
            throw new IllegalArgumentException("Wait for the pending observer construction jobs");
        // The core stays pending until released runs or a failed submit in tick clears it.
        owner.pending(true); QUEUED.computeIfAbsent(world,k->new LinkedHashMap<>()).put(
                owner.getBlockPos(),new Pending(actor,owner,request,weight));
        QUEUED_BYTES.put(world,inWorld+weight); queuedBytes+=weight; return true;
    }

    /**
     * Works on a copy of the aliased tile data and drops the position keys, a false keepPacked and
     * an empty NeoForgeData, so tags differing only in these compare equal.
     */
    private static CompoundTag normalized(CompoundTag raw) {
        var out=NativeObserverAliases.tile(raw).copy();
        for (String k:List.of("x","y","z")) out.remove(k);
        // NBT type ids used here and below: 1 byte, 3 int, 4 long, 8 string, 10 compound.
        if (out.contains("keepPacked",1) && !out.getBoolean("keepPacked")) out.remove("keepPacked");
        if (out.contains("NeoForgeData",10) && out.getCompound("NeoForgeData").isEmpty()) out.remove("NeoForgeData");
        return out;
    }

    /** @param offset root minus frame @throws IllegalArgumentException stale or forged reservation */
    public static void requirePart(CompoundTag data, BlockPos offset, UUID owner) {
        // A valid part carries ConstructorOwner equal to the offset from this cell to the root,
        // ObserverOwner equal to the core key, and no keys beyond id, ConstructorOwner,
        // ObserverOwner and ConstructorFrame.
        var raw=normalized(data);
        if (!raw.contains("ConstructorOwner",4)
                || !BlockPos.of(raw.getLong("ConstructorOwner")).equals(offset)
                || !raw.hasUUID("ObserverOwner") || !raw.getUUID("ObserverOwner").equals(owner)
                || raw.getAllKeys().stream().anyMatch(k->!Set.of("id","ConstructorOwner",
                "ObserverOwner","ConstructorFrame").contains(k)))
            throw new IllegalArgumentException("Observer reservation owner");
    }

    /**
     * Callbacks through which NativeCellTransactions validates, authorizes, stages, publishes and
     * releases observer jobs.
     */
    private static final NativeCellTransactions.Family<Recipe> FAMILY = new NativeCellTransactions.Family<>() {
        public ResourceLocation id() { return ResourceLocation.parse("evmevel:observer_formation"); }
        public NativeTransferSnapshot.Limits limits() { return LIMITS; }
        public Recipe readRecipe(HolderLookup.Provider regs, NativeCellTransactions.Header h,
                NativeTransferSnapshot before, NativeTransferSnapshot after, Set<BlockPos> held, CompoundTag tag) {
            // The tag must hold exactly the six required keys plus whichever optional keys are
            // present.
            var keys=new HashSet<>(Set.of("Design","Form","Facing","X","Z","Inverted"));
            if (tag.contains("ObserverWidth")) keys.add("ObserverWidth");
            if (tag.contains("Target")) keys.add("Target");
            if (!tag.getAllKeys().equals(keys) || !tag.contains("Design",8) || !tag.contains("Facing",3)
                    || !tag.contains("X",3) || !tag.contains("Z",3))
                throw new IllegalArgumentException("Observer recipe schema");
            // Form and Inverted must be bytes equal to 0 or 1.
            for (String k:List.of("Form","Inverted")) if (!tag.contains(k,1) || tag.getByte(k)<0 || tag.getByte(k)>1)
                throw new IllegalArgumentException("Observer flag schema");
            if (tag.contains("ObserverWidth") && !tag.contains("ObserverWidth",3))
                throw new IllegalArgumentException("Observer width type");
            // When ObserverWidth is absent getInt yields 0, which is what scaled then receives.
            var d=NativeObserverDesigns.scaled(tag.getString("Design"),tag.getInt("ObserverWidth"));
            int f=tag.getInt("Facing"),x=tag.getInt("X"),z=tag.getInt("Z");
            boolean form=tag.getBoolean("Form"),inverted=tag.getBoolean("Inverted");
            var l=new CoreLayout(d.width(),d.height(),d.depth(),f,x,z);
            if (!l.canonicalCorner()) throw new IllegalArgumentException("Observer corner");
            var expected=Set.copyOf(NativeObserverTransactions.footprint(h.root(),d,l,inverted));
            if (tag.contains("Target") && !tag.contains("Target",4))
                throw new IllegalArgumentException("Observer target type");
            var target=tag.contains("Target") ? BlockPos.of(tag.getLong("Target")) : h.root();
            // The target must lie in the footprint, and forming must target the root.
            if (!expected.contains(target) || (form && !target.equals(h.root())))
                throw new IllegalArgumentException("Observer operation target");
            // Held cells and both snapshots must match the footprint exactly; with the key-set
            // check below, equal sizes also rule out duplicate positions, which the maps would
            // collapse.
            if (!expected.equals(held) || before.cells().size()!=expected.size() || after.cells().size()!=expected.size())
                throw new IllegalArgumentException("Observer footprint");
            var old=new HashMap<BlockPos,NativeRawCell>(); var next=new HashMap<BlockPos,NativeRawCell>();
            for (var c:before.cells()) old.put(c.pos,c); for (var c:after.cells()) next.put(c.pos,c);
            if (!old.keySet().equals(expected) || !next.keySet().equals(expected))
                throw new IllegalArgumentException("Observer cell set");
            // Iterates in a different order from request, but cells are looked up by position, so
            // order does not matter.
            for (int lx=0;lx<d.width();lx++) for (int y=0;y<d.height();y++) for (int lz=0;lz<d.depth();lz++) {
                var p=h.root().offset(l.x(lx,lz),inverted?-y:y,l.z(lx,lz));
                var from=old.get(p); var to=next.get(p);
                if (p.equals(h.root())) {
                    // The root must be this design's core block, currently in the opposite formed
                    // state, with a saved ObserverKey equal to the header owner.
                    if (!(from.state.getBlock() instanceof NativeObserverCoreBlock core) || !core.design.id().equals(d.id())
                            || from.state.getValue(NativeObserverCoreBlock.FORMED)==form || !from.hasTile())
                        throw new IllegalArgumentException("Observer core morph");
                    var raw=from.tile();
                    if (!raw.hasUUID("ObserverKey") || !raw.getUUID("ObserverKey").equals(h.owner()))
                        throw new IllegalArgumentException("Observer identity");
                    // When unforming, the saved facing, corner, inverted flag and width must still
                    // match the recipe.
                    if (!form && (from.state.getValue(NativeObserverCoreBlock.FACING).get3DDataValue()!=f
                            || raw.getInt("ConstructorCoreX")!=x || raw.getInt("ConstructorCoreZ")!=z
                            || raw.getBoolean("ObserverInverted")!=inverted || ObserverScale.width(d.id(),
                            raw.getInt("ObserverWidth"))!=d.width()))
                        throw new IllegalArgumentException("Observer saved layout changed");
                    // Reference comparison works because block states are shared instances; the
                    // after state must be the before state with only facing and formed changed.
                    if (to.state!=from.state.setValue(NativeObserverCoreBlock.FACING,Direction.from3DDataValue(f))
                            .setValue(NativeObserverCoreBlock.FORMED,form) || !to.hasTile())
                        throw new IllegalArgumentException("Observer core state");
                    // Applies the corner, inverted and width fields to the before data; the after
                    // tile must then equal it under normalized comparison. A base-width design,
                    // for example, must have no ObserverWidth.
                    raw.putInt("ConstructorCoreX",x); raw.putInt("ConstructorCoreZ",z);
                    raw.putBoolean("ObserverInverted",inverted);
                    if (d.width()!=ObserverScale.baseWidth(d.id())) raw.putInt("ObserverWidth",d.width());
                    else raw.remove("ObserverWidth");
                    if (!same(raw,to.tile())) throw new IllegalArgumentException("Observer core data changed");
                } else {
                    // The part is the after cell when forming and the before cell when unforming;
                    // the other side is the ordinary cell requireMorph checks against it.
                    var reservation=form?to:from;
                    if (reservation.state.getBlock()!=NativeObserverBindings.PART || !reservation.hasTile())
                        throw new IllegalArgumentException("Observer frame morph");
                    requirePart(reservation.tile(),h.root().subtract(p),h.owner());
                    NativeConstructorFrame.requireMorph(form?from:to,reservation,l.frame(lx,y,lz),false,regs);
                }
            }
            return new Recipe(d.id(),form,f,x,z,inverted,d.width(),target);
        }
        public void authorize(ServerLevel world, NativeCellTransactions.Header h, ServerPlayer actor, Recipe r) {
            // Re-checks the live world: the root must still be this core, not inert, and the actor
            // must pass the journal check for the recipe's target.
            if (!(world.getBlockEntity(h.root()) instanceof NativeObserverEntity root) || root.inert()
                    || !root.key().equals(h.owner()) || !NativeObserverAccess.journal(actor,root,r.target,h))
                throw new IllegalArgumentException("Observer owner/player changed");
            var d=NativeObserverDesigns.scaled(r.design,r.width);
            var l=new CoreLayout(d.width(),d.height(),d.depth(),r.facing,r.x,r.z);
            // Each footprint cell must be loaded, unlocked for this header and usable by the actor
            // with the main-hand item.
            for (var p:NativeObserverTransactions.footprint(h.root(),d,l,r.inverted)) {
                if (!NativeObserverFormation.loaded(world,p) || !NativeObserverAccess.unlocked(world,h,p)
                        || !world.mayInteract(actor,p) || !actor.mayUseItemAt(p,Direction.UP,actor.getMainHandItem()))
                    throw new IllegalArgumentException("Observer cell permission");
            }
        }
        public BlockEntity stage(ServerLevel w, NativeCellTransactions.Header h, NativeRawCell c, Recipe r) {
            // Accepts only observer, part or frame-supported block entities, comparing data with
            // same.
            return c.stage(w,t->t instanceof NativeObserverEntity || t instanceof NativeObserverPartEntity
                    || NativeConstructorFrame.supports(t),this::same);
        }
        public boolean same(CompoundTag a, CompoundTag b) { return normalized(a).equals(normalized(b)); }
        public void publish(ServerLevel w, NativeCellTransactions.Header h, NativeRawCell before,
                NativeRawCell after, BlockEntity staged, NativeTransferHolds.Lease lease, Recipe r) {
            // The block is set only when the state differs, under a lease allowance for this one
            // position; a refused set throws.
            if (w.getBlockState(after.pos)!=after.state) try (var scope=lease.allowOnce(after.pos)) {
                if (!NativeObserverProtection.set(w,after.pos,after.state,16))
                    throw new IllegalStateException("Observer publication refused");
            }
            // The staged entity replaces whatever is there; cells with no tile end with none.
            if (after.hasTile()) { w.removeBlockEntity(after.pos); w.setBlockEntity(staged); staged.setChanged(); }
            else w.removeBlockEntity(after.pos);
            w.getChunkAt(after.pos).setUnsaved(true);
        }
        public void released(ServerLevel world, NativeCellTransactions.Header h, boolean rollback,
                String error, Recipe r) {
            // Runs after success and rollback alike: clears pending and re-registers the core as a
            // navigation source.
            if (world.getBlockEntity(h.root()) instanceof NativeObserverEntity root) {
                root.pending(false); root.changed(); NativeNavigationSources.add(root);
            }
            var d=NativeObserverDesigns.scaled(r.design,r.width);
            var l=new CoreLayout(d.width(),d.height(),d.depth(),r.facing,r.x,r.z);
            // Unloaded cells are skipped; loaded ones get capabilities invalidated and a client
            // update.
            for (var p:NativeObserverTransactions.footprint(h.root(),d,l,r.inverted)) {
                if (!NativeObserverFormation.loaded(world,p)) continue;
                world.invalidateCapabilities(p); var s=world.getBlockState(p); world.sendBlockUpdated(p,s,s,Block.UPDATE_CLIENTS);
            }
        }
    };

    /**
     * Lowest priority lets other handlers cancel first; cancelled events and capture or transfer
     * probes are ignored.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void breaking(BlockEvent.BreakEvent e) {
        if (NativeObserverCapture.isProbe(e) || NativeVehicleTransfer.isObserverBreakProbe(e)
                || e.isCanceled() || !(e.getLevel() instanceof ServerLevel w)
                || !(e.getPlayer() instanceof ServerPlayer actor)) return;
        var owner=NativeObserverBindings.ownerAt(w,e.getPos());
        // Only formed observers, or unformed ones that own a recovery, intercept breaking.
        if (owner==null || (!owner.formed() && !owner.ownsRecovery())) return;
        // The break is cancelled even when the request is blocked, refused or fails; failures are
        // shown to the player.
        e.setCanceled(true);
        if (owner.transactionBlocked()) return;
        try { request(owner,actor,false,e.getPos()); }
        catch (IllegalArgumentException bad) { actor.displayClientMessage(Component.literal(bad.getMessage()),true); }
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post e) {
        if (!(e.getLevel() instanceof ServerLevel w)) return; var pending=QUEUED.get(w); if (pending==null) return;
        // Iterates a copy because removePending edits the map. A non-null submit result drops the
        // job; null leaves it for the next tick; an exception drops it, clears pending and reports
        // the message.
        for (var q:List.copyOf(pending.values())) {
            try {
                if (NativeCellTransactions.submit(w,FAMILY,q.actor,q.request)!=null) removePending(w,q);
            } catch (RuntimeException bad) {
                removePending(w,q); q.owner.pending(false);
                q.actor.displayClientMessage(Component.literal(
                        bad.getMessage()==null?"Observer operation refused":bad.getMessage()),true);
            }
        }
        // Drops the level's entry once every job has left.
        if (pending.isEmpty()) QUEUED.remove(w);
    }

    private static void removePending(ServerLevel w, Pending q) {
        // Removes only if this exact job is still queued, so a job is never refunded twice.
        var map=QUEUED.get(w); if (map==null || !map.remove(q.owner.getBlockPos(),q)) return;
        queuedBytes-=q.weight; long left=QUEUED_BYTES.getOrDefault(w,0L)-q.weight;
        if (left==0) QUEUED_BYTES.remove(w); else QUEUED_BYTES.put(w,left);
    }

    @SubscribeEvent public static void unload(LevelEvent.Unload e) {
        // Discards the level's queued jobs and refunds their bytes from the global total.
        if (e.getLevel() instanceof ServerLevel w) {
            QUEUED.remove(w); queuedBytes-=QUEUED_BYTES.getOrDefault(w,0L); QUEUED_BYTES.remove(w);
        }
    }

    private NativeObserverTransactions() {}
}

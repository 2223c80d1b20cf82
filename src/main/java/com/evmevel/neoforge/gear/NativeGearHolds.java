/*
 * Tracks per-world holds, each a set of block positions plus the containers found on them, frozen
 * under an operation UUID, and answers whether a position, container, break, replacement or
 * explosion must be refused while a hold exists. freeze installs or replaces a hold and closes any
 * player menu that shows a held container, while release and world unload drop holds. A write
 * inside a held footprint passes only when the thread is inside mutate for the owning id and
 * inside a writeOnce scope for that exact position. The hold list is an immutable snapshot swapped
 * whole, while the mutation id and write admission are per-thread.
 */
package com.evmevel.neoforge.gear;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "evmevel")
public final class NativeGearHolds {
    /**
     * The world is held weakly, so a hold does not keep an unloaded level reachable; holds whose
     * world was collected are skipped by readers and pruned on the next freeze, release or unload.
     */
    private record Hold(WeakReference<ServerLevel> world, UUID id, Set<BlockPos> cells,
                        List<WeakReference<Container>> containers) {}
    /**
     * Replaced wholesale with an immutable list, so readers iterate a consistent snapshot without
     * locking.
     */
    private static volatile List<Hold> holds = List.of();
    private static final ThreadLocal<UUID> MUTATION = new ThreadLocal<>();
    private static final ThreadLocal<WriteAdmission> WRITE = new ThreadLocal<>();
    private static final class WriteAdmission {
        /**
         * consumed is set the first time blockedForBreak lets this write through, so a second
         * change at the same position in the same scope is blocked again.
         */
        final ServerLevel world; final UUID operation; final BlockPos pos; final WriteAdmission previous; boolean consumed;
        WriteAdmission(ServerLevel w, UUID o, BlockPos p, WriteAdmission previous) { world=w; operation=o; pos=p.immutable(); this.previous=previous; }
    }
    /**
     * The thread must be inside mutate for an id whose hold in this world contains pos; with no
     * mutation id, equals(null) is false and the call throws. Because any existing admission
     * throws, previous is always null here.
     */
    static WriteScope writeOnce(ServerLevel world, BlockPos pos) {
        if (!world.getServer().isSameThread()) throw new IllegalStateException("Arm write requires server thread");
        UUID operation = MUTATION.get();
        boolean owns = false;
        for (Hold h : holds) if (h.world.get()==world && h.id.equals(operation) && h.cells.contains(pos)) {owns=true;break;}
        if (!owns) throw new IllegalStateException("Arm write outside its exact held footprint");
        WriteAdmission previous = WRITE.get();
        if (previous != null) throw new IllegalStateException("Nested arm publication admission");
        WriteAdmission admission = new WriteAdmission(world, operation, pos, previous);
        WRITE.set(admission); return new WriteScope(admission);
    }
    static final class WriteScope implements AutoCloseable {
        private final WriteAdmission admission; private boolean closed;
        WriteScope(WriteAdmission admission) { this.admission = admission; }
        @Override public void close() {
            if (closed) return;
            // A second close is a no-op, but closing while a different admission is current
            // throws.
            if (WRITE.get() != admission) throw new IllegalStateException("Arm write scopes closed out of order");
            if (admission.previous == null) WRITE.remove(); else WRITE.set(admission.previous);
            closed = true;
        }
    }
    public static boolean publicationAdmitted(Level world, BlockPos pos) {
        return exactWrite(world, pos);
    }
    /**
     * True only inside a writeOnce scope for this world and position, and only while the thread's
     * mutation id still equals the scope's operation.
     */
    private static boolean exactWrite(Level world, BlockPos pos) {
        WriteAdmission admission = WRITE.get();
        return admission != null && admission.world == world && admission.pos.equals(pos)
                && admission.operation.equals(MUTATION.get());
    }

    static void freeze(ServerLevel world, UUID id, Collection<BlockPos> cells) {
        // Footprints above the fixed size limit, or calls off the server thread, are refused.
        if (!world.getServer().isSameThread() || cells.size() > 8769) throw new IllegalStateException("Arm hold admission");
        List<Hold> next = new ArrayList<>();
        List<WeakReference<Container>> containers = new ArrayList<>();
        for (Hold h : holds) if (h.world.get() != null) {
            // Containers captured by an earlier hold with the same id carry over, so re-freezing
            // widens rather than forgets them.
            if (h.id.equals(id)) containers.addAll(h.containers); else next.add(h);
        }
        for (BlockPos pos : cells) if (NativeGearFormation.loaded(world, pos) && world.getBlockEntity(pos) instanceof Container container) {
            // Containers are deduplicated by identity before being added.
            boolean seen = false; for (var ref : containers) seen |= ref.get()==container; if (!seen) containers.add(new WeakReference<>(container));
        }
        next.add(new Hold(new WeakReference<>(world), id, Set.copyOf(cells), List.copyOf(containers)));
        holds = List.copyOf(next);
        // Any player whose open menu has a slot backed by a now-blocked container has that menu
        // closed; the break stops after the first match.
        for (var actor : world.players()) {
            for (var slot : actor.containerMenu.slots) if (blocked(slot.container)) {actor.closeContainer(); break;}
        }
    }
    static void release(UUID id) {holds = holds.stream().filter(h -> h.world.get()!=null && !h.id.equals(id)).toList();}
    public static boolean active(Level level) {
        if (!(level instanceof ServerLevel) || holds.isEmpty()) return false;
        for (Hold h : holds) if (h.world.get() == level) return true;
        return false;
    }
    public static boolean reserved(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel)) return false;
        for (Hold h : holds) if (h.world.get()==level && h.cells.contains(pos)) return true;
        return false;
    }
    public static boolean blocked(Level level, BlockPos pos) {return blockedForBreak(level,pos,null);}
    /**
     * The hold whose id equals admitted is ignored, and a null admitted ignores none. Example: pos
     * lies only in hold A with a writeOnce admission for A, so the first call marks it consumed
     * and returns false, and a second call returns true. A second hold covering pos still blocks.
     */
    public static boolean blockedForBreak(Level level, BlockPos pos, UUID admitted) {
        if (!(level instanceof ServerLevel) || holds.isEmpty()) return false;
        for (Hold h : holds) if (h.world.get()==level && !h.id.equals(admitted) && h.cells.contains(pos)) {
            WriteAdmission write = WRITE.get();
            // an admitted write lets exactly one change through for its own hold
            if (exactWrite(level,pos) && !write.consumed && h.id.equals(write.operation)) {write.consumed = true; continue;}
            return true;
        }
        return false;
    }
    public static boolean blocked(Container container) {
        if (holds.isEmpty()) return false;
        // A block entity at a reserved position is blocked even when it was not captured as a
        // container.
        if (container instanceof net.minecraft.world.level.block.entity.BlockEntity tile
                && reserved(tile.getLevel(), tile.getBlockPos())) return true;
        for (Hold h : holds) if (h.world.get()!=null) for (var r : h.containers) {
            Container c=r.get();
            // A compound container, such as a double chest, is blocked when either half was
            // captured.
            if (c!=null && (c==container || container instanceof net.minecraft.world.CompoundContainer cc && cc.contains(c))) return true;
        }
        return false;
    }
    static boolean mutating(UUID id) {return id.equals(MUTATION.get());}
    /**
     * Re-entry with the same id is allowed and a different id throws; Scope.close restores
     * whatever id was there before.
     */
    static Scope mutate(UUID id) {
        UUID previous=MUTATION.get();
        if (previous!=null && !previous.equals(id)) throw new IllegalStateException("Nested foreign arm mutation");
        MUTATION.set(id); return new Scope(previous);
    }
    static final class Scope implements AutoCloseable {private final UUID previous; Scope(UUID previous){this.previous=previous;} @Override public void close(){ if(previous==null) MUTATION.remove(); else MUTATION.set(previous);}}
    public static boolean retainedOwner(Level level, BlockPos pos) {
        // The exact admitted write and an admitted vehicle publication are exempt, and nothing is
        // retained while bindings are disabled.
        if (!(level instanceof ServerLevel) || exactWrite(level,pos)
                || vehiclePublication(level,pos)
                || !NativeGearBindings.enabled()) return false;
        NativeGearEntity tile = NativeGearFormation.at(level,pos);
        if (tile==null) return false;
        NativeGearEntity root = tile.controllerEntity();
        // Retained when the gear entity itself owns captured content or its controller still has
        // stored sections.
        return tile.ownsCaptured() || (root!=null && root.hasStoredSections());
    }
    private static boolean vehiclePublication(Level level, BlockPos pos) {
        return level instanceof ServerLevel world && com.evmevel.neoforge.transfer.NativeTransferHolds.publicationAdmitted(level, pos)
                && com.evmevel.neoforge.vehicle.NativeVehicleTransfer.holdsTerrain(world, pos);
    }
    public static boolean replacementBlocked(Level level, BlockPos pos, net.minecraft.world.level.block.state.BlockState next) {
        // Swapping to a state of the same block passes, so only changes of block type are checked
        // against the seated section.
        return retainedOwner(level,pos) && level.getBlockState(pos).getBlock()!=next.getBlock()
                && !NativeGearSeatedSection.allowReplacement(level, pos, next);
    }
    @SubscribeEvent
    public static void breaking(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event) {
        // Gear break probes from the vehicle transfer are let through, and any other break of a
        // retained position is cancelled with an action bar message.
        if (event.getLevel() instanceof Level level && retainedOwner(level,event.getPos())
                && !com.evmevel.neoforge.vehicle.NativeVehicleTransfer.isGearBreakProbe(event)) {
            event.setCanceled(true);
            event.getPlayer().displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Return the attachment to a native endpoint before removing this arm."), true);
        }
    }
    @SubscribeEvent
    public static void explosion(net.neoforged.neoforge.event.level.ExplosionEvent.Detonate event) {
        if (!NativeGearBindings.enabled()) return;
        // Retained positions are removed from the affected list, so the explosion leaves them in
        // place.
        event.getAffectedBlocks().removeIf(pos -> retainedOwner(event.getLevel(),pos));
    }
    @SubscribeEvent
    public static void unload(net.neoforged.neoforge.event.level.LevelEvent.Unload event) {
        // Drops holds for the unloading level, along with any whose world was already collected.
        holds = holds.stream().filter(h -> h.world.get()!=null && h.world.get()!=event.getLevel()).toList();
    }
    private NativeGearHolds() {}
}

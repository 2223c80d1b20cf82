/*
 * Drives a forced-failure check of a scoped coupler split and verifies the rollback that follows.
 * After arm() runs, a fault hook on VehicleCouplingTransfer handles two phases. At the "journal"
 * phase it captures the Before record, the parent and child UUIDs and the two staged scope
 * generations from the single pending hold. At the "rollback" phase it asserts that the parent
 * regained its original scope, structure and pose. A Forge listener cancels the detached child's
 * world join, and the rollback check requires that cancellation to have happened first. All state
 * is static, and tick() must return true before report() can pass.
 */
package com.evmevel.vehicle;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Repro-only private admission for a rejected second scoped split output. */
public final class VehicleScopedSplitRecoveryChecks {
    /**
     * Read once when the class loads; only the exact value "1" turns the checks on.
     */
    private static final boolean ACTIVE = "1".equals(System.getenv("VANDOR_LABS_COUPLER_SCOPED_SPLIT_CAUGHT"));
    private static final VehicleScopedSplitRecoveryChecks OBSERVER = new VehicleScopedSplitRecoveryChecks();
    private static WorldServer world;
    private static UUID parent;
    private static UUID child;
    private static UUID firstScope;
    private static UUID secondScope;
    private static NBTTagCompound before;
    private static NBTTagCompound restored;
    private static boolean armed;
    private static boolean cancelled;
    private static boolean rolledBack;
    private static boolean complete;
    private static int checks;
    private static long journalTick;
    private static long rollbackTick;

    public static boolean active() { return ACTIVE; }

    /** Verifies that the owner's live scope equals the scope stored in the Before record. */
    public static UUID originalScope(NBTTagCompound beforeRecord, EntityGroundVehicle owner) {
        UUID scope = EntityGroundVehicle.readCouplerGeneration(beforeRecord);
        // When the system property is unset or false this check always passes; when it is true,
        // the Before record must carry a non-null scope.
        need(!Boolean.getBoolean("evmevel.scopedSplitKnownBefore") || scope != null,
                "private binding must establish a genuine known Before scope");
        // Objects.equals treats two nulls as equal, so a null Before scope is accepted only if the
        // live owner also has no generation and still reports its scope as ready.
        need(owner != null && Objects.equals(owner.couplerAssociationGeneration(), scope)
                && owner.couplerScopeReady(), "actual owner scope equals immutable Before record");
        return scope;
    }

    private static void need(boolean condition, String message) {
        // Every evaluated assertion is counted, including one that fails, and report() prints the
        // total.
        checks++;
        if (!condition) {
            throw new IllegalStateException("Scoped split recovery: " + message);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // Passing a Class reads a static field through a null receiver; otherwise it reads an
        // instance field of the object's runtime class. getDeclaredField finds only fields
        // declared directly on that class, not inherited ones.
        Class<?> klass = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = klass.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    private static Object hold() throws Exception {
        Object holds = field(VehicleCouplingTransfer.class, "HOLDS");
        // HOLDS is treated as a map keyed by world whose values are per-world maps; exactly one
        // entry must exist, and its value is returned as the journal.
        Map<?, ?> perWorld = (Map<?, ?>) ((Map<?, ?>) holds).get(world);
        need(perWorld != null && perWorld.size() == 1, "one actual journal at callback");
        return perWorld.values().iterator().next();
    }

    public static void arm(WorldServer owner, UUID staged) {
        // armed is never reset, so this can succeed only once per JVM, and only with ACTIVE set
        // and the reprolab property present.
        need(ACTIVE && !armed && System.getProperty("evmevel.reprolab") != null,
                "single repro-only admission");
        world = owner;
        // Provisional value; the journal phase replaces it with the UUID stored in the Before
        // record.
        parent = staged;
        armed = true;
        MinecraftForge.EVENT_BUS.register(OBSERVER);
        // Replaces any existing fault hook; tick() sets it back to null once recovery is verified.
        VehicleCouplingTransfer.fault = p -> {
            try {
                if (p.equals("journal")) {
                    NBTTagCompound record = (NBTTagCompound) field(hold(), "record");
                    before = record.func_74775_l("Before").func_74737_b();
                    parent = before.func_186857_a("UUID");
                    child = record.func_74775_l("Detached").func_186857_a("UUID");
                    // The first scope comes from the After record and the second from the Detached
                    // record; joined() and the rollback checks later compare against both.
                    firstScope = EntityGroundVehicle.readCouplerGeneration(record.func_74775_l("After"));
                    secondScope = EntityGroundVehicle.readCouplerGeneration(record.func_74775_l("Detached"));
                    originalScope(before, (EntityGroundVehicle) world.func_175733_a(parent));
                    need(firstScope != null && secondScope != null && !firstScope.equals(secondScope),
                            "two independently staged output generations");
                    EntityGroundVehicle owner2 = (EntityGroundVehicle) world.func_175733_a(parent);
                    // The live structure's serialized form must equal the Craft tag saved in
                    // Before, so the journal reflects the source exactly as it stood.
                    need(owner2 != null && owner2.structure.write().equals(before.func_74775_l("Craft")),
                            "journal BEFORE is exact live frozen source");
                    journalTick = world.func_82737_E();
                    System.out.println("[evmevel][reprolab] scoped-split-journal tick=" + journalTick
                            + " parent=" + parent + " child=" + child + " staged=" + firstScope + "," + secondScope);
                }
                if (p.equals("rollback")) {
                    EntityGroundVehicle owner2 = (EntityGroundVehicle) world.func_175733_a(parent);
                    // cancelled is set only by joined(), so a rollback that arrives before the
                    // child's join was refused fails here.
                    need(cancelled && owner2 != null, "rollback follows real detached join cancellation");
                    restored = evidence(owner2);
                    need(Objects.equals(owner2.couplerAssociationGeneration(),
                            EntityGroundVehicle.readCouplerGeneration(before)) && owner2.couplerScopeReady(),
                            "rollback reinstalls exact original scope");
                    need(owner2.structure.write().equals(before.func_74775_l("Craft")),
                            "exact original immutable Source restored");
                    // 6 and 5 are the standard NBT type ids for double and float lists. The pose
                    // comparisons below use ==, so any drift in position or rotation fails.
                    NBTTagList position = before.func_150295_c("Pos", 6), rotation = before.func_150295_c("Rotation", 5);
                    need(owner2.field_70165_t == position.func_150309_d(0) && owner2.field_70163_u == position.func_150309_d(1)
                            && owner2.field_70161_v == position.func_150309_d(2)
                            && owner2.field_70177_z == rotation.func_150308_e(0)
                            && owner2.field_70125_A == rotation.func_150308_e(1), "exact original pose restored");
                    rollbackTick = world.func_82737_E();
                    rolledBack = true;
                }
            } catch (Exception error) {
                // Reflection errors, and IllegalStateExceptions thrown by need(), are both
                // rewrapped here before leaving the hook.
                throw new IllegalStateException(error);
            }
        };
    }

    @SubscribeEvent
    public void joined(EntityJoinWorldEvent event) {
        // child stays null until the journal phase runs, so joins that happen earlier are ignored.
        if (event.getWorld() != world || !(event.getEntity() instanceof EntityGroundVehicle)
                || child == null || !child.equals(event.getEntity().func_110124_au())) {
            return;
        }
        EntityGroundVehicle detached = (EntityGroundVehicle) event.getEntity();
        EntityGroundVehicle owner2 = (EntityGroundVehicle) world.func_175733_a(parent);
        // !cancelled limits the interception to the first matching join. The parent must already
        // hold the first scope at that point.
        need(!cancelled && owner2 != null && firstScope.equals(owner2.couplerAssociationGeneration()),
                "first scoped output actually installed before second join");
        need(secondScope.equals(detached.couplerAssociationGeneration()),
                "second actual output carries its independent generation");
        cancelled = true;
        // Cancelling the event keeps the detached output out of the world.
        event.setCanceled(true);
    }

    /**
     * Snapshots identity, structure and pose. The Scope tag is written only when a generation
     * exists.
     */
    public static NBTTagCompound evidence(EntityGroundVehicle owner) {
        NBTTagCompound value = new NBTTagCompound();
        value.func_186854_a("UUID", owner.func_110124_au());
        value.func_74782_a("Craft", owner.structure.write());
        value.func_74780_a("X", owner.field_70165_t);
        value.func_74780_a("Y", owner.field_70163_u);
        value.func_74780_a("Z", owner.field_70161_v);
        value.func_74776_a("Yaw", owner.field_70177_z);
        value.func_74776_a("Pitch", owner.field_70125_A);
        if (owner.couplerAssociationGeneration() != null) {
            value.func_186854_a("Scope", owner.couplerAssociationGeneration());
        }
        return value;
    }

    /** Completes once the rollback happened, no transfer is pending and exactly one usable owner remains. */
    public static boolean tick() {
        if (!rolledBack) {
            return false;
        }
        // Completion must happen within 399 ticks of the rollback. For example, a rollback at tick
        // 1000 makes a call at tick 1400 throw.
        need(world.func_82737_E() - rollbackTick < 400L, "bounded real recovery retirement");
        // Returns false while transfers remain pending, so the caller keeps polling.
        if (VehicleCouplingTransfer.pendingCount(world) != 0) {
            return false;
        }
        int owners = 0;
        // Counts entities not flagged dead whose UUID matches either the parent or the child.
        for (Entity entity : world.field_72996_f) {
            if (entity instanceof EntityGroundVehicle && !entity.field_70128_L
                    && (entity.func_110124_au().equals(parent) || entity.func_110124_au().equals(child))) {
                owners++;
            }
        }
        need(owners == 1 && world.func_175733_a(child) == null,
                "cancelled split leaves exactly one usable owner");
        EntityGroundVehicle usable = (EntityGroundVehicle) world.func_175733_a(parent);
        need(usable != null && !usable.transferInProgress && !usable.ownershipBlocked
                && Objects.equals(usable.couplerAssociationGeneration(), EntityGroundVehicle.readCouplerGeneration(before))
                && usable.couplerScopeReady(), "original exact-scope owner is usable after WAL retirement");
        // Removes the hook and listener so later transfers and joins are no longer intercepted.
        VehicleCouplingTransfer.fault = null;
        MinecraftForge.EVENT_BUS.unregister(OBSERVER);
        complete = true;
        return true;
    }

    public static UUID firstScope() { return firstScope; }
    public static UUID secondScope() { return secondScope; }
    public static long journalTick() { return journalTick; }
    public static long rollbackTick() { return rollbackTick; }

    public static void report() {
        // Passes only after tick() has completed and the rollback phase has recorded evidence.
        need(complete && restored != null, "actual rollback evidence collected");
        System.out.println("[evmevel][reprolab] scoped-split-caught PASS checks=" + checks
                + " beforeScope=" + EntityGroundVehicle.readCouplerGeneration(before)
                + " journalTick=" + journalTick + " rollbackTick=" + rollbackTick
                + " exactSource/pose/oneOwner/secondOutputJoinCancelled");
    }

    private VehicleScopedSplitRecoveryChecks() {}
}

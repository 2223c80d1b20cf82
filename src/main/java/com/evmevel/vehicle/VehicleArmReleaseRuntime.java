/*
 * Runs the server-side release of a captured arm coupler pair for each vehicle, using three
 * identity-keyed static maps: pending requests, running preparation jobs and visual holds.
 * requestNative, request or start records which head to release. start then turns the request into
 * a job by preparing a release plan. tick is called once per server world. It advances each job's
 * plan within a budget, rechecks a READY plan and submits the coupling transfer, and it expires
 * stale requests. It also sends held and then normal gear-motion messages for the controller
 * gears. Every failure goes through cancel, which clears the vehicle's entries, delays the arm
 * release and writes the reason to the coupler status.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.network.MessageGearMotion;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/** Server-side two-stage arm coupler release: a request is prepared and rechecked before the coupling transfer is submitted. */
final class VehicleArmReleaseRuntime {
    /**
     * The head to release and the world tick when the request was made; tick later expires the
     * request and any job built from it after 200 ticks.
     */
    private static final class Request {
        final VehicleArmCouplers.Address head;
        final long tick;
        Request(EntityGroundVehicle v, VehicleArmCouplers.Address h) {
            this.head=h; this.tick=v.field_70170_p.func_82737_E();
        }
    }

    /**
     * A request that has been turned into a prepared release plan, along with the player returned
     * by VehicleCouplings.authorizer, who is later passed to the transfer.
     */
    private static final class Job {
        final Request request;
        final EntityPlayerMP actor;
        final VehicleArmCouplerReleasePlan.Prepared prepared;

        Job(Request r,EntityPlayerMP p,VehicleArmCouplerReleasePlan.Prepared q) {
            request=r;
            actor=p;
            prepared=q;
        }
    }

    /**
     * Per-vehicle gear-motion hold: sent stays Long.MIN_VALUE until the held message goes out, and
     * retiring marks the hold for removal on a later tick.
     */
    private static final class VisualHold {
        final long created;
        long sent=Long.MIN_VALUE;
        boolean retiring;

        VisualHold(EntityGroundVehicle v) {
            created=v.field_70170_p.func_82737_E();
        }
    }

    /**
     * Keyed by identity, so two vehicle objects never share an entry; the maps span all worlds,
     * which is why tick and unload filter on the vehicle's world.
     */
    private static final Map<EntityGroundVehicle,Request> requests=new IdentityHashMap<>();
    private static final Map<EntityGroundVehicle,Job> jobs=new IdentityHashMap<>();
    private static final Map<EntityGroundVehicle,VisualHold> visuals=new IdentityHashMap<>();
    static boolean hasJob(EntityGroundVehicle v) { return jobs.containsKey(v); }
    /**
     * True from the moment a request is recorded until its job is submitted, expired or cancelled.
     */
    static boolean preparing(EntityGroundVehicle v) { return requests.containsKey(v)||jobs.containsKey(v); }

    /**
     * Besides the server, dead, ownership, structure and view checks, the world's entity lookup by
     * this vehicle's id must return this exact instance.
     */
    private static boolean installed(EntityGroundVehicle v) {
        return v!=null&&v.field_70170_p instanceof WorldServer&&!v.field_70128_L&&!v.ownershipBlocked&&v.structure!=null&&v.view!=null&&v.field_70170_p.func_73045_a(v.func_145782_y())==v;
    }

    /**
     * A pair counts as captured when at least one of its heads has no native cell.
     */
    private static boolean captured(VehicleArmCouplerPairs.Pair pair) {
        return pair.first.nativeCell==null||pair.second.nativeCell==null;
    }

    /** Routes a native coupler cell to a release request when it belongs to a captured pair. */
    static boolean requestNative(EntityGroundVehicle v,BlockPos pos) {
        // False means this position was not turned into a release request.
        if (!VehicleArmCouplers.runtime()||!installed(v)||v.transferInProgress) return false;
        try {
            for (VehicleArmCouplerPairs.Pair p:VehicleArmCouplerPairs.discover(VehicleArmCouplers.observe(v)).pairs) {
                if (!captured(p)) continue;
                for (VehicleArmCouplers.Head h:new VehicleArmCouplers.Head[]{p.first,p.second}) {
                    if (pos.equals(h.nativeCell)) { request(v,h.address); return true; }
                }
            }
            return false;
        } catch (IllegalArgumentException|LinkageError failure) {
            TileEntity raw=v.view.tiles.get(pos);
            if (raw instanceof TileCoupler) ((TileCoupler)raw).status("Section retained: "+message(failure));
            return true;
        }
    }

    /**
     * An existing request or job is kept as is, so a repeat call never replaces the head that is
     * already being released.
     */
    static void request(EntityGroundVehicle v,VehicleArmCouplers.Address h) {
        if (!VehicleArmCouplers.runtime()||!installed(v)||v.transferInProgress||VehicleCouplingTransfer.busy(v)) return;
        if (!requests.containsKey(v)&&!jobs.containsKey(v)) {
            // New requests are capped at 128 pending vehicles; the overflow is reported on the
            // coupler and nothing is recorded.
            if (requests.size()>=128) { status(v,h,"Release queue is busy; original sections retained"); return; }
            requests.put(v,new Request(v,h));
        }
        // Creates the visual hold at the current tick if it is missing, and clears retiring so a
        // hold that was about to end stays in place.
        visuals.computeIfAbsent(v,k->new VisualHold(v)).retiring=false;
        VehicleCouplings.wake(v);
    }

    /**
     * Returns true when this vehicle's release is handled here (job running, queued, refused with
     * a status, or failed), and false only when there is nothing to release or the runtime cannot
     * act.
     */
    static boolean start(EntityGroundVehicle v) {
        if (!VehicleArmCouplers.runtime()||!installed(v)||v.transferInProgress||VehicleCouplingTransfer.busy(v)) return false;
        if (jobs.containsKey(v)) return true;
        Request r=requests.get(v);
        if (r==null) {
            try {
                // With no explicit request, the first captured pair with an unrequested head is
                // chosen, preferring its first head.
                for (VehicleArmCouplerPairs.Pair p:VehicleArmCouplerPairs.discover(VehicleArmCouplers.observe(v)).pairs) {
                    if (captured(p)&&(!p.first.requested||!p.second.requested)) {
                        request(v,!p.first.requested?p.first.address:p.second.address);
                        r=requests.get(v); break;
                    }
                }
            } catch (IllegalArgumentException|LinkageError failure) {
                for (VehicleStructure.Cell c:v.structure.couplers) {
                    TileEntity raw=v.view.tiles.get(c.pos);
                    if (raw instanceof TileCoupler) ((TileCoupler)raw).status("Section retained: "+message(failure));
                }
                return true;
            }
        }
        if (r==null) return false;
        // At most four jobs exist at once; the request stays queued and true is returned so the
        // caller treats it as pending.
        if (jobs.size()>=4) return true;
        try {
            EntityPlayerMP actor=VehicleCouplings.authorizer(v);
            status(v,r.head,"Checking separated vehicles; section remains attached");
            v.signals.persist();
            VehicleArmCouplerReleasePlan.Prepared p=VehicleArmCouplerReleasePlan.prepare(v,actor,r.head);
            // Any non-PENDING preparation result is turned into an exception so that it takes the
            // same cancel path as a thrown failure.
            if (p.status()!=VehicleArmCouplerReleasePlan.Status.PENDING) throw new IllegalArgumentException(p.error());
            jobs.put(v,new Job(r,actor,p));
            requests.remove(v);
        } catch (Exception|LinkageError failure) { cancel(v,message(failure)); }
        return true;
    }

    /** Samples the inputs of operational gears and persists the vehicle's signals. */
    static void pollInputs(EntityGroundVehicle v) {
        if (!installed(v)) return;
        v.signals.tick();
        for (TileEntity raw:new ArrayList<>(v.view.tiles.values())) {
            if (raw instanceof GearTileEntity) {
                GearTileEntity gear=(GearTileEntity)raw;
                if (gear.isOperational()&&gear.validateParkingHoldInstalled()) gear.input();
            }
        }
        v.signals.persist();
    }

    static void tick(WorldServer world) {
        // Each job costs 256 of 1024, so at most four jobs in this world advance per call; with
        // four jobs the budget goes 1024, 768, 512, 256, 0, and the fifth entry breaks out.
        int budget=1024;
        for (Map.Entry<EntityGroundVehicle,Job> item:new ArrayList<>(jobs.entrySet())) {
            if (budget<256) break;
            EntityGroundVehicle v=item.getKey(); Job j=item.getValue();
            if (v.field_70170_p!=world) continue;
            budget-=256;
            try {
                // The age is measured from the original request, so time spent queued before start
                // also counts toward the 200-tick limit.
                if (!installed(v)||world.func_82737_E()-j.request.tick>200L) throw new IllegalArgumentException("Release preparation expired; original sections retained");
                pollInputs(v);
                // The plan advances 256 units per tick, or only 3 when both system properties are
                // set.
                VehicleArmCouplerReleasePlan.Status st=j.prepared.step(System.getProperty("evmevel.reprolab")!=null&&Boolean.getBoolean("evmevel.armReleaseSlowChecks")?3:256);
                // A still-pending plan keeps its job and is stepped again on the next tick.
                if (st==VehicleArmCouplerReleasePlan.Status.PENDING) continue;
                if (st!=VehicleArmCouplerReleasePlan.Status.READY) throw new IllegalArgumentException(j.prepared.error());
                // A READY plan must still pass recheck before its coupling plan is submitted.
                if (!j.prepared.recheck()) throw new IllegalArgumentException(j.prepared.error());
                VehicleCouplingPlan q=j.prepared.couplingPlan();
                // The success callback clears the state and reports the split; a transfer error
                // cancels with a recovery prefix.
                VehicleCouplingTransfer.submit(j.actor,q,()->{retire(v);status(v,j.request.head,"Separated into two vehicles");},
                    error->cancel(v,"Coupling recovery: "+message(error)));
                // The job and request are removed right after submission, so preparing turns false
                // while the transfer itself may still be busy.
                jobs.remove(v); requests.remove(v);
            } catch (Exception|LinkageError failure) { cancel(v,message(failure)); }
        }
        for (Map.Entry<EntityGroundVehicle,Request> item:new ArrayList<>(requests.entrySet())) {
            // Requests that were never started expire after 200 ticks, or at once if the vehicle
            // is no longer installed.
            if (item.getKey().field_70170_p==world&&(!installed(item.getKey())||world.func_82737_E()-item.getValue().tick>200L)) cancel(item.getKey(),"Release request expired; original sections retained");
        }
        // A hold sends a held message on the first tick after it is created, and it retires once
        // nothing is preparing or transferring. It then sends the normal message on a strictly
        // later tick and is removed. For example, a hold created at tick 100 sends held at 101 and
        // normal at 102 or later. A hold that retires before sending anything is dropped silently.
        for (Map.Entry<EntityGroundVehicle,VisualHold> item:new ArrayList<>(visuals.entrySet())) {
            EntityGroundVehicle v=item.getKey(); VisualHold h=item.getValue();
            if (v.field_70170_p!=world) continue;
            if (!installed(v)) { visuals.remove(v); continue; }
            long now=world.func_82737_E();
            if (!preparing(v)&&!VehicleCouplingTransfer.busy(v)&&!v.transferInProgress) h.retiring=true;
            if (h.retiring) {
                if (h.sent==Long.MIN_VALUE) { visuals.remove(v); continue; }
                if (now>h.sent&&now>h.created) { MessageGearMotion.send(v,roots(v)); visuals.remove(v); }
            } else if (h.sent==Long.MIN_VALUE&&now>h.created) { MessageGearMotion.sendHeld(v,roots(v)); h.sent=now; }
        }
    }

    static void controlChanged(EntityGroundVehicle v) { if (preparing(v)) cancel(v,"Controls changed; original sections retained"); }

    /**
     * The visual hold is only marked retiring rather than removed, so tick can still send the
     * final normal gear-motion message.
     */
    private static void retire(EntityGroundVehicle v) {
        requests.remove(v); jobs.remove(v);
        VisualHold h=visuals.get(v); if (h!=null) h.retiring=true;
    }

    private static void cancel(EntityGroundVehicle v,String reason) {
        // The head comes from the pending request first, otherwise from the job; it is read before
        // retire clears both maps.
        Request r=requests.get(v); Job j=jobs.get(v); VehicleArmCouplers.Address h=r!=null?r.head:(j==null?null:j.request.head);
        retire(v);
        // The release delay and status text apply only while the vehicle is still installed; state
        // is cleared either way.
        if (installed(v)) {
            VehicleCouplings.delayArmRelease(v);
            if (h!=null) status(v,h,"Section retained: "+reason);
        }
    }

    /**
     * Block positions of every controller gear, sent as the roots of the gear-motion messages.
     */
    private static List<BlockPos> roots(EntityGroundVehicle v) {
        List<BlockPos> out=new ArrayList<>();
        for (TileEntity raw:v.view.tiles.values()) if (raw instanceof GearTileEntity&&((GearTileEntity)raw).isController()) out.add(raw.func_174877_v());
        return out;
    }

    private static void status(EntityGroundVehicle v,VehicleArmCouplers.Address h,String text) {
        // A null text becomes a default message, and longer texts are cut to 256 characters.
        if (text==null) text="Release unavailable"; if (text.length()>256) text=text.substring(0,256);
        // A head without an arm writes to the coupler tile at its cell; otherwise the arm's
        // coupler control is resolved and used if found.
        if (h.arm==null) { TileEntity raw=v.view.tiles.get(h.cell); if (raw instanceof TileCoupler) ((TileCoupler)raw).status(text); }
        else { VehicleArmCouplerControl c=VehicleArmCouplerControl.resolve(v,h.arm,h.cell); if (c!=null) c.status(text); }
    }

    /**
     * Drops every request, job and hold whose vehicle belongs to the unloading world.
     */
    static void unload(World world) {
        requests.keySet().removeIf(v->v.field_70170_p==world); jobs.keySet().removeIf(v->v.field_70170_p==world);
        visuals.keySet().removeIf(v->v.field_70170_p==world);
    }

    /**
     * Falls back to the exception's simple class name when it carries no message.
     */
    private static String message(Throwable t) { return t.getMessage()==null?t.getClass().getSimpleName():t.getMessage(); }
    private VehicleArmReleaseRuntime() {}
}

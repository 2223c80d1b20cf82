/*
 * Runs a staged live check, one call per frame, across the integrated server and client. It builds
 * the arm-coupler fixture and deletes the second coupler so the first head has no partner. It then
 * scans and assembles a ground vehicle, boards it, and fires the held transmitter twice: once for
 * a stroke and once for its reversal, with a save and reload of the moving vehicle in between.
 * Static fields carry the stage, frame count, scan, vehicle id and captured proofs between calls.
 * Server work is queued on the server thread, and `.get()` blocks until it finishes.
 */
package com.evmevel.client;

import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleArmCouplerFixture;
import com.evmevel.vehicle.VehicleArmCouplerPairs;
import com.evmevel.vehicle.VehicleArmCouplers;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.File;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.client.CPacketEntityAction;
import net.minecraft.network.play.client.CPacketHeldItemChange;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/** Live client checks for a single closed coupler head on an assembled vehicle that has no partner. */
public final class VehicleArmCouplerUnpairedLiveChecks {
    /**
     * stage picks the branch in tick, and frames is reset to 0 whenever the stage changes. checks
     * counts every need call, passed or failed, for the final report line.
     */
    private static int stage, frames, checks; private static VehicleScan scan; private static UUID id;
    /**
     * armPos is relative to the scan origin, so it indexes the vehicle's own view. started is the
     * server world time taken just after each input click, and the elapsed limits count from it.
     * reloaded limits the save and restore to one run. done makes every later tick return true at
     * once.
     */
    private static BlockPos armPos; private static long started; private static boolean reloaded, done;
    /**
     * The copy is taken before the tile factory sees the tag, so the later server comparison is
     * against exactly the input that was built.
     */
    private static boolean quarantineChecked; private static net.minecraft.nbt.NBTTagCompound quarantineOriginal;
    /**
     * Both are captured right after assembly, and solitary compares every later observation
     * against them, including after the reload.
     */
    private static UUID originalGeneration; private static net.minecraft.nbt.NBTTagCompound originalProof;
    private static final net.minecraft.util.math.BlockPos QUARANTINE =
            com.evmevel.vehicle.VehicleArmCouplerFixture.BASE.func_177982_a(-4, 4, 0);

    /**
     * The variable is read on every call and is enabled only by the exact string "true". Stage 0
     * setup and the stage 1 check both consult it, so it must not change during a run.
     */
    private static boolean quarantineCheck() { return "true".equals(System.getenv("VANDOR_ARM_UNPAIRED_QUARANTINE_CHECK")); }
    /**
     * Must run on the server thread; stage 0 calls it from inside its queued server task. The raw
     * tag carries extra private keys plus an association whose Version is then overwritten, and
     * the factory result must come back as a quarantined TileCoupler.
     */
    private static void setupQuarantine(Minecraft mc) {
        WorldServer w = world(mc); Block block = Block.func_149684_b("evmevel:square_coupler");
        w.func_180501_a(QUARANTINE, block.func_176223_P(), 3);
        net.minecraft.nbt.NBTTagCompound raw = new net.minecraft.nbt.NBTTagCompound();
        raw.func_74778_a("id", "evmevel:square_coupler");
        raw.func_74768_a("x", QUARANTINE.func_177958_n()); raw.func_74768_a("y", QUARANTINE.func_177956_o());
        raw.func_74768_a("z", QUARANTINE.func_177952_p());
        raw.func_186854_a("CouplerControlIdentity", new UUID(91L, 92L));
        raw.func_74778_a("FutureOwn", "private-original");
        net.minecraft.nbt.NBTTagCompound caps = new net.minecraft.nbt.NBTTagCompound();
        caps.func_74773_a("opaque", new byte[] { 2, 7, 1, 8 }); raw.func_74782_a("ForgeCaps", caps);
        com.evmevel.coupler.CouplerAssociationData.write(raw, new com.evmevel.coupler.CouplerAssociation(
                2, new UUID(91L, 92L), new UUID(93L, 94L), new UUID(95L, 96L)));
        // The overwrite happens after write, so the stored association no longer matches what
        // write produced.
        raw.func_74775_l("VehicleArmCouplerAssociation").func_74768_a("Version", 99);
        quarantineOriginal = raw.func_74737_b();
        TileEntity created = TileEntity.func_190200_a(w, raw);
        need(created instanceof TileCoupler && ((TileCoupler) created).quarantined(), "actual native factory retains inert owner");
        w.func_175690_a(QUARANTINE, created);
        // A block update with an unchanged state is sent so the new tile reaches the client, where
        // stage 1 polls for it.
        w.func_184138_a(QUARANTINE, w.func_180495_p(QUARANTINE), w.func_180495_p(QUARANTINE), 3);
    }
    private static WorldServer world(Minecraft mc) { return mc.func_71401_C().func_71218_a(0); }
    /**
     * Takes the first player in the server list, so the run assumes a single connected player.
     */
    private static EntityPlayerMP actor(Minecraft mc) { return mc.func_71401_C().func_184103_al().func_181057_v().get(0); }
    /**
     * Looks up the vehicle by the id saved at assembly. The reload in stage 6 reuses the saved
     * tag, so the same id keeps resolving.
     */
    private static EntityGroundVehicle craft(Minecraft mc) { return (EntityGroundVehicle) world(mc).func_175733_a(id); }
    private static void need(boolean b, String why) { checks++; if (!b) throw new IllegalStateException("Standalone closed Coupler stage="+stage+" frame="+frames+": "+why); }

    /**
     * Asserts that the vehicle is still standalone: the same association generation as at
     * assembly, no joints, an unchanged serialized head proof, exactly one locked head, and no
     * pairs for parking. If no head is observed, proofTag stays empty, so the proof check fails
     * before the head-count check.
     */
    private static void solitary(EntityGroundVehicle craft) {
        need(originalGeneration.equals(craft.couplerAssociationGeneration()) && craft.couplerScopeReady(),
                "native capture keeps exact same installed external generation");
        need(craft.articulation.jointCount() == 0, "standalone head never invents a joint");
        VehicleArmCouplers.Snapshot heads = VehicleArmCouplers.observe(craft);
        net.minecraft.nbt.NBTTagCompound proofTag = new net.minecraft.nbt.NBTTagCompound();
        if (!heads.heads.isEmpty()) CouplerAssociationData.write(proofTag, heads.heads.get(0).association);
        need(originalProof.equals(proofTag), "native/captured/reloaded head proof is unchanged without renewal");
        need(heads.heads.size() == 1 && heads.heads.get(0).locked, "one physically closed owned head");
        need(VehicleArmCouplerPairs.discoverForParking(heads).pairs.isEmpty(), "explicit standalone association admits no-pair parking topology");
    }
    /**
     * The client and the server must both agree on creative mode, slot 0, and a transmitter
     * holding exactly that channel list before any packet is sent. The server half blocks on its
     * future. The click comes after the sneak-stop, slot and straight-down rotation packets, so
     * the server sees the final pose.
     */
    private static void input(Minecraft mc) throws Exception {
        need(mc.field_71442_b.func_178889_l()==GameType.CREATIVE && mc.field_71439_g.field_71071_by.field_70461_c==0
                && mc.field_71439_g.func_184614_ca().func_77973_b()==ModItems.REDSTONE_TRANSMITTER
                && ItemRedstoneTransmitter.channels(mc.field_71439_g.func_184614_ca()).equals(ChannelList.of(6154033)),
                "client mode/slot/exact transmitter before packet");
        mc.func_71401_C().func_152344_a(() -> { EntityPlayerMP p=actor(mc); need(p.field_71134_c.func_73081_b()==GameType.CREATIVE
                && p.field_71071_by.field_70461_c==0 && p.func_184614_ca().func_77973_b()==ModItems.REDSTONE_TRANSMITTER
                && ItemRedstoneTransmitter.channels(p.func_184614_ca()).equals(ChannelList.of(6154033)),
                "server mode/slot/exact transmitter before packet"); }).get();
        mc.field_71439_g.func_70095_a(false); mc.field_71439_g.field_70125_A=-90.0F;
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketEntityAction(mc.field_71439_g, CPacketEntityAction.Action.STOP_SNEAKING));
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketHeldItemChange(0));
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(mc.field_71439_g.field_70177_z,-90.0F,false));
        // started is read on the server after the click is issued, so the stage 4 and stage 6 time
        // limits measure from this input.
        mc.field_71442_b.func_187101_a(mc.field_71439_g, mc.field_71441_e, EnumHand.MAIN_HAND); started=mc.func_71401_C().func_175586_a(()->world(mc).func_82737_E()).get();
    }

    public static boolean tick(Minecraft mc, File output) throws Exception {
        // frames restarts at 0 each stage, so the 1500 bound applies per stage, not to the whole
        // run.
        if (done) return true; mc.field_71474_y.field_82881_y=false; need(++frames<1500,"bounded actual player/tick path");
        if (stage==0) {
            System.setProperty("evmevel.armCouplerRuntime","true"); mc.func_147108_a(null);
            // The fixture, the optional quarantine tile and the removal of the second coupler all
            // happen in one server task, before any frame sees the world.
            mc.func_71401_C().func_152344_a(() -> { VehicleArmCouplerFixture.setup(world(mc), actor(mc));
                if (quarantineCheck()) setupQuarantine(mc);
                // Remove the second coupler so the first head is left without a partner.
                world(mc).func_175698_g(VehicleArmCouplerFixture.BASE.func_177971_a(VehicleArmCouplerFixture.SECOND));
                // Removing the second coupler must leave the first coupler's tile in place as a
                // TileCoupler.
                need(world(mc).func_175625_s(VehicleArmCouplerFixture.BASE.func_177971_a(VehicleArmCouplerFixture.FIRST)) instanceof com.evmevel.coupler.TileCoupler,
                        "ordinary placed standalone head retained"); }).get();
            stage=1; frames=0; return false;
        }
        // Runs once, ahead of the stage 1 wait. It returns false each frame until the client holds
        // a quarantined TileCoupler, and fails if that takes 150 frames or more.
        if (stage==1 && quarantineCheck() && !quarantineChecked) {
            TileEntity raw=mc.field_71441_e.func_175625_s(QUARANTINE);
            if (!(raw instanceof TileCoupler) || !((TileCoupler) raw).quarantined()) {
                need(frames < 150, "client observes actual native quarantine shell: " + raw); return false;
            }
            // The tag built for clients must carry none of the private keys from setup.
            TileCoupler client=(TileCoupler) raw; net.minecraft.nbt.NBTTagCompound shell=client.func_189517_E_();
            need(!shell.func_74764_b("ForgeCaps") && !shell.func_74764_b("FutureOwn")
                    && !shell.func_74764_b("VehicleArmCouplerAssociation"), "actual public shell omits private original");
            // A forged packet with CouplerRequested set is fed straight to the client tile; the
            // tile must stay quarantined and not requested.
            net.minecraft.nbt.NBTTagCompound stale=new net.minecraft.nbt.NBTTagCompound();
            stale.func_74778_a("id", "evmevel:square_coupler"); stale.func_74757_a("CouplerRequested", true);
            client.onDataPacket(null, new net.minecraft.network.play.server.SPacketUpdateTileEntity(
                    QUARANTINE, 0, stale));
            need(client.quarantined() && !client.requested(), "stale full client tile packet cannot revive shell");
            // The server tile's written tag must equal quarantineOriginal exactly, after both the
            // real sync and the forged client packet.
            mc.func_71401_C().func_152344_a(() -> { TileCoupler server=(TileCoupler) world(mc).func_175625_s(QUARANTINE);
                need(server.quarantined() && server.func_189515_b(new net.minecraft.nbt.NBTTagCompound()).equals(quarantineOriginal),
                        "actual server private original remains exact after S2C and stale client replay"); }).get();
            quarantineChecked=true;
        }
        if (stage==1) {
            // Waits at least 30 frames, and until the client shows creative mode, slot 0 and the
            // transmitter, before scanning.
            if (frames < 30 || mc.field_71442_b.func_178889_l() != GameType.CREATIVE
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.REDSTONE_TRANSMITTER) return false;
            mc.func_71401_C().func_152344_a(() -> scan=new VehicleScan(world(mc), com.evmevel.vehicle.VehicleArmCouplerFixture.BASE.func_177971_a(com.evmevel.vehicle.VehicleArmCouplerFixture.SEAT))).get();
            stage=2; frames=0; return false;
        }
        // The scan advances 256 units per frame on the server thread until step returns true.
        // After that, result must be non-null, or the scan's error is reported.
        if (stage==2) { if(!mc.func_71401_C().func_175586_a(()->scan.step(256)).get()) return false;
            mc.func_71401_C().func_152344_a(() -> { try { need(scan.result!=null,"ordinary first-body scan: "+scan.error);
                // Subtracting the scan origin turns the world position of the arm into
                // vehicle-local coordinates for view lookups.
                armPos=com.evmevel.vehicle.VehicleArmCouplerFixture.BASE.func_177971_a(com.evmevel.vehicle.VehicleArmCouplerFixture.ARM).func_177973_b(scan.origin);
                EntityGroundVehicle c=VehicleTransfer.assemble(world(mc), scan.result, scan.origin, actor(mc)); id=c.func_110124_au();
                originalGeneration = c.couplerAssociationGeneration();
                need(originalGeneration != null && c.couplerScopeReady(), "genuine native assembly installs known external owner scope");
                // The one head must have permitsUnpaired. Its association is serialized into
                // originalProof, the baseline solitary compares against from then on.
                VehicleArmCouplers.Snapshot nativeHeaders = VehicleArmCouplers.observe(c);
                need(nativeHeaders.heads.size() == 1 && nativeHeaders.permitsUnpaired(nativeHeaders.heads.get(0)),
                        "native standalone head has authenticated UNPAIRED proof");
                com.evmevel.coupler.CouplerAssociation proof = nativeHeaders.heads.get(0).association;
                originalProof = new net.minecraft.nbt.NBTTagCompound();
                CouplerAssociationData.write(originalProof, proof);
                need(c.articulation.jointCount()==0,"standalone assembly starts without an invented partner");
                need(c.setHover(true) && c.board(actor(mc)),"actual supported Hover and Pilot Seat");
                // The structure and state are pushed to the player so the client builds its own
                // copy of the vehicle before stage 3 checks the mount.
                com.evmevel.vehicle.VehicleNetwork.send(actor(mc), c.structure, c.func_145782_y(), id, new BlockPos(c), false, false);
                com.evmevel.vehicle.VehicleNetwork.state(c);
                }catch(Exception e){throw new IllegalStateException(e);}}).get(); stage=3; frames=0; return false; }
        // Requires at least 20 frames and a client riding the vehicle with this id, so the first
        // input comes from the seated pilot.
        if (stage==3) { boolean boarded = frames >= 20 && mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle
                && ((EntityGroundVehicle) mc.field_71439_g.func_184187_bx()).func_110124_au().equals(id);
            if(!boarded) return false; input(mc); stage=4; frames=0; return false; }
        if (stage==4) { boolean ready=mc.func_71401_C().func_175586_a(()->{ EntityGroundVehicle c=craft(mc); need(c!=null&&c.structure!=null,"one live usable owner");
            GearTileEntity arm=(GearTileEntity) c.view.func_175625_s(armPos); long elapsed=world(mc).func_82737_E()-started;
            String status=VehicleArmCouplerFixture.status(c,armPos);
            // While the arm reports target, it must clear within 40 ticks of the click; after
            // that, the stroke must finish within 220 ticks.
            if(arm.target()) { need(elapsed<40,"actual channel input: "+status); return false; }
            need(elapsed<220,"standalone captured stroke: "+status);
            // Each frame waits for a payload that is present and not materialized, checks
            // solitary, and is ready only when progress is exactly 0.0.
            if(arm.payload()==null||arm.payload().materialized()) return false; solitary(c); return arm.progress()==0.0; }).get(); if(!ready) return false;
            stage=5; frames=0; return false; }
        // A 15-frame gap comes before the second click, and input resets started, so stage 6
        // limits measure from the reversal.
        if (stage==5) { if(frames<15) return false; input(mc); stage=6; frames=0; return false; }
        if (stage==6) { boolean ready=mc.func_71401_C().func_175586_a(()->{ EntityGroundVehicle c=craft(mc); GearTileEntity arm=(GearTileEntity) c.view.func_175625_s(armPos);
            // Until the arm reports target, the frame returns early. From then on, solitary runs
            // on every frame, whether or not a reload happens.
            long elapsed=world(mc).func_82737_E()-started; need(elapsed<240,"actual reversal: "+VehicleArmCouplerFixture.status(c,armPos)); if(!arm.target()) return false;
            // The reload fires on the first frame with progress strictly between 0.25 and 0.8. For
            // example, at 0.5 it saves and restores. If progress jumps from below 0.25 to 0.8 or
            // more between frames, reloaded stays false, the stage never finishes, and the
            // 240-tick limit fails it.
            solitary(c); if(!reloaded && arm.progress()>0.25&&arm.progress()<0.8) { double progress=arm.progress();
                // The vehicle is saved first, then the player dismounts and the old entity is
                // killed and removed, so only the restored entity is present.
                net.minecraft.nbt.NBTTagCompound saved=c.func_189511_e(new net.minecraft.nbt.NBTTagCompound()); EntityPlayerMP p=actor(mc); p.func_184210_p(); c.func_70106_y();
                world(mc).func_72973_f(c); EntityGroundVehicle restored=new EntityGroundVehicle(world(mc)); restored.func_70020_e(saved);
                need(world(mc).func_72838_d(restored)&&restored.structure!=null,"saved moving owner reloads usable");
                // Comparing raw bits makes even a tiny drift in phase, or 0.0 against -0.0, fail.
                need(Double.doubleToLongBits(((GearTileEntity) restored.view.func_175625_s(armPos)).progress())==Double.doubleToLongBits(progress),"reload preserves exact phase");
                need(restored.board(p),"real pilot remounts replacement"); com.evmevel.vehicle.VehicleNetwork.send(p, restored.structure, restored.func_145782_y(), id, new BlockPos(restored), false, false);
                com.evmevel.vehicle.VehicleNetwork.state(restored); solitary(restored); reloaded=true; return false; }
            // Ready only after the reload has happened and the reversal has run to exactly 1.0.
            return reloaded && arm.progress()==1.0; }).get(); if(!ready) return false;
            done=true; System.out.println("[evmevel][reprolab] utility26-focused PASS standalone-closed-coupler checks="+checks+" actual placement/assembly/input/captured stroke/reversal/moving reload/strict no-pair topology quarantine="+quarantineChecked);
            return true; }
        return false;
    }
    private VehicleArmCouplerUnpairedLiveChecks() {}
}

/*
 * Runs a staged, multi-tick check of a ground vehicle that carries an Arm with a Survey Dish on it
 * and a second Dish on its hull, driving both the client and the integrated server. tick runs on
 * each client tick. It samples the client copy of the vehicle into volatile flags, then schedules
 * advance on the server thread, which performs one step of the current stage and reads those
 * flags. Stages build the rig, scan and assemble it into a vehicle, then toggle power, motion and
 * a diagonal screen row through real player clicks, and check server and client agree, including
 * after save/load. A final client-only stage replays overlapping network snapshots.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.DiagonalScreenShape;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.client.VehicleClient;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.items.ModItems;
import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.ports.PowerPortTile;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.RedstoneFixtureTransmitters;
import com.evmevel.render.ScreenSurface;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.Future;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.network.play.server.SPacketSetSlot;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Staged live check: each client tick samples the client copy, then advances one server-side stage. */
@SideOnly(Side.CLIENT) public final class VehicleArmObserverLiveChecks {
    /**
     * Fixed world positions for the build. ARM, the Dishes, the switches, the screen and the Rack
     * are all derived from ROOT, so moving ROOT moves the whole rig. Helpers subtract the scanned
     * origin from these positions to address the same cells inside the vehicle.
     */
    private static final BlockPos ROOT=new BlockPos(149,130,149), ARM=ROOT.func_177982_a(3,1,3),
            ARM_DISH=ARM.func_177981_b(2).func_177978_c().func_177976_e(), HULL_DISH=ROOT.func_177982_a(6,1,2),
            POWER=ROOT.func_177982_a(2,0,0), MOTION=ROOT.func_177982_a(4,0,0), TRIGGER=ROOT.func_177982_a(6,0,0),
            RACK=ROOT.func_177982_a(8,0,0);
    private static final int POWER_CHANNEL=781, MOTION_CHANNEL=782, TRIGGER_CHANNEL=783;
    /**
     * Invoked reflectively from sampleClient, so a click goes through the client's own right-click
     * path rather than a server-side shortcut.
     */
    private static final Method RIGHT_CLICK=ReflectionHelper.findMethod(Minecraft.class,
            "rightClickMouse","func_147121_ag");
    /**
     * Set by the assembly callback on the server thread and replaced after the save/load stage. It
     * is read on both threads, hence volatile.
     */
    private static volatile EntityGroundVehicle craft;
    /**
     * origin is the scan origin. target is the vehicle-local cell that the pending click must
     * point at.
     */
    private static volatile BlockPos origin, target;
    /**
     * Player position chosen by click. sampleClient only clicks once the client player has
     * actually arrived there.
     */
    private static volatile Vec3d feet;
    /**
     * ready means the server has aimed the player and is waiting for the click. clicked means the
     * client fired it. The client* flags mirror the server checks made on the client copy.
     */
    private static volatile boolean ready, clientArm, clientHull, clientCaptured, clicked;
    private static volatile boolean clientArmTriggered, clientHullTriggered,
            clientArmPowered, clientHullPowered;
    /**
     * clickedArm and clickedArmView record the client Arm tile and nested view at click time.
     * Later stages compare them by identity to prove that updates mutated the existing objects
     * instead of replacing them.
     */
    private static volatile GearTileEntity clientArmTile, clickedArm;
    private static volatile VehicleWorld clientArmView, clickedArmView;
    /**
     * Result of the last scheduled server step. A new step is only scheduled once it completes, so
     * no two steps run at once.
     */
    private static Future<Boolean> pending;
    /**
     * ticks counts server steps within the current stage and is reset by next. settledOff counts
     * stage-18 samples. rackCharge is the battery level that later stages compare against.
     */
    private static int stage, ticks, settledOff, rackCharge;
    /**
     * Diagnostic summary rebuilt on every server step and included in the convergence failure
     * message.
     */
    private static String state="";
    /**
     * Set by the assembly error callback. It is rethrown on the next server step.
     */
    private static Exception failure;
    /**
     * Tile update captured at stage 18 and the current replay round of the final stage.
     */
    private static VehicleNetwork.Packet priorScreen; private static int replayStep;

    /**
     * Returns true only when the whole check has passed. Every other call returns false, so the
     * caller keeps ticking. An exception from a server step resurfaces here through pending.get().
     */
    public static boolean tick(Minecraft mc) throws Exception {
        mc.field_71474_y.field_82881_y=false;
        // Closes any open screen so the reflective right click is not swallowed by a GUI.
        if(mc.field_71462_r!=null) mc.func_147108_a(null);
        if(pending!=null) {
            // The previous server step is still running, so skip this tick entirely, including
            // client sampling.
            if(!pending.isDone()) return false;
            if(pending.get()) return true;
            pending=null;
        }
        // Stage 20 needs no server work. It only feeds packets into the client and inspects the
        // result.
        if(stage==20) return overlappingSnapshots(mc);
        sampleClient(mc);
        // Schedules advance on the integrated server with the overworld and its first connected
        // player. Because sampling happens just before scheduling, the server step sees flags from
        // this client tick.
        pending=mc.func_71401_C().func_175586_a(() -> advance(mc.func_71401_C().func_71218_a(0),
                (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0)));
        return false;
    }

    /**
     * Refreshes every client* flag from the client copy of the vehicle and fires the pending click
     * when all conditions hold. It quietly does nothing until the vehicle exists and its client
     * view has arrived.
     */
    private static void sampleClient(Minecraft mc) throws Exception {
        if(craft==null) return;
        Entity raw=mc.field_71441_e.func_73045_a(craft.func_145782_y());
        if(!(raw instanceof EntityGroundVehicle) || ((EntityGroundVehicle)raw).view==null) return;
        EntityGroundVehicle copy=(EntityGroundVehicle)raw;
        // Captured only once, at the first stage-18 sample where the row already reads OFF, so the
        // packet describes the OFF state even after stage 19 turns it back on.
        if(stage==18 && priorScreen==null) {
            BlockPos pos=TRIGGER.func_177973_b(origin); TileEntityAnimatedScreenSelector screen=
                    (TileEntityAnimatedScreenSelector)copy.view.func_175625_s(pos);
            if(!screen.redstoneScreen(0).rows().get(0).active()) {
                // Keep a tile update carrying the OFF row for the overlapping snapshot replay
                priorScreen=new VehicleNetwork.Packet(14);
                priorScreen.entity=copy.func_145782_y(); priorScreen.token=copy.func_110124_au();
                // The sequence field carries the block-state id of the screen cell alongside its
                // tile data.
                priorScreen.origin=pos; priorScreen.sequence=Block.func_176210_f(copy.view.func_180495_p(pos));
                ByteArrayOutputStream bytes=new ByteArrayOutputStream();
                CompressedStreamTools.func_74799_a(screen.func_189517_E_(), bytes);
                priorScreen.data=bytes.toByteArray();
            }
        }
        // Captured means the Arm holds a payload that has not been materialized back into cells,
        // which is when the attached Dish lives inside the payload.
        GearTileEntity arm=arm(copy); clientCaptured=arm.payload()!=null && !arm.payload().materialized();
        clientArmTile=arm; clientArmView=clientCaptured ? arm.payload().view(arm) : null;
        TileEntityConstructor monitor=dish(copy,true); clientArm=monitor!=null&&monitor.observerScanning();
        clientArmTriggered=monitor!=null&&monitor.screenOn(); clientArmPowered=monitor!=null&&monitor.observerPowered();
        monitor=dish(copy,false); clientHull=monitor!=null&&monitor.observerScanning();
        clientHullTriggered=monitor!=null&&monitor.screenOn(); clientHullPowered=monitor!=null&&monitor.observerPowered();
        // The click waits for all of the following: the server has aimed the player, no click has
        // been fired yet this stage, creative mode, hotbar slot 0, an empty main hand, and the
        // client player within the small squared distance 0.02 of the chosen feet position.
        if(!ready || clicked || mc.field_71442_b.func_178889_l()!=GameType.CREATIVE
                || mc.field_71439_g.field_71071_by.field_70461_c!=0 || !mc.field_71439_g.func_184614_ca().func_190926_b()
                || mc.field_71439_g.func_70092_e(feet.field_72450_a,feet.field_72448_b,feet.field_72449_c)>0.02) return;
        VehicleInteraction.Target hit=VehicleInteraction.pointed(mc.field_71439_g);
        // The client's own pointing must agree with the server's aim at the same vehicle and
        // target cell, or the click would land elsewhere.
        if(hit==null || hit.craft!=copy || !hit.hit.cell.pos.equals(target)
                || !VehicleInteraction.supported(mc.field_71439_g,hit)) return;
        // Replaces the vanilla hit result with a miss, so vanilla handling sees no block or entity
        // under the cursor when the right click runs.
        mc.field_71476_x=new RayTraceResult(RayTraceResult.Type.MISS, mc.field_71439_g.func_174824_e(1), EnumFacing.UP, BlockPos.field_177992_a);
        // The Arm and view are recorded before invoking, so later identity checks compare against
        // the state the click started from.
        clickedArm=arm; clickedArmView=clientArmView; RIGHT_CLICK.invoke(mc); clicked=true;
    }

    /**
     * Runs one step of the current stage on the server thread. Each stage first waits for its
     * conditions, returning false, and only calls next once they hold. need throws on any broken
     * rule.
     */
    private static boolean advance(WorldServer world, EntityPlayerMP player) throws Exception {
        if(failure!=null) throw failure;
        // Each stage gets at most 159 steps to converge. After that, the failure reports the last
        // state summary.
        need(++ticks<160,"live state converges, "+state);
        // Building happens once, then the next stage waits at least 8 steps before scanning.
        if(stage==0) { build(world,player); next(); return false; }
        if(stage==1) {
            if(ticks<8) return false;
            // Holds the source blocks while scanning. Both the success and error callbacks release
            // them.
            VehicleScan scan=new VehicleScan(world,ROOT); scan.holdSource();
            // Steps the scan with a budget of 128 per call, up to 300 calls, so the whole scan
            // finishes within this one server step.
            for(int i=0;i<300 && !scan.step(128);i++) {}
            need(scan.result!=null,"scan includes deployed Arm and both Dishes: "+scan.error);
            origin=scan.origin;
            need(scan.result.at(ARM_DISH.func_177973_b(origin))!=null && scan.result.at(HULL_DISH.func_177973_b(origin))!=null,
                    "both source Dishes are real hull cells");
            // Assembly is queued. craft is only set once the transfer runs, which is why the lines
            // after this wait for craft and for the transfer queue to go idle.
            VehicleTransfer.submit(world,() -> { craft=VehicleTransfer.assemble(world,scan.result,origin,player); scan.releaseSource(); },error -> { scan.releaseSource(); failure=error; });
            next(); return false;
        }
        if(craft==null || VehicleTransfer.busy(world)) return false;
        GearTileEntity arm=arm(craft); TileEntityConstructor attached=dish(craft,true);
        TileEntityConstructor hull=dish(craft,false);
        // All three switch levels are read at the vehicle's current position, since the switches
        // travel with it.
        boolean power=RedstoneChannels.level(world,new BlockPos(craft),POWER_CHANNEL)>0;
        boolean motion=RedstoneChannels.level(world,new BlockPos(craft),MOTION_CHANNEL)>0;
        boolean trigger=RedstoneChannels.level(world,new BlockPos(craft),TRIGGER_CHANNEL)>0;
        boolean scan=attached!=null&&attached.observerScanning();
        boolean hullScan=hull!=null&&hull.observerScanning();
        boolean captured=arm.payload()!=null&&!arm.payload().materialized();
        // The summary is built only once the attached Dish is resolvable, and it also reads the
        // hull Dish, the Rack and the client flags.
        if(attached!=null) state="stage="+stage+" wiredPower="+power+" motion="+motion+" trigger="+trigger
                +" arm="+arm.progress()+"/"+arm.target()
                +" captured="+captured+" dish="+attached.screenOn()+"/"+attached.observerPowered()+"/"+scan
                +" hull="+hull.screenOn()+"/"+hull.observerPowered()+"/"+hullScan+" client="+clientCaptured+"/"+clientArm+"/"+clientHull+" rack="+rack().batteryEnergy()
                +" target="+target+" clicked="+clicked+" mode="+player.field_71134_c.func_73081_b()
                +" slot="+player.field_71071_by.field_70461_c+" hand="+player.func_184614_ca();
        if(stage==2) {
            // Stage 2 begins only with the Arm fully extended, its Dish not captured, motion on
            // and at least 15 steps elapsed.
            if(!arm.target() || arm.progress()!=1 || captured || !motion || ticks<15) return false;
            click(player,POWER);
            // Power must reach both Dishes on the server and the client before the click is
            // checked.
            if(!power||!scan||!hullScan||!clientArm||!clientHull) return false;
            need(clicked,"first power came from the onboard switch"); next(); return false;
        }
        if(stage==3) {
            // Stage 3 clicks power off and waits until no Dish scans anywhere.
            click(player,POWER); if(!clicked||power||scan||hullScan||clientArm||clientHull) return false;
            next(); return false;
        }
        if(stage==4) {
            // Turning motion off retracts the Arm to progress 0, which captures the Dish into the
            // payload on both sides.
            click(player,MOTION); if(!clicked||motion||arm.progress()!=0||!captured||!clientCaptured) return false;
            next(); return false;
        }
        if(stage==5) {
            // Motion back on extends the Arm to progress 1 while the Dish stays carried in the
            // payload.
            click(player,MOTION); if(!clicked||!motion||arm.progress()!=1||!captured||!clientCaptured) return false;
            next(); return false;
        }
        // Power on. The hull Dish must scan on both sides first. The carried Dish is only enforced
        // after 85 steps, when need reports the Dish's carried-scanning flag in the payload and
        // whether the vehicle's published Arm tile data matches the payload.
        if(stage==6 || stage==8 || stage==10) {
            click(player,POWER); if(!clicked||!power||!hullScan||!clientHull) return false;
            if(ticks>85) {
                NBTTagCompound published=craft.structure.at(arm.func_174877_v()).tileData();
                need(scan&&clientArm,"Arm-owned Dish resumes scanning on the same live power switch as the hull Dish, "+state
                        +" snapshotStatus="+arm.payload().blocks.at(attached.func_174877_v()).tileBoolean("CarriedObserverScanning")
                        +" rootPublished="+published.func_74775_l("ArmPayload").equals(arm.payload().write()));
            }
            if(!scan||!clientArm) return false;
            // At stage 8, the client Arm and its nested view must be the same objects that existed
            // at click time.
            if(stage==8) need(clientArmTile==clickedArm&&clientArmView==clickedArmView,
                    "steady-state observer telemetry updates the existing client Arm and nested view");
            next(); return false;
        }
        // Power off. Stage 9 also round-trips the vehicle through NBT into a fresh entity and
        // swaps it in.
        if(stage==7 || stage==9) {
            click(player,POWER); if(!clicked||power||scan||hullScan||clientArm||clientHull) return false;
            if(stage==9) {
                NBTTagCompound saved=craft.func_189511_e(new NBTTagCompound());
                EntityGroundVehicle old=craft, restored=new EntityGroundVehicle(world);
                restored.func_70020_e(saved);
                need(restored.view!=null&&arm(restored).payload()!=null&&dish(restored,true).observerScanEnabled(),
                        "save/load keeps exact Arm ownership and manual scanning mode");
                // The old entity is removed before the restored one is spawned, and craft is
                // repointed so later stages address the restored vehicle.
                world.func_72973_f(old); need(world.func_72838_d(restored),
                        "spawn the saved vehicle and reacquire live routes");
                craft=restored;
            }
            next(); return false;
        }
        if(stage==15) {
            click(player,POWER); if(!clicked||power||scan||hullScan||clientArm||clientHull) return false;
            next(); return false;
        }
        // Stage 10 leaves power on, so stages 11 to 14 start with wired supply.
        if(stage<11) return false;
        // Stages 11-14 run with wired supply, 16-19 on the Rack's battery reserve only
        boolean wired=stage<15; boolean on=(stage%2==0)==wired;
        // Stages alternate the row starting from the ON state toggled during build. Stage 11 gives
        // wired=true and on=false, so the row goes off. Stage 12 goes on. Stage 16 gives
        // wired=false and on=false. Stage 17 goes on.
        need(power==wired,"wired supply cannot change during the diagonal Dish row checks");
        click(player,TRIGGER);
        // The switch-state checks are ordered trigger channel, screen state, scanning, then
        // observer power. Each must match on the hull and the Arm, server and client, before the
        // stage can finish.
        if(!clicked||trigger!=on||!captured||!clientCaptured) return false;
        if(attached.screenOn()!=on||hull.screenOn()!=on||clientArmTriggered!=on
                ||clientHullTriggered!=on) return false;
        if(scan!=on||hullScan!=on||clientArm!=on||clientHull!=on) return false;
        if(attached.observerPowered()!=on||hull.observerPowered()!=on
                ||clientArmPowered!=on||clientHullPowered!=on) return false;
        need(clientArmTile==clickedArm&&clientArmView==clickedArmView,
                "trigger updates the existing client Arm and nested view");
        // The reserve is filled once, at the first battery stage, while the row is off. The level
        // afterwards becomes the baseline.
        if(stage==16) {
            need(rack().receiveCarriedBatteryEnergy(10_000,false)==10_000,
                    "charge the Rack's installed Battery Module once before the reserve scenario");
            rackCharge=rack().batteryEnergy();
        }
        // With the row on and no wired supply, the battery must fall below the last baseline. At
        // stage 19, that baseline is the value that settled in stage 18.
        if(stage==17||stage==19) need(rack().batteryEnergy()<rackCharge,
                "both Dishes draw from the vehicle reserve with wired supply off");
        if(stage==18) {
            // The first stage-18 sample resets the baseline. The next nine samples must all equal
            // it, so stage 18 lasts at least ten steps.
            if(settledOff++==0) rackCharge=rack().batteryEnergy();
            need(rack().batteryEnergy()==rackCharge,"disabled Dishes leave the RF reserve unchanged");
            if(settledOff<10) return false;
        }
        next(); return false;
    }

    /**
     * Stage 20, run on the client. Each round waits for the vehicle's snapshot to finish applying,
     * checks the screen row, then feeds another packet sequence.
     */
    private static boolean overlappingSnapshots(Minecraft mc) throws Exception {
        EntityGroundVehicle copy=(EntityGroundVehicle)mc.field_71441_e.func_73045_a(craft.func_145782_y());
        if(VehicleClient.snapshotPending(copy.func_110124_au())) return false;
        TileEntityAnimatedScreenSelector screen=
                (TileEntityAnimatedScreenSelector)copy.view.func_175625_s(TRIGGER.func_177973_b(origin));
        boolean active=screen.redstoneScreen(0).rows().get(0).active();
        // Round 0 expects ON, from stage 19. Round 1 expects ON, because the trailing snapshot
        // overrode the stale OFF update. Round 2 expects OFF, because the OFF tile update arrived
        // after the snapshot.
        need(active==replayStep<2,"row matches the last snapshot or subsequent tile update, step="+replayStep);
        if(replayStep<2) {
            need(priorScreen!=null,"captured earlier OFF row");
            // A full structure snapshot encoded from the client's current structure, with total
            // set to its byte length.
            VehicleNetwork.Packet snapshot=new VehicleNetwork.Packet(3);
            snapshot.entity=copy.func_145782_y(); snapshot.token=copy.func_110124_au();
            snapshot.data=copy.structure.encode(); snapshot.total=snapshot.data.length;
            VehicleClient.receive(snapshot); VehicleClient.receive(priorScreen);
            // Only round 0 sends a second snapshot after the stale tile update.
            if(replayStep==0) VehicleClient.receive(snapshot);
            replayStep++; return false;
        }
        System.out.println("[evmevel] vehicle-arm-observer PASS hull/Arm ownership, real diagonal Dish row on/off/on with wired RF and with only onboard Battery Module reserve, stable client view, reload and overlapping snapshots");
        return true;
    }

    /**
     * Aims the player at a vehicle control from the server side. It does nothing while a click is
     * already aimed or done, so calling it on every stage step teleports the player only once per
     * stage.
     */
    private static void click(EntityPlayerMP player,BlockPos at) {
        if(ready||clicked) return;
        target=at.func_177973_b(origin);
        // Non-trigger controls are aimed 0.03 above the centre of the cell's lower face. The
        // trigger uses a point on its diagonal row. Both are converted from vehicle-local to world
        // coordinates.
        Vec3d point=craft.toWorld(at.equals(TRIGGER)?triggerPoint():
                new Vec3d(target).func_72441_c(0.5,0.03,0.5),target);
        // Try a standing spot on each horizontal side until the control is actually pointed at
        for(EnumFacing side:EnumFacing.field_176754_o) {
            // The eye is placed 2.7 blocks out along the side and 1.25 blocks above the aim point.
            Vec3d eye=point.func_178787_e(new Vec3d(side.func_176730_m()).func_186678_a(2.7))
                    .func_72441_c(0,1.25,0);
            Vec3d pos=eye.func_178786_a(0,player.func_70047_e(),0);
            Vec3d ray=point.func_178788_d(eye);
            AxisAlignedBB body=player.func_174813_aQ().func_72317_d(
                    pos.field_72450_a-player.field_70165_t,pos.field_72448_b-player.field_70163_u,
                    pos.field_72449_c-player.field_70161_v);
            // Skips any side where the player's moved bounding box would collide.
            if(!player.field_70170_p.func_184144_a(player,body).isEmpty()) continue;
            // For a ray straight along +z, yaw is atan2(-0, 1) = 0. For a ray along +x, yaw is
            // -90. The pitch from the 2.7 by 1.25 offset is about 24.8 degrees, looking down.
            float yaw=(float)Math.toDegrees(Math.atan2(-ray.field_72450_a,ray.field_72449_c));
            float pitch=(float)-Math.toDegrees(Math.atan2(ray.field_72448_b,Math.hypot(ray.field_72450_a,ray.field_72449_c)));
            // Teleports the client through the connection, and sets the server-side rotation too,
            // so the server-side pointed check below uses the new aim.
            player.field_71135_a.func_147364_a(pos.field_72450_a,pos.field_72448_b,pos.field_72449_c,yaw,pitch);
            player.field_70177_z=yaw; player.field_70125_A=pitch;
            VehicleInteraction.Target found=VehicleInteraction.pointed(player);
            // The trigger cell also requires the ray to land on row 0, since pointing at the cell
            // alone could hit another part of the screen.
            if(found!=null&&found.craft==craft&&found.hit.cell.pos.equals(target)
                    &&(!at.equals(TRIGGER)||hitsTriggerRow(player)))
            { feet=pos; ready=true; return; }
        }
        // No side gave a clear standing spot with a matching hit.
        need(false,"reachable control at "+at);
    }

    /**
     * Computes the world point on row 0 of the diagonal screen at target. A horizontal fraction u
     * and a vertical fraction v are interpolated from the quad's top-right corner, divided by 16,
     * then rotated by the screen's facing and offset to the cell.
     */
    private static Vec3d triggerPoint() {
        IBlockState state=craft.view.func_180495_p(target);
        TileEntityAnimatedScreenSelector screen=(TileEntityAnimatedScreenSelector)craft.view.func_175625_s(target);
        ScreenSurface.Quad face=RedstoneScreenInteractions.surface(state,screen,0);
        double u=0.8515625;
        // v is the row top plus 5, divided by the display height, which gives the vertical
        // fraction within the face.
        double v=(RedstoneScreenInteractions.rowTop(state.func_177230_c(),0)+5.0)
                /RedstoneScreenInteractions.displayHeight(state.func_177230_c(),0);
        double x=(face.topRight.x+(face.topLeft.x-face.topRight.x)*u)/16,
                y=(face.topRight.y+(face.bottomRight.y-face.topRight.y)*v)/16,
                z=(face.topRight.z+(face.bottomRight.z-face.topRight.z)*v)/16;
        return DiagonalScreenShape.world(x,y,z,RedstoneScreenInteractions.facing(state)).func_178787_e(new Vec3d(target));
    }

    private static boolean hitsTriggerRow(EntityPlayerMP player) {
        Vec3d eye=player.func_174824_e(1), base=new Vec3d(target);
        // Both ends of a 6-block look ray are converted into the target cell's local space, then
        // shifted relative to the cell's corner, before the row hit test.
        Vec3d start=craft.toLocal(eye,target).func_178788_d(base);
        Vec3d end=craft.toLocal(eye.func_178787_e(player.func_70676_i(1).func_186678_a(6)),target).func_178788_d(base);
        return RedstoneScreenInteractions.hitRow(craft.view.func_180495_p(target),
                (TileEntityAnimatedScreenSelector)craft.view.func_175625_s(target),0,start,end,1)==0;
    }

    /**
     * Builds the rig on the server and leaves the player in a known state. The order matters: the
     * Rack, port and Arm must exist before the Dishes, and the hand and slot are reset last, for
     * sampleClient's checks.
     */
    private static void build(WorldServer world,EntityPlayerMP player) {
        player.func_71033_a(GameType.CREATIVE); player.field_71075_bZ.field_75100_b=true; player.func_71016_p();
        player.field_71135_a.func_147364_a(ROOT.func_177958_n()-0.5,ROOT.func_177956_o()+5,ROOT.func_177952_p()-2,0,0);
        // Resets the box from ROOT(-5,-3,-5) to ROOT(14,9,12). Only the layer three below ROOT
        // gets the first block type.
        for(BlockPos at:BlockPos.func_177980_a(ROOT.func_177982_a(-5,-3,-5),ROOT.func_177982_a(14,9,12))) {
            world.func_175726_f(at);
            world.func_180501_a(at,at.func_177956_o()==ROOT.func_177956_o()-3?
                    Blocks.field_150348_b.func_176223_P():Blocks.field_150350_a.func_176223_P(),2);
        }
        // A 10 by 7 floor one level below ROOT, spanning x 0 to 9 and z 0 to 6.
        for(int x=0;x<=9;x++) for(int z=0;z<=6;z++) world.func_180501_a(ROOT.func_177982_a(x,-1,z),Blocks.field_150348_b.func_176223_P(),2);
        Block wheel=null;
        // Uses the first registered BlockWheel for all three wheels.
        for(Block block:Block.field_149771_c) if(block instanceof BlockWheel) { wheel=block; break; }
        need(wheel!=null,"supported Taxi fixture");
        for(BlockPos at:new BlockPos[]{ROOT.func_177979_c(2),ROOT.func_177982_a(9,-2,0),ROOT.func_177982_a(9,-2,6)})
            world.func_180501_a(at,wheel.func_176223_P(),2);
        world.func_180501_a(ROOT,ModBlocks.PILOT_SEAT.func_176223_P(),2);
        ModBlocks.PILOT_SEAT.func_180633_a(world,ROOT,world.func_180495_p(ROOT),player,new ItemStack(ModBlocks.PILOT_SEAT));
        world.func_180501_a(ROOT.func_177974_f(),ModBlocks.VEHICLE_CONTROLLER.func_176223_P(),2);
        placeSwitch(world,POWER,POWER_CHANNEL,false);
        // Power starts off and motion starts on, so stage 2 finds the Arm already extended.
        placeSwitch(world,MOTION,MOTION_CHANNEL,true);
        world.func_180501_a(TRIGGER,ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN.func_176223_P(),2);
        TileEntityAnimatedScreenSelector screen=(TileEntityAnimatedScreenSelector)world.func_175625_s(TRIGGER);
        need(screen.redstoneScreen(0).configureRows(Collections.singletonList("Dish"),
                Collections.singletonList(ChannelList.of(TRIGGER_CHANNEL)),0),"configure a diagonal Dish toggle row");
        RedstoneFixtureTransmitters.equip(screen,ChannelList.of(TRIGGER_CHANNEL));
        // Turns the Dish row on at build time. Stage 11 then turns it off.
        screen.redstoneScreen(0).toggleRow(0);
        world.func_180501_a(RACK,Block.func_149684_b("evmevel:module_rack").func_176223_P(),2);
        // The Battery Module is installed empty. Stage 16 charges it.
        need(((TileEntityModuleRack)world.func_175625_s(RACK)).insertModule(0,new ItemStack(ModItems.BATTERY_MODULE),true),"fit the initially empty Battery Module");
        placePort(world,ARM.func_177977_b()); player.func_184611_a(EnumHand.MAIN_HAND,new ItemStack(GearRegistry.GEAR_EXTENDER,2));
        // Two Extender items, placed on the port below ARM and then on ARM, form the two-section
        // Arm that rebuild must accept.
        for(BlockPos support:new BlockPos[]{ARM.func_177977_b(),ARM})
            need(player.func_184614_ca().func_179546_a(player,world,support,EnumHand.MAIN_HAND,EnumFacing.UP,.5F,.5F,.5F)==EnumActionResult.SUCCESS,"supported Arm item placement");
        GearTileEntity arm=(GearTileEntity)world.func_175625_s(ARM); need(arm.rebuild(),"formed two-section Extender");
        NBTTagCompound settings=arm.settings(); settings.func_74768_a("ResourceTransfer",ArmResource.POWER.ordinal());
        // The Arm is configured to move power, uses trigger mode 2, listens on the motion channel
        // and extends fully at 1.0.
        settings.func_74768_a("Trigger",2); settings.func_74778_a("Channels",Integer.toString(MOTION_CHANNEL)); settings.func_74780_a("ActiveExtension",1.0);
        arm.operator(player); arm.configure(settings);
        TileEntityConstructor attached=placeDish(world,ARM_DISH,player);
        // The Arm-mounted Dish's power port must sit two above ARM, where the extended Arm
        // reaches.
        need(attached.observerPowerPort().equals(ARM.func_177981_b(2)),"center port physically touches the top of the deployed Arm");
        TileEntityConstructor direct=placeDish(world,HULL_DISH,player); placePort(world,direct.observerPowerPort().func_177977_b());
        player.field_71071_by.field_70461_c=0; player.func_184611_a(EnumHand.MAIN_HAND,ItemStack.field_190927_a);
        player.func_184611_a(EnumHand.OFF_HAND,ItemStack.field_190927_a);
        player.field_71069_bz.func_75142_b();
        // Sends slot 0 and the emptied hand to the client so sampleClient's slot and empty-hand
        // checks can pass.
        player.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
        player.field_71135_a.func_147359_a(new SPacketSetSlot(-2,0,ItemStack.field_190927_a));
        DeferredTileLoad.flush(world);
    }

    /**
     * Builds a 3x3x3 Dish north-facing at the given position. Frame cells other than the core are
     * filled, and the Dish is formed by a normal empty-handed activation, then set to listen on
     * the trigger channel.
     */
    private static TileEntityConstructor placeDish(WorldServer world,BlockPos at,EntityPlayerMP player) {
        BlockConstructorCore block=(BlockConstructorCore)Block.func_149684_b("evmevel:standalone_dish_core");
        world.func_180501_a(at,block.func_176223_P().func_177226_a(BlockVandorDirectional.FACING,EnumFacing.NORTH),2);
        CoreLayout cells=new CoreLayout(3,3,3,EnumFacing.NORTH.func_176745_a(),0,0);
        for(int x=0;x<3;x++) for(int y=0;y<3;y++) for(int z=0;z<3;z++) {
            BlockPos cell=at.func_177982_a(cells.x(x,z),y,cells.z(x,z));
            if(!at.equals(cell)&&cells.frame(x,y,z)) world.func_180501_a(cell,ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(),2);
        }
        player.func_184611_a(EnumHand.MAIN_HAND,ItemStack.field_190927_a);
        TileEntityConstructor dish=(TileEntityConstructor)world.func_175625_s(at);
        need(block.func_180639_a(world,at,world.func_180495_p(at),player,EnumHand.MAIN_HAND,
                EnumFacing.NORTH,.5F,.5F,.5F)&&dish.formed(),"Survey Dish formed through ordinary activation");
        dish.configureDisplay(new NavigationScreenSettings(-1,true,1,true,false),true,127,0,
                ChannelList.of(TRIGGER_CHANNEL)); return dish;
    }

    /**
     * Places a power port facing down. It must accept a full 16000 charge from below, and is then
     * set to follow the power channel.
     */
    private static void placePort(WorldServer world,BlockPos at) {
        world.func_180501_a(at,ResourcePorts.POWER.func_176223_P(),2);
        PowerPortTile port=(PowerPortTile)world.func_175625_s(at); port.place(EnumFacing.DOWN); DeferredTileLoad.flush(world);
        need(port.getCapability(CapabilityEnergy.ENERGY,EnumFacing.DOWN).receiveEnergy(16000,false)==16000,"charged installed supply");
        port.configure(port.settings(),1,ChannelList.of(POWER_CHANNEL));
    }

    /**
     * Uses the first non-momentary wireless switch in the registry. It sets its channel,
     * transmitter and latched state and stops there. It fails if none exists.
     */
    private static void placeSwitch(WorldServer world,BlockPos at,int channel,boolean on) {
        for(Block block:Block.field_149771_c) if(block instanceof BlockVandorSwitch && !((BlockVandorSwitch)block).isMomentary()) {
            world.func_180501_a(at,block.func_176223_P().func_177226_a(BlockVandorSwitch.FACING,EnumFacing.UP),2);
            TileEntityRedstoneChannel tile=(TileEntityRedstoneChannel)world.func_175625_s(at);
            tile.setRedstoneChannels(ChannelList.of(channel)); RedstoneFixtureTransmitters.equip(tile);
            tile.setLocalOn(on); RedstoneChannels.latchChanged(tile,on); return;
        }
        need(false,"wireless switch installed");
    }

    /**
     * Vehicle-local lookups subtract origin, so they only work after stage 1 has set it.
     */
    private static GearTileEntity arm(EntityGroundVehicle vehicle) {
        return (GearTileEntity)vehicle.view.func_175625_s(ARM.func_177973_b(origin));
    }
    private static TileEntityModuleRack rack() {
        return (TileEntityModuleRack)craft.view.func_175625_s(RACK.func_177973_b(origin));
    }

    /**
     * Returns the Arm-mounted or hull Dish. It returns null when the vehicle view has no
     * constructor at that cell, for example while the Dish is still assembling.
     */
    private static TileEntityConstructor dish(EntityGroundVehicle vehicle,boolean attached) {
        if(attached) {
            GearTileEntity arm=arm(vehicle);
            // While the Arm carries it, the Dish lives in the payload's nested view
            if(arm.payload()!=null&&!arm.payload().materialized()) for(TileEntity tile:arm.payload().view(arm).tiles.values())
                if(tile instanceof TileEntityConstructor) return (TileEntityConstructor)tile;
        }
        // When the payload has materialized, or for the hull Dish, the tile is read from the
        // vehicle view at its scanned cell.
        TileEntity tile=vehicle.view.func_175625_s((attached?ARM_DISH:HULL_DISH).func_177973_b(origin));
        return tile instanceof TileEntityConstructor?(TileEntityConstructor)tile:null;
    }

    /**
     * Logs the finished stage and resets the per-stage counters and click flags so the next stage
     * re-aims.
     */
    private static void next() {
        System.out.println("[evmevel] vehicle-arm-observer reached "+stage+" "+state);
        stage++; ticks=0; ready=false; clicked=false;
    }

    private static void need(boolean test,String detail) {
        if(!test) throw new IllegalStateException("Vehicle Arm observer stage="+stage+" tick="+ticks+": "+detail);
    }

    private VehicleArmObserverLiveChecks() {}
}

/*
 * Runs only when the environment flag equals "1". Each frame call takes a vehicle id and a gear
 * root position and steps through four stages. First it waits for the server to enter a pending
 * arm release at a fractional progress, then holds it for at least 16 world ticks. Once the
 * client's gear shows blocked at that same pose, it gives the survival player a configured
 * transmitter and right-clicks. It passes when both the server and the client show the arm moving
 * past the frozen progress, with one owner left.
 */
package com.evmevel.client;

import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.vehicle.EntityGroundVehicle;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Live client checks that a pending arm release is cancelled by a real right-click and the arm then resumes. */
public final class VehicleArmReleasePendingChecks {
    /**
     * Read once when the class loads, so changing the variable later has no effect.
     */
    private static final boolean ACTIVE =
            "1".equals(System.getenv("VANDOR_LABS_COUPLER_ARM_RELEASE_CANCEL_ONLY"));
    /**
     * frozen is the gear progress, and since the world time, both captured when the pending
     * release is first seen in stage 0.
     */
    private static int stage, frames, checks; private static long since; private static double frozen;
    private static boolean clicked;
    /**
     * Resolved in the static block; if the class or method is missing, loading fails with
     * ExceptionInInitializerError.
     */
    private static final java.lang.reflect.Method SAMPLE;
    static { try { SAMPLE=Class.forName("com.evmevel.gear.client.GearVisualMotion")
        .getDeclaredMethod("sample", com.evmevel.gear.GearTileEntity.class,float.class); SAMPLE.setAccessible(true); }
        catch(Exception failure){throw new ExceptionInInitializerError(failure);} }
    public static boolean active(){return ACTIVE;} private static void need(boolean condition,String why)
    {checks++;if(!condition)throw new IllegalStateException("Pending arm release: "+why+" stage="+stage+" frames="+frames);} 
    private static EntityGroundVehicle server(Minecraft mc,UUID id){return (EntityGroundVehicle)mc.func_71401_C().func_71218_a(0).func_175733_a(id);}
    /**
     * Scans the client's loaded entities each call and returns null while the vehicle has not
     * arrived, which the stages treat as keep waiting.
     */
    private static EntityGroundVehicle client(Minecraft mc,UUID id){for(net.minecraft.entity.Entity entity:mc.field_71441_e.field_72996_f)
        if(entity instanceof EntityGroundVehicle && entity.func_110124_au().equals(id)) return(EntityGroundVehicle)entity; return null;} 

    public static boolean tick(Minecraft mc,UUID id,BlockPos root) throws Exception {
        // frames restarts each stage, so the 600 bound applies per stage.
        frames++; need(frames<600,"bounded cancellation/client restoration");
        // Returns false every frame until the server reports a pending release. The first time it
        // does, it checks that neither the transfer flag nor the blocked flag was set.
        if(stage==0){boolean pending=mc.func_71401_C().func_175586_a(()->{EntityGroundVehicle v=server(mc,id);if(!com.evmevel.vehicle.VehicleCouplings.preparingArmRelease(v))return false;
            com.evmevel.gear.GearTileEntity gear=(com.evmevel.gear.GearTileEntity)v.view.func_175625_s(root);need(!v.transferInProgress&&!gear.motionBlocked(),"preparation does not mutate transfer or authoritative blocked flags");frozen=gear.progress();
            // frozen must lie strictly between 0 and 1. The wire probe is installed, at phase 4,
            // only after the pending state is seen.
            need(frozen>0&&frozen<1,"frozen fractional pose");since=v.field_70170_p.func_82737_E();return true;}).get();if(!pending)return false;stage=1;frames=0;CouplerWireProbe.install(mc);CouplerWireProbe.phase(4);return false;}
        if(stage==1){boolean enough=mc.func_71401_C().func_175586_a(()->{EntityGroundVehicle v=server(mc,id);com.evmevel.gear.GearTileEntity gear=(com.evmevel.gear.GearTileEntity)v.view.func_175625_s(root);
            // On every frame of the hold, progress must still equal frozen exactly and no coupling
            // transfer may be pending.
            need(com.evmevel.vehicle.VehicleCouplings.preparingArmRelease(v)&&gear.progress()==frozen&&!gear.motionBlocked()&&com.evmevel.vehicle.VehicleCouplingTransfer.pendingCount((WorldServer)v.field_70170_p)==0,"long pending keeps exact authority and starts no journal");
            // The hold lasts until at least 16 world ticks have passed since the pending state was
            // first seen.
            return v.field_70170_p.func_82737_E()-since>=16;}).get();if(!enough)return false;
            EntityGroundVehicle c=client(mc,id);if(c==null||c.view==null)return false;com.evmevel.gear.GearTileEntity g=(com.evmevel.gear.GearTileEntity)c.view.func_175625_s(root);
            // The client gear must be blocked, and its visual sample at partial tick 1.0 must be
            // within 1e-6 of frozen; otherwise the frame keeps waiting.
            if(g==null||!g.motionBlocked())return false; double sample=(Double)SAMPLE.invoke(null,g,1.0F); if(Math.abs(sample-frozen)>1.0e-6)return false;
            // The server player must be in survival mode. A transmitter with damage 3 and the one
            // channel list is placed in slot 0, and the container is synced to the client.
            mc.func_71401_C().func_152344_a(()->{EntityPlayerMP p=(EntityPlayerMP)mc.func_71401_C().func_184103_al().func_181057_v().get(0);need(p.field_71134_c.func_73081_b()==net.minecraft.world.GameType.SURVIVAL,"server remains Survival");p.func_70095_a(false);p.field_71071_by.field_70461_c=0;
                ItemStack stack=new ItemStack(ModItems.REDSTONE_TRANSMITTER,1,3);ItemRedstoneTransmitter.configure(stack,ChannelList.of(6154033));p.field_71071_by.func_70299_a(0,stack);p.field_71069_bz.func_75142_b();}).get();stage=2;frames=0;return false;}
        // Waits until the client sees survival mode, slot 0 and the configured transmitter. The
        // server is then checked again before the click.
        if(stage==2){if(mc.field_71442_b.func_178889_l()!=net.minecraft.world.GameType.SURVIVAL||mc.field_71439_g.field_71071_by.field_70461_c!=0||mc.field_71439_g.func_184614_ca().func_77973_b()!=ModItems.REDSTONE_TRANSMITTER||!ItemRedstoneTransmitter.channels(mc.field_71439_g.func_184614_ca()).equals(ChannelList.of(6154033)))return false;
            mc.func_71401_C().func_152344_a(()->{EntityPlayerMP p=(EntityPlayerMP)mc.func_71401_C().func_184103_al().func_181057_v().get(0);need(p.field_71071_by.field_70461_c==0&&p.func_184614_ca().func_77973_b()==ModItems.REDSTONE_TRANSMITTER&&ItemRedstoneTransmitter.channels(p.func_184614_ca()).equals(ChannelList.of(6154033)),"exact server mode/slot/channel tool before real cancellation input");}).get();
            mc.field_71439_g.func_70095_a(false);mc.field_71439_g.field_70125_A=-90.0F;mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(mc.field_71439_g.field_70177_z,-90.0F,false));mc.field_71442_b.func_187101_a(mc.field_71439_g,mc.field_71441_e,EnumHand.MAIN_HAND);clicked=true;stage=3;frames=0;return false;}
        // Every frame from stage 3 on ends up here. Resumed means the release is no longer
        // pending, the gear has a target, and progress is above frozen.
        boolean resumed=mc.func_71401_C().func_175586_a(()->{EntityGroundVehicle v=server(mc,id);com.evmevel.gear.GearTileEntity gear=(com.evmevel.gear.GearTileEntity)v.view.func_175625_s(root);if(com.evmevel.vehicle.VehicleCouplings.preparingArmRelease(v)||!gear.target()||gear.progress()<=frozen)return false;
            need(!v.transferInProgress&&!gear.motionBlocked()&&com.evmevel.vehicle.VehicleCouplingTransfer.pendingCount((WorldServer)v.field_70170_p)==0,"cancellation retains usable owner without ownership publication");int owners=0;
            // Counts live vehicles with a structure in the server world; exactly one proves the
            // click did not leave a duplicate owner.
            for(net.minecraft.entity.Entity e:v.field_70170_p.field_72996_f)if(e instanceof EntityGroundVehicle&&!e.field_70128_L&&((EntityGroundVehicle)e).structure!=null)owners++;need(owners==1,"no duplicate owner after changed input");return true;}).get();if(!resumed)return false;
        // The client copy must also be unblocked and past frozen before the run passes.
        EntityGroundVehicle c=client(mc,id);com.evmevel.gear.GearTileEntity gear=c==null||c.view==null?null:(com.evmevel.gear.GearTileEntity)c.view.func_175625_s(root);if(gear==null||gear.motionBlocked()||gear.progress()<=frozen)return false;
        need(clicked,"actual cancellation packet was sent");CouplerWireProbe.dump();System.out.println("[evmevel][reprolab] carried-arm-coupler-release-live PASS pendingCancellation checks="+checks+" actual16tickPause/clientClock/authorityUntouched/SurvivalTransmitter/changeRefusal/oneOwner/resume");
        return true;
    }
    private VehicleArmReleasePendingChecks(){}
}

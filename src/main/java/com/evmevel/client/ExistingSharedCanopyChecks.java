/*
 * Runs a staged check, driven by the client tick, on an existing canopy, ramp controller and
 * redstone channel whose coordinates come from system properties. Stage 0 loads all three on the
 * server and moves the server player beside the canopy. It then rewrites the canopy's saved state
 * to closed at zero progress and reloads it. Later stages click the canopy twice from the client,
 * reload it while it waits, and switch the channel off. They then require the ramp to finish
 * retracting before the canopy settles closed. A registered Watch checks every end-of-tick on that
 * world that the canopy holds progress 1 while the ramp is moving or open.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Loads the selected real shared Canopy/Moat, then drives the normal ramp-to-canopy dependency. */
final class ExistingSharedCanopyChecks {
    /**
     * Set once in stage 0 and read by both the stage code and Watch through canopy() and ramp().
     */
    private static BlockPos owner, rampPos, source;
    /**
     * stage goes 0 to 5 and then jumps to 7. ticks counts every unfinished call, so a run that
     * spends 1,200 calls before reaching stage 7 fails with the current stage in the message.
     */
    private static int stage, ticks;
    /**
     * Server world time saved at the start of each 30-tick settle wait in stages 3 and 5.
     */
    private static long since;
    private static Watch watch;

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("existing shared canopy: " + message);
    }

    /**
     * A missing property splits to a single element, so require fails. Each part is trimmed, so
     * "10, 64 ,-5" gives (10, 64, -5). A non-integer part throws NumberFormatException.
     */
    private static BlockPos coordinate(String key) {
        String[] xyz = System.getProperty("evmevel." + key, "").split(",");
        require(xyz.length == 3, "set " + key + "=x,y,z");
        return new BlockPos(Integer.parseInt(xyz[0].trim()), Integer.parseInt(xyz[1].trim()), Integer.parseInt(xyz[2].trim()));
    }

    private static WorldServer world(Minecraft mc) { return mc.func_71401_C().func_71218_a(0); }
    private static TileEntityCanopy canopy(WorldServer world) { return TileEntityCanopy.at(world, owner); }
    private static TileEntityRampController ramp(WorldServer world) { return (TileEntityRampController)world.func_175625_s(rampPos); }

    public static final class Watch {
        final WorldServer world; boolean armed; int moving; String failure;
        Watch(WorldServer world) { this.world = world; }
        @SubscribeEvent
        public void tick(TickEvent.WorldTickEvent event) {
            // Stays inactive until stage 2 arms it, and reacts only to this world in the END
            // phase.
            if (!armed || event.world != world || event.phase != TickEvent.Phase.END) return;
            TileEntityRampController actualRamp = ramp(world); TileEntityCanopy actualCanopy = canopy(world);
            // Stage 4 requires at least one counted moving tick as proof that a retraction really
            // ran.
            if (actualRamp.isMoving()) moving++;
            // failure is never cleared, so the next tick() call throws it through the check at the
            // top of tick().
            if ((actualRamp.isMoving() || actualRamp.isOpen()) && actualCanopy.progress != 1.0F)
                failure = "canopy left open endpoint before ramp retraction completed: " + actualCanopy.progress + " moving=" + actualRamp.isMoving() + " open=" + actualRamp.isOpen();
        }
    }

    /**
     * Empties the main hand first so the interaction hits the canopy block itself, at the centre
     * of its top face. Any result other than SUCCESS fails the check.
     */
    private static void click(Minecraft mc) {
        mc.field_71439_g.func_70095_a(false); mc.field_71439_g.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        require(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, owner, EnumFacing.UP, new Vec3d(owner).func_72441_c(0.5, 0.5, 0.5), EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS, "real native canopy click accepted");
    }

    /**
     * Returns true only after stage 7 is reached. Every block that touches server tiles runs in a
     * scheduled task, and get() waits for it, so an exception thrown inside arrives wrapped by the
     * future.
     */
    static boolean tick(Minecraft mc, int hold) throws Exception {
        if (stage == 7) return true;
        require(++ticks < 1_200, "timeout stage=" + stage);
        if (watch != null) require(watch.failure == null, watch.failure);
        if (stage == 0) {
            // hold is supplied by the caller, and nothing happens until it reaches 40.
            if (hold < 40) return false;
            owner = coordinate("sharedCanopyPos"); rampPos = coordinate("sharedRampPos"); source = coordinate("sharedSourcePos");
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(mc);
                world.func_175726_f(owner); world.func_175726_f(rampPos); world.func_175726_f(source);
                require(canopy(world) != null && ramp(world) != null, "selected real pair loaded");
                require(world.func_175625_s(source) instanceof TileEntityRedstoneChannel, "selected real latch loaded");
                require(((TileEntityRedstoneChannel)world.func_175625_s(source)).isLocalOn(), "real shared latch initially HIGH");
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
                actor.func_184210_p(); actor.func_70095_a(false); actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                actor.field_71075_bZ.field_75101_c = true; actor.field_71075_bZ.field_75100_b = true; actor.func_71016_p();
                // Puts the player 0.5 into the block on x, one block up, and three blocks toward
                // negative z from the canopy.
                actor.func_70634_a(owner.func_177958_n() + 0.5, owner.func_177956_o() + 1, owner.func_177952_p() - 3);
                // Registered here but left unarmed until the second click, so the forced-closed
                // reload below is not judged.
                watch = new Watch(world); FMLCommonHandler.instance().bus().register(watch);
                System.out.println("[evmevel][reprolab] existing-shared-canopy BEFORE " + canopy(world).func_189515_b(new NBTTagCompound()));
                // Saves the canopy, forces Open false, Progress 0 and no reservation wait into the
                // tag, then reads it back. onLoad and sync make the forced state take effect and
                // reach the client.
                TileEntityCanopy loaded = canopy(world); NBTTagCompound unsafe = loaded.func_189515_b(new NBTTagCompound());
                unsafe.func_74757_a("Open", false); unsafe.func_74776_a("Progress", 0.0F); unsafe.func_74757_a("CanopyWaitingForReservations", false);
                loaded.func_145839_a(unsafe); loaded.onLoad(); loaded.sync();
                System.out.println("[evmevel][reprolab] existing-shared-canopy unsafe-closed-reload imposed; actual ramp/source geometry unchanged");
            }).get();
            stage = 1; return false;
        }
        // Returns false until the client has its own copy of the canopy.
        TileEntityCanopy client = TileEntityCanopy.at(mc.field_71441_e, owner); if (client == null) return false;
        // Stage 1 clicks only once the client copy shows progress 1, waiting for reservations,
        // with the target closed. Stage 2 clicks again once the target reads open.
        if (stage == 1 && client.progress == 1.0F && client.waitingForReservations && !client.targetOpen) { click(mc); stage = 2; return false; }
        if (stage == 2 && client.progress == 1.0F && client.targetOpen) {
            click(mc);
            // Arming and the start time are set on the server thread, which is the thread Watch
            // runs on.
            mc.func_71401_C().func_152344_a(() -> { watch.armed = true; since = world(mc).func_82737_E(); }).get();
            stage = 3; return false;
        }
        if (stage == 3) {
            boolean[] ready = {false};
            // A one-element array carries the result out of the lambda, because a captured local
            // cannot be assigned.
            mc.func_71401_C().func_152344_a(() -> ready[0] = world(mc).func_82737_E() - since >= 30).get();
            if (!ready[0]) return false;
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(mc);
                // After 30 ticks the server canopy must still be at progress 1, waiting, with the
                // target closed.
                require(canopy(world).progress == 1.0F && canopy(world).waitingForReservations && !canopy(world).targetOpen, "manual HIGH close waits for deployed Moat");
                // Round-trip the canopy through NBT and reload it while it is still waiting.
                TileEntityCanopy canopy = canopy(world); canopy.func_145839_a(canopy.func_189515_b(new NBTTagCompound())); canopy.onLoad();
                ((TileEntityRedstoneChannel)world.func_175625_s(source)).setLocalOn(false);
            }).get();
            stage = 4; return false;
        }
        // Acts once the client shows the canopy fully closed. The server ramp must already be
        // neither moving nor open, and Watch must have seen movement and no failure.
        if (stage == 4 && client.progress == 0.0F && !client.targetOpen && !client.waitingForReservations) {
            mc.func_71401_C().func_152344_a(() -> {
                require(!ramp(world(mc)).isMoving() && !ramp(world(mc)).isOpen(), "real Moat reached retract endpoint before canopy closed");
                require(watch.moving > 0, "normal world observed actual retraction"); require(watch.failure == null, watch.failure);
                since = world(mc).func_82737_E();
            }).get();
            stage = 5; return false;
        }
        if (stage == 5) {
            boolean[] ready = {false};
            mc.func_71401_C().func_152344_a(() -> ready[0] = world(mc).func_82737_E() - since >= 30).get();
            if (!ready[0]) return false;
            mc.func_71401_C().func_152344_a(() -> {
                // After 30 more ticks the canopy must still be at progress 0 and not waiting. Only
                // then is the watch disarmed and unregistered.
                require(canopy(world(mc)).progress == 0.0F && !canopy(world(mc)).waitingForReservations, "closed endpoint stays settled");
                require(watch.failure == null, watch.failure); watch.armed = false;
                FMLCommonHandler.instance().bus().unregister(watch);
                System.out.println("[evmevel][reprolab] existing-shared-canopy AFTER " + canopy(world(mc)).func_189515_b(new NBTTagCompound()));
            }).get();
            // Stage 6 is skipped. 7 is the value that makes every later call return true at once.
            stage = 7; System.out.println("[evmevel][reprolab] existing-shared-canopy PASS exact-copy unsafe-closed-load-reopens manual-click-HIGH pending-reload real-source-OFF every-normal-server-tick waits-full-retraction stable-close");
            return true;
        }
        return false;
    }
}

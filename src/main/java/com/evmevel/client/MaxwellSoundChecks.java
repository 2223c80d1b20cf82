/*
 * Drives a multi-stage sound test of the Maxwell drives, advanced one client tick at a time by
 * repeated calls to tick until it returns true. Work that must touch the server world runs as
 * lambdas through the integrated server; the returned Future is kept in pending, and tick waits
 * for it before doing anything else. The stages run in the order 0, 1, 7, 8, 9, 10, 2, 3, 11, 12,
 * 4, 6, 5 and check playing voices, whether real sound-system sources are playing, and option
 * volumes. State lives in static fields, so one run at a time is assumed.
 */
package com.evmevel.client;

import com.evmevel.drives.DriveSettings;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.drives.MaxwellSoundSynth;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.EntityGroundVehicle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.audio.SoundManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import paulscode.sound.SoundSystem;

final class MaxwellSoundChecks {
    /**
     * SMALL holds the 3-wide engine and LARGE, offset by 10 from it, holds the 9-wide engine; both
     * positions are used on the server and the client.
     */
    private static final BlockPos SMALL = new BlockPos(260, 100, 260);
    private static final BlockPos LARGE = SMALL.func_177965_g(10);
    /**
     * Future of the last server task; while it is unfinished, tick does nothing.
     */
    private static Future<?> pending;
    /**
     * Current stage; require adds it to every failure message.
     */
    private static int stage;
    /**
     * Ticks since the last server task finished or a stage reset it, checked against the 600-tick
     * timeout.
     */
    private static int ticks;
    /**
     * Written by a server-thread lambda and read by the client in stage 5 to find the spawned
     * vehicle.
     */
    private static int craftId;
    /**
     * The player's BLOCKS and MASTER volumes, saved in stage 0 and put back only when the test
     * passes.
     */
    private static float blocksVolume;
    private static float masterVolume;
    /**
     * Source names recorded before a mute, so later stages can prove that unmuting created new
     * sources instead of reusing them.
     */
    private static String firstMutedSource;
    private static String secondMutedSource;

    private MaxwellSoundChecks() {
    }

    /**
     * Returns true only once every stage has passed. Any failed check throws
     * IllegalStateException.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        // Waits until the player, the client world and the integrated server all exist.
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.func_71401_C() == null) return false;
        if (pending != null) {
            if (!pending.isDone()) return false;
            // get rethrows, wrapped, any exception raised by the server task, so a failed
            // server-side require ends the run here.
            pending.get();
            pending = null;
            ticks = 0;
        }
        // The timeout counts from the last task completion or reset, so each stage gets its own
        // 600-tick budget.
        require(++ticks < 600, "timeout voices=" + MaxwellSoundPlayer.describe());

        if (stage == 0) {
            mc.field_71474_y.field_82881_y = false;
            blocksVolume = mc.field_71474_y.func_186711_a(SoundCategory.BLOCKS);
            masterVolume = mc.field_71474_y.func_186711_a(SoundCategory.MASTER);
            // Both categories are forced to full volume so gain and audibility checks do not
            // depend on the player's settings.
            mc.field_71474_y.func_186712_a(SoundCategory.BLOCKS, 1.0F);
            mc.field_71474_y.func_186712_a(SoundCategory.MASTER, 1.0F);
            pending = mc.func_71401_C().func_152344_a(() -> build(mc));
            // Runs on the client thread while the server builds the scene.
            writeSamples(output);
            stage = 1;
            return false;
        }

        TileEntityConstructor small = client(mc, SMALL);
        TileEntityConstructor large = client(mc, LARGE);
        if (small == null || large == null) return false;
        if (stage == 1) {
            // Allows at least 40 ticks after the build before voices are looked at, and the synth
            // levels must then reach 0.6 (spooled up).
            if (ticks < 40) return false;
            MaxwellSoundPlayer.Voice a = MaxwellSoundPlayer.voice(small);
            MaxwellSoundPlayer.Voice b = MaxwellSoundPlayer.voice(large);
            if (a == null || b == null || a.synth.level() < 0.6 || b.synth.level() < 0.6) return false;
            System.out.println("[evmevel] maxwell-sound voices " + MaxwellSoundPlayer.describe());
            require(MaxwellSoundPlayer.voices() == 2 && a.playing && b.playing, "both active drives play");
            require(soundSystemPlaying(mc, a.name) && soundSystemPlaying(mc, b.name),
                    "the sound system reports both sources playing");
            // The widths match the sizes 3 and 9 given to assemble in build.
            require(b.distance > a.distance && b.gain > a.gain && b.width == 9 && a.width == 3,
                    "the 9 x 9 x 12 is louder and carries farther");
            firstMutedSource = a.name;
            secondMutedSource = b.name;
            // Muting BLOCKS should release both voices; stage 7 waits for that.
            mc.field_71474_y.func_186712_a(SoundCategory.BLOCKS, 0.0F);
            ticks = 0;
            stage = 7;
            return false;
        }

        // Shared wait for silence after a mute. Stages 7 and 11 restore BLOCKS and stage 9
        // restores MASTER, then stage++ moves to 8, 10 or 12 respectively.
        if (stage == 7 || stage == 9 || stage == 11) {
            if (MaxwellSoundPlayer.voices() != 0 || soundSystemPlaying(mc, firstMutedSource)
                    || soundSystemPlaying(mc, secondMutedSource)) return false;
            mc.field_71474_y.func_186712_a(stage == 9 ? SoundCategory.MASTER : SoundCategory.BLOCKS, 1.0F);
            ticks = 0;
            stage++;
            return false;
        }

        if (stage == 8 || stage == 10) {
            MaxwellSoundPlayer.Voice a = MaxwellSoundPlayer.voice(small);
            MaxwellSoundPlayer.Voice b = MaxwellSoundPlayer.voice(large);
            if (a == null || b == null || a.synth.level() < 0.6 || b.synth.level() < 0.6
                    || !soundSystemPlaying(mc, a.name) || !soundSystemPlaying(mc, b.name)) return false;
            // New source names are required, because muting released the old ones.
            require(!a.name.equals(firstMutedSource) && !b.name.equals(secondMutedSource),
                    "unmuting recreates released sources");
            if (stage == 8) {
                firstMutedSource = a.name;
                secondMutedSource = b.name;
                mc.field_71474_y.func_186712_a(SoundCategory.MASTER, 0.0F);
                ticks = 0;
                stage = 9;
                return false;
            }
            // After the second unmute check, the small drive gets sound variant 0 and the block
            // under LARGE that build placed is removed, so both voices should wind down.
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = player(mc).func_71121_q();
                TileEntityConstructor tile = (TileEntityConstructor) world.func_175625_s(SMALL);
                DriveSettings settings = tile.driveSettings();
                tile.configureDrive(settings.withSound(0, settings.tone, settings.rumble, settings.volume));
                world.func_175698_g(LARGE.func_177977_b());
            });
            // pending resets ticks to 0 when this task finishes, so in stage 2 ticks measures the
            // time from the shutdown to silence.
            stage = 2;
            return false;
        }

        if (stage == 2) {
            if (MaxwellSoundPlayer.voice(small) != null || MaxwellSoundPlayer.voice(large) != null) return false;
            // More than 20 ticks before both voices are gone shows a gradual fade rather than an
            // instant cut.
            require(ticks > 20, "switching a drive off spools its sound down rather than cutting it: " + ticks);
            // Selecting LARGE as preview should make it play even though its drive is now
            // inactive.
            MaxwellSoundPlayer.preview = large;
            stage = 3;
            return false;
        }

        if (stage == 3) {
            MaxwellSoundPlayer.Voice preview = MaxwellSoundPlayer.voice(large);
            if (preview == null || preview.synth.level() < 0.6) return false;
            require(preview.playing && large.maxwellActiveLevel() == 0, "preview plays an idle drive");
            // Both names are set to the single preview source so the shared mute wait in stage 11
            // checks it.
            firstMutedSource = secondMutedSource = preview.name;
            mc.field_71474_y.func_186712_a(SoundCategory.BLOCKS, 0.0F);
            ticks = 0;
            stage = 11;
            return false;
        }

        if (stage == 12) {
            MaxwellSoundPlayer.Voice preview = MaxwellSoundPlayer.voice(large);
            if (preview == null || preview.synth.level() < 0.6 || !soundSystemPlaying(mc, preview.name)) return false;
            require(MaxwellSoundPlayer.preview == large && !preview.name.equals(firstMutedSource),
                    "muting preserves preview selection and unmuting resumes it");
            MaxwellSoundPlayer.preview = null;
            // Resets the small drive's sound settings from an empty tag and reconfigures the
            // machine with the fourth settings flag false where build used true; stage 4 then
            // expects an idle, inactive drive that still plays.
            pending = mc.func_71401_C().func_152344_a(() -> {
                TileEntityConstructor tile = (TileEntityConstructor) player(mc).func_71121_q().func_175625_s(SMALL);
                tile.configureDrive(DriveSettings.read(new NBTTagCompound()));
                tile.configureMachine(new NavigationScreenSettings(-1, false, 1, false, false), new int[0], false,
                        127, 0, ChannelList.EMPTY);
            });
            stage = 4;
            return false;
        }

        if (stage == 4) {
            MaxwellSoundPlayer.Voice idle = MaxwellSoundPlayer.voice(small);
            // The lower 0.29 threshold accepts an idle level, which is below the 0.6 used for
            // running drives.
            if (idle == null || idle.synth.level() < 0.29 || small.maxwellActiveLevel() != 0) return false;
            require(soundSystemPlaying(mc, idle.name),
                    "fueled block drive with legacy sound defaults has a playing idle source");
            pending = mc.func_71401_C().func_152344_a(() -> {
                TileEntityConstructor tile = (TileEntityConstructor) player(mc).func_71121_q()
                        .func_175625_s(SMALL);
                DriveSettings settings = tile.driveSettings();
                tile.configureDrive(settings.withSound(2, 12, 13, settings.volume));
                // Moves the player next to the small engine, unmounted, so the variant 2 check
                // happens as a bystander.
                player(mc).field_71135_a.func_147364_a(SMALL.func_177958_n() + 0.5,
                        SMALL.func_177956_o() + 1, SMALL.func_177952_p() - 2, 0.0F, 0.0F);
            });
            stage = 6;
            return false;
        }

        if (stage == 6) {
            MaxwellSoundPlayer.Voice idle = MaxwellSoundPlayer.voice(small);
            if (idle == null || idle.variant != 2 || idle.synth.level() < 0.29
                    || !soundSystemPlaying(mc, idle.name)) return false;
            require(small.maxwellActiveLevel() == 0 && mc.field_71439_g.func_184187_bx() == null,
                    "Sci-Fi plays in Block mode beside an unoccupied engine");
            require(small.driveSettings().tone == 12 && small.driveSettings().rumble == 13,
                    "engine settings reach the placed client tile");
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = player(mc).func_71121_q();
                // Captures the small engine's construction as a ground vehicle and spawns it 4
                // blocks off, with no rider.
                EntityGroundVehicle craft = MaxwellRuntimeChecks.capture(world,
                        (TileEntityConstructor) world.func_175625_s(SMALL));
                craft.func_70107_b(SMALL.func_177958_n() + 4, SMALL.func_177956_o(), SMALL.func_177952_p() - 4);
                require(world.func_72838_d(craft), "spawn a nearby unoccupied Taxi");
                craftId = craft.func_145782_y();
            });
            stage = 5;
            return false;
        }

        // Any stage number not handled above just waits here.
        if (stage != 5) return false;
        Entity entity = mc.field_71441_e.func_73045_a(craftId);
        if (!(entity instanceof EntityGroundVehicle)) return false;
        EntityGroundVehicle craft = (EntityGroundVehicle) entity;
        // The vehicle's client-side view may arrive after the entity itself, so the loop waits for
        // it.
        if (craft.view == null) return false;
        boolean heard = false;
        // Passes if any constructor tile in the vehicle has a voice above level 0.28 with a
        // playing source.
        for (TileEntity tile : craft.view.tiles.values()) if (tile instanceof TileEntityConstructor) {
            MaxwellSoundPlayer.Voice voice = MaxwellSoundPlayer.voice((TileEntityConstructor) tile);
            heard |= voice != null && voice.synth.level() > 0.28 && soundSystemPlaying(mc, voice.name);
        }
        if (!heard) return false;
        // The volumes are put back only after the final check, just before the pass message.
        require(mc.field_71439_g.func_184187_bx() == null, "Taxi engine is audible to a bystander");
        mc.field_71474_y.func_186712_a(SoundCategory.BLOCKS, blocksVolume);
        mc.field_71474_y.func_186712_a(SoundCategory.MASTER, masterVolume);
        System.out.println("[evmevel] maxwell-sound PASS two drives play positional sources, mute releases "
                + "sources and unmute resumes them, larger is louder and farther, Sound Off and shutdown end "
                + "them, preview plays an idle drive");
        return true;
    }

    /**
     * Runs on the server thread. It makes the player a flying creative player, clears a box from
     * SMALL-(4,2,4) to LARGE+(12,12,14), and lays a floor across it at the box's lowest layer. It
     * then assembles, half-fuels and configures both engines and places a block under each root,
     * which the stage 10 task later removes under LARGE.
     */
    private static void build(Minecraft mc) {
        EntityPlayerMP player = player(mc);
        WorldServer world = player.func_71121_q();
        player.func_71033_a(GameType.CREATIVE);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        for (BlockPos p : BlockPos.func_177980_a(SMALL.func_177982_a(-4, -2, -4),
                LARGE.func_177982_a(12, 12, 14))) if (!world.func_175623_d(p)) world.func_175698_g(p);
        for (BlockPos p : BlockPos.func_177980_a(SMALL.func_177982_a(-4, -2, -4),
                LARGE.func_177982_a(12, -2, 14)))
            world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
        for (BlockPos root : new BlockPos[]{SMALL, LARGE}) {
            TileEntityConstructor engine = MaxwellRuntimeChecks.assemble(world, root,
                    root == SMALL ? 3 : 9, EnumFacing.NORTH, 0, 0);
            // Half the capacity is used, and fill must accept all of it or the run fails on
            // "fuel".
            int part = engine.maxwellCapacity() / 2;
            require(MaxwellRuntimeChecks.inlet(engine, EnumFacing.NORTH)
                    .fill(new FluidStack(MaxwellRuntimeChecks.testFuel(), part), true) == part, "fuel");
            engine.configureMachine(new NavigationScreenSettings(-1, false, 1, true, false), new int[0], false,
                    127, 0, ChannelList.EMPTY);
            world.func_180501_a(root.func_177977_b(), Blocks.field_150451_bX.func_176223_P(), 3);
        }
        player.field_71135_a.func_147364_a(SMALL.func_177958_n() + 7, SMALL.func_177956_o() + 3,
                SMALL.func_177952_p() - 8, 0.0F, 10.0F);
    }

    /**
     * Writes four WAV files, variants 1 and 2 at widths 3 and 9, each rendered at full throttle.
     * 132300 bytes of 16-bit mono at 22050 Hz is 66150 samples, which is 3 seconds.
     */
    private static void writeSamples(File output) {
        for (int variant = 1; variant <= 2; variant++) for (int width : new int[]{3, 9}) {
            MaxwellSoundSynth synth = new MaxwellSoundSynth(variant, width, width);
            synth.throttle(1.0);
            byte[] pcm = new byte[132300];
            synth.render(pcm);
            File file = new File(output, "maxwell_sound-"
                    + MaxwellSoundSynth.label(variant).toLowerCase(Locale.ROOT).replace("-", "")
                    + "-" + width + ".wav");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(wavHeader(pcm.length));
                out.write(pcm);
            } catch (IOException failure) {
                throw new IllegalStateException("maxwell-sound sample " + file, failure);
            }
        }
    }

    /**
     * Builds a 44-byte little-endian PCM header: format 1, 1 channel, 22050 Hz, byte rate 44100,
     * block align 2, 16 bits. The RIFF size is 36 plus the data length, the bytes that follow the
     * first 8.
     */
    private static byte[] wavHeader(int bytes) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 22050;
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
        return b.array();
    }

    /**
     * Asks the paulscode sound system directly whether a source is playing, reaching it by
     * reflection through the sound handler and manager. Each field is looked up by both of its
     * names, and a reflection failure becomes IllegalStateException.
     */
    private static boolean soundSystemPlaying(Minecraft mc, String name) {
        try {
            Object manager = ReflectionHelper.findField(SoundHandler.class, "sndManager", "field_147694_f")
                    .get(mc.func_147118_V());
            SoundSystem system = (SoundSystem) ReflectionHelper.findField(SoundManager.class, "sndSystem",
                    "field_148620_e").get(manager);
            return system.playing(name);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Returns null when the client has not loaded the tile yet or it is another type, so callers
     * simply wait.
     */
    private static TileEntityConstructor client(Minecraft mc, BlockPos pos) {
        TileEntity tile = mc.field_71441_e.func_175625_s(pos);
        return tile instanceof TileEntityConstructor ? (TileEntityConstructor) tile : null;
    }

    /**
     * Takes the first player in the server's list; the test assumes a single local player.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("maxwell-sound stage=" + stage + " " + message);
    }
}

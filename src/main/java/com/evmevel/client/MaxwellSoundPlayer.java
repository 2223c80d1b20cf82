/*
 * Streams synthesized engine sound for up to MAX_VOICES nearby Maxwell-enabled constructors. On
 * each client tick end, tick selects constructors from the world's tile entities (rescanned every
 * 20 ticks) and from tiles carried by loaded ground vehicles, then keeps one Voice per selected
 * constructor in VOICES and updates its position, tone, throttle and volume. Each voice is a raw
 * 16-bit mono PCM stream on the paulscode SoundSystem, which is reached through reflection. A
 * daemon executor calls pump every 25 ms to keep each stream about 0.2 s ahead of playback. tick
 * and pump are both static synchronized, so the client thread and the audio thread share VOICES
 * and the voice fields under the class lock.
 */
package com.evmevel.client;

import com.evmevel.drives.DriveSettings;
import com.evmevel.drives.MaxwellSoundSelection;
import com.evmevel.drives.MaxwellSoundSynth;
import com.evmevel.navigation.NavigationVehicle;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleLookup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.audio.SoundManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;

import paulscode.sound.SoundSystem;

/** Streams synthesized Maxwell engine sound from the nearest drives. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class MaxwellSoundPlayer {
   /**
    * Capacity given to the MaxwellSoundSelection that nearest builds, and so the number of
    * constructors that can be voiced in one tick.
    */
   static final int MAX_VOICES = 4;
   /**
    * Samples per rendered block; since samples are 16-bit, each block is 2048 bytes.
    */
   static final int BLOCK_SAMPLES = 1024;
   /**
    * Seconds of audio queued ahead of the estimated playback point. At 22050 Hz this is 4410
    * samples, so a fresh stream gets 5 blocks (5120 samples) before play starts.
    */
   private static final double LEAD = 0.20D;
   /**
    * 22050 Hz, 16-bit, mono, signed, little-endian; the 22050 constants and the
    * two-bytes-per-sample block size in feed must match this format.
    */
   private static final AudioFormat FORMAT = new AudioFormat(22050F, 16, 1, true, false);

   /**
    * One streaming source per constructor. name is the SoundSystem source name, and variant and
    * width fix the synth, so a change to either replaces the whole voice.
    */
   static final class Voice {
      final String name;
      final MaxwellSoundSynth synth;
      final int variant;
      final int width;
      /**
       * start is the nanoTime that lines up with sample zero of the stream (moved forward after an
       * underrun); fed counts the samples queued so far.
       */
      long start;
      long fed;
      boolean playing;
      double gain;
      double volume;
      double distance;
      Vec3d position;
      /**
       * Set only for constructors selected in the current tick. Unselected voices get throttle 0
       * and stay until their synth reports silent.
       */
      boolean wanted;

      Voice(String name, int variant, int width) {
         this.name = name;
         this.variant = variant;
         this.width = width;
         this.synth = new MaxwellSoundSynth(variant, width, name.hashCode());
      }
   }
   /**
    * Iteration follows insertion order, which is the order pump and describe walk the voices.
    */
   private static final Map<TileEntityConstructor, Voice> VOICES = new LinkedHashMap();
   /**
    * Looked up on the first soundSystem call and reused afterwards.
    */
   private static Field managerField;
   private static Field systemField;
   private static Field loadedField;
   /**
    * The SoundSystem seen on the last tick; pump reads it from the audio thread. When it changes,
    * voices are dropped without stop calls, because their sources belonged to the old system.
    */
   private static SoundSystem lastSystem;
   private static ScheduledExecutorService audio;
   /**
    * Creates the executor only once. The daemon thread does not keep the JVM alive, and the fixed
    * delay means 25 ms pass between the end of one pump and the start of the next.
    */
   private static void startPump() {
      if (audio != null) return;
      audio = Executors.newSingleThreadScheduledExecutor(task -> {
         Thread thread = new Thread(task, "Maxwell engine audio");
         thread.setDaemon(true);
         return thread;
      });
      audio.scheduleWithFixedDelay(MaxwellSoundPlayer::pump, 25L, 25L, TimeUnit.MILLISECONDS);
   }
   /**
    * Only tops up voices that are already playing and not silent; new voices are opened by tick.
    */
   private static synchronized void pump() {
      if (lastSystem == null) return;
      for (Voice voice : VOICES.values()) if (voice.playing && !voice.synth.silent()) feed(lastSystem, voice);
   }

   /**
    * Counter that gives each new Voice a distinct source name for the session.
    */
   private static int nextName;
 /**
  * A constructor that plays at the listener's position with full throttle. It is selected whatever
  * its distance or engine level, and it takes its settings from an open GuiNavigationTable.
  */
 static TileEntityConstructor preview;
 private static final int SCAN_TICKS = 20;
   /**
    * Cache of the world's constructor tile entities; nearest refreshes it.
    */
   private static final List<TileEntityConstructor> CANDIDATES = new ArrayList();
   private static World scannedWorld;
   private static long scannedAt;
   private MaxwellSoundPlayer() {
   }

   @SubscribeEvent
   public static synchronized void tick(TickEvent.ClientTickEvent event) {
      // Runs the update once per tick, in the END phase only.
      if(event.phase != TickEvent.Phase.END) return;
      Minecraft mc = Minecraft.func_71410_x();
      SoundSystem system = soundSystem(mc);
      if(system != lastSystem) {
         VOICES.clear();
         lastSystem = system;
      }
      // Null when the manager is not loaded or the reflection fails; voices were already cleared
      // above in that case.
      if(system == null) return;
      if(mc.field_71441_e != null && mc.field_71439_g != null) {
         if(mc.func_147113_T()) {
            stopAll(system);
            return;
         }
         // A zero MASTER or BLOCKS category level silences every stream, instead of feeding audio
         // at zero volume.
         if(mc.field_71474_y.func_186711_a(SoundCategory.MASTER) <= 0.0F || mc.field_71474_y.func_186711_a(SoundCategory.BLOCKS) <= 0.0F) {
            stopAll(system);
            return;
         }
         Vec3d listener = mc.field_71439_g.func_174824_e(1.0F);
         MaxwellSoundSelection<TileEntityConstructor> nearest = nearest(mc, listener);
         // Clears the marks so that only constructors selected this tick are marked below.
         for(Voice voice : VOICES.values()) voice.wanted = false;
         for(int i = 0; i < nearest.size(); ++i) {
            TileEntityConstructor c = nearest.get(i);
            DriveSettings settings = soundSettings(mc, c);
            Voice voice = VOICES.get(c);
            // A new variant or width needs a new synth, so the old source is released and a new
            // voice with a new name takes its place.
            if(voice != null && (voice.variant != settings.sound || voice.width != c.structureWidth())) {
               release(system, voice);
               VOICES.remove(c);
               voice = null;
            }
            if(voice == null) {
               voice = new Voice("evmevel_maxwell_" + nextName++, settings.sound, c.structureWidth());
               VOICES.put(c, voice);
            }
            voice.wanted = true;
            // The preview plays at the listener; other constructors use their render-box center,
            // mapped through a craft when NavigationVehicle.craft returns one.
            voice.position = c == preview ? listener : position(c, NavigationVehicle.craft(c.func_145831_w()));
            voice.synth.shape(settings.tone, settings.rumble);
            voice.synth.throttle(c == preview ? 1.0D : engineLevel(c));
            voice.distance = MaxwellSoundSynth.fadeDistance(voice.width);
            // settings.volume is scaled from 0–15 before the square root: 15 gives 1.0, 6 gives
            // sqrt(0.4) ≈ 0.63, and 0 gives silence, all times the width factor.
            voice.gain = Math.sqrt((double) settings.volume / 15.0D) * MaxwellSoundSynth.sizeGain(voice.width);
            // The final source volume includes the BLOCKS category level and is capped at 1.
            voice.volume = Math.min(1.0D, voice.gain * (double) mc.field_71474_y.func_186711_a(SoundCategory.BLOCKS));
         }
         // Sweeps every voice, including those not selected this tick.
         Iterator<Map.Entry<TileEntityConstructor, Voice>> entries = VOICES.entrySet().iterator();
         while(entries.hasNext()) {
            Map.Entry<TileEntityConstructor, Voice> entry = entries.next();
            Voice voice = entry.getValue();
            // Unselected voices fade out through the synth instead of being cut off.
            if(!voice.wanted) voice.synth.throttle(0.0D);
            // Silent voices are released, and so are voices with no position, since they cannot be
            // opened as a source.
            if(voice.synth.silent() || voice.position == null) {
               release(system, voice);
               entries.remove();
               continue;
            }
            // The first feed opens the stream and starts playback; after that, pump keeps it
            // topped up.
            if(!voice.playing) {
               feed(system, voice);
               startPump();
            }
         }
      } else {
         // With no world or player, every stream stops, and the candidate cache is dropped so the
         // next world triggers a rescan.
         stopAll(system);
         CANDIDATES.clear();
         scannedWorld=null;
      }
   }

   /**
    * Rescans when the world object changes, when 20 ticks have passed, or when time moved
    * backwards. For example, with scannedAt 100, a time of 119 reuses the cache and 120 rescans.
    */
   private static MaxwellSoundSelection<TileEntityConstructor> nearest(Minecraft mc, Vec3d listener) {
      MaxwellSoundSelection<TileEntityConstructor> found = new MaxwellSoundSelection(MAX_VOICES);
      long now=mc.field_71441_e.func_82737_E();
      if(scannedWorld!=mc.field_71441_e||now-scannedAt>=SCAN_TICKS||now<scannedAt){
         CANDIDATES.clear();
         for(TileEntity tile:mc.field_71441_e.field_147482_g)if(tile instanceof TileEntityConstructor)CANDIDATES.add((TileEntityConstructor)tile);
         scannedWorld=mc.field_71441_e;scannedAt=now;
      }
      // World tiles are passed with a null craft, so their positions stay in world coordinates;
      // carried tiles pass their craft so positions are converted.
      for(int i=0;i<CANDIDATES.size();++i)consider(mc,found,CANDIDATES.get(i),null,listener);
      for(EntityGroundVehicle craft:VehicleLookup.loaded(mc.field_71441_e))if(!craft.field_70128_L&&craft.view!=null)
         for(TileEntity tile:craft.view.tiles.values())consider(mc,found,tile,craft,listener);
      return found;
   }

   /**
    * Skips tiles that fail the validity or Maxwell check or whose sound setting is 0. A
    * constructor whose engine is off stays a candidate only if it is the preview or already has a
    * voice, so a fading voice keeps its position. Anything beyond its fade distance is dropped
    * unless it is the preview, and the preview is offered with priority.
    */
   private static void consider(Minecraft mc,MaxwellSoundSelection<TileEntityConstructor> found,
         TileEntity raw,EntityGroundVehicle craft,Vec3d listener){
      if(!(raw instanceof TileEntityConstructor))return;
      TileEntityConstructor tile=(TileEntityConstructor)raw;
      if(tile.func_145837_r()||!tile.maxwell()||soundSettings(mc,tile).sound==0)return;
      Voice existing=VOICES.get(tile);
      if(engineLevel(tile)<=0.0D&&tile!=preview&&existing==null)return;
      double distance=position(tile,craft).func_72438_d(listener);
      if(distance>MaxwellSoundSynth.fadeDistance(tile.structureWidth())&&tile!=preview)return;
      found.offer(tile,distance,tile==preview);
   }

   /**
    * Uses the center of the render bounding box; when a craft is given, that point is converted
    * with craft.toWorld.
    */
   private static Vec3d position(TileEntityConstructor tile,EntityGroundVehicle craft){
      AxisAlignedBB box=tile.getRenderBoundingBox();
      Vec3d center=new Vec3d((box.field_72340_a+box.field_72336_d)/2.0D,
            (box.field_72338_b+box.field_72337_e)/2.0D,(box.field_72339_c+box.field_72334_f)/2.0D);
      return craft==null?center:craft.toWorld(center);
   }

   /**
    * While the GuiNavigationTable screen is open, the preview uses the settings it shows rather
    * than the tile's stored settings.
    */
   private static DriveSettings soundSettings(Minecraft mc,TileEntityConstructor tile){
      if(tile==preview&&mc.field_71462_r instanceof GuiNavigationTable)
         return((GuiNavigationTable)mc.field_71462_r).previewSettings();
      return tile.driveSettings();
   }

   /**
    * Combines the active level, a formed-and-fueled flag and the redstone screen setting into a
    * throttle value.
    */
   private static double engineLevel(TileEntityConstructor tile){
      return MaxwellSoundSynth.engineLevel(tile.maxwellActiveLevel(),tile.formed()&&tile.maxwellFuel()>0,
            tile.screenSettings().redstone);
   }

   /**
    * Opens the stream on the first call, then refreshes position, distance and volume on every
    * call. Playback progress is estimated from elapsed time. If the stream ran dry (fed < played),
    * start is moved so that played equals fed, so the voice does not burst to catch up. Example:
    * after 1 s, played is 22050; if fed is 20480, played becomes 20480 and blocks are fed until
    * fed reaches 25600, which is at least 24890.
    */
   private static void feed(SoundSystem system, Voice voice) {
      long now = System.nanoTime();
      if (!voice.playing) {
         // The source is opened with priority false, attenuation model 2, and the voice's fade
         // distance.
         system.rawDataStream(FORMAT, false, voice.name,
               (float) voice.position.field_72450_a, (float) voice.position.field_72448_b,
               (float) voice.position.field_72449_c, 2, (float) voice.distance);
         voice.start = now;
         voice.fed = 0L;
      }
      system.setPosition(voice.name, (float) voice.position.field_72450_a,
            (float) voice.position.field_72448_b, (float) voice.position.field_72449_c);
      system.setDistOrRoll(voice.name, (float) voice.distance);
      system.setVolume(voice.name, (float) voice.volume);
      // Elapsed seconds times the sample rate gives the samples played so far.
      double played = (double) (now - voice.start) / 1.0E9D * 22050.0D;
      if (voice.playing && voice.fed < played) {
         voice.start = now - (long) ((double) voice.fed / 22050.0D * 1.0E9D);
         played = (double) voice.fed;
      }
      while (voice.fed < played + 22050.0D * LEAD) {
         byte[] block = new byte[BLOCK_SAMPLES * 2];
         voice.synth.render(block);
         system.feedRawAudioData(voice.name, block);
         voice.fed += (long) BLOCK_SAMPLES;
      }
      // Playback starts only after the lead buffer is queued.
      if (!voice.playing) {
         system.play(voice.name);
         voice.playing = true;
      }
   }

   /**
    * Voices that are not playing have no source, so there is nothing to stop.
    */
   private static void release(SoundSystem system, Voice voice) {
      if (!voice.playing) return;
      system.stop(voice.name);
      system.removeSource(voice.name);
      voice.playing = false;
   }

   private static void stopAll(SoundSystem system) {
      for (Voice voice : VOICES.values()) release(system, voice);
      VOICES.clear();
   }

   /**
    * Tries the readable name and then the runtime name for each field. Returns null when the
    * manager is absent or not loaded, or when any reflective or runtime exception occurs.
    */
   private static SoundSystem soundSystem(Minecraft mc) {
      try {
         if (managerField == null) {
            managerField = ReflectionHelper.findField(SoundHandler.class, "sndManager", "field_147694_f");
            systemField = ReflectionHelper.findField(SoundManager.class, "sndSystem", "field_148620_e");
            loadedField = ReflectionHelper.findField(SoundManager.class, "loaded", "field_148617_f");
         }
         SoundManager manager = (SoundManager) managerField.get(mc.func_147118_V());
         if (manager == null || !loadedField.getBoolean(manager)) return null;
         return (SoundSystem) systemField.get(manager);
      } catch (ReflectiveOperationException | RuntimeException unavailable) {
         return null;
      }
   }

   /**
    * Locale.ROOT keeps the formatted numbers using a dot as the decimal separator whatever the
    * user's locale.
    */
   static List<String> describe() {
      List<String> lines = new ArrayList();
      for (Voice voice : VOICES.values()) {
         lines.add(voice.name + " variant=" + voice.variant + " width=" + voice.width
               + " distance=" + voice.distance
               + " gain=" + String.format(Locale.ROOT, "%.2f", voice.gain)
               + " volume=" + String.format(Locale.ROOT, "%.2f", voice.volume)
               + " level=" + String.format(Locale.ROOT, "%.2f", voice.synth.level())
               + " playing=" + voice.playing);
      }
      return lines;
   }

   static int voices() { return VOICES.size(); }

   static Voice voice(TileEntityConstructor tile) { return VOICES.get(tile); }
}

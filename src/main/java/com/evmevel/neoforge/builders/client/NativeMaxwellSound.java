/*
 * Plays synthesized engine sounds on the client for placed builder blocks and for engines carried
 * on nearby ground vehicles. Each client tick gathers candidates from blocks passed to track since
 * the previous tick and from vehicles within SEARCH_RADIUS, and offers them to a selection sized
 * by MAX_VOICES. It then reconciles that selection with the live Voice map: matching voices are
 * updated, mismatched or inactive ones are recreated, and unselected ones are stopped. Each Voice
 * hands Minecraft an EngineStream that synthesizes PCM on demand from parameters the tick
 * publishes through a volatile field.
 */
package com.evmevel.neoforge.builders.client;

import com.evmevel.drives.MaxwellEngine;
import com.evmevel.drives.MaxwellSoundSelection;
import com.evmevel.drives.MaxwellSoundSynth;
import com.evmevel.machines.CoreLayout;
import com.evmevel.neoforge.builders.NativeBuilderBindings;
import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.builders.NativeDriveMenu;
import com.evmevel.neoforge.builders.NativeDriveSettings;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.neoforge.vehicle.NativeVehicleVisual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-only host for Maxwell engine sounds. Each source owns one PCM stream that plays through
 * Minecraft's sound system; the number of concurrent voices is bounded and a voice is retired only
 * after its stream has stayed silent for a short while.
 */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeMaxwellSound {
  private static final ResourceLocation ID = ResourceLocation.parse("evmevel:maxwell_engine");
  private static final int MAX_VOICES = 4;
  /**
   * Fade distance of the widest engine width, so the vehicle search box reaches every engine that
   * could pass the per-engine radius check in consider.
   */
  private static final double SEARCH_RADIUS = MaxwellSoundSynth.fadeDistance(Arrays.stream(MaxwellEngine.widths()).max().orElseThrow());
  /**
   * Compared by identity; filled by track and emptied at the end of each tick, so a block is heard
   * only if it is tracked again before every tick.
   */
  private static final Set<NativeBuilderEntity> PLACED = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Keys are a NativeBuilderEntity or a Carried record; Carried compares by value, so the same
   * vehicle engine finds the same voice on every tick.
   */
  private static final Map<Object, Voice> VOICES = new HashMap<>();
  /**
   * Level seen on the last tick; a mismatch with mc.level triggers the full reset below.
   */
  private static ClientLevel level;

  static void track(NativeBuilderEntity tile) { PLACED.add(tile); }

  private NativeMaxwellSound() {}

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    if (!NativeBuilderBindings.enabled()) return;
    Minecraft mc = Minecraft.getInstance();
    SoundManager sounds = mc.getSoundManager();
    // Any of these stops every voice and forgets tracked tiles; storing mc.level here means a
    // world change costs one silent tick before gathering resumes.
    if (level != mc.level || mc.isPaused() || mc.getCameraEntity() == null || mc.options.getSoundSourceVolume(SoundSource.BLOCKS) <= 0
        || mc.options.getSoundSourceVolume(SoundSource.MASTER) <= 0) {
      for (Voice voice : VOICES.values()) sounds.stop(voice);
      VOICES.clear();
      PLACED.clear();
      level = mc.level;
      return;
    }
    if (level == null) return;

    // The camera position is used once initialized; before that the camera entity's eyes stand in.
    Vec3 listener = mc.gameRenderer.getMainCamera().isInitialized()
        ? mc.gameRenderer.getMainCamera().getPosition() : mc.getCameraEntity().getEyePosition();
    NativeDriveScreen screen = mc.screen instanceof NativeDriveScreen drive ? drive : null;
    NativeDriveSettings.Engine previewSettings = screen == null ? null : screen.previewSettings();
    // The preview key is built exactly like the keys given to consider, so key.equals(preview)
    // there singles out the engine being edited, relying on record equality for Carried.
    Object preview = previewSettings == null ? null : switch ((NativeDriveMenu) screen.getMenu()) {
      case NativeDriveMenu menu ->
          menu.craft() == null ? menu.tile : new Carried(menu.craft(), menu.root());
    };

    MaxwellSoundSelection<Candidate> candidates = new MaxwellSoundSelection<>(MAX_VOICES);
    for (NativeBuilderEntity tile : PLACED) {
      if (tile.getLevel() != level || tile.isRemoved()) continue;
      CoreLayout layout = tile.layout();
      BlockPos pos = tile.getBlockPos();
      // Center of the footprint: pos x 10, pivotX 1 and extentX 3 give 10 - 1 + 1.5 = 10.5.
      Vec3 center = new Vec3(pos.getX() - layout.pivotX() + layout.extentX() * 0.5,
          pos.getY() + layout.height * 0.5, pos.getZ() - layout.pivotZ() + layout.extentZ() * 0.5);
      NativeDriveSettings settings = tile.driveSettings();
      consider(candidates, listener, tile, settings.engine(), layout.width, center,
          MaxwellSoundSynth.engineLevel(tile.driveLevel(), tile.maxwellFuel() > 0, settings.redstone()), preview, previewSettings);
    }
    PLACED.clear();

    for (NativeGroundVehicle craft : level.getEntitiesOfClass(NativeGroundVehicle.class,
        new AABB(listener, listener).inflate(SEARCH_RADIUS))) {
      NativeVehicleVisual visual = craft.visual();
      if (!craft.admitted() || visual == null) continue;
      for (NativeVehicleVisual.Maxwell engine : visual.maxwellEngines()) {
        NativeGroundVehicle.MaxwellSettings settings = craft.maxwellSettings(engine.core());
        // The gauge packs the drive level in its low four bits and fuel in the higher bits: 0x35
        // gives level 5 with fuel; a negative gauge becomes 0, level 0 without fuel.
        int gauge = Math.max(0, craft.maxwellGauge(engine.core()));
        Vec3 position = craft.toWorld(engine.core(), engine.center());
        consider(candidates, listener, new Carried(craft, engine.core()), settings.engine(), engine.width(), position,
            MaxwellSoundSynth.engineLevel(gauge & 0x0f, gauge >>> 4 > 0, settings.redstone()), preview, previewSettings);
      }
    }

    HashSet<Object> kept = new HashSet<>();
    for (int i = 0; i < candidates.size(); i++) {
      Candidate candidate = candidates.get(i);
      Voice voice = VOICES.get(candidate.key);
      // Width, variant and relative mode are fixed when a Voice is built, so a change in any of
      // them, or a voice the manager has dropped, forces a stop here and a fresh voice below.
      if (voice != null && (!voice.matches(candidate) || !sounds.isActive(voice))) {
        sounds.stop(voice);
        VOICES.remove(candidate.key);
        voice = null;
      }
      // A zero-level candidate keeps its voice until the stream reports 200 ms of silence, so the
      // engine winds down instead of cutting off; no new voice starts at level 0.
      if (candidate.level != 0 || voice != null && !voice.stream.finished()) {
        kept.add(candidate.key);
        if (voice == null) {
          voice = new Voice(candidate);
          VOICES.put(candidate.key, voice);
          sounds.play(voice);
        } else {
          voice.update(candidate);
        }
      }
    }
    // Voices not selected this tick, whether out of range, outranked or finished, are stopped and
    // removed.
    VOICES.entrySet().removeIf(entry -> {
      if (kept.contains(entry.getKey())) return false;
      sounds.stop(entry.getValue());
      return true;
    });
  }

  private static void consider(MaxwellSoundSelection<Candidate> candidates, Vec3 listener, Object key,
      NativeDriveSettings.Engine settings, int width, Vec3 position, double level, Object preview,
      NativeDriveSettings.Engine previewSettings) {
    // The previewed engine uses the screen's unsaved settings at full level and the origin, since
    // its voice plays relative to the listener.
    boolean listening = key.equals(preview);
    if (listening) {
      settings = previewSettings;
      position = Vec3.ZERO;
      level = 1.0;
    }
    // Idle engines without a voice are skipped so they take no selection slot; those with a voice
    // stay so it can fade out.
    if (settings.sound() == 0 || settings.volume() == 0 || level == 0 && !VOICES.containsKey(key)) return;
    // Squared distance is compared with the squared radius, and the squared value is also what the
    // selection ranks by.
    double distance = listening ? 0.0 : listener.distanceToSqr(position);
    double radius = MaxwellSoundSynth.fadeDistance(width);
    if (distance < radius * radius) {
      candidates.offer(new Candidate(key, settings, width, position, level, distance, listening), distance, listening);
    }
  }

  private record Carried(NativeGroundVehicle craft, BlockPos core) {}

  private record Candidate(Object key, NativeDriveSettings.Engine settings, int width, Vec3 position,
      double level, double distance, boolean preview) {}

  private record Parameters(int tone, int rumble, double level) {}

  private static final class Voice extends AbstractTickableSoundInstance {
    private final EngineStream stream;
    private final int width, variant;
    private final WeighedSoundEvents event = new WeighedSoundEvents(ID, null);

    Voice(Candidate candidate) {
      super(SoundEvent.createVariableRangeEvent(ID), SoundSource.BLOCKS, RandomSource.create());
      this.width = candidate.width;
      this.variant = candidate.settings.sound();
      this.relative = candidate.preview;
      this.attenuation = relative ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
      ConstantFloat unity = ConstantFloat.of(1);
      // Unit volume and pitch; the streaming flag makes the sound system ask getStream for data,
      // and the attenuation distance is the fade distance truncated to an int.
      this.sound = new Sound(ID, unity, unity, 1, Sound.Type.FILE, true, false, (int) MaxwellSoundSynth.fadeDistance(width));
      event.addSound(sound);
      this.stream = new EngineStream(variant, width, random.nextLong());
      update(candidate);
    }

    boolean matches(Candidate candidate) {
      return width == candidate.width && variant == candidate.settings.sound() && relative == candidate.preview;
    }

    void update(Candidate candidate) {
      NativeDriveSettings.Engine settings = candidate.settings;
      stream.parameters = new Parameters(settings.tone(), settings.rumble(), candidate.level);
      // Volume setting 15 gives 1.0 times sizeGain, setting 4 about 0.516 times sizeGain, with the
      // product capped at 1.
      volume = (float) Math.min(1.0, Math.sqrt(settings.volume() / 15.0) * MaxwellSoundSynth.sizeGain(width));
      x = candidate.position.x;
      y = candidate.position.y;
      z = candidate.position.z;
    }

    /**
     * Empty because position, volume and parameters are pushed from the client tick through
     * update.
     */
    @Override public void tick() {}
    /**
     * Resolves to the private event holding the one Sound built in the constructor rather than
     * looking ID up in the manager.
     */
    @Override public WeighedSoundEvents resolve(SoundManager manager) { return event; }
    @Override public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
      return CompletableFuture.completedFuture(stream);
    }
  }

  private static final class EngineStream implements AudioStream {
    /**
     * 2,204 bytes are 1,102 mono 16-bit samples, about 50 ms at 22,050 Hz.
     */
    private static final int CHUNK_BYTES = 2_204;
    private static final AudioFormat FORMAT = new AudioFormat(22_050f, 16, 1, true, false);
    private final ByteBuffer pcm = ByteBuffer.allocateDirect(CHUNK_BYTES).order(ByteOrder.LITTLE_ENDIAN);
    private final MaxwellSoundSynth synth;
    /**
     * Written by the tick and snapshotted by read; Parameters is immutable, so tone, rumble and
     * level always change together.
     */
    private volatile Parameters parameters;
    /**
     * Zero while audible; otherwise the System.nanoTime value when silence began.
     */
    private volatile long silentAt;

    EngineStream(int variant, int width, long seed) {
      this.synth = new MaxwellSoundSynth(variant, width, seed);
    }

    /**
     * True once the synth has stayed silent for 200 ms (200,000,000 ns).
     */
    boolean finished() { return silentAt != 0 && System.nanoTime() - silentAt >= 200_000_000L; }

    @Override public AudioFormat getFormat() { return FORMAT; }

    @Override public ByteBuffer read(int size) {
      Parameters current = parameters;
      synth.shape(current.tone, current.rumble);
      synth.throttle(current.level);
      pcm.clear();
      // Never more than one chunk, rounded down to whole samples: a request of 1,001 bytes yields
      // 1,000.
      pcm.limit(Math.min(CHUNK_BYTES, size) & ~1);
      while (pcm.hasRemaining()) {
        // Each synth sample is scaled by Short.MAX_VALUE and written little-endian.
        pcm.putShort((short) Math.round(synth.next() * Short.MAX_VALUE));
      }
      if (!synth.silent()) silentAt = 0;
      else if (silentAt == 0) silentAt = System.nanoTime();
      // The same buffer is refilled on every call, so the returned data holds only until the next
      // read.
      return pcm.flip();
    }

    @Override public void close() {}
  }
}

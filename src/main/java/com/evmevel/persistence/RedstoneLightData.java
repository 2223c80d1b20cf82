/*
 * Holds one redstone light's saved settings and derives new instances for each change of state.
 * read builds an instance from a housing tag, and falls back to the older RedstoneData.Light
 * fields when the newer integer keys are absent. write stores those older fields and then the
 * newer keys. capture, manual and channelLevel return updated copies. The activation, brightness,
 * powered, particles and manualMode queries pass the stored fields, plus a physical signal level,
 * to RedstoneLightPolicy.
 */
package com.evmevel.persistence;

import com.evmevel.propulsion.RedstoneLightPolicy;

import java.util.function.IntUnaryOperator;

/** Immutable redstone-light block state and its pure activation rules. */
public final class RedstoneLightData {
    public final int channel, channelLevel, particleLevel, particleThreshold, sideTexture;
    public final boolean channelSignal, manualOn, initialized, inverted, analog, join;

    /**
     * Rejects out-of-range values with IllegalArgumentException: channelLevel and
     * particleThreshold must be in 0–15, particleLevel in 0–3, and channel and sideTexture must
     * not be negative. The booleans are not checked.
     */
    public RedstoneLightData(int channel, boolean channelSignal, int channelLevel, boolean manualOn, int particleLevel,
            boolean initialized, boolean inverted, boolean analog, int particleThreshold, boolean join, int sideTexture) {
        if (channel < 0 || channelLevel < 0 || channelLevel > 15 || particleLevel < 0 || particleLevel > 3
                || particleThreshold < 0 || particleThreshold > 15 || sideTexture < 0) throw new IllegalArgumentException("Invalid redstone-light fields");
        this.channel = channel; this.channelSignal = channelSignal; this.channelLevel = channelLevel; this.manualOn = manualOn;
        this.particleLevel = particleLevel; this.initialized = initialized; this.inverted = inverted; this.analog = analog;
        this.particleThreshold = particleThreshold; this.join = join; this.sideTexture = sideTexture;
    }

    /**
     * The channel comes from primary, not from the tag. Stored integers are clamped, so a bad
     * saved value is pulled into range instead of throwing. Defaults when a key is missing:
     * ChannelLevel is 15 if the legacy signal is set, else 0. ParticleLevel is 1 if the legacy
     * particle stream is set, else 0. The threshold is 8, join is true, and the side texture is 9.
     * A stored side texture goes through material, whose result must not be negative.
     */
    public static RedstoneLightData read(HousingTags tag, int primary, IntUnaryOperator material) {
        RedstoneData.Light base = RedstoneData.Light.read(tag);
        return new RedstoneLightData(primary, base.signal, tag.containsInt("ChannelLevel") ? clamp(tag.getInt("ChannelLevel"), 0, 15)
                : base.signal ? 15 : 0, base.manualOn, tag.containsInt("ParticleLevel") ? clamp(tag.getInt("ParticleLevel"), 0, 3)
                : base.particleStream ? 1 : 0, base.initialized, tag.getBoolean("RedstoneInverted"), tag.getBoolean("SignalBrightness"),
                tag.containsInt("ParticleThreshold") ? clamp(tag.getInt("ParticleThreshold"), 0, 15) : 8,
                !tag.contains("PropulsionJoin") || tag.getBoolean("PropulsionJoin"),
                tag.containsInt("PropulsionSideTexture") ? material.applyAsInt(tag.getInt("PropulsionSideTexture")) : 9);
    }

    /**
     * Only the first call has an effect: it records blockPowered as manualOn and sets initialized.
     * After that, this is returned unchanged.
     */
    public RedstoneLightData capture(boolean blockPowered) {
        return initialized ? this : new RedstoneLightData(channel, channelSignal, channelLevel, blockPowered, particleLevel, true,
                inverted, analog, particleThreshold, join, sideTexture);
    }

    /**
     * The mode is clamped to 0–2, so -5 acts as 0 and 7 acts as 2. Mode 0 clears manualOn and
     * particles. Mode 1 sets manualOn with particleLevel 0. Mode 2 sets manualOn and raises
     * particleLevel to at least 1, so a level of 3 stays 3. Every mode marks the light
     * initialized.
     */
    public RedstoneLightData manual(int mode) {
        int value = Math.max(0, Math.min(2, mode));
        return new RedstoneLightData(channel, channelSignal, channelLevel, value > 0, value == 2 ? Math.max(1, particleLevel)
                : 0, true, inverted, analog, particleThreshold, join, sideTexture);
    }

    /**
     * An unchanged level returns this. Otherwise channelSignal is derived as value > 0, and a
     * value outside 0–15 throws in the constructor.
     */
    public RedstoneLightData channelLevel(int value) {
        return value == channelLevel ? this : new RedstoneLightData(channel, value > 0, value, manualOn, particleLevel, initialized,
                inverted, analog, particleThreshold, join, sideTexture);
    }

    /**
     * brightness, powered and particles all build on this combined activation rather than on the
     * raw channel level.
     */
    public int activation(int physical) { return RedstoneLightPolicy.activation(channelLevel, physical, inverted); }
    public int brightness(int physical) { return RedstoneLightPolicy.brightness(analog, activation(physical)); }
    public boolean powered(int physical) { return RedstoneLightPolicy.powered(analog, activation(physical), channel, physical > 0,
        channelSignal, inverted, manualOn); }
    public boolean particles(int physical) { return RedstoneLightPolicy.particles(particleLevel, analog, activation(physical),
        particleThreshold); }
    public int manualMode() { return RedstoneLightPolicy.manualMode(manualOn, particleLevel); }

    /**
     * The legacy fields come first, and they keep particleLevel only as particleLevel > 0. The
     * exact values follow under the key names that read checks before falling back.
     */
    public void write(PrimitiveData tag) { new RedstoneData.Light(channel, channelSignal, manualOn, particleLevel > 0, initialized)
        .write(tag); tag.putInt("ChannelLevel", channelLevel); tag.putInt("ParticleLevel", particleLevel);
        tag.putBoolean("SignalBrightness", analog); tag.putBoolean("RedstoneInverted", inverted);
        tag.putInt("ParticleThreshold", particleThreshold); tag.putBoolean("PropulsionJoin", join); tag.putInt("PropulsionSideTexture", sideTexture); }

    /**
     * For example, clamp(20, 0, 15) gives 15 and clamp(-3, 0, 15) gives 0.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * A null argument fails the instanceof test and returns false. Every field takes part in the
     * comparison.
     */
    @Override public boolean equals(Object value) { if (!(value instanceof RedstoneLightData)) return false; RedstoneLightData d = (RedstoneLightData) value;
        return channel == d.channel && channelSignal == d.channelSignal && channelLevel == d.channelLevel && manualOn == d.manualOn
            && particleLevel == d.particleLevel && initialized == d.initialized && inverted == d.inverted && analog == d.analog
            && particleThreshold == d.particleThreshold && join == d.join && sideTexture == d.sideTexture; }
    /**
     * The integer fields are folded with the factor 31. Each boolean then adds its own power of
     * two from 1 to 32, so every flag combination gives a distinct offset. The hash uses the same
     * fields as equals.
     */
    @Override public int hashCode() { int result = channel; result = 31 * result + channelLevel; result = 31 * result + particleLevel;
        result = 31 * result + particleThreshold; result = 31 * result + sideTexture;
        return 31 * result + (channelSignal ? 1 : 0) + (manualOn ? 2 : 0) + (initialized ? 4 : 0) + (inverted ? 8 : 0)
            + (analog ? 16 : 0) + (join ? 32 : 0); }
}

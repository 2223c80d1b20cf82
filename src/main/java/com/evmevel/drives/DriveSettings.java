/*
 * Holds one drive's immutable, range-checked control, plume, nozzle-model and sound settings, and
 * moves them between NBT tags and 9-byte network buffers. Every constructor path ends in the full
 * constructor, which rejects out-of-range values, and each with* method builds a fresh copy
 * through it. The NBT reader clamps or replaces stored values so it never hits that rejection,
 * while the buffer reader passes raw bytes and relies on it. Control and plume questions are
 * forwarded to DriveControlPolicy along with the stored fields.
 */
package com.evmevel.drives;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.NBTTagCompound;

public final class DriveSettings {
    public static final int DEFAULT_TONE = 8;
    public static final int DEFAULT_RUMBLE = 8;
    public static final int DEFAULT_VOLUME = 10;
    /**
     * Levels off, not inverted, particles 1 and threshold 8; the chained constructors then add
     * model 0, sound 1 and the default tone, rumble and volume.
     */
    public static final DriveSettings DEFAULT = new DriveSettings(false, false, 1, 8);
    /**
     * Two booleans plus seven single-byte fields, matching write(ByteBuf); every field's allowed
     * range fits in one byte.
     */
    public static final int BYTES = 9;

    public final boolean levels;
    public final boolean inverted;
    public final int particles;
    public final int threshold;
    public final int model;
    public final int sound;
    public final int tone;
    public final int rumble;
    public final int volume;

    public DriveSettings(boolean levels, boolean inverted, int particles, int threshold) {
        this(levels, inverted, particles, threshold, 0);
    }

    public DriveSettings(boolean levels, boolean inverted, int particles, int threshold, int model) {
        this(levels, inverted, particles, threshold, model, 1,
                DEFAULT_TONE, DEFAULT_RUMBLE, DEFAULT_VOLUME);
    }

    public DriveSettings(boolean levels, boolean inverted, int particles, int threshold, int model,
            int sound, int tone, int rumble, int volume) {
        // Allowed ranges are particles 0–3; threshold, tone, rumble and volume 0–15; sound 0–2;
        // and model 0 to MaxwellModels.COUNT - 1.
        if (particles < 0 || particles > 3 || threshold < 0 || threshold > 15 || model < 0
                || model >= MaxwellModels.COUNT || sound < 0 || sound >= 3
                || tone < 0 || tone > 15 || rumble < 0 || rumble > 15 || volume < 0 || volume > 15) {
            throw new IllegalArgumentException("Invalid drive settings");
        }
        this.levels = levels;
        this.inverted = inverted;
        this.particles = particles;
        this.threshold = threshold;
        this.model = model;
        this.sound = sound;
        this.tone = tone;
        this.rumble = rumble;
        this.volume = volume;
    }

    public DriveSettings withLevels(boolean next) {
        return new DriveSettings(next, inverted, particles, threshold, model,
                sound, tone, rumble, volume);
    }

    public DriveSettings withInverted(boolean next) {
        return new DriveSettings(levels, next, particles, threshold, model,
                sound, tone, rumble, volume);
    }

    public DriveSettings withParticles(int next) {
        return new DriveSettings(levels, inverted, next, threshold, model,
                sound, tone, rumble, volume);
    }

    public DriveSettings withModel(int next) {
        return new DriveSettings(levels, inverted, particles, threshold, next,
                sound, tone, rumble, volume);
    }

    public DriveSettings withSound(int nextSound, int nextTone, int nextRumble, int nextVolume) {
        return new DriveSettings(levels, inverted, particles, threshold, model,
                nextSound, nextTone, nextRumble, nextVolume);
    }

    public int activation(boolean redstone, int raw) {
        return DriveControlPolicy.activation(redstone, inverted, raw);
    }

    public boolean plume(boolean active, int level) {
        return DriveControlPolicy.plume(active, levels, particles, threshold, level);
    }

    /**
     * The result depends only on particles; level does not enter the calculation.
     */
    public int count(int level) {
        return DriveControlPolicy.plumeCount(particles);
    }

    public static int clamp(int level) {
        return DriveControlPolicy.clampLevel(level);
    }

    /**
     * When tag.func_150297_b accepts the key, the stored integer is clamped into 0..max, so 20
     * with max 15 gives 15; otherwise fallback is returned.
     */
    private static int range(NBTTagCompound tag, String key, int fallback, int max) {
        return tag.func_150297_b(key, 99)
                ? Math.max(0, Math.min(max, tag.func_74762_e(key))) : fallback;
    }

    /**
     * Stores value under key only when it differs from fallback; a default value instead sends the
     * key to func_82580_o.
     */
    private static void optional(NBTTagCompound tag, String key, int value, int fallback) {
        if (value != fallback) tag.func_74768_a(key, value);
        else tag.func_82580_o(key);
    }

    public void write(NBTTagCompound tag) {
        tag.func_74757_a("DriveSignalLevels", levels);
        tag.func_74757_a("DriveInverted", inverted);
        tag.func_74768_a("DriveParticles", particles);
        tag.func_74768_a("DriveParticleThreshold", threshold);
        optional(tag, "DriveModel", model, 0);
        optional(tag, "DriveSound", sound, 1);
        optional(tag, "DriveTone", tone, DEFAULT_TONE);
        optional(tag, "DriveRumble", rumble, DEFAULT_RUMBLE);
        optional(tag, "DriveVolume", volume, DEFAULT_VOLUME);
    }

    /**
     * Clamping each field here keeps a stored out-of-range value from failing construction. A
     * model outside the catalogue becomes CLASSIC through MaxwellModels.clamp, and sound is capped
     * at 2 to match the constructor's limit.
     */
    public static DriveSettings read(NBTTagCompound tag) {
        return new DriveSettings(
                tag.func_74767_n("DriveSignalLevels"),
                tag.func_74767_n("DriveInverted"),
                range(tag, "DriveParticles", 1, 3),
                range(tag, "DriveParticleThreshold", 8, 15),
                MaxwellModels.clamp(tag.func_74762_e("DriveModel")),
                range(tag, "DriveSound", 1, 2),
                range(tag, "DriveTone", DEFAULT_TONE, 15),
                range(tag, "DriveRumble", DEFAULT_RUMBLE, 15),
                range(tag, "DriveVolume", DEFAULT_VOLUME, 15));
    }

    /**
     * The field order here must match read(ByteBuf). Each int is written as one byte, which loses
     * nothing because the constructor keeps all of them at or below 15.
     */
    public void write(ByteBuf buffer) {
        buffer.writeBoolean(levels);
        buffer.writeBoolean(inverted);
        buffer.writeByte(particles);
        buffer.writeByte(threshold);
        buffer.writeByte(model);
        buffer.writeByte(sound);
        buffer.writeByte(tone);
        buffer.writeByte(rumble);
        buffer.writeByte(volume);
    }

    public static DriveSettings read(ByteBuf buffer) {
        // The buffer must hold exactly these settings and nothing more. Bytes outside the allowed
        // ranges are rejected by the constructor rather than clamped.
        if (buffer.readableBytes() != BYTES) throw new IllegalArgumentException("Invalid drive settings length");
        return new DriveSettings(buffer.readBoolean(), buffer.readBoolean(),
                buffer.readUnsignedByte(), buffer.readUnsignedByte(),
                buffer.readUnsignedByte(), buffer.readUnsignedByte(),
                buffer.readUnsignedByte(), buffer.readUnsignedByte(),
                buffer.readUnsignedByte());
    }
}

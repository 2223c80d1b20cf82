/*
 * Holds the validated settings of one programmable light and moves them between tag storage and
 * memory. read takes each value from a HousingTags view, maps face textures through the supplied
 * material operator, clamps ranged values and fills defaults, then hands them to the constructor,
 * which rejects anything out of range. write and writeFields store the same eleven values under
 * matching keys. Instances are immutable and compare and hash by all eleven fields.
 */
package com.evmevel.persistence;

import com.evmevel.tiles.ProgrammableLightTextures;

import java.util.function.IntUnaryOperator;

public final class LightData {

    public final int texture;
    /**
     * -1 means no face texture; read stores -1 for a missing or negative saved value, and the
     * constructor allows nothing below it.
     */
    public final int faceTexture;
    public final int offFaceTexture;
    /**
     * Brightness from 0 to 15; read uses 15 when the key is absent.
     */
    public final int configuredLevel;
    /**
     * Signed adjustment limited to -15..15 by both the constructor and read.
     */
    public final int offset;
    public final int joinedLevel;
    public final int trigger;
    public final boolean signalBrightness;
    public final boolean manualOn;
    public final boolean join;
    public final boolean joinedPower;

    public LightData(
        int texture,
        int faceTexture,
        int offFaceTexture,
        int configuredLevel,
        boolean signalBrightness,
        int offset,
        int joinedLevel,
        boolean manualOn,
        boolean join,
        int trigger,
        boolean joinedPower
    ) {
        // Texture must already sit inside the range ProgrammableLightTextures.clamp keeps, so a
        // value that clamp would change is rejected rather than corrected; whether a trigger is
        // valid is decided by SpaceDoorData.
        if (texture != ProgrammableLightTextures.clamp(texture) || faceTexture < -1 || offFaceTexture < -1
            || configuredLevel < 0 || configuredLevel > 15 || offset < -15 || offset > 15 || joinedLevel < 0
            || joinedLevel > 15 || !SpaceDoorData.validTrigger(trigger)) {
            throw new IllegalArgumentException("Invalid Light scalar");
        }
        this.texture = texture;
        this.faceTexture = faceTexture;
        this.offFaceTexture = offFaceTexture;
        this.configuredLevel = configuredLevel;
        this.signalBrightness = signalBrightness;
        this.offset = offset;
        this.joinedLevel = joinedLevel;
        this.manualOn = manualOn;
        this.join = join;
        this.trigger = trigger;
        this.joinedPower = joinedPower;
    }

    /**
     * Full brightness, manually on, no face textures, trigger 0 and every other flag off.
     */
    public static LightData fresh() {
        return new LightData(0, -1, -1, 15, false, 0, 0, true, false, 0, false);
    }

    public static LightData read(HousingTags tag, int legacyChannel, IntUnaryOperator material) {
        // A face texture goes through the material operator only when saved as a non-negative int,
        // so -1 never reaches the operator.
        int face = tag.containsInt("LightFaceTexture") && tag.getInt("LightFaceTexture") >= 0
            ? material.applyAsInt(tag.getInt("LightFaceTexture")) : -1;
        int off = tag.containsInt("LightOffFaceTexture") && tag.getInt("LightOffFaceTexture") >= 0
            ? material.applyAsInt(tag.getInt("LightOffFaceTexture")) : -1;
        // With no saved trigger, a positive legacy channel selects trigger 1, e.g. legacyChannel 3
        // gives 1 and 0 gives 0; an unknown saved trigger then falls back to 0 so the constructor
        // does not throw on it.
        int trigger = tag.containsInt("LightTrigger") ? tag.getInt("LightTrigger")
            : legacyChannel > 0 ? 1 : 0;
        if (!SpaceDoorData.validTrigger(trigger)) trigger = 0;
        // Ranged values are clamped here before construction, so out-of-range stored data is
        // narrowed instead of rejected; LightOn counts as true unless it is saved and false.
        return new LightData(
            ProgrammableLightTextures.clamp(tag.getInt("LightTexture")),
            face,
            off,
            tag.containsInt("LightLevel") ? clamp(tag.getInt("LightLevel"), 0, 15) : 15,
            tag.getBoolean("SignalBrightness"),
            clamp(tag.getInt("LightOffset"), -15, 15),
            clamp(tag.getInt("JoinedSignalLevel"), 0, 15),
            !tag.contains("LightOn") || tag.getBoolean("LightOn"),
            tag.getBoolean("LightJoin"),
            trigger,
            tag.getBoolean("LightGroupPowered")
        );
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof LightData)) return false;
        LightData value = (LightData) other;
        return texture == value.texture && faceTexture == value.faceTexture && offFaceTexture == value.offFaceTexture
            && configuredLevel == value.configuredLevel && offset == value.offset && joinedLevel == value.joinedLevel
            && trigger == value.trigger && signalBrightness == value.signalBrightness && manualOn == value.manualOn
            && join == value.join && joinedPower == value.joinedPower;
    }

    /**
     * The seven ints are mixed with a multiply-by-31 chain, and the four flags are packed into the
     * 1, 2, 4 and 8 bits of the last term, e.g. only manualOn and join set adds 6; it agrees with
     * equals because both use every field.
     */
    @Override public int hashCode() {
        int value = texture;
        value = 31 * value + faceTexture;
        value = 31 * value + offFaceTexture;
        value = 31 * value + configuredLevel;
        value = 31 * value + offset;
        value = 31 * value + joinedLevel;
        value = 31 * value + trigger;
        return 31 * value + (signalBrightness ? 1 : 0) + (manualOn ? 2 : 0) + (join ? 4 : 0) + (joinedPower ? 8 : 0);
    }

    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Delegates to writeFields so callers holding loose values write exactly the keys an instance
     * does.
     */
    public void write(PrimitiveData tag) {
        writeFields(tag, texture, faceTexture, offFaceTexture, configuredLevel, signalBrightness,
            offset, joinedLevel, manualOn, join, trigger, joinedPower);
    }

    public static void writeFields(
        PrimitiveData tag,
        int texture,
        int faceTexture,
        int offFaceTexture,
        int configuredLevel,
        boolean signalBrightness,
        int offset,
        int joinedLevel,
        boolean manualOn,
        boolean join,
        int trigger,
        boolean joinedPower
    ) {
        // These keys must match the ones read uses; face textures are written even when -1, which
        // read turns back into -1.
        tag.putInt("LightTexture", texture);
        tag.putInt("LightFaceTexture", faceTexture);
        tag.putInt("LightOffFaceTexture", offFaceTexture);
        tag.putInt("LightLevel", configuredLevel);
        tag.putBoolean("SignalBrightness", signalBrightness);
        tag.putInt("LightOffset", offset);
        tag.putInt("JoinedSignalLevel", joinedLevel);
        tag.putBoolean("LightOn", manualOn);
        tag.putBoolean("LightJoin", join);
        tag.putInt("LightTrigger", trigger);
        tag.putBoolean("LightGroupPowered", joinedPower);
    }
}

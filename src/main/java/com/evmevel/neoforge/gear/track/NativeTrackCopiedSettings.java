/*
 * Copies and pastes gear settings for tracks, adding the track style alongside the generic gear
 * clipboard. capture builds the clipboard tag, prepare validates an incoming tag and splits the
 * style out into a Plan, and apply rechecks availability before writing anything. The settings are
 * configured first and the style is applied only after they succeed.
 */
package com.evmevel.neoforge.gear.track;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.copifier.NativeCopiedSettingsValidation;
import com.evmevel.neoforge.gear.NativeGearCopiedSettings;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearSettings;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

public final class NativeTrackCopiedSettings {
    /**
     * A null style means the paste leaves the current style unchanged.
     */
    public record Plan(boolean applicable, NativeGearSettings settings, Integer style) {}

    public static CompoundTag capture(NativeGearEntity owner) {
        CompoundTag values = NativeGearCopiedSettings.capture(owner.settings());
        int style = NativeTracks.style(owner);
        // A negative result from NativeTracks.style means there is no style to record, so no
        // TrackStyle entry is written.
        if (style >= 0) {
            values.getCompound("modular_arm_settings").putInt("TrackStyle", style);
        }
        return values;
    }

    public static Plan prepare(NativeGearEntity owner, CompoundTag values) {
        // Null tags, tags over 262144 bytes and tags that fail generic validation are rejected
        // before anything is copied.
        if (values == null || values.sizeInBytes() > 256 * 1024
                || !NativeCopiedSettingsValidation.valid(values)) {
            throw new IllegalArgumentException("Malformed Track clipboard");
        }
        // The copy keeps the caller's tag intact when TrackStyle is removed below.
        CompoundTag sanitized = values.copy();
        Integer style = null;
        if (sanitized.contains("modular_arm_settings")) {
            if (!sanitized.contains("modular_arm_settings", Tag.TAG_COMPOUND)) {
                throw new IllegalArgumentException("Track clipboard type");
            }
            CompoundTag choices = sanitized.getCompound("modular_arm_settings");
            if (choices.contains("TrackStyle")) {
                // TrackStyle must be an int from 0 to 2, the same range NativeTrackDescriptor
                // accepts; a value of 3 or a string both throw. It is removed so the generic
                // prepare never sees it.
                if (!choices.contains("TrackStyle", Tag.TAG_INT)
                        || choices.getInt("TrackStyle") < 0 || choices.getInt("TrackStyle") > 2) {
                    throw new IllegalArgumentException("Track style range");
                }
                style = choices.getInt("TrackStyle");
                choices.remove("TrackStyle");
            }
        }
        NativeGearCopiedSettings.Plan arm = NativeGearCopiedSettings.prepare(owner.settings(), sanitized);
        // Say the generic plan is not applicable but TrackStyle is 1: the result is Plan(true,
        // settings, 1).
        return new Plan(arm.applicable() || style != null, arm.settings(), style);
    }

    public static boolean available(NativeGearEntity owner, ServerPlayer actor) {
        // A standalone track needs to be live (not inert), in the player's level, on the server
        // thread, with no visual owner, and with dialog edit permission. Other gear needs a track
        // descriptor plus the generic checks.
        if (owner instanceof NativeTrackEntity track && track.controllerEntity() == null) {
            return !track.inert()
                    && track.getLevel() == actor.level()
                    && actor.getServer().isSameThread()
                    && track.visual().owner() == null
                    && NativeConfigurationAccess.canEditDialog(actor, actor.level(), track.getBlockPos());
        }
        return owner.trackDescriptor() != null && NativeGearCopiedSettings.available(owner, actor);
    }

    public static boolean apply(NativeGearEntity owner, ServerPlayer actor, Plan plan) {
        // Because && binds tighter than ||, canStyle is consulted only when a style is present.
        // Assembly must be complete (progress exactly 1.0), and pastes enabling pushBlocks or
        // carryLoad are refused.
        if (!plan.applicable() || !available(owner, actor) || owner.progress() != 1.0 || plan.settings().pushBlocks() || plan.settings().carryLoad() || plan.style() != null
                && !NativeTracks.canStyle(actor, owner, plan.style())) {
            return false;
        }
        boolean configured = owner instanceof NativeTrackEntity track && track.controllerEntity() == null
                ? owner.configureStandaloneTrack(plan.settings())
                : owner.configure(plan.settings(), owner.target());
        if (!configured) return false;
        // If styling fails after the settings were configured, the settings stay applied and false
        // is returned.
        return plan.style() == null || NativeTracks.style(actor, owner, plan.style());
    }

    private NativeTrackCopiedSettings() {}
}

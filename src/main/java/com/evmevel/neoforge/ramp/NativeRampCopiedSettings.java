/*
 * Applies copied ramp settings to a placed ramp in two steps. prepare plans the change against the
 * ramp's current settings, and apply commits it only if those settings are unchanged and the
 * requester may still edit. Changes that touch geometry go through the controller's configure;
 * channel-only changes go straight to the ramp. capture produces a tag in the other direction,
 * from the ramp's settings and its horizontal facing.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.NativeConfigurationAccess;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class NativeRampCopiedSettings {
    public record Plan(
        NativeRampSettings before,
        NativeRampConfiguration.Plan choices,
        boolean geometry,
        boolean applicable) {
    }

    public static CompoundTag capture(NativeRampEntity ramp) {
        return ramp.settings().capture(ramp.horizontalFacing().get3DDataValue());
    }

    public static Plan prepare(NativeRampEntity ramp, CompoundTag copied) {
        NativeRampSettings before = ramp.settings();
        NativeRampConfiguration.Plan choices = NativeRampConfiguration.copied(
            before, ramp.horizontalFacing().get3DDataValue(), ramp.scanFacing().get3DDataValue(), copied,
            true, true, !ramp.inert(), false);
        // geometry is true only when configuration was both requested and admitted.
        boolean geometry = choices.configurationRequested() && choices.admission() != null
            && choices.admission().accepted();
        // A geometry change is not applicable while the controller is attached.
        boolean applicable = choices.valid() && !ramp.inert() && ramp.controller() != null
            && (!geometry || !ramp.controller().attached());
        return new Plan(before, choices, geometry, applicable);
    }

    public static boolean available(NativeRampEntity ramp, ServerPlayer requester) {
        return ramp.getLevel() != null && !ramp.inert()
            && NativeConfigurationAccess.canEditDialog(requester, ramp);
    }

    public static boolean apply(NativeRampEntity ramp, ServerPlayer requester, Plan plan) {
        // Every condition from prepare is checked again, and the equals test rejects a plan built
        // for settings that have since changed.
        if (!plan.applicable || !ramp.settings().equals(plan.before) || !available(ramp, requester)
            || ramp.controller() == null || (plan.geometry && ramp.controller().attached())) return false;
        if (!plan.geometry) {
            // Without a geometry change, success is reported even when there is no footer to
            // apply.
            if (plan.choices.channelFooter()) ramp.copiedChannelFooter(plan.choices.result().channels());
            return true;
        }
        NativeRampMenu.Outcome outcome = ramp.controller().configure(requester, plan.choices.result());
        return outcome.admitted() && outcome.choicesCommitted();
    }

    private NativeRampCopiedSettings() {
    }
}

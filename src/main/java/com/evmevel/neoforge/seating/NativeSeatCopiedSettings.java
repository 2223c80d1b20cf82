/*
 * Copies seat settings in three steps. capture writes a kind-specific CompoundTag. prepare checks
 * a tag against the target seat and merges it with the target's current values into a Plan. apply
 * hands that Plan to the block entity. Cockpits export an empty tag and accept nothing. Malformed
 * known keys make prepare throw IllegalArgumentException before any seat state changes. Unknown
 * keys and keys that do not fit the target kind are ignored.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.persistence.ChairSettings;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeSeatCopiedSettings {
    /**
     * applicable is true only when at least one key relevant to the target kind was present. taxi
     * stays null unless a PILOT target received TaxiMode.
     */
    public record Plan(ChairSettings settings, int pilotHeight, Boolean taxi, boolean applicable) {}

    public static CompoundTag capture(NativeChairEntity tile) {
        CompoundTag out = new CompoundTag();
        if (tile.kind() == NativeSeatKind.COCKPIT) return out;
        ChairSettings settings = tile.settings();
        // PILOT and ADVANCED seats export their own pilot height instead of the settings height.
        // Only PILOT adds the taxi flag.
        if (tile.kind().adjustablePilotHeight()) {
            out.putInt("chair_height", tile.pilotHeight());
            if (tile.kind() == NativeSeatKind.PILOT) {
                CompoundTag config = new CompoundTag();
                config.putBoolean("TaxiMode", tile.taxiMode());
                out.put("block_configuration", config);
            }
        } else {
            // Connected seats export join. The remaining kind, CHAIR, exports style and angle.
            out.putInt("chair_height", settings.height);
            if (tile.kind().connected()) out.putBoolean("join", settings.join);
            else {
                out.putInt("chair_style", settings.style);
                out.putInt("chair_angle", settings.angle);
            }
        }
        return out;
    }

    public static Plan prepare(NativeChairEntity tile, CompoundTag values) {
        ChairSettings old = tile.settings();
        if (tile.kind() == NativeSeatKind.COCKPIT) return new Plan(old, tile.pilotHeight(), null, false);
        int style = old.style, height = old.height, angle = old.angle, pilotHeight = tile.pilotHeight();
        boolean join = old.join, applicable = false;
        Boolean taxi = null;
        // All three int keys are type-checked before any is used. A string chair_style therefore
        // throws even when the target is not a CHAIR.
        for (String key : List.of("chair_style", "chair_height", "chair_angle"))
            if (values.contains(key) && !values.contains(key, Tag.TAG_INT))
                throw new IllegalArgumentException("Malformed chair setting");
        if (values.contains("chair_height")) {
            int value = values.getInt("chair_height");
            if (tile.kind().adjustablePilotHeight()) {
                // Pilot height must be 0 to 3. For example, 3 is kept and 4 throws. Other kinds
                // pass the value through ChairSettings.height(true, value).
                if (value < 0 || value > 3) throw new IllegalArgumentException("Invalid Pilot height");
                pilotHeight = value;
            } else {
                height = ChairSettings.height(true, value);
            }
            applicable = true;
        }
        // Style and angle apply only to CHAIR targets. Other kinds ignore these keys.
        if (tile.kind() == NativeSeatKind.CHAIR) {
            if (values.contains("chair_style")) {
                style = ChairSettings.style(values.getInt("chair_style"));
                applicable = true;
            }
            if (values.contains("chair_angle")) {
                angle = ChairSettings.angle(values.getInt("chair_angle"));
                applicable = true;
            }
        }
        if (tile.kind().connected() && values.contains("join")) {
            if (!values.contains("join", Tag.TAG_BYTE))
                throw new IllegalArgumentException("Malformed chair join");
            join = values.getBoolean("join");
            applicable = true;
        }
        if (tile.kind() == NativeSeatKind.PILOT && values.contains("block_configuration")) {
            if (!values.contains("block_configuration", Tag.TAG_COMPOUND))
                throw new IllegalArgumentException("Malformed Pilot settings");
            CompoundTag config = values.getCompound("block_configuration");
            if (config.contains("TaxiMode")) {
                if (!config.contains("TaxiMode", Tag.TAG_BYTE))
                    throw new IllegalArgumentException("Malformed Taxi data");
                taxi = config.getBoolean("TaxiMode");
                applicable = true;
            }
        }
        // Fields that no key changed keep the target's old values.
        return new Plan(new ChairSettings(style, height, angle, join), pilotHeight, taxi, applicable);
    }

    public static boolean apply(NativeChairEntity tile, Plan plan) {
        // A plan with nothing applicable returns false without touching the seat. Otherwise the
        // result is what configureCopied returns.
        return plan.applicable && tile.configureCopied(plan.settings, plan.pilotHeight, plan.taxi);
    }

    private NativeSeatCopiedSettings() {}
}

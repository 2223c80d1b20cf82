/*
 * Holds the validated configuration and saved state of a landing entity, and converts them to and
 * from NBT. `read` rejects any tag with wrongly typed keys, out-of-range progress or owner
 * offsets, or a bad native schema. It accepts tags that have no schema marker as legacy data,
 * normalising their settings rather than rejecting them. `write` emits the same keys `read`
 * expects, so a state written here reads back unchanged apart from validation.
 */
package com.evmevel.neoforge.legacylanding;

import com.evmevel.gear.core.LegacyLandingLayout;
import com.evmevel.gear.core.LegacyLandingSettings;
import com.evmevel.redstone.ChannelList;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeLegacyLandingData {
    /**
     * The constructor always validates with the wheeled rule (false); `configurable` repeats the
     * check with the kind's own flag.
     */
    public record Configuration(int mode, ChannelList channels, int pixels, int size) {
        public Configuration {
            Objects.requireNonNull(channels);
            if (!LegacyLandingSettings.valid(mode, pixels, size, false)) {
                throw new IllegalArgumentException("Invalid telescopic settings");
            }
        }
    }

    /**
     * Invariants: progress is finite and within 0 to 4, revision is non-negative, and a native
     * state has an identity. An owned state has an offset that LegacyLandingLayout accepts, and an
     * unowned state has all offsets at zero.
     */
    public record State(
            Configuration configuration,
            float progress,
            boolean lastSignal,
            boolean owned,
            int ownerX,
            int ownerY,
            int ownerZ,
            boolean legacy,
            UUID identity,
            long revision) {

        public State {
            Objects.requireNonNull(configuration);
            if (!Float.isFinite(progress) || progress < 0.0F || progress > 4.0F
                    || revision < 0L
                    || (!legacy && identity == null)
                    || (owned && !LegacyLandingLayout.ownerOffset(ownerX, ownerY, ownerZ))
                    || (!owned && (ownerX != 0 || ownerY != 0 || ownerZ != 0))) {
                throw new IllegalArgumentException("Invalid telescopic state");
            }
        }
    }

    public static Configuration defaults() {
        return new Configuration(1, ChannelList.EMPTY, 16, 0);
    }

    /**
     * Only the kind's nonWheeled flag differs from the check in the Configuration constructor.
     */
    public static boolean configurable(NativeLegacyLandingKind kind, Configuration settings) {
        return LegacyLandingSettings.valid(
                settings.mode,
                settings.pixels,
                settings.size,
                kind.nonWheeled);
    }

    public static State read(CompoundTag tag) {
        // Present keys must have the exact type; absent integer keys read as 0 through `getInt`.
        for (String key : List.of("ExtensionPixels", "GearSize", "RedstoneMode",
                "RedstoneChannel", "GearOwnerDistance", "GearOwnerX", "GearOwnerZ")) {
            if (tag.contains(key) && !tag.contains(key, Tag.TAG_INT)) {
                throw new IllegalArgumentException("Malformed legacy gear integer " + key);
            }
        }
        // Flags must be bytes 0 or 1. NativeLegacyProxyUpgrade is validated here but never read.
        for (String key : List.of("LastSignal", "GearHasOwner",
                "NativeLegacyProxyUpgrade")) {
            if (tag.contains(key)
                    && (!tag.contains(key, Tag.TAG_BYTE)
                    || tag.getByte(key) < (byte) 0 || tag.getByte(key) > (byte) 1)) {
                throw new IllegalArgumentException("Malformed legacy gear flag " + key);
            }
        }
        if (tag.contains("Progress") && !tag.contains("Progress", Tag.TAG_FLOAT)) {
            throw new IllegalArgumentException("Malformed legacy progress");
        }
        // A missing Progress key reads as 0.0.
        float progress = tag.getFloat("Progress");
        if (!Float.isFinite(progress) || progress < 0.0F || progress > 4.0F) {
            throw new IllegalArgumentException("Unsupported saved legacy progress");
        }
        // A tag without the schema key is legacy: it keeps a null identity and revision 0.
        boolean legacy = !tag.contains("NativeLegacyLandingSchema");
        UUID identity = null;
        long revision = 0L;
        if (!legacy) {
            // A native tag needs an integer schema of exactly 1, a UUID identity and a
            // non-negative long revision.
            if (!tag.contains("NativeLegacyLandingSchema", Tag.TAG_INT)
                    || tag.getInt("NativeLegacyLandingSchema") != 1
                    || !tag.hasUUID("NativeLegacyLandingIdentity")
                    || !tag.contains("NativeLegacyLandingRevision", Tag.TAG_LONG)
                    || tag.getLong("NativeLegacyLandingRevision") < 0L) {
                throw new IllegalArgumentException("Unsupported legacy landing schema");
            }
            identity = tag.getUUID("NativeLegacyLandingIdentity");
            revision = tag.getLong("NativeLegacyLandingRevision");
        }
        // RedstoneChannel gives a single-channel fallback; a RedstoneChannels array, when present,
        // replaces it completely and is capped at 64 entries.
        int fallback = tag.getInt("RedstoneChannel");
        if (fallback < 0) {
            throw new IllegalArgumentException("Negative legacy channel");
        }
        ChannelList channels = ChannelList.of(fallback);
        if (tag.contains("RedstoneChannels")) {
            if (!tag.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)) {
                throw new IllegalArgumentException("Malformed legacy channel list");
            }
            int[] values = tag.getIntArray("RedstoneChannels");
            if (values.length > 64) {
                throw new IllegalArgumentException("Legacy channel limit");
            }
            channels = ChannelList.of(values);
        }
        // Legacy tags keep whatever LegacyLandingSettings normalises to. A native tag whose stored
        // value normalises to a different number is rejected instead, so native data must already
        // be in range.
        int mode = LegacyLandingSettings.mode(tag.contains("RedstoneMode"),
                tag.getInt("RedstoneMode"));
        int pixels = LegacyLandingSettings.pixels(tag.contains("ExtensionPixels"),
                tag.getInt("ExtensionPixels"));
        int size = LegacyLandingSettings.size(tag.getInt("GearSize"));
        if (!legacy
                && ((tag.contains("RedstoneMode") && tag.getInt("RedstoneMode") != mode)
                || (tag.contains("ExtensionPixels") && tag.getInt("ExtensionPixels") != pixels)
                || tag.getInt("GearSize") != size)) {
            throw new IllegalArgumentException("Out-of-range native telescopic fields");
        }
        int x = tag.getInt("GearOwnerX");
        int y = tag.getInt("GearOwnerDistance");
        int z = tag.getInt("GearOwnerZ");
        // GearOwnerDistance is the vertical offset, so a tag with a positive distance counts as
        // owned even without GearHasOwner.
        boolean owned = tag.getBoolean("GearHasOwner") || y > 0;
        if ((owned && !LegacyLandingLayout.ownerOffset(x, y, z))
                || (!owned && (x != 0 || y != 0 || z != 0))) {
            throw new IllegalArgumentException("Legacy owner outside bounded footprint");
        }
        return new State(new Configuration(mode, channels, pixels, size), progress,
                tag.getBoolean("LastSignal"), owned, x, y, z, legacy, identity, revision);
    }

    public static void configuration(CompoundTag tag, Configuration settings) {
        tag.putInt("GearSize", settings.size);
        tag.putInt("ExtensionPixels", settings.pixels);
        tag.putInt("RedstoneMode", settings.mode);
        // The single-channel key is also written from the first entry, while `read` prefers the
        // array whenever it is present.
        tag.putInt("RedstoneChannel", settings.channels.first());
        tag.putIntArray("RedstoneChannels", settings.channels.toArray());
    }

    public static void write(CompoundTag tag, State state) {
        configuration(tag, state.configuration);
        tag.putFloat("Progress", state.progress);
        tag.putBoolean("LastSignal", state.lastSignal);
        // Owner keys are cleared first, so writing an unowned state into a reused tag leaves no
        // offsets from an earlier owned write.
        for (String key : List.of("GearHasOwner", "GearOwnerX", "GearOwnerDistance", "GearOwnerZ")) {
            tag.remove(key);
        }
        if (state.owned) {
            tag.putBoolean("GearHasOwner", true);
            tag.putInt("GearOwnerX", state.ownerX);
            tag.putInt("GearOwnerDistance", state.ownerY);
            tag.putInt("GearOwnerZ", state.ownerZ);
        }
        // Legacy states write no schema key and so read back as legacy.
        if (!state.legacy) {
            tag.putInt("NativeLegacyLandingSchema", 1);
            tag.putUUID("NativeLegacyLandingIdentity", Objects.requireNonNull(state.identity));
            tag.putLong("NativeLegacyLandingRevision", state.revision);
        }
    }

    private NativeLegacyLandingData() {}
}

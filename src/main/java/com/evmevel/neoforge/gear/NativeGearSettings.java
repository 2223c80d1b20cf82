package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.ArmLandingAngles;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.redstone.ChannelList;

import net.minecraft.nbt.CompoundTag;

/**
 * The field order here is the parameter order used by the canonical constructor and by every copy
 * method below.
 */
public record NativeGearSettings(
        int trigger,
        int direction,
        ChannelList channels,
        boolean legacyAnyChannels,
        boolean pushBlocks,
        boolean rotatePayload,
        ArmHinge.Mode hingeMode,
        boolean join,
        int joinRange,
        boolean carryLoad,
        int loadHeight,
        double startAngle,
        double activeAngle,
        double activeExtension,
        int footFacing,
        int kinkRaw,
        int landingAnglesVersion,
        ArmResource resourceTransfer,
        boolean resourceOut
) {

    /**
     * Takes the same parameters as the canonical constructor except resourceOut, which it sets to
     * false.
     */
    public NativeGearSettings(
            int trigger,
            int direction,
            ChannelList channels,
            boolean legacyAnyChannels,
            boolean pushBlocks,
            boolean rotatePayload,
            ArmHinge.Mode hingeMode,
            boolean join,
            int joinRange,
            boolean carryLoad,
            int loadHeight,
            double startAngle,
            double activeAngle,
            double activeExtension,
            int footFacing,
            int kinkRaw,
            int landingAnglesVersion,
            ArmResource resourceTransfer
    ) {
        this(trigger, direction, channels, legacyAnyChannels, pushBlocks, rotatePayload,
                hingeMode, join, joinRange, carryLoad, loadHeight, startAngle, activeAngle,
                activeExtension, footFacing, kinkRaw, landingAnglesVersion, resourceTransfer, false);
    }

    /**
     * Like the canonical constructor without the resource fields: resourceTransfer becomes
     * ArmResource.DISABLED and resourceOut becomes false.
     */
    public NativeGearSettings(
            int trigger,
            int direction,
            ChannelList channels,
            boolean legacyAnyChannels,
            boolean pushBlocks,
            boolean rotatePayload,
            ArmHinge.Mode hingeMode,
            boolean join,
            int joinRange,
            boolean carryLoad,
            int loadHeight,
            double startAngle,
            double activeAngle,
            double activeExtension,
            int footFacing,
            int kinkRaw,
            int landingAnglesVersion
    ) {
        this(trigger, direction, channels, legacyAnyChannels, pushBlocks, rotatePayload,
                hingeMode, join, joinRange, carryLoad, loadHeight, startAngle, activeAngle,
                activeExtension, footFacing, kinkRaw, landingAnglesVersion, ArmResource.DISABLED);
    }

    public NativeGearSettings(int trigger, int direction, ChannelList channels, boolean legacyAnyChannels,
                              boolean pushBlocks, boolean rotatePayload, ArmHinge.Mode hingeMode,
                              boolean join, int joinRange, boolean carryLoad, int loadHeight,
                              double startAngle, double activeAngle, double activeExtension, int footFacing,
                              int kinkRaw) {
        // A landingAnglesVersion of -1 marks the version as unset; choices and writeSaved then
        // leave the version key out.
        this(trigger, direction, channels, legacyAnyChannels, pushBlocks, rotatePayload, hingeMode,
                join, joinRange, carryLoad, loadHeight, startAngle, activeAngle,
                activeExtension, footFacing, kinkRaw, -1);
    }

    /**
     * Takes a middleHinge flag instead of a mode, and uses -1 for kinkRaw so that kinkDirection
     * follows direction.
     */
    public NativeGearSettings(int trigger, int direction, ChannelList channels, boolean legacyAnyChannels,
                              boolean pushBlocks, boolean rotatePayload, boolean middleHinge,
                              boolean join, int joinRange, boolean carryLoad, int loadHeight,
                              double startAngle, double activeAngle, double activeExtension, int footFacing) {
        // True maps to LEGACY_CENTER and false to SINGLE, so this path never produces DOUBLE.
        this(trigger, direction, channels, legacyAnyChannels, pushBlocks, rotatePayload,
                middleHinge ? ArmHinge.Mode.LEGACY_CENTER : ArmHinge.Mode.SINGLE,
                join, joinRange, carryLoad, loadHeight, startAngle, activeAngle,
                activeExtension, footFacing, -1);
    }

    public NativeGearSettings(
            int trigger,
            int direction,
            ChannelList channels,
            boolean legacyAnyChannels,
            boolean pushBlocks,
            boolean rotatePayload,
            ArmHinge.Mode hingeMode,
            boolean join,
            int joinRange,
            boolean carryLoad,
            int loadHeight,
            double startAngle,
            double activeAngle,
            double activeExtension,
            int footFacing,
            int kinkRaw,
            int landingAnglesVersion,
            ArmResource resourceTransfer,
            boolean resourceOut
    ) {
        // Rejects out-of-range input before any field is set, so a partly built record cannot
        // exist. Angles must be finite, lie within ±180 and be whole multiples of 15: 45.0 passes
        // because rint(3.0)*15 is 45, while 50.0 fails because rint(3.33) is 3 and 3*15 is 45.
        // activeExtension only needs to be finite within ±8.
        if (resourceTransfer == null
                || landingAnglesVersion < -1 || landingAnglesVersion > 1
                || trigger < 0 || trigger > 2
                || direction < 0 || direction > 3
                || channels == null || hingeMode == null
                || kinkRaw < -1 || kinkRaw > 3
                || joinRange < 1 || joinRange > 32
                || loadHeight < 1 || loadHeight > 32
                || footFacing < 0 || footFacing > 3
                || !Double.isFinite(startAngle) || startAngle < -180.0 || startAngle > 180.0
                || Math.rint(startAngle / 15.0D) * 15.0D != startAngle
                || !Double.isFinite(activeAngle) || activeAngle < -180.0 || activeAngle > 180.0
                || Math.rint(activeAngle / 15.0D) * 15.0D != activeAngle
                || !Double.isFinite(activeExtension) || activeExtension < -8.0 || activeExtension > 8.0) {
            // The same message covers every failed check, so it does not say which field was
            // wrong.
            throw new IllegalArgumentException("Invalid arm settings");
        }
        this.trigger = trigger;
        this.direction = direction;
        this.channels = channels;
        this.legacyAnyChannels = legacyAnyChannels;
        this.pushBlocks = pushBlocks;
        this.rotatePayload = rotatePayload;
        this.hingeMode = hingeMode;
        this.join = join;
        this.joinRange = joinRange;
        this.carryLoad = carryLoad;
        this.loadHeight = loadHeight;
        this.startAngle = startAngle;
        this.activeAngle = activeAngle;
        this.activeExtension = activeExtension;
        this.footFacing = footFacing;
        this.kinkRaw = kinkRaw;
        this.landingAnglesVersion = landingAnglesVersion;
        this.resourceTransfer = resourceTransfer;
        this.resourceOut = resourceOut;
    }

    /**
     * True for every mode except SINGLE, so LEGACY_CENTER and DOUBLE both count as a middle hinge.
     */
    public boolean middleHinge() {
        return hingeMode != ArmHinge.Mode.SINGLE;
    }

    /**
     * A kinkRaw of -1 means "follow the arm direction". For example, direction 2 with kinkRaw -1
     * gives 2, and kinkRaw 1 gives 1 whatever the direction.
     */
    public int kinkDirection() {
        return kinkRaw < 0 ? direction : kinkRaw;
    }

    /**
     * Produces trigger 0, direction 0, empty channels, SINGLE hinge, joinRange 32, loadHeight 1,
     * angles 0 and 90, extension 1.0, footFacing 2, unset kink and version, and no resource
     * transfer. These match the fallbacks used in readChoices.
     */
    public static NativeGearSettings defaults() {
        return new NativeGearSettings(0, 0, ChannelList.EMPTY, false, false, false, false, false, 32,
                false, 1, 0.0, 90.0, 1.0, 2);
    }

    /**
     * The copy goes through the canonical constructor, so a footFacing outside 0 to 3 throws here.
     */
    public NativeGearSettings withFootFacing(int footFacing) {
        return new NativeGearSettings(trigger, direction, channels, legacyAnyChannels, pushBlocks,
                rotatePayload, hingeMode, join, joinRange, carryLoad, loadHeight,
                startAngle, activeAngle, activeExtension, footFacing, kinkRaw, landingAnglesVersion,
                resourceTransfer, resourceOut);
    }

    public NativeGearSettings withHingeMode(ArmHinge.Mode hingeMode) {
        return new NativeGearSettings(trigger, direction, channels, legacyAnyChannels, pushBlocks,
                rotatePayload, hingeMode, join, joinRange, carryLoad, loadHeight, startAngle,
                activeAngle, activeExtension, footFacing, kinkRaw, landingAnglesVersion,
                resourceTransfer, resourceOut);
    }

    /**
     * Bundles the version with the raw start and active angles so ArmLandingAngles can work on
     * them as one unit.
     */
    public ArmLandingAngles angles() {
        return new ArmLandingAngles(landingAnglesVersion, startAngle, activeAngle);
    }

    /**
     * Copies rawStart, rawEnd and version back into a new record, where the canonical constructor
     * checks them again.
     */
    public NativeGearSettings withAngles(ArmLandingAngles angles) {
        return new NativeGearSettings(trigger, direction, channels, legacyAnyChannels, pushBlocks,
                rotatePayload, hingeMode, join, joinRange, carryLoad, loadHeight, angles.rawStart,
                angles.rawEnd, activeExtension, footFacing, kinkRaw, angles.version,
                resourceTransfer, resourceOut);
    }

    /**
     * When updateRecording is set and this record's version is not 1 (that is, -1 or 0), it takes
     * all three angle values from previous. Otherwise it returns this unchanged. For example,
     * version 0 with updateRecording true yields previous's angles and version.
     */
    public NativeGearSettings retainLegacyAngles(NativeGearSettings previous, boolean updateRecording) {
        return updateRecording && landingAnglesVersion != 1 ? withAngles(previous.angles()) : this;
    }

    public NativeGearSettings copied(boolean recordedRevision) {
        return withAngles(angles().copied(recordedRevision));
    }

    /**
     * NBT type 3 is int. A missing key or a key of another type returns the fallback, but callers
     * run typed first, so a wrong type has already thrown by the time this is reached.
     */
    private static int integer(CompoundTag tag, String key, int fallback) {
        return tag.contains(key, 3) ? tag.getInt(key) : fallback;
    }

    /**
     * NBT type 6 is double, with the same fallback rule as integer.
     */
    private static double number(CompoundTag tag, String key, double fallback) {
        return tag.contains(key, 6) ? tag.getDouble(key) : fallback;
    }

    /**
     * An absent key is accepted. A present key whose NBT type is not exactly the given one throws,
     * and the message names that key.
     */
    private static void typed(CompoundTag tag, int type, String... keys) {
        for (String key : keys) {
            if (tag.contains(key) && !tag.contains(key, type)) {
                throw new IllegalArgumentException("Malformed arm setting " + key);
            }
        }
    }

    private static ArmResource readResource(CompoundTag tag, String key) {
        // Passes presence, the int-type flag and the raw int to ArmResource.read, which decides
        // the value. The flags let it tell an absent key from a zero.
        return ArmResource.read(tag.contains(key), tag.contains(key, 3), tag.getInt(key));
    }

    /**
     * Runs all type checks before any value is read, so a value of the wrong type throws instead
     * of quietly becoming its fallback.
     */
    public static NativeGearSettings readChoices(CompoundTag tag) {
        typed(tag, 3, "Trigger", "Direction", "JoinRange", "LoadHeight", "FootFacing",
                "HingeMode", "KinkDirection", "LandingAnglesVersion");
        // Types checked here are 8 (string), 1 (byte, which is how booleans are stored) and 6
        // (double).
        typed(tag, 8, "Channels");
        typed(tag, 1, "LegacyAnyChannels", "PushBlocks", "RotatePayload", "MiddleHinge",
                "JoinArms", "CarryLoad", "Deployed");
        typed(tag, 6, "StartAngle", "ActiveAngle", "ActiveExtension");
        // Caps the raw channel text at 768 characters before parsing. A missing key reads as an
        // empty string.
        if (tag.getString("Channels").length() > 768) {
            throw new IllegalArgumentException("Arm channel text bound");
        }
        ChannelList channels = ChannelList.parse(tag.getString("Channels"));
        // ChannelList.parse returning null means the text is rejected, and that becomes an
        // exception.
        if (channels == null) {
            throw new IllegalArgumentException("Invalid arm channels");
        }
        // An absent key gives -1, meaning "follow direction". A present key must be zero or more,
        // and the canonical constructor rejects anything above 3.
        int kink = tag.contains("KinkDirection") ? tag.getInt("KinkDirection") : -1;
        if (tag.contains("KinkDirection") && kink < 0) {
            throw new IllegalArgumentException("Unknown arm kink direction");
        }
        // Passes null for HingeMode when the key is absent, so ArmHinge.readChoice can fall back
        // on the MiddleHinge flag.
        ArmHinge.Mode hinge = ArmHinge.readChoice(
                tag.getBoolean("MiddleHinge"), tag.contains("HingeMode") ? tag.getInt("HingeMode") : null
        );
        // Each fallback below equals the matching field of defaults(), so an empty tag yields the
        // default settings.
        return new NativeGearSettings(
                integer(tag, "Trigger", 0),
                integer(tag, "Direction", 0),
                channels,
                tag.getBoolean("LegacyAnyChannels"),
                tag.getBoolean("PushBlocks"),
                tag.getBoolean("RotatePayload"),
                hinge,
                tag.getBoolean("JoinArms"),
                integer(tag, "JoinRange", 32),
                tag.getBoolean("CarryLoad"),
                integer(tag, "LoadHeight", 1),
                number(tag, "StartAngle", 0.0),
                number(tag, "ActiveAngle", 90.0),
                number(tag, "ActiveExtension", 1.0),
                integer(tag, "FootFacing", 2),
                kink,
                ArmLandingAngles.version(
                        tag.contains("LandingAnglesVersion"),
                        tag.contains("LandingAnglesVersion", 3),
                        tag.getInt("LandingAnglesVersion")
                ),
                readResource(tag, "ResourceTransfer"),
                ArmResource.output(tag.contains("ResourceOut"), tag.contains("ResourceOut", 1), tag.getByte("ResourceOut"))
        );
    }

    /**
     * Saved tags store the direction and the kink direction as enum names (type 8) rather than
     * ints, which is why they are checked as strings here.
     */
    public static NativeGearSettings readSaved(CompoundTag tag) {
        typed(tag, 3, "GearTrigger", "ArmJoinRange", "ArmLoadHeight", "ArmFootFacing", "GearFootFacing",
                "ArmHingeMode", "ArmLandingAnglesVersion");
        typed(tag, 8, "GearDirection", "GearChannels", "ArmKinkDirection");
        typed(tag, 1, "GearLegacyAnyChannels", "ArmPushBlocks", "ArmRotatePayload", "ArmMiddleHinge",
                "ArmJoinEnabled", "ArmCarryLoad");
        typed(tag, 6, "ArmStartAngle", "ArmActiveAngle", "ArmActiveExtension");
        // Builds a choices tag and passes it to readChoices, so the saved layout gets the same
        // bounds and channel checks.
        CompoundTag choices = new CompoundTag();
        choices.putBoolean("ResourceOut", ArmResource.output(
                tag.contains("ArmResourceOut"), tag.contains("ArmResourceOut", 1), tag.getByte("ArmResourceOut")));
        // The ordinal is always written, even for DISABLED, so readChoices sees a present int key.
        choices.putInt("ResourceTransfer", readResource(tag, "ArmResourceTransfer").ordinal());
        // Copied only when present, so an absent saved version stays absent and
        // ArmLandingAngles.version handles that case.
        if (tag.contains("ArmLandingAnglesVersion")) {
            choices.putInt("LandingAnglesVersion", tag.getInt("ArmLandingAnglesVersion"));
        }
        choices.putInt("Trigger", integer(tag, "GearTrigger", 0));
        // A missing GearDirection reads as an empty string and leaves direction at 0. An unknown
        // name is rethrown with an arm-specific message.
        String rawDirection = tag.getString("GearDirection");
        int direction = 0;
        if (!rawDirection.isEmpty()) {
            try {
                direction = GearMotion.Direction.valueOf(rawDirection).ordinal();
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("Unknown arm direction", exception);
            }
        }
        choices.putInt("Direction", direction);
        choices.putString("Channels", tag.getString("GearChannels"));
        choices.putBoolean("LegacyAnyChannels", tag.getBoolean("GearLegacyAnyChannels"));
        choices.putBoolean("PushBlocks", tag.getBoolean("ArmPushBlocks"));
        choices.putBoolean("RotatePayload", tag.getBoolean("ArmRotatePayload"));
        choices.putBoolean("MiddleHinge", tag.getBoolean("ArmMiddleHinge"));
        // The mode is resolved here from the saved flag and optional mode, then written as an
        // ordinal. readChoices resolves it again with readChoice.
        choices.putInt("HingeMode", ArmHinge.readSaved(
                tag.getBoolean("ArmMiddleHinge"),
                tag.contains("ArmHingeMode") ? tag.getInt("ArmHingeMode") : null
        ).ordinal());
        if (tag.contains("ArmKinkDirection")) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name, including an empty
            // string, and this path does not rewrap it.
            choices.putInt("KinkDirection", GearMotion.Direction.valueOf(tag.getString("ArmKinkDirection")).ordinal());
        }
        choices.putBoolean("JoinArms", tag.getBoolean("ArmJoinEnabled"));
        choices.putInt("JoinRange", integer(tag, "ArmJoinRange", 32));
        choices.putBoolean("CarryLoad", tag.getBoolean("ArmCarryLoad"));
        choices.putInt("LoadHeight", integer(tag, "ArmLoadHeight", 1));
        choices.putDouble("StartAngle", number(tag, "ArmStartAngle", 0.0));
        choices.putDouble("ActiveAngle", number(tag, "ArmActiveAngle", 90.0));
        choices.putDouble("ActiveExtension", number(tag, "ArmActiveExtension", 1.0));
        // ArmFootFacing wins, then GearFootFacing, then 2.
        choices.putInt("FootFacing", integer(tag, "ArmFootFacing", integer(tag, "GearFootFacing", 2)));
        return readChoices(choices);
    }

    /**
     * Keys for unset or default resource and version values are left out. The remaining keys are
     * always written.
     */
    public CompoundTag choices() {
        CompoundTag tag = new CompoundTag();
        if (resourceOut) {
            tag.putBoolean("ResourceOut", true);
        }
        if (resourceTransfer != ArmResource.DISABLED) {
            tag.putInt("ResourceTransfer", resourceTransfer.ordinal());
        }
        // Omitted when the version is -1 (unset), so readChoices reads it back as absent.
        if (landingAnglesVersion >= 0) {
            tag.putInt("LandingAnglesVersion", landingAnglesVersion);
        }
        tag.putInt("Trigger", trigger);
        tag.putInt("Direction", direction);
        tag.putString("Channels", channels.toString());
        tag.putBoolean("LegacyAnyChannels", legacyAnyChannels);
        tag.putBoolean("PushBlocks", pushBlocks);
        tag.putBoolean("RotatePayload", rotatePayload);
        tag.putBoolean("MiddleHinge", middleHinge());
        tag.putInt("HingeMode", hingeMode.ordinal());
        // Writes the resolved kink, so a kinkRaw of -1 with direction 2 is stored as 2. Reading
        // this tag back gives an explicit kink equal to direction rather than -1.
        tag.putInt("KinkDirection", kinkDirection());
        tag.putBoolean("JoinArms", join);
        tag.putInt("JoinRange", joinRange);
        tag.putBoolean("CarryLoad", carryLoad);
        tag.putInt("LoadHeight", loadHeight);
        tag.putDouble("StartAngle", startAngle);
        tag.putDouble("ActiveAngle", activeAngle);
        tag.putDouble("ActiveExtension", activeExtension);
        tag.putInt("FootFacing", footFacing);
        return tag;
    }

    /**
     * Keeps an unset kink unset by removing the resolved value, so a read-back restores kinkRaw
     * -1.
     */
    public CompoundTag editableChoices() {
        CompoundTag tag = choices();
        if (kinkRaw < 0) {
            tag.remove("KinkDirection");
        }
        return tag;
    }

    /**
     * Writes into a tag the caller owns, and removes optional keys when their value is the default
     * so stale values from an earlier write do not survive.
     */
    public void writeSaved(CompoundTag tag) {
        if (resourceOut) {
            tag.putBoolean("ArmResourceOut", true);
        } else {
            tag.remove("ArmResourceOut");
        }
        if (resourceTransfer != ArmResource.DISABLED) {
            tag.putInt("ArmResourceTransfer", resourceTransfer.ordinal());
        } else {
            tag.remove("ArmResourceTransfer");
        }
        if (landingAnglesVersion >= 0) {
            tag.putInt("ArmLandingAnglesVersion", landingAnglesVersion);
        } else {
            tag.remove("ArmLandingAnglesVersion");
        }
        tag.putInt("GearTrigger", trigger);
        // Stores the enum name for the direction ordinal. The constructor's 0 to 3 range is what
        // keeps this index inside values().
        tag.putString("GearDirection", GearMotion.Direction.values()[direction].name());
        tag.putString("GearChannels", channels.toString());
        tag.putBoolean("GearLegacyAnyChannels", legacyAnyChannels);
        tag.putBoolean("ArmPushBlocks", pushBlocks);
        tag.putBoolean("ArmRotatePayload", rotatePayload);
        tag.putBoolean("ArmMiddleHinge", middleHinge());
        // The mode is stored only for DOUBLE. SINGLE and LEGACY_CENTER are carried by
        // ArmMiddleHinge alone, which ArmHinge.readSaved reads back.
        if (hingeMode == ArmHinge.Mode.DOUBLE) {
            tag.putInt("ArmHingeMode", hingeMode.ordinal());
        } else {
            tag.remove("ArmHingeMode");
        }
        // Written as an enum name only when explicit. Its absence reads back as -1.
        if (kinkRaw >= 0) {
            tag.putString("ArmKinkDirection", GearMotion.Direction.values()[kinkRaw].name());
        } else {
            tag.remove("ArmKinkDirection");
        }
        tag.putBoolean("ArmJoinEnabled", join);
        tag.putInt("ArmJoinRange", joinRange);
        tag.putBoolean("ArmCarryLoad", carryLoad);
        tag.putInt("ArmLoadHeight", loadHeight);
        tag.putDouble("ArmStartAngle", startAngle);
        tag.putDouble("ArmActiveAngle", activeAngle);
        tag.putDouble("ArmActiveExtension", activeExtension);
        tag.putInt("ArmFootFacing", footFacing);
    }

    /**
     * Exact equality is the fast path. Otherwise both tags are normalized on copies, so the
     * caller's tags are never changed, and any IllegalArgumentException during normalization
     * counts as "not the same".
     */
    static boolean sameRetainedChoices(CompoundTag left, CompoundTag right) {
        if (left.equals(right)) {
            return true;
        }
        try {
            CompoundTag expandedLeft = left.copy();
            CompoundTag expandedRight = right.copy();
            expandRetained(expandedLeft);
            expandRetained(expandedRight);
            return expandedLeft.equals(expandedRight);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Fills in the keys that choices and editableChoices may omit, so equivalent tags compare
     * equal. For example, a tag without KinkDirection and with Direction 2 gains KinkDirection 2,
     * matching choices() output for kinkRaw -1.
     */
    private static void expandRetained(CompoundTag tag) {
        typed(tag, 1, "MiddleHinge");
        typed(tag, 3, "Direction", "HingeMode", "KinkDirection", "LandingAnglesVersion");
        // Only the checks matter here and the result is not kept. An IllegalArgumentException
        // raised here reaches sameRetainedChoices as false.
        ArmLandingAngles.version(tag.contains("LandingAnglesVersion"),
                tag.contains("LandingAnglesVersion", 3), tag.getInt("LandingAnglesVersion"));
        if (!tag.contains("LandingAnglesVersion")) {
            // An absent version is treated as 0, so an empty tag and one with an explicit 0
            // compare equal.
            tag.putInt("LandingAnglesVersion", 0);
        }
        // Resolves MiddleHinge and an optional HingeMode into a single ordinal, so different
        // encodings of the same mode compare equal.
        ArmHinge.Mode mode = ArmHinge.readSaved(tag.getBoolean("MiddleHinge"),
                tag.contains("HingeMode") ? tag.getInt("HingeMode") : null);
        tag.putInt("HingeMode", mode.ordinal());
        if (!tag.contains("KinkDirection")) {
            tag.putInt("KinkDirection", integer(tag, "Direction", 0));
        }
    }
}

/*
 * Converts arm settings to and from a copy tag and applies a pasted tag to a controller arm.
 * capture reads a fixed key list from the settings' choice map and adds resource transfer, channel
 * mode, trigger and channels. prepare validates an incoming tag, overlays the fields it contains
 * on the current choices and rebuilds the settings into a Plan that records whether anything
 * applied. apply gates that plan on available, which checks the actor, the server thread, the
 * controller's state, the journal and every member's permissions, before it configures the arm and
 * authorizes the actor.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearTopology;
import com.evmevel.neoforge.copifier.NativeCopiedSettingsValidation;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.redstone.ChannelList;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class NativeGearCopiedSettings {
    /**
     * Choice keys copied verbatim in both directions; ResourceTransfer, LegacyAnyChannels, Trigger
     * and Channels are handled separately.
     */
    private static final List<String> KEYS = List.of(
            "FootFacing", "MiddleHinge", "HingeMode",
            "KinkDirection", "Direction", "PushBlocks", "RotatePayload",
            "JoinArms", "JoinRange", "CarryLoad", "LoadHeight",
            "ActiveAngle", "StartAngle", "LandingAnglesVersion",
            "ActiveExtension"
    );

    /**
     * The flag passed to copied is true only when the root has an assembly whose foot kind is not
     * NONE; the settings-only overload always passes false.
     */
    public static CompoundTag capture(NativeGearEntity root) {
        return captureExact(root.settings().copied(
                root.assembly() != null
                        && root.assembly().kind()
                        != GearTopology.FootKind.NONE
        ));
    }

    public static CompoundTag capture(NativeGearSettings settings) {
        return captureExact(settings.copied(false));
    }

    private static CompoundTag captureExact(
            NativeGearSettings settings
    ) {
        var out = new CompoundTag();
        var choices = settings.choices();
        var copied = new CompoundTag();
        // Each value is copied, so the returned tag shares no tag objects with the settings'
        // choices.
        for (var key : KEYS) copied.put(key, choices.get(key).copy());
        copied.putInt(
                "ResourceTransfer", settings.resourceTransfer().ordinal()
        );
        copied.putBoolean(
                "LegacyAnyChannels", settings.legacyAnyChannels()
        );
        out.put("modular_arm_settings", copied);
        out.putInt("redstone_trigger", settings.trigger());
        // One channel or none is written as a plain int; two or more are written as an int array.
        // prepare accepts either form.
        if (settings.channels().size() <= 1)
            out.putInt(
                    "redstone_channel", settings.channels().first()
            );
        else
            out.putIntArray(
                    "redstone_channel", settings.channels().toArray()
            );
        return out;
    }

    public record Plan(boolean applicable, NativeGearSettings settings) {}

    public static Plan prepare(
            NativeGearSettings current, CompoundTag values
    ) {
        // Rejects null, tags over 262144 bytes and tags that fail the shared copied-settings
        // validation, before any field is read.
        if (values == null
                || values.sizeInBytes() > 262144
                || !NativeCopiedSettingsValidation
                        .valid(values))
            throw new IllegalArgumentException(
                    "Malformed copied arm settings"
            );
        boolean arm = values.contains("modular_arm_settings");
        boolean trigger = values.contains("redstone_trigger");
        boolean channels = values.contains("redstone_channel");
        // A tag with none of the three fields is valid but not applicable, and the current
        // settings are returned.
        if (!arm && !trigger && !channels)
            return new Plan(false, current);
        // Each field present must have its expected type, and the channel may be an int or an int
        // array. Because && binds tighter than ||, the channel clause throws only when it is
        // neither.
        if (arm && !values.contains(
                "modular_arm_settings", Tag.TAG_COMPOUND
        )
                || trigger && !values.contains(
                        "redstone_trigger", Tag.TAG_INT
                )
                || channels && !values.contains(
                        "redstone_channel", Tag.TAG_INT
                )
                        && !values.contains(
                                "redstone_channel", Tag.TAG_INT_ARRAY
                        ))
            throw new IllegalArgumentException(
                    "Copied arm field type"
            );
        // Starts from the current choices, so any field absent from the tag keeps its current
        // value.
        var next = current.choices();
        // getCompound yields an empty compound when the key is missing, so the key loops below do
        // nothing when only the trigger or channels were pasted.
        var copied = values.getCompound("modular_arm_settings");
        for (var key : KEYS) if (copied.contains(key))
            next.put(key, copied.get(key).copy());
        if (copied.contains("ResourceTransfer"))
            next.put(
                    "ResourceTransfer", copied.get("ResourceTransfer").copy()
            );
        // Pasting either angle without a LandingAnglesVersion drops the current version, so the
        // rebuilt settings never pair new angles with the old version marker.
        if ((copied.contains("StartAngle")
                || copied.contains("ActiveAngle"))
                && !copied.contains("LandingAnglesVersion"))
            next.remove("LandingAnglesVersion");
        // A byte MiddleHinge without a HingeMode clears the current hinge mode.
        if (copied.contains("MiddleHinge", Tag.TAG_BYTE)
                && !copied.contains("HingeMode"))
            next.remove("HingeMode");
        // An int Direction without a KinkDirection is also written as the kink direction;
        // Direction 2 gives KinkDirection 2.
        if (copied.contains("Direction", Tag.TAG_INT)
                && !copied.contains("KinkDirection"))
            next.putInt("KinkDirection", copied.getInt("Direction"));
        if (copied.contains("TrackStyle"))
            throw new IllegalArgumentException(
                    "Tracks are not an arm setting on this platform"
            );
        // The pasted trigger is stored in the choices under Trigger.
        if (trigger) next.putInt(
                "Trigger", values.getInt("redstone_trigger")
        );
        if (channels) {
            // Either channel form becomes a ChannelList, stored under Channels as its string form.
            ChannelList bank = values.contains(
                    "redstone_channel", Tag.TAG_INT_ARRAY
            )
                    ? ChannelList.of(
                            values.getIntArray("redstone_channel")
                    )
                    : ChannelList.of(values.getInt("redstone_channel"));
            next.putString("Channels", bank.toString());
            // LegacyAnyChannels is applied only together with pasted channels, and must be a byte
            // of 0 or 1 or the paste throws.
            if (copied.contains("LegacyAnyChannels")) {
                if (!copied.contains(
                        "LegacyAnyChannels", Tag.TAG_BYTE
                )
                        || copied.getByte("LegacyAnyChannels") < 0
                        || copied.getByte("LegacyAnyChannels") > 1)
                    throw new IllegalArgumentException(
                            "Copied arm channel mode"
                    );
                next.putBoolean(
                        "LegacyAnyChannels",
                        copied.getBoolean("LegacyAnyChannels")
                );
            }
        }
        return new Plan(true, NativeGearSettings.readChoices(next));
    }

    /**
     * Everything must hold. The call must run on the server thread. The actor must be alive, not a
     * spectator and in the same level. The root must be a non-inert controller, still registered
     * at its position, with an unchanged block state, complete members and a journal that is not
     * busy.
     */
    public static boolean available(
            NativeGearEntity root, ServerPlayer actor
    ) {
        if (root == null || actor == null
                || !(root.getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread()
                || actor.level() != level || !actor.isAlive()
                || actor.isSpectator() || root.inert()
                || !root.controller()
                || NativeGearFormation.at(
                        level, root.getBlockPos()
                ) != root
                || root.getBlockState()
                        != level.getBlockState(root.getBlockPos())
                || !root.completeMembers()
                || NativeGearJournal.busy(root)) return false;
        // Every member must be loaded and not held by a ramp owner, and the actor must be able to
        // interact with it and use the main-hand item there.
        for (BlockPos member : root.members())
            if (!NativeGearFormation.loaded(level, member)
                    || NativeRampHeldOwners.blocked(level, member)
                    || !level.mayInteract(actor, member)
                    || !actor.mayUseItemAt(
                            member, Direction.UP,
                            actor.getMainHandItem()
                    )) return false;
        return true;
    }

    /**
     * Returns false with no change when the plan is not applicable, availability fails or
     * configure rejects the settings. The current target is passed through unchanged, and the
     * actor is authorized only after a successful configure.
     */
    public static boolean apply(
            NativeGearEntity root, ServerPlayer actor, Plan plan
    ) {
        if (!plan.applicable() || !available(root, actor))
            return false;
        if (!root.configure(plan.settings(), root.target()))
            return false;
        root.authorize(actor);
        return true;
    }

    private NativeGearCopiedSettings() {}
}

/*
 * Copies control settings between block entities by way of a CompoundTag. capture turns a binary
 * control or a wireless redstone tile into a tag with the keys redstone_channel, Transmission,
 * signal_settings, switch_rotation and active. applicable checks whether a copied tag holds
 * anything the target tile can use. apply then writes only the keys that are present and keeps the
 * tile's current value for everything else. All three methods must agree on key names and tag
 * types, because the tag type decides how a value is read.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.NativeBinaryControlBlockEntity;
import com.evmevel.neoforge.NativeSignalControlBlockEntity;
import com.evmevel.neoforge.NativeWirelessRedstoneBlockEntity;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.persistence.WirelessRedstoneData;
import com.evmevel.redstone.ChannelList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Captures control settings and applies only the settings present in copied values. */
public final class NativeCopifierControlEdit {
    private NativeCopifierControlEdit() {
    }

    /**
     * Returns false for a null, empty or invalid tag. Because && binds tighter than ||,
     * Transmission counts only for binary controls and transmitting wireless tiles. An int active
     * counts only for signal controls, and WirelessAnalog only for wireless tiles, while
     * redstone_channel, switch_rotation or a byte active counts for any tile.
     */
    public static boolean applicable(BlockEntity tile, CompoundTag values) {
        if (values == null || values.isEmpty()
                || !NativeCopiedSettingsValidation.valid(values)) return false;
        boolean signalSettings = values.contains("signal_settings", Tag.TAG_COMPOUND);
        return values.contains("redstone_channel")
                || (tile instanceof NativeBinaryControlBlockEntity
                || tile instanceof NativeWirelessRedstoneBlockEntity wireless && wireless.transmitter())
                && values.contains("Transmission", Tag.TAG_COMPOUND)
                || values.contains("switch_rotation", Tag.TAG_INT)
                || values.contains("active", Tag.TAG_BYTE)
                || tile instanceof NativeBinaryControlBlockEntity
                && (signalSettings || tile instanceof NativeSignalControlBlockEntity
                && values.contains("active", Tag.TAG_INT))
                || tile instanceof NativeWirelessRedstoneBlockEntity
                && signalSettings && values.getCompound("signal_settings").contains("WirelessAnalog");
    }

    /**
     * An int array is parsed as a full list, and a malformed array leaves the current channels in
     * place. A single int is clamped at zero, so -3 becomes channel 0. With no key at all, the
     * current list is returned.
     */
    private static ChannelList receive(CompoundTag values, ChannelList current) {
        if (values.contains("redstone_channel", Tag.TAG_INT_ARRAY)) {
            try {
                return ChannelList.of(values.getIntArray("redstone_channel"));
            } catch (IllegalArgumentException malformed) {
                return current;
            }
        }
        return values.contains("redstone_channel", Tag.TAG_INT)
                ? ChannelList.of(Math.max(0, values.getInt("redstone_channel"))) : current;
    }

    public static void apply(BlockEntity tile, CompoundTag values) {
        // The compounds are read even when absent, so the has-flags, not these tags, decide
        // whether their fields are used.
        CompoundTag settings = values.getCompound("signal_settings");
        boolean hasSignal = values.contains("signal_settings", Tag.TAG_COMPOUND);
        // A Transmission tag is ignored for a wireless tile that is not a transmitter, which
        // matches the rule in applicable.
        boolean hasTransmission = values.contains("Transmission", Tag.TAG_COMPOUND)
                && (!(tile instanceof NativeWirelessRedstoneBlockEntity wireless)
                || wireless.transmitter());
        CompoundTag transmission = values.getCompound("Transmission");

        if (tile instanceof NativeBinaryControlBlockEntity control) {
            if (control instanceof NativeSignalControlBlockEntity signal) {
                if (hasSignal) {
                    signal.configureCopiedLimits(settings.getInt("LowLimit"), settings.getInt("HighLimit"));
                    // The mount is re-read only when BaseHeight was copied, and the current
                    // height, tilt and direction are passed in alongside the copied tags.
                    if (settings.contains("BaseHeight")) {
                        if (settings.contains("ControlType", Tag.TAG_INT)) {
                            signal.configureType(settings.getInt("ControlType"));
                        }
                        ControlMountSettings current = control.mountSettings();
                        control.configureMount(ControlMountSettings.read(new ModernHousingTags(settings),
                                current.height, current.tilt, current.direction));
                    }
                }
                // For signal controls an int active is the step. An int never matches the TAG_BYTE
                // check below, so setLocalOn is skipped for it.
                if (values.contains("active", Tag.TAG_INT)) signal.setStep(values.getInt("active"));
            } else {
                if (hasSignal) {
                    ControlMountSettings current = control.mountSettings();
                    control.configureMount(ControlMountSettings.read(new ModernHousingTags(settings),
                            current.height, current.tilt, current.direction));
                    if (control.supportsPowerLeverSize() && settings.contains("PowerLeverSize", Tag.TAG_INT)) {
                        control.setPowerLeverSize(settings.getInt("PowerLeverSize"));
                    }
                }
            }
            if (values.contains("active", Tag.TAG_BYTE)) control.setLocalOn(values.getBoolean("active"));
            if (values.contains("switch_rotation", Tag.TAG_INT)) {
                control.configureCopiedRotation(values.getInt("switch_rotation"));
            }
            // When only redstone_channel is present, the control's current transmission channels,
            // range and local flag are passed back as they are.
            if (values.contains("redstone_channel") || hasTransmission) {
                control.configureTransmission(
                        hasTransmission ? ChannelList.of(transmission.getIntArray("Channels"))
                                : control.transmissionChannels(),
                        hasTransmission ? transmission.getInt("Range") : control.transmissionRange(),
                        hasTransmission ? transmission.getBoolean("Local") : control.localRedstone());
            }
            // Returns so that a binary control never falls through to the wireless branch.
            return;
        }
        if (tile instanceof NativeWirelessRedstoneBlockEntity wireless) {
            // Updates only the analog flag and the on and off levels, keeping the current channels
            // and port.
            if (hasSignal && settings.contains("WirelessAnalog")) {
                wireless.configure(wireless.getRedstoneChannels(),
                        settings.getBoolean("WirelessAnalog"),
                        WirelessRedstoneData.level(settings.getInt("WirelessOn")),
                        WirelessRedstoneData.level(settings.getInt("WirelessOff")),
                        wireless.port());
            }
            // The hasTransmission flag is passed so the tile can tell copied transmission values
            // from its own current ones.
            if (values.contains("redstone_channel") || hasTransmission
                    || values.contains("switch_rotation", Tag.TAG_INT)) {
                wireless.configureCopiedMetadata(receive(values, wireless.getRedstoneChannels()),
                        hasTransmission, hasTransmission
                                ? ChannelList.of(transmission.getIntArray("Channels"))
                                : wireless.transmissionChannels(),
                        hasTransmission ? transmission.getInt("Range") : wireless.transmissionRange(),
                        hasTransmission ? transmission.getBoolean("Local") : wireless.localRedstone(),
                        values.contains("switch_rotation", Tag.TAG_INT)
                                ? values.getInt("switch_rotation") : wireless.mountRotation());
            }
        }
    }

    /**
     * Throws IllegalArgumentException for any tile that is neither a binary control nor a wireless
     * redstone block.
     */
    public static CompoundTag capture(BlockEntity tile) {
        NativeChannelMember channels;
        CompoundTag settings;
        int rotation;
        // These stay null unless set, and that choice decides how active is written: a signal
        // control stores its step, other binary controls store their on state, and wireless tiles
        // store neither.
        Boolean localOn = null;
        Integer signalValue = null;
        if (tile instanceof NativeBinaryControlBlockEntity control) {
            channels = control;
            settings = control.configuration();
            rotation = control.mountRotation();
            if (control instanceof NativeSignalControlBlockEntity signal) {
                signalValue = signal.getStep();
            } else {
                localOn = control.isLocalOn();
            }
        } else if (tile instanceof NativeWirelessRedstoneBlockEntity wireless) {
            channels = wireless;
            settings = wireless.configuration();
            rotation = wireless.mountRotation();
        } else {
            throw new IllegalArgumentException("Unsupported copied control");
        }
        CompoundTag out = new CompoundTag();
        ChannelList channelList = channels.getRedstoneChannels();
        // Zero or one channel is stored as a plain int and more as an int array; for example [3]
        // gives 3, while [3, 5] stays an array. receive reads both forms.
        if (channelList.size() <= 1) out.putInt("redstone_channel", channelList.first());
        else out.putIntArray("redstone_channel", channelList.toArray());
        CompoundTag transmission = new CompoundTag();
        transmission.putIntArray("Channels", channels.transmittedChannels().toArray());
        transmission.putInt("Range", channels.transmissionRange());
        transmission.putBoolean("Local",
                tile instanceof NativeBinaryControlBlockEntity copied ? copied.localRedstone()
                        : ((NativeWirelessRedstoneBlockEntity) tile).localRedstone());
        // Non-transmitting wireless tiles get no Transmission tag, so a later apply keeps the
        // target's transmission settings.
        if (!(tile instanceof NativeWirelessRedstoneBlockEntity wireless)
                || wireless.transmitter()) out.put("Transmission", transmission);
        out.put("signal_settings", settings);
        out.putInt("switch_rotation", rotation);
        // The step is stored as an int and the on state as a byte, which are the tag types apply
        // and applicable test for.
        if (signalValue != null) out.putInt("active", signalValue);
        else if (localOn != null) out.putBoolean("active", localOn);
        return out;
    }
}

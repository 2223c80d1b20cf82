package com.evmevel.persistence;

/** The scalar redstone fields that controls, lights and channel members save. */
public final class RedstoneData {
    private RedstoneData() {
    }

    private static int channel(PrimitiveData tag) {
        return Math.max(0, tag.getInt("RedstoneChannel"));
    }

    /** A control that sends on a channel: its own on state, whether it was set up, and its mount turn. */
    public static final class Source {
        public final int channel;
        public final boolean localOn, initialized;
        public final int mountRotation;

        public Source(int channel, boolean localOn, boolean initialized, int mountRotation) {
            this.channel = channel;
            this.localOn = localOn;
            this.initialized = initialized;
            this.mountRotation = mountRotation;
        }

        public static Source read(PrimitiveData tag) {
            return new Source(channel(tag), tag.getBoolean("LocalOn"), tag.getBoolean("Initialized"),
                    Math.floorMod(tag.getInt("MountRotation"), 4));
        }

        public void write(PrimitiveData tag) {
            tag.putInt("RedstoneChannel", channel);
            tag.putBoolean("LocalOn", localOn);
            tag.putBoolean("Initialized", initialized);
            tag.putInt("MountRotation", mountRotation);
        }
    }

    /** A redstone light: the channel signal it last saw, its manual state and particle stream. */
    public static final class Light {
        public final int channel;
        public final boolean signal, manualOn, particleStream, initialized;

        public Light(int channel, boolean signal, boolean manualOn, boolean particleStream, boolean initialized) {
            this.channel = channel;
            this.signal = signal;
            this.manualOn = manualOn;
            this.particleStream = particleStream;
            this.initialized = initialized;
        }

        public static Light read(PrimitiveData tag) {
            return new Light(channel(tag), tag.getBoolean("ChannelSignal"), tag.getBoolean("ManualOn"),
                    tag.getBoolean("ParticleStream"), tag.getBoolean("Initialized"));
        }

        public void write(PrimitiveData tag) {
            tag.putInt("RedstoneChannel", channel);
            tag.putBoolean("ChannelSignal", signal);
            tag.putBoolean("ManualOn", manualOn);
            tag.putBoolean("ParticleStream", particleStream);
            tag.putBoolean("Initialized", initialized);
        }
    }

    /** A block that listens on a channel and the signal it last saw there. */
    public static final class Member {
        public final int channel;
        public final boolean signal;

        public Member(int channel, boolean signal) {
            this.channel = channel;
            this.signal = signal;
        }

        public static Member read(PrimitiveData tag) {
            return new Member(channel(tag), tag.getBoolean("ChannelSignal"));
        }

        public void write(PrimitiveData tag) {
            tag.putInt("RedstoneChannel", channel);
            tag.putBoolean("ChannelSignal", signal);
        }
    }
}

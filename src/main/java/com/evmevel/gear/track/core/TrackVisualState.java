/*
 * Immutable, validated visual flags for one track cell, packed into an int key: belt in bits 0-3,
 * mount in 4-5, side brackets in 6-9, bridges in 10-13 and lower side brackets in 14-17. The
 * constructor passes its arguments through validatedKey and reads the fields back from the result.
 * legacy and strict decode keys, and equality and hashing both go through key().
 */
package com.evmevel.gear.track.core;

public final class TrackVisualState {
    public enum Mount {
        NONE,
        SOCKET,
        TOP,
        TOP_HIGH
    }

    public final int beltMask;
    public final int sideMask;
    public final int bridgeMask;
    public final int lowerSideMask;
    public final Mount mount;

    public TrackVisualState(int beltMask, Mount mount, int sideMask,
                            int bridgeMask, int lowerSideMask) {
        // A null mount maps to -1 so that validatedKey rejects it.
        int encoded = validatedKey(beltMask, mount == null ? -1 : mount.ordinal(), sideMask, bridgeMask,
                lowerSideMask);
        // The fields are read back from the encoded key, so lowerSideMask keeps only bits that are
        // also set in sideMask.
        this.beltMask = encoded & 0x0F;
        this.mount = mount;
        this.sideMask = (encoded >> 6) & 0x0F;
        this.bridgeMask = (encoded >> 10) & 0x0A;
        this.lowerSideMask = (encoded >> 14) & 0x0F;
    }

    public static int validatedKey(int beltMask, int mount, int sideMask,
                                   int bridgeMask, int lowerSideMask) {
        // Only bits 1 and 3 of bridgeMask are allowed. lowerSideMask is not rejected but trimmed
        // to sideMask: side 0b0011 with lower 0b0110 stores lower 0b0010.
        if ((beltMask & ~0x0F) != 0 || mount < 0 || mount > 3
                || (sideMask & ~0x0F) != 0 || (bridgeMask & ~0x0A) != 0)
            throw new IllegalArgumentException("Invalid track render state");
        return key(beltMask, mount, sideMask, bridgeMask, lowerSideMask & sideMask & 0x0F);
    }

    /**
     * key does no checks, so an out-of-range argument spills into the neighbouring fields.
     */
    public static int key(int beltMask, int mount, int sideMask, int bridgeMask, int lowerSideMask) {
        return beltMask | (mount << 4) | (sideMask << 6)
                | (bridgeMask << 10) | (lowerSideMask << 14);
    }

    public int key() { return key(beltMask, mount.ordinal(), sideMask, bridgeMask, lowerSideMask); }
    /**
     * legacy accepts any int and drops the bits it cannot hold: bits above 17, key bits 10 and 12,
     * and lower bits without a matching side bit.
     */
    public static TrackVisualState legacy(int key) {
        return new TrackVisualState(key & 0x0F, Mount.values()[(key >> 4) & 0x03], (key >> 6) & 0x0F,
                (key >> 10) & 0x0A, (key >> 14) & 0x0F);
    }
    /**
     * strict compares the re-encoding with the input. For 0x4000, a lower bit with no side bit,
     * the re-encoding is 0, so it throws.
     */
    public static TrackVisualState strict(int key) {
        TrackVisualState state = legacy(key);
        if (state.key() != key) throw new IllegalArgumentException("Unknown track appearance bits");
        return state;
    }
    /**
     * On an arm a socket mount becomes NONE and other mounts stay, and the same instance is
     * returned when nothing changes.
     */
    public TrackVisualState onArm() {
        return mount == Mount.SOCKET
                ? new TrackVisualState(beltMask, Mount.NONE, sideMask, bridgeMask, lowerSideMask)
                : this;
    }

    /**
     * Equality compares only key(), so two states with the same bits are equal however they were
     * built.
     */
    @Override public boolean equals(Object other) {
        return other instanceof TrackVisualState && ((TrackVisualState) other).key() == key();
    }

    @Override public int hashCode() { return key(); }
}

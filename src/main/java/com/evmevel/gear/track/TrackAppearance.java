/*
 * Immutable description of how one track cell looks: belt, side, lower-side and bridge masks plus
 * a mount kind, all carried by one packed integer key. The constructor passes its inputs through
 * TrackVisualState.validatedKey and reads every mask back out of the returned key, so the fields
 * come from the validated value rather than the raw arguments. key() rebuilds that integer, and it
 * alone drives NBT storage under "Key", equals, hashCode and the hexadecimal text of the unlisted
 * PROPERTY. STYLE is a second unlisted property that carries a track style ordinal beside it.
 */
package com.evmevel.gear.track;

import com.evmevel.gear.track.core.TrackVisualState;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.property.IUnlistedProperty;

public final class TrackAppearance {
    public enum Mount {
        NONE, SOCKET, TOP, TOP_HIGH
    }

    /**
     * Fallback look for a position without a TrackTile: every mask zero and a socket mount.
     */
    public static final TrackAppearance SINGLE =
            new TrackAppearance(0, Mount.SOCKET, 0, 0);

    public static final IUnlistedProperty<TrackAppearance> PROPERTY =
            new IUnlistedProperty<TrackAppearance>() {
                @Override
                public String getName() {
                    return "appearance";
                }

                @Override
                public boolean isValid(TrackAppearance value) {
                    return value != null;
                }

                @Override
                public Class<TrackAppearance> getType() {
                    return TrackAppearance.class;
                }

                @Override
                public String valueToString(TrackAppearance value) {
                    return Integer.toHexString(value.key());
                }
            };

    public static final IUnlistedProperty<Integer> STYLE =
            new IUnlistedProperty<Integer>() {
                @Override
                public String getName() {
                    return "track_style";
                }

                @Override
                public boolean isValid(Integer value) {
                    // Accepts only ordinals 0, 1 and 2.
                    return value != null && value >= 0 && value < 3;
                }

                @Override
                public Class<Integer> getType() {
                    return Integer.class;
                }

                @Override
                public String valueToString(Integer value) {
                    return value.toString();
                }
            };

    public final int beltMask;
    public final Mount mount;
    public final int sideMask;
    public final int lowerSideMask;
    public final int bridgeMask;

    public TrackAppearance(int belt, Mount mount, int sides, int bridges) {
        this(belt, mount, sides, bridges, 0);
    }

    public TrackAppearance(int belt, Mount mount, int sides, int bridges,
                           int lowerSides) {
        // A null mount is handed on as ordinal -1 instead of being dereferenced here.
        int key = TrackVisualState.validatedKey(belt,
                mount == null ? -1 : mount.ordinal(), sides, bridges, lowerSides);
        this.beltMask = key & 15;
        this.mount = mount;
        this.sideMask = key >> 6 & 15;
        this.bridgeMask = key >> 10 & 10;
        this.lowerSideMask = key >> 14 & 15;
    }

    public int key() {
        return TrackVisualState.key(
                beltMask, mount.ordinal(), sideMask, bridgeMask, lowerSideMask);
    }

    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("Key", key());
        return tag;
    }

    public static TrackAppearance read(NBTTagCompound tag) {
        int key = tag.func_74762_e("Key");
        // Unpacks the belt from the low four bits, the mount ordinal from bits 4 and 5, the sides
        // from shift 6, the bridges from shift 10 and the lower sides from shift 14, then
        // revalidates through the constructor; the & 3 keeps the index within Mount's four values.
        return new TrackAppearance(key & 15, Mount.values()[key >> 4 & 3],
                key >> 6 & 15, key >> 10 & 10, key >> 14 & 15);
    }

    public boolean equals(Object other) {
        return other instanceof TrackAppearance && ((TrackAppearance) other).key() == key();
    }

    public int hashCode() {
        return key();
    }
}

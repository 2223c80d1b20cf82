/*
 * Lists each arm component type with its id, kind and size, and classifies kinds as arms, feet or
 * foot kinds. available drops track entries while tracks are disabled. of resolves an id back to
 * its entry, folding two extra track ids into TRACK.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearTopology;
import com.evmevel.neoforge.gear.track.NativeTracks;

import java.util.Arrays;

public enum NativeGearDefinition {
    EXTENDER("gear_extender", Kind.EXTENDER, 1),
    ROTATING("gear_swing_arm", Kind.ROTATING, 1),
    LARGE_EXTENDER("large_gear_extender", Kind.EXTENDER, 2),
    LARGE_ROTATING("large_gear_swing_arm", Kind.ROTATING, 2),
    MOUNT("gear_mount", Kind.MOUNT, 1),
    LARGE_MOUNT("large_gear_mount", Kind.MOUNT, 2),
    PLATE("landing_plate", Kind.PLATE, 1),
    SKI("landing_ski", Kind.SKI, 1),
    WHEEL("landing_wheel", Kind.WHEEL, 1),
    LARGE_WHEEL("large_landing_wheel", Kind.WHEEL, 2),
    TRACK("compact_track", Kind.TRACK, 1);

    public enum Kind { EXTENDER, ROTATING, MOUNT, PLATE, SKI, WHEEL, TRACK }

    public final String id;
    public final Kind kind;
    /**
     * 1 for the base components and 2 for the entries whose id starts with large_.
     */
    public final int size;

    NativeGearDefinition(String id, Kind kind, int size) {
        this.id = id;
        this.kind = kind;
        this.size = size;
    }

    /**
     * Extender and rotating kinds are arms; a mount is neither an arm nor a foot.
     */
    public boolean arm() {
        return kind == Kind.EXTENDER || kind == Kind.ROTATING;
    }

    public boolean foot() {
        return kind == Kind.PLATE || kind == Kind.SKI
                || kind == Kind.WHEEL || kind == Kind.TRACK;
    }

    /**
     * Every kind that is not a foot maps to NONE.
     */
    public GearTopology.FootKind footKind() {
        return switch (kind) {
            case PLATE -> GearTopology.FootKind.PLATE;
            case SKI -> GearTopology.FootKind.SKI;
            case WHEEL -> GearTopology.FootKind.WHEEL;
            case TRACK -> GearTopology.FootKind.TRACK;
            default -> GearTopology.FootKind.NONE;
        };
    }

    /** Compact tracks are offered only while tracks are enabled. */
    public static NativeGearDefinition[] available() {
        return Arrays.stream(values())
                .filter(
                        value -> value.kind != Kind.TRACK
                                || NativeTracks.enabled()
                )
                .toArray(NativeGearDefinition[]::new);
    }

    /**
     * Matching is exact and case-sensitive, and "armoured_track" and "bogie_track" also resolve to
     * TRACK. An unknown id throws IllegalArgumentException, and a null id throws
     * NullPointerException at the first equals call.
     */
    public static NativeGearDefinition of(String id) {
        if (id.equals("armoured_track")
                || id.equals("bogie_track")) return TRACK;
        for (var value : values())
            if (value.id.equals(id)) return value;
        throw new IllegalArgumentException(
                "Unknown arm component " + id
        );
    }
}

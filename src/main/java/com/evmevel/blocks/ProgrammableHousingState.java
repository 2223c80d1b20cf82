package com.evmevel.blocks;

import com.evmevel.tiles.FaceTextures;

import net.minecraftforge.common.property.IUnlistedProperty;

/**
 * The unlisted properties through which programmable housings hand their tile data (finishes,
 * face overrides, visible faces, joins) to the model.
 */
public final class ProgrammableHousingState {
    public static final IUnlistedProperty<Integer> FINISH = integer("finish");
    public static final IUnlistedProperty<Integer> SIDE_FINISH = integer("side_finish");
    public static final IUnlistedProperty<FaceTextures> FACES = new Property<>("faces", FaceTextures.class);
    /** Bit set: whether the sides tile their texture. */
    public static final IUnlistedProperty<Integer> TILE_SIDES = integer("tile_sides");
    /** Bit per face index; 63 shows all six. */
    public static final IUnlistedProperty<Integer> VISIBLE = integer("visible");
    public static final IUnlistedProperty<Integer> LIGHT = integer("light");
    public static final IUnlistedProperty<HousingFaceLayouts> JOINED = new Property<>("joined", HousingFaceLayouts.class);
    public static final IUnlistedProperty<Integer> STAIR_GEOMETRY = integer("stair_geometry");

    private ProgrammableHousingState() {}

    /** An unlisted integer property; any integer is valid. */
    public static IUnlistedProperty<Integer> integer(String name) {
        return new Property<>(name, Integer.class);
    }

    private static final class Property<V> implements IUnlistedProperty<V> {
        private final String name;
        private final Class<V> type;

        Property(String name, Class<V> type) {
            this.name = name;
            this.type = type;
        }

        @Override public String getName() { return name; }
        @Override public boolean isValid(V value) { return value == null || type.isInstance(value); }
        @Override public Class<V> getType() { return type; }
        @Override public String valueToString(V value) { return String.valueOf(value); }
        @Override public String toString() { return name; }
    }
}

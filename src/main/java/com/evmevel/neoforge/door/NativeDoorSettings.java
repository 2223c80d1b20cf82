/*
 * Holds a door's full configuration as an immutable record and converts it to and from the block's
 * NBT. read pulls each value out of the tag, falls back to defaults when a key is missing or has
 * the wrong type, clamps numbers into range and upgrades pre-schema-4 Iris data; write stores the
 * resolved layout and panel mode and stamps schema 4, so a written tag is not migrated again.
 * fresh builds the starting settings for a new door, and the static helpers validate finish
 * choices and collapse security masks for read and other callers.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.render.TextureLayoutMode;

import net.minecraft.nbt.CompoundTag;

/** Door configuration as read from and written to NBT. */
public record NativeDoorSettings(
    SpaceDoorData door,
    int faceTexture,
    int rawLayout,
    boolean tileTexture,
    int depth,
    int rawPanelMode,
    int securityMode,
    int securityAllowed,
    FrameSettings frames,
    NativeDoorGlass glass,
    /** Iris blade count, 4 to 8. */
    int irisBlades,
    boolean diagonalFrameCorners) {
    public static final String ORDINARY_ID = "programmable_door";
    public static final String LARGE_ID = "large_programmable_door";
    /** Legacy registry ids. */
    public static final String LEGACY_ROTATING_ID = "space_rotating_door";
    public static final String LEGACY_SLIDING_ID = "space_sliding_door";
    public static final int DEFAULT_IRIS_BLADES = 5;

    /**
     * Rejects blade counts outside 4 to 8; read substitutes the default for a bad stored count, so
     * loading does not reach this throw.
     */
    public NativeDoorSettings {
        if (!validIrisBlades(irisBlades)) {
            throw new IllegalArgumentException("Invalid Iris blade count");
        }
    }

    /** Defaults to five Iris blades and no diagonal frame corners. */
    public NativeDoorSettings(
        SpaceDoorData door, int faceTexture, int rawLayout, boolean tileTexture, int depth,
        int rawPanelMode, int securityMode, int securityAllowed, FrameSettings frames,
        NativeDoorGlass glass) {
        this(door, faceTexture, rawLayout, tileTexture, depth, rawPanelMode, securityMode, securityAllowed,
            frames, glass, DEFAULT_IRIS_BLADES, false);
    }

    /**
     * Only sliding doors can be an Iris, with direction 5 or 6; direction 6 alone is the full
     * Iris.
     */
    public boolean iris() {
        return door.sliding && (door.direction == 5 || door.direction == 6);
    }

    public boolean fullIris() {
        return door.sliding && door.direction == 6;
    }

    /** Diagonal corners apply only to framed doors that are not an Iris. */
    public boolean diagonalFrame() {
        return diagonalFrameCorners && door.framed && !iris();
    }

    /**
     * The base is 12 ticks for a large door and 9 otherwise; a full Iris takes four times that and
     * another Iris half as long again with integer division, so a small door gives 9, 13 or 36
     * ticks and a large one 12, 18 or 48.
     */
    public int openingTicks(boolean large) {
        int base = large ? 12 : 9;
        if (!iris()) {
            return base;
        }
        return fullIris() ? base * 4 : base * 3 / 2;
    }

    /**
     * Closing always takes exactly as long as openingTicks.
     */
    public int closingTicks(boolean large) {
        return openingTicks(large);
    }

    public static boolean validIrisBlades(int blades) {
        return blades >= 4 && blades <= 8;
    }

    /**
     * The index is bounds-checked against the catalog before storedChoice maps it, and only
     * options whose id starts with "iris_blade_" count.
     */
    public static boolean irisArtwork(int choice) {
        return choice >= 0 && choice < ModernFinishCatalog.ENTRIES.size()
            && ModernFinishCatalog.option(ModernFinishCatalog.storedChoice(choice)).id().startsWith("iris_blade_");
    }

    /**
     * The SpaceDoorData arguments follow the order used in read: design 23 or 2, detail 1, framed,
     * direction 0, middle and sliding both equal to sliding, hinges, trigger 0 and panel. Depth 0
     * for sliding and 1 otherwise matches read's fallback from door.middle, and security starts at
     * mode 0 with mask 127.
     */
    public static NativeDoorSettings fresh(boolean large, boolean sliding) {
        SpaceDoorData d = new SpaceDoorData(large ? 23 : 2, 1, true, 0, sliding, sliding, true, 0, true);
        return new NativeDoorSettings(d, -1, -1, false, sliding ? 0 : 1, 1, 0, 127,
            new FrameSettings(-1, -1, -2, 0, -1, -1, false, false, false, false), NativeDoorGlass.DEFAULT);
    }

    /**
     * A negative raw layout means none was stored, so the tile flag picks layout 1 or 0; write
     * saves this resolved value.
     */
    public int textureLayout() {
        return rawLayout < 0 ? (tileTexture ? 1 : 0) : rawLayout;
    }

    /**
     * Mode 2 needs a raw mode of 2 and depth 0, so raw mode 2 at depth 1 resolves to 1, and a door
     * without a panel always gives 0.
     */
    public int panelMode() {
        return !door.panel ? 0 : rawPanelMode == 2 && depth == 0 ? 2 : 1;
    }

    /** Reduces a mask to its lowest company bit, or 127 when bit 0 is set. */
    public static int singleCompany(int mask) {
        mask &= 0x7f;
        // Only the low seven bits count: 5 (bit 0 set) gives 127, 6 gives 2, and 0 or 0x80 gives 0
        // because lowestOneBit of zero is zero.
        return (mask & 1) != 0 ? 127 : Integer.lowestOneBit(mask);
    }

    /**
     * The stored AllowedTokens mask is used only when AnyToken is present and false; a missing or
     * true AnyToken, or a missing AllowedTokens, gives 127.
     */
    public static int readerCompany(CompoundTag tag) {
        return singleCompany(tag.contains("AnyToken") && !tag.getBoolean("AnyToken")
            ? (tag.contains("AllowedTokens") ? tag.getInt("AllowedTokens") : 127)
            : 127);
    }

    /**
     * Maps 1 to 3, 3 to 1 and 4 to 2; 0, 2 and every other value give 0.
     */
    public static int securityBehavior(int mode) {
        return mode == 1
            ? 3
            : mode == 3 ? 1
                : mode == 4 ? 2
                    : 0;
    }

    /**
     * -1 is always accepted; any other choice must be a valid catalog index whose option has a
     * frame.
     */
    public static boolean frame(int choice) {
        return choice == -1
            || ModernFinishCatalog.validChoice(choice) && ModernFinishCatalog.option(choice).frame() != null;
    }

    /**
     * Every frame choice, -1 included, is also a valid surface, as is any valid option marked
     * general.
     */
    public static boolean surface(int choice) {
        return frame(choice) || ModernFinishCatalog.validChoice(choice) && ModernFinishCatalog.option(choice).general();
    }

    public static NativeDoorSettings read(CompoundTag root) {
        ModernHousingTags tags = new ModernHousingTags(root);
        SpaceDoorData door = SpaceDoorData.read(tags);
        // NBT type 3 is an int tag, so a value stored under another type is ignored like a missing
        // key, as is a layout TextureLayoutMode rejects.
        int rawLayout = root.contains("DoorTextureLayout", 3)
                && TextureLayoutMode.valid(root.getInt("DoorTextureLayout"))
            ? root.getInt("DoorTextureLayout") : -1;
        int rawFace = root.contains("DoorFaceTexture", 3) ? root.getInt("DoorFaceTexture") : -1;
        /* Before schema 4, a full Iris was stored as direction 5 with "_full" Iris artwork. */
        if (door.direction == 5
                && root.getInt("SpaceDoorSchema") < 4
                && irisArtwork(rawFace)
                && ModernFinishCatalog.option(ModernFinishCatalog.storedChoice(rawFace)).id().endsWith("_full")) {
            // Only the direction becomes 6 and every other door field is copied; a tag without
            // SpaceDoorSchema reads as 0 and so counts as old.
            door = new SpaceDoorData(door.design, door.detail, door.framed, 6,
                door.middle, door.sliding, door.hinges, door.trigger, door.panel);
        }
        // The choice is mapped through storedChoice, as the migration check above also maps it.
        int face = rawFace >= 0 ? ModernFinishCatalog.storedChoice(rawFace) : -1;
        // A stored depth is clamped to 0 to 2, so 5 becomes 2; without one, a middle door gets 0
        // and any other door 1. Panel mode below is clamped and defaulted the same way from
        // door.panel.
        int depth = root.contains("SpaceDoorPlacementDepth", 3)
            ? Math.max(0, Math.min(2, root.getInt("SpaceDoorPlacementDepth"))) : door.middle ? 0 : 1;
        int panel = root.contains("DoorPanelMode", 3)
            ? Math.max(0, Math.min(2, root.getInt("DoorPanelMode"))) : door.panel ? 1 : 0;
        // A missing key reads as 0, so behaviour defaults to mode 0, and larger values are clamped
        // to 4.
        int behavior = Math.max(0, Math.min(4, root.getInt("DoorSecurityMode")));
        int allowed;
        // Type 10 is a compound tag; a key reader takes priority over the plain mask, which falls
        // back to 127 when absent.
        if (root.contains("DoorKeyReader", 10)) {
            allowed = readerCompany(root.getCompound("DoorKeyReader"));
        } else {
            allowed = root.contains("DoorSecurityAllowed", 3) ? root.getInt("DoorSecurityAllowed") & 0x7f : 127;
        }
        // A missing key reads as 0, which fails validIrisBlades and so becomes the default of 5.
        int blades = root.getInt("IrisBlades");
        // Type 1 is a byte tag, which is what putBoolean in write produces.
        boolean diagonal = root.contains("DoorDiagonalFrame", 1)
            && root.getByte("DoorDiagonalFrame") == 1;
        // allowed passes through singleCompany again; reader values come back unchanged because
        // 127 keeps bit 0 and a single bit stays itself.
        return new NativeDoorSettings(door, face, rawLayout, root.getBoolean("DoorTileTexture"), depth, panel,
            behavior, singleCompany(allowed), FrameSettings.read(tags, NativeDoorSettings::frame, NativeDoorSettings::surface, ModernFinishCatalog::validChoice),
            NativeDoorGlass.read(root), validIrisBlades(blades) ? blades : DEFAULT_IRIS_BLADES, diagonal);
    }

    /**
     * The resolved textureLayout() and panelMode() are written, not the raw fields, so a raw
     * layout of -1 is saved as 0 or 1 and a tag read back can hold a different rawLayout, which
     * same then reports as a difference.
     */
    public void write(CompoundTag root) {
        ModernHousingTags tags = new ModernHousingTags(root);
        door.write(tags);
        frames.write(tags);
        glass.write(root);
        root.putInt("DoorFaceTexture", faceTexture);
        root.putBoolean("DoorTileTexture", tileTexture);
        root.putInt("DoorTextureLayout", textureLayout());
        root.putInt("SpaceDoorPlacementDepth", depth);
        root.putInt("DoorPanelMode", panelMode());
        root.putInt("DoorSecurityMode", securityMode);
        root.putInt("DoorSecurityAllowed", securityAllowed);
        /* The blade count is written for an Iris, a non-default count, or when already stored. */
        if (iris() || irisBlades != DEFAULT_IRIS_BLADES || root.contains("IrisBlades")) {
            root.putInt("IrisBlades", irisBlades);
        }
        if (diagonalFrameCorners) {
            root.putBoolean("DoorDiagonalFrame", true);
        } else {
            root.remove("DoorDiagonalFrame");
        }
        // Stamping schema 4 keeps read from running the full-Iris migration on this tag again.
        root.putInt("SpaceDoorSchema", 4);
    }

    /**
     * Compares every record component, each SpaceDoorData and FrameSettings field and glass.same;
     * layout and panel mode are compared as stored, not resolved, and a null other gives false.
     */
    public boolean same(NativeDoorSettings other) {
        if (other == null) {
            return false;
        }
        SpaceDoorData dd = door;
        SpaceDoorData de = other.door;
        FrameSettings ff = frames;
        FrameSettings fq = other.frames;
        return dd.design == de.design && dd.detail == de.detail && dd.framed == de.framed
            && dd.direction == de.direction && dd.middle == de.middle
            && dd.sliding == de.sliding && dd.hinges == de.hinges && dd.trigger == de.trigger
            && dd.panel == de.panel
            && faceTexture == other.faceTexture && rawLayout == other.rawLayout
            && tileTexture == other.tileTexture && depth == other.depth
            && rawPanelMode == other.rawPanelMode && securityMode == other.securityMode
            && securityAllowed == other.securityAllowed
            && irisBlades == other.irisBlades
            && diagonalFrameCorners == other.diagonalFrameCorners
            && glass.same(other.glass)
            && ff.front == fq.front && ff.interior == fq.interior && ff.exterior == fq.exterior
            && ff.artworkVersion == fq.artworkVersion && ff.splitTop == fq.splitTop
            && ff.splitBottom == fq.splitBottom && ff.tile == fq.tile
            && ff.displayFit == fq.displayFit && ff.split == fq.split && ff.bare == fq.bare;
    }
}

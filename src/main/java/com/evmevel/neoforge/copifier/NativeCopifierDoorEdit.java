/*
 * Converts door settings between three forms: the door's saved block tag, an in-memory State of
 * door settings plus redstone channels, and a flat copied-settings tag. read builds a State from
 * saved data, capture writes a State as a copied tag, and prepare merges a copied tag into a
 * current State to produce a Plan. prepare starts every value from the current settings and
 * replaces only the groups the copied tag carries, so a partial tag changes only those groups. The
 * plan is applicable when any recognised group is present, and resetSecurity is set when the
 * copied security mode or allowed value differs from the current one. The keys capture writes are
 * the same keys prepare reads back.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.door.NativeDoorGlass;
import com.evmevel.neoforge.door.NativeDoorSettings;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.redstone.ChannelList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeCopifierDoorEdit {
    private static final String IRIS_BLADES = "door_iris_blades";
    private static final String DIAGONAL_FRAME = "door_diagonal_frame";

    public record State(NativeDoorSettings settings, ChannelList channels) {}

    public record Plan(State state, boolean applicable, boolean resetSecurity) {}

    /**
     * Keys of the door body group: if any one is present, prepare runs its body merge, and the
     * keys that are missing fall back to the current values.
     */
    private static final String[] BODY = {
            "redstone_trigger", "door_design", "door_detail", "framed", "door_slide_direction",
            "door_middle", "door_sliding", "door_hinges", "door_panel", "door_depth"
    };

    /**
     * Reads the key only when it is stored as an int tag, so a missing or wrongly typed value
     * keeps the previous one.
     */
    private static int number(CompoundTag t, String key, int previous) {
        return t.contains(key, Tag.TAG_INT) ? t.getInt(key) : previous;
    }

    /**
     * Booleans are stored as byte tags, so only a byte tag replaces the previous value.
     */
    private static boolean flag(CompoundTag t, String key, boolean previous) {
        return t.contains(key, Tag.TAG_BYTE) ? t.getBoolean(key) : previous;
    }

    /**
     * Copies the door data with only the panel flag changed.
     */
    private static SpaceDoorData panel(SpaceDoorData d, boolean panel) {
        return new SpaceDoorData(d.design, d.detail, d.framed, d.direction, d.middle, d.sliding,
                d.hinges, d.trigger, panel);
    }

    public static State read(String id, CompoundTag saved) {
        NativeDoorSettings s = NativeDoorSettings.read(saved);
        // Saved data without the "SpaceDoorSchema" key uses the older layout. Every id except the
        // two named here is taken as sliding, and a sliding door is forced to middle = true and
        // depth 0.
        if (!saved.contains("SpaceDoorSchema")) {
            SpaceDoorData d = s.door();
            boolean sliding = !id.equals("space_rotating_door")
                    && !id.equals("large_programmable_door");
            d = new SpaceDoorData(d.design, d.detail, d.framed, d.direction,
                    sliding || d.middle, sliding, d.hinges, d.trigger, d.panel);
            s = new NativeDoorSettings(d, s.faceTexture(), s.rawLayout(), s.tileTexture(),
                    sliding ? 0 : s.depth(), s.rawPanelMode(), s.securityMode(),
                    s.securityAllowed(), s.frames(), s.glass(), s.irisBlades(),
                    s.diagonalFrameCorners());
        }
        // Starts from the single "RedstoneChannel" value clamped at 0, so a missing key gives
        // channel 0.
        ChannelList channels = ChannelList.of(Math.max(0, saved.getInt("RedstoneChannel")));
        // An int array replaces the single channel only if ChannelList.of accepts it; if it throws
        // IllegalArgumentException, the single channel is kept.
        if (saved.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)) {
            try {
                channels = ChannelList.of(saved.getIntArray("RedstoneChannels"));
            } catch (IllegalArgumentException ignored) {}
        }
        return new State(s, channels);
    }

    public static CompoundTag capture(State state) {
        NativeDoorSettings s = state.settings();
        SpaceDoorData d = s.door();
        CompoundTag out = new CompoundTag();
        out.putInt("redstone_trigger", d.trigger);
        out.putBoolean("door_tile_texture", s.tileTexture());
        out.putInt("door_texture_layout", s.textureLayout());
        out.putInt("door_design", d.design);
        out.putInt("door_face_texture", s.faceTexture());
        out.putInt("door_detail", d.detail);
        out.putBoolean("framed", d.framed);
        out.putInt("door_slide_direction", d.direction);
        out.putBoolean("door_middle", d.middle);
        out.putBoolean("door_sliding", d.sliding);
        out.putBoolean("door_hinges", d.hinges);
        out.putInt("door_panel", s.panelMode());
        out.putInt("door_depth", s.depth());
        // The blade count is written only for iris doors or when it differs from 5, so prepare
        // leaves the target's count unchanged when the key is absent.
        if (s.iris() || s.irisBlades() != 5) out.putInt(IRIS_BLADES, s.irisBlades());
        if (s.iris() || s.diagonalFrameCorners()) out.putBoolean(DIAGONAL_FRAME, s.diagonalFrameCorners());
        CompoundTag security = new CompoundTag();
        security.putInt("Mode", s.securityMode());
        security.putInt("Allowed", s.securityAllowed());
        out.put("door_security", security);
        // Only designs 15, 16 and 29 carry a glass appearance.
        if (d.design == 15 || d.design == 16 || d.design == 29) {
            CompoundTag glass = new CompoundTag();
            s.glass().write(glass);
            out.put("DoorGlassAppearance", glass);
        }
        CompoundTag frame = new CompoundTag();
        s.frames().write(new ModernHousingTags(frame));
        out.put("FrameAppearance", frame);
        // At most one channel is written as a plain int and more as an int array; prepare accepts
        // both forms.
        if (state.channels().size() <= 1) out.putInt("redstone_channel", state.channels().first());
        else out.putIntArray("redstone_channel", state.channels().toArray());
        return out;
    }

    public static Plan prepare(State current, boolean large, CompoundTag t) {
        // A tag that fails validation throws before any merging starts. The other checks below
        // mostly ignore bad values instead.
        if (!NativeCopiedSettingsValidation.valid(t)) {
            throw new IllegalArgumentException("Malformed copied Door settings");
        }
        NativeDoorSettings s = current.settings();
        SpaceDoorData d = s.door();
        int face = s.faceTexture();
        int layout = s.rawLayout();
        int depth = s.depth();
        int rawPanel = s.rawPanelMode();
        int mode = s.securityMode();
        int allowed = s.securityAllowed();
        boolean tile = s.tileTexture();
        boolean applicable = false;
        boolean reset = false;
        FrameSettings frames = s.frames();
        NativeDoorGlass glass = s.glass();
        ChannelList channels = current.channels();
        int blades = s.irisBlades();
        boolean diagonal = s.diagonalFrameCorners();

        // Unlike most keys, a blade key that is not an int or gives an invalid count throws rather
        // than being ignored.
        if (t.contains(IRIS_BLADES)) {
            blades = t.getInt(IRIS_BLADES);
            if (!t.contains(IRIS_BLADES, Tag.TAG_INT)
                    || !NativeDoorSettings.validIrisBlades(blades)) {
                throw new IllegalArgumentException("Malformed copied Iris blade count");
            }
            applicable = true;
        }
        if (t.contains(DIAGONAL_FRAME, Tag.TAG_BYTE)) {
            diagonal = t.getBoolean(DIAGONAL_FRAME);
            applicable = true;
        }
        if (t.contains("DoorGlassAppearance", Tag.TAG_COMPOUND)) {
            glass = NativeDoorGlass.read(t.getCompound("DoorGlassAppearance"));
            applicable = true;
        }
        // Changing the tile flag clears the stored layout to -1, so the effective layout is then
        // derived from the tile flag.
        if (t.contains("door_tile_texture", Tag.TAG_BYTE)) {
            boolean next = t.getBoolean("door_tile_texture");
            if (next != tile) {
                tile = next;
                layout = -1;
            }
            applicable = true;
        }
        if (t.contains("door_texture_layout", Tag.TAG_INT)) {
            int next = t.getInt("door_texture_layout");
            // Compares against the effective layout: -1 means 1 when tiled and 0 otherwise.
            // Example: layout -1 with tile true gives 1, so a copied 1 changes nothing, while a
            // copied 0 sets layout 0 and tile false.
            if (next != (layout < 0 ? (tile ? 1 : 0) : layout)) {
                layout = next;
                tile = next == 1;
            }
            applicable = true;
        }
        if (t.contains("door_face_texture", Tag.TAG_INT)) {
            int next = t.getInt("door_face_texture");
            // A negative face texture is normalised to -1; any other value goes through the finish
            // catalog's stored choice.
            face = next < 0 ? -1 : ModernFinishCatalog.storedChoice(next);
            applicable = true;
        }
        if (t.contains("door_security", Tag.TAG_COMPOUND)) {
            CompoundTag security = t.getCompound("door_security");
            int next = security.getInt("Mode");
            int company = NativeDoorSettings.singleCompany(security.getInt("Allowed"));
            // The reset flag compares the raw copied Mode before it is clamped. Example: a copied
            // mode of 7 against a current 4 sets reset, even though the mode stays 4 after
            // clamping to 0..4.
            reset = mode != next || allowed != company;
            mode = Math.max(0, Math.min(4, next));
            allowed = company;
            // An active security mode turns the door panel on.
            if (mode > 0 && !d.panel) {
                rawPanel = 1;
                d = panel(d, true);
            }
            applicable = true;
        }

        boolean body = false;
        // The presence of a single body key is enough to enter the merge.
        for (String key : BODY) { if (t.contains(key)) { body = true; break; } }
        if (body) {
            int design = number(t, "door_design", d.design);
            int detail = number(t, "door_detail", d.detail);
            int direction = number(t, "door_slide_direction", d.direction);
            int trigger = number(t, "redstone_trigger", d.trigger);
            // An invalid trigger keeps the current one rather than rejecting the group.
            if (!SpaceDoorData.validTrigger(trigger)) trigger = d.trigger;
            boolean middle = flag(t, "door_middle", d.middle);
            // An int "door_panel" counts as visible when greater than 0; otherwise the key is
            // tried as a boolean byte.
            boolean visible = t.contains("door_panel", Tag.TAG_INT)
                    ? t.getInt("door_panel") > 0 : flag(t, "door_panel", d.panel);
            // Designs must be 0..29, and 21..28 are allowed only on large doors; detail must be
            // 0..2 and the direction must be valid for the door size. If any check fails, the
            // whole door data is left unchanged, including framed, middle, sliding, hinges,
            // trigger and panel.
            if (design >= 0 && design < 30 && (large || design < 21 || design == 29)
                    && detail >= 0 && detail < 3 && SpaceDoorData.validDirection(direction, large)) {
                // Toggling middle sets depth 0 when middle is turned on and 1 when it is turned
                // off; a copied door_depth below can still override this.
                if (middle != d.middle) depth = middle ? 0 : 1;
                d = new SpaceDoorData(design, detail, flag(t, "framed", d.framed), direction, middle,
                        flag(t, "door_sliding", d.sliding), flag(t, "door_hinges", d.hinges),
                        trigger, visible);
            }
            if (t.contains("door_depth", Tag.TAG_INT)) {
                int next = t.getInt("door_depth");
                if (next >= 0 && next <= 2) {
                    depth = next;
                    // Panel mode 2 is only kept at depth 0.
                    if (depth != 0 && rawPanel == 2) rawPanel = 1;
                    // The depth decides middle: only depth 0 counts as a middle door.
                    d = new SpaceDoorData(d.design, d.detail, d.framed, d.direction, depth == 0,
                            d.sliding, d.hinges, d.trigger, d.panel);
                }
            }
            if (t.contains("door_panel", Tag.TAG_INT)) {
                // The copied panel mode is clamped to 0..2 at depth 0 and to 0..1 otherwise.
                // Example: 5 at depth 1 becomes 1.
                rawPanel = Math.max(0, Math.min(depth == 0 ? 2 : 1, t.getInt("door_panel")));
                d = panel(d, rawPanel > 0);
            }
            applicable = true;
        }

        // A channel key of any other type, or an array that ChannelList.of rejects, leaves the
        // channels unchanged but still marks the plan applicable.
        if (t.contains("redstone_channel")) {
            if (t.contains("redstone_channel", Tag.TAG_INT_ARRAY)) {
                try { channels = ChannelList.of(t.getIntArray("redstone_channel")); }
                catch (IllegalArgumentException ignored) {}
            } else if (t.contains("redstone_channel", Tag.TAG_INT)) {
                channels = ChannelList.of(Math.max(0, t.getInt("redstone_channel")));
            }
            applicable = true;
        }
        if (t.contains("FrameAppearance", Tag.TAG_COMPOUND)) {
            // Frame values are checked with the door's own frame and surface validators.
            frames = FrameSettings.read(new ModernHousingTags(t.getCompound("FrameAppearance")),
                    NativeDoorSettings::frame, NativeDoorSettings::surface,
                    ModernFinishCatalog::validChoice);
            applicable = true;
        }
        return new Plan(new State(new NativeDoorSettings(d, face, layout, tile, depth, rawPanel, mode,
                allowed, frames, glass, blades, diagonal), channels), applicable, reset);
    }

    private NativeCopifierDoorEdit() {}
}

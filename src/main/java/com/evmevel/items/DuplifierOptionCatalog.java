/*
 * Defines the fixed, ordered list of Copifier options, each with a storage key, a display label
 * and a page number that indexes PAGES. An option's position in OPTIONS is its catalog index.
 * DuplifierSettingSelection walks options() in this order and uses each index as a bit position in
 * a DuplifierOptionMask. Reordering or inserting entries would therefore change which saved bit
 * belongs to which option. New entries are added at the end, where DuplifierOptionMask.read treats
 * bits beyond a saved count as selected.
 */
package com.evmevel.items;

/** Copifier options and the page each one is shown on. */
public final class DuplifierOptionCatalog {
    /**
     * Immutable record. The constructor is private, so only this catalog can create options.
     */
    public static final class Option {
        /**
         * key names the settings tag the option controls and is what gets removed when the option
         * is deselected. page must be a valid index into PAGES, 0 to 4.
         */
        public final String key, label; public final int page;
        private Option(String key, String label, int page) { this.key = key; this.label = label; this.page = page; }
    }

    /**
     * Tab titles, where each Option.page value is an index into this array: 0 is "Common" and 4 is
     * "Ramps".
     */
    private static final String[] PAGES = { "Common", "Displays", "Blocks", "Doors", "Ramps" };
    /**
     * Positions are not grouped by page. For example, face_textures on page 2 comes after
     * ramp_travel on page 4. A page's options must be found by filtering on page, not by slicing a
     * range of the array.
     */
    private static final Option[] OPTIONS = {
        new Option("primary_texture", "Primary Texture", 0), new Option("wall_texture", "Wall Texture", 0),
        new Option("join", "Join", 0), new Option("redstone_channel", "Redstone Channels", 0),
        new Option("redstone_trigger", "Redstone Trigger", 0), new Option("active", "Active State", 0),
        new Option("particles", "Particle Stream", 0), new Option("framed", "Frame", 0),
        new Option("glass_shade", "Glass Shade", 0), new Option("light_level", "Light Level", 0),
        new Option("display_mode", "Display Mode", 1), new Option("animation_speed", "Animation Speed", 1),
        new Option("input_panel", "Input Panel", 1), new Option("secondary_input_panel", "Second Input Panel", 1),
        new Option("small_input", "Small Input", 1), new Option("wall_position", "Wall Pos", 1),
        new Option("trigger_on_texture", "Trigger On Texture", 1),
        new Option("propulsion_shape", "Thruster Shape", 2), new Option("porthole_shape", "Porthole Shape", 2),
        new Option("glass_size", "Glass Size", 2), new Option("side_texture", "Side Texture", 2),
        new Option("slab_tile_sides", "Texture Layout", 2), new Option("chair_style", "Chair Style", 2),
        new Option("chair_height", "Chair Height", 2), new Option("switch_rotation", "Switch Rotation", 2),
        new Option("door_design", "Door Design", 3), new Option("door_detail", "Door Detail", 3),
        new Option("door_slide_direction", "Slide Direction", 3), new Option("door_middle", "Middle Door", 3),
        new Option("door_sliding", "Door / Trapdoor Movement", 3), new Option("door_hinges", "Door Hinges", 3),
        new Option("door_panel", "Door Panel", 3), new Option("door_depth", "Door Depth", 3),
        new Option("ramp_start", "Start Offset", 4), new Option("ramp_end", "End Offset", 4),
        new Option("ramp_tread_pixels", "Tread Size", 4), new Option("ramp_speed", "Ramp Speed", 4),
        new Option("ramp_lift", "Lift Mode", 4), new Option("ramp_extend", "Extend Mode", 4),
        new Option("ramp_direction", "Ramp Direction", 4), new Option("ramp_travel", "Travel Direction", 4),
        new Option("face_textures", "Face Overrides", 2), new Option("diagonal_geometry", "Diagonal Geometry", 2),
        new Option("ramp_match_textures", "Match Textures", 4),
        new Option("gear_size", "Gear Size", 2), new Option("gear_length", "Gear Extension", 2),
        new Option("gear_mode", "Gear Redstone Mode", 2), new Option("trapdoor_position", "Trapdoor Pos", 3),
        new Option("trapdoor_cover", "Next-block Leaf", 3), new Option("primary_surface", "Static Surface Texture", 1),
        new Option("secondary_surface", "Second Static Texture", 1), new Option("light_face_texture", "Light Face Texture", 0),
        new Option("door_face_texture", "Door Face Texture", 3), new Option("door_tile_texture", "Door Face Layout", 3),
        new Option("trapdoor_tile_texture", "Trapdoor Face Layout", 3),
        new Option("trapdoor_cover_facing", "Trapdoor Hinge Direction", 3),
        new Option("redstone_rows", "Redstone Screen Items", 1),
        new Option("ramp_interpolation", "Ramp Interpolation", 4),
        new Option("signal_settings", "Signal Levels", 0), new Option("armorAppearance", "Armor Texture", 0),
        new Option("ramp_escalator", "Escalator Mode", 4), new Option("glass_tint", "Glass Tint", 2),
        new Option("glass_material", "Glass Material / Layout", 0), new Option("block_configuration", "Canopy / Pilot Settings", 2),
        new Option("MoatMode", "Moat Mode", 4), new Option("door_security", "Door Security", 3),
        new Option("stair_tread", "Stair step size", 2), new Option("stair_roll", "Stair orientation", 2),
        new Option("FrameAppearance", "Frame Finishes", 0), new Option("DoorGlassAppearance", "Door Glass", 3),
        new Option("modular_arm_settings", "Arm / Track Settings", 2), new Option("chair_angle", "Chair Angle", 2),
        new Option("ramp_vertical_layout", "Vertical Ramp Layout", 4), new Option("segmented_door", "Segmented Door Settings", 3),
        new Option("resource_port_settings", "Resource Port Settings", 0)
    };
    /**
     * Returns a copy of the array, so callers can reorder or overwrite elements without changing
     * the shared table.
     */
    public static String[] pages() { return PAGES.clone(); }
    /**
     * The array is copied but the Option objects are shared. That is harmless because all their
     * fields are final.
     */
    public static Option[] options() { return OPTIONS.clone(); }
    /**
     * This length is the bit width a DuplifierOptionMask needs to cover every option.
     */
    public static int size() { return OPTIONS.length; }
    private DuplifierOptionCatalog() { }
}

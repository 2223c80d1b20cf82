/*
 * Holds one drive's control values and validates them. The compact constructors reject
 * out-of-range controls, unusable finish materials and bad engine values, so every instance is
 * within range. Settings move as NBT through save and read, with readMaxwell as the entry point
 * for an owner tag, and the engine moves as 16 packed bits through Engine.packed and unpack.
 * defaults and the maxwell factories build the fixed combinations used elsewhere.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.drives.MaxwellModels;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.tiles.HousingCategoryPolicy;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record NativeDriveSettings(
        boolean redstone,
        boolean inverted,
        boolean levels,
        int particles,
        int threshold,
        int display,
        int keyboard,
        boolean animated,
        int speed,
        Engine engine) {

    /**
     * The nine keys that save always writes and read requires; Engine is the only other key
     * allowed.
     */
    private static final Set<String> FIELDS = Set.of(
            "Redstone",
            "Inverted",
            "Levels",
            "Particles",
            "Threshold",
            "Display",
            "Keyboard",
            "Animated",
            "Speed");
    private static final String ENGINE = "Engine";

    /**
     * Engine controls, which unpack reads from 16 bits: model from bits 0–1, sound from 2–3, tone
     * from 4–7, rumble from 8–11 and volume from 12–15.
     */
    public record Engine(
            int model,
            int sound,
            int tone,
            int rumble,
            int volume) {

        /**
         * Packs to 0 | 1<<2 | 8<<4 | 8<<8 | 10<<12, which is 43140.
         */
        public static final Engine DEFAULT =
                new Engine(0, 1, 8, 8, 10);

        public Engine {
            // model must already be a value that MaxwellModels.clamp leaves unchanged; sound runs
            // 0 to 2, and the other three run 0 to 15.
            if (model != MaxwellModels.clamp(model)
                    || sound < 0 || sound > 2
                    || tone < 0 || tone > 15
                    || rumble < 0 || rumble > 15
                    || volume < 0 || volume > 15) {
                throw new IllegalArgumentException(
                        "Maxwell Engine controls");
            }
        }

        public int packed() {
            return model
                    | sound << 2
                    | tone << 4
                    | rumble << 8
                    | volume << 12;
        }

        public static Engine unpack(int value) {
            // Any bit above the low 16 is rejected. The fields are taken out with the same shifts
            // packed uses, and the constructor then checks the ranges, so an encoded sound of 3
            // still throws.
            if ((value & ~0xFFFF) != 0) {
                throw new IllegalArgumentException(
                        "Maxwell Engine control bits");
            }
            return new Engine(
                    value & 3,
                    value >> 2 & 3,
                    value >> 4 & 15,
                    value >> 8 & 15,
                    value >> 12);
        }
    }

    /**
     * Shorthand that fills in Engine.DEFAULT.
     */
    public NativeDriveSettings(
            boolean redstone,
            boolean inverted,
            boolean levels,
            int particles,
            int threshold,
            int display,
            int keyboard,
            boolean animated,
            int speed) {
        this(
                redstone,
                inverted,
                levels,
                particles,
                threshold,
                display,
                keyboard,
                animated,
                speed,
                Engine.DEFAULT);
    }

    public NativeDriveSettings {
        // display and keyboard must pass material; particles run 0–3, threshold 0–15 and speed
        // 0–2.
        if (particles < 0
                || particles > 3
                || threshold < 0
                || threshold > 15
                || !material(display)
                || !material(keyboard)
                || speed < 0
                || speed > 2
                || engine == null) {
            throw new IllegalArgumentException(
                    "Drive controls");
        }
    }

    /**
     * particles is 1 with an exhaust and 0 without; with 0 the result equals maxwell(false, false,
     * false).
     */
    public static NativeDriveSettings defaults(
            boolean exhaust) {
        return new NativeDriveSettings(
                false,
                false,
                false,
                exhaust ? 1 : 0,
                8,
                -2,
                -2,
                true,
                1);
    }

    public static NativeDriveSettings maxwell(
            boolean redstone,
            boolean inverted,
            boolean levels) {
        return maxwell(
                redstone,
                inverted,
                levels,
                Engine.DEFAULT);
    }

    public static NativeDriveSettings maxwell(
            boolean redstone,
            boolean inverted,
            boolean levels,
            Engine engine) {
        return new NativeDriveSettings(
                redstone,
                inverted,
                levels,
                0,
                8,
                -2,
                -2,
                true,
                1,
                engine);
    }

    /**
     * Rebuilt through maxwell, so only redstone, inverted and levels are kept; particles,
     * threshold, display, keyboard, animated and speed go back to 0, 8, -2, -2, true and 1.
     */
    public NativeDriveSettings withEngine(Engine next) {
        return maxwell(
                redstone,
                inverted,
                levels,
                next);
    }

    public static NativeDriveSettings readMaxwell(
            CompoundTag owner) {
        // A Drive entry of any type other than compound is an error, and a missing one yields
        // defaults(false); a present compound is read with exhaust allowed and an Engine key
        // permitted.
        if (owner.contains("Drive")
                && !owner.contains(
                        "Drive",
                        Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException(
                    "Invalid Maxwell Drive controls");
        }
        return owner.contains("Drive")
                ? read(
                        owner.getCompound("Drive"),
                        true,
                        true)
                : defaults(false);
    }

    public static boolean material(int choice) {
        // -2 and -1 are accepted without a catalog lookup, and any other negative is refused.
        if (choice == -2 || choice == -1) {
            return true;
        }
        if (choice < 0
                || !ModernFinishCatalog.validChoice(choice)) {
            return false;
        }
        var entry = ModernFinishCatalog.option(choice);
        var category = entry.category();
        // General entries are always accepted. Other entries are refused if their category is a
        // door, a double door or Lights, and Screens entries pass only when displaySelectable.
        return entry.general()
                || (!HousingCategoryPolicy.door(category)
                        && !HousingCategoryPolicy
                                .doubleDoor(category)
                        && !category.equals("Lights")
                        && (!category.equals("Screens")
                                || entry.displaySelectable()));
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.putBoolean("Redstone", redstone);
        tag.putBoolean("Inverted", inverted);
        tag.putBoolean("Levels", levels);
        tag.putInt("Particles", particles);
        tag.putInt("Threshold", threshold);
        tag.putInt("Display", display);
        tag.putInt("Keyboard", keyboard);
        tag.putBoolean("Animated", animated);
        tag.putInt("Speed", speed);
        // The default engine is left out, so such settings save exactly the nine FIELDS keys and
        // read back without the Engine check.
        if (!engine.equals(Engine.DEFAULT)) {
            tag.putInt(ENGINE, engine.packed());
        }
        return tag;
    }

    static NativeDriveSettings read(
            CompoundTag tag,
            boolean exhaust,
            boolean maxwellDefaults) {
        boolean engine = tag.contains(ENGINE);
        var keys = tag.getAllKeys();
        // The key count must be nine, or ten with Engine, and the loop below needs all nine
        // FIELDS, so any unknown key is rejected. For example, the nine fields plus one unknown
        // key make ten keys with no Engine, which fails. Engine is allowed only when
        // maxwellDefaults is set, and it must be an int tag.
        if (keys.size() != FIELDS.size()
                + (engine ? 1 : 0)
                || engine
                        && (!maxwellDefaults
                                || !tag.contains(
                                        ENGINE,
                                        Tag.TAG_INT))) {
            throw new IllegalArgumentException(
                    "Drive settings fields");
        }
        for (var key : FIELDS) {
            boolean logical =
                    key.equals("Redstone")
                            || key.equals("Inverted")
                            || key.equals("Levels")
                            || key.equals("Animated");
            // Booleans must be byte tags holding 0 or 1, and every other field must be an int tag.
            if (!tag.contains(
                            key,
                            logical ? Tag.TAG_BYTE : Tag.TAG_INT)
                    || (logical
                            && tag.getByte(key) != 0
                            && tag.getByte(key) != 1)) {
                throw new IllegalArgumentException(
                        "Drive settings type " + key);
            }
        }
        int particles = tag.getInt("Particles");
        // Without an exhaust only particles 0 is allowed; the other ranges are left to the
        // constructor.
        if (!exhaust && particles != 0) {
            throw new IllegalArgumentException(
                    "Unsupported drive exhaust");
        }
        return new NativeDriveSettings(
                tag.getBoolean("Redstone"),
                tag.getBoolean("Inverted"),
                tag.getBoolean("Levels"),
                particles,
                tag.getInt("Threshold"),
                tag.getInt("Display"),
                tag.getInt("Keyboard"),
                tag.getBoolean("Animated"),
                tag.getInt("Speed"),
                engine
                        ? Engine.unpack(tag.getInt(ENGINE))
                        : Engine.DEFAULT);
    }
}

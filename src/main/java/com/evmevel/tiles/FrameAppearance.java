/*
 * Holds a programmable block's frame textures, split artwork choices and display flags, and moves
 * them to and from NBT. Texture choices are indices into ScreenHousingTextures with negative
 * sentinels; read passes each stored value through a validity predicate via FrameSettings.choice,
 * and write removes fields that hold their default. Static helpers decide which blocks use display
 * artwork, apply the version-1 default frame to raw tags, and adapt ScreenArtworkMigration to the
 * mod's block and texture tables. Rail lookups are cached in a copy-on-write array, and light
 * combines the per-texture frameLight values.
 */
package com.evmevel.tiles;

import com.google.gson.JsonObject;
import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableConsole;
import com.evmevel.blocks.BlockProgrammableDiagonalScreen;
import com.evmevel.blocks.BlockProgrammableFullInput;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.NbtPrimitiveData;
import com.evmevel.screen.ScreenArtworkMigration;
import com.evmevel.screen.VehicleInstrument;

import java.util.Arrays;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;

/** Frame and display artwork settings of a programmable block. */
public final class FrameAppearance {
    /** The frame appearance of a supported tile entity, or null. */
    public static FrameAppearance of(TileEntity tile) {
        // Only three tile entity types carry a frame appearance; any other tile, and null, gives
        // null.
        return tile instanceof TileEntityProgrammableGlass
                ? ((TileEntityProgrammableGlass) tile).frameAppearance :
                tile instanceof TileEntityAnimatedScreenSelector
                        ? ((TileEntityAnimatedScreenSelector) tile).frameAppearance :
                        tile instanceof TileEntitySpaceDoor
                                ? ((TileEntitySpaceDoor) tile).frameAppearance : null;
    }

    /** Selected textures; -1 means none, and an exterior of -2 follows the interior. */
    public int front = -1;
    /**
     * -1 means no interior texture.
     */
    public int interior = -1;
    /**
     * Defaults to following the interior, so a fresh appearance shows the interior texture outside
     * too.
     */
    public int exterior = -2;
    /** 0 for legacy data, 1 once the display artwork default has been applied. */
    public int artworkVersion;
    public boolean tile;
    public boolean displayFit;
    public boolean split;
    /**
     * When set, hasFront and the front light are suppressed while the front choice itself is kept.
     */
    public boolean bare;

    public boolean hasFront() {
        return front >= 0 && !bare;
    }

    /** Upper and lower split artwork. -1 is empty; -2 is a redstone split. */
    public int splitTop = -1;
    public int splitBottom = -1;

    /** Whether the block is a porthole-shaped programmable wall. */
    public static boolean usesMainFront(Block block) {
        return block instanceof BlockProgrammableWall
                && ((BlockProgrammableWall) block).isPortholeShape();
    }

    /** Accepts -1 or an available texture of the Frame category. */
    public static boolean valid(int choice) {
        // && binds tighter than ||, so -1 passes alone and any other choice needs both an
        // available texture and the Frame category.
        return choice == -1 || ScreenHousingTextures.validChoice(choice)
                && "Frame".equals(ScreenHousingTextures.category(choice));
    }
    /** Frame textures or available general textures. */
    public static boolean validSurface(int choice) {
        // Widens valid to general textures; read uses it for interior and exterior but not for the
        // front.
        return valid(choice) || ScreenHousingTextures.validChoice(choice)
                && ScreenHousingTextures.generalTexture(choice);
    }

    public void write(NBTTagCompound tag) {
        // Absent values are removed rather than left stale, so the same tag can be rewritten in
        // place.
        if (artworkVersion > 0) tag.func_74768_a("DisplayArtworkVersion", artworkVersion);
        else tag.func_82580_o("DisplayArtworkVersion");
        // Version 1+ stores -1 explicitly as no frame; older data omits the field.
        if (artworkVersion > 0) tag.func_74768_a("FrameFront", front);
        else optional(tag, "FrameFront", front);
        // Any negative interior is removed, so read falls back to -1.
        optional(tag, "FrameInterior", interior);
        // -1 is stored explicitly because it differs from the default -2; -2 and lower are removed
        // so read restores -2.
        if (exterior >= -1) tag.func_74768_a("FrameExterior", exterior);
        else tag.func_82580_o("FrameExterior");
        // Only -1 is removed; -2 (redstone) and other split values are stored.
        writeSplit(tag, "DisplaySplitTop", splitTop);
        writeSplit(tag, "DisplaySplitBottom", splitBottom);
        // Flags are written only when set and removed otherwise.
        flag(tag, "FrameBare", bare);
        flag(tag, "FrameTile", tile);
        flag(tag, "DisplayFit", displayFit);
        flag(tag, "DisplaySplit", split);
    }

    private static void optional(NBTTagCompound tag, String key, int value) {
        if (value < 0) tag.func_82580_o(key);
        else tag.func_74768_a(key, value);
    }

    private static void flag(NBTTagCompound tag, String key, boolean value) {
        if (value) tag.func_74757_a(key, true);
        else tag.func_82580_o(key);
    }

    public void read(NBTTagCompound tag) {
        bare = tag.func_74767_n("FrameBare");
        // Any stored version other than exactly 1 reads as 0, e.g. 2 becomes 0.
        artworkVersion = tag.func_74762_e("DisplayArtworkVersion") == 1 ? 1 : 0;
        // Each choice is passed with whether an int was stored, its value, a default and a
        // predicate for FrameSettings.choice to decide; the front uses the Frame-only rule while
        // interior and exterior accept general textures.
        front = FrameSettings.choice(tag.func_150297_b("FrameFront", 3),
                tag.func_74762_e("FrameFront"), -1, FrameAppearance::valid);
        interior = FrameSettings.choice(tag.func_150297_b("FrameInterior", 3),
                tag.func_74762_e("FrameInterior"), -1,
                FrameAppearance::validSurface);
        // The default -2 matches write removing the key for -2.
        exterior = FrameSettings.choice(tag.func_150297_b("FrameExterior", 3),
                tag.func_74762_e("FrameExterior"), -2,
                FrameAppearance::validSurface);
        tile = tag.func_74767_n("FrameTile");
        displayFit = tag.func_74767_n("DisplayFit");
        split = tag.func_74767_n("DisplaySplit");
        // validSplit lets -2 and vehicle instrument values survive reading.
        splitTop = FrameSettings.choice(tag.func_150297_b("DisplaySplitTop", 3),
                tag.func_74762_e("DisplaySplitTop"), -1, FrameAppearance::validSplit);
        splitBottom = FrameSettings.choice(tag.func_150297_b("DisplaySplitBottom", 3),
                tag.func_74762_e("DisplaySplitBottom"), -1, FrameAppearance::validSplit);
    }

    private static void writeSplit(NBTTagCompound tag, String key, int choice) {
        if (choice == -1) tag.func_82580_o(key);
        else tag.func_74768_a(key, choice);
    }

    /** Empty, an interactive split, or any available texture. */
    public static boolean validSplit(int choice) {
        // Accepts -1, then redstone or vehicle instrument values, then any available texture
        // regardless of category.
        return choice == -1 || interactiveSplit(choice)
                || ScreenHousingTextures.validChoice(choice);
    }

    public static boolean redstoneSplit(int choice) { return choice == -2; }
    public static boolean interactiveSplit(int choice) {
        return redstoneSplit(choice) || vehicleSplit(choice);
    }
    public static boolean vehicleSplit(int choice) {
        return VehicleInstrument.includes(choice);
    }
    /** Whether the split is an interactive vehicle instrument. */
    public static boolean statusSplit(int choice) {
        return VehicleInstrument.interactive(choice);
    }

    /** Blocks that use the display artwork settings. */
    public static boolean displayBlock(Block block) {
        // The selector matches by exact class, so its subclasses are excluded, while the other
        // three checks accept subclasses.
        return block.getClass() == BlockAnimatedScreenSelector.class ||
                block instanceof BlockProgrammableFullInput ||
                block instanceof BlockProgrammableConsole ||
                block instanceof BlockProgrammableDiagonalScreen;
    }

    /** Applies the version-1 display artwork default; returns whether the tag changed. */
    public static boolean initializeDisplay(Block block, NBTTagCompound tag) {
        // Tags of non-display blocks are never changed.
        if (!displayBlock(block)) return false;
        // Initialized data only gets a missing FrameFront filled in at version 1; versions above 1
        // are left as they are.
        if (tag.func_74762_e("DisplayArtworkVersion") >= 1) {
            // Version-1 data without a front frame gets an explicit empty one.
            if (tag.func_74762_e("DisplayArtworkVersion") == 1
                    && !tag.func_150297_b("FrameFront", 3)) {
                tag.func_74768_a("FrameFront", -1);
                return true;
            }
            return false;
        }
        // From here the tag is legacy, and the version is raised first, so every path below
        // returns true.
        tag.func_74768_a("DisplayArtworkVersion", 1);
        // A stored PrimarySurfaceTexture other than -1 counts as an override and blocks the
        // default frame.
        boolean overridden = tag.func_150297_b("PrimarySurfaceTexture", 3)
                && tag.func_74762_e("PrimarySurfaceTexture") != -1;
        if (!overridden && "engineering_screen".equals(
                tag.func_74779_i("selectedScreen")) && !tag.func_150297_b("FrameFront", 3)) {
            // Only an engineering screen with no override and no stored frame gets the bolted
            // frame, and its framed flag is cleared.
            int frame = ScreenHousingTextures.screenIndex("frames/frames-screen-full/frame_bolted_1254");
            // A screenIndex of 0 or below is treated as absent, here as an error since the default
            // must exist.
            if (frame <= 0) throw new IllegalStateException("Missing default engineering frame");
            tag.func_74768_a("FrameFront", frame);
            tag.func_74757_a("framed", false);
        }
        // Every other legacy tag gets an explicit -1, so every initialized tag holds a FrameFront
        // int.
        if (!tag.func_150297_b("FrameFront", 3)) tag.func_74768_a("FrameFront", -1);
        return true;
    }

    /** Screen id of the bare variant. */
    public static String bare(String id) {
        return ScreenArtworkMigration.bare(id);
    }
    public static boolean framed(String id) {
        return ScreenArtworkMigration.framed(id);
    }
    public static String bareInput(String id) {
        String next = bare(id);
        // Falls back to the original id when its bare variant is not a valid input panel.
        return TileEntityAnimatedScreenSelector.isValidInputPanel(next) ? next : id;
    }

    /** Built-in texture of the bare variant, or the choice itself. */
    public static int bareChoice(int choice) {
        // Negative indices and those at or past BUILTIN_COUNT pass through; otherwise the entry's
        // source maps to its bare variant, and an unchanged source or a lookup of 0 keeps the
        // original choice.
        if (choice < 0 || choice >= ScreenHousingTextures.BUILTIN_COUNT) return choice;
        JsonObject e = ScreenHousingTextures.entry(choice);
        if (e == null) return choice;
        String source = e.get("source").getAsString();
        String next = bare(source);
        if (next.equals(source)) return choice;
        int result = ScreenHousingTextures.screenIndex(next);
        return result == 0 ? choice : result;
    }
    private static boolean framedChoice(int choice) {
        // Same range guard as bareChoice; true only for built-ins whose source
        // ScreenArtworkMigration reports as framed.
        if (choice < 0 || choice >= ScreenHousingTextures.BUILTIN_COUNT) return false;
        JsonObject e = ScreenHousingTextures.entry(choice);
        return e != null && framed(e.get("source").getAsString());
    }
    /** Adapts the screen artwork migration to the mod's blocks and textures. */
    private static final ScreenArtworkMigration.Catalog SCREEN_MIGRATION = new ScreenArtworkMigration.Catalog() {
        @Override public boolean legacyFramed(String screen) {
            return ModBlocks.DISPLAY_FRAMED_IDS.contains(screen);
        }

        @Override public String pairedBare(String selected) {
            // Returns the bare id of the first paired option whose framed id matches, or null when
            // none does.
            for (ModBlocks.ScreenOption option : ModBlocks.SCREEN_OPTIONS)
                if (option.hasPair() && option.framedId.equals(selected))
                    return option.bareId;
            return null;
        }

        @Override public boolean validInput(String input) {
            return TileEntityAnimatedScreenSelector.isValidInputPanel(input);
        }
        @Override public boolean framedChoice(int choice) {
            return FrameAppearance.framedChoice(choice);
        }
        @Override public int bareChoice(int choice) {
            return FrameAppearance.bareChoice(choice);
        }
        @Override public int defaultFrame() {
            // The same bolted frame initializeDisplay and migrateLegacyFrame use.
            return ScreenHousingTextures.screenIndex("frames/frames-screen-full/frame_bolted_1254");
        }
    };

    public static boolean needsLegacyScreen(NBTTagCompound tag) {
        // The tag is wrapped so ScreenArtworkMigration can work on it, with SCREEN_MIGRATION
        // supplying the mod's lookups.
        return ScreenArtworkMigration.needed(
                new NbtPrimitiveData(tag),
                SCREEN_MIGRATION);
    }
    /** Migrates legacy screen data in the tag and reports whether it changed. */
    public static boolean migrateLegacyScreen(NBTTagCompound tag) {
        return ScreenArtworkMigration.migrate(
                new NbtPrimitiveData(tag),
                SCREEN_MIGRATION);
    }
    /** Selects the default bolted frame when it is available. */
    public void migrateLegacyFrame() {
        int choice = ScreenHousingTextures.screenIndex("frames/frames-screen-full/frame_bolted_1254");
        // Leaves front unchanged when the default frame texture is missing.
        if (choice > 0) front = choice;
    }

    /** Frame aspect ratio, at least 1. */
    public static double aspect(int choice) {
        JsonObject e = choice < 0 ? null : ScreenHousingTextures.entry(choice);
        // A missing entry or field gives 1, and smaller stored values are raised to 1, e.g. 0.5
        // gives 1.
        return e != null && e.has("frameAspect") ?
                Math.max(1, e.get("frameAspect").getAsDouble()) : 1;
    }
    /**
     * True unless the entry explicitly sets frameBorder to false; negative choices and missing
     * entries also give true.
     */
    public static boolean border(int choice) {
        JsonObject e = choice < 0 ? null : ScreenHousingTextures.entry(choice);
        return e == null || !e.has("frameBorder") || e.get("frameBorder").getAsBoolean();
    }

    /**
     * Per-choice cache of rail textures; null means not yet computed and NO_RAIL marks a computed
     * absence.
     */
    private static volatile String[] RAILS = new String[0];
    /**
     * new String gives a distinct instance, so the identity check below cannot match any other
     * empty string.
     */
    private static final String NO_RAIL = new String("");
    private static String railTexture(int choice) {
        // Reads the volatile array once so the length check and the lookup use one snapshot.
        String[] cache = RAILS;
        if (choice < cache.length && cache[choice] != null)
            return cache[choice] == NO_RAIL ? null : cache[choice];
        JsonObject e = ScreenHousingTextures.entry(choice);
        // A rail exists only when the entry names one and border(choice) is true, e.g. frameRail
        // "x" gives "evmevel:blocks/x".
        String rail = e != null && e.has("frameRail") && border(choice)
                ? "evmevel:blocks/" + e.get("frameRail").getAsString() : null;
        synchronized (FrameAppearance.class) {
            // Writers copy under the lock and publish a new array, so readers never see one half
            // filled; growth is to at least choice+1 or double, e.g. length 4 and choice 9 gives
            // length 10.
            String[] grown = RAILS.length > choice ? RAILS.clone() :
                    Arrays.copyOf(RAILS, Math.max(choice + 1, RAILS.length * 2));
            grown[choice] = rail == null ? NO_RAIL : rail;
            RAILS = grown;
        }
        return rail;
    }
    /** The rail texture of the front frame, its front texture, or the fallback. */
    public String rail(String fallback) {
        // Prefers the rail texture, then the front texture, and uses the fallback only when no
        // front is chosen.
        if (front < 0) return fallback;
        String rail = railTexture(front);
        return rail != null ? rail : front(fallback);
    }
    public String front(String fallback) {
        return front < 0 ? fallback : ScreenHousingTextures.texture(front);
    }
    /** Rail texture of the choice, its texture, or the fallback. */
    public static String interiorTexture(int choice, String fallback) {
        if (choice < 0) return fallback;
        String rail = railTexture(choice);
        // Same preference as rail, with the general texture when the choice has no rail.
        return rail != null ? rail : ScreenHousingTextures.texture(choice);
    }
    public String interior(String fallback) {
        return interiorTexture(interior, fallback);
    }
    /** Exterior choice; -2 follows the interior choice. */
    public int exteriorChoice() {
        // With interior 5 and exterior -2 the exterior uses 5; exterior -1 means none even when an
        // interior is set.
        return exterior == -2 ? interior : exterior;
    }
    public String exterior(String fallback) {
        return interiorTexture(exteriorChoice(), fallback);
    }

    private static int light(int choice) {
        if (choice < 0) return 0;
        JsonObject e = ScreenHousingTextures.entry(choice);
        // frameLight is clamped to 0..5, e.g. 9 gives 5 and -3 gives 0.
        return e != null && e.has("frameLight") ?
                Math.max(0, Math.min(5, e.get("frameLight").getAsInt())) : 0;
    }
    /** Light level 0-5 of the selected textures. */
    public int light() { return light(true); }
    /** The front counts only when included and the frame is not bare. */
    public int light(boolean includeFront) {
        // Brightest of the three choices; e.g. a bare frame with front light 4 and interior light
        // 2, exterior following the interior, gives 2.
        return Math.max(bare || !includeFront ? 0 : light(front),
                Math.max(light(interior), light(exteriorChoice())));
    }

}

/*
 * Turns a screen's visual state into a draw plan with one Surface per geometry surface. Each
 * Surface holds Fragments that say what to bind, which material, playback mode, speed, crop inset,
 * half and lighting. The of method builds the geometry, either from the family and mount settings
 * or from a display arm. It then resolves each surface through a fixed priority chain of surface
 * codes; a split surface gets two halves. selectedChip feeds both the geometry and the chip field,
 * so the two agree on the chip choice.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ScreenData;
import com.evmevel.screen.ScreenAppearance;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.ScreenRenderGeometry;
import com.evmevel.screen.VehicleInstrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class NativeScreenRenderPlan {
    public enum Binding { ATLAS, DISPLAY, INPUT, OFF, ROWS, CHIP, NAVIGATION, NONE, VEHICLE_STATUS, RESERVES, INSTRUMENT, SPEED_AUTOPILOT }
    public enum Light { KEEP, OWNER, FULL }

    public record Fragment(
        Binding binding, int material, int mode, int speed, double crop, int half,
        Light light, NativeScreenMediaCatalog.Input input) {
        /**
         * half is 0 for a whole-surface fragment, 1 for the top of a split (from splitTop) and 2
         * for the bottom (from splitBottom); any other value is rejected.
         */
        public Fragment {
            Objects.requireNonNull(binding);
            Objects.requireNonNull(light);
            if (half < 0 || half > 2) throw new IllegalArgumentException("Screen half");
        }
    }

    public record Surface(ScreenRenderGeometry.Surface geometry, List<Fragment> fragments,
            boolean frameBefore) {
        /**
         * List.copyOf makes the fragment list immutable and rejects null entries, so the builder
         * lists in of cannot change it afterwards.
         */
        public Surface { Objects.requireNonNull(geometry); fragments = List.copyOf(fragments); }
    }

    public final NativeScreenEntity.Visual visual;
    public final ScreenFamily.State state;
    public final boolean chip;
    public final ScreenRenderGeometry geometry;
    public final List<Surface> surfaces;

    private NativeScreenRenderPlan(
        NativeScreenEntity.Visual visual, ScreenFamily.State state, ScreenRenderGeometry g,
        List<Surface> s) {
        this.visual = visual; this.state = state; chip = selectedChip(visual);
        geometry = g; surfaces = List.copyOf(s);
    }

    /**
     * True when the controlled slot (slot 1 on a half console, slot 0 otherwise) has surface code
     * -4 or -5 and its row controls are off. On slot 0 it is false while split rows would show
     * instead, that is when the appearance is split, the family supports split rows and the frames
     * have rows.
     */
    public static boolean selectedChip(NativeScreenEntity.Visual visual) {
        int slot = visual.family() == ScreenFamily.HALF_CONSOLE ? 1 : 0;
        int selected = slot == 0 ? visual.settings().primarySurface() : visual.settings().secondarySurface();
        return (slot != 0 || !visual.appearance().split
                || !NativeScreenSplitRows.supports(visual.family(), false)
                || !NativeScreenSplitRows.hasRows(visual.frames()))
            && !visual.controls().get(slot).enabled() && (selected == -4 || selected == -5);
    }

    private static boolean standardMain(ScreenFamily family, int slot) {
        return slot == 0 && (family == ScreenFamily.SCREEN || family == ScreenFamily.CONSOLE
            || family == ScreenFamily.DIAGONAL);
    }
    /**
     * The inset comes from the artwork's catalog flags: flag 2 gives 1/16 and flag 4 gives 1/32.
     * When both are set, flag 2 wins; with neither there is no crop.
     */
    private static double crop(int artwork) {
        int flags = NativeScreenMediaCatalog.flags(artwork);
        return (flags & 2) != 0 ? 0.0625
            : (flags & 4) != 0 ? 0.03125 : 0D;
    }
    /**
     * Mode 0 always binds OFF. Mode 2 binds the animated DISPLAY only when the artwork has flag 1
     * and its finish entry carries an animation texture; every other case, such as mode 1 or a
     * missing entry, falls back to ATLAS.
     */
    private static Binding display(int artwork, int mode) {
        if (mode == 0) return Binding.OFF;
        ModernFinishCatalog.Entry entry = ModernFinishCatalog.entry(artwork);
        return mode == 2 && (NativeScreenMediaCatalog.flags(artwork) & 1) != 0
            && entry != null && entry.playback() != null
            && entry.playback().animationTexture() != null
            ? Binding.DISPLAY : Binding.ATLAS;
    }
    /**
     * Instrument fragments keep the choice as their material and use full light with no crop.
     * STATUS, AUTOPILOT and RESERVES get their own bindings; any other instrument shares
     * INSTRUMENT.
     */
    private static Fragment instrument(int choice, int half) {
        Binding binding = switch (VehicleInstrument.forChoice(choice)) {
            case STATUS -> Binding.VEHICLE_STATUS;
            case AUTOPILOT -> Binding.SPEED_AUTOPILOT;
            case RESERVES -> Binding.RESERVES;
            default -> Binding.INSTRUMENT;
        };
        return new Fragment(binding, choice, 0, 0, 0D, half, Light.FULL, null);
    }
    /**
     * Always adds two fragments, top then bottom. A half shows rows only when the caller allows
     * rows and its choice is -2, and shows an instrument when its choice is one. Otherwise it
     * shows artwork in the effective mode and speed.
     */
    private static void split(
        List<Fragment> out, NativeScreenEntity.Visual visual, int raw, boolean main,
        boolean rows) {
        FrameSettings frames = visual.frames();
        ScreenAppearance appearance = visual.appearance();
        // Negative surface codes fall back to the selected screen's artwork, so a split over the
        // default screen still has a material.
        int fallback = raw >= 0 ? raw : NativeScreenCatalog.INSTANCE.screenArtwork(
            visual.settings().scalar().selectedScreen);
        for (int half = 1; half <= 2; half++) {
            int choice = half == 1 ? frames.splitTop : frames.splitBottom;
            if (rows && choice == -2) {
                out.add(new Fragment(Binding.ROWS, choice, 0, 0, 0D, half, Light.FULL, null));
            } else if (VehicleInstrument.includes(choice)) {
                out.add(instrument(choice, half));
            } else {
                // Any negative half choice that reaches here, including -2 when rows are not
                // allowed, renders the fallback artwork.
                int material = choice < 0 ? fallback : choice;
                out.add(new Fragment(display(material, appearance.effectiveMode), material,
                    appearance.effectiveMode, appearance.animationSpeed, crop(material), half,
                    main ? mainLight(appearance) : Light.KEEP, null));
            }
        }
    }

    /**
     * Main surfaces take full light unless the effective mode is 0, in which case they follow the
     * owner.
     */
    private static Light mainLight(ScreenAppearance appearance) {
        return appearance.effectiveMode == 0 ? Light.OWNER : Light.FULL;
    }

    public static NativeScreenRenderPlan of(NativeScreenEntity.Visual visual, ScreenFamily.State state) {
        return of(visual, state, null);
    }

    public static NativeScreenRenderPlan of(
        NativeScreenEntity.Visual visual, ScreenFamily.State state, DisplayArmGeometry arm) {
        Objects.requireNonNull(visual); Objects.requireNonNull(state);
        ScreenFamily family = visual.family(); NativeScreenSettings settings = visual.settings();
        ScreenData scalar = settings.scalar(); ScreenAppearance appearance = visual.appearance();
        NativeScreenCatalog catalog = NativeScreenCatalog.INSTANCE;
        // When an arm is given, the mount settings and the chip choice play no part in the
        // geometry.
        ScreenRenderGeometry geometry = arm == null ? ScreenRenderGeometry.of(family, state,
            scalar.smallInput, scalar.wallPosition, settings.ceilingMounted(),
            settings.ceilingPosition(), selectedChip(visual), settings.shallowDiagonal())
            : ScreenRenderGeometry.arm(arm);
        List<Surface> surfaces = new ArrayList<>(2);
        for (ScreenRenderGeometry.Surface surface : geometry.surfaces) {
            int slot = surface.slot; int raw = appearance.surface(slot);
            int mode = appearance.playback(slot); int speed = appearance.speed(slot);
            boolean main = standardMain(family, slot);
            // With row controls enabled, these surfaces render nothing for any code except -2: the
            // standard main slot and every half-diagonal slot.
            boolean early = main || family == ScreenFamily.HALF_DIAGONAL;
            boolean rows = visual.controls().get(slot).enabled();
            List<Fragment> fragments = new ArrayList<>(2);
            // A half-diagonal surface sets frameBefore when it shows rows, a chip or navigation.
            boolean before = family == ScreenFamily.HALF_DIAGONAL && (rows || raw == -4 || raw == -5);
            FrameSettings frames = visual.frames();
            // Only slot 0, and only when the family's slot 0 is not half and the arm is not half,
            // can take the full-surface split forms below.
            boolean fullSurface = slot == 0 && !family.half(slot) && (arm == null || !arm.settings.half);
            boolean splitRows = fullSurface && surface.split && appearance.split
                && NativeScreenSplitRows.hasRows(frames);
            boolean vehicleSplit = fullSurface && surface.split && VehicleInstrument.splitPanel(
                appearance.split, frames.splitTop, frames.splitBottom);
            // The order of this chain decides priority. For example, a non-split main screen with
            // row controls on binds ROWS for code -2 but NONE for any other code.
            if (vehicleSplit || splitRows) {
                split(fragments, visual, raw, main, splitRows);
            } else if (early && rows && raw != -2) {
                fragments.add(new Fragment(Binding.NONE, -1, 0, 0, 0D, 0, Light.KEEP, null));
            } else if (raw == -2) {
                fragments.add(new Fragment(Binding.ROWS, raw, mode, speed, 0, 0, Light.FULL, null));
            } else if (raw == -5) {
                fragments.add(new Fragment(Binding.NAVIGATION, raw, mode, speed, 0, 0, Light.FULL, null));
            } else if (raw == -4) {
                fragments.add(new Fragment(Binding.CHIP, raw, mode, speed, 0, 0, Light.KEEP, null));
            } else if (VehicleInstrument.includes(raw)) {
                fragments.add(instrument(raw, 0));
            } else if (raw < -1) {
                fragments.add(new Fragment(Binding.NONE, raw, 0, 0, 0D, 0, Light.KEEP, null));
            } else if (surface.split && appearance.split && !VehicleInstrument.splitPanel(
                true, frames.splitTop, frames.splitBottom)) {
                split(fragments, visual, raw, main, false);
            } else if (raw >= 0) {
                boolean screens = (NativeScreenMediaCatalog.flags(raw) & 1) != 0;
                Binding binding; Light light;
                if (screens) { binding = display(raw, mode); light = Light.KEEP; }
                else if (slot == family.activationSlot() && settings.activation().data().mode > 0
                        && mode == 0) { binding = Binding.OFF; light = Light.KEEP; }
                else { binding = Binding.ATLAS; light = Light.OWNER; }
                // Crop applies only to ATLAS artwork, and the main slot's light always comes from
                // mainLight, overriding the light chosen above.
                fragments.add(new Fragment(binding, raw, mode, speed,
                    !screens && binding != Binding.OFF ? crop(raw) : 0D, 0, main
                        ? mainLight(appearance) : light, null));
            } else if (surface.inputArtwork) {
                String id = family == ScreenFamily.HALF_CONSOLE && slot == 1
                    ? scalar.secondaryInputPanel : scalar.inputPanel;
                NativeScreenMediaCatalog.Input input = NativeScreenMediaCatalog.input(id);
                fragments.add(new Fragment(Binding.INPUT, catalog.inputArtwork(id), mode,
                    speed, input.crop(), 0, Light.KEEP, input));
            } else {
                int material = catalog.screenArtwork(scalar.selectedScreen);
                double inset = "engineering_screen".equals(catalog.canonicalScreen(scalar.selectedScreen))
                    ? 0.0625 : 0D;
                fragments.add(new Fragment(
                    Binding.DISPLAY, material, mode, speed, inset, 0, mode == 0
                        ? Light.OWNER : Light.FULL, null));
            }
            surfaces.add(new Surface(surface, fragments, before));
        }
        return new NativeScreenRenderPlan(visual, state, geometry, surfaces);
    }
}

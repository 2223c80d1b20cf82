/*
 * Derives render masks and layout choices for screens on the client thread. prepare caches, per
 * entity, the union of mask over four forecast appearances and passes it to client power
 * preparation. The cached entry is rebuilt only when the settings or frame objects are replaced or
 * either slot's row controls flip. mask builds its bits from the family, split rows, surface codes
 * and input panels, with custom and input adding per-slot bits. artworkLayout and frameLayout
 * choose the projection that projection requests from the render groups.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.client.NativeScreenClientPower;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.screen.ScreenAppearance;
import com.evmevel.screen.ScreenFamily;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;

public final class NativeScreenRenderQueries {
    private NativeScreenRenderQueries() {}
    /**
     * Matching compares object identity through weak references, so a collected reference reads
     * null and forces a recompute. Appearance is not compared, because the cached mask is built
     * from forecasts rather than from the current appearance.
     */
    private record Selection(
        WeakReference<NativeScreenSettings> settings, WeakReference<FrameSettings> frames,
        boolean rows0, boolean rows1, int mask) {
        boolean matches(NativeScreenEntity.Visual visual) {
            return settings.get() == visual.settings() && frames.get() == visual.frames()
                && rows0 == visual.controls().get(0).enabled()
                && rows1 == visual.controls().get(1).enabled();
        }
    }
    /**
     * Weak keys let unreferenced entities drop out. clear and the size cap replace the map rather
     * than emptying it.
     */
    private static Map<NativeScreenEntity, Selection> selections = new WeakHashMap<>();

    public static NativeScreenEntity.Visual prepare(NativeScreenEntity tile) {
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("Screen render preparation requires the client thread");
        }
        NativeScreenEntity.Visual visual = tile.visual();
        // Inert visuals skip both caching and power preparation.
        if (visual.inert()) return visual;
        Selection old = selections.get(tile);
        if (old == null || !old.matches(visual)) {
            old = new Selection(new WeakReference<>(visual.settings()),
                new WeakReference<>(visual.frames()), visual.controls().get(0).enabled(),
                visual.controls().get(1).enabled(), potentialMask(visual));
            // At 2048 entries the whole cache is discarded instead of evicting a single entry.
            if (selections.size() >= 2048) selections = new WeakHashMap<>();
            selections.put(tile, old);
        }
        return NativeScreenClientPower.prepare(tile, old.mask);
    }

    public static void clear() {
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("Screen render selection retirement requires the client thread");
        }
        selections = new WeakHashMap<>();
    }

    /**
     * Starts at 8, adds 0x10 for consoles, then adds bits per family. Example: a SCREEN with no
     * frame rows, row controls off, primary surface -1, effective mode 2 and no split gives 8 |
     * 0x404 | 0x1000 = 0x140C.
     */
    public static int mask(NativeScreenEntity.Visual visual) {
        ScreenFamily family = visual.family();
        int mask = 8;
        if (family == ScreenFamily.CONSOLE || family == ScreenFamily.HALF_CONSOLE) {
            mask |= 0x10;
        }
        ScreenAppearance appearance = visual.appearance();
        if (family == ScreenFamily.CONSOLE) mask |= input(visual, 1, visual.settings().scalar().inputPanel);
        if (!family.half(0) && NativeScreenSplitRows.hasRows(visual.frames())) {
            mask |= 0x400;
            // With split rows on a full slot 0, the mask is complete here and no surface bits are
            // added.
            if (appearance.split) return mask | 4
                | 0x1000;
        }
        if (family == ScreenFamily.SCREEN || family == ScreenFamily.CONSOLE
                || family == ScreenFamily.DIAGONAL) {
            if (!visual.controls().get(0).enabled() && !dynamic(appearance.primarySurface)) {
                mask |= 0x404;
                if (appearance.effectiveMode == 2 || appearance.split) mask |= 0x1000;
                if (appearance.primarySurface >= 0) mask |= custom(visual, 0);
            }
        } else if (family == ScreenFamily.INPUT) {
            // Dynamic codes below -1 add nothing beyond the base bits.
            if (dynamic(appearance.primarySurface)) return mask;
            mask |= 0x400;
            if (appearance.split) return mask | 4 | 0x1000;
            if (appearance.primarySurface >= 0) mask |= custom(visual, 0);
            else mask |= 4
                    | (appearance.effectiveMode == 2 ? 128 : 0);
        } else if (family == ScreenFamily.HALF_CONSOLE) {
            mask |= input(visual, 0, visual.settings().scalar().inputPanel)
                | input(visual, 1, visual.settings().scalar().secondaryInputPanel);
        } else if (family != ScreenFamily.HALF_DIAGONAL || !visual.controls().get(0).enabled()) {
            mask |= input(visual, 0, visual.settings().scalar().inputPanel);
        }
        return mask;
    }
    private static boolean dynamic(int raw) { return raw < -1; }
    private static int custom(NativeScreenEntity.Visual visual, int slot) {
        ScreenAppearance appearance = visual.appearance(); int raw = appearance.surface(slot);
        // Flag-1 artwork returns 160 or 320, which equal 32|128 and 64|256, the same pairs that
        // input sets for a multi-frame panel in mode 2.
        if ((NativeScreenMediaCatalog.flags(raw) & 1) != 0) return slot == 0
            ? 160 : 320;
        return slot == visual.family().activationSlot() && visual.settings().activation().data().mode > 0
            ? (slot == 0 ? 32 : 64) : 0;
    }
    private static int input(NativeScreenEntity.Visual visual, int slot, String inputId) {
        ScreenAppearance appearance = visual.appearance(); int raw = appearance.surface(slot);
        // Codes -2 and below add nothing, and codes 0 and up defer to custom; only -1 uses the
        // named input panel.
        if (dynamic(raw)) return 0; if (raw >= 0) return custom(visual, slot);
        int mask = slot == 0 ? 32 : 64;
        if (appearance.playback(slot) == 2
                && NativeScreenMediaCatalog.input(inputId).declaredFrames() > 1) {
            mask |= slot == 0 ? 128 : 256;
        }
        return mask;
    }
    /**
     * ORs the masks of four forecasts that differ only in the physical value (0, 5, 10, 15) and
     * the appearance rebuilt for it, so one cached mask covers all four.
     */
    public static int potentialMask(NativeScreenEntity.Visual visual) {
        int mask = 0;
        for (int physical : new int[] {0, 5, 10, 15}) {
            ScreenAppearance candidate = NativeScreenAppearance.of(visual.family(), visual.settings(),
                visual.frames(), visual.controls(), physical, NativeScreenCatalog.INSTANCE);
            NativeScreenEntity.Visual forecast = new NativeScreenEntity.Visual(
                visual.family(), visual.settings(), visual.frames(), visual.glass(),
                visual.controls(), visual.effectivePower(), physical, visual.inert(),
                visual.geometryRevision(), candidate);
            mask |= mask(forecast);
        }
        return mask;
    }
    public static boolean artworkLayout(NativeScreenEntity.Visual visual) {
        ScreenFamily family = visual.family();
        // By operator precedence, this returns false when the frames lack display fit, or when
        // split rows are shown on a full slot 0.
        if (!visual.frames().displayFit || !family.half(0)
                && visual.appearance().split && NativeScreenSplitRows.hasRows(visual.frames())) {
            return false;
        }
        if (family == ScreenFamily.INPUT) return !dynamic(visual.appearance().primarySurface);
        return (family == ScreenFamily.SCREEN || family == ScreenFamily.CONSOLE
                || family == ScreenFamily.DIAGONAL) && !visual.controls().get(0).enabled()
            && !dynamic(visual.appearance().primarySurface);
    }

    public static NativeScreenRenderProjection projection(
        NativeScreenEntity tile, NativeScreenEntity.Visual visual) {
        return NativeScreenRenderGroups.projection(tile, artworkLayout(visual), frameLayout(visual));
    }

    public static boolean frameLayout(NativeScreenEntity.Visual visual) {
        FrameSettings frames = visual.frames();
        // A frame layout needs a front frame index of 0 or more, with neither bare nor tile set.
        return frames.front >= 0 && !frames.bare && !frames.tile;
    }
}

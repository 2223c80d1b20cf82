/*
 * Parses screen_catalog.json once, at class initialization, into the Data record. It then derives
 * membership sets, name lists in file order, per-input frame counts and options sorted by label.
 * Queries cover validity, alias canonicalization, framed/bare pairing, choice mapping and
 * artwork-source indices. Frame counts and artwork lookups canonicalize ids first, while the
 * validity checks and pairedBare use the id exactly as given. Material and frame checks are
 * delegated to ModernFinishCatalog and NativeDoorSettings.
 */
package com.evmevel.neoforge.screen;

import com.google.gson.Gson;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.door.NativeDoorSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Immutable screen and input catalog loaded from the bundled JSON resource. */
public final class NativeScreenCatalog implements NativeScreenEntity.Catalog {
    /**
     * Any failure while loading surfaces as ExceptionInInitializerError, which leaves the class
     * unusable.
     */
    public static final NativeScreenCatalog INSTANCE = load();

    private final Data data;
    private final Set<String> screens;
    private final Set<String> inputs;
    private final Set<String> framed;
    private final List<String> screenNames;
    private final List<String> inputNames;
    private final List<Option> options;
    private final Map<String, Integer> inputFrames;

    private NativeScreenCatalog(Data data) {
        this.data = data;
        // The sets collapse duplicate ids while the name lists keep file order and duplicates.
        // Both throw on a null id.
        this.screens = Set.copyOf(Arrays.asList(data.screens));
        this.screenNames = List.copyOf(Arrays.asList(data.screens));
        List<String> ids = new ArrayList<>();
        Map<String, Integer> frames = new HashMap<>();
        for (Input input : data.inputs) {
            ids.add(input.id);
            // A non-animated input counts as 1 frame, and an animated one as at least 1: frames 0
            // gives 1 and frames 8 gives 8. A repeated id keeps its last entry.
            frames.put(input.id, input.animated ? Math.max(1, input.frames) : 1);
        }
        this.inputs = Set.copyOf(ids);
        this.inputNames = List.copyOf(ids);
        this.inputFrames = Map.copyOf(frames);
        this.framed = Set.copyOf(Arrays.asList(data.framed));
        List<Option> orderedOptions = new ArrayList<>(Arrays.asList(data.options));
        // The sort is case-insensitive on label and stable, so equal labels keep their JSON order.
        // A null label throws.
        orderedOptions.sort(Comparator.comparing(Option::label, String.CASE_INSENSITIVE_ORDER));
        this.options = List.copyOf(orderedOptions);
    }

    private static NativeScreenCatalog load() {
        InputStream resource = NativeScreenCatalog.class.getResourceAsStream("/assets/evmevel/data/screen_catalog.json");
        if (resource == null) throw new IllegalStateException("Missing native screen catalog");
        try (InputStreamReader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            return new NativeScreenCatalog(new Gson().fromJson(reader, Data.class));
        } catch (IOException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    public List<String> screens() {
        return screenNames;
    }

    public List<String> inputs() {
        return inputNames;
    }

    public List<Option> options() {
        return options;
    }

    public Map<String, String> legacyAliases() {
        return Map.copyOf(data.legacyAliases);
    }

    @Override
    public boolean validScreen(String id) {
        return id != null && screens.contains(id);
    }

    @Override
    public boolean validInput(String id) {
        return id != null && inputs.contains(id);
    }

    @Override
    public String defaultInput() {
        // The first input in file order is the default. An empty input list makes this throw.
        return inputNames.get(0);
    }

    @Override
    public String canonicalScreen(String id) {
        // Lookup is a single step, so aliases are not followed in chains. Unknown ids come back
        // unchanged.
        return id == null ? null : data.screenAliases.getOrDefault(id, id);
    }

    @Override
    public String canonicalInput(String id) {
        return id == null ? null : data.inputAliases.getOrDefault(id, id);
    }

    public int inputFrames(String id) {
        // Null or unknown ids give 1 frame.
        return id == null ? 1 : inputFrames.getOrDefault(canonicalInput(id), 1);
    }

    @Override
    public boolean legacyFramed(String id) {
        return id != null && framed.contains(id);
    }

    @Override
    public String pairedBare(String id) {
        // No canonicalization here. An id with no pair returns null.
        return id == null ? null : data.pairs.get(id);
    }

    @Override
    public boolean framedChoice(int value) {
        return value >= 0 && value < data.choices.length && data.choices[value].framed;
    }

    @Override
    public int bareChoice(int value) {
        // Out-of-range values map to themselves, so 5 with three choices returns 5.
        return value >= 0 && value < data.choices.length ? data.choices[value].bare : value;
    }

    @Override
    public int defaultHousing() {
        return data.defaultHousing;
    }

    @Override
    public int defaultFrame() {
        return data.frame;
    }

    @Override
    public boolean validMaterial(int value) {
        return ModernFinishCatalog.validChoice(value);
    }

    @Override
    public int material(int value) {
        return ModernFinishCatalog.storedChoice(value);
    }

    @Override
    public boolean validFrame(int value) {
        return NativeDoorSettings.frame(value);
    }

    @Override
    public boolean validFrameSurface(int value) {
        return NativeDoorSettings.surface(value);
    }

    public int sourceChoice(String source) {
        // Null or unknown sources map to choice 0.
        return source == null ? 0 : data.sources.getOrDefault(source, 0);
    }

    @Override
    public int screenArtwork(String id) {
        // The key is the canonical id plus "_static", so "x" looks up "x_static".
        return sourceChoice(canonicalScreen(id) + "_static");
    }

    @Override
    public int inputArtwork(String id) {
        return sourceChoice("console_inputs/" + canonicalInput(id) + "_static");
    }

    public record Input(String id, boolean animated, int frames) {
    }

    public record Option(String key, String bare, String framed, String label) {
        public boolean hasPair() {
            // Any option whose bare and framed ids differ counts as having a pair. A null bare
            // throws.
            return !bare.equals(framed);
        }
    }

    private record Choice(boolean framed, int bare) {
    }

    private record Data(String[] screens, Input[] inputs, String[] framed, Map<String, String> pairs,
                        Option[] options, Choice[] choices, Map<String, String> screenAliases,
                        Map<String, String> inputAliases, Map<String, Integer> sources, int defaultHousing, int frame,
                        Map<String, String> legacyAliases) {
    }
}

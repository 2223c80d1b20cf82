/*
 * Loads a catalog of frame machine designs from a JSON resource once, when the class is
 * initialized, and serves them by id. Gson fills each design's public fields from JSON keys of the
 * same names. load then checks sizes and unique ids and keeps the designs in catalog order in a
 * read-only map that all and get read.
 */
package com.evmevel.blocks;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FrameMachineDesign
{
    public String design, block, model;
    /**
     * Checked at load: width and depth from 1 to 16, height from 2 to 16.
     */
    public int width, height, depth;
    public double[] chip_anchor, chip_size;
    public String[] state_models, state_labels;
    public String motion;
    public double[] motion_pivot;

    /** Display name for a state; designs without labels use the default ones. */
    public String stateLabel(int state) {
        // Without catalog labels, states 0 to 2 map to Off, Idle and Computing, and any other
        // index is outside the default array and throws.
        return state_labels == null ?
                new String[] { "Off", "Idle", "Computing" }[state] : state_labels[state];
    }

    /** Surfaces of the design; empty when the catalog defines none. */
    public Surface[] surfaces = new Surface[0];

    public static final class Surface { public String id, label; public double[][] corners; public double[] normal; }

    /**
     * Built during class initialization, so a missing or invalid catalog makes the first use of
     * the class fail.
     */
    private static final Map<String, FrameMachineDesign> DESIGNS = load();

    private static Map<String, FrameMachineDesign> load()
    {
        try (InputStream stream = FrameMachineDesign.class.getResourceAsStream(
                "/assets/evmevel/data/frame_machines.json"))
        {
            if (stream == null) throw new IllegalStateException("Missing frame machine catalog");
            Map<String, FrameMachineDesign> result = new LinkedHashMap<String, FrameMachineDesign>();
            for (FrameMachineDesign d :
                    new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
                    FrameMachineDesign[].class))
            {
                // Reject out-of-range dimensions and duplicate design ids at startup.
                if (d.width < 1 || d.height < 2 || d.depth < 1 ||
                    d.width > 16 || d.height > 16 || d.depth > 16 ||
                    result.put(d.design, d) != null)
                    throw new IllegalStateException("Invalid frame machine design");
            }
            // LinkedHashMap keeps catalog order, so all lists designs in the order of the file.
            return Collections.unmodifiableMap(result);
        }
        catch (IOException error) { throw new IllegalStateException(error); }
    }

    public static Collection<FrameMachineDesign> all() { return DESIGNS.values(); }

    public static FrameMachineDesign get(String id)
    {
        FrameMachineDesign result = DESIGNS.get(id);
        // Unknown ids throw, with the id as the message, instead of returning null.
        if (result == null) throw new IllegalArgumentException(id);
        return result;
    }

    /** Whether the chip region should be built at all. */
    public boolean hasChip() { return chip_anchor != null; }

}

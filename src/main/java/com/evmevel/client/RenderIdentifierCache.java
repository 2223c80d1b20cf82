/*
 * Supplies model and texture identifiers for landing gear, gear nose tips and console inputs,
 * creating each one once and returning the stored instance on later calls. When reference is set,
 * gear(int, boolean), white() and input() build a new identifier on every call instead. Named gear
 * families and nose tips come from their caches whatever the flag says.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockTelescopicLandingGear;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.util.ResourceLocation;

/** Caches render identifiers; in reference mode they are built fresh on every call. */
final class RenderIdentifierCache {
    /** When set, identifiers are created anew instead of taken from the caches. */
    static boolean reference;
    private static final ResourceLocation WHITE = new ResourceLocation("evmevel",
            "textures/blocks/screen_white.png");
    /**
     * Indexed as [size][0 for fixed, 1 for wheel] and filled once by the static block below.
     */
    private static final ModelResourceLocation[][] GEARS = new ModelResourceLocation[4][2];
    // Access-ordered, dropping the least recently used entry beyond 256.
    private static final Map<String, ResourceLocation[]> INPUTS = new LinkedHashMap<String, ResourceLocation[]>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ResourceLocation[]> entry) {
            // When a 257th id is stored, the least recently read id is evicted; asking for it
            // again rebuilds both of its identifiers.
            return size() > 256;
        }
    };

    // Gear models per family, indexed by size and wheel state.
    private static final Map<String, ModelResourceLocation[][]> NON_WHEELED = new HashMap<>();

    // Nose tip models keyed by family, size and side.
    private static final Map<String, ModelResourceLocation> GEAR_TIPS = new HashMap<>();

    static {
        for (int size = 0; size < 4; size++) {
            for (int wheel = 0; wheel < 2; wheel++) {
                GEARS[size][wheel] = legacyGear(size, wheel != 0);
            }
        }
    }

    private RenderIdentifierCache() {
    }

    static ModelResourceLocation gear(int size, boolean wheel) {
        // Out-of-range sizes are clamped to 0..3, so -1 gives size 0 and 9 gives size 3.
        size = Math.max(0, Math.min(3, size));
        return reference ? legacyGear(size, wheel) : GEARS[size][wheel ? 1 : 0];
    }

    private static ModelResourceLocation legacyGear(int size, boolean wheel) {
        return new ModelResourceLocation("evmevel:landing_gear_"
                + BlockTelescopicLandingGear.SIZES[size]
                + (wheel ? "_wheel" : "_fixed"), "inventory");
    }

    /**
     * Returns the gear model for a family, size and wheel state. The
     * "landing_gear" family uses the shared set from {@link #gear(int, boolean)}.
     */
    static ModelResourceLocation gear(String name, int size, boolean moving) {
        // Other families build their full four-by-two table on first request and reuse it
        // afterwards, whatever the reference flag says.
        if ("landing_gear".equals(name)) return gear(size, moving);
        ModelResourceLocation[][] ids = NON_WHEELED.computeIfAbsent(name, key -> {
            ModelResourceLocation[][] values = new ModelResourceLocation[4][2];
            for (int s = 0; s < 4; s++) {
                for (int p = 0; p < 2; p++) {
                    values[s][p] = new ModelResourceLocation("evmevel:" + key + "_"
                            + BlockTelescopicLandingGear.SIZES[s] + (p == 1 ? "_wheel" : "_fixed"), "inventory");
                }
            }
            return values;
        });
        // Clamps size the same way as the shared gear lookup.
        return ids[Math.max(0, Math.min(3, size))][moving ? 1 : 0];
    }

    static ModelResourceLocation gearTip(String family, int size, boolean front) {
        // The family, size name and side form both the cache key and the model path after
        // "evmevel:".
        String key = family + "_" + BlockTelescopicLandingGear.SIZES[Math.min(3, size)]
                + (front ? "_nose_front" : "_nose_rear");
        return GEAR_TIPS.computeIfAbsent(key, name -> new ModelResourceLocation("evmevel:" + name, "inventory"));
    }

    static ResourceLocation white() {
        return reference ? new ResourceLocation("evmevel",
                "textures/blocks/screen_white.png") : WHITE;
    }

    static ResourceLocation input(String id, boolean off) {
        if (reference) return legacyInput(id, off);
        ResourceLocation[] pair = INPUTS.get(id);
        // On a miss, the on and off textures are built and stored together, so one cache entry
        // serves both states.
        if (pair == null) {
            pair = new ResourceLocation[]{legacyInput(id, false),
                    legacyInput(id, true)};
            INPUTS.put(id, pair);
        }
        // off selects the "_off" texture; otherwise the "_static" one is returned.
        return pair[off ? 1 : 0];
    }

    private static ResourceLocation legacyInput(String id, boolean off) {
        return new ResourceLocation("evmevel",
                "textures/blocks/console_inputs/" + id + (off ? "_off" : "_static") + ".png");
    }
}

/*
 * Reads the screen media policy JSON from the classpath once, at class initialization, using Gson.
 * It holds one flag bitmask per ModernFinishCatalog entry and a set of input media records indexed
 * by id. Any check that fails while loading throws during initialization.
 */
package com.evmevel.neoforge.screen;

import com.google.gson.Gson;
import com.evmevel.neoforge.ModernFinishCatalog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class NativeScreenMediaCatalog {
    private record Data(int[] flags, Input[] inputs) {}

    /**
     * Bit flags 1, 2 and 4. load rejects any other bit.
     */
    public static final int SCREENS = 1;
    public static final int ENGINEERING_CROP = 2;
    public static final int UNPAIRED_INPUT_CROP = 4;

    /**
     * DATA is declared before INPUTS because inputs() reads DATA during initialization.
     */
    private static final Data DATA = load();
    private static final Map<String, Input> INPUTS = inputs();

    public record Input(
            String id,
            String canonical,
            int frames,
            int declaredFrames,
            double aspect,
            double crop,
            String staticTexture,
            String offTexture,
            String animationTexture,
            String sourceStationary,
            String sourceOff) {
        /**
         * Requires frames from 1 to 65535, declaredFrames of at least 1, a finite positive aspect,
         * and crop exactly 0 or 0.03125. An animation texture is required whenever there is more
         * than one frame.
         */
        public Input {
            Objects.requireNonNull(id);
            Objects.requireNonNull(canonical);
            Objects.requireNonNull(staticTexture);
            Objects.requireNonNull(offTexture);
            if (frames < 1 || frames > 65535 || declaredFrames < 1
                    || !Double.isFinite(aspect) || aspect <= 0.0
                    || crop != 0.0 && crop != 0.03125
                    || frames > 1 && animationTexture == null) {
                throw new IllegalArgumentException("Invalid Screen input media");
            }
        }

        public ModernFinishCatalog.Playback playback() {
            return new ModernFinishCatalog.Playback(
                    staticTexture, offTexture, animationTexture, frames, aspect);
        }
    }

    private NativeScreenMediaCatalog() {}

    private static Data load() {
        InputStream stream = NativeScreenMediaCatalog.class.getResourceAsStream(
                "/assets/evmevel/data/screen_media_policy.json");
        if (stream == null) {
            throw new IllegalStateException("Missing Screen media policy");
        }
        try (stream;
                InputStreamReader reader =
                        new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(reader, Data.class);
            // The flags must line up one-to-one with ModernFinishCatalog.ENTRIES, and there can be
            // at most 4096 inputs.
            if (data.flags.length != ModernFinishCatalog.ENTRIES.size()
                    || data.inputs.length > 4096) {
                throw new IllegalStateException("Screen media catalog alignment");
            }
            for (int flag : data.flags) {
                if ((flag & ~7) != 0) {
                    throw new IllegalStateException("Unknown Screen media flags");
                }
            }
            return data;
        } catch (IOException failure) {
            // Read failures are wrapped; the IllegalStateExceptions above also propagate out of
            // class initialization.
            throw new ExceptionInInitializerError(failure);
        }
    }

    private static Map<String, Input> inputs() {
        Map<String, Input> values = new HashMap<>();
        for (Input input : DATA.inputs) {
            // put returns the earlier value, so a second input with the same id is rejected.
            if (values.put(input.id, input) != null) {
                throw new IllegalStateException("Duplicate Screen input media");
            }
        }
        return Map.copyOf(values);
    }

    /**
     * A choice outside the table gets no flags.
     */
    public static int flags(int choice) {
        return choice >= 0 && choice < DATA.flags.length ? DATA.flags[choice] : 0;
    }

    /**
     * An unknown id falls back to the input named by the catalog's default.
     */
    public static Input input(String id) {
        Input found = INPUTS.get(id);
        return found != null ? found : INPUTS.get(NativeScreenCatalog.INSTANCE.defaultInput());
    }
}

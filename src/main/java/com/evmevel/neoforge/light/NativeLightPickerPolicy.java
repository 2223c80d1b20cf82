/*
 * Loads one flag value per finish catalog entry from a bundled JSON resource when the class
 * initialises. It then answers whether a finish choice may be selected for a Light that is on or
 * off. A missing, unreadable or invalid resource fails class initialisation.
 */
package com.evmevel.neoforge.light;

import com.google.gson.Gson;
import com.evmevel.neoforge.ModernFinishCatalog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Light material selection policy loaded from the bundled JSON resource. */
public final class NativeLightPickerPolicy {
    private NativeLightPickerPolicy() {
    }

    private record Data(int[] flags) {
    }

    private static final int[] FLAGS = load();

    private static int[] load() {
        InputStream stream = NativeLightPickerPolicy.class.getResourceAsStream(
                "/assets/evmevel/data/light_material_policy.json");
        if (stream == null) {
            throw new IllegalStateException("Missing native Light material policy");
        }
        try (InputStreamReader reader = new InputStreamReader(
                stream, StandardCharsets.UTF_8)) {
            int[] flags = new Gson().fromJson(reader, Data.class).flags;
            // One flag per catalog entry is required, so table indices line up with catalog
            // choices.
            if (flags.length != ModernFinishCatalog.ENTRIES.size()) {
                throw new IllegalStateException("Light material policy/catalog mismatch");
            }
            for (int value : flags) {
                // Only bits 0 and 1 may be set, and bit 0 requires bit 1: values 0, 2 and 3 pass,
                // 1 fails. Any choice allowed while on is therefore also allowed while off.
                if ((value & ~3) != 0 || ((value & 1) != 0 && (value & 2) == 0)) {
                    throw new IllegalStateException("Invalid Light material policy");
                }
            }
            return flags.clone();
        } catch (IOException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    public static boolean selectable(int choice, boolean off) {
        if (choice < 0 || choice >= FLAGS.length) {
            // Choices past the table fall back to the catalog's own visible and general checks;
            // negative choices are rejected.
            return choice >= 0 && ModernFinishCatalog.validChoice(choice)
                    && ModernFinishCatalog.option(choice).visible()
                    && ModernFinishCatalog.option(choice).general();
        }
        // Off tests bit 1 and on tests bit 0, so a value of 2 is selectable only while off.
        return (FLAGS[choice] & (off ? 2 : 1)) != 0;
    }
}

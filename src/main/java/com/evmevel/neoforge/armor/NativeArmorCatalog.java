/*
 * Loads the armor design table once, at class initialization, from a bundled JSON array, keyed by
 * choice number in file order. design returns an exact match for a choice and slot, matchingSlot
 * finds the piece of the same role for another slot, and defaultDesign picks the first
 * civilian_staff_ design for a slot. A missing resource or any invalid entry stops class
 * initialization.
 */
package com.evmevel.neoforge.armor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

public final class NativeArmorCatalog {
    private static final String PATH = "/assets/evmevel/data/armor_textures.json";

    /**
     * role groups the pieces of one set across slots, and variant tells alternative cuts of the
     * same piece apart, defaulting to "full".
     */
    public record Design(
            int choice,
            String name,
            EquipmentSlot slot,
            String label,
            ResourceLocation worn,
            String icon,
            ResourceLocation model,
            String role,
            String variant) {}

    /**
     * Built once and unmodifiable; iteration follows file order because load uses a LinkedHashMap.
     */
    private static final Map<Integer, Design> DESIGNS = load();

    public static Iterable<Design> designs() {
        return DESIGNS.values();
    }

    public static Design design(int choice, EquipmentSlot slot) {
        Design design = DESIGNS.get(choice);
        // Null when the choice is unknown or belongs to a different slot.
        return design == null || design.slot() != slot ? null : design;
    }

    /**
     * Prefers the target-slot design with the same role and variant; failing that, the last "full"
     * design of that role in the slot, else null. For example, an "open" chest piece asked for
     * HEAD returns the "open" head of its role if one exists, otherwise its "full" head.
     */
    static Design matchingSlot(int choice, EquipmentSlot slot) {
        Design source = DESIGNS.get(choice);
        if (source == null) return null;
        Design full = null;
        for (Design design : DESIGNS.values()) {
            if (design.slot() != slot || !design.role().equals(source.role())) continue;
            if (design.variant().equals(source.variant())) return design;
            if (design.variant().equals("full")) full = design;
        }
        return full;
    }

    public static Design defaultDesign(EquipmentSlot slot) {
        // Throws NoSuchElementException when no civilian_staff_ design exists for the slot.
        return DESIGNS.values().stream().filter(design -> design.slot() == slot
                && design.name().startsWith("civilian_staff_")).findFirst().orElseThrow();
    }

    private static Map<Integer, Design> load() {
        Map<Integer, Design> designs = new LinkedHashMap<>();
        try (InputStream stream = NativeArmorCatalog.class.getResourceAsStream(PATH)) {
            if (stream == null) throw new IllegalStateException("Armor texture catalog missing");
            var reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            for (JsonElement value : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject entry = value.getAsJsonObject();
                String name = entry.get("name").getAsString();
                // Without an explicit role, the slot suffix and an optional _open or _short are
                // stripped, so "guard_leggings_short" gives role "guard".
                String role = entry.has("role") ? entry.get("role").getAsString()
                        : name.replaceFirst("_(helmet|chestpiece|leggings|boots)(_(open|short))?$", "");
                String variant = entry.has("variant") ? entry.get("variant").getAsString() : "full";
                Design design = new Design(entry.get("choice").getAsInt(), name,
                        EquipmentSlot.valueOf(entry.get("slot").getAsString()),
                        entry.get("label").getAsString(),
                        ResourceLocation.parse(entry.get("worn").getAsString()),
                        entry.get("icon").getAsString(),
                        ResourceLocation.parse(entry.get("model").getAsString()),
                        role, variant);
                // Accepts choices from 0x1000_0000 up to but excluding 0x1001_86A0, which is
                // 100000 values; non-armor slots and duplicate choices are rejected, since
                // putIfAbsent returns the earlier entry.
                if (design.choice() < 0x1000_0000 || design.choice() >= 0x1001_86A0
                        || !design.slot().isArmor()
                        || designs.putIfAbsent(design.choice(), design) != null)
                    throw new IllegalStateException("Invalid armor design " + design);
            }
        } catch (IOException failure) {
            // Read failures surface as a class initialization error rather than an empty catalog.
            throw new ExceptionInInitializerError(failure);
        }
        return Collections.unmodifiableMap(designs);
    }

    private NativeArmorCatalog() {}
}

/*
 * Holds one display's texture choice, animation flag, speed, redstone flag and security flag. The
 * constructor rejects an invalid texture or a speed outside 0..2. write stores each value under a
 * fixed NBT key. read rebuilds the settings and substitutes TINT, animated and speed 1 for missing
 * data, so stored data never reaches the constructor's exception.
 */
package com.evmevel.navigation;

import com.google.gson.JsonObject;
import com.evmevel.tiles.HousingCategoryPolicy;
import com.evmevel.tiles.ScreenHousingTextures;

import net.minecraft.nbt.NBTTagCompound;

/**
 * Display settings for one Navigation screen, stored in NBT.
 */
public final class NavigationScreenSettings {

    /**
     * Special texture values accepted before any housing-texture lookup.
     */
    public static final int TINT = -1, WHITE = -5;
    public static final NavigationScreenSettings DEFAULT =
            new NavigationScreenSettings(TINT, true, 1, false, false);

    public final int texture, speed;
    public final boolean animated, redstone, security;
    public NavigationScreenSettings(int texture, boolean animated, int speed,
                                    boolean redstone, boolean security) {
        if (!validTexture(texture) || speed < 0 || speed > 2) {
            throw new IllegalArgumentException("Invalid navigation display settings");
        }
        this.texture = texture;
        this.animated = animated;
        this.speed = speed;
        this.redstone = redstone;
        this.security = security;
    }

    public static boolean validTexture(int texture) {
        // The checks run in this order: special values, table validity, light-only refusal and
        // refusal of entries with a positive "detail". General textures are then accepted before
        // the category rules apply.
        if (texture == TINT || texture == WHITE) return true;
        if (!ScreenHousingTextures.validChoice(texture)) return false;
        if (ScreenHousingTextures.lightOnly(texture)) return false;
        JsonObject entry = ScreenHousingTextures.entry(texture);
        if (entry != null && entry.has("detail")&&entry.get("detail").getAsInt()>0) return false;
        if (ScreenHousingTextures.generalTexture(texture)) return true;
        // Doors and lights are refused; screens only when they name a source.
        String category = ScreenHousingTextures.category(texture);
        return !HousingCategoryPolicy.door(category)
                && !HousingCategoryPolicy.doubleDoor(category)
                && !category.equals("Lights")
                && (!category.equals("Screens")
                || entry != null && entry.has("source"));
    }

    public void write(NBTTagCompound tag) {
        tag.func_74768_a("NavigationTexture", texture);
        tag.func_74757_a("NavigationAnimated", animated);
        tag.func_74768_a("NavigationSpeed", speed);
        tag.func_74757_a("NavigationRedstone", redstone);
        tag.func_74757_a("NavigationSecurity", security);
    }

    public static NavigationScreenSettings read(NBTTagCompound tag) {
        // Type 3 is the NBT int tag, so a key stored with another type falls back to TINT.
        int texture = tag.func_150297_b("NavigationTexture", 3)
                ? tag.func_74762_e("NavigationTexture") : TINT;
        // A missing animated key means true. Speed is clamped, for example 7 becomes 2, and absent
        // booleans read as false.
        return new NavigationScreenSettings(validTexture(texture) ? texture : TINT,
                !tag.func_74764_b("NavigationAnimated")
                        || tag.func_74767_n("NavigationAnimated"),
                Math.max(0, Math.min(2,
                        tag.func_150297_b("NavigationSpeed", 3)
                                ? tag.func_74762_e("NavigationSpeed") : 1)),
                tag.func_74767_n("NavigationRedstone"),
                tag.func_74767_n("NavigationSecurity"));
    }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Keeps pressed state and press counts per key code, as the key events reported to it set them.
public class KeyBinding implements Comparable<KeyBinding> {
    private static final Map<Integer, List<KeyBinding>> BY_CODE = new HashMap<>();
    private final String description;
    private final String category;
    private int keyCode;
    private boolean pressed;
    private int pressTime;

    public KeyBinding(String description, int keyCode, String category) {
        this.description = description;
        this.keyCode = keyCode;
        this.category = category;
        BY_CODE.computeIfAbsent(keyCode, k -> new ArrayList<>()).add(this);
    }

    public static void func_74507_a(int keyCode) {
        if (keyCode == 0) return;
        for (KeyBinding b : BY_CODE.getOrDefault(keyCode, List.of())) b.pressTime++;
    }

    public static void func_74510_a(int keyCode, boolean pressed) {
        if (keyCode == 0) return;
        for (KeyBinding b : BY_CODE.getOrDefault(keyCode, List.of())) b.pressed = pressed;
    }

    public static void func_74506_a() {
        // This clears only the pressed flag and leaves pending press counts in place. The game's
        // version also zeroes each binding's press count.
        for (List<KeyBinding> list : BY_CODE.values()) for (KeyBinding b : list) b.pressed = false;
    }

    public boolean func_151470_d() {
        return pressed;
    }

    public boolean func_151468_f() {
        if (pressTime == 0) return false;
        pressTime--;
        return true;
    }

    public int func_151463_i() {
        return keyCode;
    }

    public void func_151462_b(int keyCode) {
        BY_CODE.getOrDefault(this.keyCode, new ArrayList<>()).remove(this);
        this.keyCode = keyCode;
        BY_CODE.computeIfAbsent(keyCode, k -> new ArrayList<>()).add(this);
    }

    public String func_151464_g() {
        return description;
    }

    public String func_151466_e() {
        return category;
    }

    @Override
    public int compareTo(KeyBinding o) {
        int c = category.compareTo(o.category);
        return c != 0 ? c : description.compareTo(o.description);
    }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.settings;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.util.SoundCategory;

public class GameSettings {
    public KeyBinding field_74351_w = new KeyBinding("key.forward", 17, "key.categories.movement");
    public KeyBinding field_74370_x = new KeyBinding("key.left", 30, "key.categories.movement");
    public KeyBinding field_74368_y = new KeyBinding("key.back", 31, "key.categories.movement");
    public KeyBinding field_74366_z = new KeyBinding("key.right", 32, "key.categories.movement");
    public KeyBinding field_74314_A = new KeyBinding("key.jump", 57, "key.categories.movement");
    public KeyBinding field_74311_E = new KeyBinding("key.sneak", 42, "key.categories.movement");
    public KeyBinding field_151444_V = new KeyBinding("key.sprint", 29, "key.categories.movement");
    public KeyBinding field_151445_Q = new KeyBinding("key.inventory", 18, "key.categories.inventory");
    public KeyBinding field_74313_G = new KeyBinding("key.use", -99, "key.categories.gameplay");
    public KeyBinding field_74312_F = new KeyBinding("key.attack", -100, "key.categories.gameplay");
    public KeyBinding field_151457_aa = new KeyBinding("key.togglePerspective", 63, "key.categories.misc");
    public boolean field_74319_N;
    public boolean field_82881_y = true;
    public boolean field_82882_x;
    public boolean field_74330_P;
    public boolean field_74336_f = true;
    public boolean field_74352_v = true;
    public boolean field_74325_U;
    public boolean field_74347_j = true;
    public int field_74320_O;
    public int field_74335_Z;
    public float field_74334_X = 70.0F;
    public int field_151451_c = 12;
    public int field_74345_l;
    public int field_74350_i = 120;
    public int field_74348_k = 2;
    public int field_151442_I = 4;
    private final Map<SoundCategory, Float> soundLevels = new EnumMap<>(SoundCategory.class);

    public float func_186711_a(SoundCategory category) {
        return soundLevels.getOrDefault(category, 1.0F);
    }

    /**
     * This only stores the level. The game's setter also passes it on to the sound handler, so
     * playing sounds change volume there.
     */
    public void func_186712_a(SoundCategory category, float volume) {
        soundLevels.put(category, volume);
    }
}

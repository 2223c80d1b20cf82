// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.init;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;

public class SoundEvents {
    public static final SoundEvent field_187608_cH = of("block.iron_door.close");
    public static final SoundEvent field_187611_cI = of("block.iron_door.open");
    public static final SoundEvent field_187614_cJ = of("entity.item_frame.add_item");
    public static final SoundEvent field_187617_cK = of("entity.item_frame.remove_item");
    public static final SoundEvent field_187750_dc = of("block.stone_button.click_on");
    public static final SoundEvent field_187774_do = of("block.stone_pressureplate.click_off");
    public static final SoundEvent field_187776_dp = of("block.stone_pressureplate.click_on");
    public static final SoundEvent field_187893_gW = of("block.wood_pressureplate.click_off");
    public static final SoundEvent field_187895_gX = of("block.wood_pressureplate.click_on");
    public static final SoundEvent field_187909_gi = of("block.wood_button.click_on");

    /**
     * Each sound is a new SoundEvent that no registry holds, whereas the game looks these fields
     * up in the sound registry.
     */
    private static SoundEvent of(String name) {
        SoundEvent e = new SoundEvent(new ResourceLocation(name));
        e.setRegistryName(new ResourceLocation(name));
        return e;
    }
}

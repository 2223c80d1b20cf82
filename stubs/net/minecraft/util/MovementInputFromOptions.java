// Stand-in for Minecraft 1.12.2 (no registry serves it): what the client player reads its movement from.
package net.minecraft.util;

import net.minecraft.client.settings.GameSettings;

// The movement keys held (opposite keys cancel); sneaking slows walking to three tenths.
public class MovementInputFromOptions extends MovementInput {
    private final GameSettings gameSettings;

    public MovementInputFromOptions(GameSettings gameSettings) {
        this.gameSettings = gameSettings;
    }

    @Override
    public void func_78898_a() {
        field_192832_b = (gameSettings.field_74351_w.func_151470_d() ? 1 : 0) - (gameSettings.field_74368_y.func_151470_d() ? 1 : 0);
        field_78902_a = (gameSettings.field_74370_x.func_151470_d() ? 1 : 0) - (gameSettings.field_74366_z.func_151470_d() ? 1 : 0);
        field_78901_c = gameSettings.field_74314_A.func_151470_d();
        field_78899_d = gameSettings.field_74311_E.func_151470_d();
        if (field_78899_d) {
            field_78902_a *= 0.3F;
            field_192832_b *= 0.3F;
        }
    }
}

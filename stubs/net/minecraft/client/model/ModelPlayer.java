// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.model;

public class ModelPlayer extends ModelBase {
    private final boolean field_178735_y;

    /**
     * modelSize is ignored here; Minecraft builds the player's model parts at that size.
     */
    public ModelPlayer(float modelSize, boolean smallArms) {
        this.field_178735_y = smallArms;
    }
}

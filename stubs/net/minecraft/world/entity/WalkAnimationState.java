// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed, position;
    public void setSpeed(float s) { speed = s; }
    public float speed() { return speed; }
    /**
     * The partial tick is ignored; Minecraft interpolates between ticks.
     */
    public float speed(float partial) { return speed; }
    public float position() { return position; }
    public float position(float partial) { return position; }
    public void update(float target, float factor) { speed += (target - speed) * factor; position += speed; }
    public boolean isMoving() { return speed > 1.0E-5F; }
}

// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.tutorial;

public class Tutorial {
    private TutorialSteps step = TutorialSteps.NONE;

    public void func_193292_a(TutorialSteps step) {
        // Only the step is kept here; Minecraft also saves it to the options and swaps the running
        // tutorial step.
        this.step = step;
    }
}

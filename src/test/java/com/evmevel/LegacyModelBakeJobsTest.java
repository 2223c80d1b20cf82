/*
 * Runs a drawn client session, only where a DISPLAY variable is set, and checks the transcript for
 * two things: model baking put models into the registry without a bake or stitch failure, and the
 * diagonal screen's selection handler cancels the vanilla block outline on a drawn frame.
 */
package com.evmevel;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/**
 * Legacy client events the mod's models and drawing rest on: the models its bake subscribers put into the model
 * registry at the client's start, and the block outline its selection handler takes over on a drawn frame.
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class LegacyModelBakeJobsTest {
    /** Jobs 2 and 42: the bake subscribers fill the model registry; the diagonal screen draws its own outline. */
    @Test
    void bakeSubscribersPutModelsAndDiagonalScreenTakesItsOutline() throws Exception {
        String out = legacy("place programmable_diagonal_screen 0 64 4", "attack 0 64 4", "draw");
        // (?s) lets . cross line breaks, and [1-9]\d* demands a count of at least 1, so a bake
        // that added no models fails.
        assertTrue(out.matches("(?s).*ModelBakeEvent: the mod's subscribers put [1-9]\\d* models into the model registry.*"), out);
        assertTrue(!out.contains("ModelBakeEvent failed") && !out.contains("TextureStitchEvent.Pre failed"), out);
        assertTrue(after(out, "draw").contains("the block outline is not drawn (DrawBlockHighlightEvent cancelled)"), out);
    }
}

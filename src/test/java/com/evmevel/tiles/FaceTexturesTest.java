/*
 * Checks that FaceTextures.texture(face, fallback) returns the face's choice only while enabled
 * and set, with -1 meaning unset, and that equals compares contents.
 */
package com.evmevel.tiles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FaceTexturesTest {
    @Test
    void overrideAppliesOnlyWhileEnabledAndSet() {
        int[] choices = {4, -1, 6, 7, 8, 9};
        assertEquals(4, new FaceTextures(true, choices).texture(0, 2));
        assertEquals(2, new FaceTextures(true, choices).texture(1, 2));
        assertEquals(2, new FaceTextures(false, choices).texture(0, 2));
        // A clone is a different array, so equality here rests on array contents.
        assertEquals(new FaceTextures(true, choices), new FaceTextures(true, choices.clone()));
    }
}

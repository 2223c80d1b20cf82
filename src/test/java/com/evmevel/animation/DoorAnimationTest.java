/*
 * Samples a DoorAnimation built with 20 ticks to open and 40 to close at given ticks, reversing it
 * midway, and checks the leaf position each time.
 */
package com.evmevel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DoorAnimationTest {
    @Test
    void reversedDoorTurnsBackFromWhereItIs() {
        DoorAnimation door = new DoorAnimation(20, 40);
        assertEquals(0.0, door.sample(false, 0));
        door.sample(true, 0);
        assertEquals(0.5, door.sample(true, 10), 1e-9);
        // Closing starts from the half-open leaf and takes the closing time for the whole travel.
        assertEquals(0.5, door.sample(false, 10), 1e-9);
        // From 0.5 at tick 10, ten ticks of closing take off 10/40, giving 0.25; by tick 40 the
        // fall would pass zero, and the leaf stays at 0.
        assertEquals(0.25, door.sample(false, 20), 1e-9);
        assertEquals(0.0, door.sample(false, 40), 1e-9);
        assertTrue(door.sample(true, 40) == 0.0 && door.sample(true, 60) == 1.0);
    }
}

/*
 * Decides whether an incoming packet is applied, held or dropped. It compares the packet's source
 * and version with the current source, the newest version seen, and whether collision is ready.
 */
package com.evmevel.gear.core;

import java.util.Objects;
import java.util.UUID;

public final class GearMotionScope {
    private GearMotionScope() {
    }

    public static Decision classify(
        UUID packetSource,
        long packetVersion,
        UUID currentSource,
        long currentVersion,
        long latestSeenVersion,
        boolean collisionLoaded,
        boolean waitingForCollision
    ) {
        // Same source, including both null: wait for collision first, then drop only versions
        // older than latestSeenVersion, so equal versions apply.
        if (Objects.equals(packetSource, currentSource)) {
            if (!collisionLoaded || waitingForCollision) {
                return Decision.WAIT;
            }
            if (packetVersion < latestSeenVersion) {
                return Decision.DROP;
            }
            return Decision.APPLY;
        }
        // A different source never applies here. It is dropped if null or not newer, and otherwise
        // waits.
        if (packetSource == null) {
            return Decision.DROP;
        }
        if (waitingForCollision) {
            return Decision.WAIT;
        }
        if (packetVersion <= currentVersion) {
            return Decision.DROP;
        }
        return Decision.WAIT;
    }

    public enum Decision {
        APPLY,
        WAIT,
        DROP
    }
}

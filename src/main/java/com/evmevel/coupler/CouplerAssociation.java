/*
 * Holds an immutable record binding a Coupler head ID to a vehicle and generation in one of two
 * states, and decides which record a completed ownership receipt yields. chosen validates the
 * receipt first. Renewal boundaries may move the head to any scope, while CAPTURED_REFRESH must
 * keep the previous scope, may not drop an existing pairing and may not start unpaired with no
 * prior record. When the resulting state and scope equal the previous record, that same instance
 * is returned instead of a new one.
 */
package com.evmevel.coupler;

import java.util.Objects;
import java.util.UUID;

/** Immutable proof of a Coupler head's pairing state within one vehicle generation. */
public final class CouplerAssociation {
    public static final int UNPAIRED = 1;
    public static final int EXPECTED_PAIR = 2;

    /**
     * Every value except CAPTURED_REFRESH counts as a renewal in chosen.
     */
    public enum Boundary {
        NEW_HEAD_INSTALLATION, CAPTURED_REFRESH, NEW_ASSEMBLY, DURABLE_RELEASE,
        GENUINE_ATTACH
    }

    public final int state;
    public final UUID head;
    public final UUID vehicle;
    public final UUID generation;

    public CouplerAssociation(int state, UUID head, UUID vehicle, UUID generation) {
        // Only 1 and 2 are accepted, so a byte read back from saved data with any other value
        // fails here.
        if (state != UNPAIRED && state != EXPECTED_PAIR)
            throw new IllegalArgumentException("Unknown Coupler association state");
        this.state = state;
        this.head = Objects.requireNonNull(head);
        this.vehicle = Objects.requireNonNull(vehicle);
        this.generation = Objects.requireNonNull(generation);
    }

    /**
     * All three IDs must match. A null argument gives false, because equals is called on the
     * non-null stored field.
     */
    public boolean scope(UUID head, UUID vehicle, UUID generation) {
        return this.head.equals(head) && this.vehicle.equals(vehicle)
                && this.generation.equals(generation);
    }

    public boolean permitsUnpaired(UUID head, UUID vehicle, UUID generation) {
        return state == UNPAIRED && scope(head, vehicle, generation);
    }

    /**
     * Chooses the association for a completed ownership receipt, reusing the
     * previous proof when its state and scope are unchanged.
     */
    public static CouplerAssociation chosen(CouplerAssociation previous, UUID head, UUID vehicle,
            UUID generation, Boundary boundary, boolean localCouplerAtomic, boolean hasMate) {
        Objects.requireNonNull(boundary);
        Objects.requireNonNull(head);
        Objects.requireNonNull(vehicle);
        Objects.requireNonNull(generation);
        if (!localCouplerAtomic) throw new IllegalArgumentException("Complete Coupler ownership receipt required");
        if (boundary == Boundary.GENUINE_ATTACH && !hasMate)
            throw new IllegalArgumentException("Attach receipt requires an actual pair");

        // Renewals may rebind the head to a new vehicle or generation; only a captured refresh is
        // held to the old scope.
        final boolean renewal = boundary == Boundary.NEW_HEAD_INSTALLATION
                || boundary == Boundary.NEW_ASSEMBLY || boundary == Boundary.DURABLE_RELEASE
                || boundary == Boundary.GENUINE_ATTACH;
        if (previous != null && !renewal && !previous.scope(head, vehicle, generation))
            throw new IllegalArgumentException("Coupler association ownership changed without a receipt");
        // For example, a previous EXPECTED_PAIR record refreshed without a mate throws here, and
        // so does a first CAPTURED_REFRESH with no mate; the same refresh with a mate yields a new
        // EXPECTED_PAIR record.
        if (!hasMate && !renewal) {
            if (previous != null && previous.state == EXPECTED_PAIR)
                throw new IllegalArgumentException("Previously paired Coupler lost its mate");
            if (previous == null && boundary == Boundary.CAPTURED_REFRESH)
                throw new IllegalArgumentException("Legacy captured Coupler has no unpaired proof");
        }
        int state = hasMate ? EXPECTED_PAIR : UNPAIRED;
        // An unchanged state and scope reuse the previous instance rather than building an equal
        // copy.
        if (previous != null && previous.state == state && previous.scope(head, vehicle, generation))
            return previous;
        return new CouplerAssociation(state, head, vehicle, generation);
    }
}

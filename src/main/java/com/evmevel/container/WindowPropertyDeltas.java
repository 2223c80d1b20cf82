/*
 * Sends int arrays as 16-bit window properties and sends each value only when it has changed since
 * the last send to the same listener. sendChanges keeps one snapshot per listener, and
 * removeListener must run when a listener leaves, so that a later send to it starts over with the
 * full set. receive rebuilds the ints on the receiving side.
 */
package com.evmevel.container;

import java.util.IdentityHashMap;
import java.util.Map;

public final class WindowPropertyDeltas<L> {
    @FunctionalInterface
    public interface Sender<L> { void send(L listener, int id, int data); }
    /**
     * Keyed by identity, so two equal listener objects still keep separate snapshots.
     */
    private final Map<L, int[]> snapshots = new IdentityHashMap<>();
    private final Sender<L> sender;

    public WindowPropertyDeltas(Sender<L> sender) {
        this.sender = sender;
    }

    // Each int is sent as two properties: low 16 bits at id i * 2, high 16 bits at i * 2 + 1.
    public void sendChanges(L listener, int[] values) {
        int[] previous = snapshots.get(listener);
        // A listener with no snapshot, or whose snapshot has a different length, gets every value
        // sent.
        boolean initial = previous == null || previous.length != values.length;
        if (initial) previous = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            if (initial || previous[i] != value) {
                // For example, 70000 is sent as 4464 at the low id and 1 at the high id; the
                // unsigned shift makes -1 send 65535 for both halves.
                sender.send(listener, i * 2, value & 0xFFFF);
                sender.send(listener, i * 2 + 1, value >>> 16);
                previous[i] = value;
            }
        }
        if (initial) snapshots.put(listener, previous);
    }

    public void removeListener(L listener) {
        snapshots.remove(listener);
    }

    public static void receive(int[] values, int property, int data) {
        // Properties outside the array's range are ignored.
        if (property < 0 || property >= values.length * 2) return;
        int index = property / 2;
        // An even property replaces the low half and an odd one the high half; data is masked to
        // 16 bits, so 65535 in both halves rebuilds -1.
        values[index] = (property & 1) == 0
                ? (values[index] & 0xFFFF0000) | (data & 0xFFFF)
                : (values[index] & 0x0000FFFF) | ((data & 0xFFFF) << 16);
    }
}

/*
 * Keeps the best N offered values in parallel arrays sorted best first, ranking previews ahead of
 * non-previews and then by smaller distance. offer inserts in place and drops the worst entry when
 * full; get reads by rank.
 */
package com.evmevel.drives;

/** Fixed-capacity "closest N sources" selector that does not allocate when offered values. */
public final class MaxwellSoundSelection<T> {
    private final Object[] values;
    private final double[] distances;
    private final boolean[] previews;
    private int size;

    public MaxwellSoundSelection(int maximum) {
        if (maximum < 0) {
            throw new IllegalArgumentException("negative capacity");
        }
        this.values = new Object[maximum];
        this.distances = new double[maximum];
        this.previews = new boolean[maximum];
    }

    /** A preview always outranks a non-preview; ties keep insertion order. */
    public void offer(T value, double distance, boolean preview) {
        if (values.length == 0) {
            return;
        }
        // When full, a value that does not outrank the last entry is dropped; otherwise it
        // overwrites the last slot, hence index starting at values.length - 1. With capacity 2,
        // offering (a,5), (b,3), then preview (c,9) leaves c, b.
        if (size == values.length && !before(distance, preview, size - 1)) {
            return;
        }
        int index = Math.min(size, values.length - 1);
        while (index > 0 && before(distance, preview, index - 1)) {
            values[index] = values[index - 1];
            distances[index] = distances[index - 1];
            previews[index] = previews[index - 1];
            --index;
        }
        values[index] = value;
        distances[index] = distance;
        previews[index] = preview;
        if (size < values.length) {
            ++size;
        }
    }

    private boolean before(double distance, boolean preview, int other) {
        // Equal distance returns false, so a later tie stays behind the earlier entry.
        return preview != previews[other] ? preview : Double.compare(distance, distances[other]) < 0;
    }

    public int size() {
        return size;
    }

    public T get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        return (T) values[index];
    }
}

// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    public static final TicketType<Integer> POST_TELEPORT = create("post_teleport", Integer::compareTo, 5);
    private final String name;
    private final Comparator<? super T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<? super T> comparator, long timeout) { this.name = name; this.comparator = comparator; this.timeout = timeout; }
    public static <T> TicketType<T> create(String name, Comparator<? super T> comparator) { return new TicketType<>(name, comparator, 0L); }
    public static <T> TicketType<T> create(String name, Comparator<? super T> comparator, int timeout) { return new TicketType<>(name, comparator, timeout); }
    public Comparator<? super T> getComparator() { return comparator; }
    public long timeout() { return timeout; }
    public String toString() { return name; }
}

// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** Text in styled pieces; visit hands each piece to the consumer until it returns a value. */
public interface FormattedText {
    /**
     * Holds Boolean.TRUE here, where the real constant is an Optional<Unit> holding Unit.INSTANCE.
     */
    Optional<Object> STOP_ITERATION = Optional.of(Boolean.TRUE);

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);
    <T> Optional<T> visit(ContentConsumer<T> consumer);
    default String getString() { StringBuilder b = new StringBuilder(); visit(s -> { b.append(s); return Optional.empty(); }); return b.toString(); }

    @FunctionalInterface interface ContentConsumer<T> { Optional<T> accept(String content); }
    @FunctionalInterface interface StyledContentConsumer<T> { Optional<T> accept(Style style, String content); }
}

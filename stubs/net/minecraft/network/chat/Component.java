// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();
    ComponentContents getContents();
    List<Component> getSiblings();

    /** The plain text: this component's contents, then its siblings'. */
    default String getString() {
        StringBuilder b = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }
    /** This component's text with its style over the given one, then its siblings', in order. */
    default <T> java.util.Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        java.util.Optional<T> r = consumer.accept(style, getContents().text());
        if (r.isPresent()) return r;
        for (Component c : getSiblings()) { r = c.visit(consumer, style); if (r.isPresent()) return r; }
        return java.util.Optional.empty();
    }
    default <T> java.util.Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        java.util.Optional<T> r = consumer.accept(getContents().text());
        if (r.isPresent()) return r;
        for (Component c : getSiblings()) { r = c.visit(consumer); if (r.isPresent()) return r; }
        return java.util.Optional.empty();
    }
    default String getString(int maxLength) { String s = getString(); return s.length() > maxLength ? s.substring(0, maxLength) : s; }
    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }
    /**
     * Copies each sibling in turn, where the real copy puts the same sibling objects into a new
     * list.
     */
    default MutableComponent copy() { MutableComponent c = MutableComponent.create(getContents()).setStyle(getStyle()); for (Component s : getSiblings()) c.append(s.copy()); return c; }
    /**
     * Gives all the text this component's own style and drops the sibling styles; the real method
     * keeps each piece's style.
     */
    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
    static MutableComponent translatableWithFallback(String key, String fallback) { return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0])); }
    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }
    static MutableComponent nullToEmpty(String text) { return text == null ? empty() : literal(text); }
}

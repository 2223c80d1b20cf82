// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.client.model.data;

import java.util.function.Predicate;

/** A key of ModelData; the predicate says which values it accepts. */
public class ModelProperty<T> implements Predicate<T> {
    private final Predicate<T> predicate;

    public ModelProperty() { this(v -> true); }

    public ModelProperty(Predicate<T> predicate) { this.predicate = predicate; }

    @Override
    public boolean test(T value) { return predicate.test(value); }
}

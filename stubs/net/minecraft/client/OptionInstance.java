// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client;

import java.util.function.Consumer;

/** One client option's value; setting it runs its change hook when the value differs. */
public class OptionInstance<T> {
    private final String caption;
    private T value;
    private final Consumer<T> onValueUpdate;

    public OptionInstance(String caption, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        if (value == null || value.equals(this.value)) return;
        this.value = value;
        onValueUpdate.accept(value);
    }

    @Override
    public String toString() {
        return caption;
    }
}

// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;

public interface PackSource {
    PackSource DEFAULT = create("", true);
    PackSource BUILT_IN = create("built-in", true);
    PackSource FEATURE = create("feature", false);
    PackSource WORLD = create("world", true);
    PackSource SERVER = create("server", true);

    Component decorate(Component name);
    boolean shouldAddAutomatically();

    static PackSource create(String label, boolean addAutomatically) {
        return new PackSource() {
            // Minecraft decorates through translated labels in gray, whereas this stub appends the
            // raw label text.
            public Component decorate(Component name) { return label.isEmpty() ? name : name.copy().append(" (" + label + ")"); }
            public boolean shouldAddAutomatically() { return addAutomatically; }
        };
    }
}

/*
 * Builder collects controls in a LinkedHashMap keyed by id and rejects duplicates. build then
 * freezes them into a page whose list keeps insertion order and whose lookup by id throws on an
 * unknown id.
 */
package com.evmevel.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns one complete dialog page. Controls are looked up by id rather than by list index.
 */
public final class DialogPage {
    private final List<DialogControl> controls;
    private final Map<Integer, DialogControl> byId;
    private DialogPage(Builder builder) {
        // LinkedHashMap keeps insertion order because ids are not sequential.
        byId = Collections.unmodifiableMap(new LinkedHashMap<>(builder.controls));
        // The list is built from the map's values, so it follows insertion order and holds one
        // control per id.
        controls = Collections.unmodifiableList(new ArrayList<>(byId.values()));
    }
    public List<DialogControl> controls() { return controls; }
    public DialogControl control(int id) {
        DialogControl control = byId.get(id);
        // An absent id throws instead of returning null.
        if (control == null) throw new IllegalArgumentException("Missing dialog control " + id);
        return control;
    }

    public static final class Builder {
        private final Map<Integer, DialogControl> controls = new LinkedHashMap<>();
        public Builder add(int id, DialogControl.Kind kind, int x, int y, int width, int height,
                           String label, boolean enabled) {
            return add(new DialogControl(id, kind, x, y, width, height, label, enabled));
        }

        public Builder add(DialogControl control) {
            // putIfAbsent leaves the first control in place before the throw, so the builder keeps
            // its earlier contents after a rejected duplicate.
            if (controls.putIfAbsent(control.id, control) != null) {
                throw new IllegalArgumentException("Duplicate dialog control " + control.id);
            }
            return this;
        }

        public DialogPage build() { return new DialogPage(this); }
    }
}

// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = new Key<>("doTileDrops", true);
    public static final Key<BooleanValue> RULE_DOENTITYDROPS = new Key<>("doEntityDrops", true);
    public static final Key<BooleanValue> RULE_SENDCOMMANDFEEDBACK = new Key<>("sendCommandFeedback", true);
    private final Map<String, BooleanValue> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) values.computeIfAbsent(key.id, k -> new BooleanValue(key.def)); }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final boolean def;
        Key(String id, boolean def) { this.id = id; this.def = def; }
        public String getId() { return id; }
        @Override public String toString() { return id; }
    }
    public abstract static class Value<T extends Value<T>> {}
    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
        BooleanValue(boolean v) { value = v; }
        public boolean get() { return value; }
        /**
         * The server argument is ignored; Minecraft also runs the rule's change callback with it.
         */
        public void set(boolean v, net.minecraft.server.MinecraftServer server) { value = v; }
    }
}

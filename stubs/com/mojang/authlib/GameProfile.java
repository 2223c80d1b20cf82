// Stand-in for Mojang's authlib (no registry serves it; one class for both Minecraft versions): only what the mod calls.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) { this.id = id; this.name = name; }
    public UUID getId() { return id; }
    public String getName() { return name; }
    /**
     * Here a name of only spaces counts as complete; authlib uses isNotBlank.
     */
    public boolean isComplete() { return id != null && name != null && !name.isEmpty(); }
    public boolean equals(Object o) { return o instanceof GameProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name); }
    public int hashCode() { return Objects.hash(id, name); }
    public String toString() { return "GameProfile[id=" + id + ", name=" + name + "]"; }
}

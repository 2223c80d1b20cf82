// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects pack sources for one pack type (a source hands its packs to the consumer it is given). */
public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final List<Consumer<Consumer<Pack>>> sources = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) { this.packType = packType; }

    public void addRepositorySource(Consumer<Consumer<Pack>> source) { sources.add(source); }

    public PackType getPackType() { return packType; }

    /** Every pack the sources added so far give. */
    public List<Pack> getPacks() {
        List<Pack> packs = new ArrayList<>();
        for (Consumer<Consumer<Pack>> source : sources) source.accept(packs::add);
        return packs;
    }
}

// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.fml.event;

/** Marks the events that the mod buses carry. */
public interface IModBusEvent {
}

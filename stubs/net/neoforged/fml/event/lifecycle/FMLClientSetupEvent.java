// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}

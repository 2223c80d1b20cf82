// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.model;

/**
 * Declares no methods here; Forge's declares apply, which maps a model part to an optional
 * transformation.
 */
public interface IModelState {}

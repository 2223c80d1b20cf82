/*
 * Crafting input extension holding the one-based copy source slot.
 */
package com.evmevel.neoforge.redstone;

public interface TransmitterCraftingContext {
	int evmevel$copySource();

	void evmevel$copySource(int source);
}

/*
 * Lever built on BlockIndustrialLever under "compact_power_lever", with no creative tab.
 */
package com.evmevel.blocks;

public class BlockCompactLever extends BlockIndustrialLever {
	public BlockCompactLever() {
		super("compact_power_lever");
		func_149647_a(null);
	}
}

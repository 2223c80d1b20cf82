/*
 * Empty marker interface: a type opts in by implementing it, which code can test with instanceof.
 */
package com.evmevel.neoforge;

public interface NativeOwnsBlockInteraction {}

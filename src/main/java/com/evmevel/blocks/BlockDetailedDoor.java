/*
 * Abstract door base that adds nothing to BlockVandorDoor beyond its constructor.
 */
package com.evmevel.blocks;

/** A detailed door block that a configurable door can name as its paired leaf. */
public abstract class BlockDetailedDoor extends BlockVandorDoor {
    protected BlockDetailedDoor(String name) {
        super(name);
    }
}

/*
 * Connected propulsion light whose part property is a single shared "part" property created with
 * 3, matching the 3 passed to the parent constructor.
 */
package com.evmevel.blocks;

public final class BlockConnectedHexagonalPropulsionLight extends BlockConnectedPropulsionLight {
    private static final PropertyConnectedPart HEX_PART = PropertyConnectedPart.create("part", 3);

    public BlockConnectedHexagonalPropulsionLight(String design, float light) {
        super(design, false, light, 3);
    }

    @Override
    public PropertyConnectedPart partProperty() {
        return HEX_PART;
    }
}

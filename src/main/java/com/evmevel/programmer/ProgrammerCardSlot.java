package com.evmevel.programmer;

/**
 * Programmer slot categories with their sample part names and bit masks.
 */
public enum ProgrammerCardSlot {
    MASTER("sample_master", 1),
    INPUT("sample_input", 2),
    OUTPUT("sample_output", 4);

    public final String partName;
    /**
     * Masks are distinct single bits, so slot categories can be combined and tested as a bit set.
     */
    public final int mask;

    ProgrammerCardSlot(String partName, int mask) {
        this.partName = partName;
        this.mask = mask;
    }
}

/*
 * Packs x, y and z into the low three bytes of an int. Root positions allow 0 to 63 per axis, and
 * cell positions allow 0 to 127 per axis. Cell addresses are offset by Integer.MIN_VALUE + 1,
 * which makes them negative and keeps them apart from root addresses.
 */
package com.evmevel.coupler;

import net.minecraft.util.math.BlockPos;

/** Packs local block positions into Coupler GUI addresses within saved-layout bounds. */
public final class CouplerGuiAddress {
    private CouplerGuiAddress() {}

    public static boolean captured(int address) {
        // Every cellZ result falls in this range: (0,0,0) gives MIN_VALUE + 1, and (127,127,127)
        // gives -0x7f808080.
        return address > Integer.MIN_VALUE && address <= -0x7f800000;
    }

    public static boolean validRoot(int address) {
        // Each byte may use only its low six bits, so each coordinate is 0 to 63 and the top byte
        // is zero.
        return (address & ~0x003f3f3f) == 0;
    }

    public static boolean validCell(int address) { return (address & ~0x007f7f7f) == 0; }

    public static int root(BlockPos pos) { return pack(pos, 63); }

    public static int cellZ(BlockPos pos) { return Integer.MIN_VALUE + 1 + pack(pos, 127); }

    private static int pack(BlockPos pos, int maximum) {
        if (pos.func_177958_n() < 0 || pos.func_177956_o() < 0 || pos.func_177952_p() < 0
                || pos.func_177958_n() > maximum || pos.func_177956_o() > maximum
                || pos.func_177952_p() > maximum)
            throw new IllegalArgumentException("Coupler GUI address exceeds saved layout bounds");
        // Example: (1, 2, 3) packs to 0x030201.
        return pos.func_177958_n() | pos.func_177956_o() << 8 | pos.func_177952_p() << 16;
    }

    public static BlockPos unpack(int address) {
        // Masks each byte back out; for a root address this returns the packed position.
        return new BlockPos(address & 255, address >>> 8 & 255, address >>> 16 & 255);
    }
}

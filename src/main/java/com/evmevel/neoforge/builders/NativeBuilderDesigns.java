/*
 * Lists every builder design with its id, width, height and depth: the three fixed designs first,
 * then one for each NativeDriveDesign.SUPPORTED entry, in that order, frozen into an immutable
 * list. A design with a drive takes its block id from that drive; any other design uses its id
 * plus _core.
 */
package com.evmevel.neoforge.builders;

import java.util.ArrayList;
import java.util.List;

public final class NativeBuilderDesigns {
    public record Design(String id, int width, int height, int depth) {
        public NativeDriveDesign drive() { return NativeDriveDesign.of(id); }
        public String block() { NativeDriveDesign drive = drive(); return drive == null ? id + "_core" : drive.block; }
    }
    public static final List<Design> ALL; static {
        ArrayList<Design> designs = new ArrayList<>(List.of(new Design("synthesis_tower", 3, 5, 3),
                new Design("assembly_press", 4, 3, 3), new Design("enclosed_gantry", 5, 4, 3)));
        for (NativeDriveDesign drive : NativeDriveDesign.SUPPORTED)
            designs.add(new Design(drive.id, drive.width, drive.height, drive.depth));
        ALL = List.copyOf(designs);
    }
    /**
     * index is a position in ALL; an out-of-range index throws IndexOutOfBoundsException.
     */
    public static Design at(int index) { return ALL.get(index); }
    public static Design find(String id) {
        // Matches either the design id or its block id.
        return ALL.stream().filter(design -> design.id().equals(id) || design.block().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown builder"));
    }
    private NativeBuilderDesigns() {}
}

/*
 * Builds and reads a size-capped preview of a vehicle: the shape record plus a gzip-compressed
 * encoding of a thinned copy of its cells with tile data stripped. of halves the sampled cell
 * count until the compressed bytes fit MAX_BYTES, and read undoes the encoding under limits on
 * compressed bytes, decoded bytes, NBT size and cell count, rejecting any tile data.
 */
package com.evmevel.vehicle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;

/** A small, best-effort display copy of a vehicle, stored as compressed NBT. */
public final class VehiclePreview {
    /**
     * Limit on the compressed preview, applied by both of and read.
     */
    public static final int MAX_BYTES = 12000;
    /**
     * Limit on bytes read will decompress.
     */
    public static final int MAX_RAW = 1024 * 1024;

    private VehiclePreview() {}

    /**
     * The shape is written in every case; the VehiclePreview bytes are added only if some sample
     * fits.
     */
    public static NBTTagCompound of(VehicleStructure structure) {
        NBTTagCompound result = new NBTTagCompound();
        VehicleShape.of(structure).write(result);
        // The first stride is ceil(cells / 4096), keeping at most 4096 samples to match read's
        // cell budget, and it doubles until a sample fits or the stride exceeds the cell count.
        // For 10000 cells, stride 3 gives 3334 cells, then 6 gives 1667. An empty structure never
        // enters the loop.
        for (int stride = Math.max(1, (structure.cells.size() + 4095) / 4096);
             stride <= structure.cells.size(); stride *= 2) {
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            for (int i = 0; i < structure.cells.size(); i += stride) {
                VehicleStructure.Cell c = structure.cells.get(i);
                // Tile data is dropped here; read rejects any cell that carries it.
                cells.add(new VehicleStructure.Cell(c.pos, c.state, null));
            }
            try {
                byte[] raw = VehicleStructure.display(cells).encode();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
                    zip.write(raw);
                }
                // The first, densest sample that compresses to MAX_BYTES or less is kept.
                if (bytes.size() <= MAX_BYTES) {
                    result.func_74773_a("VehiclePreview", bytes.toByteArray());
                    return result;
                }
            } catch (IOException invalid) {
                throw new IllegalStateException("Cannot encode vehicle preview", invalid);
            }
        }
        // No sample fitted, so the tag holds only the shape.
        return result;
    }

    /**
     * Throws IOException for a zero-length or oversized byte array, decoded output beyond MAX_RAW,
     * NBT beyond the 4 MiB tracker budget, more than 4096 cells, or any cell with tile data.
     */
    public static VehicleStructure read(NBTTagCompound tag) throws IOException {
        byte[] bytes = tag.func_74770_j("VehiclePreview");
        if (bytes.length == 0 || bytes.length > MAX_BYTES) throw new IOException("Invalid preview size");
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (InputStream zip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = zip.read(buffer)) != -1) {
                // Checked before writing, so no more than MAX_RAW decoded bytes are ever buffered.
                if (raw.size() + count > MAX_RAW) throw new IOException("Preview exceeds decoded budget");
                raw.write(buffer, 0, count);
            }
        }
        VehicleStructure result = VehicleStructure.readDisplay(CompressedStreamTools.func_152456_a(
                new DataInputStream(new ByteArrayInputStream(raw.toByteArray())), new NBTSizeTracker(4L * 1024 * 1024)));
        if (result.cells.size() > 4096) throw new IOException("Preview exceeds cell budget");
        for (VehicleStructure.Cell cell : result.cells)
            if (cell.hasTileData()) throw new IOException("Tile data in inert preview");
        return result;
    }
}

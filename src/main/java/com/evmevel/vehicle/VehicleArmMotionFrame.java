/*
 * Holds a frame of carried-arm phases and moves it to and from a ByteBuf. The header has magic (4
 * bytes), version (1), layout (8) and count (2), 15 bytes in all. Each entry has packed root (8),
 * revision (8), progress (8) and flags (1), 25 bytes. For example, two arms encode to 15 + 2×25 =
 * 65 bytes. read expects the magic already consumed, checks every record in place, and only then
 * consumes them.
 */
package com.evmevel.vehicle;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.math.BlockPos;

/** Bounded wire frame of carried Gear Extender arm phases. */
public final class VehicleArmMotionFrame {
    public static final int MAGIC = 0x41524D31; public static final int VERSION = 1; public static final int MAX_ARMS = 64;
    public static final int HEADER_BYTES = 15, ENTRY_BYTES = 25;
    public static final VehicleArmMotionFrame NONE = new VehicleArmMotionFrame();

    public static final class Arm {
        public final BlockPos root; public final long revision; public final double progress;
        public final boolean target, passive;
        public Arm(BlockPos root, long revision, double progress, boolean target) { this(root, revision, progress, target, false); }
        public Arm(BlockPos root, long revision, double progress, boolean target, boolean passive) {
            // Root must pack to coordinates in 0..63 on each axis, revision must be non-negative,
            // and progress must be finite within [0, 1].
            if (root == null || !root(root.func_177986_g()) || revision < 0L || !Double.isFinite(progress) || progress < 0D || progress > 1D) throw new IllegalArgumentException("Invalid carried arm phase");
            this.root = root.func_185334_h(); this.revision = revision; this.progress = progress; this.target = target; this.passive = passive;
        }
    }
    public final long layout; public final List<Arm> arms;
    /**
     * NONE is the only frame with layout 0 or no arms, because the public constructor rejects
     * both.
     */
    private VehicleArmMotionFrame() { layout = 0L; arms = Collections.emptyList(); }
    public VehicleArmMotionFrame(long layout, List<Arm> arms) {
        if (layout == 0L || arms == null || arms.isEmpty() || arms.size() > MAX_ARMS) throw new IllegalArgumentException("Invalid carried arm layout/count");
        // Pairwise duplicate check; with at most 64 arms the quadratic loop stays small.
        for (int i = 0; i < arms.size(); i++) { if (arms.get(i) == null) throw new IllegalArgumentException("Missing carried arm phase"); for (int j = 0; j < i; j++) if (arms.get(i).root.equals(arms.get(j).root)) throw new IllegalArgumentException("Duplicate carried arm root"); }
        this.layout = layout; this.arms = Collections.unmodifiableList(new ArrayList<Arm>(arms));
    }
    /**
     * NONE encodes to nothing, matching write's early return.
     */
    public int encodedBytes() { return arms.isEmpty() ? 0 : HEADER_BYTES + ENTRY_BYTES * arms.size(); }
    void write(ByteBuf out) {
        if (arms.isEmpty()) return;
        out.writeInt(MAGIC); out.writeByte(VERSION); out.writeLong(layout); out.writeShort(arms.size());
        // Flags byte: bit 0 is target and bit 1 is passive, so valid values are 0..3.
        for (Arm arm : arms) { out.writeLong(arm.root.func_177986_g()); out.writeLong(arm.revision); out.writeDouble(arm.progress); out.writeByte((arm.target ? 1 : 0) | (arm.passive ? 2 : 0)); }
    }
    static VehicleArmMotionFrame read(ByteBuf in) {
        // The 11 bytes are the header minus the magic: version, layout and count.
        if (in.readableBytes() < HEADER_BYTES - 4 || in.readUnsignedByte() != VERSION) throw new IllegalArgumentException("Unsupported arm phase tail");
        long layout = in.readLong(); int count = in.readUnsignedShort();
        // count is at most 64, so count × 25 is at most 1600 and cannot overflow.
        if (layout == 0L || count < 1 || count > MAX_ARMS || in.readableBytes() < count * ENTRY_BYTES) throw new IllegalArgumentException("Invalid arm phase tail length");
        // Validation uses absolute getters, so the reader index does not move if any record is
        // rejected.
        int start = in.readerIndex();
        for (int i = 0; i < count; i++) {
            int at = start + i * ENTRY_BYTES; long root = in.getLong(at); double progress = in.getDouble(at + 16);
            if (!root(root) || in.getLong(at + 8) < 0L || !Double.isFinite(progress) || progress < 0D || progress > 1D || in.getUnsignedByte(at + 24) > 3) throw new IllegalArgumentException("Invalid arm phase record");
            for (int j = 0; j < i; j++) if (root == in.getLong(start + j * ENTRY_BYTES)) throw new IllegalArgumentException("Duplicate arm phase root");
        }
        List<Arm> result = new ArrayList<Arm>(count);
        // After full validation the records are read sequentially, which advances the reader
        // index.
        for (int i = 0; i < count; i++) { BlockPos root = BlockPos.func_177969_a(in.readLong()); long revision = in.readLong(); double progress = in.readDouble(); int flags = in.readUnsignedByte(); result.add(new Arm(root, revision, progress, (flags & 1) != 0, (flags & 2) != 0)); }
        return new VehicleArmMotionFrame(layout, result);
    }
    /**
     * Unpacks the 26/12/26-bit x/y/z layout: x comes from the top bits, and z is sign-extended by
     * shifting left and back. For example, z = -1 stores 26 one-bits, decodes to -1 and is
     * rejected.
     */
    private static boolean root(long packed) { long x = packed >> 38, y = (packed >> 26) & 0xFFF, z = packed << 38 >> 38; return x >= 0 && x < 64 && y < 64 && z >= 0 && z < 64; }
}

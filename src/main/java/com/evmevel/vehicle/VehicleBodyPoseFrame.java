/*
 * Holds a checked snapshot of per-body rigid transforms, each keyed by a small packed carrier
 * position and tagged with an epoch and a layout value. It moves that snapshot through two
 * encodings: a fixed-width binary form over a Netty ByteBuf and a saved NBT compound. Both readers
 * check the header with header(), then check every entry with carrier(), a duplicate scan,
 * rotation() and translation() before building any Body. The private Body constructor checks
 * nothing, so it only ever receives arrays that have already passed those checks. An epoch of zero
 * marks the absent frame NONE, and a present frame with layout zero and no bodies is a reset.
 */
package com.evmevel.vehicle;

import com.evmevel.physics.RigidTransform;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.BlockPos;

/**
 * Immutable transforms for a general vehicle's bodies.
 */
public final class VehicleBodyPoseFrame {
    /**
     * write() emits this first, but read() does not consume it and starts at the version byte.
     */
    public static final int MAGIC = 1195527985;
    public static final int VERSION = 1;
    /**
     * Fits in the 16-bit count field; header() and the constructor reject any larger count.
     */
    public static final int MAX_BODIES = 127;
    /**
     * 23 bytes = 4 magic + 1 version + 8 epoch + 8 layout + 2 count.
     */
    public static final int HEADER_BYTES = 23;
    /**
     * 104 bytes per body = 8 for the packed carrier plus 12 doubles of 8 bytes each.
     */
    public static final int ENTRY_BYTES = 104;
    public static final String NBT_KEY = "CouplerBodyPose";

    /**
     * readNBT() compares whole key sets against these, so one extra or missing key rejects the
     * tag.
     */
    private static final Set<String> FRAME_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "Version", "Epoch", "Layout", "Bodies")));
    private static final Set<String> BODY_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "Carrier", "Matrix")));
    /**
     * Epoch zero makes this the one frame for which present() is false; its layout 0 and empty
     * list still keep the empty-iff-layout-zero rule.
     */
    public static final VehicleBodyPoseFrame NONE = new VehicleBodyPoseFrame();

    public static final class Body {
        public final BlockPos carrier;
        // Validated orthonormal dense matrix: nine row-major rotation values plus translation.
        private final double[] values;

        /**
         * The carrier is checked through its packed long before anything is stored; the first nine
         * entries of transform.r and the translation go into a fresh array, and validate() throws
         * unless the rotation is orthonormal with determinant 1 and each translation is in range.
         */
        public Body(BlockPos carrier, RigidTransform transform) {
            if (carrier == null || transform == null || !carrier(carrier.func_177986_g())) {
                throw new IllegalArgumentException("Invalid general body carrier");
            }
            this.carrier = carrier.func_185334_h();
            this.values = new double[12];
            System.arraycopy(transform.r, 0, values, 0, 9);
            values[9] = transform.x;
            values[10] = transform.y;
            values[11] = transform.z;
            validate(values);
        }

        /**
         * Keeps the given array as is, without copying or checking, so callers must pass values
         * that already went through rotation() and translation(); read() and readNBT() do so.
         */
        private Body(long carrier, double[] values) {
            this.carrier = BlockPos.func_177969_a(carrier);
            this.values = values;
        }

        public double rotation(int row, int column) {
            if (row < 0 || row > 2 || column < 0 || column > 2) throw new IndexOutOfBoundsException();
            // Row-major indexing, e.g. row 1, column 2 reads values[5].
            return values[row * 3 + column];
        }

        public double translation(int axis) {
            if (axis < 0 || axis > 2) throw new IndexOutOfBoundsException();
            // Axes 0, 1 and 2 map to values[9], values[10] and values[11].
            return values[9 + axis];
        }

        public RigidTransform transform() {
            // Hands out a copy of the rotation part, so the stored array cannot be changed through
            // the result.
            return new RigidTransform(Arrays.copyOf(values, 9), values[9], values[10], values[11]);
        }
    }

    public final long epoch;
    public final long layout;
    public final List<Body> bodies;

    private VehicleBodyPoseFrame() {
        this.layout = 0L;
        this.epoch = 0L;
        this.bodies = Collections.emptyList();
    }

    public VehicleBodyPoseFrame(long epoch, long layout, List<Body> bodies) {
        // Epoch must be positive, and the list is empty exactly when layout is zero: layout 7 with
        // no bodies throws, and so does layout 0 with one body.
        if (epoch <= 0L || bodies == null || bodies.size() > MAX_BODIES || bodies.isEmpty() != (layout == 0L)) {
            throw new IllegalArgumentException("Invalid general body generation/layout/count");
        }
        // A pairwise scan, at most 127*126/2 comparisons, using BlockPos equality.
        for (int i = 0; i < bodies.size(); i++) {
            if (bodies.get(i) == null) throw new IllegalArgumentException("Missing general body");
            for (int j = 0; j < i; j++) {
                if (bodies.get(i).carrier.equals(bodies.get(j).carrier)) {
                    throw new IllegalArgumentException("Duplicate general body carrier");
                }
            }
        }
        this.epoch = epoch;
        this.layout = layout;
        // Copying into an unmodifiable list keeps later changes to the caller's list out of the
        // frame; the Body objects themselves are shared.
        this.bodies = Collections.unmodifiableList(new ArrayList<>(bodies));
    }

    public static VehicleBodyPoseFrame reset(long epoch) {
        // Builds a present frame with layout 0 and no bodies, for which reset() is true.
        return new VehicleBodyPoseFrame(epoch, 0L, Collections.<Body>emptyList());
    }

    public boolean present() {
        return epoch != 0L;
    }

    public boolean reset() {
        return present() && layout == 0L;
    }

    public int encodedBytes() {
        // For example, three bodies need 23 + 3*104 = 335 bytes, and an absent frame needs none.
        return present() ? HEADER_BYTES + ENTRY_BYTES * bodies.size() : 0;
    }

    /**
     * The field order must match read(): magic, version byte, epoch, layout, 16-bit count, then
     * for each body the packed carrier and its 12 doubles.
     */
    void write(ByteBuf out) {
        if (!present()) return;
        out.writeInt(MAGIC);
        out.writeByte(VERSION);
        out.writeLong(epoch);
        out.writeLong(layout);
        out.writeShort(bodies.size());
        for (Body body : bodies) {
            out.writeLong(body.carrier.func_177986_g());
            for (double value : body.values) out.writeDouble(value);
        }
    }

    static VehicleBodyPoseFrame read(ByteBuf in) {
        // HEADER_BYTES - 4 = 19 covers version, epoch, layout and count, since the magic is not
        // read here.
        if (in.readableBytes() < HEADER_BYTES - 4 || in.readUnsignedByte() != VERSION) {
            throw new IllegalArgumentException("Unsupported general body tail");
        }
        long epoch = in.readLong();
        long layout = in.readLong();
        int count = in.readUnsignedShort();
        // Runs before the length check, so count is at most 127 and count * ENTRY_BYTES stays
        // small.
        header(epoch, layout, count);
        if (in.readableBytes() < count * ENTRY_BYTES) {
            throw new IllegalArgumentException("Invalid general body tail length");
        }
        // The first pass uses absolute gets that leave the reader index at the first entry, so a
        // bad entry throws before any entry is consumed or any Body is built.
        int start = in.readerIndex();
        for (int index = 0; index < count; index++) {
            int offset = start + index * ENTRY_BYTES;
            long key = in.getLong(offset);
            if (!carrier(key)) throw new IllegalArgumentException("Invalid general body carrier");
            for (int previous = 0; previous < index; previous++) {
                if (key == in.getLong(start + previous * ENTRY_BYTES)) {
                    throw new IllegalArgumentException("Duplicate general body carrier");
                }
            }
            // Within an entry, the carrier sits at +0, the rotation at +8 through +72 in steps of
            // 8, and the translation at +80, +88 and +96; entry 2 starts at start + 208.
            rotation(in.getDouble(offset + 8), in.getDouble(offset + 16), in.getDouble(offset + 24),
                    in.getDouble(offset + 32), in.getDouble(offset + 40), in.getDouble(offset + 48),
                    in.getDouble(offset + 56), in.getDouble(offset + 64), in.getDouble(offset + 72));
            translation(in.getDouble(offset + 80));
            translation(in.getDouble(offset + 88));
            translation(in.getDouble(offset + 96));
        }
        List<Body> bodies = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // The second pass reads the same bytes relatively and advances the reader index by
            // exactly count * 104.
            long key = in.readLong();
            double[] values = new double[12];
            for (int value = 0; value < values.length; value++) values[value] = in.readDouble();
            bodies.add(new Body(key, values));
        }
        return new VehicleBodyPoseFrame(epoch, layout, bodies);
    }

    public NBTTagCompound writeNBT() {
        // An absent frame has no NBT form, so callers must check present() before saving.
        if (!present()) throw new IllegalStateException("An absent general body pose has no saved envelope");
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("Version", VERSION);
        tag.func_74772_a("Epoch", epoch);
        tag.func_74772_a("Layout", layout);
        NBTTagList rows = new NBTTagList();
        for (Body body : bodies) {
            NBTTagCompound row = new NBTTagCompound();
            row.func_74772_a("Carrier", body.carrier.func_177986_g());
            NBTTagList matrix = new NBTTagList();
            for (double value : body.values) matrix.func_74742_a(new NBTTagDouble(value));
            row.func_74782_a("Matrix", matrix);
            rows.func_74742_a(row);
        }
        tag.func_74782_a("Bodies", rows);
        return tag;
    }

    public static VehicleBodyPoseFrame readNBT(NBTTagCompound tag) {
        // The key set must equal FRAME_KEYS exactly, and the type ids 3, 4 and 9 are the NBT int,
        // long and list tags.
        if (tag == null || !tag.func_150296_c().equals(FRAME_KEYS) || !tag.func_150297_b("Version", 3)
                || tag.func_74762_e("Version") != VERSION || !tag.func_150297_b("Epoch", 4)
                || !tag.func_150297_b("Layout", 4) || !tag.func_150297_b("Bodies", 9)) {
            throw new IllegalArgumentException("Invalid saved general body envelope");
        }
        NBTTagList rows = (NBTTagList) tag.func_74781_a("Bodies");
        int count = rows.func_74745_c();
        long epoch = tag.func_74763_f("Epoch");
        long layout = tag.func_74763_f("Layout");
        header(epoch, layout, count);
        // Rows must be compound tags (id 10); an empty list may report element type 0, so zero
        // rows pass either way.
        if (rows.func_150303_d() != 10 && !(count == 0 && rows.func_150303_d() == 0)) {
            throw new IllegalArgumentException("Invalid saved general body rows");
        }
        for (int index = 0; index < count; index++) {
            NBTTagCompound row = rows.func_150305_b(index);
            if (!row.func_150296_c().equals(BODY_KEYS) || !row.func_150297_b("Carrier", 4)
                    || !row.func_150297_b("Matrix", 9)) {
                throw new IllegalArgumentException("Invalid saved general body row");
            }
            long key = row.func_74763_f("Carrier");
            if (!carrier(key)) throw new IllegalArgumentException("Invalid saved general body carrier");
            // Compares against the saved Carrier longs of earlier rows, which were already
            // checked.
            for (int previous = 0; previous < index; previous++) {
                if (key == rows.func_150305_b(previous).func_74763_f("Carrier")) {
                    throw new IllegalArgumentException("Duplicate saved general body carrier");
                }
            }
            NBTTagList matrix = (NBTTagList) row.func_74781_a("Matrix");
            // Needs exactly 12 double tags (id 6), in the order writeNBT() stores them.
            if (matrix.func_74745_c() != 12 || matrix.func_150303_d() != 6) {
                throw new IllegalArgumentException("Invalid saved general body matrix");
            }
            rotation(matrix.func_150309_d(0), matrix.func_150309_d(1), matrix.func_150309_d(2),
                    matrix.func_150309_d(3), matrix.func_150309_d(4), matrix.func_150309_d(5),
                    matrix.func_150309_d(6), matrix.func_150309_d(7), matrix.func_150309_d(8));
            translation(matrix.func_150309_d(9));
            translation(matrix.func_150309_d(10));
            translation(matrix.func_150309_d(11));
        }
        List<Body> bodies = new ArrayList<>(count);
        // Runs only after every row has passed, so a bad row leaves no partial list.
        for (int index = 0; index < count; index++) {
            NBTTagCompound row = rows.func_150305_b(index);
            NBTTagList matrix = (NBTTagList) row.func_74781_a("Matrix");
            double[] values = new double[12];
            for (int value = 0; value < values.length; value++) values[value] = matrix.func_150309_d(value);
            bodies.add(new Body(row.func_74763_f("Carrier"), values));
        }
        return new VehicleBodyPoseFrame(epoch, layout, bodies);
    }

    private static void header(long epoch, long layout, int count) {
        // For example, epoch 3, layout 0, count 0 passes as a reset, while epoch 3, layout 0,
        // count 2 throws.
        if (epoch <= 0L || count < 0 || count > MAX_BODIES || count == 0 != (layout == 0L)) {
            throw new IllegalArgumentException("Invalid general body generation/layout/count");
        }
    }

    private static boolean carrier(long packed) {
        // The arithmetic shift keeps the sign of the top 26 bits, so a negative x fails x >= 0.
        long x = packed >> 38;
        // Masks 12 unsigned bits, giving 0 to 4095, of which only 0 to 63 pass.
        long y = (packed >> 26) & 0xFFFL;
        // Shifting left then right sign-extends the low 26 bits into z.
        long z = (packed << 38) >> 38;
        // Each coordinate must lie in 0 to 63; e.g. (1L<<38)|(2L<<26)|3 gives x 1, y 2, z 3 and
        // passes, while y 64 fails.
        return x >= 0L && x < 64L && y < 64L && z >= 0L && z < 64L;
    }

    private static void validate(double[] values) {
        rotation(values[0], values[1], values[2], values[3], values[4], values[5], values[6],
                values[7], values[8]);
        translation(values[9]);
        translation(values[10]);
        translation(values[11]);
    }

    private static void translation(double value) {
        // NaN and infinities fail isFinite; 65536.0 passes and 65536.5 fails.
        if (!Double.isFinite(value) || Math.abs(value) > 65536.0d) {
            throw new IllegalArgumentException("Invalid general body translation");
        }
    }

    private static void rotation(double m00, double m01, double m02, double m10, double m11,
                                 double m12, double m20, double m21, double m22) {
        // With this tolerance, the code requires each row norm to be 1, each pair of rows to have
        // dot product 0, and the determinant, expanded along the first row, to be 1. The identity
        // passes, while swapping two of its rows gives determinant -1 and fails.
        double epsilon = 1.0e-7d;
        if (!Double.isFinite(m00) || !Double.isFinite(m01) || !Double.isFinite(m02)
                || !Double.isFinite(m10) || !Double.isFinite(m11) || !Double.isFinite(m12)
                || !Double.isFinite(m20) || !Double.isFinite(m21) || !Double.isFinite(m22)
                || Math.abs(m00 * m00 + m01 * m01 + m02 * m02 - 1.0d) > epsilon
                || Math.abs(m10 * m10 + m11 * m11 + m12 * m12 - 1.0d) > epsilon
                || Math.abs(m20 * m20 + m21 * m21 + m22 * m22 - 1.0d) > epsilon
                || Math.abs(m00 * m10 + m01 * m11 + m02 * m12) > epsilon
                || Math.abs(m00 * m20 + m01 * m21 + m02 * m22) > epsilon
                || Math.abs(m10 * m20 + m11 * m21 + m12 * m22) > epsilon
                || Math.abs(m00 * (m11 * m22 - m12 * m21)
                        - m01 * (m10 * m22 - m12 * m20)
                        + m02 * (m10 * m21 - m11 * m20) - 1.0d) > epsilon) {
            throw new IllegalArgumentException("Invalid general body rotation");
        }
    }
}

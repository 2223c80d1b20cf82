/*
 * Checks that MessageGearMotion frames survive an encode/decode round trip and that its decoder
 * refuses bad input. encode runs toBytes into a fresh buffer and copies the result out, and decode
 * wraps a byte array and runs fromBytes. run reuses one pose and changes it in place, so each
 * stage inherits the fields set by the stages before it. Each step moves from the plain frame to
 * the taxi-state frame, the terminal frame and then the rejection cases. The first failed require
 * throws, and the PASS line prints only when every check has held.
 */
package com.evmevel.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;

import net.minecraft.util.math.BlockPos;

public final class GearTaxiPacketChecks {
    private GearTaxiPacketChecks() {}

    /**
     * Throws on the first failed check, so later checks never run once one fails.
     */
    private static void require(boolean condition, String detail) {
        if (!condition) throw new IllegalStateException("Taxi gear packet: " + detail);
    }

    /**
     * The bytes are copied into an array before release, so the returned array stays valid after
     * the buffer is freed.
     */
    private static byte[] encode(MessageGearMotion message) {
        ByteBuf buf = Unpooled.buffer();
        try {
            message.toBytes(buf);
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return out;
        }
        finally {
            buf.release();
        }
    }

    /**
     * fromBytes may throw IllegalArgumentException, and the finally block still releases the
     * wrapped buffer in that case.
     */
    private static MessageGearMotion decode(byte[] bytes) {
        ByteBuf buf = Unpooled.wrappedBuffer(bytes);
        try {
            MessageGearMotion message = new MessageGearMotion();
            message.fromBytes(buf);
            return message;
        }
        finally {
            buf.release();
        }
    }

    public static void run() {
        MessageGearMotion message = new MessageGearMotion();
        MessageGearMotion.Pose pose = new MessageGearMotion.Pose();
        pose.pos = BlockPos.field_177992_a;
        pose.revision = 7;
        pose.progress = 0.5D;
        message.poses.add(pose);
        byte[] oldFrame = encode(message);
        // With no taxi fields set, the frame must be 55 bytes and re-encode byte for byte.
        require(oldFrame.length == 55 && Arrays.equals(oldFrame, encode(decode(oldFrame))), "ordinary 55-byte motion remains byte-identical");

        // Setting the four taxi fields must grow the same frame from 55 to 72 bytes.
        pose.taxiPhase = 0;
        pose.taxiHeight = 3;
        pose.taxiAmount = 2;
        pose.taxiLevel = 0.5D;
        byte[] stateFrame = encode(message);
        MessageGearMotion taxi = decode(stateFrame);
        require(stateFrame.length == 72
                && taxi.poses.get(0).taxiPhase == 0
                && taxi.poses.get(0).taxiAmount == 2
                && taxi.poses.get(0).taxiHeight == 3
                && taxi.poses.get(0).taxiLevel == 0.5D
                && Arrays.equals(stateFrame, encode(taxi)), "bounded Taxi state round-trips without tile NBT");
        // Only the phase changes here, and the frame drops to 62 bytes, which is 7 more than the
        // plain 55.
        pose.taxiPhase = -1;
        byte[] terminalFrame = encode(message);
        require(terminalFrame.length == 62
                && decode(terminalFrame).poses.get(0).taxiPhase == -1,
                "one clear entry retires the client motion basis");

        // decode is expected to throw here, so the flag only becomes true in the catch.
        for (int phase : new int[] {1, 3}) {
            pose.taxiPhase = phase;
            boolean rejected = false;
            try { decode(encode(message)); }
            catch (IllegalArgumentException e) { rejected = true; }
            require(rejected, "unknown or retained-owner phase is rejected from thin metadata");
        }
        // Each negative case changes one field and puts back the field the previous case broke.
        pose.taxiPhase = 2;
        pose.taxiAmount = 9;
        boolean rejected = false;
        try { decode(encode(message)); }
        catch (IllegalArgumentException expected) { rejected = true; }
        require(rejected, "invalid amounts rejected");
        pose.taxiAmount = 2;
        pose.taxiLevel = Double.NaN;
        rejected = false;
        try { decode(encode(message)); }
        catch (IllegalArgumentException expected) { rejected = true; }
        require(rejected, "nonfinite rise rejected");

        // The clone leaves stateFrame intact, and the byte at offset 60 is overwritten so the
        // decoder must refuse it.
        byte[] mutated = stateFrame.clone();
        mutated[60] = (byte) 4;
        rejected = false;
        try { decode(mutated); }
        catch (IllegalArgumentException expected) { rejected = true; }
        require(rejected, "out-of-range row index rejected");

        // The hand-built buffer holds 1463 bytes: 32 zeros, one byte of 65, then 1430 zeros.
        // fromBytes must throw and must have added no pose.
        ByteBuf oversized = Unpooled.buffer();
        try {
            oversized.writeZero(32);
            oversized.writeByte(65);
            oversized.writeZero(1430);
            MessageGearMotion bounded = new MessageGearMotion();
            rejected = false;
            try { bounded.fromBytes(oversized); }
            catch (IllegalArgumentException expected) { rejected = true; }
            require(rejected && bounded.poses.isEmpty(), "row count bounded before allocation");
        }
        finally {
            oversized.release();
        }
        System.out.println("[evmevel][reprolab] gear-taxi-packet PASS ordinary-before=55 ordinary-after=55 taxi=72 clear=62 byte-roundtrip bounded-count phase index amount finite-level no-full-craft-start-packet");
    }
}

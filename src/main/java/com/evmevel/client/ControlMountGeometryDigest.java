/*
 * Accumulates a SHA-256 over the vertex positions of baked quads and over a model's GUI transform,
 * then compares the hex result with an expected string. One instance is fed with quad and item
 * calls and then finished once. The inputs share a single digest, so both their order and their
 * selection change the hash.
 */
package com.evmevel.client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.util.EnumFacing;

/** Exact baked-floating geometry/GUI transform digest helper. */
final class ControlMountGeometryDigest {
    private final MessageDigest digest;

    ControlMountGeometryDigest() {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Feeds the int big-endian, high byte first, so each value always adds four bytes.
     */
    private void value(int bits) {
        digest.update((byte) (bits >>> 24)); digest.update((byte) (bits >>> 16));
        digest.update((byte) (bits >>> 8)); digest.update((byte) bits);
    }

    void quad(BakedQuad quad) {
        // stride is the number of ints per vertex, found by dividing the data by four vertices.
        // Only the first three ints of each vertex are hashed.
        int[] data = quad.func_178209_a(); int stride = data.length / 4;
        for (int vertex = 0; vertex < 4; ++vertex) for (int axis = 0; axis < 3; ++axis)
            value(data[vertex * stride + axis]);
    }

    void item(IBakedModel model) {
        // The general quads (null side) come first, then the six faces in this fixed order, so a
        // quad that moves to another face changes the hash.
        for (EnumFacing side : new EnumFacing[] {null, EnumFacing.UP, EnumFacing.DOWN, EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST})
            for (BakedQuad quad : model.func_188616_a(null, side, 0L)) quad(quad);
        ItemTransformVec3f gui = model.func_177552_f().field_178354_e;
        // The nine GUI transform floats are hashed as raw bits, so 0.0 and -0.0 give different
        // hashes.
        for (float v : new float[] {gui.field_178364_b.x, gui.field_178364_b.y, gui.field_178364_b.z,
                gui.field_178365_c.x, gui.field_178365_c.y, gui.field_178365_c.z,
                gui.field_178363_d.x, gui.field_178363_d.y, gui.field_178363_d.z}) value(Float.floatToRawIntBits(v));
    }

    /**
     * digest() also resets the MessageDigest, so this is the last call on an instance. A mismatch
     * throws and prints nothing.
     */
    void finish(String label, String expected) {
        StringBuilder hash = new StringBuilder();
        for (byte part : digest.digest()) hash.append(String.format("%02x", part & 0xff));
        if (!expected.equals(hash.toString())) throw new IllegalStateException(label
                + " original emitted geometry bits changed: " + hash);
        System.out.println("[evmevel][reprolab] " + label + "-bits PASS sha256=" + hash);
    }
}

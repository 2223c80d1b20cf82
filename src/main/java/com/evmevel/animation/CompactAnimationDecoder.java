/*
 * Decodes a delta-encoded animation into one tall ARGB image: the first frame is the base image,
 * and each later frame is the one before it with the stream's runs written over it.
 */
package com.evmevel.animation;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Rebuilds an animated strip (frames stacked vertically) from a static base frame and a compact
 * {@code .anim} stream. The stream is big-endian: the magic "ANIM", the frame count, then for every
 * frame after the first a run count and runs of (pixel index, run length, ARGB values) that differ
 * from the frame before it.
 */
public final class CompactAnimationDecoder {
    private static final int MAGIC = 0x414E494D;
    private static final int MAX_FRAMES = 1024;

    private CompactAnimationDecoder() {
    }

    public static final class Result {
        public final BufferedImage strip;
        public final int frames;

        Result(BufferedImage strip, int frames) {
            this.strip = strip;
            this.frames = frames;
        }
    }

    public static Result decode(BufferedImage base, InputStream encoded) throws IOException {
        DataInputStream in = new DataInputStream(encoded);
        if (in.readInt() != MAGIC) {
            throw new IOException("Not a compact animation");
        }
        int frames = in.readInt();
        int width = base.getWidth(), height = base.getHeight();
        // Besides 1 to 1024 frames, width times height times frames must fit in an int; a 16 by 16
        // base allows all 1024 frames (262144 pixels).
        if (frames < 1 || frames > MAX_FRAMES || (long) height * frames > Integer.MAX_VALUE / Math.max(1, width)) {
            throw new IOException("Invalid compact animation frame count " + frames);
        }
        // pixels is reused across frames, so each frame starts as a copy of the previous one and a
        // run count of 0 repeats it.
        int[] pixels = base.getRGB(0, 0, width, height, null, 0, width);
        BufferedImage strip = new BufferedImage(width, height * frames, BufferedImage.TYPE_INT_ARGB);
        strip.setRGB(0, 0, width, height, pixels, 0, width);
        for (int frame = 1; frame < frames; frame++) {
            int runs = in.readInt();
            for (int run = 0; run < runs; run++) {
                int start = in.readInt(), length = in.readInt();
                // Written as start > length - ... rather than start + length, which could
                // overflow; a run must lie inside one frame's pixels.
                if (start < 0 || length < 0 || start > pixels.length - length) {
                    throw new IOException("Compact animation run outside the frame");
                }
                for (int i = 0; i < length; i++) {
                    pixels[start + i] = in.readInt();
                }
            }
            // Frame n is written starting at row height * n.
            strip.setRGB(0, height * frame, width, height, pixels, 0, width);
        }
        return new Result(strip, frames);
    }
}

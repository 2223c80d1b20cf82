package com.evmevel.propulsion;

/** Client-material policy and pure vertex-lighting helpers with no Minecraft type dependency. */
public final class PropulsionMaterial {
    private static final String THRUSTERS = "evmevel:blocks/thrusters/";
    private static final String HOVER = "evmevel:blocks/hover/";

    private PropulsionMaterial() { }

    public static boolean housing(String sprite) {
        // Only these four exact thruster sprites count as housing.
        return (THRUSTERS + "side").equals(sprite) || (THRUSTERS + "top").equals(sprite)
                || (THRUSTERS + "rear").equals(sprite) || (THRUSTERS + "cavity").equals(sprite);
    }

    public static boolean emitter(String sprite) {
        // Sprites under either folder that end in "_on" or "_stream" count as emitters.
        return (sprite.startsWith(THRUSTERS) || sprite.startsWith(HOVER))
                && (sprite.endsWith("_on") || sprite.endsWith("_stream"));
    }

    /** Linearly maps a value from the source range onto the target range. */
    public static float remap(float u, float fromMin, float fromMax,
            float localMin, float localMax) {
        // The two factors of 16 cancel. 0.5 in 0..1 maps to 3 in 2..4. Equal fromMin and fromMax
        // divide by zero.
        float local = (u - fromMin) / (fromMax - fromMin) * 16.0F;
        return localMin + (localMax - localMin) * local / 16.0F;
    }

    /** Keeps alpha and scales the three color channels by 0.2..1.0 with brightness. */
    public static int color(int argb, int power) {
        // Power 0 gives 0.2 and power 15 gives 1.0, so a channel of 200 at power 0 becomes 40.
        float value = 0.20F + 0.80F * power / 15.0F;
        int out = argb & 0xFF000000;
        for (int channel = 0; channel < 3; channel++) {
            int part = Math.round((argb >>> channel * 8 & 255) * value);
            out |= part << channel * 8;
        }
        return out;
    }
}

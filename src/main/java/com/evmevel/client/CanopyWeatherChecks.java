/*
 * Checks two canopy weather behaviours in the client world. First, regular canopy glass placed at
 * a fixed height must top the rain column below it and count as shelter for
 * CanopyRainShelter.sheltered, and must stop counting once removed. Second, it builds a small GL
 * program with an eyeBrightnessM2 uniform set to 0.75. It then checks that withoutWind reads the
 * uniform as zero inside its action and restores 0.75 afterwards, even when the action throws. The
 * previous program is rebound and the test objects are deleted in finally.
 */
package com.evmevel.client;

import java.io.File;
import java.nio.FloatBuffer;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** Weather placement and native-uniform restoration. */
final class CanopyWeatherChecks {
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("canopy-weather: " + message);
    }

    /**
     * Reads the uniform back from the program into a one-float buffer, so the test sees the value
     * withoutWind actually left.
     */
    private static float uniform(int program, int location) {
        FloatBuffer value = BufferUtils.createFloatBuffer(1);
        GL20.glGetUniform(program, location, value);
        return value.get(0);
    }

    /**
     * Throws with the compile log, capped at 4096 characters, when the compile status is zero.
     */
    private static int shader(int type, String code) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, code);
        GL20.glCompileShader(shader);
        require(GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) != 0,
                GL20.glGetShaderInfoLog(shader, 4096));
        return shader;
    }

    static void run(Minecraft mc, File output) {
        /* Place a transparent roof near the player, check the rain height
         * and shelter, then remove it again. */
        BlockPos roof = new BlockPos(mc.field_71439_g.func_180425_c().func_177958_n() + 2, 180,
                mc.field_71439_g.func_180425_c().func_177952_p() + 2);
        BlockPos inside = roof.func_177979_c(2);
        mc.field_71441_e.func_175725_q(inside);
        try {
            mc.field_71441_e.func_180501_a(roof,
                    Block.func_149684_b("evmevel:regular_canopy_glass").func_176223_P(), 3);
            require(mc.field_71441_e.func_175725_q(inside).func_177956_o() == roof.func_177956_o() + 1,
                    "fixed glass did not stop the native rain column");
            require(CanopyRainShelter.sheltered(mc.field_71441_e, inside),
                    "transparent fixed roof not recognized");
            // A point above the roof must not count, so shelter depends on having a block overhead
            // rather than on height alone.
            require(!CanopyRainShelter.sheltered(mc.field_71441_e, roof.func_177981_b(2)),
                    "sky above roof considered sheltered");
        } finally {
            // Removed in finally, so a failed check does not leave glass in the world.
            mc.field_71441_e.func_175698_g(roof);
        }
        require(!CanopyRainShelter.sheltered(mc.field_71441_e, inside),
                "removed roof retained rain shelter");
        /* The uniform must be zero inside withoutWind and restored
         * afterwards, also when the scoped action throws. */
        int previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int vertex = shader(GL20.GL_VERTEX_SHADER,
                "#version 120\nvoid main(){gl_Position=ftransform();}");
        int fragment = shader(GL20.GL_FRAGMENT_SHADER,
                "#version 120\nuniform float eyeBrightnessM2; void main(){gl_FragColor="
                        + "vec4(eyeBrightnessM2,0.0,0.0,1.0);}");
        int program = GL20.glCreateProgram();
        try {
            GL20.glAttachShader(program, vertex);
            GL20.glAttachShader(program, fragment);
            GL20.glLinkProgram(program);
            require(GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) != 0,
                    "uniform test program did not link");
            GL20.glUseProgram(program);
            int location = GL20.glGetUniformLocation(program, "eyeBrightnessM2");
            // 0.75 is a nonzero marker, so zeroing and restoring can each be told apart.
            GL20.glUniform1f(location, 0.75f);
            CanopyRainShelter.withoutWind(() -> require(uniform(program, location) == 0.0f,
                    "rain wind not disabled in active pass"));
            require(uniform(program, location) == 0.75f,
                    "rain uniform leaked into another pass");
            // The action's IllegalArgumentException must pass through withoutWind. If it were
            // swallowed, the IllegalStateException that follows is not caught here and fails the
            // run.
            try {
                CanopyRainShelter.withoutWind(() -> {
                    throw new IllegalArgumentException("fixture failure");
                });
                throw new IllegalStateException("expected failure missing");
            } catch (IllegalArgumentException expected) {
                require(uniform(program, location) == 0.75f,
                        "exception did not restore rain uniform");
            }
        } finally {
            GL20.glUseProgram(previous);
            GL20.glDeleteProgram(program);
            GL20.glDeleteShader(vertex);
            GL20.glDeleteShader(fragment);
        }
        System.out.println("[evmevel][reprolab] canopy-weather PASS native-rain-height "
                + "transparent-roof removal scoped-weather-uniform exception-restoration "
                + "hardware-pack-pending");
    }

    private CanopyWeatherChecks() {
    }
}

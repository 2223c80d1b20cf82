/*
 * Draws block vertex buffers by setting up vertex array pointers from each buffer's vertex format.
 * When an optional shader runtime is found by reflection and reports itself active, the draw also
 * runs through that runtime's hooks. Both public draw methods lead to one private draw. It binds
 * the buffer, enables the pointer arrays, brackets the draw with the shader hooks and can force
 * face culling on or off. Nested finally blocks then disable the arrays, unbind the buffer and
 * reset culling, texture unit and color. Reflection failures are logged once through a shared flag
 * and treated as if the runtime were absent.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.util.BlockRenderLayer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** Bounded GL state adapter for one standard block vertex submission. */
public final class BlockMeshVbo {
    /**
     * Resolved once when the class loads. It is null when the shader classes are missing or don't
     * match, and then every shader branch is skipped.
     */
    private static final ShaderHooks SHADERS = ShaderHooks.find();
    /**
     * Set on the first failure, so only one warning is logged however many reflective calls fail
     * later.
     */
    private static boolean warned;

    /**
     * Logs only the first error passed in, and only when a logger exists. Later errors are
     * ignored.
     */
    private static void unavailable(Throwable error) {
        if (!warned) {
            warned = true;
            if (EvmeVel.logger != null) {
                EvmeVel.logger.warn("Optional shader VBO integration unavailable; using standard vertex attributes", error);
            }
        }
    }

    /** Draws one vertex buffer, restoring the touched GL state afterwards. */
    public static void draw(VertexBuffer buffer, VertexFormat format, BlockRenderLayer layer) {
        // Zero means no forced culling: the caller's cull state is kept and the retained-layout
        // check is skipped.
        draw(buffer, format, layer, 0);
    }

    public static void draw(VertexBuffer buffer, VertexFormat format, BlockRenderLayer layer, boolean cullFaces) {
        // True maps to 1 (culling on for the draw) and false to -1 (culling off). Either nonzero
        // value requires a layout that supportsRetained accepts, or the private draw throws.
        draw(buffer, format, layer, cullFaces ? 1 : -1);
    }

    /**
     * Every accepted layout needs GlassPaneTerrainMesh.supports and the values 12, 16 and 24 from
     * the three leading offset queries. Three sizes pass: 28 bytes with no normal element, 32
     * bytes with a normal at byte 28, and 56 bytes. The 56-byte format must equal the default
     * block format, hold only padding from byte 32 on, and have active shader hooks.
     */
    public static boolean supportsRetained(VertexFormat format) {
        if (!GlassPaneTerrainMesh.supports(format) || format.func_177340_e() != 12
                || format.func_177344_b(0) != 16 || format.func_177344_b(1) != 24) {
            return false;
        }
        int size = format.func_177338_f();
        if (size == 28) {
            return !format.func_177350_b();
        }
        // Above 28 bytes a normal at byte 28 is required, so a 32-byte format is the 28-byte
        // layout plus that normal.
        if (!format.func_177350_b() || format.func_177342_c() != 28) {
            return false;
        }
        if (size == 32) {
            return true;
        }
        // Larger formats are rejected if any element other than padding starts at byte 32 or
        // later.
        for (int i = 0; i < format.func_177345_h(); i++) {
            if (format.func_181720_d(i) >= 32
                    && format.func_177348_c(i).func_177375_c() != VertexFormatElement.EnumUsage.PADDING) {
                return false;
            }
        }
        return size == 56 && VertexFormats.same(format, DefaultVertexFormats.field_176600_a)
                && SHADERS != null && SHADERS.active();
    }

    private static void draw(VertexBuffer buffer, VertexFormat format, BlockRenderLayer layer, int forcedCull) {
        // This fails before any GL state is touched, so nothing needs restoring on this path.
        if (forcedCull != 0 && !supportsRetained(format)) {
            throw new IllegalStateException("Retained glass vertex layout or shader hooks are unavailable");
        }
        // The shader path depends only on a 56-byte stride and an active runtime, so a 28-byte
        // format never calls the hooks, even with shaders on.
        boolean shaders = SHADERS != null && format.func_177338_f() == 56 && SHADERS.active();
        // Read before anything changes, so the finally block can restore culling exactly as the
        // caller had it.
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        // With the buffer bound, the pointer offsets set in pointers are byte offsets into this
        // buffer's storage.
        buffer.func_177359_a();
        try {
            pointers(format, true);
            // The shader setup runs after the standard pointers, so its own pointer setup and
            // extra attribute arrays sit on top of them. Any forced cull makes the call strict,
            // which turns a hook failure into an exception.
            if (shaders) {
                SHADERS.begin(layer, forcedCull != 0);
            }
            if (forcedCull > 0) {
                GlStateManager.func_179089_o();
            } else if (forcedCull < 0) {
                GlStateManager.func_179129_p();
            }
            buffer.func_177358_a(7);
        } finally {
            // The inner try makes sure the standard arrays are disabled and the buffer unbound
            // even when the shader end hook throws in strict mode.
            try {
                if (shaders) {
                    SHADERS.end(layer, forcedCull != 0);
                }
            } finally {
                pointers(format, false);
                buffer.func_177361_b();
                // This selects the default texture unit again, as pointers does at its end, so it
                // holds even if pointers did not finish.
                OpenGlHelper.func_77472_b(OpenGlHelper.field_77478_a);
                if (cull) {
                    GlStateManager.func_179089_o();
                } else {
                    GlStateManager.func_179129_p();
                }
                GlStateManager.func_179117_G();
                // Leaves the current color at opaque white so later draws don't inherit a tint.
                GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }
    }

    /**
     * Walks the format's elements in order and takes each one's GL component type, count and byte
     * offset, using the whole format size as the stride. With enable true it sets each pointer and
     * enables its array; with false it only disables the arrays. Only position, color, normal and
     * the first two UV sets are handled; other usages are skipped. A UV element selects the
     * texture unit for its index first, so the default unit is selected again at the end.
     */
    private static void pointers(VertexFormat format, boolean enable) {
        int stride = format.func_177338_f();
        for (int i = 0; i < format.func_177345_h(); i++) {
            VertexFormatElement element = format.func_177348_c(i);
            int type = element.func_177367_b().func_177397_c();
            int count = element.func_177370_d();
            int offset = format.func_181720_d(i);
            int state;
            switch (element.func_177375_c()) {
                case POSITION:
                    state = 32884;
                    if (enable) GlStateManager.func_187420_d(count, type, stride, offset);
                    break;
                case COLOR:
                    state = 32886;
                    if (enable) GlStateManager.func_187406_e(count, type, stride, offset);
                    break;
                case NORMAL:
                    state = 32885;
                    if (enable) GL11.glNormalPointer(type, stride, offset);
                    break;
                case UV:
                    // UV sets from index 2 up have no unit here, so they are neither pointed nor
                    // toggled.
                    if (element.func_177369_e() > 1) continue;
                    OpenGlHelper.func_77472_b(element.func_177369_e() == 0
                            ? OpenGlHelper.field_77478_a : OpenGlHelper.field_77476_b);
                    state = 32888;
                    if (enable) GlStateManager.func_187405_c(count, type, stride, offset);
                    break;
                default:
                    continue;
            }
            if (enable) {
                GlStateManager.func_187410_q(state);
            } else {
                GlStateManager.func_187429_p(state);
            }
        }
        OpenGlHelper.func_77472_b(OpenGlHelper.field_77478_a);
    }

    /**
     * Holds reflective handles to the optional shader runtime: an on/off query, per-layer begin
     * and end calls, and a pointer setup call. It also stores three attribute indices read from
     * static fields when it is built.
     */
    private static final class ShaderHooks {
        final Method active;
        final Method begin;
        final Method pointers;
        final Method end;
        final int mid;
        final int tangent;
        final int entity;

        /**
         * Any missing class, method or field stops construction, so every non-null instance has
         * all its handles.
         */
        ShaderHooks() throws ReflectiveOperationException {
            active = Class.forName("Config").getMethod("isShaders");
            Class<?> render = Class.forName("net.optifine.shaders.ShadersRender");
            Class<?> shaders = Class.forName("net.optifine.shaders.Shaders");
            begin = render.getMethod("preRenderChunkLayer", BlockRenderLayer.class);
            pointers = render.getMethod("setupArrayPointersVbo");
            end = render.getMethod("postRenderChunkLayer", BlockRenderLayer.class);
            mid = shaders.getField("midTexCoordAttrib").getInt(null);
            tangent = shaders.getField("tangentAttrib").getInt(null);
            entity = shaders.getField("entityAttrib").getInt(null);
        }

        static ShaderHooks find() {
            try {
                return new ShaderHooks();
            } catch (ClassNotFoundException absent) {
                return null;
            } catch (ReflectiveOperationException | LinkageError incompatible) {
                unavailable(incompatible);
                return null;
            }
        }

        /**
         * A failed query counts as inactive, so the draw falls back to the standard attributes.
         */
        boolean active() {
            try {
                return (Boolean) active.invoke(null);
            } catch (ReflectiveOperationException | LinkageError error) {
                unavailable(error);
                return false;
            }
        }

        /**
         * The order is: begin the layer, set up the runtime's pointers, then enable the three
         * extra attribute arrays. In non-strict mode a failure part way through is only logged,
         * and the draw continues with whatever was already set up.
         */
        void begin(BlockRenderLayer layer, boolean strict) {
            try {
                begin.invoke(null, layer);
                pointers.invoke(null);
                GL20.glEnableVertexAttribArray(mid);
                GL20.glEnableVertexAttribArray(tangent);
                GL20.glEnableVertexAttribArray(entity);
            } catch (ReflectiveOperationException | LinkageError error) {
                unavailable(error);
                if (strict) throw new IllegalStateException("Retained shader attributes unavailable", error);
            }
        }

        /**
         * The finally disables the three attribute arrays that begin enabled, whether or not the
         * end call succeeded.
         */
        void end(BlockRenderLayer layer, boolean strict) {
            try {
                end.invoke(null, layer);
            } catch (ReflectiveOperationException | LinkageError error) {
                unavailable(error);
                if (strict) throw new IllegalStateException("Cannot restore retained shader attributes", error);
            } finally {
                GL20.glDisableVertexAttribArray(mid);
                GL20.glDisableVertexAttribArray(tangent);
                GL20.glDisableVertexAttribArray(entity);
            }
        }
    }

    /** Copies retained vertices into one normally allocated vanilla draw stream. */
    public static void merge(BufferBuilder builder, List<int[]> components, VertexFormat format) {
        // Ignores the joined array that mergeRetained returns.
        mergeRetained(builder, components, format);
    }

    /**
     * Copies the arrays in list order into one new array and installs it in the builder as a state
     * with a new VertexFormat built from the given one. Math.addExact makes a total above the int
     * range throw instead of allocating a wrong size. For example, arrays of 28 and 56 ints give
     * an 84-int array in which the second array starts at index 28.
     */
    static int[] mergeRetained(BufferBuilder builder, List<int[]> components, VertexFormat format) {
        int size = 0;
        for (int[] data : components) size = Math.addExact(size, data.length);
        int[] joined = new int[size];
        int offset = 0;
        for (int[] data : components) {
            System.arraycopy(data, 0, joined, offset, data.length);
            offset += data.length;
        }
        builder.func_178993_a(builder.new State(joined, new VertexFormat(format)));
        return joined;
    }
}

// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> NAMED = new ConcurrentHashMap<>();
    private static final RenderType SOLID = named("solid", DefaultVertexFormat.BLOCK);
    private static final RenderType CUTOUT_MIPPED = named("cutout_mipped", DefaultVertexFormat.BLOCK);
    private static final RenderType CUTOUT = named("cutout", DefaultVertexFormat.BLOCK);
    private static final RenderType TRANSLUCENT = named("translucent", DefaultVertexFormat.BLOCK);
    /**
     * Every cached type here gets QUADS mode and a buffer size of 256; Minecraft's lines() uses
     * LINES mode with a format that carries normals, and its block layers use larger buffers.
     */
    private static final RenderType LINES = named("lines", DefaultVertexFormat.POSITION_COLOR);

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private ResourceLocation texture;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    private static RenderType named(String name, VertexFormat format) {
        return NAMED.computeIfAbsent(name, key -> {
            RenderType type = new Composite(key, format, VertexFormat.Mode.QUADS, 256);
            type.texture = key.contains("[") ? ResourceLocation.parse(key.substring(key.indexOf('[') + 1, key.length() - 1))
                    : format == DefaultVertexFormat.BLOCK ? net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS : null;
            return type;
        });
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return named("entity_solid[" + texture + "]", DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return named("entity_cutout[" + texture + "]", DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return named("entity_cutout_no_cull[" + texture + "]", DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return named("entity_translucent[" + texture + "]", DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return named("entity_translucent_cull[" + texture + "]", DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return named("item_entity_translucent_cull[" + texture + "]", DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // Of the state, only the texture is kept, setup and clear do nothing, and the crumbling
        // and sort flags are dropped; Minecraft's composite type sets up each of its shards around
        // a draw.
        RenderType type = new Composite(name, format, mode, bufferSize);
        type.texture = state.texture;
        return type;
    }

    /** The texture it draws with (the block atlas for the block layers), or null; what a drawn frame's recording reads. */
    public ResourceLocation texture() {
        return texture;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    private static final class Composite extends RenderType {
        Composite(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize) {
            super(name, format, mode, bufferSize, false, false, () -> { }, () -> { });
        }
    }

    public static final class CompositeState {
        private final ResourceLocation texture;

        private CompositeState(ResourceLocation texture) {
            this.texture = texture;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private ResourceLocation texture;

            /**
             * Every setter except setTextureState drops its shard, and createCompositeState
             * ignores outline; Minecraft's builder keeps all of them.
             */
            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                return this;
            }

            public CompositeStateBuilder setTextureState(TextureStateShard state) {
                texture = state.texture;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard state) {
                return this;
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard state) {
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                return this;
            }

            public CompositeStateBuilder setOutputState(OutputStateShard state) {
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(texture);
            }
        }
    }
}

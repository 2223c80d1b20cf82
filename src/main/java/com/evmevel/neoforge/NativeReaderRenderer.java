/*
 * Turns the reader frame models listed by NativeReaderAssets into meshes once, and draws what the
 * reader display shows on top of them. Bake loads each model and prepares it as a NativeDoorMesh.
 * It indexes the meshes by kind (chip or not), face and rotation, so drawing a frame is one array
 * lookup. contents draws the live display: a company logo sprite when the slot is empty and not
 * rejected, then coloured overlay quads, then the inserted token's item icon when one is present.
 * The logo and overlays go through a per-thread Emitter that feeds ReaderVisualMesh output into a
 * VertexConsumer. The Bake constructor reads baked models, the resource manager and texture
 * atlases directly, so it can only run once those are loaded.
 */
package com.evmevel.neoforge;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.evmevel.credentials.CredentialCatalog;
import com.evmevel.neoforge.credentials.NativeReaderAssets;
import com.evmevel.neoforge.credentials.NativeTokenReader;
import com.evmevel.render.ReaderVisualMesh;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Bakes reader port frames and draws the reader display contents. */
public final class NativeReaderRenderer {
    private NativeReaderRenderer() {}

    public static final class Bake {
        private final Map<String, NativeDoorMesh> frames;
        /**
         * First index is 0 for plain and 1 for chip readers, second is the Direction 3D data value
         * (0..5), third is rotation (0..3); the constructor fills every cell or throws.
         */
        private final NativeDoorMesh[][][] indexed = new NativeDoorMesh[2][6][4];

        public Bake(Function<String, BakedModel> lookup) {
            // The default texture lookup resolves each Material through the client atlas named by
            // the material's atlas location.
            this(lookup, material -> Minecraft.getInstance()
                    .getTextureAtlas(material.atlasLocation()).apply(material.texture()));
        }

        public Bake(Function<String, BakedModel> lookup,
                    Function<Material, TextureAtlasSprite> textures) {
            NativeDoorMesh.Bake meshes = new NativeDoorMesh.Bake();
            HashMap<String, NativeDoorMesh> frames = new HashMap<>();
            for (String id : NativeReaderAssets.models()) {
                // Model ids are namespaced, and only the part after the first colon becomes the
                // classpath path, so an id with no colon fails here with an index error.
                String path = "/assets/evmevel/models/"
                        + id.split(":", 2)[1] + ".json";
                // The raw JSON is opened for every model, but it is parsed for its "elements"
                // array only when the geometry is treated as canonical; a missing resource fails
                // with a NullPointerException naming the path.
                try (InputStreamReader reader = new InputStreamReader(
                        Objects.requireNonNull(NativeReaderRenderer.class
                                .getResourceAsStream(path), path),
                        StandardCharsets.UTF_8)) {
                    BakedModel original = Objects.requireNonNull(lookup.apply(id), id);
                    boolean canonical = NativeDoorArtwork.canonicalGeometry(id,
                            Minecraft.getInstance().getResourceManager());
                    // A baked model that is not static is replaced by one built by
                    // NativeDoorCanonicalBake with the texture function, and canonical is forced
                    // so the JSON elements are passed to prepare.
                    if (!NativeDoorArtwork.isStatic(original)) {
                        original = NativeDoorCanonicalBake.model(id, textures);
                        canonical = true;
                    }
                    NativeDoorMesh mesh = meshes.prepare(original,
                            canonical ? JsonParser.parseReader(reader).getAsJsonObject()
                                    .getAsJsonArray("elements") : null);
                    frames.put(id, Objects.requireNonNull(mesh, id));
                } catch (IOException failure) {
                    throw new IllegalStateException("Reader frame resource " + id, failure);
                }
            }
            this.frames = Map.copyOf(frames);
            // Every kind, face and rotation combination must name a loaded model through
            // NativeReaderAssets.model, so a missing variant fails while baking rather than when a
            // frame is drawn.
            for (int kind = 0; kind < 2; kind++)
                for (Direction face : Direction.values())
                    for (int rotation = 0; rotation < 4; rotation++)
                        indexed[kind][face.get3DDataValue()][rotation] = Objects.requireNonNull(frames.get(
                                NativeReaderAssets.model(kind == 1,
                                        face.getSerializedName(), rotation)));
        }

        /**
         * Masking with 3 wraps any rotation into 0..3, for example 5 becomes 1 and -1 becomes 3;
         * nothing is emitted when the mesh has no geometry for the requested diffuse mode.
         */
        public void frame(boolean chip, Direction face, int rotation, PoseStack.Pose pose,
                          VertexConsumer target, int light, int overlay, boolean diffuse) {
            NativeDoorMesh mesh = indexed[chip ? 1 : 0][face.get3DDataValue()][
                    rotation & 3];
            if (mesh.hasDiffuse(diffuse)) {
                mesh.emit(pose, target, Direction.SOUTH, 0.0, light, overlay,
                        0, 0, 0, 0, 0, 1, 0, 1f, diffuse);
            }
        }

        /**
         * The estimate is a fixed 512 bytes plus each mesh's own figure; the indexed array points
         * at the same meshes, so they are counted once.
         */
        public long retainedBytes() {
            return 512L + frames.values().stream()
                    .mapToLong(NativeDoorMesh::retainedBytes).sum();
        }
    }

    /**
     * Subclassing RenderType gives access to its protected state constants, such as
     * POSITION_COLOR_SHADER, that COLOR is built from.
     */
    private static final class Layers extends RenderType {
        private Layers() {
            super("evmevel_reader_color", DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS, 1536, false, false, () -> {}, () -> {});
        }

        /**
         * Untextured position-and-colour quads that are opaque, drawn without back-face culling
         * and written to both colour and depth; 1536 is the buffer size argument.
         */
        static final RenderType COLOR = RenderType.create("evmevel_reader_color",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536,
                false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setTransparencyState(NO_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_DEPTH_WRITE).createCompositeState(false));
    }

    /**
     * One reusable instance per thread; contents sets pose, target, light, overlay and texture
     * before each ReaderVisualMesh call and clears pose and target afterwards.
     */
    private static final class Emitter implements ReaderVisualMesh.Sink {
        PoseStack.Pose pose;
        VertexConsumer target;
        int light;
        int overlay;
        boolean texture;
        final Vector3f point = new Vector3f();

        @Override
        public void vertex(double x, double y, double z, float u, float v, int rgb) {
            // Positions are transformed by the current pose into the reused point vector, and
            // colour alpha is forced opaque, so rgb 0x33aa00 becomes 0xff33aa00 whatever its high
            // bits held.
            pose.pose().transformPosition((float) x, (float) y, (float) z, point);
            target.addVertex(point.x, point.y, point.z).setColor(0xff000000 | rgb);
            // Only the logo pass sets texture, because its render type needs UV, light, overlay
            // and normal, while the COLOR layer takes position and colour only.
            if (texture) {
                target.setUv(u, v).setLight(light).setOverlay(overlay).setNormal(0f, 1f, 0f);
            }
        }
    }

    private static final ThreadLocal<Emitter> EMITTER = ThreadLocal.withInitial(Emitter::new);
    /**
     * Indexed by face data value and rotation, the same pair passed to ReaderVisualMesh.basis.
     */
    private static final Matrix4f[][] ITEMS = new Matrix4f[6][4];
    private static final ResourceLocation[] LOGOS;
    /**
     * Indexed by chip flag and company index 0..6, and filled lazily by icon.
     */
    private static final ItemStack[][] ICONS = new ItemStack[2][7];

    static {
        for (int f = 0; f < 6; f++) for (int r = 0; r < 4; r++) {
            ReaderVisualMesh.Basis b = ReaderVisualMesh.basis(f, r);
            // Columns are the negated u axis, the v axis, the normal, and an origin pushed 0.06
            // along the normal, so the icon sits just in front of the face and mirrored
            // horizontally.
            ITEMS[f][r] = new Matrix4f(
                    (float) -b.ux, (float) -b.uy, (float) -b.uz, 0,
                    (float) b.vx, (float) b.vy, (float) b.vz, 0,
                    (float) b.nx, (float) b.ny, (float) b.nz, 0,
                    (float) (b.ox + b.nx * 0.06), (float) (b.oy + b.ny * 0.06),
                    (float) (b.oz + b.nz * 0.06), 1);
        }
        // One logo per company index, named by CredentialCatalog.companyName; visual.logo()
        // indexes this array directly, so it must be below 7.
        LOGOS = new ResourceLocation[7];
        for (int i = 0; i < LOGOS.length; i++) {
            LOGOS[i] = ResourceLocation.fromNamespaceAndPath("evmevel",
                    "reader-artwork/blocks/access_reader/logos/"
                            + CredentialCatalog.companyName(i));
        }
    }

    /**
     * The cache key is only the chip flag and company, so the first Visual seen for that pair
     * decides the stack reused afterwards.
     */
    private static ItemStack icon(NativeTokenReader.Visual visual) {
        int kind = visual.chip() ? 1 : 0;
        ItemStack stack = ICONS[kind][visual.company()];
        if (stack == null) {
            stack = NativeTokenReader.icon(visual);
            ICONS[kind][visual.company()] = stack;
        }
        return stack;
    }

    public static void contents(NativeTokenReader.Visual visual, NativeTokenReader.Motion motion,
                                float age, boolean rejected, Direction face, int rotation,
                                PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        ReaderVisualMesh.Basis basis = ReaderVisualMesh.basis(face.get3DDataValue(), rotation);
        Emitter out = EMITTER.get();
        out.pose = poses.last();
        out.light = light;
        out.overlay = overlay;
        try {
            // The logo is drawn only for an empty, non-rejected slot with a non-negative logo
            // index; the overlays below are drawn in every case.
            if (!rejected && !visual.occupied() && visual.logo() >= 0) {
                ResourceLocation id = LOGOS[visual.logo()];
                TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager()
                        .getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(id);
                out.texture = true;
                out.target = buffers.getBuffer(NativePanelPlaybackRenderer.frameRenderType());
                ReaderVisualMesh.logo(basis, sprite.getU0(), sprite.getU1(),
                        sprite.getV0(), sprite.getV1(), out);
            }
            // texture is reset before switching to the COLOR buffer, which would not accept UV,
            // light, overlay or normal data.
            out.texture = false;
            out.target = buffers.getBuffer(Layers.COLOR);
            ReaderVisualMesh.overlays(basis, visual.chip(), rejected,
                    visual.output() > 0, out);
        } finally {
            out.pose = null;
            out.target = null;
        }
        if (visual.occupied() && visual.icon()) {
            // The pose is popped in finally so the icon transforms never leak into later drawing
            // on the same stack.
            poses.pushPose();
            try {
                poses.mulPose(ITEMS[face.get3DDataValue()][rotation & 3]);
                // The insertion animation shifts the icon along the face's v axis by an offset
                // computed from age and whether the token is returning.
                poses.translate(0d, ReaderVisualMesh.insertionOffset(age, motion.returning()), 0d);
                // Chip icons are scaled to 0.38 and others to 0.5 in the face plane, with depth
                // left unscaled.
                float scale = visual.chip() ? 0.38f : 0.5f;
                poses.scale(scale, scale, 1f);
                Minecraft.getInstance().getItemRenderer().renderStatic(icon(visual),
                        ItemDisplayContext.FIXED, light, overlay,
                        poses, buffers, Minecraft.getInstance().level, 0);
            } finally {
                poses.popPose();
            }
        }
    }
}

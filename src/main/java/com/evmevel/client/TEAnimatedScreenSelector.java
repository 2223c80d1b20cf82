/*
 * Draws the programmable screen tiles and supplies the geometry and artwork helpers that other
 * renderers call. The render entry point sends each tile down one path: light tiles go to their
 * light-group and visible-face lookups, and wall tiles go to porthole grouping and then
 * GlassVehicleDisplayRenderer.diagonal. Screens get their per-slot surfaces, or else one artwork
 * quad drawn under the screen's pose matrix. Artwork lookup goes through a static cache of
 * animation strips; each strip is uploaded once per key and dropped by clearCache. Porthole and
 * light grouping flood across a plane and report every probed position, and a connected set shares
 * one group only when it fills its bounding rectangle. All vertex helpers work in sixteenths of a
 * block, with the front face at z = 0.
 */
package com.evmevel.client;

import com.evmevel.animation.CompactAnimationDecoder;
import com.evmevel.animation.ScreenBehavior;
import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.BlockProgrammablePortholeBlock;
import com.evmevel.blocks.PanelPlane;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.blocks.TextureJoins;
import com.evmevel.navigation.NavigationService;
import com.evmevel.render.DiagonalPortholeProjection;
import com.evmevel.render.DiagonalWallGeometry;
import com.evmevel.render.PanelBoxEmitter;
import com.evmevel.render.PanelQuadSink;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.ScreenRenderPose;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.surface.WindowOutline;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableLight;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.BiPredicate;

import javax.imageio.ImageIO;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.lwjgl.BufferUtils;

/**
 * Renderer of the programmable screen, housing, wall and light tiles. Drawing goes through the GL
 * state of the client; the animation cache, porthole groups and light groups it builds are plain
 * data that the retained renderers and checks read.
 */
public class TEAnimatedScreenSelector extends TileEntitySpecialRenderer<TileEntityAnimatedScreenSelector> {
    /** Set while a capture wants housings without their display artwork. */
    public static boolean suppressDisplayContent;
    /** Scan limit of one porthole or light discovery. */
    private static final int SCAN_LIMIT = 4096;
    /** Animation strips by key; a failed load caches its one-frame static fallback. */
    private static final Map<String, AnimData> ANIM_CACHE = new HashMap<>();

    /** An uploaded animation strip: frameCount square frames stacked vertically. */
    static final class AnimData {
        /**
         * Either the dynamic strip registered under the _animated.png name or, after a failed
         * load, the static png location, which this class never registers.
         */
        final ResourceLocation texture;
        /**
         * Always at least 1. An uploaded strip gets its height divided by its width, and the
         * fallback always gets 1; callers treat 1 as a request for the static sprite.
         */
        final int frameCount;

        AnimData(ResourceLocation texture, int frameCount) {
            this.texture = texture;
            this.frameCount = frameCount;
        }
    }

    /** A joined rectangle of lights facing one way, with each member's share of the artwork. */
    public static final class LightGroup {
        public final EnumFacing right, up;
        /**
         * minAxis and minY are the group's lowest coordinates along right and up. columns and rows
         * are its size in blocks, 1 and 1 for a light standing alone.
         */
        public final int minAxis, minY, columns, rows;

        LightGroup(EnumFacing right, EnumFacing up, int minAxis, int minY, int columns, int rows) {
            this.right = right;
            this.up = up;
            this.minAxis = minAxis;
            this.minY = minY;
            this.columns = columns;
            this.rows = rows;
        }

        /**
         * left and right bound the member's horizontal share of the artwork. With minAxis 10 and 3
         * columns, a light at axis 11 gets 1/3 to 2/3.
         */
        public double left(BlockPos pos) { return (PanelPlane.axis(pos, right) - minAxis) / (double) columns; }
        public double right(BlockPos pos) { return (PanelPlane.axis(pos, right) - minAxis + 1) / (double) columns; }
        /** Texture v grows downwards, so the top row starts at 0. */
        public double top(BlockPos pos) { return (rows - 1 - (PanelPlane.axis(pos, up) - minY)) / (double) rows; }
        /**
         * With minY 5 and 2 rows, the lower light (axis 5) gets top 0.5 and bottom 1.0, and the
         * upper light gets 0 to 0.5.
         */
        public double bottom(BlockPos pos) { return (rows - (PanelPlane.axis(pos, up) - minY)) / (double) rows; }
    }

    /** A joined rectangle of porthole walls sharing one window outline. */
    public static final class PortholeGroup {
        public final EnumFacing right, up;
        /**
         * shape and extraBorder are passed on to the outline. extraBorder is 1 for full-depth
         * porthole blocks and 0 otherwise.
         */
        public final int minAxis, minY, columns, rows, shape, extraBorder;
        private final WindowOutline outline;

        PortholeGroup(EnumFacing right, EnumFacing up, int minAxis, int minY, int columns, int rows, int shape,
                int extraBorder) {
            this.right = right;
            this.up = up;
            this.minAxis = minAxis;
            this.minY = minY;
            this.columns = columns;
            this.rows = rows;
            this.shape = shape;
            this.extraBorder = extraBorder;
            // The outline is built once per group, so every member of a joined window reads its
            // slice from the same outline.
            this.outline = new PortholeHex(columns, rows, shape, extraBorder);
        }

        /** The member's cell of the window, counted along the group's own axes. */
        public WindowOutline.Slice slice(BlockPos pos) {
            return slice(pos, right, up);
        }

        /**
         * The cell seen along other axes: a reversed axis mirrors the cell index, so a member
         * drawn from the other side still gets the matching piece.
         */
        public WindowOutline.Slice slice(BlockPos pos, EnumFacing alongRight, EnumFacing alongUp) {
            // Cell indices are offsets from the group's lowest corner, counted along its own right
            // and up axes.
            int column = PanelPlane.axis(pos, right) - minAxis;
            int row = PanelPlane.axis(pos, up) - minY;
            // Example: in a 3-column group, column 0 seen along the opposite right axis becomes
            // column 2.
            if (alongRight != right) column = columns - 1 - column;
            if (alongUp != up) row = rows - 1 - row;
            // Clamping puts a position outside the group's rectangle on the nearest edge cell
            // instead of indexing past the outline.
            return outline.slice(Math.max(0, Math.min(columns - 1, column)), Math.max(0, Math.min(rows - 1, row)));
        }
    }

    /**
     * Dispatches on the tile type and its block. Lights and walls return after their own handling,
     * and only screens reach the pose and artwork path below. A tile without a world draws
     * nothing.
     */
    @Override
    public void func_192841_a(TileEntityAnimatedScreenSelector tile, double x, double y, double z, float partialTicks,
            int destroyStage, float alpha) {
        if (tile == null || tile.func_145831_w() == null) return;
        World world = tile.func_145831_w();
        IBlockState state = world.func_180495_p(tile.func_174877_v());
        // Light tiles always return from this branch. Their group and visible-face lookups run
        // only while the block is still a selector with a FACING property.
        if (tile instanceof TileEntityProgrammableLight) {
            if (state.func_177230_c() instanceof BlockAnimatedScreenSelector) {
                EnumFacing facing = state.func_177229_b(BlockAnimatedScreenSelector.FACING);
                lightGroup((TileEntityProgrammableLight) tile, state);
                lightVisibleFaces(tile, facing);
            }
            return;
        }
        // Every wall tile ends here, porthole or not; GlassVehicleDisplayRenderer.diagonal draws
        // it.
        if (state.func_177230_c() instanceof BlockProgrammableWall) {
            BlockProgrammableWall block = (BlockProgrammableWall) state.func_177230_c();
            // A diagonal porthole joined at its corner is drawn solid, so it skips window
            // grouping. For other portholes, portholeGroup fills the world's group cache on a miss
            // before the wall is drawn.
            if (block.isPortholeShape() && !solidDiagonalPortholeJunction(tile, state)) portholeGroup(tile, state);
            GlassVehicleDisplayRenderer.diagonal(tile, state, x, y, z);
            return;
        }
        // Walls are handled above, so this flag only stops screen contents: the chip reader, the
        // surfaces and the artwork all come after it.
        if (suppressDisplayContent) return;
        ScreenChipRenderer.reader(tile, state, x, y, z, partialTicks);
        com.evmevel.screen.ScreenFamily family = RedstoneScreenInteractions.family(state.func_177230_c());
        // The surfaces are laid out in sixteenths as for facing north; the screen's pose turns them into the block.
        GlStateManager.func_179094_E();
        // The finally block pops the matrix on every exit, including the early return after a
        // surface renderer has drawn the primary slot.
        try {
            GlStateManager.func_179137_b(x, y, z);
            // Without a screen family no pose is applied, and the artwork quad is drawn in the
            // translated block space as a flat surface.
            if (family != null) GlStateManager.func_179110_a(pose(tile, state, family));
            if (family != null && drawSurfaces(tile, state)) return;
            // Operator precedence makes this read as (signal > 0) != inverted. With redstone off
            // the screen is always powered. With redstone on and inverted, a level of 0 powers it
            // and any signal turns it off.
            boolean powered = !tile.isRedstoneEnabled() || tile.getSignalLevel() > 0 != tile.isRedstoneInverted();
            int choice = tile.getSurfaceTexture(0);
            // A non-positive surface choice falls back to the index of the selected screen's
            // static artwork.
            if (choice <= 0) choice = ScreenHousingTextures.screenIndex(tile.getSelectedScreen() + "_static");
            // Display mode 2 asks for animation, and the speed index sets the ticks per frame
            // inside resolveDisplay.
            double[] uv = bindDisplay(tile, choice, powered, tile.getDisplayMode() == 2, tile.getAnimationSpeedIndex());
            ScreenSurface.Quad quad = ScreenSurface.quad(family != null && family.horizontal ? ScreenSurface.Kind.CONSOLE
                    : ScreenSurface.Kind.FLAT, false);
            net.minecraft.client.renderer.Tessellator tessellator = net.minecraft.client.renderer.Tessellator.func_178181_a();
            BufferBuilder buffer = tessellator.func_178180_c();
            // Mode 7 is GL quads. The format carries position, texture and normal, which matches
            // the three calls per vertex in drawDiagonalInputQuad.
            buffer.func_181668_a(7, net.minecraft.client.renderer.vertex.DefaultVertexFormats.field_181703_c);
            drawDiagonalInputQuad(buffer, quad, uv, false);
            tessellator.func_78381_a();
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Every pose call reuses this one buffer, so the data a call returns stays valid only until
     * the next call.
     */
    private static final FloatBuffer POSE = BufferUtils.createFloatBuffer(16);

    /** The screen's pose: its surfaces' sixteenths, laid out as for facing north, into the block. */
    private static FloatBuffer pose(TileEntityAnimatedScreenSelector tile, IBlockState state,
            com.evmevel.screen.ScreenFamily family) {
        // ScreenRenderPose fills a 16-value matrix from the family's decoding of the block
        // metadata, the ceiling mount and the ceiling position.
        double[] pose = new double[16];
        ScreenRenderPose.write(family, family.decode(state.func_177230_c().func_176201_c(state)),
                tile.isCeilingMounted(), tile.getCeilingPosition(-1), pose);
        // Clearing, filling and flipping leaves position 0 and limit 16, so GL reads the whole
        // matrix.
        POSE.clear();
        for (double value : pose) POSE.put((float) value);
        POSE.flip();
        return POSE;
    }

    /**
     * Draws the redstone rows, vehicle instrument, chip contents or live map each surface slot shows: the primary
     * and secondary slots, or the halves of a split primary surface holding rows or an instrument
     * in place of the primary. True when the primary slot shows one of them instead of artwork.
     */
    private static boolean drawSurfaces(TileEntityAnimatedScreenSelector tile, IBlockState state) {
        // With a split surface, the loop visits slots 1 to 3 and primary starts true, because the
        // halves replace the primary artwork. Otherwise it visits slots 0 and 1, and only a
        // handled slot 0 suppresses the artwork.
        boolean halves = tile.hasSplitRedstone() || tile.hasSplitVehiclePanel(0), primary = halves;
        for (int slot = halves ? 1 : 0; slot < (halves ? 4 : 2); slot++) {
            // Slots the block cannot show are skipped before their choice is read.
            if (!RedstoneScreenInteractions.supportsSlot(state.func_177230_c(), slot)) continue;
            int choice = tile.getSurfaceTexture(slot);
            if (choice == TileEntityAnimatedScreenSelector.REDSTONE_SURFACE && tile.publishesRedstoneRows(slot))
                RedstoneScreenRenderer.draw(tile.redstoneScreen(slot), state);
            else if (VehicleInstrument.includes(choice)) RedstoneScreenRenderer.drawVehicle(tile, state, slot);
            else if (choice == TileEntityAnimatedScreenSelector.NAVIGATION_SURFACE && NavigationService.selected(tile, slot))
                NavigationMapRenderer.display(tile, slot);
            else if (choice == TileEntityAnimatedScreenSelector.CHIP_SURFACE) ScreenChipRenderer.display(tile, state, slot);
            else continue;
            // This line is reached only when a branch above drew something; the final else
            // continues past it.
            primary |= slot == 0;
        }
        return primary;
    }

    // Display artwork.

    /**
     * Binds the artwork of a choice and returns its window {v0, v1, u0, u1}: a frame of the
     * animation strip when powered and animated, else the static sprite in the block atlas.
     */
    public static double[] bindDisplay(TileEntity tile, int choice, boolean powered, boolean animated, int speed) {
        // resolveDisplay fills uv. The texture is bound only when a texture manager exists and a
        // location came back.
        double[] uv = new double[4];
        ResourceLocation texture = resolveDisplay(tile, choice, powered, animated, speed, uv);
        TextureManager textures = Minecraft.func_71410_x().func_110434_K();
        if (textures != null && texture != null) textures.func_110577_a(texture);
        return uv;
    }

    /** Same choice rules as bindDisplay, filling uv and returning the texture to bind. */
    public static ResourceLocation resolveDisplay(TileEntity tile, int choice, boolean powered, boolean animated,
            int speed, double[] uv) {
        // Animation needs power, an animated display mode, a valid choice and a catalog source. If
        // any of these tests fails, the code falls through to the static sprite below.
        if (powered && animated && ScreenHousingTextures.validChoice(choice)) {
            JsonSource source = JsonSource.of(choice);
            if (source != null) {
                AnimData data = source.input ? inputAnimData(source.id) : animData(source.id);
                // A one-frame strip, including a cached load failure, also falls through to the
                // atlas sprite.
                if (data.frameCount > 1) {
                    // Without a world the time is 0, so the first frame is shown.
                    long time = tile != null && tile.func_145831_w() != null ? tile.func_145831_w().func_82737_E() : 0L;
                    int ticks = Math.max(1, ScreenBehavior.animationTicks(speed));
                    // Example: world time 250, 4 ticks per frame and 10 frames give frame 62 % 10
                    // = 2, so v runs from 0.2 to 0.3 across the full u range. The max(1, ...)
                    // above keeps a zero tick count from dividing by zero.
                    int frame = (int) ((time / ticks) % data.frameCount);
                    uv[0] = frame / (double) data.frameCount;
                    uv[1] = (frame + 1) / (double) data.frameCount;
                    uv[2] = 0.0;
                    uv[3] = 1.0;
                    return data.texture;
                }
            }
        }
        // An invalid choice uses entry 0's texture instead.
        TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
                .func_110572_b(ScreenHousingTextures.texture(ScreenHousingTextures.validChoice(choice) ? choice : 0, true));
        // The order {v0, v1, u0, u1} matches the animated branch and what drawDiagonalInputQuad
        // reads.
        uv[0] = sprite.func_94206_g();
        uv[1] = sprite.func_94210_h();
        uv[2] = sprite.func_94209_e();
        uv[3] = sprite.func_94212_f();
        // The block atlas is bound because the sprite's coordinates are fractions of that atlas.
        return TextureMap.field_110575_b;
    }

    /** The screen or input id a finish's source names, read from its catalog entry. */
    private static final class JsonSource {
        final String id;
        final boolean input;

        private JsonSource(String id, boolean input) {
            this.id = id;
            this.input = input;
        }

        static JsonSource of(int choice) {
            com.google.gson.JsonObject entry = ScreenHousingTextures.entry(choice);
            // An entry without a source field gives null, and resolveDisplay then shows the static
            // sprite.
            if (entry == null || !entry.has("source")) return null;
            // A trailing _static is dropped, and a console_inputs/ prefix marks an input. For
            // example, console_inputs/lever_static gives id lever with input true.
            String source = entry.get("source").getAsString().replaceFirst("_static$", "");
            boolean input = source.startsWith("console_inputs/");
            return new JsonSource(input ? source.substring("console_inputs/".length()) : source, input);
        }
    }

    private static AnimData animData(String id) {
        String screen = ScreenHousingTextures.canonicalScreen(id);
        return animation(screen, "textures/screens/" + screen);
    }

    private static AnimData inputAnimData(String id) {
        String input = ScreenHousingTextures.canonicalInput(id);
        // The input: prefix keeps an input and a screen with the same canonical name in separate
        // cache entries. Their texture roots already differ by folder.
        return animation("input:" + input, "textures/console_inputs/" + input);
    }

    /** Whether the choice shows the retained Engineering screen, whose pixels are cropped. */
    private static boolean engineeringChoice(int choice) {
        return ScreenHousingTextures.validChoice(choice)
                && "engineering_screen".equals(ScreenHousingTextures.IDS[choice]);
    }

    /**
     * One cached lookup per key. A strip that cannot be read falls back to the authored static
     * image as one frame, and is not retried until clearCache.
     */
    private static synchronized AnimData animation(String key, String root) {
        // This method is synchronized with clearCache, so a lookup never sees the map in the
        // middle of a clear. The first caller for a key does the load, and every later caller gets
        // the cached result, success or fallback.
        AnimData cached = ANIM_CACHE.get(key);
        if (cached != null) return cached;
        Minecraft mc = Minecraft.func_71410_x();
        AnimData result;
        try {
            // Decoding happens before upload, so a decode failure lands in the catch with nothing
            // registered.
            BufferedImage strip = decodeCompactAnimation(mc.func_110442_L(), root);
            ResourceLocation location = new ResourceLocation("evmevel", root + "_animated.png");
            TextureManager textures = mc.func_110434_K();
            // The strip is registered under the _animated.png name, which clearCache later
            // deletes.
            if (textures != null) textures.func_110579_a(location, new DynamicTexture(strip));
            // Frames are square, so a 16 by 160 strip gives 10 frames. A strip wider than it is
            // tall gives 0, which is raised to 1.
            result = new AnimData(location, Math.max(1, strip.getHeight() / Math.max(1, strip.getWidth())));
        } catch (IOException | RuntimeException failed) {
            // RuntimeException is caught as well, so a malformed packed animation also caches the
            // one-frame fallback instead of failing on every render.
            result = new AnimData(new ResourceLocation("evmevel", root + "_static.png"), 1);
        }
        ANIM_CACHE.put(key, result);
        return result;
    }

    /**
     * Reads root_animated.png, else the packed root_animated.anim over root_static.png. Throws
     * IOException when neither gives an image.
     */
    private static BufferedImage decodeCompactAnimation(IResourceManager resources, String root) throws IOException {
        // Throwing here sends the caller to its static fallback.
        if (resources == null) throw new IOException("No resource manager");
        IOException failure;
        try (IResource resource = resources.func_110536_a(new ResourceLocation("evmevel", root + "_animated.png"));
                InputStream input = resource.func_110527_b()) {
            BufferedImage image = ImageIO.read(input);
            if (image == null) throw new IOException("Invalid animation strip " + root);
            return image;
        } catch (java.io.FileNotFoundException missing) {
            // Only a missing png falls through to the packed form. A png that exists but cannot be
            // read propagates its IOException.
            failure = missing;
        }
        // The packed path needs both the .anim data and the static base image. The decoder gets
        // the base image and the packed stream and returns the finished strip.
        try (IResource packed = resources.func_110536_a(new ResourceLocation("evmevel", root + "_animated.anim"));
                IResource base = resources.func_110536_a(new ResourceLocation("evmevel", root + "_static.png"));
                InputStream encoded = packed.func_110527_b(); InputStream stationary = base.func_110527_b()) {
            BufferedImage baseImage = ImageIO.read(stationary);
            if (baseImage == null) throw new IOException("Invalid animation base " + root);
            return CompactAnimationDecoder.decode(baseImage, encoded).strip;
        } catch (java.io.FileNotFoundException missing) {
            // When neither form exists, the first missing-file exception is thrown with the second
            // one attached, so both missing names are reported.
            failure.addSuppressed(missing);
            throw failure;
        }
    }

    /** Drops every cached strip and its uploaded texture, so a resource reload reads them again. */
    public static synchronized void clearCache() {
        TextureManager textures = Minecraft.func_71410_x().func_110434_K();
        for (AnimData data : ANIM_CACHE.values()) {
            // Textures are deleted only for entries with more than one frame; fallback entries
            // always have exactly one.
            if (textures != null && data.frameCount > 1) textures.func_147645_c(data.texture);
        }
        ANIM_CACHE.clear();
    }

    // Housing.

    /** The main finish of the housing, else the block's own artwork. */
    public static TextureAtlasSprite wallSprite(TileEntityAnimatedScreenSelector tile) {
        int housing = tile.getHousingTexture();
        // A negative or invalid housing index uses the default metal side artwork.
        String texture = housing >= 0 && ScreenHousingTextures.validChoice(housing)
                ? ScreenHousingTextures.texture(housing) : "evmevel:blocks/programmable_glass/metal_side";
        return Minecraft.func_71410_x().func_147117_R().func_110572_b(texture);
    }

    /** The brightest packed light of the tile's open neighbours; its own light when all are solid. */
    public static int neighborLight(TileEntityAnimatedScreenSelector tile) {
        World world = tile.func_145831_w();
        BlockPos pos = tile.func_174877_v();
        // best starts as the tile's own light. bestLevel starts at -1, so the first open neighbour
        // replaces it even at level 0.
        int best = world.func_175626_b(pos, 0), bestLevel = -1;
        for (EnumFacing side : EnumFacing.values()) {
            BlockPos next = pos.func_177972_a(side);
            if (world.func_180495_p(next).func_185914_p()) continue;
            int packed = world.func_175626_b(next, 0);
            // The packed value keeps block light in its low 16 bits and sky light in its high
            // bits. The larger half ranks neighbours, the winner's whole packed value is returned,
            // and a tie keeps the earlier side in EnumFacing order.
            int level = Math.max(packed & 0xFFFF, packed >>> 16);
            if (level > bestLevel) {
                bestLevel = level;
                best = packed;
            }
        }
        return best;
    }

    // Lights.

    public static LightGroup lightGroup(TileEntityProgrammableLight tile, IBlockState state) {
        // Returns the cached group when the cache has one, otherwise a one-block group in the
        // light's own plane.
        LightGroup group = LightGroupCache.get(tile, state);
        return group != null ? group : single(tile.func_174877_v(), state);
    }

    private static LightGroup single(BlockPos pos, IBlockState state) {
        EnumFacing right = planeRight(state.func_177229_b(BlockAnimatedScreenSelector.FACING));
        EnumFacing up = planeUp(state.func_177229_b(BlockAnimatedScreenSelector.FACING));
        return new LightGroup(right, up, PanelPlane.axis(pos, right), PanelPlane.axis(pos, up), 1, 1);
    }

    private static EnumFacing planeRight(EnumFacing facing) {
        // For a wall light, right is one clockwise turn from the facing seen from above, so a
        // north-facing light has EAST as right. Floor and ceiling lights use EAST.
        return facing.func_176740_k() == EnumFacing.Axis.Y ? EnumFacing.EAST : facing.func_176746_e();
    }

    private static EnumFacing planeUp(EnumFacing facing) {
        // Up is world UP for wall lights. A light facing up uses SOUTH and one facing down uses
        // NORTH, so right and up always span the plane the light faces out of.
        return facing == EnumFacing.UP ? EnumFacing.SOUTH : facing == EnumFacing.DOWN ? EnumFacing.NORTH : EnumFacing.UP;
    }

    /**
     * The joined lights around the tile: lights of the same block, facing and artwork with joining
     * on, in the plane. A connected set that fills its bounding rectangle shares one group; any
     * other set leaves each member on its own.
     */
    public static Map<BlockPos, LightGroup> discoverLightGroups(TileEntityProgrammableLight tile, IBlockState state,
            Consumer<BlockPos> include) {
        Map<BlockPos, LightGroup> result = new LinkedHashMap<>();
        BlockPos origin = tile.func_174877_v();
        // The origin is reported before any early return, so the consumer always sees at least
        // that position.
        include.accept(origin);
        if (!(state.func_177230_c() instanceof BlockAnimatedScreenSelector)) {
            // A block that is no longer a selector gets a one-block group on the EAST and UP axes,
            // keyed by its immutable position.
            result.put(origin.func_185334_h(), new LightGroup(EnumFacing.EAST, EnumFacing.UP,
                    origin.func_177958_n(), origin.func_177956_o(), 1, 1));
            return result;
        }
        EnumFacing facing = state.func_177229_b(BlockAnimatedScreenSelector.FACING);
        World world = tile.func_145831_w();
        // With joining off, the light stands alone and no neighbours are probed.
        if (!tile.isJoin()) {
            result.put(origin.func_185334_h(), single(origin, state));
            return result;
        }
        String art = tile.activeFaceTexture();
        // A neighbour joins only if it is the same block, faces the same way, has joining on and
        // shows the same face artwork. Objects.equals is used, so two null artworks count as a
        // match.
        Set<BlockPos> members = flood(origin, planeRight(facing), planeUp(facing), include, (from, pos) -> {
            IBlockState other = world.func_180495_p(pos);
            TileEntity te = world.func_175625_s(pos);
            return other.func_177230_c() == state.func_177230_c()
                    && other.func_177229_b(BlockAnimatedScreenSelector.FACING) == facing
                    && te instanceof TileEntityProgrammableLight && ((TileEntityProgrammableLight) te).isJoin()
                    && java.util.Objects.equals(art, ((TileEntityProgrammableLight) te).activeFaceTexture());
        });
        EnumFacing right = planeRight(facing), up = planeUp(facing);
        int[] box = bounds(members, right, up);
        // Long multiplication keeps the area from overflowing. Example: three lights in an L shape
        // fill 3 cells of their 2 by 2 box, so 4 != 3 and each light keeps a 1 by 1 group.
        boolean full = (long) (box[1] - box[0] + 1) * (box[3] - box[2] + 1) == members.size();
        LightGroup shared = full ? new LightGroup(right, up, box[0], box[2], box[1] - box[0] + 1, box[3] - box[2] + 1) : null;
        for (BlockPos pos : members) {
            // Every reached member gets an entry, so one discovery answers the whole set.
            result.put(pos.func_185334_h(), shared != null ? shared : new LightGroup(right, up,
                    PanelPlane.axis(pos, right), PanelPlane.axis(pos, up), 1, 1));
        }
        return result;
    }

    public static int lightVisibleFaces(TileEntityAnimatedScreenSelector tile, EnumFacing facing) {
        return LightGroupCache.visibleFaces(tile, facing);
    }

    /**
     * Bit i (i the index of a local face, NORTH the front) is set when that face is not hidden by
     * an opaque neighbour or by a joined light facing the same way.
     */
    public static int discoverLightVisibleFaces(TileEntityAnimatedScreenSelector tile, EnumFacing facing) {
        World world = tile.func_145831_w();
        BlockPos pos = tile.func_174877_v();
        IBlockState own = world.func_180495_p(pos);
        int mask = 0;
        for (EnumFacing local : EnumFacing.values()) {
            // Each local face is turned into its world side before the neighbour is looked up.
            BlockPos next = pos.func_177972_a(lightWorldSide(facing, local));
            IBlockState neighbour = world.func_180495_p(next);
            boolean hidden = neighbour.func_185914_p();
            // The front (local NORTH) is hidden only by an opaque neighbour. The other faces are
            // also hidden by a neighbouring block of the same selector type that faces the same
            // way.
            if (!hidden && local != EnumFacing.NORTH && neighbour.func_177230_c() == own.func_177230_c()
                    && neighbour.func_177230_c() instanceof BlockAnimatedScreenSelector) {
                hidden = neighbour.func_177229_b(BlockAnimatedScreenSelector.FACING) == facing;
            }
            // The bit index is the local face's EnumFacing index, so a selector open on every side
            // gives 0b111111.
            if (!hidden) mask |= 1 << local.func_176745_a();
        }
        return mask;
    }

    /** The world side of a local face of a selector facing the given way (local NORTH is the front). */
    public static EnumFacing lightWorldSide(EnumFacing facing, EnumFacing local) {
        // For wall facings, local UP and DOWN stay as they are. The other faces turn clockwise
        // once per quarter turn from NORTH, counted by horizontal index. Facing EAST gives (3 - 2
        // + 4) % 4 = 1 turn, so local NORTH maps to EAST and local EAST to SOUTH.
        if (facing.func_176740_k() != EnumFacing.Axis.Y) {
            if (local.func_176740_k() == EnumFacing.Axis.Y) return local;
            EnumFacing result = local;
            for (int i = 0; i < (facing.func_176736_b() - EnumFacing.NORTH.func_176736_b() + 4) % 4; i++) {
                result = result.func_176746_e();
            }
            return result;
        }
        // For floor and ceiling facings, front and back follow the facing, local UP and DOWN
        // follow planeUp, and EAST and WEST are unchanged.
        switch (local) {
            case NORTH: return facing;
            case SOUTH: return facing.func_176734_d();
            case UP: return planeUp(facing);
            case DOWN: return planeUp(facing).func_176734_d();
            default: return local;
        }
    }

    // Portholes.

    public static PortholeGroup portholeGroup(TileEntityAnimatedScreenSelector tile, IBlockState state) {
        World world = tile.func_145831_w();
        // Groups are cached per world, and a cache hit answers without probing any neighbour.
        PortholeGroupCache.Cache cache = PortholeGroupCache.cache(world);
        PortholeGroup group = cache.get(tile.func_174877_v());
        if (group != null) return group;
        // Every position the flood probes goes into the dependencies, whether it was accepted or
        // not, so the installed groups are recorded together with every border position that was
        // looked at.
        PortholeGroupCache.Dependencies dependencies = new PortholeGroupCache.Dependencies();
        Map<BlockPos, PortholeGroup> groups = discoverPortholeGroups(tile, state, dependencies::include);
        // All members' groups are installed together, so later tiles of the same window hit the
        // cache.
        cache.install(groups, dependencies);
        group = groups.get(tile.func_174877_v());
        // If the discovery has no entry for this position, the tile gets a one-cell window of its
        // own.
        return group != null ? group : unitPorthole(tile, state);
    }

    /** Full-depth porthole blocks widen the frame by one border step. */
    private static int portholeBorder(IBlockState state) {
        return state.func_177230_c() instanceof BlockProgrammablePortholeBlock ? 1 : 0;
    }

    private static EnumFacing wallFacing(IBlockState state) {
        return state.func_177230_c() instanceof BlockProgrammableWall
                ? state.func_177229_b(BlockProgrammableWall.FACING) : EnumFacing.NORTH;
    }

    private static EnumFacing portholeUp(TileEntityAnimatedScreenSelector tile, IBlockState state) {
        EnumFacing facing = wallFacing(state);
        // A diagonal wall at half height takes the reverse of its facing as up. Every other wall
        // uses planeUp of its facing.
        return state.func_177230_c() instanceof BlockProgrammableWall
                && ((BlockProgrammableWall) state.func_177230_c()).isDiagonalShape() && tile.isDiagonalHalfHeight()
                ? facing.func_176734_d() : planeUp(facing);
    }

    private static PortholeGroup unitPorthole(TileEntityAnimatedScreenSelector tile, IBlockState state) {
        EnumFacing right = planeRight(wallFacing(state)), up = portholeUp(tile, state);
        BlockPos pos = tile.func_174877_v();
        return new PortholeGroup(right, up, PanelPlane.axis(pos, right), PanelPlane.axis(pos, up), 1, 1,
                tile.getPortholeShape(), portholeBorder(state));
    }

    /**
     * Porthole walls of the same block, facing and shape, all with joining on, join across the
     * plane; a set that fills its bounding rectangle shares one window.
     */
    private static Map<BlockPos, PortholeGroup> discoverPortholeGroups(TileEntityAnimatedScreenSelector tile,
            IBlockState state, Consumer<BlockPos> include) {
        Map<BlockPos, PortholeGroup> result = new LinkedHashMap<>();
        BlockPos origin = tile.func_174877_v();
        include.accept(origin);
        // With joining off, no neighbours are probed and the tile is a one-cell window.
        if (!tile.isJoinPortholes()) {
            result.put(origin.func_185334_h(), unitPorthole(tile, state));
            return result;
        }
        World world = tile.func_145831_w();
        EnumFacing facing = wallFacing(state);
        int shape = tile.getPortholeShape();
        EnumFacing up = portholeUp(tile, state), right = planeRight(facing);
        // The wall join rules (same block and facing, matching depth, both opted in, both texture
        // policies agreeing) decide each edge; the aperture shape must match as well.
        Set<BlockPos> members = flood(origin, right, up, include, (from, next) -> {
            // The shape test is added here; TextureJoins.joined settles the wall rules for the
            // edge from one position to the next.
            TileEntity te = world.func_175625_s(next);
            return te instanceof TileEntityAnimatedScreenSelector
                    && ((TileEntityAnimatedScreenSelector) te).getPortholeShape() == shape
                    && TextureJoins.joined(world, from, next);
        });
        int[] box = bounds(members, right, up);
        // A set that does not fill its box gives every member a one-cell window with the same
        // shape and border, so joining never produces a partial window.
        boolean full = (long) (box[1] - box[0] + 1) * (box[3] - box[2] + 1) == members.size();
        PortholeGroup shared = full ? new PortholeGroup(right, up, box[0], box[2], box[1] - box[0] + 1,
                box[3] - box[2] + 1, shape, portholeBorder(state)) : null;
        for (BlockPos pos : members) {
            result.put(pos.func_185334_h(), shared != null ? shared : new PortholeGroup(right, up,
                    PanelPlane.axis(pos, right), PanelPlane.axis(pos, up), 1, 1, shape, portholeBorder(state)));
        }
        return result;
    }

    /** The positions reached from origin across the plane by edges the predicate accepts. */
    private static Set<BlockPos> flood(BlockPos origin, EnumFacing right, EnumFacing up, Consumer<BlockPos> include,
            BiPredicate<BlockPos, BlockPos> edge) {
        // This is a breadth-first search over the four in-plane neighbours. Positions are made
        // immutable so that set lookups compare coordinates.
        Set<BlockPos> members = new HashSet<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        BlockPos start = origin.func_185334_h();
        members.add(start);
        open.add(start);
        EnumFacing[] steps = {right, right.func_176734_d(), up, up.func_176734_d()};
        // The scan stops once SCAN_LIMIT members are found, checked both at the queue and before
        // each probe, so a very large connected wall yields a partial member set.
        while (!open.isEmpty() && members.size() < SCAN_LIMIT) {
            BlockPos pos = open.poll();
            for (EnumFacing step : steps) {
                BlockPos next = pos.func_177972_a(step).func_185334_h();
                if (members.contains(next) || members.size() >= SCAN_LIMIT) continue;
                // include sees every probed neighbour before the edge test, whether or not it then
                // joins.
                include.accept(next);
                if (edge.test(pos, next)) {
                    members.add(next);
                    open.add(next);
                }
            }
        }
        return members;
    }

    private static int[] bounds(Set<BlockPos> members, EnumFacing right, EnumFacing up) {
        // box holds {min right, max right, min up, max up}. members always contains the start, so
        // the sentinel values are always replaced.
        int[] box = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (BlockPos pos : members) {
            int a = PanelPlane.axis(pos, right), b = PanelPlane.axis(pos, up);
            box[0] = Math.min(box[0], a);
            box[1] = Math.max(box[1], a);
            box[2] = Math.min(box[2], b);
            box[3] = Math.max(box[3], b);
        }
        return box;
    }

    /** The projection that bends porthole geometry onto a diagonal wall; null for a flat wall. */
    public static DiagonalPortholeMesh portholeMesh(TileEntityAnimatedScreenSelector tile, IBlockState state) {
        // Only diagonal-shape walls get a mesh, built from the tile's diagonal mode and the
        // block's inverted property.
        if (!(state.func_177230_c() instanceof BlockProgrammableWall)
                || !((BlockProgrammableWall) state.func_177230_c()).isDiagonalShape()) return null;
        return new DiagonalPortholeMesh(diagonalMode(tile), inverted(state), Double.NaN, Double.NaN,
                new double[] {16.0, 16.0, 16.0});
    }

    private static int diagonalMode(TileEntityAnimatedScreenSelector tile) {
        // Half height (2) takes priority over full width (1); a tile with neither gives 0.
        return tile.isDiagonalHalfHeight() ? 2 : tile.isDiagonalFullWidth() ? 1 : 0;
    }

    private static boolean inverted(IBlockState state) {
        return state.func_177230_c() instanceof BlockProgrammableWall
                && ((BlockProgrammableWall) state.func_177230_c()).isDiagonalShape()
                && state.func_177229_b(BlockProgrammableWall.INVERTED);
    }

    /** A diagonal porthole wall joined to another at its corner is drawn solid, without a window. */
    public static boolean solidDiagonalPortholeJunction(TileEntityAnimatedScreenSelector tile, IBlockState state) {
        // True only for diagonal porthole walls whose diagonal join value is non-zero.
        return state.func_177230_c() instanceof BlockProgrammableWall
                && ((BlockProgrammableWall) state.func_177230_c()).isDiagonalShape()
                && ((BlockProgrammableWall) state.func_177230_c()).isPortholeShape()
                && tile.getDiagonalJoin() != 0;
    }

    /** Drops the porthole and light groups of a world (and of its vehicle views' parent world). */
    public static void unloadGroups(World world) {
        // A null world is ignored. Otherwise both group caches drop that world's entries.
        if (world == null) return;
        PortholeGroupCache.unload(world);
        LightGroupCache.unload(world);
    }

    // Geometry, in sixteenths of the block, front face at z = 0.

    private static final PanelBoxEmitter.Sink<BufferBuilder, TextureAtlasSprite> BOX = TEAnimatedScreenSelector::quad;
    /**
     * Unpacks each corner array into quad's flat coordinate list for projected porthole geometry.
     */
    private static final PanelQuadSink<BufferBuilder, TextureAtlasSprite> PROJECTED =
            (buffer, material, atlas, a, b, c, d) -> quad(buffer, material, a[0], a[1], a[2], b[0], b[1], b[2],
                    c[0], c[1], c[2], d[0], d[1], d[2]);

    /** One quad with the sprite mapped by the plane its normal mostly faces. */
    static void quad(BufferBuilder buffer, TextureAtlasSprite sprite, double x0, double y0, double z0, double x1,
            double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3) {
        // The normal is the cross product of the edges from corner 0 to corner 1 and from corner 0
        // to corner 3, then normalised.
        double ax = x1 - x0, ay = y1 - y0, az = z1 - z0, bx = x3 - x0, by = y3 - y0, bz = z3 - z0;
        double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate quad, such as one squashed to a line, has no usable normal and is dropped.
        if (length < 1.0E-9) return;
        nx /= length;
        ny /= length;
        nz /= length;
        double[][] points = {{x0, y0, z0}, {x1, y1, z1}, {x2, y2, z2}, {x3, y3, z3}};
        for (double[] p : points) {
            double u, v;
            // Texture coordinates come from projecting onto the plane the normal mostly faces. An
            // x-facing quad maps z to u and 16 - y to v, a y-facing quad maps x and z, and a
            // z-facing one maps x and 16 - y, so v grows downwards on upright faces.
            if (Math.abs(nx) >= Math.abs(ny) && Math.abs(nx) >= Math.abs(nz)) {
                u = p[2];
                v = 16.0 - p[1];
            } else if (Math.abs(ny) >= Math.abs(nz)) {
                u = p[0];
                v = p[2];
            } else {
                u = p[0];
                v = 16.0 - p[1];
            }
            // Without a sprite, sixteenths map straight to 0..1 texture space. With a sprite, they
            // are clamped and interpolated inside it.
            buffer.func_181662_b(p[0], p[1], p[2])
                    .func_187315_a(sprite == null ? u / 16.0 : sprite.func_94214_a(clamp16(u)),
                            sprite == null ? v / 16.0 : sprite.func_94207_b(clamp16(v)))
                    .func_181663_c((float) nx, (float) ny, (float) nz);
            buffer.func_181675_d();
        }
    }

    /**
     * Keeps sprite lookups inside the sprite: a v of 24 reads at 16, and a u of -2 reads at 0.
     */
    private static double clamp16(double value) {
        return Math.max(0.0, Math.min(16.0, value));
    }

    /** A box of the wall: wall material on the faces, metal on the recess sides (x = x0, x = x1). */
    public static void drawWallBox(BufferBuilder buffer, TextureAtlasSprite wall, TextureAtlasSprite metal,
            boolean openEnds, double x0, double y0, double z0, double x1, double y1, double z1, boolean openBack) {
        PanelBoxEmitter.box(BOX, buffer, wall, metal, openEnds, x0, y0, z0, x1, y1, z1, openBack);
    }

    /** A flat wall of the given thickness; a flat corner adds its arms as boxes behind the panel. */
    public static void renderFlatWall(BufferBuilder buffer, TextureAtlasSprite wall, TextureAtlasSprite metal,
            double thickness, BlockProgrammableWall.FlatCorner corner) {
        // Draws one closed box from the front plane back to the given thickness, across the full
        // block width and height.
        drawWallBox(buffer, wall, metal, false, 0.0, 0.0, 0.0, 16.0, 16.0, thickness, false);
    }

    /**
     * A diagonal panel 4/16 thick whose near face follows DiagonalWallGeometry.near from bottom to
     * top; seam (not NaN) splits a half-height panel's faces there. Hidden ends leave out the caps.
     */
    public static void renderDiagonalWall(BufferBuilder buffer, TextureAtlasSprite wall, TextureAtlasSprite metal,
            boolean inverted, BlockProgrammableWall.Corner corner, int mode, int fill, double bottom, double top,
            double seam, double lowerEnd, double upperEnd, boolean hideLower, boolean hideUpper, double[] clip) {
        // The panel is drawn as 8 strips; with bottom 0 and top 16, the rows sit at y 0, 2, 4 and
        // so on up to 16.
        int steps = 8;
        double[] ys = new double[steps + 1], zs = new double[steps + 1];
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            ys[i] = bottom + (top - bottom) * t;
            // Each row's near depth is the band offset plus the near profile at that fraction of
            // the height, scaled from block units to sixteenths.
            zs[i] = 16.0 * (DiagonalWallGeometry.band(mode, inverted)
                    + DiagonalWallGeometry.near(mode, inverted, t, lowerEnd, upperEnd));
        }
        // The thickness is 4 sixteenths plus any positive fill; a negative fill adds nothing.
        double depth = 4.0 + Math.max(0, fill);
        for (int i = 0; i < steps; i++) {
            double ya = ys[i], yb = ys[i + 1], za = zs[i], zb = zs[i + 1];
            // Each strip gets a front face on the near profile, a back face shifted by depth, and
            // metal sides at x = 0 and x = 16. The vertex orders make each normal from quad point
            // outwards: -z, +z, -x and +x.
            quad(buffer, wall, 16, ya, za, 0, ya, za, 0, yb, zb, 16, yb, zb);
            quad(buffer, wall, 0, ya, za + depth, 16, ya, za + depth, 16, yb, zb + depth, 0, yb, zb + depth);
            quad(buffer, metal, 0, ya, za, 0, ya, za + depth, 0, yb, zb + depth, 0, yb, zb);
            quad(buffer, metal, 16, ya, za + depth, 16, ya, za, 16, yb, zb, 16, yb, zb + depth);
        }
        // Bottom and top caps close the ends unless the caller hides them.
        if (!hideLower) quad(buffer, wall, 0, ys[0], zs[0], 16, ys[0], zs[0], 16, ys[0], zs[0] + depth, 0, ys[0], zs[0] + depth);
        if (!hideUpper) quad(buffer, wall, 0, ys[steps], zs[steps], 0, ys[steps], zs[steps] + depth,
                16, ys[steps], zs[steps] + depth, 16, ys[steps], zs[steps]);
    }

    /** The configured wall of a tile: a porthole bar around the slice, or the plain wall. */
    public static void drawConfiguredWall(BufferBuilder buffer, TileEntityAnimatedScreenSelector tile,
            IBlockState state, TextureAtlasSprite wall, TextureAtlasSprite metal, WindowOutline.Slice slice) {
        boolean diagonal = state.func_177230_c() instanceof BlockProgrammableWall
                && ((BlockProgrammableWall) state.func_177230_c()).isDiagonalShape();
        if (slice != null) {
            // A porthole slice takes precedence over the diagonal shape. The metal sprite serves
            // as both the rim and the back of the bar, and the mesh bends the bar when the wall is
            // diagonal.
            drawPortholeBar(buffer, wall, metal, metal, slice, 4.0, portholeMesh(tile, state));
        } else if (diagonal) {
            boolean inverted = inverted(state);
            boolean half = tile.isDiagonalHalfHeight();
            // Half-height panels span y -8 to 8 with the seam at 8 when inverted, and 0 to 16 with
            // the seam at 0 otherwise. Full panels span 0 to 16 with no seam.
            renderDiagonalWall(buffer, wall, metal, inverted, null, diagonalMode(tile), tile.getDiagonalFill(),
                    !half ? 0.0 : inverted ? -8.0 : 0.0, !half ? 16.0 : inverted ? 8.0 : 16.0,
                    !half ? Double.NaN : inverted ? 8.0 : 0.0, Double.NaN, Double.NaN, false, false, null);
        } else {
            renderFlatWall(buffer, wall, metal, 4.0, null);
        }
    }

    /** A flat bar 4/16 deep: wall in front, the outer finish behind, cut by the porthole slice. */
    public static void drawFlatBar(BufferBuilder buffer, TextureAtlasSprite wall, TextureAtlasSprite metal,
            TextureAtlasSprite outer, WindowOutline.Slice slice) {
        // Without a slice, the bar is a plain box 4 sixteenths deep.
        if (slice == null) {
            drawWallBox(buffer, wall, metal, false, 0.0, 0.0, 0.0, 16.0, 16.0, 4.0, false);
            return;
        }
        drawPortholeBar(buffer, wall, metal, outer, slice, 4.0, null);
    }

    /**
     * The frame of a porthole cell: the slice's frame quads on the front (wall) and back (outer)
     * planes and the rim along its outline edges (inner), depth deep, bent by the projection.
     */
    public static void drawPortholeBar(BufferBuilder buffer, TextureAtlasSprite wall, TextureAtlasSprite inner,
            TextureAtlasSprite outer, WindowOutline.Slice slice, double depth, DiagonalPortholeMesh projection) {
        // A flat bar runs from z 0 to depth. A projected bar is centred on z 6, so a depth of 4
        // gives 4 to 8.
        double near = projection == null ? 0.0 : 6.0 - depth / 2.0;
        double far = near + depth;
        for (double[] q : slice.frameQuads) {
            emit(buffer, wall, projection, new double[] {q[0], q[1], near}, new double[] {q[2], q[3], near},
                    new double[] {q[4], q[5], near}, new double[] {q[6], q[7], near});
            // The back face lists the same corners in reverse order, so it faces backwards, and it
            // uses the outer finish.
            emit(buffer, outer, projection, new double[] {q[6], q[7], far}, new double[] {q[4], q[5], far},
                    new double[] {q[2], q[3], far}, new double[] {q[0], q[1], far});
        }
        // Each outline edge becomes a rim quad joining the near plane to the far plane.
        for (double[] e : slice.hexEdges) {
            emit(buffer, inner, projection, new double[] {e[0], e[1], near}, new double[] {e[0], e[1], far},
                    new double[] {e[2], e[3], far}, new double[] {e[2], e[3], near});
        }
    }

    /** The glass of a porthole cell, in the middle depth plane. */
    public static void drawPortholeGlassGeometry(BufferBuilder buffer, WindowOutline.Slice slice,
            DiagonalPortholeMesh projection) {
        if (slice == null) return;
        for (double[] q : slice.glassQuads) {
            // The glass sits in the middle of the bar: z 2 in a flat bar from 0 to 4, and z 6 in a
            // projected bar from 4 to 8. With no sprite, it gets plain 0..1 texture coordinates.
            double z = projection == null ? 2.0 : 6.0;
            emit(buffer, null, projection, new double[] {q[0], q[1], z}, new double[] {q[2], q[3], z},
                    new double[] {q[4], q[5], z}, new double[] {q[6], q[7], z});
        }
    }

    private static void emit(BufferBuilder buffer, TextureAtlasSprite sprite, DiagonalPortholeProjection projection,
            double[] a, double[] b, double[] c, double[] d) {
        // Projected quads are handed to the diagonal projection together with the PROJECTED sink.
        if (projection != null) {
            DiagonalPortholeProjection.quad(PROJECTED, buffer, sprite, projection, false, a, b, c, d);
            return;
        }
        // Outline quads run counterclockwise seen from the front (-z), the x axis mirrored.
        quad(buffer, sprite, 16.0 - a[0], a[1], a[2], 16.0 - b[0], b[1], b[2], 16.0 - c[0], c[1], c[2],
                16.0 - d[0], d[1], d[2]);
    }

    /**
     * The artwork quad of a diagonal input: uv {v0, v1, u0, u1} maps an atlas sprite, two values
     * {v0, v1} a frame of an animation strip across u 0..1. A ceiling input turns the artwork.
     */
    public static void drawDiagonalInputQuad(BufferBuilder buffer, ScreenSurface.Quad quad, double[] uv,
            boolean ceiling) {
        // A two-value uv leaves u at the full 0..1 range, as for an animation frame; four values
        // give the sprite window.
        double v0 = uv[0], v1 = uv[1];
        double u0 = uv.length > 2 ? uv[2] : 0.0, u1 = uv.length > 2 ? uv[3] : 1.0;
        // Swapping both ranges turns the artwork half a turn for a ceiling input.
        if (ceiling) {
            double swapU = u0;
            u0 = u1;
            u1 = swapU;
            double swapV = v0;
            v0 = v1;
            v1 = swapV;
        }
        // Texture corners follow the quad's vertex order: u0,v0, then u1,v0, u1,v1 and u0,v1.
        double[][] texture = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
        for (int i = 0; i < 4; i++) {
            ScreenSurface.Vertex vertex = quad.vertices[i];
            buffer.func_181662_b(vertex.x, vertex.y, vertex.z).func_187315_a(texture[i][0], texture[i][1])
                    .func_181663_c(quad.nx, quad.ny, quad.nz);
            buffer.func_181675_d();
        }
    }
}

/*
 * Checks how canopy material opacity comes out at each render stage. The checks cover face lists
 * built in memory, baked item models, and placed tiles in a live client world. Each check loops
 * over the canopy blocks or the gallery rows and tints 0 to 2. Each one calls require, which stops
 * at the first mismatch with an IllegalStateException, and prints one PASS line when it finishes.
 * gallery must place the tiles, and the client must render them, before prepared can find entries
 * in the TECanopy cache. position is the single place that decides where the gallery puts each row
 * and tint, and where prepared looks for them.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.CanopyFinishes;
import com.evmevel.canopy.CanopyMaterialUv;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.CanopyPose;
import com.evmevel.canopy.CanopySurfaces;
import com.evmevel.canopy.LargeCanopyGeometry;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.canopy.OpeningCanopyGeometry;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityCanopy;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/**
 * Runtime checks for canopy material opacity: finished geometry, configured inventory icons,
 * a placed gallery and the prepared render passes of its tiles.
 */
final class CanopyOpacityRuntimeChecks {
    /**
     * Block kinds for gallery rows 0, 1 and 2. position assumes widths 1, 3 and 5 for these rows,
     * in this order.
     */
    static final String[] KINDS = {
        "canopy", "front_canopy_glass", "large_front_canopy_glass"};

    /**
     * Every failed check throws here, prefixed so the message names this check family.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("canopy opacity: " + message);
    }

    /**
     * Builds face lists for each BlockCanopy in memory and checks panel opacity and render bucket.
     * For each canopy block there are 3 tints × 2 tile modes × 3 pose values, which is 18
     * variants.
     */
    static void run() {
        int count = 0;
        for (Block candidate : ModBlocks.BLOCKS) {
            if (!(candidate instanceof BlockCanopy)) continue;
            BlockCanopy canopy = (BlockCanopy) candidate;
            // The tint runs 0 to 2. tint 2 is the case expected to stay out of the translucent
            // bucket.
            for (int fallback = 0; fallback < 3; fallback++)
            for (boolean wave : new boolean[] {false, true})
            for (double changing : new double[] {0D, 0.5D, 1D}) {
                LargeCanopySettings settings = new LargeCanopySettings();
                settings.material = 0; settings.tint = fallback; settings.tileMaterial = wave;
                settings.openable = true;
                // Base geometry is chosen in this order: opening canopies, then kinds that
                // LargeCanopySettings supports, then a lookup in the CanopyMesh.MODELS table. In
                // that table, regular_canopy_glass reads the regular_1x1_00 entry.
                List<CanopyMesh.Face> base = canopy.opening() ? OpeningCanopyGeometry.faces(1, 1, false)
                        : LargeCanopySettings.supports(canopy.kind) ? LargeCanopyGeometry.faces(
                        canopy.width, settings, true) : CanopyMesh.MODELS.get(canopy.kind.equals(
                        "regular_canopy_glass") ? "regular_1x1_00" : canopy.kind);
                // Material 0 is applied first. Then the faces are posed with the changing value,
                // filtered to visible faces and converted to drawable UV, so the opacity check
                // sees the same stages the renderer uses.
                List<CanopyMesh.Face> faces = CanopyFinishes.faces(base, 0, fallback, 0, wave);
                faces = CanopyMaterialUv.drawable(CanopySurfaces.visible(CanopyPose.faces(
                        faces, canopy.kind, canopy.width, settings, changing)));
                int panels = 0;
                for (CanopyMesh.Face face : faces) {
                    boolean panel = face.baseMaterial.equals("panel");
                    // Only faces whose base material is panel take the material opacity. Frame and
                    // other faces must stay at 1.
                    float opacity = panel ? GlassMaterials.opacity(0, fallback) : 1F;
                    require(CanopyFinishes.opacity(face, 0, fallback) == opacity,
                            "posed/tiled alpha " + canopy.kind);
                    // A face is translucent exactly when it is a panel and the tint is below 2. A
                    // tint 2 panel or any frame face must report false.
                    require(CanopyFinishes.translucent(face, 0, fallback) ==
                            (panel && fallback < 2), "render bucket " + canopy.kind);
                    if (panel) panels++;
                }
                // Every variant must keep at least one panel face after posing and culling.
                // Without this, an empty result would pass the loop above with nothing checked.
                require(panels > 0, "missing material panels " + canopy.kind);
                // Material -1 goes through the four-argument finishes path, and every face it
                // returns must stay fully opaque.
                for (CanopyMesh.Face face : CanopyFinishes.faces(base, 0, fallback, -1))
                    require(CanopyFinishes.opacity(face, -1, fallback) == 1F,
                            "native glass alpha changed");
                count++;
            }
        }
        System.out.println("[evmevel][reprolab] canopy-material-opacity PASS variants=" + count
                + " all-canopies poses Fit/Tile frame-opaque native-glass-unchanged");
    }

    /**
     * Builds item stacks carrying the same settings as run and asks the item renderer for their
     * baked models. It checks vertex alpha and that every vertex projects inside the icon.
     */
    static void icons(Minecraft mc) {
        int checked = 0;
        for (Block candidate : ModBlocks.BLOCKS) {
            if (!(candidate instanceof BlockCanopy)) continue;
            for (int fallback = 0; fallback < 3; fallback++)
            for (boolean wave : new boolean[] {false, true}) {
                LargeCanopySettings settings = new LargeCanopySettings();
                settings.material = 0; settings.tint = fallback; settings.tileMaterial = wave;
                ItemStack stack = new ItemStack(candidate);
                NBTTagCompound tag = new NBTTagCompound();
                // The settings are written to a fresh tag that is then set on the stack, so the
                // model lookup sees the configured material.
                settings.write(tag); stack.func_77982_d(tag);
                IBakedModel model = mc.func_175599_af().func_184393_a(
                        stack, mc.field_71441_e, mc.field_71439_g);
                int material = 0;
                // Only quads without a face direction are read, which is the null-side list, with
                // seed 0.
                for (BakedQuad quad : model.func_188616_a(null, null, 0L)) {
                    // A quad counts as a material panel when its sprite name equals the housing
                    // texture for material 0.
                    boolean panel = quad.func_187508_a().func_94215_i()
                            .equals(ScreenHousingTextures.texture(0));
                    // The expected alpha is the opacity scaled to a byte. For example, an opacity
                    // of 0.5 gives round(127.5) = 128. Non-panel quads must be 255.
                    int alpha = panel ? Math.round(GlassMaterials.opacity(0, fallback) * 255F)
                            : 255;
                    // Each quad holds 4 vertices packed into one int array, so stride is the ints
                    // per vertex. Ints 0 to 2 are the position floats, and the high byte of int 3
                    // is the alpha.
                    int[] data = quad.func_178209_a(); int stride = data.length / 4;
                    for (int i = 0; i < 4; i++) {
                        require(data[i * stride + 3] >>> 24 == alpha, "configured icon alpha");
                        // The vertex is projected through one of the model's camera transforms,
                        // and that transform's translation x and y are added. The result must lie
                        // within ±0.49, which is just inside the half-unit icon bounds.
                        Vec3d c = ControlItemPadding.project(new Vec3d(
                                Float.intBitsToFloat(data[i * stride]),
                                Float.intBitsToFloat(data[i * stride + 1]),
                                Float.intBitsToFloat(data[i * stride + 2])),
                                model.func_177552_f().field_178354_e)
                                .func_72441_c(model.func_177552_f().field_178354_e.field_178365_c.x,
                                model.func_177552_f().field_178354_e.field_178365_c.y, 0D);
                        require(Math.abs(c.field_72450_a) < .49D
                                && Math.abs(c.field_72448_b) < .49D, "material icon padding");
                    }
                    if (panel) material++;
                }
                require(material > 0, "configured icon lost replacement artwork");
                checked++;
            }
        }
        System.out.println("[evmevel][reprolab] canopy-opacity-icons PASS variants=" + checked
                + " alpha-and-padding");
    }

    /**
     * Gallery origin for a row and tint. Columns are spaced width + 3 apart and rows 14 apart. For
     * example, row 1 with tint 2 has width 3, so x = 60 + 2·6 = 72, and z = 40 + 14 = 54, giving
     * (72, 20, 54).
     */
    static BlockPos position(int row, int fallback) {
        int width = row == 0 ? 1 : row == 1 ? 3 : 5;
        return new BlockPos(60 + fallback * (width + 3), 20, 40 + row * 14);
    }

    /**
     * Places the 3 × 3 gallery of canopies, each configured with material 0, its tint and depth
     * 16, through the block's placed-by hook with no placer. Each canopy gets a backing wall of a
     * vanilla block four blocks behind its origin, covering its width and height.
     */
    static void gallery(World world) {
        for (int row = 0; row < 3; row++)
        for (int fallback = 0; fallback < 3; fallback++) {
            BlockCanopy canopy = (BlockCanopy) Block.func_149684_b(
                    "evmevel:" + KINDS[row]);
            BlockPos origin = position(row, fallback);
            world.func_180501_a(origin, canopy.func_176223_P(), 2);
            LargeCanopySettings settings = new LargeCanopySettings();
            settings.material = 0; settings.tint = fallback; settings.depth = 16;
            ItemStack stack = new ItemStack(canopy);
            NBTTagCompound tag = new NBTTagCompound();
            settings.write(tag); stack.func_77982_d(tag);
            canopy.func_180633_a(world, origin, world.func_180495_p(origin), null, stack);
            for (int x = 0; x < canopy.width; x++)
            for (int y = 0; y < canopy.height; y++)
                world.func_180501_a(origin.func_177982_a(x, y, 4),
                        Blocks.field_150340_R.func_176223_P(), 3);
        }
    }

    /**
     * Reads the static TECanopy.CACHE map by reflection, keyed by tile. It checks the opaque and
     * glass lists of each gallery tile in the given row.
     */
    @SuppressWarnings("unchecked")
    static void prepared(Minecraft mc, int row) throws Exception {
        Field cacheField = TECanopy.class.getDeclaredField("CACHE");
        cacheField.setAccessible(true);
        Map<Object, Object> cache = (Map<Object, Object>) cacheField.get(null);
        for (int fallback = 0; fallback < 3; fallback++) {
            TileEntityCanopy tile = TileEntityCanopy.at(
                    mc.field_71441_e, position(row, fallback));
            require(tile != null, "gallery tile synchronized");
            // A missing entry means the client has not yet drawn this tile, so this must run after
            // at least one rendered frame.
            Object prepared = cache.get(tile);
            require(prepared != null, "gallery tile was not rendered");
            Field opaque = prepared.getClass().getDeclaredField("opaque");
            Field glass = prepared.getClass().getDeclaredField("glass");
            opaque.setAccessible(true); glass.setAccessible(true);
            require(!((List<?>) opaque.get(prepared)).isEmpty(), "frame missing from opaque pass");
            List<?> translucent = (List<?>) glass.get(prepared);
            // The glass pass must be empty for tint 2 and non-empty for tints 0 and 1, which
            // matches the translucent rule checked in run.
            require(fallback == 2 ? translucent.isEmpty() : !translucent.isEmpty(),
                    "material render pass");
            for (Object face : translucent) {
                Field alpha = face.getClass().getDeclaredField("opacity");
                alpha.setAccessible(true);
                // Each prepared translucent face must carry exactly the material opacity for its
                // tint, compared with float equality.
                require(alpha.getFloat(face) == GlassMaterials.opacity(0, fallback),
                        "prepared vertex opacity");
            }
        }
        System.out.println("[evmevel][reprolab] canopy-opacity-render PASS " + KINDS[row]
                + " opacity=35/65/100 frame-opaque");
    }

    private CanopyOpacityRuntimeChecks() {}
}

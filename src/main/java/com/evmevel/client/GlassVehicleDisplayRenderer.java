package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableCornerGlass;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.GlassVehicleDisplayHit;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.render.GlassRenderPolicy;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.GlassVehicleDisplay;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;

/**
 * Renders an in-world vehicle instrument onto a programmable glass panel's
 * surface. The display face positions come from {@link GlassVehicleDisplay}
 * and {@link GlassVehicleDisplayHit}, drawn at a 1/16 scale.
 */
final class GlassVehicleDisplayRenderer {
    private GlassVehicleDisplayRenderer() {}

    /** Render gate shared by the glass display variants: when the deferred glazing
     * phases are on, only the matching pass draws here (fully opaque panels in pass 0,
     * tinted ones in pass 1); outside those phases everything draws. */
    private static boolean pass(World world, int tint) {
        int pass = VehicleRenderPass.glazing(world);
        return (pass < 0 || pass == (GlassRenderPolicy.opaque(tint) ? 0 : 1))
                // Never draw in the shadow pass.
                && !VehicleRenderPass.shadow();
    }

    /** Flat programmable glass (not the corner variant): the instrument is drawn at the
     * host block's depth offset, turned a quarter when the block is rotated. */
    static void flat(TileEntityProgrammableGlass tile, IBlockState state, double x, double y, double z) {
        if (!tile.showsVehicleDisplay() || !pass(tile.func_145831_w(), tile.getTint())
                || !(state.func_177230_c() instanceof BlockProgrammableGlass)
                || (state.func_177230_c() instanceof BlockProgrammableCornerGlass)) {
            return;
        }
        double[][] faces = GlassVehicleDisplay.flatFaces(tile.isFramed());
        ScreenSurface.Quad face = quad(faces[0]);
        // This push pairs with the pop in finally, so the matrix stack stays balanced even if
        // drawing throws.
        GlStateManager.func_179094_E();
        try (TurntableRenderState state2 = new TurntableRenderState()) {
            GlStateManager.func_179137_b(x, y, z);
            if (state.func_177229_b(BlockGlassWall.ROTATED)) {
                // Turning about the block centre at (0.5, 0.5) in x/z keeps the panel inside its
                // own block.
                GlStateManager.func_179137_b(0.5, 0.0D, 0.5);
                GlStateManager.func_179114_b(-90.0f, 0.0f, 1.0f, 0.0f);
                GlStateManager.func_179137_b(-0.5, 0.0D, -0.5);
            }
            // The depth offset is in pixels, so it is divided by 16 into block units before the
            // scale is applied.
            GlStateManager.func_179137_b(0.0D, 0.0D,
                    PanelDepth.offset(state.func_177229_b(BlockGlassWall.DEPTH)) / 16.0D);
            // From here on, face coordinates are in pixels, 16 per block.
            GlStateManager.func_179152_a(0.0625f, 0.0625f, 0.0625f);
            // The flat panel passes one quad for both faces; the half turn in both places the copy
            // on the other side.
            both(tile, face, face, tile.getVehicleDisplay(), tile.getTint());
        }
        finally {
            GlStateManager.func_179121_F();
        }
    }

    /** Diagonal corner panel: the instrument is turned to the block's facing. */
    static void diagonal(TileEntityAnimatedScreenSelector tile, IBlockState state, double x, double y, double z) {
        if (!tile.showsGlassVehicleDisplay() || !pass(tile.func_145831_w(), tile.getGlassTint())
                || !GlassVehicleDisplayHit.diagonalSupported(tile, state)) {
            return;
        }
        double[][] faces = GlassVehicleDisplayHit.diagonalFaces(tile, state);
        ScreenSurface.Quad front = quad(faces[0]);
        ScreenSurface.Quad back = quad(faces[1]);
        EnumFacing facing = state.func_177229_b(BlockProgrammableWall.FACING);
        GlStateManager.func_179094_E();
        try (TurntableRenderState state2 = new TurntableRenderState()) {
            GlStateManager.func_179137_b(x + 0.5D, y + 0.5D, z + 0.5D);
            // The turn is 180 minus the facing's angle; for example, an angle of 90 gives a 90
            // degree turn about the vertical axis through the centre.
            GlStateManager.func_179114_b(180.0f - facing.func_185119_l(), 0.0f, 1.0f, 0.0f);
            GlStateManager.func_179137_b(-0.5D, -0.5D, -0.5D);
            GlStateManager.func_179152_a(0.0625f, 0.0625f, 0.0625f);
            both(tile, front, back, tile.getGlassVehicleDisplay(), tile.getGlassTint());
        }
        finally {
            GlStateManager.func_179121_F();
        }
    }

    /** Draws the instrument on the front face and, turned half around, on the back face.
     * Translucent panels only draw the faces turned toward the camera. The lightmap
     * coordinates are restored afterwards. */
    private static void both(TileEntity tile, ScreenSurface.Quad front, ScreenSurface.Quad back, int choice, int tint) {
        // Saved so any lightmap change made while drawing the faces is undone at the end.
        float b1 = OpenGlHelper.lastBrightnessX;
        float b2 = OpenGlHelper.lastBrightnessY;
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
        GlStateManager.func_179126_j();
        // The glass tint fades the instrument with the pane; only fully opaque
        // panels write depth.
        float alpha = GlassRenderPolicy.opacity(0, tint);
        GlStateManager.func_179132_a(alpha == 1.0f);
        // Opaque panels draw both faces and leave hiding to the depth test. Translucent ones write
        // no depth, so the camera-side check decides instead.
        if (alpha == 1.0f || visibleFace(front)) drawFace(tile, front, choice, alpha);
        // This is a half turn about the block centre; 8 is half a block in the 1/16-scaled pixel
        // units.
        GlStateManager.func_179109_b(8.0f, 0.0f, 8.0f);
        GlStateManager.func_179114_b(180.0f, 0.0f, 1.0f, 0.0f);
        GlStateManager.func_179109_b(-8.0f, 0.0f, -8.0f);
        // The back face is tested after the half turn, so its check uses the turned modelview.
        if (alpha == 1.0f || visibleFace(back)) drawFace(tile, back, choice, alpha);
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, b1, b2);
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
    }

    private static void drawFace(TileEntity tile, ScreenSurface.Quad face, int choice, float alpha) {
        // Choice -5 shows the navigation map instead of an instrument.
        if (choice == -5) {
            NavigationMapRenderer.glass(tile, face, alpha);
            return;
        }
        RedstoneScreenRenderer.drawVehicle(tile.func_145831_w(), tile.func_174877_v(), face, 128,
                VehicleInstrument.forChoice(choice), alpha);
    }

    private static final FloatBuffer MODEL = BufferUtils.createFloatBuffer(16);
    private static final Matrix4f INVERSE = new Matrix4f();

    private static boolean visibleFace(ScreenSurface.Quad face) {
        // Matrix4f.load reads the buffer with relative gets and leaves its position at the end, so
        // the position is reset before each new read into this shared buffer.
        MODEL.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MODEL);
        INVERSE.load(MODEL);
        // A singular modelview gives no camera position, so the face counts as hidden; this only
        // matters for translucent panels.
        if (INVERSE.invert() == null) {
            return false;
        }
        // Camera position in model space against the face's edge in the y/z plane.
        double ex = face.topLeft.y - face.bottomLeft.y;
        double ez = face.topLeft.z - face.bottomLeft.z;
        double vx = INVERSE.m31 - face.bottomLeft.y;
        double vz = INVERSE.m32 - face.bottomLeft.z;
        // The sign of the 2D cross product of edge and camera vector picks the side. For example,
        // edge (0, 16) and camera offset (5, 0) give 5*16 - 0*0 = 80, so the face draws. Zero,
        // with the camera in the face's plane, also draws.
        return vx * ez - vz * ex >= 0;
    }

    /** Face quads are memoized by cuboid. */
    private static final Map<String, ScreenSurface.Quad> QUADS = new HashMap<>();

    private static ScreenSurface.Quad quad(double[] f) {
        String key = f[0] + "," + f[1] + "," + f[2] + "," + f[3] + "," + f[4] + "," + f[5];
        // The map is shared, and HashMap does no locking of its own.
        synchronized (QUADS) {
            ScreenSurface.Quad quad = QUADS.get(key);
            if (quad == null) {
                quad = ScreenSurface.quad(f[0], f[1], f[2], f[3], f[4], f[5]);
                QUADS.put(key, quad);
            }
            return quad;
        }
    }
}

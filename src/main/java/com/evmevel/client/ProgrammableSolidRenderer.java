/*
 * Writes the housing and optional light panel of an animated screen selector tile into a
 * fast-render BufferBuilder, as quads given in block-relative pixel units. emit picks a housing
 * mesh (slab or cube), a rotation code from the block's facing, a packed light value and a face
 * mask. It then sends each kept vertex through vertex, which rotates position and normal inside
 * the unit block and writes them at the render offset. For lights, cameraFaces supplies the
 * camera-facing part of the mask, and the static retained flag switches that part off.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.render.ScreenHousingMesh;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableLight;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;

final class ProgrammableSolidRenderer {
    /**
     * The i-th quad of the mesh is treated as face MESH_FACES[i] when deciding whether a light
     * skips it, and cameraFaces tests sides in this same order.
     */
    private static final EnumFacing[] MESH_FACES = {EnumFacing.UP, EnumFacing.DOWN,
            EnumFacing.WEST, EnumFacing.EAST, EnumFacing.NORTH, EnumFacing.SOUTH};
    /**
     * When true, lights keep every enabled side instead of only camera-facing ones; being static,
     * it applies to every later emit until it is reset.
     */
    static boolean retained;

    private ProgrammableSolidRenderer() {}

    static void emit(TileEntityAnimatedScreenSelector tile, double x, double y, double z,
            BufferBuilder buffer) {
        // Nothing is written for a tile without a world or one that does not use the fast
        // renderer.
        if (tile.func_145831_w() == null || !tile.hasFastRenderer()) {
            return;
        }
        // Clears any buffer translation so the x, y, z offsets passed to vertex are the only
        // offset applied.
        buffer.func_178969_c(0, 0, 0);
        IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
        EnumFacing selectorFacing = state.func_177229_b(BlockAnimatedScreenSelector.FACING);
        boolean light = tile instanceof TileEntityProgrammableLight;
        // Codes 0 to 3 turn about the vertical axis, and 4 and 5 tip a light's front up or down.
        // For horizontal facings the formula gives NORTH (angle 180) 0, WEST (90) 1, SOUTH (0) 2,
        // and EAST (270) -90/90 = -1, masked to 3.
        int housingRotation = light && !selectorFacing.func_176740_k().func_176722_c()
                ? selectorFacing == EnumFacing.UP ? 4 : 5
                : (int) (180F - selectorFacing.func_185119_l()) / 90 & 3;
        // Packed light: vertex sends the high 16 bits and the low 16 bits as the two lightmap
        // coordinates.
        int light_ = TEAnimatedScreenSelector.neighborLight(tile);
        TextureAtlasSprite sprite = TEAnimatedScreenSelector.wallSprite(tile);
        // Slab states get a half-height mesh for their top or bottom half; every other block gets
        // the full cube.
        ScreenHousingMesh mesh = state.func_177230_c() instanceof BlockProgrammableSlab
                ? ScreenHousingMesh.slab(state.func_177229_b(BlockProgrammableSlab.HALF)
                        == BlockSlab.EnumBlockHalf.TOP, true)
                : ScreenHousingMesh.cube();
        mesh = mesh.textureLayout(tile.getMainTextureLayout(),
                UnifiedTextureSprites.aspect(sprite));
        // Lights only draw enabled sides, further limited to camera-facing sides unless retained.
        int renderedFaces = light
                ? TEAnimatedScreenSelector.lightVisibleFaces(tile, selectorFacing)
                        & (retained ? 0x3F : cameraFaces(selectorFacing, x, y, z))
                : 0x3F;
        for (int i = 0; i < mesh.quads.length; i++) {
            // For lights the front (NORTH) is drawn separately as the panel below.
            if (light && (MESH_FACES[i] == EnumFacing.NORTH
                    || (renderedFaces & (1 << MESH_FACES[i].func_176745_a())) == 0)) {
                continue;
            }
            ScreenHousingMesh.Face face = mesh.quads[i];
            // Emit the face's vertices in reverse winding order.
            for (int j = 0; j < 4; j++) {
                // The index (4 - j) & 3 visits vertices 0, 3, 2, 1, so vertex 0 stays first while
                // the direction flips.
                ScreenHousingMesh.Vertex vertex = face.vertices[4 - j & 3];
                vertex(buffer, sprite, housingRotation, light_, x, y, z, vertex.x, vertex.y,
                        vertex.z, vertex.u, vertex.v, face.nx, face.ny, face.nz);
            }
        }
        // The panel covers the whole z = 0 plane in unrotated pixel units with normal -Z; vertex
        // then turns it to the housing's real front.
        if (light && (renderedFaces & (1 << EnumFacing.NORTH.func_176745_a())) != 0) {
            TileEntityProgrammableLight compactLight = (TileEntityProgrammableLight) tile;
            TextureAtlasSprite panel = Minecraft.func_71410_x().func_147117_R()
                    .func_110572_b(compactLight.activeFaceTexture());
            TEAnimatedScreenSelector.LightGroup group = TEAnimatedScreenSelector.lightGroup(
                    compactLight, state);
            // The group gives the u and v bounds of this block's position within it.
            double u0 = group.left(tile.func_174877_v());
            double u1 = group.right(tile.func_174877_v());
            double v0 = group.top(tile.func_174877_v());
            double v1 = group.bottom(tile.func_174877_v());
            // Corners run top right, bottom right, bottom left, top left, with u1 on the x = 16
            // edge and v0 on the y = 16 edge.
            vertex(buffer, panel, housingRotation, light_, x, y, z, 16, 16, 0, u1, v0, 0, 0, -1);
            vertex(buffer, panel, housingRotation, light_, x, y, z, 16, 0, 0, u1, v1, 0, 0, -1);
            vertex(buffer, panel, housingRotation, light_, x, y, z, 0, 0, 0, u0, v1, 0, 0, -1);
            vertex(buffer, panel, housingRotation, light_, x, y, z, 0, 16, 0, u0, v0, 0, 0, -1);
        }
    }

    /**
     * Sets a local side's bit when the dot product of the eye's offset from the block centre with
     * that side's world direction exceeds 0.5, that is, when the eye is past the face plane.
     * Example: a side mapped to EAST with the eye 2 blocks east of the centre gives 2 > 0.5, so
     * its bit is set; an eye exactly on the plane gives 0.5 and is left out.
     */
    private static int cameraFaces(EnumFacing selectorFacing, double x, double y, double z) {
        Vec3d eye = ActiveRenderInfo.getCameraPosition();
        int mask = 0;
        for (EnumFacing local : MESH_FACES) {
            EnumFacing world = TEAnimatedScreenSelector.lightWorldSide(selectorFacing, local);
            double dot = (eye.field_72450_a - x - 0.5) * world.func_82601_c()
                    + (eye.field_72448_b - y - 0.5) * world.func_96559_d()
                    + (eye.field_72449_c - z - 0.5) * world.func_82599_e();
            if (dot > 0.5) {
                // The bit uses the local side index so it lines up with the mask that emit tests
                // against MESH_FACES.
                mask |= 1 << local.func_176745_a();
            }
        }
        return mask;
    }

    private static void vertex(BufferBuilder buffer, TextureAtlasSprite sprite, int rotation,
            int light, double x, double y, double z, double px, double py, double pz, double u,
            double v, float nx, float ny, float nz) {
        // Pixel units 0 to 16 become block fractions 0 to 1, so the rotations can flip a
        // coordinate with 1 - value.
        double rx = px / 16.0;
        double ry = py / 16.0;
        double rz = pz / 16.0;
        // Each case turns the unit cube about its centre. Case 1 maps (x, z) to (z, 1 - x), so a
        // corner at (1, 0) lands at (0, 0). Case 4 reads the original y from py because ry was
        // already overwritten, which sends the z = 0 plane to the top (y = 1).
        switch (rotation) {
            case 1:
                double nextX = rz;
                rz = 1 - rx;
                rx = nextX;
                break;
            case 2:
                rx = 1 - rx;
                rz = 1 - rz;
                break;
            case 3:
                double priorX = rz;
                rz = rx;
                rx = 1 - priorX;
                break;
            case 4:
                ry = 1 - rz;
                rz = py / 16.0;
                break;
            case 5:
                ry = rz;
                rz = 1 - py / 16.0;
                break;
            default:
        }
        float rnx = nx;
        float rny = ny;
        float rnz = nz;
        // Normals get the same rotation without the 1 - offset, so the panel normal (0, 0, -1)
        // becomes (0, 1, 0) in case 4 and (0, -1, 0) in case 5.
        switch (rotation) {
            case 1:
                rnx = nz;
                rnz = -nx;
                break;
            case 2:
                rnx = -nx;
                rnz = -nz;
                break;
            case 3:
                rnx = -nz;
                rnz = nx;
                break;
            case 4:
                rny = -nz;
                rnz = ny;
                break;
            case 5:
                rny = nz;
                rnz = -ny;
                break;
            default:
        }
        // Colour is opaque white; u and v arrive in 0 to 16 units and the sprite maps them into
        // the atlas.
        buffer.func_181662_b(x + rx, y + ry, z + rz).func_181669_b(255, 255, 255, 255)
                .func_187315_a(sprite.func_94214_a(u), sprite.func_94207_b(v))
                .func_187314_a(light >>> 16, light & 0xFFFF);
        // Only write a normal when the buffer's vertex format has one.
        if (buffer.func_178973_g().func_177350_b()) {
            buffer.func_181663_c(rnx, rny, rnz);
        }
        buffer.func_181675_d();
    }
}

/*
 * Answers a world sampling request on the client: finds the texture sprite on the clicked block
 * face and sends its name back with the request id, or an empty string when nothing usable is
 * found. Blocks drawn with renderer artwork use a verified material looked up in the block atlas.
 * Other blocks have their baked model quads searched for the one under the hit point, first the
 * face-culled quads, then the unculled ones, with the model's particle icon as last resort.
 */
package com.evmevel.neoforge.armor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.network.PacketDistributor;

final class NativeArmorWorldClient {
    static void sample(NativeArmorWorldSampling.Request request) {
        BlockHitResult hit = request.hit();
        // Starts empty and the reply is sent in every case, so the server always gets an answer
        // for the request id.
        String result = "";
        try {
            TextureAtlasSprite sprite = resolve(Minecraft.getInstance().level, hit);
            if (usable(sprite)) {
                String name = sprite.contents().name().toString();
                // Only sprite names the sampling code recognises are returned.
                if (NativeArmorWorldSampling.sprite(name) != null) {
                    result = name;
                }
            }
        } catch (RuntimeException ignored) {
        }
        PacketDistributor.sendToServer(new NativeArmorWorldSampling.Result(
                request.id(), hit.getBlockPos(), hit.getDirection(), result));
    }

    private static TextureAtlasSprite resolve(ClientLevel level, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        // Unloaded chunks give no sprite rather than reading a default state.
        if (level == null || !level.hasChunkAt(pos)) {
            return null;
        }
        BlockState state = level.getBlockState(pos);
        if (!NativeArmorWorldSampling.supported(state)) {
            return null;
        }
        BlockEntity tile = NativeArmorWorldSampling.sampleOwner(level, state, pos);
        Minecraft minecraft = Minecraft.getInstance();
        if (NativeArmorWorldSampling.usesRendererArtwork(state)) {
            ResourceLocation material = NativeArmorWorldSampling.sprite(
                    NativeArmorWorldSampling.verifiedMaterial(state, tile, hit.getDirection()));
            return material == null ? null
                    : minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(material);
        }
        BakedModel model = minecraft.getBlockRenderer().getBlockModel(state);
        ModelData data = model.getModelData(level, pos, state,
                tile == null ? ModelData.EMPTY : tile.getModelData());
        // Seeding from the block's position seed selects the same random model variant that is
        // rendered.
        RandomSource random = RandomSource.create(state.getSeed(pos));
        Vec3 point = hit.getLocation().subtract(pos.getX(), pos.getY(), pos.getZ());
        List<BakedQuad> culled = model.getQuads(state, hit.getDirection(), random, data, null);
        Match first = closest(culled, point, hit.getDirection());
        // The first `getQuads` call may have consumed randomness, so reseeding keeps the second
        // query on the same variant.
        random.setSeed(state.getSeed(pos));
        List<BakedQuad> full = model.getQuads(state, null, random, data, null);
        Match second = closest(full, point, hit.getDirection());
        // Prefers an exact hit within 0.08 from culled quads, then from all quads, then either
        // list's face-aligned fallback, then the particle icon.
        if (first.distance() <= second.distance() && first.distance() < 0.08D) {
            return first.sprite();
        }
        if (second.distance() < 0.08D) {
            return second.sprite();
        }
        if (first.sprite() != null) {
            return first.sprite();
        }
        if (second.sprite() != null) {
            return second.sprite();
        }
        return model.getParticleIcon(data);
    }

    private record Match(TextureAtlasSprite sprite, double distance) {
    }

    private static Match closest(List<BakedQuad> quads, Vec3 point, Direction face) {
        TextureAtlasSprite fallback = null;
        TextureAtlasSprite best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (BakedQuad quad : quads) {
            TextureAtlasSprite sprite = quad.getSprite();
            if (!usable(sprite)) {
                continue;
            }
            if (fallback == null && quad.getDirection() == face) {
                fallback = sprite;
            }
            int[] vertices = quad.getVertices();
            // Each quad packs four vertices; the stride is ints per vertex, and at least three are
            // needed for x, y and z.
            int stride = vertices.length / 4;
            if (stride < 3) {
                continue;
            }
            Vec3 a = at(vertices, 0);
            Vec3 b = at(vertices, stride);
            Vec3 c = at(vertices, stride * 2);
            Vec3 d = at(vertices, stride * 3);
            // The quad is split into triangles abc and acd, and the nearer of the two counts.
            double candidate = Math.min(distance(point, a, b, c), distance(point, a, c, d));
            if (candidate < distance) {
                distance = candidate;
                best = sprite;
            }
        }
        // The distance is returned even when it is too far for `best` to be used, so `resolve` can
        // compare the two searches.
        return new Match(distance < 0.08D ? best : fallback, distance);
    }

    private static Vec3 at(int[] vertices, int offset) {
        // The first three ints of each vertex hold the position as raw float bits.
        return new Vec3(Float.intBitsToFloat(vertices[offset]),
                Float.intBitsToFloat(vertices[offset + 1]),
                Float.intBitsToFloat(vertices[offset + 2]));
    }

    private static double distance(Vec3 point, Vec3 a, Vec3 b, Vec3 c) {
        Vec3 ab = b.subtract(a);
        Vec3 ac = c.subtract(a);
        Vec3 normal = ab.cross(ac);
        double norm = normal.lengthSqr();
        // Nearly zero cross product means a degenerate triangle with no usable plane.
        if (norm < 1.0e-12D) {
            return Double.POSITIVE_INFINITY;
        }
        Vec3 relative = point.subtract(a);
        double plane = relative.dot(normal);
        Vec3 projected = relative.subtract(normal.scale(plane / norm));
        double ab2 = ab.dot(ab);
        double abac = ab.dot(ac);
        double ac2 = ac.dot(ac);
        double pAB = projected.dot(ab);
        double pAC = projected.dot(ac);
        double determinant = ab2 * ac2 - abac * abac;
        // Barycentric coordinates of the projected point; e.g. for a at the origin, b=(1,0,0),
        // c=(0,1,0) and point (0.2,0.2,0.05), u=v=0.2 lies inside and the result is 0.05.
        double u = (ac2 * pAB - abac * pAC) / determinant;
        double v = (ab2 * pAC - abac * pAB) / determinant;
        // The small tolerance keeps points on an edge shared by the two triangles from being
        // rejected by rounding.
        if (u < -1.0e-5D || v < -1.0e-5D || u + v > 1.00001D) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.abs(plane) / Math.sqrt(norm);
    }

    private static boolean usable(TextureAtlasSprite sprite) {
        // The missing-texture sprite is treated like no sprite.
        return sprite != null && !sprite.contents().name().getPath().equals("missingno");
    }

    private NativeArmorWorldClient() {
    }
}

/*
 * Exercises the programmable stairs across every tested combination of facing, half, step size
 * (tread) and roll, failing fast through an exception on the first broken rule. `server` runs on
 * the integrated server world and checks collision volume, saved data, copied settings, ray
 * selection, water fill and neighbour face culling. `client` rebuilds the rendered model for the
 * same variants plus all five stair shapes, and compares the mesh volume with the expected solid.
 * It hashes the emitted vertex data against a frozen SHA-256 value, then runs the mounted-texture
 * pass and the appearance checks. Both methods reuse one fixed block position and clear it in
 * `finally`, so a failure still leaves the world empty there.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableStairs;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.ProgrammableStairGeometry;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.BlockStairs;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

final class StairConfigurationChecks {
    /**
     * Every failed check throws `IllegalStateException`, which aborts the whole run; no later case
     * is tried after the first failure.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("stair configuration: " + message);
    }

    /**
     * Runs 4 horizontal facings × 2 halves × 5 treads × 3 rolls = 120 cases; `cases` counts only
     * those that finish. The stair and each temporary stone neighbour are placed with flag 2, so
     * clients get the change without neighbour block updates.
     */
    static void server(WorldServer world, EntityPlayerMP player) {
        BlockPos pos = new BlockPos(300, 40, 146);
        BlockProgrammableStairs block = (BlockProgrammableStairs) ModBlocks.PROGRAMMABLE_STAIRS;
        int cases = 0;
        try {
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                for (BlockStairs.EnumHalf half : BlockStairs.EnumHalf.values()) {
                    for (int tread : new int[] {1, 2, 4, 8, 16}) {
                        for (int roll = 0; roll < 3; roll++) {
                            IBlockState state = block.func_176223_P()
                                    .func_177226_a(BlockStairs.field_176309_a, facing)
                                    .func_177226_a(BlockStairs.field_176308_b, half);
                            world.func_180501_a(pos, state, 2);
                            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) world.func_175625_s(pos);
                            // Geometry lives on the tile entity, not in the block state, so it
                            // must be set after placement; placing a fresh state each case gives a
                            // new tile to configure.
                            tile.setStairGeometry(tread, roll);

                            List<AxisAlignedBB> boxes = new ArrayList<AxisAlignedBB>();
                            // Collects the stair's collision boxes for a query box covering the
                            // whole block, so no part of the stair is clipped out of the list.
                            block.func_185477_a(state, world, pos, new AxisAlignedBB(pos), boxes, null, false);
                            double solid = 0.0D;
                            for (AxisAlignedBB box : boxes) {
                                solid += (box.field_72336_d - box.field_72340_a) * (box.field_72337_e - box.field_72338_b) * (box.field_72334_f - box.field_72339_c);
                                // Intersecting the unit cell with a box leaves the cell unchanged
                                // only if the box reaches every face of the cell. The check
                                // therefore only passes when each box's intersection with the unit
                                // cell still spans the full cell.
                                require(new AxisAlignedBB(pos).func_111270_a(box).equals(new AxisAlignedBB(pos)),
                                        "collision contained");
                            }
                            // Expected solid is half a block plus half of a tread-thick layer. For
                            // example, tread 8 gives (1 + 0.5) / 2 = 0.75, tread 16 gives 1.0 and
                            // tread 1 gives 17/32 = 0.53125. Roll is absent from the formula
                            // because rotating the shape must not change its volume.
                            require(Math.abs(solid - (1.0D + tread / 16.0D) / 2.0D) < 0.0000001D,
                                    "solid stair volume " + tread + "/" + roll);

                            // Round-trips the tile through its written NBT into a new tile entity
                            // and compares packed geometry, so a field missing from save or load
                            // fails here.
                            TileEntityAnimatedScreenSelector saved = (TileEntityAnimatedScreenSelector)
                                    TileEntity.func_190200_a(world, tile.func_189515_b(new NBTTagCompound()));
                            require(saved.stairGeometry() == tile.stairGeometry(), "saved geometry");

                            // Checks both copy paths for captured settings: onto an item stack's
                            // `BlockEntityTag`, and back onto the placed block.
                            NBTTagCompound settings = ProgrammableSettings.capture(world, pos);
                            ItemStack configured = ProgrammableSettings.applyToItem(new ItemStack(block), settings);
                            require(configured.func_179543_a("BlockEntityTag").func_74762_e("StairTread") == tread
                                    && configured.func_179543_a("BlockEntityTag").func_74762_e("StairRoll") == roll,
                                    "configured item copy");
                            // The geometry is reset to tread 8, roll 0 first, so the later
                            // equality can only hold if `apply` really restores the captured tread
                            // and roll.
                            tile.setStairGeometry(8, 0);
                            require(ProgrammableSettings.apply(world, pos, settings, player)
                                    && tile.stairTread() == tread && tile.stairRoll() == roll, "Duplifier geometry");

                            // The ray runs straight down through the block centre, from one block
                            // above its top to one block below. Every case must therefore resolve
                            // the selection to the stair itself, whatever its half or roll.
                            RayTraceResult ray = world.func_72933_a(new Vec3d(pos).func_72441_c(
                                    0.5D, 2.0D, 0.5D), new Vec3d(pos).func_72441_c(0.5D, -1.0D, 0.5D));
                            require(ray != null && ray.func_178782_a().equals(pos), "selection ray");
                            // Water is checked only for tread 1. Its water cells plus the solid
                            // must fill exactly one block: with solid 0.53125, water must total
                            // 0.46875.
                            if (tread == 1) {
                                double water = 0.0D;
                                for (WaterloggedParts.Cell cell : WaterloggedParts.volume(world, pos).cells) {
                                    AxisAlignedBB b = cell.box;
                                    water += (b.field_72336_d - b.field_72340_a) * (b.field_72337_e - b.field_72338_b) * (b.field_72334_f - b.field_72339_c);
                                }
                                require(Math.abs(water + solid - 1.0D) < 0.000001D,
                                        "water geometry follows stairs");
                            }
                            // Places real stone on each neighboring side and checks that its
                            // face toward the stair is shown exactly where the stair leaves space.
                            for (EnumFacing face : EnumFacing.values()) {
                                // The actual state is fetched inside the face loop, after the
                                // previous neighbour stone was removed, so every face is judged
                                // against the same empty surroundings.
                                IBlockState actual = block.func_176221_a(state, world, pos);
                                // The expected cover comes from the shared geometry helper. The
                                // stair's own side-blocking answer and the stone's side-rendering
                                // answer toward the stair (the opposite face) must both agree with
                                // it.
                                boolean covered = ProgrammableStairGeometry.solidFace(actual, tile.stairGeometry(), face);
                                require(block.doesSideBlockRendering(state, world, pos, face) == covered,
                                        "neighbor face culling follows occupied geometry "
                                                + facing + "/" + half + "/" + tread + "/" + roll + "/" + face);
                                BlockPos neighbor = pos.func_177972_a(face);
                                world.func_180501_a(neighbor, Blocks.field_150348_b.func_176223_P(), 2);
                                boolean stoneFaceShown = Blocks.field_150348_b.func_176223_P()
                                        .func_185894_c(world, neighbor, face.func_176734_d());
                                require(stoneFaceShown == !covered,
                                        "actual neighboring stone face remains visible through empty stair space "
                                                + face + "/" + roll);
                                // Removing the stone before the next face keeps each face test
                                // independent of the earlier ones.
                                world.func_175698_g(neighbor);
                            }
                            cases++;
                        }
                    }
                }
            }
            // For each horizontal side, the placement state is computed first, then the position
            // is cleared and the item places that state. A stair placed against any wall must
            // start with roll 0.
            for (EnumFacing side : EnumFacing.field_176754_o) {
                IBlockState state = block.func_180642_a(world, pos, side, 0.5F, 0.5F, 0.5F, 0, player);
                world.func_175698_g(pos);
                ItemStack stack = new ItemStack(block);
                require(((ItemBlock) stack.func_77973_b()).placeBlockAt(stack, player, world, pos, side, 0.5F, 0.5F, 0.5F, state),
                        "side placement");
                require(((TileEntityAnimatedScreenSelector) world.func_175625_s(pos)).stairRoll() == 0,
                        "wall placement remains normal stairs " + side);
            }
            // A tile read from an empty compound must default to packed geometry 8, the same value
            // produced by tread 8, roll 0.
            TileEntityAnimatedScreenSelector legacy = new TileEntityAnimatedScreenSelector();
            legacy.func_145839_a(new NBTTagCompound());
            require(legacy.stairGeometry() == 8, "legacy geometry unchanged");
        } finally {
            world.func_175698_g(pos);
        }
        System.out.println("[evmevel][reprolab] stair-configuration PASS cases=" + cases
                + " five step sizes three saved rolls four facings both halves collision selection persistence copied items water volume normal wall placement neighbor face visibility");
    }

    /**
     * Covers 5 treads × 3 rolls × 4 facings × 2 halves × 5 shapes = 600 variants on the client
     * world. One digest accumulates across all of them, so the loop order and the model's quad
     * order are part of the frozen hash.
     */
    static void client(Minecraft mc) throws Exception {
        BlockPos pos = new BlockPos(300, 40, 146);
        int cases = 0;
        MessageDigest meshDigest = MessageDigest.getInstance("SHA-256");
        try {
            for (int tread : new int[] {1, 2, 4, 8, 16}) {
                for (int roll = 0; roll < 3; roll++) {
                    for (EnumFacing facing : EnumFacing.field_176754_o) {
                        for (BlockStairs.EnumHalf half : BlockStairs.EnumHalf.values()) {
                            for (BlockStairs.EnumShape corner : BlockStairs.EnumShape.values()) {
                                IBlockState clean = ModBlocks.PROGRAMMABLE_STAIRS.func_176223_P()
                                        .func_177226_a(BlockStairs.field_176309_a, facing)
                                        .func_177226_a(BlockStairs.field_176308_b, half)
                                        .func_177226_a(BlockStairs.field_176310_M, corner);
                                mc.field_71441_e.func_180501_a(pos, clean, 2);
                                TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)
                                        mc.field_71441_e.func_175625_s(pos);
                                tile.setStairGeometry(tread, roll);
                                // The model is looked up with the plain state, but quads are
                                // requested with the extended state, which carries the tile's
                                // geometry into the mesh builder.
                                IBlockState state = ModBlocks.PROGRAMMABLE_STAIRS.getExtendedState(clean, mc.field_71441_e, pos);

                                IBakedModel model = mc.func_175602_ab().func_184389_a(clean);
                                // Gathers general (null-side) quads plus the quads for every cull
                                // face, so both the digest and the volume see the whole emitted
                                // surface.
                                List<BakedQuad> quads = new ArrayList<BakedQuad>(model.func_188616_a(state, null, 0L));
                                for (EnumFacing face : EnumFacing.values()) {
                                    quads.addAll(model.func_188616_a(state, face, 0L));
                                }
                                require(!quads.isEmpty(), "rendered geometry");
                                for (BakedQuad quad : quads) {
                                    // Per quad, the digest takes the face ordinal byte, a 0/1
                                    // diffuse flag, the UTF-8 sprite name, then x, y and z of each
                                    // of the four vertices as big-endian bytes. Any change in
                                    // coordinates, texture, direction or shading changes the final
                                    // hash.
                                    meshDigest.update((byte) quad.func_178210_d().func_176745_a());
                                    meshDigest.update((byte) (quad.shouldApplyDiffuseLighting() ? 1 : 0));
                                    meshDigest.update(quad.func_187508_a().func_94215_i()
                                            .getBytes(StandardCharsets.UTF_8));
                                    int[] raw = quad.func_178209_a();
                                    // Vertex data holds four vertices of equal length, with
                                    // position in the first three ints of each; the stride is
                                    // derived from the array length rather than fixed.
                                    int stride = raw.length / 4;
                                    for (int vertex = 0; vertex < 4; vertex++) {
                                        for (int axis = 0; axis < 3; axis++) {
                                            int bits = raw[vertex * stride + axis];
                                            for (int shift = 24; shift >= 0; shift -= 8) {
                                                meshDigest.update((byte) (bits >>> shift));
                                            }
                                        }
                                    }
                                }

                                // The model must emit an outward-wound, closed exterior, so the
                                // summed signed tetrahedra must equal the collision solid.
                                double volume = 0.0D;
                                for (BakedQuad quad : quads) {
                                    int[] data = quad.func_178209_a();
                                    int stride = data.length / 4;
                                    Vec3d[] p = new Vec3d[4];
                                    for (int i = 0; i < 4; i++) {
                                        p[i] = new Vec3d(
                                                Float.intBitsToFloat(data[i * stride]),
                                                Float.intBitsToFloat(data[i * stride + 1]),
                                                Float.intBitsToFloat(data[i * stride + 2]));
                                    }
                                    // Splits the quad into triangles (p0,p1,p2) and (p0,p2,p3). It
                                    // adds each triangle's signed tetrahedron with the origin,
                                    // p0·(pi×pi+1)/6. A face wound inward subtracts, and a hole
                                    // leaves a gap in the sum.
                                    for (int i = 1; i < 3; i++) {
                                        volume += p[0].func_72430_b(p[i].func_72431_c(p[i + 1])) / 6.0D;
                                    }
                                    // No quad may fall back to the missing texture.
                                    require(!quad.func_187508_a().func_94215_i().contains("missingno"),
                                            "texture present: " + quad.func_187508_a().func_94215_i() + " model=" + model.getClass().getName());
                                }
                                // A rolled mesh must map each face and its UVs back to the unrolled mesh.
                                if (roll != 0) {
                                    TextureAtlasSprite sprite = mc.func_147117_R()
                                            .func_110572_b("minecraft:blocks/planks_oak");
                                    // The packed geometry stores the tread in the low five bits
                                    // and the roll above them. For example, tread 4 with roll 2
                                    // packs as 4 | (2 << 5) = 68. Both meshes use the same sprite,
                                    // so only geometry and UVs can differ.
                                    List<BakedQuad> normal = ProgrammableStairMesh.quads(clean, tread, sprite);
                                    List<BakedQuad> mounted = ProgrammableStairMesh.quads(clean, tread | (roll << 5), sprite);
                                    require(normal.size() == mounted.size(), "rolled surface count");
                                    for (int q = 0; q < normal.size(); q++) {
                                        BakedQuad before = normal.get(q);
                                        BakedQuad after = mounted.get(q);
                                        // Quads are compared by index, so the rolled mesh must
                                        // emit its surfaces in the same order as the unrolled one.
                                        require(ProgrammableStairGeometry.unrolledFace(clean, roll,
                                                after.func_178210_d()) == before.func_178210_d(),
                                                "face texture follows mount");
                                        for (int v = 0; v < 4; v++) {
                                            for (int uv = 4; uv <= 5; uv++) {
                                                // This reads UVs at ints 4 and 5 of a fixed 7-int
                                                // vertex; they must be identical before and after
                                                // the roll.
                                                require(before.func_178209_a()[v * 7 + uv]
                                                        == after.func_178209_a()[v * 7 + uv],
                                                        "UV rotates with " + "mounted surface " + facing + "/" + half + "/" + roll);
                                            }
                                        }
                                    }
                                }
                                double expected = 0.0D;
                                // The footprint is split into a count × count grid with count = 16
                                // / tread. Each cell adds its height weighted by 1 / count². For
                                // example, tread 4 gives a 4 × 4 grid of 16 cells, each weighted
                                // 1/16.
                                int count = 16 / tread;
                                for (int x = 0; x < count; x++) {
                                    for (int z = 0; z < count; z++) {
                                        expected += ProgrammableStairGeometry.height(x, z, count, corner) / (count * count);
                                    }
                                }
                                require(Math.abs(volume - expected) < 0.000001D,
                                        "rendered mesh volume matches collision "
                                                + tread + "/" + roll + " actual=" + volume);
                                cases++;
                            }
                        }
                    }
                }
            }
        } finally {
            mc.field_71441_e.func_175698_g(pos);
        }
        // Formats the digest as lowercase hex, two characters per byte, so it can be compared with
        // the stored string.
        StringBuilder hash = new StringBuilder();
        for (byte value : meshDigest.digest()) {
            hash.append(String.format("%02x", value & 0xff));
        }
        // The digest freezes the emitted geometry: raw vertex float bits,
        // texture name, face direction and the diffuse lighting bit.
        require(hash.toString().equals("242f4b6ffc83749f034852f084c3741ab7c1ea25c025c3090b651b9d09bfc866"),
                "frozen emitted geometry changed " + hash);
        System.out.println("[evmevel][reprolab] stair-emitted-geometry PASS SHA256=" + hash
                + " exact vertex float bits/material/direction/shading");
        mountedTextures(mc, pos);
        StairAppearanceChecks.run(mc, pos);
        System.out.println("[evmevel][reprolab] stair-mesh PASS variants=" + cases
                + " outward winding closed surface collision volume parity textures");
    }

    /**
     * For each facing, half and main texture layout, gives the six faces distinct texture settings
     * at tread 4. It renders roll 0 as a reference, then rolls 1 and 2 on the same tile, and
     * requires that each quad at the same index keeps the same sprite object and UV ints.
     */
    private static void mountedTextures(Minecraft mc, BlockPos pos) {
        try {
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                for (BlockStairs.EnumHalf half : BlockStairs.EnumHalf.values()) {
                    for (int layout = 0; layout < 3; layout++) {
                        IBlockState clean = ModBlocks.PROGRAMMABLE_STAIRS.func_176223_P()
                                .func_177226_a(BlockStairs.field_176309_a, facing)
                                .func_177226_a(BlockStairs.field_176308_b, half);
                        mc.field_71441_e.func_180501_a(pos, clean, 2);
                        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)
                                mc.field_71441_e.func_175625_s(pos);
                        tile.setFaceTextures(new FaceTextures(true, new int[] {1, 2, 3, 4, 5, 6}));
                        tile.setMainTextureLayout(layout);
                        // The reference quads are taken at roll 0 before the roll loop changes the
                        // tile; each roll is compared against this one list.
                        tile.setStairGeometry(4, 0);
                        IBakedModel model = mc.func_175602_ab().func_184389_a(clean);
                        List<BakedQuad> reference = model.func_188616_a(
                                ModBlocks.PROGRAMMABLE_STAIRS.getExtendedState(clean, mc.field_71441_e, pos), null, 0L);
                        for (int roll = 1; roll <= 2; roll++) {
                            tile.setStairGeometry(4, roll);
                            List<BakedQuad> mounted = model.func_188616_a(
                                    ModBlocks.PROGRAMMABLE_STAIRS.getExtendedState(clean, mc.field_71441_e, pos), null, 0L);
                            require(reference.size() == mounted.size(), "textured mounted surface count");
                            for (int q = 0; q < reference.size(); q++) {
                                BakedQuad before = reference.get(q);
                                BakedQuad after = mounted.get(q);
                                require(before.func_187508_a() == after.func_187508_a(),
                                        "configured face material rotates with stair");
                                // Unlike the mesh check, UVs here are read with a stride derived
                                // from the model's vertex data length.
                                int stride = before.func_178209_a().length / 4;
                                for (int v = 0; v < 4; v++) {
                                    for (int uv = 4; uv <= 5; uv++) {
                                        require(before.func_178209_a()[v * stride + uv]
                                                == after.func_178209_a()[v * stride + uv],
                                                "final textured UV follows rotation in layout " + layout);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            mc.field_71441_e.func_175698_g(pos);
        }
    }
}

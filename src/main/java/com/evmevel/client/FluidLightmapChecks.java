/*
 * Checks that the lightmap values of water vertices written by WaterloggedRenderer.vertex and by
 * ConnectedFluidRenderer.append match those of vanilla rendering. It covers all 256 pairs of sky
 * and block levels from 0 to 15. For each pair it builds a one-cell IBlockAccess that reports a
 * single packed light value, renders field_150355_j there with a fresh BlockFluidRenderer, and
 * takes the native buffer's first vertex as the reference. Both private methods are reached
 * through reflection. Any mismatch throws with the sky, block and component, and success prints
 * the case count.
 */
package com.evmevel.client;

import java.lang.reflect.Method;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockFluidRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.Biome;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

final class FluidLightmapChecks {

    static void run(Minecraft mc) throws Exception {
        BlockPos pos = new BlockPos(350, 48, 146);
        int cases = 0;
        // getDeclaredMethod needs the exact parameter list, so changing the signature of vertex or
        // append makes this throw NoSuchMethodException before any case runs. setAccessible lets
        // invoke reach the methods whatever their access.
        Method vertex = WaterloggedRenderer.class.getDeclaredMethod("vertex",
                BufferBuilder.class, TextureAtlasSprite.class, int.class, Vec3d.class,
                int.class, float.class, int.class, Vec3d.class);
        vertex.setAccessible(true);
        Method append = ConnectedFluidRenderer.class.getDeclaredMethod("append",
                BufferBuilder.class, double[].class, BlockPos.class);
        append.setAccessible(true);
        BlockFluidRenderer vanilla = new BlockFluidRenderer(
                mc.func_184125_al());
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                // Multiplication binds before the shift, so the result is (sky*16)<<16 | block*16.
                // For sky=15 and block=3 that gives 240<<16 | 48 = 0xF00030, with sky in the high
                // half and block in the low half.
                int packed = sky * 16 << 16 | block * 16;
                // Only pos is non-empty and holds field_150355_j, so the renderer sees isolated
                // water. Biome and world type come from the live world so calls for them still
                // resolve.
                IBlockAccess access = new IBlockAccess() {
                    public boolean func_175623_d(BlockPos p) {
                        return !p.equals(pos);
                    }

                    public IBlockState func_180495_p(
                            BlockPos p) {
                        return p.equals(pos)
                                ? Blocks.field_150355_j.func_176223_P()
                                : Blocks.field_150350_a.func_176223_P();
                    }

                    public TileEntity func_175625_s(
                            BlockPos p) {
                        return null;
                    }

                    // Ignores both position and minimum, so every sample the renderer takes around
                    // pos gets the same value and each vertex should carry exactly this packed
                    // light.
                    public int func_175626_b(BlockPos p, int minimum) {
                        return packed;
                    }

                    public int func_175627_a(BlockPos p, EnumFacing f) {
                        return 0;
                    }

                    public boolean isSideSolid(BlockPos p, EnumFacing f,
                            boolean fallback) {
                        return false;
                    }

                    public Biome func_180494_b(BlockPos p) {
                        return mc.field_71441_e.func_180494_b(pos);
                    }

                    public WorldType func_175624_G() {
                        return mc.field_71441_e.func_175624_G();
                    }
                };
                BufferBuilder nativeBuffer = new BufferBuilder(4096);
                nativeBuffer.func_181668_a(7,
                        DefaultVertexFormats.field_176600_a);
                vanilla.func_178270_a(access,
                        Blocks.field_150355_j.func_176223_P(), pos, nativeBuffer);
                nativeBuffer.func_178977_d();
                // An empty native buffer would make the offsets below read nothing meaningful, so
                // the case aborts instead.
                if (nativeBuffer.func_178989_h() == 0) {
                    throw new IllegalStateException(
                            "Vanilla light fixture has no water vertices");
                }
                BufferBuilder contained = new BufferBuilder(4096);
                contained.func_181668_a(7, BlockSurfaceFormat.get());
                // The null receiver means vertex is invoked as a static method. packed is passed
                // directly as its light argument.
                vertex.invoke(null, contained, WaterloggedRenderer.sprite(
                        new FluidStack(FluidRegistry.WATER, 1000)), 1,
                        new Vec3d(0.0D, 0.888D, 0.0D), -1, 1.0F, packed,
                        new Vec3d(0.0D, 1.0D, 0.0D));
                contained.func_178977_d();
                // Each buffer uses a different vertex format, so the byte offset of element 1 is
                // looked up separately for each. Only the first vertex of each buffer is compared.
                int nativeOffset = nativeBuffer.func_178973_g()
                        .func_177344_b(1);
                int containedOffset = contained.func_178973_g()
                        .func_177344_b(1);
                // Element 1 is read as two 16-bit shorts at offset and offset+2, and each must be
                // identical.
                for (int component = 0; component < 2; component++) {
                    if (nativeBuffer.func_178966_f().getShort(nativeOffset
                            + component * 2) != contained.func_178966_f()
                            .getShort(containedOffset + component * 2)) {
                        throw new IllegalStateException(
                                "Contained/vanilla water lightmap mismatch: sky="
                                        + sky + " block=" + block + " component="
                                        + component);
                    }
                }
                BufferBuilder joined = new BufferBuilder(4096);
                joined.func_181668_a(7,
                        DefaultVertexFormats.field_176600_a);
                // The last two entries are the native lightmap shorts masked with 0xffff to read
                // as unsigned. A short of -1 becomes 65535 instead of a negative double.
                double[] point = new double[] {
                        0.0D, 0.888D, 0.0D, 0.0D, 0.0D, 255, 255, 255, 255,
                        nativeBuffer.func_178966_f().getShort(nativeOffset)
                                & 0xffff, nativeBuffer.func_178966_f().getShort(
                                        nativeOffset + 2) & 0xffff };
                // append is invoked statically, writing the point into joined at pos.
                append.invoke(null, joined, point, pos);
                joined.func_178977_d();
                // joined uses the same format as the native buffer, so nativeOffset locates
                // element 1 in it as well.
                for (int component = 0; component < 2; component++) {
                    if (nativeBuffer.func_178966_f().getShort(nativeOffset
                            + component * 2) != joined.func_178966_f().getShort(
                                    nativeOffset + component * 2)) {
                        throw new IllegalStateException(
                                "Connected/vanilla water lightmap mismatch: sky="
                                        + sky + " block=" + block + " component="
                                        + component);
                    }
                }
                // Reaches 256 only if no pair threw, since any mismatch ends the whole run.
                cases++;
            }
        }
        System.out.println("[evmevel][reprolab] fluid-lightmap PASS cases="
                + cases
                + " actual vanilla/contained/connected vertex parity all sky/block light levels");
    }
}

/*
 * Wraps the dispatcher's fluid renderer so that water and lava next to supported tile entities
 * lose the faces those tiles cover. Installer swaps the wrapper into the dispatcher by reflection
 * on an end-of-tick event. For each fluid block, the render method gathers a Contact from each
 * qualifying neighbor. It then lets the wrapped renderer draw into a per-thread scratch buffer,
 * through a world view that reports contact positions as liquid and a state proxy that forces
 * sides facing them to render. The resulting quads are read back, and faces lying on a block
 * boundary are clipped by the neighbor's Contact before being appended to the real buffer.
 */
package com.evmevel.client;

import com.evmevel.blocks.WaterloggedParts;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockFluidRenderer;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.Biome;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Derives contained-fluid quads from the vanilla sampler. Neighboring
 * contained blocks remove shared covered boundaries.
 */
public final class ConnectedFluidRenderer extends BlockFluidRenderer {

    /**
     * The renderer that was replaced; it handles every non-fluid block and every fluid block
     * without contacts, and it also performs the actual sampling for joined blocks.
     */
    private final BlockFluidRenderer delegate;
    /**
     * Per-thread scratch buffer, so concurrent chunk builds never share readback storage; reused
     * and reset after every call.
     */
    private static final ThreadLocal<BufferBuilder> SCRATCH = ThreadLocal
            .withInitial(() -> new BufferBuilder(32768));

    private ConnectedFluidRenderer(BlockFluidRenderer delegate) {
        super(Minecraft.func_71410_x().func_184125_al());
        this.delegate = delegate;
    }

    public static final class Installer {
        private boolean installed;

        @SubscribeEvent
        public void tick(TickEvent.ClientTickEvent event) {
            // Waits for the end phase and gives up for the tick while the dispatcher is absent;
            // installed stays false until a matching field is found, so the swap is retried on
            // later ticks.
            if (installed || event.phase != TickEvent.Phase.END)
                return;

            BlockRendererDispatcher dispatcher = Minecraft.func_71410_x()
                    .func_175602_ab();

            if (dispatcher == null)
                return;

            try {
                for (Field field : BlockRendererDispatcher.class
                        .getDeclaredFields()) {
                    // Only a field whose declared type is exactly BlockFluidRenderer qualifies,
                    // and the loop stops at the first one.
                    if (field.getType() != BlockFluidRenderer.class)
                        continue;

                    field.setAccessible(true);
                    BlockFluidRenderer current = (BlockFluidRenderer) field
                            .get(dispatcher);

                    // An existing wrapper is left in place, which prevents wrapping twice, but the
                    // search is still marked done.
                    if (!(current instanceof ConnectedFluidRenderer))
                        field.set(dispatcher,
                                new ConnectedFluidRenderer(current));

                    installed = true;
                    return;
                }
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(
                        "Unable to connect contained fluid rendering",
                        failure);
            }
        }
    }

    @Override
    protected void func_178268_a() {
        super.func_178268_a();

        // delegate can still be null here if the superclass constructor calls this override before
        // the constructor assigns the field.
        if (delegate != null) {
            try {
                for (Method method : BlockFluidRenderer.class
                        .getDeclaredMethods()) {
                    // Invokes the first declared no-argument void method on the delegate, so the
                    // wrapped renderer reloads its own state alongside this one.
                    if (method.getParameterCount() != 0
                            || method.getReturnType() != void.class)
                        continue;
                    method.setAccessible(true);
                    method.invoke(delegate);
                    return;
                }
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(
                        "Unable to reload connected fluid sprites", failure);
            }
        }

    }

    @Override
    public boolean func_178270_a(IBlockAccess world, IBlockState state,
            BlockPos position, BufferBuilder buffer) {

        Material contained = state.func_185904_a();
        // Only the two materials that map to FluidRegistry.WATER and LAVA are joined; everything
        // else is drawn unchanged.
        if (contained != Material.field_151586_h
                && contained != Material.field_151587_i)
            return delegate.func_178270_a(world, state, position, buffer);

        FluidStack fluid = null;
        Map<BlockPos, WaterloggedSurfaceMesh.Contact> contacts = null;

        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                for (int y = -1; y <= 1; y++) {
                    // Skips the block itself and every lower neighbor except the one directly
                    // below, leaving 18 of the 26 positions: 1 below, 8 level and 9 above.
                    if ((y < 0 && (x != 0 || z != 0))
                            || (x == 0 && y == 0 && z == 0))
                        continue;

                    BlockPos neighbor = position.func_177982_a(x, y, z);
                    if (!WaterloggedParts.supports(world.func_180495_p(neighbor)))
                        continue;

                    TileEntity tile = world.func_175625_s(neighbor);
                    if (tile == null)
                        continue;

                    // Created lazily, at 1000 units of the matching fluid, only once a supported
                    // tile is actually found.
                    if (fluid == null)
                        fluid = new FluidStack(
                                contained == Material.field_151586_h
                                        ? FluidRegistry.WATER
                                        : FluidRegistry.LAVA,
                                1000);

                    WaterloggedSurfaceMesh.Contact contact = WaterloggedSurfaceMesh
                            .contact(tile, fluid);

                    if (contact != null) {
                        if (contacts == null)
                            contacts = new HashMap<>();
                        contacts.put(neighbor, contact);
                    }

                }

        // With no contacts the output is exactly what the wrapped renderer produces.
        if (contacts == null)
            return delegate.func_178270_a(world, state, position, buffer);

        // contacts is reassigned above, so the lambda needs this unchanging copy.
        Map<BlockPos, WaterloggedSurfaceMesh.Contact> joined = contacts;
        IBlockAccess proxy = new Access(world, contacts, contained);

        IBlockState covered = (IBlockState) Proxy.newProxyInstance(
                IBlockState.class.getClassLoader(),
                new Class<?>[] { IBlockState.class },
                (object, method, arguments) -> {
                    String name = method.getName();
                    // Forces a side to render when the neighbor it faces holds a contact, so the
                    // face is produced and can be clipped here instead of being culled outright.
                    if ((name.equals("shouldSideBeRendered")
                            || name.equals("func_185894_c"))
                            && arguments != null && arguments.length == 3 && joined
                                    .containsKey(((BlockPos) arguments[1])
                                            .func_177972_a((EnumFacing) arguments[2])))
                        return true;

                    try {
                        return method.invoke(state, arguments);
                    } catch (InvocationTargetException failure) {
                        // Unwraps the reflective failure so callers see the original exception
                        // thrown by the real state.
                        throw failure.getCause();
                    }
                });

        BufferBuilder scratch = SCRATCH.get();
        // The readback below assumes groups of four vertices in this exact format.
        scratch.func_181668_a(7, DefaultVertexFormats.field_176600_a);

        // Ensures the scratch buffer is finished exactly once, even if the wrapped renderer
        // throws, before the finally block resets it for the next call.
        boolean emitted = false;

        try {
            delegate.func_178270_a(proxy, covered, position, scratch);

            scratch.func_178977_d();
            emitted = true;

            ByteBuffer source = scratch.func_178966_f();
            int vertices = scratch.func_178989_h();
            int builtVertices = 0;
            int stride = DefaultVertexFormats.field_176600_a.func_177338_f();

            for (int base = 0; base < vertices; base += 4) {
                List<double[]> quad = new ArrayList<>();

                for (int i = 0; i < 4; i++) {
                    // Reads fields at fixed byte offsets: position floats at 0, 4 and 8, colour
                    // bytes at 12 to 15, texture floats at 16 and 20, and two shorts at 24 and 26.
                    // Positions are stored relative to the block.
                    int offset = (base + i) * stride;
                    /*
                     * X, Y, Z, U, V, R, G, B, A, lightmap, saved boundary
                     * coordinate
                     */
                    quad.add(new double[] {
                            source.getFloat(offset)
                                    - position.func_177958_n(),
                            source.getFloat(offset + 4)
                                    - position.func_177956_o(),
                            source.getFloat(offset + 8)
                                    - position.func_177952_p(),
                            source.getFloat(offset + 16),
                            source.getFloat(offset + 20),
                            source.get(offset + 12) & 255,
                            source.get(offset + 13) & 255,
                            source.get(offset + 14) & 255,
                            source.get(offset + 15) & 255,
                            source.getShort(offset + 24) & 65535,
                            source.getShort(offset + 26) & 65535,
                            0 });
                }

                // Only a quad lying flat on one of the block's six faces can meet a neighbor's
                // contact; any other quad gets a null facing and passes through unchanged.
                EnumFacing facing = boundary(quad);
                WaterloggedSurfaceMesh.Contact contact = facing == null ? null
                        : contacts.get(position.func_177972_a(facing));
                List<List<double[]>> clipped;

                if (contact == null)
                    clipped = Collections.singletonList(quad);
                else {

                    TextureAtlasSprite sprite = WaterloggedRenderer
                            .sprite(fluid);
                    // Reprojects texture coordinates onto the face plane so clipped pieces sample
                    // the sprite consistently. For example, on an EAST face a vertex at z 0.25 and
                    // y 0.5 gets u from 0.25 times 16, which is 4, and v from 0.5 times 16, which
                    // is 8.
                    int depth = facing.func_176740_k() == EnumFacing.Axis.X ? 0
                            : facing.func_176740_k() == EnumFacing.Axis.Y ? 1
                                    : 2;
                    for (double[] vertex : quad) {
                        double u = depth == 0 ? vertex[2] : vertex[0];
                        double v = depth == 1 ? vertex[2] : 1 - vertex[1];
                        vertex[3] = sprite.func_94214_a(u * 16);
                        vertex[4] = sprite.func_94207_b(v * 16);
                    }

                    int axis = facing.func_176740_k() == EnumFacing.Axis.X ? 0
                            : facing.func_176740_k() == EnumFacing.Axis.Y ? 1
                                    : 2;
                    // Saves the true coordinate along the face axis in slot 11, then snaps it to
                    // exactly 0 or 1 so subtract works on an exact plane. Output vertices must
                    // carry slot 11 for the restore below to work.
                    for (double[] vertex : quad) {
                        vertex[11] = vertex[axis];
                        vertex[axis] = facing
                                .func_176743_c() == EnumFacing.AxisDirection.POSITIVE
                                        ? 1 : 0;
                    }
                    clipped = contact.subtract(quad, facing);

                    for (List<double[]> polygon : clipped)
                        for (double[] vertex : polygon) {
                            vertex[axis] = vertex[11];
                        }
                }

                // Four-vertex pieces are copied as they are. Larger polygons are fanned from their
                // first vertex, and each triangle is written as a quad whose last vertex repeats,
                // so a pentagon yields 3 quads, or 12 vertices. Pieces with fewer than three
                // vertices emit nothing.
                for (List<double[]> polygon : clipped)
                    if (polygon.size() == 4) {
                        for (double[] vertex : polygon)
                            append(buffer, vertex, position);

                        builtVertices += 4;
                    } else {
                        for (int i = 1; i + 1 < polygon.size(); i++) {
                            append(buffer, polygon.get(0), position);
                            append(buffer, polygon.get(i), position);
                            append(buffer, polygon.get(i + 1), position);
                            append(buffer, polygon.get(i + 1), position);
                            builtVertices += 4;
                        }

                    }
            }
            // Reports success only when at least one quad reached the real buffer, even if the
            // wrapped renderer drew something that was then entirely clipped away.
            return builtVertices > 0;
        } finally {
            if (!emitted)
                scratch.func_178977_d();
            scratch.func_178965_a();
        }
    }

    /**
     * Tests the x faces, then y, then z, each low side before high, using a 0.002 tolerance. For
     * example, four vertices with x between 0.998 and 1.002 give EAST, while a surface quad below
     * 0.998 on every axis gives null.
     */
    private static EnumFacing boundary(List<double[]> quad) {
        for (int axis = 0; axis < 3; axis++)
            for (int side = 0; side < 2; side++) {
                boolean on = true;
                for (double[] vertex : quad)
                    on &= Math.abs(vertex[axis] - side) < 0.002;
                if (on)
                    return axis == 0
                            ? (side == 0 ? EnumFacing.WEST : EnumFacing.EAST)
                            : axis == 1
                                    ? (side == 0 ? EnumFacing.DOWN
                                            : EnumFacing.UP)
                                    : (side == 0 ? EnumFacing.NORTH
                                            : EnumFacing.SOUTH);
            }
        return null;
    }

    private static void append(BufferBuilder buffer, double[] vertex,
            BlockPos position) {
        // Adds the block position back and rounds colour and lightmap slots to integers; slot 10
        // is passed before slot 9.
        buffer.func_181662_b(vertex[0] + position.func_177958_n(),
                vertex[1] + position.func_177956_o(),
                vertex[2] + position.func_177952_p())
                .func_181669_b((int) Math.round(vertex[5]),
                        (int) Math.round(vertex[6]),
                        (int) Math.round(vertex[7]),
                        (int) Math.round(vertex[8]))
                .func_187315_a(vertex[3], vertex[4])
                .func_187314_a((int) Math.round(vertex[10]),
                        (int) Math.round(vertex[9]))
                .func_181675_d();
    }

    /**
     * A world view for the wrapped renderer in which contact positions read as the default state
     * of the liquid block, so its sampler treats them as filled. Every other query goes to the
     * real world.
     */
    private static final class Access implements IBlockAccess {
        final IBlockAccess source;
        final Map<BlockPos, WaterloggedSurfaceMesh.Contact> contacts;
        final IBlockState liquid;

        Access(IBlockAccess source, Map<BlockPos, WaterloggedSurfaceMesh.Contact> contacts,
                Material material) {
            this.source = source;
            this.contacts = contacts;
            liquid = (material == Material.field_151586_h ? Blocks.field_150355_j
                    : Blocks.field_150353_l)
                            .func_176223_P();
        }

        @Override
        public TileEntity func_175625_s(BlockPos position) {
            return source.func_175625_s(position);
        }

        @Override
        public int func_175626_b(BlockPos position, int light) {
            return source.func_175626_b(position, light);
        }

        @Override
        public IBlockState func_180495_p(BlockPos position) {
            return contacts.containsKey(position) ? liquid
                    : source.func_180495_p(position);
        }

        /**
         * Derived from the overridden state lookup, so a contact position answers with the
         * liquid's material rather than its real block's.
         */
        public boolean func_175623_d(BlockPos position) {
            return func_180495_p(
                    position).func_185904_a() == Material.field_151579_a;
        }

        @Override
        public Biome func_180494_b(
                BlockPos position) {
            return source.func_180494_b(position);
        }

        @Override
        public int func_175627_a(BlockPos position, EnumFacing side) {
            return source.func_175627_a(position, side);
        }

        @Override
        public WorldType func_175624_G() {
            return source.func_175624_G();
        }

        @Override
        public boolean isSideSolid(BlockPos position, EnumFacing side,
                boolean defaultValue) {
            return source.isSideSolid(position, side, defaultValue);
        }
    }
}

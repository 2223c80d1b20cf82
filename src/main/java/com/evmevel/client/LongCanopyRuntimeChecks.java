/*
 * Places both canopy blocks in a test region of the world for every horizontal facing and both
 * motion settings, and throws at the first broken expectation. Each round clears the region and
 * places ten columns so that nine merge under one owner tile. It then checks owner resolution, an
 * NBT round-trip, posed geometry and selection depth for each angle, an open and close cycle
 * driven by ticks, and regrouping after a rear cell is removed. The icon helper checks the item
 * model's GUI padding separately for each angle.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.tiles.TileEntityCanopy;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/** Temporarily places both large canopies in world to check merging, geometry, animation and icons. */
final class LongCanopyRuntimeChecks {
    /**
     * Anchor for column 0; the cleared box reaches 12 blocks to each horizontal side of it, 5
     * below and 8 above.
     */
    private static final BlockPos BASE = new BlockPos(8, 110, 8);

    /**
     * Every check goes through here, so a failure aborts the whole run with a message prefixed by
     * "long canopy".
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("long canopy: " + message);
    }

    static void check(World world) {
        for (String id : new String[] { "canopy", "long_canopy" }) {
            // The cast assumes both ids name canopy blocks; a missing block gives null, which the
            // next line reports.
            BlockCanopy canopy = (BlockCanopy) Block.func_149684_b("evmevel:" + id);
            require(canopy != null, "registered " + id);
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                for (int motion = 0; motion < 2; motion++) {
                    for (BlockPos old : BlockPos.func_177980_a(BASE.func_177982_a(-12, -5, -12),
                            BASE.func_177982_a(12, 8, 12))) {
                        // Clearing before every facing and motion round keeps blocks from the
                        // previous layout out of the merge.
                        world.func_175698_g(old);
                    }
                    IBlockState state = canopy.func_176223_P().func_177226_a((IProperty) BlockCanopy.FACING, facing);
                    ItemStack held = new ItemStack(canopy);
                    NBTTagCompound nbt = new NBTTagCompound();
                    // The motion value travels in the held stack's tag, so the placement callback
                    // below can pass it to the new canopy.
                    nbt.func_74768_a("CanopyMotion", motion);
                    held.func_77982_d(nbt);
                    // Column 4 is placed last to fill a gap. Nine join; the tenth remains separate.
                    for (int column : new int[] { 0, 1, 2, 3, 5, 6, 7, 8, 4, 9 }) {
                        BlockPos pos = BASE.func_177967_a(facing.func_176746_e(), column);
                        // Flag 2 sends the change to clients without a neighbour update; the
                        // explicit placement call on the next line then runs the block's own
                        // placement logic, as a player placement would.
                        world.func_180501_a(pos, state, 2);
                        canopy.func_180633_a(world, pos, state, null, held);
                    }

                    // Column 0 sits at BASE, so its tile is expected to be the merged owner
                    // spanning columns 0 to 8.
                    TileEntityCanopy owner = TileEntityCanopy.at(world, BASE);
                    require(owner.draws() && owner.width() == 9, "nine-wide merge");
                    require(TileEntityCanopy.at(world, BASE.func_177967_a(facing.func_176746_e(), 9)).width() == 1,
                            "tenth remains separate");
                    // Every cell of each joined column, including the depth cells that cells
                    // returns, must point back to this same owner object.
                    for (int column = 0; column < 9; column++)
                        for (BlockPos pos : canopy.cells(BASE.func_177967_a(facing.func_176746_e(), column), facing))
                            require(TileEntityCanopy.at(world, pos).owner() == owner,
                                    "all occupied cells resolve owner");

                    // Round-trip the shared tile state through NBT.
                    NBTTagCompound saved = owner.func_189515_b(new NBTTagCompound());
                    TileEntityCanopy restored = new TileEntityCanopy();
                    restored.func_145834_a(world);
                    restored.func_145839_a(saved);
                    require(restored.width() == 9, "NBT keeps nine-wide join");

                    // Apply each output angle to every pane and check geometry, selection and icon.
                    for (int angle = 0; angle < (canopy.length == 3 ? 4 : 3); angle++) {
                        for (int column = 0; column < 10; column++)
                            for (BlockPos pos : canopy.cells(BASE.func_177967_a(facing.func_176746_e(), column), facing))
                                TileEntityCanopy.at(world, pos).large.angle = angle;
                        // Phases 0, 0.5 and 1 sample the closed, halfway and fully open poses.
                        for (double phase : new double[] { 0.0, 0.5, 1.0 }) {
                            List<CanopyMesh.Face> faces = owner.faces(phase);
                            require(!faces.isEmpty(), "posed geometry");
                            for (CanopyMesh.Face face : faces) for (Vec3d point : face.vertices)
                                require(Double.isFinite(point.field_72450_a) && Double.isFinite(point.field_72448_b)
                                    && Double.isFinite(point.field_72449_c), "finite geometry");
                        }
                        // Selection bounds must cover the full footprint depth.
                        AxisAlignedBB box = owner.selectionBounds();
                        // The footprint extends along the facing axis, so a Z-axis facing measures
                        // the box's Z extent and any other facing its X extent.
                        double spanned = facing.func_176740_k() == EnumFacing.Axis.Z
                            ? box.field_72334_f - box.field_72339_c : box.field_72336_d - box.field_72340_a;
                        // The 0.01 allowance absorbs rounding; a depth-3 canopy needs at least
                        // 2.99 blocks.
                        require(spanned >= canopy.length - 0.01, "full footprint selection depth");
                        icon(id, angle);
                    }

                    // Open and close through the shared owner.
                    owner.toggle();
                    // Sixteen ticks must reach the end exactly, since progress is compared with ==
                    // and no tolerance.
                    for (int tick = 0; tick < 16; tick++) owner.func_73660_a();
                    require(owner.progress == 1.0f, "shared open");
                    owner.toggle();
                    for (int tick = 0; tick < 16; tick++) owner.func_73660_a();
                    require(owner.progress == 0.0f, "shared close");

                    // Remove the rear follower cell of column 4; both survivor groups must rejoin.
                    world.func_175698_g(BASE.func_177967_a(facing.func_176746_e(), 4)
                            .func_177967_a(facing.func_176734_d(), canopy.length - 1));
                    // Removing column 4's rearmost cell breaks the nine-wide group: columns 0 to 3
                    // regroup as width 4 at BASE, and columns 5 to 8 join the former tenth column
                    // as width 5.
                    require(TileEntityCanopy.at(world, BASE).width() == 4,
                            "left survivors rejoin after rear follower removal");
                    require(TileEntityCanopy.at(world, BASE.func_177967_a(facing.func_176746_e(), 5)).width() == 5,
                            "right survivors rejoin including tenth");
                }
            }
        }

        // Final clear, so no test canopies stay in the world after a passing run.
        for (BlockPos old : BlockPos.func_177980_a(BASE.func_177982_a(-12, -5, -12), BASE.func_177982_a(12, 8, 12))) {
            world.func_175698_g(old);
        }
        System.out.println("[evmevel][reprolab] long-canopy PASS depths=2,3 widths=9 facings=4 motions=2 all-shapes NBT split follower-removal padded-icons");
    }

    private static void icon(String id, int angle) {
        LargeCanopySettings settings = new LargeCanopySettings();
        settings.angle = angle;
        CanopyModels.Icon model = new CanopyModels.Icon(id, settings);
        // Bounds start at plus and minus 100 so that the first projected vertex replaces them.
        double minX = 100, minY = 100, maxX = -100, maxY = -100;
        for (BakedQuad quad : model.func_188616_a(null, null, 0L)) {
            int[] data = quad.func_178209_a();
            // Each quad holds four equal-sized vertices, so the stride is the int count per
            // vertex; the first three ints of each are x, y and z as raw float bits.
            int stride = data.length / 4;
            for (int vertex = 0; vertex < 4; vertex++) {
                // Projecting through the GUI transform gives each corner's position after the
                // inventory rotation.
                Vec3d point = ControlItemPadding.project(new Vec3d(
                    Float.intBitsToFloat(data[vertex * stride]),
                    Float.intBitsToFloat(data[vertex * stride + 1]),
                    Float.intBitsToFloat(data[vertex * stride + 2])),
                    model.func_177552_f().field_178354_e);
                // The GUI transform's x and y offset is added afterwards, shifting the projected
                // point in the plane of the slot.
                point = point.func_72441_c(model.func_177552_f().field_178354_e.field_178365_c.x,
                    model.func_177552_f().field_178354_e.field_178365_c.y, 0);
                minX = Math.min(minX, point.field_72450_a);
                maxX = Math.max(maxX, point.field_72450_a);
                minY = Math.min(minY, point.field_72448_b);
                maxY = Math.max(maxY, point.field_72448_b);
            }
        }
        // Every corner must stay within 0.38 of the centre on both axes.
        require(minX >= -0.38 && maxX <= 0.38 && minY >= -0.38 && maxY <= 0.38,
                "padding after GUI rotation for " + id + " angle " + angle);
    }

    private LongCanopyRuntimeChecks() {
    }
}

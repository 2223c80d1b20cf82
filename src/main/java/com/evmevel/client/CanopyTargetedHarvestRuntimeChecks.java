/*
 * Builds joined canopies in the server world and checks that aiming at one column and harvesting
 * it as the player removes only that column. check lays out each fixture one column at a time and
 * places each column with configured item NBT. It then calls aim, which moves and turns the player
 * until a ray through CanopyInteractions.trace lands on the chosen column's rendered faces. The
 * player's own harvest call must succeed. Afterwards, every cell of that column must be air with
 * no canopy tile, and every other column must be intact. The player's position and rotation are
 * shared with aim, so check saves them first and restores them in a finally block.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.canopy.CanopyInteractions;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.tiles.TileEntityCanopy;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/** Server-side checks that aiming at and harvesting one column of a joined canopy removes only that column. */
final class CanopyTargetedHarvestRuntimeChecks {
    /**
     * Column 0 of every fixture sits at this position, and the joined tile is looked up here.
     */
    private static final BlockPos BASE = new BlockPos(8, 130, 8);

    private static void require(boolean value, String what) {
        if (!value) throw new IllegalStateException("targeted canopy harvest: " + what);
    }

    static void check(World world, EntityPlayerMP player) {
        Vec3d old = player.func_174791_d();
        float yaw = player.field_70177_z, pitch = player.field_70125_A;
        // Counts only cases that pass every check; if all pass, this reaches 2 kinds × 4 facings ×
        // 2 widths × 2 motions × 2 poses × 3 columns = 192.
        int cases = 0;
        try {
            for (String kind : new String[]{"canopy", "long_canopy"}) for (EnumFacing facing : EnumFacing.field_176754_o)
            for (int width : new int[]{3, 9}) for (int motion = 0; motion < 2; motion++)
            for (int pose = 0; pose < 2; pose++) for (int removed : new int[]{0, width / 2, width - 1}) {
                BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:" + kind);
                IBlockState state = block.func_176223_P().func_177226_a(BlockCanopy.FACING, facing);
                String detail = kind + " width=" + width + " facing=" + facing + " motion=" + motion + " pose=" + pose + " column=" + removed;
                try {
                    for (int column = 0; column < width; column++) {
                        // Columns run along the facing rotated a quarter turn about the vertical
                        // axis, so they form one row beside column 0.
                        BlockPos root = BASE.func_177967_a(facing.func_176746_e(), column);
                        // Loads each cell's chunk and clears the cell, so leftovers from an
                        // earlier case cannot get in the way of placement.
                        for (BlockPos cell : block.cells(root, facing)) { world.func_175726_f(cell); world.func_175698_g(cell); }
                        world.func_180501_a(root, state, 2);
                        NBTTagCompound settings = new NBTTagCompound();
                        // The angle is 3 for blocks of length 3 and 2 otherwise, and the mount is
                        // set equal to the motion.
                        settings.func_74768_a("CanopyMotion", motion); settings.func_74768_a("CanopyAngle", block.length == 3 ? 3 : 2);
                        settings.func_74768_a("CanopyMount", motion); ItemStack configured = new ItemStack(block); configured.func_77982_d(settings);
                        block.func_180633_a(world, root, state, null, configured);
                    }
                    TileEntityCanopy owner = TileEntityCanopy.at(world, BASE);
                    // A width equal to the number of placed columns shows that all columns joined
                    // into one tile.
                    require(owner.width() == width, "joined fixture " + detail);
                    // Setting progress and previous to the same value pins the canopy at pose 0 or
                    // 1, with nothing to interpolate between ticks.
                    owner.progress = owner.previous = pose; owner.targetOpen = pose == 1;
                    BlockPos expected = BASE.func_177967_a(facing.func_176746_e(), removed);
                    RayTraceResult selected = aim(world, player, owner, removed);
                    require(selected != null && selected.func_178782_a().equals(expected),
                            "visible ray selects requested constituent " + detail + " actual=" + (selected == null ? "miss" : selected.func_178782_a()));
                    // The previous check throws on a miss, so selected is non-null here; the
                    // harvest goes through the player's interaction manager, as a real break
                    // would.
                    require(player.field_71134_c.func_180237_b(selected.func_178782_a()), "real player harvest succeeds " + detail);
                    for (int column = 0; column < width; column++) for (BlockPos cell : block.cells(BASE.func_177967_a(facing.func_176746_e(), column), facing))
                        if (column == removed) require(world.func_175623_d(cell) && TileEntityCanopy.at(world, cell) == null, "target removed completely " + detail + " cell=" + cell);
                        else require(world.func_180495_p(cell).func_177230_c() == block && TileEntityCanopy.at(world, cell) != null,
                                "other constituent preserved " + detail + " cell=" + cell);
                    ++cases;
                } finally {
                    // Clearing runs even when a check throws, so a failed case does not leave
                    // blocks in the area used by the next case.
                    for (int column = 0; column < width; column++) for (BlockPos cell : block.cells(BASE.func_177967_a(facing.func_176746_e(), column), facing)) world.func_175698_g(cell);
                }
            }
        } finally {
            // Restores the saved position and rotation, which aim overwrote.
            player.func_70634_a(old.field_72450_a, old.field_72448_b, old.field_72449_c); player.field_70177_z = yaw; player.field_70125_A = pitch;
        }
        System.out.println("[evmevel][reprolab] canopy-targeted-harvest PASS cases=" + cases
                + " depths=2,3 widths=3,9 left-middle-right facings=4 slide-hinge ceiling closed-open"
                + " visible-ray real-player-harvest");
    }

    /** Points the player at a face of the rendered shell in the given column and returns the resulting hit, or null. */
    static RayTraceResult aim(World world, EntityPlayer player, TileEntityCanopy owner, int column) {
        // Tries faces in mesh order and returns the first accepted hit; for opening blocks, only
        // shell faces centred inside the requested column are considered.
        for (CanopyMesh.Face face : owner.faces()) {
            if (owner.block().opening() && !face.group.equals("shell")) continue;
            Vec3d center = Vec3d.field_186680_a;
            for (Vec3d vertex : face.vertices) center = center.func_178787_e(vertex);
            // Averages the vertices to get the centroid, still in the mesh's local coordinates.
            center = center.func_186678_a(1D / face.vertices.length);
            // Local x gives the column position: for column 2, only centroids with x from 2.15 to
            // 2.85 are kept, which leaves out faces near column seams.
            if (owner.block().opening() && (center.field_72450_a < column + .15 || center.field_72450_a > column + .85)) continue;
            Vec3d a = CanopyMesh.rotate(face.vertices[0], owner.facing()), b = null, c = null;
            // Walks the triangle fan from vertex 0 and keeps the first triangle whose cross
            // product has squared length above 1.0e-10, which gives a usable normal even when the
            // leading vertices are collinear.
            for (int i = 1; i + 1 < face.vertices.length; i++) {
                Vec3d bb = CanopyMesh.rotate(face.vertices[i], owner.facing()), cc = CanopyMesh.rotate(face.vertices[i + 1], owner.facing());
                if (bb.func_178788_d(a).func_72431_c(cc.func_178788_d(a)).func_189985_c() > 1.0E-10D) { b = bb; c = cc; break; }
            }
            if (b == null) continue;
            // The centroid is rotated and moved to world coordinates only now, because the column
            // test above needs the unrotated x.
            center = CanopyMesh.rotate(center, owner.facing()).func_178787_e(new Vec3d(owner.func_174877_v()));
            Vec3d normal = b.func_178788_d(a).func_72431_c(c.func_178788_d(a)).func_72432_b();
            for (int side : new int[]{1, -1}) {
                // Tries an eye two blocks out along the normal on each side, looking back at the
                // centroid, because the normal's sign depends on vertex winding.
                Vec3d eye = center.func_178787_e(normal.func_186678_a(2 * side)); Vec3d direction = center.func_178788_d(eye).func_72432_b();
                BlockPos expected = owner.block().opening() ? owner.func_174877_v().func_177967_a(owner.facing().func_176746_e(), column) : owner.func_174877_v();
                // With the eye shifted to 1.5 above the player's feet, its squared distance to the
                // expected block's centre must be below 35, about 5.9 blocks; farther candidates
                // are skipped.
                if (eye.func_72441_c(0, 1.5 - player.func_70047_e(), 0).func_72436_e(new Vec3d(expected).func_72441_c(.5, .5, .5)) >= 35) continue;
                // The feet are placed eye height below the chosen eye, so the player's actual eye
                // lands on it.
                player.func_70107_b(eye.field_72450_a, eye.field_72448_b - player.func_70047_e(), eye.field_72449_c);
                // Yaw and pitch come from the direction: (0, 0, 1) gives yaw 0 and pitch 0, and
                // straight down, (0, -1, 0), gives pitch 90.
                player.field_70177_z = (float) Math.toDegrees(Math.atan2(-direction.field_72450_a, direction.field_72449_c));
                player.field_70125_A = (float) -Math.toDegrees(Math.atan2(direction.field_72448_b, Math.hypot(direction.field_72450_a, direction.field_72449_c)));
                Vec3d actual = player.func_174824_e(1F); // trace from the player's own eye along its look vector
                // Traces four blocks along the look vector the player now has, so the hit depends
                // on the stored rotation, not on the computed direction.
                Vec3d end = actual.func_178787_e(player.func_70040_Z().func_186678_a(4D));
                RayTraceResult hit = CanopyInteractions.trace(world, actual, end);
                // Accepts the hit only within 0.1 of the centroid (squared distance 0.01), so a
                // ray stopped first by another face is rejected and the next side or face is
                // tried.
                if (hit != null && hit.field_72307_f.func_72436_e(center) < .01D) return hit;
            }
        }
        // Null means that no face in the column gave a matching hit from either side.
        return null;
    }

    private CanopyTargetedHarvestRuntimeChecks() {}
}

/*
 * Draws programmable sliding doors from their tile entities. The render entry keeps to the block
 * this renderer serves and picks one drawing cell per door: the lower half of an ordinary door, or
 * the anchor of a joined large group. pose turns the door's open state into a leaf fraction, using
 * a shared clock and a per-world cache of animations keyed by position. renderSpaceDoor moves the
 * door to camera-relative coordinates, turned to its facing. It then draws the keypad when a panel
 * side applies. Last, it applies the slide and hinge turn that DoorRenderPose writes into a
 * thread-local array.
 */
package com.evmevel.client;

import com.evmevel.animation.DoorAnimation;
import com.evmevel.animation.VisualClock;
import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.render.DoorControlPadMesh;
import com.evmevel.render.DoorRenderPose;
import com.evmevel.render.LargeDoorJoin;
import com.evmevel.render.SpaceDoorControlPanel;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * The programmable door renderer: the leaf pose from the door's animation clock, the whole joined
 * group drawn once by the group anchor, and the keypad beside the panel side. The rules follow the
 * port's NativeDoorRenderer.
 */
public class TESlidingDoor extends TileEntitySpecialRenderer<TileEntitySpaceDoor> {
    /** Size of the large door's glass tiling (module size times columns and rows) at its last glass draw. */
    public static volatile double lastGlassScaleX, lastGlassScaleY;
    /** Joined large groups drawn since the counter was last reset. */
    public static volatile int largeGroupDraws;

    /**
     * One clock shared by every door, so all leaves are sampled against the same time base; pose
     * passes it the game's paused flag.
     */
    private static final VisualClock CLOCK = new VisualClock();
    /**
     * Keyed weakly by world object, so a world that is no longer referenced can drop its
     * animations; each world holds an access-ordered map per door position, capped in pose.
     */
    private static final Map<Object, LinkedHashMap<BlockPos, DoorAnimation>> ANIMATIONS = new WeakHashMap<>();
    /**
     * Scratch array filled by DoorRenderPose.write: slots 0 and 1 are the slide in x and y, slots
     * 2 and 3 the hinge pivot in x and z, slot 4 the turn angle in degrees. It is per thread so
     * two render threads never overwrite each other's pose.
     */
    private static final ThreadLocal<double[]> MOTION = ThreadLocal.withInitial(() -> new double[5]);

    @Override
    public void func_192841_a(TileEntitySpaceDoor tile, double x, double y, double z, float partialTicks,
            int destroyStage, float alpha) {
        World world = tile.func_145831_w();
        // A tile with no world has no block state to read, so nothing is drawn.
        if (world == null) return;
        IBlockState state = world.func_180495_p(tile.func_174877_v());
        // If the block at this position is no longer a BlockVandorDoor, the tile is skipped
        // instead of failing on missing properties.
        if (!(state.func_177230_c() instanceof BlockVandorDoor)) return;
        // The actual state can take properties from neighbouring blocks, and it supplies the half,
        // hinge, open and facing values read below.
        IBlockState actual = state.func_177230_c().func_176221_a(state, world, tile.func_174877_v());
        if (tile instanceof TileEntityLargeProgrammableDoor) {
            TileEntityLargeProgrammableDoor large = (TileEntityLargeProgrammableDoor) tile;
            // One cell, the anchor of the joined group, draws the whole assembly.
            if (!large.isAnchor() || large.joinedGroup().anchor != large) return;
        } else if (actual.func_177229_b(BlockVandorDoor.HALF) != BlockDoor.EnumDoorHalf.LOWER) return;
        // Door sprites and the keypad mesh are drawn from the block texture atlas, so it is bound
        // before any geometry.
        func_147499_a(TextureMap.field_110575_b);
        renderSpaceDoor(tile, actual, actual.func_177229_b(BlockVandorDoor.FACING), pose(tile, actual), x, y, z);
    }

    /** The leaf's open fraction now: the door's own opening and closing ticks, from wherever it was. */
    public static float pose(TileEntitySpaceDoor door, IBlockState actual) {
        // The target state comes from the actual block state; the animation decides how far the
        // leaf has travelled toward it.
        boolean open = actual.func_177229_b(BlockVandorDoor.OPEN);
        Minecraft mc = Minecraft.func_71410_x();
        // Samples the shared clock in nanoseconds; while the game is paused the clock is told so.
        double time = CLOCK.sample(System.nanoTime(), mc != null && mc.func_147113_T());
        int opening = door.openingTicks(), closing = door.closingTicks();
        // Access order is set to true, so every get moves a door to the end of the map; the first
        // key is then always the least recently used.
        LinkedHashMap<BlockPos, DoorAnimation> map = ANIMATIONS.computeIfAbsent(door.func_145831_w(),
                ignored -> new LinkedHashMap<>(32, .75f, true));
        DoorAnimation animation = map.get(door.func_174877_v());
        // A door whose opening or closing ticks were changed gets a fresh animation, because the
        // cached one runs at the old speed.
        if (animation == null || animation.duration() != opening || animation.closingDuration() != closing) {
            animation = new DoorAnimation(opening, closing);
            // Stores an immutable copy of the position, so a mutable position passed in later
            // cannot change the key.
            map.put(door.func_174877_v().func_185334_h(), animation);
            // Once the map reaches 1025 entries, the least recently used door is evicted, keeping
            // each world at 1024 animations.
            if (map.size() > 1024) map.remove(map.keySet().iterator().next());
        }
        // The fraction comes from the door's target state and the current time, as computed by
        // DoorAnimation.
        return (float) animation.sample(open, time);
    }

    /** Draws the door with its leaf at the given progress, placed at x, y, z relative to the camera. */
    public static void renderSpaceDoor(TileEntitySpaceDoor tile, IBlockState actual, EnumFacing facing,
            float progress, double x, double y, double z) {
        boolean large = tile instanceof TileEntityLargeProgrammableDoor;
        // A large door's module is one and a half blocks; this factor feeds the pose and the
        // recorded glass size.
        double scale = large ? 1.5 : 1.0;
        int columns = 1, rows = 1;
        if (large) {
            LargeDoorJoin.Group<TileEntityLargeProgrammableDoor> group =
                    ((TileEntityLargeProgrammableDoor) tile).joinedGroup();
            // Columns and rows give the extent of the joined group; an unjoined large door keeps
            // whatever counts its group reports.
            columns = group.columns;
            rows = group.rows;
            // Only joined groups are counted, so a lone large door leaves largeGroupDraws
            // unchanged.
            if (group.joined()) largeGroupDraws++;
            // Example: a joined group of 2 columns and 3 rows records 3.0 by 4.5 glass units.
            if (tile.hasGlass() && !tile.hasCompanyGlass()) {
                lastGlassScaleX = scale * columns;
                lastGlassScaleY = scale * rows;
            }
        }
        // Only configurable doors carry the PAIRED property; other blocks count as unpaired.
        boolean paired = actual.func_177230_c() instanceof BlockConfigurableSpaceDoor
                && actual.func_177229_b(BlockConfigurableSpaceDoor.PAIRED);
        // A left hinge carries the right-hand artwork and moves to the right.
        boolean right = actual.func_177229_b(BlockVandorDoor.HINGE) == BlockDoor.EnumHingePosition.LEFT;
        double[] motion = MOTION.get();
        // Large doors are posed as if paired, like a paired configurable door.
        DoorRenderPose.write(tile.isSliding(), tile.isFramed(), paired || large, right, tile.getSlideDirection(),
                progress, scale, motion);
        // The offset shifts the whole door along its local depth axis, added after the rotation so
        // it follows the facing.
        double depth = tile.positionOffset();
        // Resolved before the matrix push, because panelSide only reads the world and needs no
        // transform.
        SpaceDoorControlPanel.Side side = panelSide(tile, actual, facing, paired);
        // Every push in this method is matched by the pop in the finally block, so an exception
        // while drawing cannot leave the matrix stack unbalanced.
        GlStateManager.func_179094_E();
        try {
            // Moves to the block centre so the facing rotation turns the door about the middle of
            // its cell, not its corner.
            GlStateManager.func_179137_b(x + .5, y, z + .5);
            // Each horizontal step of the facing adds a quarter turn, clockwise seen from above.
            GlStateManager.func_179114_b(-90F * facing.func_176736_b(), 0F, 1F, 0F);
            // Returns to the cell corner and then applies the depth offset in the rotated frame.
            GlStateManager.func_179137_b(-.5, 0, -.5 + depth);
            // The whole group is stretched by its columns and rows; depth stays at one.
            if (large) GlStateManager.func_179139_a(columns, rows, 1);
            // The keypad is drawn only when a side was found and the tile's panel mode is
            // positive.
            if (side != SpaceDoorControlPanel.Side.NONE && tile.panelMode() > 0) {
                GlStateManager.func_179094_E();
                // The keypad mesh is built in sixteenths of a block, so it is scaled down inside
                // its own push.
                GlStateManager.func_179139_a(1 / 16.0, 1 / 16.0, 1 / 16.0);
                BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
                // Mode 7 is quads, matching the four-corner faces the pad mesh emits.
                buffer.func_181668_a(7, BlockSurfaceFormat.get());
                // A placement depth of 2 selects the far-edge variant of the mesh; the two 240
                // values give full brightness.
                DoorControlPanelMeshes.get(tile.isSliding(), tile.placementDepth() == 2, side)
                        .draw(buffer, 240, 240);
                Tessellator.func_178181_a().func_78381_a();
                // Pops the keypad scale so the leaf transforms below start from the door frame.
                GlStateManager.func_179121_F();
            }
            // The leaf takes the door motion: slide by x and y, then turn about the hinge.
            GlStateManager.func_179137_b(motion[0], motion[1], 0);
            // A zero angle means a pure slide. Otherwise the pivot is moved to the origin, the
            // turn is applied about the vertical axis, and the pivot is moved back, so the leaf
            // swings about its hinge line.
            if (motion[4] != 0) {
                GlStateManager.func_179137_b(motion[2], 0, motion[3]);
                GlStateManager.func_179114_b((float) motion[4], 0F, 1F, 0F);
                GlStateManager.func_179137_b(-motion[2], 0, -motion[3]);
            }
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    private static SpaceDoorControlPanel.Side panelSide(TileEntitySpaceDoor tile, IBlockState actual,
            EnumFacing facing, boolean paired) {
        // Without a panel no neighbours are examined.
        if (!tile.hasPanel()) return SpaceDoorControlPanel.Side.NONE;
        World world = tile.func_145831_w();
        BlockPos root = tile.func_174877_v();
        // Checks the horizontal neighbours on both sides of the door, each one turned a quarter
        // from the facing, for doors that share this panel wall.
        boolean left = beside(world, root.func_177972_a(facing.func_176746_e()), facing);
        boolean right = beside(world, root.func_177972_a(facing.func_176735_f()), facing);
        // SpaceDoorControlPanel decides the side from the hinge, the motion type, pairing and the
        // two neighbour flags.
        return SpaceDoorControlPanel.side(actual.func_177229_b(BlockVandorDoor.HINGE)
                == BlockDoor.EnumHingePosition.RIGHT, tile.isSliding(), paired, left, right);
    }

    private static boolean beside(World world, BlockPos pos, EnumFacing facing) {
        // A missing world or an unloaded position counts as no neighbour, so rendering never reads
        // unloaded chunks.
        if (world == null || !world.func_175667_e(pos)) return false;
        IBlockState state = world.func_180495_p(pos);
        // Only a configurable door facing the same way counts; a door turned another way does not
        // affect the panel side.
        return state.func_177230_c() instanceof BlockConfigurableSpaceDoor
                && state.func_177229_b(BlockVandorDoor.FACING) == facing;
    }

    /** Writes the keypad box into the capture in sixteenths, as static meshes keep them: the button face first. */
    static void panelGeometry(BufferBuilder capture, boolean sliding, boolean farEdge, SpaceDoorControlPanel.Side side,
            TextureAtlasSprite buttons, TextureAtlasSprite wall) {
        // DoorControlPadMesh emits each quad as four corners with uvs, and this callback writes
        // them into the capture.
        DoorControlPadMesh.emit(sliding, farEdge, side, uv(buttons), uv(wall),
                (x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, u0, v0, u1, v1, u2, v2, u3, v3) -> {
                    // Two edges from corner 0 to corners 1 and 2 give the face plane.
                    double ax = x1 - x0, ay = y1 - y0, az = z1 - z0, bx = x2 - x0, by = y2 - y0, bz = z2 - z0;
                    // Their cross product is the face normal, following the corner winding.
                    double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
                    double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
                    // A degenerate quad has a zero normal; using 1 as the length avoids dividing
                    // by zero and leaves a zero normal.
                    if (length == 0) length = 1;
                    float fx = (float) (nx / length), fy = (float) (ny / length), fz = (float) (nz / length);
                    float[][] corners = {{x0, y0, z0, u0, v0}, {x1, y1, z1, u1, v1}, {x2, y2, z2, u2, v2},
                            {x3, y3, z3, u3, v3}};
                    // Each corner is written white, at full light 240, with the shared face
                    // normal, in the order the capture's format expects.
                    for (float[] c : corners) {
                        capture.func_181662_b(c[0], c[1], c[2]).func_181669_b(255, 255, 255, 255)
                                .func_187315_a(c[3], c[4]).func_187314_a(240, 240).func_181663_c(fx, fy, fz);
                        capture.func_181675_d();
                    }
                });
    }

    private static DoorControlPadMesh.UV uv(TextureAtlasSprite sprite) {
        return new DoorControlPadMesh.UV() {
            @Override
            public float u(double p) {
                // Maps a position from 0 to 16 across the sprite's u range: p = 8 gives the middle
                // of the sprite in the atlas.
                return (float) (sprite.func_94209_e() + (sprite.func_94212_f() - sprite.func_94209_e()) * p / 16.0);
            }

            @Override
            public float v(double p) {
                // The same mapping along v, from the sprite's top edge to its bottom edge.
                return (float) (sprite.func_94206_g() + (sprite.func_94210_h() - sprite.func_94206_g()) * p / 16.0);
            }
        };
    }
}

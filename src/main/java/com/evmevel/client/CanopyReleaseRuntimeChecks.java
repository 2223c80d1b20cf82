/*
 * Exercises canopy blocks, tiles and their helpers inside the player's own world and fails fast
 * through require, which throws IllegalStateException on the first unmet expectation. run is the
 * entry point. It saves the player's flags, held stack, yaw, pitch and position, then drives
 * placement, interaction, animation, persistence, vehicle rotation and removal around the fixed
 * BASE position. After that it calls the remaining scenario methods in a fixed order, and a
 * finally block wipes the area and restores the player. The world-building scenarios each call
 * clear before building, and the static counters farUses and maxRearRenderGap collect the figures
 * printed in the PASS line.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.BlockPushButton;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.CanopyPose;
import com.evmevel.canopy.LargeCanopyGeometry;
import com.evmevel.canopy.LargeCanopyOwnership;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.container.ContainerLargeCanopy;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.network.MessageCanopyUse;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.OffsetTrapdoorInteractions;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockRedstoneWire;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/** Real source/tile/state checks for large-canopy release behavior. */
final class CanopyReleaseRuntimeChecks {
    /**
     * Counts closes that succeeded through useFarSurface; run zeroes it before the mount loop and
     * afterwards requires it to be positive, so at least one hinge cycle must close from a surface
     * beyond that method's 64.0 cutoff.
     */
    private static int farUses;
    /**
     * Largest gap seen between the render-geometry pick and the panel centroid in
     * animatedFrontSurface. It is never reset here, so it holds the maximum over every call since
     * the class was loaded and is only printed in the PASS line.
     */
    private static double maxRearRenderGap;
    /**
     * Every fixture sits near this position, and clear only reaches 10 blocks from it on each
     * axis, so offsets used below (such as -8 for the vehicle center, 5 for the button and 6 for
     * copy targets) must stay within that reach.
     */
    private static final BlockPos BASE = new BlockPos(80, 100, 80);

    /**
     * Each failure carries the same prefix. Because checks stop at the first false value, later
     * checks in a run never execute, but run's finally block still restores the player.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("canopy 2.0: " + message);
    }

    private static void clear(World world) {
        // Walks the inclusive cube from BASE-10 to BASE+10, which is 21 positions per axis or 9261
        // in all, and calls func_175698_g on each; anything placed farther out survives.
        for (BlockPos point : BlockPos.func_177980_a(BASE.func_177982_a(-10, -10, -10), BASE.func_177982_a(10, 10, 10))) {
            world.func_175698_g(point);
        }
    }

    /**
     * Round-trips settings through write and read on a fresh tag, so the returned instance is
     * separate from tile.large and edits to it cannot reach the tile until
     * LargeCanopyOwnership.apply is called.
     */
    private static LargeCanopySettings copy(LargeCanopySettings source) {
        NBTTagCompound tag = new NBTTagCompound();
        source.write(tag);
        LargeCanopySettings result = new LargeCanopySettings();
        result.read(tag);
        return result;
    }

    static void run(EntityPlayerMP player) {
        // Runs before the try block, so if it throws, none of the player state below has been
        // captured and nothing is restored.
        CanopyTriggerInversionChecks.run(player);
        World world = player.field_70170_p;
        boolean sneaking = player.func_70093_af();
        // These saved values are written back in the finally block whether or not a check fails.
        ItemStack originalHeld = player.func_184614_ca();
        float originalYaw = player.field_70177_z;
        float originalPitch = player.field_70125_A;
        Vec3d originalPosition = player.func_174791_d();
        try {
            // Called with false here and with the saved func_70093_af value in finally, so the
            // flag is cleared for the checks and put back afterwards.
            player.func_70095_a(false);
            farUses = 0;
            // A projecting front vertex must rise under the top hinge rather than pass through the cabin.
            CanopyMesh.Face projecting = new CanopyMesh.Face();
            // A single vertex is enough because only its y coordinate is examined; the width of 3
            // passed below matches front_canopy_glass, as in mountClearance.
            projecting.vertices = new Vec3d[] {new Vec3d(1.5D, 3.0D, 1.0D)};
            projecting.uv = new double[][] {{0.0D, 0.0D}};
            projecting.baseMaterial = "glass";
            projecting.material = "glass";
            projecting.group = "shell";
            LargeCanopySettings topHinge = new LargeCanopySettings();
            topHinge.openable = true;
            // Hinge value 2 is the one this check treats as the top hinge; the mount loop later
            // cycles through hinges 0 to 3.
            topHinge.hinge = 2;
            // Poses at progress 0.5, halfway through the animation, and compares only y: any
            // result at or below 3.0 fails.
            require(CanopyPose.faces(Collections.singletonList(projecting),
                    "front_canopy_glass", 3, topHinge, 0.5D).get(0).vertices[0].field_72448_b > 3.0D,
                    "top hinge lifts the projecting front away from the cabin");
            // Two kinds times six support faces give 12 full scenarios, each starting from a
            // cleared area.
            for (String kind : new String[]{"front_canopy_glass", "large_front_canopy_glass"}) {
                for (EnumFacing support : EnumFacing.values()) {
                    clear(world);
                    BlockCanopy block = (BlockCanopy) Block.func_149684_b(
                            "evmevel:" + kind);
                    // The support is placed at BASE and the item is used against its `support`
                    // face, so the canopy is expected in the neighbouring cell
                    // BASE.func_177972_a(support).
                    world.func_180501_a(BASE, Blocks.field_150348_b.func_176223_P(), 3);
                    // For a support face on a horizontal axis the yaw comes from
                    // support.func_176734_d(); for UP and DOWN it comes from NORTH, so both
                    // vertical mounts use one fixed yaw.
                    player.field_70177_z = (support.func_176740_k().func_176722_c()
                            ? support.func_176734_d() : EnumFacing.NORTH).func_185119_l();
                    player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block));
                    require(
                            player.func_184614_ca().func_77973_b().func_180614_a(player, world, BASE,
                            EnumHand.MAIN_HAND, support, 0.5F, 0.5F, 0.5F)
                            == EnumActionResult.SUCCESS,
                            "six-face item placement " + kind + " " + support);
                    BlockPos base = BASE.func_177972_a(support);
                    EnumFacing facing = block.placementFacing(player);
                    // For UP and DOWN mounts the anchor is shifted width/2 along
                    // facing.func_176735_f() and again along facing, using integer division: width
                    // 5 shifts 2 and 2, width 3 shifts 1 and 1. Side mounts defer to
                    // block.placementAnchor.
                    BlockPos anchor = support.func_176740_k() == EnumFacing.Axis.Y
                            ? base.func_177967_a(facing.func_176735_f(), block.width / 2)
                            .func_177967_a(facing, block.width / 2)
                            : block.placementAnchor(base, facing);
                    TileEntityCanopy tile = TileEntityCanopy.at(world, anchor);
                    // Confirms that the anchor computed above is where placement put the drawing
                    // owner tile.
                    require(tile != null && tile.draws(), "mount anchor");
                    // Mount codes are 2 for UP, 3 for DOWN and 0 for any horizontal face;
                    // mountClearance tests the same two vertical codes.
                    require(tile.large.mount == (support == EnumFacing.UP ? 2
                            : support == EnumFacing.DOWN ? 3 : 0), "mount persisted");
                    AxisAlignedBB clicked = tile.selectionBounds();
                    require(clicked.func_72326_a(new AxisAlignedBB(base)),
                            "large back is centered at clicked cell");
                    // A copy is edited so that apply receives the whole changed settings; apply
                    // must report true for the expansion to depth 64 and scale 40.
                    LargeCanopySettings big = copy(tile.large);
                    big.depth = 64;
                    big.scale = 40;
                    big.openable = true;
                    require(LargeCanopyOwnership.apply(tile, player, big), "mounted extrusion expands");
                    AxisAlignedBB mounted = tile.selectionBounds();
                    Vec3d middle = mounted.func_189972_c();
                    // The segment runs from 5 blocks outside the expanded bounds' center along the
                    // support normal to 5 blocks the other way; for an UP support, front is middle
                    // plus (0, 5, 0).
                    Vec3d outward = new Vec3d(support.func_82601_c(), support.func_96559_d(), support.func_82599_e());
                    Vec3d front = middle.func_178787_e(outward.func_186678_a(5.0D)), rear = middle.func_178788_d(outward.func_186678_a(5.0D));
                    RayTraceResult remoteSurface = tile.trace(front, rear);
                    require(remoteSurface != null, "mounted front is selectable");
                    // The block containing the bounds' center must be neither a canopy cell nor
                    // occupied, which makes it the enclosed cabin cell used by the placement
                    // checks below.
                    BlockPos interior = new BlockPos(middle);
                    require(!tile.cells().contains(interior)
                            && world.func_175623_d(interior), "free cabin fixture " + support);
                    // Eye height is subtracted so the player's eye, not their feet, lands at the
                    // front point.
                    player.func_70107_b(front.field_72450_a, front.field_72448_b
                            - player.func_70047_e(), front.field_72449_c);
                    // A count of 2 makes consumption visible: each check below requires the count
                    // to still be 2.
                    player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(
                            Blocks.field_150339_S, 2));
                    // Two routes must both refuse to place into the closed cabin: the canopy use
                    // message with the remote hit point, and the ordinary item-use call below.
                    require(!MessageCanopyUse.interact(player, anchor, EnumHand.MAIN_HAND,
                            remoteSurface.field_72307_f),
                            "held blocks are not redirected through glazing");
                    require(world.func_175623_d(interior)
                            && player.func_184614_ca().func_190916_E() == 2,
                            "closed glazing preserves cabin and held stack");
                    // The ordinary use call takes anchor as its block, so the float hit
                    // coordinates are made relative to anchor's corner.
                    Vec3d localHit = remoteSurface.field_72307_f.func_178788_d(new Vec3d(anchor));
                    player.field_71134_c.func_187251_a(player, world,
                            player.func_184614_ca(), EnumHand.MAIN_HAND, anchor,
                            remoteSurface.field_178784_b, (float) localHit.field_72450_a,
                            (float) localHit.field_72448_b, (float) localHit.field_72449_c);
                    require(world.func_175623_d(interior)
                            && player.func_184614_ca().func_190916_E() == 2,
                            "ordinary use cannot place through closed glazing");
                    // Opens only if not already targeted open. Sixteen ticks are taken as enough
                    // for a full animation, which the hinge loop enforces later by requiring
                    // progress 1.0F after the same count.
                    if (!tile.targetOpen) tile.toggle();
                    for (int tick = 0; tick < 16; tick++) tile.func_73660_a();
                    BlockPos supportCellPosition = null;
                    EnumFacing placementSide = null;
                    // Takes the first neighbour of interior, in EnumFacing.values() order, that is
                    // not a canopy cell, is empty, and has its center inside the mounted bounds.
                    // placementSide is side.func_176734_d(), which must face back toward interior
                    // for the placement below to land there.
                    for (EnumFacing side : EnumFacing.values()) {
                        BlockPos point = interior.func_177972_a(side);
                        if (!tile.cells().contains(point) && world.func_175623_d(point)
                                && mounted.func_72318_a(new Vec3d(point).func_72441_c(0.5D, 0.5D, 0.5D))) {
                            supportCellPosition = point;
                            placementSide = side.func_176734_d();
                            break;
                        }
                    }
                    require(supportCellPosition != null, "cabin has a clear adjacent support cell " + kind + " " + support);
                    // A temporary support placed so the cabin block can be placed against it; it
                    // is removed right after the check.
                    world.func_180501_a(supportCellPosition, Blocks.field_150348_b.func_176223_P(), 3);
                    // Stands the player 1.01 above interior's floor at the bounds' horizontal
                    // center, rather than inside the target cell.
                    player.func_70107_b(middle.field_72450_a, interior.func_177956_o() + 1.01D, middle.field_72449_c);
                    player.field_71134_c.func_187251_a(player, world, player.func_184614_ca(), EnumHand.MAIN_HAND, supportCellPosition, placementSide, 0.5F, 0.5F, 0.5F);
                    require(world.func_180495_p(interior).func_177230_c() == Blocks.field_150339_S, "ordinary placement works in opened cabin " + kind + " " + support);
                    // Only the placed cabin block remains in interior, which the removal checks at
                    // the end of this scenario expect.
                    world.func_175698_g(supportCellPosition);

                    // Close again, apply a finish edit, then open and close once per hinge.
                    tile.toggle();
                    for (int tick = 0; tick < 16; tick++) tile.func_73660_a();
                    // Applied while closed; the cabin block placed above must still be there after
                    // removal later in this scenario.
                    big.shade = 12;
                    big.tint = 2;
                    require(LargeCanopyOwnership.apply(tile, player, big), "finish edit preserves cabin blocks");
                    // For each hinge 0 to 3, the panel is checked closed, then during opening on
                    // ticks 3, 7, 11 and 15 (four samples), and again on the same ticks while
                    // closing.
                    for (int hinge = 0; hinge < 4; hinge++) {
                        big.hinge = hinge;
                        require(LargeCanopyOwnership.apply(tile, player, big), "hinge setting");
                        animatedFrontSurface(tile);
                        tile.toggle();
                        for (int tick = 0; tick < 16; tick++) {
                            tile.func_73660_a();
                            if (tick % 4 == 3) animatedFrontSurface(tile);
                        }
                        // The open collision must differ from the collision built from the closed
                        // faces at progress 0.0, so every hinge must actually move the collision.
                        require(tile.progress == 1.0F
                                && !tile.boxes().equals(CanopyMesh.collision(tile.faces(0.0D),
                                "posed", tile.width(), 0.0D, tile.facing(), anchor)),
                                "hinge changes mounted collision");

                        // Close from a far visible surface when one exists, otherwise toggle directly.
                        boolean farUsed = useFarSurface(tile, player);
                        if (!farUsed) {
                            tile.toggle();
                        }
                        // Whichever route started the close, sixteen ticks must bring progress
                        // back to exactly 0.0F.
                        for (int tick = 0; tick < 16; tick++) {
                            tile.func_73660_a();
                            if (tick % 4 == 3) animatedFrontSurface(tile);
                        }
                        require(tile.progress == 0.0F,
                                "hinge returns closed kind=" + kind + " mount=" + support
                                        + " hinge=" + hinge + " target=" + tile.targetOpen
                                        + " progress=" + tile.progress + " removing=" + tile.removing
                                        + " draws=" + tile.draws());
                    }

                    // func_145834_a is called before reading the original tile's saved NBT, and
                    // both the exact cell set and the settings key must match the original.
                    TileEntityCanopy restored = new TileEntityCanopy();
                    restored.func_145834_a(world);
                    restored.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
                    require(restored.cells().equals(tile.cells())
                            && restored.large.key().equals(tile.large.key()), "exact footprint and settings persist");

                    // Builds a vehicle from a pilot seat at the relative origin, every canopy cell
                    // with translated tile data, and the cabin block, all expressed relative to
                    // center; with center at BASE-(8,8,8), BASE itself becomes (8,8,8).
                    List<VehicleStructure.Cell> cellList = new ArrayList<VehicleStructure.Cell>();
                    BlockPos center = BASE.func_177982_a(-8, -8, -8);
                    cellList.add(new VehicleStructure.Cell(BlockPos.field_177992_a,
                            ModBlocks.PILOT_SEAT.func_176223_P(), null));
                    for (BlockPos cell : tile.cells()) {
                        // func_175625_s is dereferenced without a check, so every canopy cell must
                        // carry a tile entity; the tile NBT is translated by the same negative
                        // center offset as the cell.
                        cellList.add(new VehicleStructure.Cell(cell.func_177973_b(center),
                                world.func_180495_p(cell), VehicleTileData.translated(
                                world.func_175625_s(cell).func_189515_b(new NBTTagCompound()),
                                BlockPos.field_177992_a.func_177973_b(center))));
                    }
                    cellList.add(new VehicleStructure.Cell(interior.func_177973_b(center),
                            Blocks.field_150339_S.func_176223_P(), null));
                    VehicleStructure structure = new VehicleStructure(cellList,
                            BlockPos.field_177992_a, EnumFacing.NORTH, 1);
                    VehicleStructure moved = structure;
                    // Motion checks run on the unrotated structure, with the canopy anchor given
                    // relative to center.
                    VehicleCanopyMotionRuntimeChecks.run(world, structure, anchor.func_177973_b(center));
                    // Each step wraps the current structure in a new VehicleWorld and rotates by
                    // 1. After four steps, the written form must equal the original's exactly.
                    for (int turn = 0; turn < 4; turn++) {
                        moved = VehicleRotation.rotate(moved,
                                new VehicleWorld(world, moved), 1);
                    }
                    require(moved.write().equals(structure.write()),
                            "mounted hollow canopy keeps exact footprint through four parking rotations");

                    // Breaking removes the whole hollow owner and every exact footprint proxy.
                    List<BlockPos> footprint = new ArrayList<BlockPos>(tile.cells());
                    // Only the last listed cell is removed, yet every cell must end empty with no
                    // canopy tile, so removing any one cell must take down the whole footprint.
                    world.func_175698_g(footprint.get(footprint.size() - 1));
                    for (BlockPos cell : footprint) {
                        require(world.func_175623_d(cell) && TileEntityCanopy.at(world, cell) == null,
                                "removal leaves no proxies " + support);
                    }
                    require(world.func_180495_p(interior).func_177230_c() == Blocks.field_150339_S,
                            "removal preserves cabin block");
                }
            }
            // Over 12 scenarios with four hinge closes each, at least one close must have gone
            // through useFarSurface.
            require(farUses > 0, "opened tips beyond the anchor interaction limit are exercised");
            require(!new LargeCanopySettings().slideForward, "direction defaults backward");
            // The remaining scenarios run in this order; mountClearance is pure geometry and
            // touches no world state.
            mountClearance();
            opening(world, player);
            backToBack(world, player);
            CanopySurfaceRuntimeChecks.run();
            copyFinishes(world, player);
            slidingTrapdoors(world, player);
            button(world, player);
            seat(world);
        } finally {
            // Runs after both success and failure: clears the fixture cube, then restores the held
            // stack, sneaking flag, yaw, pitch and position saved at the start.
            clear(world); player.func_184611_a(EnumHand.MAIN_HAND, originalHeld);
            player.func_70095_a(sneaking); player.field_70177_z = originalYaw; player.field_70125_A = originalPitch;
            player.func_70107_b(originalPosition.field_72450_a, originalPosition.field_72448_b, originalPosition.field_72449_c);
        }
        // Reached only if no require threw; it reports the far-use count and the largest render
        // gap seen.
        System.out.println("[evmevel][reprolab] canopy-2.0 PASS six-face large mounts hinges=4 closed-glass-occlusion exact-footprint removal opening-modes slide-directions angles ceiling joins channels copy floor-button pilot-armrests ordinary-sliding-selection far-surface-use=" + farUses + " max-render-pick-gap=" + maxRearRenderGap);
    }


    /**
     * Checks 2 widths, 2 vertical mounts, 8 depths around the 16 and 80 edges, and 3 scales: 96
     * closed poses. For mount 2 every vertex y must be at least 0.06649999; for mount 3 every y
     * must be at most 0.93350001. Since the two bounds sum to 1.0, both mounts keep the same
     * clearance from opposite faces of the cell.
     */
    private static void mountClearance() {
        for (int width : new int[]{3, 5}) for (int mount : new int[]{2, 3}) for (int depth : new int[]{0, 1, 15, 16, 17, 64, 79, 80}) for (int scale : new int[]{10, 71, 100}) {
            LargeCanopySettings settings = new LargeCanopySettings();
            settings.mount = mount;
            settings.depth = depth;
            settings.scale = scale;
            // Geometry is generated with the third argument true and posed at progress 0.0, so
            // only the closed pose is checked; the kind string follows the width.
            List<CanopyMesh.Face> faces = CanopyPose.faces(LargeCanopyGeometry.faces(width, settings, true),
                    width == 3 ? "front_canopy_glass" : "large_front_canopy_glass", width, settings, 0.0D);
            for (CanopyMesh.Face face : faces) for (Vec3d vertex : face.vertices) require(mount == 2
                    ? vertex.field_72448_b >= 0.06649999000000001D : vertex.field_72448_b <= 0.93350001D,
                    "mounted back frame clears support at every depth and scale");
            // For every horizontal facing, window collision boxes at BASE must start more than
            // 0.001 above BASE's y for mount 2, or end more than 0.001 below BASE's y + 1 for
            // mount 3.
            for (EnumFacing facing : EnumFacing.field_176754_o) for (AxisAlignedBB box : CanopyMesh.windowCollision(faces,
                    facing, BASE)) require(mount == 2 ? box.field_72338_b > BASE.func_177956_o() + 0.001D
                    : box.field_72337_e < BASE.func_177956_o() + 1 - 0.001D, "mounted collision clears support plane");
        }
    }

    /**
     * Finds the largest glazing triangle in the current pose and requires the pick, the collision,
     * the render bounds and the render geometry to agree with its centroid. It also requires every
     * face to keep its shape against the closed pose. Triangles are fanned from vertex 0, so a
     * face with n vertices gives n-2 triangles and faces with fewer than three vertices give none.
     */
    private static void animatedFrontSurface(TileEntityCanopy tile) {
        Vec3d center = null, normal = null;
        double largest = 0.0D;
        for (CanopyMesh.Face face : tile.faces()) if (face.glazing) for (int index = 1; index < face.vertices.length - 1; index++) {
            Vec3d a = face.vertices[0], b = face.vertices[index], c = face.vertices[index + 1];
            Vec3d cross = b.func_178788_d(a).func_72431_c(c.func_178788_d(a));
            // largest starts at 0.0 and a triangle whose cross vector has func_189985_c equal to
            // 0.0 never passes, so zero-area triangles are never chosen; if all glazing is
            // degenerate, center stays null and the next require fails.
            if (!(cross.func_189985_c() <= largest)) {
                largest = cross.func_189985_c();
                center = a.func_178787_e(b).func_178787_e(c).func_186678_a(1.0D / 3.0D);
                normal = cross.func_72432_b();
            }
        }
        require(center != null, "animated front retains a nondegenerate panel");
        // The centroid is pushed 0.01 each way along the unit normal in local space, then rotated
        // by the tile's facing and shifted to its position, giving a 0.02-long segment that
        // straddles the panel.
        Vec3d start = CanopyMesh.rotate(center.func_178787_e(normal.func_186678_a(0.01D)), tile.facing())
                .func_178787_e(new Vec3d(tile.func_174877_v())), end = CanopyMesh.rotate(center.func_178788_d(normal.func_186678_a(0.01D)), tile.facing()).func_178787_e(new Vec3d(tile.func_174877_v()));
        Vec3d visible = CanopyMesh.rotate(center, tile.facing()).func_178787_e(new Vec3d(tile.func_174877_v()));
        RayTraceResult actual = tile.trace(start, end);
        String context = tile.block().kind + " mount=" + tile.large.mount
                + " facing=" + tile.facing() + " hinge=" + tile.large.hinge
                + " progress=" + tile.progress;
        // The trace hit must coincide with the world-space centroid to within 1e-12 by
        // func_72436_e, so the pick lands on the panel itself and not on another face.
        require(actual != null && actual.field_72307_f.func_72436_e(visible) < 1.0e-12D,
                "animated front pick matches panel " + context);
        // A growth of 0.000001 gives the exact centroid a margin against rounding at box edges,
        // both here and for the render bounds.
        require(tile.boxes().stream().anyMatch(box -> box.func_186662_g(0.000001D).func_72318_a(visible)), "animated front collision follows panel " + context);
        require(tile.getRenderBoundingBox().func_186662_g(0.000001D).func_72318_a(visible), "animated front stays inside render bounds " + context);
        // Render geometry is posed from baseFaces with the tile's own kind, width, settings,
        // progress and centeredPlacement, then traced with progress 0.0 because the faces are
        // already posed, along the same segment.
        List<CanopyMesh.Face> sharedRenderFaces = new CanopyRenderGeometry(tile.baseFaces())
                .posed(tile.block().kind, tile.width(), tile.large, tile.progress, tile.centeredPlacement);
        RayTraceResult renderedPick = CanopyMesh.trace(sharedRenderFaces, "posed", tile.width(),
                0.0D, tile.facing(), tile.func_174877_v(), start, end);
        // A missing render pick becomes an infinite gap, which always fails the check below.
        double renderGap = renderedPick == null ? Double.POSITIVE_INFINITY
                : renderedPick.field_72307_f.func_72438_d(visible);
        // With depth 64, panelDepth is 4.0 and the tolerance is 0.001953125 / (1 - 0.00048828125)
        // + 1e-7, about 0.0019542. At depth 0 panelDepth falls to 0.015625 and the tolerance rises
        // to about 0.0022322. Kinds without large settings get 1e-6.
        double modelInset = 0.125D / 64.0D;
        double panelDepth = Math.max(0.125D / 8.0D, tile.large.depth / 16.0D);
        double zTolerance = LargeCanopySettings.supports(tile.block().kind)
                ? modelInset / (1.0D - modelInset / panelDepth) + 1.0e-7D : 1.0e-6D;
        // Recorded before the check, so a failing gap still updates the maximum.
        maxRearRenderGap = Math.max(maxRearRenderGap, renderGap);
        require(renderedPick != null && renderGap <= zTolerance,
                "animated front rendered surface stays within declared rear clearance "
                        + context + " gap=" + renderGap + " allowed=" + zTolerance);
        // Faces are compared by index between the progress 0.0 pose and the current pose. Per
        // face, only the spans from vertex 0 to each other vertex are compared, within 1e-8.
        List<CanopyMesh.Face> closed = tile.faces(0.0D), posed = tile.faces();
        require(closed.size() == posed.size(), "hinge retains face topology " + context);
        for (int faceIndex = 0; faceIndex < posed.size(); faceIndex++) for (int vertex = 1; vertex < posed.get(faceIndex).vertices.length; vertex++) {
            double beforeSpan = closed.get(faceIndex).vertices[0].func_72436_e(closed.get(faceIndex).vertices[vertex]);
            double afterSpan = posed.get(faceIndex).vertices[0].func_72436_e(posed.get(faceIndex).vertices[vertex]);
            require(Math.abs(beforeSpan - afterSpan) < 1.0e-8D, "hinge keeps frame rigid " + context);
        }
    }
    /**
     * Covers 4 horizontal facings, 2 mounts and 2 click points: 16 cases. A canopy is made at BASE
     * from a stack carrying CanopyMount, the player right-clicks its rear glass from behind with
     * that stack, and the new canopy must take the same facing and mount without toggling the
     * first. A reversed canopy three blocks back must then join it with bit 8 set in both masks.
     */
    private static void backToBack(World world, EntityPlayerMP player) {
        BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:canopy");
        for (EnumFacing facing : EnumFacing.field_176754_o) for (int mount = 0; mount < 2; mount++) for (double clickX : new double[]{0.25D, 0.75D}) {
            clear(world);
            IBlockState lower = block.func_176223_P().func_177226_a(BlockCanopy.FACING, facing);
            // The state is set with flag 2 and func_180633_a is then called by hand, so tile setup
            // reads the mount from the stack's tag.
            world.func_180501_a(BASE, lower, 2);
            ItemStack stack = new ItemStack(block, 2);
            NBTTagCompound positioned = new NBTTagCompound();
            positioned.func_74768_a("CanopyMount", mount);
            stack.func_77982_d(positioned);
            block.func_180633_a(world, BASE, lower, player, stack);

            // Aim at the rear glazing from behind and place a second canopy by an ordinary right click.
            Vec3d eye = CanopyMesh.rotate(new Vec3d(clickX, 0.5D, 3.5D), facing).func_178787_e(
                    new Vec3d(BASE));
            Vec3d aim = CanopyMesh.rotate(new Vec3d(clickX, 0.5D, 2.0D), facing).func_178787_e(
                    new Vec3d(BASE));
            Vec3d ray = aim.func_178788_d(eye).func_72432_b();
            player.func_70107_b(eye.field_72450_a, eye.field_72448_b - player.func_70047_e(), eye.field_72449_c);
            // Yaw comes from atan2(-x, z) of the unit ray, which inverts x = -sin(yaw), z =
            // cos(yaw): ray (0,0,1) gives 0 degrees and (-1,0,0) gives 90. Pitch is 0 because the
            // ray is horizontal.
            player.field_70177_z = (float) Math.toDegrees(Math.atan2(-ray.field_72450_a, ray.field_72449_c));
            player.field_70125_A = 0.0F;
            player.func_184611_a(EnumHand.MAIN_HAND, stack);
            TileEntityCanopy front = TileEntityCanopy.at(world, BASE);
            // The trace ends one unit past aim so it fully crosses the rear glazing.
            RayTraceResult hit = front.trace(eye, aim.func_178787_e(ray));
            require(hit != null, "rear glass can be selected");
            Vec3d localHit = hit.field_72307_f.func_178788_d(new Vec3d(hit.func_178782_a()));
            EnumActionResult result = player.field_71134_c.func_187251_a(
                    player, world, stack, EnumHand.MAIN_HAND, hit.func_178782_a(), hit.field_178784_b,
                    (float) localHit.field_72450_a, (float) localHit.field_72448_b, (float) localHit.field_72449_c);
            // The second canopy is expected two blocks from BASE along facing.func_176734_d().
            TileEntityCanopy rear = TileEntityCanopy.at(world, BASE.func_177967_a(facing.func_176734_d(), 2));
            require(result == EnumActionResult.SUCCESS && rear != null && rear.facing() == facing,
                    "rear click inherits canopy orientation " + facing + " mount=" + mount);
            require(rear.large.mount == mount, "back-to-back canopy retains ceiling mount");
            require(!front.targetOpen, "placing a canopy does not toggle its support");
            // The rear canopy is broken so the reverse canopy below can be tested in its own
            // position, three blocks out with the opposite facing.
            world.func_175655_b(rear.func_174877_v(), false);
            BlockPos reverseBase = BASE.func_177967_a(facing.func_176734_d(), 3);
            IBlockState reverseState = lower.func_177226_a(BlockCanopy.FACING,
                    facing.func_176734_d());
            world.func_180501_a(reverseBase, reverseState, 2);
            block.func_180633_a(world, reverseBase, reverseState, player, stack);
            rear = TileEntityCanopy.at(world, reverseBase);
            require((front.mask() & 8) != 0 && (rear.mask() & 8) != 0,
                    "back-to-back rear glazing has an open seam");
        }
        System.out.println(
                "[evmevel][reprolab] canopy-back-to-back PASS real interaction facings=4 mounts=2 rear-points=2");
    }

    /**
     * Returns true after the first close made from an eye beyond the 64.0 cutoff and false if none
     * qualifies. It leaves the player wherever the last attempt put them, which run's finally
     * block later restores.
     */
    private static boolean useFarSurface(TileEntityCanopy tile, EntityPlayerMP player) {
        for (CanopyMesh.Face face : tile.faces())
            for (int index = 1; index < face.vertices.length - 1; index++) {
                // Triangle corners are fanned from vertex 0 and moved to world space by the tile's
                // facing and position before the normal is taken.
                Vec3d a=CanopyMesh.rotate(face.vertices[0],tile.facing()).func_178787_e(new Vec3d(tile.func_174877_v())),b=CanopyMesh.rotate(face.vertices[index],tile.facing()).func_178787_e(new Vec3d(tile.func_174877_v())),c=CanopyMesh.rotate(face.vertices[index+1],tile.facing()).func_178787_e(new Vec3d(tile.func_174877_v()));
                Vec3d normal = b.func_178788_d(a).func_72431_c(
                        c.func_178788_d(a));
                if (normal.func_189985_c() < 1.0e-12D)
                    continue;
                normal = normal.func_72432_b();
                Vec3d center = a.func_178787_e(b).func_178787_e(c).func_186678_a(1.0D / 3.0D);
                for (int side : new int[]{1, -1}) {
                    // Eyes are tried 2 units out on both sides of each triangle, so the surface
                    // can be approached from either side of the glazing.
                    Vec3d eye = center.func_178787_e(normal.func_186678_a(2 * side));
                    Vec3d ray = center.func_178788_d(eye).func_72432_b();
                    player.func_70107_b(eye.field_72450_a, eye.field_72448_b
                            - player.func_70047_e(), eye.field_72449_c);
                    // The player is moved before this test, so skipped candidates still change the
                    // player's position; only eyes with func_174831_c above 64.0 go on.
                    if (player.func_174831_c(tile.func_174877_v()) <= 64.0D)
                        continue;
                    player.field_70177_z = (float) Math.toDegrees(
                            Math.atan2(-ray.field_72450_a, ray.field_72449_c));
                    // The ray's y is held between -1 and 1 by MathHelper.func_151237_a so that
                    // asin stays in its domain; pitch is the negated angle in degrees.
                    player.field_70125_A = (float) -Math.toDegrees(
                            Math.asin(MathHelper.func_151237_a(ray.field_72448_b, -1.0D, 1.0D)));
                    player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                    // A hit point far beyond reach is rejected; the plain use still acts on the visible surface.
                    require(!MessageCanopyUse.interact(player, tile.func_174877_v(),
                            EnumHand.MAIN_HAND, eye.func_178787_e(ray.func_186678_a(50.0D))),
                            "far-surface packet cannot extend player reach");
                    boolean beforeUse = tile.targetOpen;
                    boolean used = MessageCanopyUse.interact(player, tile.func_174877_v(),
                            EnumHand.MAIN_HAND);
                    // A use that reports failure must leave targetOpen unchanged; only a reported
                    // success may change it.
                    require(used || tile.targetOpen == beforeUse,
                            "far-surface use changed the target without reporting success");
                    if (!used) continue;
                    require(!tile.targetOpen,
                            "far visible surface closes its stationary owner");
                    require(new ContainerLargeCanopy(tile).func_75145_c(
                            player), "far visible surface retains a reachable configuration container");
                    farUses++;
                    return true;
                }
            }
        return false;
    }

    /**
     * Builds each probe point in the tile's local frame, poses it with group shell and kind canopy
     * at the current progress, then rotates and translates it. At the width's middle (1.5 for
     * width 3) a trace along z from 2.2 to 1.8 must miss at height 0.5 and hit at 0.99. At x 0.02
     * and width-0.02 (2.98 for width 3), traces at 0.5 must hit.
     */
    private static void rearCrossbar(TileEntityCanopy tile, LargeCanopySettings settings, int width) {
        for (double y : new double[]{0.5D, 0.99D}) {
            Vec3d start = CanopyMesh.rotate(CanopyPose.vertex(new Vec3d(width / 2.0D, y, 2.2D),
                    "shell", "canopy", width, settings, tile.progress), tile.facing())
                    .func_178787_e(new Vec3d(tile.func_174877_v()));
            Vec3d end = CanopyMesh.rotate(CanopyPose.vertex(new Vec3d(width / 2.0D, y, 1.8D),
                    "shell", "canopy", width, settings, tile.progress), tile.facing())
                    .func_178787_e(new Vec3d(tile.func_174877_v()));
            // The equality is two-sided: a hit at 0.5 fails just as a miss at 0.99 does.
            require((tile.trace(start, end) != null) == (y > 0.9D)
                    , "joined rear aperture stays open and roof crossbar stays selectable height=" + y
                    + " angle=" + settings.angle + " width=" + width
                    + " mount=" + settings.mount + " motion=" + settings.motion
                    + " progress=" + tile.progress + " mask=" + tile.mask());
        }
        for (double x : new double[]{0.02D, width - 0.02D}) {
            Vec3d start = CanopyMesh.rotate(CanopyPose.vertex(new Vec3d(x, 0.5D, 2.2D),
                    "shell", "canopy", width, settings, tile.progress), tile.facing())
                    .func_178787_e(new Vec3d(tile.func_174877_v()));
            Vec3d end = CanopyMesh.rotate(CanopyPose.vertex(new Vec3d(x, 0.5D, 1.8D),
                    "shell", "canopy", width, settings, tile.progress), tile.facing())
                    .func_178787_e(new Vec3d(tile.func_174877_v()));
            require(tile.trace(start, end) != null,
                    "joined canopy retains selectable rear uprights angle="
                    + settings.angle + " width=" + width + " mount=" + settings.mount
                    + " motion=" + settings.motion + " progress=" + tile.progress);
        }
    }

    /**
     * Runs 2 mounts, 3 angles and 3 widths, with motion 0 tried in both slide directions and
     * motion 1 in one, giving 54 cases. Each case joins shells, adds rear glass, opens and checks
     * slide geometry, closes through a covered mount, and checks redstone, channel and finish
     * handling.
     */
    private static void opening(World world, EntityPlayerMP player) {
        BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:canopy");
        BlockCanopy glass = (BlockCanopy) Block.func_149684_b("evmevel:regular_canopy_glass");
        for (int mount = 0; mount < 2; mount++) for (int angle = 0; angle < 3; angle++) for (int motion = 0; motion < 2; motion++) for (int width = 1; width <= 3; width++)
                for (int direction = 0; direction < (motion == 0 ? 2 : 1); direction++) {
            clear(world);
            LargeCanopySettings settings = new LargeCanopySettings();
            settings.mount = mount; settings.angle = angle; settings.motion = motion; settings.slideForward = direction == 1;
            // One stack carrying the written settings is used for every column, so all joined
            // shells start with identical settings.
            ItemStack stack = new ItemStack(block); NBTTagCompound tag = new NBTTagCompound(); settings.write(tag); stack.func_77982_d(tag);
            for (int column = 0; column < width; column++) {
                BlockPos position = BASE.func_177965_g(column); world.func_180501_a(position, block.func_176223_P(), 2);
                block.func_180633_a(world, position, block.func_176223_P(), player, stack);
            }
            // The tile at BASE must report a width equal to the number of columns placed.
            TileEntityCanopy tile = TileEntityCanopy.at(world, BASE); require(tile.width() == width, "configured shells join");

            // Place fixed glass behind the opening shell, one panel per column.
            BlockPos glassBase = BASE.func_177970_e(2);
            // The glass stack gets its own copy of the same tag, so the glass starts from the
            // canopy's settings.
            ItemStack glassStack = new ItemStack(glass); glassStack.func_77982_d(tag.func_74737_b());
            for (int column = 0; column < width; column++) {
                BlockPos position = glassBase.func_177965_g(column); world.func_180501_a(position, glass.func_176223_P(), 2);
                glass.func_180633_a(world, position, glass.func_176223_P(), player, glassStack);
            }
            require((tile.mask() & 8) != 0 && TileEntityCanopy.at(world, glassBase).mask() != 0,
                    "rear glass joins opening shell");
            fixedGlassCrossbars(world, glassBase, width);
            rearCrossbar(tile, settings, width);
            // The closed faces are captured before toggling, so the slide check below can compare
            // them vertex by vertex with the open pose.
            List<CanopyMesh.Face> closed = tile.faces(0.0D);

            // Open, then let the animation settle.
            tile.toggle(); for (int tick = 0; tick < 16; tick++) tile.func_73660_a();
            require(tile.progress == 1.0F, "configured shell opens");
            rearCrossbar(tile, settings, width);
            fixedGlassCrossbars(world, glassBase, width);
            // For sliding motion, each vertex either stays put to within 1e-12 or moves exactly z
            // -2 (forward) or +2, and y +1/16 for mount 0 or -1/16 for mount 1, within 1e-8; x is
            // not checked. Both cases must occur: mount 1 sliding backward gives a delta of (x,
            // -0.0625, 2).
            if (motion == 0) {
                List<CanopyMesh.Face> open = tile.faces();
                boolean movedShell = false, fixedMount = false;
                for (int face = 0; face < closed.size(); face++) for (int vertex = 0; vertex < closed.get(face).vertices.length; vertex++) {
                    Vec3d delta = open.get(face).vertices[vertex].func_178788_d(closed.get(face).vertices[vertex]);
                    if (delta.func_189985_c() < 1.0e-12D) fixedMount = true; else {
                        require(Math.abs(delta.field_72449_c - (settings.slideForward ? -2 : 2)) < 1.0e-8D
                                && Math.abs(delta.field_72448_b - (mount == 0 ? 1 : -1) / 16.0D) < 1.0e-8D,
                                "shell moves selected direction with one-pixel mounted lift");
                        movedShell = true;
                    }
                }
                require(movedShell && fixedMount, "shell moves while mounts stay fixed");
                LargeCanopySettings flipped = copy(settings);
                flipped.slideForward = !flipped.slideForward;
                // While open, an apply that only flips the slide direction must be refused.
                require(!LargeCanopyOwnership.apply(tile, player, flipped), "direction cannot change while open");
                // func_145834_a is not called here, unlike the restore in run; only the saved
                // slide direction is compared.
                TileEntityCanopy restored = new TileEntityCanopy(); restored.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
                require(restored.large.slideForward == settings.slideForward, "direction survives tile save");
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    // Probes the moved roof at local (0.5, 0.5, 1.5 +/- 2) with a vertical trace
                    // from 3 above to 3 below, using the open faces under each facing rather than
                    // the tile's own facing.
                    Vec3d test = CanopyMesh.rotate(new Vec3d(0.5D, 0.5D, 1.5D + (settings.slideForward ? -2 : 2)), facing).func_178787_e(new Vec3d(BASE));
                    require(CanopyMesh.trace(open, "posed", width, 0.0D, facing, BASE, test.func_72441_c(0.0D, 3.0D, 0.0D), test.func_72441_c(0.0D, -3.0D, 0.0D)) != null, "moved roof remains selectable in every facing");
                }
            }
            // Closing happens through a mount face while the moved shell is boxed in; the ticks
            // then must settle progress at exactly 0.0F.
            fillCoveredShell(world, player, tile);
            for (int tick = 0; tick < 16; tick++) tile.func_73660_a();
            require(tile.progress == 0.0F, "configured shell closes");

            if (motion == 0) {
                LargeCanopySettings other = copy(settings);
                other.slideForward = !other.slideForward;
                // Once closed, the same flip must be accepted and reach every joined column; the
                // original direction is then applied back so later steps use the chosen settings.
                require(LargeCanopyOwnership.apply(tile, player, other),
                        "closed joined direction changes together mount=" + mount
                        + " angle=" + angle + " width=" + width
                        + " direction=" + direction + " actual=" + tile.large.key()
                        + " progress=" + tile.progress + " draws=" + tile.draws());
                for (int column = 0; column < width; column++)
                    require(TileEntityCanopy.at(world, BASE.func_177965_g(column)).large.slideForward
                            == other.slideForward, "joined constituent direction synchronized");
                require(LargeCanopyOwnership.apply(tile, player, settings), "restore chosen direction");
            }

            // Channel 29020 here must match the channel set on the remote button below.
            settings.redstone = true; settings.channels = ChannelList.of(29020);
            require(LargeCanopyOwnership.apply(tile, player, settings), "redstone settings apply");
            world.func_180501_a(BASE.func_177978_c(), Blocks.field_150451_bX.func_176223_P(), 3);
            // refreshPower is called by hand after each world edit because no world ticks run
            // during these checks.
            tile.refreshPower(); require(tile.targetOpen, "physical signal opens");
            world.func_175698_g(BASE.func_177978_c()); tile.refreshPower(); require(!tile.targetOpen, "physical signal closes");

            // Produce the same channel value through the real remote button operation.
            BlockPos buttonPosition = BASE.func_177985_f(5);
            BlockPushButton button = (BlockPushButton) Block.func_149684_b("evmevel:push_button");
            world.func_180501_a(buttonPosition.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
            world.func_180501_a(buttonPosition, button.func_176223_P().func_177226_a(BlockVandorSwitch.FACING, EnumFacing.UP), 3);
            ((TileEntityRedstoneChannel) world.func_175625_s(buttonPosition)).setRedstoneChannel(29020);
            button.func_180639_a(world, buttonPosition, world.func_180495_p(buttonPosition), player, EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F);
            require(tile.targetOpen, "real remote channel opens");
            button.func_180650_b(world, buttonPosition, world.func_180495_p(buttonPosition), new Random());
            require(!tile.targetOpen, "real remote channel closes");

            // Shade 13 and tint 2 set through ProgrammableSettings must appear in tile.large and
            // come back out through capture.
            NBTTagCompound finish = new NBTTagCompound(); finish.func_74768_a("glass_shade", 13); finish.func_74768_a("glass_tint", 2);
            require(ProgrammableSettings.apply(world, BASE, finish, player)
                    && tile.large.shade == 13 && tile.large.tint == 2, "copy applies canopy glass finish");
            require(ProgrammableSettings.capture(world, BASE).func_74762_e("glass_tint") == 2, "copy captures canopy intensity");
        }
        // Three kinds times four facings: each is placed against a horizontal face of a support
        // block with yaw from facing.func_176734_d(), and placement must report SUCCESS.
        for (String kind : new String[]{"angled_front_1x1", "angled_front_1x2", "canopy"}) for (EnumFacing facing : EnumFacing.field_176754_o) {
            clear(world);
            BlockCanopy canopy = (BlockCanopy) Block.func_149684_b("evmevel:" + kind);
            world.func_180501_a(BASE, Blocks.field_150348_b.func_176223_P(), 3);
            player.field_70177_z = facing.func_176734_d().func_185119_l();
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(canopy));
            require(player.func_184614_ca().func_77973_b().func_180614_a(player, world, BASE,
                    EnumHand.MAIN_HAND, facing, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                    "long nose can mount against a wall");
        }
    }

    // Fixed glass behind the shell joins it, while its top crossbar stays selectable.
    private static void fixedGlassCrossbars(World world, BlockPos glassBase, int width) {
        // Each glass column must have bit 4 set in mask and clear in roofMask. A short trace
        // through its top edge, along local z from -0.1 to 0.1 at height 0.99, posed as fixed
        // regular_canopy_glass at progress 0.0, must hit.
        for (int column = 0; column < width; column++) {
            TileEntityCanopy fixed = TileEntityCanopy.at(world, glassBase.func_177965_g(column));
            require((fixed.mask() & 4) != 0 && (fixed.roofMask() & 4) == 0,
                    "fixed glass joins moving shell but keeps its top frame");
            Vec3d base = new Vec3d(fixed.func_174877_v());
            Vec3d start = CanopyPose.vertex(new Vec3d(0.5D, 0.99D, -0.1D),
                    "fixed", "regular_canopy_glass", 1, fixed.large, 0.0D);
            Vec3d end = CanopyPose.vertex(new Vec3d(0.5D, 0.99D, 0.1D),
                    "fixed", "regular_canopy_glass", 1, fixed.large, 0.0D);
            require(fixed.trace(
                    CanopyMesh.rotate(start, fixed.facing()).func_178787_e(base),
                    CanopyMesh.rotate(end, fixed.facing()).func_178787_e(base)) != null,
                    "fixed glass crossbar remains selectable behind open canopy");
        }
    }

    /**
     * Boxes in the moved shell, then proves a mount face can still close the canopy. For every
     * shell face it takes the world-space bounds of its vertices and fills the func_185334_h
     * position of each covered non-footprint, non-canopy cell, then tries eyes 0.75 out on both
     * sides of each mount triangle until one interaction succeeds. The finally block puts every
     * replaced state back with flag 2, including when the method throws.
     */
    private static void fillCoveredShell(World world, EntityPlayerMP player, TileEntityCanopy tile) {
        Map<BlockPos, IBlockState> original = new HashMap<BlockPos, IBlockState>();
        Set<BlockPos> footprint = new HashSet<BlockPos>(tile.cells());
        try {
            for (CanopyMesh.Face face : tile.faces()) if (face.group.equals("shell")) {
                AxisAlignedBB bounds = null;
                for (Vec3d vertex : face.vertices) {
                    Vec3d point = CanopyMesh.rotate(vertex, tile.facing()).func_178787_e(new Vec3d(tile.func_174877_v()));
                    AxisAlignedBB one = new AxisAlignedBB(point, point);
                    bounds = bounds == null ? one : bounds.func_111270_a(one);
                }
                for (BlockPos point : BlockPos.func_177980_a(new BlockPos(bounds.field_72340_a, bounds.field_72338_b, bounds.field_72339_c), new BlockPos(bounds.field_72336_d, bounds.field_72337_e, bounds.field_72334_f))) if (!footprint.contains(point) && !(world.func_180495_p(point).func_177230_c() instanceof BlockCanopy)) {
                    BlockPos support = point.func_185334_h();
                    // Keeping only the first state recorded per position matters when faces
                    // overlap; a second record would capture the fill block and restore that
                    // instead of the original.
                    if (!original.containsKey(support)) original.put(support, world.func_180495_p(support));
                    world.func_180501_a(support, Blocks.field_150348_b.func_176223_P(), 2);
                }
            }
            // At least one cell must have been filled, otherwise the covered-shell case was never
            // built.
            require(!original.isEmpty(), "bodywork covers moved canopy surfaces");
            // An empty hand and a cleared flag keep the interaction below from acting as a
            // placement.
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            player.func_70095_a(false);
            for (CanopyMesh.Face face : tile.faces()) if (face.group.equals("mount")) {
                for (int index = 1; index < face.vertices.length - 1; index++) {
                    Vec3d a = face.vertices[0], b = face.vertices[index], c = face.vertices[index + 1];
                    Vec3d normal = b.func_178788_d(a).func_72431_c(c.func_178788_d(a));
                    if (normal.func_189985_c() < 1.0e-12D) continue;
                    Vec3d center = CanopyMesh.rotate(a.func_178787_e(b).func_178787_e(c).func_186678_a(1.0D / 3.0D), tile.facing()).func_178787_e(new Vec3d(tile.func_174877_v()));
                    // Shifting by (0.5, 0, 0.5) before CanopyMesh.rotate and removing it
                    // afterwards applies the point rotation to the normal as a direction.
                    Vec3d direction = CanopyMesh.rotate(normal.func_72432_b().func_72441_c(0.5D, 0.0D, 0.5D), tile.facing()).func_178788_d(new Vec3d(0.5D, 0.0D, 0.5D));
                    for (int side : new int[]{1, -1}) {
                        Vec3d eye = center.func_178787_e(direction.func_186678_a(0.75D * side));
                        // Eye positions whose containing block fails func_175623_d are skipped, so
                        // the player is never moved into the filled cells.
                        if (!world.func_175623_d(new BlockPos(eye))) continue;
                        player.func_70107_b(eye.field_72450_a, eye.field_72448_b - player.func_70047_e(), eye.field_72449_c);
                        // The centroid is passed as the explicit hit, and the first reported
                        // success must leave the canopy targeted closed.
                        if (MessageCanopyUse.interact(player, tile.func_174877_v(), EnumHand.MAIN_HAND, center)) {
                            require(!tile.targetOpen, "fixed mount closes canopy with covered shell");
                            return;
                        }
                    }
                }
            }
            // Reached only when no mount triangle accepted an interaction from any tried eye; the
            // message names the settings key and width.
            throw new IllegalStateException("covered canopy has no reachable closing mount: " + tile.large.key()
                    + " width=" + tile.width());
        } finally {
            for (Map.Entry<BlockPos, IBlockState> entry : original.entrySet())
                world.func_180501_a(entry.getKey(), entry.getValue(), 2);
        }
    }

    /**
     * Tries all 16 ordered pairs of four glass kinds, each kind also paired with itself. The
     * source goes at BASE and the target six blocks away, and func_180633_a runs only for
     * BlockCanopy kinds. Shade 13 and tint 2 are set on the source, captured, applied to the
     * target and captured again.
     */
    private static void copyFinishes(World world, EntityPlayerMP player) {
        String[] kinds = {"regular_canopy_glass", "space_visor_2x1",
                "programmable_glass", "programmable_diagonal_glass"};
        for (String from : kinds) for (String to : kinds) {
            clear(world);
            Block source = Block.func_149684_b("evmevel:" + from);
            Block target = Block.func_149684_b("evmevel:" + to);
            require(source != null && target != null, "glass copy families registered");
            world.func_180501_a(BASE, source.func_176223_P(), 2);
            if (source instanceof BlockCanopy) source.func_180633_a(world, BASE, source.func_176223_P(), player, new ItemStack(source));
            BlockPos position = BASE.func_177965_g(6);
            world.func_180501_a(position, target.func_176223_P(), 2);
            if (target instanceof BlockCanopy) target.func_180633_a(world, position, target.func_176223_P(), player, new ItemStack(target));
            NBTTagCompound finish = new NBTTagCompound();
            finish.func_74768_a("glass_shade", 13);
            finish.func_74768_a("glass_tint", 2);
            require(ProgrammableSettings.apply(world, BASE, finish, player), "source shade/intensity set");
            require(ProgrammableSettings.apply(world, position,
                    ProgrammableSettings.capture(world, BASE), player), "cross-family glass copy");
            NBTTagCompound copied = ProgrammableSettings.capture(world, position);
            require(copied.func_74762_e("glass_shade") == 13
                    && copied.func_74762_e("glass_tint") == 2,
                    "shade/intensity survive cross-family copy");
        }
    }

    /**
     * For each horizontal facing, a trapdoor is opened so its leaf sits outside BASE's unit box. A
     * vertical trace from 2 above to 2 below its center must resolve to BASE, collision near the
     * center must overlap the leaf bounds, and activating the block at BASE must leave
     * BlockTrapDoor.field_176283_b false.
     */
    private static void slidingTrapdoors(World world, EntityPlayerMP player) {
        for (EnumFacing facing : EnumFacing.field_176754_o) {
            clear(world); TileEntityProgrammableTrapdoor tile = TrapdoorGallery.place(world, BASE, false,
                    0, 0, true, facing);
            tile.setHingeFacing(facing);
            tile.requestOpen(true); AxisAlignedBB moved = OffsetTrapdoorInteractions.bounds(tile);
            Vec3d middle = moved.func_189972_c();
            Vec3d topStart = middle.func_72441_c(0.0D, 2.0D, 0.0D), topEnd = middle.func_72441_c(0.0D, -2.0D, 0.0D);
            require(!new AxisAlignedBB(BASE).func_72318_a(middle), "ordinary sliding leaf moves outside its owning cell");
            RayTraceResult above = OffsetTrapdoorInteractions.trace(world, topStart, topEnd);
            require(above != null && above.func_178782_a().equals(BASE),
                    "broad moved sliding surface remains selectable from above");
            // Queries collision in a box grown 0.04 around the leaf's center and passes null as
            // the entity.
            require(world.func_184144_a(null, new AxisAlignedBB(middle, middle).func_186662_g(0.04D)
                    ).stream().anyMatch(box -> box.func_72326_a(moved)),
                    "moved sliding leaf retains collision");
            BlockProgrammableTrapdoor block = (BlockProgrammableTrapdoor) world.func_180495_p(BASE).func_177230_c();
            block.func_180639_a(world, BASE, world.func_180495_p(BASE), player, EnumHand.MAIN_HAND,
                    EnumFacing.UP, 0.5F, 0.5F, 0.5F);
            require(!world.func_180495_p(BASE).func_177229_b(BlockTrapDoor.field_176283_b),
                    "moved selection closes the original trapdoor owner");
        }
    }

    /**
     * Runs once with channel 0 and once with 29021. In both, the button at BASE must drive the
     * wire beside it to 15 right after activation and back to 0 after func_180650_b.
     */
    private static void button(World world, EntityPlayerMP player) {
        for (int channel : new int[]{0, 29021}) {
            clear(world);
            BlockPushButton button = (BlockPushButton) Block.func_149684_b("evmevel:push_button");
            world.func_180501_a(BASE.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
            world.func_180501_a(BASE.func_177974_f().func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
            world.func_180501_a(BASE.func_177974_f(), Blocks.field_150488_af.func_176223_P(), 3);
            world.func_180501_a(BASE, button.func_176223_P().func_177226_a(BlockVandorSwitch.FACING, EnumFacing.UP), 3);
            TileEntityRedstoneChannel tile = (TileEntityRedstoneChannel) world.func_175625_s(BASE);
            tile.setRedstoneChannel(channel);
            button.func_180639_a(world, BASE, world.func_180495_p(BASE), player, EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F);
            require(world.func_180495_p(BASE.func_177974_f()).func_177229_b(BlockRedstoneWire.field_176351_O) == 15, "floor button powers adjacent dust immediately");
            button.func_180650_b(world, BASE, world.func_180495_p(BASE), new Random());
            require(world.func_180495_p(BASE.func_177974_f()).func_177229_b(BlockRedstoneWire.field_176351_O) == 0, "button release clears dust");
        }
    }

    /**
     * For each horizontal facing, the seat's actual state from func_176221_a must report ARMS
     * equal to a 2-bit mask. Bit 1 fills the facing.func_176735_f() neighbour and bit 2 fills the
     * facing.func_176746_e() neighbour, so mask 3 fills both and expects ARMS 3.
     */
    private static void seat(World world) {
        clear(world); BlockPilotSeat seat = (BlockPilotSeat) ModBlocks.PILOT_SEAT;
        for (EnumFacing facing : EnumFacing.field_176754_o) {
            world.func_180501_a(BASE, seat.func_176223_P().func_177226_a(BlockPilotSeat.FACING, facing), 2);
            for (int mask = 0; mask < 4; mask++) {
                world.func_180501_a(BASE.func_177972_a(facing.func_176735_f()), (mask & 1) != 0
                        ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
                world.func_180501_a(BASE.func_177972_a(facing.func_176746_e()), (mask & 2) != 0
                        ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
                require(((Integer) seat.func_176221_a(world.func_180495_p(BASE), world, BASE).func_177229_b(BlockPilotSeat.ARMS)).intValue() == mask, "armrests follow local solid neighbors");
            }
            // Clearing between facings removes the seat and both neighbours, so each facing starts
            // from an empty area.
            clear(world);
        }
    }
}

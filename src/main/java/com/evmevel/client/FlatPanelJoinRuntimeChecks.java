/*
 * Builds small flat-panel fixtures in the client world above the player and throws
 * IllegalStateException at the first broken expectation, so a run either prints every PASS line or
 * stops at the first failure. check first round-trips a standalone glass tile's panel facing
 * through NBT. It then sweeps every material pairing and placement order of an L join and probes
 * an offset-depth glass arm. After that it calls checkBars, the glass frame checks and
 * checkGlassRotation, in that order. The world fixtures all share the origin cell and are cleared
 * in finally blocks, so each case starts with empty neighbours; state builds every block state
 * from a registry id.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Runs flat panel L and T join checks, offset arms, bent glass frames and glass rotation on crafts. */
final class FlatPanelJoinRuntimeChecks {
    static void check(EntityPlayer player) {
        World world = player.field_70170_p;
        NBTTagCompound tag = new NBTTagCompound();
        TileEntityProgrammableGlass glass = new TileEntityProgrammableGlass();
        glass.setPanelFacing(EnumFacing.WEST);
        glass.func_189515_b(tag);
        TileEntityProgrammableGlass restored = new TileEntityProgrammableGlass();
        restored.func_145839_a(tag);
        // A WEST-facing tile written and read into a fresh one must give WEST even though EAST is
        // passed as the fallback, so the stored value takes precedence over the fallback.
        require(restored.getPanelFacing(EnumFacing.EAST) == EnumFacing.WEST, "glass facing NBT round trip");
        // With the GlassPanelFacing key removed, reading the tag into the same tile must drop the
        // WEST it loaded before, so the caller's EAST fallback comes back.
        tag.func_82580_o("GlassPanelFacing");
        restored.func_145839_a(tag);
        require(restored.getPanelFacing(EnumFacing.EAST) == EnumFacing.EAST, "legacy glass facing fallback");
        // The source tile was set to WEST, yet with NORTH as the fallback it must answer NORTH, so
        // the stored facing is not returned for every fallback.
        require(glass.getPanelFacing(EnumFacing.NORTH) == EnumFacing.NORTH, "glass axis fallback");

        // The origin is 3 blocks along x and z and 20 up, capped at 250; a player at y 240 gives y
        // 250.
        BlockPos origin = new BlockPos(player.field_70165_t + 3, Math.min(250, player.field_70163_u + 20), player.field_70161_v + 3);
        // Index 1 is glass and index 2 the porthole wall; the checks below cast tile entities by
        // these indices.
        String[] ids = {"programmable_wall", "programmable_glass", "programmable_porthole_wall"};
        int proven = 0;
        // 3 roots × 3 branches × 4 shapes × 2 orders gives 72 L fixtures, the count printed at the
        // end.
        for (int rootIndex = 0; rootIndex < ids.length; rootIndex++)
            for (int branchIndex = 0; branchIndex < ids.length; branchIndex++)
                for (int shape = 0; shape < 4; shape++)
                    for (int order = 0; order < 2; order++) {
                        // Shapes 0 and 1 put the branch north of the origin and 2 and 3 south; bit
                        // 0 then picks a WEST or EAST branch facing, so shape 3 is a south branch
                        // facing EAST.
                        BlockPos site = origin.func_177972_a(shape < 2 ? EnumFacing.NORTH : EnumFacing.SOUTH);
                        EnumFacing branchFacing = (shape & 1) == 0 ? EnumFacing.WEST : EnumFacing.EAST;
                        // The root always faces NORTH at depth 0; only the branch material and
                        // facing vary.
                        IBlockState rootState = state(ids[rootIndex], EnumFacing.NORTH, 0);
                        IBlockState branchState = state(ids[branchIndex], branchFacing, 0);
                        try {
                            // Order 0 places the root first and order 1 the branch first, so the
                            // join must come out the same whichever block arrives last.
                            world.func_180501_a(order == 0 ? origin : site, order == 0 ? rootState : branchState, 3);
                            world.func_180501_a(order == 0 ? site : origin, order == 0 ? branchState : rootState, 3);
                            // Glass facing is set explicitly so only material and placement order vary.
                            if (rootIndex == 1) ((TileEntityProgrammableGlass) world.func_175625_s(origin)).setPanelFacing(EnumFacing.NORTH);
                            if (branchIndex == 1) ((TileEntityProgrammableGlass) world.func_175625_s(site)).setPanelFacing(branchFacing);
                            // The corner is only ever read from the root's side of the pair.
                            BlockProgrammableWall.FlatCorner corner = PanelJoins.flatCorner(rootState, world, origin);
                            // Two panels meeting at a right angle must be reported as a corner,
                            // never as a T bar.
                            require(PanelJoins.flatBar(rootState, world, origin) == null, "L became a long-bar ownership junction");
                            require(corner != null, "missing ordered material L " + rootIndex + "/" + branchIndex + "/" + shape + "/" + order);
                            // In sixteenths, a WEST branch must give extents 0 to 10 and an EAST
                            // branch 6 to 16, whatever the two materials are.
                            require(corner.left() == ((shape & 1) == 0 ? 0.0 : 6.0) && corner.right() == ((shape & 1) == 0 ? 10.0 : 16.0), "material changed accepted L extent");
                            // A north branch sets frontArm and a south branch backArm, and both
                            // must sit on plane 6.
                            require((shape < 2 ? corner.frontArm : corner.backArm) == 6.0, "wrong material arm plane");
                            List<AxisAlignedBB> boxes = PanelJoins.flatBoxes(rootState, world, origin);
                            // The second box is the bend; without it collision would cover only
                            // the straight panel.
                            require(boxes.size() == 2, "L collision omitted its bend");
                            AxisAlignedBB arm = boxes.get(1);
                            // The arm spans x 0.375 to 0.625, the 6 to 10 sixteenths band, and z
                            // from 0 to 0.375 for a north branch or from 0.625 to 1 for a south
                            // one.
                            require(arm.field_72340_a == 0.375 && arm.field_72336_d == 0.625 && (shape < 2 ? arm.field_72339_c == 0 && arm.field_72334_f == 0.375 : arm.field_72339_c == 0.625 && arm.field_72334_f == 1), "L collision occupies wrong arm");
                            // Only a glass root renders its pane, using the L corner with a 6.0
                            // plane and the metal_side sprite for both surfaces.
                            if (rootIndex == 1) {
                                TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
                                        .func_110572_b("evmevel:blocks/programmable_glass/metal_side");
                                StaticSurfaceMesh.Capture capture = StaticSurfaceMesh.capture();
                                TEAnimatedScreenSelector.renderFlatWall(capture, sprite, sprite, 6.0, corner);
                                StaticSurfaceMesh mesh = capture.finish();
                                // Frame UVs of the bent pane must stay inside the metal rail sprite.
                                TextureAtlasSprite rail = Minecraft.func_71410_x().func_147117_R()
                                        .func_110572_b("evmevel:blocks/space_doors/medium/double_frame_metal");
                                StaticSurfaceMesh frame = mesh.outlineFlatFrame(rail);
                                // An empty pane or frame mesh would mean the bend dropped geometry
                                // instead of bending it.
                                require(mesh.vertexCount() > 0 && frame.vertexCount() > 0, "bent glass lost its pane or frame geometry");
                                require(frame.samplesOnly(rail), "bent glass frame samples outside its metal sprite");
                            }
                            // Each Join-off edit below persists until the finally block clears the
                            // cells, so later checks in the same case run with the earlier edits
                            // still in place.
                            if (branchIndex == 1) {
                                ((TileEntityProgrammableGlass) world.func_175625_s(site)).setJoin(false);
                                require(PanelJoins.flatCorner(rootState, world, origin) == null, "disabled glass still bends its neighbor");
                            }
                            if (rootIndex == 1) {
                                ((TileEntityProgrammableGlass) world.func_175625_s(origin)).setJoin(false);
                                require(PanelJoins.flatCorner(rootState, world, origin) == null, "disabled root glass still bends");
                            }
                            if (branchIndex == 2) {
                                ((TileEntityAnimatedScreenSelector) world.func_175625_s(site)).setJoinPortholes(false);
                                require(PanelJoins.flatCorner(rootState, world, origin) == null, "disabled porthole still bends its neighbor");
                            }
                        } finally {
                            // Cleanup runs even when a require throws, so a failed case leaves no
                            // blocks, but the exception still ends the whole run.
                            world.func_175698_g(origin);
                            world.func_175698_g(site);
                        }
                        // A fixture is counted only after every check in it has passed.
                        proven++;
                    }

        // An offset-depth glass neighbor keeps its own arm plane.
        world.func_180501_a(origin, state(ids[0], EnumFacing.NORTH, 0), 3);
        // The north glass neighbour is at depth 1, and its arm must sit at plane 12 rather than
        // the plane 6 seen for the depth-0 fixtures above.
        world.func_180501_a(origin.func_177978_c(), state(ids[1], EnumFacing.WEST, 1), 3);
        try {
            BlockProgrammableWall.FlatCorner offset = PanelJoins.flatCorner(world.func_180495_p(origin), world, origin);
            require(offset != null && offset.frontArm == 12.0, "offset glass arm ignored its actual plane");
        } finally {
            world.func_175698_g(origin);
            world.func_175698_g(origin.func_177978_c());
        }

        // These later checks reuse the same origin, which the L loop has already cleared.
        checkBars(world, origin, ids);
        FlatGlassFrameRuntimeChecks.check(world, origin, ids);
        checkGlassRotation(world);
        System.out.println("[evmevel] flat-panel-material-L PASS " + proven + " ordered fixtures");
    }

    /**
     * For a glass tile the facing is also stored on the tile, as the L loop does by hand, so
     * branch direction does not rest on the block state alone.
     */
    private static void put(World world, BlockPos pos, String id, EnumFacing facing) {
        world.func_180501_a(pos, state(id, facing, 0), 3);
        if (world.func_175625_s(pos) instanceof TileEntityProgrammableGlass)
            ((TileEntityProgrammableGlass) world.func_175625_s(pos)).setPanelFacing(facing);
    }

    /**
     * Sweeps T joins: 4 facings × 4 shapes × 2 tail sides × 27 material triples gives 864
     * fixtures. Each puts the center along facing, branches directly in front and behind, and a
     * wall stem on the left or right. It then checks bar ownership, center-owned materials and
     * their cached mesh parts, and the effect of appearance and Join settings. Finally a fourth
     * block on the other side must turn the T into a cross with no bar.
     */
    private static void checkBars(World world, BlockPos origin, String[] ids) {
        int proven = 0;
        for (EnumFacing facing : EnumFacing.field_176754_o)
            for (int shape = 0; shape < 4; shape++)
                for (int tailSide = 0; tailSide < 2; tailSide++)
                    for (int center = 0; center < ids.length; center++)
                        for (int front = 0; front < ids.length; front++)
                            for (int back = 0; back < ids.length; back++) {
                                BlockPos frontPos = origin.func_177972_a(facing);
                                BlockPos backPos = origin.func_177972_a(facing.func_176734_d());
                                // leftSide and rightSide are the two turns of facing; the tail
                                // takes one and the cross check later uses the other.
                                EnumFacing leftSide = facing.func_176735_f();
                                EnumFacing rightSide = facing.func_176746_e();
                                BlockPos tail = origin.func_177972_a(tailSide == 0 ? leftSide : rightSide);
                                try {
                                    put(world, origin, ids[center], facing);
                                    // Opposite branches in front of and behind the center.
                                    put(world, frontPos, ids[front], (shape & 1) == 0 ? leftSide : rightSide);
                                    put(world, backPos, ids[back], (shape & 2) == 0 ? leftSide : rightSide);
                                    // A perpendicular stem proves the T is not a cross.
                                    put(world, tail, ids[0], facing);

                                    IBlockState centerState = world.func_180495_p(origin);
                                    BlockProgrammableWall.FlatCorner bar = PanelJoins.flatBar(centerState, world, origin);
                                    // A T is reported through flatBar, with its arm on plane 6
                                    // like the L corners.
                                    require(bar != null && bar.frontArm == 6.0, "aligned opposing branches did not form T bar");
                                    // Ownership must not change the physical T collision boxes.
                                    require(PanelJoins.flatBoxes(centerState, world, origin).size() == 3, "ownership changed physical T boxes");
                                    TileEntity owner = world.func_175625_s(origin);
                                    // Stem material and center bar material.
                                    FlatPanelBarRenderer.Material[] materials = {
                                            FlatPanelBarRenderer.material(owner, centerState),
                                            FlatPanelBarRenderer.barMaterial(owner, centerState, bar.frontArm)};
                                    // Pass 0 uses the stem material from material() and pass 1 the
                                    // bar material from barMaterial().
                                    for (int pass = 0; pass < 2; pass++) {
                                        FlatPanelBarRenderer.Material material = materials[pass];
                                        // Every pass needs an opaque surface, so even a glass
                                        // center owns an opaque frame or surface.
                                        require(material != null && material.opaque != null, "missing center-owned opaque surface/frame");
                                        // Only a transparent center may give the bar a transparent surface.
                                        require((material.transparent != null) == (center != 0), "T center borrowed a neighbor's transparency");
                                        for (StaticSurfaceMesh source : new StaticSurfaceMesh[] { material.opaque, material.transparent }) {
                                            if (source == null) continue;
                                            // Only an opaque source with no cap gets a 0.02
                                            // margin, which widens the bounds checked below; with
                                            // it the bar may span 5.98 to 10.02.
                                            double radial = source == material.opaque && material.cap == null ? 0.02 : 0.0;
                                            StaticSurfaceMesh part = FlatPanelBarRenderer.part(source, pass == 0 ? 0 : 3,
                                                    pass == 0 ? 0 : 5, bar.frontArm, material.depth, material.left, material.width, radial);
                                            require(part.vertexCount() > 0, "T lost a center-owned material surface");
                                            // The first coordinate must stay within -0.02 to 6.0
                                            // for tailSide 0, or 10.0 to 16.02 otherwise, keeping
                                            // the stem on its tail's side of the 6 to 10 band.
                                            if (pass == 0) {
                                                // The stem stops at the center plane
                                                // and never extends across the bar.
                                                require(part.inside(tailSide == 0 ? -0.02 : 10.0, -0.02, -0.02,
                                                        tailSide == 0 ? 6.0 : 16.02, 16.02, 16.02), "stem leaked into the T bar or grew an opposite tail");
                                            } else {
                                                // The center bar stays within its full span.
                                                require(part.inside(6.0 - radial, -0.02, -0.02, 10.0 + radial, 16.02, 16.02),
                                                        "center bar rotated/clipped outside its full span");
                                            }
                                            // Faces at -radial/2 and 16 + radial/2 are required,
                                            // which with the 0.02 margin means -0.01 and 16.01,
                                            // and with no margin 0 and 16.
                                            if (pass == 1 && source == material.opaque) {
                                                // The opaque bar reaches both full-width ends.
                                                require(part.hasPlaneFace(2, -radial / 2.0, -1.0)
                                                        && part.hasPlaneFace(2, 16.0 + radial / 2.0, 1.0),
                                                        "center-owned bar does not cover both full-width ends");
                                            }
                                            // The frame strip checks apply only with a margin,
                                            // that is, to a capless opaque source; faces at 5.99
                                            // and 10.01 sit just outside the 6 to 10 band.
                                            if (radial > 0) {
                                                if (pass == 0) {
                                                    // The stem frame must not run along the bar.
                                                    require(!part.hasPlaneFace(0, 5.99, -1.0)
                                                            && !part.hasPlaneFace(0, 10.01, 1.0), "stem frame leaked along center bar");
                                                } else {
                                                    // The bar keeps its outward frame strips.
                                                    require(part.hasPlaneFace(0, 5.99, -1.0)
                                                            && part.hasPlaneFace(0, 10.01, 1.0), "center glass lost its outward metal frame strips");
                                                }
                                            }
                                            // Calling part again with the same arguments must
                                            // return the very same instance, so unchanged inputs
                                            // reuse geometry instead of rebuilding it.
                                            require(part == FlatPanelBarRenderer.part(source, pass == 0 ? 0 : 3,
                                                    pass == 0 ? 0 : 5, bar.frontArm, material.depth, material.left, material.width, radial), "T geometry rebuilt without changes");
                                        }
                                        // Non-glass centers get a stem cap at x 6 for tailSide 0
                                        // or x 10 otherwise; it must be flat at that coordinate
                                        // and span 0 to 16 by 6 to 10.
                                        if (pass == 0 && center != 1) {
                                            double across = tailSide == 0 ? 6.0 : 10.0;
                                            StaticSurfaceMesh cap = FlatPanelBarRenderer.stemCap(material, across, 6.0, tailSide == 0);
                                            // The cap closes the stem against the bar opening.
                                            require(cap != null && cap.vertexCount() > 0
                                                    && cap.inside(across, 0.0, 6.0, across, 16.0, 10.0), "opaque stem has no correct cap against bar opening");
                                        }
                                    }
                                    // Changing the front glass neighbour's appearance and shade
                                    // must leave barMaterial returning the same surface objects as
                                    // before.
                                    if (front == 1) {
                                        TileEntityProgrammableGlass neighbor = (TileEntityProgrammableGlass) world.func_175625_s(frontPos);
                                        neighbor.setAppearance(0, false);
                                        neighbor.setShade(1);
                                        // Neighbor appearance must not change the center bar.
                                        FlatPanelBarRenderer.Material independent = FlatPanelBarRenderer.barMaterial(owner, centerState, bar.frontArm);
                                        require(independent.opaque == materials[1].opaque
                                                && independent.transparent == materials[1].transparent,
                                                "neighbor appearance changed center T bar");
                                    }
                                    // setAppearance(0, false) on the center must give a bar with
                                    // no opaque surface and a different transparent one; the
                                    // center is then set to (1, true) before the Join checks
                                    // continue.
                                    if (center == 1) {
                                        TileEntityProgrammableGlass centerGlass = (TileEntityProgrammableGlass) owner;
                                        centerGlass.setAppearance(0, false);
                                        FlatPanelBarRenderer.Material changed = FlatPanelBarRenderer.barMaterial(owner, centerState, bar.frontArm);
                                        // Changing the center appearance must rebuild the bar.
                                        require(changed.opaque == null && changed.transparent != materials[1].transparent,
                                                "center frame/tint setting retained stale T appearance");
                                        centerGlass.setAppearance(1, true);
                                    }
                                    // Join off on a glass or porthole front neighbour must drop
                                    // the bar; it is turned back on so the cross check runs
                                    // against a full T.
                                    if (front == 1) {
                                        TileEntityProgrammableGlass neighbor = (TileEntityProgrammableGlass) world.func_175625_s(frontPos);
                                        neighbor.setJoin(false);
                                        require(PanelJoins.flatBar(centerState, world, origin) == null,
                                                "Join Off glass still owned T bar");
                                        neighbor.setJoin(true);
                                    } else if (front == 2) {
                                        TileEntityAnimatedScreenSelector port = (TileEntityAnimatedScreenSelector) world.func_175625_s(frontPos);
                                        port.setJoinPortholes(false);
                                        require(PanelJoins.flatBar(centerState, world, origin) == null,
                                                "Join Off porthole still owned T bar");
                                        port.setJoinPortholes(true);
                                    }

                                    // A wall on the side opposite the tail gives four arms, a
                                    // cross, which must not report a bar.
                                    BlockPos across = origin.func_177972_a(tailSide == 0 ? rightSide : leftSide);
                                    put(world, across, ids[0], facing);
                                    require(PanelJoins.flatBar(centerState, world, origin) == null,
                                            "cross incorrectly inherited T ownership");
                                    world.func_175698_g(across);
                                    proven++;
                                } finally {
                                    // The cross position is cleared again here in case a require
                                    // threw before its own removal.
                                    world.func_175698_g(origin);
                                    world.func_175698_g(frontPos);
                                    world.func_175698_g(backPos);
                                    world.func_175698_g(tail);
                                    world.func_175698_g(origin.func_177972_a(tailSide == 0 ? rightSide : leftSide));
                                }
                            }
        System.out.println("[evmevel] flat-panel-material-T PASS " + proven + " material/direction/hand/tail fixtures");
    }

    /**
     * Builds a two-cell craft, a pilot seat at the origin and depth-1 glass at (1,0,0) whose tile
     * NBT says WEST, then rotates it four times by one step. After each turn, every glass cell's
     * stored GlassPanelFacing index and the facing read through a VehicleWorld must both equal
     * expected. expected steps once per turn with the same rotation used for rightSide in
     * checkBars.
     */
    private static void checkGlassRotation(World world) {
        BlockPos partPos = new BlockPos(1, 0, 0);
        TileEntityProgrammableGlass original = new TileEntityProgrammableGlass();
        original.func_174878_a(partPos);
        original.setPanelFacing(EnumFacing.WEST);
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        cells.add(new VehicleStructure.Cell(partPos, state("programmable_glass", EnumFacing.WEST, 1), original.func_189515_b(new NBTTagCompound())));
        VehicleStructure source = new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1);

        VehicleStructure current = source;
        EnumFacing expected = EnumFacing.WEST;
        for (int turn = 0; turn < 4; turn++) {
            current = VehicleRotation.rotate(current, new VehicleWorld(world, current), 1);
            expected = expected.func_176746_e();
            for (VehicleStructure.Cell cell : current.cells) {
                if (!(cell.state.func_177230_c() instanceof BlockProgrammableGlass)) continue;
                require(cell.tileData().func_74762_e("GlassPanelFacing") == expected.func_176736_b(),
                        "craft rotation lost glass placement facing");
                // The facing must also survive through a vehicle world copy.
                VehicleWorld viaWorld = new VehicleWorld(world, current);
                require(PanelJoins.flatFacing(cell.state, viaWorld, cell.pos) == expected,
                        "vehicle world copy lost glass facing");
            }
        }
        // Four steps bring expected back to WEST, so the written structure after the last turn
        // must equal the source's exactly.
        require(source.write().equals(current.write()), "four craft turns changed glass state or NBT");
    }

    /**
     * Looks up the block by evmevel id, and a null or air result fails with the id as its message.
     * BlockGlassWall blocks take ROTATED, true for an X-axis facing, plus DEPTH; others take
     * FACING and DEPTH, so callers pass a facing either way.
     */
    private static IBlockState state(String id, EnumFacing facing, int depth) {
        Block block = Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel", id));
        require(block != null && block != Blocks.field_150350_a, id);
        IBlockState state = block.func_176223_P();
        return block instanceof BlockGlassWall
                ? state.func_177226_a(BlockGlassWall.ROTATED, facing.func_176740_k() == EnumFacing.Axis.X).func_177226_a(BlockGlassWall.DEPTH, depth)
                : state.func_177226_a(BlockProgrammableWall.FACING, facing).func_177226_a(BlockProgrammableWall.DEPTH, depth);
    }

    /**
     * The first failed condition throws and ends the whole check; failures are not collected here.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private FlatPanelJoinRuntimeChecks() {}
}

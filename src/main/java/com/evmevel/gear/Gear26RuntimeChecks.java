/*
 * Exercises the gear arm mechanisms inside a live server world with a real player. Each scenario
 * clears a 25-block cube around a shared root, builds arm columns through item placement, and
 * drives them by ticking their tiles or a vehicle. It then asserts progress, payload and world
 * state through require, which bumps the shared static checks counter and throws
 * IllegalStateException on the first failed condition, aborting the caller. run opens an
 * ArmTransactions.matrix() scope around runMatrices, which resets the counter, calls the scenarios
 * in a fixed order and clears the area in finally. Scenarios that change the player's creative
 * flag, held item or position, or that set ArmPayload.failureInjector, restore them in finally
 * blocks.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.gear.track.TrackRegistry;
import com.evmevel.gear.track.TrackStyles;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.gear.track.TrackWorld;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.ModularGearVehicles;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.world.ProtectionProbe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntityDropper;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.GetCollisionBoxesEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class Gear26RuntimeChecks {
    /**
     * Number of require calls made so far. Only runMatrices resets it to zero and prints it in its
     * pass line, so calls through retractedVehicle or rejectedUnformedSettings add to whatever
     * count was left before.
     */
    private static int checks;

    private Gear26RuntimeChecks() {
    }

    /**
     * Counts the condition before testing it, so a failing call is counted too. The message gets
     * the prefix "gear26: ", and nothing in this class catches the exception, so the first failure
     * ends the running scenario.
     */
    private static void require(final boolean ok, final String message) {
        checks++;
        if (!ok) {
            throw new IllegalStateException("gear26: " + message);
        }
    }

    /**
     * Wipes the inclusive box from root-12 to root+12 on every axis, 25×25×25 = 15625 positions,
     * so each scenario starts from the same empty surroundings at the shared root. Non-empty
     * positions lose their tile entity first and then their block; empty ones are skipped.
     */
    private static void clear(final WorldServer world, final BlockPos root) {
        for (final BlockPos p : BlockPos
                .func_177980_a(root.func_177982_a(-12, -12, -12), root.func_177982_a(12, 12, 12))) {
            if (!world.func_175623_d(p)) {
                world.func_175713_t(p);
                world.func_175698_g(p);
            }
        }
    }

    /**
     * Builds a straight column of length sections, starting at root and stepping along face. Each
     * section goes through ItemBlock.placeBlockAt with face as the clicked side and the hit point
     * at the block centre, so the block's own placement handling runs. Example: face EAST with
     * length 3 fills root, root+1 east and root+2 east. The root tile must then rebuild
     * successfully and is returned as the controller; the casts assume an ItemBlock item and a
     * GearTileEntity at root.
     */
    private static GearTileEntity arm(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root,
            final GearBlock block, final EnumFacing face, final int length) {
        for (int n = 0; n < length; n++) {
            final BlockPos at = root.func_177967_a(face, n);
            require(((ItemBlock) Item.func_150898_a(block)).placeBlockAt(
                    new ItemStack(block), actor, world, at, face, .5F, .5F, .5F,
                    block.func_176223_P()), "item placement on " + face);
        }
        // Root is the first section placed, so its tile is the one whose rebuild forms the
        // mechanism and whose members() later lists every section.
        final GearTileEntity tile = (GearTileEntity) world.func_175625_s(root);
        require(tile.rebuild(), "bare arm forms " + tile.error());
        return tile;
    }

    /**
     * For each facing in the horizontal array, builds a four-section Large extender that moves two
     * stacked Surface blocks, to check the PushBlocks option. The stages are: a retraction with
     * pushing off, a push that is fully blocked, a push through a one-block gap, survival of the
     * flag through NBT, and a final retraction that leaves the pushed block where it went.
     */
    private static void pushBlocks(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        for (final EnumFacing face : EnumFacing.field_176754_o) {
            clear(world, root);
            // Puts a block on the side of root opposite face, the side the column is mounted from,
            // like the block that placementAndClearance clicks to mount its arms.
            world.func_180501_a(root.func_177972_a(face.func_176734_d()),
                    Blocks.field_150348_b.func_176223_P(), 2);
            final GearTileEntity tile = arm(world, actor, root,
                    GearRegistry.LARGE_GEAR_EXTENDER, face, 4);
            tile.operator(actor);
            // Worked positions for face EAST, with the arm on root..root+3. home is root+1 and
            // extended is root+4, the first cell past the tip. contact is root+3 one up, above the
            // last section, and target is root+5 one up. Retracting moves the payload three
            // blocks, from extended back to home.
            final BlockPos home = root.func_177972_a(face);
            final BlockPos extended = root.func_177967_a(face, 4);
            final BlockPos contact = root.func_177967_a(face, 3).func_177984_a();
            final BlockPos target = root.func_177967_a(face, 5).func_177984_a();
            // The Surface block is looked up by registry name and given FACING = face, the
            // direction the arm points.
            final Block surface = Block
                    .func_149684_b("evmevel:turntable_surface");
            final IBlockState surfaceState = surface.func_176223_P()
                    .func_177226_a(BlockTurntableSurface.FACING, face);
            world.func_180501_a(extended, surfaceState, 2);
            world.func_180501_a(extended.func_177984_a(), surfaceState, 2);
            // Both Surface cells lie in the plane across the arm's axis at extended, so discovery
            // has to return exactly two cells for the scenario to be valid.
            final ArmPayload selected = ArmPayload.discover(tile, actor);
            require(selected != null && selected.blocks.cells.size() == 2,
                    "push fixture captures both coplanar Surface cells "
                            + face);

            // Retracts with PushBlocks still off. Each of the 60 ticks ticks every member tile,
            // and members() is copied first so that changes to the member set during a tick cannot
            // disturb the iteration.
            tile.target(false);
            for (int tick = 0; tick < 60; tick++) {
                for (final BlockPos member : new ArrayList<BlockPos>(
                        tile.members())) {
                    final TileEntity raw = world.func_175625_s(member);
                    if (raw instanceof GearTileEntity) {
                        ((GearTileEntity) raw).func_73660_a();
                    }
                }
            }
            // A completed retraction means progress 0, with both Surface blocks back as real
            // blocks at home and home+up.
            require(tile.progress() == 0D
                    && world.func_180495_p(home).func_177230_c() == surface
                    && world.func_180495_p(home.func_177984_a())
                            .func_177230_c() == surface,
                    "original attachment retracts before enabling pushing "
                            + face + " " + tile.error());
            // Settings are changed the way used throughout: read the full compound, edit one key,
            // and hand the whole compound back to configure.
            NBTTagCompound settings = tile.settings();
            settings.func_74757_a("PushBlocks", true);
            tile.configure(settings);
            // The obstacles must not overlap any reserved arm section; otherwise the push check
            // would measure the arm's own cells instead of foreign blocks.
            require(!tile.members().contains(contact)
                    && !tile.members().contains(target)
                    && world.func_175623_d(contact) && world.func_175623_d(target),
                    "push obstacles are outside every reserved arm section "
                            + face);
            // On the outward stroke the upper Surface cell travels from home+up (root+1 up) to
            // extended+up (root+4 up) and passes contact (root+3 up). It therefore has to push the
            // contact block one cell further, into target (root+5 up). With target occupied that
            // push has nowhere to go, so the whole stroke must be refused.
            world.func_180501_a(contact, Blocks.field_150339_S.func_176223_P(), 2);
            world.func_180501_a(target,
                    Blocks.field_150357_h.func_176223_P(), 2);
            tile.target(true);
            for (int tick = 0; tick < 60; tick++) {
                for (final BlockPos member : new ArrayList<BlockPos>(
                        tile.members())) {
                    final TileEntity raw = world.func_175625_s(member);
                    if (raw instanceof GearTileEntity) {
                        ((GearTileEntity) raw).func_73660_a();
                    }
                }
            }
            // A refused stroke keeps progress at 0, both Surface blocks at home, and both
            // obstacles exactly where they were placed.
            require(tile.progress() == 0D
                    && world.func_180495_p(home).func_177230_c() == surface
                    && world.func_180495_p(home.func_177984_a()).func_177230_c() == surface
                    && world.func_180495_p(contact).func_177230_c()
                            == Blocks.field_150339_S
                    && world.func_180495_p(target).func_177230_c()
                            == Blocks.field_150357_h,
                    "complete blocked push path retains both native sources "
                            + face + " " + tile.error());
            // Emptying target opens the one-block gap, so the same stroke can now push the contact
            // block from root+3 up into root+5 up.
            world.func_175698_g(target);
            tile.target(true);
            for (int tick = 0; tick < 60; tick++) {
                for (final BlockPos member : new ArrayList<BlockPos>(
                        tile.members())) {
                    final TileEntity raw = world.func_175625_s(member);
                    if (raw instanceof GearTileEntity) {
                        ((GearTileEntity) raw).func_73660_a();
                    }
                }
            }
            // Success means progress 1, both Surface blocks at extended and extended+up, and the
            // former contact block now standing in target.
            require(tile.progress() == 1D
                    && world.func_180495_p(extended).func_177230_c() == surface
                    && world.func_180495_p(extended.func_177984_a())
                            .func_177230_c() == surface
                    && world.func_180495_p(target).func_177230_c()
                            == Blocks.field_150339_S,
                    "outward stroke pushes newly contacted block beyond gap "
                            + face + " " + tile.error());
            // Builds a fresh tile from the saved compound through TileEntity.func_190200_a; the
            // only requirement is that its pushBlocks() still reads true.
            NBTTagCompound save = tile.func_189515_b(new NBTTagCompound());
            require(((GearTileEntity) TileEntity.func_190200_a(world, save))
                    .pushBlocks(), "push option survives old-compatible NBT");
            // Retracting again brings the Surface blocks home and empties extended. Nothing pulls
            // the pushed block back, so it must still be at target.
            tile.target(false);
            for (int tick = 0; tick < 60; tick++) {
                for (final BlockPos member : new ArrayList<BlockPos>(
                        tile.members())) {
                    final TileEntity raw = world.func_175625_s(member);
                    if (raw instanceof GearTileEntity) {
                        ((GearTileEntity) raw).func_73660_a();
                    }
                }
            }
            require(tile.progress() == 0D
                    && world.func_180495_p(home).func_177230_c() == surface
                    && world.func_180495_p(home.func_177984_a()).func_177230_c() == surface
                    && world.func_175623_d(extended)
                    && world.func_175623_d(extended.func_177984_a())
                    && world.func_180495_p(target).func_177230_c()
                            == Blocks.field_150339_S,
                    "retraction returns original attachment and leaves "
                            + "newly pushed block forward " + face + " "
                            + tile.error());
        }
    }

    /**
     * Runs the regular and Large swing arms with each of four Direction values. Each case builds a
     * two-section east-facing arm with a rotating payload block and computes where the payload's
     * centre lands when fully retracted; only cases whose endpoint is above root continue. In
     * those cases a block directly above the endpoint must not stop the rotation, while a block at
     * the endpoint itself must stop it.
     */
    private static void rotatingCeilingContact(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        int cases = 0;
        for (final GearBlock block : new GearBlock[] {
                GearRegistry.GEAR_SWING_ARM,
                GearRegistry.LARGE_GEAR_SWING_ARM }) {
            for (int direction = 0; direction < 4; direction++) {
                clear(world, root);
                world.func_180501_a(root.func_177976_e(), Blocks.field_150348_b.func_176223_P(),
                        3);
                final GearTileEntity tile = arm(world, actor, root, block,
                        EnumFacing.EAST, 2);
                tile.operator(actor);
                NBTTagCompound settings = tile.settings();
                settings.func_74757_a("RotatePayload", true);
                settings.func_74768_a("Direction", direction);
                tile.configure(settings);
                // The payload block sits at root+2 east, one past the two sections at root and
                // root+1 east.
                world.func_180501_a(root.func_177965_g(2),
                        Blocks.field_150348_b.func_176223_P(), 3);
                final ArmPayload selected = ArmPayload.discover(tile, actor);
                // transform at progress 0 maps the payload-local point (.5, .5, .5), the centre of
                // the first payload cell, to a position relative to root. Adding root gives world
                // coordinates, and the BlockPos built from them is the endpoint cell.
                final Vec3d center = selected
                        .transform(tile, 0D, .5D, .5D, .5D)
                        .func_178787_e(new Vec3d(root));
                final BlockPos end = new BlockPos(center);
                // Only directions whose endpoint rises above root's level take part, and cases
                // counts how many did.
                if (end.func_177956_o() > root.func_177956_o()) {
                    tile.target(false);
                    require(tile.preparePayloadMotion(),
                            "ceiling contact payload prepared");
                    // The ceiling block sits directly above the endpoint cell, touching the
                    // payload's destination without occupying it, and the retraction must still
                    // reach progress 0.
                    world.func_180501_a(end.func_177984_a(),
                            Blocks.field_150348_b.func_176223_P(), 3);
                    for (int tick = 0; tick < 80; tick++) {
                        for (final BlockPos member : new ArrayList<BlockPos>(
                                tile.members())) {
                            final TileEntity raw = world.func_175625_s(member);
                            if (raw instanceof GearTileEntity) {
                                ((GearTileEntity) raw).func_73660_a();
                            }
                        }
                    }
                    require(tile.progress() == 0D,
                            "rotating payload fits below endpoint ceiling block "
                                    + block.getRegistryName() + " direction="
                                    + direction + " endpoint=" + end
                                    + " progress=" + tile.progress()
                                    + " error=" + tile.error());
                    // Reversing to progress 1 takes the payload back toward root+2 east and frees
                    // the endpoint, so a blocker can be placed there next.
                    tile.target(true);
                    for (int tick = 0; tick < 80; tick++) {
                        for (final BlockPos member : new ArrayList<BlockPos>(
                                tile.members())) {
                            final TileEntity raw = world.func_175625_s(member);
                            if (raw instanceof GearTileEntity) {
                                ((GearTileEntity) raw).func_73660_a();
                            }
                        }
                    }
                    require(tile.progress() == 1D,
                            "ceiling-contact reversal returns to source");
                    // With a solid block in the endpoint cell itself, the retraction must stop
                    // short (progress not 0), and that block must still be there afterwards.
                    world.func_180501_a(end,
                            Blocks.field_150357_h.func_176223_P(), 3);
                    tile.target(false);
                    for (int tick = 0; tick < 80; tick++) {
                        for (final BlockPos member : new ArrayList<BlockPos>(
                                tile.members())) {
                            final TileEntity raw = world.func_175625_s(member);
                            if (raw instanceof GearTileEntity) {
                                ((GearTileEntity) raw).func_73660_a();
                            }
                        }
                    }
                    require(tile.progress() != 0D
                            && world.func_180495_p(end).func_177230_c()
                                    == Blocks.field_150357_h,
                            "solid endpoint obstruction remains refused");
                    cases++;
                }
            }
        }
        // Requires exactly two upward cases across both arm types together; any other count means
        // the directions did not produce the intended geometry.
        require(cases == 2, "both regular and Large upward rotation fixtures exercised");
        clear(world, root);
    }

    /**
     * Four two-section upward extenders with JoinArms on stand at the corners (0,0), (0,2), (2,0)
     * and (2,2) of a 3×3 footprint, each on its own support block. A 5×5 Surface layer at height
     * 2, spanning -1 to 3 on x and z, rests on their tips. Discovery from one arm must find all 25
     * Surface cells, which reach one block past the footprint on every side.
     */
    private static void joinedSurfaceLayer(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        clear(world, root);
        final Block surface = Block
                .func_149684_b("evmevel:turntable_surface");
        GearTileEntity first = null;
        for (final int x : new int[] { 0, 2 }) {
            for (final int z : new int[] { 0, 2 }) {
                final BlockPos at = root.func_177982_a(x, 0, z);
                world.func_180501_a(at.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                final GearTileEntity tile = arm(world, actor, at,
                        GearRegistry.GEAR_EXTENDER, EnumFacing.UP, 2);
                tile.operator(actor);
                final NBTTagCompound settings = tile.settings();
                settings.func_74757_a("JoinArms", true);
                tile.configure(settings);
                // first is the arm at (0,0); discovery runs from it alone, so the joined arms must
                // act together for the whole layer to be seen.
                if (first == null) {
                    first = tile;
                }
            }
        }
        for (int x = -1; x <= 3; x++) {
            for (int z = -1; z <= 3; z++) {
                world.func_180501_a(root.func_177982_a(x, 2, z),
                        surface.func_176223_P(), 2);
            }
        }
        require(first.rebuild(), "joined Surface fixture forms");
        final ArmPayload selected = ArmPayload.discover(first, actor);
        // The actual count is included in the message, with 0 when nothing was selected.
        require(selected != null && selected.blocks.cells.size() == 25,
                "joined 3x3 arm footprint captures complete 5x5 Surface layer, actual="
                        + (selected == null ? 0 : selected.blocks.cells.size()));
        clear(world, root);
    }

    /**
     * Runs the regular and Large extenders and swing arms on every facing, with RotatePayload off
     * and on. Each case builds a one-section arm with three Surface blocks: one at the tip, one
     * beside it, and one stacked a further block out along face. Discovery must take only the tip
     * layer; the arm must then retract with both cells and reverse them back into world blocks.
     */
    private static void surfaceLayers(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        final Block surface = Block
                .func_149684_b("evmevel:turntable_surface");
        for (final GearBlock block : new GearBlock[] {
                GearRegistry.GEAR_EXTENDER, GearRegistry.LARGE_GEAR_EXTENDER,
                GearRegistry.GEAR_SWING_ARM,
                GearRegistry.LARGE_GEAR_SWING_ARM }) {
            for (final EnumFacing face : EnumFacing.values()) {
                for (final boolean rotate : new boolean[] { false, true }) {
            clear(world, root);
            world.func_180501_a(root.func_177972_a(face.func_176734_d()),
                    Blocks.field_150348_b.func_176223_P(), 2);
            final GearTileEntity tile = arm(world, actor, root, block, face, 1);
            tile.operator(actor);
            // Only swing-arm controllers get RotatePayload, so for the extenders both passes of
            // the rotate loop run the same setup.
            if (tile.isSwingArmController()) {
                final NBTTagCompound settings = tile.settings();
                settings.func_74757_a("RotatePayload", rotate);
                tile.configure(settings);
            }
            // tip is the cell just past the single section. across is tip offset by the
            // arm-oriented image of local +x, so it stays in the tip layer whatever the facing.
            // layer is one cell further out along face, stacked on tip.
            final BlockPos tip = root.func_177972_a(face);
            final BlockPos across = tip.func_177971_a(
                    ArmOrientation.vector(face, new BlockPos(1, 0, 0)));
            final BlockPos layer = tip.func_177972_a(face);
            final IBlockState surfaceState = surface.func_176223_P()
                    .func_177226_a(BlockTurntableSurface.FACING, face);
            world.func_180501_a(tip, surfaceState, 2);
            world.func_180501_a(across, surfaceState, 2);
            world.func_180501_a(layer, surfaceState, 2);
            final ArmPayload selected = ArmPayload.discover(tile, actor);
            // Exactly two cells, tip and across, must be selected; the stacked layer cell must not
            // appear among the payload's placed cells either.
            require(selected != null && selected.blocks.cells.size() == 2,
                    "implicit connected surface selects only tip layer " + block
                            + " " + face);
            require(selected.placedCells(tile).contains(tip)
                            && selected.placedCells(tile).contains(across)
                            && !selected.placedCells(tile).contains(layer),
                    "stacked surface stays outside payload " + face);
            // The stacked cell is removed before moving, so the stroke runs with the two selected
            // cells alone around the tip.
            world.func_175698_g(layer);
            tile.target(false);
            for (int tick = 0; tick < 60; tick++) {
                for (final BlockPos member : new ArrayList<BlockPos>(tile.members())) {
                    final TileEntity raw = world.func_175625_s(member);
                    if (raw instanceof GearTileEntity) {
                        ((GearTileEntity) raw).func_73660_a();
                    }
                }
            }
            // After retraction the held payload must still contain exactly the two cells.
            require(tile.progress() == 0D && tile.payload() != null
                            && tile.payload().blocks.cells.size() == 2,
                    "connected surface completes stroke " + block + " " + face
                            + " " + tile.error());
            tile.target(true);
            for (int tick = 0; tick < 60; tick++) {
                for (final BlockPos member : new ArrayList<BlockPos>(tile.members())) {
                    final TileEntity raw = world.func_175625_s(member);
                    if (raw instanceof GearTileEntity) {
                        ((GearTileEntity) raw).func_73660_a();
                    }
                }
            }
            // The reversal must end at progress 1 with real Surface blocks back at tip and at
            // across.
            require(tile.progress() == 1D
                            && world.func_180495_p(tip).func_177230_c() == surface
                            && world.func_180495_p(across).func_177230_c() == surface,
                    "connected surface reverses to native blocks " + face
                            + " " + tile.error());
                }
            }
        }
    }

    /** Adds a solid collision box at one block position to obstruct arm motion. */
    private static final class MotionObstacle {
        final WorldServer world;
        final AxisAlignedBB box;

        MotionObstacle(final WorldServer world, final BlockPos at) {
            this.world = world;
            box = new AxisAlignedBB(at);
        }

        /**
         * Runs for every collision-box query on the Forge bus while registered. Any query in the
         * same world whose box intersects the obstacle gets the full one-block box added, so
         * motion code sees that position as solid even though no block is there.
         */
        @SubscribeEvent
        public void collide(final GetCollisionBoxesEvent event) {
            if (event.getWorld() == world
                    && event.getAabb().func_72326_a(box)) {
                event.getCollisionBoxesList().add(box);
            }
        }
    }

    /**
     * Runs three invalid cases on a fresh tile that is not in any world. Each compound also
     * carries a valid StartAngle of 45. configure must throw IllegalArgumentException, and
     * settings() must still equal the original, so a rejected configure applies none of its keys,
     * not even the valid one. Case 0 sets JoinRange 0, case 1 sets ActiveExtension to NaN, and
     * case 2 sets TrackStyle to -1.
     */
    public static void rejectedUnformedSettings() {
        for (int invalid = 0; invalid < 3; invalid++) {
            final GearTileEntity tile = new GearTileEntity();
            final NBTTagCompound before = tile.settings();
            // Works on a copy of the compound, so before stays untouched as the reference for the
            // final equals.
            final NBTTagCompound settings = before.func_74737_b();
            settings.func_74780_a("StartAngle", 45D);
            if (invalid == 0) {
                settings.func_74768_a("JoinRange", 0);
            } else if (invalid == 1) {
                settings.func_74780_a("ActiveExtension", Double.NaN);
            } else {
                settings.func_74768_a("TrackStyle", -1);
            }
            boolean denied = false;
            try {
                tile.configure(settings);
            } catch (final IllegalArgumentException expected) {
                denied = true;
            }
            require(denied && tile.settings().equals(before),
                    "rejected unformed-arm settings preserve all endpoints and options "
                            + invalid);
        }
    }

    /**
     * Ticks only root and root+1, the two sections of the upward stack built in
     * mountedUpwardStack, count times; positions without a GearTileEntity are skipped.
     */
    private static void tickMountedStack(final WorldServer world,
            final BlockPos root, final int count) {
        for (int tick = 0; tick < count; tick++) {
            for (final BlockPos at : new BlockPos[] { root, root.func_177984_a() }) {
                final TileEntity raw = world.func_175625_s(at);
                if (raw instanceof GearTileEntity) {
                    ((GearTileEntity) raw).func_73660_a();
                }
            }
        }
    }


    /**
     * The matrix scope stays open for the whole run and is closed even when a check fails.
     * RuntimeExceptions, including require failures, are rethrown unchanged. Checked exceptions,
     * which the AutoCloseable scope may raise, are wrapped in IllegalStateException.
     */
    public static void run(final WorldServer world,
            final EntityPlayerMP actor) {
        try (AutoCloseable matrix = ArmTransactions.matrix()) {
            runMatrices(world, actor);
        } catch (final RuntimeException failure) {
            throw failure;
        } catch (final Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Runs only the two retracted carried phases, 1 with the chest and 2 without it, inside its
     * own matrix scope at the same root that runMatrices uses; checks is not reset here.
     */
    public static void retractedVehicle(final WorldServer world,
            final EntityPlayerMP actor) {
        try (AutoCloseable matrix = ArmTransactions.matrix()) {
            final BlockPos root = new BlockPos(620, 170, 260);
            carried(world, actor, root, 1);
            carried(world, actor, root, 2);
        } catch (final RuntimeException failure) {
            throw failure;
        } catch (final Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * All scenarios share root (620, 170, 260), and each one clears the cube around it. checks
     * restarts at zero. On success the pass line is printed after the finally block has cleared
     * the area; on failure the exception leaves after clearing and nothing is printed.
     */
    private static void runMatrices(final WorldServer world,
            final EntityPlayerMP actor) {
        final BlockPos root = new BlockPos(620, 170, 260);
        checks = 0;
        try {
            rejectedUnformedSettings();
            ArmPayloadSelectionChecks.run(world, actor);
            TrackLifecycleRuntimeChecks.run(world, actor, root);
            pushBlocks(world, actor, root);
            rotatingCeilingContact(world, actor, root);
            joinedSurfaceLayer(world, actor, root);
            surfaceLayers(world, actor, root);
            placementAndClearance(world, actor, root);
            mountedUpwardStack(world, actor, root);
            standaloneEndpoints(world, actor, root);
            inputTransition(world, actor, root);
            // Five block types × six facings × lengths 1, 2 and 8 give 90 columns, built with
            // nothing behind or under them. Each column must take face as its mount direction,
            // report its full height and not claim landing support. It must also list exactly
            // count members, all led by the root tile, emit collision boxes, and keep its
            // direction and height through an NBT copy.
            for (final GearBlock block : new GearBlock[] {
                    GearRegistry.GEAR_EXTENDER, GearRegistry.GEAR_SWING_ARM,
                    GearRegistry.GEAR_MOUNT, GearRegistry.LARGE_GEAR_EXTENDER,
                    GearRegistry.LARGE_GEAR_SWING_ARM }) {
                for (final EnumFacing face : EnumFacing.values()) {
                    for (final int count : new int[] { 1, 2, 8 }) {
                        clear(world, root);
                        final GearTileEntity tile = arm(world, actor, root,
                                block, face, count);
                        require(tile.mountDirection() == face
                                        && tile.assembly().columnHeight()
                                                == count
                                        && !tile.isLandingAssembly(),
                                "complete unsupported column has its own axis "
                                        + "and no false landing support");
                        require(tile.members().size() == count,
                                "every arm belongs to the same mechanism");
                        for (final BlockPos p : tile.members()) {
                            require(((GearTileEntity) world
                                            .func_175625_s(p))
                                    .loadedController() == tile,
                                    "one controller for unsupported arm column");
                        }
                        require(!tile.collisionBoxes().isEmpty(),
                                "oriented collision is emitted");
                        // Builds a new tile from the saved NBT, so the direction and height checks
                        // run on reloaded data rather than on the live tile.
                        final GearTileEntity copy =
                                (GearTileEntity) TileEntity.func_190200_a(world,
                                        tile.func_189515_b(new NBTTagCompound()));
                        require(copy != null && copy.mountDirection() == face
                                && copy.assembly().columnHeight() == count,
                                "axis and topology survive NBT");
                    }
                }
            }

            // For each facing, a two-section extender gets an ordinary block one past its tip, at
            // root+2·face. ActiveExtension 1 with Deployed false retracts it over 50 ticks. Each
            // stage then checks where the block is: placed back natively at the retracted end,
            // restored at the source after reversal, and held unplaced in the payload at
            // mid-stroke.
            for (final EnumFacing face : EnumFacing.values()) {
                clear(world, root);
                final GearTileEntity tile = arm(world, actor, root,
                        GearRegistry.GEAR_EXTENDER, face, 2);
                final BlockPos source = root.func_177967_a(face, 2);
                world.func_175656_a(source, Blocks.field_150348_b.func_176223_P());
                NBTTagCompound settings = tile.settings();
                settings.func_74780_a("ActiveExtension", 1D);
                settings.func_74757_a("Deployed", false);
                tile.configure(settings);
                for (int tick = 0; tick < 50; tick++) {
                    tile.func_73660_a();
                }
                require(tile.progress() == 0D,
                        "attachment extends through full stroke " + face
                                + " " + tile.error());
                // At the retracted end the source cell must be empty and the payload materialized,
                // meaning its block is a real world block again at the new position.
                require(world.func_175623_d(source) && tile.payload() != null
                                && tile.payload().materialized(),
                        "integral retracted endpoint restores native blocks while storing arm sections "
                                + face);
                tile.target(true);
                for (int tick = 0; tick < 50; tick++) {
                    tile.func_73660_a();
                }
                // After reversal the payload may be gone or still materialized, but the original
                // block must stand at source again.
                require(tile.progress() == 1D
                                && world.func_180495_p(source).func_177230_c()
                                        == Blocks.field_150348_b
                                && (tile.payload() == null
                                        || tile.payload().materialized()),
                        "reverse restores construction block without duplication "
                                + face);
                // ActiveExtension 0.5 sets up a stroke that retainMidStroke can catch part way
                // through.
                settings = tile.settings();
                settings.func_74780_a("ActiveExtension", 0.5D);
                settings.func_74757_a("Deployed", false);
                tile.configure(settings);
                retainMidStroke(tile);
                // At mid-stroke the payload exists only as captured data: it is not materialized,
                // source is empty, and progress is strictly between 0 and 1.
                require(tile.progress() > 0D && tile.progress() < 1D
                                && tile.payload() != null
                                && !tile.payload().materialized()
                                && world.func_175623_d(source),
                        "mid-stroke retains captured attachment " + face);
                // A save taken at mid-stroke must rebuild a tile whose payload still holds its
                // single cell.
                final NBTTagCompound saved = tile.func_189515_b(
                        new NBTTagCompound());
                final GearTileEntity copy =
                        (GearTileEntity) TileEntity.func_190200_a(world, saved);
                require(copy.payload() != null
                                && copy.payload().blocks.cells.size() == 1,
                        "mid-stroke attachment survives save " + face);
                tile.target(true);
                for (int tick = 0; tick < 50; tick++) {
                    tile.func_73660_a();
                }
                require(world.func_180495_p(source).func_177230_c() == Blocks.field_150348_b,
                        "captured attachment restores after reversal "
                                + face);
            }

            // Builds a one-section swing arm pointing down, with an ordinary block below it, and
            // configures it for a 45-degree rotating stroke with Deployed false.
            clear(world, root);
            final GearTileEntity swing = arm(world, actor, root,
                    GearRegistry.GEAR_SWING_ARM, EnumFacing.DOWN, 1);
            world.func_175656_a(root.func_177977_b(), Blocks.field_150348_b.func_176223_P());
            NBTTagCompound setting = swing.settings();
            setting.func_74780_a("ActiveAngle", 45D);
            setting.func_74757_a("RotatePayload", true);
            setting.func_74757_a("Deployed", false);
            swing.configure(setting);
            for (int tick = 0; tick < 50; tick++) {
                swing.func_73660_a();
            }
            // After 50 ticks the arm must show progress 0, ROTATE mode, a pose at progress 0 of
            // exactly 45 degrees, and a held payload.
            require(swing.progress() == 0D
                            && swing.mode() == GearMotion.Mode.ROTATE
                            && swing.pose(0D).angleDegrees() == 45D
                            && swing.payload() != null,
                    "configured rotating attachment reaches 45-degree captured endpoint");
            // A NaN ActiveAngle must be refused with IllegalArgumentException. The arm is then
            // sent back with target(true) and ticked without further checks, before the next step
            // clears the area.
            setting = swing.settings();
            setting.func_74780_a("ActiveAngle", Double.NaN);
            boolean denied = false;
            try {
                swing.configure(setting);
            } catch (final IllegalArgumentException expected) {
                denied = true;
            }
            require(denied, "reject nonfinite arm settings");
            swing.target(true);
            for (int tick = 0; tick < 50; tick++) {
                swing.func_73660_a();
            }

            // For each of the three track styles, a two-section downward extender lands on two
            // tracks of that style, placed side by side two blocks below root, just past the tip.
            for (int style = 0; style < 3; style++) {
                clear(world, root);
                final GearTileEntity tile = arm(world, actor, root,
                        GearRegistry.GEAR_EXTENDER, EnumFacing.DOWN, 2);
                final TrackBlock track = TrackRegistry.BLOCKS[style];
                world.func_175656_a(root.func_177979_c(2), track.func_176223_P());
                world.func_175656_a(root.func_177979_c(2).func_177968_d(),
                        track.func_176223_P());
                final TrackTile first = (TrackTile) world
                        .func_175625_s(root.func_177979_c(2));
                // The tracks are joined explicitly with TrackWorld.rebuild before the arm forms,
                // and they must form a complete two-member assembly.
                TrackWorld.rebuild(first);
                require(first.hasCompleteAssembly()
                                && first.trackMembers().size() == 2,
                        "native track connected topology " + style);
                // The arm must then form as a landing assembly whose feet are tracks, with both
                // tracks as feet, so the whole tread retracts together.
                require(tile.rebuild() && tile.isLandingAssembly()
                                && tile.assembly().kind()
                                        == GearTopology.FootKind.TRACK,
                        "tracks attach as landing feet " + style);
                require(tile.assembly().feet().size() == 2,
                        "entire connected tread retracts together");
                tile.target(false);
                for (int tick = 0; tick < 50; tick++) {
                    tile.func_73660_a();
                }
                require(tile.progress() == 0D,
                        "native track arm retracts " + tile.error());
                tile.target(true);
                for (int tick = 0; tick < 50; tick++) {
                    tile.func_73660_a();
                }
                // Worked example: style 0 is switched to 1 through the settings. The added
                // neighbour then uses (0 + 2) % 3 = 2, which differs from both, and it must stay
                // out of the arm's feet, which remain two.
                NBTTagCompound values = tile.settings();
                values.func_74768_a("TrackStyle", (style + 1) % 3);
                tile.configure(values);
                require(TrackStyles.style(tile) == (style + 1) % 3
                                && tile.rebuild(),
                        "dialog style switches preserve ownership and topology");
                world.func_175656_a(root.func_177979_c(2).func_177974_f(),
                        TrackRegistry.BLOCKS[(style + 2) % 3].func_176223_P());
                require(tile.rebuild()
                                && tile.assembly().feet().size() == 2,
                        "different adjacent track style remains a separate arm component");
            }

            // Runs the rollback, topology recovery, recovery item, payload bounds and
            // carried-vehicle scenarios in sequence, each starting from clear.
            transactions(world, actor, root);
            topologyRecovery(world, actor, root);
            recovery(world, actor, root);
            payloadBounds(world, actor, root);
            carried(world, actor, root);

            // Places a compact track at root with a top-half slab next to it. After its appearance
            // is rebuilt, bit value 2 of sideMask must be set, which the check's message ties to
            // the side bracket.
            clear(world, root);
            world.func_175656_a(root, TrackRegistry.COMPACT.func_176223_P());
            world.func_175656_a(root.func_177974_f(),
                    Blocks.field_150333_U.func_176223_P().func_177226_a(
                            BlockSlab.field_176554_a, BlockSlab.EnumBlockHalf.TOP));
            final TrackTile track = (TrackTile) world.func_175625_s(root);
            TrackWorld.rebuild(track);
            require((track.appearance().sideMask & 2) != 0,
                    "top slab selects native side bracket");
        } finally {
            clear(world, root);
        }
        System.out.println("[evmevel][reprolab] gear26-runtime PASS checks=" + checks
                + " six-axis unsupported columns integral/mid-stroke payloads "
                + "reversal snapshots tracks and side brackets");
    }

    /**
     * Builds a two-section upward extender the way a player would: by item use from a creative
     * player standing nearby. It puts an ordinary block on top and drives the arm by right-clicks,
     * a collision obstacle and the settings dialog. Runs for the regular and Large extender, with
     * the right-click on the lower section (click 0) or the upper one (click 1). The player's held
     * item, creative flag and position are saved first and restored in finally.
     */
    private static void mountedUpwardStack(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        final ItemStack held = actor.func_184614_ca();
        final boolean creative = actor.field_71075_bZ.field_75098_d;
        final double x = actor.field_70165_t;
        final double y = actor.field_70163_u;
        final double z = actor.field_70161_v;
        try {
            actor.field_71075_bZ.field_75098_d = true;
            actor.func_70107_b(root.func_177958_n() + 2, root.func_177956_o() + 1,
                    root.func_177952_p() + 2);
            for (final GearBlock block : new GearBlock[] {
                    GearRegistry.GEAR_EXTENDER,
                    GearRegistry.LARGE_GEAR_EXTENDER }) {
                for (int click = 0; click < 2; click++) {
                    clear(world, root);
                    // A 5×5 floor one block below root gives the first arm a block to be placed
                    // on.
                    for (int dx = -2; dx <= 2; dx++) {
                        for (int dz = -2; dz <= 2; dz++) {
                            world.func_180501_a(
                                    root.func_177977_b().func_177982_a(dx, 0, dz),
                                    Blocks.field_150348_b.func_176223_P(), 2);
                        }
                    }
                    actor.func_184611_a(EnumHand.MAIN_HAND,
                            new ItemStack(block, 4));
                    // The first use clicks the top face of the floor block below root and places
                    // at root. The second clicks root's top face and places at root+1. The third
                    // puts the ordinary block at root+2, which becomes the tip.
                    require(Item.func_150898_a(block).func_180614_a(actor, world,
                            root.func_177977_b(), EnumHand.MAIN_HAND, EnumFacing.UP,
                            .5F, .5F, .5F) == EnumActionResult.SUCCESS,
                            "place first upward arm on ground");
                    require(Item.func_150898_a(block).func_180614_a(actor, world,
                            root, EnumHand.MAIN_HAND, EnumFacing.UP, .5F, .5F,
                            .5F) == EnumActionResult.SUCCESS,
                            "stack second upward arm");
                    actor.func_184611_a(EnumHand.MAIN_HAND,
                            new ItemStack(Blocks.field_150348_b, 4));
                    require(Item.func_150898_a(Blocks.field_150348_b).func_180614_a(
                            actor, world, root.func_177984_a(), EnumHand.MAIN_HAND,
                            EnumFacing.UP, .5F, .5F, .5F)
                            == EnumActionResult.SUCCESS,
                            "place ordinary block on upward arm");
                    final GearTileEntity part = (GearTileEntity) world
                            .func_175625_s(root);
                    require(part != null,
                            "first upward arm retains its tile");
                    actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                    final BlockPos clicked = root.func_177981_b(click);
                    require(block.func_180639_a(world, clicked,
                            world.func_180495_p(clicked), actor,
                            EnumHand.MAIN_HAND, EnumFacing.UP, .5F, .5F, .5F),
                            "right-click upward arm section " + click);
                    // A right-click on either section must reach the same controller through
                    // part's loadedController, form a column of height 2 and switch target to
                    // false. The message dumps root, owner, controller and height so a failure can
                    // be diagnosed.
                    final GearTileEntity tile =
                            part.loadedController();
                    require(tile != null
                                    && tile.assembly().columnHeight() == 2
                                    && !tile.target(),
                            "normal placement and right-click form and retract two-section upward arm: root="
                                    + part.func_174877_v() + " owner=" + part.owner()
                                    + " controller="
                                    + (tile == null ? "null"
                                            : tile.func_174877_v() + " "
                                            + tile.error() + " height="
                                            + (tile.assembly() == null ? "none"
                                            : tile.assembly().columnHeight())));
                    final BlockPos tip = root.func_177981_b(2);
                    // 50 ticks of retraction must end at progress 0, with the payload materialized
                    // and the tip cell empty.
                    tickMountedStack(world, root, 50);
                    require(tile.progress() == 0D
                                    && tile.payload() != null
                                    && tile.payload().materialized()
                                    && world.func_175623_d(tip),
                            "ground-mounted upward two-section arm retracts its attached block: "
                                    + block.getRegistryName() + " "
                                    + tile.error());
                    tile.target(true);
                    tickMountedStack(world, root, 50);
                    require(tile.progress() == 1D
                                    && world.func_180495_p(tip).func_177230_c()
                                            == Blocks.field_150348_b,
                            "ground-mounted arm restores construction pose and payload: "
                                    + block.getRegistryName() + " "
                                    + tile.error());
                    // The obstacle reports a collision at tip for exactly one tick of a new
                    // retraction. It is unregistered in finally, so it cannot leak into later
                    // scenarios.
                    final MotionObstacle obstacle =
                            new MotionObstacle(world, tip);
                    MinecraftForge.EVENT_BUS.register(obstacle);
                    try {
                        tile.target(false);
                        tickMountedStack(world, root, 1);
                    } finally {
                        MinecraftForge.EVENT_BUS.unregister(obstacle);
                    }
                    // A blocked first step must leave the arm at its prior endpoint: progress 1,
                    // target switched back to true, the block back at tip as a materialized
                    // payload, and no lingering motionBlocked flag.
                    require(tile.progress() == 1D && tile.target()
                                    && world.func_180495_p(tip).func_177230_c()
                                            == Blocks.field_150348_b
                                    && tile.payload() != null
                                    && tile.payload().materialized()
                                    && !tile.motionBlocked(),
                            "blocked first step restores prior endpoint and its ordinary block: "
                                    + block.getRegistryName() + " "
                                    + tile.error());
                    // A ray from 2 blocks above tip down to tip's centre must hit tip, so the
                    // restored block can still be targeted.
                    final RayTraceResult hit = world.func_147447_a(
                            new Vec3d(tip).func_72441_c(.5D, 2D, .5D),
                            new Vec3d(tip).func_72441_c(.5D, .5D, .5D),
                            false, false, false);
                    require(hit != null && hit.func_178782_a().equals(tip),
                            "restored payload remains selectable after blocked stroke");
                    // With captureBlocked set, a ray from 2 blocks along +x to root's centre must
                    // hit root, so the arm's own cell stays selectable. The flag is cleared again
                    // before the retry.
                    tile.captureBlocked(true);
                    final Vec3d armCenter = new Vec3d(root)
                            .func_72441_c(.5D, .5D, .5D);
                    final RayTraceResult armHit = world.func_147447_a(
                            armCenter.func_72441_c(2D, 0D, 0D), armCenter,
                            false, false, false);
                    require(armHit != null && armHit.func_178782_a().equals(root),
                            "blocked arm source remains normally selectable");
                    tile.captureBlocked(false);
                    // A right-click on root must send the arm retracting again (target false).
                    // With the obstacle gone the stroke completes, and the following reversal
                    // restores exactly one block.
                    require(block.func_180639_a(world, root,
                            world.func_180495_p(root), actor, EnumHand.MAIN_HAND,
                            EnumFacing.UP, .5F, .5F, .5F) && !tile.target(),
                            "right-click retries after blocked stroke");
                    tickMountedStack(world, root, 50);
                    require(tile.progress() == 0D
                                    && world.func_175623_d(tip),
                            "arm retries normally after obstacle clears");
                    tile.target(true);
                    tickMountedStack(world, root, 50);
                    require(world.func_180495_p(tip).func_177230_c() == Blocks.field_150348_b,
                            "retry still restores one ordinary block");
                    // Setting Deployed false through the settings must act like the right-click
                    // and retract the same stack; target(true) then brings it back.
                    final NBTTagCompound dialog = tile.settings();
                    dialog.func_74757_a("Deployed", false);
                    tile.configure(dialog);
                    tickMountedStack(world, root, 50);
                    require(tile.progress() == 0D && world.func_175623_d(tip),
                            "dialog target retracts the same placed arm stack");
                    tile.target(true);
                    tickMountedStack(world, root, 50);
                    require(world.func_180495_p(tip).func_177230_c() == Blocks.field_150348_b,
                            "dialog reversal restores its ordinary block");
                }
            }
        } finally {
            actor.field_71075_bZ.field_75098_d = creative;
            actor.func_184611_a(EnumHand.MAIN_HAND, held);
            actor.func_70107_b(x, y, z);
            clear(world, root);
        }
    }

    /**
     * Checks the geometry of payload paths without ticking, by evaluating transform directly at
     * chosen progress values. Part one covers both extenders, six facings and lengths 1, 2, 3 and
     * 8. Part two covers both swing arms, six facings, four directions and rotation off and on.
     * That makes 2×6×4 = 48 extender cases and 2×6×4×2 = 96 swing-arm cases, 144 in all when
     * everything passes.
     */
    private static void standaloneEndpoints(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        int cases = 0;
        for (final GearBlock block : new GearBlock[] {
                GearRegistry.GEAR_EXTENDER,
                GearRegistry.LARGE_GEAR_EXTENDER }) {
            for (final EnumFacing face : EnumFacing.values()) {
                for (final int length : new int[] { 1, 2, 3, 8 }) {
                    clear(world, root);
                    final GearTileEntity tile = arm(world, actor, root, block,
                            face, length);
                    // source is the first cell past a column of length sections.
                    final BlockPos source = root.func_177967_a(face, length);
                    world.func_180501_a(source, Blocks.field_150348_b.func_176223_P(),
                            2);
                    require(tile.preparePayloadMotion()
                                    && tile.payload() != null,
                            "retraction fixture captures payload");
                    // Retraction distance is half a block for a single section, otherwise one
                    // block less than the column: length 3 gives 2 and length 8 gives 7.
                    final double stroke = length == 1 ? .5D : length - 1D;
                    // Progress 1 is the construction pose and 0 the fully retracted one.
                    // Transforming the local origin at each gives the start and end of the stroke
                    // relative to root.
                    final Vec3d start = tile.payload().transform(
                            tile, 1D, 0D, 0D, 0D);
                    final Vec3d end = tile.payload().transform(
                            tile, 0D, 0D, 0D, 0D);
                    // The end must lie stroke blocks back against face; for face DOWN and length 3
                    // that is (0, +2, 0). A squared distance below 1e-12 means within 1e-6 blocks.
                    final Vec3d expected = new Vec3d(face.func_176730_m())
                            .func_186678_a(-stroke);
                    require(end.func_178788_d(start).func_72436_e(expected)
                                    < 1.0e-12D,
                            "exact retraction endpoint "
                                    + block.getRegistryName() + face + length);
                    // Takes 25 samples at progress n/24, from 0 to 1. travel is the displacement
                    // from start along face and must stay within [-stroke, 0] with 1e-8 slack, so
                    // no point goes past the placed position or beyond full retraction.
                    for (int n = 0; n <= 24; n++) {
                        final Vec3d moved = tile.payload().transform(
                                tile, n / 24D, 0D, 0D, 0D).func_178788_d(start);
                        final double travel = moved.func_72430_b(
                                new Vec3d(face.func_176730_m()));
                        require(travel <= 1.0e-8D && travel >= -stroke
                                        - 1.0e-8D,
                                "never exceeds placed maximum");
                    }
                    // Restoring at progress 1 puts the block back where it came from, ready for
                    // the next case.
                    require(tile.payload().restore(tile, 1D),
                            "retraction fixture returns construction block");
                    cases++;
                }
            }
        }
        for (final GearBlock block : new GearBlock[] {
                GearRegistry.GEAR_SWING_ARM,
                GearRegistry.LARGE_GEAR_SWING_ARM }) {
            for (final EnumFacing face : EnumFacing.values()) {
                for (int direction = 0; direction < 4; direction++) {
                    for (final boolean rotate : new boolean[] { false, true }) {
                        clear(world, root);
                        // Three sections, with the payload block placed at root+3·face, one past
                        // the tip.
                        final GearTileEntity tile = arm(world, actor, root,
                                block, face, 3);
                        NBTTagCompound settings = tile.settings();
                        settings.func_74768_a("Direction", direction);
                        settings.func_74757_a("RotatePayload", rotate);
                        tile.configure(settings);
                        world.func_180501_a(root.func_177967_a(face, 3),
                                Blocks.field_150348_b.func_176223_P(), 2);
                        require(tile.preparePayloadMotion()
                                        && tile.payload() != null,
                                "rotating alignment captures payload");
                        // With rotation on, each of the 8 corners of the payload cube at progress
                        // 0 must lie on whole-block coordinates; bit 0 of corner selects x, bit 1
                        // y and bit 2 z. The summed distance to the nearest integers must be under
                        // 1e-8, so the quarter-turned block lands on the grid.
                        for (int corner = 0; rotate && corner < 8; corner++) {
                            final Vec3d v = tile.payload().transform(tile, 0D,
                                    corner & 1, (corner >> 1) & 1,
                                    (corner >> 2) & 1);
                            require(Math.abs(v.field_72450_a - Math.rint(v.field_72450_a))
                                            + Math.abs(v.field_72448_b - Math.rint(v.field_72448_b))
                                            + Math.abs(v.field_72449_c - Math.rint(v.field_72449_c))
                                            < 1.0e-8D,
                                    "quarter-turn cube corners align to world grid "
                                            + face + direction + rotate);
                        }
                        // A rotated payload is placed at the retracted end (progress 0), then
                        // written and read back as a new ArmPayload. The copy must match what is
                        // placed, detach it and restore it at progress 1, so the reloaded copy
                        // carries the block back exactly once. Without rotation the payload is
                        // restored at progress 1 directly.
                        if (rotate) {
                            require(tile.payload().restore(tile, 0D),
                                    "quarter-turn payload becomes a regular world block");
                            final ArmPayload loaded = ArmPayload.read(
                                    tile.payload().write());
                            require(loaded.matchesPlaced(tile)
                                            && loaded.detach(tile)
                                            && loaded.restore(tile, 1D),
                                    "rotated endpoint reload and reverse restore exactly once");
                        } else {
                            require(tile.payload().restore(tile, 1D),
                                    "connected level payload restores construction block");
                        }
                        cases++;
                    }
                }
            }
        }
        System.out.println("[evmevel] arm-standalone-endpoints PASS cases=" + cases
                + " regular/Large six axes bounded half/integral retraction "
                + "quarter-turn grid corners level payload "
                + "materialization/reload/reversal");
    }

    /**
     * Uses a creative player and the real ItemBlock path. Each arm and mount type is mounted on
     * each facing by clicking the block behind root, then the column grows one section at a time.
     * At each length, rays aimed at the outer face of the last section must hit that cell, and an
     * ordinary block placed from the hit must end up just outside it. The payload boxes must also
     * stay out of the last section. Extenders additionally check that automatic reach never pushes
     * the payload into the mounting cell.
     */
    private static void placementAndClearance(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        final ItemStack original = actor.func_184614_ca();
        final boolean creative = actor.field_71075_bZ.field_75098_d;
        int cases = 0;
        try {
            actor.field_71075_bZ.field_75098_d = true;
            for (final GearBlock block : new GearBlock[] {
                    GearRegistry.GEAR_EXTENDER,
                    GearRegistry.LARGE_GEAR_EXTENDER,
                    GearRegistry.GEAR_SWING_ARM,
                    GearRegistry.LARGE_GEAR_SWING_ARM,
                    GearRegistry.GEAR_MOUNT, GearRegistry.LARGE_GEAR_MOUNT }) {
                for (final EnumFacing face : EnumFacing.values()) {
                    clear(world, root);
                    world.func_180501_a(root.func_177972_a(face.func_176734_d()),
                            Blocks.field_150348_b.func_176223_P(), 2);
                    actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block, 16));
                    // The click lands on the face of the block behind root that looks toward root,
                    // so the arm is placed into root with face as its direction.
                    require(Item.func_150898_a(block).func_180614_a(
                            actor, world, root.func_177972_a(face.func_176734_d()),
                            EnumHand.MAIN_HAND, face, .5F, .5F, .5F)
                            == EnumActionResult.SUCCESS,
                            "normal ItemBlock placement from mounting face "
                                    + block.getRegistryName() + face);
                    final GearTileEntity tile =
                            (GearTileEntity) world.func_175625_s(root);
                    require(tile != null && tile.mountDirection() == face
                                    && tile.rebuild(),
                            "clicked mount creates correct six-axis mechanism");
                    // Columns of kind MOUNT stay at one section; all others grow to three.
                    final int max = block.kind() == GearBlock.Kind.MOUNT
                            ? 1 : 3;
                    for (int length = 1; length <= max; length++) {
                        // tip is the centre of the last section's outer face: root centre plus
                        // (length - .5)·face. For face UP and length 2 that is root centre y+.5
                        // plus 1.5, i.e. y+2, the top of root+1. The ray runs from 2 blocks
                        // outside tip to 1.5 blocks inside it.
                        final Vec3d tip = new Vec3d(root).func_72441_c(.5D, .5D, .5D)
                                .func_178787_e(new Vec3d(face.func_176730_m())
                                        .func_186678_a(length - .5D));
                        final Vec3d start = tip.func_178787_e(
                                new Vec3d(face.func_176730_m()).func_186678_a(2D));
                        final Vec3d end = tip.func_178788_d(
                                new Vec3d(face.func_176730_m()).func_186678_a(1.5D));
                        final RayTraceResult hit = GearInteractions.trace(world,
                                start, end);
                        final BlockPos last = root.func_177967_a(face, length - 1);
                        // GearInteractions.trace must hit the last cell on its face side, with the
                        // hit vector within 1e-6 of tip (squared distance below 1e-12).
                        require(hit != null && hit.func_178782_a().equals(last)
                                        && hit.field_178784_b == face
                                        && hit.field_72307_f.func_72436_e(tip)
                                        < 1.0e-12D,
                                "outward tip click selects actual final arm cell and exact adjacent boundary "
                                        + block.getRegistryName() + face + length
                                        + " hit=" + hit);
                        // The world's own ray trace, with the same start and end, must report the
                        // same cell and side, so normal player targeting agrees with the mod's
                        // trace.
                        final RayTraceResult vanilla =
                                world.func_147447_a(start, end, false, false, false);
                        require(vanilla != null
                                        && vanilla.func_178782_a().equals(last)
                                        && vanilla.field_178784_b == face,
                                "normal player block ray sees actual outward arm face "
                                        + block.getRegistryName() + face + length
                                        + " hit=" + vanilla);
                        actor.func_184611_a(EnumHand.MAIN_HAND,
                                new ItemStack(Blocks.field_150348_b, 16));
                        // Passes the hit vector relative to last as the click offsets, as a real
                        // click on that face would.
                        require(Item.func_150898_a(Blocks.field_150348_b).func_180614_a(
                                actor, world, hit.func_178782_a(), EnumHand.MAIN_HAND,
                                hit.field_178784_b, (float) (hit.field_72307_f.field_72450_a
                                        - last.func_177958_n()),
                                (float) (hit.field_72307_f.field_72448_b - last.func_177956_o()),
                                (float) (hit.field_72307_f.field_72449_c - last.func_177952_p()))
                                == EnumActionResult.SUCCESS,
                                "ordinary block places directly from tip click");
                        final BlockPos payload = root.func_177967_a(face, length);
                        require(world.func_180495_p(payload).func_177230_c()
                                        == Blocks.field_150348_b,
                                "placed payload is outside tip, never inside arm");
                        // Checks the payload boxes at progress 1 against last shrunk by 1e-6 on
                        // each side, so boxes that only touch the section's face don't count as
                        // overlap.
                        require(tile.preparePayloadMotion()
                                        && tile.payload() != null,
                                "adjacent ordinary block is discovered on every mounting axis");
                        for (final AxisAlignedBB box
                                : tile.payload().boxes(tile, 1D)) {
                            require(!box.func_72326_a(new AxisAlignedBB(last)
                                            .func_186664_h(1.0e-6D)),
                                    "construction payload geometry leaves final arm cell clear");
                        }
                        require(tile.payload().restore(tile, 1D),
                                "placement fixture restores attachment without loss");
                        // The assembly is released and the payload block removed, tile first, so
                        // the tip is free before the column is lengthened.
                        require(tile.releaseAssembly(),
                                "release placed attachment before lengthening column");
                        world.func_175713_t(payload);
                        world.func_175698_g(payload);
                        if (length < max) {
                            actor.func_184611_a(EnumHand.MAIN_HAND,
                                    new ItemStack(block, 16));
                            // Clicking last's outer face with the same block must extend the same
                            // mechanism to length + 1.
                            require(Item.func_150898_a(block).func_180614_a(
                                    actor, world, last, EnumHand.MAIN_HAND,
                                    face, .5F, .5F, .5F)
                                    == EnumActionResult.SUCCESS,
                                    "clicked tip stacks another matching arm section");
                            require(tile.rebuild() && tile.assembly()
                                            .columnHeight() == length + 1,
                                    "stacked sections extend one shared mechanism");
                        } else {
                            require(tile.rebuild(),
                                    "re-form final column");
                        }
                        cases++;
                    }
                    // A negative ActiveExtension of minus the column height must not be used;
                    // activeExtension() must read back minimumExtension().
                    if (block.kind() == GearBlock.Kind.EXTENDER) {
                        NBTTagCompound settings = tile.settings();
                        settings.func_74780_a("ActiveExtension",
                                -tile.assembly().columnHeight());
                        tile.configure(settings);
                        require(tile.activeExtension()
                                        == tile.minimumExtension(),
                                "stack retraction ignores legacy extension settings");
                        // source is one past the full column, at root+max·face. With
                        // ActiveExtension at the minimum and Deployed false, 50 ticks must finish
                        // the retraction, and no payload box at progress 0 may overlap root shrunk
                        // by 1e-6.
                        final BlockPos source = root.func_177967_a(face, max);
                        world.func_180501_a(source, Blocks.field_150348_b
                                .func_176223_P(), 2);
                        settings = tile.settings();
                        settings.func_74780_a("ActiveExtension",
                                tile.minimumExtension());
                        settings.func_74757_a("Deployed", false);
                        tile.configure(settings);
                        for (int tick = 0; tick < 50; tick++) {
                            tile.func_73660_a();
                        }
                        require(tile.progress() == 0D && tile.payload()
                                        != null, "automatic stack reach completes motion "
                                        + face + tile.error());
                        for (final AxisAlignedBB box
                                : tile.payload().boxes(tile, 0D)) {
                            require(!box.func_72326_a(new AxisAlignedBB(root)
                                            .func_186664_h(1.0e-6D)),
                                    "automatic reach cannot bury payload inside mounting base");
                        }
                        tile.target(true);
                        for (int tick = 0; tick < 50; tick++) {
                            tile.func_73660_a();
                        }
                        require(tile.progress() == 1D
                                        && world.func_180495_p(source).func_177230_c()
                                                == Blocks.field_150348_b,
                                "automatic reach reverses and restores the adjacent payload");
                    }
                }
            }
        } finally {
            actor.field_71075_bZ.field_75098_d = creative;
            actor.func_184611_a(EnumHand.MAIN_HAND, original);
            clear(world, root);
        }
        System.out.println("[evmevel][reprolab] arm-placement-clearance PASS cases="
                + cases + " actual ItemBlock mounting/clicked-tip payloads six "
                + "axes regular/large stacked columns min-one-block reach");
    }

    /**
     * Places an extender directly as a block state, so its tile starts unformed, sets Trigger 1,
     * and checks that the deployment target is resampled whenever the topology changes. The target
     * must be false while unformed and true after forming as a bare arm, which is already at
     * progress 1. It must be false again once a landing plate underneath turns the arm into
     * landing support.
     */
    private static void inputTransition(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        clear(world, root);
        world.func_175656_a(root, GearRegistry.GEAR_EXTENDER.func_176223_P());
        final GearTileEntity tile = (GearTileEntity) world.func_175625_s(root);
        tile.operator(actor);
        NBTTagCompound settings = tile.settings();
        settings.func_74768_a("Trigger", 1);
        tile.configure(settings);
        require(!tile.target(),
                "unformed tile retains legacy unpowered deployment input");
        require(tile.rebuild(), "configured bare arm forms");
        // One tick after rebuild is enough for the new topology to read its input again.
        tile.func_73660_a();
        require(tile.target() && tile.progress() == 1D,
                "forming generic topology resamples its construction-pose input");
        world.func_175656_a(root.func_177977_b(), GearRegistry.LANDING_PLATE
                .func_176223_P());
        require(tile.rebuild(), "generic arm becomes landing support");
        tile.func_73660_a();
        require(!tile.target(),
                "landing topology resamples legacy deployment input after generic operation");
        System.out.println("[evmevel][reprolab] gear26-input-transition PASS "
                + "legacy-unformed generic-construction-pose "
                + "landing-deployment edge-resampling");
    }

    /**
     * Ticks at most 50 times and stops at the first tick where a payload is held unmaterialized
     * with progress strictly between 0 and 1. It then passes .5 to captureProgress and returns. If
     * no tick reaches that state it throws with the tile's error, which is not counted as a check.
     */
    private static void retainMidStroke(final GearTileEntity tile) {
        for (int tick = 0; tick < 50; tick++) {
            tile.func_73660_a();
            if (tile.payload() != null && !tile.payload().materialized()
                    && tile.progress() > 0D && tile.progress() < 1D) {
                tile.captureProgress(.5D);
                return;
            }
        }
        throw new IllegalStateException(
                "Fixture failed to capture actual moving payload: "
                        + tile.error());
    }

    /**
     * Builds a downward two-section arm over a chest holding 6 items and stops it mid-stroke. It
     * then blocks the chest's old cell and destroys the lower section without drops. The arm must
     * go inert but keep its controller role and an identical snapshot, and it must not be absorbed
     * into a new section placed above it. Once both obstacles are gone, 80 ticks with target(true)
     * must put the chest back with all 6 items.
     */
    private static void topologyRecovery(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        clear(world, root);
        final GearTileEntity tile = arm(world, actor, root,
                GearRegistry.GEAR_EXTENDER, EnumFacing.DOWN, 2);
        world.func_175656_a(root.func_177979_c(2), Blocks.field_150486_ae.func_176223_P());
        ((TileEntityChest) world.func_175625_s(root.func_177979_c(2)))
                .func_70299_a(0,
                        new ItemStack(Items.field_151043_k, 6));
        NBTTagCompound values = tile.settings();
        values.func_74780_a("ActiveExtension", .5D);
        values.func_74757_a("Deployed", false);
        tile.configure(values);
        retainMidStroke(tile);
        // retained is the snapshot written right after the mid-stroke capture; later checks
        // compare against it with equals.
        final NBTTagCompound retained = tile.payload().write();
        world.func_175656_a(root.func_177979_c(2), Blocks.field_150343_Z.func_176223_P());
        world.func_175655_b(root.func_177977_b(), false);
        require(!tile.isOperational() && tile.isController()
                        && tile.payload() != null
                        && retained.equals(tile.payload().write()),
                "blocked release keeps old controller and exact retained snapshot");
        world.func_180501_a(root.func_177984_a(), GearRegistry.GEAR_EXTENDER
                .func_176223_P(), 2);
        final GearTileEntity above = (GearTileEntity) world
                .func_175625_s(root.func_177984_a());
        // A new section on top must fail to rebuild, so the old controller with its retained
        // payload does not become an inner member of a taller column.
        require(!above.rebuild() && tile.isController()
                        && tile.payload() != null
                        && retained.equals(tile.payload().write()),
                "new upper arm cannot hide retained controller as internal member");
        // Removes the extra section, tile first, then the blocker standing in the chest's cell.
        world.func_175713_t(root.func_177984_a());
        world.func_175698_g(root.func_177984_a());
        world.func_175698_g(root.func_177979_c(2));
        tile.target(true);
        for (int tick = 0; tick < 80; tick++) {
            tile.func_73660_a();
        }
        final TileEntity chest = world.func_175625_s(root.func_177979_c(2));
        require(chest instanceof TileEntityChest
                        && ((TileEntityChest) chest).func_70301_a(0)
                                .func_190916_E() == 6,
                "inert mechanism restores exact contents after clearing construction position and selecting Off");
        System.out.println("[evmevel][reprolab] gear26-topology-recovery PASS "
                + "blocked-restore retained-controller "
                + "no-hidden-snapshot safe-Off-recovery");
    }

    /**
     * Stops a chest payload holding 5 items mid-stroke, then breaks the controller at root without
     * normal drops. Exactly one item entity within 2 blocks of root must carry an ArmRecovery
     * compound tag (NBT type 10), and the chest cell must be empty. Placing that item 8 blocks
     * away and extending for 80 ticks must rebuild the chest two blocks below the new position
     * with the same 5 items.
     */
    private static void recovery(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        clear(world, root);
        final GearTileEntity tile = arm(world, actor, root,
                GearRegistry.GEAR_EXTENDER, EnumFacing.DOWN, 2);
        world.func_175656_a(root.func_177979_c(2), Blocks.field_150486_ae.func_176223_P());
        ((TileEntityChest) world.func_175625_s(root.func_177979_c(2)))
                .func_70299_a(0,
                        new ItemStack(Items.field_151045_i, 5));
        NBTTagCompound values = tile.settings();
        values.func_74780_a("ActiveExtension", .5D);
        values.func_74757_a("Deployed", false);
        tile.configure(values);
        retainMidStroke(tile);
        require(tile.payload() != null && !tile.payload().materialized(),
                "recovery fixture has retained contents");
        world.func_175655_b(root, false);
        // Only one matching item may exist; a second match fails the require inside the loop.
        EntityItem recovery = null;
        for (final EntityItem item : world.func_72872_a(
                EntityItem.class, new AxisAlignedBB(root).func_186662_g(2D))) {
            if (item.func_92059_d().func_77942_o()
                    && item.func_92059_d().func_77978_p()
                            .func_150297_b("ArmRecovery", 10)) {
                require(recovery == null,
                        "controller produces one recovery item");
                recovery = item;
            }
        }
        require(recovery != null && world.func_175623_d(root.func_177979_c(2)),
                "breaking controller retains captured inventory in recovery arm");
        // The stack is copied before the entity is removed, and the placement uses that copy.
        final ItemStack item = recovery.func_92059_d().func_77946_l();
        recovery.func_70106_y();
        final BlockPos target = root.func_177965_g(8);
        // Places the copied stack as a GEAR_EXTENDER state with DOWN as the clicked side, through
        // the same ItemBlock path that arm uses.
        require(((ItemBlock) item.func_77973_b()).placeBlockAt(item, actor, world,
                target, EnumFacing.DOWN, .5F, .5F, .5F,
                GearRegistry.GEAR_EXTENDER.func_176223_P()),
                "recovery item placement");
        final GearTileEntity restored =
                (GearTileEntity) world.func_175625_s(target);
        restored.target(true);
        for (int tick = 0; tick < 80; tick++) {
            restored.func_73660_a();
        }
        final TileEntity raw = world.func_175625_s(target.func_177979_c(2));
        require(raw instanceof TileEntityChest
                        && ((TileEntityChest) raw).func_70301_a(0)
                                .func_190916_E() == 5,
                "placed recovery arm returns exact retained inventory");
        System.out.println("[evmevel][reprolab] gear26-recovery PASS mid-stroke-controller-break "
                + "one-recovery-item retained-inventory replacement-restore");
    }

    /**
     * Loads a 16-cell payload into a two-section downward arm through its NBT and stops it
     * mid-stroke. The tile's render bounds must contain every payload box at progress 0, .25, .5,
     * .75 and 1, and world collision must see the last cell. With root x at 620, the cells cover x
     * 620 to 635 and cross the chunk border at x 624.
     */
    private static void payloadBounds(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        clear(world, root);
        final GearTileEntity tile = arm(world, actor, root,
                GearRegistry.GEAR_EXTENDER, EnumFacing.DOWN, 2);
        for (int x = 0; x < 16; x++) {
            world.func_175656_a(root.func_177982_a(x, -2, 0),
                    Blocks.field_150348_b.func_176223_P());
        }
        // Replaces ArmPayload in the tile's NBT with a saved attachment describing the 16 blocks
        // already in place at root-2, then reads the compound back into the same tile.
        NBTTagCompound legacy = tile.func_189515_b(new NBTTagCompound());
        legacy.func_74782_a("ArmPayload", savedAttachment(world, root,
                root.func_177979_c(2), 16).write());
        tile.func_145839_a(legacy);
        tile.operator(actor);
        NBTTagCompound values = tile.settings();
        values.func_74780_a("ActiveExtension", .5D);
        values.func_74757_a("Deployed", false);
        tile.configure(values);
        retainMidStroke(tile);
        require(tile.progress() > 0D
                        && tile.progress() < 1D && tile.payload() != null,
                "wide attachment retained in mid-stroke");
        for (final double progress : new double[] {
                0D, .25D, .5D, .75D, 1D }) {
            for (final AxisAlignedBB box : tile.payload().boxes(
                    tile, progress)) {
                // A box counts as contained when both its min and its max corner are inside the
                // render box grown by 1e-6.
                require(tile.getRenderBoundingBox().func_186662_g(1.0e-6D)
                                .func_72318_a(new Vec3d(box.field_72340_a, box.field_72338_b,
                                        box.field_72339_c))
                                && tile.getRenderBoundingBox().func_186662_g(1.0e-6D)
                                .func_72318_a(new Vec3d(box.field_72336_d, box.field_72337_e,
                                        box.field_72334_f)),
                        "render and spatial bounds contain entire payload stroke");
            }
        }
        // Box 15 belongs to the cell furthest out along x. Shrinking it by .1 keeps the query
        // inside that cell, and the query must return at least one collision box.
        final AxisAlignedBB far = tile.payload().boxes(tile, tile.progress())
                .get(15).func_186664_h(.1D);
        require(!world.func_184144_a(null, far).isEmpty(),
                "held attachment collides across chunk boundary beyond old arm radius");
        // Returns the arm and removes the 16 blocks, which lie outside the reach of clear.
        tile.target(true);
        for (int tick = 0; tick < 50; tick++) {
            tile.func_73660_a();
        }
        for (int x = 0; x < 16; x++) {
            world.func_175698_g(root.func_177982_a(x, -2, 0));
        }
        System.out.println("[evmevel][reprolab] gear26-payload-bounds PASS 16-block-wide "
                + "sweep render-culling spatial-index cross-chunk-collision");
    }

    /**
     * Runs the three phases in order: 0 carries the arm extended over its chest, 1 carries it
     * retracted with the chest, and 2 carries it retracted after the chest was removed.
     */
    private static void carried(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        for (int phase = 0; phase < 3; phase++) {
            carried(world, actor, root, phase);
        }
    }


    /**
     * Puts a two-section downward arm over a chest with 7 items, optionally retracts it and
     * removes the chest, and checks how a vehicle scan captures it. It then copies the cells into
     * a ground vehicle and drives the arm by ticking the vehicle. retracted is set for phases 1
     * and 2, empty for phase 2 only.
     */
    private static void carried(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root,
            final int phase) {
        final boolean retracted = phase > 0;
        final boolean empty = phase == 2;
        clear(world, root);
        final GearTileEntity source = arm(world, actor, root,
                GearRegistry.GEAR_EXTENDER, EnumFacing.DOWN, 2);
        final BlockPos chestPos = root.func_177979_c(2);
        world.func_175656_a(chestPos, Blocks.field_150486_ae.func_176223_P());
        ((TileEntityChest) world.func_175625_s(chestPos))
                .func_70299_a(0,
                        new ItemStack(Items.field_151166_bC, 7));
        // Phase 0 keeps this discovered payload. The retracted phases replace it with the tile's
        // own payload after retraction, which is null in phase 2.
        ArmPayload payload = ArmPayload.discover(source, actor);
        if (retracted) {
            source.target(false);
            for (int tick = 0; tick < 50; tick++) {
                source.func_73660_a();
            }
            // After retraction the chest is back as a native block one below root, and the
            // displaced section is kept as stored data on the controller.
            require(source.progress() == 0D
                            && source.hasStoredSections()
                            && source.payload().materialized(),
                    "carried regression starts with native retracted chest and separately stored arm section");
            if (empty) {
                // Phase 2 removes that chest; one tick later the payload must be gone, leaving
                // only the stored section.
                world.func_175698_g(root.func_177977_b());
                source.func_73660_a();
                require(source.payload() == null,
                        "native chest removal leaves only stored arm sections");
            }
            payload = source.payload();
        }
        if (retracted) {
            // Scans from root with an empty exclusion set, calling step with 256 until it returns
            // true; the loop body is empty because step does the work.
            final VehicleScan scan = VehicleScan.attachment(world, root,
                    Collections.emptySet());
            while (!scan.step(256)) {
            }
            require(scan.result != null,
                    "physical capture discovers the retracted arm: "
                            + scan.error);
            // Scan cells are relative to scan.origin, so root is found at root - origin.
            final BlockPos capturedRoot = root.func_177973_b(scan.origin);
            require(scan.result.at(capturedRoot)
                            .hasTileKey("ArmStoredSections", 10),
                    "physical capture retains the displaced section on its controller");
            // Every scanned cell must pass ProtectionProbe. A real BreakEvent for root posted on
            // the Forge bus must come back cancelled (post returns true), so a player still cannot
            // break the retracted section.
            for (final VehicleStructure.Cell cell : scan.result.cells) {
                final BlockPos at = scan.origin.func_177971_a(cell.pos);
                require(!ProtectionProbe.refused(new BlockEvent.BreakEvent(
                                world, at, world.func_180495_p(at), actor)),
                        "vehicle protection probe accepts every retracted-arm cell "
                                + at);
            }
            require(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
                            world, root, world.func_180495_p(root), actor)),
                    "a real player break of a retracted arm section stays refused");
            // In phase 2 there must be no scanned cell under root; in phase 1 the chest must be
            // there.
            require(empty ? scan.result.at(capturedRoot.func_177977_b()) == null
                            : scan.result.at(capturedRoot.func_177977_b()).state.func_177230_c()
                                    == Blocks.field_150486_ae,
                    "physical capture distinguishes an empty arm cell from a materialized endpoint");
        }
        // The vehicle's local frame puts root at (3,3,3), and shift moves world cells into that
        // frame. attachment is the chest's cell in that frame: one below root when retracted, two
        // below when extended.
        final BlockPos local = new BlockPos(3, 3, 3);
        final BlockPos shift = local.func_177973_b(root);
        final BlockPos attachment = local.func_177979_c(retracted ? 1 : 2);
        final List<VehicleStructure.Cell> cells = new ArrayList<>();
        // The pilot seat sits at the vehicle origin and the vehicle controller at (0,0,1).
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a,
                ModBlocks.PILOT_SEAT.func_176223_P(), null));
        cells.add(new VehicleStructure.Cell(new BlockPos(0, 0, 1),
                ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), null));
        // Copies root, the cell below it and the chest cell, skipping empty ones. Tile NBT is
        // translated by shift so stored positions match the vehicle frame, and root's tag gets the
        // current payload written in.
        for (final BlockPos cell : new BlockPos[] {
                root, root.func_177977_b(), chestPos }) {
            if (!world.func_175623_d(cell)) {
                final TileEntity tile = world.func_175625_s(cell);
                final NBTTagCompound tag = tile == null ? null
                        : tile.func_189515_b(new NBTTagCompound());
                if (cell.equals(root) && payload != null) {
                    tag.func_74782_a("ArmPayload", payload.write());
                }
                cells.add(new VehicleStructure.Cell(cell.func_177971_a(shift),
                        world.func_180495_p(cell), tag == null ? null
                        : VehicleTileData.translated(tag, shift)));
            }
        }
        // Installs the structure facing NORTH and places the craft 12 blocks above root and 3 back
        // on x and z. The finally block closes its signals, removes the entity and clears the area
        // whether or not the checks pass.
        final EntityGroundVehicle craft = new EntityGroundVehicle(world);
        try {
            craft.install(new VehicleStructure(cells, BlockPos.field_177992_a,
                    EnumFacing.NORTH, 3));
            craft.func_70107_b(root.func_177958_n() - 3, root.func_177956_o() + 12,
                    root.func_177952_p() - 3);
            craft.signals.open();
            // Phases 0 and 1 change the chest inside the vehicle to 9 diamonds, so the
            // nested-snapshot check can tell a fresh capture from the 7 items in the old data.
            if (!empty) {
                ((TileEntityChest) craft.view.func_175625_s(attachment))
                        .func_70299_a(0,
                                new ItemStack(Items.field_151045_i, 9));
            }
            GearTileEntity arm = (GearTileEntity) craft.view
                    .func_175625_s(local);
            // ActiveExtension 1 with Deployed = retracted sends phase 0 toward retraction
            // (progress 0) and phases 1 and 2 toward deployment (progress 1).
            NBTTagCompound values = arm.settings();
            values.func_74780_a("ActiveExtension", 1D);
            values.func_74757_a("Deployed", retracted);
            arm.configure(values);
            // Runs up to 250 vehicle ticks, re-reading the arm tile from the vehicle view each
            // time and stopping once progress reaches the goal. Each unfinished tick sleeps 1 ms;
            // an interrupt restores the thread's interrupt flag and aborts with
            // IllegalStateException.
            for (int tick = 0; tick < 250; tick++) {
                ModularGearVehicles.tick(craft);
                arm = (GearTileEntity) craft.view.func_175625_s(local);
                if (arm != null
                        && arm.progress() == (retracted ? 1D : 0D)) {
                    break;
                }
                try {
                    Thread.sleep(1L);
                } catch (final InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(interrupted);
                }
            }
            arm = (GearTileEntity) craft.view.func_175625_s(local);
            require(arm != null
                            && arm.progress() == (retracted ? 1D : 0D)
                            && !craft.hover,
                    "generic payload remains operable in Taxi");
            // In deployed phases the attachment cell must hold a GEAR_EXTENDER section again; in
            // phase 0 it must be empty. In every phase no section may still be stored.
            require((retracted ? craft.structure.at(attachment) != null
                            && craft.structure.at(attachment).state.func_177230_c()
                                    == GearRegistry.GEAR_EXTENDER
                            : craft.structure.at(attachment) == null)
                            && !arm.hasStoredSections(),
                    "carried native endpoint restores stored arm sections exactly once");
            // Phase 2 ends with no payload; the other phases hold it as an unmaterialized
            // snapshot.
            require(empty ? arm.payload() == null
                            : arm.payload() != null
                                    && !arm.payload().materialized(),
                    "ordinary carried cells become one nested snapshot before movement");
            if (!empty) {
                // The chest at the origin of the payload's view must hold the 9 diamonds set
                // inside the vehicle, not the 7 items from before.
                final TileEntityChest nested = (TileEntityChest) arm.payload()
                        .view(arm).tiles.get(BlockPos.field_177992_a);
                require(nested != null && nested.func_70301_a(0).func_77973_b()
                                == Items.field_151045_i
                                && nested.func_70301_a(0).func_190916_E() == 9,
                        "carried capture adopts edited materialized inventory instead of stale snapshot");
            }
            // Four single-step rotations of the saved NBT through GearData.rotate must reproduce
            // the original exactly.
            final NBTTagCompound original = arm.func_189515_b(new NBTTagCompound());
            final NBTTagCompound rotated = original.func_74737_b();
            for (int t = 0; t < 4; t++) {
                GearData.rotate(rotated, 1, world);
            }
            require(original.equals(rotated),
                    "nested payload and six-axis basis rotate through four parking headings without loss");
        } finally {
            craft.signals.close();
            craft.func_70106_y();
            clear(world, root);
        }
        System.out.println("[evmevel][reprolab] gear26-carried PASS phase="
                + phase
                + " Taxi-animation atomic-nested-capture "
                + "changed-inventory retained-snapshot four-parking-headings");
    }


    /**
     * Builds a materialized ArmPayload that describes count blocks already in the world, starting
     * at source and stepping along +x. Each cell keeps its block state and its tile NBT translated
     * by -source, so tile positions become relative to the payload. Offset and PlacedOffset both
     * hold source - root, stored as a long. For count 3 with source at root-2, the cells are
     * (0,0,0) to (2,0,0) and the offset is (0,-2,0).
     */
    private static ArmPayload savedAttachment(final WorldServer world,
            final BlockPos root, final BlockPos source, final int count) {
        final List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (int x = 0; x < count; x++) {
            final BlockPos at = source.func_177965_g(x);
            final TileEntity raw = world.func_175625_s(at);
            final NBTTagCompound data = raw == null ? null
                    : VehicleTileData.translated(
                            raw.func_189515_b(new NBTTagCompound()),
                            BlockPos.field_177992_a.func_177973_b(source));
            cells.add(new VehicleStructure.Cell(new BlockPos(x, 0, 0),
                    world.func_180495_p(at), data));
        }
        final NBTTagCompound saved = new NBTTagCompound();
        saved.func_74782_a("Blocks",
                VehicleStructure.display(cells).write());
        saved.func_74772_a("Offset",
                source.func_177973_b(root).func_177986_g());
        saved.func_74772_a("PlacedOffset",
                source.func_177973_b(root).func_177986_g());
        saved.func_74757_a("Materialized", true);
        return ArmPayload.read(saved);
    }

    /**
     * Injects failures into ArmPayload detach and restore at chosen stages through the static
     * failureInjector, which receives each stage name and position. Every failure must either roll
     * back or leave an ownership journal that blocks a double restore. The setup puts a chest with
     * 3 diamonds at root-2, an ordinary block next to it and a dropper with 11 items two cells
     * along, all read into one three-cell payload. The injector is reset to null in every finally,
     * so no injection outlives its call.
     */
    private static void transactions(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        clear(world, root);
        final GearTileEntity tile = arm(world, actor, root,
                GearRegistry.GEAR_EXTENDER, EnumFacing.DOWN, 2);
        final BlockPos source = root.func_177979_c(2);
        world.func_175656_a(source, Blocks.field_150486_ae.func_176223_P());
        world.func_175656_a(source.func_177974_f(), Blocks.field_150348_b.func_176223_P());
        world.func_175656_a(source.func_177965_g(2),
                Blocks.field_150409_cd.func_176223_P());
        ((TileEntityDropper) world.func_175625_s(
                source.func_177965_g(2))).func_70299_a(0,
                new ItemStack(Items.field_151042_j, 11));
        TileEntityChest chest = (TileEntityChest) world
                .func_175625_s(source);
        chest.func_70299_a(0,
                new ItemStack(Items.field_151045_i, 3));
        ArmPayload payload = savedAttachment(world, root, source, 3);
        final NBTTagCompound original = payload.write();
        // count is a one-element array so the lambdas can change it.
        final int[] count = { 0 };
        // Throws on the second clear stage and disarms itself first, so only that one call fails.
        ArmPayload.failureInjector = (stage, at) -> {
            if (stage.equals("clear") && ++count[0] == 2) {
                ArmPayload.failureInjector = null;
                throw new IllegalStateException("injected clear failure");
            }
        };
        boolean rejected = false;
        try {
            payload.detach(tile);
        } catch (final IllegalStateException expected) {
            rejected = true;
        } finally {
            ArmPayload.failureInjector = null;
        }
        // The failed detach must leave every cell in place, the payload still materialized and
        // matching the world, and its written form identical to the original.
        require(rejected && payload.materialized()
                        && payload.matchesPlaced(tile),
                "second-cell clear failure restores every current cell and tile");
        require(original.equals(payload.write()),
                "detach rollback retains exact snapshot and materialization state");
        payload.detach(tile);
        final NBTTagCompound captured = payload.write();
        count[0] = 0;
        // The restore's second install fails, so the first cell already installed must be removed
        // again. Both first cells must end up empty, with the captured snapshot unchanged.
        ArmPayload.failureInjector = (stage, at) -> {
            if (stage.equals("install") && ++count[0] == 2) {
                ArmPayload.failureInjector = null;
                throw new IllegalStateException("injected install failure");
            }
        };
        rejected = false;
        try {
            payload.restore(tile, 1D);
        } catch (final IllegalStateException expected) {
            rejected = true;
        } finally {
            ArmPayload.failureInjector = null;
        }
        require(rejected && !payload.materialized()
                        && world.func_175623_d(source)
                        && world.func_175623_d(source.func_177974_f()),
                "second-cell restore failure clears all partial target cells");
        require(captured.equals(payload.write()),
                "failed restore retains exact captured snapshot");
        // A prepare-tile failure must come before any world change, so the cells stay empty; the
        // plain restore after it must succeed.
        ArmPayload.failureInjector = (stage, at) -> {
            if (stage.equals("prepare-tile")) {
                ArmPayload.failureInjector = null;
                throw new IllegalStateException(
                        "injected tile factory failure");
            }
        };
        rejected = false;
        try {
            payload.restore(tile, 1D);
        } catch (final IllegalStateException expected) {
            rejected = true;
        } finally {
            ArmPayload.failureInjector = null;
        }
        require(rejected && world.func_175623_d(source)
                        && world.func_175623_d(source.func_177974_f())
                        && captured.equals(payload.write()),
                "tile factory failure occurs before world mutation and retains exact snapshot");
        require(payload.restore(tile, 1D),
                "snapshot restores after all injected failures");

        count[0] = 0;
        // This injector never disarms itself: the second clear fails the detach, and every install
        // then fails too, so the rollback fails as well. The payload must then keep an ownership
        // journal of 3 entries, stay unmaterialized, and refuse restore until the journal is
        // reconciled.
        ArmPayload.failureInjector = (stage, at) -> {
            if (stage.equals("clear") && ++count[0] == 2) {
                throw new IllegalStateException(
                        "injected clear for rollback failure");
            }
            if (stage.equals("install")) {
                throw new IllegalStateException(
                        "injected rollback failure");
            }
        };
        rejected = false;
        try {
            payload.detach(tile);
        } catch (final IllegalStateException expected) {
            rejected = true;
        } finally {
            ArmPayload.failureInjector = null;
        }
        require(rejected && payload.hasOwnershipJournal()
                        && !payload.materialized()
                        && payload.ownershipJournalSize() == 3,
                "failed rollback journals copied and unvisited source inventory cells");
        require(!payload.restore(tile, 1D),
                "journal prevents full snapshot restoration while copied cells remain");
        // The journal must survive a write and read. Reconciling it on the reloaded copy removes
        // all three source cells, after which restore returns the dropper with its 11 items, once.
        ArmPayload journalCopy = ArmPayload.read(payload.write());
        require(journalCopy.hasOwnershipJournal()
                        && journalCopy.write().equals(payload.write()),
                "ownership journal survives save and recovery relocation");
        require(journalCopy.reconcileOwnership(world, actor)
                        && world.func_175623_d(source)
                        && world.func_175623_d(source.func_177974_f())
                        && world.func_175623_d(source.func_177965_g(2)),
                "recovery removes exact original copied cells before unlocking snapshot");
        require(journalCopy.restore(tile, 1D),
                "journal reconciliation restores contents once");
        require(((TileEntityDropper) world.func_175625_s(source.func_177965_g(2)))
                        .func_70301_a(0).func_190916_E() == 11,
                "unvisited third-cell inventory reconciles before full snapshot restoration");

        payload = journalCopy;
        payload.detach(tile);
        count[0] = 0;
        final int[] cleanup = { 0 };
        // The second install and the first restore-cleanup both fail, so the partly restored
        // target (the chest with 3) stays live. The payload keeps a journal and refuses another
        // restore.
        ArmPayload.failureInjector = (stage, at) -> {
            if (stage.equals("install") && ++count[0] == 2) {
                throw new IllegalStateException(
                        "injected restore for cleanup failure");
            }
            if (stage.equals("restore-cleanup") && ++cleanup[0] == 1) {
                throw new IllegalStateException("injected cleanup failure");
            }
        };
        rejected = false;
        try {
            payload.restore(tile, 1D);
        } catch (final IllegalStateException expected) {
            rejected = true;
        } finally {
            ArmPayload.failureInjector = null;
        }
        require(rejected && payload.hasOwnershipJournal()
                        && !payload.restore(tile, 1D),
                "failed target cleanup remains locked with journal instead of duplicating live inventory");
        final NBTTagCompound pending = payload.write();
        payload = ArmPayload.read(pending);
        require(pending.equals(payload.write()),
                "partial target inventory journal reload retains its exact snapshot and mapping");
        // Editing the residual chest to 4 makes reconciliation refuse, without touching the
        // snapshot or the chest. Setting it back to 3 lets reconciliation and restore complete,
        // leaving 3 in the chest.
        TileEntityChest remaining = (TileEntityChest) world
                .func_175625_s(source);
        remaining.func_70299_a(0,
                new ItemStack(Items.field_151045_i, 4));
        require(!payload.reconcileOwnership(world, actor)
                        && pending.equals(payload.write())
                        && remaining.func_70301_a(0).func_190916_E() == 4,
                "changed residual inventory refuses recovery without altering snapshot or live contents");
        remaining.func_70299_a(0,
                new ItemStack(Items.field_151045_i, 3));
        require(payload.reconcileOwnership(world, actor)
                        && payload.restore(tile, 1D),
                "reloaded partial target cleanup reconciles and restores exactly once");
        chest = (TileEntityChest) world.func_175625_s(source);
        require(chest.func_70301_a(0).func_190916_E() == 3,
                "diamond inventory restored exactly once");

        // Changes the placed chest to 7 of another item. refreshPlaced makes the next detach
        // capture the new contents, and restore then places those back instead of the older 3.
        chest.func_70299_a(0,
                new ItemStack(Items.field_151166_bC, 7));
        payload = payload.refreshPlaced(tile, actor);
        payload.detach(tile);
        require(payload.restore(tile, 1D),
                "edited materialized inventory recaptured");
        chest = (TileEntityChest) world.func_175625_s(source);
        require(chest.func_70301_a(0).func_77973_b() == Items.field_151166_bC
                        && chest.func_70301_a(0).func_190916_E() == 7,
                "edited inventory replaces stale snapshot without duplicating old contents");

        // Writes the tile's NBT with a payload in which every cell's tile id is replaced by an
        // unregistered id. Loading it must give an inert tile with no payload and no collision,
        // which writes the same ArmPayload compound back unchanged.
        final NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
        final NBTTagCompound invalid = payload.capturedCopy().write();
        final NBTTagList cells = invalid.func_74775_l("Blocks")
                .func_150295_c("Blocks", 10);
        for (int n = 0; n < cells.func_74745_c(); n++) {
            if (cells.func_150305_b(n).func_150297_b("Tile", 10)) {
                cells.func_150305_b(n).func_74775_l("Tile")
                        .func_74778_a("id", "evmevel:missing_test_tile");
            }
        }
        saved.func_74782_a("ArmPayload", invalid);
        final GearTileEntity inert = (GearTileEntity) TileEntity.func_190200_a(world,
                saved);
        require(inert != null && !inert.isOperational()
                        && inert.payload() == null
                        && inert.collisionBoxes().isEmpty(),
                "missing attachment tile quarantines controller without a partial live view");
        require(inert.func_189515_b(new NBTTagCompound())
                        .func_74775_l("ArmPayload").equals(invalid),
                "failed deserialize retains original attachment NBT verbatim");
        restoreMappingFailures(world, actor, root);
        System.out.println("[evmevel][reprolab] gear26-transactions PASS "
                + "injected-clear-install-tile-factory rollback-failure-ownership-journal "
                + "changed-inventory no-duplication inert-deserialize original-NBT");
    }

    /**
     * Checks rollback of restores that map cells through a quarter turn. A three-section downward
     * swing arm with RotatePayload must be in ROTATE mode at 90 degrees, with the actor
     * authorized. Two cells below the tip are captured with GridAligned set and a foreign key
     * added, and their destinations at progress 0 are computed. Three injected failures follow: a
     * clean rollback, a rollback whose cleanup fails and leaves a journal, and a reverse restore
     * toward the original cells.
     */
    private static void restoreMappingFailures(final WorldServer world,
            final EntityPlayerMP actor, final BlockPos root) {
        clear(world, root);
        final GearTileEntity tile = arm(world, actor, root,
                GearRegistry.GEAR_SWING_ARM, EnumFacing.DOWN, 3);
        tile.operator(actor);
        NBTTagCompound settings = tile.settings();
        settings.func_74757_a("RotatePayload", true);
        tile.configure(settings);
        require(tile.mode() == GearMotion.Mode.ROTATE
                        && tile.pose(0D).angleDegrees() == 90D
                        && WorldActionAuthorization.actor(tile) == actor,
                "mapping rollback fixture has the actual actor and quarter-turn pose");
        final BlockPos source = root.func_177979_c(3);
        world.func_180501_a(source, Blocks.field_150348_b.func_176223_P(), 2);
        world.func_180501_a(source.func_177974_f(),
                Blocks.field_150344_f.func_176223_P(), 2);
        ArmPayload payload = savedAttachment(world, root, source, 2);
        final NBTTagCompound opaque = payload.write();
        // The extra key foreign:retained must pass through every write unchanged, alongside the
        // mapping flags.
        opaque.func_74757_a("GridAligned", true);
        opaque.func_74778_a("foreign:retained", "mapping");
        payload = ArmPayload.read(opaque);
        require(payload.detach(tile),
                "mapping rollback fixture captures both original cells");
        final NBTTagCompound captured = payload.write();
        final Set<BlockPos> targets = new HashSet<>();
        // For each cell, the smallest coordinates among the 8 transformed corners of its unit cube
        // at progress 0 give the destination's minimum corner. It must be integral within 1e-8;
        // rounding it and adding root gives the destination cell.
        for (final VehicleStructure.Cell cell : payload.blocks.cells) {
            double x = Double.POSITIVE_INFINITY;
            double y = x;
            double z = x;
            for (int corner = 0; corner < 8; corner++) {
                final Vec3d point = payload.transform(
                        tile, 0D, cell.pos.func_177958_n() + (corner & 1),
                        cell.pos.func_177956_o() + ((corner >> 1) & 1),
                        cell.pos.func_177952_p() + ((corner >> 2) & 1));
                x = Math.min(x, point.field_72450_a);
                y = Math.min(y, point.field_72448_b);
                z = Math.min(z, point.field_72449_c);
            }
            require(Math.abs(x - Math.rint(x)) + Math.abs(y - Math.rint(y))
                            + Math.abs(z - Math.rint(z)) < 1.0e-8D,
                    "current grid-aligned quarter-turn cell is integral: "
                            + x + "," + y + "," + z);
            targets.add(root.func_177963_a(Math.round(x), Math.round(y), Math.round(z)));
        }
        // Both destinations must be distinct, loaded and empty before any failure is injected.
        require(targets.size() == 2,
                "quarter-turn mapping has two distinct destination cells");
        for (final BlockPos target : targets) {
            require(world.func_175667_e(target) && world.func_175623_d(target),
                    "mapped destination is loaded and clear before injection: "
                            + target + " state=" + world.func_180495_p(target));
        }

        final int[] installs = { 0 };
        // Throws on the second install and disarms itself. Exceptions with any other message are
        // rethrown, so an unexpected failure is not mistaken for the injected one.
        ArmPayload.failureInjector = (stage, at) -> {
            if (stage.equals("install") && ++installs[0] == 2) {
                ArmPayload.failureInjector = null;
                throw new IllegalStateException(
                        "injected mapped install failure");
            }
        };
        boolean refused = false;
        try {
            payload.restore(tile, 0D);
        } catch (final IllegalStateException expected) {
            if (!"injected mapped install failure"
                    .equals(expected.getMessage())) {
                throw expected;
            }
            refused = true;
        } finally {
            ArmPayload.failureInjector = null;
        }
        require(refused && installs[0] == 2,
                "clean mapped restore reaches its second install injection: installs="
                        + installs[0] + " mode=" + tile.mode()
                        + " angle=" + tile.pose(0D).angleDegrees()
                        + " targets=" + targets + " error=" + tile.error());
        // A clean rollback leaves no journal, identical written data, and both destination cells
        // empty.
        require(!payload.hasOwnershipJournal(),
                "clean mapped rollback leaves no residual target journal");
        require(captured.equals(payload.write()),
                "clean mapped rollback retains original offsets, flags, mapping and opaque header: before="
                        + captured + " after=" + payload.write());
        for (final BlockPos target : targets) {
            require(world.func_175623_d(target),
                    "clean mapped rollback removes every destination cell");
        }

        installs[0] = 0;
        final int[] cleanup = { 0 };
        // The second install and the first restore-cleanup both fail, so the first destination
        // cell stays live and must be recorded in the journal.
        ArmPayload.failureInjector = (stage, at) -> {
            if (stage.equals("install") && ++installs[0] == 2) {
                throw new IllegalStateException(
                        "injected mapped install failure");
            }
            if (stage.equals("restore-cleanup") && ++cleanup[0] == 1) {
                throw new IllegalStateException(
                        "injected mapped cleanup failure");
            }
        };
        refused = false;
        try {
            payload.restore(tile, 0D);
        } catch (final IllegalStateException expected) {
            if (!"injected mapped install failure"
                    .equals(expected.getMessage())) {
                throw expected;
            }
            refused = true;
        } finally {
            ArmPayload.failureInjector = null;
        }
        require(refused && installs[0] == 2 && cleanup[0] >= 1,
                "residual mapped restore reaches both install and cleanup injections: installs="
                        + installs[0] + " cleanup=" + cleanup[0]
                        + " targets=" + targets);
        final NBTTagCompound pending = payload.write();
        // The pending data must carry PlacedBlocks, CouplerFrameMapping equal to 1, and the
        // foreign key.
        require(refused && payload.hasOwnershipJournal()
                        && pending.func_150297_b("PlacedBlocks", 10)
                        && pending.func_74762_e("CouplerFrameMapping") == 1
                        && pending.func_74779_i("foreign:retained")
                                .equals("mapping"),
                "residual mapped target retains destination recipe and opaque header");
        payload = ArmPayload.read(pending);
        require(pending.equals(payload.write())
                        && !payload.restore(tile, 1D),
                "cold mapped journal retains exact data and blocks another publication");
        // The first journal entry gives the live cell's position and its index into PlacedBlocks,
        // which supplies the block state that reconciliation expects there.
        final NBTTagCompound entry = pending.func_150295_c(
                "OwnershipJournal", 10).func_150305_b(0);
        final BlockPos remaining = BlockPos.func_177969_a(entry.func_74763_f("Pos"));
        final VehicleStructure placed = VehicleStructure.readDisplay(
                pending.func_74775_l("PlacedBlocks"));
        final IBlockState expectedState =
                placed.cells.get(entry.func_74762_e("Cell")).state;
        // A different block at that position must make reconciliation refuse without changes.
        // Putting back the expected state lets reconciliation and a restore at progress 1 succeed,
        // with both source blocks back.
        world.func_180501_a(remaining, Blocks.field_150346_d.func_176223_P(), 2);
        require(!payload.reconcileOwnership(world, actor)
                        && pending.equals(payload.write())
                        && world.func_180495_p(remaining).func_177230_c()
                                == Blocks.field_150346_d,
                "changed mapped target refuses cold reconciliation without mutation");
        world.func_180501_a(remaining, expectedState, 2);
        require(payload.reconcileOwnership(world, actor)
                        && payload.restore(tile, 1D),
                "exact residual target reconciles before native retry");
        require(world.func_180495_p(source).func_177230_c() == Blocks.field_150348_b
                        && world.func_180495_p(source.func_177974_f()).func_177230_c()
                                == Blocks.field_150344_f,
                "native retry restores both original cells once");

        // Detach, restore at progress 0, then detach again, leaving a captured payload that
        // already maps to its rotated destinations.
        require(payload.detach(tile)
                        && payload.restore(tile, 0D)
                        && payload.detach(tile),
                "reverse rollback fixture starts with an existing nontrivial placed mapping");
        final NBTTagCompound mapped = payload.write();
        require(mapped.func_150297_b("PlacedBlocks", 10),
                "captured reverse fixture retains its previous quarter-turn mapping");
        installs[0] = 0;
        // A reverse restore to progress 1 fails on its second install. The mapping must be
        // unchanged and both source cells empty. Reloading that data must then restore both blocks
        // once.
        ArmPayload.failureInjector = (stage, at) -> {
            if (stage.equals("install") && ++installs[0] == 2) {
                ArmPayload.failureInjector = null;
                throw new IllegalStateException(
                        "injected reverse mapped install failure");
            }
        };
        refused = false;
        try {
            payload.restore(tile, 1D);
        } catch (final IllegalStateException expected) {
            if (!"injected reverse mapped install failure"
                    .equals(expected.getMessage())) {
                throw expected;
            }
            refused = true;
        } finally {
            ArmPayload.failureInjector = null;
        }
        require(refused && installs[0] == 2,
                "reverse mapped restore reaches its second install injection: installs="
                        + installs[0] + " error=" + tile.error());
        require(refused && mapped.equals(payload.write())
                        && world.func_175623_d(source)
                        && world.func_175623_d(source.func_177974_f()),
                "clean reverse rollback preserves the previous nontrivial mapping verbatim");
        payload = ArmPayload.read(mapped);
        require(payload.restore(tile, 1D)
                        && world.func_180495_p(source).func_177230_c()
                                == Blocks.field_150348_b
                        && world.func_180495_p(source.func_177974_f()).func_177230_c()
                                == Blocks.field_150344_f,
                "reloaded previous mapping retries native restoration exactly once");
    }

}

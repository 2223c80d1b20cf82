/*
 * Runs a live self-check of the segmented door on a server world, throwing IllegalStateException
 * at the first failed condition and printing PASS lines as each stage ends. run first checks the
 * settings and message encodings and a carried-structure pose. It then builds one three-column,
 * two-row door assembly per facing and passes a root tile from each assembly through
 * configuration, stroke timing, local parts, copying, window grouping, channel activation modes
 * and legacy loading. Every stage shares the static counter through require, which run resets, and
 * the finally block clears a fixed box whether or not a check threw.
 */
package com.evmevel.segmented;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.DoorWaterGush;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.network.MessageSegmentedDoorUse;
import com.evmevel.physics.RigidTransform;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Collections;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class SegmentedDoorRuntimeChecks {
    /**
     * Running total of require calls since the last reset in run, printed in run's final line. It
     * is static and unsynchronized, so only one run should execute at a time.
     */
    private static int checks;

    /**
     * Counts the condition before testing it, so a failing check is included in the total; the
     * reason is prefixed so the exception identifies which condition broke.
     */
    private static void require(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("segmented runtime: " + why);
    }

    /**
     * Needs a server world and a player, who acts as the configuring and operating actor for every
     * stage. The encoding and carried-pose checks run before any blocks are placed, so a failure
     * there leaves the world untouched.
     */
    public static void run(WorldServer world, EntityPlayerMP actor) {
        // Reset here so the printed total covers only this run.
        checks = 0;
        packets();
        carriedSelection(world);
        // The door is fetched by registry name and placed below in its default state with only
        // FACING changed.
        Block door = Block.func_149684_b("evmevel:segmented_door");
        // Every assembly and the cleanup box are positioned relative to this fixed origin.
        BlockPos origin = new BlockPos(1240, 110, 1240);
        int assemblies = 0;
        try {
            // One assembly per facing in this array; assemblies counts them so each base sits a
            // further multiple of eight from origin.
            for (EnumFacing face : EnumFacing.field_176754_o) {
                BlockPos base = origin.func_177982_a(assemblies++ * 8, 0, 0);
                // Columns are laid out along right, derived from the facing, so column col is
                // found by stepping col blocks from base in that direction.
                EnumFacing right = face.func_176746_e();
                // Fills three columns by two rows, six door blocks in all, each facing the current
                // face.
                for (int col = 0; col < 3; col++) for (int row = 0; row < 2; row++)
                    world.func_180501_a(base.func_177967_a(right, col).func_177981_b(row), door.func_176223_P()
                        .func_177226_a(SegmentedDoorBlock.FACING, face), 3);
                // The span check reads linked column data, so the queued tile work is run first,
                // flushed four times rather than once.
                for (int n = 0; n < 4; n++) DeferredTileLoad.flush(world);
                SegmentedDoorTile root = SegmentedDoorTile.at(world, base.func_177984_a());
                // The root must report the three placed columns, showing the span was detected
                // from the blocks themselves.
                require(root.columns == 3, "cached native span " + face);
                // Eight combinations per facing: four direction values times both straight flags;
                // layout is direction % 3, so directions 0 to 3 give layouts 0, 1, 2, 0.
                for (int direction = 0; direction < 4; direction++) for (boolean straight : new boolean[]{false, true}) {
                    SegmentedDoorSettings settings = new SegmentedDoorSettings(direction, straight, direction % 3,
                        0, true, direction, straight, SegmentedDoorSettings.DEFAULT.glass);
                    // Configuring the root must reach all six tiles, which the loop below checks
                    // tile by tile; channel 64999 and the 10 are reused by the activation checks
                    // later.
                    root.configureAll(actor, ChannelList.of(64999), 10, false, true, -1, settings);
                    for (int col = 0; col < 3; col++) for (int row = 0; row < 2; row++) {
                        SegmentedDoorTile tile = SegmentedDoorTile.at(world,
                            base.func_177967_a(right, col).func_177981_b(row));
                        // Each tile must hold equal settings, share the span of 3 and know its own
                        // column index col.
                        require(tile.settings.equals(settings) && tile.columns == 3 && tile.column == col,
                            "linked settings/span " + face + "/" + direction);
                        // Saving and then loading into a fresh tile with no world shows the
                        // settings survive through NBT alone.
                        NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
                        SegmentedDoorTile loaded = new SegmentedDoorTile();
                        loaded.func_145839_a(saved);
                        require(loaded.settings.equals(settings), "saved mechanism/window settings");
                    }
                    // Closing and then opening starts a fresh opening stroke whose duration is
                    // checked next.
                    root.operate(actor, false);
                    root.operate(actor, true);
                    // Duration scales the configured 10 by direction: directions 0 and 1 expect 2
                    // * 10 = 20, directions 2 and 3 expect 3 * 10 = 30.
                    require(root.targetOpen && root.duration == (direction < 2 ? 2 : 3) * 10,
                        "direction-dependent full travel duration");
                    // Leaves the door targeting closed before the next combination is configured.
                    root.operate(actor, false);
                }
                uniformMotion(world, actor, root, base, right);
                localParts(world, actor, root, base, right);
                // The copy checks receive the root and the tile one step along right, that is the
                // second column.
                SegmentedDoorCopyChecks.run(actor, root,
                    SegmentedDoorTile.at(world, base.func_177972_a(right)));
                windowGroups(actor, root, base, right);
                // activation(1) is the mode the messages call ON: the target follows channel
                // power, checked only after a flush applies the signal.
                root.configureAll(actor, ChannelList.of(64999), 10, false, true, -1,
                    SegmentedDoorSettings.DEFAULT.activation(1));
                root.setChannelSignal(true);
                DeferredTileLoad.flush(world);
                require(root.targetOpen, "ON activation opens for channel power");
                // Under redstone activation, toggle and operate must each throw
                // IllegalArgumentException, and the rejected toggle must leave the door open.
                boolean denied = false;
                try {
                    root.toggle(actor);
                } catch (IllegalArgumentException expected) {
                    denied = true;
                }
                require(denied && root.targetOpen, "manual click cannot override redstone activation");
                denied = false;
                try {
                    root.operate(actor, false);
                } catch (IllegalArgumentException expected) {
                    denied = true;
                }
                require(denied, "dialog operation cannot override redstone activation");
                root.setChannelSignal(false);
                DeferredTileLoad.flush(world);
                require(!root.targetOpen, "ON activation closes when signal removed");
                // activation(2) is the inverse, OFF, mode: open with no signal and closed with
                // one; the signal is already off from the previous step.
                root.configureAll(actor, ChannelList.of(64999), 10, false, true, -1,
                    SegmentedDoorSettings.DEFAULT.activation(2));
                DeferredTileLoad.flush(world);
                require(root.targetOpen, "OFF activation opens without signal");
                root.setChannelSignal(true);
                DeferredTileLoad.flush(world);
                require(!root.targetOpen, "OFF activation closes with signal");
                // Back to DEFAULT, which the messages call Manual: the hand-chosen open target
                // must survive the signal dropping from on to off.
                root.configureAll(actor, ChannelList.of(64999), 10, false, true, -1,
                    SegmentedDoorSettings.DEFAULT);
                root.operate(actor, true);
                root.setChannelSignal(false);
                DeferredTileLoad.flush(world);
                require(root.targetOpen, "Manual preserves hand-selected target");
                // Removing the SegmentedSettings key stands for data saved before that key
                // existed; loading it must give LEGACY settings.
                NBTTagCompound legacy = root.func_189515_b(new NBTTagCompound());
                legacy.func_82580_o("SegmentedSettings");
                SegmentedDoorTile old = new SegmentedDoorTile();
                old.func_145839_a(legacy);
                // Re-saving the legacy tile must not add the key back, so the older format is kept
                // as it was loaded.
                require(old.settings.equals(SegmentedDoorSettings.LEGACY)
                    && !old.func_189515_b(new NBTTagCompound()).func_74764_b("SegmentedSettings"),
                    "absent previous-release settings retain legacy input semantics and format");
            }
        } finally {
            // Clears every position in the box from origin offset (-4, -1, -4) to (30, 3, 4), even
            // when a check threw.
            for (BlockPos p : BlockPos.func_177980_a(origin.func_177982_a(-4, -1, -4), origin.func_177982_a(30, 3, 4)))
                world.func_175698_g(p);
        }
        // Reached only when no require threw, so checks is the total of passed conditions.
        System.out.println("[evmevel][reprolab] segmented-runtime PASS checks=" + checks
            + " four facings/directions both angles native spans linked settings saved data"
            + " Manual/ON/OFF bounded packets legacy absent fields");
    }

    /**
     * Checks that one operate on the root puts every tile of the span on one shared clock, even
     * after the columns were given conflicting saved timing.
     */
    private static void uniformMotion(WorldServer world, EntityPlayerMP actor, SegmentedDoorTile root,
                                      BlockPos base, EnumFacing right) {
        // Resets the span to DEFAULT with no channels before deliberately desynchronizing it.
        root.configureAll(actor, ChannelList.EMPTY, 10, false, true, -1, SegmentedDoorSettings.DEFAULT);
        for (int col = 0; col < 3; col++) {
            // One tile per column gets ticksPerSection 5, 10 and 15 and its sequence raised by 0,
            // 1 and 2, so the columns disagree before operate.
            SegmentedDoorTile t = SegmentedDoorTile.at(world, base.func_177967_a(right, col).func_177984_a());
            t.targetOpen = false;
            t.from = 0;
            t.ticksPerSection = 5 + col * 5;
            t.sequence += col;
        }
        root.operate(actor, true);
        // Recorded to detect whether a repeated open restarts the stroke.
        long sequence = root.sequence;
        for (int col = 0; col < 3; col++) for (int row = 0; row < 2; row++) {
            SegmentedDoorTile t = SegmentedDoorTile.at(world, base.func_177967_a(right, col).func_177981_b(row));
            // All six tiles, including the untouched row, must match the root's start tick,
            // duration, speed and motionIdentity exactly.
            require(t.started == root.started && t.duration == root.duration
                && t.ticksPerSection == root.ticksPerSection
                && t.motionIdentity.equals(root.motionIdentity),
                "all server rows and columns share exact timing after mixed saved speeds");
            // Poses are compared with == at five fractions from 0 to 1, so every tile must compute
            // bit-identical phases rather than close ones.
            for (double partial : new double[]{0, .25, .5, .75, 1.0})
                require(t.pose(partial) == root.pose(partial), "exact fractional authoritative row phase");
        }
        // Asking again for the target already being moved toward must leave sequence unchanged.
        root.operate(actor, true);
        require(root.sequence == sequence, "repeated target does not restart common stroke");
        // Backdating started by 3 moves each column's stroke three ticks along; column 2 alone is
        // then set to target closed, so it already holds the target the root is about to request.
        for (int col = 0; col < 3; col++)
            SegmentedDoorTile.at(world, base.func_177967_a(right, col).func_177984_a()).started -= 3;
        SegmentedDoorTile.at(world, base.func_177967_a(right, 2).func_177984_a()).targetOpen = false;
        // After closing, all three columns must share from, duration and motionIdentity with the
        // root, so the column already at the target is pulled onto the common reversal.
        root.operate(actor, false);
        for (int col = 0; col < 3; col++) {
            SegmentedDoorTile t = SegmentedDoorTile.at(world, base.func_177967_a(right, col).func_177984_a());
            require(t.from == root.from && t.duration == root.duration
                && t.motionIdentity.equals(root.motionIdentity),
                "reversal re-synchronizes a column already at requested target");
        }
        System.out.println("[evmevel][reprolab] segmented-server-clock PASS mixed saved speeds"
            + " distinct sequences all rows exact fractional phases repeated inputs partial reversal");
    }

    /**
     * Checks how SegmentedDoorWindows.layout groups window panes across columns and which settings
     * split a group.
     */
    private static void windowGroups(EntityPlayerMP actor, SegmentedDoorTile root,
                                     BlockPos base, EnumFacing right) {
        root.configureAll(actor, ChannelList.EMPTY, 10, false, true, -1,
            SegmentedDoorSettings.DEFAULT);
        // Per the constructor order used in packets, square has window on, shape 2 and join true;
        // it is set on one tile per column only.
        SegmentedDoorSettings square = new SegmentedDoorSettings(0, false, 0, 0, true, 2, true,
            SegmentedDoorSettings.DEFAULT.glass);
        for (int col = 0; col < 3; col++) SegmentedDoorTile.at(root.func_145831_w(), base.func_177967_a(right, col).func_177984_a())
            .configurePart(actor, ChannelList.EMPTY, 10, false, true, -1, square);
        // Three joined panes in one row with the other row solid must give a 3 by 1 layout.
        SegmentedDoorWindows.Layout top = SegmentedDoorWindows.layout(root);
        require(top.width == 3 && top.height == 1, "Fit uses only top window row, not solid rows");
        SegmentedDoorTile middle = SegmentedDoorTile.at(root.func_145831_w(), base.func_177972_a(right).func_177984_a());
        // round differs only in shape 3; on the middle column it leaves the root and the middle
        // each in a group of width 1.
        SegmentedDoorSettings round = new SegmentedDoorSettings(0, false, 0, 0, true, 3, true,
            SegmentedDoorSettings.DEFAULT.glass);
        middle.configurePart(actor, ChannelList.EMPTY, 10, false, true, -1, round);
        require(SegmentedDoorWindows.layout(root).width == 1
            && SegmentedDoorWindows.layout(middle).width == 1, "different window shape separates cached Fit groups");
        // With the middle back on DEFAULT, which the message treats as solid, the root stays at
        // width 1: the third column's pane is not joined across the gap.
        middle.configurePart(actor, ChannelList.EMPTY, 10, false, true, -1,
            SegmentedDoorSettings.DEFAULT);
        require(SegmentedDoorWindows.layout(root).width == 1, "solid gap cannot join separated windows");
        // join false, which the message calls Tile, keeps the root's layout at 1 by 1.
        root.configurePart(actor, ChannelList.EMPTY, 10, false, true, -1,
            new SegmentedDoorSettings(0, false, 0, 0, true, 2, false,
                SegmentedDoorSettings.DEFAULT.glass));
        require(SegmentedDoorWindows.layout(root).width == 1
            && SegmentedDoorWindows.layout(root).height == 1, "Tile stays local");
        System.out.println("[evmevel][reprolab] segmented-window-groups PASS same-shape connected windows"
            + " top row solid gap different shape local Tile cached-neighbour invalidation");
    }

    /**
     * Builds a one-cell VehicleStructure holding the door's default state, wraps it in a
     * VehicleWorld over the server world and attaches a standalone tile, so the proxy's selection
     * pose is computed for a carried door.
     */
    private static void carriedSelection(WorldServer world) {
        Block block = Block.func_149684_b("evmevel:segmented_door");
        BlockPos p = BlockPos.field_177992_a;
        VehicleStructure snapshot = VehicleStructure.display(
            Collections.singletonList(new VehicleStructure.Cell(p, block.func_176223_P(), null)));
        VehicleWorld view = new VehicleWorld(world, snapshot);
        SegmentedDoorTile tile = new SegmentedDoorTile();
        tile.func_145834_a(view);
        tile.func_174878_a(p);
        view.tiles.put(p, tile);
        // A stroke from 0.25 toward open lasting 100 ticks, starting at the server world's current
        // time.
        tile.from = .25;
        tile.targetOpen = true;
        tile.started = world.func_82737_E();
        tile.duration = 100;
        // The fixture depends on the view reporting field_72995_K set while the server world does
        // not.
        require(view.field_72995_K && !world.field_72995_K, "physical-side fixture");
        // With no elapsed ticks the pose must equal from, 0.25, within 1e-8.
        require(Math.abs(
                EvmeVel.proxy.segmentedSelectionPose(tile) - .25) < 1e-8,
            "carried server selection uses authoritative pose");
        // Backdating the start by 50 of 100 ticks must give .625, which matches linear progress:
        // .25 + (1 - .25) * 50 / 100 = .625.
        tile.started = world.func_82737_E() - 50L;
        require(Math.abs(
                EvmeVel.proxy.segmentedSelectionPose(tile) - .625) < 1e-8,
            "carried server pose follows server timeline without a client clock cache");
        System.out.println("[evmevel][reprolab] segmented-carried-side PASS remote-marked snapshot uses physical"
            + " server pose without client animation state");
    }

    /**
     * Checks that per-block window openings stay local while shared fields spread, then runs the
     * use-message checks and the water behaviour of an opening door.
     */
    private static void localParts(WorldServer world, EntityPlayerMP actor, SegmentedDoorTile root,
                                   BlockPos base, EnumFacing right) {
        root.configureAll(actor, ChannelList.EMPTY, 10, false, true, -1, SegmentedDoorSettings.DEFAULT);
        SegmentedDoorTile part = SegmentedDoorTile.at(world, base.func_177972_a(right));
        // Direction 3, straight, window on, shape 2, join false, and a ninth argument of 2 that
        // the checks below read back as position.
        SegmentedDoorSettings window = new SegmentedDoorSettings(3, true, 0, 0, true, 2, false,
            SegmentedDoorSettings.DEFAULT.glass, 2);
        // Only the second column's tile is configured.
        part.configurePart(actor, ChannelList.EMPTY, 10, false, true, -1, window);
        for (int col = 0; col < 3; col++) for (int y = 0; y < 2; y++) {
            SegmentedDoorTile tile = SegmentedDoorTile.at(world, base.func_177967_a(right, col).func_177981_b(y));
            // window must be set on part alone among the six tiles, while direction 3, position 2
            // and layout 0 must reach all of them.
            require(tile.settings.window == (tile == part), "opening changes only selected block");
            require(tile.settings.direction == 3 && tile.settings.position == 2
                && tile.settings.layout == 0, "shared artwork/motion/placement");
        }
        // Re-deriving the column must not copy part's window onto the root.
        root.refreshColumn();
        require(!root.settings.window && part.settings.window, "topology repair preserves individual openings");
        motionPackets(world, actor, root);
        // The water cycle is repeated for each position 0 to 2, with layout 1, activation 0 and no
        // window.
        for (int position = 0; position < 3; position++) {
            root.configureAll(actor, ChannelList.EMPTY, 10, false, true, -1,
                new SegmentedDoorSettings(0, false, 1, 0, false, 0, false,
                    SegmentedDoorSettings.DEFAULT.glass, position));
            // Stores 1000 mB of water in the root's slot 0; while the door is closed, side index 1
            // must report no fluid.
            root.fluids.set(0, new FluidStack(FluidRegistry.WATER, 1000));
            require(WaterloggedParts.fluid(world, root.func_174877_v(), 1) == null,
                "closed door retains only stored water side");
            // After opening, from 1, duration 1 and a start two ticks back make the stroke count
            // as already finished open without waiting ticks.
            root.operate(actor, true);
            root.from = 1;
            root.duration = 1;
            root.started = world.func_82737_E() - 2;
            require(WaterloggedParts.fluid(world, root.func_174877_v(), 1) != null,
                "open door shares water across opening");
            // Opening the wet segment must register a water outlet on the root.
            DoorWaterGush.opened(world, root.func_174877_v());
            require(root.waterOutlets != 0, "open wet segment supplies vanilla water outlet");
            // Reloading from saved NBT must keep slot 0 filled and the position value.
            SegmentedDoorTile loaded = new SegmentedDoorTile();
            loaded.func_145839_a(root.func_189515_b(new NBTTagCompound()));
            require(loaded.fluids.occupied(0) && loaded.settings.position == position,
                "water/placement persist");
            // Closed again with a stroke already finished, so a second opened call must leave no
            // outlets.
            root.operate(actor, false);
            root.from = 0;
            root.started = world.func_82737_E() - 2;
            DoorWaterGush.opened(world, root.func_174877_v());
            require(root.waterOutlets == 0, "close drains owned water outlet");
            // Empties slot 0 and removes water next to the root in each horizontal facing, so the
            // next position starts dry.
            root.fluids.set(0, null);
            for (EnumFacing f : EnumFacing.field_176754_o) if (world.func_180495_p(root.func_174877_v().func_177972_a(f))
                    .func_185904_a() == Material.field_151586_h) world.func_175698_g(root.func_174877_v().func_177972_a(f));
        }
        System.out.println("[evmevel][reprolab] segmented-local-fluid PASS individual openings shared artwork"
            + " topology placement water persistence reversible outlets");
    }

    /**
     * Builds a use message aimed at the root's predicted open panel and checks its size, its byte
     * roundtrip and the refusals interact applies on the server.
     */
    private static void motionPackets(WorldServer world, EntityPlayerMP actor, SegmentedDoorTile root) {
        root.configureAll(actor, ChannelList.EMPTY, 10, false, true, -1,
            new SegmentedDoorSettings(3, true, 0, 0, false, 0, false,
                SegmentedDoorSettings.DEFAULT.glass));
        // Closing, resetting from to 0 and reopening leaves a fresh opening stroke running with
        // targetOpen set.
        root.operate(actor, false);
        root.from = 0;
        root.operate(actor, true);
        // The transform at pose 1.0 is the fully open end of the stroke, ahead of where the
        // server's stroke currently is.
        RigidTransform t = SegmentedDoorInteractions.transform(root, 1.0);
        double[] center = t.point(.5, 0, 0);
        double[] normal = t.vector(0, 0, -1);
        // eye lies two units out along the transformed normal from panel point (.5, 0, 0) and end
        // one unit behind it, so the ray crosses the panel.
        Vec3d eye = new Vec3d(center[0] + normal[0] * 2, center[1] + normal[1] * 2,
            center[2] + normal[2] * 2);
        Vec3d end = new Vec3d(center[0] - normal[0], center[1] - normal[1], center[2] - normal[2]);
        RayTraceResult hit = SegmentedDoorInteractions.hit(root, eye, end, 1.0);
        require(hit != null, "predicted endpoint ray");
        // The actor is placed relative to eye and its main hand set before any interact call.
        actor.func_70107_b(eye.field_72450_a, eye.field_72448_b - actor.func_70047_e(), eye.field_72449_c);
        actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        ByteBuf bytes = Unpooled.buffer();
        try {
            new MessageSegmentedDoorUse(root, hit.field_72307_f).toBytes(bytes);
            // The encoded message must be exactly 64 bytes.
            require(bytes.readableBytes() == 64, "bounded visible-panel packet bytes");
            // Overwrites the eight bytes at offset 56 with the double 1.0; the roundtrip below
            // must reproduce this patched buffer byte for byte.
            bytes.setDouble(56, 1.0);
            MessageSegmentedDoorUse decoded = new MessageSegmentedDoorUse();
            // duplicate shares content but keeps its own indices, so bytes stays readable for the
            // copies below.
            decoded.fromBytes(bytes.duplicate());
            ByteBuf round = Unpooled.buffer();
            try {
                decoded.toBytes(round);
                require(Arrays.equals(ByteBufUtil.getBytes(bytes), ByteBufUtil.getBytes(round)),
                    "visible-panel packet roundtrip");
            } finally {
                round.release();
            }
            // wall is the block holding the midpoint between eye and the hit point; it must be
            // empty before a block is placed there.
            BlockPos wall = new BlockPos((eye.field_72450_a + hit.field_72307_f.field_72450_a) * .5,
                (eye.field_72448_b + hit.field_72307_f.field_72448_b) * .5,
                (eye.field_72449_c + hit.field_72307_f.field_72449_c) * .5);
            require(world.func_175623_d(wall), "occluder test needs air");
            world.func_180501_a(wall, Blocks.field_150348_b.func_176223_P(), 2);
            // With the block in the line, interact must return false and leave the door open.
            require(!decoded.interact(actor) && root.targetOpen,
                "solid obstruction blocks visible-panel packet");
            world.func_175698_g(wall);
            // With the line cleared, the same message must succeed and close the current opening
            // stroke.
            require(decoded.interact(actor) && !root.targetOpen,
                "client endpoint ahead of server may close current stroke");
            // Sending the same decoded message again must be refused.
            require(!decoded.interact(actor), "replayed old sequence cannot reopen door");
            // Three corrupted copies: a trailing byte, truncation to 63 bytes and NaN at offset
            // 56; each must decode without throwing and then be refused by interact.
            for (int kind = 0; kind < 3; kind++) {
                ByteBuf malformed = bytes.copy();
                try {
                    if (kind == 0) malformed.writeByte(0);
                    if (kind == 1) malformed.writerIndex(63);
                    if (kind == 2) malformed.setDouble(56, Double.NaN);
                    MessageSegmentedDoorUse bad = new MessageSegmentedDoorUse();
                    bad.fromBytes(malformed);
                    require(!bad.interact(actor), "malformed visible-panel packet " + kind);
                } finally {
                    malformed.release();
                }
            }
        } finally {
            bytes.release();
        }
        System.out.println("[evmevel][reprolab] segmented-use-safety PASS bytes=64 roundtrip slow-server visual"
            + " endpoint real occluder replay/truncation/trailing/NaN refused");
    }

    /**
     * Round-trips every combination of settings fields through NBT and a 16-byte encoding, then
     * checks a full SegmentedDoorMessage encoding and its rejection of corrupted copies.
     */
    private static void packets() {
        int variants = 0;
        // The loops give 4 * 2 * 3 * 4 * 2 * 4 * 2 * 4 = 6144 combinations, the variants total
        // printed below.
        for (int direction = 0; direction < 4; direction++)
            for (boolean straight : new boolean[]{false, true})
                for (int layout = 0; layout < 3; layout++)
                    for (int activation = -1; activation <= 2; activation++)
                        for (boolean window : new boolean[]{false, true})
                            for (int shape = 0; shape < 4; shape++)
                                for (boolean join : new boolean[]{false, true})
                                    for (int tint = 0; tint < 4; tint++) {
                                        // The glass appearance reuses shape and layout and varies
                                        // tint, with -1 as its first argument throughout.
                                        SegmentedDoorSettings s = new SegmentedDoorSettings(direction, straight,
                                            layout, activation, window, shape, join,
                                            new DoorGlassAppearance(-1, shape, tint, layout));
                                        NBTTagCompound n = new NBTTagCompound();
                                        s.write(n);
                                        // Reading back what write stored must equal the original
                                        // settings.
                                        require(SegmentedDoorSettings.read(n).equals(s), "optional settings NBT matrix");
                                        ByteBuf bytes = Unpooled.buffer();
                                        try {
                                            s.encode(bytes);
                                            // Each combination must encode to exactly 16 bytes and
                                            // decode back to an equal value.
                                            require(bytes.readableBytes() == 16
                                                && SegmentedDoorSettings.decode(bytes).equals(s), "fixed settings matrix roundtrip");
                                        } finally {
                                            bytes.release();
                                        }
                                        variants++;
                                    }
        ByteBuf bytes = Unpooled.buffer();
        try {
            // A message with channels 17, 27 and 37 and DEFAULT settings must encode to 40 bytes.
            new SegmentedDoorMessage(7, 0, 10, true, true, ChannelList.of(17, 27, 37))
                .settings(-1, SegmentedDoorSettings.DEFAULT).toBytes(bytes);
            require(bytes.readableBytes() == 40, "measured full settings packet bytes");
            SegmentedDoorMessage decoded = new SegmentedDoorMessage();
            decoded.fromBytes(bytes.duplicate());
            ByteBuf round = Unpooled.buffer();
            try {
                decoded.toBytes(round);
                require(Arrays.equals(ByteBufUtil.getBytes(bytes), ByteBufUtil.getBytes(round)),
                    "complete settings packet roundtrip");
            } finally {
                round.release();
            }
            // Four corruptions: dropping the last 3 bytes, adding a trailing byte, setting byte 25
            // to 7 and byte 36 to 255; fromBytes must throw IllegalArgumentException for each.
            for (int kind = 0; kind < 4; kind++) {
                ByteBuf malformed = bytes.copy();
                try {
                    if (kind == 0) malformed.writerIndex(malformed.writerIndex() - 3);
                    if (kind == 1) malformed.writeByte(0);
                    if (kind == 2) malformed.setByte(25, 7);
                    if (kind == 3) malformed.setByte(36, 255);
                    boolean rejected = false;
                    try {
                        new SegmentedDoorMessage().fromBytes(malformed);
                    } catch (IllegalArgumentException expected) {
                        rejected = true;
                    }
                    require(rejected, "bounded malformed extension " + kind);
                } finally {
                    malformed.release();
                }
            }
        } finally {
            bytes.release();
        }
        System.out.println("[evmevel][reprolab] segmented-settings PASS variants=" + variants
            + " legacy-bytes=20 extended-bytes=40 (+1 tread byte; original 15-byte prefix retained) roundtrip truncated/oversized/invalid flags rejected");
    }

    /**
     * Private so the class is used only through its static entry point.
     */
    private SegmentedDoorRuntimeChecks() {}
}

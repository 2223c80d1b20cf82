/*
 * Resolves what a player's right-click on a gear arm means on the server and carries it out. `use`
 * casts a ray from the player's eyes and runs it through `trace`, which finds the nearest arm box,
 * foot cell, member cell or payload. It then hands off in order to the core arm action, Track
 * attachment, landing-foot attachment, the settings screen, or toggling the arm's target.
 * `attachTrack` and `appendLandingFoot` record block states and NBT before changing the world and
 * put them back if a later step fails. Failures are reported as `IllegalArgumentException`s whose
 * messages are also shown on the arm.
 */
package com.evmevel.gear;

import com.evmevel.EvmeVel;
import com.evmevel.gear.core.GearFootPlacement;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.track.TrackAppearance;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.gear.track.TrackGeometry;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.gear.track.core.TrackTopology;
import com.evmevel.items.ModItems;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Holds no state; every method works only on the world, player and arm passed in.
 */
public final class GearInteractions {
    /**
     * Returns the nearest gear hit on the segment from start to end, or null. Each root arm is
     * checked in three passes: its loose wheel boxes, then its own collision boxes, then its
     * payload. The last two passes run only when the arm is valid, operational, loaded and still
     * the tile at its position, and when its render box overlaps the ray's box. That ray box is
     * grown by 0.001 so an axis-aligned ray, whose box is flat, still overlaps. The returned block
     * position names the arm, foot or member that was hit, not the box itself.
     */
    public static RayTraceResult trace(World world, Vec3d start, Vec3d end) {
        RayTraceResult nearest = null;
        // Starting from the squared segment length means only hits inside the segment can win;
        // every comparison below uses squared distances.
        double nearestDistance = start.func_72436_e(end);

        for (GearTileEntity arm : GearGeometry.roots(world)) {
            for (AxisAlignedBB box : GearGeometry.looseWheelBoxes(arm)) {
                RayTraceResult hit = box.func_72327_a(start, end);
                if (hit != null && start.func_72436_e(hit.field_72307_f) < nearestDistance) {
                    // A loose wheel hit is reported at the arm's own position.
                    nearest = new RayTraceResult(hit.field_72307_f, hit.field_178784_b, arm.func_174877_v());
                    nearestDistance = start.func_72436_e(hit.field_72307_f);
                }
            }
            if (!arm.func_145837_r() && arm.isOperational() && world.func_175667_e(arm.func_174877_v())
                    && world.func_175625_s(arm.func_174877_v()) == arm
                    && arm.getRenderBoundingBox().func_72326_a(new AxisAlignedBB(start.field_72450_a,
                    start.field_72448_b, start.field_72449_c,
                    end.field_72450_a, end.field_72448_b, end.field_72449_c).func_186662_g(0.001))) {
                // Payload boxes sit after the arm's own boxes and are traced separately.
                List<AxisAlignedBB> boxes = arm.collisionBoxes();
                // Payload boxes are appended after the arm's own boxes, so they are excluded here.
                // Example: 10 boxes with a payload owning 3 leaves indices 0 to 6 for this loop.
                int fixedBoxes = boxes.size() - (arm.payload() == null ? 0
                        : arm.payload().collisionBoxCount(arm));
                // A ski foot owns two boxes and any other foot owns one; this ratio maps a box
                // index back to its foot.
                int boxesPerFoot = arm.assembly().kind() == GearTopology.FootKind.SKI ? 2 : 1;
                // Foot boxes are taken as the last feet × boxesPerFoot entries. Example: 12 boxes
                // and 2 ski feet give footStart 8, and box 9 maps to foot (9 − 8) / 2 = 0. A
                // non-landing arm gets footStart equal to the list size, so no index counts as a
                // foot.
                int footStart = arm.isLandingAssembly()
                        ? boxes.size() - arm.assembly().feet().size() * boxesPerFoot
                        : boxes.size();
                for (int i = 0; i < fixedBoxes; i++) {
                    // A box with zero average edge length is skipped, so it can never be hit.
                    if (boxes.get(i).func_72320_b() == 0) {
                        continue;
                    }
                    RayTraceResult hit = boxes.get(i).func_72327_a(start, end);
                    // Only strictly farther hits are skipped, so a later box at exactly the same
                    // distance replaces the earlier one.
                    if (hit == null || start.func_72436_e(hit.field_72307_f) > nearestDistance) {
                        continue;
                    }
                    BlockPos source = arm.func_174877_v();
                    if (i >= footStart) {
                        GearTopology.Cell canonical = arm.assembly().feet()
                                .get((i - footStart) / boxesPerFoot);
                        source = arm.localCell(canonical);
                    } else if (arm.fullyDeployed()) {
                        // Step just inside the hit face to find the member cell that was hit.
                        BlockPos computed = new BlockPos(
                                hit.field_72307_f.field_72450_a - hit.field_178784_b.func_82601_c() * 1e-6,
                                hit.field_72307_f.field_72448_b - hit.field_178784_b.func_96559_d() * 1e-6,
                                hit.field_72307_f.field_72449_c - hit.field_178784_b.func_82599_e() * 1e-6);
                        // Example: a hit at x = 5.0 on an east face (x offset +1) steps to
                        // 4.999999, which is block x 4. If that cell is not a member, the hit
                        // stays at the arm's position.
                        if (arm.members().contains(computed)) {
                            source = computed;
                        }
                    }
                    nearest = new RayTraceResult(hit.field_72307_f, hit.field_178784_b, source);
                    nearestDistance = start.func_72436_e(hit.field_72307_f);
                }

                // The payload is traced after the arm's boxes and wins ties, because the
                // comparison is `<=`.
                RayTraceResult payload = ArmPayloadHarvest.trace(arm, start, end);
                if (payload != null && start.func_72436_e(payload.field_72307_f) <= nearestDistance) {
                    nearest = payload;
                    nearestDistance = start.func_72436_e(payload.field_72307_f);
                }
            }
        }

        // A block in front of the gear hides it.
        RayTraceResult block = world.func_147447_a(start, end, false, true, false);
        // A vanilla block ray that ignores liquids hides the gear only when the block is closer by
        // more than 1e-5 in squared distance. A gear flush with a block face therefore stays
        // selectable.
        return nearest != null && (block == null || start.func_72436_e(block.field_72307_f)
                + 1e-5 >= nearestDistance) ? nearest : null;
    }

    /**
     * Attaches a Track held in the main hand to a straight arm. It either caps the arm's outward
     * endpoint or, in extend mode, adds a Track beside an existing Track member. Returns true on
     * success. Every failure shows its message on the arm and is thrown as an
     * `IllegalArgumentException`.
     */
    public static boolean attachTrack(EntityPlayerMP player, GearTileEntity arm, RayTraceResult hit) {
        ItemStack held = player.func_184614_ca();
        World world = arm.func_145831_w();
        try {
            // Runs on the server only. It requires the player to be alive, not a spectator, and in
            // the arm's world, and the arm to still be the live tile at its own position.
            if (world == null || world.field_72995_K || player.field_70170_p != world || player.field_70128_L
                    || player.func_175149_v() || arm.func_145837_r()
                    || world.func_175625_s(arm.func_174877_v()) != arm) {
                throw new IllegalArgumentException("The arm is no longer available");
            }
            for (BlockPos member : arm.members()) {
                // Permission is asked for every member cell before anything in the world changes.
                VehicleService.permission(player, member);
            }
            // Extend mode needs an extended-stroke arm and a click on a Track block that is one of
            // its members.
            boolean extend = arm.isExtendedTrackStroke()
                    && world.func_180495_p(hit.func_178782_a()).func_177230_c() instanceof TrackBlock
                    && arm.members().contains(hit.func_178782_a());
            // An arm that already has feet is accepted only in extend mode. Swing-arm controllers,
            // fixed mounts and arms with a payload or retained payload are refused.
            if (arm.assembly() == null
                    || arm.assembly().kind() != GearTopology.FootKind.NONE && !extend
                    || arm.isSwingArmController() || arm.isFixedMount() || arm.hasRetainedPayload()
                    || arm.payload() != null) {
                throw new IllegalArgumentException("Attach a Track to a clear straight arm endpoint");
            }
            // The arm must be at rest, with no progress and no target. Its extension must also be
            // whole: 2.0000000001 passes the 1e-8 test, while 2.5 fails it.
            if (arm.progress() != 0.0 || arm.target()
                    || Math.abs(arm.activeExtension() - Math.rint(arm.activeExtension())) > 1.0e-8) {
                throw new IllegalArgumentException("Stop the straight arm at a whole-block endpoint before attaching a Track");
            }
            // Tag type 10 is a compound, so a Track item carrying an "ArmRecovery" compound is
            // refused.
            if (!(held.func_77973_b() instanceof ItemBlock)
                    || !(((ItemBlock) held.func_77973_b()).func_179223_d() instanceof TrackBlock)
                    || held.func_77942_o() && held.func_77978_p().func_150297_b("ArmRecovery", 10)) {
                throw new IllegalArgumentException("Hold an ordinary Track item to attach it");
            }

            EnumFacing mount = arm.mountDirection();
            if (extend) {
                // In extend mode, clicking a face along the mount axis is refused; only side faces
                // in the tread plane extend the Track.
                if (hit.field_178784_b.func_176740_k() == mount.func_176740_k()) {
                    throw new IllegalArgumentException("Extend the Track sideways in its current tread plane");
                }
            } else {
                // The endpoint is the arm block's centre plus mount × (columnHeight − 0.5 +
                // extension). Example: arm at y 10, mount up, height 1, extension 2 gives 10.5 +
                // 2.5 = 13.0, the tip's outer face. The click must be on the mount face and within
                // 0.025 of that plane.
                Vec3d end = new Vec3d(arm.func_174877_v()).func_72441_c(0.5, 0.5, 0.5).func_178787_e(
                        new Vec3d(mount.func_176730_m()).func_186678_a(arm.assembly().columnHeight() - .5
                                + arm.activeExtension()));
                if (hit.field_178784_b != mount || Math.abs((hit.field_72307_f.func_178788_d(end))
                        .func_72430_b(new Vec3d(mount.func_176730_m()))) > .025) {
                    throw new IllegalArgumentException("Click the outward end of the extended arm to attach a Track");
                }
            }
            // The Track goes into the rest cell; pos is where the extended arm shows it.
            BlockPos rest = extend ? hit.func_178782_a().func_177972_a(hit.field_178784_b)
                    : arm.localCell(0, -arm.assembly().columnHeight(), 0);
            // The displayed position is rest shifted along the mount by the rounded extension;
            // with extension 0, pos equals rest.
            BlockPos pos = rest.func_177967_a(mount, (int) Math.rint(arm.activeExtension()));
            // Both cells must be loaded and air. The one exception is the visible position, which
            // may be held by an arm member. Permission is also asked for both cells.
            for (BlockPos occupant : new BlockPos[] {rest, pos}) {
                if (!GearAssembly.loaded(world, occupant) || !world.func_175623_d(occupant)
                        && (!occupant.equals(pos) || !arm.members().contains(occupant))) {
                    throw new IllegalArgumentException("Clear both the visible Track position and the arm's rest position first");
                }
                VehicleService.permission(player, occupant);
            }
            // A one-item copy is what `onBlockPlacedBy` receives, so the block's own placement
            // logic sees a single item.
            ItemStack stack = held.func_77946_l();
            stack.func_190920_e(1);
            Block track = ((ItemBlock) held.func_77973_b()).func_179223_d();
            // The style comes from an int (tag type 3) "TrackStyle" in the "ModularGearSettings"
            // compound. Without it, extend mode copies the clicked Track's style, and otherwise
            // the block's own style is used. It indexes `Style.values()`, so only 0 to 2 are
            // accepted.
            int style = held.func_77942_o()
                    && held.func_77978_p().func_74775_l("ModularGearSettings").func_150297_b("TrackStyle", 3)
                    ? held.func_77978_p().func_74775_l("ModularGearSettings").func_74762_e("TrackStyle")
                    : extend ? TrackBlock.style(world, hit.func_178782_a()).ordinal()
                    : ((TrackBlock) track).style().ordinal();
            if (style < 0 || style > 2) {
                throw new IllegalArgumentException("Invalid Track style");
            }
            // The facing is copied from the clicked Track in extend mode, or from the arm block
            // otherwise.
            IBlockState state = track.func_176223_P().func_177226_a(GearBlock.FACING,
                    world.func_180495_p(extend ? hit.func_178782_a() : arm.func_174877_v())
                            .func_177229_b(GearBlock.FACING));
            // The rest offset is turned back into the arm's local frame, so the Track bounds can
            // be built there and posed like a foot.
            BlockPos canonical = ArmOrientation.inverse(mount, rest.func_177973_b(arm.func_174877_v()));
            AxisAlignedBB bounds = TrackGeometry.bounds(TrackTopology.Style.values()[style],
                    state.func_177229_b(GearBlock.FACING), TrackGeometry.onArm(
                            TrackAppearance.SINGLE)).func_186670_a(canonical);
            GearMotion.Bounds transformed = arm.pose(0)
                    .transformFootBounds(new GearMotion.Bounds(bounds.field_72340_a, bounds.field_72338_b,
                            bounds.field_72339_c, bounds.field_72336_d, bounds.field_72337_e, bounds.field_72334_f));
            // The posed bounds are rotated into world space by the mount and moved to the arm. Any
            // entity other than the player inside them blocks attachment.
            AxisAlignedBB physical = ArmOrientation.box(mount, new AxisAlignedBB(
                    transformed.minX, transformed.minY, transformed.minZ,
                    transformed.maxX, transformed.maxY, transformed.maxZ)).func_186670_a(arm.func_174877_v());
            if (!world.func_72917_a(physical, player)) {
                throw new IllegalArgumentException("An entity occupies the visible Track position");
            }

            // Block states and tile NBT are recorded for every member, in order, so a failure can
            // restore them. A member that is not a gear tile, or is neither an extender nor a
            // Track, aborts before any change.
            Map<BlockPos, NBTTagCompound> restore = new LinkedHashMap<>();
            Map<BlockPos, IBlockState> restoredStates = new LinkedHashMap<>();
            for (BlockPos member : arm.members()) {
                TileEntity memberTile = world.func_175625_s(member);
                if (!(memberTile instanceof GearTileEntity)
                        || !GearAssembly.isExtender(world.func_180495_p(member))
                        && !(world.func_180495_p(member).func_177230_c() instanceof TrackBlock)) {
                    throw new IllegalArgumentException("The arm column changed; wait for it to rebuild");
                }
                restore.put(member, memberTile.func_189515_b(new NBTTagCompound()));
                restoredStates.put(member, world.func_180495_p(member));
            }
            // These snapshots feed the Forge place event fired below.
            BlockSnapshot record = BlockSnapshot.getBlockSnapshot(world, rest);
            BlockSnapshot recordPhysical = BlockSnapshot.getBlockSnapshot(world, pos);
            boolean placed = false;
            boolean charged = false;
            try {
                // Flag 2 sends the change to clients without notifying neighbours.
                boolean mutated = world.func_180501_a(rest, state, 2);
                // The item is taken as soon as a block exists at rest, even if a later check
                // fails, so `charged` tells the rollback whether to refund. Creative players are
                // never charged.
                placed = !world.func_175623_d(rest);
                if (placed && !player.field_71075_bZ.field_75098_d) {
                    held.func_190918_g(1);
                    charged = true;
                }
                if (!mutated || world.func_180495_p(rest) != state) {
                    throw new IllegalArgumentException("The Track could not be placed");
                }
                // A single-block place event is fired when rest equals pos; otherwise a
                // multi-block event covers both cells. Cancellation is thrown like any other
                // failure, so it is rolled back.
                BlockEvent.PlaceEvent event = rest.equals(pos)
                        ? ForgeEventFactory.onPlayerBlockPlace(player, record, mount, EnumHand.MAIN_HAND)
                        : ForgeEventFactory.onPlayerMultiBlockPlace(player,
                        Arrays.asList(record, recordPhysical), mount, EnumHand.MAIN_HAND);
                if (event.isCanceled()) {
                    throw new IllegalArgumentException("A protection rule prevented attaching the Track");
                }
                // Let the Track block run its own placement logic.
                track.func_180633_a(world, rest, state, player, stack);
                // The new tile inherits the arm's mount direction and the chosen style.
                TileEntity placedTile = world.func_175625_s(rest);
                if (placedTile instanceof GearTileEntity) {
                    ((GearTileEntity) placedTile).setMountDirection(mount);
                }
                if (placedTile instanceof TrackTile) {
                    ((TrackTile) placedTile).style(style);
                }
                // Forming the assembly is the final step; its failure message comes from the arm's
                // error, or a default when that is empty.
                if (!arm.formTrackAtActivePose()) {
                    throw new IllegalArgumentException(arm.error().isEmpty()
                            ? "Track assembly could not form" : arm.error());
                }
                // The arm's error is cleared, and inventory changes are marked and sent to the
                // client.
                arm.showError("");
                player.field_71071_by.func_70296_d();
                player.field_71069_bz.func_75142_b();
                return true;
            } catch (RuntimeException deniedOrFailed) {
                boolean rolledBack = !placed;
                if (placed && world.func_180495_p(rest).func_177230_c() == track) {
                    world.func_175713_t(rest);
                    rolledBack = world.func_175698_g(rest) || world.func_175623_d(rest);
                }
                if (rolledBack) {
                    for (Map.Entry<BlockPos, NBTTagCompound> entry : restore.entrySet()) {
                        // A member whose block changed since it was recorded is left alone rather
                        // than overwritten with old data.
                        if (world.func_180495_p(entry.getKey()).func_177230_c()
                                != restoredStates.get(entry.getKey()).func_177230_c()) {
                            continue;
                        }
                        world.func_180501_a(entry.getKey(), restoredStates.get(entry.getKey()), 2);
                        TileEntity replacement = world.func_175625_s(entry.getKey());
                        if (replacement != null) {
                            replacement.func_145839_a(entry.getValue());
                        }
                    }
                    if (charged) {
                        held.func_190917_f(1);
                    }
                } else {
                    arm.showError("Track retained at its rest position; clear the placement before retrying");
                }
                player.field_71071_by.func_70296_d();
                player.field_71069_bz.func_75142_b();
                if (!rolledBack) {
                    throw new IllegalArgumentException("Track retained at its rest position; clear the placement before retrying", deniedOrFailed);
                }
                throw deniedOrFailed;
            }
        } catch (RuntimeException failed) {
            arm.showError(failed.getMessage());
            throw failed instanceof IllegalArgumentException ? (IllegalArgumentException) failed
                    : new IllegalArgumentException("Track attachment failed: "
                    + failed.getClass().getSimpleName(), failed);
        }
    }

    /**
     * Attaches a landing foot (Plate, Ski or Wheel) to a Rotating Arm's tip. An arm that already
     * has a landing assembly is handed to `appendLandingFoot`. Otherwise the first foot is placed
     * through the item's normal use, so usual placement events and item consumption apply. Returns
     * false when that use fails or yields another block. Unlike `attachTrack`, errors here are not
     * shown on the arm by this method.
     */
    public static boolean attachLandingFoot(EntityPlayerMP player, GearTileEntity arm,
            RayTraceResult hit) {
        World world = arm.func_145831_w();
        ItemStack held = player.func_184614_ca();
        if (world == null || world.field_72995_K || player.field_70170_p != world || player.field_70128_L
                || player.func_175149_v() || arm.func_145837_r()
                || world.func_175625_s(arm.func_174877_v()) != arm) {
            throw new IllegalArgumentException("The arm is no longer available");
        }
        if (arm.isLandingAssembly()) {
            return appendLandingFoot(player, arm, hit);
        }
        // A first foot needs a swing-arm controller with exactly one column, no feet, no payload
        // (current or retained) and no failed arm snapshot.
        if (arm.assembly() == null || arm.assembly().kind() != GearTopology.FootKind.NONE
                || !arm.isSwingArmController() || arm.columns().size() != 1 || arm.payload() != null
                || arm.hasRetainedPayload() || arm.hasFailedArmSnapshot()) {
            throw new IllegalArgumentException("Attach landing gear to one clear Rotating Arm tip");
        }
        if (arm.progress() != 0.0 || arm.target()
                || ArmTransactions.locked(world, arm.func_174877_v())) {
            throw new IllegalArgumentException("Stop the Rotating Arm at its active endpoint before attaching landing gear");
        }
        if (!(held.func_77973_b() instanceof ItemBlock)) {
            throw new IllegalArgumentException("Hold a landing foot item");
        }
        Block block = ((ItemBlock) held.func_77973_b()).func_179223_d();
        // Items carrying an "ArmRecovery" or "BlockEntityTag" compound are refused, so a foot
        // cannot bring in stored tile data.
        if (!ArmLooseGearData.foot(block.func_176223_P())
                || held.func_77942_o() && (held.func_77978_p().func_150297_b("ArmRecovery", 10)
                || held.func_77978_p().func_150297_b("BlockEntityTag", 10))) {
            throw new IllegalArgumentException("Use an ordinary Plate, Ski or matching Wheel item");
        }
        // A Wheel's size class must equal the arm's size.
        if (((GearBlock) block).kind() == GearBlock.Kind.WHEEL
                && ((GearBlock) block).sizeClass() != arm.armSize()) {
            throw new IllegalArgumentException("Wheel and mounting arm sizes must match");
        }
        // A null endpoint at offset 0.0 means the arm is not at a whole-block endpoint.
        ArmPayload.Endpoint endpoint = ArmPayload.endpoint(arm, 0.0);
        if (endpoint == null) {
            throw new IllegalArgumentException("Align the arm to a whole-block endpoint before attaching landing gear");
        }
        List<AxisAlignedBB> armBoxes = arm.collisionBoxes();
        // The end socket is the last of the arm's collision boxes; the click point must lie inside
        // it grown by 0.025.
        AxisAlignedBB endSocket = armBoxes.get(armBoxes.size() - 1);
        if (!endSocket.func_186662_g(.025).func_72318_a(hit.field_72307_f)) {
            throw new IllegalArgumentException("Click the visible end socket to attach landing gear");
        }
        // Two local foot vertices, (0,0,0) and (0,1,0), go through the resting pose. Their
        // difference, down minus up, is the foot's downward direction; for an unchanged pose it is
        // (0,−1,0). Rotated by the mount, its nearest facing is the face that must be clicked.
        GearMotion.Pose pose = arm.pose(0);
        GearMotion.Vec down = pose.transformFootVertex(0, 0, 0);
        GearMotion.Vec up = pose.transformFootVertex(0, 1, 0);
        Vec3d vector = ArmOrientation.vector(arm.mountDirection(),
                down.x - up.x, down.y - up.y, down.z - up.z);
        EnumFacing support = EnumFacing.func_176737_a((float) vector.field_72450_a, (float) vector.field_72448_b,
                (float) vector.field_72449_c);
        if (hit.field_178784_b != support) {
            throw new IllegalArgumentException("Click the outward face of the end socket");
        }
        // The target is the endpoint's placement of the local rest cell. It must be loaded, inside
        // the world border and air.
        BlockPos pos = endpoint.placed(arm.localCell(0, -arm.assembly().columnHeight(), 0));
        if (!GearAssembly.loaded(world, pos) || !world.func_175723_af().func_177746_a(pos)
                || !world.func_175623_d(pos)) {
            throw new IllegalArgumentException("Clear the active landing gear cell first");
        }
        for (BlockPos member : arm.members()) {
            VehicleService.permission(player, member);
        }
        VehicleService.permission(player, pos);

        // A Large Wheel takes the facing its projected state would have at the endpoint.
        EnumFacing armFacing = EnumFacing.NORTH;
        // Only a Large Wheel needs a projected facing. It builds the tile NBT the wheel would
        // carry and asks the endpoint for the placed state; a null answer means the socket frame
        // cannot be kept.
        if (block instanceof LargeGearBlock) {
            NBTTagCompound tile = new NBTTagCompound();
            tile.func_74778_a("id", TileEntity.func_190559_a(GearTileEntity.class).toString());
            tile.func_74778_a("ArmMountDirection", arm.mountDirection().name());
            ArmFootComponentFrame.write(tile, arm.mountDirection());
            IBlockState projectedState = block.func_176223_P().func_177226_a(GearBlock.FACING,
                    world.func_180495_p(arm.func_174877_v()).func_177229_b(GearBlock.FACING));
            IBlockState projected = endpoint.placedState(new VehicleStructure.Cell(
                    arm.localCell(0, -arm.assembly().columnHeight(), 0), projectedState, tile));
            if (projected == null) {
                throw new IllegalArgumentException("The Large Wheel cannot retain its complete socket frame");
            }
            armFacing = projected.func_177229_b(GearBlock.FACING);
        }
        // The placement frame is held open only while the item is used, and try-with-resources
        // closes it even if placement throws. Hit coordinates of 0.5 aim at the block centre.
        ArmFootComponentFrame.Placement placingFrame = ArmFootComponentFrame.placing(
                support, armFacing);
        EnumActionResult result;
        try (ArmFootComponentFrame.Placement ignored = placingFrame) {
            result = held.func_179546_a(player, world, pos, EnumHand.MAIN_HAND, support, .5f, .5f, .5f);
        }
        // A refused or mismatched placement simply returns false.
        if (result != EnumActionResult.SUCCESS || world.func_180495_p(pos).func_177230_c() != block) {
            return false;
        }
        TileEntity tile = world.func_175625_s(pos);
        if (!(tile instanceof GearTileEntity)) {
            throw new IllegalArgumentException("Landing foot data is still loading");
        }
        ((GearTileEntity) tile).setMountDirection(support);
        // After a successful placement, the player is recorded as the arm's operator.
        arm.operator(player);
        player.field_71071_by.func_70296_d();
        player.field_71069_bz.func_75142_b();
        return true;
    }

    /**
     * Adds another foot of the same type beside an existing foot of a landing assembly. It works
     * out the neighbouring cell and validates the grown foot layout with `GearTopology`. It checks
     * every block the new landing boxes cover, then places the item. Returns false when placement
     * is refused. On any later failure it restores the cell and arm from snapshots.
     */
    private static boolean appendLandingFoot(EntityPlayerMP player, GearTileEntity arm,
            RayTraceResult hit) {
        World world = arm.func_145831_w();
        ItemStack held = player.func_184614_ca();
        if (!arm.isSwingArmController() || arm.progress() != 0.0 || arm.target()
                || arm.payload() != null || arm.hasRetainedPayload() || arm.hasFailedArmSnapshot()
                || ArmTransactions.locked(world, arm.func_174877_v())) {
            throw new IllegalArgumentException("Stop the Rotating Arm before extending its landing gear");
        }
        // The click must land on a foot block that belongs to this arm.
        if (!arm.members().contains(hit.func_178782_a())
                || !GearAssembly.isFoot(world.func_180495_p(hit.func_178782_a()))) {
            throw new IllegalArgumentException("Click the side of the existing landing gear");
        }
        if (!(held.func_77973_b() instanceof ItemBlock)) {
            throw new IllegalArgumentException("Hold a matching landing foot item");
        }
        GearBlock type = world.func_180495_p(hit.func_178782_a()).func_177230_c() instanceof GearBlock
                ? (GearBlock) world.func_180495_p(hit.func_178782_a()).func_177230_c() : null;
        // The held block must be exactly the clicked foot's block. Tracks and size-class 2 Wheels
        // cannot be appended.
        if (type == null || ((ItemBlock) held.func_77973_b()).func_179223_d() != type
                || type.kind() == GearBlock.Kind.TRACK
                || type.sizeClass() == 2 && type.kind() == GearBlock.Kind.WHEEL
                || held.func_77942_o() && (held.func_77978_p().func_150297_b("ArmRecovery", 10)
                || held.func_77978_p().func_150297_b("BlockEntityTag", 10))) {
            throw new IllegalArgumentException("Use a matching ordinary Plate, Ski or regular Wheel item");
        }
        // The clicked face is turned into the arm's local frame, and `GearFootPlacement` picks the
        // neighbouring local cell for the current pose. Only its x and z are kept and turned back
        // into a world offset from the clicked foot.
        BlockPos normal = ArmOrientation.inverse(arm.mountDirection(),
                new BlockPos(hit.field_178784_b.func_176730_m()));
        GearTopology.Cell local = GearFootPlacement.neighbor(arm.pose(0),
                normal.func_177958_n(), normal.func_177956_o(), normal.func_177952_p());
        BlockPos offset = ArmOrientation.vector(arm.mountDirection(),
                new BlockPos(local.x, 0, local.z));
        BlockPos pos = hit.func_178782_a().func_177971_a(offset);
        // The offset's facing is used as the clicked face for the item use below.
        EnumFacing replaceFace = EnumFacing.func_176737_a(offset.func_177958_n(), offset.func_177956_o(),
                offset.func_177952_p());
        if (!GearAssembly.loaded(world, pos) || !world.func_175723_af().func_177746_a(pos)
                || !world.func_175623_d(pos)) {
            throw new IllegalArgumentException("Clear the landing gear's rest cell before extending it");
        }
        for (BlockPos member : arm.members()) {
            VehicleService.permission(player, member);
        }
        VehicleService.permission(player, pos);
        // The new cell, relative to the arm and in local coordinates, is added to a copy of the
        // feet list. The grown layout must pass topology validation before anything is placed.
        BlockPos and = ArmOrientation.inverse(arm.mountDirection(), pos.func_177973_b(arm.func_174877_v()));
        List<GearTopology.Cell> nextFeet = new ArrayList<>(arm.assembly().feet());
        nextFeet.add(new GearTopology.Cell(and.func_177958_n(), and.func_177956_o(), and.func_177952_p()));
        GearTopology.Result next = GearTopology.validate(arm.assembly().columnHeight(),
                arm.assembly().kind(), nextFeet);
        if (!next.isValid()) {
            throw new IllegalArgumentException(next.error());
        }
        // The new cell is projected as a copy of the clicked foot with ASSEMBLED false, so the
        // landing boxes can be computed before placement.
        IBlockState projected = world.func_180495_p(hit.func_178782_a())
                .func_177226_a(GearBlock.ASSEMBLED, Boolean.valueOf(false));
        Map<BlockPos, IBlockState> changes = Collections.singletonMap(pos, projected);
        for (AxisAlignedBB candidate : arm.landingBoxes(arm.assembly().kind(), arm.footFacing(),
                nextFeet, changes)) {
            // Each box is shrunk by 0.0001 so that a face flush with a block edge does not reach
            // the next block. Example: 0 to 1 becomes 0.0001 to 0.9999, which covers only block 0.
            AxisAlignedBB box = candidate.func_186664_h(.0001);
            if (box.func_72320_b() <= 0) {
                continue;
            }
            // Every block a box touches must be loaded and permitted. A box overlapping another
            // gear, or any entity other than the player, blocks the extension.
            for (BlockPos occupied : BlockPos.func_177980_a(
                    new BlockPos(box.field_72340_a, box.field_72338_b, box.field_72339_c),
                    new BlockPos(box.field_72336_d, box.field_72337_e, box.field_72334_f))) {
                if (!GearAssembly.loaded(world, occupied)) {
                    throw new IllegalArgumentException("Load the visible landing gear area first");
                }
                VehicleService.permission(player, occupied);
            }
            if (!GearGeometry.foreign(world, arm, box).isEmpty()
                    || !world.func_72917_a(box, player)) {
                throw new IllegalArgumentException("Clear the visible landing gear position first");
            }
        }
        // The cell snapshot, the arm's NBT and the stack count are recorded so a failure after
        // placement can be undone and refunded.
        BlockSnapshot reference = BlockSnapshot.getBlockSnapshot(world, pos);
        NBTTagCompound restore = arm.func_189515_b(new NBTTagCompound());
        int count = held.func_190916_E();
        boolean placed = false;
        try {
            EnumActionResult result;
            ArmFootComponentFrame.Placement placingFrame = ArmFootComponentFrame.placing(
                    arm.mountDirection());
            try (ArmFootComponentFrame.Placement ignored = placingFrame) {
                result = held.func_179546_a(player, world, pos, EnumHand.MAIN_HAND, replaceFace,
                        .5f, .5f, .5f);
            }
            // `placed` is set before the result is checked, so the catch block knows whether a
            // block needs removing.
            placed = world.func_180495_p(pos).func_177230_c() == type;
            if (result != EnumActionResult.SUCCESS || !placed) {
                return false;
            }
            TileEntity tile = world.func_175625_s(pos);
            if (!(tile instanceof GearTileEntity)) {
                throw new IllegalArgumentException("Landing gear data is still loading");
            }
            ((GearTileEntity) tile).setMountDirection(arm.mountDirection());
            arm.operator(player);
            if (!arm.formLandingAtActivePose()) {
                throw new IllegalArgumentException(arm.error().isEmpty()
                        ? "The landing gear could not join" : arm.error());
            }
            player.field_71071_by.func_70296_d();
            player.field_71069_bz.func_75142_b();
            return true;
        } catch (RuntimeException failed) {
            // Rollback runs only if the new block is still there and the forced snapshot restore,
            // without neighbour notification, succeeds. The arm then reloads its saved NBT and is
            // synced. A refund is given only when the count dropped by exactly one and the player
            // is not in creative mode.
            if (placed && world.func_180495_p(pos).func_177230_c() == type
                    && reference.restore(true, false)) {
                arm.func_145839_a(restore);
                arm.operator(player);
                arm.sync();
                if (!player.field_71075_bZ.field_75098_d
                        && held.func_190916_E() == count - 1) {
                    held.func_190917_f(1);
                }
            }
            player.field_71071_by.func_70296_d();
            player.field_71069_bz.func_75142_b();
            throw failed;
        }
    }

    /**
     * Server entry point for using a gear arm. The ray from the player's eyes reaches the reach
     * attribute plus 0.5. The action goes ahead only if the server's own trace resolves to origin,
     * which may be the arm, a member or a foot cell.
     */
    public static void use(EntityPlayerMP player, BlockPos origin) {
        if (player.func_175149_v() || player.field_70128_L) {
            return;
        }
        Vec3d start = player.func_174824_e(1f);
        Vec3d end = start.func_178787_e(Vec3d.func_189986_a(player.field_70125_A, player.field_70177_z)
                .func_186678_a(player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e() + .5));
        RayTraceResult hit = trace(player.field_70170_p, start, end);
        if (hit == null || !hit.func_178782_a().equals(origin)) {
            return;
        }
        TileEntity replicated = player.field_70170_p.func_175625_s(origin);
        // The tile at origin is resolved to its loaded controller; without one nothing happens.
        GearTileEntity arm = replicated instanceof GearTileEntity
                ? ((GearTileEntity) replicated).loadedController() : null;
        if (arm == null) {
            return;
        }
        for (BlockPos member : arm.members()) {
            VehicleService.permission(player, member);
        }
        // The core arm action is tried first; if it handles the use, nothing else runs.
        if (ArmCoreUse.use(player, arm, hit)) {
            return;
        }
        // A held Track always goes to `attachTrack`, which shows its own errors, and any failure
        // propagates.
        if (player.func_184614_ca().func_77973_b() instanceof ItemBlock
                && ((ItemBlock) player.func_184614_ca().func_77973_b()).func_179223_d() instanceof TrackBlock) {
            attachTrack(player, arm, hit);
            return;
        }
        if (player.func_184614_ca().func_77973_b() instanceof ItemBlock
                && ArmLooseGearData.foot(((ItemBlock) player.func_184614_ca().func_77973_b())
                .func_179223_d().func_176223_P())) {
            // Landing-foot errors are shown on the arm here, because `attachLandingFoot` does not
            // show them itself, and then rethrown.
            try {
                attachLandingFoot(player, arm, hit);
                return;
            } catch (IllegalArgumentException failed) {
                arm.showError(failed.getMessage());
                throw failed;
            }
        }
        // The configurizer opens screen 20 for the arm's position. An empty hand records the
        // operator and flips the arm's target; any other item does nothing.
        if (player.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER) {
            player.openGui(EvmeVel.instance, 20, player.field_70170_p, arm.func_174877_v().func_177958_n(),
                    arm.func_174877_v().func_177956_o(), arm.func_174877_v().func_177952_p());
        } else if (player.func_184614_ca().func_190926_b()) {
            arm.operator(player);
            arm.target(!arm.target());
        }
    }
}

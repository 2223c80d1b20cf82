/*
 * Drives Track behaviour end to end through a real server world and player, and throws at the
 * first expectation that fails. run builds each fixture near a fixed origin, clears it between
 * cases, and in its finally block restores the actor's held stack, yaw and creative flag. It
 * covers placement orientation, styling and NBT round trips of every registered Track block, and
 * Track attachment to arm tips. It then calls activeTip, supportScans and trackDialog before the
 * rotating-arm motion and blocked-stroke cases. Every assertion passes through require, which
 * bumps a static counter that run resets at its start and prints on success.
 */
package com.evmevel.gear.track;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.container.ContainerModularGear;
import com.evmevel.copier.CopyMaterials;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearInteractions;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.track.core.TrackTopology;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/** Runtime Track checks driven through a real player: placement, styles, arm feet and vehicle scans. */
public final class TrackRuntimeChecks {

    /**
     * Running total of require calls for the current run. It is static so the helper methods add
     * to the same count, and run zeroes it before the first check.
     */
    private static int checks;

    /**
     * The counter is bumped before the test, so the failing check is counted too. A false
     * condition throws IllegalStateException, which ends run and leaves the restoring work to
     * run's finally block.
     */
    private static void require(boolean condition, String message) {
        checks++;
        if (!condition) throw new IllegalStateException("Track: " + message);
    }

    /**
     * Visits the 17 by 17 by 17 cube, 4913 positions, reaching 8 blocks each way from center, and
     * empties every one that is not already air. The tile entity is removed before the block is
     * set to air, so no stale tile carries into the next fixture.
     */
    private static void clear(WorldServer world, BlockPos center) {
        for (BlockPos position : BlockPos.func_177980_a(center.func_177982_a(-8, -8, -8), center.func_177982_a(8, 8, 8))) {
            if (!world.func_175623_d(position)) {
                world.func_175713_t(position);
                world.func_175698_g(position);
            }
        }
    }

    /**
     * Runs all Track checks with actor as the clicking player and throws on the first failure. Its
     * own finally block restores only the hand stack, yaw and creative flag; each helper restores
     * the position and view values it changes.
     */
    public static void run(WorldServer world, EntityPlayerMP actor) {
        checks = 0;
        // Fixed site for the checks; every block placed or cleared in this class is given relative
        // to this position.
        BlockPos origin = new BlockPos(740, 180, 280);
        ItemStack oldStack = actor.func_184614_ca();
        float oldYaw = actor.field_70177_z;
        boolean oldCreative = actor.field_71075_bZ.field_75098_d;
        try {
            // Creative is forced on for the cases below. activeTip turns it off only for its own
            // run and puts it back afterwards.
            actor.field_71075_bZ.field_75098_d = true;
            // Slab-side placement: the Track faces ninety degrees from the
            // clicked face whatever the player's yaw.
            for (EnumFacing look : EnumFacing.field_176754_o) for (EnumFacing mount : EnumFacing.field_176754_o) {
                // 4 look directions by 4 mount faces gives 16 cases, and each starts from an
                // emptied cube.
                clear(world, origin);
                // Yaw follows look, so the assertion below can show that the result ignores which
                // way the player faces.
                actor.field_70177_z = look.func_185119_l();
                // A top-half slab at origin is the block being clicked. Flag 2 sends the change to
                // clients.
                world.func_180501_a(origin, Blocks.field_150333_U.func_176223_P()
                    .func_177226_a(BlockSlab.field_176554_a, BlockSlab.EnumBlockHalf.TOP), 2);
                actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(TrackRegistry.COMPACT, 16));
                // Clicks the slab's mount face at hit offset (0.5, 0.75, 0.5) with a 16-Track
                // stack; the new Track lands in the neighbouring cell in that direction.
                require(Item.func_150898_a(TrackRegistry.COMPACT).func_180614_a(actor, world, origin,
                    EnumHand.MAIN_HAND, mount, 0.5F, 0.75F, 0.5F) == EnumActionResult.SUCCESS,
                    "normal slab-side track placement");
                // func_176746_e turns a facing clockwise about Y. Clicking the NORTH side must
                // therefore give an EAST-facing Track, whatever yaw was set above.
                require(world.func_180495_p(origin.func_177972_a(mount)).func_177229_b(TrackBlock.FACING)
                    == mount.func_176746_e(), "slab-side mount is ninety degrees from its face and independent of player yaw");
            }
            // Second real ItemBlock path: orientation derives from the neighbor
            // under every placement face, including top/bottom.
            for (EnumFacing neighbor : EnumFacing.field_176754_o) for (EnumFacing mount : EnumFacing.values()) {
                // 4 existing-Track facings by all 6 click faces gives 24 cases, including clicks
                // on the top and bottom of the existing Track.
                clear(world, origin);
                world.func_180501_a(origin, TrackRegistry.COMPACT.func_176223_P()
                    .func_177226_a(TrackBlock.FACING, neighbor), 2);
                // Yaw is set to the clockwise turn of the existing facing. A placement that copied
                // the player's direction would then give a facing other than the one asserted.
                actor.field_70177_z = neighbor.func_176746_e().func_185119_l();
                actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(TrackRegistry.COMPACT, 16));
                require(Item.func_150898_a(TrackRegistry.COMPACT).func_180614_a(actor, world, origin,
                    EnumHand.MAIN_HAND, mount, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                    "normal adjoining-track placement");
                // The placed Track must copy the clicked Track's facing, not the clicked face or
                // the yaw.
                require(world.func_180495_p(origin.func_177972_a(mount)).func_177229_b(TrackBlock.FACING) == neighbor,
                    "new block matches clicked track orientation");
            }

            // For each registered Track block, a two-cell group is set at origin and at its
            // southern neighbour.
            for (TrackBlock legacy : TrackRegistry.BLOCKS) {
                clear(world, origin);
                world.func_180501_a(origin, legacy.func_176223_P(), 2);
                world.func_180501_a(origin.func_177968_d(), legacy.func_176223_P(), 2);
                // Only the tile at origin is rebuilt. The assertion expects that rebuild to take
                // in the southern cell too, giving exactly two members.
                TrackTile root = (TrackTile) world.func_175625_s(origin);
                TrackWorld.rebuild(root);
                require(root.hasCompleteAssembly() && root.trackMembers().size() == 2, "legacy group loads");
                // Style ordinals 0, 1 and 2 are applied in turn to the same group, and each style
                // is checked for storage, NBT, pick, drops and copy cost.
                for (int style = 0; style < 3; style++) {
                    TrackStyles.apply(root, style);
                    // The identity comparisons show that applying a style keeps the same block and
                    // the same tile object. The southern member's style must follow the root's.
                    require(world.func_180495_p(origin).func_177230_c() == legacy
                        && world.func_175625_s(origin) == root
                        && root.style().ordinal() == style
                        && ((TrackTile) world.func_175625_s(origin.func_177968_d())).style().ordinal() == style,
                        "dialog changes saved style without block/tile replacement");
                    // A new tile read from the saved NBT must write back a compound equal to the
                    // one it read, so no field is lost or changed in the round trip.
                    TrackTile restored = new TrackTile();
                    NBTTagCompound saved = root.func_189515_b(new NBTTagCompound());
                    restored.func_145839_a(saved);
                    require(restored.style().ordinal() == style
                        && saved.equals(restored.func_189515_b(new NBTTagCompound())),
                        "style and topology exact NBT roundtrip");
                    // The style must also appear under TrackStyle in settings(), the same key the
                    // picked stack is read from below.
                    require(root.settings().func_74762_e("TrackStyle") == style,
                        "pick/drop settings retain chosen style");
                    // Pick block is called with a null ray-trace result. The stack must be the
                    // COMPACT item with the style nested under ModularGearSettings, whichever
                    // registered block is being picked.
                    ItemStack picked = legacy.getPickBlock(world.func_180495_p(origin), null, world, origin, actor);
                    require(picked.func_77973_b() == Item.func_150898_a(TrackRegistry.COMPACT)
                        && picked.func_179543_a("ModularGearSettings")
                            .func_74762_e("TrackStyle") == style,
                        "legacy pick returns configured canonical Track");
                    // Drops are gathered for the root cell with fortune 0, and exactly one COMPACT
                    // stack is expected.
                    NonNullList<ItemStack> drops = NonNullList.func_191196_a();
                    legacy.getDrops(drops, world, origin, world.func_180495_p(origin), 0);
                    require(drops.size() == 1 && drops.get(0).func_77973_b() == Item.func_150898_a(TrackRegistry.COMPACT),
                        "legacy drops canonical obtainable Track");
                    // Builds one vehicle cell per member, with its position relative to origin.
                    // Tile NBT is shifted by minus origin, so the root at (740, 180, 280) becomes
                    // (0, 0, 0) and the southern member becomes (0, 0, 1).
                    List<VehicleStructure.Cell> cells = new ArrayList<>();
                    for (BlockPos position : new BlockPos[] { origin, origin.func_177968_d() }) {
                        cells.add(new VehicleStructure.Cell(position.func_177973_b(origin),
                            world.func_180495_p(position), VehicleTileData.translated(
                                world.func_175625_s(position).func_189515_b(new NBTTagCompound()),
                                BlockPos.field_177992_a.func_177973_b(origin))));
                    }
                    VehicleStructure display = VehicleStructure.display(cells);
                    // The cost of a snapshot of the two cells must be one need of two COMPACT
                    // items, one per member, whichever registered Track block the world actually
                    // holds.
                    List<CopyMaterials.Need> needs = CopyMaterials.forSnapshot(display,
                        new VehicleWorld(world, display), false);
                    require(needs.size() == 1 && needs.get(0).item.func_77973_b()
                        == Item.func_150898_a(TrackRegistry.COMPACT) && needs.get(0).count == 2L,
                        "Survival copier asks two canonical Track materials for hidden legacy palette");
                }
            }

            // 2 arm blocks by 6 mounts by lengths 1 and 3 gives 24 cases. Segments are stacked
            // outward from origin along mount.
            for (GearBlock armBlock : new GearBlock[] { GearRegistry.GEAR_EXTENDER, GearRegistry.GEAR_SWING_ARM })
            for (EnumFacing mount : EnumFacing.values()) for (int length : new int[] { 1, 3 }) {
                clear(world, origin);
                for (int segment = 0; segment < length; segment++) {
                    // placeBlockAt is called with each segment's own target cell, so no neighbour
                    // click is involved. Segment 0 sits at origin and is the arm root read back
                    // below.
                    require(((ItemBlock) Item.func_150898_a(armBlock)).placeBlockAt(
                        new ItemStack(armBlock), actor, world,
                        origin.func_177967_a(mount, segment), mount, 0.5F, 0.5F, 0.5F,
                        armBlock.func_176223_P()), "normal arm column placement");
                }
                GearTileEntity arm = (GearTileEntity) world.func_175625_s(origin);
                // The arm must form before its tip can be traced.
                require(arm.rebuild(), "arm construction pose forms");
                // Ray along the mount axis from beyond the tip back into it.
                Vec3d tip = new Vec3d(origin).func_72441_c(0.5, 0.5, 0.5)
                    .func_178787_e(new Vec3d(mount.func_176730_m()).func_186678_a(length - 0.5D));
                // tip is the centre of the last segment's outer face. For length 3 mounting UP, y
                // = 180.5 + 2.5 = 183.0. The ray runs from 2 blocks outside that point to 1.5
                // blocks inside it, so the outer face is the first thing it meets.
                RayTraceResult hit = GearInteractions.trace(world, tip.func_178787_e(
                    new Vec3d(mount.func_176730_m()).func_186678_a(2.0D)),
                    tip.func_178788_d(new Vec3d(mount.func_176730_m()).func_186678_a(1.5D)));
                // The hit must name the last segment, at origin plus length - 1 along mount, with
                // the face pointing outward along mount.
                require(hit != null && hit.func_178782_a().equals(origin.func_177967_a(mount, length - 1))
                    && hit.field_178784_b == mount, "actual extended-column tip is directly selectable");
                actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(TrackRegistry.COMPACT, 16));
                // The traced hit point is turned into offsets inside the hit block, so the click
                // lands exactly where the ray struck.
                require(Item.func_150898_a(TrackRegistry.COMPACT).func_180614_a(actor, world,
                    hit.func_178782_a(), EnumHand.MAIN_HAND, hit.field_178784_b,
                    (float) (hit.field_72307_f.field_72450_a - hit.func_178782_a().func_177958_n()),
                    (float) (hit.field_72307_f.field_72448_b - hit.func_178782_a().func_177956_o()),
                    (float) (hit.field_72307_f.field_72449_c - hit.func_178782_a().func_177952_p())) == EnumActionResult.SUCCESS,
                    "normal clicked arm tip accepts held Track");
                // The Track is expected one block beyond the last segment.
                BlockPos trackPosition = origin.func_177967_a(mount, length);
                TrackTile track = (TrackTile) world.func_175625_s(trackPosition);
                // The arm is rebuilt again after the click. The Track must now be the arm's TRACK
                // foot, be listed among its members, and point back to this arm as its loaded
                // controller.
                require(track != null && arm.rebuild() && arm.assembly().kind() == GearTopology.FootKind.TRACK
                    && arm.members().contains(trackPosition) && track.loadedController() == arm,
                    "tip Track becomes rooted native foot rather than generic payload");
            }

            // Each helper empties the cube before it builds, so their order does not leak fixtures
            // from one into the next.
            activeTip(world, actor, origin);
            supportScans(world, actor, origin);
            trackDialog(world, actor, origin);

            // The rotating case runs twice, with RotatePayload off and then on.
            for (boolean bank : new boolean[] { false, true }) {
                clear(world, origin);
                world.func_180501_a(origin, GearRegistry.GEAR_SWING_ARM.func_176223_P(), 2);
                // A single Track directly below the swing arm becomes its foot.
                world.func_180501_a(origin.func_177977_b(), TrackRegistry.COMPACT.func_176223_P(), 2);
                GearTileEntity arm = (GearTileEntity) world.func_175625_s(origin);
                arm.operator(actor);
                require(arm.rebuild(), "rotating track group forms");
                // The settings compound is edited and passed back through configure. With Deployed
                // false, progress must reach 0 within the 50 ticks that follow.
                NBTTagCompound rotated = arm.settings();
                rotated.func_74757_a("RotatePayload", bank);
                rotated.func_74757_a("Deployed", false);
                arm.configure(rotated);
                // The arm's update method is called directly 50 times, which is the budget allowed
                // for a full stroke.
                for (int tick = 0; tick < 50; tick++) arm.func_73660_a();
                require(arm.progress() == 0.0D,
                    "actual rotating-track motion completes rotate=" + bank + " error=" + arm.error());
                // These two foot vertices differ by 1 in their second local coordinate only. With
                // RotatePayload on, their world Y values must match. With it off, Y must differ by
                // exactly 1, so the Track's local axis stays vertical.
                GearMotion.Vec left = arm.pose(0.0D).transformFootVertex(0.5D, -0.5D, 0.5D);
                GearMotion.Vec right = arm.pose(0.0D).transformFootVertex(0.5D, 0.5D, 0.5D);
                require(bank ? Math.abs(right.y - left.y) < 1.0e-8
                    : Math.abs(right.y - left.y - 1.0D) < 1.0e-8,
                    "Payload rotate changes actual track normal; level option preserves vertical");
                // Setting the target to true must bring progress back to 1 within another 50
                // ticks.
                arm.target(true);
                for (int tick = 0; tick < 50; tick++) arm.func_73660_a();
                require(arm.progress() == 1.0D, "track deploys back to rest");
                // A solid block north of the arm must obstruct the next stroke.
                world.func_180501_a(origin.func_177978_c(), Blocks.field_150348_b.func_176223_P(), 2);
                arm.target(false);
                for (int tick = 0; tick < 50; tick++) arm.func_73660_a();
                // The stroke toward progress 0 must stop as blocked and give a non-empty error
                // instead of completing.
                require(arm.motionBlocked() && !arm.error().isEmpty(),
                    "obstructed track refuses stroke with visible error");
                // A new tile read from the saved NBT must still report the error, which shows the
                // error is written into the tile's NBT.
                GearTileEntity client = new GearTileEntity();
                client.func_145839_a(arm.func_189515_b(new NBTTagCompound()));
                require(!client.error().isEmpty(), "blocked error survives client tile update");
            }
        } finally {
            // Runs even after a failed check: the cube is emptied and the actor's stack, yaw and
            // creative flag go back to their saved values.
            clear(world, origin);
            actor.func_184611_a(EnumHand.MAIN_HAND, oldStack);
            actor.field_70177_z = oldYaw;
            actor.field_71075_bZ.field_75098_d = oldCreative;
        }
        // Reached only if no check threw. The printed count includes the checks made in the helper
        // methods.
        System.out.println("[evmevel][reprolab] track-player-path PASS assertions=" + checks
            + " actual ItemBlock slab90 matching-neighbor stacked arm-tip6axes native-foot membership savedstyle no replacement rotate/level actualmotion blocked-error persistence");
    }

    /**
     * Opens the Track settings dialog for a standalone Track beside a slab and for a Track group
     * hanging under a swing arm. It checks which tiles the dialog resolves and that a style-only
     * update changes no other setting. It also checks that the style reaches the whole group, that
     * arm fields are rejected, and that a rooted Track shows its arm's error. The player's
     * position is restored in finally.
     */
    private static void trackDialog(WorldServer world, EntityPlayerMP actor, BlockPos origin) {
        double oldX = actor.field_70165_t;
        double oldY = actor.field_70163_u;
        double oldZ = actor.field_70161_v;
        try {
            // The player stands at offset (2, 1, 2) from origin for both dialog lookups.
            actor.func_70107_b(origin.func_177958_n() + 2.0D, origin.func_177956_o() + 1.0D, origin.func_177952_p() + 2.0D);
            for (boolean rooted : new boolean[] { false, true }) {
                clear(world, origin);
                // When rooted, the Track pair is placed one block below origin, so the swing arm
                // can take origin directly above it.
                BlockPos trackBase = rooted ? origin.func_177977_b() : origin;
                world.func_180501_a(trackBase, TrackRegistry.COMPACT.func_176223_P(), 2);
                // A second Track to the south makes a two-member group.
                world.func_180501_a(trackBase.func_177968_d(), TrackRegistry.COMPACT.func_176223_P(), 2);
                GearTileEntity host;
                if (rooted) {
                    world.func_180501_a(origin, GearRegistry.GEAR_SWING_ARM.func_176223_P(), 2);
                    host = (GearTileEntity) world.func_175625_s(origin);
                    host.operator(actor);
                    require(host.rebuild(), "Track dialog mounted fixture");
                    // Non-default arm values are written here so that the equality check after the
                    // style update would catch any of them being overwritten.
                    NBTTagCompound armSettings = host.settings();
                    armSettings.func_74768_a("Trigger", 0);
                    armSettings.func_74778_a("Channels", "51,73");
                    armSettings.func_74757_a("Deployed", true);
                    armSettings.func_74780_a("ActiveAngle", 45.0D);
                    armSettings.func_74780_a("ActiveExtension", 2.0D);
                    host.configure(armSettings);
                } else {
                    // Standalone case: a slab to the east serves as the mount. host is the Track's
                    // own tile, which shows that TrackTile is a GearTileEntity.
                    world.func_180501_a(trackBase.func_177974_f(), Blocks.field_150333_U.func_176223_P(), 2);
                    host = (TrackTile) world.func_175625_s(trackBase);
                }
                TrackTile access = (TrackTile) world.func_175625_s(trackBase);
                TrackWorld.rebuild(access);
                // After rebuild, both the standalone and the rooted Track must report an empty
                // error.
                require(access.error().isEmpty(), "valid standalone/rooted Track has no spurious unassembled gear error");
                if (!rooted) require(access.status().equals("Mounted Track ready"),
                    "slab-mounted Track reports operational status");
                // The dialog is resolved from the Track's coordinates. In the rooted case its
                // track must be the Track tile while its tile must be the arm.
                ContainerModularGear dialog = ContainerModularGear.resolve(actor, world,
                    trackBase.func_177958_n(), trackBase.func_177956_o(), trackBase.func_177952_p());
                require(dialog != null && dialog.track == access && dialog.tile == host,
                    "Track access selects Track settings for standalone and rooted clicks");
                // Settings are compared with TrackStyle removed, so that key is the only one
                // allowed to change.
                NBTTagCompound before = host.settings();
                before.func_82580_o("TrackStyle");
                NBTTagCompound styleOnly = new NBTTagCompound();
                styleOnly.func_74768_a("TrackStyle", 2);
                // The update carries only TrackStyle = 2.
                dialog.update(actor, styleOnly);
                NBTTagCompound after = host.settings();
                after.func_82580_o("TrackStyle");
                require(before.equals(after),
                    "style-only Track dialog preserves channels, trigger, target, angle, extension and rotation");
                // The style must reach both the clicked Track and its southern partner.
                require(access.style().ordinal() == 2
                    && ((TrackTile) world.func_175625_s(trackBase.func_177968_d())).style().ordinal() == 2,
                    "Track dialog applies style to complete group");
                // Adding Trigger to the same compound turns it into an arm setting, and update
                // must reject it by throwing IllegalArgumentException.
                styleOnly.func_74768_a("Trigger", 2);
                boolean rejected = false;
                try { dialog.update(actor, styleOnly); } catch (IllegalArgumentException expected) { rejected = true; }
                require(rejected, "Track packet rejects arm setting fields");
                // Only a rooted Track shares its host's error: the text is set on the arm and must
                // read back unchanged through the Track.
                if (rooted) {
                    host.showError("Clear the Track stroke before deploying");
                    require(access.error().equals(host.error()), "rooted Track retains real deployment error");
                }
            }
        } finally {
            clear(world, origin);
            actor.func_70107_b(oldX, oldY, oldZ);
        }
    }

    /**
     * Extends bare extender arms in every direction and aims a survival player's real view ray at
     * the moving tip, then clicks with a styled Track stack. The Track must become the arm's foot
     * without a second block, a pose jump or any lost state, and a side click must grow the group.
     * A down-mounted arm must also hold up a vehicle. Last, attaching at a half-extended endpoint
     * must be refused with the stack kept. Position, view angles and creative flag are restored in
     * finally.
     */
    private static void activeTip(WorldServer world, EntityPlayerMP actor, BlockPos origin) {
        double oldX = actor.field_70165_t;
        double oldY = actor.field_70163_u;
        double oldZ = actor.field_70161_v;
        float oldYaw = actor.field_70177_z;
        float oldPitch = actor.field_70125_A;
        float oldHead = actor.field_70759_as;
        boolean oldCreative = actor.field_71075_bZ.field_75098_d;
        try {
            actor.field_71075_bZ.field_75098_d = false; // prove consumption, not a creative clone.
            // Every mount direction with two- and three-segment extended arms.
            for (EnumFacing mount : EnumFacing.values()) for (int length : new int[] { 2, 3 }) {
                // 6 mounts by lengths 2 and 3 gives 12 cases.
                clear(world, origin);
                for (int segment = 0; segment < length; segment++) {
                    require(((ItemBlock) Item.func_150898_a(GearRegistry.GEAR_EXTENDER))
                        .placeBlockAt(new ItemStack(GearRegistry.GEAR_EXTENDER), actor, world,
                            origin.func_177967_a(mount, segment), mount, 0.5F, 0.5F, 0.5F,
                            GearRegistry.GEAR_EXTENDER.func_176223_P()), "active arm placement");
                }
                GearTileEntity arm = (GearTileEntity) world.func_175625_s(origin);
                require(arm.rebuild(), "active bare arm forms");
                NBTTagCompound settings = arm.settings();
                // ActiveExtension 1.0 with Deployed false must drive progress to 0 within 50
                // ticks, pushing the tip one block further out.
                settings.func_74780_a("ActiveExtension", 1.0D);
                settings.func_74757_a("Deployed", false);
                arm.configure(settings);
                for (int tick = 0; tick < 50; tick++) arm.func_73660_a();
                require(arm.progress() == 0.0D, "integral straight arm extends before Track attachment");
                // Records a foot vertex at the current pose before any Track exists, for
                // comparison after the Track is attached.
                GearMotion.Vec beforeVisual = arm.pose(0.0D).transformFootVertex(0.5D, -length, 0.5D);
                Vec3d tip = new Vec3d(origin).func_72441_c(0.5D, 0.5D, 0.5D)
                    .func_178787_e(new Vec3d(mount.func_176730_m()).func_186678_a(length - 0.5D + arm.activeExtension()));
                // tip adds activeExtension to the column's outer face. For length 2 mounting UP
                // with extension 1, y = 180.5 + 1.5 + 1 = 183.0. The eye point is 2 blocks further
                // out along mount.
                Vec3d eye = tip.func_178787_e(new Vec3d(mount.func_176730_m()).func_186678_a(2.0D));
                Vec3d look = tip.func_178788_d(eye);
                // Entity position is at the feet, so the eye height is subtracted to put the eyes
                // on that point.
                actor.func_70107_b(eye.field_72450_a, eye.field_72448_b - actor.func_70047_e(), eye.field_72449_c);
                // Yaw and pitch are derived from the look vector, with yaw 0 facing +Z and
                // negative pitch looking up. Looking straight down from above an UP mount gives
                // pitch +90. Head yaw is matched to body yaw.
                actor.field_70177_z = (float) Math.toDegrees(Math.atan2(-look.field_72450_a, look.field_72449_c));
                actor.field_70125_A = (float) -Math.toDegrees(Math.atan2(look.field_72448_b,
                    Math.sqrt(look.field_72450_a * look.field_72450_a + look.field_72449_c * look.field_72449_c)));
                actor.field_70759_as = actor.field_70177_z;
                // Two COMPACT items whose ModularGearSettings carry TrackStyle 2; the check below
                // expects the placed Track's style to be BOGIE.
                ItemStack stored = new ItemStack(TrackRegistry.COMPACT, 2);
                NBTTagCompound storedSettings = arm.settings();
                storedSettings.func_74768_a("TrackStyle", 2);
                stored.func_77983_a("ModularGearSettings", storedSettings);
                actor.func_184611_a(EnumHand.MAIN_HAND, stored);
                // The ray starts at the player's eye and runs 5 blocks along the player's own look
                // vector, so it hits only what the set view angles actually point at.
                RayTraceResult actual = GearInteractions.trace(world, actor.func_174824_e(1.0F),
                    actor.func_174824_e(1.0F).func_178787_e(Vec3d.func_189986_a(actor.field_70125_A,
                    actor.field_70177_z).func_186678_a(5.0D)));
                require(actual != null && actual.field_178784_b == mount,
                    "actual active tip ray matches attachment face mount=" + mount + " length="
                    + length + " hit=" + actual + " eyes=" + actor.func_174824_e(1.0F) + " tip=" + tip);
                // Clicks the traced block through the gear interaction path while the Track stack
                // is held.
                GearInteractions.use(actor, actual.func_178782_a());
                // rootPosition is the logical Track cell just past the column, and
                // physicalPosition is that cell moved by the rounded extension, where the Track
                // appears. For length 2 UP with extension 1, root y = 182 and physical y = 183.
                BlockPos rootPosition = origin.func_177967_a(mount, length);
                BlockPos physicalPosition = rootPosition.func_177967_a(mount, (int) Math.rint(arm.activeExtension()));
                TrackTile newTrack = (TrackTile) world.func_175625_s(rootPosition);
                require(newTrack != null && newTrack.style() == TrackTopology.Style.BOGIE
                    && arm.assembly().kind() == GearTopology.FootKind.TRACK
                    && arm.isExtendedTrackStroke() && arm.landingDeployed(),
                    "active normal held-Track click forms a rooted native foot with chosen style");
                // Exactly one of the two items is used. The visible position must be air or an arm
                // member, so no second Track block was placed there.
                require(actor.func_184614_ca().func_190916_E() == 1
                    && (world.func_175623_d(physicalPosition) || arm.members().contains(physicalPosition)),
                    "one held item becomes one logical foot; no duplicate world block at visual pose");
                // The same vertex as before must move by less than 1e-8 summed over x, y and z.
                // Progress and target must also be unchanged.
                GearMotion.Vec afterVisual = arm.pose(0.0D).transformFootVertex(0.5D, -length, 0.5D);
                require(Math.abs(beforeVisual.x - afterVisual.x) + Math.abs(beforeVisual.y - afterVisual.y)
                    + Math.abs(beforeVisual.z - afterVisual.z) < 1.0e-8
                    && arm.progress() == 0.0D && !arm.target(),
                    "NONE-to-TRACK preserves current visual pose and target");
                // A tile reloaded from NBT must keep both the extended-stroke and landing-deployed
                // state.
                GearTileEntity reloaded = new GearTileEntity();
                reloaded.func_145839_a(arm.func_189515_b(new NBTTagCompound()));
                require(reloaded.isExtendedTrackStroke() && reloaded.landingDeployed(),
                    "active Track stroke survives save/client update");
                // Both the min and max corners of every collision box must lie inside the render
                // box grown by 1e-6, which absorbs rounding error.
                AxisAlignedBB bounds = arm.getRenderBoundingBox();
                for (AxisAlignedBB box : arm.collisionBoxes()) {
                    require(bounds.func_186662_g(1.0e-6).func_72318_a(new Vec3d(box.field_72340_a, box.field_72338_b, box.field_72339_c))
                        && bounds.func_186662_g(1.0e-6).func_72318_a(new Vec3d(box.field_72336_d, box.field_72337_e, box.field_72334_f)),
                        "extended Track full collision geometry remains inside render/spatial bounds mount="
                        + mount + " length=" + length);
                }

                // Second click: aim at the visible Track's side and extend the
                // group sideways from its logical root.
                EnumFacing side = mount.func_176740_k() == EnumFacing.Axis.Z
                    ? EnumFacing.EAST : EnumFacing.SOUTH;
                // side is EAST for north/south mounts and SOUTH for the rest, so it is always at
                // right angles to mount. The player looks at the visible Track's centre from 2
                // blocks out along side, with level pitch.
                Vec3d targetCenter = new Vec3d(physicalPosition).func_72441_c(0.5D, 0.5D, 0.5D);
                eye = targetCenter.func_178787_e(new Vec3d(side.func_176730_m()).func_186678_a(2.0D));
                Vec3d secondLook = targetCenter.func_178788_d(eye);
                actor.func_70107_b(eye.field_72450_a, eye.field_72448_b - actor.func_70047_e(), eye.field_72449_c);
                actor.field_70177_z = (float) Math.toDegrees(Math.atan2(-secondLook.field_72450_a, secondLook.field_72449_c));
                actor.field_70125_A = 0.0F;
                actor.field_70759_as = actor.field_70177_z;
                RayTraceResult sideFace = GearInteractions.trace(world, actor.func_174824_e(1.0F),
                    actor.func_174824_e(1.0F).func_178787_e(Vec3d.func_189986_a(actor.field_70125_A,
                    actor.field_70177_z).func_186678_a(5.0D)));
                // The ray aims at physicalPosition, yet the hit must report rootPosition, the
                // logical cell, with the face toward the player.
                require(sideFace != null && sideFace.func_178782_a().equals(rootPosition)
                    && sideFace.field_178784_b == side, "active Track's actual side selects logical source for extension mount="
                    + mount + " length=" + length + " hit=" + sideFace);
                // Clicks the logical root to grow the group sideways.
                GearInteractions.use(actor, sideFace.func_178782_a());
                TrackTile sideTrack = (TrackTile) world.func_175625_s(rootPosition.func_177972_a(side));
                // The new Track sits beside the logical root and the group now has two feet. Both
                // held items are used, the physical neighbour stays air, and the pose does not
                // move.
                require(sideTrack != null && sideTrack.style() == newTrack.style()
                    && arm.assembly().feet().size() == 2 && actor.func_184614_ca().func_190926_b()
                    && world.func_175623_d(physicalPosition.func_177972_a(side))
                    && arm.progress() == 0.0D,
                    "active Track-to-Track placement extends same oriented group without duplicate physical block or pose jump");

                // After the actual stroke has rooted an arm, it is a valid
                // supporting leg for the real vehicle scan used by normal use.
                if (mount == EnumFacing.DOWN) {
                    // Only for DOWN mounts: two deck blocks, above origin and to its south, carry
                    // a pilot seat and a vehicle controller.
                    world.func_180501_a(origin.func_177984_a(), Blocks.field_150339_S.func_176223_P(), 2);
                    world.func_180501_a(origin.func_177984_a().func_177968_d(), Blocks.field_150339_S.func_176223_P(), 2);
                    BlockPos seat = origin.func_177981_b(2);
                    world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
                    // Runs the seat's placed-by hook with the actor, as a player placing it would.
                    ModBlocks.PILOT_SEAT.func_180633_a(world, seat,
                        world.func_180495_p(seat), actor,
                        new ItemStack(ModBlocks.PILOT_SEAT));
                    // The controller block is looked up by its registry name and placed south of
                    // the seat.
                    world.func_180501_a(seat.func_177968_d(), Block.func_149684_b(
                        "evmevel:vehicle_controller").func_176223_P(), 2);
                    // All the work is in the loop condition: the scan is stepped with a budget of
                    // 128 until it reports done, for at most 100 steps.
                    VehicleScan scan = new VehicleScan(world, seat);
                    for (int i = 0; i < 100 && !scan.step(128); i++) { }
                    // The scan must succeed and count both Tracks of the group, so the rooted leg
                    // counts as support.
                    require(scan.result != null && scan.trackSupportCount() == 2,
                        "normal VehicleScan accepts two Tracks attached at actual extended endpoint length="
                        + length + " error=" + scan.error);
                }
            }

            // Fail before the ambiguous-endpoint mutation, retaining stack and
            // publishing one precise actionable reason.
            clear(world, origin);
            // One extender at origin, with ActiveExtension 0.5 so the endpoint stops midway
            // through a block.
            world.func_180501_a(origin, GearRegistry.GEAR_EXTENDER.func_176223_P(), 2);
            GearTileEntity refused = (GearTileEntity) world.func_175625_s(origin);
            refused.operator(actor);
            require(refused.rebuild(), "moving endpoint error fixture");
            NBTTagCompound refusedSettings = refused.settings();
            refusedSettings.func_74780_a("ActiveExtension", 0.5D);
            refusedSettings.func_74757_a("Deployed", false);
            refused.configure(refusedSettings);
            // One tick starts the stroke; captureProgress(0.5) then sets progress to halfway.
            refused.func_73660_a();
            refused.captureProgress(0.5D);
            actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(TrackRegistry.COMPACT, 2));
            boolean movingRejected = false;
            try {
                // attachTrack is called directly with a made-up hit on the underside of origin. It
                // must throw IllegalArgumentException, leave both items in hand, and set an error
                // that mentions whole-block.
                GearInteractions.attachTrack(actor, refused,
                    new RayTraceResult(new Vec3d(origin).func_72441_c(0.5D, -0.5D, 0.5D), EnumFacing.DOWN, origin));
            } catch (IllegalArgumentException expected) { movingRejected = true; }
            require(movingRejected && actor.func_184614_ca().func_190916_E() == 2
                && refused.error().contains("whole-block"), "moving endpoint placement retains held stack and publishes precise ERROR");
        } finally {
            actor.func_70107_b(oldX, oldY, oldZ);
            actor.field_70177_z = oldYaw;
            actor.field_70125_A = oldPitch;
            actor.field_70759_as = oldHead;
            actor.field_71075_bZ.field_75098_d = oldCreative;
        }
    }

    /**
     * Builds 1 or 2 Tracks, either standalone or under an extender, topped by a two-block deck, a
     * pilot seat and a vehicle controller, then runs VehicleScan. The scan must count every Track
     * as support and give a result only when there are two.
     */
    private static void supportScans(WorldServer world, EntityPlayerMP actor, BlockPos origin) {
        for (boolean rooted : new boolean[] { false, true }) {
            for (int tracks : new int[] { 1, 2 }) {
                clear(world, origin);
                world.func_180501_a(origin, TrackRegistry.COMPACT.func_176223_P(), 2);
                // The second Track goes to the south, under the deck's second block.
                if (tracks == 2) world.func_180501_a(origin.func_177968_d(), TrackRegistry.COMPACT.func_176223_P(), 2);
                TrackWorld.rebuild((TrackTile) world.func_175625_s(origin));
                // The deck sits directly above the Tracks, or one higher when the extender takes
                // the cell above origin.
                int deckY = rooted ? 2 : 1;
                if (rooted) {
                    world.func_180501_a(origin.func_177984_a(), GearRegistry.GEAR_EXTENDER.func_176223_P(), 2);
                    require(((GearTileEntity) world.func_175625_s(origin.func_177984_a())).rebuild(), "track scan fixture rooted arm forms");
                }
                // The deck covers origin's column and its southern neighbour, matching the two
                // possible Track cells.
                for (int z = 0; z < 2; z++) {
                    world.func_180501_a(origin.func_177982_a(0, deckY, z), Blocks.field_150339_S.func_176223_P(), 2);
                }
                // The seat sits one block above the deck, with the controller south of it.
                BlockPos seat = origin.func_177981_b(deckY + 1);
                world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
                ModBlocks.PILOT_SEAT.func_180633_a(world, seat,
                    world.func_180495_p(seat), actor, new ItemStack(ModBlocks.PILOT_SEAT));
                world.func_180501_a(seat.func_177968_d(), Block.func_149684_b(
                    "evmevel:vehicle_controller").func_176223_P(), 2);
                VehicleScan scan = new VehicleScan(world, seat);
                // All the work is in the loop condition: the scan is stepped with a budget of 128
                // until done, for at most 100 steps.
                for (int i = 0; i < 100 && !scan.step(128); i++) { }
                require(scan.trackSupportCount() == tracks, "vehicle discovers every physical track from actual placed tip mounted="
                    + rooted + " count=" + tracks + " error=" + scan.error);
                // A single Track must be counted yet refused: the result stays null.
                require(tracks == 2 ? scan.result != null : scan.result == null,
                    "two connected Track blocks allow craft; one refuses mounted=" + rooted + " error=" + scan.error);
            }
        }
    }

    /**
     * Holds only static checks and is never instantiated.
     */
    private TrackRuntimeChecks() {}
}

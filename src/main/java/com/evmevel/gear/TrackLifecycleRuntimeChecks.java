/*
 * Runs Track foot lifecycle assertions on a real two-section arm built at root. They repeat for
 * the regular and Large extender, three track styles, and rest and active placement: 12 runs in
 * all. Each run clears the area, hangs the sections and places feet through real item paths, then
 * pumps the gear tiles so the controller rebuilds its assembly before each verify. Removing and
 * re-adding feet must leave the same controller object with the same progress and target. The
 * player's held item, creative flag and position are saved on entry and restored in finally, even
 * when an assertion throws.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.track.TrackRegistry;
import com.evmevel.gear.track.TrackTile;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/** Track foot lifecycle checks using real items on regular and Large arm sections. */
final class TrackLifecycleRuntimeChecks {
    /**
     * Number of require calls in the current run, passing ones included. It is reset at the start
     * of run and printed on success.
     */
    private static int checks;

    static void run(WorldServer world, EntityPlayerMP actor, BlockPos root) {
        ItemStack held = actor.func_184614_ca();
        boolean creative = actor.field_71075_bZ.field_75098_d;
        Vec3d before = actor.func_174791_d();
        checks = 0;
        try {
            // Creative is forced for placement, and the actor is moved to root + (10, 0, 10), away
            // from the test column.
            actor.field_71075_bZ.field_75098_d = true;
            actor.func_70107_b(root.func_177958_n() + 10, root.func_177956_o(), root.func_177952_p() + 10);
            for (GearBlock block : new GearBlock[] {GearRegistry.GEAR_EXTENDER, GearRegistry.LARGE_GEAR_EXTENDER})
                for (int style = 0; style < 3; style++)
                    for (boolean active : new boolean[] {false, true}) {
                        clear(world, root);
                        // Block directly above root that the first section hangs from.
                        world.func_180501_a(root.func_177984_a(), Blocks.field_150339_S.func_176223_P(), 2);
                        // Hang two arm sections below the block using the real item.
                        for (int n = 0; n < 2; n++) {
                            actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block, 4));
                            // n = 0 clicks the block above root, putting the first section at
                            // root; n = 1 clicks root, putting the second section at root.down(1).
                            // Each click gets a fresh stack of 4.
                            BlockPos support = root.func_177984_a().func_177979_c(n);
                            require(Item.func_150898_a(block)
                                    .func_180614_a(actor, world, support, EnumHand.MAIN_HAND,
                                    EnumFacing.DOWN, 0.5F, 0.5F, 0.5F)
                                    == EnumActionResult.SUCCESS,
                                    "actual arm item hangs from previous section "
                                    + block.getRegistryName());
                        }
                        // root holds the upper section, read here as the controller.
                        GearTileEntity arm = (GearTileEntity) world.func_175625_s(root);
                        pump(world, root);
                        require(arm.isOperational() && arm.assembly().columnHeight() == 2
                                && arm.activeExtension() == -1, "two stacked sections infer one block of retraction");
                        // Writing ActiveExtension -2 through settings must be ignored whichever
                        // Deployed value is written; the inferred -1 stays.
                        NBTTagCompound settings = arm.settings();
                        settings.func_74780_a("ActiveExtension", -2);
                        settings.func_74757_a("Deployed", !active);
                        arm.configure(settings);
                        require(arm.activeExtension() == -1, "legacy configured reach cannot collapse automatic stack");
                        pump(world, root);
                        // Foot cell directly below the lower section.
                        BlockPos foot = root.func_177979_c(2);
                        // Anchor foot first, then the lateral foot to its east.
                        place(world, actor, arm, foot, style, active, false);
                        place(world, actor, arm, foot.func_177974_f(), style, active, true);
                        pump(world, root);
                        require(arm.assembly().kind() == GearTopology.FootKind.TRACK
                                && arm.assembly().feet().size() == 2, "initial two-Track group forms");
                        // Pose and target after initial placement; every later edit must leave
                        // both unchanged.
                        double pose = arm.progress(); boolean target = arm.target();
                        // Active placement attaches at progress 0; rest placement leaves progress
                        // at 1.
                        require(pose == (active ? 0 : 1), "initial endpoint follows physical placement");
                        // Only size class 2 arms run this block; regular arms go straight to the
                        // lateral removal below.
                        if (block.sizeClass() == 2) {
                            // With the anchor removed, the Large arm rests on its
                            // surviving east foot until the anchor is placed again.
                            world.func_175655_b(foot, false);
                            pump(world, root);
                            verify(world, arm, foot, 1, pose, target, "remove anchor; surviving Track still meets Large footprint");
                            require(world.func_175625_s(foot.func_177974_f()) instanceof TrackTile,
                                    "surviving lateral Track stays physically present");
                            // The saved NBT must rebuild into a copy with one foot whose anchor
                            // sits at local x 1, the east offset.
                            NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound());
                            GearTileEntity copy = (GearTileEntity) TileEntity.func_190200_a(world, saved);
                            require(copy.assembly() != null && copy.assembly().feet().size() == 1
                                    && copy.assembly().anchorFoot().x == 1,
                                    "offset Large Track contact survives exact NBT");
                            // Four rotations of a copied compound must give back the saved
                            // compound exactly.
                            NBTTagCompound rotated = saved.func_74737_b();
                            for (int n = 0; n < 4; n++) GearData.rotate(rotated, 1);
                            require(saved.equals(rotated), "offset contact survives four parking rotations");
                            // The anchor returns through placeRest even in the active case.
                            placeRest(world, actor, foot, style);
                            pump(world, root);
                            verify(world, arm, foot, 2, pose, target, "replace anchor without rebuilding");
                        }
                        // Remove and replace the lateral Track; the controller
                        // must stay the same object with the same pose.
                        world.func_175655_b(foot.func_177974_f(), false);
                        pump(world, root);
                        // Stage label for going from two feet to one.
                        verify(world, arm, foot, 1, pose, target, "2 to1");
                        place(world, actor, arm, foot.func_177974_f(), style, active, true);
                        pump(world, root);
                        verify(world, arm, foot, 2, pose, target, "replace lateral Track");
                        // Removing all feet still leaves a real controller and
                        // live column; pose is preserved with zero feet,
                        // and re-placing the centered Track returns in place.
                        world.func_175655_b(foot.func_177974_f(), false); world.func_175655_b(foot, false);
                        pump(world, root);
                        require(arm.isOperational() && arm.assembly().kind() == GearTopology.FootKind.NONE
                                && arm.assembly().columnHeight() == 2, "removing all Tracks retains live two-section arm");
                        require(arm.progress() == pose && arm.target() == target,
                                "zero-foot transition preserves stationary endpoint");
                        place(world, actor, arm, foot, style, active, false);
                        pump(world, root);
                        verify(world, arm, foot, 1, pose, target, "0 to1 without rebuilding column");
                        // Reference equality: the tile at root is still the same controller, and
                        // the cell below root still holds the arm block.
                        require(world.func_175625_s(root) == arm
                                && world.func_180495_p(root.func_177977_b()).func_177230_c() == block,
                                "editing feet never replaces either arm section");
                    }
        } finally {
            // Runs on failure too, so a failing run leaves no blocks behind.
            clear(world, root);
            actor.func_184611_a(EnumHand.MAIN_HAND, held);
            actor.field_71075_bZ.field_75098_d = creative;
            actor.func_70107_b(before.field_72450_a, before.field_72448_b, before.field_72449_c);
        }
        System.out.println("[evmevel][reprolab] track-foot-lifecycle PASS checks=" + checks + " actual regular/Large stacked items three styles rest/active endpoints 2-to1 replacement 0-to1 same controller automatic travel");
    }

    /** Use production item placement instead of directly assigning feet. */
    private static void place(WorldServer world, EntityPlayerMP actor, GearTileEntity arm,
            BlockPos at, int style, boolean active, boolean append) {
        // Each stack carries its style in ModularGearSettings.
        ItemStack stack = new ItemStack(TrackRegistry.COMPACT, 4);
        NBTTagCompound settings = new NBTTagCompound();
        settings.func_74768_a("TrackStyle", style);
        stack.func_77983_a("ModularGearSettings", settings);
        actor.func_184611_a(EnumHand.MAIN_HAND, stack);
        // Active placement attaches through GearInteractions as a click would. The anchor click
        // hits the DOWN face of the arm root at its bottom centre. The append click hits the EAST
        // face of the cell west of at, the existing anchor, with the hit point on the plane x =
        // at.x.
        if (active) {
            BlockPos clicked = append ? at.func_177976_e() : arm.func_174877_v();
            Vec3d point = append
                    ? new Vec3d(at.func_177976_e().func_177984_a()).func_72441_c(1, 0.5, 0.5)
                    : new Vec3d(arm.func_174877_v()).func_72441_c(0.5, 0, 0.5);
            require(GearInteractions.attachTrack(actor, arm, new RayTraceResult(
                    point, append ? EnumFacing.EAST : EnumFacing.DOWN,
                    clicked)), "ordinary held Track attaches to active endpoint");
        } else placeRest(world, actor, at, style);
    }

    /**
     * Places the Track block at `at` through the ItemBlock path with a DOWN face; a false return
     * fails the check.
     */
    private static void placeRest(WorldServer world, EntityPlayerMP actor, BlockPos at, int style) {
        ItemStack stack = new ItemStack(TrackRegistry.COMPACT, 4);
        NBTTagCompound settings = new NBTTagCompound();
        settings.func_74768_a("TrackStyle", style);
        stack.func_77983_a("ModularGearSettings", settings);
        actor.func_184611_a(EnumHand.MAIN_HAND, stack);
        require(((ItemBlock) Item.func_150898_a(TrackRegistry.COMPACT))
                .placeBlockAt(stack, actor, world, at, EnumFacing.DOWN, 0.5F, 0.5F, 0.5F,
                TrackRegistry.COMPACT.func_176223_P()), "actual Track item placement at logical attachment cell");
    }

    /**
     * Also requires each listed foot's tile to resolve, by reference, to this exact controller.
     * arm.error() is appended to the first message for diagnosis.
     */
    private static void verify(WorldServer world, GearTileEntity arm, BlockPos foot,
            int count, double pose, boolean target, String stage) {
        require(arm.isOperational() && arm.assembly().kind() == GearTopology.FootKind.TRACK
                && arm.assembly().feet().size() == count, "remaining Track group heals from lifecycle events: "
                + stage + " " + arm.error());
        require(arm.progress() == pose && arm.target() == target,
                "Track editing preserves root pose and target: " + stage);
        for (GearTopology.Cell cell : arm.assembly().feet())
            require(((GearTileEntity) world.func_175625_s(arm.localCell(cell))).loadedController() == arm,
                    "every surviving/replaced foot binds to same root");
    }

    /** Ticks every gear tile around the root 45 times. */
    private static void pump(WorldServer world, BlockPos root) {
        for (int tick = 0; tick < 45; tick++) {
            // Box root + (-2,-6,-2) to root + (3,1,3) covers both sections and the foot row,
            // including the east foot at x + 1.
            for (BlockPos p : BlockPos.func_177980_a(root.func_177982_a(-2, -6, -2), root.func_177982_a(3, 1, 3)))
                if (world.func_175625_s(p) instanceof GearTileEntity)
                    ((GearTileEntity) world.func_175625_s(p)).func_73660_a();
        }
    }

    private static void clear(WorldServer world, BlockPos root) {
        // Box root + (-3,-8,-3) to root + (5,2,5) is larger than pump's box and includes the
        // support block above root. Only non-empty cells are touched.
        for (BlockPos p : BlockPos.func_177980_a(root.func_177982_a(-3, -8, -3), root.func_177982_a(5, 2, 5)))
            if (!world.func_175623_d(p)) {
                world.func_175713_t(p);
                world.func_175698_g(p);
            }
    }

    private static void require(boolean ok, String message) {
        // Counts before testing, so on failure checks includes the failing assertion.
        checks++; if (!ok) throw new IllegalStateException("Track foot lifecycle: " + message);
    }

    private TrackLifecycleRuntimeChecks() {}
}

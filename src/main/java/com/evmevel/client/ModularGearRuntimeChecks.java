/*
 * Exercises the modular landing-gear blocks in a live server world and throws
 * IllegalStateException on the first failed expectation, so a completed run ends with the PASS
 * lines printed to standard output. run is the entry point. It first delegates to the world-level
 * vehicle checks, then walks through plate and strut placement, swing clearance, the wheel and
 * follow-up suites, Large arms, recipes, ski neighbours, NBT rotation and a grid of
 * ski/swing/facing assemblies, and it finishes with a vehicle round trip. build lays out feet and
 * struts and returns the formed group's controller, and clear wipes a fixed box around each
 * scenario before and after use. fixture places seven display assemblies plus one bare arm at
 * fixed coordinates, and pose then drives those seven bases to a stowed or deployed pose, so pose
 * expects fixture to have run first.
 */
package com.evmevel.client;

import com.evmevel.blocks.PanelPlacement;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearData;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.LargeGearBlock;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.ModularGearVehicles;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleWorldRuntimeChecks;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.crafting.IShapedRecipe;

/**
 * Holds no state: every helper is static and works only on the world, player and positions it is
 * given, and each scenario restores the held item, yaw or position it changes.
 */
final class ModularGearRuntimeChecks {
    /**
     * Feet form a width by depth grid at y = -height under root. Two strut columns stand at x = 0
     * and x = width - 1 on z = 0, running from y = 0 down to y = -(height - 1), with a block at y
     * = 1 above each column. For example, width 3, depth 2 and height 3 give six feet at y = -3
     * and struts at x 0 and 2 for y 0, -1 and -2.
     */
    static GearTileEntity build(WorldServer world, BlockPos root, boolean ski, boolean swing, EnumFacing facing, int height, int width, int depth) {
        GearBlock strut = swing ? GearRegistry.GEAR_SWING_ARM : GearRegistry.GEAR_EXTENDER;
        GearBlock foot = ski ? GearRegistry.LANDING_SKI : GearRegistry.LANDING_PLATE;
        // Every foot takes the same facing as the struts, so the whole group is laid out in one
        // orientation before formation.
        for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++)
            world.func_175656_a(root.func_177982_a(x, -height, z), foot.func_176223_P().func_177226_a(GearBlock.FACING, facing));
        // With width 1 both entries are 0, so the single column is simply written twice.
        for (int x : new int[]{0, width - 1}) {
            world.func_175656_a(root.func_177982_a(x, 1, 0), Blocks.field_150339_S.func_176223_P());
            for (int y = 0; y < height; y++)
                world.func_175656_a(root.func_177982_a(x, -y, 0), strut.func_176223_P().func_177226_a(GearBlock.FACING, facing));
        }
        // The cast relies on root holding a strut, which the loop above always places at x = 0, y
        // = 0.
        GearTileEntity tile = (GearTileEntity) world.func_175625_s(root);
        // Formation failure aborts the run with the tile's own error text, so later checks never
        // see a half-formed group.
        require(tile.rebuild(), "formation: " + tile.error());
        // The controller can be a tile other than root, so callers must use this return value
        // rather than the tile at root.
        return tile.loadedController();
    }

    /**
     * The sub-suites run in a fixed order. The scenarios at 510,210,180 (largePlates and
     * compactMigration) reuse one position, which works because each wipes it in both its setup
     * and its finally block.
     */
    static void run(WorldServer world, EntityPlayerMP player) throws Exception {
        VehicleWorldRuntimeChecks.run(world);
        // An unformed plate can be selected, refuses activation with a strut in hand, and takes the strut item on top.
        BlockPos placement = new BlockPos(475, 215, 180);
        world.func_175656_a(placement, GearRegistry.LANDING_PLATE.func_176223_P());
        // A ray from y 217 down to y 214 passes straight through the plate at y 215, so a non-null
        // hit shows that the unformed plate has a selectable box.
        require(GearRegistry.LANDING_PLATE.func_180636_a(world.func_180495_p(placement), world, placement,
                new Vec3d(475.5, 217.0, 180.5), new Vec3d(475.5, 214.0, 180.5)) != null,
                "unformed plate can be selected");
        // The held stack is saved here and put back in the finally block, because the checks below
        // replace the main-hand item.
        ItemStack held = player.func_184614_ca();
        try {
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.GEAR_EXTENDER));
            // Activation must return false so that the extender item's own use handler gets the
            // click; the next check then proves that the item places.
            require(!GearRegistry.LANDING_PLATE.func_180639_a(world, placement, world.func_180495_p(placement), player,
                    EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.1F, 0.5F),
                    "plate permits strut placement");
            // Using the item on the plate's top face must both report SUCCESS and leave an
            // extender directly above the plate.
            require(player.func_184614_ca().func_179546_a(player, world, placement, EnumHand.MAIN_HAND,
                            EnumFacing.UP, 0.5F, 0.1F, 0.5F) == EnumActionResult.SUCCESS
                            && world.func_180495_p(placement.func_177984_a()).func_177230_c() == GearRegistry.GEAR_EXTENDER,
                    "actual extender item placement on plate");
            // This ray starts one block higher than the plate check so it passes through the new
            // extender cell above the plate.
            require(GearRegistry.GEAR_EXTENDER.func_180636_a(world.func_180495_p(placement.func_177984_a()), world, placement.func_177984_a(),
                            new Vec3d(475.5, 218.0, 180.5), new Vec3d(475.5, 214.0, 180.5)) != null,
                    "unformed extender can be selected");
        } finally {
            // Cleanup runs in reverse of placement: first the held item is restored, then the
            // extender above is removed, then the plate.
            player.func_184611_a(EnumHand.MAIN_HAND, held);
            world.func_175698_g(placement.func_177984_a());
            world.func_175698_g(placement);
        }
        // Side and rear neighbors leave a Swing Arm free to move; a block in the fold direction stops it.
        BlockPos clearanceRoot = new BlockPos(475, 215, 220);
        try {
            // The full stow, deploy and blocked-stow cycle is repeated for both foot kinds and for
            // every facing in EnumFacing.field_176754_o.
            for (boolean ski : new boolean[]{false, true}) for (EnumFacing fold : EnumFacing.field_176754_o) {
                // Each iteration starts from a wiped box, so stone left from the previous facing
                // cannot affect this arm's swing.
                clear(world, clearanceRoot);
                // This is a single swing arm of height 1: one strut at clearanceRoot with one foot
                // directly below it.
                GearTileEntity arm = build(world, clearanceRoot, ski, true, fold, 1, 1, 1);
                // Stone goes at strut level and foot level in the three directions produced from
                // fold by those facing methods, while the fold direction itself is left open.
                for (EnumFacing adjacent : new EnumFacing[]{fold.func_176746_e(), fold.func_176735_f(), fold.func_176734_d()})
                    for (int y = -1; y <= 0; y++)
                        world.func_175656_a(clearanceRoot.func_177972_a(adjacent).func_177982_a(0, y, 0), Blocks.field_150348_b.func_176223_P());
                arm.target(false);
                // Thirty-two update ticks are taken as enough for a full stroke. Progress 0 means
                // fully stowed, so any leftover progress means the neighbours got in the way.
                for (int tick = 0; tick < 32; tick++) arm.func_73660_a();
                require(arm.progress() == 0.0, "side and rear neighbors outside swing path permit stow " + fold + " ski=" + ski);
                arm.target(true);
                for (int tick = 0; tick < 32; tick++) arm.func_73660_a();
                require(arm.fullyDeployed(), "side neighbors permit deployment");
                // This is the foot-level cell one step toward fold, which lies in the arm's swing
                // path.
                BlockPos blocked = clearanceRoot.func_177977_b().func_177972_a(fold);
                world.func_175656_a(blocked, Blocks.field_150348_b.func_176223_P());
                arm.target(false);
                for (int tick = 0; tick < 32; tick++) arm.func_73660_a();
                // Progress left above zero shows that the stroke stopped early at the obstruction
                // instead of passing through it.
                require(arm.progress() > 0.0, "a real block in the swing path still stops movement");
                world.func_175698_g(blocked);
            }
        } finally { clear(world, clearanceRoot); }
        ModularWheelRuntimeChecks.run(world, player);
        ModularGearFollowupRuntimeChecks.run(world, player);
        largePlates(world, player);
        compactMigration(world);
        FixedGearRuntimeChecks.run(world, player);
        recipes(world);
        // A ski placed beside an existing one takes its rotation and stays in the extender's group.
        BlockPos skiRoot = new BlockPos(475, 215, 200); ItemStack oldHeld = player.func_184614_ca(); float oldYaw = player.field_70177_z;
        try { for (EnumFacing facing : EnumFacing.field_176754_o) {
                clear(world, skiRoot);
                // This builds a straight extender of height 2 with a single ski foot two blocks
                // below skiRoot.
                GearTileEntity gear = build(world, skiRoot, true, false, facing, 2, 1, 1);
                // The player's yaw is set from the facing through func_185119_l, so the placement
                // below runs with a controlled player orientation on each pass.
                BlockPos clicked = skiRoot.func_177979_c(2); player.field_70177_z = facing.func_185119_l(); player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.LANDING_SKI));
                // Clicking the east face of the existing ski should put the new ski in the cell
                // east of it, which is the cell read on the next check.
                require(player.func_184614_ca().func_179546_a(player, world, clicked, EnumHand.MAIN_HAND,
                        EnumFacing.EAST, 0.9F, 0.1F, 0.5F) == EnumActionResult.SUCCESS, "actual neighboring ski placement");
                // The new ski must copy the clicked ski's FACING for every facing, whatever
                // direction the player is turned.
                require(world.func_180495_p(clicked.func_177974_f()).func_177229_b(GearBlock.FACING) == facing,
                        "neighbor ski inherits clicked rotation despite opposing player orientation");
                // After a rebuild the group must count both skis as feet, which shows the added
                // ski joined the existing extender's group.
                require(gear.rebuild() && gear.loadedController().assembly().feet().size() == 2,
                        "extender stays connected after extending ski row");
            }
        } finally { player.field_70177_z = oldYaw; player.func_184611_a(EnumHand.MAIN_HAND, oldHeld); clear(world, skiRoot); }
        // A freshly built tile that has never formed serializes only its default fields, so this
        // tag covers the case where group data is absent.
        NBTTagCompound unformed = new GearTileEntity().func_189515_b(new NBTTagCompound());
        NBTTagCompound cycled = unformed.func_74737_b();
        // Four quarter turns make a full circle, so the result must match the original. Any field
        // added or dropped by rotate would break the equality.
        for (int i = 0; i < 4; i++) GearData.rotate(cycled, 1);
        require(unformed.equals(cycled), "unformed gear rotation preserves absent fields");
        // The player's position is saved because roundTrip, which runs inside this try, teleports
        // the player, and the finally block puts them back.
        BlockPos base = new BlockPos(390, 205, 205); Vec3d playerBefore = player.func_174791_d();
        try { for (boolean ski : new boolean[]{false, true}) for (boolean swing : new boolean[]{false, true}) for (EnumFacing facing : EnumFacing.field_176754_o) {
                // Swing arms are built one block tall and straight extenders three blocks tall.
                // The same height is reused below for the obstruction offset and the release scan
                // box.
                clear(world, base); int height = swing ? 1 : 3;
                // Width 3 and depth 2 give two strut columns sharing a six-foot grid, which is
                // exactly what the next check requires.
                GearTileEntity root = build(world, base, ski, swing, facing, height, 3, 2);
                require(root.columns().size() == 2 && root.assembly().feet().size() == 6, "shared group with two struts and six feet");
                // Each member must resolve to the very same controller instance, not only to an
                // equal one.
                for (BlockPos p : root.members()) require(((GearTileEntity) world.func_175625_s(p)).loadedController() == root, "one owner for every part");
                require(root.func_145831_w().func_180495_p(root.func_174877_v()).func_177229_b(GearBlock.ASSEMBLED), "formed state retains controller tile");
                // A new tile is built from the saved tag, and its columns and feet are compared
                // with the live group, so the group layout has to survive NBT on its own.
                GearTileEntity copy = (GearTileEntity) TileEntity.func_190200_a(world, root.func_189515_b(new NBTTagCompound()));
                require(copy.columns().equals(root.columns()) && copy.assembly().feet().equals(root.assembly().feet()), "group NBT");
                // As with the unformed tag, four quarter turns of a formed group's tag must give
                // back exactly the original tag.
                NBTTagCompound tag = root.func_189515_b(new NBTTagCompound()), rotated = tag.func_74737_b();
                for (int t = 0; t < 4; t++) GearData.rotate(rotated, 1);
                require(tag.equals(rotated), "cardinal group NBT round trip");
                require(!root.collisionBoxes().isEmpty(), "assembled collision");
                // Stowing is checked first so the straight-extender geometry checks below run on
                // the retracted pose.
                root.target(false); for (int tick = 0; tick < 32; tick++) root.func_73660_a();
                require(root.progress() == 0.0, "complete retraction " + ski + " " + swing + " " + facing + " progress=" + root.progress());
                if (!swing) {
                    // At progress 0 the foot's Y plus 0.1875 must stay below 0.37; this is the gap
                    // the message calls the runner clearing the sleeve underside.
                    require(root.pose(0.0).footY() + 0.1875 < 0.37,
                            "retracted runner clears sleeve underside");
                    // The first "socket" model box must lie strictly inside 0.25..0.75 on both x
                    // and z.
                    AxisAlignedBB socket = GearBlock.modelParts("socket").get(0);
                    require(socket.field_72340_a > 0.25 && socket.field_72336_d < 0.75
                            && socket.field_72339_c > 0.25 && socket.field_72334_f < 0.75,
                            "socket sides inset from collar");
                }
                if (swing) {
                    // The pose is taken at the current progress, which is 0 after the retraction
                    // above.
                    GearMotion.Pose pose = GearMotion.pose(root.mode(), root.direction(), 1, root.progress());
                    // These two vertices lie at opposite corners of the 3 by 2 footprint (x 0 and
                    // 2, z 0 and 1), so matching Y values within 1e-9 mean the shared feet stay
                    // level.
                    GearMotion.Vec a = pose.transformFootVertex(0, -1, 0), b = pose.transformFootVertex(2, -1, 1);
                    require(Math.abs(a.y - b.y) < 1e-9, "shared feet remain level");
                    // The third swing_linkage box is modelled facing north and is turned to the
                    // group's direction by indexing this array with direction().ordinal(), so the
                    // lookup depends on that enum's constant order.
                    AxisAlignedBB nativeElbow = GearBlock.modelParts("swing_linkage").get(2);
                    nativeElbow = PanelPlacement.rotateFromNorth(nativeElbow,
                            new EnumFacing[]{EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST}[root.direction().ordinal()]);
                    // The elbow must stay above the plate over the whole stroke.
                    for (int sample = 0; sample <= 24; sample++) {
                        // Dividing by 24.0 for samples 0 through 24 gives 25 evenly spaced points,
                        // and both stroke ends (0.0 and 1.0) are included.
                        GearMotion.Pose at = GearMotion.pose(root.mode(), root.direction(), 1, sample / 24.0);
                        GearMotion.Bounds elbow = at.transformRigidBounds(new GearMotion.Bounds(nativeElbow.field_72340_a, nativeElbow.field_72338_b, nativeElbow.field_72339_c,
                                nativeElbow.field_72336_d, nativeElbow.field_72337_e, nativeElbow.field_72334_f));
                        // The elbow's lowest point must stay at least 0.01 above the transformed
                        // plate vertex at (0.5, -0.8125, 0.5) at every sample.
                        require(elbow.minY > at.transformFootVertex(0.5, -0.8125, 0.5).y + 0.01,
                                "native elbow clears plate throughout stroke " + facing + " sample=" + sample);
                    }
                }
                root.target(true); for (int tick = 0; tick < 32; tick++) root.func_73660_a();
                // By default the obstruction sits at the middle column x = 1, z = 1, on the lowest
                // strut level; for height 3 that is y = -2.
                require(root.fullyDeployed(), "complete deployment"); BlockPos obstruction = root.func_174877_v().func_177982_a(1, -height + 1, 1);
                // Swing arms instead get the cell at y = -1 just outside the footprint on the side
                // their direction points: z -1 for north, z 2 for south, x 3 for east and x -1 for
                // west.
                if (swing) switch (root.direction()) { case NORTH: obstruction = root.func_174877_v().func_177982_a(1, -1, -1); break;
                    case SOUTH: obstruction = root.func_174877_v().func_177982_a(1, -1, 2); break; case EAST: obstruction = root.func_174877_v().func_177982_a(3, -1, 1); break;
                    case WEST: obstruction = root.func_174877_v().func_177982_a(-1, -1, 1); break; default: break; }
                world.func_175656_a(obstruction, Blocks.field_150348_b.func_176223_P()); root.target(false);
                for (int tick = 0; tick < 32; tick++) root.func_73660_a(); require(root.progress() > 0.0, "obstruction prevents complete stroke");
                // Ticking goes on after the obstruction is removed without setting a new target,
                // so reaching 0 shows the stalled stroke resumes by itself.
                world.func_175698_g(obstruction); for (int tick = 0; tick < 32; tick++) root.func_73660_a();
                require(root.progress() == 0.0, "motion resumes after obstacle removed"); root.target(true); for (int tick = 0; tick < 32; tick++) root.func_73660_a();
                // With no redstone input, Trigger 2 must leave the target deployed and Trigger 1
                // must leave it stowed; configure followed by input applies each value.
                NBTTagCompound settings = root.settings(); settings.func_74768_a("Trigger", 2); root.configure(settings); root.input();
                require(root.target(), "OFF trigger deploys unpowered"); settings.func_74768_a("Trigger", 1); root.configure(settings); root.input();
                require(!root.target(), "ON trigger stows unpowered"); settings.func_74768_a("Trigger", 0); settings.func_74757_a("Deployed", true);
                // The channel list is stored as a comma-separated string, and the pick-block check
                // below looks for one of these entries in the item tag.
                settings.func_74778_a("Channels", "65001,65002"); root.configure(settings);
                // getPickBlock is given the block at the controller's own position and a null
                // target, and the dropped item must carry the settings just configured.
                ItemStack picked = root.func_145831_w().func_180495_p(root.func_174877_v()).func_177230_c()
                        .getPickBlock(world.func_180495_p(root.func_174877_v()), null, world, root.func_174877_v(), player);
                require(picked.func_77942_o() && picked.func_77978_p().func_74775_l("ModularGearSettings")
                        .func_74779_i("Channels").contains("65002"), "configured pick item");
                // After release, every GearTileEntity in the box the assembly occupied, from (0,
                // -height, 0) to (2, 0, 1), must report ASSEMBLED as false.
                root.releaseAssembly();
                for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(0, -height, 0), base.func_177982_a(2, 0, 1)))
                    if (world.func_175625_s(p) instanceof GearTileEntity)
                        require(!world.func_180495_p(p).func_177229_b(GearBlock.ASSEMBLED), "release leaves ordinary parts");
            }
            // The round trip runs inside this try so that the finally block also removes its
            // effects on the player's position.
            roundTrip(world, player);
        } finally { clear(world, base); player.func_70634_a(playerBefore.field_72450_a, playerBefore.field_72448_b, playerBefore.field_72449_c); }
        System.out.println("[evmevel][reprolab] modular-gear PASS plate/ski straight/swing four facings shared struts level feet motion obstruction persistence items channels and Hover round trip");
    }

    /**
     * Builds a small craft on three shared struts, flies it as a vehicle, runs the gear's stroke
     * while captured, parks it, and checks that the group and its channel settings come back after
     * the world round trip.
     */
    private static void roundTrip(WorldServer world, EntityPlayerMP player) throws Exception {
        // craft stays null until assembly succeeds and is set back to null after a normal park, so
        // the finally block parks only a vehicle that is still live.
        BlockPos base = new BlockPos(430, 140, 190), seat = base.func_177982_a(1, 2, 1); EntityGroundVehicle craft = null;
        try {
            // A stone floor at y = -4 spanning -4..6 on x and z lies inside clear's box, so the
            // finally block's clear removes it too.
            clear(world, base); for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-4, -4, -4), base.func_177982_a(6, -4, 6)))
                world.func_175656_a(p, Blocks.field_150348_b.func_176223_P());
            // This makes a 3 by 3 plate grid at y = -1 with a 3 by 3 layer at y = 1. The struts
            // between them are the single extender cells placed below at three corners: (0,0),
            // (2,0) and (0,2).
            for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) {
                world.func_175656_a(base.func_177982_a(x, 1, z), Blocks.field_150339_S.func_176223_P());
                world.func_175656_a(base.func_177982_a(x, -1, z), GearRegistry.LANDING_PLATE.func_176223_P());
            }
            for (BlockPos p : new BlockPos[]{base, base.func_177965_g(2), base.func_177970_e(2)})
                world.func_175656_a(p, GearRegistry.GEAR_EXTENDER.func_176223_P());
            GearTileEntity gear = (GearTileEntity) world.func_175625_s(base);
            // Three columns sharing the plate grid must form one group before the vehicle parts
            // are added.
            require(gear.rebuild() && gear.columns().size() == 3, "three-strut vehicle group");
            NBTTagCompound settings = gear.settings(); settings.func_74778_a("Channels", "65003"); gear.configure(settings);
            Block pilot = Block.func_149684_b("evmevel:pilot_seat"); world.func_175656_a(seat, pilot.func_176223_P());
            // The seat's placed-by hook is called by hand with the player, in addition to setting
            // the block.
            pilot.func_180633_a(world, seat, world.func_180495_p(seat), player, new ItemStack(pilot));
            world.func_175656_a(base.func_177982_a(0, 2, 0), Block.func_149684_b("evmevel:impulse_engine").func_176223_P());
            for (int x = 0; x < 3; x++) world.func_175656_a(base.func_177982_a(x, 2, 2), Block.func_149684_b("evmevel:antigravity_plate").func_176223_P());
            world.func_175656_a(base.func_177982_a(2, 2, 1), Block.func_149684_b("evmevel:vehicle_controller").func_176223_P());
            // The scan advances with a budget of 128 per step for at most 200 steps, and it stops
            // as soon as step reports completion.
            VehicleScan scan = new VehicleScan(world, seat); for (int tick = 0; tick < 200 && !scan.step(128); tick++) {}
            require(scan.error == null && scan.result != null, "vehicle scan " + scan.error);
            // The shared group must count as three gear supports, one per physical column, not as
            // one.
            require(scan.result.gearCount == 3 && scan.result.hasNonWheeledGear, "count shared control as three physical mounting supports");
            // The player is moved to just outside the structure's corner before assembly.
            player.func_70634_a(base.func_177958_n() - 2, base.func_177956_o() + 2, base.func_177952_p() - 2);
            craft = VehicleTransfer.assemble(world, scan.result, scan.origin, player); require(craft.hover, "modular gear enters Hover");
            // The craft's yaw is set to 90 before the search, and the last controller found among
            // the captured tiles is taken.
            craft.field_70177_z = 90; GearTileEntity captured = null; for (TileEntity raw : craft.view.tiles.values()) if (raw instanceof GearTileEntity && ((GearTileEntity) raw).isController()) captured = (GearTileEntity) raw;
            require(captured != null && craft.collisionCache.bypass().isEmpty(), "native gear participates in cached vehicle geometry");
            GearPerformanceRuntimeChecks.run(craft);
            // Each stroke is capped at 300 vehicle ticks with a 3 ms sleep between them. The loop
            // exits early once the target state is reached, and the following require catches a
            // timeout.
            captured.target(false); for (int tick = 0; tick < 300 && captured.progress() > 0.0; tick++) { ModularGearVehicles.tick(craft); Thread.sleep(3); } require(captured.progress() == 0.0, "captured group retracts");
            captured.target(true); for (int tick = 0; tick < 300 && !captured.fullyDeployed(); tick++) { ModularGearVehicles.tick(craft); Thread.sleep(3); } require(captured.fullyDeployed(), "captured group deploys");
            // Parking at scan.origin puts the structure back in the world, which is why the
            // controller has to be searched for again afterwards.
            VehicleTransfer.park(world, craft, scan.origin, player); craft = null;
            // The search box runs from -1 to +4 around base, and the last controller found in it
            // is kept.
            GearTileEntity found = null; for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-1, -1, -1), base.func_177982_a(4, 1, 4))) if (world.func_175625_s(p) instanceof GearTileEntity && ((GearTileEntity) world.func_175625_s(p)).isController()) found = (GearTileEntity) world.func_175625_s(p);
            // Nine feet means the full 3 by 3 plate grid is back under a single three-column
            // group.
            require(found != null && found.columns().size() == 3 && found.assembly().feet().size() == 9, "rotated group restored"); require(found.rebuild(), "restored group rebuild");
            // The controller may change when the group is rebuilt, so the channel check goes
            // through loadedController, and the 65003 set before assembly must still be present.
            GearTileEntity actual = found.loadedController(); require(actual != null && actual.getRedstoneChannels().contains(65003), "canonical controller change retains settings");
        } finally { if (craft != null && !craft.field_70128_L) VehicleTransfer.park(world, craft, new BlockPos(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v), player); clear(world, base); }
    }

    /**
     * Bases sit 10 blocks apart on x from 390, at y 32, z 120. Index 0 is a plate extender of
     * height 3, index 1 a ski extender of height 3 and index 2 a plate swing arm of height 1; all
     * three are 3 wide, 2 deep and face north.
     */
    static void fixture(WorldServer world) {
        for (int i = 0; i < 3; i++) { BlockPos base = new BlockPos(390 + i * 10, 32, 120); clear(world, base);
            build(world, base, i == 1, i == 2, EnumFacing.NORTH, i == 2 ? 1 : 3, 3, 2); }
        // Indices 3 to 6 are wheel builds using the server's first listed player. The flag i >= 5
        // applies to 5 and 6, the other flag applies to 4 and 6, and those two get height 1 while
        // the rest get height 3.
        for (int i = 3; i < 7; i++) { BlockPos base = new BlockPos(390 + i * 10, 32, 120); clear(world, base);
            ModularWheelRuntimeChecks.build(world, world.func_73046_m().func_184103_al().func_181057_v().get(0),
                    base, i >= 5, i == 4 || i == 6, EnumFacing.NORTH, i == 4 || i == 6 ? 1 : 3); }
        // The bare swing arm at x 460 has a block above but no foot, so it is left unformed. pose
        // only visits indices 0 to 6 and never touches it.
        BlockPos bare = new BlockPos(460, 32, 120); clear(world, bare); world.func_175656_a(bare.func_177984_a(), Blocks.field_150339_S.func_176223_P());
        world.func_175656_a(bare, GearRegistry.GEAR_SWING_ARM.func_176223_P());
    }

    /**
     * Visits the seven fixture bases and, for each one whose tile resolves to a controller, sets
     * the target and records progress 0 (stowed) or 1 (deployed) directly instead of ticking
     * through a stroke. It then calls sync.
     */
    static void pose(WorldServer world, boolean stowed) {
        for (int i = 0; i < 7; i++) {
            TileEntity raw = world.func_175625_s(new BlockPos(390 + i * 10, 32, 120));
            // A base that holds no GearTileEntity, or one with no loaded controller, is skipped
            // without error.
            if (raw instanceof GearTileEntity) { GearTileEntity root = ((GearTileEntity) raw).loadedController();
                if (root != null) { root.target(!stowed); root.captureProgress(stowed ? 0.0 : 1.0); root.sync(); } }
        }
    }

    private static void clear(WorldServer world, BlockPos base) {
        // The box spans -5..7 on x, -6..4 on y and -5..6 on z around base, which covers a height-3
        // build with room for neighbours and obstructions. Cells that already pass the
        // func_175623_d check are skipped.
        for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-5, -6, -5), base.func_177982_a(7, 4, 6)))
            if (!world.func_175623_d(p)) world.func_175698_g(p);
    }

    /**
     * Every failure message is prefixed with "modular gear: " so it can be told apart from
     * failures in the other runtime-check classes.
     */
    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException("modular gear: " + message); }

    /**
     * For each Large arm kind and each facing, lays out a four-cell compact arm, puts an
     * independent arm in its fourth cell and marks two helper cells as owned by root. One update
     * tick must then migrate it to a single cell, keeping root, its saved pose and the independent
     * arm.
     */
    private static void compactMigration(WorldServer world) {
        BlockPos root = new BlockPos(510, 210, 180);
        try { for (GearBlock arm : new GearBlock[]{GearRegistry.LARGE_GEAR_EXTENDER, GearRegistry.LARGE_GEAR_SWING_ARM, GearRegistry.LARGE_GEAR_MOUNT })
            for (EnumFacing facing : EnumFacing.field_176754_o) { clear(world, root);
                // The cell index n maps to offset (n & 1, n >> 1): n 0 is (0,0), 1 is (1,0), 2 is
                // (0,1) and 3 is (1,1), each tagged with its PART number.
                for (int n = 0; n < 4; n++)
                    world.func_175656_a(root.func_177971_a(LargeGearBlock.offset(facing, n & 1, n >> 1)), arm.func_176223_P()
                            .func_177226_a(GearBlock.FACING, facing).func_177226_a(LargeGearBlock.PART, n));
                // An arm placed on its own in the fourth cell must survive the migration.
                BlockPos independent = root.func_177971_a(LargeGearBlock.offset(facing, 1, 1));
                // This overwrites the (1,1) cell with an arm that has no PART value set, replacing
                // the n = 3 cell placed just before.
                world.func_175656_a(independent, arm.func_176223_P().func_177226_a(GearBlock.FACING, facing));
                world.func_175656_a(root.func_177984_a(), Blocks.field_150339_S.func_176223_P());
                world.func_175656_a(root.func_177977_b(), GearRegistry.LANDING_PLATE.func_176223_P());
                GearTileEntity retained = (GearTileEntity) world.func_175625_s(root); require(retained.rebuild(),
                        "legacy compact migration fixture forms");
                // Mount arms start at progress 1 and the other arms at progress 0, and the later
                // check expects the same value after migration.
                retained.target(false); retained.captureProgress(arm.kind() == GearBlock.Kind.MOUNT ? 1.0 : 0.0);
                // Only cells n = 1 and 2 get GearOwnerOffset, stored as root minus cell in packed
                // long form, and are reloaded with it. For n = 1 the offset is one step back along
                // the (1,0) direction.
                for (int n = 1; n < 3; n++) { BlockPos cell = root.func_177971_a(LargeGearBlock.offset(facing, n & 1, n >> 1));
                    GearTileEntity helper = (GearTileEntity) world.func_175625_s(cell); NBTTagCompound saved = helper.func_189515_b(new NBTTagCompound());
                    saved.func_74772_a("GearOwnerOffset", root.func_177973_b(cell).func_177986_g()); helper.func_145839_a(saved); }
                // A single update tick is enough to trigger the migration; an exact comparison
                // shows the saved pose passed through unchanged.
                retained.func_73660_a(); require(retained.progress() == (arm.kind() == GearBlock.Kind.MOUNT ? 1 : 0),
                        "compact migration preserves the saved mechanism pose");
                require(world.func_180495_p(root).func_177230_c() == arm && world.func_180495_p(independent).func_177230_c() == arm,
                        "compact migration preserves roots and adjacent independent arms");
                // After migration the two helper cells at (1,0) and (0,1) must be air.
                require(world.func_175623_d(root.func_177971_a(LargeGearBlock.offset(facing, 1, 0)))
                        && world.func_175623_d(root.func_177971_a(LargeGearBlock.offset(facing, 0, 1))),
                        "compact migration removes legacy companion cells");
                // The migrated root must be a complete arm made of one cell.
                require(arm.componentCells(world, root).size() == 1 && arm.componentIntact(world, root),
                        "single-cell Large arm is complete");
            } } finally { clear(world, root); }
    }

    /**
     * First checks single plates under Large Extender columns 1 and 3 high for each facing, then
     * checks one group of two three-high columns facing opposite ways over a shared 4 by 2 plate
     * grid, including a full stow and an NBT copy.
     */
    private static void largePlates(WorldServer world, EntityPlayerMP player) {
        BlockPos root = new BlockPos(510, 210, 180); ItemStack held = player.func_184614_ca(); float yaw = player.field_70177_z;
        // The plate sits directly below the lowest arm cell: for height 3 the arms occupy y 0, -1
        // and -2 and the plate is at y -3.
        try { for (EnumFacing facing : EnumFacing.field_176754_o) for (int height : new int[]{1, 3}) {
                clear(world, root); GearBlock arm = GearRegistry.LARGE_GEAR_EXTENDER;
                world.func_175656_a(root.func_177979_c(height), GearRegistry.LANDING_PLATE.func_176223_P());
                for (int y = 0; y < height; y++) { IBlockState state = arm.func_176223_P().func_177226_a(GearBlock.FACING, facing);
                    // Arms are placed through the ItemBlock's placeBlockAt with an explicit state,
                    // not by setting blocks directly, so the item placement path runs for each
                    // cell.
                    require(((ItemBlock) Item.func_150898_a(arm)).placeBlockAt(new ItemStack(arm), player,
                            world, root.func_177979_c(y), EnumFacing.UP, .5f, .5f, .5f, state), "large plate arm placement"); }
                world.func_175656_a(root.func_177984_a(), Blocks.field_150339_S.func_176223_P());
                GearTileEntity single = (GearTileEntity) world.func_175625_s(root); require(single.rebuild(),
                        "single Plate and one mounting support: " + single.error());
                single.target(false); for (int i = 0; i < 32; i++) single.func_73660_a(); require(single.progress() == 0,
                        "single Plate retracts on stacked Large Extenders");
                // The group is redeployed after the stow check, and the next iteration's clear
                // removes it.
                single.target(true); for (int i = 0; i < 32; i++) single.func_73660_a();
            }
            clear(world, root);
            // Eight plates form a 4 by 2 grid at y = -3, shared by both columns.
            for (int x = 0; x < 4; x++) for (int z = 0; z < 2; z++) world.func_175656_a(root.func_177982_a(x, -3, z),
                    GearRegistry.LANDING_PLATE.func_176223_P());
            // One column stands at root facing north and the other at (3, 0, 1) facing south, at
            // opposite corners of the plate grid.
            for (int column = 0; column < 2; column++) { BlockPos at = column == 0 ? root : root.func_177982_a(3, 0, 1);
                EnumFacing facing = column == 0 ? EnumFacing.NORTH : EnumFacing.SOUTH;
                for (int y = 0; y < 3; y++) { GearBlock arm = GearRegistry.LARGE_GEAR_EXTENDER;
                    require(((ItemBlock) Item.func_150898_a(arm)).placeBlockAt(new ItemStack(arm), player,
                            world, at.func_177979_c(y), EnumFacing.UP, .5f, .5f, .5f,
                            arm.func_176223_P().func_177226_a(GearBlock.FACING, facing)), "mixed-facing large plate columns"); }
                world.func_175656_a(at.func_177984_a(), Blocks.field_150339_S.func_176223_P()); }
            // Both columns must join one group whose feet are all eight plates.
            GearTileEntity group = (GearTileEntity) world.func_175625_s(root); require(group.rebuild()
                    && group.loadedController().columns().size() == 2 && group.loadedController().assembly().feet().size() == 8,
                    "opposite-facing Large Extenders share plates: " + group.error());
            group = group.loadedController(); group.target(false); for (int i = 0; i < 32; i++) group.func_73660_a();
            require(group.progress() == 0, "shared plate group fully retracts");
            // The persisted copy must rebuild the same counts of two columns and eight feet from
            // NBT alone.
            GearTileEntity copy = (GearTileEntity) TileEntity.func_190200_a(world, group.func_189515_b(new NBTTagCompound()));
            require(copy.columns().size() == 2 && copy.assembly().feet().size() == 8, "large plate group persistence");
        } finally { clear(world, root); player.func_184611_a(EnumHand.MAIN_HAND, held); player.field_70177_z = yaw; }
        System.out.println("[evmevel][reprolab] large-extender-plates PASS single plates stacked columns partial mounts mixed facings shared group stow and persistence");
    }

    /**
     * Builds a crafting grid from each listed recipe's ingredients and checks that the crafting
     * manager gives that recipe's output back, so another recipe that claims the same grid would
     * be caught.
     */
    private static void recipes(WorldServer world) {
        for (String id : new String[]{"landing_wheel", "large_landing_wheel", "large_gear_extender",
                "large_gear_swing_arm", "large_gear_mount"}) {
            // Recipes are looked up by their "evmevel:" id in the crafting manager's registry, and
            // a missing one fails with the id in the message.
            IRecipe recipe = CraftingManager.field_193380_a.func_82594_a(new ResourceLocation("evmevel:" + id));
            require(recipe != null, "new gear recipe registered " + id);
            // The grid needs a container, so a throwaway container whose only override returns
            // true is used.
            InventoryCrafting grid = new InventoryCrafting(new Container() { public boolean func_75145_c(EntityPlayer player) { return true; } }, 3, 3);
            // Ingredient i goes to grid slot i in row-major order, using a copy of the first stack
            // that ingredient matches.
            for (int i = 0; i < recipe.func_192400_c().size(); i++)
                grid.func_70299_a(i, recipe.func_192400_c().get(i).func_193365_a()[0].func_77946_l());
            // The produced stack is compared with the recipe's output using
            // ItemStack.func_179545_c. This first group does not compare stack counts.
            require(ItemStack.func_179545_c(CraftingManager.func_82787_a(grid, world), recipe.func_77571_b()),
                    "new gear recipe resolves without conflicts " + id);
        }
        for (String id : new String[]{"gear_mount", "landing_plate", "landing_ski", "gear_extender",
                "gear_swing_arm", "turntable_controller", "turntable_surface",
                "programmable_diagonal_half_console"}) {
            IRecipe recipe = CraftingManager.field_193380_a.func_82594_a(new ResourceLocation("evmevel:" + id));
            // This group must be shaped recipes, because the loop below needs their width and
            // height to place ingredients.
            require(recipe instanceof IShapedRecipe, "registered shaped recipe " + id);
            IShapedRecipe shape = (IShapedRecipe) recipe; InventoryCrafting grid = new InventoryCrafting(new Container() {
                public boolean func_75145_c(EntityPlayer player) { return true; } }, 3, 3);
            // Ingredient index x + y * width is moved to slot x + y * 3 so rows line up in the
            // 3-wide grid. For width 2, ingredient 3 (x 1, y 1) goes to slot 4.
            for (int y = 0; y < shape.getRecipeHeight(); y++) for (int x = 0; x < shape.getRecipeWidth(); x++) {
                ItemStack[] choices = recipe.func_192400_c().get(x + y * shape.getRecipeWidth()).func_193365_a();
                // Ingredients with no matching stacks leave their slot empty, which matches the
                // blank cells of the shape.
                if (choices.length > 0) grid.func_70299_a(x + y * 3, choices[0].func_77946_l());
            }
            ItemStack actual = CraftingManager.func_82787_a(grid, world), expected = recipe.func_77571_b();
            // Unlike the first group, the stack counts must also match, so a same-item recipe with
            // a different output count still fails.
            require(ItemStack.func_179545_c(actual, expected) && actual.func_190916_E() == expected.func_190916_E(),
                    "recipe resolves to its intended output without a collision: " + id);
        }
    }
}

/*
 * Runs mutating checks for the landing wheel supports in a live server world, with a real player
 * standing in for clicks and aim. The run method builds every size, arm, facing and height variant
 * through build and place. Each variant is then stowed, picked by raycast, deployed by a manual
 * click, saved and reloaded, and classified. The two large variants are also mined. Next come the
 * mixed-part placement rules and a three-support vehicle. That vehicle is scanned, assembled,
 * driven through captured stow and deploy strokes with its cover trapdoor, and then parked. The
 * player's position, held item, yaw and pitch are saved first and restored in a finally block.
 * Every failed expectation goes through require as an IllegalStateException.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearInteractions;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.tiles.LandingGearCovers;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleDoors;
import com.evmevel.vehicle.VehicleLandingGear;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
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
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/** Mutating world checks for all separately sized wheel assemblies. */
final class ModularWheelRuntimeChecks {
    /**
     * Builds one support whose topmost arm sits at at. Arms fill at down to height-1 cells below
     * it, and the wheel goes height cells below at. With height 3, arms occupy at, at-1 and at-2,
     * and the wheel goes at at-3. A solid block is then put above every arm footprint cell. The
     * support at at is then rebuilt and its controller is returned, which need not be the tile at
     * at.
     */
    static GearTileEntity build(WorldServer world, EntityPlayerMP player, BlockPos at,
                                boolean large, boolean swing, EnumFacing facing, int height) {
        GearBlock arm = large
            ? (swing ? GearRegistry.LARGE_GEAR_SWING_ARM : GearRegistry.LARGE_GEAR_EXTENDER)
            : (swing ? GearRegistry.GEAR_SWING_ARM : GearRegistry.GEAR_EXTENDER);
        GearBlock wheel = large ? GearRegistry.LARGE_LANDING_WHEEL : GearRegistry.LANDING_WHEEL;
        // The wheel is placed before the arms, so each arm placed afterwards already has the wheel
        // below its column.
        place(world, player, at.func_177979_c(height), wheel, facing);
        for (int y = 0; y < height; y++) place(world, player, at.func_177979_c(y), arm, facing);
        // Solid blocks above every arm cell give the support its mounting.
        for (BlockPos p : arm.componentCells(world, at))
            world.func_175656_a(p.func_177984_a(), Blocks.field_150339_S.func_176223_P());
        GearTileEntity root = (GearTileEntity) world.func_175625_s(at);
        // If formation fails, the run stops here with the support's own error text. A half-formed
        // support is never handed on to the checks that follow.
        require(root.rebuild(), "formation " + root.error());
        return root.loadedController();
    }

    /**
     * Places a block through its item's placeBlockAt, as a player placement would, using the
     * centre hit point and the upward face. It fails unless the call reports success and the
     * block's whole multi-cell footprint is present afterwards.
     */
    private static void place(WorldServer world, EntityPlayerMP player, BlockPos at,
                              GearBlock block, EnumFacing facing) {
        // The facing is set on the state handed to placeBlockAt, so the player's own yaw has no
        // effect on this placement.
        IBlockState state = block.func_176223_P().func_177226_a(GearBlock.FACING, facing);
        ItemBlock item = (ItemBlock) Item.func_150898_a(block);
        require(item.placeBlockAt(new ItemStack(block), player, world, at, EnumFacing.UP,
            0.5F, 0.5F, 0.5F, state), "item placement " + block.getRegistryName());
        require(block.componentIntact(world, at), "complete placement footprint");
    }

    /**
     * Drives the whole check and only reaches the PASS line when nothing has thrown. The loops
     * cover 2 sizes, 2 arm kinds, 4 horizontal facings and 2 heights, which gives 2 × 2 × 4 × 2 =
     * 32 variants. After them come the blocked-placement case, compatibility and taxi, all inside
     * the same try.
     */
    static void run(WorldServer world, EntityPlayerMP player) throws Exception {
        BlockPos at = new BlockPos(475, 215, 245);
        // The position, main-hand item, yaw and pitch are captured up front because the picking
        // step below changes all four. The finally block puts them back.
        Vec3d old = player.func_174791_d();
        ItemStack held = player.func_184614_ca();
        float yaw = player.field_70177_z, pitch = player.field_70125_A;
        try {
            for (boolean large : new boolean[]{false, true})
                for (boolean swing : new boolean[]{false, true})
                    for (EnumFacing facing : EnumFacing.field_176754_o)
                        for (int height : new int[]{1, 3}) {
                // Each variant starts from a cleared area, so parts or blocks left by the previous
                // variant cannot join or obstruct the new support.
                clear(world, at);
                GearTileEntity root = build(world, player, at, large, swing, facing, height);
                // Every large/swing/facing/height combination is one physical
                // support with one mounting position, never sibling supports.
                require(root.columns().size() == 1
                    && root.members().size() == height + (large ? 4 : 1),
                    "one physical support owns complete footprint");
                require(root.assembly().kind() == GearTopology.FootKind.WHEEL,
                    "wheel topology");
                require(!swing || root.footMountOffset() > 0, "swing arm reaches wheel top connector");
                // Sets the target to stowed and then ticks the controller 32 times. The check
                // wants progress to be exactly 0 afterwards. On failure the message includes the
                // first obstruction that obstruction finds for the next stowing step.
                root.target(false);
                for (int n = 0; n < 32; n++) root.func_73660_a();
                require(root.progress() == 0, "full stow " + large + " " + swing
                    + " " + facing + " h=" + height + " progress=" + root.progress()
                    + " " + obstruction(root));
                if (!swing) {
                    // A retracted extender wheel must end below the fixed sleeve.
                    java.util.List<AxisAlignedBB> stowed = root.collisionBoxes();
                    // Only the last feet().size() boxes of the collision list are taken as the
                    // feet. Any box whose average edge length is zero is skipped as not present.
                    for (int i = stowed.size() - root.assembly().feet().size();
                            i < stowed.size(); i++)
                        if (stowed.get(i).func_72320_b() > 0) {
                            // The top of each stowed foot box must lie below the support's own
                            // cell plus 0.375, with a 0.001 margin. With at at y 215, the limit is
                            // 215.374.
                            require(stowed.get(i).field_72337_e <= at.func_177956_o() + 0.375 - 0.001,
                                "retracted wheel clears fixed sleeve for both sizes");
                        }
                }
                if (large && swing) {
                    // The folded fork bridge must stay below the mounting cap.
                    GearMotion.Vec bridge = root.pose(0).transformFootVertex(
                        1.0, -height + 0.875, 1.0);
                    require(bridge.y < 0.874,
                        "folded large wheel fork bridge clears mounting-cap faces");
                }
                // Server raycasting against the visible wheel, then the manual
                // deployment path.
                List<AxisAlignedBB> boxes = root.collisionBoxes();
                AxisAlignedBB foot = null;
                // The first present foot box becomes the raycast target. Later present feet are
                // ignored.
                for (int i = boxes.size() - root.assembly().feet().size(); i < boxes.size(); i++)
                    if (boxes.get(i).func_72320_b() > 0) { foot = boxes.get(i); break; }
                require(foot != null, "visible wheel geometry");
                // The ray starts 2 blocks before the foot's minimum x, at the foot's vertical and
                // z centre. It ends 1 block past its maximum x, so it crosses the whole box along
                // +x.
                Vec3d start = new Vec3d(foot.field_72340_a - 2.0, (foot.field_72338_b + foot.field_72337_e) / 2,
                    (foot.field_72339_c + foot.field_72334_f) / 2);
                Vec3d end = new Vec3d(foot.field_72336_d + 1.0, start.field_72448_b, start.field_72449_c);
                // This hit is the reference block position. The player's aimed trace below must
                // report the same position.
                RayTraceResult hit = GearInteractions.trace(world, start, end);
                require(hit != null, "stowed wheel is selectable outside source cell");
                // The manual click is made with an empty hand.
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                // Subtracting the eye height puts the player's eyes exactly at the ray's start
                // point.
                player.func_70634_a(start.field_72450_a, start.field_72448_b - player.func_70047_e(), start.field_72449_c);
                // Aim the player at the visible wheel as a real click would.
                player.field_70177_z = -90.0F;
                player.field_70125_A = 0.0F;
                RayTraceResult aimed = GearInteractions.trace(world, player.func_174824_e(1.0F),
                    player.func_174824_e(1.0F).func_178787_e(Vec3d.func_189986_a(player.field_70125_A,
                    player.field_70177_z).func_186678_a(5.5)));
                // Only the block positions are compared, not the hit vectors or faces, so the
                // player's aim only has to select the same block.
                require(aimed != null && aimed.func_178782_a().equals(hit.func_178782_a()),
                    "server aim agrees with visible wheel " + large + " " + swing
                    + " " + facing + " h=" + height + " expected=" + hit
                    + " actual=" + aimed + " eye=" + player.func_174824_e(1.0F));
                // The click goes to the reference block, not to the aimed one; the two are already
                // required to match. The check that follows expects the click to flip the target
                // to deployed.
                GearInteractions.use(player, hit.func_178782_a());
                require(root.target(), "server manual click on stowed wheel deploys "
                    + large + " " + swing + " " + facing + " h=" + height
                    + " dead=" + player.field_70128_L + " spectator=" + player.func_175149_v());
                // The player is moved back before the deploy ticks. Another 32 updates must then
                // bring the support to fully deployed.
                player.func_70634_a(old.field_72450_a, old.field_72448_b, old.field_72449_c);
                for (int n = 0; n < 32; n++) root.func_73660_a();
                require(root.fullyDeployed(), "redeploy wheel");
                // The complete footprint must survive a save/load round trip.
                GearTileEntity copy = (GearTileEntity) TileEntity.func_190200_a(world,
                    root.func_189515_b(new NBTTagCompound()));
                copy.func_145834_a(world);
                require(copy.assembly().kind() == GearTopology.FootKind.WHEEL
                    && copy.members().size() == root.members().size(),
                    "save complete wheel footprint " + large + " " + swing
                        + " " + facing + " h=" + height + " copy="
                        + copy.members().size() + " root=" + root.members().size());
                // The unloaded-cache check runs on one representative variant.
                if (large && swing && facing == EnumFacing.NORTH && height == 1)
                    unloadedCache(world, root);
                // The structure classifier must treat wheel arms as wheeled gear.
                java.util.List<VehicleStructure.Cell> cells = new ArrayList<>();
                // Each member's position is made relative to at minus 4 on every axis, so at
                // becomes (4, 4, 4). Each cell carries its block state and its tile's written NBT.
                for (BlockPos p : root.members())
                    cells.add(new VehicleStructure.Cell(
                        p.func_177973_b(at.func_177982_a(-4, -4, -4)), world.func_180495_p(p),
                        world.func_175625_s(p).func_189515_b(new NBTTagCompound())));
                require(!VehicleStructure.display(cells)
                    .hasNonWheeledGear, "wheel arms permit Taxi classification");
                // For large variants, the arm at at must have a footprint of exactly one cell.
                // That cell is destroyed without drops, and then no footprint cell may still hold
                // the arm.
                if (large) {
                    // Destroying the arm source removes every cell of its footprint.
                    GearBlock arm = (GearBlock) world.func_180495_p(at).func_177230_c();
                    java.util.List<BlockPos> footprint = arm.componentCells(world, at);
                    require(footprint.size() == 1, "Large arm occupies one source cell");
                    BlockPos helper = at;
                    world.func_175655_b(helper, false);
                    for (BlockPos cell : footprint)
                        require(world.func_180495_p(cell).func_177230_c() != arm,
                            "all companion cells removed");
                    require(world.func_180495_p(at).func_177230_c() != arm,
                        "root removed when helper mined");
                }
                }
            // The area is cleared first, and then the block east of at is filled. A large wheel
            // placed at at cannot then get its 2x2 footprint. The placement must return false,
            // leave at as air and leave the east block unchanged.
            clear(world, at);
            // A blocked 2x2 placement must leave the world untouched.
            world.func_175656_a(at.func_177974_f(), Blocks.field_150343_Z.func_176223_P());
            ItemBlock item = (ItemBlock) Item.func_150898_a(GearRegistry.LARGE_LANDING_WHEEL);
            require(!item.placeBlockAt(new ItemStack(GearRegistry.LARGE_LANDING_WHEEL), player, world,
                at, EnumFacing.UP, 0.5F, 0.5F, 0.5F,
                GearRegistry.LARGE_LANDING_WHEEL.func_176223_P()), "blocked 2x2 wheel placement refused");
            require(world.func_175623_d(at) && world.func_180495_p(at.func_177974_f()).func_177230_c() == Blocks.field_150343_Z,
                "failed placement preserves world");
            // Both follow-on checks run inside the try, so the finally block still clears the area
            // and restores the player if either one throws.
            compatibility(world, player, at);
            taxi(world, player);
        } finally {
            clear(world, at);
            player.func_184611_a(EnumHand.MAIN_HAND, held);
            player.field_70177_z = yaw; player.field_70125_A = pitch;
            player.func_70634_a(old.field_72450_a, old.field_72448_b, old.field_72449_c);
        }
        System.out.println("[evmevel][reprolab] modular-wheels PASS 32 size/arm/facing/height combinations placement stow manual picking redeploy persistence Taxi footprint cleanup");
    }

    /**
     * For each horizontal facing, this checks the rules for mixing sizes, then the creative
     * catalog and the tyre size. A loose large wheel sits one block below at, and on its own it
     * must still produce collision boxes. Small arms are placed above it and each must fail to
     * form. Then a large swing arm is placed by clicking a companion wheel cell, and the support
     * must form.
     */
    private static void compatibility(WorldServer world, EntityPlayerMP player, BlockPos at) {
        for (EnumFacing facing : EnumFacing.field_176754_o) {
            // A loose large wheel keeps its own collision.
            clear(world, at);
            place(world, player, at.func_177977_b(), GearRegistry.LARGE_LANDING_WHEEL, facing);
            GearTileEntity loose = (GearTileEntity) world.func_175625_s(at.func_177977_b());
            require(!GearGeometry.looseWheelBoxes(loose).isEmpty(), "loose large wheel collision below source cells");

            // Small arms must not form a support with a Large Wheel.
            place(world, player, at, GearRegistry.GEAR_EXTENDER, facing);
            // The solid block above at gives the small arm the same mounting a real support gets.
            // That way the rebuild can only fail because the wheel size does not match.
            world.func_175656_a(at.func_177984_a(), Blocks.field_150339_S.func_176223_P());
            require(!((GearTileEntity) world.func_175625_s(at)).rebuild(),
                "Large Wheel rejects small Extender");
            // Only the arm cell is cleared, so the wheel and the solid block above stay for the
            // small swing arm test.
            world.func_175698_g(at);
            place(world, player, at, GearRegistry.GEAR_SWING_ARM, facing);
            require(!((GearTileEntity) world.func_175625_s(at)).rebuild(),
                "Large Wheel rejects small Swing Arm");

            // A large arm placed on a wheel companion cell takes the wheel's
            // anchor and facing and forms one support.
            clear(world, at);
            place(world, player, at.func_177977_b(), GearRegistry.LARGE_LANDING_WHEEL, facing);
            // Index 3 of the wheel's footprint is used as the click target. The player's yaw is
            // then set to the facing's horizontal angle before the item is used.
            BlockPos clicked = GearRegistry.LARGE_LANDING_WHEEL
                .componentCells(world, at.func_177977_b()).get(3);
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.LARGE_GEAR_SWING_ARM));
            player.field_70177_z = facing.func_185119_l();
            require(((ItemBlock) Item.func_150898_a(GearRegistry.LARGE_GEAR_SWING_ARM))
                .func_180614_a(player, world, clicked, EnumHand.MAIN_HAND, EnumFacing.UP,
                0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS, "large arm placement on wheel companion");
                // The arm must appear at at, the wheel's anchor column, rather than next to the
                // clicked cell. Its facing must equal the wheel's facing.
                require(world.func_180495_p(at).func_177230_c() == GearRegistry.LARGE_GEAR_SWING_ARM
                    && world.func_180495_p(at).func_177229_b(GearBlock.FACING) == facing,
                    "large arm inherits wheel anchor and orientation");
                for (BlockPos p : GearRegistry.LARGE_GEAR_SWING_ARM.componentCells(world, at))
                    world.func_175656_a(p.func_177984_a(), Blocks.field_150339_S.func_176223_P());
                require(((GearTileEntity) world.func_175625_s(at)).rebuild(),
                    "aligned Large Swing Arm and wheel form");
        }

        // Creative exposes exactly one Large Extender item.
        NonNullList<ItemStack> catalog = NonNullList.func_191196_a();
        // The catalog is filled from the creative tab listing. It must contain exactly one stack,
        // and that stack must be the Large Extender's own item.
        GearRegistry.LARGE_GEAR_EXTENDER.func_149666_a(EvmeVel.VANDOR_LABS_TAB, catalog);
        require(catalog.size() == 1 && catalog.get(0).func_77973_b()
            == Item.func_150898_a(GearRegistry.LARGE_GEAR_EXTENDER), "Large Extender creative catalog entry");
        // The large tyre keeps the legacy round 1.75-block diameter.
        java.util.List<AxisAlignedBB> tyre = GearBlock.modelParts("wheel_large_tyre");
        // Unioning every model box of the large tyre gives its overall bounds. Both the y extent
        // and the z extent must be 1.75 within 1e-6.
        AxisAlignedBB bounds = tyre.stream().reduce(AxisAlignedBB::func_111270_a).get();
        require(Math.abs(bounds.field_72337_e - bounds.field_72338_b - 1.75) < 1.0e-6
            && Math.abs(bounds.field_72334_f - bounds.field_72339_c - 1.75) < 1.0e-6,
            "legacy Extra Large tyre diameter and round proportions");
        clear(world, at);
    }

    /**
     * Builds a gear tile from the root's NBT, with its x, y and z rewritten to a far point at
     * (6400, 150, 6400) whose chunk starts unloaded. The NBT is read once before the world is
     * attached and once after. Then onLoad runs, and the chunk must still be unloaded. The tile is
     * invalidated in a finally block, so it is not left behind whatever happens.
     */
    private static void unloadedCache(WorldServer world, GearTileEntity root) {
        BlockPos far = new BlockPos(100 * 64, 120 + 30, 100 * 64);
        require(!world.func_175668_a(far, false), "cache fixture must begin unloaded");
        NBTTagCompound data = root.func_189515_b(new NBTTagCompound());
        data.func_74768_a("x", far.func_177958_n());
        data.func_74768_a("y", far.func_177956_o());
        data.func_74768_a("z", far.func_177952_p());
        GearTileEntity pending = new GearTileEntity();
        pending.func_145839_a(data);
        pending.func_145834_a(world);
        pending.func_145839_a(data);
        // Run the load hook as the world would after reading the tile.
        pending.onLoad();
        try {
            require(!world.func_175668_a(far, false),
                "loading a saved gear cache must not request its unpublished chunk");
        } finally {
            pending.func_145843_s();
        }
    }

    /**
     * Builds a diagnostic string for a stow that did not finish. It advances progress by one step
     * toward stowed, then compares each piece's boxes before and after that step. Pieces that do
     * not move or are empty are skipped. Each moving piece is swept, and the first one whose sweep
     * touches foreign geometry in the world is reported.
     */
    private static String obstruction(GearTileEntity root) {
        double next = GearMotion.advance(root.progress(), false, 1.0, 24.0);
        java.util.List<AxisAlignedBB> before = GearGeometry.boxes(root, root.progress());
        java.util.List<AxisAlignedBB> after = GearGeometry.boxes(root, next);
        for (int i = 0; i < after.size(); i++) {
            if (before.get(i).equals(after.get(i)) || after.get(i).func_72320_b() == 0)
                continue;
            AxisAlignedBB sweep = GearGeometry.swept(root, i, before.get(i), after.get(i),
                root.progress(), next);
            java.util.List<AxisAlignedBB> foreign = GearGeometry.foreign(root.func_145831_w(), root, sweep);
            if (!foreign.isEmpty())
                return "piece=" + i + " sweep=" + sweep + " obstacle=" + foreign;
        }
        return "no block obstruction";
    }

    /**
     * Runs four vehicle rounds, one for each combination of size and arm kind. Each round builds
     * three north-facing supports under a roof with a cover trapdoor and vehicle parts. The
     * vehicle is scanned and assembled, and its captured gear is stowed and deployed. It is then
     * parked rotated, and all three controllers must reform.
     */
    private static void taxi(WorldServer world, EntityPlayerMP player) throws Exception {
        BlockPos at = new BlockPos(430, 140, 235);
        EntityGroundVehicle craft = null;
        try {
            for (boolean large : new boolean[]{false, true})
                for (boolean swing : new boolean[]{false, true}) {
            for (BlockPos p : BlockPos.func_177980_a(at.func_177982_a(-2, -6, -2), at.func_177982_a(10, 4, 10)))
                if (!world.func_175623_d(p)) world.func_175698_g(p);
            // Swing arm rounds use height 1 and extender rounds use height 3. The ground layer
            // sits one block below the wheels, and one block lower again for large wheels. For a
            // large extender that is offset −5, which is y 135.
            int height = swing ? 1 : 3;
            for (int x = 0; x < 8; x++) for (int z = 0; z < 8; z++) {
                world.func_175656_a(at.func_177982_a(x, -height - 1 - (large ? 1 : 0), z), Blocks.field_150348_b.func_176223_P());
                world.func_175656_a(at.func_177982_a(x, 1, z), Blocks.field_150339_S.func_176223_P());
            }
            // The supports are placed at at, 4 east and 4 south, so an 8 by 8 floor spans all
            // three.
            for (BlockPos root : new BlockPos[]{at, at.func_177965_g(4), at.func_177970_e(4)})
                build(world, player, root, large, swing, EnumFacing.NORTH, height);
            // A programmable trapdoor beside the lowest support acts as the
            // wheel's cover.
            BlockPos cover = large ? at.func_177979_c(height).func_177965_g(2) : at.func_177979_c(height).func_177976_e();
            BlockProgrammableTrapdoor coverBlock =
                (BlockProgrammableTrapdoor) Block.func_149684_b("evmevel:programmable_trapdoor");
            world.func_175656_a(cover, coverBlock.func_176223_P()
                .func_177226_a(BlockProgrammableTrapdoor.field_176284_a,
                    large ? EnumFacing.WEST : EnumFacing.EAST));
            TileEntityProgrammableTrapdoor hatch =
                (TileEntityProgrammableTrapdoor) world.func_175625_s(cover);
            hatch.configure(0, 0, false, 1, 0);
            hatch.setCover(true);
            BlockPos seat = at.func_177982_a(2, 2, 2);
            Block pilot = Block.func_149684_b("evmevel:pilot_seat");
            world.func_175656_a(seat, pilot.func_176223_P());
            pilot.func_180633_a(world, seat, world.func_180495_p(seat), player, new ItemStack(pilot));
            world.func_175656_a(at.func_177982_a(3, 2, 2), Block.func_149684_b("evmevel:impulse_engine").func_176223_P());
            for (int x = 5; x < 8; x++) world.func_175656_a(at.func_177982_a(x, 2, 5),
                Block.func_149684_b("evmevel:antigravity_plate").func_176223_P());
            world.func_175656_a(at.func_177982_a(4, 2, 2), Block.func_149684_b("evmevel:vehicle_controller").func_176223_P());
            VehicleScan scan = new VehicleScan(world, seat);
            // The scan moves forward 128 units per step and is given at most 200 steps. If it has
            // not finished by then, the check on error and result reports it.
            for (int n = 0; n < 200 && !scan.step(128); n++) {}
            require(scan.error == null && scan.result != null, "Taxi scan " + scan.error);
            // The three supports must count as exactly three gear, one per support and not one per
            // member. None of them may count as non-wheeled gear.
            require(scan.result.gearCount == 3 && !scan.result.hasNonWheeledGear,
                "three wheeled supports count once each");
            player.func_70634_a(at.func_177958_n() - 2, at.func_177956_o() + 2, at.func_177952_p() - 2);
            craft = VehicleTransfer.assemble(world, scan.result, scan.origin, player);
            // A fresh wheel vehicle must start in Taxi, which is the non-hover state.
            require(!craft.hover, "wheel craft enters Taxi");
            // Resting wheels in Taxi use the cached vehicle collision.
            require(craft.collisionCache.bypass().isEmpty(), "wheel gear uses cached vehicle collision");
            require(craft.setHover(true), "wheel craft enters Hover");
            // The cover's world position minus the scan origin gives its position inside the
            // vehicle's block view.
            BlockPos localCover = cover.func_177973_b(scan.origin);
            require(craft.view.func_175625_s(localCover)
                    instanceof TileEntityProgrammableTrapdoor,
                "cover follows gear into vehicle snapshot");
            capturedStroke(craft, false);
            // After the captured stroke to stowed, the cover must be closed. On failure the
            // message includes whether LandingGearCovers still wants it open.
            require(!craft.view.func_180495_p(localCover)
                    .func_177229_b(BlockProgrammableTrapdoor.field_176283_b),
                "captured cover closes after wheel stows need="
                    + LandingGearCovers.needsOpen(
                        (TileEntityProgrammableTrapdoor)
                            craft.view.func_175625_s(localCover)));
            // Two toggles must both succeed, which returns the stowed cover to its closed state.
            require(VehicleDoors.toggle(craft, localCover) && VehicleDoors.toggle(craft, localCover),
                "stowed cover permits manual open and close");
            capturedStroke(craft, true);
            // With the wheels deployed, the cover must be open and a manual toggle must be
            // refused.
            require(craft.view.func_180495_p(localCover)
                    .func_177229_b(BlockProgrammableTrapdoor.field_176283_b)
                && !VehicleDoors.toggle(craft, localCover),
                "deployed captured wheel keeps cover open");
            require(craft.setHover(false), "deployed wheel craft returns to Taxi");
            // Setting yaw to 90 before parking makes the supports come back rotated. That is why
            // the controllers must rebuild afterwards.
            craft.field_70177_z = 90.0F;
            VehicleTransfer.park(world, craft, scan.origin, player);
            // Clearing the reference after a successful park keeps the finally block from trying
            // to park it a second time.
            craft = null;
            int roots = 0;
            // Every controller gear tile in the box around the three supports is rebuilt. Exactly
            // three must be found, and each must form.
            for (BlockPos p : BlockPos.func_177980_a(at.func_177982_a(-1, -height, -1), at.func_177982_a(9, 1, 9)))
                if (world.func_175625_s(p) instanceof GearTileEntity
                        && ((GearTileEntity) world.func_175625_s(p)).isController()) {
                    require(((GearTileEntity) world.func_175625_s(p)).rebuild(),
                        "rotated wheel gear reassembles " + ((GearTileEntity) world.func_175625_s(p)).error());
                    roots++;
                }
            require(roots == 3, "three rotated wheel controllers restored");
                }
        } finally {
            // A craft still alive here means a round failed partway. It is parked at its current
            // position with hover cleared, and if that throws it is killed instead.
            if (craft != null && !craft.field_70128_L) {
                // Try to park the craft back into the world; otherwise remove it.
                try { craft.hover = false;
                    VehicleTransfer.park(world, craft,
                        new BlockPos(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v), player);
                } catch (Exception cleanup) { craft.func_70106_y(); }
            }
            for (BlockPos p : BlockPos.func_177980_a(at.func_177982_a(-2, -6, -2), at.func_177982_a(10, 4, 10)))
                if (!world.func_175623_d(p)) world.func_175698_g(p);
        }
    }

    /** Drive captured wheels through their full stroke. */
    private static void capturedStroke(EntityGroundVehicle craft, boolean deployed) throws Exception {
        // Every controller in the vehicle's view is given the new target first, so all of them
        // move during the same ticks.
        for (TileEntity raw : craft.view.tiles.values())
            if (raw instanceof GearTileEntity && ((GearTileEntity) raw).isController())
                ((GearTileEntity) raw).target(deployed);
        // Tick the captured gear until every controller reaches its target.
        for (int tick = 0; tick < 600; tick++) {
            VehicleLandingGear.tick(craft);
            boolean done = true;
            for (TileEntity raw : craft.view.tiles.values())
                if (raw instanceof GearTileEntity && ((GearTileEntity) raw).isController()
                    && ((GearTileEntity) raw).progress() != (deployed ? 1 : 0)) done = false;
            if (done) return;
            Thread.sleep(3);
        }
        // When the ticks run out, the exception lists each controller's position, arm width, arm
        // kind, progress, target and first obstruction.
        String detail = "";
        for (TileEntity raw : craft.view.tiles.values())
            if (raw instanceof GearTileEntity && ((GearTileEntity) raw).isController()) {
                GearTileEntity root = (GearTileEntity) raw;
                detail += " root=" + root.func_174877_v() + " width=" + root.armWidth()
                    + " swing=" + root.isSwingArmController()
                    + " progress=" + root.progress() + " target=" + root.target()
                    + " " + obstruction(root);
            }
        throw new IllegalStateException("Captured wheel stroke failed deployed=" + deployed + detail);
    }

    /**
     * Sets every non-air block to air in a 13 by 12 by 13 box, from 6 west, 8 down and 6 north of
     * at up to 6 east, 3 up and 6 south.
     */
    private static void clear(WorldServer world, BlockPos at) {
        for (BlockPos p : BlockPos.func_177980_a(at.func_177982_a(-6, -8, -6), at.func_177982_a(6, 3, 6)))
            if (!world.func_175623_d(p)) world.func_175698_g(p);
    }

    /**
     * Every failed check in this class comes through here as an IllegalStateException with a
     * shared prefix, which ends the whole run.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("modular wheels: " + message);
    }
}

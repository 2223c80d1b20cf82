/*
 * Builds a small vehicle in memory with a pilot seat, a two-row redstone screen, two programmable
 * lights, a propulsion light, a two-part door, landing gear and canopy cells, with every
 * channel-bound part on CHANNEL, and installs it in an EntityGroundVehicle yawed 90 degrees. It
 * first runs CapturedControlRuntimeChecks, then clicks each screen row by aiming the server player
 * along a ray found in the screen's local frame and mapped to world space with craft.toWorld, and
 * checks what every receiver in craft.view shows. An ExternalLatch then drives the same channel
 * from outside the craft. Finally a rotation plan is checked for extended gear, and a park onto a
 * blocked cell must be refused. The first failed expectation throws IllegalStateException through
 * require; the finally block kills the craft, after which the channel level must be zero.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelLatch;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntityRedstoneLight;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleFlight;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

final class VehicleSignalRuntimeChecks {
    /**
     * Every fixture and ExternalLatch use this single channel, so one click or latch change
     * reaches all receivers at once.
     */
    private static final int CHANNEL = 19371;
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("vehicle channels: " + message);
    }
    /**
     * Places the tile at pos and stores its saved NBT in the cell; canopy tiles also write their
     * large-canopy section into the same tag. The tile must be non-null, so the seat cell, which
     * has no tile, is built directly.
     */
    private static VehicleStructure.Cell cell(BlockPos pos, IBlockState state, TileEntity tile) {
        tile.func_174878_a(pos); NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
        if (tile instanceof TileEntityCanopy) ((TileEntityCanopy) tile).large.write(tag);
        return new VehicleStructure.Cell(pos, state, tag);
    }
    static void run(WorldServer world, EntityPlayerMP player) {
        CapturedControlRuntimeChecks.run(world, player);
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // The seat sits at the structure origin with no tile data.
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        BlockPos screenPos = new BlockPos(2, 2, 2), lightPos = new BlockPos(4, 2, 2);
        BlockPos doorPos = new BlockPos(6, 2, 2), gearPos = new BlockPos(8, 0, 2);
        BlockPos canopyPos = new BlockPos(10, 2, 8);
        TileEntityAnimatedScreenSelector screen = new TileEntityAnimatedScreenSelector();
        // Both rows publish to CHANNEL: row 0 is "Door" and row 1 is "Level".
        screen.redstoneScreen(0).configureRows(Arrays.asList("Door", "Level"), Arrays.asList(
                ChannelList.of(CHANNEL), ChannelList.of(CHANNEL)), 0);
        // The "Level" row is a slider; the "Door" row stays an ordinary latch.
        screen.redstoneScreen(0).rows().get(1).slider = true;
        cells.add(cell(screenPos, ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(), screen));
        TileEntityProgrammableLight light = new TileEntityProgrammableLight();
        light.configure(0, 15, true, ChannelList.of(CHANNEL), 0, 1);
        cells.add(cell(lightPos, ModBlocks.PROGRAMMABLE_LIGHT.func_176223_P(), light));
        // The east neighbour has no channel of its own; the isOn check later expects it to light
        // through being joined to the channel-bound light.
        TileEntityProgrammableLight neighbor = new TileEntityProgrammableLight();
        neighbor.configure(0, 15, true, ChannelList.EMPTY, 0, 1);
        cells.add(cell(lightPos.func_177974_f(), ModBlocks.PROGRAMMABLE_LIGHT.func_176223_P(), neighbor));
        // Takes the first registered propulsion light that VehicleFlight.lift rejects; the check
        // fails if the registry has none.
        Block propulsion = null;
        for (Block block : Block.field_149771_c)
            if (block instanceof BlockPropulsionLight && !VehicleFlight.lift(block)) { propulsion = block; break; }
        require(propulsion != null, "propulsion fixture registered");
        BlockPos propulsionPos = lightPos.func_177981_b(3);
        TileEntityRedstoneLight thruster = new TileEntityRedstoneLight();
        // Brightness follows the signal, which the loop below checks by comparing getBrightness
        // with the channel level.
        thruster.configureSignalBrightness(true, 8); thruster.setRedstoneChannel(CHANNEL);
        cells.add(cell(propulsionPos, propulsion.func_176223_P(), thruster));
        Block door = Block.func_149684_b("evmevel:programmable_door");
        require(door != null, "door fixture registered");
        TileEntitySpaceDoor doorTile = new TileEntitySpaceDoor(); doorTile.setRedstoneChannel(CHANNEL);
        // The trigger is set by writing the tile to NBT, adding SpaceDoorTrigger = 1 and reading
        // it back through the tile's own load path.
        NBTTagCompound doorTag = doorTile.func_189515_b(new NBTTagCompound());
        doorTag.func_74768_a("SpaceDoorTrigger", 1); doorTile.func_145839_a(doorTag);
        // Only the lower half carries the configured tile; the upper half gets a fresh one.
        cells.add(cell(doorPos, door.func_176223_P().func_177226_a(BlockDoor.field_176523_O, BlockDoor.EnumDoorHalf.LOWER), doorTile));
        cells.add(cell(doorPos.func_177984_a(), door.func_176223_P().func_177226_a(BlockDoor.field_176523_O,
                BlockDoor.EnumDoorHalf.UPPER), new TileEntitySpaceDoor()));
        // Picks the first telescopic gear that is not the non-wheeled variant.
        BlockTelescopicLandingGear gear = null;
        for (Block block : Block.field_149771_c)
            if (block instanceof BlockTelescopicLandingGear && !(block instanceof BlockNonWheeledLandingGear)) { gear = (BlockTelescopicLandingGear) block; break; }
        require(gear != null, "gear registered");
        TileEntityLandingGear gearTile = new TileEntityLandingGear(); gearTile.setRedstoneChannel(CHANNEL);
        cells.add(cell(gearPos, gear.func_176223_P(), gearTile));
        BlockCanopy canopy = (BlockCanopy) Block.func_149684_b("evmevel:canopy");
        // Each canopy cell is anchored at canopyPos, and the "channel opens canopy" check reads
        // targetOpen from the anchor tile.
        for (BlockPos pos : canopy.cells(canopyPos, EnumFacing.NORTH, canopy.length)) {
            TileEntityCanopy tile = new TileEntityCanopy(); tile.func_174878_a(pos); tile.anchor = canopyPos;
            tile.large.redstone = true; tile.large.channels = ChannelList.of(CHANNEL);
            cells.add(cell(pos, canopy.func_176223_P(), tile));
        }
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1));
        // A yaw of 90 makes local and world axes differ, so the aiming code must really convert
        // between the two frames.
        craft.func_70107_b(400.0, 170.0, 80.0); craft.field_70177_z = 90.0F;
        try {
            // Give the view propulsive movement against the propulsion light's facing.
            craft.view.propulsionLevel = 3;
            // The facing's unit vector scaled by -0.2 points against the light's facing, e.g. a
            // facing vector (0,0,1) gives motion (0,0,-0.2).
            craft.view.propulsionMotion = new Vec3d(propulsion.func_176223_P()
                    .func_177229_b(BlockPropulsionLight.FACING).func_176730_m()).func_186678_a(-0.2D);
            craft.signals.tick();
            // The view's tile was rebuilt from the cell's NBT, so this instance, not the fixture
            // object, is the one clicks change.
            screen = (TileEntityAnimatedScreenSelector) craft.view.func_175625_s(screenPos);
            // item 0 is the Door latch row and item 1 is the Level slider row.
            for (int item = 0; item < 2; item++) {
                Vec3d local = null, lookRay = null; IBlockState screenState = craft.view.func_180495_p(screenPos);
                // Find a local ray that hits this row stably near the right edge,
                // then aim the player along it in world space.
                for (int yy = 0; yy <= 32 && local == null; yy++)
                    for (int xx = 0; xx <= 32 && local == null; xx++) {
                        Vec3d start = new Vec3d(xx / 32.0D, yy / 32.0D, -2.0D), end = start.func_72441_c(0.0D, 0.0D, 4.0D);
                        if (RedstoneScreenInteractions.hitRow(screenState, screen, 0, start, end, 2) != item) continue;
                        // The same row must also be hit 0.01 above and below, so a ray on a row
                        // boundary is rejected.
                        if (RedstoneScreenInteractions.hitRow(screenState, screen, 0, start.func_72441_c(0.0D, .01D, 0.0D), end.func_72441_c(0.0D, .01D, 0.0D), 2) != item) continue;
                        if (RedstoneScreenInteractions.hitRow(screenState, screen, 0, start.func_72441_c(0.0D, -.01D, 0.0D), end.func_72441_c(0.0D, -.01D, 0.0D), 2) != item) continue;
                        // The column value from hitColumn must fall in [90, 100).
                        if (!(RedstoneScreenInteractions.hitColumn(screenState, screen, 0, start, end) >= 90.0D
                                && RedstoneScreenInteractions.hitColumn(screenState, screen, 0, start, end) < 100.0D)) continue;
                        // Adding screenPos turns the screen-relative points into craft-local
                        // coordinates for toWorld.
                        local = start.func_178787_e(new Vec3d(screenPos)); lookRay = end.func_178787_e(new Vec3d(screenPos));
                    }
                require(local != null, "screen row has a clickable display plane");
                Vec3d localEye = local; Vec3d worldEye = craft.toWorld(localEye);
                Vec3d worldLook = craft.toWorld(lookRay).func_178788_d(worldEye);
                // The feet go one eye height below worldEye, so the player's eye lands exactly on
                // the chosen point.
                player.func_70634_a(worldEye.field_72450_a, worldEye.field_72448_b - player.func_70047_e(), worldEye.field_72449_c);
                // Yaw comes from atan2(-x, z) and pitch from the look vector's rise over its
                // horizontal length; e.g. a look of (0,0,1) gives yaw 0 and pitch 0.
                player.field_70177_z = (float) Math.toDegrees(Math.atan2(-worldLook.field_72450_a, worldLook.field_72449_c));
                player.field_70125_A = (float) -Math.toDegrees(Math.atan2(worldLook.field_72448_b, Math.hypot(worldLook.field_72450_a, worldLook.field_72449_c)));
                // Sneaking is cleared and head yaw is matched to body yaw before the look is read
                // back.
                player.func_70095_a(false); player.field_70759_as = player.field_70177_z;
                // Rebuilds the ray from the player's actual eye and float angles over a 5-block
                // reach, then maps it back to the local frame; this confirms the aim still hits
                // the intended row after rounding.
                Vec3d playerLocal = craft.toLocal(player.func_174824_e(1.0F)).func_178788_d(new Vec3d(screenPos));
                Vec3d playerLocalLook = craft.toLocal(player.func_174824_e(1.0F).func_178787_e(Vec3d.func_189986_a(player.field_70125_A, player.field_70177_z).func_186678_a(5.0D)))
                        .func_178788_d(new Vec3d(screenPos));
                require(RedstoneScreenInteractions.hitRow(screenState, screen, 0, playerLocal, playerLocalLook, 2) == item,
                        "aim maps to intended row " + item + " eye=" + playerLocal + " end=" + playerLocalLook + " wanted=" + local);
                require(craft.signals.click(screenPos, player), "rotated onboard row click " + item);
                // The channel must be live straight after the click, before the next signal tick.
                require(RedstoneChannels.level(world, CHANNEL) > 0, "screen publishes to parent channel");
                craft.signals.tick();
                // The slider's selected value is what the channel carries.
                if (item == 1) require(RedstoneChannels.level(world, CHANNEL)
                        == screen.redstoneScreen(0).rows().get(1).segmentValue(2), "slider changes parent channel to its selected numeric level");
                require(((TileEntityAnimatedScreenSelector) craft.view.func_175625_s(lightPos)).getSignalLevel() > 0,
                        "programmable light receives level");
                require(((TileEntityProgrammableLight) craft.view.func_175625_s(lightPos.func_177974_f())).isOn(), "joined light receives assembly signal");
                // The propulsion light's brightness must match the channel level exactly.
                require(((TileEntityRedstoneLight) craft.view.func_175625_s(propulsionPos)).getBrightness()
                        == RedstoneChannels.level(world, CHANNEL), "configured propulsion light follows channel level");
                // OPEN on the lower door half and EXTENDED on the gear are read from block state
                // in the view.
                require((Boolean) craft.view.func_180495_p(doorPos).func_177229_b(BlockDoor.field_176519_b), "remote channel opens door");
                require(((TileEntityCanopy) craft.view.func_175625_s(canopyPos)).targetOpen, "channel opens canopy");
                require((Boolean) craft.view.func_180495_p(gearPos).func_177229_b(BlockTelescopicLandingGear.EXTENDED), "channel extends gear");
            }
            // Row 0 is captured now so its highlight can be checked after the external latch turns
            // off.
            RedstoneScreenContents.Row row = ((TileEntityAnimatedScreenSelector) craft.view.func_175625_s(screenPos)).redstoneScreen(0).rows().get(0);
            // An external latch on the same channel drives the onboard receivers.
            ExternalLatch external = new ExternalLatch(world); external.func_174878_a(new BlockPos(432, 170, 88));
            RedstoneChannels.register(external);
            try {
                // Moving the craft onto the latch's own coordinates places it inside that range.
                craft.func_70107_b(432.0D, 170.0D, 88.0D); craft.signals.tick(); // enter proximity
                // Turning the latch off must close the door while the gear stays extended, because
                // the craft is not hovering.
                RedstoneChannels.latchChanged(external, false); craft.signals.tick();
                require(!(Boolean) craft.view.func_180495_p(doorPos).func_177229_b(BlockDoor.field_176519_b)
                        && (Boolean) craft.view.func_180495_p(gearPos).func_177229_b(BlockTelescopicLandingGear.EXTENDED),
                        "Taxi closes the door but keeps ground supports extended");
                // Hover is set on both the craft and its view, and the latch is switched on then
                // off so retraction comes from a real change.
                craft.hover = true; craft.view.hover = true;
                RedstoneChannels.latchChanged(external, true); craft.signals.tick();
                RedstoneChannels.latchChanged(external, false); craft.signals.tick();
                require(!(Boolean) craft.view.func_180495_p(gearPos).func_177229_b(
                        BlockTelescopicLandingGear.EXTENDED), "Hover accepts redstone gear retraction");
                craft.hover = false; craft.view.hover = false;
                require(!row.active(), "world latch updates onboard row highlight");
                // The channel is off while the view still has movement; the
                // propulsion light must stay unpowered.
                require(!(Boolean) craft.view.func_180495_p(propulsionPos)
                        .func_177229_b(BlockPropulsionLight.POWERED), "explicit propulsion channel turns off despite movement brightness");
            } finally { RedstoneChannels.unregister(external); }
            // The plan is built from the craft after the latch checks, with the hover flags
            // cleared again.
            VehicleRotation.Plan plan = VehicleRotation.plan(craft);
            VehicleWorld parked = new VehicleWorld(world, plan.structure);
            // Only gear roots are checked, meaning gear cells whose LOWER property is false.
            for (VehicleStructure.Cell cell : plan.structure.cells)
                if (cell.state.func_177230_c() == gear && !cell.state.func_177229_b(BlockTelescopicLandingGear.LOWER)) {
                    require(cell.state.func_177229_b(BlockTelescopicLandingGear.EXTENDED), "parking forces extended root");
                    require(((TileEntityLandingGear) parked.func_175625_s(cell.pos)).progress == 1.0F, "parking settles extension");
                    require(plan.structure.at(cell.pos.func_177977_b()) != null, "parking includes previously absent lower cell");
                    // The parked structure's lowest collision point must be no more than 0.5 below
                    // the craft's current lowest point.
                    require(plan.origin.func_177956_o() + new VehicleCollision(parked).bounds.field_72338_b
                            >= craft.field_70163_u + craft.collision.bounds.field_72338_b - 0.5D,
                            "parking keeps extended feet above the current support height");
                    // Loads the chunk of every target position before parking is tried.
                    for (VehicleStructure.Cell target : plan.structure.cells)
                        world.func_175726_f(plan.origin.func_177971_a(target.pos));
                    // Occupy the cell below the gear root; parking must then be
                    // refused without changing the craft.
                    BlockPos blocked = plan.origin.func_177971_a(cell.pos.func_177977_b());
                    world.func_180501_a(blocked, Blocks.field_150348_b.func_176223_P(), 2);
                    // The structure NBT written here is compared after the failed park, to show
                    // the craft was not changed.
                    NBTTagCompound before = craft.structure.write();
                    boolean refused = false;
                    try {
                        // Parking must throw here, because the cell below the gear root now holds
                        // stone.
                        VehicleTransfer.park(world, craft, plan.origin, null);
                    } catch (Exception expected) {
                        refused = true;
                    }
                    // A refusal only counts if the craft is still alive, its structure NBT is
                    // unchanged and no transfer is pending in the world.
                    require(refused && !craft.field_70128_L && before.equals(craft.structure.write())
                            && !VehicleTransfer.pending(world), "blocked extension refuses conversion without mutating craft");
                    // The stone is removed so the world is left as it was before the check.
                    world.func_175698_g(blocked);
                }
        } finally { craft.func_70106_y(); }
        // Runs after the craft is killed, so any source the craft left on the channel would show
        // here.
        require(RedstoneChannels.level(world, CHANNEL) == 0, "unloaded vehicle leaves no source behind");
        System.out.println("[evmevel][reprolab] vehicle-channels PASS rotated-screen-buttons sliders world-latch door canopy lights gear extended-parking cleanup");
    }
    /**
     * A minimal world-side latch fixed to CHANNEL with range 16; its setters ignore their input,
     * and its on state changes only through applyLinkedLatch.
     */
    private static final class ExternalLatch extends TileEntity implements RedstoneChannelLatch {
        boolean on;
        /**
         * The latch counts as active only while it has a world and has not been invalidated.
         */
        @Override public boolean isChannelMemberActive() { return func_145831_w() != null && !func_145837_r(); }
        @Override public ChannelList transmittedChannels() { return getRedstoneChannels(); }
        @Override public int transmissionRange() { return 16; }
        ExternalLatch(WorldServer world) { func_145834_a(world); }
        @Override public TileEntity channelTile() { return this; }
        @Override public int getRedstoneChannel() { return CHANNEL; }
        @Override public void setRedstoneChannel(int ignored) { }
        @Override public boolean hasLocalRedstoneSignal() { return on; }
        @Override public void setChannelSignal(boolean ignored) { }
        @Override public boolean isChannelLatch() { return true; }
        @Override public boolean latchOn() { return on; }
        @Override public void applyLinkedLatch(boolean value) { on = value; }
    }
}

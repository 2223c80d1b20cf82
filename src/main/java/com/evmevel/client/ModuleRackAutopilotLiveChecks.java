/*
 * Drives a client-side, tick-by-tick live check of the module rack's autopilot modules: it plays
 * through Survival insertion, the route indicator on the baked model, per-module GUI settings,
 * refused stale and unpermitted settings packets, the marker picker, channel forwarding to two
 * modules, extraction, legacy block migration, vehicle navigation and reload, and public update
 * data. All progress lives in shared static counters, so tick must be called once per client tick
 * from a single driver. Each stage returns false until its precondition is visible and then
 * advances with next, which restarts the per-stage age. Server-side steps run through
 * ModuleRackLiveChecks.server, and any failed need throws with the stage and age.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockModuleRack;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.copier.PhysicalTileFactory;
import com.evmevel.items.ModItems;
import com.evmevel.network.MessageModuleAutopilot;
import com.evmevel.network.PacketHandler;
import com.evmevel.rack.AutopilotModuleSettings;
import com.evmevel.rack.LegacyAutopilotMigration;
import com.evmevel.rack.ModuleAutopilotData;
import com.evmevel.rack.ModuleAutopilots;
import com.evmevel.rack.ModuleRackGeometry;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityWaypoint;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Client-only holder of a static state machine; stage picks the current step, wait counts ticks in
 * that step, checks counts every need call, and done latches success.
 */
@SideOnly(Side.CLIENT)
final class ModuleRackAutopilotLiveChecks {
    private static int stage, wait, checks; private static boolean done;
    /**
     * Every rack lookup and click targets the rack position chosen by ModuleRackLiveChecks, so
     * that rack must already be placed before stage 0 can advance.
     */
    private static BlockPos at() { return ModuleRackLiveChecks.placedRackPosition(); }
    private static EntityPlayerMP actor(Minecraft mc) { return ModuleRackLiveChecks.player(mc); }
    /**
     * Returns null when the tile at the rack position is missing or of another type; later stages
     * rely on stage 0 having seen a non-null rack.
     */
    private static TileEntityModuleRack rack(World world) { return world.func_175625_s(at()) instanceof TileEntityModuleRack ? (TileEntityModuleRack) world.func_175625_s(at()) : null; }
    /**
     * Counts the check even when it passes, and on failure aborts the whole run with the current
     * stage and age in the message.
     */
    private static void need(boolean value, String reason) { checks++; if (!value) throw new IllegalStateException("Rack Autopilot stage=" + stage + " age=" + wait + ": " + reason); }
    /**
     * Resetting wait here gives every stage its own 240-tick budget, enforced in tick.
     */
    private static void next(int value) { stage = value; wait = 0; }
    /**
     * Runs on the server: selects hotbar slot 0, puts the stack in the main hand, empties the off
     * hand and pushes the container state, so the client sees the change one or more ticks later.
     */
    private static void held(Minecraft mc, ItemStack stack) throws Exception { ModuleRackLiveChecks.server(mc, () -> { EntityPlayerMP player = actor(mc); player.field_71071_by.field_70461_c = 0; player.func_184611_a(EnumHand.MAIN_HAND, stack); player.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a); player.field_71069_bz.func_75142_b(); }); }
    /**
     * Simulates a real right-click on the rack's south face through the client controller, so the
     * normal player packet path is exercised.
     */
    private static void use(Minecraft mc, int slot) {
        // A negative slot aims at the middle top edge of the face instead of a module slot; for
        // example slot -1 hits (x+0.5, y+0.98, z+1.0), while slot 0 hits x+7/16 at that slot's
        // center height scaled from 16ths.
        double u = slot < 0 ? 0.5D : 7.0D / 16.0D;
        double v = slot < 0 ? 0.98D : ModuleRackGeometry.slotCenterY(slot) / 16.0D;
        // The check fails unless the interaction reports SUCCESS.
        need(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, at(), EnumFacing.SOUTH, new Vec3d(at().func_177958_n() + u, at().func_177956_o() + v, at().func_177952_p() + 1.0D), EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS, "ordinary consuming Rack player packet");
    }
    /**
     * If gui is null the button is null and need throws before the click, so no null access
     * happens; the click lands at the button's horizontal center, 10 pixels below its top, with
     * the given mouse button.
     */
    private static void click(GuiModuleRack gui, int id, int mouse) throws Exception { GuiButton button = gui == null ? null : gui.control(id); need(button != null && button.field_146124_l, "Rack control " + id); gui.func_73864_a(button.field_146128_h + button.field_146120_f / 2, button.field_146129_i + 10, mouse); }
    /**
     * Reads the GUI's private channels text field by reflection; a rename of that field makes this
     * throw.
     */
    private static GuiTextField channels(GuiModuleRack gui) throws Exception { Field field = GuiModuleRack.class.getDeclaredField("channels"); field.setAccessible(true); return (GuiTextField) field.get(gui); }
    /**
     * Saves the current framebuffer as module_rack_autopilot_<name>.png in the given directory.
     */
    private static void shot(Minecraft mc, File directory, String name) throws Exception { ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png", new File(directory, "module_rack_autopilot_" + name + ".png")); }
    /**
     * Returns true only once all stages have passed; a false return means call again next tick.
     */
    static boolean tick(Minecraft mc, File directory) throws Exception {
        // wait is incremented before any stage logic, so a freshly advanced stage first runs with
        // wait 1.
        if (done) return true; TileEntityModuleRack rack = rack(mc.field_71441_e); GuiModuleRack gui = mc.field_71462_r instanceof GuiModuleRack ? (GuiModuleRack) mc.field_71462_r : null; wait++;
        // Logs progress every 80 ticks of a stage, at ages 80 and 160, before the hard limit.
        if (wait % 80 == 0) System.out.println("[evmevel][reprolab] Rack Autopilot waiting stage=" + stage + " age=" + wait + " mode=" + mc.field_71442_b.func_178889_l() + " held=" + mc.field_71439_g.func_184614_ca() + " position=" + mc.field_71439_g.func_174791_d() + " screen=" + mc.field_71462_r);
        // Fails at age 240, so each stage has at most 239 ticks to see its precondition.
        need(wait < 240, "bounded mode=" + mc.field_71442_b.func_178889_l() + " held=" + mc.field_71439_g.func_184614_ca() + " position=" + mc.field_71439_g.func_174791_d() + " screen=" + mc.field_71462_r);
        // These two settings flags and the cleared chat are reapplied on every tick rather than
        // once.
        mc.field_71474_y.field_82881_y = false; mc.field_71474_y.field_74319_N = false; mc.field_71456_v.func_146158_b().func_146231_a(true);
        // Stage 0 waits for the rack and Survival mode, then gives exactly two modules so stage 2
        // can prove one was consumed.
        if (stage == 0) { if (rack == null || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL) return false; held(mc, new ItemStack(ModItems.AUTOPILOT_MODULE, 2)); next(1); }
        else if (stage == 1) { if (!(mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.AUTOPILOT_MODULE) || mc.field_71439_g.func_184614_ca().func_190916_E() != 2) return false; use(mc, 0); next(2); }
        else if (stage == 2) {
            // Insertion is proven by the slot 0 module kind being 2, one module left in hand, and
            // no rack animation still running.
            if (rack == null || rack.moduleKind(0) != 2 || !(mc.field_71439_g.func_184614_ca().func_190916_E() == 1) || ModuleRackAnimation.activeCount() != 0) return false;
            // Fetches the quads of the rack's block model for its extended state, which carries
            // the seated module.
            IBlockState state = mc.field_71441_e.func_180495_p(at()); IBakedModel model = mc.func_175602_ab().func_184389_a(state); List<BakedQuad> quads = model.func_188616_a(state.func_177230_c().getExtendedState(state, mc.field_71441_e, at()), null, 0L);
            // At least 53 quads must use the indicator texture; the hand is then emptied so the
            // next use opens the GUI instead of inserting.
            need(quads.stream().filter(q -> q.func_187508_a().func_94215_i().equals("evmevel:blocks/module_rack/indicators")).count() >= 53L, "actual seated abstract route indicator, distinct from blank cassette"); held(mc, ItemStack.field_190927_a); next(3);
        } else if (stage == 3) { if (!(mc.field_71439_g.func_184614_ca().func_190926_b())) return false; use(mc, -1); next(4); }
        else if (stage == 4) { if (gui == null) return false; click(gui, 102, 0); click(gui, 201, 0); click(gui, 2, 1); next(5); }
        else if (stage == 5) { if (rack.moduleSettings(0).activation != 0) return false; GuiTextField field = channels(gui); need(field != null, "standard receive channels field"); field.func_146180_a("73, 74"); click(gui, 2, 0); next(6); }
        else if (stage == 6) {
            // Waits for both the activation mode set in stage 5 and the channels 73 and 74 to
            // reach the client rack.
            if (rack.moduleSettings(0).activation != 1 || !(rack.moduleSettings(0).channels.equals(ChannelList.of(73, 74)))) return false;
            ModuleRackLiveChecks.server(mc, () -> {
                EntityPlayerMP player = actor(mc);
                TileEntityModuleRack host = rack(player.field_70170_p);
                // The current insertion sequence identifies the installed module; sequence plus
                // one stands for a module that is no longer installed.
                long sequence = host.getInsertionSequence(0);
                // Deliberately different settings, so any accepted packet would visibly change
                // channels and activation.
                AutopilotModuleSettings wrong = new AutopilotModuleSettings(ChannelList.of(91), 2, "minecraft:concrete", 3);
                // Calls the server handler directly with a stale sequence and requires refusal.
                need(!MessageModuleAutopilot.apply(player, new MessageModuleAutopilot(player.field_71070_bA.field_75152_c, at(), 0, sequence + 1L, wrong)), "stale installed module sequence refused");
                // Temporarily clears the player's field_75099_e capability flag; the finally block
                // restores it even when need throws.
                boolean edit = player.field_71075_bZ.field_75099_e; player.field_71075_bZ.field_75099_e = false;
                try { need(!MessageModuleAutopilot.apply(player, new MessageModuleAutopilot(player.field_71070_bA.field_75152_c, at(), 0, sequence, wrong)), "module permission refusal"); }
                finally { player.field_71075_bZ.field_75099_e = edit; }
            });
            // Sends a real packet whose window id is one past the open container's, so stage 7 can
            // confirm the server ignored it.
            PacketHandler.INSTANCE.sendToServer(new MessageModuleAutopilot(gui.field_147002_h.field_75152_c + 1, at(), 0, rack.getInsertionSequence(0), new AutopilotModuleSettings(ChannelList.of(91), 2, "minecraft:concrete", 3))); shot(mc, directory, "receiving"); next(7);
        } else if (stage == 7) {
            // Waits 8 ticks for any reply, then requires the stage 6 settings unchanged.
            if (wait < 8) return false; need(rack.moduleSettings(0).activation == 1 && rack.moduleSettings(0).channels.equals(ChannelList.of(73, 74)), "real stale-window C2S refused");
            // Clicks control 200, then gives three items of block field_150325_L with metadata 14
            // in inventory slot 1 as the marker sample.
            click(gui, 200, 0); ModuleRackLiveChecks.server(mc, () -> { EntityPlayerMP player = actor(mc); player.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150325_L, 3, 14)); player.field_71069_bz.func_75142_b(); }); next(70);
        } else if (stage == 70) {
            // Reads the client copy of slot 1, which appears only after the server sync.
            ItemStack sample = mc.field_71439_g.field_71071_by.func_70301_a(1);
            if (wait < 3 || sample.func_190916_E() != 3 || sample.func_77960_j() != 14) return false;
            // The route picker is private, so it is read by reflection.
            Field field = GuiModuleRack.class.getDeclaredField("routePicker"); field.setAccessible(true); InventorySamplePicker picker = (InventorySamplePicker) field.get(gui);
            // Clicks at the picker origin plus (26, 24), the cell meant to hold slot 1's sample.
            need(picker != null, "existing non-consuming marker picker"); gui.func_73864_a(picker.x + 18 + 8, picker.y + 16 + 8, 0); next(71);
        } else if (stage == 71) {
            // The marker must become minecraft:wool with metadata 14, taken from the sample.
            if (wait < 3 || !(rack.moduleSettings(0).marker.equals("minecraft:wool")) || rack.moduleSettings(0).markerMetadata != 14) return false;
            // Slot 1 must still hold 3 items, showing the picker did not consume them; then the
            // GUI is closed with control 1 and a single module is put in hand.
            need(mc.field_71439_g.field_71071_by.func_70301_a(1).func_190916_E() == 3, "marker picker preserves sampled items and color metadata"); shot(mc, directory, "general"); click(gui, 1, 0); held(mc, new ItemStack(ModItems.AUTOPILOT_MODULE)); next(8);
        } else if (stage == 8) { if (!(mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.AUTOPILOT_MODULE)) return false; use(mc, 2); next(9); }
        else if (stage == 9) {
            // Waits until the second module sits in slot 2 and the hand is empty.
            if (rack.autopilotCount() != 2 || !(mc.field_71439_g.func_184614_ca().func_190926_b())) return false;
            ModuleRackLiveChecks.server(mc, () -> {
                EntityPlayerMP player = actor(mc); TileEntityModuleRack host = rack(player.field_70170_p);
                // Gives slot 2 settings different from slot 0 (channel 74 only), proving settings
                // are per module.
                need(host.configureModule(2, host.getInsertionSequence(2), new AutopilotModuleSettings(ChannelList.of(74), 1, "minecraft:concrete", 4)), "second module has independent existing receiver settings");
                // Places a second rack three blocks away to act as the redstone transmitter.
                BlockPos source = at().func_177985_f(3); Block block = Block.func_149684_b("evmevel:module_rack");
                player.field_70170_p.func_180501_a(source, block.func_176223_P(), 3); TileEntityModuleRack sender = (TileEntityModuleRack) player.field_70170_p.func_175625_s(source);
                // The sender gets a blank module and transmits on 73 and 74; the deferred tile
                // flush makes the signal take effect before the checks below.
                sender.insertModule(0, new ItemStack(ModItems.BLANK_MODULE), false); sender.setEmitsRedstone(true); TransmitterSlots.configure(sender.output, ChannelList.of(73, 74), 32, false); DeferredTileLoad.flush(player.field_70170_p);
                // Both inserted modules must report AutopilotEnabled in their item state after the
                // channel signal.
                need(ModuleAutopilotData.state(host.getStackInSlot(0)).func_74767_n("AutopilotEnabled") && ModuleAutopilotData.state(host.getStackInSlot(2)).func_74767_n("AutopilotEnabled"), "real channel bank forwards receiving power to every inserted module");
                // With two navigation modules the host stays disabled rather than picking one, and
                // both items stay counted.
                need(host.autopilotCount() == 2 && !host.enabled() && ModuleAutopilots.count(host) == 2, "multiple navigation modules retain their items and refuse silent controller selection");
            }); use(mc, 2); next(10);
        } else if (stage == 10) {
            // Using slot 2 with an empty hand extracts the second module back into the hand.
            if (rack.autopilotCount() != 1 || mc.field_71439_g.func_184614_ca().func_190926_b()) return false; need(mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.AUTOPILOT_MODULE, "ordinary extraction returns the one physical module");
            // Runs the legacy migration and vehicle navigation checks on the server thread.
            ModuleRackLiveChecks.server(mc, () -> { physicalLegacy(mc); navigation(actor(mc).func_71121_q()); }); next(11);
        } else if (stage == 11) {
            // Serialises the rack and rebuilds it through PhysicalTileFactory; slot 0 channels
            // must survive, and the update tag must omit Items and RackLegacyAutopilot.
            ModuleRackLiveChecks.server(mc, () -> { EntityPlayerMP player = actor(mc); TileEntityModuleRack host = rack(player.field_70170_p); NBTTagCompound before = host.func_189515_b(new NBTTagCompound()); TileEntity restored = PhysicalTileFactory.create(player.func_71121_q(), player.field_70170_p.func_180495_p(at()), before); need(restored instanceof TileEntityModuleRack && ((TileEntityModuleRack) restored).moduleSettings(0).channels.equals(ChannelList.of(73, 74)), "physical module settings survive native reload factory"); need(!host.func_189517_E_().func_74764_b("Items") && !host.func_189517_E_().func_74764_b("RackLegacyAutopilot"), "public Rack data excludes owned items and legacy backup"); navigationVisual(); });
            // The migration writer runs only when the system property
            // evmevel.moduleRackMigrationPhase equals write; done then makes every later tick
            // return true at once.
            if ("write".equals(System.getProperty("evmevel.moduleRackMigrationPhase", ""))) ModuleRackMigrationLiveChecks.write(mc, directory); done = true; System.out.println("[evmevel][reprolab] module-rack PASS autopilot checks=" + checks + " SurvivalInsert/routeIcon/perModuleTabs/receiverForwarding/previous/C2S/stale/permissions/extract/oldPhysicalMigration/oldSnapshot/reload"); return true;
        }
        return false;
    }

    /**
     * Uses two racks that are never placed in a world, so only update tag and data packet handling
     * is exercised.
     */
    private static void navigationVisual() {
        TileEntityModuleRack source = new TileEntityModuleRack();
        TileEntityModuleRack viewer = new TileEntityModuleRack();
        ItemStack module = new ItemStack(ModItems.AUTOPILOT_MODULE);
        NBTTagCompound privateState = new NBTTagCompound();
        privateState.func_74778_a("PrivateRouteMarker", "private-rack-snapshot");
        ModuleAutopilotData.state(module, privateState);
        need(source.insertModule(0, module, false), "standalone rack owns navigation module");
        source.departureOwner = UUID.randomUUID();
        source.departureSeat = new BlockPos(13, 45, 67);
        source.setEnabled(true);
        source.setStatus("Waiting for owner");
        NBTTagCompound update = source.func_189517_E_();
        // The update tag must leak neither items, the private snapshot string nor any
        // AutopilotDeparture data.
        need(!update.func_74764_b("Items") && !update.toString().contains("private-rack-snapshot") && !update.toString().contains("AutopilotDeparture"), "public navigation label keeps ownership and departure positions private");
        viewer.handleUpdateTag(update);
        // The receiving rack gets enabled and status but must keep departure seat and owner null.
        need(viewer.enabled() && viewer.status.equals("Waiting for owner") && viewer.departureSeat == null && viewer.departureOwner == null, "chunk update installs only public navigation state");
        source.setEnabled(false);
        // A data packet after disabling must turn the viewer off and reset its status to Off.
        viewer.onDataPacket(null, source.func_189518_D_());
        need(!viewer.enabled() && viewer.status.equals("Off"), "live update clears the navigation label and flag");
        // A 300-character status must arrive trimmed to exactly 256 characters.
        source.setStatus(new String(new char[300]).replace('\0', 'x'));
        viewer.onDataPacket(null, source.func_189518_D_());
        // Length 256 shows the bound applies on the packet path as well.
        need(viewer.status.length() == 256, "public navigation label is bounded");
    }

    /**
     * Builds a two-block ground vehicle (rack facing UP, pilot seat facing EAST above it), drives
     * it along a four-block strip and checks that the route survives a save and reload.
     */
    private static void navigation(WorldServer world) {
        BlockPos base = at().func_177970_e(12);
        // Places four blocks of field_192443_dR below base at x offsets 0 to 3, the strip the
        // vehicle travels along.
        for (int x = 0; x <= 3; x++) world.func_180501_a(base.func_177965_g(x).func_177977_b(), Blocks.field_192443_dR.func_176223_P(), 2);
        TileEntityModuleRack rack = new TileEntityModuleRack();
        // Tiles are positioned at the structure origin so their saved NBT matches the cell
        // positions.
        rack.func_174878_a(BlockPos.field_177992_a);
        rack.insertModule(0, new ItemStack(ModItems.AUTOPILOT_MODULE), false);
        TileEntityPilotSeat seat = new TileEntityPilotSeat();
        seat.func_174878_a(BlockPos.field_177992_a.func_177984_a());
        Block block = Block.func_149684_b("evmevel:module_rack");
        List<VehicleStructure.Cell> cells = Arrays.asList(
            new VehicleStructure.Cell(BlockPos.field_177992_a, block.func_176223_P().func_177226_a(BlockModuleRack.FACING, EnumFacing.UP), rack.func_189515_b(new NBTTagCompound())),
            new VehicleStructure.Cell(BlockPos.field_177992_a.func_177984_a(), ModBlocks.PILOT_SEAT.func_176223_P().func_177226_a(BlockPilotSeat.FACING, EnumFacing.EAST), seat.func_189515_b(new NBTTagCompound())));
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        // The seat cell is passed as the structure's reference cell with EAST as heading.
        craft.install(new VehicleStructure(cells, BlockPos.field_177992_a.func_177984_a(), EnumFacing.EAST, 1));
        craft.func_70107_b(base.func_177958_n(), base.func_177956_o(), base.func_177952_p());
        TileEntityAutopilot controller = craft.autopilot.controller();
        need(controller instanceof TileEntityModuleRack, "vehicle selects actual installed module host with vertical front");
        // Raising then dropping the channel signal gives a single pulse to start the route.
        controller.setChannelSignal(true); controller.setChannelSignal(false);
        try {
            // After 12 ticks the vehicle must have moved more than 0.10 in x and still be enabled,
            // following the seat's EAST heading.
            for (int tick = 0; tick < 12; tick++) craft.autopilot.tick();
            need(craft.field_70165_t > base.func_177958_n() + 0.10D && controller.enabled(), "module follows pilot-seat heading, never old Autopilot block FACING");
            // Signals are persisted before writing the structure so the saved copy holds current
            // channel state.
            craft.signals.persist(); NBTTagCompound saved = craft.structure.write();
            NBTTagCompound journey = craft.autopilot.write();
            EntityGroundVehicle restored = new EntityGroundVehicle(world);
            restored.install(VehicleStructure.read(saved));
            restored.func_70107_b(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v);
            restored.field_70177_z = craft.field_70177_z;
            restored.autopilot.read(journey);
            craft.func_70106_y();
            craft = restored;
            controller = craft.autopilot.controller();
            // Runs at most 100 ticks, stopping early once the controller disables itself.
            for (int tick = 0; tick < 100 && controller.enabled(); tick++) craft.autopilot.tick();
            // Success needs status End of route and x within 0.025 of base plus 3, the last strip
            // block.
            need(!controller.enabled() && controller.status.equals("End of route") && Math.abs(craft.field_70165_t - base.func_177958_n() - 3.0D) < 0.025D, "typed module route and runtime survive saved vehicle reload and end at exact marker");
        } finally { craft.func_70106_y(); }
    }

    /**
     * Converts a real legacy autopilot block into a rack in place and checks that old snapshots
     * still load as the old type.
     */
    private static void physicalLegacy(Minecraft mc) {
        EntityPlayerMP player = actor(mc); WorldServer world = player.func_71121_q(); BlockPos legacy = at().func_177965_g(3);
        world.func_180501_a(legacy, ModBlocks.AUTOPILOT.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, EnumFacing.WEST), 3);
        TileEntityAutopilot old = (TileEntityAutopilot) world.func_175625_s(legacy); NBTTagCompound raw = old.func_189515_b(new NBTTagCompound());
        // Adds a foreign field, opaque ForgeCaps, departure time 37 and trigger 0 to the raw NBT
        // before reloading it into the tile.
        raw.func_74778_a("ForeignNavigationData", "untouched old computer"); NBTTagCompound caps = new NBTTagCompound(); caps.func_74778_a("OpaqueState", "minecraft:air retained exactly"); raw.func_74782_a("ForgeCaps", caps); raw.func_74772_a("AutopilotDepartureAt", 37L); raw.func_74768_a("AutopilotTrigger", 0);
        // Authorisation is granted after the reload, and before captures the full pre-conversion
        // state for the snapshot checks.
        old.func_145839_a(raw); WorldActionAuthorization.authorize(old, player); NBTTagCompound before = old.func_189515_b(new NBTTagCompound());
        TileEntityModuleRack converted = LegacyAutopilotMigration.convert(old);
        // The converted rack must be the tile at the same position, with block facing WEST carried
        // over.
        need(converted != null && world.func_175625_s(legacy) == converted && world.func_180495_p(legacy).func_177229_b(BlockModuleRack.FACING) == EnumFacing.WEST, "actual legacy block becomes one same-position Rack with its own facing property");
        NBTTagCompound saved = converted.func_189515_b(new NBTTagCompound());
        need(converted.autopilotCount() == 1 && converted.departureAt == 37L && saved.func_74775_l("ForgeCaps").equals(caps) && saved.func_74779_i("ForeignNavigationData").equals("untouched old computer"), "legacy capabilities/navigation/unknown fields remain exact on physical host");
        need(player.func_110124_au().equals(WorldActionAuthorization.actorId(converted)), "trusted existing automation authorization rebinds to physical Rack identity");
        // The offset is origin minus the legacy position; for example a block at (10,64,5) gets
        // offset (-10,-64,-5), moving the saved tile to the origin.
        NBTTagCompound relative = VehicleTileData.translated(before, BlockPos.field_177992_a.func_177973_b(legacy));
        // Builds a display-only structure with the old block at the origin, as a saved vehicle
        // would hold it.
        VehicleStructure previous = VehicleStructure.display(Collections.singletonList(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.AUTOPILOT.func_176223_P(), relative)));
        VehicleWorld view = new VehicleWorld(world, previous); TileEntity snapshot = view.func_175625_s(BlockPos.field_177992_a);
        // The view must yield exactly TileEntityAutopilot, not a subclass or rack, with the stored
        // tile data unchanged.
        need(snapshot.getClass() == TileEntityAutopilot.class && previous.at(BlockPos.field_177992_a).tileData().equals(relative), "previous saved vehicle and pending preimage retain their old tile/block IDs");
        need(snapshot.func_189515_b(new NBTTagCompound()).equals(relative), "old snapshot round trip preserves opaque capability and foreign own fields");
        world.func_180501_a(legacy.func_177984_a(), ModBlocks.WAYPOINT.func_176223_P(), 3); TileEntityWaypoint waypoint = (TileEntityWaypoint) world.func_175625_s(legacy.func_177984_a());
        // Conversion of a waypoint must return null and leave the placed waypoint tile in place.
        need(LegacyAutopilotMigration.convert(waypoint) == null && world.func_175625_s(legacy.func_177984_a()) == waypoint, "Waypoint remains its existing block and behavior");
    }
}

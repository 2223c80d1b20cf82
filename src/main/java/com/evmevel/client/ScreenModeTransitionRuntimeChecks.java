/*
 * Runs an in-game check, on the client with its integrated server, of how screen slots switch
 * between Status, Redstone rows and read-only instrument gauges. begin first runs every supported
 * block/slot pair through direct tile calls, NBT reloads and a vehicle capture in one server task.
 * It then calls prepare for the first pair. After that the client calls tick once per frame: a
 * stage counter moves through opening the picker, clicking real rows and buttons by reflection,
 * and checking both server and client tiles. advance moves to the next pair until all are done.
 * Static state (scenario, stage, frame, total and the paired lists) is shared by all methods, so
 * begin must run before tick.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Drives the client through the real picker for every Status-capable screen slot:
 * Status -> Redstone -> instrument -> Status, checking server and client state after
 * each transition.
 */
public final class ScreenModeTransitionRuntimeChecks {
    /**
     * Fixed test position; prepare clears a 7x7x7 box around it each scenario, and the player
     * stands two blocks toward negative z from it.
     */
    private static final BlockPos POS = new BlockPos(160, 100, 160);
    /**
     * Multi-frame world-render captures, ticked in stages 8 and 11 until they report done.
     */
    private static final LiveGallery SPLIT_GALLERY = new LiveGallery("shot_split_vehicle_status", POS)
            .shot("in-world", .5, -1.12, -1.8, 0f, 0f);
    private static final LiveGallery INSTRUMENT_GALLERY = new LiveGallery(
            "shot_split_vehicle_instruments", POS)
            .shot("in-world", .5, -1.12, -1.8, 0f, 0f);
    /**
     * Parallel lists: entry i of blocks and slots together form scenario i, filled in begin.
     */
    private static final List<Block> blocks = new ArrayList<>();
    private static final List<Integer> slots = new ArrayList<>();
    /**
     * scenario indexes the paired lists, stage is the tick state, frame counts frames within a
     * stage, and total counts frames across the whole run.
     */
    private static int scenario, stage, frame, total;

    /**
     * Every failure message carries the current scenario and stage, so a thrown exception
     * pinpoints which block/slot pair and step broke.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("screen mode: " + message +
                " scenario=" + scenario + " stage=" + stage);
    }

    /**
     * Finds the server-side player whose UUID matches the client player, so server tasks act on
     * the same person.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_177451_a(
                mc.field_71439_g.func_110124_au());
    }

    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    private static TileEntityAnimatedScreenSelector tile(Minecraft mc) {
        // Server-side tile at POS; the cast throws if the placed block has no tile of this type.
        return (TileEntityAnimatedScreenSelector) world(mc).func_175625_s(POS);
    }

    private static int slot() {
        return slots.get(scenario);
    }

    // Instruments cycled through, one per scenario.
    private static final VehicleInstrument[] INSTRUMENTS = {VehicleInstrument.ATTITUDE,
            VehicleInstrument.COMPASS, VehicleInstrument.ALTIMETER, VehicleInstrument.AIRSPEED};

    /**
     * Cycles the four instruments by scenario, e.g. scenario 5 gives 5 % 4 = 1, COMPASS.
     */
    private static VehicleInstrument instrument() {
        return INSTRUMENTS[scenario % INSTRUMENTS.length];
    }

    public static void begin(Minecraft mc) throws Exception {
        // Resets all counters and both lists so a second begin starts from scenario 0 with a fresh
        // frame budget.
        total = frame = stage = scenario = 0;
        blocks.clear();
        slots.clear();
        mc.field_71442_b.func_78746_a(GameType.CREATIVE);
        Block[] variants = {ModBlocks.ANIMATED_SCREEN_SELECTOR,
                ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN, ModBlocks.PROGRAMMABLE_INPUT,
                ModBlocks.PROGRAMMABLE_FULL_INPUT, ModBlocks.PROGRAMMABLE_CONSOLE,
                ModBlocks.PROGRAMMABLE_HALF_CONSOLE,
                Block.func_149684_b("evmevel:programmable_diagonal_half_screen")};
        // Keeps only slots 0 and 1 that RedstoneScreenInteractions reports as supported, so there
        // are at most 14 scenarios.
        for (Block block : variants) for (int slot = 0; slot < 2; slot++) if (
                RedstoneScreenInteractions.supportsSlot(block, slot)) {
            blocks.add(block);
            slots.add(slot);
        }
        // The whole world-level check runs as one scheduled server task, and get() blocks the
        // client until it finishes, rethrowing any require failure.
        mc.func_71401_C().func_152344_a(() -> {
            WorldServer w = world(mc);
            for (int i = 0; i < blocks.size(); i++) {
                Block block = blocks.get(i);
                int slot = slots.get(i);
                // Removing the block first gives each pair a fresh tile with no state left over
                // from the previous pair.
                w.func_175698_g(POS);
                w.func_180501_a(POS, block.func_176223_P(), 3);
                TileEntityAnimatedScreenSelector tile = tile(mc);
                // Prove both initial active modes before the real picker packet runs.
                tile.setSurfaceTexture(slot, TileEntityAnimatedScreenSelector.VEHICLE_SURFACE);
                require(tile.hasVehicleStatus(slot), "Status initial mode");
                // configureRows returns whether it accepted the rows, so a rejected configuration
                // fails here rather than later.
                require(tile.redstoneScreen(slot).configureRows(Arrays.asList("Control"),
                        Arrays.asList(ChannelList.EMPTY), 0), "configure direct Redstone rows");
                require(tile.hasRedstoneScreen(slot) && !tile.hasVehicleStatus(slot),
                        "direct Redstone configuration replaces previous Status renderer/interaction");
                // Reloading the saved NBT must keep the Redstone rows effective.
                NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
                // A separate tile is loaded from the saved NBT, so the check reads only persisted
                // data, not live fields; it is reused for the instrument reloads below.
                TileEntityAnimatedScreenSelector loaded = (TileEntityAnimatedScreenSelector)block.createTileEntity(w, block.func_176223_P());
                loaded.func_145834_a(w);
                loaded.func_174878_a(POS);
                loaded.func_145839_a(saved);
                require(loaded.hasRedstoneScreen(slot) && !loaded.hasVehicleStatus(slot),
                        "mixed old saved Status override cannot mask enabled Redstone rows");
                // A vehicle capture of the saved tile must see the same effective mode.
                BlockPos local = new BlockPos(0, 1, 0);
                // The saved data is shifted by local minus POS, here (-160,-99,-160), so the
                // capture sees the tile at structure-local (0,1,0).
                VehicleStructure.Cell cell = new VehicleStructure.Cell(local, block.func_176223_P(),
                        VehicleTileData.translated(saved, local.func_177973_b(POS)));
                VehicleWorld view = new VehicleWorld(w, new VehicleStructure(Arrays.<VehicleStructure.Cell>asList(cell,
                        new VehicleStructure.Cell(new BlockPos(2, 0, 0), ModBlocks.PILOT_SEAT.func_176223_P(), null)),
                        new BlockPos(2, 0, 0), EnumFacing.NORTH, 1));
                TileEntityAnimatedScreenSelector captured = (TileEntityAnimatedScreenSelector)view.func_175625_s(local);
                require(captured.hasRedstoneScreen(slot) && !captured.hasVehicleStatus(slot),
                        "captured old mixed state selects effective Redstone mode");
                // Cycles Status, -2, -1 and back to Status: Status must be active only for
                // VEHICLE_SURFACE and Redstone only for -2, so -1 must enable neither.
                for (int choice : new int[] {TileEntityAnimatedScreenSelector.VEHICLE_SURFACE,
                        -2, -1,
                        TileEntityAnimatedScreenSelector.VEHICLE_SURFACE}) {
                    tile.setSurfaceTexture(slot, choice);
                    require(tile.getSurfaceTexture(slot) == choice &&
                            tile.hasVehicleStatus(slot) ==
                            (choice == TileEntityAnimatedScreenSelector.VEHICLE_SURFACE) &&
                            tile.hasRedstoneScreen(slot) ==
                            (choice == -2),
                            "shared surface transition remains exclusive: " + choice);
                }
                // Each instrument must survive saved NBT without enabling Status controls.
                for (VehicleInstrument instrument : INSTRUMENTS) {
                    // Each instrument is written on the live tile and read into the reloaded copy,
                    // which must show a vehicle panel with the same choice but no Status controls.
                    tile.setSurfaceTexture(slot, instrument.choice);
                    loaded.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
                    require(loaded.hasVehiclePanel(slot) && !loaded.hasVehicleStatus(slot) &&
                            loaded.getSurfaceTexture(slot) == instrument.choice,
                            "instrument survives saved NBT and does not activate Status controls");
                }
            }
            System.out.println("[evmevel][reprolab] screen-mode-world PASS all-supported-slots exclusive-transitions old-mixed-NBT captured-state");
        }).get();
        // prepare only runs after every direct check passed, since get() above rethrows failures.
        prepare(mc);
    }

    /**
     * Resets the player and block for the current scenario; both stage and frame return to 0, so
     * tick restarts at stage 0.
     */
    private static void prepare(Minecraft mc) throws Exception {
        // Closes any open container and screen first, so the picker opened later is the only GUI.
        mc.field_71439_g.func_71053_j();
        mc.func_147108_a(null);
        // Reset the player and rebuild the test block in one server task.
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP p = player(mc);
            p.func_184210_p();
            p.field_71134_c.func_73076_a(GameType.CREATIVE);
            // The hotbar index is also sent to the client, so the client's held slot matches the
            // server.
            p.field_71071_by.field_70461_c = 0;
            p.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
            p.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
            p.func_70095_a(false);
            p.field_71075_bZ.field_75098_d = true;
            p.field_71075_bZ.field_75101_c = true;
            p.field_71075_bZ.field_75100_b = true;
            p.func_71016_p();
            // The configurizer in the main hand with an empty off hand is the held state that
            // ready later requires.
            p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
            // Push the inventory change to the client.
            p.field_71069_bz.func_75142_b();
            WorldServer w = world(mc);
            for (BlockPos at : BlockPos.func_177980_a(POS.func_177982_a(-3, -2, -3), POS.func_177982_a(3, 4, 3)))
                w.func_175698_g(at);
            // Places this scenario's block and selects Status on its slot, so every scenario
            // starts the picker from Status.
            w.func_180501_a(POS, blocks.get(scenario).func_176223_P(), 3);
            tile(mc).setSurfaceTexture(slot(), TileEntityAnimatedScreenSelector.VEHICLE_SURFACE);
            p.func_70634_a(POS.func_177958_n() + .5, POS.func_177956_o(), POS.func_177952_p() - 2);
        }).get();
        stage = frame = 0;
    }

    /**
     * Returns true only once the server and client agree on game mode, hotbar slot 0, held items,
     * position within 0.1 block (squared distance under .01) and the block at POS, so the GUI
     * isn't opened before prepare's changes reach the client.
     */
    private static boolean ready(Minecraft mc) throws Exception {
        double[] server = (double[]) mc.func_71401_C().func_175586_a(() -> {
            EntityPlayerMP p = player(mc);
            // Indices 0-2 are the server position; indices 3 and 5 encode booleans as 1/0 so one
            // array can carry everything back.
            return new double[] {p.field_70165_t, p.field_70163_u, p.field_70161_v,
                    p.field_71134_c.func_73081_b() == GameType.CREATIVE ? 1 : 0,
                    p.field_71071_by.field_70461_c,
                    p.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER &&
                    p.func_184592_cb().func_190926_b() ? 1 : 0};
        }).get();
        return server[3] == 1 && server[4] == 0 && server[5] == 1 &&
                mc.field_71442_b.func_178889_l() == GameType.CREATIVE &&
                mc.field_71439_g.field_71071_by.field_70461_c == 0 &&
                mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER &&
                mc.field_71439_g.func_184592_cb().func_190926_b() &&
                mc.field_71439_g.func_70092_e(server[0], server[1], server[2]) < .01 &&
                mc.field_71441_e.func_180495_p(POS).func_177230_c() == blocks.get(scenario);
    }

    /**
     * Reads only fields declared on the object's own runtime class, not inherited ones, so name
     * must be declared on that exact class.
     */
    static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /**
     * Tries the readable method name first, then the mapped one, so the same code clicks in either
     * naming environment; button 0 is the left mouse button.
     */
    private static void mouse(GuiScreen gui, int x, int y) throws Exception {
        Method m;
        try {
            m = GuiScreen.class.getDeclaredMethod("mouseClicked", int.class, int.class,
                    int.class);
        } catch (NoSuchMethodException e) {
            m = GuiScreen.class.getDeclaredMethod("func_73864_a", int.class, int.class,
                    int.class);
        }
        m.setAccessible(true);
        m.invoke(gui, x, y, 0);
    }

    @SuppressWarnings("unchecked")
    static void button(GuiScreen gui, int id) throws Exception {
        List<GuiButton> list = ReflectionHelper.getPrivateValue(GuiScreen.class, gui,
                "buttonList", "field_146292_n");
        for (GuiButton b : list) if (b.field_146127_k == id) {
            require(b.field_146124_l, "enabled picker tab/button " + id);
            mouse(gui, b.field_146128_h + b.field_146120_f / 2, b.field_146129_i + b.field_146121_g / 2);
            return;
        }
        throw new IllegalStateException("missing screen-mode button " + id);
    }

    private static HousingTextureList pickerList(GuiScreen gui) throws Exception {
        // Clicks tab 90 + slot only when another slot's tab is showing, so the list read below
        // belongs to this scenario's slot.
        if ((Integer) field(gui, "textureTab") != slot()) button(gui, 90 + slot());
        // The half console names its lists top/bottom while the other pickers use input/screen;
        // slot 1 maps to topList or inputList.
        String name = gui instanceof GuiProgrammableHalfConsole ?
                slot() == 1 ? "topList" : "bottomList" : slot() == 1 ? "inputList" : "screenList";
        return (HousingTextureList) field(field(gui, name), "list");
    }

    private static void choose(Minecraft mc, int sentinel) throws Exception {
        // Resolves the list from the current screen each call, so it follows any tab switch made
        // by pickerList.
        choose(mc.field_71462_r, pickerList(mc.field_71462_r), sentinel);
    }

    @SuppressWarnings("unchecked")
    static void choose(GuiScreen gui, HousingTextureList list, int sentinel) throws Exception {
        List<Integer> rows = (List<Integer>) field(list, "rows");
        // An instrument missing from the rows first triggers a recursive click on row -100002
        // before the lookup.
        if (VehicleInstrument.includes(sentinel) && !rows.contains(sentinel))
            choose(gui, list, -100002);
        int index = rows.indexOf(sentinel);
        int count = (Integer) field(list, "count");
        require(index >= 0, "picker contains requested live surface");
        // Scrolls only as far as needed to make the row the last visible one, e.g. index 10 with 6
        // visible rows gives scroll 5.
        int scroll = Math.max(0, index - count + 1);
        Field f = HousingTextureList.class.getDeclaredField("scroll");
        f.setAccessible(true);
        f.setInt(list, scroll);
        // Rows are 22 pixels tall, so +10 clicks near the row's middle: with index 10 and scroll 5
        // the click is 120 pixels below the list top.
        mouse(gui, (Integer) field(list, "x") + 4,
                (Integer) field(list, "y") + (index - scroll) * 22 + 10);
    }

    private static void open(Minecraft mc) throws Exception {
        // Opens GUI id 0 from the server player, so the client screen arrives over the network as
        // in normal play.
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP p = player(mc);
            p.openGui(EvmeVel.instance, 0, world(mc), POS.func_177958_n(), POS.func_177956_o(), POS.func_177952_p());
        }).get();
    }

    /**
     * Any of the three picker screens counts, since the block variants open different GUI classes.
     */
    private static boolean picker(Minecraft mc) {
        return mc.field_71462_r instanceof GuiAnimatedScreenSelector ||
                mc.field_71462_r instanceof GuiProgrammableInput ||
                mc.field_71462_r instanceof GuiProgrammableHalfConsole;
    }

    private static void next() {
        stage++;
        frame = 0;
    }

    /**
     * Advances the state machine by one frame and returns true once every scenario is done; most
     * stages wait a few frames for network sync before acting.
     */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        if (scenario >= blocks.size()) return true;
        // The 1800-frame budget covers all scenarios together, and the failure text snapshots the
        // client GUI, mode, slot, held item and position.
        require(++total < 1800, "bounded actual mode-transition timeout gui=" +
                (mc.field_71462_r == null ? "none" :
                mc.field_71462_r.getClass().getSimpleName()) + " mode=" +
                mc.field_71442_b.func_178889_l() + " slot=" +
                mc.field_71439_g.field_71071_by.field_70461_c + " held=" +
                mc.field_71439_g.func_184614_ca() + " position=" + mc.field_71439_g.func_174791_d());
        frame++;
        // Waits more than 12 frames after prepare, then keeps polling ready before opening the
        // picker.
        if (stage == 0 && frame > 12) {
            if (!ready(mc)) return false;
            open(mc);
            next();
        } else if (stage == 1) {
            // Each wait stage fails after 100 frames instead of hanging.
            require(frame < 100, "Status picker did not open");
            if (picker(mc) && frame >= 5) {
                // Picks row -100001, which stage 2 then expects to have switched the slot to
                // Redstone rows.
                choose(mc, -100_001);
                next();
            }
        } else if (stage == 2) {
            require(frame < 100, "integrated Redstone rows did not open");
            if (picker(mc) && frame >= 5 &&
                    (Integer) field(mc.field_71462_r, "rowSlot") == slot()) {
                mc.func_71401_C().func_152344_a(() -> require(
                        tile(mc).hasRedstoneScreen(slot()) &&
                        !tile(mc).hasVehicleStatus(slot()),
                        "actual picker packet replaces server Status mode")).get();
                TileEntityAnimatedScreenSelector client = (TileEntityAnimatedScreenSelector)
                        mc.field_71441_e.func_175625_s(POS);
                require(client.hasRedstoneScreen(slot()) && !client.hasVehicleStatus(slot()),
                        "client receives effective Redstone renderer mode");
                VehicleTaxiRuntimeChecks.screenshot(mc, output,
                        "shot_screen_status_to_redstone_" + scenario + ".png");
                // Button 20 leaves the rows screen; stage 3 then reopens the picker from the
                // server.
                button(mc.field_71462_r, 20);
                next();
            }
        } else if (stage == 3 && frame > 8) {
            open(mc);
            next();
        } else if (stage == 4) {
            require(frame < 100, "return picker did not open");
            if (picker(mc) && frame >= 5) {
                // Chooses this scenario's instrument through the picker, which may first click row
                // -100002 if the instrument isn't listed.
                choose(mc, instrument().choice);
                next();
            }
        } else if (stage == 5 && frame > 8) {
            mc.func_71401_C().func_152344_a(() -> require(
                    tile(mc).getSurfaceTexture(slot()) == instrument().choice &&
                    !tile(mc).hasRedstoneScreen(slot()),
                    "real vehicle folder click selects the instrument on the server")).get();
            TileEntityAnimatedScreenSelector client = (TileEntityAnimatedScreenSelector)
                    mc.field_71441_e.func_175625_s(POS);
            require(client.getSurfaceTexture(slot()) == instrument().choice &&
                    !client.hasVehicleStatus(slot()), "client gets the selected read-only gauge");
            if (scenario == 0) {
                VehicleTaxiRuntimeChecks.screenshot(mc, output, "shot_vehicle-instrument-folder.png");
            }
            // Selects Status in the still-open picker, setting up the reverse-transition check in
            // stage 6.
            choose(mc, VehicleInstrument.STATUS.choice);
            next();
        } else if (stage == 6 && frame > 8) {
            mc.func_71401_C().func_152344_a(() -> require(
                    tile(mc).hasVehicleStatus(slot()) && !tile(mc).hasRedstoneScreen(slot()),
                    "actual reverse picker packet restores exclusive Status mode")).get();
            TileEntityAnimatedScreenSelector client = (TileEntityAnimatedScreenSelector)
                    mc.field_71441_e.func_175625_s(POS);
            require(client.hasVehicleStatus(slot()) && !client.hasRedstoneScreen(slot()),
                    "client receives exclusive Status mode after reverse transition");
            // Only the first scenario also exercises the split frame; every other scenario moves
            // straight on.
            if (scenario == 0) {
                // Switch the frame to split and pick Status for both halves, capturing
                // the editor along the way.
                button(mc.field_71462_r, 197);
                // captureEditor resizes the screen, which rebuilds its widgets, so framePane is
                // read again after each capture.
                captureEditor(mc, output, "split-frame-editor.png");
                button(mc.field_71462_r, 90);
                // Picks go to the half selected by button 3007, then to the half selected by 3006,
                // each ending on Status.
                button(mc.field_71462_r, 3007);
                FrameAppearancePane pane = (FrameAppearancePane) field(
                        mc.field_71462_r, "framePane");
                choose(mc.field_71462_r, pane.picker(), VehicleInstrument.RESERVES.choice);
                captureEditor(mc, output, "split-display-top-editor.png");
                pane = (FrameAppearancePane) field(mc.field_71462_r, "framePane");
                choose(mc.field_71462_r, pane.picker(), VehicleInstrument.STATUS.choice);
                button(mc.field_71462_r, 3006);
                choose(mc.field_71462_r, pane.picker(), VehicleInstrument.COMPASS.choice);
                captureEditor(mc, output, "split-display-bottom-editor.png");
                pane = (FrameAppearancePane) field(mc.field_71462_r, "framePane");
                choose(mc.field_71462_r, pane.picker(), VehicleInstrument.STATUS.choice);
                next();
            } else {
                return advance(mc, output);
            }
        } else if (stage == 7 && frame > 10) {
            mc.func_71401_C().func_152344_a(() -> {
                TileEntityAnimatedScreenSelector tile = tile(mc);
                require(tile.hasSplitVehiclePanel(0) &&
                                FrameAppearance.statusSplit(tile.frameAppearance.splitTop) &&
                                FrameAppearance.statusSplit(tile.frameAppearance.splitBottom),
                        "both Half Status picker packets persist independently");
                FrameAppearance loaded = new FrameAppearance();
                loaded.read(tile.func_189515_b(new NBTTagCompound()));
                require(loaded.split &&
                        FrameAppearance.statusSplit(loaded.splitTop) &&
                        FrameAppearance.statusSplit(loaded.splitBottom),
                        "both Half Status choices survive tile serialization");
                // Rays at heights .335 and .835 hit the two halves separately; each Status half
                // must return action 1.
                require(splitParkHit(tile, .335) == 1 && splitParkHit(tile, .835) == 1,
                        "independent Park ray targets on the top and bottom Status halves");
            }).get();
            VehicleTaxiRuntimeChecks.screenshot(mc, output, "shot_split_vehicle_status_picker.png");
            mc.field_71439_g.func_71053_j();
            next();
        } else if (stage == 8 && SPLIT_GALLERY.tick(mc, output)) {
            mc.field_71474_y.field_74319_N = false;
            open(mc);
            next();
        } else if (stage == 9 && frame > 8 && picker(mc)) {
            FrameAppearancePane pane = (FrameAppearancePane) field(mc.field_71462_r, "framePane");
            // Attitude on one half, Airspeed on the other.
            choose(mc.field_71462_r, pane.picker(), VehicleInstrument.ATTITUDE.choice);
            button(mc.field_71462_r, 3006);
            choose(mc.field_71462_r, pane.picker(), VehicleInstrument.AIRSPEED.choice);
            next();
        } else if (stage == 10 && frame > 8) {
            mc.func_71401_C().func_152344_a(() -> {
                TileEntityAnimatedScreenSelector tile = tile(mc);
                FrameAppearance loaded = new FrameAppearance();
                loaded.read(tile.func_189515_b(new NBTTagCompound()));
                require(loaded.split &&
                        loaded.splitTop == VehicleInstrument.ATTITUDE.choice &&
                        loaded.splitBottom == VehicleInstrument.AIRSPEED.choice,
                        "mixed compact dial selections persist independently");
                // Gauges must report no Status controls, and rays at both heights must return -1.
                require(tile.hasSplitVehiclePanel(0) &&
                        !tile.hasVehicleStatusControls(0) && splitParkHit(tile, .335) == -1 &&
                        splitParkHit(tile, .835) == -1,
                        "read-only compact gauges never dispatch Status actions");
            }).get();
            VehicleTaxiRuntimeChecks.screenshot(mc, output,
                    "shot_split_vehicle_instruments_picker.png");
            mc.field_71439_g.func_71053_j();
            next();
        } else if (stage == 11 && INSTRUMENT_GALLERY.tick(mc, output)) {
            mc.field_71474_y.field_74319_N = false;
            System.out.println("[evmevel][reprolab] split-status-picker PASS real top and bottom picks; saved dual Status and mixed Attitude/Airspeed; independent ray targets and world renders");
            return advance(mc, output);
        }
        return false;
    }

    /**
     * Casts a ray through the slot-0 face at x .74 from z -1 to z .1 at height y, returning
     * whatever Status action it hits.
     */
    private static int splitParkHit(TileEntityAnimatedScreenSelector tile, double y) {
        return RedstoneScreenInteractions.statusAction(tile.func_145831_w().func_180495_p(tile.func_174877_v()),
                tile, 0, new Vec3d(.74, y, -1), new Vec3d(.74, y, .1));
    }

    /**
     * Renders the open screen at 427x240 into a PNG, restoring the original size in finally so the
     * dialog keeps its layout even if the capture throws.
     */
    private static void captureEditor(Minecraft mc, File output, String name) throws Exception {
        GuiScreen gui = mc.field_71462_r;
        int width = gui.field_146294_l;
        int height = gui.field_146295_m;
        gui.func_146280_a(mc, 427, 240);
        try {
            ImageIO.write(DialogRenderCapture.image(
                    mc, gui, 427, 240), "png", new File(output, name));
        } finally {
            gui.func_146280_a(mc, width, height);
        }
    }

    /**
     * Moves to the next block/slot pair; after the last one it closes the screen, runs the
     * instrument render checks and reports done.
     */
    private static boolean advance(Minecraft mc, File output) throws Exception {
        if (++scenario == blocks.size()) {
            mc.field_71439_g.func_71053_j();
            VehicleStatusRenderChecks.instruments(mc, output);
            System.out.println("[evmevel][reprolab] screen-mode-client PASS actual-picker-mouse Status-Redstone-instrument-Status all-screen-input-console-slots network-sync screenshots");
            return true;
        }
        // Each following scenario starts again from stage 0 with a rebuilt block and reset player.
        prepare(mc);
        return false;
    }
}

/*
 * Runs in-game checks of pulse rows on redstone screens: when pressed, such a row drives its
 * channels at level 15 until a server-side deadline, then stops. `begin` runs the server-only
 * world and vehicle checks on the server thread, then places a screen fixture in front of the
 * player. `tick` is then called repeatedly as a stage machine that drives the real GUI and block
 * clicks, and from stage 9 it hands every call to `ScreenModeTransitionRuntimeChecks`. The stages
 * share static state: counters, the two recorded deadlines and the hit point that `point` sets and
 * `click` reuses. `begin` must run before the first `tick`.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.ScreenPulseActivity;
import com.evmevel.render.ScreenSurface;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;

final class PulseScreenRuntimeChecks {
    /**
     * Fixture position; `begin` clears the 7x7x7 cube around it and the world checks place and
     * remove blocks here.
     */
    private static final BlockPos POS = new BlockPos(112, 100, 112);
    /**
     * Row 0 (Pulse) transmits both channels, row 1 (Toggle) transmits only OTHER_CHANNEL, and row
     * 2 (status) reads PULSE_CHANNEL. This lets the checks show that an expiring pulse leaves
     * OTHER_CHANNEL held at 15 by the toggle.
     */
    private static final int PULSE_CHANNEL = 23971, OTHER_CHANNEL = 23972;
    /**
     * `stage` selects the step in `tick`, `frame` counts calls since the stage began (reset by
     * `next`), and `total` counts all calls so a stuck run fails at 400.
     */
    private static int stage, frame, total;
    /**
     * Set once stage 0 has asked the server to open the GUI, so it waits for the screen instead of
     * asking again.
     */
    private static boolean requestedGui;
    /**
     * `pulseUntil` values read after the first and second clicks; stages 6 and 7 compare world
     * time against them.
     */
    private static long firstDeadline, extendedDeadline;
    /**
     * World-space point last aimed at by `point`; `click` passes it as the hit vector, so `point`
     * must run before any click.
     */
    private static Vec3d hit;

    /**
     * Every failed check throws, which stops the run with the given message.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("pulse screen: " + message);
    }

    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    private static EntityPlayerMP owner(Minecraft mc) {
        // Server-side player whose UUID matches the client player.
        return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
    }

    /**
     * Slot 0 screen of the fixture; the cast throws if another block stands at POS.
     */
    private static RedstoneScreenContents contents(Minecraft mc) {
        return ((TileEntityAnimatedScreenSelector) world(mc).func_175625_s(POS)).redstoneScreen(0);
    }

    /**
     * Builds a fresh list on each call so callers can alter entries without touching other
     * callers. Row 1 has no type flag, which is how a plain toggle is described here.
     */
    private static NBTTagList rows() {
        NBTTagList rows = new NBTTagList();
        NBTTagCompound pulse = new NBTTagCompound();
        pulse.func_74778_a("Label", "Activate");
        ChannelData.write(pulse, ChannelList.of(PULSE_CHANNEL, OTHER_CHANNEL));
        pulse.func_74757_a("Pulse", true);
        rows.func_74742_a(pulse);
        NBTTagCompound toggle = new NBTTagCompound();
        toggle.func_74778_a("Label", "Other source");
        ChannelData.write(toggle, ChannelList.of(OTHER_CHANNEL));
        rows.func_74742_a(toggle);
        NBTTagCompound meter = new NBTTagCompound();
        meter.func_74778_a("Label", "Fuel");
        meter.func_74757_a("Status", true);
        ChannelData.write(meter, ChannelList.of(PULSE_CHANNEL));
        rows.func_74742_a(meter);
        return rows;
    }

    private static void configure(RedstoneScreenContents contents) {
        require(contents.applyRowConfiguration("PULSE CONTROL", rows()),
                "configure Pulse and independent Toggle");
    }

    /**
     * The server part is queued on the server thread and `get()` blocks until it finishes, so the
     * first `tick` already sees the fixture.
     */
    static void begin(Minecraft mc) throws Exception {
        total = frame = stage = 0; requestedGui = false;
        mc.field_71442_b.func_78746_a(GameType.CREATIVE);
        mc.func_71401_C().func_152344_a(() -> {
            WorldServer world = world(mc); EntityPlayerMP player = owner(mc);
            // Puts the server player in a fixed state (not riding, creative, slot 0 synced to the
            // client, empty hands, flying allowed), so that `ready` can later compare it with the
            // client.
            player.func_184210_p();
            player.field_71134_c.func_73076_a(GameType.CREATIVE);
            player.field_71071_by.field_70461_c = 0;
            player.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
            player.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
            player.func_70095_a(false);
            player.field_71075_bZ.field_75100_b = player.field_71075_bZ.field_75101_c = player.field_71075_bZ.field_75098_d = true;
            player.func_71016_p(); player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            // Both check suites run before the fixture is placed, and each leaves POS empty.
            worldChecks(world, player);
            capturedChecks(world, player);
            // The cube runs from -3 to +3 on each axis, so 7*7*7 = 343 positions are cleared.
            for (BlockPos at : BlockPos.func_177980_a(POS.func_177982_a(-3, -3, -3), POS.func_177982_a(3, 3, 3))) world.func_175698_g(at);
            world.func_180501_a(POS, ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(), 3);
            RedstoneScreenContents screenContents = contents(mc); NBTTagList configured = rows();
            // Removing the Pulse flag makes row 0 start as a Toggle, so stage 0 has to turn it
            // into a Pulse through the GUI.
            configured.func_150305_b(0).func_82580_o("Pulse");
            require(screenContents.applyRowConfiguration("CONTROL", configured), "GUI fixture with fuel meter");
            // Stands the player 2 blocks north of the screen, centred on x, which is the north
            // face that `click` targets.
            player.func_70634_a(POS.func_177958_n() + 0.5, POS.func_177956_o(), POS.func_177952_p() - 2);
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
            // Syncs the changed inventory to the client so `ready` can see the configurizer in
            // hand.
            player.field_71069_bz.func_75142_b();
        }).get();
    }

    private static void worldChecks(WorldServer world, EntityPlayerMP player) {
        // Runs the same sequence on every screen, input and console block, on each of its two
        // slots that the block supports.
        Block[] blocks = {ModBlocks.ANIMATED_SCREEN_SELECTOR, ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN,
            ModBlocks.PROGRAMMABLE_INPUT, ModBlocks.PROGRAMMABLE_FULL_INPUT, ModBlocks.PROGRAMMABLE_CONSOLE,
            ModBlocks.PROGRAMMABLE_HALF_CONSOLE, Block.func_149684_b("evmevel:programmable_diagonal_half_screen")};
        for (Block block : blocks) {
            // The block is removed first so the new placement creates a fresh tile entity.
            world.func_175698_g(POS); world.func_180501_a(POS, block.func_176223_P(), 3);
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) world.func_175625_s(POS);
            for (int slot = 0; slot < 2; slot++) {
                if (!RedstoneScreenInteractions.supportsSlot(block, slot)) continue;
                RedstoneScreenContents screen = tile.redstoneScreen(slot); configure(screen);
                // Row 1 is switched on before row 0 is pulsed, so OTHER_CHANNEL has two sources
                // and PULSE_CHANNEL only the pulse.
                screen.toggleRow(1); screen.toggleRow(0);
                require(RedstoneChannels.level(world, PULSE_CHANNEL) == 15
                        && RedstoneChannels.level(world, OTHER_CHANNEL) == 15,
                        "Pulse powers complete bank for " + block + " slot=" + slot);
                require(screen.rows().get(2).level() == 15 && screen.rows().get(2).transmittedChannels().isEmpty(),
                        "status reads the powered bank without transmitting");
                screen.toggleRow(2); require(!screen.rows().get(0).isChannelLatch(),
                        "Pulse never joins persistent latch bank");
                // The reusable row configuration must not carry `PulseUntil`, but the saved tile
                // data must: `writeToNBT` stores the absolute time now+20.
                require(!screen.rowConfiguration().func_150305_b(0).func_74764_b("PulseUntil"),
                        "configuration excludes live deadline");
                NBTTagCompound saved = screen.writeToNBT(new NBTTagCompound());
                // List type 10 is the NBT compound tag type; entry 0 is the Pulse row.
                require(saved.func_150295_c("Rows", 10).func_150305_b(0).func_74763_f("PulseUntil")
                        == world.func_82737_E() + 20L, "server owns twenty-tick deadline");
                // Unloading must drop the screen's channel sources. Reading the saved data back
                // with a deadline still ahead must restore level 15.
                screen.onChunkUnload(); require(RedstoneChannels.level(world, PULSE_CHANNEL) == 0,
                        "unloaded pulse unsubscribes");
                screen.readFromNBT(saved); screen.finishLoading();
                require(RedstoneChannels.level(world, PULSE_CHANNEL) == 15, "reload resumes remaining pulse");
                // Expiring at exactly the saved deadline (now+20) turns the pulse off, while row
                // 1's toggle keeps OTHER_CHANNEL at 15.
                screen.expirePulses(world.func_82737_E() + 20L);
                require(RedstoneChannels.level(world, PULSE_CHANNEL) == 0
                        && RedstoneChannels.level(world, OTHER_CHANNEL) == 15,
                        "expiry retains independent row source");
                require(screen.rows().get(2).level() == 0, "status drops to zero after source expires");
                // Moves the saved deadline to one tick in the past, so the reload must find the
                // pulse already over.
                saved.func_150295_c("Rows", 10).func_150305_b(0).func_74772_a("PulseUntil", world.func_82737_E() - 1L);
                screen.onChunkUnload(); screen.readFromNBT(saved); screen.finishLoading();
                require(RedstoneChannels.level(world, PULSE_CHANNEL) == 0, "expired loaded pulse stays off");
                // A row flagged as both Pulse and Slider has to be refused as a whole.
                NBTTagList invalid = rows(); invalid.func_150305_b(0).func_74757_a("Slider", true);
                require(!screen.applyRowConfiguration("Invalid", invalid), "conflicting row types rejected");
                // Starts a pulse, hides the screen and ticks once, then moves world time 5 ticks
                // forward. Showing the screen again must keep the same absolute deadline rather
                // than start a new 20-tick window.
                long originalTime = world.func_82737_E(); screen.pulseRow(0);
                long deadline = screen.rows().get(0).pulseUntil(); screen.setEnabled(false);
                ScreenPulseActivity.tick(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.END, world));
                world.func_82738_a(originalTime + 5L);
                screen.setEnabled(true); require(screen.rows().get(0).pulseUntil() == deadline
                        && RedstoneChannels.level(world, PULSE_CHANNEL) == 15,
                        "restored artwork keeps remaining pulse deadline");
                // Jumping straight to the deadline and ticking must end the pulse but not the
                // toggle.
                world.func_82738_a(deadline);
                ScreenPulseActivity.tick(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.END, world));
                require(RedstoneChannels.level(world, PULSE_CHANNEL) == 0
                        && RedstoneChannels.level(world, OTHER_CHANNEL) == 15,
                        "restored pulse expires without clearing independent toggle");
                // Puts back the original world time and hides the screen before the next slot or
                // block.
                world.func_82738_a(originalTime); screen.setEnabled(false);
            }
        }
        world.func_175698_g(POS);
        System.out.println("[evmevel][reprolab] pulse-screen-world PASS all-screen-input-console-slots bank-aggregation twenty-tick NBT config-only unload reload stale-expiry hide-restore-absolute-deadline validation");
    }

    private static void capturedChecks(WorldServer world, EntityPlayerMP player) {
        // The screen cell sits at (0,1,0) and the pilot seat at (3,0,0), in the vehicle's own
        // coordinates.
        BlockPos local = new BlockPos(0, 1, 0), seat = new BlockPos(3, 0, 0);
        TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector();
        tile.func_174878_a(local); configure(tile.redstoneScreen(0));
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        cells.add(new VehicleStructure.Cell(local, ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(),
                tile.func_189515_b(new NBTTagCompound())));
        cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(new VehicleStructure(cells, seat, EnumFacing.NORTH, 1));
        // Places the vehicle away from POS and ticks its signals once so the carried screen joins
        // the parent world's channels.
        craft.func_70107_b(260.0, 100.0, 260.0); craft.signals.tick();
        try {
            RedstoneScreenContents screen = ((TileEntityAnimatedScreenSelector) craft.view.func_175625_s(local)).redstoneScreen(0);
            // Aims at row 1 and then row 0 through the vehicle transform; `signals.click` then
            // acts on the player's aim, not on a given row index.
            point(player, craft.view.func_180495_p(local), (TileEntityAnimatedScreenSelector)
                craft.view.func_175625_s(local), 0, 1, craft, local);
            require(craft.signals.click(local, player), "captured Toggle actual ray click");
            point(player, craft.view.func_180495_p(local), (TileEntityAnimatedScreenSelector)
                craft.view.func_175625_s(local), 0, 0, craft, local);
            require(craft.signals.click(local, player), "captured Pulse actual ray click");
            // The carried status row reads the parent world's PULSE_CHANNEL, so pulsing must raise
            // it to 15.
            require(screen.rows().get(2).level() == 15, "carried receiver follows parent-world signal");
            require(RedstoneChannels.level(world, PULSE_CHANNEL) == 15, "captured pulse contributes parent channel source");
            // Saves the structure before closing the signals; closing must withdraw the vehicle's
            // channel sources.
            NBTTagCompound saved = craft.structure.write(); craft.signals.close();
            require(RedstoneChannels.level(world, PULSE_CHANNEL) == 0, "captured detach unsubscribes");
            // Rebuilding from the saved structure and reopening must restore the pulse, since its
            // stored deadline is still ahead.
            craft.install(VehicleStructure.read(saved)); craft.signals.open(); craft.signals.tick();
            screen = ((TileEntityAnimatedScreenSelector) craft.view.func_175625_s(local)).redstoneScreen(0);
            require(screen.rows().get(0).pulse && RedstoneChannels.level(world, PULSE_CHANNEL) == 15,
                    "captured reload resumes persisted deadline");
            // Expires the pulse, then closes, reopens and ticks so the sources register again;
            // only the toggle's OTHER_CHANNEL stays on.
            screen.rows().get(0).expirePulse(world.func_82737_E() + 20L); craft.signals.close(); craft.signals.open(); craft.signals.tick();
            require(RedstoneChannels.level(world, PULSE_CHANNEL) == 0
                    && RedstoneChannels.level(world, OTHER_CHANNEL) == 15,
                    "captured expired source preserves linked Toggle");
            NBTTagCompound parked = ((TileEntityAnimatedScreenSelector) craft.view.func_175625_s(local))
                    .func_189515_b(new NBTTagCompound());
            // Rewrites the saved coordinates to POS so the same data can be loaded into a block
            // placed in the world.
            parked.func_74768_a("x", POS.func_177958_n()); parked.func_74768_a("y", POS.func_177956_o()); parked.func_74768_a("z", POS.func_177952_p());
            craft.signals.close(); world.func_175698_g(POS);
            world.func_180501_a(POS, ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(), 3);
            TileEntityAnimatedScreenSelector placed = (TileEntityAnimatedScreenSelector) world.func_175625_s(POS);
            // After loading, the expired pulse must stay at level 0 in the world too.
            placed.func_145839_a(parked); placed.redstoneScreen(0).finishLoading();
            require(RedstoneChannels.level(world, PULSE_CHANNEL) == 0, "expired captured pulse cannot revive when parked");
            world.func_175698_g(POS);
        } finally {
            // Removes the vehicle entity even when a check throws.
            craft.func_70106_y();
        }
        System.out.println("[evmevel][reprolab] pulse-screen-captured PASS actual-ray-click parent-bank source-isolation save-reload detach park");
    }

    private static void point(EntityPlayerMP player, IBlockState state, TileEntityAnimatedScreenSelector tile,
            int slot, int row, EntityGroundVehicle craft, BlockPos at) {
        // Finds the screen's surface quad in 1/16-block units, with topRight as its origin.
        ScreenSurface.Quad quad = RedstoneScreenInteractions.surface(state, tile, slot);
        // Fractions across and down the screen surface where the row's control sits.
        double u = 0.8515625;
        // Aims 5 pixels below the top of the row, with rows 12 pixels apart; for row 1 the offset
        // is rowTop + 17 pixels, divided by the display height to give a 0..1 fraction.
        double v = (RedstoneScreenInteractions.rowTop(state.func_177230_c(), slot) + row * 12 + 5.0)
                / RedstoneScreenInteractions.displayHeight(state.func_177230_c(), slot);
        // The point moves from topRight toward topLeft by u for x, and down toward bottomRight by
        // v for y and z. It is then turned into blocks and offset by the block position.
        Vec3d target = new Vec3d(
            (quad.topRight.x + (quad.topLeft.x - quad.topRight.x) * u) / 16.0,
            (quad.topRight.y + (quad.bottomRight.y - quad.topRight.y) * v) / 16.0,
            (quad.topRight.z + (quad.bottomRight.z - quad.topRight.z) * v) / 16.0).func_178787_e(new Vec3d(at));
        // The eye sits 2 units out along the surface normal; the normal's x part is not used, so
        // the eye only moves in y and z.
        Vec3d eye = target.func_72441_c(0.0, quad.ny * 2.0f, quad.nz * 2.0f);
        // In a vehicle, both points are turned into world coordinates so the aim matches the
        // vehicle's placement.
        if (craft != null) { target = craft.toWorld(target); eye = craft.toWorld(eye); }
        hit = target;
        Vec3d delta = target.func_178788_d(eye);
        // Yaw is atan2(-dx, dz) and pitch is -atan2(dy, horizontal distance). A look along +z,
        // delta (0,0,2), gives yaw 0 and pitch 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.field_72448_b, Math.hypot(delta.field_72450_a, delta.field_72449_c)));
        // Takes off the eye height so the player's eyes, not feet, end up at the eye point.
        player.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - player.func_70047_e(), eye.field_72449_c, yaw, pitch);
    }

    /**
     * Resetting `frame` makes each stage's "frame > n" wait count from its own start.
     */
    private static void next() { stage++; frame = 0; }

    private static long time(Minecraft mc) throws Exception {
        long[] result = new long[1];
        // Reads the world time on the server thread and blocks until it is returned.
        mc.func_71401_C().func_152344_a(() -> result[0] = world(mc).func_82737_E()).get();
        return result[0];
    }

    private static void click(Minecraft mc) throws Exception {
        // Right-clicks the fixture's north face with the main hand, using the point set by the
        // last `point` call.
        mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, POS, EnumFacing.NORTH, hit, EnumHand.MAIN_HAND);
    }

    private static boolean ready(Minecraft mc, Item held) throws Exception {
        // Takes a snapshot of the server player: indices 0-2 position, 3-4 yaw and pitch, 5
        // creative, 6 hotbar slot, 7 whether the hands match `held`.
        double[] expected = mc.func_71401_C().func_175586_a(() -> {
            EntityPlayerMP player = owner(mc);
            return new double[] {player.field_70165_t, player.field_70163_u, player.field_70161_v, player.field_70177_z, player.field_70125_A,
                player.field_71134_c.func_73081_b() == GameType.CREATIVE ? 1.0 : 0.0,
                player.field_71071_by.field_70461_c,
                (held == null ? player.func_184614_ca().func_190926_b()
                    : player.func_184614_ca().func_77973_b() == held) && player.func_184592_cb().func_190926_b() ? 1.0 : 0.0};
        }).get();
        // True only when server and client agree. A null `held` means the main hand must be empty,
        // and the off hand must always be empty. The distance check is squared, so 0.01 means
        // within 0.1 blocks. Yaw is wrapped before comparing, so 359.95 against 0.0 still passes.
        return expected[5] == 1.0 && expected[6] == 0.0 && expected[7] == 1.0
            && mc.field_71442_b.func_178889_l() == GameType.CREATIVE
            && mc.field_71439_g.field_71071_by.field_70461_c == 0
            && (held == null ? mc.field_71439_g.func_184614_ca().func_190926_b()
                : mc.field_71439_g.func_184614_ca().func_77973_b() == held)
            && mc.field_71439_g.func_184592_cb().func_190926_b()
            && mc.field_71439_g.func_70092_e(expected[0], expected[1], expected[2]) < 0.01
            && Math.abs(MathHelper.func_76142_g(mc.field_71439_g.field_70177_z - (float) expected[3])) < 0.1
            && Math.abs(mc.field_71439_g.field_70125_A - expected[4]) < 0.1;
    }

    private static Object member(Object owner, String name) throws Exception {
        // Looks only at fields declared on the object's runtime class itself.
        Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(owner);
    }

    private static void chooseRedstone(GuiAnimatedScreenSelector gui) throws Exception {
        ScreenTextureList picker = (ScreenTextureList) member(gui, "screenList");
        HousingTextureList list = (HousingTextureList) member(picker, "list");
        List<?> rows = (List<?>) member(list, "rows");
        // Picker entry id of the Redstone option.
        int index = rows.indexOf(-100001);
        require(index >= 0, "current artwork picker Redstone option");
        int count = (Integer) member(list, "count");
        // Scrolls just far enough that the entry becomes the last visible row. For example, index
        // 12 with 5 visible rows gives scroll 8, so the click lands on visible row 4.
        int scroll = Math.max(0, index - count + 1);
        Field field = HousingTextureList.class.getDeclaredField("scroll");
        field.setAccessible(true); field.setInt(list, scroll);
        int x = (Integer) member(list, "x") + 3;
        // Rows are 22 pixels tall, and the click goes 10 pixels into the row, 3 pixels in from its
        // left edge.
        int y = (Integer) member(list, "y") + (index - scroll) * 22 + 10;
        gui.func_73864_a(x, y, 0);
    }

    @SuppressWarnings("unchecked")
    private static GuiButton button(GuiScreen gui, int id) {
        // Tries the development field name and the runtime field name.
        List<GuiButton> buttons = (List<GuiButton>) ReflectionHelper.getPrivateValue(
            GuiScreen.class, gui, "buttonList", "field_146292_n");
        for (GuiButton candidate : buttons) if (candidate.field_146127_k == id) return candidate;
        throw new IllegalStateException("Missing button " + id);
    }

    /**
     * `which` is the mouse button passed on: 0 is left and 1 is right. The click lands on the
     * button's centre.
     */
    private static void mouse(GuiScreen gui, int id, int which) throws Exception {
        Method method;
        try {
            // The method has a different name depending on the runtime mapping, so the second name
            // is tried if the first is absent.
            method = GuiScreen.class.getDeclaredMethod("mouseClicked", int.class, int.class, int.class);
        } catch (NoSuchMethodException notFound) {
            method = GuiScreen.class.getDeclaredMethod("func_73864_a", int.class, int.class, int.class);
        }
        method.setAccessible(true); GuiButton guiButton = button(gui, id);
        method.invoke(gui, guiButton.field_146128_h + guiButton.field_146120_f / 2, guiButton.field_146129_i + guiButton.field_146121_g / 2, which);
    }

    static boolean tick(Minecraft mc, File output) throws Exception {
        // Once stage 9 is reached, every call goes to the next suite before this suite's timeout
        // counter is touched.
        if (stage == 9) return ScreenModeTransitionRuntimeChecks.tick(mc, output);
        // Fails on the 400th call, with the client's GUI, mode, hands, position and tile in the
        // message to show where it stalled.
        require(++total < 400, "bounded focused client timeout stage=" + stage + " gui="
            + (mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getSimpleName())
            + " requested=" + requestedGui + " mode=" + mc.field_71442_b.func_178889_l()
            + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " main=" + mc.field_71439_g.func_184614_ca()
            + " off=" + mc.field_71439_g.func_184592_cb() + " position=" + mc.field_71439_g.func_174791_d()
            + " clientTile=" + mc.field_71441_e.func_175625_s(POS));
        frame++;
        if (stage == 0) {
            if (!requestedGui) {
                // Waits at least 8 frames, for the client to have the tile, and for both sides to
                // show the configurizer in hand.
                if (frame < 8 || !(mc.field_71441_e.func_175625_s(POS) instanceof TileEntityAnimatedScreenSelector)
                        || !ready(mc, ModItems.CONFIGURIZER)) return false;
                mc.func_71401_C().func_152344_a(() -> {
                    EntityPlayerMP player = owner(mc);
                    // The GUI is opened from the server with id 11, and the screen appears on the
                    // client on a later call.
                    player.openGui(EvmeVel.instance, 11, world(mc), POS.func_177958_n(), POS.func_177956_o(), POS.func_177952_p());
                    System.out.println("[evmevel][reprolab] pulse-screen-dialog requested server-distance="
                        + player.func_174831_c(POS) + " container="
                        + player.field_71070_bA.getClass().getSimpleName());
                }).get();
                requestedGui = true; frame = 0; return false;
            }
            if (!(mc.field_71462_r instanceof GuiAnimatedScreenSelector)) return false;
            GuiAnimatedScreenSelector gui = (GuiAnimatedScreenSelector) mc.field_71462_r;
            // If row editing is not on slot 0, it picks the Redstone artwork and checks again on
            // the next call.
            if ((Integer) member(gui, "rowSlot") != 0) { chooseRedstone(gui); return false; }
            // 604 is the row control type button, 20 the done button.
            mouse(gui, 604, 1);
            require(button(gui, 604).field_146126_j.equals("Control: Channel status"),
                "right-click selects previous Channel status from Toggle");
            mouse(gui, 604, 0);
            require(button(gui, 604).field_146126_j.equals("Control: Toggle"),
                "forward restores Toggle");
            // Two backward steps from Toggle go past Channel status; stage 1 waits until the
            // server reports row 0 as Pulse, and the done button sends the change.
            mouse(gui, 604, 1);
            mouse(gui, 604, 1);
            mouse(gui, 20, 0);
            next(); return false;
        }
        if (stage == 1 && frame > 8) {
            // Waits until the GUI packet has reached the server and row 0 is a Pulse.
            if (!mc.func_71401_C().func_175586_a(
                    () -> contents(mc).rows().get(0).pulse).get()) return false;
            mc.func_71401_C().func_152344_a(() -> {
                require(contents(mc).rows().get(0).pulse, "actual GUI packet saved Pulse type");
                // Empties the hand so the next click is a plain interaction, which is why later
                // stages call `ready(mc, null)`. Row 1 is switched on and the aim set to row 0.
                owner(mc).func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                owner(mc).field_71069_bz.func_75142_b();
                contents(mc).toggleRow(1);
                point(owner(mc), world(mc).func_180495_p(POS),
                    (TileEntityAnimatedScreenSelector) world(mc).func_175625_s(POS), 0, 0, null, POS);
            }).get();
            next(); return false;
        }
        if (stage == 2 && frame > 5) {
            // Clicks only once the GUI is closed and the aim and inventory are synced to the
            // client.
            if (mc.field_71462_r != null || !ready(mc, null)) return false;
            click(mc); next(); return false;
        }
        if (stage == 3 && frame > 3) {
            mc.func_71401_C().func_152344_a(() -> {
                RedstoneScreenContents screenContents = contents(mc);
                require(screenContents.rows().get(0).active()
                    && RedstoneChannels.level(world(mc), PULSE_CHANNEL) == 15, "actual placed click starts pulse");
                // Records the first deadline for the repeat-click and timing stages.
                firstDeadline = screenContents.rows().get(0).pulseUntil();
            }).get();
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a()), "png", new File(output, "shot_pulse_screen_on.png"));
            next(); return false;
        }
        if (stage == 4 && frame > 5) {
            // A second click on the same row; stage 5 checks that it moved the deadline later.
            if (!ready(mc, null)) return false; click(mc); next(); return false;
        }
        if (stage == 5 && frame > 3) {
            mc.func_71401_C().func_152344_a(() -> {
                extendedDeadline = contents(mc).rows().get(0).pulseUntil();
                require(extendedDeadline > firstDeadline, "repeat click extends server deadline");
            }).get();
            next(); return false;
        }
        if (stage == 6) {
            // Polls world time until the first deadline has passed. If the extended deadline has
            // also passed by then, the "still on" check is skipped.
            long now = time(mc); if (now < firstDeadline) return false;
            if (now < extendedDeadline) { mc.func_71401_C().func_152344_a(() -> require(
                RedstoneChannels.level(world(mc), PULSE_CHANNEL) == 15, "pulse survives original deadline after repeat")).get(); }
            next(); return false;
        }
        if (stage == 7) {
            // Waits more than one tick past the extended deadline, so the world tick has had a
            // chance to expire the pulse.
            long now = time(mc); if (now <= extendedDeadline + 1L) return false;
            mc.func_71401_C().func_152344_a(() -> {
                require(RedstoneChannels.level(world(mc), PULSE_CHANNEL) == 0
                    && RedstoneChannels.level(world(mc), OTHER_CHANNEL) == 15,
                    "active-only world tick expires pulse without clobbering Toggle");
                require(!contents(mc).rows().get(0).active(), "pulse returns to idle");
            }).get();
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a()), "png", new File(output, "shot_pulse_screen_off.png"));
            System.out.println("[evmevel][reprolab] pulse-screen-client PASS actual-mouse reverse-cycle GUI-packet block-click repeat-extends twenty-tick-expiry independent-source screenshots");
            next(); return false;
        }
        if (stage == 8) {
            // With this system property set, the run ends here and returns true; otherwise the
            // next suite starts and stage 9 hands every later call to it.
            if (Boolean.getBoolean("evmevel.pulseScreenChecksOnly")) return true;
            ScreenModeTransitionRuntimeChecks.begin(mc); next(); return false;
        }
        // Reached when the current stage is still waiting for its frame count, so it returns false
        // for stages 0 to 7.
        return stage > 7;
    }

    private PulseScreenRuntimeChecks() {}
}

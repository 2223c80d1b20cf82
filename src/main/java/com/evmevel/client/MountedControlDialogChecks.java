/*
 * Checks the mount-pose, lever-size and signal-limit rows of GuiRedstoneChannel. It builds real
 * screens over client tiles, compares each button's id, rectangle and label, and clicks them with
 * the left and right mouse buttons. tick first places a rocker switch, four power levers and four
 * signal controls on the server and moves the player near them. It then returns false until the
 * client holds all nine tiles. After that it walks every pose, both sizes of each lever and every
 * valid low/high pair of each signal control, throwing IllegalStateException on the first
 * mismatch. Buttons are found through the screen's button list, read by reflection.
 */
package com.evmevel.client;

/** Proves every mounted dialog option against the actual instantiated screen. */
final class MountedControlDialogChecks {
    /**
     * The rocker switch sits here. Levers sit at offsets 3, 6, 9 and 12 from it, and signal
     * controls at 18, 21, 24 and 27; setUpWorld and tick must use the same offsets.
     */
    private static final net.minecraft.util.math.BlockPos POS =
            new net.minecraft.util.math.BlockPos(12, 100, 12);
    /**
     * Counts every call; past 300 the run fails instead of waiting forever for client tiles.
     */
    private static int ticks;
    /**
     * Guarantees the server setup runs once; it is set on the first call.
     */
    private static boolean prepared;

    /**
     * An entry's index picks its offset and, for indexes 0 to 2, the expected type label.
     */
    private static final String[] SIGNALS = { "thruster_lever", "airliner_throttle",
            "fighter_throttle", "wall_slider" };
    /**
     * Indexes 0 and 1 expect Compact/Industrial labels, and indexes 2 and 3 expect Small/Large.
     */
    private static final String[] LEVERS = { "compact_power_lever", "industrial_power_lever",
            "small_power_lever", "large_power_lever" };
    /**
     * Searched under both names so the lookup works whichever field name the runtime uses.
     */
    private static final java.lang.reflect.Field BUTTONS =
            net.minecraftforge.fml.relauncher.ReflectionHelper.findField(
                    net.minecraft.client.gui.GuiScreen.class, "buttonList", "field_146292_n");

    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException("Mounted control dialog: " + message);
        }
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<net.minecraft.client.gui.GuiButton> buttons(
            net.minecraft.client.gui.GuiScreen screen) throws Exception {
        // This returns the screen's live list, so the buttons found are the same objects that
        // later clicks relabel.
        return (java.util.List<net.minecraft.client.gui.GuiButton>) BUTTONS.get(screen);
    }

    /**
     * Linear search by id; a missing id fails at once, naming the id.
     */
    private static net.minecraft.client.gui.GuiButton button(
            net.minecraft.client.gui.GuiScreen screen, int id) throws Exception {
        for (net.minecraft.client.gui.GuiButton b : buttons(screen)) {
            if (b.field_146127_k == id) return b;
        }
        throw new IllegalStateException("Missing mounted option=" + id);
    }

    static boolean tick(net.minecraft.client.Minecraft mc) throws Exception {
        // Incremented first, so the 300-tick budget covers setup and waiting alike.
        if (++ticks > 300) {
            throw new IllegalStateException("Mounted control dialog client tile timed out");
        }
        if (!prepared) {
            // The tiles reach the client only on later ticks, so this tick returns false after
            // setup.
            mc.func_71401_C().func_152344_a(() -> setUp(mc)).get();
            prepared = true;
            return false;
        }
        // Each loop returns false while any expected tile is still absent on the client, so checks
        // start only once all nine are present.
        for (int index = 0; index < LEVERS.length; index++) {
            if (!(mc.field_71441_e.func_175625_s(POS.func_177965_g(3 + index * 3))
                    instanceof com.evmevel.tiles.TileEntityRedstoneChannel)) return false;
        }
        for (int index = 0; index < SIGNALS.length; index++) {
            if (!(mc.field_71441_e.func_175625_s(POS.func_177965_g(18 + index * 3))
                    instanceof com.evmevel.tiles.TileEntitySignalControl)) return false;
        }
        if (!(mc.field_71441_e.func_175625_s(POS)
                instanceof com.evmevel.tiles.TileEntityRedstoneChannel)) return false;
        com.evmevel.tiles.TileEntityRedstoneChannel tile =
                (com.evmevel.tiles.TileEntityRedstoneChannel) mc.field_71441_e.func_175625_s(POS);
        int cases = 0;
        String[] heights = { "Base height: Standard", "Base height: +2 px",
                "Base height: +4 px", "Base height: +6 px" };
        String[] tilts = { "Tilt: Flat", "Tilt: 15 deg", "Tilt: 30 deg", "Tilt: 45 deg" };
        String[] directions = { "Forward", "Right", "Backward", "Left" };
        // 4 × 4 × 4 = 64 pose combinations. Each gets a freshly built screen, so labels reflect
        // the tile state at construction.
        for (int height = 0; height < 4; height++) {
            for (int tilt = 0; tilt < 4; tilt++) {
                for (int direction = 0; direction < 4; direction++) {
                    tile.configureMount(height, tilt, direction);
                    GuiRedstoneChannel gui = new GuiRedstoneChannel(tile);
                    mc.func_147108_a(gui);
                    // The panel is centred at 280 × 232 with integer division; a 427-pixel-wide
                    // screen gives left = (427 - 280) / 2 = 73.
                    int left = (gui.field_146294_l - 280) / 2;
                    int top = (gui.field_146295_m - 232) / 2;
                    int[] ids = { 9, 10, 11 };
                    // Height fills the full 252-pixel row. Tilt and direction share the row below
                    // as two 122-pixel halves at x offsets 14 and 144.
                    int[] xs = { left + 14, left + 14, left + 144 };
                    int[] ys = { top + 92, top + 116, top + 116 };
                    int[] widths = { 252, 122, 122 };
                    String[] labels = { heights[height], tilts[tilt], directions[direction] };
                    require(gui.getXSize() == 280 && gui.getYSize() == 232, "current fixed panel");
                    for (int i = 0; i < 3; i++) {
                        net.minecraft.client.gui.GuiButton b = button(gui, ids[i]);
                        require(b.field_146128_h == xs[i] && b.field_146129_i == ys[i]
                                && b.field_146120_f == widths[i] && b.field_146121_g == 20
                                && b.field_146126_j.equals(labels[i]),
                                "actual widget bounds/label id=" + ids[i]);
                    }
                    cases++;
                }
            }
        }
        // Pose 0 makes the following clicks start from the first height option.
        tile.configureMount(0, 0, 0);
        GuiRedstoneChannel gui = new GuiRedstoneChannel(tile);
        mc.func_147108_a(gui);
        net.minecraft.client.gui.GuiButton height = button(gui, 9);
        // A right click (button 1) on Standard must wrap to the last option, +6 px, and a left
        // click must wrap forward to Standard. The checks read the same button object, so the
        // click must relabel it in place.
        gui.func_73864_a(height.field_146128_h + 2, height.field_146129_i + 2, 1);
        require(height.field_146126_j.equals("Base height: +6 px"), "actual right click previous option");
        gui.func_73864_a(height.field_146128_h + 2, height.field_146129_i + 2, 0);
        require(height.field_146126_j.equals("Base height: Standard"), "actual left click next option");
        // Closing the screen clears it before the lever loop opens new ones.
        mc.func_147108_a(null);

        int sizes = 0;
        // 4 levers × 2 sizes, so sizes ends at 8.
        for (int index = 0; index < LEVERS.length; index++) {
            for (int size = 0; size < 2; size++) {
                com.evmevel.tiles.TileEntityRedstoneChannel lever =
                        (com.evmevel.tiles.TileEntityRedstoneChannel) mc.field_71441_e.func_175625_s(
                                POS.func_177965_g(3 + index * 3));
                lever.setPowerLeverSize(size);
                GuiRedstoneChannel screen = new GuiRedstoneChannel(lever);
                mc.func_147108_a(screen);
                net.minecraft.client.gui.GuiButton option = button(screen, 12);
                int left = (screen.field_146294_l - 280) / 2;
                int top = (screen.field_146295_m - 232) / 2;
                // With two options, next and previous both flip. From size 0, a left click must
                // show labels[1], and the right click must bring back labels[0].
                String[] labels = index < 2 ? new String[] { "Size: Compact", "Size: Industrial" }
                        : new String[] { "Size: Small", "Size: Large" };
                require(option.field_146128_h == left + 14 && option.field_146129_i == top + 64
                        && option.field_146120_f == 252 && option.field_146121_g == 20
                        && option.field_146126_j.equals(labels[size]),
                        "lever size actual widget rectangle/label " + LEVERS[index] + " size=" + size);
                screen.func_73864_a(option.field_146128_h + 2, option.field_146129_i + 2, 0);
                require(option.field_146126_j.equals(labels[1 - size]), "lever size left next");
                screen.func_73864_a(option.field_146128_h + 2, option.field_146129_i + 2, 1);
                require(option.field_146126_j.equals(labels[size]), "lever size right previous");
                sizes++;
            }
        }
        signalOptions(mc);
        mc.func_147108_a(null);
        System.out.println("[evmevel][reprolab] power-lever-size-dialog PASS widgets=" + sizes
                + " four legacy IDs actual Size12 rectangle labels left/right draft transitions");
        System.out.println("[evmevel][reprolab] mounted-control-dialog legacy PASS cases=" + cases
                + " actualGuiRedstoneChannel frozen IDs labels rectangles panel right-left cycle");
        return true;
    }

    /**
     * For each signal control, every low in 1..13 is tried with high from low + 2 to 15. That is
     * 13 + 12 + … + 1 = 91 pairs per control and 364 in all. The first three controls also check
     * the type row; the wall slider must offer no button 13.
     */
    private static void signalOptions(net.minecraft.client.Minecraft mc) throws Exception {
        int cases = 0;
        String[] types = { "Type: Standard", "Type: Twin", "Type: Grip" };
        for (int index = 0; index < SIGNALS.length; index++) {
            com.evmevel.tiles.TileEntitySignalControl tile =
                    (com.evmevel.tiles.TileEntitySignalControl) mc.field_71441_e.func_175625_s(
                            POS.func_177965_g(18 + index * 3));
            for (int low = 1; low <= 13; low++) {
                for (int high = low + 2; high <= 15; high++) {
                    tile.configureLimits(low, high);
                    GuiRedstoneChannel gui = new GuiRedstoneChannel(tile);
                    mc.func_147108_a(gui);
                    int left = (gui.field_146294_l - 280) / 2;
                    int top = (gui.field_146295_m - 232) / 2;
                    if (index < 3) {
                        net.minecraft.client.gui.GuiButton type = button(gui, 13);
                        require(type.field_146128_h == left + 14 && type.field_146129_i == top + 64
                                && type.field_146120_f == 252 && type.field_146121_g == 20
                                && type.field_146126_j.equals(types[index]),
                                "type row bounds/label");
                        gui.func_73864_a(type.field_146128_h + 2, type.field_146129_i + 2, 1);
                        // Previous wraps: from index 0 it shows types[2], "Type: Grip", and from 1
                        // it shows "Type: Standard".
                        require(type.field_146126_j.equals(types[(index + 2) % 3]), "type previous");
                        gui.func_73864_a(type.field_146128_h + 2, type.field_146129_i + 2, 0);
                        require(type.field_146126_j.equals(types[index]), "type next");
                    } else {
                        for (net.minecraft.client.gui.GuiButton option : buttons(gui)) {
                            require(option.field_146127_k != 13, "wall slider must not offer type");
                        }
                    }
                    // The limit buttons 7 and 8 are looked up only after pressing button 101.
                    gui.func_146284_a(button(gui, 101));
                    net.minecraft.client.gui.GuiButton lo = button(gui, 7);
                    net.minecraft.client.gui.GuiButton hi = button(gui, 8);
                    require(lo.field_146128_h == left + 14 && hi.field_146128_h == left + 144
                            && lo.field_146129_i == top + 132 && hi.field_146129_i == top + 132
                            && lo.field_146120_f == 122 && hi.field_146120_f == 122
                            && lo.field_146121_g == 20 && hi.field_146121_g == 20
                            && lo.field_146126_j.equals("Low: " + low)
                            && hi.field_146126_j.equals("High: " + high),
                            "limit rows bounds/labels");
                    gui.func_73864_a(lo.field_146128_h + 2, lo.field_146129_i + 2, 1);
                    // Previous on low steps down but wraps to high - 2 at 1; low 1 with high 5
                    // shows "Low: 3". The left click must then return from 3 to 1, so next wraps
                    // at high - 2.
                    require(lo.field_146126_j.equals("Low: " + (low == 1 ? high - 2 : low - 1)),
                            "low previous bounded");
                    gui.func_73864_a(lo.field_146128_h + 2, lo.field_146129_i + 2, 0);
                    require(lo.field_146126_j.equals("Low: " + low), "low next bounded");
                    gui.func_73864_a(hi.field_146128_h + 2, hi.field_146129_i + 2, 1);
                    // Previous on high wraps to 15 when high is already low + 2; low 4 with high 6
                    // shows "High: 15", and the left click must wrap 15 back to 6.
                    require(hi.field_146126_j.equals("High: " + (high == low + 2 ? 15 : high - 1)),
                            "high previous bounded");
                    gui.func_73864_a(hi.field_146128_h + 2, hi.field_146129_i + 2, 0);
                    require(hi.field_146126_j.equals("High: " + high), "high next bounded");
                    cases++;
                }
            }
        }
        System.out.println("[evmevel][reprolab] signal-control-dialog PASS cases=" + cases
                + " actual four families Type13 General Low7 High8 Redstone rows and left/right bounded drafts");
    }

    /**
     * Builds the blocks in dimension 0, then moves the player to (12, 100, 9), three blocks from
     * POS along z.
     */
    private static void setUp(net.minecraft.client.Minecraft mc) {
        setUpWorld(mc.func_71401_C().func_71218_a(0));
        net.minecraft.entity.player.EntityPlayerMP player =
                mc.func_71401_C().func_184103_al().func_181057_v().get(0);
        player.field_71135_a.func_147364_a(12.0D, 100.0D, 9.0D, 0.0F, 0.0F);
    }

    /**
     * Each control gets a stone block below it before it is placed. Signals and the rocker face
     * UP, and levers are set with FLOOR true. Flag 3 sends each change to the client, which tick
     * waits for.
     */
    private static void setUpWorld(net.minecraft.world.WorldServer world) {
        for (int index = 0; index < SIGNALS.length; index++) {
            net.minecraft.util.math.BlockPos signal = POS.func_177965_g(18 + index * 3);
            world.func_180501_a(signal.func_177977_b(), net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 3);
            world.func_180501_a(signal, net.minecraft.block.Block.func_149684_b("evmevel:" + SIGNALS[index])
                    .func_176223_P().func_177226_a(com.evmevel.blocks.BlockVandorSwitch.FACING,
                    net.minecraft.util.EnumFacing.UP), 3);
        }
        world.func_180501_a(POS.func_177977_b(), net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 3);
        world.func_180501_a(POS, net.minecraft.block.Block.func_149684_b("evmevel:rocker_switch")
                .func_176223_P().func_177226_a(com.evmevel.blocks.BlockVandorSwitch.FACING,
                net.minecraft.util.EnumFacing.UP), 3);
        for (int index = 0; index < LEVERS.length; index++) {
            net.minecraft.util.math.BlockPos pos = POS.func_177965_g(3 + index * 3);
            world.func_180501_a(pos.func_177977_b(), net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 3);
            world.func_180501_a(pos, net.minecraft.block.Block.func_149684_b("evmevel:" + LEVERS[index])
                    .func_176223_P().func_177226_a(
                    com.evmevel.blocks.BlockIndustrialLever.FLOOR, true), 3);
        }
    }
}

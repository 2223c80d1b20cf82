/*
 * Drives an in-game check run across client ticks. Each call to tick advances a stage machine that
 * builds a small scene on the integrated server, waits until client and server agree on the
 * player, sends a real right-click packet at the port, and works the opened dialog through mouse
 * and key events. It then polls server and client tile state before saving screenshots and
 * checking the baked face quads. Fixtures 0 to 2 are the entries of ResourcePorts.BLOCKS and
 * fixture 3 is the battery block; each goes through an empty-hand pass and then a Configurizer
 * pass on the same block. State lives in static fields shared between the client thread and
 * lambdas scheduled on the server thread, whose futures are awaited with get.
 */
package com.evmevel.client;

import com.evmevel.items.DuplifierOptionCatalog;
import com.evmevel.items.ModItems;
import com.evmevel.ports.ResourcePortBlock;
import com.evmevel.ports.ResourcePortContainer;
import com.evmevel.ports.ResourcePortOwnershipChecks;
import com.evmevel.ports.ResourcePortRuntimeChecks;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.ports.ResourcePortTile;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityBattery;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Holds only static state and helpers; tick is the single entry point that is not private, and the
 * private constructor at the end prevents instances.
 */
final class ResourcePortLiveChecks {
    /**
     * Resolved once when the class loads, under either of two field names; sync reads it on the
     * server thread and treats a non-null value as a pending teleport, matching its status label.
     */
    private static final Field TELEPORT = ReflectionHelper.findField(
        NetHandlerPlayServer.class, "targetPos", "field_184362_y");
    /**
     * stage runs 0, 1, 2, 3, 30, 31 (battery only), 4, 5 and back to 1 for the next fixture; ticks
     * counts calls since the last reset and bounds each stage; fixture goes from 0 to 4, where 4
     * means all blocks are done; initialScale is the GUI scale recorded at stage 0.
     */
    private static int stage, ticks, fixture, initialScale;
    /**
     * clicked limits each prepared stage to one right-click packet and is cleared by prepare;
     * finished makes later tick calls return true at once; batteryRendered limits the battery
     * cache checks to one run, although renderModels reaches the battery branch in several stages.
     */
    private static boolean clicked, finished, batteryRendered;
    /**
     * Written by sync on the server thread and read by need on the client thread, hence volatile;
     * it keeps its fixed starting label until the first sync.
     */
    private static volatile String status = "initial setup";
    /**
     * Fixtures sit four blocks apart along x at height 110, so fixture 2 uses (928, 110, 0).
     */
    private static BlockPos at() { return new BlockPos(920 + fixture * 4, 110, 0); }
    private static boolean battery() { return fixture == 3; }
    /**
     * The battery fixture looks up its block by registry string; the others index
     * ResourcePorts.BLOCKS directly, so fixture must be 0 to 2 there.
     */
    private static Block block() {
        return battery() ? Block.func_149684_b("evmevel:battery_block") : ResourcePorts.BLOCKS[fixture];
    }
    /**
     * Reports POWER for the battery fixture, while texture gives the battery its own name, which
     * goes into the screenshot file names such as port-battery-general.png.
     */
    private static ResourcePortBlock.Kind kind() {
        return battery() ? ResourcePortBlock.Kind.POWER : ResourcePorts.BLOCKS[fixture].kind;
    }
    private static String texture() { return battery() ? "battery" : kind().texture; }
    /**
     * Every failure message carries the fixture, stage and tick counter plus the last status from
     * sync, so a stalled run shows where client and server differed.
     */
    private static void need(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("Resource port fixture=" + fixture
            + " stage=" + stage + " ticks=" + ticks + " " + why + " " + status);
    }
    /**
     * Snapshots the client player's position, hotbar slot, held item and count, and game mode on
     * the client thread, then compares them on the server thread and blocks on the result. It is
     * true only when no teleport is pending, every value matches and the position measure is below
     * 0.0001.
     */
    private static boolean sync(Minecraft mc) throws Exception {
        double x = mc.field_71439_g.field_70165_t, y = mc.field_71439_g.field_70163_u, z = mc.field_71439_g.field_70161_v;
        int slot = mc.field_71439_g.field_71071_by.field_70461_c, count = mc.field_71439_g.func_184614_ca().func_190916_E();
        Item item = mc.field_71439_g.func_184614_ca().func_77973_b(); GameType mode = mc.field_71442_b.func_178889_l();
        return (Boolean) mc.func_71401_C().func_175586_a(() -> {
            // Takes the first entry of the server player list, so the run relies on a single
            // player being connected.
            EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            boolean pending = TELEPORT.get(actor.field_71135_a) != null;
            status = "teleportPending=" + pending + " mode=" + actor.field_71134_c.func_73081_b()
                + " clientMode=" + mode + " slot=" + actor.field_71071_by.field_70461_c
                + " held=" + actor.func_184614_ca() + " position=" + actor.func_174791_d();
            return !pending && actor.field_71134_c.func_73081_b() == mode
                && actor.field_71071_by.field_70461_c == slot
                && actor.func_184614_ca().func_77973_b() == item
                && actor.func_184614_ca().func_190916_E() == count
                && actor.func_70092_e(x, y, z) < 0.0001;
        }).get();
    }
    /**
     * Runs on the server thread and waits for it. Without configurizer it rebuilds the scene: it
     * makes three world calls on every position of a 5 by 4 by 8 box around at(), lays a 5 by 8
     * floor one block below, moves the player four blocks toward negative z, and places the block
     * through ItemBlock.placeBlockAt as a player placement would. With configurizer it keeps the
     * block and its edited settings, which stage 5 reads back.
     */
    private static void prepare(Minecraft mc, boolean configurizer) throws Exception {
        mc.func_71401_C().func_175586_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            if (!configurizer) {
                for (BlockPos p : BlockPos.func_177980_a(at().func_177982_a(-2, -1, -5), at().func_177982_a(2, 2, 2))) {
                    world.func_175726_f(p); world.func_175713_t(p); world.func_175698_g(p);
                }
                for (BlockPos p : BlockPos.func_177980_a(at().func_177982_a(-2, -1, -5), at().func_177982_a(2, -1, 2)))
                    world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
                actor.func_70107_b(at().func_177958_n() + .5, at().func_177956_o(), at().func_177952_p() - 4);
                actor.field_70177_z = 0F;
                ItemBlock item = (ItemBlock) Item.func_150898_a(block());
                IBlockState state = block().func_180642_a(world, at(), net.minecraft.util.EnumFacing.UP,
                    .5F, .5F, .5F, 0, actor);
                need(item.placeBlockAt(new ItemStack(item), actor, world, at(),
                    net.minecraft.util.EnumFacing.UP, .5F, .5F, .5F, state),
                    "scene native ItemBlock placement");
            }
            // Both passes then put the player in survival, set two capability flags, select slot 0
            // and give the main hand either a Configurizer or an empty stack, which the stage 1
            // and stage 4 checks in tick wait for.
            actor.func_71033_a(GameType.SURVIVAL);
            actor.field_71075_bZ.field_75101_c = true; actor.field_71075_bZ.field_75100_b = true;
            actor.func_71016_p(); actor.field_71071_by.field_70461_c = 0;
            actor.func_184611_a(EnumHand.MAIN_HAND, configurizer
                ? new ItemStack(ModItems.CONFIGURIZER) : ItemStack.field_190927_a);
            actor.field_71069_bz.func_75142_b();
            // The Configurizer pass lands 0.25 further along x, so the position test in tick
            // passes only once this new teleport has reached the client, not while the player
            // still stands at the earlier spot.
            actor.field_71135_a.func_147364_a(at().func_177958_n() + .5 + (configurizer ? .25 : 0), at().func_177956_o(),
                at().func_177952_p() - 4, 0F, 15F);
            return null;
        }).get();
        // Reset after the server task so each prepared stage sends one packet and gets a fresh
        // tick budget.
        clicked = false; ticks = 0;
    }
    /**
     * Keeps the last control whose id matches, requires it to exist and both flags checked by need
     * to be set, and presses the given mouse button at its centre, so a 40-wide button at x 100 is
     * clicked at x 120.
     */
    private static void click(GuiResourcePort gui, int id, int button) throws Exception {
        GuiButton target = null;
        for (GuiButton candidate : gui.controls()) if (candidate.field_146127_k == id) target = candidate;
        need(target != null && target.field_146125_m && target.field_146124_l, "available dialog control " + id);
        gui.func_73864_a(target.field_146128_h + target.field_146120_f / 2,
            target.field_146129_i + target.field_146121_g / 2, button);
    }
    /**
     * Draws the dialog with the mouse at (-1, -1), off every control, into the bound framebuffer
     * and saves that frame as a PNG under output.
     */
    private static void screenshot(Minecraft mc, GuiResourcePort gui, File output, String name) throws Exception {
        mc.func_147110_a().func_147610_a(true); mc.field_71460_t.func_78478_c();
        gui.func_73863_a(-1, -1, 0F);
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
            "png", new File(output, name));
    }
    private static void renderModels(Minecraft mc) {
        // For the battery only the client tile type is checked, and the shared battery cache
        // checks run once per run.
        if (battery()) {
            need(mc.field_71441_e.func_175625_s(at()) instanceof TileEntityBattery,
                "same installed Battery owner backs dialog");
            if (!batteryRendered) {
                BatteryCacheClientChecks.run(mc); batteryRendered = true;
            }
            return;
        }
        // Asks the model baked for the plain state, passing the tile's extended state, for each of
        // the six sides, and demands exactly one quad whose sprite matches that face's setting.
        ResourcePortTile tile = (ResourcePortTile) mc.field_71441_e.func_175625_s(at());
        IBlockState clean = mc.field_71441_e.func_180495_p(at());
        IBlockState extended = block().getExtendedState(clean, mc.field_71441_e, at());
        net.minecraft.client.renderer.block.model.IBakedModel model =
            mc.func_175602_ab().func_184389_a(clean);
        for (EnumFacing side : EnumFacing.values()) {
            List<BakedQuad> quads = model.func_188616_a(extended, side, 0L);
            need(quads.size() == 1, "native opaque cube emits exactly one selected quad per face");
            String sprite = quads.get(0).func_187508_a().func_94215_i();
            ResourcePortSettings.Face face = tile.settings().face(side.func_176745_a());
            // A disabled face expects port_hull; other faces take the kind's texture plus _in_ for
            // INPUT or _out_ otherwise, then on or off from the appearance mask bit at the side
            // index, so mask 0b000100 gives on for index 2 and off for index 1.
            String texture = face == ResourcePortSettings.Face.DISABLED ? "port_hull"
                : kind().texture + (face == ResourcePortSettings.Face.INPUT ? "_in_" : "_out_")
                    + (((tile.appearanceMask() >> side.func_176745_a()) & 1) != 0 ? "on" : "off");
            // A disabled face with a housing choice of 0 or more expects the housing texture
            // instead of the port path, and the size check below exempts it from the 64 by 64
            // rule.
            String expected = face == ResourcePortSettings.Face.DISABLED && tile.settings().housingChoice >= 0
                ? ScreenHousingTextures.texture(tile.settings().housingChoice)
                : "evmevel:blocks/resource_ports/" + texture;
            need(sprite.equals(expected), "emitted selected authored face " + side
                + " got=" + sprite);
            need((face == ResourcePortSettings.Face.DISABLED && tile.settings().housingChoice >= 0)
                || (quads.get(0).func_187508_a().func_94211_a() == 64
                && quads.get(0).func_187508_a().func_94216_b() == 64),
                "authored 64px port artwork retained");
            // Compares list identity, not contents, so a model that builds a new list on every
            // call fails here.
            need(quads == model.func_188616_a(extended, side, 0L),
                "repeated face requests reuse immutable records");
        }
    }

    /**
     * Runs itemPadding first, then opens the Duplifier dialog at a 320 by 240 layout with a
     * Duplifier briefly in hand. The option keyed resource_port_settings must be the last one,
     * every button must lie within the scaled screen height, and the matching toggle must read On
     * before a screenshot is saved.
     */
    private static void copiedSettingsRow(Minecraft mc, File output) throws Exception {
        itemPadding(mc, output);
        ItemStack held = mc.field_71439_g.func_184614_ca(); int scale = mc.field_71474_y.field_74335_Z;
        GuiDuplifier gui = null;
        try {
            mc.field_71439_g.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.DUPLIFIER));
            gui = new GuiDuplifier(mc.field_71439_g.field_71071_by);
            gui.func_146280_a(mc, 320, 240);
            Field f = ReflectionHelper.findField(GuiScreen.class, "buttonList", "field_146292_n");
            List<GuiButton> controls = (List<GuiButton>) f.get(gui);
            int index = -1; DuplifierOptionCatalog.Option[] options = DuplifierOptionCatalog.options();
            // The loop keeps the last matching index, and a missing key leaves -1.
            for (int i = 0; i < options.length; i++) if (options[i].key.equals("resource_port_settings")) index = i;
            need(index == options.length - 1, "Resource Port option appends without moving earlier indices");
            GuiButton selected = null;
            int height = new ScaledResolution(mc).func_78328_b();
            for (GuiButton button : controls) {
                need(button.field_146129_i >= 0 && button.field_146129_i + button.field_146121_g <= height,
                    "compact Copifier includes last row and footer");
                // Option buttons use id 100 plus the option index, so with 12 options the last
                // toggle is button 111.
                if (button.field_146127_k == 100 + index) selected = button;
            }
            need(selected != null && selected.field_146126_j.equals("Resource Port Settings: On"),
                "new tool defaults to copying all port settings");
            mc.func_147110_a().func_147610_a(true); mc.field_71460_t.func_78478_c();
            gui.func_73863_a(-1, -1, 0F);
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a()), "png", new File(output, "port-copifier-compact-row.png"));
        } finally {
            // Closing the dialog, restoring the held stack and checking the GUI scale all run even
            // when a check above throws.
            if (gui != null) gui.func_146281_b();
            mc.field_71439_g.func_184611_a(EnumHand.MAIN_HAND, held);
            need(mc.field_71474_y.field_74335_Z == scale, "compact Copifier restores player GUI scale");
        }
    }

    // Renders the three port items and checks that no drawn icon pixel touches the edge of its 16px slot.
    private static void itemPadding(Minecraft mc, File output) throws Exception {
        // Saves the current screen so the finally block can put it back.
        GuiScreen previous = mc.field_71462_r; PortIcons icons = new PortIcons();
        try {
            mc.func_147108_a(icons);
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true); GlStateManager.func_179086_m(16640);
            mc.field_71460_t.func_78478_c(); icons.func_73863_a(-1, -1, 0F);
            BufferedImage shot = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a());
            // Slot positions are in GUI units while the screenshot is in pixels, so both are
            // multiplied by the scale factor; at scale 2 each slot covers 32 by 32 pixels.
            int scale = new ScaledResolution(mc).func_78325_e(); int size = 16 * scale;
            for (int i = 0; i < 3; i++) {
                need(new ItemStack(ResourcePorts.BLOCKS[i]).func_82833_r()
                    .equals(ResourcePorts.BLOCKS[i].kind.title), "canonical item translation " + ResourcePorts.BLOCKS[i].kind);
                int x = icons.x(i) * scale, y = icons.y() * scale, ink = 0;
                for (int dx = 0; dx < size; dx++) for (int dy = 0; dy < size; dy++) {
                    // A pixel counts as ink when its RGB differs from BACK, the colour PortIcons
                    // paints inside each slot.
                    boolean marked = (shot.getRGB(x + dx, y + dy) & 0xFFFFFF) != PortIcons.BACK;
                    if (marked) {
                        ink++;
                        // Ink on the outermost pixel ring of the slot fails, so each icon needs at
                        // least one pixel of margin at screen resolution.
                        need(dx > 0 && dy > 0 && dx < size - 1 && dy < size - 1,
                            "every actual rotated inventory-icon edge has padding " + ResourcePorts.BLOCKS[i].kind);
                    }
                }
                // At scale 2 ink must be above 10 and below 1024 times 0.85, about 870 pixels,
                // ruling out both a blank icon and one that fills the slot.
                need(ink > 10 && ink < size * size * .85,
                    "recognizable padded port icon " + ResourcePorts.BLOCKS[i].kind);
            }
            ImageIO.write(shot, "png", new File(output, "port-item-padding.png"));
        } finally {
            // Resets GL state and restores the saved screen even when a check fails.
            GlStateManager.func_179140_f(); GlStateManager.func_179131_c(1, 1, 1, 1);
            mc.func_147108_a(previous);
        }
        System.out.println("[evmevel][reprolab] resource-port-item-padding PASS all3actualrotateditemmodels everyedgepadding");
    }

    /**
     * Test screen that draws three 16 by 16 slots, each inside a one-unit frame, centred and 40
     * units apart, with one port item rendered in each; slot interiors use the BACK colour at full
     * alpha so itemPadding can tell icon pixels from background.
     */
    private static final class PortIcons extends GuiScreen {
        static final int BACK = 0x203040;
        /**
         * For i of 0, 1 and 2 the slot starts at half the width minus 40, at half the width, and
         * at half the width plus 40.
         */
        int x(int i) { return field_146294_l / 2 + (i - 1) * 40; }
        int y() { return field_146295_m / 2; }
        public boolean func_73868_f() { return false; }
        public void func_73863_a(int x, int y, float partial) {
            // Paints the whole screen first, then the frames and slot squares, and draws the items
            // between the two RenderHelper calls.
            GlStateManager.func_179140_f(); func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF101820);
            for (int i = 0; i < 3; i++) {
                func_73734_a(x(i) - 1, y() - 1, x(i) + 17, y() + 17, 0xFF708090);
                func_73734_a(x(i), y(), x(i) + 16, y() + 16, 0xFF203040);
            }
            RenderHelper.func_74520_c();
            for (int i = 0; i < 3; i++) field_146296_j.func_180450_b(
                new ItemStack(ResourcePorts.BLOCKS[i]), x(i), y());
            RenderHelper.func_74518_a();
        }
    }

    /**
     * Advances the run by at most one step per call and returns true only once everything has
     * passed; any failed need throws and ends the run.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (finished) return true;
        // With this environment variable set to true, only the ownership checks run, on the server
        // thread, after 80 warm-up calls.
        if ("true".equals(System.getenv("VANDOR_RESOURCE_PORT_OWNERSHIP_ONLY"))) {
            if (++ticks < 80) return false;
            mc.func_71401_C().func_175586_a(() -> {
                ResourcePortOwnershipChecks.run(mc.func_71401_C().func_71218_a(0)); return null;
            }).get();
            finished = true;
            System.out.println("[evmevel][reprolab] utility26-focused PASS resource-port ownership integration");
            return true;
        }
        // Likewise this variable runs only the Duplifier row check.
        if ("true".equals(System.getenv("VANDOR_RESOURCE_PORT_COPIFIER_ONLY"))) {
            if (++ticks < 80) return false; copiedSettingsRow(mc, output); finished = true;
            System.out.println("[evmevel][reprolab] utility26-focused PASS resource-port compact Copifier row");
            return true;
        }
        // After fixture 3 it waits until the server idle-tick check reports true, then runs the
        // Duplifier row check once and finishes.
        if (fixture >= 4) {
            if (!(Boolean) mc.func_71401_C().func_175586_a(() ->
                ResourcePortRuntimeChecks.idleTick(mc.func_71401_C().func_71218_a(0))).get()) return false;
            copiedSettingsRow(mc, output); finished = true;
            System.out.println("[evmevel][reprolab] utility26-focused PASS resource-ports actual "
                + "Survival ordinary/Configurizer dedicated dialogs real C2S all settings/rendered "
                + "authored faces compact Copifier row");
            return true;
        }
        // Each interactive stage must finish within 499 calls of the last ticks reset, or the run
        // fails.
        need(++ticks < 500, "bounded actual interaction");
        // Stage 0 waits 80 calls, closes any open screen, records the GUI scale for later restore
        // checks, clears one game setting flag, runs the server runtime checks and prepares
        // fixture 0.
        if (stage == 0) {
            if (ticks < 80) return false;
            mc.func_147108_a(null);
            initialScale = mc.field_71474_y.field_74335_Z; mc.field_71474_y.field_82881_y = false;
            mc.func_71401_C().func_175586_a(() -> {
                ResourcePortRuntimeChecks.run(mc.func_71401_C().func_71218_a(0),
                    mc.func_71401_C().func_184103_al().func_181057_v().get(0)); return null;
            }).get();
            prepare(mc, false); stage = 1; return false;
        }
        // Stages 1 and 4 skip this block and go to the click code at the bottom; every other stage
        // polls here and returns false until its condition holds.
        if (stage != 1 && stage != 4) {
            // Waits for the dialog opened by the empty-hand click, checks its container and
            // layout, checks the face models and saves the general page. It then right-clicks
            // controls 14 and 21, types 7 and 64123 into fields and presses control 30; the typed
            // values match the throughput and channel list stage 3 waits for on the server.
            if (stage == 2) {
                if (!(mc.field_71462_r instanceof GuiResourcePort)) return false;
                GuiResourcePort gui = (GuiResourcePort) mc.field_71462_r;
                need(gui.field_147002_h instanceof ResourcePortContainer,
                    "ordinary right-click opens dedicated settings container");
                need(gui.controlsFit(), "all controls, header and Done fit actual viewport");
                renderModels(mc); screenshot(mc, gui, output, "port-" + texture() + "-general.png");
                click(gui, 14, 1); gui.func_73864_a(gui.left() + 8 + 12, gui.top() + 166, 0);
                gui.func_73869_a('7', 8); click(gui, 20, 0); click(gui, 21, 1); click(gui, 101, 0);
                gui.func_73864_a(gui.left() + 8 + 12, gui.top() + 92, 0);
                for (char c : "64123".toCharArray()) gui.func_73869_a(c, 0);
                click(gui, 30, 0); stage = 3; ticks = 0; return false;
            }
            // Polls the server tile until every edit from stage 2 has arrived, then saves the
            // redstone page and types a housing name.
            if (stage == 3) {
                boolean accepted = (Boolean) mc.func_71401_C().func_175586_a(() -> {
                    ResourcePortTile tile = (ResourcePortTile) mc.func_71401_C().func_71218_a(0).func_175625_s(at());
                    return tile.settings().throughput == 7L && tile.settings().pullInputs
                        && tile.settings().onTexture == ResourcePortSettings.OnTexture.CONNECTED
                        && tile.settings().face(EnumFacing.WEST.func_176745_a())
                            == ResourcePortSettings.Face.OUTPUT
                        && tile.redstoneMode() == 1
                        && tile.getRedstoneChannels().equals(ChannelList.of(64123));
                }).get();
                if (!accepted) return false;
                need(mc.field_71462_r instanceof GuiResourcePort, "authorized settings edits retain dedicated dialog");
                need(((GuiResourcePort) mc.field_71462_r).controlsFit(), "Redstone page fits actual viewport");
                screenshot(mc, (GuiResourcePort) mc.field_71462_r, output,
                    "port-" + texture() + "-redstone.png");
                GuiResourcePort gui = (GuiResourcePort) mc.field_71462_r;
                click(gui, 102, 0); gui.func_73864_a(gui.left() + 8 + 12, gui.top() + 70, 0);
                for (char c : "Light Wall Panel".toCharArray()) gui.func_73869_a(c, 0);
                gui.func_73864_a(gui.left() + 8 + 12, gui.top() + 94, 0);
                stage = 30; ticks = 0; return false;
            }
            // Requires housing choice 1 on both the server and the client tile, since renderModels
            // reads the client world. Non-battery fixtures then close the dialog, check that the
            // GUI scale is back to its stage 0 value, and start the Configurizer pass.
            if (stage == 30) {
                boolean accepted = (Boolean) mc.func_71401_C().func_175586_a(() ->
                    ((ResourcePortTile) mc.func_71401_C().func_71218_a(0).func_175625_s(at()))
                        .settings().housingChoice == 1).get();
                if (accepted && ((ResourcePortTile) mc.field_71441_e.func_175625_s(at()))
                        .settings().housingChoice == 1) {
                    need(mc.field_71462_r instanceof GuiResourcePort, "Housing tab stays in authorized session");
                    renderModels(mc); screenshot(mc, (GuiResourcePort) mc.field_71462_r,
                        output, "port-" + texture() + "-housing.png");
                    // The battery takes an extra stage: it presses control 40 and waits until the
                    // tile no longer reports block shape on both sides.
                    if (battery()) {
                        click((GuiResourcePort) mc.field_71462_r, 40, 0);
                        stage = 31; ticks = 0; return false;
                    }
                    mc.field_71439_g.func_71053_j(); need(mc.field_71474_y.field_74335_Z == initialScale,
                        "Housing dialog restores original scale");
                    prepare(mc, true); stage = 4; return false;
                }
                return false;
            }
            if (stage == 31) {
                boolean accepted = (Boolean) mc.func_71401_C().func_175586_a(() ->
                    !((TileEntityBattery) mc.func_71401_C().func_71218_a(0).func_175625_s(at()))
                        .isBlockShape()).get();
                if (accepted && !((TileEntityBattery) mc.field_71441_e.func_175625_s(at())).isBlockShape()) {
                    need(((GuiResourcePort) mc.field_71462_r).controlsFit(), "Battery status, picker and shape fit");
                    screenshot(mc, (GuiResourcePort) mc.field_71462_r,
                        output, "port-battery-hex-housing.png");
                    mc.field_71439_g.func_71053_j(); prepare(mc, true); stage = 4;
                }
                return false;
            }
            // Waits for the dialog opened with the Configurizer and checks that the client tile
            // still shows the settings edited in stages 2 and 3, since the block was not rebuilt;
            // then it moves to the next fixture.
            if (stage == 5) {
                if (!(mc.field_71462_r instanceof GuiResourcePort)) return false;
                need(mc.field_71439_g.field_71070_bA instanceof ResourcePortContainer,
                    "Configurizer uses identical dedicated container");
                ResourcePortTile client = (ResourcePortTile) mc.field_71441_e.func_175625_s(at());
                need(client.settings().throughput == 7L && client.settings().pullInputs
                    && client.redstoneMode() == 1, "client receives independent public settings round-trip");
                renderModels(mc); mc.field_71439_g.func_71053_j();
                System.out.println("[evmevel][reprolab] resource-port-player PASS " + kind()
                    + " synchronized Survival right-click + Configurizer, reverse cycles, typed fields, actual C2S and native selected-face mesh");
                fixture++; stage = 1;
                // When fixture reaches 4 no scene is prepared, and the next call takes the
                // finishing branch near the top.
                if (fixture < 4) prepare(mc, false);
            }
            return false;
        }
        // The click waits for the client to show survival mode, slot 0, a port tile at at(), the
        // position set by prepare (0.25 further along x in stage 4) and a matching server view
        // from sync.
        if (mc.field_71442_b.func_178889_l() != GameType.SURVIVAL ||
            mc.field_71439_g.field_71071_by.field_70461_c != 0 ||
            !(mc.field_71441_e.func_175625_s(at()) instanceof ResourcePortTile) ||
            mc.field_71439_g.func_70092_e(at().func_177958_n() + .5 + (stage == 4 ? .25 : 0),
                at().func_177956_o(), at().func_177952_p() - 4) > 0.0001 || !sync(mc)) return false;
        // Stage 1 needs an empty hand and stage 4 the Configurizer, matching what prepare handed
        // out.
        if (stage == 1 && !mc.field_71439_g.func_184614_ca().func_190926_b()) return false;
        if (stage == 4 && mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER)
            return false;
        // Send the right-click on the port only once per stage.
        if (!clicked) { mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                at(), EnumFacing.NORTH, EnumHand.MAIN_HAND, .5F, .5F, 0F)); clicked = true; }
        // The stage advances right after the packet is sent, to 2 or 5, and that stage then waits
        // for the dialog to open.
        stage++; ticks = 0;
        return false;
    }
    private ResourcePortLiveChecks() {}
}

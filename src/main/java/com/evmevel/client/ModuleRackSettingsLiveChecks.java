/*
 * Drives a client-side, tick-by-tick walk through the module Rack dialog, checking each setting
 * end to end between the real GUI, the network and the server tile. Each call to tick runs at most
 * one stage step: a stage either returns false while it waits for synced state, or acts and moves
 * on with next. The static fields carry progress between ticks, and need aborts the run with the
 * stage and wait in its message. Server-side checks run through ModuleRackLiveChecks.server, and
 * screenshots go to the given directory. Once the last stage passes, every later call returns true
 * at once.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockModuleRack;
import com.evmevel.container.ContainerModuleRack;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.rack.ModuleRackGeometry;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityModuleRack;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
final class ModuleRackSettingsLiveChecks {
    /**
     * stage is the current step (0 to 18); wait counts ticks spent in that stage; checks counts
     * every need call and is printed on pass; inserted counts modules confirmed in stage 9;
     * previousWindow keeps the first dialog's window id so stage 11 can demand a new window and
     * send a stale message.
     */
    private static int stage, wait, checks, inserted, previousWindow;
    /**
     * Incarnation of the Rack before the in-place reload; stage 10 waits until the client tile
     * reports a different value.
     */
    private static long incarnation;
    /**
     * Expected output level indexed by installed module count, so 0 modules give 0, 2 modules give
     * 8 and all 4 give the full 15.
     */
    private static final int[] LEVELS = {0, 4, 8, 11, 15};

    private static BlockPos at() {
        return ModuleRackLiveChecks.placedRackPosition();
    }
    private static net.minecraft.entity.player.EntityPlayerMP actor(Minecraft mc) {
        return ModuleRackLiveChecks.player(mc);
    }
    /**
     * Gives null when no Rack tile is at the position, so callers can wait on it; the tile is
     * looked up twice rather than kept in a local.
     */
    private static TileEntityModuleRack rack(World world) {
        return world.func_175625_s(at()) instanceof TileEntityModuleRack
                ? (TileEntityModuleRack) world.func_175625_s(at()) : null;
    }
    /**
     * Counts the check even when it passes; a failure throws out of tick, which ends the run with
     * the stage and wait in the message.
     */
    private static void need(boolean ok, String why) { checks++; if (!ok) throw new IllegalStateException("Rack settings stage=" + stage + " wait=" + wait + ": " + why); }

    //For every facing, a battery module in a fresh Rack charges through the
    //rear energy capability only, simulates without mutation, discharges into
    //an adjacent power port in output mode and keeps its state across a reload.
    private static void batteryPort(World world) {
        // All six facings reuse this one spot, 4 blocks east of the test Rack, and each pass
        // places a fresh Rack with flag 3 over the last one.
        BlockPos pos = at().func_177982_a(4, 0, 0);
        for (EnumFacing front : EnumFacing.values()) {
            world.func_180501_a(pos, Block.func_149684_b("evmevel:module_rack").func_176223_P()
                    .func_177226_a(BlockModuleRack.FACING, front), 3);
            TileEntityModuleRack owner = (TileEntityModuleRack) world.func_175625_s(pos);
            need(owner.insertModule(0, new ItemStack(com.evmevel.items.ModItems.BATTERY_MODULE), false), "insert real battery into rack");
            // The energy side is the opposite of the front, so a Rack facing NORTH is charged from
            // its SOUTH side.
            EnumFacing rear = front.func_176734_d();
            net.minecraftforge.energy.IEnergyStorage cap = owner.getCapability(net.minecraftforge.energy.CapabilityEnergy.ENERGY, rear);
            need(cap != null && cap.canReceive() && !cap.canExtract(), "rear input advertises charging");
            // With simulate true the full 6000 must be reported as accepted while the stored
            // energy stays 0.
            need(cap.receiveEnergy(6000, true) == 6000 && owner.batteryEnergy() == 0, "simulated charge has no mutation");
            need(cap.receiveEnergy(6000, false) == 6000 && owner.batteryEnergy() == 6000 && cap.extractEnergy(10, false) == 0, "input charges only");
            owner.setPowerOut(true);
            need(cap.canExtract() && !cap.canReceive() && cap.receiveEnergy(20, false) == 0
                            && cap.extractEnergy(500, true) == 500 && owner.batteryEnergy() == 6000,
                    "output direction/simulation");
            // The power port goes on the Rack's rear neighbour, the same side the capability was
            // taken from.
            BlockPos receiver = pos.func_177972_a(rear);
            world.func_180501_a(receiver, ResourcePorts.POWER.func_176223_P(), 3);
            com.evmevel.ports.PowerPortTile port = (com.evmevel.ports.PowerPortTile) world.func_175625_s(receiver);
            port.place(front);
            // Pending tile loads are flushed before the single update tick, which must move
            // exactly 1000 RF, from 6000 down to 5000.
            com.evmevel.tiles.DeferredTileLoad.flush(world);
            owner.func_73660_a();
            need(owner.batteryEnergy() == 5000, "output tick discharges exactly accepted RF");
            // Writes the tile to NBT and reads it back into the same object, so the power mode and
            // battery charge must come through the round trip.
            NBTTagCompound saved = owner.func_189515_b(new NBTTagCompound());
            owner.func_145839_a(saved);
            need(owner.powerOut() && owner.batteryEnergy() == 5000, "power mode and charged module reload");
            //Remove the port and the Rack while the capability is still
            //held; the detached capability must refuse every transfer.
            world.func_175698_g(receiver);
            world.func_175698_g(pos);
            need(cap.receiveEnergy(100, false) == 0 && cap.extractEnergy(100, false) == 0,
                    "cached detached port cannot mutate modules");
        }
    }

    /**
     * Resetting wait here gives every stage its own 240-tick budget.
     */
    private static void next(int value) { stage = value; wait = 0; }
    /**
     * Clicks horizontally centred and 10 pixels below the button's top; mouse 0 is a left click
     * and 1 a right click, and a disabled or absent control fails the check.
     */
    private static void click(GuiModuleRack gui, int id, int mouse) throws Exception {
        need(gui != null, "dedicated Rack dialog remains open");
        GuiButton button = gui.control(id);
        need(button != null && button.field_146124_l, "enabled control " + id);
        gui.func_73864_a(button.field_146128_h + button.field_146120_f / 2, button.field_146129_i + 10, mouse);
    }
    /**
     * Sends a real right-click on the Rack's south face; u and v are the hit offsets across and up
     * the block, and z is fixed at +1, the south face plane.
     */
    private static void use(Minecraft mc, double u, double v) {
        need(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, at(), EnumFacing.SOUTH,
                new Vec3d(at().func_177958_n() + u, at().func_177956_o() + v, at().func_177952_p() + 1), EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS,
                "real Rack interaction packet");
    }
    /**
     * Reads private fields of the picker by reflection, so a renamed field throws
     * NoSuchFieldException here.
     */
    private static Object field(HousingTextureList list, String name) throws Exception {
        Field value = HousingTextureList.class.getDeclaredField(name);
        value.setAccessible(true);
        return value.get(list);
    }
    /**
     * Runs on the server: selects hotbar slot 0, puts the stack in the main hand, empties the off
     * hand and pushes inventory changes to the client, which the next stage waits to see.
     */
    private static void held(Minecraft mc, ItemStack item) throws Exception {
        ModuleRackLiveChecks.server(mc, () -> {
            net.minecraft.entity.player.EntityPlayerMP player = actor(mc);
            player.field_71071_by.field_70461_c = 0;
            player.func_184611_a(EnumHand.MAIN_HAND, item);
            player.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
            player.field_71069_bz.func_75142_b();
        });
    }
    /**
     * Captures the framebuffer at the current display size into module_rack_dialog_<name>.png.
     */
    private static void shot(Minecraft mc, File directory, String name) throws Exception {
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
                "png", new File(directory, "module_rack_dialog_" + name + ".png"));
    }

    /**
     * On the server, checks that the Rack's output level and channel 73 both equal LEVELS[count],
     * and that on every side the weak and strong power equal that level when local is true and are
     * 0 otherwise.
     */
    private static void confirmOutput(Minecraft mc, int count, boolean local) throws Exception {
        ModuleRackLiveChecks.server(mc, () -> {
            net.minecraft.entity.player.EntityPlayerMP player = actor(mc);
            TileEntityModuleRack owned = rack(player.field_70170_p);
            need(owned != null && owned.output.level() == LEVELS[count], "proportional installed module count " + count);
            need(RedstoneChannels.level(player.field_70170_p, at(), 73) == LEVELS[count], "standard ranged channel73 output");
            for (EnumFacing side : EnumFacing.values()) {
                net.minecraft.block.state.IBlockState state = player.field_70170_p.func_180495_p(at());
                need(state.func_177230_c().func_180656_a(state, player.field_70170_p, at(), side) == (local ? LEVELS[count] : 0), "local output gate " + side);
                need(state.func_177230_c().func_176211_b(state, player.field_70170_p, at(), side) == (local ? LEVELS[count] : 0), "support conduction gate " + side);
            }
        });
    }

    /**
     * Returns true only once every stage has passed; otherwise returns false, or throws when a
     * check fails.
     */
    static boolean tick(Minecraft mc, File directory) throws Exception {
        if (stage == 18) return true;
        TileEntityModuleRack current = rack(mc.field_71441_e);
        // Logs the player and screen state every 80 ticks, so a stuck stage is visible before the
        // 240-tick limit fails it.
        if (++wait % 80 == 0) System.out.println("[evmevel][reprolab] Rack settings waiting stage=" + stage + " age=" + wait
                + " mode=" + mc.field_71442_b.func_178889_l() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                + " held=" + mc.field_71439_g.func_184614_ca() + " pos=" + mc.field_71439_g.func_174791_d() + " screen=" + mc.field_71462_r);
        need(wait < 240, "bounded stage mode=" + mc.field_71442_b.func_178889_l() + " held=" + mc.field_71439_g.func_184614_ca()
                + " position=" + mc.field_71439_g.func_174791_d() + " screen=" + mc.field_71462_r);
        mc.field_71474_y.field_82881_y = false;
        mc.field_71456_v.func_146158_b().func_146231_a(true);

        // Null unless the Rack's own dialog is the open screen; stages that click require it
        // through click.
        GuiModuleRack gui = mc.field_71462_r instanceof GuiModuleRack ? (GuiModuleRack) mc.field_71462_r : null;
        if (stage == 0) {
            // Waits for the Rack to exist, an empty hand and survival mode before touching
            // anything.
            if (current == null || !mc.field_71439_g.func_184614_ca().func_190926_b() || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL) return false;
            //Check the untouched exterior before any setting is changed.
            ModuleRackAppearanceChecks.verify(mc);
            shot(mc, directory, "original_housing");
            // A click near the top centre of the south face opens the dialog.
            use(mc, 0.5, 0.98);
            next(1);
        } else if (stage == 1) {
            if (gui == null) return false;
            need(current.getHousingTexture() == -1 && !current.emitsRedstone(), "old Rack defaults remain original artwork/output off");
            previousWindow = gui.field_147002_h.field_75152_c;
            HousingTextureList list = gui.materialPicker();
            // The search box sits 22 pixels above the list, so the click lands 4 pixels in and 6
            // down inside it.
            int x = (int) field(list, "x"), y = (int) field(list, "y");
            need(list.searchClick(x + 4, y - 22 + 6, 0), "standard Housing search focus");
            for (char ch : HousingTextureList.name(0).toCharArray()) need(list.searchKey(ch, 0), "standard Housing search typing");
            // rows holds the material indices left after filtering; row is where material 0 sits
            // in that list.
            List<Integer> rows = (List<Integer>) field(list, "rows");
            int row = rows.indexOf(0);
            need(row >= 0, "known general material in Housing picker");
            int count = (int) field(list, "count");
            // When the row lies past the visible count, the wheel moves by -120 for each row
            // beyond it: row 7 with 5 visible gives -360.
            if (row >= count) list.wheel(x + 8, y + 6, -120 * (row - count + 1));
            row -= (int) field(list, "scroll");
            // Rows are 22 pixels tall, so +11 clicks the middle of the visible row.
            gui.func_73864_a(x + 24, y + row * 22 + 11, 0);
            need(list.selected() == 0, "actual Housing row click");
            next(2);
        } else if (stage == 2) {
            // Waits until the selection has come back to the client tile before checking the
            // server copy.
            if (current.getHousingTexture() != 0) return false;
            ModuleRackLiveChecks.server(mc, () -> need(rack(actor(mc).field_70170_p).getHousingTexture() == 0, "Housing C2S acknowledged"));
            //The baked model must draw the selected Housing material and hand
            //back the same quad list on repeated calls.
            net.minecraft.block.state.IBlockState state = mc.field_71441_e.func_180495_p(at());
            net.minecraft.block.state.IBlockState extended = state.func_177230_c().getExtendedState(state, mc.field_71441_e, at());
            net.minecraft.client.renderer.block.model.IBakedModel model = mc.func_175602_ab().func_184389_a(state);
            // Gathers the side-less quads plus every face's quads so the material can appear on
            // any of them.
            List<net.minecraft.client.renderer.block.model.BakedQuad> quads = model.func_188616_a(extended, null, 0L);
            java.util.ArrayList<net.minecraft.client.renderer.block.model.BakedQuad> all =
                    new java.util.ArrayList<>(quads);
            for (EnumFacing side : EnumFacing.values()) all.addAll(model.func_188616_a(extended, side, 0L));
            need(all.stream().anyMatch(q -> q.func_187508_a().func_94215_i().equals(ScreenHousingTextures.texture(0))),
                    "actual exterior emitted shell uses selected atlas material");
            // Compared with ==, so the model must return the same list object, not an equal copy.
            need(model.func_188616_a(extended, null, 0L) == quads, "steady Housing reuses its prepared quads");
            shot(mc, directory, "housing");
            // Control 101 is clicked again in stage 12 before the transmitter controls are used.
            click(gui, 101, 0);
            next(3);
        } else if (stage == 3) {
            //Turn emission on, off again with a right click, then back on.
            click(gui, 0, 0); next(4);
        } else if (stage == 4) {
            // Every toggle waits for the synced tile state before the next click, so clicks do not
            // race the server.
            if (!current.emitsRedstone()) return false;
            click(gui, 0, 1); next(5);
        } else if (stage == 5) {
            if (current.emitsRedstone()) return false;
            click(gui, 0, 0); next(6);
        } else if (stage == 6) {
            // The channel field is only looked up once emission is on.
            if (!current.emitsRedstone() || InlineTransmitterWidget.channelsField(gui) == null) return false;
            //Type channel 73 into the inline channel field and confirm with Enter.
            GuiTextField channels = InlineTransmitterWidget.channelsField(gui);
            channels.func_146195_b(true); channels.func_146180_a("73");
            // Enter is sent as character '\n' with key code 28.
            need(InlineTransmitterWidget.keyInput(gui, '\n', 28), "standard transmit channel editor");
            List<GuiButton> controls = InlineTransmitterWidget.controls(gui);
            need(controls.size() == 2, "standard range/local controls");
            GuiButton range = controls.get(0);
            //Move the range slider to 4/6 of its track.
            int x = range.field_146128_h + 4 + (int) Math.round((range.field_146120_f - 8) * 4.0 / 6.0);
            need(InlineTransmitterWidget.mouseInput(gui, x, range.field_146129_i + 10, 0), "actual range slider input");
            // Releases the mouse at the same spot so the drag ends there.
            range.func_146118_a(x, range.field_146129_i + 10);
            //Right-click the local output control; local output must end up off.
            GuiButton local = controls.get(1);
            need(InlineTransmitterWidget.mouseInput(gui, local.field_146128_h + 20, local.field_146129_i + 10, 1), "previous-right local output toggle");
            next(7);
        } else if (stage == 7) {
            // Waits until the channels are exactly {73}, the range is 64 and local output is off.
            if (!current.output.getRedstoneChannels().equals(ChannelList.of(73)) || current.output.transmissionRange() != 64 || TransmitterSlots.localRedstone(current)) return false;
            // No modules are installed yet, so both ranged and local output must be 0.
            confirmOutput(mc, 0, false);
            shot(mc, directory, "redstone");
            //Back to the main page, then hand the player four blank modules
            //carrying private NBT.
            click(gui, 1, 0);
            ItemStack modules = new ItemStack(com.evmevel.items.ModItems.BLANK_MODULE, 4);
            // The tag's string is searched for in stage 11's public update payload.
            NBTTagCompound secret = new NBTTagCompound();
            secret.func_74778_a("PrivateModuleTest", "not an appearance field");
            modules.func_77982_d(secret);
            held(mc, modules);
            next(8);
        } else if (stage == 8) {
            // Waits until the client sees all four blank modules in hand.
            if (!mc.field_71439_g.func_184614_ca().func_77969_a(new ItemStack(com.evmevel.items.ModItems.BLANK_MODULE))
                    || mc.field_71439_g.func_184614_ca().func_190916_E() != 4) return false;
            inserted = 0;
            // The first module goes to the hit point 0.828125 up the face; later ones use
            // slotCenterY(inserted) / 16.
            use(mc, 0.4375, 0.828125);
            next(9);
        } else if (stage == 9) {
            // After each insert the occupied mask must fill from the bottom, going 1, 3, 7 and
            // then 15, while the held count drops through 3, 2, 1 and 0.
            if (current.getOccupiedMask() != ((1 << (inserted + 1)) - 1) || mc.field_71439_g.func_184614_ca().func_190916_E() != 3 - inserted) return false;
            confirmOutput(mc, inserted + 1, false);
            // Stays in stage 9 for the next slot and resets wait, so each insertion gets its own
            // timeout.
            if (++inserted < 4) { use(mc, 0.4375, ModuleRackGeometry.slotCenterY(inserted) / 16.0); wait = 0; return false; }
            incarnation = current.getIncarnation();
            //Replace the tile in place with one built from its own saved NBT
            //and prove the old object can no longer hand out modules.
            ModuleRackLiveChecks.server(mc, () -> {
                net.minecraft.entity.player.EntityPlayerMP player = actor(mc);
                TileEntityModuleRack before = rack(player.field_70170_p);
                NBTTagCompound saved = before.func_189515_b(new NBTTagCompound());
                // Builds a new tile from the old one's saved NBT and sets it at the same position.
                net.minecraft.tileentity.TileEntity replacement = com.evmevel.copier.PhysicalTileFactory.create(player.func_71121_q(), player.field_70170_p.func_180495_p(at()), saved);
                need(replacement instanceof TileEntityModuleRack, "physical Rack reload factory");
                player.field_70170_p.func_175690_a(at(), replacement);
                need(before.removeModule(0).func_190926_b() && before.drainModules().isEmpty(), "stale Rack object cannot duplicate reloaded modules");
                // A block update with flag 2 sends the replacement to the client.
                player.field_70170_p.func_184138_a(at(), player.field_70170_p.func_180495_p(at()), player.field_70170_p.func_180495_p(at()), 2);
            });
            //The next interaction uses the Configurizer.
            held(mc, new ItemStack(com.evmevel.items.ModItems.CONFIGURIZER));
            next(10);
        } else if (stage == 10) {
            // Waits for the client to see the reloaded tile (a new incarnation) and the
            // Configurizer in hand.
            if (current == null || current.getIncarnation() == incarnation
                    || mc.field_71439_g.func_184614_ca().func_77973_b() != com.evmevel.items.ModItems.CONFIGURIZER) return false;
            need(current.getOccupiedMask() == 15 && current.getHousingTexture() == 0 && current.emitsRedstone(),
                    "same-position reload retains public state and four owned modules");
            // A one-element array lets the server lambda pass a result back; 15 on channel 73
            // means all four modules count.
            boolean[] registered = {false};
            ModuleRackLiveChecks.server(mc, () -> registered[0] = RedstoneChannels.level(actor(mc).field_70170_p, at(), 73) == 15);
            if (!registered[0]) return false;
            confirmOutput(mc, 4, false);
            //Open the dialog again with the Configurizer.
            use(mc, 0.5, 0.98);
            next(11);
        } else if (stage == 11) {
            // A window id equal to the first dialog's means the new dialog has not opened yet.
            if (gui == null || gui.field_147002_h.field_75152_c == previousWindow) return false;
            ModuleRackLiveChecks.server(mc, () -> {
                net.minecraft.entity.player.EntityPlayerMP player = actor(mc);
                TileEntityModuleRack owned = rack(player.field_70170_p);
                need(player.field_71070_bA instanceof ContainerModuleRack && ((ContainerModuleRack) player.field_71070_bA).tile == owned, "Configurator uses same dedicated dialog and installed owner");
                //A player without edit permission must be refused by the server.
                boolean allowed = player.field_71075_bZ.field_75099_e;
                // Clears the player's edit permission for one direct apply call and restores it in
                // finally, even when the check throws.
                player.field_71075_bZ.field_75099_e = false;
                try { need(!com.evmevel.network.MessageModuleRack.apply(player,
                        new com.evmevel.network.MessageModuleRack(player.field_71070_bA.field_75152_c, at(), -1, false)), "server edit permission refusal"); }
                finally { player.field_71075_bZ.field_75099_e = allowed; }
                // The update tag must not contain the Items or ForgeCaps keys, nor the private
                // module tag text.
                need(!owned.func_189517_E_().func_74764_b("Items") && !owned.func_189517_E_().func_74764_b("ForgeCaps")
                        && !owned.func_189517_E_().toString().contains("PrivateModuleTest"), "actual public update excludes module and capability payloads");
            });
            //A message for the previous window id must be ignored by the server.
            com.evmevel.network.PacketHandler.INSTANCE.sendToServer(new com.evmevel.network.MessageModuleRack(previousWindow, at(), -1, false));
            next(12);
        } else if (stage == 12) {
            // Waits 8 ticks for the stale packet to be handled, then requires the Housing and
            // emission to be unchanged.
            if (wait < 8) return false;
            need(current.getHousingTexture() == 0 && current.emitsRedstone(), "real stale-window C2S refused");
            click(gui, 101, 0);
            next(13);
        } else if (stage == 13) {
            // Waits until both transmitter controls exist.
            List<GuiButton> controls = InlineTransmitterWidget.controls(gui);
            if (controls.size() != 2) return false;
            GuiButton local = controls.get(1);
            // A left click on the local control switches local output on.
            need(InlineTransmitterWidget.mouseInput(gui, local.field_146128_h + 20, local.field_146129_i + 10, 0), "local output enable");
            next(14);
        } else if (stage == 14) {
            if (!TransmitterSlots.localRedstone(current)) return false;
            //With local output on, every side carries the four-module level.
            confirmOutput(mc, 4, true);
            // A right click on control 0 turns emission off.
            click(gui, 0, 1);
            next(15);
        } else if (stage == 15) {
            if (current.emitsRedstone()) return false;
            ModuleRackLiveChecks.server(mc, () -> {
                net.minecraft.entity.player.EntityPlayerMP player = actor(mc);
                TileEntityModuleRack owned = rack(player.field_70170_p);
                need(owned.getOccupiedMask() == 15 && owned.output.level() == 0 && RedstoneChannels.level(player.field_70170_p, at(), 73) == 0,
                        "emission off clears both ranged and physical output");
                for (EnumFacing side : EnumFacing.values())
                    need(player.field_70170_p.func_180495_p(at()).func_177230_c().func_180656_a(player.field_70170_p.func_180495_p(at()), player.field_70170_p, at(), side) == 0,
                            "off gates every local side");
                int moduleCount = 0;
                // Sums stack sizes in slots 0 to 3, so four modules must remain after the reload
                // and configuration.
                for (int slot = 0; slot < 4; slot++) moduleCount += owned.getStackInSlot(slot).func_190916_E();
                need(moduleCount == 4, "exactly four usable modules after configuration/reload");
                // Runs the battery and power-port checks in the same server world.
                batteryPort(player.field_70170_p);
            });
            // Control 8 toggles the power-port direction; stage 16 also checks its label text.
            click(gui, 8, 0); next(16);
        } else if (stage == 16) {
            if (!current.powerOut()) return false;
            need(gui.control(8).field_146126_j.equals("Power Port: Out"), "real C2S output control and label");
            click(gui, 8, 1); next(17);
        } else if (stage == 17) {
            if (current.powerOut()) return false;
            // Returns to the main page, and stage 18 makes later calls return true at once.
            click(gui, 1, 0); stage = 18;
            System.out.println("[evmevel][reprolab] module-rack PASS settings checks=" + checks
                + " ordinary/Configurator/Housing/C2S/previous/transmission/proportional/reload/privateItems/stale/permissions");
            return true;
        }
        return false;
    }
}

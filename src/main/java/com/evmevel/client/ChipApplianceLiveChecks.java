/*
 * Runs a staged live check of the chip appliances from the client tick loop. tick advances one
 * stage at a time, each stage waiting for a settle period and for client-side conditions, then
 * either sending real right-clicks through the client controller or running assertions on the
 * integrated server thread through server. Static fields carry state between stages, so the stages
 * must run in order: stage 6 stores the programmed navigation chip in imported, and matrix and
 * offline reuse it in stage 8. matrix swaps the Scanner at AT for a Printer and tests printing and
 * its failure paths; automation builds a second Printer and Scanner south of AT to test sided item
 * ports and redstone edges. verifyDelivery and snapshotRaster confirm the delayed results at the
 * end, and every assertion goes through need.
 */
package com.evmevel.client;

import com.evmevel.appliance.ApplianceAutomation;
import com.evmevel.appliance.ChipApplianceService;
import com.evmevel.appliance.PrinterPalette;
import com.evmevel.blocks.BlockChipAppliance;
import com.evmevel.container.ContainerChipAppliance;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationAssemblies;
import com.evmevel.navigation.NavigationChip;
import com.evmevel.navigation.NavigationService;
import com.evmevel.navigation.NavigationSources;
import com.evmevel.navigation.SavedMapPixels;
import com.evmevel.network.MessageNavigationImage;
import com.evmevel.programmer.CatalogChipData;
import com.evmevel.programmer.ChipJournal;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityChipAppliance;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.vehicle.VehicleChip;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.material.MapColor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.MapItemRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemMap;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.MapData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

final class ChipApplianceLiveChecks {
    /**
     * Position of the appliance under test; held moves the player relative to it, and the offline
     * and automation fixtures sit at fixed offsets east and south of it.
     */
    private static final BlockPos AT = new BlockPos(40, 90, 40);
    /**
     * Current step of the tick state machine; the values 81 to 83 run between stages 8 and 9.
     */
    private static int stage;
    /**
     * Ticks spent in the current stage; every transition resets it, so the 600-tick timeout and
     * the 10 to 60 tick settle waits all count from the last transition.
     */
    private static int ticks;
    /**
     * Number of need calls made, reported in the final summary line.
     */
    private static int checks;
    /**
     * Damage value of the map created in stage 2, used later to prove the frame still holds that
     * exact map.
     */
    private static int mapId;
    /**
     * Copy of the programmed chip taken in stage 6; matrix prints it and offline loads it into
     * both displays, so both must run after stage 6.
     */
    private static ItemStack imported;

    /**
     * Counts every call, then fails the whole run with the current stage in the message; when
     * thrown inside server, the exception comes back from the future's get wrapped in an
     * ExecutionException.
     */
    private static void need(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("chip appliance stage=" + stage + ": " + why);
    }

    /**
     * First player in the integrated server's player list, the server-side counterpart of the
     * client player that clicks.
     */
    private static EntityPlayerMP actor(Minecraft mc) {
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Schedules the action on the server thread and blocks the client until it finishes, so
     * server-side edits are complete before the stage advances.
     */
    private static void server(Minecraft mc, Runnable action) throws Exception {
        mc.func_71401_C().func_152344_a(action).get();
    }

    /**
     * Returns null when nothing is at AT and throws ClassCastException for any other tile entity;
     * stage 81 checks for null while the block is being replaced.
     */
    private static TileEntityChipAppliance tile(World w) { return (TileEntityChipAppliance) w.func_175625_s(AT); }

    /**
     * Puts the stack in hotbar slot 0, syncs the selection and inventory to the client, and
     * teleports the player. With top set, the player stands two blocks above AT's centre looking
     * straight down; otherwise the player stands two blocks north at block height looking south.
     * With AT at (40, 90, 40) that is (40.5, 92, 40.5) at pitch 90, or (40.5, 90, 38) at pitch 0.
     */
    private static void held(EntityPlayerMP p, ItemStack stack, boolean top) {
        p.field_71071_by.field_70461_c = 0;
        p.func_184611_a(EnumHand.MAIN_HAND, stack);
        p.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
        p.field_71069_bz.func_75142_b();
        p.field_71135_a.func_147364_a(AT.func_177958_n() + 0.5, AT.func_177956_o() + (top ? 2 : 0),
                AT.func_177952_p() + (top ? 0.5 : -2.0), 0.0F, top ? 90.0F : 0.0F);
    }

    /**
     * Sends a genuine right-click on AT through the client controller, so the server handles the
     * same packet a player would. x, y and z are offsets inside the block, so (0.75, 0.75, 0.0) on
     * NORTH hits the north face at (40.75, 90.75, 40).
     */
    private static void click(Minecraft mc, EnumFacing side, double x, double y, double z) {
        mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, AT, side,
                new Vec3d(AT).func_72441_c(x, y, z), EnumHand.MAIN_HAND);
    }

    /**
     * Runs one client tick of the check and returns true only after the last stage passes; a stage
     * still waiting for its condition returns false and keeps its stage.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        // Fails if one stage stalls for more than 600 ticks, reporting the game mode and held item
        // because most waits depend on them.
        if (++ticks > 600) throw new IllegalStateException("chip appliance timeout stage=" + stage
                + " mode=" + mc.field_71442_b.func_178889_l()
                + " held=" + mc.field_71439_g.func_184614_ca());
        // Stage 0: the block placed before this check must still be in Scanner mode; the server
        // player's inventory is cleared and a chip of damage 3 is held on the north side.
        if (stage == 0) {
            server(mc, () -> {
                EntityPlayerMP p = actor(mc);
                need(tile(p.field_70170_p).scanner(), "scanner remains after real Survival placement");
                p.field_71071_by.func_174888_l();
                held(p, new ItemStack(ModItems.DATA_CHIP, 1, 3), false);
            });
            stage = 1;
            ticks = 0;
            return false;
        } else if (stage == 1) {
            // The click uses the client's own view of the held item, so it waits until the
            // held-item and inventory updates from stage 0 have arrived and the game mode reads
            // Survival.
            if (ticks < 20 || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.DATA_CHIP) return false;
            // Upper right of the north face; stage 2 checks that this click mounted the chip.
            click(mc, EnumFacing.NORTH, 0.75, 0.75, 0.0);
            stage = 2;
            ticks = 0;
            return false;
        } else if (stage == 2) {
            if (ticks < 20) return false;
            server(mc, () -> {
                EntityPlayerMP p = actor(mc);
                // The mount must move the single chip into slot 0 and leave the hand empty.
                need(tile(p.field_70170_p).func_70301_a(0).func_77973_b() == ModItems.DATA_CHIP
                        && p.func_184614_ca().func_190926_b(), "actual mount packet retains one physical chip");
                // Creates a new scale 4 map far from the fixtures; in vanilla such a map covers
                // 2048 blocks per side.
                ItemStack map = ItemMap.func_190906_a(p.field_70170_p, 120000.0, -120000.0, (byte) 4, true, false);
                mapId = map.func_77960_j();
                MapData data = (MapData) p.field_70170_p.func_72943_a(MapData.class, "map_" + mapId);
                // Every pixel gets colour byte 18, which later checks find as palette entry 18.
                // Pixel 0 is left unexplored, and marking the data dirty makes the change get
                // saved.
                Arrays.fill(data.field_76198_e, (byte) 18);
                data.field_76198_e[0] = 0; // one unexplored pixel
                data.func_76185_a();
                // The map is held from above so the next click can hit the top face, where the
                // frame is.
                held(p, map, true);
            });
            stage = 3;
            ticks = 0;
            return false;
        } else if (stage == 3) {
            // Waits until the client holds the filled map and its position reflects the teleport
            // to two blocks above AT.
            if (ticks < 20 || mc.field_71439_g.func_184614_ca().func_77973_b() != Items.field_151098_aY
                    || Math.abs(mc.field_71439_g.field_70163_u - (AT.func_177956_o() + 2)) > 0.1) return false;
            // Centre of the top face; stage 4 expects the map in slot 1.
            click(mc, EnumFacing.UP, 0.5, 1.0, 0.5);
            stage = 4;
            ticks = 0;
            return false;
        } else if (stage == 4) {
            if (ticks < 20) return false;
            server(mc, () -> {
                EntityPlayerMP p = actor(mc);
                // Slot 1 must hold the very map from stage 2, matched by damage value, and the
                // hand must be empty.
                need(tile(p.field_70170_p).func_70301_a(1).func_77960_j() == mapId
                        && tile(p.field_70170_p).func_70301_a(1).func_77973_b() == Items.field_151098_aY
                        && p.func_184614_ca().func_190926_b(), "top frame owns exact original map after actual packet");
                // Empties the hand and returns the player to the north side for the button click.
                held(p, ItemStack.field_190927_a, false);
            });
            stage = 5;
            ticks = 0;
            return false;
        } else if (stage == 5) {
            // Waits until the empty hand and the north position have reached the client.
            if (ticks < 20 || !mc.field_71439_g.func_184614_ca().func_190926_b()
                    || Math.abs(mc.field_71439_g.field_70161_v - (AT.func_177952_p() - 2)) > 0.1) return false;
            // Upper left of the north face, a different spot from the stage 1 mount; stage 6
            // expects this click to program the mounted chip from the map.
            click(mc, EnumFacing.NORTH, 0.25, 0.75, 0.0);
            stage = 6;
            ticks = 0;
            return false;
        } else if (stage == 6) {
            if (ticks < 20) return false;
            server(mc, () -> {
                EntityPlayerMP p = actor(mc);
                TileEntityChipAppliance tile = tile(p.field_70170_p);
                // Copied so that later changes to the tile's slot cannot alter the stack that
                // matrix and offline reuse.
                imported = tile.func_70301_a(0).func_77946_l();
                SavedMapPixels map = NavigationChip.savedMap(imported);
                need(map != null && map.scale() == 4, "actual button programs map snapshot");
                // The minimum corner lies inside the snapshot and the exclusive X bound lies
                // outside, so the square has exactly the map's extent.
                need(map.contains(map.minX(), map.minZ())
                        && !map.contains(map.maxXExclusive(), map.minZ()), "full scale4 square and exact boundary");
                // Map pixel 0, cleared in stage 2, is the minimum corner and must read as the
                // blank colour rather than a palette colour.
                need(map.colorAt(map.minX(), map.minZ()) == -15590103, "unexplored pixel remains blank");
                need(tile.func_70301_a(1).func_77960_j() == mapId, "scan retains original map");
                // A fresh tile read from the saved NBT must yield an equal snapshot.
                TileEntityChipAppliance copy = new TileEntityChipAppliance();
                copy.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
                need(NavigationChip.savedMap(copy.func_70301_a(0)).equals(map), "map snapshot survives save/reload");
                // The client update tag carries an empty Colors array, while the disk form carries
                // all 16384 bytes, one per pixel of the 128 by 128 map.
                need(tile.func_189517_E_().func_74775_l("InsertedToken").func_74775_l("tag")
                        .func_74775_l("NavigationMapPixels").func_74770_j("Colors").length == 0,
                        "public update omits saved pixel payload");
                need(tile.func_189515_b(new NBTTagCompound()).func_74775_l("InsertedToken").func_74775_l("tag")
                        .func_74775_l("NavigationMapPixels").func_74770_j("Colors").length == 16384,
                        "disk retains full pixel payload");
            });
            // Back on the client, the preview must exist and its MapData must resolve. The texture
            // in the vanilla map renderer's private cache, keyed by map name, must have more than
            // 16000 of its 16384 pixels with alpha 255.
            need(tile(mc.field_71441_e).mapPreview != null, "client top frame receives original map image");
            MapData rendered = TEChipAppliance.mapData(tile(mc.field_71441_e));
            need(rendered != null, "top frame hydrates a stable vanilla map texture");
            Object maps = ReflectionHelper.getPrivateValue(MapItemRenderer.class,
                    mc.field_71460_t.func_147701_i(), "loadedMaps", "field_148252_c");
            Object instance = ((Map) maps).get(rendered.field_76190_i);
            Field tex = ReflectionHelper.findField(instance.getClass(), "mapTextureData", "field_148241_e");
            tex.setAccessible(true);
            int colored = 0;
            for (int pixel : (int[]) tex.get(instance)) if (pixel >>> 24 == 255) colored++;
            need(colored > 16000, "top frame actually uploads original map pixels: " + colored);
            ApplianceVisualChecks.checkMountedMap(mc, output, tile(mc.field_71441_e), ChipApplianceService.palette()[18]);
            // Lower middle of the north face; stage 7 waits for the appliance dialog this click
            // opens.
            click(mc, EnumFacing.NORTH, 0.5, 0.25, 0.0);
            stage = 7;
            ticks = 0;
            return false;
        } else if (stage == 7) {
            // Waits for the appliance dialog; the open container must be the standard one reached
            // by an ordinary right-click.
            if (ticks < 20 || !(mc.field_71462_r instanceof GuiChipAppliance)) return false;
            need(mc.field_71439_g.field_71070_bA instanceof ContainerChipAppliance,
                    "standard appliance container via ordinary right-click");
            // Sends container button 0 to the server through the controller before the tab buttons
            // are tested.
            mc.field_71442_b.func_78756_a(mc.field_71439_g.field_71070_bA.field_75152_c, 0);
            GuiChipAppliance dialog = (GuiChipAppliance) mc.field_71462_r;
            // Leaves the Redstone tab open with the trigger clicked once, which stage 8 reads on
            // the server as activation 1.
            redstoneTabs(dialog);
            stage = 8;
            ticks = 0;
            return false;
        } else if (stage == 8) {
            if (ticks < 20) return false;
            // Closes the dialog first. matrix, automation and offline then run in that order
            // inside one server task, so a failure in one skips the rest.
            mc.field_71439_g.func_71053_j();
            server(mc, () -> {
                need(tile(actor(mc).field_70170_p).activation() == 1,
                        "Redstone dialog settings reach the installed Scanner");
                matrix(actor(mc));
                automation(actor(mc).func_71121_q());
                offline(actor(mc));
                held(actor(mc), ItemStack.field_190927_a, false);
            });
            // Stages 81 to 83 repeat the tab checks on the Printer that matrix placed at AT.
            stage = 81;
            ticks = 0;
            return false;
        } else if (stage == 81) {
            // Waits until the client sees the replacement block at AT and it is no longer a
            // Scanner.
            if (ticks < 20 || tile(mc.field_71441_e) == null || tile(mc.field_71441_e).scanner()) return false;
            click(mc, EnumFacing.NORTH, 0.5, 0.25, 0.0);
            stage = 82;
            ticks = 0;
            return false;
        } else if (stage == 82) {
            if (ticks < 10 || !(mc.field_71462_r instanceof GuiChipAppliance)) return false;
            redstoneTabs((GuiChipAppliance) mc.field_71462_r);
            mc.field_71439_g.func_71053_j();
            stage = 83;
            ticks = 0;
            return false;
        } else if (stage == 83) {
            if (ticks < 10) return false;
            // The Printer must also have received exactly one trigger cycle.
            server(mc, () -> need(tile(actor(mc).field_70170_p).activation() == 1,
                    "mouse-click Redstone settings reach the installed Printer"));
            System.out.println("[evmevel] appliance-tab-clicks PASS Printer and Scanner actual mouse dispatch stable controls");
            stage = 9;
            ticks = 0;
            return false;
        } else if (stage == 9) {
            // Waits until the client has the table and screen that offline placed four and six
            // blocks east of AT, then binds both to the renderer.
            if (ticks < 30 || !(mc.field_71441_e.func_175625_s(AT.func_177965_g(4))
                    instanceof TileEntityNavigationTable)
                    || !(mc.field_71441_e.func_175625_s(AT.func_177965_g(6))
                            instanceof TileEntityAnimatedScreenSelector)) return false;
            NavigationMapRenderer.bind(mc.field_71441_e.func_175625_s(AT.func_177965_g(4)), 0, 1.0);
            NavigationMapRenderer.bind(mc.field_71441_e.func_175625_s(AT.func_177965_g(6)), 0, 1.0);
            stage = 10;
            ticks = 0;
            return false;
        } else if (stage == 10) {
            // Once both renders are ready, checks the server deliveries queued by automation and
            // the offline rasters on the client.
            if (ticks < 60 || !NavigationMapRenderer.ready(AT.func_177965_g(4))
                    || !NavigationMapRenderer.ready(AT.func_177965_g(6))) return false;
            server(mc, () -> verifyDelivery(actor(mc).func_71121_q()));
            for (BlockPos at : new BlockPos[]{AT.func_177965_g(4),
                    AT.func_177965_g(6)}) snapshotRaster(at);
            System.out.println("[evmevel] chip-appliances PASS checks=" + checks
                    + " Survival mount/frame/button/menu packets maps/books/SGA/catalog costs failure paths offline-square save/client summary");
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void redstoneTabs(GuiChipAppliance dialog) throws Exception {
        List<GuiButton> buttons = (List<GuiButton>) ReflectionHelper.getPrivateValue(GuiScreen.class, dialog,
                "buttonList", "field_146292_n");
        List<GuiButton> original = new ArrayList<>(buttons);
        GuiButton inventory = findButton(buttons, 1), redstone = findButton(buttons, 2),
                trigger = findButton(buttons, 3);
        // Three round trips catch a tab that needs two clicks or flips back.
        for (int i = 0; i < 3; i++) {
            CompleteRedstoneDialogAudit.clickTab(dialog, redstone);
            need(!redstone.field_146124_l && inventory.field_146124_l && trigger.field_146125_m
                    && buttons.equals(original), "one click opens Redstone with the same controls");
            CompleteRedstoneDialogAudit.clickTab(dialog, inventory);
            need(!inventory.field_146124_l && redstone.field_146124_l && !trigger.field_146125_m
                    && buttons.equals(original), "one click returns to Inventory with the same controls");
        }
        // Ends on the Redstone tab with one trigger click, so the label must name activation mode
        // 1.
        CompleteRedstoneDialogAudit.clickTab(dialog, redstone);
        CompleteRedstoneDialogAudit.clickTab(dialog, trigger);
        need(trigger.field_146126_j.equals("Trigger: " + ApplianceAutomation.label(1)),
                "trigger click cycles exactly once");
    }

    /**
     * Throws IllegalStateException when no button has the given id.
     */
    private static GuiButton findButton(List<GuiButton> buttons, int id) {
        return buttons.stream().filter(button -> button.field_146127_k == id).findFirst()
                .orElseThrow(IllegalStateException::new);
    }

    /**
     * Builds two displays east of AT, each holding the imported chip, and points their views 8
     * blocks inside the minimum corner of the saved map. That point must lie outside normal source
     * coverage yet inside the saved snapshot, so only the map can supply the image. The player
     * ends at AT plus (5.5, 1, -2), looking south and slightly down toward the displays for stages
     * 9 and 10.
     */
    private static void offline(EntityPlayerMP p) {
        WorldServer w = p.func_71121_q();
        BlockPos tablePos = AT.func_177965_g(4), screenPos = AT.func_177965_g(6);
        w.func_180501_a(tablePos, Block.func_149684_b("evmevel:navigation_table_flat").func_176223_P(), 3);
        NavigationAssemblies.rebuild(w, tablePos);
        TileEntityNavigationTable table = (TileEntityNavigationTable) w.func_175625_s(tablePos);
        table.func_70299_a(0, imported);
        w.func_180501_a(screenPos, Block.func_149684_b("evmevel:programmable_diagonal_half_screen").func_176223_P(),
                3);
        TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector) w.func_175625_s(screenPos);
        screen.setSurfaceTexture(0, -5);
        screen.ownedChipReader().func_70299_a(0, imported);
        SavedMapPixels map = NavigationChip.savedMap(imported);
        for (TileEntity display : new TileEntity[]{table, screen}) {
            NavigationService.View view = NavigationService.view(display);
            view.x = map.minX() + 8;
            view.z = map.minZ() + 8;
            view.zoom = 0;
            need(!NavigationSources.contains(NavigationService.coverage(display), view.x, view.z),
                    "fixture lies beyond normal pin/source coverage");
            need(NavigationService.overrideMapSnapshot(display).contains(view.x, view.z),
                    "saved map authorizes complete square");
        }
        p.field_71135_a.func_147364_a(AT.func_177958_n() + 5.5, AT.func_177956_o() + 1, AT.func_177952_p() - 2,
                0.0F, 20.0F);
    }

    /**
     * Reads the renderer's private IMAGES map by reflection, keyed by display position, and takes
     * the received image message and the uploaded texture from its entry. The display must have a
     * signal. More than 20 texels must equal palette entry 18, the stage 2 map colour, and more
     * than 20 must be the blank colour.
     */
    private static void snapshotRaster(BlockPos at) throws Exception {
        Field images = NavigationMapRenderer.class.getDeclaredField("IMAGES");
        images.setAccessible(true);
        Object entry = ((Map<?, ?>) images.get(null)).get(at);
        Field data = entry.getClass().getDeclaredField("data");
        data.setAccessible(true);
        MessageNavigationImage image = (MessageNavigationImage) data.get(entry);
        need(image != null && !image.noSignal, "offline display receives signal");
        int colored = 0, blank = 0, expected = ChipApplianceService.palette()[18];
        Field texture = entry.getClass().getDeclaredField("texture");
        texture.setAccessible(true);
        int[] pixels = ((DynamicTexture) texture.get(entry)).func_110565_c();
        for (int pixel : pixels) {
            if (pixel == expected) colored++;
            if (pixel == -15590103) blank++;
        }
        need(colored > 20 && blank > 20,
                "actual offline screen/table raster uses original pixels and blanks beyond pin radius: "
                        + colored + "/" + blank);
    }

    /**
     * Live dropped items within three blocks of AT; entities already marked dead are removed
     * because product kills them and they may still be listed.
     */
    private static List<EntityItem> products(World w) {
        List<EntityItem> items = w.func_72872_a(EntityItem.class,
                new AxisAlignedBB(AT).func_186662_g(3.0));
        items.removeIf(e -> e.field_70128_L);
        return items;
    }

    /**
     * Requires exactly one drop, returns a copy of its stack and kills every drop, so the next
     * print starts from an empty area.
     */
    private static ItemStack product(World w) {
        List<EntityItem> items = products(w);
        need(items.size() == 1, "exactly one printed output: " + items.size());
        ItemStack item = items.get(0).func_92059_d().func_77946_l();
        for (EntityItem entity : items) entity.func_70106_y();
        return item;
    }

    /**
     * Loads two of each consumable, so a successful print leaves 1 and 1 and a refused print
     * leaves 2 and 2.
     */
    private static void ink(TileEntityChipAppliance tile) {
        tile.func_70299_a(1, new ItemStack(Items.field_151100_aR, 2, 0));
        tile.func_70299_a(2, new ItemStack(Items.field_151121_aF, 2));
    }

    /**
     * Scans a written book and then an enchanted book on the Scanner at AT, then replaces it with
     * a Printer. The Printer prints a journal, the imported map chip, a coordinate chip and the
     * catalog master chip, followed by failure cases that must consume nothing.
     */
    private static void matrix(EntityPlayerMP p) {
        WorldServer w = p.func_71121_q();
        TileEntityChipAppliance scanner = tile(w);
        // Empties slot 1, which still holds the stage 2 map, before inserting the book.
        scanner.func_70304_b(1);
        ItemStack written = new ItemStack(Items.field_151164_bB);
        NBTTagCompound book = new NBTTagCompound();
        book.func_74778_a("title", "Original journal");
        NBTTagList pages = new NBTTagList();
        pages.func_74742_a(new NBTTagString("{\"text\":\"A scanned journal page.\"}"));
        book.func_74782_a("pages", pages);
        written.func_77982_d(book);
        scanner.func_70299_a(1, written);
        need(scanner.func_70301_a(1).func_77973_b() == Items.field_151164_bB,
                "book inserted before scan: " + scanner.func_70301_a(1) + " mode=" + scanner.scanner());
        // A scan writes the book's page text into the chip in slot 0 and leaves the book in slot
        // 1.
        scanner.activate(p);
        need(ChipJournal.journal(scanner.func_70301_a(0))
                && ChipJournal.page(scanner.func_70301_a(0), 0).equals("A scanned journal page."),
                "written book plaintext import");
        need(scanner.func_70301_a(1).func_77973_b() == Items.field_151164_bB,
                "written book retained: " + scanner.func_70301_a(1) + " scanner=" + scanner.scanner()
                        + " installed=" + (w.func_175625_s(AT) == scanner));
        // The plain journal is copied for the Printer before the enchanted scan overwrites slot 0.
        ItemStack journal = scanner.func_70301_a(0).func_77946_l();
        scanner.func_70299_a(1, new ItemStack(Items.field_151134_bR));
        scanner.activate(p);
        need(ChipJournal.enchanting(scanner.func_70301_a(0))
                && !ChipJournal.page(scanner.func_70301_a(0), 0).isEmpty(), "enchanted journal uses SGA flag");
        need(!scanner.func_70301_a(0).func_77978_p().func_74764_b("NavigationMapPixels"),
                "journal conversion clears saved map payload");
        scanner.func_174888_l();
        w.func_180501_a(AT, Block.func_149684_b("evmevel:printer").func_176223_P(), 3);
        TileEntityChipAppliance printer = tile(w);
        // Stands the server player two blocks north of the Printer.
        p.func_70107_b(AT.func_177958_n() + 0.5, AT.func_177956_o(), AT.func_177952_p() - 2);
        printer.func_70299_a(0, journal);
        ink(printer);
        printer.activate(p);
        ItemStack output = product(w);
        need(output.func_77973_b() == Items.field_151164_bB
                && output.func_77978_p().func_74779_i("title").equals("Original journal"),
                "Journal prints vanilla Written Book");
        // Consumables must drop from 2 to 1 each, and the chip must be unchanged.
        need(printer.func_70301_a(1).func_190916_E() == 1 && printer.func_70301_a(2).func_190916_E() == 1
                && ItemStack.func_77989_b(printer.func_70301_a(0), journal),
                "successful print consumes exactly one ink/paper and retains chip");

        printer.func_70299_a(0, imported);
        ink(printer);
        // The loaded chunk count is recorded to show that printing loads no terrain; the elapsed
        // time is only printed.
        int chunks = w.func_72863_F().func_73152_e();
        long started = System.nanoTime();
        printer.activate(p);
        long millis = (System.nanoTime() - started) / 1_000_000L;
        output = product(w);
        need(output.func_77973_b() == Items.field_151098_aY, "Navigation prints vanilla Filled Map");
        MapData map = (MapData) w.func_72943_a(MapData.class, "map_" + output.func_77960_j());
        // Scale 0 with a full 128 by 128 colour array; more than 16000 non-zero pixels shows the
        // map is prefilled from the chip's saved colours.
        need(map.field_76197_d == 0 && map.field_76198_e.length == 16384, "highest zoom vanilla map");
        need(w.func_72863_F().func_73152_e() == chunks, "printing never requests chunks");
        int painted = 0;
        for (byte pixel : map.field_76198_e) if (pixel != 0) painted++;
        need(painted > 16000, "prefilled imported Nav colors");
        System.out.println("[evmevel] printer-map sample elapsed-ms=" + millis
                + " chunks unchanged=" + chunks);

        // A chip holding only a dimension and the coordinates 65536, -65536, so the Printer must
        // sample terrain at a place not loaded.
        ItemStack coordinates = new ItemStack(ModItems.DATA_CHIP);
        NavigationChip.write(coordinates, w.field_73011_w.getDimension(), 65536, -65536);
        printer.func_70299_a(0, coordinates);
        ink(printer);
        printer.activate(p);
        output = product(w);
        MapData terrain = (MapData) w.func_72943_a(MapData.class, "map_" + output.func_77960_j());

        // Palette entries without a vanilla MapColor are cleared before matching.
        int[] colors = ChipApplianceService.palette();
        // Each vanilla base colour owns four palette shades, so entry i belongs to base colour i /
        // 4; for example entry 9 is cleared when base colour 2 is null. Entries 0 to 3 are left
        // untouched.
        for (int i = 4; i < colors.length; i++) if (MapColor.field_76281_a[i / 4] == null) colors[i] = 0;
        PrinterPalette expected = new PrinterPalette(colors);
        // Samples every seventh pixel from 0 to 126, 19 by 19 = 361 points; at scale 0, pixel x
        // maps to block centreX - 64 + x. One specific sampled colour must print as byte 0, and
        // any other as the byte PrinterPalette.pixel gives.
        for (int z = 0; z < 128; z += 7) for (int x = 0; x < 128; x += 7) {
            int rgb = NavigationService.color(w, terrain.field_76201_a - 64 + x, terrain.field_76199_b - 64 + z, true);
            need(terrain.field_76198_e[z * 128 + x] == (rgb == -4766024 ? (byte) 0 : expected.pixel(rgb)),
                    "printed seed colors match point samples");
        }
        need(w.func_72863_F().func_73152_e() == chunks, "cold map printing keeps terrain unloaded");

        // The catalog master chip must print a written book whose pages list of NBT strings, type
        // 8, has at most 50 entries.
        printer.func_70299_a(0, CatalogChipData.masterStack());
        ink(printer);
        printer.activate(p);
        output = product(w);
        need(output.func_77973_b() == Items.field_151164_bB && output.func_77978_p()
                .func_150295_c("pages", 8).func_74745_c() <= 50, "Catalog prints bounded vanilla recipes book");

        // Ink is loaded before the vehicle chip so that unchanged counts of 2 show nothing was
        // taken.
        ink(printer);
        ItemStack vehicle = new ItemStack(ModItems.DATA_CHIP);
        VehicleChip.blank(vehicle);
        printer.func_70299_a(0, vehicle);
        printer.activate(p);
        need(products(w).isEmpty() && printer.func_70301_a(1).func_190916_E() == 2
                && printer.func_70301_a(2).func_190916_E() == 2, "unsupported Vehicle does not consume inputs");

        // A stone block above AT blocks the outlet, and the journal print must then take nothing.
        printer.func_70299_a(0, journal);
        w.func_180501_a(AT.func_177984_a(), Blocks.field_150348_b.func_176223_P(), 2);
        printer.activate(p);
        need(products(w).isEmpty() && printer.func_70301_a(1).func_190916_E() == 2, "blocked output consumes nothing");
        w.func_175698_g(AT.func_177984_a());
        // CancelOutput refuses every item entity joining the world while registered; the finally
        // keeps it from outliving this one activation.
        CancelOutput cancelled = new CancelOutput();
        MinecraftForge.EVENT_BUS.register(cancelled);
        try {
            printer.activate(p);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(cancelled);
        }
        need(products(w).isEmpty() && printer.func_70301_a(1).func_190916_E() == 2
                && printer.func_70301_a(2).func_190916_E() == 2, "cancelled output spawn consumes nothing");
        // With the dye slot emptied, the paper must stay at 2.
        printer.func_70299_a(1, ItemStack.field_190927_a);
        printer.activate(p);
        need(products(w).isEmpty() && printer.func_70301_a(2).func_190916_E() == 2, "missing ink consumes nothing");
    }

    /**
     * The automated devices sit 7 and 10 blocks south of AT, outside the three-block search area
     * of products.
     */
    private static final BlockPos AUTOMATED_PRINTER = AT.func_177970_e(7);
    private static final BlockPos AUTOMATED_SCANNER = AT.func_177970_e(10);

    /**
     * Item handler exposed on one side, or null when that side offers none.
     */
    private static IItemHandler port(TileEntity tile, EnumFacing side) {
        return tile.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side);
    }

    /**
     * Checks the sided ports for every horizontal rotation of both devices. It then builds a
     * Printer whose top outlet feeds a duct or a chest, and a Scanner whose rear outlet faces a
     * full chest, and drives both through redstone edges. Items still in flight are checked later
     * by verifyDelivery in stage 10.
     */
    private static void automation(WorldServer world) {
        Block printer = Block.func_149684_b("evmevel:printer");
        Block scanner = Block.func_149684_b("evmevel:scanner");
        // For each horizontal facing, the Printer outlet is up and the Scanner outlet is the back,
        // and the front and bottom expose nothing. Both sides expose the inputs, three slots on
        // the Printer and two on the Scanner, with slot 0 holding at most one chip.
        for (Block block : new Block[]{printer, scanner}) for (EnumFacing face : EnumFacing.field_176754_o) {
            BlockPos pos = block == printer ? AUTOMATED_PRINTER : AUTOMATED_SCANNER;
            world.func_180501_a(pos, block.func_176223_P()
                    .func_177226_a(BlockChipAppliance.FACING, face), 3);
            TileEntityChipAppliance device = (TileEntityChipAppliance) world.func_175625_s(pos);
            EnumFacing outlet = block == printer ? EnumFacing.UP : face.func_176734_d();
            need(port(device, outlet).getSlots() == 1 && port(device, face) == null
                    && port(device, EnumFacing.DOWN) == null, "rotated output and closed front/bottom");
            for (EnumFacing side : new EnumFacing[]{face.func_176746_e(), face.func_176735_f()}) {
                need(port(device, side).getSlots() == (block == printer ? 3 : 2)
                        && port(device, side).getSlotLimit(0) == 1, "rotated inputs and one-chip mount");
            }
        }
        // Re-placed in the default state, from which the front and back directions below are read.
        world.func_180501_a(AUTOMATED_PRINTER, printer.func_176223_P(), 3);
        world.func_180501_a(AUTOMATED_SCANNER, scanner.func_176223_P(), 3);
        TileEntityChipAppliance p = (TileEntityChipAppliance) world.func_175625_s(AUTOMATED_PRINTER);
        TileEntityChipAppliance s = (TileEntityChipAppliance) world.func_175625_s(AUTOMATED_SCANNER);
        EnumFacing scanBack = world.func_180495_p(AUTOMATED_SCANNER).func_177229_b(BlockChipAppliance.FACING)
                .func_176734_d();
        EnumFacing printFront = world.func_180495_p(AUTOMATED_PRINTER).func_177229_b(BlockChipAppliance.FACING);
        BlockPos scanOutput = AUTOMATED_SCANNER.func_177972_a(scanBack);

        // Optional Thermal Dynamics itemduct with a servo receives Printer output; otherwise a chest does.
        Block duct = Block.func_149684_b("thermaldynamics:duct_32");
        BlockPos printOutput = AUTOMATED_PRINTER.func_177984_a();
        if (duct != null) {
            EntityPlayerMP installer = FakePlayerFactory.getMinecraft(world);
            ItemStack ductStack = new ItemStack(duct, 1, 2);
            // Two duct segments run south from above the Printer and a chest ends the line two
            // blocks south of the outlet. The servo is used on the Printer's top face by a fake
            // player, and a redstone block is set east of the first segment.
            for (BlockPos segment : new BlockPos[]{printOutput, printOutput.func_177968_d()}) {
                world.func_180501_a(segment, duct.func_176203_a(2), 3);
                duct.func_180633_a(world, segment, world.func_180495_p(segment), installer, ductStack);
            }
            world.func_180501_a(printOutput.func_177970_e(2), Blocks.field_150486_ae.func_176223_P(), 3);
            Item servo = Item.func_111206_d("thermaldynamics:servo");
            need(servo != null, "Thermal itemduct fixture can obtain a servo");
            installer.func_70107_b(AUTOMATED_PRINTER.func_177958_n() + 0.5, AUTOMATED_PRINTER.func_177956_o(),
                    AUTOMATED_PRINTER.func_177952_p() - 2);
            installer.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(servo, 1, 4));
            need(servo.func_180614_a(installer, world, AUTOMATED_PRINTER, EnumHand.MAIN_HAND,
                    EnumFacing.UP, 0.5F, 1.0F, 0.5F) == EnumActionResult.SUCCESS,
                    "Thermal servo attaches to Printer outlet");
            world.func_180501_a(printOutput.func_177974_f(), Blocks.field_150451_bX.func_176223_P(), 3);
        } else {
            world.func_180501_a(printOutput, Blocks.field_150486_ae.func_176223_P(), 3);
        }
        world.func_180501_a(scanOutput, Blocks.field_150486_ae.func_176223_P(), 3);
        // Filling every slot keeps the Scanner's output queued; automation empties slot 0 at its
        // end so that verifyDelivery can see the retry.
        IInventory scanChest = (IInventory) world.func_175625_s(scanOutput);
        for (int i = 0; i < scanChest.func_70302_i_(); i++) scanChest.func_70299_a(i,
                new ItemStack(Items.field_151055_y, 64)); // full chest blocks the Scanner outlet
        DeferredTileLoad.flush(world);

        ItemStack journal = new ItemStack(ModItems.DATA_CHIP);
        ChipJournal.write(journal, true, "Automated", new String[]{"A printed journal"});
        IItemHandler input = port(p, printFront.func_176746_e());
        // A simulated insert reports acceptance but must leave slot 0 empty.
        need(input.insertItem(0, journal, true).func_190926_b() && p.func_70301_a(0).func_190926_b(),
                "simulated input preserves owner");
        // The real insert mounts the chip, and the input side refuses to hand it back.
        need(input.insertItem(0, journal, false).func_190926_b() && input.extractItem(0, 1, false).func_190926_b(),
                "left input accepts chip and cannot extract");
        need(port(p, printFront.func_176735_f()).insertItem(1, new ItemStack(Items.field_151100_aR, 2, 0), false)
                .func_190926_b()
                && input.insertItem(2, new ItemStack(Items.field_151121_aF, 2), false).func_190926_b(),
                "both inputs accept consumables");
        // The top outlet refuses inputs by returning the same stack instance.
        need(port(p, EnumFacing.UP).insertItem(0, journal, false) == journal, "outlet rejects inputs");

        p.configureRedstone(1, ChannelList.EMPTY);
        p.func_73660_a(); // observe the unpowered state before the first rising edge
        // A redstone block in front of the Printer raises the signal, and the next update prints
        // into the connected outlet.
        world.func_180501_a(AUTOMATED_PRINTER.func_177972_a(printFront), Blocks.field_150451_bX.func_176223_P(), 3);
        p.func_73660_a();
        need(p.func_70301_a(1).func_190916_E() == 1 && p.func_70301_a(2).func_190916_E() == 1,
                "rising edge prints once with connected outlet");
        p.func_73660_a();
        need(p.func_70301_a(1).func_190916_E() == 1, "held signal does not print twice");
        // Removing the block gives a falling edge, which mode 1 must ignore.
        world.func_175698_g(AUTOMATED_PRINTER.func_177972_a(printFront));
        p.func_73660_a();
        need(p.func_70301_a(1).func_190916_E() == 1, "falling edge does not run ON mode");

        IItemHandler scanIn = port(s, scanBack.func_176746_e());
        need(scanIn.insertItem(1, new ItemStack(Items.field_151134_bR), false).func_190926_b()
                && scanIn.insertItem(0, new ItemStack(ModItems.DATA_CHIP), false).func_190926_b(),
                "Scanner takes original and chip through its side");
        // Mode 2 must ignore the rising edge from the block above and scan on the falling edge.
        s.configureRedstone(2, ChannelList.EMPTY);
        s.func_73660_a();
        world.func_180501_a(AUTOMATED_SCANNER.func_177984_a(),
                Blocks.field_150451_bX.func_176223_P(), 3);
        s.func_73660_a();
        need(s.func_70301_a(0).func_77973_b() == ModItems.DATA_CHIP, "Scanner OFF mode ignores rising edge");
        world.func_175698_g(AUTOMATED_SCANNER.func_177984_a());
        s.func_73660_a();                   // falling edge runs the scan
        // With the outlet chest full, the scanned chip waits in the output buffer, seen through a
        // simulated extract from the back port.
        ItemStack pending = port(s, scanBack).extractItem(0, 1, true);
        need(ChipJournal.enchanting(pending) && s.func_70301_a(0).func_190926_b()
                && s.func_70301_a(1).func_77973_b() == Items.field_151134_bR,
                "falling edge buffers chip and retains original with full outlet");
        // The buffered chip and the activation mode survive an NBT round trip, while the client
        // update tag leaves out ApplianceOutput.
        TileEntityChipAppliance reloaded = new TileEntityChipAppliance();
        reloaded.func_145839_a(s.func_189515_b(new NBTTagCompound()));
        need(ItemStack.func_77989_b(reloaded.func_70301_a(reloaded.outputSlot()), pending)
                && reloaded.activation() == 2 && !s.func_189517_E_().func_74764_b("ApplianceOutput"),
                "queued output and settings persist privately");
        scanChest.func_70299_a(0, ItemStack.field_190927_a);
    }

    /**
     * Looks for the Printer's chest directly above it, or two blocks south of that spot when a
     * duct line was built, and expects a written book in its first slot. The Scanner's chest must
     * now hold the enchanting journal in the slot freed at the end of automation, with the output
     * buffer empty. No dropped items may lie near either device.
     */
    private static void verifyDelivery(WorldServer world) {
        BlockPos print = AUTOMATED_PRINTER.func_177984_a();
        if (!(world.func_175625_s(print) instanceof IInventory)) print = print.func_177970_e(2);
        IInventory chest = (IInventory) world.func_175625_s(print);
        need(chest != null && chest.func_70301_a(0).func_77973_b() == Items.field_151164_bB,
                "connected Printer delivers exactly one written book (buffer="
                        + ((TileEntityChipAppliance) world.func_175625_s(AUTOMATED_PRINTER)).func_70301_a(3) + ")");
        EnumFacing scanBack = world.func_180495_p(AUTOMATED_SCANNER).func_177229_b(BlockChipAppliance.FACING)
                .func_176734_d();
        IInventory scanChest = (IInventory) world.func_175625_s(AUTOMATED_SCANNER.func_177972_a(scanBack));
        TileEntityChipAppliance scanner = (TileEntityChipAppliance) world.func_175625_s(AUTOMATED_SCANNER);
        need(ChipJournal.enchanting(scanChest.func_70301_a(0))
                && scanner.func_70301_a(scanner.outputSlot()).func_190926_b(),
                "blocked Scanner retries and exports exactly one chip");
        need(world.func_72872_a(EntityItem.class, new AxisAlignedBB(AUTOMATED_PRINTER)
                .func_111270_a(new AxisAlignedBB(AUTOMATED_SCANNER)).func_186662_g(2.0)).isEmpty(),
                "automation does not eject into the open world");
        System.out.println("[evmevel] appliance-automation PASS printer="
                + world.func_180495_p(AUTOMATED_PRINTER.func_177984_a()).func_177230_c().getRegistryName()
                + " scanner=chest");
    }

    /**
     * Cancels every item entity joining any world while registered, so a print whose drop is
     * refused can be checked for consuming nothing.
     */
    public static final class CancelOutput {
        @SubscribeEvent
        public void spawn(EntityJoinWorldEvent event) {
            if (event.getEntity() instanceof EntityItem) event.setCanceled(true);
        }
    }
}
